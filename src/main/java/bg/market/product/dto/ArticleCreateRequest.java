/*
 * Carries the data for creating an article, with Jakarta Bean Validation constraints on its
 * components. The canonical constructor takes all 33 components. Four shorter constructors serve
 * callers that pass fewer arguments and fill the omitted components with null; the shortest
 * reaches the canonical constructor through the 28-argument one. Except for purchasePrice, which
 * is @NotNull, every constraint here lets null through, so an omitted optional value never causes
 * a validation error.
 */
package bg.market.product.dto;

import bg.market.product.domain.UnitOfMeasure;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

// Заявка за създаване на артикул с опционален списък баркодове.
public record ArticleCreateRequest(
        @Size(max = 255)
        String     name,
        UUID       taxGroupId,
        String     taxGroupName,
        List<UUID> groupIds,
        List<String> groupNames,
        @Positive
        Integer    pluCode,
        @NotNull
        @Positive
        BigDecimal purchasePrice,
        @PositiveOrZero
        BigDecimal markupPercent,
        boolean    weighted,
        @Positive
        BigDecimal pricePerKg,
        @Size(max = 255)
        String     manufacturerName,
        @Size(max = 100)
        String     countryOfOrigin,
        List<@Size(max = 32, message = "Баркодът не може да е по-дълъг от 32 символа") String> barcodes,
        String     createdBy,
        UnitOfMeasure unitOfMeasure,
        String     description,
        @Size(max = 255)
        String     displayName,
        @Size(max = 255)
        String     brand,
        String     specification,
        BigDecimal percent,
        @Positive
        BigDecimal weight,
        @Positive
        Integer    shelfLifeDays,
        @Positive
        BigDecimal decompositionCoefficient,
        UnitOfMeasure weightUnit,
        @Size(max = 50)
        String     batchNumber,
        LocalDate  expiryDate,
        @Size(max = 30)
        String     storageTemperatureRegime,
        @Size(max = 30)
        String     scaleBarcodeFormat,
        @Size(max = 200)
        String     allergens,
        String     composition,
        Boolean    awaitingCompletion,
        @Positive
        BigDecimal salePrice,
        @Size(max = 16)
        String     awaitingFrom
) {
    // Без awaitingFrom.
    public ArticleCreateRequest(String name, UUID taxGroupId, String taxGroupName,
                                List<UUID> groupIds, List<String> groupNames,
                                Integer pluCode, BigDecimal purchasePrice,
                                BigDecimal markupPercent, boolean weighted,
                                BigDecimal pricePerKg, String manufacturerName,
                                String countryOfOrigin, List<String> barcodes,
                                String createdBy, UnitOfMeasure unitOfMeasure,
                                String description,
                                String displayName, String brand, String specification,
                                BigDecimal percent, BigDecimal weight, Integer shelfLifeDays,
                                BigDecimal decompositionCoefficient,
                                UnitOfMeasure weightUnit,
                                String batchNumber, LocalDate expiryDate,
                                String storageTemperatureRegime, String scaleBarcodeFormat,
                                String allergens, String composition,
                                Boolean awaitingCompletion, BigDecimal salePrice) {
        // Same order as the canonical constructor minus the final awaitingFrom, which is passed as
        // null; since awaitingFrom only has a @Size limit, the null passes validation.
        this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode,
                purchasePrice, markupPercent, weighted, pricePerKg,
                manufacturerName, countryOfOrigin, barcodes, createdBy,
                unitOfMeasure, description, displayName, brand, specification,
                percent, weight, shelfLifeDays, decompositionCoefficient,
                weightUnit, batchNumber, expiryDate,
                storageTemperatureRegime, scaleBarcodeFormat,
                allergens, composition, awaitingCompletion, salePrice, null);
    }

    // Без awaitingCompletion, salePrice и awaitingFrom.
    public ArticleCreateRequest(String name, UUID taxGroupId, String taxGroupName,
                                List<UUID> groupIds, List<String> groupNames,
                                Integer pluCode, BigDecimal purchasePrice,
                                BigDecimal markupPercent, boolean weighted,
                                BigDecimal pricePerKg, String manufacturerName,
                                String countryOfOrigin, List<String> barcodes,
                                String createdBy, UnitOfMeasure unitOfMeasure,
                                String description,
                                String displayName, String brand, String specification,
                                BigDecimal percent, BigDecimal weight, Integer shelfLifeDays,
                                BigDecimal decompositionCoefficient,
                                UnitOfMeasure weightUnit,
                                String batchNumber, LocalDate expiryDate,
                                String storageTemperatureRegime, String scaleBarcodeFormat,
                                String allergens, String composition) {
        // Stops after composition and passes null for awaitingCompletion, salePrice and
        // awaitingFrom; awaitingCompletion is a boxed Boolean, so it is null here rather than
        // false.
        this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode,
                purchasePrice, markupPercent, weighted, pricePerKg,
                manufacturerName, countryOfOrigin, barcodes, createdBy,
                unitOfMeasure, description, displayName, brand, specification,
                percent, weight, shelfLifeDays, decompositionCoefficient,
                weightUnit, batchNumber, expiryDate,
                storageTemperatureRegime, scaleBarcodeFormat,
                allergens, composition, null, null, null);
    }

    // Без allergens, composition, awaitingCompletion, salePrice и awaitingFrom.
    public ArticleCreateRequest(String name, UUID taxGroupId, String taxGroupName,
                                List<UUID> groupIds, List<String> groupNames,
                                Integer pluCode, BigDecimal purchasePrice,
                                BigDecimal markupPercent, boolean weighted,
                                BigDecimal pricePerKg, String manufacturerName,
                                String countryOfOrigin, List<String> barcodes,
                                String createdBy, UnitOfMeasure unitOfMeasure,
                                String description,
                                String displayName, String brand, String specification,
                                BigDecimal percent, BigDecimal weight, Integer shelfLifeDays,
                                BigDecimal decompositionCoefficient,
                                UnitOfMeasure weightUnit,
                                String batchNumber, LocalDate expiryDate,
                                String storageTemperatureRegime, String scaleBarcodeFormat) {
        // Stops after scaleBarcodeFormat and passes null for the five components from allergens
        // through awaitingFrom; the 27-argument constructor below delegates here, so a change to
        // this call affects both.
        this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode,
                purchasePrice, markupPercent, weighted, pricePerKg,
                manufacturerName, countryOfOrigin, barcodes, createdBy,
                unitOfMeasure, description, displayName, brand, specification,
                percent, weight, shelfLifeDays, decompositionCoefficient,
                weightUnit, batchNumber, expiryDate,
                storageTemperatureRegime, scaleBarcodeFormat,
                null, null, null, null, null);
    }

    // Без percent и полетата след scaleBarcodeFormat.
    public ArticleCreateRequest(String name, UUID taxGroupId, String taxGroupName,
                                List<UUID> groupIds, List<String> groupNames,
                                Integer pluCode, BigDecimal purchasePrice,
                                BigDecimal markupPercent, boolean weighted,
                                BigDecimal pricePerKg, String manufacturerName,
                                String countryOfOrigin, List<String> barcodes,
                                String createdBy, UnitOfMeasure unitOfMeasure,
                                String description,
                                String displayName, String brand, String specification,
                                BigDecimal weight, Integer shelfLifeDays,
                                BigDecimal decompositionCoefficient,
                                UnitOfMeasure weightUnit,
                                String batchNumber, LocalDate expiryDate,
                                String storageTemperatureRegime, String scaleBarcodeFormat) {
        // Skips percent between specification and weight, so every argument from weight onward
        // sits one position earlier than in the 28-argument form. This call puts null back in the
        // percent slot, and the 28-argument constructor then nulls the last five components,
        // giving six nulls in total.
        this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode,
                purchasePrice, markupPercent, weighted, pricePerKg,
                manufacturerName, countryOfOrigin, barcodes, createdBy,
                unitOfMeasure, description, displayName, brand, specification,
                null, weight, shelfLifeDays, decompositionCoefficient,
                weightUnit, batchNumber, expiryDate,
                storageTemperatureRegime, scaleBarcodeFormat);
    }

    // An explicitly declared accessor does not receive its component's annotations, so each
    // constraint is written again on the accessor. When a component's constraint changes, the
    // matching accessor here must change too. The barcode list has no override: its 32-character
    // limit sits on the element type and is checked for each barcode.
    @Size(max = 255)
    @Override public String name() { return name; }

    // Null passes, but zero or negative PLU codes fail: 0 is rejected and 1 is accepted.
    @Positive
    @Override public Integer pluCode() { return pluCode; }

    // The only component that rejects null: a request without a purchase price fails validation,
    // and 0 or -1.50 fail @Positive.
    @NotNull
    @Positive
    @Override public BigDecimal purchasePrice() { return purchasePrice; }

    // Zero is allowed, so 0 means no markup, while -5 is rejected.
    @PositiveOrZero
    @Override public BigDecimal markupPercent() { return markupPercent; }

    // Optional, but when present it must be above zero, so 0.00 fails.
    @Positive
    @Override public BigDecimal pricePerKg() { return pricePerKg; }

    // Limited to 255 characters, while countryOfOrigin below allows at most 100; longer strings
    // fail validation.
    @Size(max = 255)
    @Override public String manufacturerName() { return manufacturerName; }

    @Size(max = 100)
    @Override public String countryOfOrigin() { return countryOfOrigin; }

    @Size(max = 255)
    @Override public String displayName() { return displayName; }

    @Size(max = 255)
    @Override public String brand() { return brand; }

    // weight, shelfLifeDays and decompositionCoefficient follow the same rule: either null or
    // strictly above zero.
    @Positive
    @Override public BigDecimal weight() { return weight; }

    @Positive
    @Override public Integer shelfLifeDays() { return shelfLifeDays; }

    @Positive
    @Override public BigDecimal decompositionCoefficient() { return decompositionCoefficient; }

    // At most 50 characters; storageTemperatureRegime and scaleBarcodeFormat below are capped at
    // 30.
    @Size(max = 50)
    @Override public String batchNumber() { return batchNumber; }

    @Size(max = 30)
    @Override public String storageTemperatureRegime() { return storageTemperatureRegime; }

    @Size(max = 30)
    @Override public String scaleBarcodeFormat() { return scaleBarcodeFormat; }

    // Capped at 200 characters, whereas composition carries no length constraint.
    @Size(max = 200)
    @Override public String allergens() { return allergens; }

    // Optional, but if given it must be above zero: 0.01 passes and 0 fails.
    @Positive
    @Override public BigDecimal salePrice() { return salePrice; }

    // Up to 16 characters, so a 17-character value fails; every shorter constructor leaves it
    // null.
    @Size(max = 16)
    @Override public String awaitingFrom() { return awaitingFrom; }
}
