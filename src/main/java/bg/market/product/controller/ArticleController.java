/*
 * Exposes the article directory over REST under /api/products, handing each request to
 * ArticleService, except recipe reads and writes, which go to ArticleRecipeService, and the index,
 * which goes to ArticleIndexService. Handlers hold no state of their own: they bind path, query
 * and body values, run @Valid where it is declared, choose the HTTP status and return what the
 * service gives back. Under SecurityConfig every GET here is open except conflicts,
 * awaiting-completion and shared-library-export, which need WAREHOUSE or ADMIN. The purchase-price
 * PATCH accepts WAREHOUSE or ADMIN, and every other write falls to the ADMIN-only rule.
 */
package bg.market.product.controller;

import bg.market.product.dto.AddBarcodeRequest;
import bg.market.product.dto.ArticleBundleRequest;
import bg.market.product.dto.ArticleBundleResponse;
import bg.market.product.dto.ArticleCreateRequest;
import bg.market.product.dto.ArticleImageResponse;
import bg.market.product.dto.ArticleIndexResponse;
import bg.market.product.dto.ArticleLabelResponse;
import bg.market.product.dto.ArticleLibraryEntryResponse;
import bg.market.product.dto.ArticlePriceUpdateRequest;
import bg.market.product.dto.ArticleResponse;
import bg.market.product.dto.ArticleStatusChangeRequest;
import bg.market.product.dto.ArticleStatusHistoryResponse;
import bg.market.product.dto.ArticleStorageResponse;
import bg.market.product.dto.ArticleUpdateRequest;
import bg.market.product.dto.PagedResponse;
import bg.market.product.dto.PriceChangeEntryResponse;
import bg.market.product.dto.PriceHistoryResponse;
import bg.market.product.dto.RecipeLineResponse;
import bg.market.product.dto.ReplaceBarcodeRequest;
import bg.market.product.dto.SaveRecipeRequest;
import bg.market.product.dto.SharedLibraryArticle;
import bg.market.product.dto.UpdatePurchasePriceRequest;
import bg.market.product.service.ArticleConflicts;
import bg.market.product.service.ArticleIndexService;
import bg.market.product.service.ArticleRecipeService;
import bg.market.product.service.ArticleService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/products")
public class ArticleController {

    /**
     * Serves every endpoint here except the two recipe routes and the index.
     */
    private final ArticleService articleService;
    private final ArticleRecipeService articleRecipeService;
    private final ArticleIndexService articleIndexService;

    public ArticleController(ArticleService articleService,
                             ArticleRecipeService articleRecipeService,
                             ArticleIndexService articleIndexService) {
        this.articleService = articleService;
        this.articleRecipeService = articleRecipeService;
        this.articleIndexService = articleIndexService;
    }

    /**
     * Article index; {@code known} is optional and is passed on to the index service.
     */
    @GetMapping("/index")
    public ArticleIndexResponse index(@RequestParam(value = "known", required = false) String known) {
        // When the query has no known parameter, null is passed to the index service.
        return articleIndexService.index(known);
    }

    @PostMapping
    public ResponseEntity<ArticleResponse> create(@Valid @RequestBody ArticleCreateRequest request) {
        // Answers 201 Created rather than 200, with the created article as the body.
        return ResponseEntity.status(HttpStatus.CREATED).body(articleService.createArticle(request));
    }

    /**
     * Storage data for the given article ids.
     */
    @GetMapping("/storage")
    public List<ArticleStorageResponse> storage(@RequestParam("ids") List<UUID> ids) {
        // The ids parameter is required, so a request without it gets a 400 before the service
        // runs; it binds from a comma-separated value such as ids=a,b or from repeated ids
        // parameters.
        return articleService.storageOf(ids);
    }

    /**
     * Spring prefers literal paths such as /active, /index and /storage over this /{id} pattern,
     * so those routes never reach here; a segment that is not a UUID fails conversion and gets a
     * 400.
     */
    @GetMapping("/{id}")
    public ArticleResponse getById(@PathVariable("id") UUID id) {
        return articleService.getById(id);
    }

    @GetMapping("/{id}/recipe")
    public List<RecipeLineResponse> getRecipe(@PathVariable("id") UUID id) {
        return articleRecipeService.getRecipe(id);
    }

    @PutMapping("/{id}/recipe")
    public List<RecipeLineResponse> saveRecipe(@PathVariable("id") UUID id,
                                               @Valid @RequestBody SaveRecipeRequest request) {
        // The body is checked with @Valid first, and the recipe lines returned by the service are
        // sent back.
        return articleRecipeService.saveRecipe(id, request);
    }

    @PutMapping("/{id}")
    public ArticleResponse update(@PathVariable("id") UUID id,
                                  @KeepsUnsent @Valid @RequestBody ArticleUpdateRequest request) {
        // The service gets the bound request together with SentFields.current(), read at this
        // point; updateBundle passes its arguments the same way.
        return articleService.updateArticle(id, request, SentFields.current());
    }

    // Article lifecycle: deactivation and reactivation.

    @DeleteMapping("/{id}")
    public ArticleResponse deactivate(@PathVariable("id") UUID id,
                                      @RequestBody(required = false) ArticleStatusChangeRequest request) {
        // DELETE here does not answer 204: it returns the article the service gives back. The body
        // is optional, so a bare DELETE passes null as the request.
        return articleService.deactivate(id, request);
    }

    @PostMapping("/{id}/reactivate")
    public ArticleResponse reactivate(@PathVariable("id") UUID id,
                                      @RequestBody(required = false) ArticleStatusChangeRequest request) {
        // As with deactivate, a POST without a body passes null as the request.
        return articleService.reactivate(id, request);
    }

    @GetMapping("/{id}/status-history")
    public List<ArticleStatusHistoryResponse> statusHistory(@PathVariable("id") UUID id) {
        return articleService.getStatusHistory(id);
    }

    @GetMapping("/by-tax-group/{taxGroupId}")
    public List<ArticleResponse> byTaxGroup(@PathVariable("taxGroupId") UUID taxGroupId) {
        return articleService.findByTaxGroup(taxGroupId);
    }

    @GetMapping("/active")
    public List<ArticleResponse> allActive() {
        return articleService.findAllActive();
    }

    @GetMapping("/by-group/{groupId}")
    public List<ArticleResponse> byGroup(@PathVariable("groupId") UUID groupId) {
        return articleService.findByGroup(groupId);
    }

    @GetMapping("/by-group/{groupId}/search")
    public PagedResponse<ArticleResponse> searchInGroupPaged(@PathVariable("groupId") UUID groupId,
                                                             @RequestParam("q") String term,
                                                             @RequestParam(value = "page", defaultValue = "0") int page,
                                                             @RequestParam(value = "size", defaultValue = "20") int size) {
        // q is required; page and size fall back to 0 and 20 and are forwarded unchanged, so GET
        // /by-group/{groupId}/search?q=milk asks for the first page of 20.
        return articleService.searchByNameInGroupPaged(groupId, term, page, size);
    }

    @GetMapping("/search")
    public List<ArticleResponse> search(@RequestParam("q") String term) {
        // Unpaged counterpart of /search/paged; the whole result list goes back in one response.
        return articleService.searchByName(term);
    }

    /** Product search by name or barcode. */
    @GetMapping("/search-by-name-or-barcode")
    public List<ArticleResponse> searchByNameOrBarcode(
            @RequestParam("q") String term,
            @RequestParam(value = "includeInactive", defaultValue = "false") boolean includeInactive) {
        // includeInactive is false unless the query says otherwise, and the flag is handed to the
        // service as given.
        return articleService.searchByNameOrBarcode(term, includeInactive);
    }

    @GetMapping("/search/paged")
    public PagedResponse<ArticleResponse> searchPaged(@RequestParam("q") String term,
                                                      @RequestParam(value = "page", defaultValue = "0") int page,
                                                      @RequestParam(value = "size", defaultValue = "20") int size) {
        return articleService.searchByNamePaged(term, page, size);
    }

    /**
     * Paginated search over the entire product directory with status filtering.
     */
    @GetMapping("/library")
    public PagedResponse<ArticleLibraryEntryResponse> library(
            @RequestParam(value = "q", defaultValue = "") String term,
            @RequestParam(value = "filter", defaultValue = "all") String filter,
            @RequestParam(value = "page", defaultValue = "0") int page,
            @RequestParam(value = "size", defaultValue = "20") int size) {
        // Every parameter has a default: with none given the service gets the empty string, the
        // filter "all", page 0 and size 20.
        return articleService.searchLibraryPaged(term, filter, page, size);
    }

    /**
     * Export of the articles for the shared library.
     */
    @GetMapping("/shared-library-export")
    public List<SharedLibraryArticle> sharedLibraryExport() {
        // Although this is a GET, SecurityConfig lets only WAREHOUSE or ADMIN through, not the
        // open GET rule.
        return articleService.sharedLibraryExport();
    }

    @GetMapping("/conflicts")
    public ArticleConflicts.Report conflicts() {
        // Restricted to WAREHOUSE or ADMIN in SecurityConfig, like the other back-office reads.
        return articleService.conflicts();
    }

    /**
     * Articles awaiting completion, see ArticleService.
     */
    @GetMapping("/awaiting-completion")
    public List<ArticleService.AwaitingArticle> awaitingCompletion() {
        // Restricted to WAREHOUSE or ADMIN in SecurityConfig.
        return articleService.awaitingCompletion();
    }

    /**
     * The first free PLU code.
     */
    @GetMapping("/plu/first-free")
    public Integer firstFreePlu() {
        return articleService.findFirstFreePlu();
    }

    /**
     * The first free PLU code after {@code after}.
     */
    @GetMapping("/plu/first-free-after/{after}")
    public Integer firstFreePluAfter(@PathVariable("after") Integer after) {
        // after is converted from the path segment, so a value that is not an integer gets a 400
        // before the service is called.
        return articleService.findFirstFreePluAfter(after);
    }

    /**
     * The last free PLU code.
     */
    @GetMapping("/plu/last-free")
    public Integer lastFreePlu() {
        return articleService.findLastFreePlu();
    }

    /**
     * The list of all occupied PLU codes.
     */
    @GetMapping("/plu/occupied")
    public List<Integer> occupiedPlus() {
        return articleService.findOccupiedPlus();
    }

    @GetMapping("/by-barcode/{code}")
    public ArticleResponse findByBarcode(@PathVariable("code") String code) {
        // The barcode stays a String from the path segment, so leading zeros, as in 0012, reach
        // the service unchanged.
        return articleService.findByBarcode(code);
    }

    @GetMapping("/by-plu/{pluCode}")
    public ArticleResponse findByPlu(@PathVariable("pluCode") Integer pluCode) {
        // pluCode must convert to an Integer; otherwise Spring answers 400 before the lookup.
        return articleService.findByPluCode(pluCode);
    }

    @PatchMapping("/{id}/price")
    public ArticleResponse updatePrice(@PathVariable("id") UUID id,
                                       @RequestBody ArticlePriceUpdateRequest request) {
        // Falls to the ADMIN-only rule; only the purchase-price PATCH is also opened to WAREHOUSE.
        return articleService.updatePrice(id, request);
    }

    // Purchase price — WAREHOUSE/ADMIN only (see SecurityConfig).
    @PatchMapping("/{id}/purchase-price")
    public ArticleResponse updatePurchasePrice(@PathVariable("id") UUID id,
                                               @Valid @RequestBody UpdatePurchasePriceRequest request) {
        // The body is checked with @Valid before the service is called.
        return articleService.updatePurchasePrice(id, request);
    }

    @PostMapping("/{id}/barcodes")
    public ArticleResponse addBarcode(@PathVariable("id") UUID id,
                                      @Valid @RequestBody AddBarcodeRequest request) {
        // Only the code field of the validated body is forwarded; the article id comes from the
        // path.
        return articleService.addBarcode(id, request.code());
    }

    @DeleteMapping("/{id}/barcodes/{code}")
    public ArticleResponse removeBarcode(@PathVariable("id") UUID id,
                                         @PathVariable("code") String code) {
        // The barcode to remove is taken from the path, so no body is read.
        return articleService.removeBarcode(id, code);
    }

    @PutMapping("/{id}/barcodes/{code}")
    public ArticleResponse replaceBarcode(@PathVariable("id") UUID id,
                                          @PathVariable("code") String code,
                                          @Valid @RequestBody ReplaceBarcodeRequest request) {
        // The path code is the barcode being replaced and the body code is the new one: PUT
        // /{id}/barcodes/111 with code 222 calls replaceBarcode(id, "111", "222").
        return articleService.replaceBarcode(id, code, request.code());
    }

    @PostMapping("/{id}/groups/{groupId}")
    public ArticleResponse addGroup(@PathVariable("id") UUID id,
                                    @PathVariable("groupId") UUID groupId) {
        // Both ids come from the path; the article the service returns is sent back.
        return articleService.addGroup(id, groupId);
    }

    @DeleteMapping("/{id}/groups/{groupId}")
    public ArticleResponse removeGroup(@PathVariable("id") UUID id,
                                       @PathVariable("groupId") UUID groupId) {
        return articleService.removeGroup(id, groupId);
    }

    // Price changes and history.

    @GetMapping("/price-history")
    public List<PriceChangeEntryResponse> priceChanges(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Both bounds are optional ISO dates in yyyy-MM-dd form; an absent one reaches the service
        // as null, and one in another format gets a 400.
        return articleService.listPriceChanges(from, to);
    }

    @GetMapping("/{id}/price-history")
    public List<PriceHistoryResponse> priceHistory(@PathVariable("id") UUID id) {
        // The history of a single article, unlike /price-history, which takes a date range.
        return articleService.getPriceHistory(id);
    }

    // Quick-pick articles.

    @GetMapping("/quick-pick")
    public List<ArticleResponse> quickPick() {
        return articleService.findQuickPickArticles();
    }

    // Product image.

    @PostMapping("/{id}/image")
    public ArticleResponse uploadImage(@PathVariable("id") UUID id,
                                       @RequestParam("file") MultipartFile file) {
        try {
            // getBytes loads the whole upload into memory, and the content type is the one the
            // client declared, passed on as it is.
            return articleService.uploadImage(id, file.getBytes(), file.getContentType());
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so the handler needs no throws clause and the
            // failure goes on to Spring's error handling.
            throw new UncheckedIOException("Неуспешно четене на качения файл.", e);
        }
    }

    @GetMapping("/{id}/image")
    public ResponseEntity<byte[]> getImage(@PathVariable("id") UUID id) {
        ArticleImageResponse image = articleService.getImage(id);
        // A null stored content type is sent as application/octet-stream; a stored value that is
        // not a valid media type makes parseMediaType throw InvalidMediaTypeException.
        MediaType contentType = image.contentType() != null
                ? MediaType.parseMediaType(image.contentType())
                : MediaType.APPLICATION_OCTET_STREAM;
        // The raw image bytes are the body of a 200 response, not JSON.
        return ResponseEntity.ok().contentType(contentType).body(image.data());
    }

    @DeleteMapping("/{id}/image")
    public ArticleResponse deleteImage(@PathVariable("id") UUID id) {
        // Returns the article the service gives back rather than an empty response.
        return articleService.deleteImage(id);
    }

    // Labels.

    @GetMapping("/{id}/label")
    public ArticleLabelResponse label(@PathVariable("id") UUID id) {
        return articleService.getLabel(id);
    }

    // Bundle offers of an article.

    @PostMapping("/{id}/bundles")
    public ResponseEntity<ArticleBundleResponse> createBundle(
            @PathVariable("id") UUID id,
            @Valid @RequestBody ArticleBundleRequest request) {
        // Answers 201 Created with the new bundle; the article id comes from the path and the body
        // is checked with @Valid.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(articleService.createBundle(id, request));
    }

    @GetMapping("/{id}/bundles")
    public List<ArticleBundleResponse> bundles(@PathVariable("id") UUID id) {
        return articleService.getBundles(id);
    }

    @PutMapping("/bundles/{bundleId}")
    public ArticleBundleResponse updateBundle(
            @PathVariable("bundleId") UUID bundleId,
            @KeepsUnsent @Valid @RequestBody ArticleBundleRequest request) {
        // Addressed by bundleId, not article id; the request goes to the service together with
        // SentFields.current(), as in update.
        return articleService.updateBundle(bundleId, request, SentFields.current());
    }

    @DeleteMapping("/bundles/{bundleId}")
    public ResponseEntity<Void> deleteBundle(@PathVariable("bundleId") UUID bundleId) {
        // The service result is not used; the client gets 204 No Content with an empty body.
        articleService.deleteBundle(bundleId);
        return ResponseEntity.noContent().build();
    }
}
