package bg.market.product.dto;

/** Версия на каталога. */
public record CatalogueVersion(String logId, long tx, long seq, long maxSeq, String epoch) {}
