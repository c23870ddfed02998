/*
 * JPA entity for the article_bundles table, registered for replication as "article_bundle". The
 * parent article is held only as a UUID column, so no relationship is loaded or cascaded. The
 * barcode must be unique across the whole table. The creation time is set once by a pre-persist
 * hook and the column is never updated afterwards.
 */
package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A pack barcode of a parent article: one bundle stands for {@link #quantityPerBundle} units
 * of the parent article.
 */
@Entity
@Table(name = "article_bundles")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Replicated("article_bundle")
public class ArticleBundle {

    /**
     * Left null when built; the persistence provider assigns it on persist.
     */
    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "parent_article_id", nullable = false)
    private UUID parentArticleId;

    /**
     * The unique constraint makes the database reject a second bundle with the same barcode, even
     * under a different parent article.
     */
    @Column(name = "barcode", nullable = false, unique = true, length = 64)
    private String barcode;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * Stored as the constant's name, so renaming an enum constant breaks rows already saved. The
     * builder default and the field initializer both give PACK.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "unit_of_measure", nullable = false, length = 20)
    @Builder.Default
    private UnitOfMeasure unitOfMeasure = UnitOfMeasure.PACK;

    /**
     * Nullable in Java but not null in the column, so a missing value fails only when the row is
     * flushed.
     */
    @Column(name = "quantity_per_bundle", nullable = false)
    private Integer quantityPerBundle;

    @Column(name = "active", nullable = false)
    @Builder.Default
    private boolean active = true;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @PrePersist
    void onCreate() {
        // Runs just before insert and overwrites any value set through the builder.
        createdAt = Instant.now();
    }
}
