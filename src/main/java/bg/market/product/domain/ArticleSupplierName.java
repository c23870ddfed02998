package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A supplier's own name for an article, as it appears on the
 * supplier's documents.<p>
 *
 * One row per (article, supplier, normalized name), so the same
 * article can be known under different raw names from different
 * suppliers.<p>
 *
 * Replicated the same way as {@link Article}.
 */
@Replicated("article_supplier_name")
@Entity
@Table(name = "article_supplier_names")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArticleSupplierName {

    @Id
    @GeneratedValue
    private UUID id;

    /** The article this name was seen to mean. */
    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /** The supplier this name was seen on; nullable. */
    @Column(name = "supplier_id")
    private UUID supplierId;

    /** Which supplier that name was seen on (label). */
    @Column(name = "supplier_name")
    private String supplierName;

    /** The raw article name exactly as the supplier lists it. */
    @Column(name = "document_name", nullable = false, length = 500)
    private String documentName;

    /** Normalized form for matching the same name across documents. */
    @Column(name = "normalized_name", nullable = false, length = 500)
    private String normalizedName;

    /** How many times this name was seen off this supplier. */
    @Column(name = "times_seen", nullable = false)
    private int timesSeen;

    @Column(name = "first_seen_at", nullable = false)
    private Instant firstSeenAt;

    /**
     * lastSeenAt is required too. Together with firstSeenAt it brackets the sightings counted in
     * timesSeen.
     */
    @Column(name = "last_seen_at", nullable = false)
    private Instant lastSeenAt;

    /** Who learned this name. */
    @Column(name = "learned_by")
    private String learnedBy;
}
