package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.MarkupGroup;
import bg.market.product.domain.PriceChangeAlert;
import bg.market.product.domain.PriceHistory;
import bg.market.product.dto.ArticleResponse;
import bg.market.product.dto.MarkupGroupDtos;
import bg.market.product.repository.ArticleRepository;
import bg.market.product.repository.MarkupGroupRepository;
import bg.market.product.repository.PriceChangeAlertRepository;
import bg.market.product.repository.PriceHistoryRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Процентни групи: създаване, редакция, изтриване и членство на артикулите.
 * При промяна на процента артикулът от групата или взема новия процент веднага,
 * или се маркира с „нов %“, който чака.
 */
@Service
public class MarkupGroupService {

    private final MarkupGroupRepository groups;
    /**
     * Members are read and repriced through this repository. Each article's sale price comes from
     * ArticleService.salePriceFor.
     */
    private final ArticleRepository articles;
    private final PriceHistoryRepository priceHistory;
    private final PriceChangeAlertRepository priceAlerts;
    private final ArticleService articleService;

    public MarkupGroupService(MarkupGroupRepository groups, ArticleRepository articles,
                              PriceHistoryRepository priceHistory, PriceChangeAlertRepository priceAlerts,
                              ArticleService articleService) {
        this.groups = groups;
        this.articles = articles;
        this.priceHistory = priceHistory;
        this.priceAlerts = priceAlerts;
        this.articleService = articleService;
    }

    @Transactional(readOnly = true)
    public List<MarkupGroupDtos.MarkupGroupResponse> listAll() {
        // Groups are ordered by percent, then by name. toResponse runs two count queries for every
        // group in the list.
        return groups.findAllByOrderByMarkupPercentAscNameAsc().stream().map(this::toResponse).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public MarkupGroupDtos.MarkupGroupResponse getById(UUID id) {
        return toResponse(find(id));
    }

    /** Артикулите, вързани с процентната група. */
    @Transactional(readOnly = true)
    public List<ArticleResponse> members(UUID id) {
        // Called only for its exception, so a missing group fails instead of returning an empty
        // list.
        find(id);
        return articles.findByMarkupGroupIdOrderByNameAsc(id).stream().map(articleService::toResponse).collect(Collectors.toList());
    }

    @Transactional
    public MarkupGroupDtos.MarkupGroupResponse create(MarkupGroupDtos.MarkupGroupRequest request) {
        validateNameUnique(request.name(), null);
        validateShape(request);
        MarkupGroup group = MarkupGroup.builder()
                .name(request.name().trim())
                .markupPercent(scaled(request.markupPercent()))
                .minMarkupPercent(scaled(request.minMarkupPercent()))
                .maxMarkupPercent(scaled(request.maxMarkupPercent()))
                .build();
        return toResponse(groups.save(group));
    }

    /**
     * Редактиране на групата. С {@code sent} процентите се пипат само ако някое от полетата им
     * е изпратено. Ако описанието на групата се промени, артикулите от нея вземат новия процент
     * веднага (при {@code applyNow}) или го получават като „нов %“.
     */
    @Transactional
    public MarkupGroupDtos.MarkupGroupResponse update(UUID id, MarkupGroupDtos.MarkupGroupRequest request, String changedBy) {
        return update(id, request, changedBy, null);
    }

    @Transactional
    public MarkupGroupDtos.MarkupGroupResponse update(UUID id, MarkupGroupDtos.MarkupGroupRequest request, String changedBy, Set<String> sent) {
        MarkupGroup group = find(id);
        validateNameUnique(request.name(), id);
        // The percent fields are validated and overwritten only when at least one of them is in
        // the sent set. Otherwise the stored rule stays and only the name changes.
        boolean rule = SentFields.sent(sent, "markupPercent") || SentFields.sent(sent, "minMarkupPercent")
                || SentFields.sent(sent, "maxMarkupPercent");
        // A request that only renames skips the shape check, so it does not need to carry valid
        // percentages.
        if (rule) validateShape(request);
        // This is taken before any setter runs. Members are touched only when the description text
        // differs after saving, so an edit that leaves describe() the same reprices nothing.
        String before = group.describe();
        group.setName(request.name().trim());
        if (rule) {
            group.setMarkupPercent(scaled(request.markupPercent()));
            group.setMinMarkupPercent(scaled(request.minMarkupPercent()));
            group.setMaxMarkupPercent(scaled(request.maxMarkupPercent()));
        }
        MarkupGroup saved = groups.save(group);
        if (!before.equals(saved.describe())) {
            // A null applyNow counts as false, so members get a pending percent.
            boolean now = Boolean.TRUE.equals(request.applyNow());
            for (Article article : articles.findByMarkupGroupIdOrderByNameAsc(id)) {
                takePercent(article, saved, now, changedBy);
            }
        }
        return toResponse(saved);
    }

    /** Изтриване: артикулите се откачат от групата, а не изчезват с нея. Процентът им си остава. */
    @Transactional
    public void delete(UUID id) {
        MarkupGroup group = find(id);
        // Members are detached and saved before the group row is deleted. The pending percent is
        // cleared because it came from this group, while the applied markupPercent and price stay.
        for (Article article : articles.findByMarkupGroupIdOrderByNameAsc(id)) {
            article.setMarkupGroup(null);
            article.setPendingMarkupPercent(null);
            articles.save(article);
        }
        groups.delete(group);
    }

    /**
     * Ръчно добавяне на артикули към групата.
     * Без {@code applyNow}: артикулът получава процента на групата като „нов %“, който чака.
     * С {@code applyNow}: артикулът взема процента веднага и цената му се преизчислява.
     */
    @Transactional
    public MarkupGroupDtos.MembersResponse addArticles(UUID id, MarkupGroupDtos.MembersRequest request) {
        MarkupGroup group = find(id);
        int added = 0, repricedNow = 0, waiting = 0;
        // An unknown id throws NoSuchElementException. Spring rolls back a RuntimeException by
        // default, so no article from the batch stays attached. A duplicate id is counted twice in
        // added.
        for (UUID articleId : request.articleIds()) {
            Article article = articles.findById(articleId).orElseThrow(() -> new NoSuchElementException(
                    "Артикулът не е намерен: " + articleId));
            article.setMarkupGroup(group);
            added++;
            if (takePercent(article, group, request.applyNow(), request.changedBy())) repricedNow++;
            else waiting++;
        }
        return new MarkupGroupDtos.MembersResponse(toResponse(group), added, repricedNow, waiting);
    }

    /** Махане на артикул от процентната група; артикул от друга група не се пипа. */
    @Transactional
    public MarkupGroupDtos.MarkupGroupResponse removeArticle(UUID id, UUID articleId) {
        MarkupGroup group = find(id);
        Article article = articles.findById(articleId).orElseThrow(() -> new NoSuchElementException(
                "Артикулът не е намерен: " + articleId));
        // This is a no-op for an article outside this group, and the group is still returned
        // without error.
        if (article.getMarkupGroup() != null && article.getMarkupGroup().getId().equals(id)) {
            article.setMarkupGroup(null);
            article.setPendingMarkupPercent(null);
            articles.save(article);
        }
        return toResponse(group);
    }

    /**
     * Прилага процента на групата към артикула. При {@code now} процентът и новата цена се записват
     * веднага, с история и алерт при реална промяна на цената; иначе остава като „нов %“.
     *
     * @return {@code true}, ако процентът е взет на място.
     */
    private boolean takePercent(Article article, MarkupGroup group, boolean now, String changedBy) {
        // The target is computed from the article's own current percent, which may be null, so
        // articles in the same group can get different targets.
        BigDecimal percent = group.targetFor(article.getMarkupPercent());
        // compareTo ignores scale, so 20 and 20.00 count as already applied. This returns true, so
        // addArticles counts the article as applied now.
        if (article.getMarkupPercent() != null && article.getMarkupPercent().compareTo(percent) == 0) {
            // Вече е търсеният процент — няма какво да се пипа и няма на какво да се чака.
            article.setPendingMarkupPercent(null);
            articles.save(article);
            return true;
        }
        if (!now) {
            article.setPendingMarkupPercent(percent);
            articles.save(article);
            return false;
        }
        // The old price must be read before setSalePrice, or the history and the alert would show
        // the new price on both sides.
        BigDecimal oldPrice = article.getSalePrice();
        BigDecimal newPrice = ArticleService.salePriceFor(article.getPurchasePrice(), percent);
        article.setMarkupPercent(percent);
        article.setPendingMarkupPercent(null);
        article.setSalePrice(newPrice);
        article.setPriceManual(false); // цената отново се смята от процента
        // The history row below is written on every immediate apply, even when the price comes out
        // the same.
        Article saved = articles.save(article);
        // Всяка промяна на цената оставя запис в историята
        priceHistory.save(PriceHistory.builder()
                .articleId(saved.getId())
                .oldPrice(oldPrice)
                .newPrice(newPrice)
                .changedBy(changedBy == null ? "процентна група" : changedBy)
                .reason("Процентна група „" + group.getName() + "“ (" + group.describe() + "): надценка "
                        + percent.stripTrailingZeros().toPlainString() + " %")
                .build());
        // алерт само при реална промяна на цената
        if (oldPrice == null || oldPrice.compareTo(newPrice) != 0) priceAlerts.save(PriceChangeAlert.builder()
                .articleId(saved.getId())
                .articleName(saved.shownName())
                .barcode(saved.getBarcodes().stream().filter(b -> !b.isRetired())
                        .map(b -> b.getCode()).findFirst().orElse(null))
                .oldSalePrice(oldPrice)
                .newSalePrice(newPrice)
                .build());
        return true;
    }

    private MarkupGroup find(UUID id) {
        return groups.findById(id).orElseThrow(() -> new NoSuchElementException("Процентната група не е намерена: " + id));
    }

    /**
     * The check is case-insensitive on the trimmed name. excludeId lets an update keep its own
     * current name.
     */
    private void validateNameUnique(String name, UUID excludeId) {
        groups.findByNameIgnoreCase(name.trim()).ifPresent(existing -> {
            if (excludeId == null || !existing.getId().equals(excludeId)) {
                throw new IllegalArgumentException("Вече има процентна група с име „" + existing.getName() + "“.");
            }
        });
    }

    /** Точно едно от двете: точен процент или рамка с най-малък и/или най-голям. */
    static void validateShape(MarkupGroupDtos.MarkupGroupRequest request) {
        boolean exact = request.markupPercent() != null;
        boolean range = request.minMarkupPercent() != null || request.maxMarkupPercent() != null;
        // This rejects both a request with an exact percent and bounds, and a request with
        // neither.
        if (exact == range) {
            throw new IllegalArgumentException("Процентната група е или с точен процент, или с най-малък и/или "
                    + "най-голям - избери едното.");
        }
        // min equal to max is allowed. Only min above max fails.
        if (request.minMarkupPercent() != null && request.maxMarkupPercent() != null
                && request.minMarkupPercent().compareTo(request.maxMarkupPercent()) > 0) {
            throw new IllegalArgumentException("Най-малкият процент не може да е над най-големия.");
        }
    }

    private static BigDecimal scaled(BigDecimal value) {
        // Values are rounded to two decimals HALF_UP, e.g. 12.345 becomes 12.35. null stays null,
        // for the unused shape.
        return value == null ? null : value.setScale(2, RoundingMode.HALF_UP);
    }

    private MarkupGroupDtos.MarkupGroupResponse toResponse(MarkupGroup g) {
        return new MarkupGroupDtos.MarkupGroupResponse(g.getId(), g.getName(), g.getMarkupPercent(),
                g.getMinMarkupPercent(), g.getMaxMarkupPercent(), g.describe(),
                articles.countByMarkupGroupId(g.getId()),
                articles.countByMarkupGroupIdAndPendingMarkupPercentIsNotNull(g.getId()));
    }
}
