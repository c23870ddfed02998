/*
 * Exposes HTTP endpoints for article groups and for placing articles into them, and passes each
 * call straight to one of three services. ArticleGroupService handles create, read, update and
 * delete. GroupPlacer looks up where a single name would go. GroupPlacementService handles bulk
 * suggestions, applying placements and retiring old ones. The controller keeps no state of its own
 * beyond these references. GET and POST on /place are different operations that share one path and
 * are told apart only by the HTTP method.
 */
package bg.market.product.controller;

import bg.market.product.dto.ArticleGroupCreateRequest;
import bg.market.product.dto.ArticleGroupResponse;
import bg.market.product.dto.GroupPlacementDtos;
import bg.market.product.dto.NameDtos;
import bg.market.product.service.ArticleGroupService;
import bg.market.product.service.GroupPlacementService;
import bg.market.product.service.GroupPlacer;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Article groups and the placement of articles into them.
 */
@RestController
@RequestMapping("/api/article-groups")
public class ArticleGroupController {

    private final ArticleGroupService articleGroupService;
    /**
     * Answers single-name lookups only; all bulk placement work goes through the placement service
     * instead.
     */
    private final GroupPlacer placer;
    private final GroupPlacementService placement;

    public ArticleGroupController(ArticleGroupService articleGroupService, GroupPlacer placer,
                                  GroupPlacementService placement) {
        this.articleGroupService = articleGroupService;
        this.placer = placer;
        this.placement = placement;
    }

    /** Where an article with this name would be placed; 204 when nothing is found. */
    @GetMapping("/place")
    public ResponseEntity<NameDtos.GroupPlace> place(@RequestParam("name") String name) {
        // An empty Optional from the placer becomes 204 with no body rather than 404, so a caller
        // can treat "no group found" as a normal answer.
        return placer.place(name).map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    /** Suggested placements for articles. */
    @GetMapping("/suggestions")
    public List<GroupPlacementDtos.Suggestion> suggestions() {
        return placement.suggestions();
    }

    /** Applies the given placements. */
    @PostMapping("/place")
    public GroupPlacementDtos.Placed place(@RequestBody List<GroupPlacementDtos.Placement> placements) {
        // The whole list goes to the service in one call, and the service's Placed result is
        // returned unchanged with status 200.
        return placement.place(placements);
    }

    /** Old placements — what would be marked as retired. */
    @GetMapping("/retire-old/preview")
    public GroupPlacementDtos.Retired retireOldPreview() {
        // Returns the same Retired shape as the POST below, so a client can show the outcome
        // before committing to it.
        return placement.retireOldPreview();
    }

    /** Mark the old placements as retired. */
    @PostMapping("/retire-old")
    public GroupPlacementDtos.Retired retireOld() {
        return placement.retireOld();
    }

    @PostMapping
    public ResponseEntity<ArticleGroupResponse> create(
            @Valid @RequestBody ArticleGroupCreateRequest request) {
        // Answers 201 with the created group in the body; no Location header is set.
        return ResponseEntity.status(HttpStatus.CREATED).body(articleGroupService.create(request));
    }

    /** Update — only the fields that were actually sent are touched. */
    @PutMapping("/{id}")
    public ArticleGroupResponse update(@PathVariable("id") UUID id,
                                       @KeepsUnsent @Valid @RequestBody ArticleGroupCreateRequest request) {
        // The set of fields the client actually sent comes from SentFields.current() for this
        // request and travels with the body, so the service can tell an omitted field from one
        // sent as null.
        return articleGroupService.update(id, request, SentFields.current());
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable("id") UUID id) {
        articleGroupService.delete(id);
        // Answers 204 whenever the service call returns normally.
        return ResponseEntity.noContent().build();
    }

    @GetMapping
    public List<ArticleGroupResponse> listAll() {
        return articleGroupService.listAll();
    }

    @GetMapping("/{id}")
    public ArticleGroupResponse getById(@PathVariable("id") UUID id) {
        return articleGroupService.getById(id);
    }
}
