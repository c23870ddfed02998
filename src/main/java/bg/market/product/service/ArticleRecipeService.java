/*
 * Reads and rewrites the ingredient lines of a composite article, keeping the article's composite
 * flag and purchase price in step with them. getRecipe joins each stored line with its ingredient
 * article to build display rows. saveRecipe checks the whole request first, then replaces every
 * line in one transaction, sets the flag, asks ArticleService to recompute the purchase price, and
 * returns the recipe as read back from storage. An empty request deletes the lines and clears the
 * flag. Nesting is refused both ways: an ingredient can't be composite, and an article already
 * used as an ingredient can't become composite.
 */
package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleIngredient;
import bg.market.product.dto.RecipeLineRequest;
import bg.market.product.dto.RecipeLineResponse;
import bg.market.product.dto.SaveRecipeRequest;
import bg.market.product.repository.ArticleIngredientRepository;
import bg.market.product.repository.ArticleRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Съставни артикули (рецепти): четене и запис на рецептата и препресмятане на покупната цена.
 */
@Service
public class ArticleRecipeService {

    private final ArticleRepository articleRepository;
    private final ArticleIngredientRepository articleIngredientRepository;
    private final ArticleService articleService;

    public ArticleRecipeService(ArticleRepository articleRepository, ArticleIngredientRepository articleIngredientRepository,
                                ArticleService articleService) {
        this.articleRepository = articleRepository;
        this.articleIngredientRepository = articleIngredientRepository;
        this.articleService = articleService;
    }

    @Transactional(readOnly = true)
    public List<RecipeLineResponse> getRecipe(UUID compositeArticleId) {
        List<ArticleIngredient> lines = articleIngredientRepository.findByCompositeArticleId(compositeArticleId);
        List<RecipeLineResponse> response = new ArrayList<>(lines.size());
        for (ArticleIngredient line : lines) {
            // Изтрит артикул не трябва да гърми цялата рецепта.
            Article ingredient = articleRepository.findById(line.getIngredientArticleId()).orElse(null);
            // A missing ingredient gets a placeholder name and a null unit. An ingredient with no
            // unit of measure also yields a null unit rather than failing on name().
            response.add(new RecipeLineResponse(line.getIngredientArticleId(),
                    ingredient == null ? "(изтрит артикул)" : ingredient.shownName(),
                    line.getQuantity(),
                    ingredient == null || ingredient.getUnitOfMeasure() == null ? null
                            : ingredient.getUnitOfMeasure().name()));
        }
        return response;
    }

    /** Транзакционно презаписва рецептата. Празен списък = артикулът вече не е композит. */
    @Transactional
    public List<RecipeLineResponse> saveRecipe(UUID compositeArticleId, SaveRecipeRequest request) {
        Article composite = articleRepository.findById(compositeArticleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + compositeArticleId));
        // A null request, or one with null lines, is treated as an empty list and so takes the
        // clearing path below.
        List<RecipeLineRequest> lines = request == null || request.lines() == null ? List.of() : request.lines();

        // The clearing path skips all validation and the price recomputation. It only deletes the
        // lines and marks the article as not composite.
        if (lines.isEmpty()) {
            articleIngredientRepository.deleteByCompositeArticleId(compositeArticleId);
            composite.setComposite(false);
            articleRepository.save(composite);
            return List.of();
        }
        // Съставка в друга рецепта не може да стане композит - рецепта в рецепта не се поддържа.
        if (articleIngredientRepository.existsByIngredientArticleId(compositeArticleId)) {
            throw new IllegalArgumentException("„" + composite.shownName() + "“ вече се използва като съставка в друга рецепта и не може да стане съставен артикул.");
        }

        // Holds the ingredient ids seen so far. If two lines name the same id, add returns false
        // on the second one and the request is rejected.
        Set<UUID> seen = new HashSet<>();
        // Every line is checked before anything is deleted. A single bad line throws a runtime
        // exception, which rolls back the transaction and leaves the stored recipe as it was.
        for (RecipeLineRequest line : lines) {
            if (line.ingredientArticleId() == null) {
                throw new IllegalArgumentException("Всяка съставка трябва да е избрана.");
            }
            // signum() <= 0 rejects both zero and negative quantities. For example, 0.000 has
            // signum 0 and is refused.
            if (line.quantity() == null || line.quantity().signum() <= 0) {
                throw new IllegalArgumentException("Количеството на всяка съставка трябва да е положително число.");
            }
            if (line.ingredientArticleId().equals(compositeArticleId)) {
                throw new IllegalArgumentException("Артикулът не може да съдържа сам себе си.");
            }
            if (!seen.add(line.ingredientArticleId())) {
                throw new IllegalArgumentException("Една съставка може да участва само веднъж - сумирай количествата ѝ в един ред.");
            }
            // An unknown ingredient id throws NoSuchElementException, unlike the other checks,
            // which throw IllegalArgumentException.
            Article ingredient = articleRepository.findById(line.ingredientArticleId())
                    .orElseThrow(() -> new NoSuchElementException("Съставката не е намерена: " + line.ingredientArticleId()));
            if (!ingredient.isActive()) {
                throw new IllegalArgumentException("„" + ingredient.shownName() + "“ е спрян от продажба и не може да е съставка.");
            }
            if (ingredient.isComposite()) {
                throw new IllegalArgumentException("„" + ingredient.shownName() + "“ сам е съставен артикул - рецепта в рецепта не се поддържа. Изпиши неговите съставки директно в тази рецепта.");
            }
        }

        // The recipe is replaced wholesale rather than merged, so lines left out of the request
        // disappear.
        articleIngredientRepository.deleteByCompositeArticleId(compositeArticleId);
        // flush-ваме delete-а преди insert-ите
        articleIngredientRepository.flush();
        for (RecipeLineRequest line : lines) {
            articleIngredientRepository.save(ArticleIngredient.builder()
                    .compositeArticleId(compositeArticleId)
                    .ingredientArticleId(line.ingredientArticleId())
                    .quantity(line.quantity())
                    .build());
        }
        // The flag is set on every non-empty save, even if the article was already composite.
        composite.setComposite(true);
        articleRepository.save(composite);
        // Runs only after the new lines are saved and flushed, so the recomputed purchase price is
        // based on this recipe.
        articleService.recomputeCompositePurchasePrice(compositeArticleId, null);
        // The response is read back through getRecipe, so it carries the ingredients' current
        // names and units rather than echoing the request.
        return getRecipe(compositeArticleId);
    }
}
