package bg.market.product.service;

import bg.market.replication.KeptValues;

import java.util.List;

/**
 * Rules for the allergen codes an article carries.
 */
final class ArticleAllergens {

    /** The allergen codes this version knows. */
    static final List<String> KNOWN = List.of(
            "GLUTEN", "CRUSTACEANS", "EGGS", "FISH", "PEANUTS", "SOY", "MILK",
            "NUTS", "CELERY", "MUSTARD", "SESAME", "SULPHITES", "LUPIN", "MOLLUSCS");

    /**
     * Limit in characters on the whole stored value, not on each code.
     */
    static final int MAX_CHARS = 200;

    private ArticleAllergens() {
    }

    /**
     * The stored value after {@code sent} is applied over it. Throws rather
     * than truncates when the result is longer than {@link #MAX_CHARS}.
     */
    static String kept(String stored, String sent) {
        // A null result skips the length check and is returned as null.
        String value = KeptValues.codes(stored, sent, KNOWN);
        // Throws rather than cuts the value, so a code is never stored half-written.
        if (value != null && value.length() > MAX_CHARS) {
            throw new IllegalArgumentException("Алергените на артикула не се побират в " + MAX_CHARS
                    + " знака заедно с пазените от по-нова версия - махни отметка.");
        }
        return value;
    }
}
