/*
 * Checks through the API that a PUT carrying only some fields leaves the unsent ones as stored,
 * for a tax group, an article and a bundle. It also checks that an article save writes a
 * change_log row. The test records the highest change_log sequence, edits the article, and then
 * joins change_log to articles on the row id to find a newer UPDATE entry. The allergens edit
 * shows that MILK is replaced by the sent value while NEWCODE from creation is still kept.
 */
package bg.market.product;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.security.UserRole;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The replication stand-in: partial @KeepsUnsent bodies, kept allergen codes and the change log. */
class ReplicationTest extends ApiTest {

    /**
     * Minted once when the class loads and valid for an hour, then shared by every call in the
     * test.
     */
    private static final String ADMIN = token(UserRole.ADMIN);

    /**
     * Gives direct database access to change_log and to the articles' xmin, which the API does not
     * expose.
     */
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void partialBodiesKeepUnsentFieldsAndSavesAreLogged() {
        // call serializes the Map. Map.of cannot hold null values, so this style only sends fields
        // that are set.
        Reply group = call("POST", "/api/tax-groups", ADMIN,
                Map.of("name", unique("ДДС"), "vatPercent", 20, "fiscalTaxGroup", "B"));
        assertThat(group.status()).isEqualTo(201);
        String groupId = group.json().get("id").asText();

        String renamed = unique("Преименувана");
        // Only name is sent, yet the answer must still carry the 20 percent given at creation.
        Reply rename = call("PUT", "/api/tax-groups/" + groupId, ADMIN, Map.of("name", renamed));
        assertThat(rename.status()).isEqualTo(200);
        assertThat(rename.json().get("name").asText()).isEqualTo(renamed);
        assertThat(rename.json().get("vatPercent").decimalValue()).isEqualByComparingTo("20");
        // A raw String body sends vatPercent alone. A negative percent is refused with 400.
        assertThat(call("PUT", "/api/tax-groups/" + groupId, ADMIN, "{\"vatPercent\": -1}").status())
                .isEqualTo(400);

        Reply article = call("POST", "/api/products", ADMIN, Map.of("name", unique("Сирене"),
                "taxGroupId", groupId, "purchasePrice", 2.5, "markupPercent", 20, "manufacturerName", "Мандра",
                "allergens", "MILK,NEWCODE"));
        assertThat(article.status()).as(article.text()).isEqualTo(201);
        String articleId = article.json().get("id").asText();
        // Takes the highest sequence before the edit, or 0 for an empty log, so the query below
        // only counts entries the edit added.
        long before = jdbc.queryForObject("SELECT COALESCE(MAX(sequence), 0) FROM change_log", Long.class);

        // Only brand and allergens are sent; name and manufacturerName must come back as they were
        // created.
        Reply saved = call("PUT", "/api/products/" + articleId, ADMIN, Map.of("brand", "Бор", "allergens", "eggs"));
        assertThat(saved.status()).isEqualTo(200);
        assertThat(saved.json().get("name").asText()).isEqualTo(article.json().get("name").asText());
        assertThat(saved.json().get("manufacturerName").asText()).isEqualTo("Мандра");
        assertThat(saved.json().get("brand").asText()).isEqualToIgnoringCase("Бор");
        // The sent eggs replaces MILK, and NEWCODE from creation stays after it in the list.
        assertThat(saved.json().get("allergens").asText()).isEqualTo("eggs,NEWCODE");
        // The logged tx is the id of the transaction that wrote the row (xmin holds its low 32 bits).
        assertThat(jdbc.queryForObject("""
                SELECT count(*) FROM change_log c JOIN articles a ON a.id::text = c.row_id
                WHERE c.sequence > ? AND c.table_name = 'articles' AND c.operation = 'UPDATE'
                  AND a.id = ?::uuid AND c.tx % 4294967296 = a.xmin::text::bigint
                """, Long.class, before, articleId)).isPositive();

        // The bundle is created with all its fields and then renamed with name alone. Its barcode
        // and its quantity of 6 must survive the rename.
        Reply bundle = call("POST", "/api/products/" + articleId + "/bundles", ADMIN, Map.of(
                "barcode", unique("B"), "name", "Кашон", "unitOfMeasure", "CARTON", "quantityPerBundle", 6));
        assertThat(bundle.status()).isEqualTo(201);
        Reply bundleRenamed = call("PUT", "/api/products/bundles/" + bundle.json().get("id").asText(), ADMIN,
                Map.of("name", "Стек"));
        assertThat(bundleRenamed.status()).isEqualTo(200);
        assertThat(bundleRenamed.json().get("name").asText()).isEqualTo("Стек");
        assertThat(bundleRenamed.json().get("barcode").asText()).isEqualTo(bundle.json().get("barcode").asText());
        assertThat(bundleRenamed.json().get("quantityPerBundle").asInt()).isEqualTo(6);
    }
}
