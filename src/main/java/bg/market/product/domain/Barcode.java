package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A single barcode value attached to an Article.
 *
 *   - One Article can carry N barcodes.
 *   - A barcode can be flagged as retired without deleting the row.
 *   - The DB unique constraint on {@code code} guarantees that one
 *     barcode is never bound to two different articles.
 */
@Replicated("barcode")
@Entity
@Table(name = "barcodes")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Barcode {

    @Id
    @GeneratedValue
    private UUID id;

    /**
     * The constraint also covers retired rows. A retired code therefore still cannot be attached
     * to another article.
     */
    @Column(name = "code", nullable = false, unique = true, length = 32)
    private String code;

    /**
     * The article is loaded lazily. Reading anything beyond its id outside an open session may
     * fail.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "article_id", nullable = false)
    private Article article;

    /** Soft-retire marker - the row stays. */
    @Column(name = "retired", nullable = false)
    @Builder.Default
    private boolean retired = false;

    /**
     * This is set separately from retired. The builder leaves it null.
     */
    @Column(name = "retired_at")
    private Instant retiredAt;
}
