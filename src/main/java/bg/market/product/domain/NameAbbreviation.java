package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Правило за съкращаване на дума или фраза в името на артикул.
 */
@Replicated("name_abbreviation")
@Entity
@Table(name = "name_abbreviations")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NameAbbreviation {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(nullable = false, length = 200)
    private String phrase;

    /** The phrase as NameText.normalize gives it; the lookup key. */
    @Column(nullable = false, length = 200)
    private String normalized;

    @Column(nullable = false, length = 50)
    private String abbreviation;

    @Column(nullable = false)
    @Builder.Default
    private boolean active = true;

    @Column(length = 300)
    private String note;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "updated_at")
    private Instant updatedAt;
}
