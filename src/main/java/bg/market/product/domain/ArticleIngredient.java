/*
 * Persists one row per ingredient of a composite article: the composite's id, the ingredient
 * article's id and the quantity used. The creation time is stamped by the persistence provider's
 * pre-persist callback, not by callers.
 */
package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Replicated("article_ingredient")
@Entity
@Table(name = "article_ingredients")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArticleIngredient {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "composite_article_id", nullable = false)
    private UUID compositeArticleId;

    @Column(name = "ingredient_article_id", nullable = false)
    private UUID ingredientArticleId;

    /**
     * Holds 12 digits, 4 of them after the decimal point, so at most 8 integer digits, for example
     * 12345678.1234.
     */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 4)
    private BigDecimal quantity;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @PrePersist
    void onCreate() {
        // Overwrites any value set through the builder or a setter. Because the column is not
        // updatable, this first stamp is never rewritten.
        this.createdAt = Instant.now();
    }
}
