/*
 * JPA entity for a tax group that holds a VAT rate and a fiscal group code, stored in tax_groups
 * and marked for replication as tax_group.
 */
package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

// Данъчна група с ДДС ставка.
@Replicated("tax_group")
@Entity
@Table(name = "tax_groups")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TaxGroup {

    @Id
    @GeneratedValue
    private UUID id;

    /**
     * Names are unique at the database level, so writing a second group with the same name fails.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /**
     * Precision 5 and scale 2 hold rates such as 20.00 or 9.00, up to 999.99.
     */
    @Column(name = "vat_percent", nullable = false, precision = 5, scale = 2)
    private BigDecimal vatPercent;

    /**
     * Stored as the enum constant's name, not its ordinal, in a two-character column, so the name
     * must fit two characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "fiscal_tax_group", nullable = false, length = 2)
    private FiscalTaxGroup fiscalTaxGroup;
}
