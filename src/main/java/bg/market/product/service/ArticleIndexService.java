/*
 * Returns every active article with its barcodes, the bundles, and a content hash used as a
 * version for conditional fetches. index runs read inside a read-only repeatable-read transaction,
 * so the three queries see one consistent state. read first loads barcodes into a map, then loads
 * articles and attaches barcodes from that map, then loads bundles. version hashes the JSON of
 * items and bundles. If the caller's ifNoneMatch equals that hash, index returns only the version
 * and count, with the flag set and no lists.
 */
package bg.market.product.service;

import bg.market.product.dto.ArticleIndexResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class ArticleIndexService {

    /**
     * This separate default-configured mapper is used only to serialise the hashed content. The
     * version depends on its settings and on the shape of the Item and Bundle records.
     */
    private static final ObjectMapper HASHING = new ObjectMapper();

    private final JdbcTemplate jdbc;
    private final TransactionTemplate snapshotRead;

    public ArticleIndexService(JdbcTemplate jdbc, PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        this.snapshotRead = new TransactionTemplate(transactionManager);
        // Repeatable read keeps barcodes, articles and bundles from the same state, so an article
        // changed between queries cannot leave the lists inconsistent.
        this.snapshotRead.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
        this.snapshotRead.setReadOnly(true);
    }

    public ArticleIndexResponse index(String ifNoneMatch) {
        ArticleIndexResponse full = snapshotRead.execute(status -> read());
        // The comparison is exact, so ifNoneMatch must be the bare hex digest, without quotes.
        if (full != null && ifNoneMatch != null && ifNoneMatch.equals(full.version())) {
            // The full read and the hash are still computed; only the lists are left out of the
            // reply.
            return new ArticleIndexResponse(full.version(), full.count(), true, null, null);
        }
        return full;
    }

    private ArticleIndexResponse read() {
        // Only non-retired barcodes of active articles are loaded. ORDER BY code keeps each
        // article's barcode list in a fixed order, which keeps the hash stable.
        Map<UUID, List<String>> barcodes = new HashMap<>();
        jdbc.query("""
                SELECT b.article_id, b.code
                FROM barcodes b
                JOIN articles a ON a.id = b.article_id
                WHERE a.active AND NOT b.retired
                ORDER BY b.code
                """,
                (RowCallbackHandler) rs -> barcodes
                        .computeIfAbsent(rs.getObject("article_id", UUID.class), k -> new ArrayList<>())
                        .add(rs.getString("code")));

        // This query has no ORDER BY; the sort below gives the items a fixed order for hashing.
        List<ArticleIndexResponse.Item> items = jdbc.query("""
                SELECT a.id, a.name, a.display_name, a.brand, a.specification, a.plu_code, a.is_weighted,
                       a.unit_of_measure, a.scale_barcode_format, a.is_composite
                FROM articles a
                WHERE a.active
                """,
                (rs, rowNum) -> {
                    UUID id = rs.getObject("id", UUID.class);
                    String name = rs.getString("name");
                    String displayName = blankToNull(rs.getString("display_name"));
                    // When name is blank, the display name is shown. plu_code is read with
                    // getObject so SQL NULL stays null. A false flag is stored as null, so only
                    // TRUE appears.
                    return new ArticleIndexResponse.Item(id, shownName(name, displayName), displayName,
                            blankToNull(rs.getString("brand")), blankToNull(rs.getString("specification")),
                            (Integer) rs.getObject("plu_code"), List.copyOf(barcodes.getOrDefault(id, List.of())),
                            rs.getBoolean("is_weighted") ? Boolean.TRUE : null, rs.getString("unit_of_measure"),
                            blankToNull(rs.getString("scale_barcode_format")),
                            rs.getBoolean("is_composite") ? Boolean.TRUE : null);
                });
        // The rows are sorted on a copy, ordered by the string form of the id.
        List<ArticleIndexResponse.Item> itemList = new ArrayList<>(items);
        itemList.sort(Comparator.comparing(item -> item.id().toString()));
        items = itemList;

        // A bundle is dropped when its barcode exists in barcodes at all, even if that barcode is
        // retired or belongs to an inactive article, because the subquery has no filter.
        List<ArticleIndexResponse.Bundle> bundles = jdbc.query("""
                        SELECT bu.barcode, bu.parent_article_id, bu.quantity_per_bundle, bu.name
                        FROM article_bundles bu
                        JOIN articles a ON a.id = bu.parent_article_id
                        WHERE a.active
                          AND NOT EXISTS (SELECT 1 FROM barcodes b WHERE b.code = bu.barcode)
                        ORDER BY bu.barcode
                        """,
                (rs, rowNum) -> new ArticleIndexResponse.Bundle(rs.getString("barcode"),
                        rs.getObject("parent_article_id", UUID.class),
                        (Integer) rs.getObject("quantity_per_bundle"),
                        rs.getString("name")));

        return new ArticleIndexResponse(version(items, bundles), items.size(), false, items, bundles);
    }

    /**
     * LinkedHashMap fixes "items" before "bundles" in the JSON. The SHA-256 digest is returned as
     * 64 hex characters. A failure is rethrown as IllegalStateException, which aborts the
     * surrounding transaction.
     */
    private static String version(List<ArticleIndexResponse.Item> items, List<ArticleIndexResponse.Bundle> bundles) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("items", items);
        content.put("bundles", bundles);
        try {
            byte[] json = HASHING.writeValueAsBytes(content);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json));
        } catch (JsonProcessingException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Версията на списъка с артикули не се изчислява: " + e.getMessage(), e);
        }
    }

    private static String shownName(String name, String displayName) {
        // A blank name with a display name gives the display name; a null name with no display
        // name gives "".
        return (name == null || name.isBlank()) && displayName != null ? displayName : (name == null ? "" : name);
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}
