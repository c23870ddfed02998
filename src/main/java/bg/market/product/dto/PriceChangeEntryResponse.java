package bg.market.product.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** Запис за промяна на цената на артикул. */
public record PriceChangeEntryResponse(
    UUID id,
    UUID articleId,
    String articleName,
    BigDecimal oldPrice,
    BigDecimal newPrice,
    String changedBy,
    String reason,
    Instant changedAt) {}
