/*
 * Exposes markup groups and their article membership over HTTP, with each endpoint forwarding to
 * MarkupGroupService. The controller adds the caller's identity in two places: update passes the
 * signed-in user's full name, and adding articles fills in the changer when the body left it out.
 * Create and delete answer with the fixed codes 201 and 204. The other calls return the service's
 * result with 200.
 */
package bg.market.product.controller;

import bg.market.product.dto.ArticleResponse;
import bg.market.product.dto.MarkupGroupDtos;
import bg.market.product.security.AuthenticatedUser;
import bg.market.product.service.MarkupGroupService;
import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Markup groups and their member articles.
 */
@RestController
@RequestMapping("/api/markup-groups")
public class MarkupGroupController {

    private final MarkupGroupService service;

    public MarkupGroupController(MarkupGroupService service) {
        this.service = service;
    }

    @GetMapping
    public List<MarkupGroupDtos.MarkupGroupResponse> listAll() {
        return service.listAll();
    }

    @GetMapping("/{id}")
    public MarkupGroupDtos.MarkupGroupResponse getById(@PathVariable("id") UUID id) {
        return service.getById(id);
    }

    @GetMapping("/{id}/articles")
    public List<ArticleResponse> members(@PathVariable("id") UUID id) {
        return service.members(id);
    }

    @PostMapping
    public ResponseEntity<MarkupGroupDtos.MarkupGroupResponse> create(
            @Valid @RequestBody MarkupGroupDtos.MarkupGroupRequest request) {
        // Create takes no user, so unlike update no editor name is stamped here.
        return ResponseEntity.status(HttpStatus.CREATED).body(service.create(request));
    }

    /**
     * Edits the group, stamped with the caller's name; only the fields the caller actually sent
     * are touched.
     */
    @PutMapping("/{id}")
    public MarkupGroupDtos.MarkupGroupResponse update(@PathVariable("id") UUID id,
            @KeepsUnsent @Valid @RequestBody MarkupGroupDtos.MarkupGroupRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // With no principal, null is passed as the editor's name.
        return service.update(id, request, user == null ? null : user.fullName(),
                SentFields.current());
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable("id") UUID id) {
        service.delete(id);
        // Answers 204 once the service call returns without throwing.
        return ResponseEntity.noContent().build();
    }

    /**
     * Adds articles to the group. When the caller did not already name the changer, the signed-in
     * user is the one filing the change.
     */
    @PostMapping("/{id}/articles")
    public MarkupGroupDtos.MembersResponse addArticles(@PathVariable("id") UUID id,
            @Valid @RequestBody MarkupGroupDtos.MembersRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // A changedBy sent by the client always wins, even when it differs from the signed-in
        // user. The request is rebuilt, with the same article ids and applyNow flag, only when
        // changedBy is null and a user is present. With neither, it goes on with a null changer.
        MarkupGroupDtos.MembersRequest named = request.changedBy() == null && user != null
                ? new MarkupGroupDtos.MembersRequest(request.articleIds(), request.applyNow(), user.fullName())
                : request;
        return service.addArticles(id, named);
    }

    @DeleteMapping("/{id}/articles/{articleId}")
    public MarkupGroupDtos.MarkupGroupResponse removeArticle(@PathVariable("id") UUID id,
                                                             @PathVariable("articleId") UUID articleId) {
        // Returns the group as it stands after the removal, not the member list.
        return service.removeArticle(id, articleId);
    }
}
