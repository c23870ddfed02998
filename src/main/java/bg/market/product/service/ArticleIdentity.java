/*
 * Decides whether two sets of article attributes describe the same product, and builds a display
 * text from one set. Attributes are read from an Article. compare first requires the reduced names
 * to be equal, then checks brand, size, percent and specification in turn. Each attribute either
 * agrees, conflicts, or is set on only one side. Any conflict, or a value set only on mine, gives
 * DIFFERENT. A value set only on theirs is listed as missing and gives UNDECIDED. Sizes in
 * kilograms and litres are converted to grams and millilitres, so 1 kg equals 1000 g.
 */
package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.UnitOfMeasure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ArticleIdentity {

    record Attributes(String name, String brand, BigDecimal weight, UnitOfMeasure weightUnit, BigDecimal percent,
                      String specification) {
        static Attributes of(Article article) {
            return new Attributes(article.shownName(), article.getBrand(), article.getWeight(), article.getWeightUnit(),
                    article.getPercent(), article.getSpecification());
        }

        /**
         * Appends to the trimmed name only the attributes the name does not already show. Brand
         * and specification are skipped when the name already contains them as a case-insensitive
         * substring. A percent of 3.50 is appended as "3,5 %".
         */
        String describe() {
            String base = name == null ? "" : name.trim();
            String lower = base.toLowerCase(Locale.ROOT);
            StringBuilder text = new StringBuilder(base);
            if (notBlank(brand) && !lower.contains(brand.trim().toLowerCase(Locale.ROOT))) {
                text.append(" ").append(brand.trim());
            }
            // Percent and size are checked against what ProductAttributes parses from the name,
            // not by substring search.
            ProductAttributes inName = ProductAttributes.of(base);
            if (percent != null && !inName.hasPercent(percent)) {
                text.append(" ").append(trim(percent)).append(" %");
            }
            if (notBlank(specification) && !lower.contains(specification.trim().toLowerCase(Locale.ROOT))) {
                text.append(" ").append(specification.trim());
            }
            if (weight != null && !inName.hasSize(weight, weightUnit)) {
                text.append(" ").append(trim(weight)).append(" ").append(unitLabel(weightUnit));
            }
            // The final trim removes the leading space left when the name is empty, and the
            // trailing space left when the weight has no unit label.
            return text.toString().trim();
        }
    }

    enum Outcome {
        DIFFERENT,
        SAME,
        UNDECIDED
    }

    /**
     * missing holds the Bulgarian labels of attributes set only on theirs; it is empty for the two
     * shared constants.
     */
    record Verdict(Outcome outcome, List<String> missing) {
        static final Verdict DIFFERENT = new Verdict(Outcome.DIFFERENT, List.of());
        static final Verdict SAME = new Verdict(Outcome.SAME, List.of());
    }

    private ArticleIdentity() { }

    /**
     * The check is asymmetric: an attribute missing from mine leaves the verdict open, but an
     * attribute missing from theirs counts as a difference.
     */
    static Verdict compare(Attributes mine, Attributes theirs) {
        if (!plain(mine.name()).equals(plain(theirs.name()))) {
            return Verdict.DIFFERENT;
        }
        List<String> missing = new ArrayList<>();
        boolean different = false;
        boolean myBrand = notBlank(mine.brand());
        boolean theirBrand = notBlank(theirs.brand());
        if (myBrand && theirBrand) {
            // Brands are compared after plain(), so "Bio-Мляко" and "bio мляко" count as equal.
            different |= !plain(mine.brand()).equals(plain(theirs.brand()));
        } else if (theirBrand) {
            missing.add("марка");
        } else if (myBrand) {
            different = true;
        }
        // A weight without a unit gets kind "?", so it matches only another weight that also has
        // no unit.
        Size mySize = Size.of(mine.weight(), mine.weightUnit());
        Size theirSize = Size.of(theirs.weight(), theirs.weightUnit());
        if (mySize != null && theirSize != null) {
            different |= !mySize.sameAs(theirSize);
        } else if (theirSize != null) {
            missing.add("тегло");
        } else if (mine.weight() != null) {
            different = true;
        }
        if (mine.percent() != null && theirs.percent() != null) {
            different |= mine.percent().compareTo(theirs.percent()) != 0;
        } else if (theirs.percent() != null) {
            missing.add("процент");
        } else if (mine.percent() != null) {
            different = true;
        }
        boolean mySpec = notBlank(mine.specification());
        boolean theirSpec = notBlank(theirs.specification());
        if (mySpec && theirSpec) {
            different |= !plain(mine.specification()).equals(plain(theirs.specification()));
        } else if (theirSpec) {
            missing.add("спецификация");
        } else if (mySpec) {
            different = true;
        }
        // A conflict outweighs missing entries: if the brands differ and theirs lacks a weight,
        // the result is DIFFERENT, not UNDECIDED.
        if (different) {
            return Verdict.DIFFERENT;
        }
        return missing.isEmpty() ? Verdict.SAME : new Verdict(Outcome.UNDECIDED, List.copyOf(missing));
    }

    /**
     * kind groups convertible units. For example, 2 KILOGRAM becomes ("g", 2000), which matches
     * 2000 GRAM. compareTo ignores scale, so 2000 equals 2000.00.
     */
    private record Size(String kind, BigDecimal amount) {
        static Size of(BigDecimal weight, UnitOfMeasure unit) {
            if (weight == null) {
                return null;
            }
            if (unit == null) {
                return new Size("?", weight);
            }
            return switch (unit) {
                case GRAM -> new Size("g", weight);
                case KILOGRAM -> new Size("g", weight.multiply(BigDecimal.valueOf(1000)));
                case MILLILITER -> new Size("ml", weight);
                case LITER -> new Size("ml", weight.multiply(BigDecimal.valueOf(1000)));
                // Other units are compared only with the same unit, with no conversion.
                default -> new Size(unit.name(), weight);
            };
        }

        boolean sameAs(Size other) {
            return kind.equals(other.kind) && amount.compareTo(other.amount) == 0;
        }
    }

    /**
     * Gives the Bulgarian abbreviation used by describe, or an empty string for null. The switch
     * has no default, so adding a UnitOfMeasure constant stops it compiling until a label is
     * added.
     */
    static String unitLabel(UnitOfMeasure unit) {
        if (unit == null) {
            return "";
        }
        return switch (unit) {
            case GRAM -> "г";
            case KILOGRAM -> "кг";
            case MILLILITER -> "мл";
            case LITER -> "л";
            case PIECE -> "бр.";
            case METER -> "м";
            case PACK -> "стек";
            case CARTON -> "кашон";
        };
    }

    private static boolean notBlank(String text) {
        return text != null && !text.isBlank();
    }

    /**
     * Lowercases the text and drops everything except letters and decimal digits, so spacing and
     * punctuation do not affect equality. Null becomes an empty string.
     */
    static String plain(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]", "");
    }

    /**
     * Formats with a decimal comma and no exponent. 1.500 becomes "1,5". For 1000,
     * stripTrailingZeros gives 1E+3, and toPlainString turns it back into "1000".
     */
    private static String trim(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
