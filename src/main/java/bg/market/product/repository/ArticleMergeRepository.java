/*
 * Spring Data JPA repository for ArticleMerge records, looked up by the merged article or listed
 * newest first, either all of them or within a time range.
 */
package bg.market.product.repository;

import bg.market.product.domain.ArticleMerge;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArticleMergeRepository extends JpaRepository<ArticleMerge, UUID> {

    /**
     * Empty when the article was never merged; if several rows share the id, Spring Data throws
     * rather than picking one.
     */
    Optional<ArticleMerge> findByMergedArticleId(UUID mergedArticleId);

    /** Сливанията в интервала [from, to), най-новите първи. */
    List<ArticleMerge> findByMergedAtGreaterThanEqualAndMergedAtLessThanOrderByMergedAtDesc(
            Instant from, Instant to);

    /** Всички сливания, най-новите първи. */
    List<ArticleMerge> findAllByOrderByMergedAtDesc();
}
