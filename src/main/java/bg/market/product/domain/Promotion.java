/*
 * JPA entity for a time-bounded discount on one article group, stored in the promotions table and
 * marked for replication as promotion. Every column except the generated id is declared non-null.
 */
package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

// Временна ценова промоция, приложена върху група артикули.
@Replicated("promotion")
@Entity
@Table(name = "promotions")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Promotion {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(nullable = false)
    private String name;

    @Column(name = "article_group_id", nullable = false)
    private UUID articleGroupId;

    /**
     * Precision 5 and scale 2 allow values up to 999.99 with two decimals, so 12.5 is stored as
     * 12.50.
     */
    @Column(name = "discount_percent", nullable = false, precision = 5, scale = 2)
    private BigDecimal discountPercent;

    @Column(name = "start_date", nullable = false)
    private LocalDate startDate;

    @Column(name = "end_date", nullable = false)
    private LocalDate endDate;

    /**
     * Builder.Default makes builder-made promotions start as active; a plain builder would leave
     * this false.
     */
    @Column(nullable = false)
    @Builder.Default
    private boolean active = true;
}
