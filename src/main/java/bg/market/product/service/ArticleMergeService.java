/*
 * Merges one article into another and keeps a record of each merge. merge checks the pair, then
 * moves the PLU code, barcodes, bundles, supplier spellings, price history, price alerts and
 * recipe lines from the merged article to the kept one, fills the kept article's blank fields,
 * deactivates the merged article and saves an ArticleMerge row with a text summary of the counts.
 * Calling merge again for the same pair moves only what is left, and recordLate stores those
 * counts as a late move, one row per merge, service and day. settled resolves each complete merge
 * to the article at the end of its merge chain. sweep then moves any leftovers to that article,
 * and late and markDone let the other services report their own progress on a merge.
 */
package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleIngredient;
import bg.market.product.domain.ArticleMerge;
import bg.market.product.domain.ArticleMergeLateMove;
import bg.market.product.domain.ArticleStatusAction;
import bg.market.product.domain.ArticleStatusHistory;
import bg.market.product.domain.Barcode;
import bg.market.product.dto.ArticleMergeDtos;
import bg.market.product.repository.ArticleBundleRepository;
import bg.market.product.repository.ArticleIngredientRepository;
import bg.market.product.repository.ArticleMergeLateMoveRepository;
import bg.market.product.repository.ArticleMergeRepository;
import bg.market.product.repository.ArticleRepository;
import bg.market.product.repository.ArticleStatusHistoryRepository;
import bg.market.product.repository.ArticleSupplierNameRepository;
import bg.market.product.repository.PriceChangeAlertRepository;
import bg.market.product.repository.PriceHistoryRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Сливане на артикули: баркодовете, опаковките, изписванията по фирми,
 * цените в историята, сигналите и рецептите на слетия минават към
 * запазения, а слетият се спира и помни към кого е слят.
 */
@Service
public class ArticleMergeService {

    private final ArticleRepository articles;
    private final ArticleMergeRepository merges;
    private final ArticleSupplierNameRepository supplierNames;
    private final PriceHistoryRepository priceHistory;
    private final PriceChangeAlertRepository priceAlerts;
    private final ArticleIngredientRepository ingredients;
    private final ArticleBundleRepository bundles;
    private final ArticleStatusHistoryRepository statusHistory;
    /**
     * Holds the late-move rows that recordLate creates or extends, keyed by merge, service and
     * day.
     */
    private final ArticleMergeLateMoveRepository lateMoves;

    public ArticleMergeService(ArticleRepository articles,
                               ArticleMergeRepository merges,
                               ArticleSupplierNameRepository supplierNames,
                               PriceHistoryRepository priceHistory,
                               PriceChangeAlertRepository priceAlerts,
                               ArticleIngredientRepository ingredients,
                               ArticleBundleRepository bundles,
                               ArticleStatusHistoryRepository statusHistory,
                               ArticleMergeLateMoveRepository lateMoves) {
        this.articles = articles;
        this.merges = merges;
        this.supplierNames = supplierNames;
        this.priceHistory = priceHistory;
        this.priceAlerts = priceAlerts;
        this.ingredients = ingredients;
        this.bundles = bundles;
        this.statusHistory = statusHistory;
        this.lateMoves = lateMoves;
    }

    /**
     * Слива два артикула. Може да се повика и втори път за същата двойка:
     * тогава пренася само останалото и го отчита като късно преместване.
     */
    @Transactional
    public ArticleMergeDtos.MergeResponse merge(ArticleMergeDtos.MergeRequest request) {
        UUID keepId = request.keepId();
        UUID mergedId = request.mergedId();
        if (keepId.equals(mergedId)) {
            throw new IllegalArgumentException("Артикулът не може да се слее сам със себе си.");
        }
        Article keep = find(keepId);
        Article merged = find(mergedId);

        // The merged article may only be merged again into the same kept article. For example, if
        // A is already merged into B, merge(keep C, merged A) is rejected, while merge(keep B,
        // merged A) passes and becomes a repeat call.
        Optional<ArticleMerge> earlier = merges.findByMergedArticleId(mergedId);
        if ((merged.getMergedInto() != null && !merged.getMergedInto().equals(keepId))
                || (earlier.isPresent() && !earlier.get().getKeptArticleId().equals(keepId))) {
            throw new IllegalArgumentException("„" + merged.shownName() + "“ вече е слят с друг артикул.");
        }
        // A kept article that is itself merged would start a chain, so the user is sent to its
        // target instead.
        if (keep.getMergedInto() != null) {
            throw new IllegalArgumentException("„" + keep.shownName()
                    + "“ е слят с друг артикул - изберете него.");
        }
        if (!keep.isActive()) {
            throw new IllegalArgumentException("„" + keep.shownName()
                    + "“ е изтрит - върнете го, преди да слеете в него.");
        }

        // Съставен артикул не може да стане съставка в чужда рецепта.
        if (keep.isComposite() && ingredients.existsByIngredientArticleId(mergedId)) {
            throw new IllegalArgumentException("„" + merged.shownName()
                    + "“ е съставка в рецепта, а „" + keep.shownName()
                    + "“ е съставен - съставен артикул не може да е съставка. Изберете другия да остане.");
        }

        // LinkedHashMap keeps insertion order, so the summary lists categories in the order they
        // were moved: PLU code, barcodes, bundles, supplier spellings, prices, alerts, recipe
        // lines, filled fields.
        Map<String, Integer> moved = new LinkedHashMap<>();
        movePlu(keep, merged, moved);
        moveBarcodes(keep, merged, moved);
        // Rows are looked up by mergedId each time, so on a repeat call only rows still pointing
        // at the merged article are moved and counted.
        moveRows(bundles.findByParentArticleIdOrderByCreatedAtAsc(mergedId),
                b -> b.setParentArticleId(keepId), bundles::save, "опаковки", moved);
        moveRows(supplierNames.findByArticleIdOrderByLastSeenAtDesc(mergedId),
                n -> n.setArticleId(keepId), supplierNames::save, "изписвания по фирми", moved);
        moveRows(priceHistory.findByArticleIdOrderByChangedAtDesc(mergedId),
                p -> p.setArticleId(keepId), priceHistory::save, "цени в историята", moved);
        moveRows(priceAlerts.findByArticleId(mergedId),
                a -> a.setArticleId(keepId), priceAlerts::save, "сигнали за етикет", moved);

        moveRecipes(keep, merged, moved);
        fillFrom(keep, merged, moved);

        // On a repeat call the merged article is already inactive and points at keepId, so this is
        // false. An article that is inactive but not merged (a deleted one) still counts as a
        // first merge here.
        boolean firstTime = merged.isActive() || merged.getMergedInto() == null;
        merged.setActive(false);
        merged.setMergedInto(keepId);
        merged.setAwaitingCompletion(false);
        // The merged article is saved before the kept one; the kept article also carries the PLU
        // code, the barcodes and the filled fields set earlier.
        articles.save(merged);
        articles.save(keep);

        // Спирането се записва в историята само при първото сливане.
        if (firstTime) {
            statusHistory.save(ArticleStatusHistory.builder()
                    .articleId(mergedId)
                    .action(ArticleStatusAction.DEACTIVATED)
                    .performedBy(request.mergedBy())
                    .reason("Слят с „" + keep.shownName() + "“ - баркодовете, наличността, продажбите и историята минават към него")
                    .build());
        }

        // A repeat call reuses the earlier record instead of creating a second one. A new record
        // captures both display names as they are at this moment.
        ArticleMerge merge = earlier.orElseGet(() -> ArticleMerge.builder()
                .keptArticleId(keepId)
                .mergedArticleId(mergedId)
                .keptName(keep.shownName())
                .mergedName(merged.shownName())
                .mergedBy(request.mergedBy())
                .mergedAt(Instant.now())
                .build());
        // Вече обобщено сливане пази обобщението си; новото преместено се отчита като късно.
        if (merge.getSummary() == null || merge.getSummary().isBlank()) {
            // For example, moved {баркодове=2, опаковки=1} gives "баркодове: 2, опаковки: 1". A
            // first merge that moved nothing stores the fixed non-blank text, so any later call
            // goes to the late branch.
            merge.setSummary(summary(moved));
        } else if (!moved.isEmpty()) {
            recordLate(merge.getId(), "product", moved);
        }
        // The product part is marked done on every call, including repeat ones.
        merge.markDone("product");
        return toResponse(merges.save(merge));
    }

    /** Завършено сливане с крайния артикул, към който води веригата. */
    public record SettledMerge(UUID id, UUID targetArticleId, UUID mergedArticleId) {}

    /**
     * Maps service keys to display names. late accepts only these keys, and lateMoves shows the
     * name, falling back to the raw key if it is unknown. markDone checks ArticleMerge.SERVICES
     * instead.
     */
    static final Map<String, String> LABELS = Map.of(
            "product", "Артикули",
            "inventory", "Склад",
            "sales", "Продажби",
            "purchase", "Доставки и заявки",
            "statistics", "Купувани заедно");

    /** Завършените сливания, всяко с крайния артикул, към който води. */
    @Transactional(readOnly = true)
    public List<SettledMerge> settled() {
        // Maps each merged article to the article it was merged into, as returned by
        // findMergedInto.
        Map<UUID, UUID> mergedInto = new HashMap<>();
        articles.findMergedInto().forEach(row -> mergedInto.put(row.getId(), row.getMergedInto()));

        List<SettledMerge> settled = new ArrayList<>();
        for (ArticleMerge m : merges.findAllByOrderByMergedAtDesc()) {
            if (m.complete()) {
                // The target starts from the kept article and follows later merges. If B was later
                // merged into C, a merge that kept B resolves to C.
                settled.add(new SettledMerge(m.getId(), target(m.getKeptArticleId(), mergedInto),
                        m.getMergedArticleId()));
            }
        }
        return settled;
    }

    /** Следва сливанията до края на веригата; при цикъл спира на вече видян артикул. */
    static UUID target(UUID articleId, Map<UUID, UUID> mergedInto) {
        // seen.add returns false on a revisit, which ends the loop. For a cycle A→B→A starting at
        // A: seen {A}, move to B, seen {A,B}, move to A, add fails, so A is returned. An article
        // with no entry returns itself.
        UUID at = articleId;
        Set<UUID> seen = new HashSet<>();
        while (seen.add(at)) {
            UUID next = mergedInto.get(at);
            if (next == null) {
                return at;
            }
            at = next;
        }
        return at;
    }

    /** Отчита късно преместване от услуга; празен отчет не оставя следа. */
    @Transactional
    public ArticleMergeDtos.MergeResponse late(UUID mergeId, String service, Map<String, Integer> moved) {
        if (!LABELS.containsKey(service)) {
            throw new IllegalArgumentException("Непозната услуга: " + service);
        }
        ArticleMerge merge = merges.findById(mergeId).orElseThrow(
                () -> new NoSuchElementException("Сливането не е намерено: " + mergeId));
        // A null or empty report writes nothing; the current merge is still returned.
        if (moved != null && !moved.isEmpty()) {
            recordLate(mergeId, service, moved);
        }
        return toResponse(merge);
    }

    /**
     * Доизчиства завършено сливане: пренася останалите баркодове,
     * опаковки, изписвания, цени и сигнали и спира слетия, ако е бил пуснат.
     */
    @Transactional
    public Map<String, Integer> sweep(SettledMerge m) {
        Map<String, Integer> moved = new LinkedHashMap<>();
        UUID target = m.targetArticleId();
        UUID from = m.mergedArticleId();
        Article to = articles.findById(target).orElse(null);
        Article merged = articles.findById(from).orElse(null);
        // If either article no longer exists, nothing is moved and nothing is recorded.
        if (to == null || merged == null) {
            return moved;
        }

        // Unlike merge, sweep does not touch the PLU code, recipes or blank fields. It moves only
        // barcodes and the four kinds of repointable rows.
        moveBarcodes(to, merged, moved);
        moveRows(bundles.findByParentArticleIdOrderByCreatedAtAsc(from),
                b -> b.setParentArticleId(target), bundles::save, "опаковки", moved);
        moveRows(supplierNames.findByArticleIdOrderByLastSeenAtDesc(from),
                n -> n.setArticleId(target), supplierNames::save, "изписвания по фирми", moved);
        moveRows(priceHistory.findByArticleIdOrderByChangedAtDesc(from),
                p -> p.setArticleId(target), priceHistory::save, "цени в историята", moved);
        moveRows(priceAlerts.findByArticleId(from),
                a -> a.setArticleId(target), priceAlerts::save, "сигнали за етикет", moved);

        // A merged article that was made active again is switched off and reported as one entry.
        // No status-history row is written here, unlike the first merge.
        if (merged.isActive()) {
            merged.setActive(false);
            articles.save(merged);
            moved.put("спрян отново", 1);
        }

        if (!moved.isEmpty()) {
            // Sweeps are recorded as late moves of the product service under the merge's id.
            recordLate(m.id(), "product", moved);
        }
        return moved;
    }

    @Transactional
    public ArticleMergeDtos.MergeResponse markDone(UUID mergeId, String service) {
        if (!ArticleMerge.SERVICES.contains(service)) {
            throw new IllegalArgumentException("Непозната услуга: " + service);
        }
        ArticleMerge merge = merges.findById(mergeId).orElseThrow(
                () -> new NoSuchElementException("Сливането не е намерено: " + mergeId));
        merge.markDone(service);
        return toResponse(merges.save(merge));
    }

    @Transactional(readOnly = true)
    public List<ArticleMergeDtos.MergeResponse> between(Instant from, Instant to) {
        // The range includes from and excludes to, with the newest merges first.
        return merges.findByMergedAtGreaterThanEqualAndMergedAtLessThanOrderByMergedAtDesc(from, to)
                .stream().map(ArticleMergeService::toResponse).toList();
    }

    @Transactional(readOnly = true)
    public List<ArticleMergeDtos.LateMoveResponse> lateMoves(Instant from, Instant to) {
        List<ArticleMergeDtos.LateMoveResponse> found = new ArrayList<>();
        for (ArticleMergeLateMove move : lateMoves.findByMovedAtGreaterThanEqualAndMovedAtLessThanOrderByMovedAtDesc(from, to)) {
            // A late move whose merge record is not found is left out of the result.
            merges.findById(move.getMergeId()).ifPresent(m -> found.add(new ArticleMergeDtos.LateMoveResponse(
                    m.getId(), m.getKeptName(), m.getMergedName(),
                    LABELS.getOrDefault(move.getService(), move.getService()),
                    move.getMovedAt(), summary(move.movedCounts()))));
        }
        return found;
    }

    /** Събира късните премествания в един ред на сливане, услуга и ден. */
    private void recordLate(UUID mergeId, String service, Map<String, Integer> moved) {
        Instant now = Instant.now();
        // The day is taken in the server's default time zone, so reports on either side of local
        // midnight go into different rows. idFor uses the same merge, service and day, so repeated
        // reports on one day find the same row.
        LocalDate today = now.atZone(ZoneId.systemDefault()).toLocalDate();
        ArticleMergeLateMove row = lateMoves.findById(ArticleMergeLateMove.idFor(mergeId, service, today))
                .orElseGet(() -> ArticleMergeLateMove.builder()
                        .id(ArticleMergeLateMove.idFor(mergeId, service, today))
                        .mergeId(mergeId).service(service).movedOn(today).moved("{}").build());
        row.add(moved, now);
        lateMoves.save(row);
    }

    @Transactional(readOnly = true)
    public List<ArticleMergeDtos.MergeResponse> unfinished() {
        // Lists merges that are not complete, newest first.
        return merges.findAllByOrderByMergedAtDesc().stream()
                .filter(m -> !m.complete())
                .map(ArticleMergeService::toResponse).toList();
    }

    private void movePlu(Article keep, Article merged, Map<String, Integer> moved) {
        // The code moves only when the kept article has none and the merged one has one. Otherwise
        // both keep what they have and nothing is reported.
        if (keep.getPluCode() != null || merged.getPluCode() == null) {
            return;
        }
        // PLU кодът първо се маха от слетия и се записва, чак тогава се слага на запазения.
        Integer plu = merged.getPluCode();
        merged.setPluCode(null);
        // The flush writes the cleared code to the database inside this transaction before the
        // kept article, saved later in merge, takes the same code.
        articles.saveAndFlush(merged);
        keep.setPluCode(plu);
        moved.put("PLU код", 1);
    }

    private void moveBarcodes(Article keep, Article merged, Map<String, Integer> moved) {
        int count = 0;
        // Обхожда се копие, защото баркодовете сменят артикула си по време на обхождането.
        for (Barcode barcode : new ArrayList<>(merged.getBarcodes())) {
            // Compares by identity: barcodes already attached to the kept instance are skipped and
            // not counted, which keeps repeat calls from counting them again.
            if (barcode.getArticle() != keep) {
                barcode.setArticle(keep);
                keep.getBarcodes().add(barcode);
                count++;
            }
        }
        if (count > 0) {
            moved.put("баркодове", count);
        }
    }

    /**
     * Пренася рецептите в двете посоки: слетият като съставка става
     * запазения, а собствената рецепта на слетия минава към запазения,
     * ако той няма своя и не е съставка.
     */
    private void moveRecipes(Article keep, Article merged, Map<String, Integer> moved) {
        int count = 0;
        // Each recipe line that uses the merged article as an ingredient counts once, whether it
        // is merged into an existing line or repointed.
        for (ArticleIngredient line : ingredients.findByIngredientArticleId(merged.getId())) {
            Optional<ArticleIngredient> already = ingredients
                    .findByCompositeArticleId(line.getCompositeArticleId()).stream()
                    .filter(l -> keep.getId().equals(l.getIngredientArticleId()))
                    .findFirst();
            // Ако запазеният вече е в същата рецепта, количествата се събират.
            if (already.isPresent()) {
                // For example, if a recipe uses the kept article 2 times and the merged one 3
                // times, the kept article's line becomes 5 and the merged article's line is
                // deleted.
                already.get().setQuantity(already.get().getQuantity().add(line.getQuantity()));
                ingredients.save(already.get());
                ingredients.delete(line);
            } else {
                line.setIngredientArticleId(keep.getId());
                ingredients.save(line);
            }
            count++;
        }
        List<ArticleIngredient> ownRecipe = ingredients.findByCompositeArticleId(merged.getId());
        // The merged article's own recipe moves only if the kept article has no recipe and is no
        // ingredient anywhere, so a composite never becomes an ingredient.
        if (!ownRecipe.isEmpty()
                && ingredients.findByCompositeArticleId(keep.getId()).isEmpty()
                && !ingredients.existsByIngredientArticleId(keep.getId())) {
            for (ArticleIngredient line : ownRecipe) {
                line.setCompositeArticleId(keep.getId());
                ingredients.save(line);
                count++;
            }
            keep.setComposite(true);
        }
        if (count > 0) {
            moved.put("редове в рецепти", count);
        }
    }

    /** Попълва празните полета на запазения от слетия. */
    private static void fillFrom(Article keep, Article merged, Map<String, Integer> moved) {
        int count = 0;
        // Groups are copied only when the kept article has none. The change is reported with an
        // empty set as the earlier groups.
        if (keep.getGroups().isEmpty() && !merged.getGroups().isEmpty()) {
            keep.getGroups().addAll(merged.getGroups());
            keep.groupsChangedFrom(Set.of());
            count++;
        }
        if (keep.getImage() == null && merged.getImage() != null) {
            // The image and its content type move together, so the type always matches the
            // picture.
            keep.setImage(merged.getImage());
            keep.setImageContentType(merged.getImageContentType());
            count++;
        }
        // Each fill adds 0 or 1, so count is the number of fields filled. For example, an empty
        // brand with "X" on the merged article adds 1.
        count += fill(keep::getBrand, keep::setBrand, merged.getBrand());
        count += fill(keep::getSpecification, keep::setSpecification, merged.getSpecification());
        count += fill(keep::getPercent, keep::setPercent, merged.getPercent());
        if (keep.getWeight() == null && merged.getWeight() != null) {
            // Теглото и единицата му се пренасят заедно.
            keep.setWeight(merged.getWeight());
            keep.setWeightUnit(merged.getWeightUnit());
            count++;
        }
        count += fill(keep::getManufacturerName, keep::setManufacturerName, merged.getManufacturerName());
        count += fill(keep::getCountryOfOrigin, keep::setCountryOfOrigin, merged.getCountryOfOrigin());
        count += fill(keep::getDescription, keep::setDescription, merged.getDescription());
        count += fill(keep::getShelfLifeDays, keep::setShelfLifeDays, merged.getShelfLifeDays());
        count += fill(keep::getStorageTemperatureRegime,
                keep::setStorageTemperatureRegime, merged.getStorageTemperatureRegime());
        count += fill(keep::getAllergens, keep::setAllergens, merged.getAllergens());
        count += fill(keep::getComposition, keep::setComposition, merged.getComposition());
        if (count > 0) {
            moved.put("попълнени полета", count);
        }
    }

    /** Слага чуждата стойност само в празно поле и само ако тя не е празна; връща 1 при попълване. */
    private static <T> int fill(Supplier<T> current, Consumer<T> set, T theirs) {
        T mine = current.get();
        // For strings, blank text counts as empty on both sides. Other types count as empty only
        // when null. Mine "  " with theirs "Acme" sets "Acme" and returns 1; mine null with theirs
        // "" returns 0.
        boolean empty = mine == null
                || (mine instanceof String mineText && mineText.isBlank());
        boolean given = theirs != null
                && !(theirs instanceof String theirText && theirText.isBlank());
        if (empty && given) {
            set.accept(theirs);
            return 1;
        }
        return 0;
    }

    /** Пренасочва и записва всеки ред и добавя броя им към отчета. */
    private static <T> void moveRows(List<T> rows, Consumer<T> repoint,
                                     Consumer<T> save,
                                     String what, Map<String, Integer> moved) {
        for (T row : rows) {
            // Each row is repointed and then saved one at a time.
            repoint.accept(row);
            save.accept(row);
        }
        if (!rows.isEmpty()) {
            // Counts under the same label are summed rather than replaced.
            moved.merge(what, rows.size(), Integer::sum);
        }
    }

    static String summary(Map<String, Integer> moved) {
        if (moved.isEmpty()) {
            // An empty map still gives a non-blank summary text.
            return "нямаше какво да се пренесе";
        }
        List<String> parts = new ArrayList<>();
        moved.forEach((what, count) -> parts.add(what + ": " + count));
        return String.join(", ", parts);
    }

    private Article find(UUID id) {
        // An unknown id throws NoSuchElementException and stops the merge before anything is
        // changed.
        return articles.findById(id).orElseThrow(
                () -> new NoSuchElementException("Артикулът не е намерен: " + id));
    }

    static ArticleMergeDtos.MergeResponse toResponse(ArticleMerge m) {
        return new ArticleMergeDtos.MergeResponse(
                m.getId(), m.getKeptArticleId(), m.getKeptName(),
                m.getMergedArticleId(), m.getMergedName(),
                m.getMergedBy(), m.getMergedAt(),
                List.copyOf(m.done()), m.complete(), m.getSummary());
    }
}
