package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleBundle;
import bg.market.product.domain.ArticleGroup;
import bg.market.product.domain.ArticleIngredient;
import bg.market.product.domain.ArticleStatusAction;
import bg.market.product.domain.ArticleStatusHistory;
import bg.market.product.domain.Barcode;
import bg.market.product.domain.MarkupGroup;
import bg.market.product.domain.PriceChangeAlert;
import bg.market.product.domain.PriceHistory;
import bg.market.product.domain.TaxGroup;
import bg.market.product.domain.UnitOfMeasure;
import bg.market.product.dto.ArticleBundleRequest;
import bg.market.product.dto.ArticleBundleResponse;
import bg.market.product.dto.ArticleCreateRequest;
import bg.market.product.dto.ArticleImageResponse;
import bg.market.product.dto.ArticleLabelResponse;
import bg.market.product.dto.ArticleLibraryEntryResponse;
import bg.market.product.dto.ArticlePriceUpdateRequest;
import bg.market.product.dto.ArticleResponse;
import bg.market.product.dto.ArticleStatusChangeRequest;
import bg.market.product.dto.ArticleStatusHistoryResponse;
import bg.market.product.dto.ArticleStorageResponse;
import bg.market.product.dto.ArticleUpdateRequest;
import bg.market.product.dto.PagedResponse;
import bg.market.product.dto.PriceChangeEntryResponse;
import bg.market.product.dto.PriceHistoryResponse;
import bg.market.product.dto.SharedLibraryArticle;
import bg.market.product.dto.UpdatePurchasePriceRequest;
import bg.market.product.repository.ArticleBundleRepository;
import bg.market.product.repository.ArticleGroupRepository;
import bg.market.product.repository.ArticleIngredientRepository;
import bg.market.product.repository.ArticleRepository;
import bg.market.product.repository.ArticleStatusHistoryRepository;
import bg.market.product.repository.PriceChangeAlertRepository;
import bg.market.product.repository.PriceHistoryRepository;
import bg.market.product.repository.PromotionRepository;
import bg.market.product.repository.TaxGroupRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Article lifecycle: creation, updates, search, barcodes, bundles, group membership and pricing
 * (markup/price recalculation with an audit trail).
 */
@Service
public class ArticleService {

    private final ArticleRepository articleRepository;
    private final TaxGroupRepository taxGroupRepository;
    private final ArticleGroupRepository articleGroupRepository;
    private final PriceHistoryRepository priceHistoryRepository;
    private final ArticleStatusHistoryRepository articleStatusHistoryRepository;
    private final PriceChangeAlertRepository priceChangeAlertRepository;
    private final PromotionRepository promotionRepository;
    private final ArticleBundleRepository articleBundleRepository;
    private final ArticleIngredientRepository articleIngredientRepository;

    public ArticleService(ArticleRepository articleRepository, TaxGroupRepository taxGroupRepository,
            ArticleGroupRepository articleGroupRepository, PriceHistoryRepository priceHistoryRepository,
            ArticleStatusHistoryRepository articleStatusHistoryRepository,
            PriceChangeAlertRepository priceChangeAlertRepository,
            PromotionRepository promotionRepository, ArticleBundleRepository articleBundleRepository,
            ArticleIngredientRepository articleIngredientRepository) {
        this.articleIngredientRepository = articleIngredientRepository;
        this.articleRepository = articleRepository;
        this.taxGroupRepository = taxGroupRepository;
        this.articleGroupRepository = articleGroupRepository;
        this.priceHistoryRepository = priceHistoryRepository;
        this.articleStatusHistoryRepository = articleStatusHistoryRepository;
        this.priceChangeAlertRepository = priceChangeAlertRepository;
        this.promotionRepository = promotionRepository;
        this.articleBundleRepository = articleBundleRepository;
    }

    /**
     * Creates a new article. Unless a sale price is given, it is computed as {@code purchasePrice * (1 + markupPercent/100)} and stored. Barcodes, if given, must be unique across articles.
     *
     * @param request the creation payload
     * @return the created article
     * @throws IllegalArgumentException if any supplied barcode is already assigned to another article, or the request is otherwise invalid
     * @throws NoSuchElementException   if the referenced tax group or a group does not exist
     */
    @Transactional
    public ArticleResponse createArticle(ArticleCreateRequest request) {
        TaxGroup taxGroup = resolveTaxGroup(request.taxGroupId(), request.taxGroupName());
        Set<ArticleGroup> groups = resolveGroups(request.groupIds(), request.groupNames());
        // resolveMarkupPercent runs before the caps. A markup is therefore required even when a
        // sale price is typed. It reads the normalised group set, so defaults of groups that
        // normalize added also count.
        BigDecimal markupPercent = validateMarkupAgainstAllCaps(groups, resolveMarkupPercent(request.markupPercent(), groups));

        requireNameOrDisplayName(request.name(), request.displayName());
        validateIdentityUnique(
                new ArticleIdentity.Attributes(identityName(request.name(), request.displayName()), request.brand(), request.weight(),
                        request.weightUnit(), request.percent(), request.specification()), null);
        validatePluCodeUnique(request.pluCode(), null);
        validateBarcodesUnique(request.barcodes());
        validateWeightedArticleHasPricePerKg(request.weighted(), request.pricePerKg());

        // Save the sale price the cashier typed, or work it out from the markup.
        boolean typedPrice = request.salePrice() != null;
        // A typed price is stored as given and flagged manual. markupPercent stays as resolved and
        // is not derived back from the price, which updatePrice does.
        BigDecimal salePrice = typedPrice
                ? request.salePrice()
                : calculateSalePrice(request.purchasePrice(), markupPercent);

        Article article = Article.builder()
                .sku(generateSku())
                .pluCode(request.pluCode())
                .name(productName(request.name()))
                .taxGroup(taxGroup)
                .purchasePrice(request.purchasePrice())
                .markupPercent(markupPercent)
                .salePrice(salePrice)
                .priceManual(typedPrice)
                .awaitingCompletion(Boolean.TRUE.equals(request.awaitingCompletion()))
                .awaitingFrom(awaitingFrom(request))
                .weighted(request.weighted())
                .pricePerKg(request.pricePerKg())
                .manufacturerName(request.manufacturerName())
                .countryOfOrigin(request.countryOfOrigin())
                .createdBy(request.createdBy())
                .unitOfMeasure(request.unitOfMeasure() != null ? request.unitOfMeasure() : UnitOfMeasure.PIECE)
                .description(request.description())
                .displayName(shout(request.displayName()))
                .brand(shout(request.brand()))
                .specification(request.specification())
                .percent(request.percent())
                .weight(request.weight())
                .weightUnit(request.weightUnit())
                .shelfLifeDays(request.shelfLifeDays())
                .decompositionCoefficient(request.decompositionCoefficient())
                .batchNumber(request.batchNumber())
                .expiryDate(request.expiryDate())
                .storageTemperatureRegime(request.storageTemperatureRegime())
                .allergens(blankToNull(request.allergens()))
                .composition(blankToNull(request.composition()))
                .scaleBarcodeFormat(request.scaleBarcodeFormat())
                .build();
        // Attach the resolved (already normalised) groups.
        article.getGroups().addAll(groups);

        if (request.barcodes() != null) {
            for (String code : request.barcodes()) {
                // Each Barcode carries the article back-reference as well as sitting in the
                // article's set, so both sides are set before the save.
                Barcode barcode = Barcode.builder().code(code).article(article).build();
                article.getBarcodes().add(barcode);
            }
        }

        return toResponse(articleRepository.save(article));
    }

    /**
     * Resolves the tax group by id or by name (case-insensitive). The id wins when both are given; at least one must be supplied.
     */
    private TaxGroup resolveTaxGroup(UUID taxGroupId, String taxGroupName) {
        if (taxGroupId != null) {
            return taxGroupRepository.findById(taxGroupId)
                    .orElseThrow(() -> new NoSuchElementException("Данъчната група не е намерена: " + taxGroupId));
        }
        // A blank name is treated as absent.
        if (taxGroupName != null && !taxGroupName.isBlank()) {
            return taxGroupRepository.findByNameIgnoreCase(taxGroupName)
                    .orElseThrow(() -> new NoSuchElementException("Данъчна група с име '" + taxGroupName + "' не е намерена."));
        }
        throw new IllegalArgumentException("Трябва да зададеш или taxGroupId, или taxGroupName.");
    }

    /**
     * Resolves groups by id and/or by name (case-insensitive), collected into a set. Unknown refs throw.
     */
    private Set<ArticleGroup> resolveGroups(List<UUID> groupIds, List<String> groupNames) {
        // Insertion order is kept, ids first, then names. A group found both by id and by name is
        // the same instance within the persistence context, so it is added once.
        Set<ArticleGroup> groups = new LinkedHashSet<>();
        if (groupIds != null) {
            for (UUID id : groupIds) {
                groups.add(articleGroupRepository.findById(id)
                        .orElseThrow(() -> new NoSuchElementException("Групата не е намерена: " + id)));
            }
        }
        if (groupNames != null) {
            for (String name : groupNames) {
                groups.add(articleGroupRepository.findByNameIgnoreCase(name)
                        .orElseThrow(() -> new NoSuchElementException("Група с име '" + name + "' не е намерена.")));
            }
        }
        // Normalise the membership set (see GroupMembership).
        return GroupMembership.normalize(groups, id -> articleGroupRepository.findById(id).orElse(null));
    }

    /**
     * Resolves the ONE markup percent a new article starts with, and refuses to guess between two.
     * An explicit {@code markupPercent} always wins. Otherwise ALL of the selected groups'
     * default markups must agree on a single value - that value becomes the article's markup.
     * Two different defaults is refused rather than defaulted, and the cashier picks the markup by hand.
     *
     * @throws IllegalArgumentException when neither is given, or when the selected groups disagree
     */
    private BigDecimal resolveMarkupPercent(BigDecimal requestedMarkup, Set<ArticleGroup> groups) {
        if (requestedMarkup != null) {
            return requestedMarkup; // the operator chose - that choice is final
        }
        // Every DISTINCT default the selected groups prescribe. A group without one prescribes nothing.
        List<BigDecimal> candidates = new ArrayList<>();
        for (ArticleGroup group : groups) {
            BigDecimal candidate = group.getDefaultMarkupPercent();
            // compareTo ignores scale, so 20 and 20.00 count as one candidate, and the first one's
            // scale is kept.
            if (candidate != null && candidates.stream().noneMatch(existing -> existing.compareTo(candidate) == 0)) {
                candidates.add(candidate);
            }
        }
        if (candidates.size() == 1) {
            return candidates.get(0); // exactly one prescription - unambiguous
        }
        // Also reached when no group was selected at all.
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException(
                    "Трябва да зададеш markupPercent - нито една от избраните групи няма defaultMarkupPercent"
                            + " (или не си избрал никаква група).");
        }
        // Two (or more) groups prescribe DIFFERENT markups. Refuse and name them.
        String candidateList = candidates.stream().map(BigDecimal::toPlainString).collect(Collectors.joining(", "));
        throw new IllegalArgumentException("Избраните групи предлагат различни препоръчителни надценки ("
                + candidateList + ") - задай markupPercent изрично, за да няма двусмислие.");
    }

    /**
     * Rejects a markup above the {@code maxMarkupPercent} cap of any fixed-markup group in the set.
     * Returns the markup unchanged when no cap is exceeded.
     *
     * @throws IllegalArgumentException when a fixed cap is exceeded
     */
    private BigDecimal validateMarkupAgainstAllCaps(Set<ArticleGroup> groups, BigDecimal requestedMarkup) {
        for (ArticleGroup group : groups) {
            checkCap("група '" + group.getName() + "'", group.isFixedMarkup(), group.getMaxMarkupPercent(), requestedMarkup);
        }
        return requestedMarkup;
    }

    /**
     * Single source of truth for the markup-cap rule (used by both {@link #addGroup} on adding a
     * group and {@link #validateMarkupAgainstAllCaps}): if the group's markup is fixed
     * and a cap is set, a requested markup above the cap is rejected.
     */
    private void checkCap(String sourceLabel, boolean fixedMarkup, BigDecimal maxMarkupPercent,
            BigDecimal requestedMarkup) {
        // The cap binds only when the group is fixed AND has a max set. A markup equal to the cap
        // passes, and compareTo ignores scale, so 25 and 25.00 are equal. requestedMarkup must be
        // non-null whenever the cap binds.
        if (fixedMarkup && maxMarkupPercent != null
                && requestedMarkup.compareTo(maxMarkupPercent) > 0) {
            throw new IllegalArgumentException("Надценката за " + sourceLabel + " не може да надвишава "
                    + maxMarkupPercent.toPlainString() + "% (заявена: " + requestedMarkup.toPlainString() + "%)");
        }
    }

    /**
     * purchasePrice × (1 + markupPercent / 100)
     */
    private BigDecimal calculateSalePrice(BigDecimal purchasePrice, BigDecimal markupPercent) {
        return salePriceFor(purchasePrice, markupPercent);
    }

    /**
     * {@code purchasePrice × (1 + markupPercent / 100)}, rounded to 4 decimal places. The single
     * source of truth for the sale price - {@link #calculateSalePrice} delegates here.
     */
    static BigDecimal salePriceFor(BigDecimal purchasePrice, BigDecimal markupPercent) {
        // Dividing by 100 always terminates, so the exact divide never throws. Example: 2.50 at
        // 33.33 % gives 2.50 × 1.3333 = 3.333250, rounded HALF_UP to 3.3333.
        BigDecimal multiplier = BigDecimal.ONE.add(markupPercent.divide(BigDecimal.valueOf(100)));
        return purchasePrice.multiply(multiplier).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * (newSalePrice - purchasePrice) / purchasePrice × 100.
     * Used in updatePrice() to reverse-engineer the implied markup when the user enters a manual sale price.
     */
    private BigDecimal calculateImpliedMarkup(BigDecimal purchasePrice, BigDecimal manualSalePrice) {
        // purchasePrice must be non-null and non-zero; BigDecimal.divide throws
        // ArithmeticException on zero. The quotient is kept to 6 places before scaling. Example:
        // purchase 2.00, manual 2.50 gives 0.250000, then 25.000000. A price below purchase gives
        // a negative markup.
        return manualSalePrice.subtract(purchasePrice)
                .divide(purchasePrice, 6, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100));
    }

    /**
     * Refuses an article whose identity (name, brand, weight, percent, specification) matches another article,
     * or cannot be told apart from one without more attributes. Inactive articles count too.
     */
    private void validateIdentityUnique(ArticleIdentity.Attributes mine, UUID excludeId) {
        String normalized = ArticleIdentity.plain(mine.name());
        // Reads every article, inactive ones included. On create excludeId is null, so nothing is
        // excluded.
        List<Article> sameName = articleRepository.findAll().stream()
                .filter(existing -> !existing.getId().equals(excludeId)
                        && ArticleIdentity.plain(existing.shownName()).equals(normalized))
                .toList();
        for (Article existing : sameName) {
            ArticleIdentity.Attributes theirs = ArticleIdentity.Attributes.of(existing);
            ArticleIdentity.Verdict verdict = ArticleIdentity.compare(mine, theirs);
            String qualifier = existing.isActive() ? ""
                    : " (артикулът е ИЗТРИТ, но остава запазен - въведи баркода му в нов артикул и той ще бъде възстановен)";
            // SAME and UNDECIDED both stop the save; any other verdict moves on to the next
            // same-name article.
            if (verdict.outcome() == ArticleIdentity.Outcome.SAME) {
                throw new IllegalArgumentException("Артикул '" + mine.describe() + "' вече съществува" + qualifier
                        + " - същото име, марка, тегло, процент и спецификация. Ако е друг продукт, посочи какво го отличава.");
            }
            if (verdict.outcome() == ArticleIdentity.Outcome.UNDECIDED) {
                throw new IllegalArgumentException("В системата има '" + theirs.describe() + "'" + qualifier + ". Въведи "
                        + String.join(" и ", verdict.missing())
                        + ", за да е ясно дали е същият артикул или друг.");
            }
        }
    }

    private void validatePluCodeUnique(Integer pluCode, UUID excludeId) {
        if (pluCode == null) {
            return;
        }
        articleRepository.findByPluCode(pluCode).ifPresent(existing -> {
            // Passing the article's own id lets it keep its PLU code on update.
            if (!existing.getId().equals(excludeId)) {
                throw new IllegalArgumentException("PLU код " + pluCode
                        + " вече се използва от артикул '" + existing.shownName() + "'.");
            }
        });
    }

    /** Barcodes must be distinct within the request and unused by any existing article. */
    private void validateBarcodesUnique(List<String> barcodes) {
        if (barcodes == null) {
            return;
        }
        Set<String> seenInThisRequest = new HashSet<>();
        for (String code : barcodes) {
            // The in-request check needs no database. The second loop then queries once per code.
            if (!seenInThisRequest.add(code)) {
                throw new IllegalArgumentException("Баркод " + code + " е посочен повече от веднъж в заявката.");
            }
        }
        for (String code : barcodes) {
            articleRepository.findByBarcodes_Code(code).ifPresent(existing -> {
                throw new IllegalArgumentException("Баркод " + code
                        + " вече се използва от артикул '" + existing.shownName() + "'.");
            });
        }
    }

    private void validateWeightedArticleHasPricePerKg(boolean weighted, BigDecimal pricePerKg) {
        if (weighted && pricePerKg == null) {
            throw new IllegalArgumentException(
                    "Тежимен артикул (weighted = true) изисква зададена цена за килограм (pricePerKg).");
        }
    }

    /** Generates a SKU from the first 8 chars of a random UUID, prefixed with "SKU-". */
    private String generateSku() {
        // Eight hex characters of a random UUID, upper-cased, for example SKU-3F2A9C1B.
        return "SKU-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /**
     * Upcases a free-text product-identity field (displayName, brand) and collapses whitespace. These are entered by hand and drift in case ("kompot" vs "KOMPOT"); entered uppercase, they
     * always match. Null/blank passes through so an optional field is still optional.
     */
    static String shout(String text) {
        // Example: "  kompot   ябълка " becomes "KOMPOT ЯБЪЛКА". Locale.ROOT keeps the case
        // mapping independent of the server locale. A blank value is returned as it is, untrimmed.
        return text == null || text.isBlank() ? text : text.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Demands at least one of the two product names: the POS name or the display name.
     */
    static void requireNameOrDisplayName(String name, String displayName) {
        boolean hasName = name != null && !name.isBlank();
        boolean hasDisplayName = displayName != null && !displayName.isBlank();
        if (!hasName && !hasDisplayName) {
            throw new IllegalArgumentException("Попълни продукта или екранното име.");
        }
    }

    /**
     * The name an article is known by for identity: the POS name, or the display name when the POS one is blank.
     */
    static String identityName(String name, String displayName) {
        // Returns the raw name; it is not passed through shout.
        return (name != null && !name.isBlank()) ? name : displayName;
    }

    /**
     * The stored POS name, normalised by {@link #shout}; an empty string when none was given.
     */
    static String productName(String name) {
        // A missing POS name is stored as "" rather than null.
        return name == null || name.isBlank() ? "" : shout(name);
    }

    ArticleResponse toResponse(Article a) {
        return toResponse(a, null);
    }

    private ArticleResponse toResponse(Article a, ArticleBundle resolvedBundle) {
        // noneMatch on an empty set is true, so an article with no groups is eligible.
        boolean loyaltyDiscountEligible = a.getGroups().stream()
                .noneMatch(ArticleGroup::isExcludedFromLoyaltyCardDiscount);
        return new ArticleResponse(
                a.getId(),
                a.getSku(),
                a.getPluCode(),
                a.shownName(),
                a.getTaxGroup().getName(),
                a.getTaxGroup().getVatPercent(),
                a.getGroups().stream().map(ArticleGroup::getName).sorted().collect(Collectors.toList()),
                loyaltyDiscountEligible,
                computeActivePromotionPercent(a),
                a.getPurchasePrice(),
                a.getMarkupPercent(),
                a.getSalePrice(),
                a.isPriceManual(),
                a.isWeighted(),
                a.getPricePerKg(),
                // Only active barcodes are reported; retired ones stay in the table.
                a.getBarcodes().stream().filter(b -> !b.isRetired()).map(Barcode::getCode).collect(Collectors.toList()),
                a.getImage() != null,
                a.isActive(),
                a.getCreatedBy(),
                a.getManufacturerName(),
                a.getCountryOfOrigin(),
                a.getUnitOfMeasure(),
                a.getDescription(),
                a.getDisplayName(),
                a.getBrand(),
                a.getSpecification(),
                a.getPercent(),
                a.getWeight(),
                a.getShelfLifeDays(),
                a.getDecompositionCoefficient(),
                a.getWeightUnit(),
                resolvedBundle == null ? null : resolvedBundle.getName(),
                resolvedBundle == null ? null : resolvedBundle.getQuantityPerBundle(),
                a.getBatchNumber(),
                a.getExpiryDate(),
                a.getStorageTemperatureRegime(),
                a.getScaleBarcodeFormat(),
                a.isComposite(),
                // the percentage group that prices this article, when one does
                a.getMarkupGroup() == null ? null : a.getMarkupGroup().getId(),
                a.getMarkupGroup() == null ? null : a.getMarkupGroup().getName(),
                // a queued markup, applied on the next purchase-price update
                a.getPendingMarkupPercent(),
                a.getMarkupGroup() == null ? null : a.getMarkupGroup().describe(),
                a.getMarkupGroup() != null && a.getMarkupGroup().isExact(),
                a.getAllergens(),
                a.getComposition(),
                a.isAwaitingCompletion(),
                // the POS name on its own, so the editor can show the field as it really is
                a.getName(),
                ExpiryDateTypes.stored(a.getExpiryDateType()),
                ExpiryDateTypes.inEffect(a.getExpiryDateType(), a.getStorageTemperatureRegime(),
                        a.getGroups().stream().map(ArticleGroup::getName).toList()),
                // the version for the optimistic lock; the client returns it on save
                a.getUpdatedAt());
    }

    /**
     * Returns the highest discountPercent among all ACTIVE promotions that match one of the article's groups AND are
     * within their date range (both ends inclusive). Returns null when no promo applies.
     */
    private BigDecimal computeActivePromotionPercent(Article a) {
        // The date comes from the system zone. One promotion query runs per group, and the result
        // is null when the article has no groups.
        var today = LocalDate.now();
        return a.getGroups().stream()
                .flatMap(group -> promotionRepository
                        .findByArticleGroupIdAndActiveTrueAndStartDateLessThanEqualAndEndDateGreaterThanEqual(
                                group.getId(), today, today)
                        .stream())
                .map(p -> p.getDiscountPercent())
                .max(BigDecimal::compareTo)
                .orElse(null);
    }

    /**
     * Changes the sale price, either by a new markup or by a manual sale price (the markup is then derived from it).
     * A markup group on the article may forbid or limit the change.
     *
     * @throws NoSuchElementException   if the article does not exist
     * @throws IllegalStateException    if the article's markup group does not allow the change
     * @throws IllegalArgumentException if neither a markup nor a manual price is given, or a cap is exceeded
     */
    @Transactional
    public ArticleResponse updatePrice(UUID articleId, ArticlePriceUpdateRequest request) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        if (article.getMarkupGroup() != null) {
            MarkupGroup dictating = article.getMarkupGroup();
            // A manual price is turned into its implied markup and rounded to 2 decimals before
            // the group judges it. Example: purchase 2.00, manual 2.4999 gives 24.995000, which
            // the group sees as 25.00.
            BigDecimal wanted = request.manualSalePrice() != null
                    ? calculateImpliedMarkup(article.getPurchasePrice(), request.manualSalePrice())
                            .setScale(2, RoundingMode.HALF_UP)
                    : request.newMarkupPercent();
            // An exact group refuses every change, whatever the request carries. This runs before
            // the check that a markup or a price was sent at all.
            if (dictating.isExact()) {
                throw new IllegalStateException("Надценката на „" + article.shownName()
                        + "“ се определя от процентната група „" + dictating.getName() + "“ (" + dictating.describe()
                        + "). Извади го от групата, за да я промениш.");
            }
            // When neither field is sent, wanted is null and this check is skipped. The request
            // then fails below with IllegalArgumentException.
            if (wanted != null && !dictating.allows(wanted)) {
                throw new IllegalStateException("„" + article.shownName() + "“ е в процентната група „"
                        + dictating.getName() + "“ - надценката трябва да е " + dictating.describe() + ", а "
                        + wanted.stripTrailingZeros().toPlainString() + " % не е.");
            }
        }

        BigDecimal oldPrice = article.getSalePrice();
        BigDecimal newPrice;
        boolean manual;
        if (request.manualSalePrice() != null) {
            BigDecimal impliedMarkup = calculateImpliedMarkup(article.getPurchasePrice(), request.manualSalePrice());
            // Caps see the unrounded implied markup, but the stored value is rounded to 2
            // decimals. Example: with cap 25 and purchase 3.00, manual 3.75 gives 25.000000 and
            // passes. Manual 3.7501 gives 25.003300 and is refused, even though it would be stored
            // as 25.00.
            validateMarkupAgainstAllCaps(article.getGroups(), impliedMarkup);
            article.setMarkupPercent(impliedMarkup.setScale(2, RoundingMode.HALF_UP));
            newPrice = request.manualSalePrice();
            manual = true;
        } else {
            if (request.newMarkupPercent() == null) {
                throw new IllegalArgumentException("Трябва да зададеш или newMarkupPercent, или manualSalePrice.");
            }
            BigDecimal validatedMarkup = validateMarkupAgainstAllCaps(article.getGroups(), request.newMarkupPercent());
            article.setMarkupPercent(validatedMarkup);
            newPrice = calculateSalePrice(article.getPurchasePrice(), validatedMarkup);
            manual = false;
        }
        article.setSalePrice(newPrice);
        article.setPriceManual(manual);
        Article saved = articleRepository.saveAndFlush(article);

        priceHistoryRepository.save(PriceHistory.builder()
                .articleId(article.getId())
                .oldPrice(oldPrice)
                .newPrice(newPrice)
                .changedBy(request.changedBy())
                .reason(request.reason())
                .build());
        return toResponse(saved);
    }

    /**
     * Adds a barcode to an existing article. The new barcode must not be assigned to any other article in the system.
     *
     * @throws NoSuchElementException   if the article does not exist
     * @throws IllegalArgumentException if the barcode is already assigned to another article
     */
    @Transactional
    public ArticleResponse addBarcode(UUID articleId, String code) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        articleRepository.findByBarcodes_Code(code).ifPresent(existing -> {
            throw new IllegalArgumentException("Баркод " + code + " вече се използва от артикул '" + existing.shownName() + "'.");
        });
        article.getBarcodes().add(Barcode.builder().code(code).article(article).build());
        return toResponse(articleRepository.saveAndFlush(article));
    }

    /**
     * Takes a barcode off an article - softly: the barcode row is marked retired, not deleted.
     *
     * <p>Retiring the LAST visible barcode is refused, so the cashier must add the new code first.
     *
     * @throws NoSuchElementException   if the article does not exist, or the code is not one of its active barcodes
     * @throws IllegalArgumentException when the code is the article's last visible barcode
     */
    @Transactional
    public ArticleResponse removeBarcode(UUID articleId, String code) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        Barcode target = article.getBarcodes().stream()
                .filter(b -> b.getCode().equals(code) && !b.isRetired())
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Артикулът няма активен баркод: " + code));
        // The target was found first, so the count is at least 1. A count of 1 means the target is
        // the last visible code.
        long visibleCount = article.getBarcodes().stream().filter(b -> !b.isRetired()).count();
        if (visibleCount == 1) {
            throw new IllegalArgumentException("Не може да премахнеш последния баркод на артикула - добави нов,"
                    + " преди да махнеш този.");
        }
        // The row stays, marked retired; toResponse and firstVisibleBarcode hide it from then on.
        target.setRetired(true);
        target.setRetiredAt(Instant.now());
        return toResponse(articleRepository.saveAndFlush(article));
    }

    /**
     * Swaps one of an article's barcodes for another in one step.
     *
     * <p>The OLD code is RETIRED, not deleted, and the new code runs through the same uniqueness check as {@link #addBarcode}.
     * Replacing a code with itself changes nothing and returns the article as it is.
     *
     * @return the refreshed article
     * @throws NoSuchElementException   if the article does not exist or has no active barcode equal to {@code oldCode}
     * @throws IllegalArgumentException if the new code is already assigned to an article
     */
    @Transactional
    public ArticleResponse replaceBarcode(UUID articleId, String oldCode, String newCode) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        if (oldCode.equals(newCode)) {
            // Nothing changes.
            return toResponse(article);
        }
        Barcode target = article.getBarcodes().stream()
                .filter(b -> b.getCode().equals(oldCode) && !b.isRetired())
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Артикулът няма активен баркод: " + oldCode));
        articleRepository.findByBarcodes_Code(newCode).ifPresent(existing -> {
            throw new IllegalArgumentException("Баркод " + newCode
                    + " вече се използва от артикул '" + existing.shownName() + "'.");
        });
        // Retiring and adding in the same step keeps the visible count unchanged, so the
        // last-barcode guard of removeBarcode is not needed here.
        target.setRetired(true);
        target.setRetiredAt(Instant.now());
        article.getBarcodes().add(Barcode.builder().code(newCode).article(article).build());
        return toResponse(articleRepository.saveAndFlush(article));
    }

    /** Stores or replaces the picture shown in the quick-pick panel. */
    @Transactional
    public ArticleResponse uploadImage(UUID articleId, byte[] data, String contentType) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        article.setImage(data);
        article.setImageContentType(contentType);
        return toResponse(articleRepository.saveAndFlush(article));
    }

    /** Removes the picture. The article itself stays. */
    @Transactional
    public ArticleResponse deleteImage(UUID articleId) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        article.setImage(null);
        article.setImageContentType(null);
        return toResponse(articleRepository.saveAndFlush(article));
    }

    /** Returns the stored picture; throws NoSuchElementException when the article has none. */
    @Transactional(readOnly = true)
    public ArticleImageResponse getImage(UUID articleId) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        if (article.getImage() == null) {
            throw new NoSuchElementException("Артикулът няма качена снимка: " + articleId);
        }
        return new ArticleImageResponse(article.getImage(), article.getImageContentType());
    }

    /** The browse grid - every active article that has a picture. */
    @Transactional(readOnly = true)
    public List<ArticleResponse> findQuickPickArticles() {
        return articleRepository.findByActiveTrueAndImageIsNotNull().stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * Adds a group to an existing article's membership set. The article's current markup must not exceed the cap of the
     * new group (when its markup is fixed), nor of any group in the resulting set.
     *
     * @throws NoSuchElementException   if the article or group does not exist
     * @throws IllegalArgumentException if a fixed group cap is exceeded by the article's current markup
     */
    @Transactional
    public ArticleResponse addGroup(UUID articleId, UUID groupId) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        ArticleGroup group = articleGroupRepository.findById(groupId)
                .orElseThrow(() -> new NoSuchElementException("Групата не е намерена: " + groupId));

        // Fail fast, BEFORE touching state: the new group's cap must admit the current markup.
        checkCap("група '" + group.getName() + "'", group.isFixedMarkup(), group.getMaxMarkupPercent(),
                article.getMarkupPercent());

        // Snapshot taken before GroupMembership.add mutates the set; groupsSaved compares against
        // it.
        Set<UUID> before = article.groupIds();
        // Attaches the group and normalises the set (see GroupMembership).
        GroupMembership.add(article.getGroups(), group, id -> articleGroupRepository.findById(id).orElse(null));
        // Re-run the cap check across the whole (possibly changed) group set.
        validateMarkupAgainstAllCaps(article.getGroups(), article.getMarkupPercent());
        // If the recheck above throws, the set is already changed in memory. The runtime exception
        // rolls back the @Transactional call, so nothing is written.
        return groupsSaved(article, before);
    }

    /**
     * Persists a membership change and hands back the response built from the SAVED state.
     *
     * <p>The flush writes the join-table changes before the response is built.
     */
    private ArticleResponse groupsSaved(Article article, Set<UUID> before) {
        // Let the article react to the change in its group set.
        article.groupsChangedFrom(before);
        Article saved = articleRepository.save(article);
        articleRepository.flush();
        return toResponse(saved);
    }

    /**
     * Removes a group from an existing article's membership set.
     *
     * @throws NoSuchElementException if the article does not exist
     */
    @Transactional
    public ArticleResponse removeGroup(UUID articleId, UUID groupId) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        Set<UUID> before = article.groupIds();
        GroupMembership.remove(article.getGroups(), groupId);
        return groupsSaved(article, before);
    }

    /**
     * Updates the editable fields of an existing article, including its tax group and groups. Barcodes and prices are managed through their own dedicated endpoints.
     *
     * @throws NoSuchElementException   if the article, the referenced tax group or any referenced group does not exist
     * @throws IllegalArgumentException if the new identity would collide with another article's
     * @throws ArticleChangedException  when the request carries a {@code version} the row no longer matches
     */
    @Transactional
    public ArticleResponse updateArticle(UUID articleId, ArticleUpdateRequest request) {
        return updateArticle(articleId, request, null);
    }

    /**
     * As {@link #updateArticle(UUID, ArticleUpdateRequest)}; {@code sent} names the fields the caller sent and is used
     * by {@link ArticleUpdateKept} to merge the request with the stored article.
     */
    @Transactional
    public ArticleResponse updateArticle(UUID articleId, ArticleUpdateRequest sentRequest, Set<String> sent) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        // Optimistic lock: refuse a request whose version no longer matches the stored row.
        if (ArticleChangedException.refused(sentRequest.version(), article.getUpdatedAt())) {
            throw new ArticleChangedException();
        }
        // The merge comes after the version check, so a stale request is refused before any field
        // is read. Everything below reads the merged request, not sentRequest.
        ArticleUpdateRequest request = ArticleUpdateKept.withStored(sentRequest, article, sent);
        // Saving an article completes it, unless the caller asks to keep it awaiting.
        if (!Boolean.TRUE.equals(request.keepAwaiting())) {
            // These changes, like all others here, are rolled back with the transaction if a check
            // below throws.
            article.setAwaitingCompletion(false);
            article.setAwaitingFrom(null);
        }

        TaxGroup taxGroup = resolveTaxGroup(request.taxGroupId(), request.taxGroupName());
        Set<ArticleGroup> groups = resolveGroups(request.groupIds(), request.groupNames());

        requireNameOrDisplayName(request.name(), request.displayName());
        validateIdentityUnique(
                new ArticleIdentity.Attributes(identityName(request.name(), request.displayName()), request.brand(), request.weight(),
                        request.weightUnit(), request.percent(), request.specification()), articleId);
        validatePluCodeUnique(request.pluCode(), articleId);
        validateWeightedArticleHasPricePerKg(request.weighted(), request.pricePerKg());
        // The markup cannot be edited here, so the stored markup is checked against the new group
        // set. Adding a fixed group whose cap is below it is refused.
        validateMarkupAgainstAllCaps(groups, article.getMarkupPercent());

        article.setName(productName(request.name()));
        article.setTaxGroup(taxGroup);
        // Replace the group set and let the article react to the change.
        Set<UUID> groupsBefore = article.groupIds();
        article.getGroups().clear();
        article.getGroups().addAll(groups);
        article.groupsChangedFrom(groupsBefore);
        article.setPluCode(request.pluCode());
        article.setWeighted(request.weighted());
        article.setPricePerKg(request.pricePerKg());
        article.setManufacturerName(request.manufacturerName());
        article.setCountryOfOrigin(request.countryOfOrigin());
        // Same default as on create: no unit means PIECE.
        article.setUnitOfMeasure(request.unitOfMeasure() != null ? request.unitOfMeasure() : UnitOfMeasure.PIECE);
        article.setDescription(request.description());
        article.setDisplayName(shout(request.displayName()));
        article.setBrand(shout(request.brand()));
        article.setSpecification(request.specification());
        article.setPercent(request.percent());
        article.setWeight(request.weight());
        article.setWeightUnit(request.weightUnit());
        article.setShelfLifeDays(request.shelfLifeDays());
        article.setDecompositionCoefficient(request.decompositionCoefficient());
        article.setBatchNumber(request.batchNumber());
        article.setExpiryDate(request.expiryDate());
        article.setStorageTemperatureRegime(request.storageTemperatureRegime());
        // An absent allergens/composition field leaves the stored value untouched.
        if (request.allergens() != null) {
            article.setAllergens(ArticleAllergens.kept(article.getAllergens(), request.allergens()));
        }
        if (request.composition() != null) {
            // A blank composition clears the stored value, because blankToNull turns it into null.
            article.setComposition(blankToNull(request.composition()));
        }
        article.setScaleBarcodeFormat(request.scaleBarcodeFormat());

        Article saved = articleRepository.save(article);
        // Flush so constraint violations surface here and the join table matches before the response is built.
        articleRepository.flush();
        return toResponse(saved);
    }

    /**
     * Deactivates an article: sets active=false.
     *
     * @throws NoSuchElementException if the article does not exist
     */
    @Transactional
    public ArticleResponse deactivate(UUID articleId, ArticleStatusChangeRequest request) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        article.setActive(false);
        Article saved = articleRepository.saveAndFlush(article);
        // A history row is written even when the article was already inactive.
        logStatusChange(articleId, ArticleStatusAction.DEACTIVATED, request);
        return toResponse(saved);
    }

    /**
     * Reactivates a previously deactivated article: sets active=true. An article merged into another one is NOT reactivatable.
     *
     * @throws NoSuchElementException   if the article does not exist
     * @throws IllegalArgumentException if the article has been merged into another one
     */
    @Transactional
    public ArticleResponse reactivate(UUID articleId, ArticleStatusChangeRequest request) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        // A merged article stays inactive for good.
        if (article.getMergedInto() != null) {
            throw new IllegalArgumentException("„" + article.shownName()
                    + "“ е слят с друг артикул - всичко от него е там, затова не се връща.");
        }
        article.setActive(true);
        Article saved = articleRepository.saveAndFlush(article);
        logStatusChange(articleId, ArticleStatusAction.REACTIVATED, request);
        return toResponse(saved);
    }

    private void logStatusChange(UUID articleId, ArticleStatusAction action, ArticleStatusChangeRequest request) {
        // A null request is allowed; the entry is then written without performer or reason.
        articleStatusHistoryRepository.save(ArticleStatusHistory.builder()
                .articleId(articleId)
                .action(action)
                .performedBy(request != null ? request.performedBy() : null)
                .reason(request != null ? request.reason() : null)
                .build());
    }

    /** Returns all status-change entries for a given article, most recent first. */
    @Transactional(readOnly = true)
    public List<ArticleStatusHistoryResponse> getStatusHistory(UUID articleId) {
        // An unknown article id yields an empty list rather than an error.
        return articleStatusHistoryRepository.findByArticleIdOrderByPerformedAtDesc(articleId).stream()
                .map(h -> new ArticleStatusHistoryResponse(
                        h.getId(), h.getArticleId(), h.getAction(), h.getPerformedBy(), h.getReason(), h.getPerformedAt()))
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<ArticleResponse> findByTaxGroup(UUID taxGroupId) {
        return articleRepository.findByTaxGroupIdAndActiveTrue(taxGroupId).stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * All active articles, sorted by their shown name (case-insensitive), in memory.
     */
    @Transactional(readOnly = true)
    public List<ArticleResponse> findAllActive() {
        return articleRepository.findByActiveTrue().stream()
                .sorted(Comparator.comparing(Article::shownName, String.CASE_INSENSITIVE_ORDER))
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * Articles assigned to the given group, in catalogue order (by name, then id). Used when a group is selected to populate the
     * lower products panel.
     */
    @Transactional(readOnly = true)
    public List<ArticleResponse> findByGroup(UUID groupId) {
        // Sorted by the POS name, which is "" for articles created with only a display name.
        // findAllActive and the paged searches sort by shownName instead.
        return articleRepository.findByGroupId(groupId).stream()
                .sorted(CatalogueOrder.byName(Article::getName, Article::getId))
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * One page of the group's articles whose shown name contains the term (case-insensitive), ordered by name (case-insensitive).
     * Filtering and sorting happen in memory, so the matching total is known for the page.
     *
     * @param groupId group to search within
     * @param term    case-insensitive name substring
     * @param page    0-based page index
     * @param size    page size
     * @return the page of matching articles + whether another page exists + total matches
     */
    @Transactional(readOnly = true)
    public PagedResponse<ArticleResponse> searchByNameInGroupPaged(UUID groupId, String term, int page, int size) {
        String needle = term.toLowerCase(Locale.ROOT);
        List<Article> matches = articleRepository.findByGroupId(groupId).stream()
                .filter(a -> a.shownName().toLowerCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparing(Article::shownName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        // Page and size must be non-negative, and term non-null. Past-the-end pages clamp to
        // empty. Example: with 23 matches and size 10, page 2 gives items 20..23 and no next page;
        // page 5 clamps from to 23 and is empty.
        int from = Math.min(page * size, matches.size());
        int to = Math.min(from + size, matches.size());
        List<ArticleResponse> items = matches.subList(from, to).stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
        return new PagedResponse<>(items, to < matches.size(), matches.size());
    }

    /**
     * Updates the purchase price of an article from a delivery and reprices it with its markup (a pending markup is applied first,
     * otherwise a markup group may adjust it). Records price history and a price-change alert, then reprices composites using it.
     *
     * @throws NoSuchElementException if the article does not exist
     */
    @Transactional
    public ArticleResponse updatePurchasePrice(UUID articleId, UpdatePurchasePriceRequest request) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        // A queued markup is applied once and cleared. When present it takes precedence, and the
        // markup group is not consulted on this update.
        if (article.getPendingMarkupPercent() != null) {
            article.setMarkupPercent(article.getPendingMarkupPercent());
            article.setPendingMarkupPercent(null);
        } else if (article.getMarkupGroup() != null) {
            article.setMarkupPercent(article.getMarkupGroup().targetFor(article.getMarkupPercent()));
        }

        // Read before the overwrite below; both the history row and the alert need the old value.
        BigDecimal oldSalePrice = article.getSalePrice();
        BigDecimal newSalePrice = calculateSalePrice(request.newPurchasePrice(), article.getMarkupPercent());
        article.setPurchasePrice(request.newPurchasePrice());
        article.setSalePrice(newSalePrice);
        // A delivery reprices from the markup, so a previously typed manual price is replaced and
        // no longer flagged manual.
        article.setPriceManual(false);
        Article saved = articleRepository.saveAndFlush(article);

        priceHistoryRepository.save(PriceHistory.builder()
                .articleId(article.getId())
                .oldPrice(oldSalePrice)
                .newPrice(newSalePrice)
                .changedBy(request.performedBy())
                .reason(request.reason() != null ? request.reason() : "Промяна на доставна цена от доставка")
                .build());
        // An alert is written on every call, even when the sale price did not change. The
        // composite recompute writes none.
        priceChangeAlertRepository.save(PriceChangeAlert.builder()
                .articleId(article.getId())
                .articleName(article.shownName())
                .barcode(firstVisibleBarcode(article))
                .oldSalePrice(oldSalePrice)
                .newSalePrice(newSalePrice)
                .build());
        // Must run after the new purchase price is set on this managed article. Within the
        // transaction, findById hands back the same instance, so the recipe sum reads the new
        // price. Repricing goes one level deep: recomputeCompositePurchasePrice does not call this
        // method itself.
        repriceCompositesUsing(articleId, request.performedBy());
        return toResponse(saved);
    }

    /**
     * Recomputes a composite's purchase price as the sum of {@code ingredient.purchasePrice × quantity} over its recipe (ArticleIngredient rows),
     * then re-derives its sale price from the existing markup: {@code salePrice = purchasePrice × (1 + markupPercent/100)}. Does NOT create a {@link PriceChangeAlert}. Logs a {@link PriceHistory} row only when the sale price actually changed.
     *
     * @param compositeArticleId the composite to recompute
     * @param performedBy        user attributed on the resulting price-history entry
     * @return the refreshed composite, or {@code null} when it has no recipe lines
     * @throws NoSuchElementException if the composite does not exist
     */
    @Transactional
    public ArticleResponse recomputeCompositePurchasePrice(UUID compositeArticleId, String performedBy) {
        Article composite = articleRepository.findById(compositeArticleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + compositeArticleId));
        List<ArticleIngredient> recipe = articleIngredientRepository.findByCompositeArticleId(compositeArticleId);
        // Nothing is saved in this case. repriceCompositesUsing ignores the null.
        if (recipe.isEmpty()) {
            return null; // no recipe, nothing to derive the cost from
        }

        BigDecimal cost = BigDecimal.ZERO;
        for (ArticleIngredient line : recipe) {
            Article ingredient = articleRepository.findById(line.getIngredientArticleId()).orElse(null);
            // A missing ingredient, or a null price or quantity, contributes nothing instead of
            // failing the recompute.
            if (ingredient == null || ingredient.getPurchasePrice() == null || line.getQuantity() == null) {
                continue;
            }
            // Example: 2 × 1.25 + 0.5 × 3.10 = 4.05, stored as 4.0500. At 20 % markup the sale
            // price becomes 4.8600.
            cost = cost.add(ingredient.getPurchasePrice().multiply(line.getQuantity()));
        }
        // Rounded once, after the whole sum, so per-line rounding cannot add up.
        cost = cost.setScale(4, RoundingMode.HALF_UP);

        BigDecimal oldSalePrice = composite.getSalePrice();
        // A composite without a markup sells at cost.
        BigDecimal markup = composite.getMarkupPercent() == null ? BigDecimal.ZERO : composite.getMarkupPercent();
        BigDecimal newSalePrice = calculateSalePrice(cost, markup);

        composite.setPurchasePrice(cost);
        composite.setSalePrice(newSalePrice);
        composite.setPriceManual(false);
        Article saved = articleRepository.save(composite);

        // Only journal an actual change.
        if (oldSalePrice == null || oldSalePrice.compareTo(newSalePrice) != 0) {
            // compareTo ignores scale, so 4.86 and 4.8600 count as unchanged. A null old price
            // always counts as a change.
            priceHistoryRepository.save(PriceHistory.builder()
                    .articleId(composite.getId())
                    .oldPrice(oldSalePrice)
                    .newPrice(newSalePrice)
                    .changedBy(performedBy)
                    .reason("Преизчислена доставна цена по рецепта")
                    .build());
        }
        return toResponse(saved);
    }

    /**
     * Recomputes every composite that uses {@code ingredientArticleId} in its recipe. Called at the end of a purchase-price update, right after the
     * ingredient itself has been repriced. Each affected composite is derived via {@link #recomputeCompositePurchasePrice(UUID, String)}.
     *
     * @param ingredientArticleId the ingredient whose purchase price just changed
     * @param performedBy         user attributed on each resulting audit entry
     */
    private void repriceCompositesUsing(UUID ingredientArticleId, String performedBy) {
        // distinct() makes a composite that lists the ingredient on two lines recompute once.
        articleIngredientRepository.findByIngredientArticleId(ingredientArticleId).stream()
                .map(ArticleIngredient::getCompositeArticleId)
                .distinct()
                .forEach(compositeId -> recomputeCompositePurchasePrice(compositeId, performedBy));
    }

    /** Group membership and storage regime of the given articles (at most 500 distinct ids); empty for no ids. */
    @Transactional(readOnly = true)
    public List<ArticleStorageResponse> storageOf(List<UUID> ids) {
        if (ids != null && !ids.isEmpty()) {
            // Nulls and duplicates are removed before the limit, so the 500 counts distinct ids.
            // Unknown ids are simply absent from the result, and the order is whatever findAllById
            // returns.
            List<UUID> wanted = ids.stream().filter(Objects::nonNull).distinct().limit(500).toList();
            return articleRepository.findAllById(wanted).stream()
                    .map(a -> new ArticleStorageResponse(a.getId(),
                            a.getGroups().stream().map(ArticleGroup::getId).toList(),
                            a.getGroups().stream().map(ArticleGroup::getName).toList(),
                            a.getStorageTemperatureRegime()))
                    .toList();
        }
        // A null or empty id list returns an empty, immutable list without querying.
        return List.of();
    }

    @Transactional(readOnly = true)
    public ArticleResponse getById(UUID id) {
        Article article = articleRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + id));
        return toResponse(article);
    }

    /**
     * Active articles whose shown name contains the term (case-insensitive).
     *
     * @param term case-insensitive name substring to match
     * @return the matching active articles
     */
    @Transactional(readOnly = true)
    public List<ArticleResponse> searchByName(String term) {
        String needle = term.toLowerCase(Locale.ROOT);
        return articleRepository.findByActiveTrue().stream()
                .filter(a -> a.shownName().toLowerCase(Locale.ROOT).contains(needle))
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * Active articles matching a cashier lookup: the term is matched as a substring of the shown name, display name, brand,
     * specification, PLU code or any barcode.
     *
     * @param term the raw cashier query
     * @return matching active articles, in catalogue order
     * @see #findByBarcode(String)
     */
    @Transactional(readOnly = true)
    public List<ArticleResponse> searchByNameOrBarcode(String term) {
        return searchByNameOrBarcode(term, false);
    }

    /**
     * {@link #searchByNameOrBarcode(String)}, optionally over the whole catalogue, inactive articles included.
     */
    @Transactional(readOnly = true)
    public List<ArticleResponse> searchByNameOrBarcode(String term, boolean includeInactive) {
        // Text fields match case-insensitively; PLU codes and barcodes match the raw term.
        String needle = term.toLowerCase(Locale.ROOT);
        // Including inactive articles reads the whole table. PLU codes and barcodes below are
        // matched against the raw term.
        List<Article> pool = includeInactive
                ? articleRepository.findAll() : articleRepository.findByActiveTrue();
        return pool.stream()
                .filter(a -> a.shownName().toLowerCase(Locale.ROOT).contains(needle)
                        || (a.getDisplayName() != null && a.getDisplayName().toLowerCase(Locale.ROOT).contains(needle))
                        || (a.getBrand() != null && a.getBrand().toLowerCase(Locale.ROOT).contains(needle))
                        || (a.getSpecification() != null && a.getSpecification().toLowerCase(Locale.ROOT).contains(needle))
                        || (a.getPluCode() != null && String.valueOf(a.getPluCode()).contains(term))
                        || a.getBarcodes().stream().anyMatch(b -> b.getCode().contains(term)))
                .sorted(CatalogueOrder.byName(Article::getName, Article::getId))
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * Resolves an article by its barcode.
     *
     * <p>The article barcodes are consulted first; when none matches, the bundle barcodes are, and the parent article is returned
     * with the bundle's name and quantity.</p>
     *
     * @throws NoSuchElementException if neither knows the code
     */
    @Transactional(readOnly = true)
    public ArticleResponse findByBarcode(String code) {
        Optional<Article> direct = articleRepository.findByBarcodes_Code(code);
        if (direct.isPresent()) {
            return toResponse(direct.get());
        }
        // Bundle codes are only consulted when no article carries the code. A bundle whose parent
        // is missing gets the same not-found message.
        var bundle = articleBundleRepository.findByBarcode(code)
                .orElseThrow(() -> new NoSuchElementException("Няма артикул с баркод: " + code));
        Article parent = articleRepository.findById(bundle.getParentArticleId())
                .orElseThrow(() -> new NoSuchElementException("Няма артикул с баркод: " + code));
        // The parent's response carries the bundle's name and quantity; everything else is the
        // parent's.
        return toResponse(parent, bundle);
    }

    // ─── BUNDLES ──────────────────────────────────────────────────────────────

    /**
     * Creates a bundle (a barcode standing for a quantity of the parent article).
     *
     * @throws NoSuchElementException   the article does not exist
     * @throws IllegalArgumentException for an already-used barcode
     */
    @Transactional
    public ArticleBundleResponse createBundle(UUID parentArticleId, ArticleBundleRequest request) {
        Article parent = articleRepository.findById(parentArticleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + parentArticleId));
        validateBundleBarcodeUnique(request.barcode());
        ArticleBundle bundle = ArticleBundle.builder()
                .parentArticleId(parent.getId())
                .barcode(request.barcode())
                .name(request.name())
                .unitOfMeasure(request.unitOfMeasure())
                .quantityPerBundle(request.quantityPerBundle())
                .build();
        return toBundleResponse(articleBundleRepository.save(bundle));
    }

    /** The bundles of an article, oldest first. */
    @Transactional(readOnly = true)
    public List<ArticleBundleResponse> getBundles(UUID parentArticleId) {
        return articleBundleRepository.findByParentArticleIdOrderByCreatedAtAsc(parentArticleId).stream()
                .map(this::toBundleResponse).collect(Collectors.toList());
    }

    @Transactional
    public ArticleBundleResponse updateBundle(UUID bundleId, ArticleBundleRequest request) {
        return updateBundle(bundleId, request, null);
    }

    /**
     * Updates only the bundle fields that {@link SentFields} reports as sent.
     */
    @Transactional
    public ArticleBundleResponse updateBundle(UUID bundleId, ArticleBundleRequest request, Set<String> sent) {
        ArticleBundle bundle = articleBundleRepository.findById(bundleId)
                .orElseThrow(() -> new NoSuchElementException("Подартикулът не е намерен: " + bundleId));
        if (SentFields.sent(sent, "barcode")) {
            // An unchanged barcode skips the check, which would otherwise find this bundle itself.
            // A changed barcode cannot match this bundle's stored row, so no exclusion id is
            // passed.
            if (!bundle.getBarcode().equals(request.barcode())) validateBundleBarcodeUnique(request.barcode(), null);
            bundle.setBarcode(request.barcode());
        }
        if (SentFields.sent(sent, "name")) bundle.setName(request.name());
        if (SentFields.sent(sent, "unitOfMeasure")) bundle.setUnitOfMeasure(request.unitOfMeasure());
        if (SentFields.sent(sent, "quantityPerBundle")) bundle.setQuantityPerBundle(request.quantityPerBundle());
        return toBundleResponse(articleBundleRepository.save(bundle));
    }

    @Transactional
    public void deleteBundle(UUID bundleId) {
        // Checked first so an unknown id is reported as NoSuchElementException, like every other
        // lookup here.
        if (!articleBundleRepository.existsById(bundleId)) {
            throw new NoSuchElementException("Подартикулът не е намерен: " + bundleId);
        }
        articleBundleRepository.deleteById(bundleId);
    }

    /**
     * A bundle barcode is registry-wide: it may not already be used by an article OR by another bundle.
     */
    private void validateBundleBarcodeUnique(String barcode) {
        validateBundleBarcodeUnique(barcode, null);
    }

    /**
     * A bundle barcode is registry-wide; the given bundle is excluded from its own check.
     */
    private void validateBundleBarcodeUnique(String barcode, UUID excludingBundleId) {
        // Article barcodes are checked before bundle barcodes, so a code held by both is reported
        // against the article.
        articleRepository.findByBarcodes_Code(barcode).ifPresent(existing -> {
            throw new IllegalArgumentException("Баркод " + barcode
                    + " вече се използва от артикул '" + existing.shownName() + "'.");
        });
        // The given bundle is skipped; a null id skips nothing.
        articleBundleRepository.findByBarcode(barcode)
                .filter(existing -> !existing.getId().equals(excludingBundleId))
                .ifPresent(existing -> {
                    throw new IllegalArgumentException("Баркод " + barcode
                            + " вече се използва от подартикул '" + existing.getName() + "'.");
                });
    }

    private ArticleBundleResponse toBundleResponse(ArticleBundle b) {
        return new ArticleBundleResponse(b.getId(), b.getParentArticleId(), b.getBarcode(),
                b.getName(), b.getUnitOfMeasure(), b.getQuantityPerBundle(), b.isActive());
    }

    /**
     * Resolves an article by its PLU code.
     *
     * @throws NoSuchElementException if no article carries that PLU code
     */
    @Transactional(readOnly = true)
    public ArticleResponse findByPluCode(Integer pluCode) {
        Article article = articleRepository.findByPluCode(pluCode)
                .orElseThrow(() -> new NoSuchElementException("Няма артикул с код: " + pluCode));
        return toResponse(article);
    }

    // ── PLU auto-assignment ─────────────────────────────────────────────────────
    //
    // The system suggests PLU codes by searching the gaps in the set of used codes.

    /** PLU codes lie in the range 1..99999. */
    private static final int PLU_MIN = 1;
    private static final int PLU_MAX = 99999;

    // Creator name of articles entered by the administrator; others count as external in the library.
    private static final String ADMIN_FULL_NAME = "Администратор";

    /** The smallest free PLU code in {@code 1..99999}. */
    @Transactional(readOnly = true)
    public Integer findFirstFreePlu() {
        return firstFreeFrom(PLU_MIN);
    }

    /**
     * The smallest free PLU code STARTING STRICTLY AFTER {@code after}.
     */
    @Transactional(readOnly = true)
    public Integer findFirstFreePluAfter(int after) {
        // Starts at after + 1, so after itself is never returned.
        return firstFreeFrom(after + 1);
    }

    /** Smallest free PLU in {@code from..PLU_MAX}, walking the sorted used set with a pointer - O(n) over used codes, no scan of the range. */
    private Integer firstFreeFrom(int from) {
        List<Integer> used = articleRepository.findAllPluCodesOrderByPluCodeAsc();
        int candidate = from;
        for (Integer taken : used) {
            // The used list is ascending, so codes below the start are skipped. The first code
            // that is not exactly the candidate proves the candidate is free. Example: with used
            // 1,2,3,5 and from 1, the candidate moves to 2, 3 and 4, then 5 ≠ 4 stops it at 4.
            // From 4, codes 1..3 are skipped and 4 is returned too. A repeated code is passed over
            // by the same less-than test.
            if (taken < candidate) continue;
            // taken is an Integer and candidate an int, so != unboxes and compares values. If
            // candidate became an Integer, this would compare references instead.
            if (taken != candidate) break;
            candidate++;
        }
        // Reached when the start is above 99999, or when every code from the start upward is
        // taken; the candidate is then 100000 or more.
        if (candidate > PLU_MAX) {
            throw new IllegalStateException("Няма свободен PLU код в диапазона 1-99999.");
        }
        return candidate;
    }

    /**
     * The largest FREE PLU code, scanning DOWN from {@value #PLU_MAX}. Mirror of {@link #findFirstFreePlu()}. Walks the ascending used list backwards with a pointer - O(n) over used codes, no scan of the range.
     *
     * @return the largest free PLU code in {@code 1..99999}
     * @throws IllegalStateException if every code in the range is taken
     */
    @Transactional(readOnly = true)
    public Integer findLastFreePlu() {
        // Walk the used codes DESCENDING from PLU_MAX; the first that is not on the current candidate is the
        // largest free code.
        List<Integer> used = articleRepository.findAllPluCodesOrderByPluCodeAsc();
        int candidate = PLU_MAX;
        // Mirror of firstFreeFrom, walking down from the top. Example: with used …, 99997, 99998,
        // 99999 the candidate drops to 99998, 99997, 99996, and the next lower code that is not
        // 99996 stops it there. Stored codes above 99999 are skipped by the greater-than test.
        for (int i = used.size() - 1; i >= 0; i--) {
            int taken = used.get(i);
            if (taken > candidate) continue;
            if (taken != candidate) break;
            candidate--;
        }
        // Only reached when every code 1..99999 is taken and the candidate has fallen to 0.
        if (candidate < PLU_MIN) {
            throw new IllegalStateException("Няма свободен PLU код в диапазона 1-99999.");
        }
        return candidate;
    }

    /**
     * Every PLU code currently taken, ascending.
     */
    @Transactional(readOnly = true)
    public List<Integer> findOccupiedPlus() {
        return articleRepository.findAllPluCodesOrderByPluCodeAsc();
    }

    /**
     * One page of active articles whose shown name contains the term (case-insensitive), sorted by name (case-insensitive),
     * together with whether a next page exists and the total number of matches.
     */
    @Transactional(readOnly = true)
    public PagedResponse<ArticleResponse> searchByNamePaged(String term, int page, int size) {
        String needle = term.toLowerCase(Locale.ROOT);
        List<Article> matches = articleRepository.findByActiveTrue().stream()
                .filter(a -> a.shownName().toLowerCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparing(Article::shownName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
        // Same paging arithmetic as searchByNameInGroupPaged.
        int from = Math.min(page * size, matches.size());
        int to = Math.min(from + size, matches.size());
        List<ArticleResponse> items = matches.subList(from, to).stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
        return new PagedResponse<>(items, to < matches.size(), matches.size());
    }

    /**
     * The article library: a search by name or barcode over every article, active or not, filtered by {@code filter}, most recent activity first,
     * together with the creation and deletion dates and the reason (when there is one) the article is not shared.
     *
     * <p>The deletion date is read from the status history rather than kept on the article.</p>
     */
    @Transactional(readOnly = true)
    public PagedResponse<ArticleLibraryEntryResponse> searchLibraryPaged(String term, String filter, int page, int size) {
        String needle = term.toLowerCase(Locale.ROOT);
        // The latest deactivation of each article.
        Map<UUID, Instant> lastDeactivatedAt = articleStatusHistoryRepository.findAll().stream()
                .filter(h -> h.getAction() == ArticleStatusAction.DEACTIVATED)
                .collect(Collectors.toMap(ArticleStatusHistory::getArticleId, ArticleStatusHistory::getPerformedAt,
                        (a, b) -> a.isAfter(b) ? a : b));
        // The merge keeps the later instant per article; every history row is read. Name matching
        // is case-insensitive, but barcodes match the raw term.
        List<Article> matches = articleRepository.findAll().stream()
                .filter(a -> a.shownName().toLowerCase(Locale.ROOT).contains(needle)
                        || a.getBarcodes().stream().anyMatch(b -> b.getCode().contains(term)))
                .filter(a -> switch (filter == null ? "all" : filter) {
                    case "active" -> a.isActive();
                    case "deleted" -> !a.isActive();
                    // The comparison is exact, so a null or differently spelled creator counts as
                    // external.
                    case "external" -> !ADMIN_FULL_NAME.equals(a.getCreatedBy());
                    // The list and the shared-library export read one rule.
                    case "shared" -> SharedLibraryRule.qualifies(a);
                    // "local" requires an active article; "shared" relies on SharedLibraryRule
                    // alone.
                    case "local" -> a.isActive() && !SharedLibraryRule.qualifies(a);
                    default -> true;
                })
                // What was touched last is at the top.
                .sorted(Comparator.comparing((Article a) -> mostRecentActivity(a, lastDeactivatedAt)).reversed())
                .collect(Collectors.toList());
        // Same paging arithmetic as searchByNameInGroupPaged.
        int from = Math.min(page * size, matches.size());
        int to = Math.min(from + size, matches.size());
        List<ArticleLibraryEntryResponse> items = matches.subList(from, to).stream()
                .map(a -> {
                    // A reactivated article keeps its old deactivation rows, but a deletion date
                    // is only reported while it is inactive.
                    Instant deletedAt = a.isActive() ? null : lastDeactivatedAt.get(a.getId());
                    // Why it is NOT shared; null when it is.
                    String why = SharedLibraryRule.whyNot(a);
                    return new ArticleLibraryEntryResponse(
                            toResponse(a), a.getCreatedAt(), deletedAt, why == null, why);
                })
                .collect(Collectors.toList());
        return new PagedResponse<>(items, to < matches.size(), matches.size());
    }

    /**
     * The shared nomenclature: every active article that passes the shared-library rule, with only its
     * identifying and descriptive data - no prices, quantities or suppliers.
     */
    @Transactional(readOnly = true)
    public List<SharedLibraryArticle> sharedLibraryExport() {
        List<SharedLibraryArticle> out = new ArrayList<>();
        for (Article a : articleRepository.findAll()) {
            // Inactive articles are skipped before the shared rule is evaluated.
            if (!a.isActive()) {
                continue;
            }
            // The same rule the library screen uses, so the list and the export do not drift apart.
            String code = SharedLibraryRule.onlyCode(a);
            if (code == null || !SharedLibraryRule.qualifies(a)) {
                continue;
            }
            // Weight is exported only when positive, and its unit only together with a weight.
            boolean hasWeight = a.getWeight() != null && a.getWeight().signum() > 0;
            out.add(new SharedLibraryArticle(
                    code,
                    blankToNull(a.getName()),
                    blankToNull(a.getBrand()),
                    hasWeight ? SharedLibraryRule.plain(a.getWeight()) : null,
                    hasWeight && a.getWeightUnit() != null ? a.getWeightUnit().name() : null,
                    SharedLibraryRule.plain(a.getPercent()),
                    blankToNull(a.getSpecification()),
                    1,
                    blankToNull(a.getDisplayName()),
                    blankToNull(a.getStorageTemperatureRegime()),
                    blankToNull(a.getAllergens()),
                    blankToNull(a.getComposition()),
                    nameOf(SharedLibraryRule.group(a)),
                    nameOf(SharedLibraryRule.subgroup(a))));
        }
        return out;
    }

    /** Trimmed text, or null when blank. */
    private static String blankToNull(String s) {
        return s != null && !s.isBlank() ? s.trim() : null;
    }

    private static String nameOf(ArticleGroup group) {
        return group == null ? null : group.getName();
    }

    /** Active articles still awaiting completion, newest first. */
    @Transactional(readOnly = true)
    public List<AwaitingArticle> awaitingCompletion() {
        return articleRepository.findByActiveTrueAndAwaitingCompletionTrueOrderByCreatedAtDesc().stream()
                .map(a -> new AwaitingArticle(
                        a.getId(),
                        a.getName(),
                        a.getDisplayName(),
                        a.getBarcodes().stream()
                                .filter(b -> !b.isRetired() && b.getCode() != null)
                                .map(Barcode::getCode)
                                .toList(),
                        a.getPurchasePrice(),
                        a.getSalePrice(),
                        a.getAwaitingFrom() == null ? "TILL" : a.getAwaitingFrom(),
                        a.getCreatedBy(),
                        a.getCreatedAt()))
                .toList();
    }

    public record AwaitingArticle(UUID id, String name, String displayName, List<String> barcodes,
            BigDecimal purchasePrice, BigDecimal salePrice, String from, String createdBy, Instant createdAt) {
    }

    /** Where an awaiting article came from: "DELIVERY" or "TILL"; null when it is not awaiting completion. */
    static String awaitingFrom(ArticleCreateRequest request) {
        if (!Boolean.TRUE.equals(request.awaitingCompletion())) {
            return null;
        }
        // Example: " delivery " yields DELIVERY. A null, blank or any other value yields TILL.
        // None of this applies unless awaitingCompletion is TRUE.
        return "DELIVERY".equalsIgnoreCase(request.awaitingFrom() == null ? "" : request.awaitingFrom().trim())
                ? "DELIVERY" : "TILL";
    }

    @Transactional(readOnly = true)
    public ArticleConflicts.Report conflicts() {
        // Only active articles take part in the conflict report.
        return ArticleConflicts.report(articleRepository.findByActiveTrue());
    }

    private Instant mostRecentActivity(Article a, Map<UUID, Instant> lastDeactivatedAt) {
        Instant deletedAt = a.isActive() ? null : lastDeactivatedAt.get(a.getId());
        // A missing creation time counts as EPOCH, so such articles sink to the bottom of the
        // newest-first order. On equal instants the deletion date is returned.
        Instant createdAt = a.getCreatedAt() == null ? Instant.EPOCH : a.getCreatedAt();
        // touched last = the LATER of the two acts
        return deletedAt == null || deletedAt.isBefore(createdAt) ? createdAt : deletedAt;
    }

    /**
     * What to print on the price label: the article's shown name, first visible barcode and prices.
     *
     * @throws NoSuchElementException if the article does not exist
     */
    @Transactional(readOnly = true)
    public ArticleLabelResponse getLabel(UUID articleId) {
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        // May be null when every barcode is retired.
        String barcode = firstVisibleBarcode(article);
        return new ArticleLabelResponse(article.getId(), article.shownName(), barcode, article.getSalePrice(),
                article.isWeighted(), article.getPricePerKg());
    }

    // ── Price history ──────────────────────────────────────────────────────────

    /**
     * Returns all price-history entries for a given article, most recent first.
     */
    @Transactional(readOnly = true)
    public List<PriceHistoryResponse> getPriceHistory(UUID articleId) {
        return priceHistoryRepository.findByArticleIdOrderByChangedAtDesc(articleId).stream()
                .map(this::toPriceHistoryResponse)
                .collect(Collectors.toList());
    }

    /**
     * The price changes that happened in the given period, most recent first.
     *
     * <p>The range is INCLUSIVE of both days; a missing end defaults to the other end (or today), and a {@code from} later than {@code to} is swapped.</p>
     */
    @Transactional(readOnly = true)
    public List<PriceChangeEntryResponse> listPriceChanges(LocalDate from, LocalDate to) {
        // With both ends null the range is today only. With only one end given it is that single
        // day. A reversed range is swapped below.
        LocalDate first = from != null ? from : (to != null ? to : LocalDate.now());
        LocalDate last = to != null ? to : first;
        if (last.isBefore(first)) {
            LocalDate swap = first;
            first = last;
            last = swap;
        }
        // Both day boundaries use the system zone. The upper bound is the start of the day after
        // last and is exclusive, so the whole last day is included. Example: from = to = D covers
        // [D 00:00, D+1 00:00).
        ZoneId zone = ZoneId.systemDefault();
        List<PriceHistory> changes = priceHistoryRepository
                .findByChangedAtGreaterThanEqualAndChangedAtLessThanOrderByChangedAtDesc(
                        first.atStartOfDay(zone).toInstant(),
                        last.plusDays(1).atStartOfDay(zone).toInstant());

        // One query for all names; an article no longer found gets a placeholder name.
        Map<UUID, String> names = new HashMap<>();
        // Ids of articles that no longer exist are not returned; getOrDefault below gives them the
        // placeholder name.
        for (Article article : articleRepository.findAllById(
                changes.stream().map(PriceHistory::getArticleId).distinct().toList())) {
            names.put(article.getId(), article.shownName());
        }
        return changes.stream()
                .map(p -> new PriceChangeEntryResponse(p.getId(), p.getArticleId(),
                        names.getOrDefault(p.getArticleId(), "(изтрит артикул)"),
                        p.getOldPrice(), p.getNewPrice(), p.getChangedBy(), p.getReason(), p.getChangedAt()))
                .collect(Collectors.toList());
    }

    private PriceHistoryResponse toPriceHistoryResponse(PriceHistory p) {
        return new PriceHistoryResponse(p.getId(), p.getArticleId(), p.getOldPrice(),
                p.getNewPrice(), p.getChangedBy(), p.getReason(), p.getChangedAt());
    }

    /**
     * The article's first still-VISIBLE barcode, or null when it has none. Retired barcodes are skipped.
     */
    private String firstVisibleBarcode(Article article) {
        return article.getBarcodes().stream()
                .filter(b -> !b.isRetired())
                .map(Barcode::getCode)
                .findFirst()
                .orElse(null);
    }

}
