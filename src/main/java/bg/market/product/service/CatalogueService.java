/*
 * Builds the full article catalogue and a change-log version marker from PostgreSQL tables.
 * catalogue() fixes the business day once and reads the version inside a read-only repeatable-read
 * transaction. It then runs six independent queries: articles, barcodes, group memberships,
 * promotions, markup groups and bundles. The results are held in maps keyed by article or group
 * id, and each article Row is joined to them in Row.toResponse. version() runs the same version
 * query without opening that transaction. The only mutable state is the clock, which both paths
 * read.
 */
package bg.market.product.service;

import bg.market.product.domain.MarkupGroup;
import bg.market.product.domain.UnitOfMeasure;
import bg.market.product.dto.ArticleResponse;
import bg.market.product.dto.CatalogueResponse;
import bg.market.product.dto.CatalogueVersion;
import bg.market.replication.ClusterMembership;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reads the catalogue in one snapshot.
 *
 * <p>{@link #version()} is the head of the change log stamped with this instance's
 * identity and the business day. {@link #catalogue()} returns every active article,
 * its barcodes, group memberships, bundles and the map of retired barcodes in one
 * response, read under a single read-only repeatable-read transaction.
 */
@Service
public class CatalogueService {

  private final JdbcTemplate jdbc;
  private final ClusterMembership clusterMembership;
  /**
   * Every query in readCatalogue runs through this template, so all of them see the same database
   * snapshot.
   */
  private final TransactionTemplate snapshotRead;
  /** Identity of this process, generated once at startup. */
  private final String epoch = UUID.randomUUID().toString();
  /** The clock the business day is read from; replaceable through {@link #setClock(Clock)}. */
  private volatile Clock clock = Clock.systemDefaultZone();

  public CatalogueService(
      JdbcTemplate jdbc, ClusterMembership clusterMembership, PlatformTransactionManager tx) {
    this.jdbc = jdbc;
    this.clusterMembership = clusterMembership;
    // Under repeatable read, PostgreSQL keeps one snapshot for the whole transaction. This is why
    // the barcodes, groups and bundles always refer to the same set of active articles as the
    // article query, even when writes commit in between.
    this.snapshotRead = new TransactionTemplate(tx);
    this.snapshotRead.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
    this.snapshotRead.setReadOnly(true);
  }

  /** Pins the clock the version's day is read from. */
  void setClock(Clock clock) {
    // The field is volatile, so a clock set here is used by later version() and catalogue() calls
    // on any thread.
    this.clock = clock;
  }

  public CatalogueVersion version() {
    // This call is not wrapped in snapshotRead, so the query runs in whatever transaction the
    // caller has, or in a transaction of its own.
    return readVersion(clusterMembership.logId(), LocalDate.now(clock));
  }

  /**
   * The newest change-log position below the current snapshot's xmin, together with
   * the log's highest sequence.
   */
  private CatalogueVersion readVersion(String logId, LocalDate today) {
    // The local variable shadows the field. The value changes when the process restarts, because a
    // new UUID is generated, and when the clock's date changes.
    String epoch = this.epoch + "/" + today;
    // pg_snapshot_xmin is the lowest transaction id still running for the current snapshot, so
    // only log rows with tx below it are considered. For example, with rows (tx 100, seq 5), (tx
    // 100, seq 6) and (tx 120, seq 7) and an xmin of 110, the result is tx 100, seq 6, max_seq 7.
    // The LEFT JOIN from the one-row SELECT 1 always yields exactly one row, so queryForObject
    // still succeeds on an empty log and COALESCE turns all three values into 0.
    return jdbc.queryForObject(
        """
        SELECT COALESCE(p.tx, 0) AS tx, COALESCE(p.sequence, 0) AS seq,
               COALESCE((SELECT MAX(sequence) FROM change_log), 0) AS max_seq
        FROM (SELECT 1) AS one
        LEFT JOIN LATERAL (
            SELECT tx, sequence FROM change_log
            WHERE tx < pg_snapshot_xmin(pg_current_snapshot())::text::bigint
            ORDER BY tx DESC, sequence DESC
            LIMIT 1
        ) AS p ON TRUE
        """,
        (rs, n) ->
            new CatalogueVersion(
                logId, rs.getLong("tx"), rs.getLong("seq"), rs.getLong("max_seq"), epoch));
  }

  public CatalogueResponse catalogue() {
    // The log id is read before the transaction starts. execute returns whatever readCatalogue
    // returns.
    String logId = clusterMembership.logId();
    return snapshotRead.execute(status -> readCatalogue(logId));
  }

  private CatalogueResponse readCatalogue(String logId) {
    // today is read once. It is used both for the version's epoch and for the promotion date
    // filter, so the two agree even if midnight passes during the read.
    LocalDate today = LocalDate.now(clock);
    CatalogueVersion version = readVersion(logId, today);

    // Only active articles are read. The inner join to tax_groups drops any article without a
    // matching tax group. The image itself is not loaded, only whether it is present.
    List<Row> rows =
        jdbc.query(
            """
        SELECT a.id, a.sku, a.plu_code, a.name, t.name AS tax_group_name, t.vat_percent,
               a.purchase_price, a.markup_percent, a.sale_price, a.is_price_manual, a.is_weighted,
               a.price_per_kg, (a.image IS NOT NULL) AS has_image, a.active, a.created_by,
               a.manufacturer_name, a.country_of_origin, a.unit_of_measure, a.description,
               a.display_name, a.brand, a.specification, a.percent, a.weight, a.shelf_life_days,
               a.decomposition_coefficient, a.weight_unit, a.batch_number, a.expiry_date,
               a.storage_temperature_regime, a.scale_barcode_format, a.is_composite,
               a.markup_group_id, a.pending_markup_percent, a.allergens, a.composition, a.awaiting_completion,
               a.expiry_date_type, a.updated_at
        FROM articles a
        JOIN tax_groups t ON t.id = a.tax_group_id
        WHERE a.active
        """,
            (rs, n) -> Row.of(rs));

    // Active barcodes are grouped per article.
    Map<UUID, List<String>> barcodes = new HashMap<>();
    // Retired codes map to their article in the order the query returns them. A code that appears
    // twice keeps the article from its later row.
    Map<String, UUID> retired = new LinkedHashMap<>();
    jdbc.query(
        """
        SELECT b.article_id, b.code, b.retired
        FROM barcodes b
        JOIN articles a ON a.id = b.article_id
        WHERE a.active
        """,
        rs -> {
          UUID articleId = rs.getObject("article_id", UUID.class);
          String code = rs.getString("code");
          // A retired code is placed only in retired and never in the article's barcode list.
          if (rs.getBoolean("retired")) {
            retired.put(code, articleId);
          } else {
            barcodes.computeIfAbsent(articleId, k -> new ArrayList<>()).add(code);
          }
        });

    // A membership row for an active article adds one GroupRef to that article's list, in query
    // order.
    Map<UUID, List<GroupRef>> groups = new HashMap<>();
    // The lambda returns the boolean from add, which fits both RowCallbackHandler and
    // ResultSetExtractor. The cast picks the row-by-row overload.
    jdbc.query(
        """
        SELECT m.article_id, g.id, g.name, g.excluded_from_loyalty_card_discount
        FROM article_group_memberships m
        JOIN article_groups g ON g.id = m.group_id
        JOIN articles a ON a.id = m.article_id
        WHERE a.active
        """,
        (RowCallbackHandler)
            rs ->
                groups
                    .computeIfAbsent(rs.getObject("article_id", UUID.class), k -> new ArrayList<>())
                    .add(
                        new GroupRef(
                            rs.getObject("id", UUID.class),
                            rs.getString("name"),
                            rs.getBoolean("excluded_from_loyalty_card_discount"))));

    Map<UUID, BigDecimal> promotionByGroup = new HashMap<>();
    // For each group, this keeps the highest discount among active promotions whose start and end
    // dates both include today. A group with no such promotion gets no entry. The cast is needed
    // here for the same reason as above, since put returns a value.
    jdbc.query(
        """
        SELECT article_group_id, MAX(discount_percent) AS percent
        FROM promotions
        WHERE active AND start_date <= ? AND end_date >= ?
        GROUP BY article_group_id
        """,
        (RowCallbackHandler)
            rs ->
                promotionByGroup.put(
                    rs.getObject("article_group_id", UUID.class), rs.getBigDecimal("percent")),
        today,
        today);

    // Every markup group is loaded, whether or not any active article refers to it.
    Map<UUID, MarkupGroup> markupGroups = new HashMap<>();
    jdbc.query(
        "SELECT id, name, markup_percent, min_markup_percent, max_markup_percent FROM"
            + " markup_groups",
        rs -> {
          MarkupGroup group =
              MarkupGroup.builder()
                  .id(rs.getObject("id", UUID.class))
                  .name(rs.getString("name"))
                  .markupPercent(rs.getBigDecimal("markup_percent"))
                  .minMarkupPercent(rs.getBigDecimal("min_markup_percent"))
                  .maxMarkupPercent(rs.getBigDecimal("max_markup_percent"))
                  .build();
          markupGroups.put(group.getId(), group);
        });

    // A bundle whose barcode is also present in the barcodes table is left out.
    List<CatalogueResponse.Bundle> bundles =
        jdbc.query(
            """
            SELECT bu.id, bu.barcode, bu.parent_article_id, bu.name, bu.quantity_per_bundle, bu.active
            FROM article_bundles bu
            JOIN articles a ON a.id = bu.parent_article_id
            WHERE a.active
              AND NOT EXISTS (SELECT 1 FROM barcodes b WHERE b.code = bu.barcode)
            ORDER BY bu.barcode
            """,
            (rs, n) ->
                new CatalogueResponse.Bundle(
                    rs.getObject("id", UUID.class),
                    rs.getString("barcode"),
                    rs.getObject("parent_article_id", UUID.class),
                    rs.getString("name"),
                    rs.getInt("quantity_per_bundle"),
                    rs.getBoolean("active")));

    // Articles are ordered by name, then by id.
    rows.sort(CatalogueOrder.byName(Row::name, Row::id));
    // The list is sized to the article count because there is exactly one entry per row.
    List<CatalogueResponse.Article> articles = new ArrayList<>(rows.size());
    for (Row row : rows) {
      // An article with no memberships gets an empty list. That makes its loyalty flag true and
      // its promotion null.
      List<GroupRef> rowGroups = groups.getOrDefault(row.id, List.of());
      // An unknown markup group id leaves the article without a markup group.
      MarkupGroup markupGroup = row.markupGroupId == null ? null : markupGroups.get(row.markupGroupId);
      // Group ids are passed in membership query order, while the response's group names are
      // sorted.
      articles.add(
          new CatalogueResponse.Article(
              row.toResponse(
                  rowGroups, barcodes.getOrDefault(row.id, List.of()), promotionByGroup, markupGroup),
              rowGroups.stream().map(GroupRef::id).toList()));
    }
    // retired contains codes of active articles only, because the barcode query is limited to
    // active articles.
    return new CatalogueResponse(version, articles, bundles, retired);
  }

  /**
   * This holds the parts of a group that an article's response needs: its id, its name and whether
   * it is excluded from loyalty-card discount.
   */
  private record GroupRef(UUID id, String name, boolean excludedFromLoyalty) {}

  /** One active article as read from the articles and tax_groups tables. */
  private record Row(
      UUID id,
      String sku,
      Integer pluCode,
      String name,
      String taxGroupName,
      BigDecimal vatPercent,
      BigDecimal purchasePrice,
      BigDecimal markupPercent,
      BigDecimal salePrice,
      boolean priceManual,
      boolean weighted,
      BigDecimal pricePerKg,
      boolean hasImage,
      boolean active,
      String createdBy,
      String manufacturerName,
      String countryOfOrigin,
      UnitOfMeasure unitOfMeasure,
      String description,
      String displayName,
      String brand,
      String specification,
      BigDecimal percent,
      BigDecimal weight,
      Integer shelfLifeDays,
      BigDecimal decompositionCoefficient,
      UnitOfMeasure weightUnit,
      String batchNumber,
      LocalDate expiryDate,
      String storageTemperatureRegime,
      String scaleBarcodeFormat,
      boolean composite,
      UUID markupGroupId,
      BigDecimal pendingMarkupPercent,
      String allergens,
      String composition,
      boolean awaitingCompletion,
      String expiryDateType,
      Instant updatedAt) {

    /**
     * plu_code and shelf_life_days are read with getObject so that SQL NULL stays null instead of
     * becoming getInt's 0. For the boolean columns, getBoolean turns NULL into false.
     */
    static Row of(ResultSet rs) throws SQLException {
      return new Row(
          rs.getObject("id", UUID.class),
          rs.getString("sku"),
          (Integer) rs.getObject("plu_code"),
          rs.getString("name"),
          rs.getString("tax_group_name"),
          rs.getBigDecimal("vat_percent"),
          rs.getBigDecimal("purchase_price"),
          rs.getBigDecimal("markup_percent"),
          rs.getBigDecimal("sale_price"),
          rs.getBoolean("is_price_manual"),
          rs.getBoolean("is_weighted"),
          rs.getBigDecimal("price_per_kg"),
          rs.getBoolean("has_image"),
          rs.getBoolean("active"),
          rs.getString("created_by"),
          rs.getString("manufacturer_name"),
          rs.getString("country_of_origin"),
          unit(rs.getString("unit_of_measure")),
          rs.getString("description"),
          rs.getString("display_name"),
          rs.getString("brand"),
          rs.getString("specification"),
          rs.getBigDecimal("percent"),
          rs.getBigDecimal("weight"),
          (Integer) rs.getObject("shelf_life_days"),
          rs.getBigDecimal("decomposition_coefficient"),
          unit(rs.getString("weight_unit")),
          rs.getString("batch_number"),
          rs.getObject("expiry_date", LocalDate.class),
          rs.getString("storage_temperature_regime"),
          rs.getString("scale_barcode_format"),
          rs.getBoolean("is_composite"),
          rs.getObject("markup_group_id", UUID.class),
          rs.getBigDecimal("pending_markup_percent"),
          rs.getString("allergens"),
          rs.getString("composition"),
          rs.getBoolean("awaiting_completion"),
          rs.getString("expiry_date_type"),
          instant(rs.getObject("updated_at", OffsetDateTime.class)));
    }

    /**
     * A NULL updated_at stays null rather than failing the conversion.
     */
    private static Instant instant(OffsetDateTime value) {
      return value == null ? null : value.toInstant();
    }

    private static UnitOfMeasure unit(String value) {
      // valueOf requires an exact, case-sensitive constant name. Any other stored text throws
      // IllegalArgumentException, which ends the whole catalogue read.
      return value == null ? null : UnitOfMeasure.valueOf(value);
    }

    ArticleResponse toResponse(
        List<GroupRef> rowGroups,
        List<String> barcodes,
        Map<UUID, BigDecimal> promotionByGroup,
        MarkupGroup markupGroup) {
      // The flag is true unless at least one of the article's groups is excluded from the
      // loyalty-card discount. With no groups, it is true.
      boolean loyalty = rowGroups.stream().noneMatch(GroupRef::excludedFromLoyalty);
      // The promotion is the highest percent across the article's groups that have one. For
      // example, groups with 5 and 12.5 give 12.5, and groups without a promotion give null.
      BigDecimal promotion =
          rowGroups.stream()
              .map(g -> promotionByGroup.get(g.id()))
              .filter(Objects::nonNull)
              .max(BigDecimal::compareTo)
              .orElse(null);
      // The shown name falls back from a blank name to displayName and then to "". The later
      // argument passes the raw name, with only null mapped to "". The expiry kind is given twice:
      // first the stored spelling, then the kind in effect, which is derived from the storage
      // regime and the unsorted group names.
      return new ArticleResponse(
          id,
          sku,
          pluCode,
          name != null && !name.isBlank() ? name : displayName == null ? "" : displayName,
          taxGroupName,
          vatPercent,
          rowGroups.stream().map(GroupRef::name).sorted().toList(),
          loyalty,
          promotion,
          purchasePrice,
          markupPercent,
          salePrice,
          priceManual,
          weighted,
          pricePerKg,
          barcodes,
          hasImage,
          active,
          createdBy,
          manufacturerName,
          countryOfOrigin,
          unitOfMeasure,
          description,
          displayName,
          brand,
          specification,
          percent,
          weight,
          shelfLifeDays,
          decompositionCoefficient,
          weightUnit,
          null,
          null,
          batchNumber,
          expiryDate,
          storageTemperatureRegime,
          scaleBarcodeFormat,
          composite,
          markupGroup == null ? null : markupGroup.getId(),
          markupGroup == null ? null : markupGroup.getName(),
          pendingMarkupPercent,
          markupGroup == null ? null : markupGroup.describe(),
          markupGroup != null && markupGroup.isExact(),
          allergens,
          composition,
          awaitingCompletion,
          name == null ? "" : name,
          ExpiryDateTypes.stored(expiryDateType),
          ExpiryDateTypes.inEffect(
              expiryDateType,
              storageTemperatureRegime,
              rowGroups.stream().map(GroupRef::name).toList()),
          updatedAt);
    }
  }
}
