package bg.market.product.dto;

import java.math.BigDecimal;
import java.util.UUID;

/** Един ред от рецептата с името и мерната единица на съставката. */
public record RecipeLineResponse(
        UUID ingredientArticleId,
        String ingredientName,
        BigDecimal quantity,
        String unitOfMeasure) {
}
