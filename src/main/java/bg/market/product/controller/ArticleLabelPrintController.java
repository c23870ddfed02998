/*
 * Lists the articles whose labels are still to be printed and records that a batch was printed,
 * each through a direct call to ArticleLabelPrintService.
 */
package bg.market.product.controller;

import bg.market.product.dto.ArticleResponse;
import bg.market.product.dto.LabelsPrintedRequest;
import bg.market.product.service.ArticleLabelPrintService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Articles whose labels are waiting to be printed, and the confirmation that they were printed.
 */
@RestController
@RequestMapping("/api/products")
public class ArticleLabelPrintController {

    private final ArticleLabelPrintService service;

    public ArticleLabelPrintController(ArticleLabelPrintService service) {
        this.service = service;
    }

    @GetMapping("/labels-to-print")
    public List<ArticleResponse> waiting() {
        return service.waiting();
    }

    @PostMapping("/labels-printed")
    public Map<String, Integer> printed(@Valid @RequestBody LabelsPrintedRequest request) {
        // Wraps the service's count in a one-entry JSON object, for example {"marked": 3} when
        // three items were marked; the body has already been validated by the time items() is
        // read.
        return Map.of("marked", service.markPrinted(request.items()));
    }
}
