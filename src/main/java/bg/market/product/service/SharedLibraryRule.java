package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleGroup;
import bg.market.product.domain.Barcode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Правилата, по които артикул става годен за Общата библиотека.
 */
public final class SharedLibraryRule {

    /** Минимален брой попълнени полета от петте. */
    public static final int MIN_FILLED = 3;

    private SharedLibraryRule() {
    }

    /**
     * Живите продуктови баркодове на артикула, без повторения.
     */
    public static List<String> codes(Article article) {
        List<String> out = new ArrayList<>();
        for (Barcode b : article.getBarcodes()) {
            // Keeps only live product codes and compares them after trimming, so " 12345670" and
            // "12345670" count once.
            if (!b.isRetired() && productCode(b.getCode()) && !out.contains(b.getCode().trim())) {
                out.add(b.getCode().trim());
            }
        }
        return out;
    }

    /**
     * Кои от петте полета са празни.
     */
    public static List<String> missingFields(Article a) {
        List<String> missing = new ArrayList<>();
        if (blank(a.getName())) missing.add("име");
        if (blank(a.getBrand())) missing.add("марка");
        // Zero or negative weight counts as missing. Percent is missing only when null, so 0
        // counts as filled.
        if (a.getWeight() == null || a.getWeight().signum() <= 0) missing.add("тегло");
        if (a.getPercent() == null) missing.add("процент");
        if (blank(a.getSpecification())) missing.add("спецификация");
        return missing;
    }

    /** Баркодът, ако е единственият жив и е продуктов; иначе {@code null}. */
    public static String onlyCode(Article article) {
        List<String> live = new ArrayList<>();
        for (Barcode b : article.getBarcodes()) {
            // Every live non-blank code counts, including codes that are not product codes. One
            // product code next to one in-store code therefore yields null.
            if (!b.isRetired() && b.getCode() != null && !b.getCode().isBlank()) {
                live.add(b.getCode().trim());
            }
        }
        return live.size() == 1 && productCode(live.get(0)) ? live.get(0) : null;
    }

    /** Активен, с един продуктов баркод, достатъчно попълнени полета и подгрупа. */
    public static boolean qualifies(Article article) {
        // Five fields minus the missing ones must be at least MIN_FILLED, so at most two may be
        // missing.
        return article.isActive()
                && onlyCode(article) != null
                && 5 - missingFields(article).size() >= MIN_FILLED
                && subgroup(article) != null;
    }

    /**
     * Първата подгрупа на артикула, чиято родителска група също е сред групите му.
     */
    public static ArticleGroup subgroup(Article article) {
        // A subgroup counts only if its parent is also among the article's groups. The first such
        // group in getGroups order wins.
        for (ArticleGroup g : article.getGroups()) {
            if (g.isSubgroup() && article.getGroups().stream()
                    .anyMatch(p -> p.getId().equals(g.getParentId()))) {
                return g;
            }
        }
        return null;
    }

    /**
     * Родителят на подгрупата, а без подгрупа — първата група, която не е подгрупа.
     */
    public static ArticleGroup group(Article article) {
        ArticleGroup sub = subgroup(article);
        for (ArticleGroup g : article.getGroups()) {
            // With a subgroup, this returns its parent. Without one, it returns the first group
            // that is not a subgroup.
            if (sub != null ? g.getId().equals(sub.getParentId()) : !g.isSubgroup()) return g;
        }
        return null;
    }

    /**
     * {@code null}, ако артикулът се квалифицира; иначе причините, разделени с „; ".
     */
    public static String whyNot(Article article) {
        if (!article.isActive()) return "изтрит";

        List<String> missing = missingFields(article);
        // Number of fields still to fill. For example, 4 missing leaves 1 filled, and 3 - 1 = 2
        // more are needed. A value of zero or less means enough.
        int lacking = MIN_FILLED - (5 - missing.size());
        long liveCodes = article.getBarcodes().stream().filter(b -> !b.isRetired()).count();
        boolean noCode = onlyCode(article) == null;
        boolean noPlace = subgroup(article) == null;

        // These are the same conditions as qualifies, so null here matches qualifies returning
        // true.
        if (!noCode && lacking <= 0 && !noPlace) return null;

        List<String> parts = new ArrayList<>();
        if (noCode) {
            parts.add(liveCodes == 0 ? "няма баркод"
                    : liveCodes > 1 ? "повече от един баркод"
                    : "баркодът не е на продукт (PLU или вътрешен)");
        }
        if (lacking > 0) {
            parts.add("попълни още " + lacking + " от: " + String.join(", ", missing));
        }
        if (noPlace) {
            parts.add(group(article) == null ? "без група и подгрупа" : "без подгрупа");
        }
        return String.join("; ", parts);
    }

    /**
     * GTIN с 8, 12, 13 или 14 цифри и вярна контролна цифра, без вътрешните
     * и ограничените префикси.
     */
    public static boolean productCode(String code) {
        if (code == null) return false;
        String c = code.trim();
        // String.matches needs the whole string to match, so 9 to 11 digits or any non-digit are
        // rejected.
        if (!c.matches("\\d{8}|\\d{12,14}")) return false;
        if (!checkDigitOk(c)) return false;
        return switch (c.length()) {
            case 8 -> c.charAt(0) != '0' && c.charAt(0) != '2';
            case 12 -> c.charAt(0) != '2' && c.charAt(0) != '4';
            case 13 -> c.charAt(0) != '2';
            // The 14-digit case skips the first digit and checks the second.
            default -> c.charAt(1) != '2';
        };
    }

    /** Проверка на контролната цифра по GS1 (тегла 3 и 1 отдясно наляво). */
    static boolean checkDigitOk(String c) {
        int sum = 0;
        // w alternates 3, 1, 3 starting next to the check digit. For "12345670":
        // 7*3+6+5*3+4+3*3+2+1*3 = 60, and (10 - 0) % 10 = 0 matches the last digit.
        for (int i = c.length() - 2, w = 3; i >= 0; i--, w = 4 - w) {
            sum += (c.charAt(i) - '0') * w;
        }
        return (10 - sum % 10) % 10 == c.charAt(c.length() - 1) - '0';
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /** Числото без излишни нули в края и без експонента. */
    public static String plain(BigDecimal value) {
        // For example, 12.500 gives "12.5", and 100 gives "100" rather than "1E+2".
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }
}
