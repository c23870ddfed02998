package bg.market.product.repository;

import bg.market.product.domain.ArticleSupplierName;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Supplier names are matched on their normalized form, so callers must pass an already normalized
 * string.
 */
public interface ArticleSupplierNameRepository extends JpaRepository<ArticleSupplierName, UUID> {

    /**
     * The names an article was seen under, most recently seen first.
     */
    List<ArticleSupplierName> findByArticleIdOrderByLastSeenAtDesc(UUID articleId);

    List<ArticleSupplierName> findBySupplierId(UUID supplierId);

    /** Имената с посочен доставчик. */
    List<ArticleSupplierName> findBySupplierIdIsNotNull();

    /** Имената на доставчика с това нормализирано име, най-често срещаните първи. */
    List<ArticleSupplierName> findBySupplierIdAndNormalizedNameOrderByTimesSeenDesc(
            UUID supplierId, String normalizedName);

    /** Имената без доставчик с това нормализирано име, най-често срещаните първи. */
    List<ArticleSupplierName> findBySupplierIdIsNullAndNormalizedNameOrderByTimesSeenDesc(String normalizedName);

    /** Първото име на доставчика с това нормализирано име. */
    Optional<ArticleSupplierName> findFirstBySupplierIdAndNormalizedName(UUID supplierId, String normalizedName);

    /**
     * Same lookup as the supplier variant, but for names without a supplier. Which row comes first
     * is not defined.
     */
    Optional<ArticleSupplierName> findFirstBySupplierIdIsNullAndNormalizedName(String normalizedName);
}
