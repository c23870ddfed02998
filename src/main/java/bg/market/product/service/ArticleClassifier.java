package bg.market.product.service;

import bg.market.product.domain.ArticleGroup;
import bg.market.product.domain.GroupKeywordRule;
import bg.market.product.dto.NameDtos;
import bg.market.product.repository.ArticleGroupRepository;
import bg.market.product.repository.ArticleRepository;
import bg.market.product.repository.GroupKeywordRuleRepository;
import bg.market.replication.SentFields;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Helps an admin name a new article and suggests the groups it sorts under;
 * also keeps the group keyword rules those suggestions come from.
 */
@Service
public class ArticleClassifier {

    /** Quantity-like token: a number followed by a unit. */
    private static final Pattern SIZE = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{Nd}])(\\d+(?:[.,]\\d+)?)\\s*(кг|г|гр|мл|л|ml|l|kg|g)\\.?(?![\\p{L}\\p{Nd}])");

    /** Percent token: a number followed by a percent sign. */
    private static final Pattern PERCENT = Pattern.compile("(?<![\\p{L}\\p{Nd}])\\d+(?:[.,]\\d+)?\\s*%");

    /** Legal-form words of a company name; never taken from the supplier as a brand. */
    private static final Set<String> COMPANY_FORMS = Set.of(
            "ООД", "ЕООД", "АД", "ЕАД", "ЕТ", "КД", "СД", "ООО", "LTD", "EOOD", "OOD", "AD", "ТРЕЙД", "КОМЕРС");

    private final ArticleRepository articles;
    private final ArticleGroupRepository groups;
    private final GroupKeywordRuleRepository rules;
    private final ArticleNameService names;
    private final GroupPlacer placer;

    public ArticleClassifier(ArticleRepository articles, ArticleGroupRepository groups,
                             GroupKeywordRuleRepository rules, ArticleNameService names, GroupPlacer placer) {
        this.articles = articles;
        this.groups = groups;
        this.rules = rules;
        this.names = names;
        this.placer = placer;
    }

    /** Brands already used on articles, with how many articles use each. */
    @Transactional(readOnly = true)
    public List<NameDtos.BrandResponse> brands() {
        List<NameDtos.BrandResponse> out = new ArrayList<>();
        for (ArticleRepository.BrandUse b : articles.findBrandsByUse()) {
            out.add(new NameDtos.BrandResponse(b.getBrand(), b.getUses()));
        }
        return out;
    }

    /**
     * A blank name returns an all-empty result without any lookups.
     */
    @Transactional(readOnly = true)
    public NameDtos.ClassifiedName classify(String documentName, String supplierName) {
        String text = NameText.normalizeSpaces(documentName);
        if (text.isEmpty()) {
            return new NameDtos.ClassifiedName("", "", "", "", List.of(), List.of(), "", List.of(), "");
        }

        // Size and specification come out first: once the brand is known it has
        // to be read off everything that is left, and a number does not belong
        // in the brand.
        String size = "";
        // Only the first size token is taken. For "Мляко 3,2% 1 л" the size is "1 л"; "3,2" is not
        // followed by a unit.
        Matcher s = SIZE.matcher(text);
        if (s.find()) {
            // "1.5кг" becomes "1,5 кг". The unit keeps its case here; shout capitalises it later.
            size = (s.group(1) + " " + s.group(2)).replace('.', ',').trim();
            // The cut span becomes a space, so the words on either side stay apart.
            text = cut(text, s.start(), s.end());
        }

        String specification = "";
        Matcher p = PERCENT.matcher(text);
        if (p.find()) {
            // Only the first percent is taken: "3.2 %" becomes "3,2%".
            specification = p.group().replace('.', ',').replace(" ", "");
            text = cut(text, p.start(), p.end());
        }

        // The brand is taken out before the name is shortened - from a brand
        // that already has articles, or else from the supplier's name.
        String brand = "";
        // A brand already on articles wins over a word from the supplier's name.
        String known = knownBrandIn(text);
        if (known != null) {
            brand = known;
            text = removeWord(text, known);
        } else {
            String fromSupplier = supplierWordIn(text, supplierName);
            if (fromSupplier != null) {
                brand = fromSupplier;
                text = removeWord(text, fromSupplier);
            }
        }

        String expanded = names.expand(text).shortened();
        text = NameText.normalizeSpaces(expanded);
        text = shout(text);

        // Groups are matched on the original line, so words already taken out as brand, size or
        // percent still count.
        List<NameDtos.GroupSuggestion> groupSuggestions = groupsFor(documentName);

        // The full form: name, brand, specification and size.
        String full = shout(NewArticleName.compose(text, brand, size, specification));
        // The whole name, shortened once more.
        NameDtos.ShortenedNameResponse whole = names.shorten(full);
        List<NameDtos.SimilarArticleResponse> similar = names.similar(documentName, 3);
        // Brand, size and specification are capitalised only here; full is already in capitals.
        return new NameDtos.ClassifiedName(shout(brand), text, shout(size), shout(specification), groupSuggestions,
                similar, full, whole.applied(), shout(whole.shortened()), placer.place(documentName).orElse(null));
    }

    /**
     * Suggested names are given in capitals, trimmed and with single spaces.
     * Null and blank text is returned as it is.
     */
    static String shout(String text) {
        // Locale.ROOT keeps the capitals the same whatever the server locale. " мляко  прясно "
        // becomes "МЛЯКО ПРЯСНО".
        return (text == null || text.isBlank()) ? text : text.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Groups whose keyword appears in the name, deduplicated by group. A
     * keyword that names a group nobody has created yet is still returned,
     * without a group id.
     */
    @Transactional(readOnly = true)
    public List<NameDtos.GroupSuggestion> groupsFor(String name) {
        List<String> words = NameText.words(name);
        String normalized = NameText.normalize(name);

        List<NameDtos.GroupSuggestion> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        // Rules come in keyword order, so when a group matches twice its alphabetically first
        // keyword is the one reported.
        for (GroupKeywordRule rule : rules.findByActiveTrueOrderByKeywordAsc()) {
            String keyword = NameText.normalize(rule.getKeyword());
            // An empty keyword is skipped, because every word starts with "".
            if (keyword.isEmpty() || !matches(words, normalized, keyword)) {
                continue;
            }
            // Deduplicated ignoring case, in line with the case-insensitive group lookup below.
            if (!seen.add(rule.getGroupName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            ArticleGroup group = groups.findByNameIgnoreCase(rule.getGroupName()).orElse(null);
            out.add(new NameDtos.GroupSuggestion(group == null ? null : group.getId(), rule.getGroupName(),
                    rule.getKeyword(), group != null));
        }
        return out;
    }

    /**
     * Multi-word keywords must appear in the name as they are. A single word
     * matches a whole word, or the start of a word at most two letters longer.
     */
    private static boolean matches(List<String> words, String normalizedName, String keyword) {
        if (keyword.contains(" ")) {
            return normalizedName.contains(keyword);
        }
        for (String w : words) {
            // Keyword "сирен" matches "сирене" (1 letter more) but not "сиренето" (3 more).
            if (w.equals(keyword) || (w.startsWith(keyword) && w.length() - keyword.length() <= 2)) {
                return true;
            }
        }
        return false;
    }

    @Transactional(readOnly = true)
    public List<NameDtos.GroupKeywordRuleResponse> rules() {
        List<NameDtos.GroupKeywordRuleResponse> out = new ArrayList<>();
        for (GroupKeywordRule r : rules.findAllByOrderByGroupNameAscKeywordAsc()) {
            out.add(toResponse(r));
        }
        return out;
    }

    @Transactional
    public NameDtos.GroupKeywordRuleResponse saveRule(UUID id, NameDtos.GroupKeywordRuleRequest request, String by) {
        return saveRule(id, request, by, null);
    }

    // Keyword and group name are always set; the optional fields only when
    // SentFields reports them as sent.
    @Transactional
    public NameDtos.GroupKeywordRuleResponse saveRule(UUID id, NameDtos.GroupKeywordRuleRequest request, String by,
                                                      Set<String> sent) {
        // An unknown id throws. An existing rule keeps its creator.
        GroupKeywordRule rule = id == null
                ? GroupKeywordRule.builder().createdBy(by).build()
                : rules.findById(id).orElseThrow(() -> new NoSuchElementException("Няма такова правило: " + id));
        // Keywords are stored trimmed and lowercased. The group name is only trimmed and keeps its
        // case.
        rule.setKeyword(request.keyword().trim().toLowerCase(Locale.ROOT));
        rule.setGroupName(request.groupName().trim());
        if (SentFields.sent(sent, "active")) {
            // An active flag sent as null counts as true.
            rule.setActive(request.active() == null || request.active());
        }
        if (SentFields.sent(sent, "subgroupName")) {
            // A blank subgroup is stored as null.
            rule.setSubgroupName(request.subgroupName() != null && !request.subgroupName().isBlank()
                    ? request.subgroupName().trim() : null);
        }
        if (SentFields.sent(sent, "yields")) {
            // A yields flag sent as null is stored as false.
            rule.setYields(Boolean.TRUE.equals(request.yields()));
        }
        return toResponse(rules.save(rule));
    }

    @Transactional
    public boolean deleteRule(UUID id) {
        // An unknown id reports false instead of deleting anything.
        if (!rules.existsById(id)) {
            return false;
        }
        rules.deleteById(id);
        return true;
    }

    private NameDtos.GroupKeywordRuleResponse toResponse(GroupKeywordRule r) {
        // One group lookup per rule, so listing n rules costs n queries.
        boolean exists = groups.findByNameIgnoreCase(r.getGroupName()).isPresent();
        return new NameDtos.GroupKeywordRuleResponse(r.getId(), r.getKeyword(), r.getGroupName(), r.isActive(),
                exists, r.getCreatedBy(), r.getUpdatedAt(), r.getSubgroupName(), r.isYields());
    }

    /**
     * A brand that already has articles and appears in this line. A
     * single-word brand is returned as spelled in the line; a multi-word one
     * as stored.
     */
    private String knownBrandIn(String text) {
        List<String> words = List.of(text.split("[^\\p{L}\\p{Nd}]+"));
        // The first brand in the order brands() returns wins.
        for (NameDtos.BrandResponse b : brands()) {
            String brand = b.brand().trim();
            // Brands shorter than three characters are never matched.
            if (brand.length() < 3) {
                continue; // too short to mean the same thing everywhere
            }
            for (String w : words) {
                if (w.equalsIgnoreCase(brand)) {
                    return w;
                }
            }
            if (brand.contains(" ") && NameText.normalize(text).contains(NameText.normalize(brand))) {
                return brand;
            }
        }
        return null;
    }

    /**
     * A word of the supplier's name that also appears in the line, ignoring
     * case, legal-form words and words shorter than three letters.
     */
    private static String supplierWordIn(String text, String supplierName) {
        if (supplierName == null || supplierName.isBlank()) {
            return null;
        }
        for (String candidate : supplierName.trim().split("[^\\p{L}\\p{Nd}]+")) {
            // For "Млекара Родопа ЕООД" the candidates are "Млекара" and then "Родопа"; "ЕООД" is
            // skipped.
            if (candidate.length() < 3 || COMPANY_FORMS.contains(candidate.toUpperCase(Locale.ROOT))) {
                continue;
            }
            for (String w : text.split("[^\\p{L}\\p{Nd}]+")) {
                if (w.equalsIgnoreCase(candidate)) {
                    return w;
                }
            }
        }
        return null;
    }

    private static String cut(String text, int from, int to) {
        return NameText.normalizeSpaces(text.substring(0, from) + " " + text.substring(to));
    }

    private static String removeWord(String text, String word) {
        // The word is quoted, so regex characters in a brand match literally. The lookarounds keep
        // it from cutting inside a longer word, and every occurrence is removed.
        String cut = text.replaceAll("(?iu)(?<![\\p{L}\\p{Nd}])" + Pattern.quote(word) + "(?![\\p{L}\\p{Nd}])", " ");
        return NameText.normalizeSpaces(cut);
    }

    /**
     * Builds a new article's name from its parts: name, brand, specification
     * and size, in that order, skipping blank parts.
     */
    static final class NewArticleName {

        private NewArticleName() {
        }

        static String compose(String name, String brand, String size, String specification) {
            StringBuilder out = new StringBuilder();
            // Specification goes before size, although the parameters list size first.
            for (String part : new String[] { name, brand, specification, size }) {
                if (part != null && !part.isBlank()) {
                    if (out.length() > 0) {
                        out.append(' ');
                    }
                    out.append(part.trim());
                }
            }
            return NameText.normalizeSpaces(out.toString());
        }
    }
}
