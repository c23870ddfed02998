package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A markup-percent rule.
 *
 * <p>Two variants share this row - discriminated by which fields are
 * filled in:
 * <ul>
 *   <li><b>Exact percent</b>: {@link #markupPercent} is set. The
 *       target markup is exactly this percent.</li>
 *   <li><b>Range</b>: At least one of {@link #minMarkupPercent} or
 *       {@link #maxMarkupPercent} is set (the other may be NULL for
 *       open-ended ranges). A markup is only adjusted if it falls
 *       outside the band.</li>
 * </ul>
 *
 * <p>Name is unique across the whole table.
 */
@Replicated("markup_group")
@Entity
@Table(name = "markup_groups")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MarkupGroup {

    @Id
    @GeneratedValue
    private UUID id;

    /** Human-readable name. */
    @Column(nullable = false, unique = true, length = 150)
    private String name;

    /**
     * Exact percent. When non-null, this row is in "must-match"
     * mode.
     */
    @Column(name = "markup_percent", precision = 5, scale = 2)
    private BigDecimal markupPercent;

    /**
     * Lower bound of the band (inclusive). NULL for the "only max"
     * variant.
     */
    @Column(name = "min_markup_percent", precision = 5, scale = 2)
    private BigDecimal minMarkupPercent;

    /**
     * Upper bound of the band (inclusive). NULL for the
     * "only min" variant.
     */
    @Column(name = "max_markup_percent", precision = 5, scale = 2)
    private BigDecimal maxMarkupPercent;

    /** True iff this row is in must-match (exact) mode. */
    public boolean isExact() {
        // Any non-null markupPercent makes the row exact, whatever min and max hold.
        return markupPercent != null;
    }

    /**
     * What markup should be set on an article bound to this group,
     * given the article's current markup: move the minimum needed to
     * satisfy the constraint; if already satisfied, leave the value
     * alone.
     *
     * <ul>
     *   <li>Exact: returns {@link #markupPercent} regardless of
     *       current value.</li>
     *   <li>Range: if current is inside [min..max], returns
     *       current unchanged. Otherwise clamps to the nearest
     *       boundary.</li>
     * </ul>
     *
     * @param current the article's markup before apply (may be null,
     *        treated as zero)
     * @return the markup to write back
     */
    public BigDecimal targetFor(BigDecimal current) {
        // Exact mode wins even when min or max are also filled in. The bounds are then ignored.
        if (markupPercent != null) {
            return markupPercent;
        }
        // A null current counts as 0. With min 15 the result is 15; with only max 30 it stays 0.
        // With no bounds, current comes back unchanged.
        BigDecimal target = current == null ? BigDecimal.ZERO : current;
        // Min is applied before max, so max has the last word. With min 40 and max 30, every
        // current gives 30: 10 rises to 40 and then drops to 30.
        if (minMarkupPercent != null && target.compareTo(minMarkupPercent) < 0) {
            target = minMarkupPercent;
        }
        if (maxMarkupPercent != null && target.compareTo(maxMarkupPercent) > 0) {
            target = maxMarkupPercent;
        }
        return target;
    }

    /**
     * Whether the given markup already lies within this group's
     * range. Always false for exact groups and for a null markup.
     */
    public boolean allows(BigDecimal markup) {
        // Unlike targetFor, a null markup is not read as zero here.
        if (markup == null) {
            return false;
        }
        // An exact group reports false even when markup equals markupPercent. allows() cannot tell
        // that an exact value is already in place.
        if (markupPercent != null) {
            return false;
        }
        if (minMarkupPercent != null && markup.compareTo(minMarkupPercent) < 0) {
            return false;
        }
        if (maxMarkupPercent != null && markup.compareTo(maxMarkupPercent) > 0) {
            return false;
        }
        // With no bounds at all, any non-null markup is allowed.
        return true;
    }

    /**
     * Human-readable label: exact percent, both bounds, min-only,
     * max-only or no bounds.
     */
    public String describe() {
        if (markupPercent != null) {
            return "точно " + plain(markupPercent) + " %";
        }
        if (minMarkupPercent != null && maxMarkupPercent != null) {
            return "от " + plain(minMarkupPercent) + " до " + plain(maxMarkupPercent) + " %";
        }
        if (minMarkupPercent != null) {
            return "най-малко " + plain(minMarkupPercent) + " %";
        }
        if (maxMarkupPercent != null) {
            return "най-много " + plain(maxMarkupPercent) + " %";
        }
        return "без ограничение";
    }

    private static String plain(BigDecimal p) {
        // Trailing zeros are dropped and a decimal comma is used: 12.50 becomes "12,5" and 20.00
        // becomes "20". toPlainString keeps stripTrailingZeros from printing 20 as "2E+1".
        return p.stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
