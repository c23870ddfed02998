package bg.market.product.controller;

import bg.market.product.dto.PromotionCreateRequest;
import bg.market.product.dto.PromotionResponse;
import bg.market.product.service.PromotionService;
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
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for promotions under /api/promotions. Each handler delegates straight to
 * PromotionService.
 */
@RestController
@RequestMapping("/api/promotions")
public class PromotionController {

    private final PromotionService promotionService;

    public PromotionController(PromotionService promotionService) {
        this.promotionService = promotionService;
    }

    @PostMapping
    public ResponseEntity<PromotionResponse> create(@Valid @RequestBody PromotionCreateRequest request) {
        return ResponseEntity.status(HttpStatus.CREATED).body(promotionService.create(request));
    }

    @PutMapping("/{id}")
    public PromotionResponse update(@PathVariable("id") UUID id,
                                    @KeepsUnsent @Valid @RequestBody PromotionCreateRequest request) {
        return promotionService.update(id, request, SentFields.current());
    }

    /** Deactivates the promotion; the row stays. */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deactivate(@PathVariable("id") UUID id) {
        promotionService.deactivate(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping
    public List<PromotionResponse> listAll() {
        return promotionService.listAll();
    }

    @GetMapping("/{id}")
    public PromotionResponse getById(@PathVariable("id") UUID id) {
        return promotionService.getById(id);
    }
}
