/*
 * Collects the HTTP endpoints that work on article names. These cover remembered supplier
 * spellings, matching a document name or a similar name to catalog articles, and abbreviation
 * rules. They also cover classification into group and brand, brand stacks, online barcode lookup
 * and search, and group-keyword rules. Each handler forwards to one of four services and maps the
 * result to a response; the class holds no state beyond them. There is no shared path prefix, so
 * each mapping carries its full path. Writes and the export need the WAREHOUSE or ADMIN role,
 * while the reads carry no role check here.
 */
package bg.market.product.controller;

import bg.market.product.dto.NameDtos;
import bg.market.product.security.AuthenticatedUser;
import bg.market.product.service.ArticleClassifier;
import bg.market.product.service.ArticleNameService;
import bg.market.product.service.ArticleStackService;
import bg.market.product.service.OnlineBarcodeCatalog;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Supplier names of articles, name abbreviations, classification, brand stacks, barcode lookup
 * and the group-keyword rules.
 */
@RestController
public class ArticleNameController {

    /**
     * Handles supplier spellings, document-name matching, similar-name search and abbreviations.
     */
    private final ArticleNameService service;
    /**
     * Handles classification, the brand list and the group-keyword rules.
     */
    private final ArticleClassifier classifier;
    /**
     * Used only for the stack lookup.
     */
    private final ArticleStackService stacks;
    /**
     * Serves both barcode lookup and free-text catalog search.
     */
    private final OnlineBarcodeCatalog catalog;

    public ArticleNameController(ArticleNameService service, ArticleClassifier classifier,
                                 ArticleStackService stacks, OnlineBarcodeCatalog catalog) {
        this.service = service;
        this.classifier = classifier;
        this.stacks = stacks;
        this.catalog = catalog;
    }

    // ====================================================================
    // The article's names
    // ====================================================================

    /** Remember a supplier's spelling for an article. */
    @PostMapping("/api/products/{id}/supplier-names")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NameDtos.SupplierNameResponse remember(@PathVariable("id") UUID id,
            @Valid @RequestBody NameDtos.RememberNameRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Passes the signed-in user's full name as the author, or null when there is no principal.
        return service.remember(id, request, user == null ? null : user.fullName());
    }

    @GetMapping("/api/products/{id}/supplier-names")
    public List<NameDtos.SupplierNameResponse> namesOf(@PathVariable("id") UUID id) {
        return service.namesOf(id);
    }

    @DeleteMapping("/api/products/supplier-names/{nameId}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<Void> forget(@PathVariable("nameId") UUID nameId) {
        // The service's boolean picks the status: true gives 204 and false gives 404, so deleting
        // an unknown id is reported rather than ignored.
        return service.forget(nameId) ? ResponseEntity.noContent().build()
                : ResponseEntity.notFound().build();
    }

    /**
     * All remembered spellings, for export.
     */
    @GetMapping("/api/products/supplier-names-export")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public List<NameDtos.ExportedSpelling> export() {
        return service.export();
    }

    // ====================================================================
    // Matching
    // ====================================================================

    /**
     * The article a delivery document names this way; 204 when none is known.
     *
     * @param supplierId optional — the supplier whose spelling is looked up
     */
    @GetMapping("/api/products/by-document-name")
    public ResponseEntity<NameDtos.SupplierNameResponse> byDocumentName(
            @RequestParam("name") String name,
            @RequestParam(value = "supplierId", required = false) UUID supplierId) {
        // An omitted supplierId reaches the service as null, and an empty Optional becomes 204
        // with no body.
        return service.findByDocumentName(name, supplierId).map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    /**
     * Catalog articles similar to a name; the limit is kept between 1 and 20.
     */
    @GetMapping("/api/products/similar")
    public List<NameDtos.SimilarArticleResponse> similar(@RequestParam("name") String name,
            @RequestParam(value = "limit", defaultValue = "5") int limit) {
        // Clamps the limit before the call: 0 or -3 become 1, 50 becomes 20, and an omitted limit
        // stays at the default of 5.
        return service.similar(name, Math.min(20, Math.max(1, limit)));
    }

    // ====================================================================
    // Abbreviations
    // ====================================================================

    @GetMapping("/api/name-abbreviations")
    public List<NameDtos.AbbreviationResponse> abbreviations(
            @RequestParam(value = "activeOnly", defaultValue = "false") boolean activeOnly) {
        // The flag defaults to false when it is not sent.
        return service.abbreviations(activeOnly);
    }

    @PostMapping("/api/name-abbreviations")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NameDtos.AbbreviationResponse create(
            @Valid @RequestBody NameDtos.AbbreviationRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The null id and the absence of a sent-field set mark this as a create, in contrast to
        // the four-argument call used by update.
        return service.saveAbbreviation(null, request, user == null ? null : user.fullName());
    }

    @PutMapping("/api/name-abbreviations/{id}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NameDtos.AbbreviationResponse update(@PathVariable("id") UUID id,
            @KeepsUnsent
            @Valid @RequestBody NameDtos.AbbreviationRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Follows the same author rule as create, and adds the id and SentFields.current() so that
        // only the fields present in the request body are changed.
        return service.saveAbbreviation(id, request, user == null ? null : user.fullName(),
                SentFields.current());
    }

    @DeleteMapping("/api/name-abbreviations/{id}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<Void> delete(@PathVariable("id") UUID id) {
        // Uses the same boolean-to-status mapping as forget: 204 when removed, 404 otherwise.
        return service.deleteAbbreviation(id) ? ResponseEntity.noContent().build()
                : ResponseEntity.notFound().build();
    }

    /**
     * The shortened form of a name.
     */
    @GetMapping("/api/name-abbreviations/apply")
    public NameDtos.ShortenedNameResponse apply(@RequestParam("name") String name) {
        // apply and expand share one response type, so a client reads both results the same way.
        return service.shorten(name);
    }

    /** The full form of a name. */
    @GetMapping("/api/name-abbreviations/expand")
    public NameDtos.ShortenedNameResponse expand(@RequestParam("name") String name) {
        return service.expand(name);
    }

    // ====================================================================
    // Classification
    // ====================================================================

    /** The known brands. */
    @GetMapping("/api/products/brands")
    public List<NameDtos.BrandResponse> brands() {
        return classifier.brands();
    }

    /**
     * Which group and which brand a name belongs to, optionally taking the supplier's name into account.
     */
    @GetMapping("/api/products/classify")
    public NameDtos.ClassifiedName classify(@RequestParam("name") String name,
                                            @RequestParam(value = "supplierName", required = false) String supplierName) {
        // supplierName is optional and reaches the classifier as null when absent.
        return classifier.classify(name, supplierName);
    }

    // ====================================================================
    // The brand pile
    // ====================================================================

    /** The whole brand pile an article belongs to. */
    @GetMapping("/api/products/{id}/stack")
    public List<NameDtos.StackArticleResponse> stack(@PathVariable("id") UUID id) {
        // Returns the list exactly as the stack service gives it, with no filtering or paging
        // here.
        return stacks.stackOf(id);
    }

    // ====================================================================
    // Barcode lookup
    // ====================================================================

    /**
     * Look up a barcode in the online catalog.
     */
    @GetMapping("/api/products/barcode-lookup/{code}")
    public NameDtos.BarcodeLookupResponse barcodeLookup(@PathVariable("code") String code) {
        // The code is taken as a raw path string, with no format check in this class.
        return catalog.lookup(code);
    }

    // ====================================================================
    // Catalog search — for finding a product when no barcode is available at all
    // ====================================================================

    /**
     * Find products by name, optionally narrowed by brand.
     */
    @GetMapping("/api/products/barcode-search")
    public NameDtos.BarcodeSearchResponse barcodeSearch(@RequestParam("q") String query,
                                                        @RequestParam(value = "brand", required = false) String brand) {
        // q is required and brand is optional; both go unchanged to the same catalog service that
        // handles barcode lookup.
        return catalog.search(query, brand);
    }

    // ====================================================================
    // The rules
    // ====================================================================

    @GetMapping("/api/group-keyword-rules")
    public List<NameDtos.GroupKeywordRuleResponse> groupRules() {
        return classifier.rules();
    }

    @PostMapping("/api/group-keyword-rules")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NameDtos.GroupKeywordRuleResponse createGroupRule(
            @Valid @RequestBody NameDtos.GroupKeywordRuleRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Rule create and update mirror the abbreviation pair: a null id and no sent-field set for
        // a create, with the author taken from the signed-in user when present.
        return classifier.saveRule(null, request, user == null ? null : user.fullName());
    }

    @PutMapping("/api/group-keyword-rules/{id}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public NameDtos.GroupKeywordRuleResponse updateGroupRule(@PathVariable("id") UUID id,
            @KeepsUnsent
            @Valid @RequestBody NameDtos.GroupKeywordRuleRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Passes SentFields.current() so that fields omitted from the body keep their stored
        // values.
        return classifier.saveRule(id, request, user == null ? null : user.fullName(),
                SentFields.current());
    }

    @DeleteMapping("/api/group-keyword-rules/{id}")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public ResponseEntity<Void> deleteGroupRule(@PathVariable("id") UUID id) {
        // true from the classifier gives 204, false gives 404.
        return classifier.deleteRule(id) ? ResponseEntity.noContent().build()
                : ResponseEntity.notFound().build();
    }
}
