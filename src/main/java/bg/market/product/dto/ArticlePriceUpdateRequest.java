package bg.market.product.dto;

import java.math.BigDecimal;

/**
 * Ръчна корекция на продажната цена: нов процент надценка или ръчна продажна цена.
 * {@code changedBy} е операторът; {@code reason} — причината за промяната.
 */
public record ArticlePriceUpdateRequest(
    BigDecimal newMarkupPercent, BigDecimal manualSalePrice, String changedBy, String reason) {}
