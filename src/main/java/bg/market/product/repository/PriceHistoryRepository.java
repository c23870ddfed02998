/*
 * Spring Data JPA repository for price history rows, read per article or across all articles
 * within a time range.
 */
package bg.market.product.repository;

import bg.market.product.domain.PriceHistory;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PriceHistoryRepository extends JpaRepository<PriceHistory, UUID> {

    /**
     * One article's changes, latest changedAt first.
     */
    List<PriceHistory> findByArticleIdOrderByChangedAtDesc(UUID articleId);

    /**
     * Matches changedAt >= from and < to across every article, newest first.
     */
    List<PriceHistory> findByChangedAtGreaterThanEqualAndChangedAtLessThanOrderByChangedAtDesc(
            Instant from, Instant to);
}
