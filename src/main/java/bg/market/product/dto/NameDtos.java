package bg.market.product.dto;

import bg.market.product.domain.UnitOfMeasure;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * DTO-та за имената на артикулите: запомнени имена от документи на доставчици, съкращения,
 * класификация на имена, правила за групи и търсене по баркод.
 */
public final class NameDtos {

  /**
   * Only a holder for the nested records, so no instance is ever created. Several records keep
   * shorter constructors that fill newer components with fixed defaults, noted at each delegating
   * call below.
   */
  private NameDtos() {}

  /** Запомняне на име от документ на доставчик. */
  public record RememberNameRequest(
      @NotBlank @Size(max = 500) String documentName,
      UUID supplierId,
      @Size(max = 255) String supplierName) {}

  /** Запомнено име на доставчик за артикул. */
  public record SupplierNameResponse(
      UUID id,
      UUID articleId,
      String articleName,
      UUID supplierId,
      String supplierName,
      String documentName,
      int timesSeen,
      Instant firstSeenAt,
      Instant lastSeenAt,
      String learnedBy,
      /** Степен на сходство; 1.0 = точно съвпадение. */
      double similarity) {

    /** Без {@code similarity} — приема се 1.0. */
    public SupplierNameResponse(
        UUID id,
        UUID articleId,
        String articleName,
        UUID supplierId,
        String supplierName,
        String documentName,
        int timesSeen,
        Instant firstSeenAt,
        Instant lastSeenAt,
        String learnedBy) {
      // Defaults similarity to 1.0, which the component comment defines as an exact match. A name
      // built without a score is therefore reported as matching exactly, not as 0.0.
      this(id, articleId, articleName, supplierId, supplierName, documentName, timesSeen,
          firstSeenAt, lastSeenAt, learnedBy, 1.0d);
    }
  }

  /** Изнесено изписване на име от доставчик. */
  public record ExportedSpelling(
      UUID supplierId,
      String supplierName,
      String documentName,
      String articleName,
      String barcode) {}

  /** Сходен артикул. */
  public record SimilarArticleResponse(
      UUID id,
      String name,
      Integer pluCode,
      BigDecimal purchasePrice,
      BigDecimal salePrice,
      int sharedWords,
      List<String> words,
      /** Разликите спрямо търсеното име. */
      List<String> differences) {

    /** Без {@code differences} — приема се празен списък. */
    public SimilarArticleResponse(
        UUID id,
        String name,
        Integer pluCode,
        BigDecimal purchasePrice,
        BigDecimal salePrice,
        int sharedWords,
        List<String> words) {
      // differences falls back to List.of(), an empty immutable list, so it is never null through
      // this form. Adding to it throws UnsupportedOperationException.
      this(id, name, pluCode, purchasePrice, salePrice, sharedWords, words, List.of());
    }
  }

  /** Заявка за съкращение. */
  public record AbbreviationRequest(
      @NotBlank @Size(max = 200) String phrase,
      @NotBlank @Size(max = 50) String abbreviation,
      Boolean active,
      @Size(max = 300) String note) {}

  /** Съкращение. */
  public record AbbreviationResponse(
      UUID id,
      String phrase,
      String abbreviation,
      boolean active,
      String note,
      String createdBy,
      Instant updatedAt) {}

  /** Съкратено име и приложените съкращения. */
  public record ShortenedNameResponse(String original, String shortened, List<String> applied) {}

  /** Марка и броят на употребите ѝ. */
  public record BrandResponse(String brand, long uses) {}

  /** Предложена група. */
  public record GroupSuggestion(UUID id, String name, String keyword, boolean exists) {}

  /** Група и подгрупа за артикул. */
  public record GroupPlace(
      UUID groupId, String groupName, UUID subgroupId, String subgroupName, String keyword) {}

  /** Резултатът от разпознаването на име на артикул. */
  public record ClassifiedName(
      String brand,
      String name,
      String size,
      String specification,
      List<GroupSuggestion> groups,
      List<SimilarArticleResponse> similar,
      String storedName,
      /** Приложените правила. */
      List<String> applied,
      String displayName,
      GroupPlace place) {

    /** Без {@code displayName} и {@code place} — показваното име е {@code storedName}. */
    public ClassifiedName(
        String brand,
        String name,
        String size,
        String specification,
        List<GroupSuggestion> groups,
        List<SimilarArticleResponse> similar,
        String storedName,
        List<String> applied) {
      // With no separate display name, storedName is passed twice, once as storedName and once as
      // displayName. For example, storedName "abc" gives displayName "abc". place stays null.
      this(
          brand,
          name,
          size,
          specification,
          groups,
          similar,
          storedName,
          applied,
          storedName,
          null);
    }

    /** Без {@code place}. */
    public ClassifiedName(
        String brand,
        String name,
        String size,
        String specification,
        List<GroupSuggestion> groups,
        List<SimilarArticleResponse> similar,
        String storedName,
        List<String> applied,
        String displayName) {
      // displayName is taken as given, even when null. Only the shorter form above copies
      // storedName into it. place stays null.
      this(
          brand,
          name,
          size,
          specification,
          groups,
          similar,
          storedName,
          applied,
          displayName,
          null);
    }
  }

  /** Правило ключова дума → група. */
  public record GroupKeywordRuleResponse(
      UUID id,
      String keyword,
      String groupName,
      boolean active,
      boolean groupExists,
      String createdBy,
      Instant updatedAt,
      String subgroupName,
      boolean yields) {}

  /** Заявка за правило ключова дума → група. */
  public record GroupKeywordRuleRequest(
      @NotBlank @Size(max = 100) String keyword,
      @NotBlank @Size(max = 255) String groupName,
      Boolean active,
      @Size(max = 255) String subgroupName,
      Boolean yields) {

    /**
     * Three-value form, where subgroupName and yields become null rather than false. Because
     * yields and active are Boolean, "not given" stays distinct from an explicit false.
     */
    public GroupKeywordRuleRequest(String keyword, String groupName, Boolean active) {
      this(keyword, groupName, active, null, null);
    }
  }

  /** Артикул в група от сходни артикули. */
  public record StackArticleResponse(
      UUID id,
      String name,
      Integer pluCode,
      String brand,
      String specification,
      BigDecimal purchasePrice,
      BigDecimal salePrice,
      BigDecimal markupPercent,
      String difference) {}

  /** Резултат от търсене по баркод. */
  public record BarcodeLookupResponse(
      String code,
      boolean found,
      String name,
      String brand,
      String quantity,
      BigDecimal packAmount,
      UnitOfMeasure packUnit,
      String imageUrl,
      String source,
      String attribution,
      boolean fromKept,
      String note) {}

  /** Резултат от търсене на продукти по текст. */
  public record BarcodeSearchResponse(
      String query,
      String searched,
      List<BarcodeLookupResponse> hits,
      String source,
      String attribution,
      String note) {}
}
