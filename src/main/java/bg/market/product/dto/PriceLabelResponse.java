package bg.market.product.dto;

import java.math.BigDecimal;
import java.util.UUID;

/** Данни за ценови етикет на артикул. */
public record PriceLabelResponse(
    UUID articleId, String articleName, String barcode, BigDecimal price) {}
