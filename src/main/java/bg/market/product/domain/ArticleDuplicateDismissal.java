package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Records that a pair of articles was reviewed as possible duplicates and deliberately
 * kept separate. The pair is normalized on write (first &lt;= second by UUID) so
 * {@code (a,b)} and {@code (b,a)} collapse into one row.
 */
@Entity
@Table(name = "article_duplicate_dismissals")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Replicated("article_duplicate_dismissal")
public class ArticleDuplicateDismissal {

    /**
     * There is no generator here, so the id must be supplied, normally through of() or idFor().
     */
    @Id
    private UUID id;

    @Column(name = "first_article_id", nullable = false)
    private UUID firstArticleId;

    @Column(name = "second_article_id", nullable = false)
    private UUID secondArticleId;

    @Column(name = "dismissed_by")
    private String dismissedBy;

    @Column(name = "dismissed_at", nullable = false)
    private Instant dismissedAt;

    /**
     * Builds a dismissal with its pair normalized (smaller UUID first) and its id derived
     * deterministically from that pair, so the same two articles always produce the same row.
     */
    public static ArticleDuplicateDismissal of(UUID a, UUID b, String dismissedBy, Instant dismissedAt) {
        // UUID.compareTo compares the two 64-bit halves as signed longs, so "smaller" here is not
        // string order. Null a or b throws NullPointerException. Equal ids give a pair of the same
        // article.
        boolean aFirst = a.compareTo(b) <= 0;
        return new ArticleDuplicateDismissal(
                idFor(a, b),
                aFirst ? a : b,
                aFirst ? b : a,
                dismissedBy,
                dismissedAt
        );
    }

    /**
     * The deterministic id for a pair: a name-based UUID over the canonical normalized
     * pair, position-independent so {@code (a,b)} and {@code (b,a)} name the same row.
     */
    public static UUID idFor(UUID a, UUID b) {
        boolean aFirst = a.compareTo(b) <= 0;
        UUID first = aFirst ? a : b;
        UUID second = aFirst ? b : a;
        // This builds a name-based (MD5, version 3) UUID. The prefix and the "|" separators are
        // part of the name, so changing them changes every id and stops matching existing rows.
        return UUID.nameUUIDFromBytes(
                ("article-duplicate-dismissal|" + first + "|" + second).getBytes(StandardCharsets.UTF_8));
    }
}
