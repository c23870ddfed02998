package bg.market.product.domain;

import java.math.BigDecimal;

/**
 * The 8 fiscal tax groups with their standard VAT percent.
 *
 * <p>Naming: the labels are Cyrillic letters, the constants are their
 * <b>Latin transliterations</b> -
 * A / B / V / G / D / E / ZH / Z ↔ А / Б / В / Г / Д / Е / Ж / З.
 *
 * <p>Groups without a standard rate carry {@code null}.
 */
public enum FiscalTaxGroup {
    /**
     * Percents carry scale 2, so compare them with compareTo. equals treats 20 and 20.00 as
     * different.
     */
    A("А", new BigDecimal("0.00")),
    B("Б", new BigDecimal("20.00")),
    /**
     * A null rate means callers must check for null before any arithmetic on these groups.
     */
    V("В", null),
    G("Г", new BigDecimal("9.00")),
    D("Д", null),
    E("Е", null),
    ZH("Ж", null),
    Z("З", null);

    private final String label;

    private final BigDecimal standardVatPercent;

    FiscalTaxGroup(String label, BigDecimal standardVatPercent) {
        this.label = label;
        this.standardVatPercent = standardVatPercent;
    }

    /** Cyrillic letter of the group. */
    public String getLabel() {
        return label;
    }

    /** Standard VAT percent for the group, or {@code null} when the
     *  group has none. */
    public BigDecimal getStandardVatPercent() {
        return standardVatPercent;
    }
}
