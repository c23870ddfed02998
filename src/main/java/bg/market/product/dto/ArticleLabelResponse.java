package bg.market.product.dto;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Данни за етикет на артикул.
 */
public record ArticleLabelResponse(
        UUID       articleId,
        String     articleName,
        String     barcode,
        BigDecimal price,
        boolean    weighted,
        BigDecimal pricePerKg
) {}
