package bg.market.product.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** Един запис от историята на цените на артикул. */
public record PriceHistoryResponse(
    UUID id,
    UUID articleId,
    BigDecimal oldPrice,
    BigDecimal newPrice,
    String changedBy,
    String reason,
    Instant changedAt) {}
