/*
 * Spring Data JPA repository for ArticleMergeLateMove records, with one derived query that lists
 * them inside a time window.
 */
package bg.market.product.repository;

import bg.market.product.domain.ArticleMergeLateMove;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Because the window excludes "to", back-to-back windows such as one day and the next never both
 * return a move stamped exactly at their shared boundary.
 */
public interface ArticleMergeLateMoveRepository extends JpaRepository<ArticleMergeLateMove, UUID> {

    /** Преместванията в интервала [from, to), най-новите първи. */
    List<ArticleMergeLateMove>
    findByMovedAtGreaterThanEqualAndMovedAtLessThanOrderByMovedAtDesc(
            Instant from, Instant to);
}
