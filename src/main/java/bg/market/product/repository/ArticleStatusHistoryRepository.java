/*
 * Spring Data JPA repository for ArticleStatusHistory entries.
 */
package bg.market.product.repository;

import bg.market.product.domain.ArticleStatusHistory;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArticleStatusHistoryRepository extends JpaRepository<ArticleStatusHistory, UUID> {

    /**
     * One article's entries, latest performedAt first; an unknown article id yields an empty list
     * rather than an error.
     */
    List<ArticleStatusHistory> findByArticleIdOrderByPerformedAtDesc(UUID articleId);
}
