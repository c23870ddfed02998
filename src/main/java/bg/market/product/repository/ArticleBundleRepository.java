package bg.market.product.repository;

import bg.market.product.domain.ArticleBundle;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Bundles of articles. The barcode lookup expects at most one match and throws if several bundles
 * share a barcode.
 */
public interface ArticleBundleRepository extends JpaRepository<ArticleBundle, UUID> {

    /** Пакетът с даден баркод. */
    Optional<ArticleBundle> findByBarcode(String barcode);

    /** Пакетите на артикула по реда на създаване. */
    List<ArticleBundle> findByParentArticleIdOrderByCreatedAtAsc(UUID parentArticleId);
}
