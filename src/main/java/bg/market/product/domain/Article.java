package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Артикул от каталога: цени, данъчна и надценъчна група, групи, баркодове и
 * описателните данни, които касите и етикетите показват.
 */
@Replicated("article")
@Entity
@Table(name = "articles")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Article {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(nullable = false, unique = true, length = 32)
    private String sku;

    @Column(name = "plu_code", unique = true)
    private Integer pluCode;

    /** POS name; "" when only a display name was given. */
    @Column(nullable = false)
    private String name;

    @ManyToOne(optional = false)
    @JoinColumn(name = "tax_group_id", nullable = false)
    private TaxGroup taxGroup;

    @ManyToMany
    @JoinTable(name = "article_group_memberships",
            joinColumns = @JoinColumn(name = "article_id"),
            inverseJoinColumns = @JoinColumn(name = "group_id"))
    @Builder.Default
    private Set<ArticleGroup> groups = new LinkedHashSet<>();

    /** Ordered by code, so every read lists them, and picks the first, the same way. */
    @OneToMany(mappedBy = "article", cascade = CascadeType.ALL)
    @OrderBy("code")
    @Builder.Default
    private Set<Barcode> barcodes = new LinkedHashSet<>();

    @Column(name = "purchase_price", precision = 12, scale = 4)
    private BigDecimal purchasePrice;

    @Column(name = "markup_percent", precision = 9, scale = 2)
    private BigDecimal markupPercent;

    @Column(name = "sale_price", precision = 12, scale = 4)
    private BigDecimal salePrice;

    @Column(name = "is_price_manual", nullable = false)
    private boolean priceManual;

    @Column(name = "awaiting_completion", nullable = false)
    private boolean awaitingCompletion;

    @Column(name = "awaiting_from")
    private String awaitingFrom;

    @Column(name = "is_weighted", nullable = false)
    private boolean weighted;

    @Column(name = "price_per_kg", precision = 12, scale = 4)
    private BigDecimal pricePerKg;

    @Column(name = "manufacturer_name")
    private String manufacturerName;

    @Column(name = "country_of_origin")
    private String countryOfOrigin;

    @Column(name = "created_by")
    private String createdBy;

    @Enumerated(EnumType.STRING)
    @Column(name = "unit_of_measure", length = 32)
    private UnitOfMeasure unitOfMeasure;

    @Column(columnDefinition = "text")
    private String description;

    @Column(name = "display_name")
    private String displayName;

    private String brand;

    private String specification;

    @Column(precision = 9, scale = 3)
    private BigDecimal percent;

    @Column(precision = 12, scale = 3)
    private BigDecimal weight;

    @Enumerated(EnumType.STRING)
    @Column(name = "weight_unit", length = 32)
    private UnitOfMeasure weightUnit;

    @Column(name = "shelf_life_days")
    private Integer shelfLifeDays;

    @Column(name = "decomposition_coefficient", precision = 12, scale = 4)
    private BigDecimal decompositionCoefficient;

    @Column(name = "batch_number")
    private String batchNumber;

    @Column(name = "expiry_date")
    private LocalDate expiryDate;

    @Column(name = "storage_temperature_regime")
    private String storageTemperatureRegime;

    @Column(name = "scale_barcode_format")
    private String scaleBarcodeFormat;

    @Column(length = 200)
    private String allergens;

    @Column(columnDefinition = "text")
    private String composition;

    @Column(name = "expiry_date_type")
    private String expiryDateType;

    @Column(name = "is_composite", nullable = false)
    private boolean composite;

    @ManyToOne
    @JoinColumn(name = "markup_group_id")
    private MarkupGroup markupGroup;

    @Column(name = "pending_markup_percent", precision = 9, scale = 2)
    private BigDecimal pendingMarkupPercent;

    /** The picture as plain bytes (bytea). */
    @Column(columnDefinition = "bytea")
    private byte[] image;

    @Column(name = "image_content_type")
    private String imageContentType;

    @Column(nullable = false)
    @Builder.Default
    private boolean active = true;

    /** The article this one was merged into, if any. */
    @Column(name = "merged_into")
    private UUID mergedInto;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    /** Also the version the editor sends back for the optimistic check. */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @PrePersist
    void onCreate() {
        // Microseconds, as PostgreSQL keeps them, so the version answered equals the stored one.
        createdAt = Instant.now().truncatedTo(ChronoUnit.MICROS);
        updatedAt = createdAt;
    }

    @PreUpdate
    void onUpdate() {
        updatedAt = Instant.now().truncatedTo(ChronoUnit.MICROS);
    }

    /** The POS name, else the display name, else "". */
    public String shownName() {
        if (name != null && !name.isBlank()) {
            return name;
        }
        return displayName == null ? "" : displayName;
    }

    /** The ids of the current groups. */
    public Set<UUID> groupIds() {
        return groups.stream().map(ArticleGroup::getId).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Only the join table changes when groups do; touching updatedAt makes the row, its version
     * and the change log move as well.
     */
    public void groupsChangedFrom(Set<UUID> before) {
        if (!groupIds().equals(before)) {
            onUpdate();
        }
    }
}
