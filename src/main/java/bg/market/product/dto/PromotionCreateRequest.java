package bg.market.product.dto;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

/**
 * Заявка за нова промоция. Всички полета са задължителни, а {@code discountPercent} е над 0 и до 100.
 */
public record PromotionCreateRequest(
    @NotBlank String name,
    @NotNull UUID articleGroupId,
    @NotNull @Positive @DecimalMax("100") BigDecimal discountPercent,
    @NotNull LocalDate startDate,
    @NotNull LocalDate endDate) {}
