/*
 * Lists and records pairs of articles marked as not being the same product, handing both
 * operations to ArticleDuplicateDismissalService and returning its Dismissal values. Under
 * SecurityConfig the GET list falls to the open GET rule, while the POST falls to the ADMIN-only
 * rule.
 */
package bg.market.product.controller;

import bg.market.product.dto.ArticleMergeDtos;
import bg.market.product.service.ArticleDuplicateDismissalService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The register of article pairs dismissed as "not the same product", see
 * ArticleDuplicateDismissalService.
 */
@RestController
@RequestMapping("/api/products/duplicate-dismissals")
public class ArticleDuplicateDismissalController {

    private final ArticleDuplicateDismissalService dismissals;

    public ArticleDuplicateDismissalController(ArticleDuplicateDismissalService dismissals) {
        this.dismissals = dismissals;
    }

    @GetMapping
    public List<ArticleMergeDtos.Dismissal> all() {
        return dismissals.all();
    }

    @PostMapping
    public ArticleMergeDtos.Dismissal dismiss(@Valid @RequestBody ArticleMergeDtos.DismissalRequest request) {
        // After @Valid checks the body, its two article ids and dismissedBy go to the service in
        // that order, and the Dismissal it returns is sent back.
        return dismissals.dismiss(request.firstArticleId(), request.secondArticleId(), request.dismissedBy());
    }
}
