/*
 * JPA entity for article_groups, registered for replication as "article_group". Groups form a
 * hierarchy through a parent UUID column, and a null parent marks a top-level group. The entity
 * also holds per-group markup settings and a flag that excludes the group from the loyalty card
 * discount.
 */
package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "article_groups")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Replicated("article_group")
public class ArticleGroup {

    @Id
    @AssignableUuid
    private UUID id;

    /**
     * Unique across the whole table, so two subgroups under different parents cannot share a name.
     */
    @Column(nullable = false, unique = true)
    private String name;

    @Column(columnDefinition = "text")
    private String description;

    @Column(name = "excluded_from_loyalty_card_discount", nullable = false)
    @Builder.Default
    private boolean excludedFromLoyaltyCardDiscount = false;

    /**
     * Precision 5 with scale 2 allows values up to 999.99: 25.50 fits, but 1000 is rejected by the
     * column.
     */
    @Column(name = "default_markup_percent", precision = 5, scale = 2)
    private BigDecimal defaultMarkupPercent;

    @Column(name = "fixed_markup", nullable = false)
    @Builder.Default
    private boolean fixedMarkup = false;

    @Column(name = "max_markup_percent", precision = 5, scale = 2)
    private BigDecimal maxMarkupPercent;

    /**
     * A plain UUID column: no reference to another group is loaded, and cycles are not checked
     * here.
     */
    @Column(name = "parent_id")
    private UUID parentId;

    // Explicit order among groups; may be null.
    @Column(name = "sort_order")
    private Integer sortOrder;

    /** true for a subgroup (has a parent); false for a top-level group. */
    public boolean isSubgroup() {
        // Only checks that a parent id is present, not that the parent row exists.
        return parentId != null;
    }
}
