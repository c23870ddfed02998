package bg.market.product.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

/** Промоция за група артикули. */
public record PromotionResponse(
    UUID id,
    String name,
    UUID articleGroupId,
    String articleGroupName,
    BigDecimal discountPercent,
    LocalDate startDate,
    LocalDate endDate,
    boolean active) {}
