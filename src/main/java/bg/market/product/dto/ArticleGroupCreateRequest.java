package bg.market.product.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Only name is required; defaultMarkupPercent may be null or zero, and maxMarkupPercent has no
 * bound checked here.
 */
public record ArticleGroupCreateRequest(
        @NotBlank
        @Size(max = 150)
        String name,
        String description,
        // Групата е изключена от отстъпката с карта за лоялност.
        boolean excludedFromLoyaltyCardDiscount,
        // Наценка по подразбиране за артикулите в групата.
        @PositiveOrZero
        BigDecimal defaultMarkupPercent,
        // Фиксирана наценка.
        boolean fixedMarkup,
        // Максимална наценка в проценти.
        BigDecimal maxMarkupPercent,
        // Родителска група; null = коренна група.
        UUID parentId
) {
    /** Съвместим конструктор без parentId (коренна група). */
    public ArticleGroupCreateRequest(String name, String description,
                                     boolean excludedFromLoyaltyCardDiscount,
                                     BigDecimal defaultMarkupPercent,
                                     boolean fixedMarkup, BigDecimal maxMarkupPercent) {
        // parentId is always null here, so groups created this way are root groups.
        this(name, description, excludedFromLoyaltyCardDiscount,
                defaultMarkupPercent, fixedMarkup, maxMarkupPercent, null);
    }
}
