/*
 * Stores and lists decisions that two articles are not duplicates of each other. dismiss refuses a
 * pair made of one article, looks up an existing record by ArticleDuplicateDismissal.idFor, and
 * saves a new record only if none is found. all maps every stored record to a DTO.
 */
package bg.market.product.service;

import bg.market.product.domain.ArticleDuplicateDismissal;
import bg.market.product.dto.ArticleMergeDtos;
import bg.market.product.repository.ArticleDuplicateDismissalRepository;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ArticleDuplicateDismissalService {
    private final ArticleDuplicateDismissalRepository dismissals;
    public ArticleDuplicateDismissalService(ArticleDuplicateDismissalRepository dismissals) { this.dismissals = dismissals; }

    @Transactional(readOnly = true)
    public List<ArticleMergeDtos.Dismissal> all() {
        return dismissals.findAll().stream()
                .map(d -> new ArticleMergeDtos.Dismissal(d.getFirstArticleId(), d.getSecondArticleId(),
                        d.getDismissedBy(), d.getDismissedAt())).toList();
    }

    @Transactional
    public ArticleMergeDtos.Dismissal dismiss(UUID a, UUID b, String by) {
        // Both ids must be non-null, because a.equals is called on the first one.
        if (a.equals(b)) throw new IllegalArgumentException("Артикулът е един - няма двойка.");
        // If the pair is already stored, the existing record is returned unchanged, so a repeated
        // call keeps the first dismisser and time and ignores the new by value.
        ArticleDuplicateDismissal row = dismissals.findById(ArticleDuplicateDismissal.idFor(a, b))
                .orElseGet(() -> dismissals.save(ArticleDuplicateDismissal.of(a, b, by, Instant.now())));
        return new ArticleMergeDtos.Dismissal(row.getFirstArticleId(), row.getSecondArticleId(),
                row.getDismissedBy(), row.getDismissedAt());
    }
}
