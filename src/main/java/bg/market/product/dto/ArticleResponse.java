package bg.market.product.dto;

import bg.market.product.domain.UnitOfMeasure;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** Данни за артикул. Групите — като имена. */
public record ArticleResponse(
    UUID id, String sku, Integer pluCode, String name, String taxGroupName, BigDecimal vatPercent,
    List<String> groupNames, boolean loyaltyDiscountEligible, BigDecimal activePromotionPercent,
    BigDecimal purchasePrice, BigDecimal markupPercent, BigDecimal salePrice,
    /** {@code true} = продажната цена е зададена ръчно. */
    boolean priceManual,
    boolean weighted, BigDecimal pricePerKg, List<String> barcodes, boolean hasImage, boolean active,
    /** Кой е създал артикула. */
    String createdBy,
    String manufacturerName, String countryOfOrigin, UnitOfMeasure unitOfMeasure,
    String description, String displayName, String brand, String specification,
    BigDecimal percent, BigDecimal weight, Integer shelfLifeDays,
    BigDecimal decompositionCoefficient, UnitOfMeasure weightUnit, String bundleName,
    Integer bundleQuantityMultiplier,
    String batchNumber, LocalDate expiryDate, String storageTemperatureRegime,
    String scaleBarcodeFormat, boolean composite,
    UUID markupGroupId, String markupGroupName, BigDecimal pendingMarkupPercent,
    String markupGroupRule, boolean markupGroupExact,
    String allergens, String composition, boolean awaitingCompletion, String productName,
    String expiryDateType, String expiryDateTypeInEffect, Instant version) {}
