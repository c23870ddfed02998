/*
 * Carries what is needed to create a tax group. Bean Validation rejects a blank name, a name
 * longer than 150 characters, a null VAT percent and a null fiscal group.
 */
package bg.market.product.dto;

import bg.market.product.domain.FiscalTaxGroup;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

public record TaxGroupCreateRequest(
        @NotBlank
        @Size(max = 150)
        String name,

        @NotNull
        @PositiveOrZero
        BigDecimal vatPercent,

        @NotNull
        FiscalTaxGroup fiscalTaxGroup) {
}
