package bg.market.product.service;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The kinds of expiry date an article can carry, kept as a whitelist of strings. */
public final class ExpiryDateTypes {

  /** A use-by date. */
  public static final String USE_BY = "USE_BY";

  /** A best-before date. */
  public static final String BEST_BEFORE = "BEST_BEFORE";

  /** No expiry date. */
  public static final String NONE = "NONE";

  /** Every known kind. */
  public static final List<String> ALL = List.of(USE_BY, BEST_BEFORE, NONE);

  /** Chilled storage regimes — imply USE_BY when no kind was chosen. */
  static final Set<String> CHILLED_REGIMES = Set.of("PLUS_2_8", "ZERO_4");

  /** Group names that imply USE_BY when no kind was chosen. */
  static final Set<String> USE_BY_GROUPS =
      Set.of(
          "Прясно мляко",
          "Кисело мляко",
          "Месо",
          "Колбаси",
          "Риба и морски продукти",
          "Готови кулинарни изделия");

  /** Group names that imply NONE when no kind was chosen. */
  static final Set<String> NONE_GROUPS =
      Set.of("Плодове", "Зеленчуци", "Захар и сол");

  private ExpiryDateTypes() {}

  /**
   * The kind in effect: the chosen kind when it is a known one; otherwise USE_BY for a
   * chilled storage regime or a use-by group, NONE for a no-date group, and BEST_BEFORE
   * for everything else.
   */
  public static String inEffect(String chosen, String storageRegime, Collection<String> groupNames) {
    // A known choice always wins, whatever the regime or groups imply.
    String known = known(chosen);
    if (known != null) {
      return known;
    }
    // The regime is stripped and upper-cased, so " plus_2_8" counts as chilled. It is checked
    // before any group.
    if (storageRegime != null && CHILLED_REGIMES.contains(storageRegime.strip().toUpperCase(Locale.ROOT))) {
      return USE_BY;
    }
    Collection<String> groups = groupNames == null ? List.of() : groupNames;
    // Group names must match exactly, including case and spacing. A use-by group outranks a
    // no-date group when the article is in both.
    if (groups.stream().anyMatch(USE_BY_GROUPS::contains)) {
      return USE_BY;
    }
    if (groups.stream().anyMatch(NONE_GROUPS::contains)) {
      return NONE;
    }
    return BEST_BEFORE;
  }

  /** The value stripped and upper-cased when it names a known kind; null otherwise. */
  public static String known(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    // For example, " best_before" gives "BEST_BEFORE". A blank or unknown value gives null.
    String upper = value.strip().toUpperCase(Locale.ROOT);
    return ALL.contains(upper) ? upper : null;
  }

  /** The value stripped, or null when it is null or blank. */
  public static String stored(String value) {
    return value != null && !value.isBlank() ? value.strip() : null;
  }

  /** Whether two stored spellings name the same kind, ignoring case. */
  public static boolean same(String requested, String stored) {
    // Both sides are stripped, and null and blank count as equal to each other. The spellings need
    // not be known kinds, so "abc" and "ABC" are the same.
    String r = stored(requested);
    String s = stored(stored);
    return r == null
        ? s == null
        : s != null && r.equalsIgnoreCase(s);
  }

  /**
   * The value to save: null when absent or blank, the normalized kind when known;
   * anything else is rejected.
   */
  public static String forSaving(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    String known = known(value);
    // Unknown values are rejected, so a value saved through here is null or one of ALL.
    if (known == null) {
      throw new IllegalArgumentException(
          "Видът срок е USE_BY (Използвай до), BEST_BEFORE (Най-добър до) или NONE (без дата),"
              + " не „"
              + value
              + "“.");
    }
    return known;
  }
}
