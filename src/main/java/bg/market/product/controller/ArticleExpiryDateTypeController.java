/*
 * Takes an expiry date type in a PUT body and passes the article id and that raw value to
 * ArticleExpiryDateTypeService, returning the article it gives back; SecurityConfig admits
 * WAREHOUSE or ADMIN for this path.
 */
package bg.market.product.controller;

import bg.market.product.dto.ArticleResponse;
import bg.market.product.service.ArticleExpiryDateTypeService;

import java.util.UUID;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sets the expiry date type of an article; allowed for WAREHOUSE/ADMIN
 * (see SecurityConfig for /expiry-date-type).
 */
@RestController
@RequestMapping("/api/products")
public class ArticleExpiryDateTypeController {

    private final ArticleExpiryDateTypeService service;

    public ArticleExpiryDateTypeController(ArticleExpiryDateTypeService service) {
        this.service = service;
    }

    /**
     * The value stays a String and is not parsed or checked in this controller.
     */
    public record ExpiryDateTypeRequest(String expiryDateType) { }

    @PutMapping("/{id}/expiry-date-type")
    public ArticleResponse set(@PathVariable("id") UUID id,
                               @RequestBody ExpiryDateTypeRequest request) {
        // A null request yields null, just as a body without expiryDateType does, so in both cases
        // the service gets null.
        return service.set(id, request == null ? null : request.expiryDateType());
    }
}
