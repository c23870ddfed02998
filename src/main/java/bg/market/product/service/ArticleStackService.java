package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.dto.NameDtos;
import bg.market.product.repository.ArticleRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Групиране на сходни стоки: артикули с една марка и един размер, чиито имена се различават с най-много по една дума.
 */
@Service
public class ArticleStackService {

    // Колко различни думи се допускат за всеки от двата артикула.
    private static final int MAX_DIFFERENT_WORDS = 1;

    private final ArticleRepository articles;

    public ArticleStackService(ArticleRepository articles) {
        this.articles = articles;
    }

    /**
     * Активните артикули, сходни с дадения, заедно с разликата им от него.
     */
    @Transactional(readOnly = true)
    public List<NameDtos.StackArticleResponse> stackOf(UUID articleId) {
        // A missing article throws. An inactive one is still compared against the active ones.
        Article article = articles.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Няма такъв артикул: " + articleId));
        List<NameDtos.StackArticleResponse> stack = new ArrayList<>();
        // Every active article is parsed and compared on each call. The article itself is skipped
        // by id.
        for (Article other : articles.findByActiveTrue()) {
            if (other.getId().equals(article.getId())) {
                continue;
            }
            String difference = difference(article, other);
            if (difference != null) {
                stack.add(new NameDtos.StackArticleResponse(other.getId(), other.shownName(), other.getPluCode(),
                        other.getBrand(), other.getSpecification(), other.getPurchasePrice(), other.getSalePrice(),
                        other.getMarkupPercent(), difference));
            }
        }
        // Стабилен ред само.
        stack.sort(Comparator.comparing(NameDtos.StackArticleResponse::name));
        return stack;
    }

    /** С какво {@code other} се различава от {@code article}, или {@code null}, ако не са сходни. */
    String difference(Article article, Article other) {
        if (!sameBrand(article, other) || !sameSize(article.shownName(), other.shownName())) {
            return null;
        }
        List<String> mine = core(article.shownName());
        List<String> theirs = core(other.shownName());
        if (mine.isEmpty() || theirs.isEmpty()) {
            return null;
        }
        // с размер и без размер - различни продукти
        if ((sizeOf(article.shownName()) == null) != (sizeOf(other.shownName()) == null)) {
            return null;
        }
        List<String> onlyMine = only(mine, theirs);
        List<String> onlyTheirs = only(theirs, mine);
        // Each side may have at most one word the other lacks. A one-word change passes; two extra
        // words on either side do not.
        if (onlyMine.size() > MAX_DIFFERENT_WORDS || onlyTheirs.size() > MAX_DIFFERENT_WORDS) {
            return null;
        }
        // една обща дума стига само при марка или при размер и в двете имена
        int common = mine.size() - onlyMine.size();
        boolean namedBrand = !brandOf(article).isEmpty() || !brandOf(other).isEmpty();
        boolean sizedBoth = sizeOf(article.shownName()) != null && sizeOf(other.shownName()) != null;
        // Two shared words always suffice. A single shared word needs a brand on either article,
        // or a size in both names.
        if (common < 2 && !(common == 1 && (namedBrand || sizedBoth))) {
            return null;
        }
        if (onlyMine.isEmpty() && onlyTheirs.isEmpty()) {
            // същите думи - разликата е в спецификацията
            String mineSpec = specification(article);
            String theirsSpec = specification(other);
            if (mineSpec.isBlank() && theirsSpec.isBlank()) {
                return "същото име";
            }
            // If only the other article lacks a specification, the answer names what it lacks. If
            // only the first lacks one, the other's specification is returned.
            return theirsSpec.isBlank() ? "без " + mineSpec : theirsSpec;
        }
        // When both sides differ by a word, the other article's word is reported. A word only this
        // article has is named as what the other one lacks.
        List<String> extra = onlyTheirs.isEmpty() ? onlyMine : onlyTheirs;
        return (onlyTheirs.isEmpty() ? "без " : "") + String.join(" ", extra);
    }

    /** Спецификацията на артикула, а без нея - процентът от името. */
    private static String specification(Article article) {
        if (article.getSpecification() != null && !article.getSpecification().isBlank()) {
            return article.getSpecification().trim();
        }
        Matcher percent = Pattern.compile("(?<![\\p{L}\\p{Nd}])\\d+(?:[.,]\\d+)?\\s*%")
                .matcher(article.shownName() == null ? "" : article.shownName());
        // "3 %" is returned as "3%".
        return percent.find() ? percent.group().replace(" ", "") : "";
    }

    /** Еднакви марки, или едната липсва и думите на другата се съдържат в името. */
    private static boolean sameBrand(Article mine, Article theirs) {
        String a = brandOf(mine);
        String b = brandOf(theirs);
        if (a.equals(b)) {
            return true;
        }
        if (!a.isEmpty() && !b.isEmpty()) {
            return false;
        }
        // The brand words must appear in the name of the article that has no brand. If the brand
        // yields no words, this counts as the same brand.
        String written = a.isEmpty() ? b : a;
        String nameWithout = a.isEmpty() ? mine.shownName() : theirs.shownName();
        List<String> brandWords = NameText.words(written);
        if (brandWords.isEmpty()) {
            return true;
        }
        return new LinkedHashSet<>(NameText.words(nameWithout)).containsAll(brandWords);
    }

    private static String brandOf(Article article) {
        return article.getBrand() == null ? "" : NameText.normalize(article.getBrand());
    }

    private static boolean sameSize(String mine, String theirs) {
        // Процентите не се броят за размер.
        return ProductAttributes.differences(withoutPercents(mine), withoutPercents(theirs)).isEmpty();
    }

    /** Първият размер в името (без процентите), или {@code null}. */
    static String sizeOf(String name) {
        // The unit alternatives are case-insensitive and accept a trailing dot, and the number
        // must not touch a letter or digit. For example, "Сирене 400 г." gives "400 г.". Here the
        // result is only checked for null, so "1л" and "1 л" are treated alike.
        Matcher size = Pattern.compile("(?iu)(?<![\\p{L}\\p{Nd}])(\\d+(?:[.,]\\d+)?)\\s*(кг|kg|г|гр|g|мл|ml|л|l)\\.?(?![\\p{L}\\p{Nd}])")
                .matcher(withoutPercents(name));
        return size.find() ? size.group() : null;
    }

    // Махаме процентите, за да не се бъркат с размер.
    private static String withoutPercents(String name) {
        // For example, "Мляко 3,5 % 1 л" becomes "Мляко   1 л", leaving the size intact.
        return name == null ? "" : name.replaceAll("(?<![\\p{L}\\p{Nd}])\\d+(?:[.,]\\d+)?\\s*%", " ");
    }

    /**
     * Думите от името без процентите, размерите и самостоятелните числа.
     */
    static List<String> core(String name) {
        // The order matters: percents go first, then sizes, then bare numbers. Otherwise parts of
        // "3,5%" or "500 г" would be left behind as loose words.
        String withoutNumbers = withoutPercents(name)
                .replaceAll("(?iu)(?<![\\p{L}\\p{Nd}])(\\d+(?:[.,]\\d+)?)\\s*(кг|kg|г|гр|g|мл|ml|л|l)\\.?(?![\\p{L}\\p{Nd}])", " ")
                .replaceAll("(?<![\\p{L}\\p{Nd}])\\d+(?![\\p{L}\\p{Nd}])", " ");
        return NameText.words(withoutNumbers);
    }

    /** Думите на {@code mine}, които ги няма в {@code theirs}. */
    private static List<String> only(List<String> mine, List<String> theirs) {
        // Duplicates in mine are kept in the result. The set only speeds up the lookups.
        Set<String> other = new LinkedHashSet<>(theirs);
        List<String> left = new ArrayList<>();
        for (String word : mine) {
            if (!other.contains(word)) {
                left.add(word);
            }
        }
        return left;
    }
}
