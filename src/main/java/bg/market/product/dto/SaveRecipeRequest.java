package bg.market.product.dto;

import jakarta.validation.Valid;

import java.util.List;

/** Цялата рецепта — списъкът със съставки. */
public record SaveRecipeRequest(@Valid List<RecipeLineRequest> lines) {
}
