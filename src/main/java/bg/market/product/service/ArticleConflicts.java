/*
 * Produces review notes for a list of articles: barcodes with a bad format, sale and purchase
 * prices that clash, names that match other articles once normalized, long names, and receipt
 * names that differ. of() makes two passes. The first indexes every article by a loose comparison
 * key and by its normalized name. The second builds one Row per article, in input order, with an
 * ordered map from a KINDS key to a detail text. report() pairs those rows with KINDS so a caller
 * gets the kind descriptions together with the notes.
 */
package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.Barcode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Забележки за артикули, които си струва да се прегледат: баркодове,
 * продажна и доставна цена, имена.
 */
public final class ArticleConflicts {

    /**
     * Видовете забележки с описание, в реда, в който се показват.
     */
    public static final Map<String, String> KINDS = new LinkedHashMap<>();

    static {
        // Each key here is one that of() writes into a row's notes, so this map can label every
        // note a row carries.
        KINDS.put("BARCODE_SHORT", "Баркод по-къс от 8 цифри");
        KINDS.put("BARCODE_LENGTH", "Баркод с нестандартна дължина");
        KINDS.put("BARCODE_CHECK", "Баркод с грешна контролна цифра");
        KINDS.put("BARCODE_LETTERS", "Баркод с букви");
        KINDS.put("BARCODE_INTERNAL", "Вътрешен баркод (започва с 2)");
        KINDS.put("BELOW_COST", "Продажна цена под доставната");
        KINDS.put("NO_MARKUP", "Без надценка (доставна = продажна)");
        KINDS.put("WRITTEN_DIFFERENTLY", "Един артикул, записан различно");
        KINDS.put("NUMBERED", "Еднакво име с добавена цифра");
        KINDS.put("LONG_NAME", "Име по-дълго от 40 знака");
        KINDS.put("RECEIPT_NAME", "Различно име на касовата бележка");
    }

    /**
     * notes maps KINDS keys to detail text in the order the checks run; barcodes holds the trimmed
     * codes of non-retired barcodes only, including codes that were flagged.
     */
    public record Row(UUID id, String name, Integer pluCode,
                      List<String> barcodes, BigDecimal salePrice,
                      BigDecimal purchasePrice, Map<String, String> notes) {
    }

    public record Report(Map<String, String> kinds, List<Row> articles) {
    }

    private ArticleConflicts() {
    }

    /**
     * The shared static KINDS map itself is placed in the report, not a copy.
     */
    public static Report report(List<Article> articles) {
        return new Report(KINDS, of(articles));
    }

    /**
     * Both indexes must be complete before any row is built, because the name checks compare an
     * article with articles that come later in the list.
     */
    public static List<Row> of(List<Article> articles) {
        Map<String, List<Article>> byKey = new HashMap<>();
        Map<String, Article> byName = new HashMap<>();
        for (Article a : articles) {
            // byKey groups every article under its loose key, including the article itself; byName
            // keeps only the first article seen for each normalized name, because putIfAbsent
            // ignores later ones.
            byKey.computeIfAbsent(key(a.shownName()), k -> new ArrayList<>()).add(a);
            byName.putIfAbsent(normal(a.shownName()), a);
        }
        List<Row> rows = new ArrayList<>();
        for (Article a : articles) {
            Map<String, String> n = new LinkedHashMap<>();
            List<String> codes = new ArrayList<>();
            for (Barcode b : a.getBarcodes()) {
                // Retired barcodes and barcodes without a code are neither listed nor checked.
                if (b.isRetired() || b.getCode() == null) continue;
                String c = b.getCode().trim();
                codes.add(c);
                // The else-if chain gives each code at most one of LETTERS, SHORT, LENGTH or
                // CHECK. For example, "12345" gets SHORT, and a 10-digit code gets LENGTH as "…
                // (10 цифри)". Only lengths 8, 12, 13 and 14 reach the check-digit test.
                if (!c.matches("\\d+")) add(n, "BARCODE_LETTERS", c);
                else if (c.length() < 8) add(n, "BARCODE_SHORT", c);
                else if (!c.matches("\\d{8}|\\d{12,14}")) add(n, "BARCODE_LENGTH",
                        c + " (" + c.length() + " цифри)");
                else if (!SharedLibraryRule.checkDigitOk(c)) add(n, "BARCODE_CHECK", c);
                // This is checked separately from the chain, so a 13-digit code starting with 2
                // can also carry BARCODE_CHECK.
                if (c.matches("2\\d{12}")) add(n, "BARCODE_INTERNAL", c);
            }
            BigDecimal sale = a.getSalePrice(), cost = a.getPurchasePrice();
            // Prices are compared only when both are present and the cost is positive, so a zero
            // or negative cost produces no price note.
            if (sale != null && cost != null && cost.signum() > 0) {
                // compareTo ignores scale, so a cost of 2.5 and a sale price of 2.50 count as
                // equal and lead to NO_MARKUP, not BELOW_COST.
                if (cost.compareTo(sale) > 0) n.put("BELOW_COST",
                        "доставна " + plain(cost) + " € > продажна " + plain(sale) + " €");
                // Теглените артикули не се проверяват за липса на надценка.
                else if (cost.compareTo(sale) == 0 && !a.isWeighted())
                    n.put("NO_MARKUP", "доставна = продажна " + plain(sale)
                            + " € - вероятно доставната не е известна");
            }
            // same contains this article too, so it is filtered out, along with any article whose
            // normalized name is identical. Only names written differently but sharing the key
            // remain. For example, "Мляко 1,5% 1Л" and "МЛЯКО 1.5 % 1 L" both give the key "1 1.5
            // МЛЯКО".
            List<Article> same = byKey.getOrDefault(key(a.shownName()), List.of());
            List<String> others = same.stream()
                    .filter(o -> o != a && !normal(o.shownName()).equals(normal(a.shownName())))
                    .map(Article::shownName).toList();
            if (!others.isEmpty()) n.put("WRITTEN_DIFFERENTLY",
                    "и " + "„" + String.join("“, „", others) + "“");
            // A trailing space and number is removed from the normalized name. For example, "ХЛЯБ
            // 2" becomes "ХЛЯБ", and the note is added if another article's normalized name is
            // exactly "ХЛЯБ".
            String base = normal(a.shownName()).replaceFirst(" \\d+$", "");
            if (!base.equals(normal(a.shownName())) && byName.containsKey(base) && byName.get(base) != a)
                n.put("NUMBERED", "има и „" + byName.get(base).shownName() + "“");
            // The length is taken from the untrimmed name.
            if (a.shownName() != null && a.shownName().length() > 40)
                n.put("LONG_NAME", a.shownName().length() + " знака");
            String receipt = a.getDisplayName();
            // A blank receipt name is ignored, and differences only in case or spacing do not
            // count, because both sides are normalized.
            if (receipt != null && !receipt.isBlank()
                    && !normal(receipt).equals(normal(a.shownName())))
                n.put("RECEIPT_NAME", "на бележката: „" + receipt.trim() + "“");
            // Prices go into the row unrounded; only the note texts use two decimals.
            rows.add(new Row(a.getId(), a.shownName(), a.getPluCode(), codes,
                    sale, cost, n));
        }
        return rows;
    }

    private static void add(Map<String, String> n, String kind, String code) {
        // Several codes of the same kind share one entry. For example, two short codes become
        // "123, 4567".
        n.merge(kind, code, (a, b) -> a + ", " + b);
    }

    private static String plain(BigDecimal v) {
        // Rounds half-up to two decimals, so 2.345 becomes "2.35". toPlainString keeps values such
        // as 1E+1 in the form "10.00".
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String normal(String name) {
        // Null becomes "". Otherwise the name is trimmed, inner whitespace collapses to single
        // spaces, and letters are uppercased with Locale.ROOT, so the result does not depend on
        // the default locale.
        return name == null ? "" : name.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    /**
     * Ключ за сравнение на имена: числата се отделят от буквите, единиците
     * се махат, латинските букви, които приличат на кирилски, стават
     * кирилски, а думите се подреждат.
     */
    static String key(String name) {
        // A null name gives the empty key, the same key as a name made only of units or symbols.
        if (name == null) return "";
        // A comma becomes a dot so "1,5" matches "1.5". "500МЛ" is split into "500 МЛ", and every
        // character other than a letter, digit or dot turns into a space.
        String s = name.toUpperCase(Locale.ROOT).replace(',', '.')
                .replaceAll("(\\d)(\\p{L})", "$1 $2")
                .replaceAll("(\\p{L})(\\d)", "$1 $2")
                .replaceAll("[^\\p{L}\\p{Nd}.]+", " ")
                // остават само точките между цифри
                .replaceAll("(?<!\\d)\\.|\\.(?!\\d)", " ");
        // The two strings line up by index, so the Latin letter at position i is replaced with the
        // Cyrillic letter at the same position.
        String latin = "ABCEHKMOPTXY", look = "АВСЕНКМОРТХУ";
        List<String> w = new ArrayList<>();
        for (String p : s.trim().split("\\s+")) {
            // Unit words are checked both before and after the Latin-to-Cyrillic mapping, so a
            // Latin "CM" is dropped either way.
            if (p.isEmpty() || UNIT_WORDS.contains(p)) continue;
            StringBuilder cyr = new StringBuilder();
            for (char x : p.toCharArray()) {
                int i = latin.indexOf(x);
                cyr.append(i >= 0 ? look.charAt(i) : x);
            }
            String word = cyr.toString();
            if (UNIT_WORDS.contains(word)) continue;
            // Only an all-zero fraction is dropped: "2.00" becomes "2", but "1.50" stays as it is.
            w.add(word.replaceAll("\\.0+$", ""));
        }
        // Sorting makes word order irrelevant, so "ЗЕЛЕН ЧАЙ" and "ЧАЙ ЗЕЛЕН" share a key.
        Collections.sort(w);
        return String.join(" ", w);
    }

    /**
     * Думи за единици, които не влизат в ключа.
     */
    private static final Set<String> UNIT_WORDS = Set.of(
            "МЛ", "ML", "Л", "L", "ЛТ", "Г", "ГР", "G", "GR",
            "КГ", "KG", "БР", "PCS", "СМ", "CM", "М");

}
