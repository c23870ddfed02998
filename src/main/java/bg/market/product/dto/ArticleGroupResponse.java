/*
 * Read model of an article group with its markup settings, optional parent link and sort position.
 */
package bg.market.product.dto;

import java.math.BigDecimal;
import java.util.UUID;

public record ArticleGroupResponse(
        UUID id,
        String name,
        String description,
        boolean excludedFromLoyaltyCardDiscount,
        BigDecimal defaultMarkupPercent,
        boolean fixedMarkup,
        BigDecimal maxMarkupPercent,
        // Родител; null = коренна група.
        UUID parentId,
        // Ред на подреждане.
        Integer sortOrder
) {
    /** Съвместим конструктор без parentId/sortOrder. */
    public ArticleGroupResponse(UUID id, String name, String description,
                                boolean excludedFromLoyaltyCardDiscount,
                                BigDecimal defaultMarkupPercent,
                                boolean fixedMarkup, BigDecimal maxMarkupPercent) {
        // Delegates with null parentId and sortOrder, so the group reads as a root with no sort
        // position.
        this(id, name, description, excludedFromLoyaltyCardDiscount,
                defaultMarkupPercent, fixedMarkup, maxMarkupPercent, null, null);
    }
}
