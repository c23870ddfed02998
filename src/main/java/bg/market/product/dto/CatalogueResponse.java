package bg.market.product.dto;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Пълен каталог. Артикулите носят и своите групи ({@code groupIds}). */
public record CatalogueResponse(
    CatalogueVersion version,
    List<Article> articles,
    List<Bundle> bundles,
    /** Пенсионираните баркодове и артикулите, към които сочат. */
    Map<String, UUID> retiredBarcodes) {

  /** Артикул, разгънат в JSON, заедно с групите си. */
  public record Article(@JsonUnwrapped ArticleResponse article, List<UUID> groupIds) {}

  /** Опаковка. */
  public record Bundle(
      UUID id,
      String barcode,
      UUID parentArticleId,
      String name,
      Integer quantityPerBundle,
      boolean active) {}
}
