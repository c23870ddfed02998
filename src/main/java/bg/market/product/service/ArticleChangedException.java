package bg.market.product.service;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Raised when an article was changed elsewhere while the caller had it open.
 */
public class ArticleChangedException extends RuntimeException {

    /** Shown to the admin - they must know what to do, not just what failed. */
    public static final String MESSAGE =
            "Артикулът е променен на друга каса, докато беше отворен. Отвори го наново "
                    + "и запази промените си пак.";

    public ArticleChangedException() {
        super(MESSAGE);
    }

    /**
     * True when the version the caller loaded differs from the stored one.
     * A missing version on either side never refuses.
     */
    public static boolean refused(Instant loaded, Instant stored) {
        // A missing version on either side lets the save through unchecked. Digits below a
        // microsecond are dropped, so ...00.123456789 and ...00.123456 count as the same version.
        if (loaded == null || stored == null) {
            return false;
        }
        // Both versions are compared at microsecond precision.
        return !loaded.truncatedTo(ChronoUnit.MICROS).equals(stored.truncatedTo(ChronoUnit.MICROS));
    }
}
