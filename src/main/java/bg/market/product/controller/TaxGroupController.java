/*
 * Exposes tax-group CRUD over HTTP under /api/tax-groups, passing every operation straight to
 * TaxGroupService and only choosing the HTTP status and body. Request bodies for create and update
 * are checked by bean validation before the service is called. Create answers 201 and delete
 * answers 204 with no body, while update, list and get return the service result with the default
 * 200. Update also passes the set of fields the client sent, so the service receives more than the
 * validated DTO.
 */
package bg.market.product.controller;

import bg.market.product.dto.TaxGroupCreateRequest;
import bg.market.product.dto.TaxGroupResponse;
import bg.market.product.service.TaxGroupService;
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

@RestController
@RequestMapping("/api/tax-groups")
public class TaxGroupController {

    /**
     * The single collaborator, supplied through the constructor; the controller keeps no other
     * state between requests.
     */
    private final TaxGroupService taxGroupService;

    public TaxGroupController(TaxGroupService taxGroupService) {
        this.taxGroupService = taxGroupService;
    }

    @PostMapping
    public ResponseEntity<TaxGroupResponse> create(@Valid @RequestBody TaxGroupCreateRequest request) {
        // Sets 201 instead of the default 200, with the service's created response as the body.
        return ResponseEntity.status(HttpStatus.CREATED).body(taxGroupService.create(request));
    }

    // @KeepsUnsent on the body lets SentFields.current() tell the service which fields the client sent.
    @PutMapping("/{id}")
    public TaxGroupResponse update(@PathVariable("id") UUID id,
                                   @KeepsUnsent @Valid @RequestBody TaxGroupCreateRequest request) {
        return taxGroupService.update(id, request, SentFields.current());
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable("id") UUID id) {
        taxGroupService.delete(id);
        // Answers 204 with an empty body, so callers get no representation of the removed group.
        return ResponseEntity.noContent().build();
    }

    @GetMapping
    public List<TaxGroupResponse> listAll() {
        return taxGroupService.listAll();
    }

    @GetMapping("/{id}")
    public TaxGroupResponse getById(@PathVariable("id") UUID id) {
        return taxGroupService.getById(id);
    }
}
