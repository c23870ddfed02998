package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleSupplierName;
import bg.market.product.domain.Barcode;
import bg.market.product.domain.NameAbbreviation;
import bg.market.product.dto.NameDtos;
import bg.market.product.repository.ArticleRepository;
import bg.market.product.repository.ArticleSupplierNameRepository;
import bg.market.product.repository.NameAbbreviationRepository;
import bg.market.replication.SentFields;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * How a document spells an article, remembered per supplier (or without a supplier).
 *
 * <p>Jobs:
 *
 * <ul>
 *   <li><b>remember</b> – a spelling is stored for the article it was mapped to;
 *   <li><b>find</b> – exact spelling first, then, for a known supplier, a match that scores at
 *       least {@link #NEARLY_THE_SAME};
 *   <li><b>export</b> – the learned spellings of known suppliers with the article name and a
 *       barcode;
 *   <li><b>abbreviations</b> – rules that shorten names and expand them back.
 * </ul>
 */
@Service
public class ArticleNameService {

    private final ArticleRepository articles;
    private final ArticleSupplierNameRepository supplierNames;
    private final NameAbbreviationRepository abbreviations;

    public ArticleNameService(ArticleRepository articles, ArticleSupplierNameRepository supplierNames,
                              NameAbbreviationRepository abbreviations) {
        this.articles = articles;
        this.supplierNames = supplierNames;
        this.abbreviations = abbreviations;
    }

    /** Minimum number of shared words for an article to count as similar. */
    private static final int SHARED_WORDS_FOR_SIMILAR = 2;

    /** Minimum similarity score for a near match of a supplier's spelling. */
    static final double NEARLY_THE_SAME = 0.85;

    /**
     * Remembers (or updates) a spelling for the article the operator mapped it to. A spelling that
     * was known for another article moves to this one and its count starts over.
     */
    @Transactional
    public NameDtos.SupplierNameResponse remember(UUID articleId, NameDtos.RememberNameRequest request,
                                                  String learnedBy) {
        Article article = articles.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Няма такъв артикул: " + articleId));
        // A null spelling is treated as empty. It is then rejected below if nothing remains after
        // normalizing.
        String documentName = request.documentName() == null ? "" : request.documentName().trim();
        String normalized = NameText.normalize(documentName);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Името от документа е празно - няма какво да се запомни.");
        }
        // Spellings are kept per supplier; without a supplier they go to the supplier-less set.
        boolean supplierKnown = request.supplierId() != null;
        // Rows are matched on supplier plus normalized spelling. The same spelling under another
        // supplier, or under none, is a separate row.
        Optional<ArticleSupplierName> existing = supplierKnown
                ? supplierNames.findFirstBySupplierIdAndNormalizedName(request.supplierId(), normalized)
                : supplierNames.findFirstBySupplierIdIsNullAndNormalizedName(normalized);
        Instant now = Instant.now();
        // A new row starts at zero sightings, so the increment below leaves it at 1.
        ArticleSupplierName row = existing.orElseGet(() -> ArticleSupplierName.builder()
                .articleId(article.getId())
                .supplierId(request.supplierId())
                .supplierName(request.supplierName())
                .documentName(documentName)
                .normalizedName(normalized)
                .timesSeen(0)
                .firstSeenAt(now)
                .lastSeenAt(now)
                .learnedBy(learnedBy)
                .build());
        // The row may belong to another article. Its count then restarts from zero, so after the
        // increment below it is 1, not the old count plus one.
        if (!row.getArticleId().equals(article.getId())) {
            // The spelling now points to another article: its count starts over.
            row.setArticleId(article.getId());
            row.setTimesSeen(0);
            row.setLearnedBy(learnedBy);
        }
        // Spelling and supplier name are refreshed from the latest document.
        row.setDocumentName(documentName);
        // A blank or missing supplier name keeps the stored one instead of wiping it.
        if (request.supplierName() != null && !request.supplierName().isBlank()) {
            row.setSupplierName(request.supplierName());
        }
        // For example, the same article remembered a fourth time goes from 3 to 4.
        row.setTimesSeen(row.getTimesSeen() + 1);
        row.setLastSeenAt(now);
        return toResponse(supplierNames.save(row), article);
    }

    @Transactional(readOnly = true)
    public List<NameDtos.SupplierNameResponse> namesOf(UUID articleId) {
        Article article = articles.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Няма такъв артикул: " + articleId));
        return supplierNames.findByArticleIdOrderByLastSeenAtDesc(articleId).stream()
                .map(row -> toResponse(row, article))
                .toList();
    }

    /**
     * Looks up a spelling: first an exact spelling of the same supplier (or of the supplier-less
     * set), then, only when a {@code supplierId} is given, the closest of that supplier's spellings
     * if it scores at least {@link #NEARLY_THE_SAME}. Inactive articles never match.
     */
    @Transactional(readOnly = true)
    public Optional<NameDtos.SupplierNameResponse> findByDocumentName(String documentName, UUID supplierId) {
        String normalized = NameText.normalize(documentName);
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        // Exact spelling, most seen first; the first one on an active article wins.
        List<ArticleSupplierName> exact = supplierId == null
                ? supplierNames.findBySupplierIdIsNullAndNormalizedNameOrderByTimesSeenDesc(normalized)
                : supplierNames.findBySupplierIdAndNormalizedNameOrderByTimesSeenDesc(supplierId, normalized);
        // Rows come most-seen first. A row whose article is missing or inactive is skipped, and
        // the next one is tried.
        for (ArticleSupplierName row : exact) {
            Optional<Article> alive = articles.findById(row.getArticleId());
            if (alive.isPresent() && alive.get().isActive()) {
                return Optional.of(toResponse(row, alive.get()));
            }
        }
        // Spellings without a supplier are only ever matched exactly.
        if (supplierId == null) {
            return Optional.empty();
        }
        // Otherwise the closest of all the supplier's spellings.
        ArticleSupplierName best = null;
        // Starting at 0.0 with a strict comparison means a zero score is never picked. On equal
        // scores the first row found is kept.
        double bestScore = 0.0;
        for (ArticleSupplierName row : supplierNames.findBySupplierId(supplierId)) {
            double score = NameText.similarity(normalized, row.getNormalizedName());
            if (score > bestScore) {
                bestScore = score;
                best = row;
            }
        }
        // The threshold is inclusive: a score of exactly 0.85 matches.
        if (best == null || bestScore < NEARLY_THE_SAME) {
            return Optional.empty();
        }
        // Only the single best row is checked. If its article is inactive there is no fall back to
        // the runner-up.
        Optional<Article> alive = articles.findById(best.getArticleId());
        // A near match reports at most 0.99, so 1.0 marks only an exact match. A fuzzy score of
        // 1.0 becomes 0.99.
        return alive.isEmpty() || !alive.get().isActive() ? Optional.empty()
                : Optional.of(toResponse(best, alive.get(), Math.min(bestScore, 0.99)));
    }

    /**
     * The learned spellings of known suppliers, each with the article name and its first live
     * barcode (if there is one). Inactive articles are left out.
     */
    @Transactional(readOnly = true)
    public List<NameDtos.ExportedSpelling> export() {
        List<NameDtos.ExportedSpelling> out = new ArrayList<>();
        // Spellings without a supplier are never exported.
        for (ArticleSupplierName row : supplierNames.findBySupplierIdIsNotNull()) {
            Optional<Article> alive = articles.findById(row.getArticleId());
            if (alive.isEmpty() || !alive.get().isActive()) {
                continue;
            }
            // Takes the first barcode that is not retired and not blank. The result is null when
            // the article has none.
            String barcode = alive.get().getBarcodes().stream()
                    .filter(b -> !b.isRetired() && b.getCode() != null && !b.getCode().isBlank())
                    .map(Barcode::getCode)
                    .findFirst().orElse(null);
            out.add(new NameDtos.ExportedSpelling(row.getSupplierId(), row.getSupplierName(),
                    row.getDocumentName(), alive.get().shownName(), barcode));
        }
        return out;
    }

    /** Forgets a learned spelling; returns false if there was none. */
    @Transactional
    public boolean forget(UUID nameId) {
        // Returns false for an unknown id instead of letting the delete run on a missing row.
        if (!supplierNames.existsById(nameId)) {
            return false;
        }
        supplierNames.deleteById(nameId);
        return true;
    }

    /**
     * Active articles that share at least {@link #SHARED_WORDS_FOR_SIMILAR} words with the name,
     * at most {@code limit} of them.
     */
    @Transactional(readOnly = true)
    public List<NameDtos.SimilarArticleResponse> similar(String name, int limit) {
        List<String> words = NameText.words(name);
        // A name with fewer than two words could never share two, so the article scan is skipped.
        if (words.size() < SHARED_WORDS_FOR_SIMILAR) {
            return List.of();
        }
        List<NameDtos.SimilarArticleResponse> found = new ArrayList<>();
        // Every call scores all active articles.
        for (Article article : articles.findByActiveTrue()) {
            int shared = NameText.sharedWords(name, article.shownName());
            if (shared >= SHARED_WORDS_FOR_SIMILAR) {
                found.add(new NameDtos.SimilarArticleResponse(article.getId(), article.shownName(),
                        article.getPluCode(), article.getPurchasePrice(), article.getSalePrice(),
                        shared, NameText.sharedWordList(name, article.shownName()),
                        ProductAttributes.differences(name, article.shownName())));
            }
        }
        // Articles without attribute differences first, and among them more shared words first.
        found.sort(Comparator
                .comparing((NameDtos.SimilarArticleResponse r) -> r.differences().isEmpty() ? 0 : 1)
                .thenComparing(Comparator
                        .comparingInt(NameDtos.SimilarArticleResponse::sharedWords).reversed()));
        // For example, 12 found with a limit of 5 returns the first 5 in sorted order. Both
        // branches return an unmodifiable copy.
        return found.size() > limit ? List.copyOf(found.subList(0, limit)) : List.copyOf(found);
    }

    // ------------- abbreviations -------------

    @Transactional(readOnly = true)
    public List<NameDtos.AbbreviationResponse> abbreviations(boolean activeOnly) {
        List<NameAbbreviation> rows = activeOnly ? abbreviations.findByActiveTrueOrderByPhraseAsc()
                : abbreviations.findAllByOrderByPhraseAsc();
        return rows.stream().map(ArticleNameService::toResponse).toList();
    }

    @Transactional
    public NameDtos.AbbreviationResponse saveAbbreviation(UUID id, NameDtos.AbbreviationRequest request,
                                                          String by) {
        // Passes null for the sent keys. How null is read is decided in SentFields.
        return saveAbbreviation(id, request, by, null);
    }

    /**
     * @param fieldsSent the keys the request actually sent; how they are read is decided in
     * {@link SentFields}.
     */
    @Transactional
    public NameDtos.AbbreviationResponse saveAbbreviation(UUID id, NameDtos.AbbreviationRequest request,
                                                          String by, Set<String> fieldsSent) {
        // A missing phrase or abbreviation counts as empty and is rejected below.
        String phrase = request.phrase() == null ? "" : request.phrase().trim();
        String shortForm = request.abbreviation() == null ? "" : request.abbreviation().trim();
        String normalized = NameText.normalize(phrase);
        if (normalized.isEmpty() || shortForm.isEmpty()) {
            throw new IllegalArgumentException("Въведи какво се пише и с какво да се съкращава.");
        }
        // Compared after normalizing, so a rule that only changes case or spacing is rejected.
        if (normalized.equals(NameText.normalize(shortForm))) {
            throw new IllegalArgumentException("Съкращението е същото като думата - няма какво да съкрати.");
        }
        // Only one rule per normalized phrase.
        Optional<NameAbbreviation> clash = abbreviations.findFirstByNormalized(normalized);
        // Finding the same rule being edited is not a clash. On create, any existing rule for the
        // phrase is one.
        if (clash.isPresent() && (id == null || !clash.get().getId().equals(id))) {
            throw new IllegalArgumentException("Вече има правило за „" + phrase + "“ ("
                    + clash.get().getAbbreviation() + ").");
        }
        Instant now = Instant.now();
        // A null id creates a rule. Any other id must already exist.
        NameAbbreviation row = id == null
                ? NameAbbreviation.builder().createdAt(now).createdBy(by).build()
                : abbreviations.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Няма такова правило."));
        row.setPhrase(phrase);
        row.setNormalized(normalized);
        row.setAbbreviation(shortForm);
        // Active and note change only when SentFields says they were sent.
        if (SentFields.sent(fieldsSent, "active")) row.setActive(request.active() == null || request.active());
        if (SentFields.sent(fieldsSent, "note")) row.setNote(request.note());
        row.setUpdatedAt(now);
        return toResponse(abbreviations.save(row));
    }

    @Transactional
    public boolean deleteAbbreviation(UUID id) {
        if (!abbreviations.existsById(id)) {
            return false;
        }
        abbreviations.deleteById(id);
        return true;
    }

    /**
     * Applies the active abbreviations to a name as whole words, case-insensitively.
     */
    @Transactional(readOnly = true)
    public NameDtos.ShortenedNameResponse shorten(String name) {
        String result = name == null ? "" : name.trim();
        if (result.isEmpty()) {
            return new NameDtos.ShortenedNameResponse(result, result, List.of());
        }
        // Copied because the repository list is sorted in place below.
        List<NameAbbreviation> rules = new ArrayList<>(abbreviations.findByActiveTrueOrderByPhraseAsc());
        // The longest phrase first: otherwise a rule for a part of a phrase would pre-empt the rule
        // for the whole phrase.
        rules.sort(Comparator.comparingInt(
                (NameAbbreviation r) -> NameText.normalize(r.getPhrase()).length()).reversed());
        List<String> applied = new ArrayList<>();
        for (NameAbbreviation rule : rules) {
            String phrase = rule.getPhrase().trim();
            if (phrase.isEmpty()) {
                continue;
            }
            // Whole words only: no letter or digit right before or right after the hit.
            String pattern = "(?iu)(?<![\\p{L}\\p{Nd}])" + Pattern.quote(phrase)
                    + "(?![\\p{L}\\p{Nd}])";
            // quoteReplacement keeps a "$" or "\" in the abbreviation literal instead of being
            // read as a group reference.
            String replaced = result.replaceAll(pattern,
                    Matcher.quoteReplacement(rule.getAbbreviation()));
            // Later rules see the already shortened text. Only rules that changed something are
            // listed.
            if (!replaced.equals(result)) {
                applied.add(rule.getPhrase() + " → " + rule.getAbbreviation());
                result = replaced;
            }
        }
        // Collapse the spaces left over by the replacements.
        result = result.replaceAll("\\s+", " ").trim();
        // The original is returned as given, untrimmed. The result is trimmed and single-spaced.
        return new NameDtos.ShortenedNameResponse(name, result, applied);
    }

    /**
     * The reverse of {@link #shorten}: the active abbreviations are expanded back to their phrases.
     */
    @Transactional(readOnly = true)
    public NameDtos.ShortenedNameResponse expand(String name) {
        String result = name == null ? "" : name.trim();
        if (result.isEmpty()) {
            return new NameDtos.ShortenedNameResponse(result, result, List.of());
        }
        List<NameAbbreviation> rules = new ArrayList<>(abbreviations.findByActiveTrueOrderByPhraseAsc());
        // The longest abbreviation first, the mirror image of shorten(): otherwise the rule for a part swallows
        // the greater one.
        rules.sort(Comparator.comparingInt(
                (NameAbbreviation r) -> r.getAbbreviation() == null ? 0 : r.getAbbreviation().trim().length()).reversed());
        List<String> applied = new ArrayList<>();
        for (NameAbbreviation rule : rules) {
            String shortForm = rule.getAbbreviation() == null ? "" : rule.getAbbreviation().trim();
            if (shortForm.isEmpty()) {
                continue;
            }
            // The same word boundaries as shorten(): "RIII" catches itself, not a part of
            // "RIIIS"; Cyrillic/Latin/digit immediately next to it means that it is another word.
            String pattern = "(?iu)(?<![\\p{L}\\p{Nd}])" + Pattern.quote(shortForm)
                    + "(?![\\p{L}\\p{Nd}])";
            // The phrase is put back trimmed. Like shorten(), each rule runs on the text left by
            // the rules before it.
            String replaced = result.replaceAll(pattern,
                    Matcher.quoteReplacement(rule.getPhrase().trim()));
            if (!replaced.equals(result)) {
                applied.add(rule.getAbbreviation() + " → " + rule.getPhrase());
                result = replaced;
            }
        }
        result = result.replaceAll("\\s+", " ").trim();
        return new NameDtos.ShortenedNameResponse(name, result, applied);
    }

    private static NameDtos.SupplierNameResponse toResponse(ArticleSupplierName row, Article article) {
        // Exact lookups always report similarity 1.0.
        return toResponse(row, article, 1.0);
    }

    private static NameDtos.SupplierNameResponse toResponse(ArticleSupplierName row, Article article,
                                                            double similarity) {
        return new NameDtos.SupplierNameResponse(row.getId(), row.getArticleId(), article.shownName(),
                row.getSupplierId(), row.getSupplierName(), row.getDocumentName(), row.getTimesSeen(),
                row.getFirstSeenAt(), row.getLastSeenAt(), row.getLearnedBy(), similarity);
    }

    private static NameDtos.AbbreviationResponse toResponse(NameAbbreviation row) {
        return new NameDtos.AbbreviationResponse(row.getId(), row.getPhrase(), row.getAbbreviation(),
                row.isActive(), row.getNote(), row.getCreatedBy(), row.getUpdatedAt());
    }
}
