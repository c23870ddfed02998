package bg.market.product.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/** Сигнал за промяна на продажната цена на артикул. */
public record PriceChangeAlertResponse(
    UUID id,
    UUID articleId,
    String articleName,
    String barcode,
    BigDecimal oldSalePrice,
    BigDecimal newSalePrice,
    boolean acknowledged,
    String acknowledgedBy,
    Instant acknowledgedAt,
    Instant createdAt) {}
