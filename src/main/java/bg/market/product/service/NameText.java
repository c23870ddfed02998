package bg.market.product.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Съответствие на текст между имена — например документни редове срещу артикули.
 * Премахва думите без значение и препинанието и мери близост между имената.
 */
public final class NameText {

    private NameText() {}

    /** Мерни единици и кратки служебни думи, които не различават продуктите. */
    private static final Set<String> NOISE = Set.of(
            "г", "гр", "грама", "кг", "мл", "л", "бр", "броя", "оп", "опаковка", "с", "със", "и",
            "от", "за", "на", "по", "бр.", "х");

    /** Подрязва краищата и свива поредните празни места в едно. */
    public static String normalizeSpaces(String name) {
        // null gives "".
        return name == null ? "" : name.trim().replaceAll("\\s+", " ");
    }

    /** Малки букви, без препинание и без кавички. */
    public static String normalize(String name) {
        if (name == null) return "";
        // Locale.ROOT keeps lowercasing independent of the server locale. Any run of characters
        // other than letters and digits becomes one space.
        return name.toLowerCase(Locale.ROOT)
                .replaceAll("[\"„“”'«»]", " ")
                .replaceAll("[^\\p{L}\\p{Nd}]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    /**
     * Коефициентът на Дайс върху двубуквените групи на имената без интервали (0–1).
     */
    public static double similarity(String a, String b) {
        // Spaces are removed so that "кока кола" and "кокакола" compare as identical.
        String x = normalize(a).replace(" ", "");
        String y = normalize(b).replace(" ", "");
        // An empty name gives 0 even when both are empty, and a one-letter name gives 0 unless it
        // is equal.
        if (x.isEmpty() || y.isEmpty()) return 0;
        if (x.equals(y)) return 1;
        if (x.length() < 2 || y.length() < 2) return 0;
        Map<String, Integer> first = new HashMap<>();
        // This is a multiset of bigrams. The decrement below stops a repeated bigram in y from
        // matching more times than it occurs in x.
        for (int i = 0; i + 1 < x.length(); i++) first.merge(x.substring(i, i + 2), 1, Integer::sum);
        int shared = 0;
        for (int i = 0; i + 1 < y.length(); i++) {
            String gram = y.substring(i, i + 2);
            Integer count = first.get(gram);
            if (count != null && count > 0) {
                shared++;
                first.put(gram, count - 1);
            }
        }
        // Example: "мляко" and "мляка" share мл, ля and як, so 2*3/(4+4) = 0.75.
        return 2.0 * shared / (x.length() - 1 + (y.length() - 1));
    }

    /** Думите без шум и без еднобуквените, по ред. */
    public static List<String> words(String name) {
        List<String> result = new ArrayList<>();
        for (String word : normalize(name).split(" ")) {
            // Single-letter words are dropped even when they are not in NOISE.
            if (word.length() <= 1 || NOISE.contains(word)) continue;
            result.add(word);
        }
        return result;
    }

    /** Колко различни думи без шум имат двете имена общо. */
    public static int sharedWords(String a, String b) {
        // Sets make a word repeated in either name count once.
        Set<String> first = new LinkedHashSet<>(words(a));
        int shared = 0;
        for (String word : new LinkedHashSet<>(words(b))) if (first.contains(word)) shared++;
        return shared;
    }

    /** Общите думи без шум, по реда им във второто име. */
    public static List<String> sharedWordList(String a, String b) {
        Set<String> first = new LinkedHashSet<>(words(a));
        List<String> shared = new ArrayList<>();
        for (String word : new LinkedHashSet<>(words(b))) if (first.contains(word)) shared.add(word);
        return shared;
    }
}
