/*
 * Holds the fields a caller may send to change an article, with Bean Validation limits (string
 * lengths, positive numbers) declared on the canonical record components. The shorter constructors
 * let callers that know fewer fields still build the record: each fills the fields it lacks with
 * null and hands off to the next longer form, so every path ends in the canonical constructor. The
 * annotations sit only on the canonical components, so they take effect when a validator checks a
 * built instance, not when a constructor runs. The primitive weighted can never be null, while the
 * boxed keepAwaiting can be absent.
 */
package bg.market.product.dto;

import bg.market.product.domain.UnitOfMeasure;

import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** Данни за промяна на артикул. */
public record ArticleUpdateRequest(
    @Size(max = 255) String name,
    UUID taxGroupId,
    String taxGroupName,
    List<UUID> groupIds,
    List<String> groupNames,
    @Positive Integer pluCode,
    boolean weighted,
    @Positive BigDecimal pricePerKg,
    @Size(max = 255) String manufacturerName,
    @Size(max = 100) String countryOfOrigin,
    UnitOfMeasure unitOfMeasure,
    String description,
    @Size(max = 255) String displayName,
    @Size(max = 255) String brand,
    String specification,
    BigDecimal percent,
    @Positive BigDecimal weight,
    @Positive Integer shelfLifeDays,
    @Positive BigDecimal decompositionCoefficient,
    UnitOfMeasure weightUnit,
    @Size(max = 50) String batchNumber,
    LocalDate expiryDate,
    @Size(max = 30) String storageTemperatureRegime,
    @Size(max = 30) String scaleBarcodeFormat,
    @Size(max = 200) String allergens,
    String composition,
    Boolean keepAwaiting,
    Instant version) {

  /** Без {@code version}. */
  public ArticleUpdateRequest(
      String name,
      UUID taxGroupId,
      String taxGroupName,
      List<UUID> groupIds,
      List<String> groupNames,
      Integer pluCode,
      boolean weighted,
      BigDecimal pricePerKg,
      String manufacturerName,
      String countryOfOrigin,
      UnitOfMeasure unitOfMeasure,
      String description,
      String displayName,
      String brand,
      String specification,
      BigDecimal percent,
      BigDecimal weight,
      Integer shelfLifeDays,
      BigDecimal decompositionCoefficient,
      UnitOfMeasure weightUnit,
      String batchNumber,
      LocalDate expiryDate,
      String storageTemperatureRegime,
      String scaleBarcodeFormat,
      String allergens,
      String composition,
      Boolean keepAwaiting) {
    // Only version is missing here, so the call passes null in that last position and goes
    // straight to the canonical constructor; an instance built this way always has version ==
    // null.
    this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, weighted, pricePerKg,
        manufacturerName, countryOfOrigin, unitOfMeasure, description, displayName, brand,
        specification, percent, weight, shelfLifeDays, decompositionCoefficient, weightUnit,
        batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat, allergens,
        composition, keepAwaiting, null);
  }

  /** Без {@code keepAwaiting} и {@code version}. */
  public ArticleUpdateRequest(
      String name,
      UUID taxGroupId,
      String taxGroupName,
      List<UUID> groupIds,
      List<String> groupNames,
      Integer pluCode,
      boolean weighted,
      BigDecimal pricePerKg,
      String manufacturerName,
      String countryOfOrigin,
      UnitOfMeasure unitOfMeasure,
      String description,
      String displayName,
      String brand,
      String specification,
      BigDecimal percent,
      BigDecimal weight,
      Integer shelfLifeDays,
      BigDecimal decompositionCoefficient,
      UnitOfMeasure weightUnit,
      String batchNumber,
      LocalDate expiryDate,
      String storageTemperatureRegime,
      String scaleBarcodeFormat,
      String allergens,
      String composition) {
    // The trailing null fills keepAwaiting and, by argument count (27), calls the constructor
    // above, which then adds null for version. An instance built here therefore has keepAwaiting
    // and version both null, and because keepAwaiting is a Boolean, null stays distinct from
    // false.
    this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, weighted, pricePerKg,
        manufacturerName, countryOfOrigin, unitOfMeasure, description, displayName, brand,
        specification, percent, weight, shelfLifeDays, decompositionCoefficient, weightUnit,
        batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat, allergens,
        composition, null);
  }

  /** Без {@code allergens}, {@code composition}, {@code keepAwaiting} и {@code version}. */
  public ArticleUpdateRequest(
      String name,
      UUID taxGroupId,
      String taxGroupName,
      List<UUID> groupIds,
      List<String> groupNames,
      Integer pluCode,
      boolean weighted,
      BigDecimal pricePerKg,
      String manufacturerName,
      String countryOfOrigin,
      UnitOfMeasure unitOfMeasure,
      String description,
      String displayName,
      String brand,
      String specification,
      BigDecimal percent,
      BigDecimal weight,
      Integer shelfLifeDays,
      BigDecimal decompositionCoefficient,
      UnitOfMeasure weightUnit,
      String batchNumber,
      LocalDate expiryDate,
      String storageTemperatureRegime,
      String scaleBarcodeFormat) {
    // The two trailing nulls fill allergens and composition, and with 26 arguments the call
    // resolves to the constructor that takes composition last. That one appends keepAwaiting, and
    // the next appends version, so after three hops allergens, composition, keepAwaiting and
    // version all end up null.
    this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, weighted, pricePerKg,
        manufacturerName, countryOfOrigin, unitOfMeasure, description, displayName, brand,
        specification, percent, weight, shelfLifeDays, decompositionCoefficient, weightUnit,
        batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat,
        null, null);
  }

  /** Без {@code percent} и без по-новите полета; {@code percent} остава {@code null}. */
  public ArticleUpdateRequest(
      String name,
      UUID taxGroupId,
      String taxGroupName,
      List<UUID> groupIds,
      List<String> groupNames,
      Integer pluCode,
      boolean weighted,
      BigDecimal pricePerKg,
      String manufacturerName,
      String countryOfOrigin,
      UnitOfMeasure unitOfMeasure,
      String description,
      String displayName,
      String brand,
      String specification,
      BigDecimal weight,
      Integer shelfLifeDays,
      BigDecimal decompositionCoefficient,
      UnitOfMeasure weightUnit,
      String batchNumber,
      LocalDate expiryDate,
      String storageTemperatureRegime,
      String scaleBarcodeFormat) {
    // Null is inserted at the percent position, between specification and weight, not at the end,
    // so weight, shelfLifeDays and the later values keep their places. The 23 parameters here plus
    // the inserted null give 24 arguments, which selects the constructor without allergens and
    // composition. The chain then runs 23 → 24 → 26 → 27 → 28 arguments and leaves five fields
    // null: percent, allergens, composition, keepAwaiting and version.
    this(name, taxGroupId, taxGroupName, groupIds, groupNames, pluCode, weighted, pricePerKg,
        manufacturerName, countryOfOrigin, unitOfMeasure, description, displayName, brand,
        specification, null, weight, shelfLifeDays, decompositionCoefficient, weightUnit,
        batchNumber, expiryDate, storageTemperatureRegime, scaleBarcodeFormat);
  }
}
