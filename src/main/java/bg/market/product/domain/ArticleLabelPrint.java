package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Records that an article's label was printed, with the moment and the price shown on it.
 *
 * <p>The id is derived deterministically from the article id, so each article has a
 * single record that is replaced on every print.
 */
@Replicated("article_label_print")
@Entity
@Table(name = "article_label_prints")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ArticleLabelPrint {

    @Id
    private UUID id;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "printed_at", nullable = false)
    private Instant printedAt;

    /**
     * Nullable, so a print can be recorded without a price.
     */
    @Column(name = "price", precision = 12, scale = 4)
    private BigDecimal price;

    /** Name-based id derived from the article id alone. */
    public static UUID idFor(UUID articleId) {
        // Name-based UUID, so the same article always gets the same id and a new print replaces
        // the previous record instead of adding one.
        return UUID.nameUUIDFromBytes(
            ("article-label-print|" + articleId).getBytes(StandardCharsets.UTF_8));
    }

    /** Factory stamping the deterministic id from the inputs. */
    public static ArticleLabelPrint of(UUID articleId, Instant printedAt, BigDecimal price) {
        // Callers must not set another id, or the one-record-per-article rule is lost.
        return new ArticleLabelPrint(idFor(articleId), articleId, printedAt, price);
    }
}
