package bg.market.product.dto;

/** Тяло на деактивиране/активиране — операторът и причината. */
public record ArticleStatusChangeRequest(String performedBy, String reason) {}
