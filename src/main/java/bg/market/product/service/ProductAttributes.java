/*
 * Reads up to three values from a product name using two regular expressions: a percentage, a
 * weight and a volume. Kilograms are kept as grams and litres as millilitres. differences parses
 * both names and reports a readable Bulgarian message for each value that both names carry but
 * that differs. differentProducts is true when any message appears. hasSize and hasPercent test
 * one parsed name against a given value.
 */
package bg.market.product.service;

import bg.market.product.domain.UnitOfMeasure;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Процентът, грамажът и обемът, прочетени от името на продукта. Различни стойности
 * при двете имена означават различен продукт.
 */
public final class ProductAttributes {

    /**
     * One or two integer digits with up to two decimals after a dot or comma, not preceded by a
     * letter or digit. For example, "3,6 %" gives 3.6, while "100%" has no match because every
     * start position is blocked.
     */
    private static final Pattern PERCENT = Pattern.compile("(?<![\\p{L}\\p{Nd}])(\\d{1,2}(?:[.,]\\d{1,2})?)\\s*%");
    /** Число с мерна единица; единицата се разпознава само като цяла дума. */
    private static final Pattern SIZE = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{Nd}])(\\d+(?:[.,]\\d+)?)\\s*(кг|kg|г|гр|g|мл|ml|л|l)\\.?(?![\\p{L}\\p{Nd}])");

    /**
     * Each of the three values is null when the name does not carry it.
     */
    private final BigDecimal percent;
    private final BigDecimal grams;
    private final BigDecimal millilitres;

    private ProductAttributes(BigDecimal percent, BigDecimal grams, BigDecimal millilitres) {
        this.percent = percent;
        this.grams = grams;
        this.millilitres = millilitres;
    }

    public static ProductAttributes of(String name) {
        String text = name == null ? "" : name;
        BigDecimal percent = null;
        Matcher percentMatcher = PERCENT.matcher(text);
        // Only the first percentage in the name is used.
        if (percentMatcher.find()) percent = number(percentMatcher.group(1));

        BigDecimal grams = null;
        BigDecimal millilitres = null;
        Matcher sizeMatcher = SIZE.matcher(text);
        // All sizes are scanned, but the first weight and the first volume win. For example, "500
        // г (1 кг)" keeps 500 grams.
        while (sizeMatcher.find()) {
            BigDecimal value = number(sizeMatcher.group(1));
            if (value == null) continue;
            // The unit is lowercased because the pattern is case-insensitive, so "КГ" and "Kg"
            // reach the same branch.
            switch (sizeMatcher.group(2).toLowerCase(Locale.ROOT)) {
                // Kilograms are converted to grams: "1,5 кг" becomes 1500.
                case "кг", "kg"       -> grams = grams != null ? grams : value.multiply(BigDecimal.valueOf(1_000));
                case "г", "гр", "g"   -> grams = grams != null ? grams : value;
                case "л", "l"         -> millilitres = millilitres != null ? millilitres : value.multiply(BigDecimal.valueOf(1_000));
                case "мл", "ml"       -> millilitres = millilitres != null ? millilitres : value;
                default               -> { }
            }
        }
        return new ProductAttributes(percent, grams, millilitres);
    }

    /**
     * Разликите в процента, грамажа и обема между двете имена — празно, когато няма противоречие.
     * Всяка стойност се сравнява само когато и двете имена я носят.
     */
    public static List<String> differences(String documentName, String articleName) {
        // Argument order only changes the message wording, which names the first as the document
        // and the second as the article.
        ProductAttributes a = of(documentName);
        ProductAttributes b = of(articleName);
        List<String> differences = new ArrayList<>();
        // compareTo ignores scale, so 3.6 and 3.60 count as equal.
        if (a.percent != null && b.percent != null && a.percent.compareTo(b.percent) != 0) {
            differences.add("процентът е различен (" + trim(a.percent) + " % по документа срещу "
                    + trim(b.percent) + " % на артикула)");
        }
        // A name with only a weight against one with only a volume produces no difference.
        if (a.grams != null && b.grams != null && a.grams.compareTo(b.grams) != 0) {
            differences.add("разфасовката е различна (" + size(a.grams, "г") + " по документа срещу "
                    + size(b.grams, "г") + " на артикула)");
        }
        if (a.millilitres != null && b.millilitres != null && a.millilitres.compareTo(b.millilitres) != 0) {
            differences.add("разфасовката е различна (" + size(a.millilitres, "мл") + " по документа срещу "
                    + size(b.millilitres, "мл") + " на артикула)");
        }
        return differences;
    }

    public boolean hasSize(BigDecimal amount, UnitOfMeasure unit) {
        if (amount == null || unit == null) return false;
        return switch (unit) {
            case GRAM -> grams != null && grams.compareTo(amount) == 0;
            // Both sides are compared in grams. For example, KILOGRAM 0.5 matches a parsed 500.
            case KILOGRAM -> grams != null && grams.compareTo(amount.multiply(BigDecimal.valueOf(1_000))) == 0;
            case MILLILITER -> millilitres != null && millilitres.compareTo(amount) == 0;
            case LITER -> millilitres != null && millilitres.compareTo(amount.multiply(BigDecimal.valueOf(1_000))) == 0;
            // Units other than the four mass and volume units never match.
            default -> false;
        };
    }

    public boolean hasPercent(BigDecimal value) {
        return value != null && percent != null && percent.compareTo(value) == 0;
    }

    public static boolean differentProducts(String documentName, String articleName) {
        return !differences(documentName, articleName).isEmpty();
    }

    private static BigDecimal number(String text) {
        try {
            // The comma decimal separator is turned into a dot, so BigDecimal accepts values like
            // "0,5".
            return new BigDecimal(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String size(BigDecimal amount, String smallUnit) {
        BigDecimal thousand = BigDecimal.valueOf(1_000);
        // Only exact multiples of a thousand are shown in the large unit. For example, 2000
        // becomes "2 кг", but 1500 stays "1500 г".
        boolean big = amount.compareTo(thousand) >= 0 && amount.remainder(thousand).signum() == 0;
        return big ? trim(amount.divide(thousand)) + " " + ("г".equals(smallUnit) ? "кг" : "л")
                : trim(amount) + " " + smallUnit;
    }

    private static String trim(BigDecimal value) {
        // toPlainString avoids exponent form after stripping zeros: 2000 stays "2000", and 3.60
        // becomes "3,6".
        return value.stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
