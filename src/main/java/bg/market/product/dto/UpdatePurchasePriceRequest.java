/*
 * Requests a new purchase price for an article.
 */
package bg.market.product.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;

/**
 * Only the price is validated and must be above zero; performedBy and reason may be null or blank.
 */
public record UpdatePurchasePriceRequest(
        @NotNull
        @Positive
        BigDecimal newPurchasePrice,

        String performedBy,

        String reason) {
}
