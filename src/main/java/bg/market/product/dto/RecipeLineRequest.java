package bg.market.product.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.UUID;

/** Един ред от подаваната рецепта — съставка и количество. */
public record RecipeLineRequest(
        @NotNull(message = "Съставката е задължителна.")
        UUID ingredientArticleId,

        @NotNull
        @Positive(message = "Количеството на съставката трябва да е положително число.")
        BigDecimal quantity) {
}
