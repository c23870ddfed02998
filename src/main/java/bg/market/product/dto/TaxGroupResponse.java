/*
 * Read-only view of a tax group sent back to clients, pairing the fiscal group with its display
 * label.
 */
package bg.market.product.dto;

import bg.market.product.domain.FiscalTaxGroup;

import java.math.BigDecimal;
import java.util.UUID;

public record TaxGroupResponse(
        UUID id,
        String name,
        BigDecimal vatPercent,
        FiscalTaxGroup fiscalTaxGroup,
        String fiscalTaxGroupLabel) {
}
