package bg.market.product.repository;

import bg.market.product.domain.ArticleIngredient;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Recipe lines: which ingredient articles, and how much of each, make up a composite article.
 */
public interface ArticleIngredientRepository extends JpaRepository<ArticleIngredient, UUID> {

    List<ArticleIngredient> findByCompositeArticleId(UUID compositeArticleId);

    /** Изтрива всички редове от рецептата на артикула. */
    void deleteByCompositeArticleId(UUID compositeArticleId);

    /** Влиза ли артикулът като съставка в някоя рецепта? */
    boolean existsByIngredientArticleId(UUID ingredientArticleId);

    /** В кои рецепти влиза артикулът. */
    List<ArticleIngredient> findByIngredientArticleId(UUID ingredientArticleId);
}
