/*
 * Exercises the till-facing and housekeeping endpoints: the versioned till index, storage data by
 * id list, expiry date types, duplicate-pair dismissals, article merges with per-service
 * completion and late moves, purchase-price alerts and the label-print queue. article() gives each
 * article a unique name, one barcode and a purchase price of 5 with a 20 % markup, so its price is
 * 6, and after a purchase price of 7.5 it becomes 9. Lists are searched with find() for this
 * test's ids, since the shared database also holds other tests' rows. The merge test calls the
 * private sweep method by reflection to run one pass on demand.
 */
package bg.market.product.till;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;
import bg.market.product.service.ArticleMergeSweep;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** The till index, storage data, expiry types, duplicate dismissals, merges, price alerts and the label queue. */
class TillAndMergeTest extends ApiTest {

    /**
     * Its private sweep method is run directly in the merge test.
     */
    @Autowired
    ArticleMergeSweep sweep;

    private final String admin = token(UserRole.ADMIN);
    private final String warehouse = token(UserRole.WAREHOUSE);

    /** An article with one barcode, priced 5 + 20 %; extra is more JSON fields (may be empty). */
    private String article(String code, String extra) {
        // createArticle receives the fields without braces; a non-empty extra must begin with a
        // comma.
        return createArticle("\"name\":\"" + unique("тест") + "\",\"purchasePrice\":5,\"markupPercent\":20,"
                + "\"barcodes\":[\"" + code + "\"]" + extra).get("id").asText();
    }

    /**
     * Returns the first element whose field text equals value, or null; path() gives "" for a
     * missing field, so rows without the field are skipped without error.
     */
    private static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode n : list) {
            if (value.equals(n.path(field).asText())) {
                return n;
            }
        }
        return null;
    }

    @Test
    void tillIndexHasAStableVersionAndAnswersUnchanged() {
        String code = barcode();
        String id = article(code, "");
        Reply first = call("GET", "/api/products/index", null, null);
        assertThat(first.status()).isEqualTo(200);
        JsonNode item = find(first.json().get("items"), "id", id);
        assertThat(item.get("barcodes").get(0).asText()).isEqualTo(code);
        String version = first.json().get("version").asText();
        // With nothing changed in between, the version is the same on a second fetch.
        assertThat(call("GET", "/api/products/index", null, null).json().get("version").asText()).isEqualTo(version);

        // Sending the current version gives only unchanged, no items, and still the count.
        Reply same = call("GET", "/api/products/index?known=" + version, null, null);
        assertThat(same.json().get("unchanged").asBoolean()).isTrue();
        assertThat(same.json().has("items")).isFalse();
        assertThat(same.json().get("count").asInt()).isEqualTo(first.json().get("count").asInt());
        // An unknown version gets the full list.
        Reply other = call("GET", "/api/products/index?known=old", null, null);
        assertThat(other.json().get("unchanged").asBoolean()).isFalse();
        assertThat(find(other.json().get("items"), "id", id)).isNotNull();
    }

    @Test
    void storageDataOfSeveralArticles() {
        String chilled = article(barcode(), ",\"storageTemperatureRegime\":\"PLUS_2_8\"");
        String plain = article(barcode(), "");
        // The chilled id is repeated and a random id is added; the reply has two rows, so
        // duplicates are merged and unknown ids are dropped without error.
        Reply storage = call("GET", "/api/products/storage?ids=" + chilled + "," + plain + "," + chilled
                + "," + UUID.randomUUID(), null, null);
        assertThat(storage.status()).isEqualTo(200);
        assertThat(storage.json()).hasSize(2);
        assertThat(find(storage.json(), "id", chilled).get("storageTemperatureRegime").asText()).isEqualTo("PLUS_2_8");
        // An article in no group gets an empty groupIds array.
        assertThat(find(storage.json(), "id", plain).get("groupIds")).isEmpty();
    }

    @Test
    void expiryDateTypeIsSetAndTheTypeInEffectShown() {
        String id = article(barcode(), ",\"storageTemperatureRegime\":\"PLUS_2_8\"");
        String path = "/api/products/" + id + "/expiry-date-type";
        // Lower case with spaces is accepted and stored as BEST_BEFORE.
        Reply set = call("PUT", path, warehouse, "{\"expiryDateType\":\" best_before \"}");
        assertThat(set.status()).isEqualTo(200);
        assertThat(set.json().get("expiryDateType").asText()).isEqualTo("BEST_BEFORE");
        assertThat(set.json().get("expiryDateTypeInEffect").asText()).isEqualTo("BEST_BEFORE");

        // An empty body clears the type; this article, stored at PLUS_2_8, then has USE_BY in
        // effect.
        Reply cleared = call("PUT", path, admin, "{}");
        assertThat(cleared.json().get("expiryDateType").isNull()).isTrue();
        assertThat(call("GET", "/api/products/" + id, null, null).json().get("expiryDateTypeInEffect").asText())
                .isEqualTo("USE_BY");

        // Unknown text gives 400, a cashier 403, and an unknown article 404.
        assertThat(call("PUT", path, warehouse, "{\"expiryDateType\":\"xyz\"}").status()).isEqualTo(400);
        assertThat(call("PUT", path, token(UserRole.CASHIER), "{\"expiryDateType\":\"NONE\"}").status()).isEqualTo(403);
        assertThat(call("PUT", "/api/products/" + UUID.randomUUID() + "/expiry-date-type", warehouse,
                "{\"expiryDateType\":\"NONE\"}").status()).isEqualTo(404);
    }

    @Test
    void aDismissedPairIsOneRowWhicheverWayRound() {
        String a = article(barcode(), "");
        String b = article(barcode(), "");
        String by = unique("Иван");
        Reply first = call("POST", "/api/products/duplicate-dismissals", admin,
                "{\"firstArticleId\":\"" + a + "\",\"secondArticleId\":\"" + b + "\",\"dismissedBy\":\"" + by + "\"}");
        assertThat(first.status()).isEqualTo(200);
        // The same pair reversed, by someone else, returns the existing row unchanged: same
        // dismissedBy and same first article.
        Reply again = call("POST", "/api/products/duplicate-dismissals", admin,
                "{\"firstArticleId\":\"" + b + "\",\"secondArticleId\":\"" + a + "\",\"dismissedBy\":\"друг\"}");
        assertThat(again.json().get("dismissedBy").asText()).isEqualTo(by);
        assertThat(again.json().get("firstArticleId")).isEqualTo(first.json().get("firstArticleId"));

        // The pair may be stored either way round, so both concatenations are counted.
        int rows = 0;
        for (JsonNode d : call("GET", "/api/products/duplicate-dismissals", null, null).json()) {
            String pair = d.get("firstArticleId").asText() + d.get("secondArticleId").asText();
            if (pair.equals(a + b) || pair.equals(b + a)) {
                rows++;
            }
        }
        assertThat(rows).isEqualTo(1);
        // An article paired with itself is refused.
        assertThat(call("POST", "/api/products/duplicate-dismissals", admin,
                "{\"firstArticleId\":\"" + a + "\",\"secondArticleId\":\"" + a + "\"}").status()).isEqualTo(400);
    }

    @Test
    void mergeMarkDoneLateMovesSettledAndTheSweep() {
        String keep = article(barcode(), "");
        String mergedCode = barcode();
        String merged = article(mergedCode, "");
        // The purchase price changes before the merge, so the merged article has one label alert
        // to move.
        call("PATCH", "/api/products/" + merged + "/purchase-price", warehouse, "{\"newPurchasePrice\":6}");

        Reply merge = call("POST", "/api/products/merges", admin,
                "{\"keepId\":\"" + keep + "\",\"mergedId\":\"" + merged + "\",\"mergedBy\":\"Админ\"}");
        assertThat(merge.status()).isEqualTo(200);
        String id = merge.json().get("id").asText();
        // The summary counts what moved: one barcode and one label alert.
        assertThat(merge.json().get("summary").asText()).contains("баркодове: 1", "сигнали за етикет: 1");
        assertThat(call("GET", "/api/products/by-barcode/" + mergedCode, null, null).json().get("id").asText())
                .isEqualTo(keep);
        assertThat(find(call("GET", "/api/products/merges", null, null).json(), "id", id)).isNotNull();
        assertThat(find(call("GET", "/api/products/merges/unfinished", null, null).json(), "id", id)).isNotNull();
        // Toward another article, or for an unknown service, it is refused.
        assertThat(call("POST", "/api/products/merges", admin, "{\"keepId\":\"" + article(barcode(), "")
                + "\",\"mergedId\":\"" + merged + "\"}").status()).isEqualTo(400);
        // An unknown service name cannot be marked done.
        assertThat(call("POST", "/api/products/merges/" + id + "/done/kasa", admin, null).status()).isEqualTo(400);

        String today = LocalDate.now().toString();
        // A late move reported by inventory is listed under the service name "Склад".
        Reply late = call("POST", "/api/products/merges/" + id + "/late", warehouse,
                "{\"service\":\"inventory\",\"moved\":{\"наличности\":3}}");
        assertThat(late.status()).isEqualTo(200);
        assertThat(call("POST", "/api/products/merges/" + id + "/late", token(UserRole.SHELF_STOCKER),
                "{\"service\":\"inventory\",\"moved\":{\"наличности\":3}}").status()).isEqualTo(403);
        JsonNode moves = call("GET", "/api/products/merges/late-moves?from=" + today + "&to=" + today, null, null).json();
        assertThat(find(moves, "service", "Склад").get("summary").asText()).isEqualTo("наличности: 3");

        // Marks each service done in turn; only the last reply must show the merge complete.
        for (String service : new String[] {"inventory", "sales", "purchase", "statistics"}) {
            merge = call("POST", "/api/products/merges/" + id + "/done/" + service, admin, null);
        }
        assertThat(merge.json().get("complete").asBoolean()).isTrue();
        assertThat(find(call("GET", "/api/products/merges/unfinished", null, null).json(), "id", id)).isNull();
        assertThat(find(call("GET", "/api/products/merges/settled", null, null).json(), "id", id)
                .get("targetArticleId").asText()).isEqualTo(keep);

        // A barcode that reaches the merged article afterwards is moved by the sweep.
        String lateCode = barcode();
        // A barcode can still be added to the merged article after the merge is settled.
        assertThat(call("POST", "/api/products/" + merged + "/barcodes", admin, "{\"code\":\"" + lateCode + "\"}")
                .status()).isEqualTo(200);
        // One sweep pass moves that barcode to the kept article and records a late move under
        // "Артикули".
        ReflectionTestUtils.invokeMethod(sweep, "sweep");
        assertThat(call("GET", "/api/products/by-barcode/" + lateCode, null, null).json().get("id").asText())
                .isEqualTo(keep);
        moves = call("GET", "/api/products/merges/late-moves?from=" + today + "&to=" + today, null, null).json();
        boolean swept = false;
        for (JsonNode m : moves) {
            // Accumulates over all moves, so any matching row sets swept.
            swept |= m.get("mergeId").asText().equals(id) && m.get("service").asText().equals("Артикули");
        }
        assertThat(swept).isTrue();
    }

    @Test
    void priceChangeAlertIsListedLabelledAndAcknowledgedOnce() {
        String code = barcode();
        String id = article(code, "");
        assertThat(call("PATCH", "/api/products/" + id + "/purchase-price", warehouse,
                "{\"newPurchasePrice\":7.5}").status()).isEqualTo(200);
        JsonNode alert = find(call("GET", "/api/products/price-change-alerts", null, null).json(), "articleId", id);
        String alertId = alert.get("id").asText();
        JsonNode label = call("GET", "/api/products/price-change-alerts/" + alertId + "/label", null, null).json();
        assertThat(label.get("barcode").asText()).isEqualTo(code);
        // The new purchase price 7.5 with the 20 % markup gives a label price of 9.
        assertThat(label.get("price").decimalValue()).isEqualByComparingTo("9");

        String ack = "/api/products/price-change-alerts/" + alertId + "/acknowledge";
        assertThat(call("POST", ack, token(UserRole.CASHIER), null).status()).isEqualTo(403);
        // Acknowledged by a token with its own display name, which the reply reports as
        // acknowledgedBy.
        String stocker = token(UserRole.SHELF_STOCKER, UUID.randomUUID(), "stocker", "Мария Георгиева");
        Reply done = call("POST", ack, stocker, null);
        assertThat(done.status()).isEqualTo(200);
        assertThat(done.json().get("acknowledgedBy").asText()).isEqualTo("Мария Георгиева");
        // A second acknowledgement of the same alert gives 400.
        assertThat(call("POST", ack, stocker, null).status()).isEqualTo(400);
        assertThat(find(call("GET", "/api/products/price-change-alerts", null, null).json(), "id", alertId)).isNull();
    }

    @Test
    void labelPrintIsRequestedTakenPrintedAndNoted() {
        String shown = unique("Етикет");
        // An article with only a display name, which is in the list of labels to print.
        String id = createArticle("\"displayName\":\"" + shown + "\",\"purchasePrice\":5,\"markupPercent\":20").get("id").asText();
        assertThat(find(call("GET", "/api/products/labels-to-print", null, null).json(), "id", id)).isNotNull();
        String stocker = token(UserRole.SHELF_STOCKER, UUID.randomUUID(), "stocker", "Петя Стоянова");
        // A unique clientRequestId makes a repeat of the same body return the same job.
        String body = "{\"articleId\":\"" + id + "\",\"copies\":2,\"clientRequestId\":\"" + unique("r") + "\"}";
        Reply requested = call("POST", "/api/products/label-prints", stocker, body);
        assertThat(requested.status()).isEqualTo(200);
        assertThat(requested.json().get("requestedBy").asText()).isEqualTo("Петя Стоянова");
        assertThat(requested.json().get("status").asText()).isEqualTo("PENDING");
        String job = requested.json().get("id").asText();
        assertThat(call("POST", "/api/products/label-prints", stocker, body).json().get("id").asText()).isEqualTo(job);
        // A result cannot be sent for a job no till has taken yet, hence 409.
        assertThat(call("POST", "/api/products/label-prints/" + job + "/result", stocker, "{\"printed\":true}")
                .status()).isEqualTo(409);

        String till = token(UserRole.CASHIER, UUID.randomUUID(), "kasa", "Каса 1");
        JsonNode taken = null;
        // Each take hands over a batch that may hold other pending jobs, so takes repeat up to 250
        // times until this job appears; every take must return something.
        for (int i = 0; i < 250 && taken == null; i++) {
            JsonNode list = call("POST", "/api/products/label-prints/take", till, null).json();
            assertThat(list).isNotEmpty();
            taken = find(list, "id", job);
        }
        assertThat(taken.get("takenBy").asText()).isEqualTo("Каса 1");
        // Compared ignoring case, since the stored name's case may differ from what was sent.
        assertThat(taken.get("articleName").asText()).isEqualToIgnoringCase(shown);
        Reply printed = call("POST", "/api/products/label-prints/" + job + "/result", till,
                "{\"printed\":true,\"printer\":\"Zebra\"}");
        assertThat(printed.json().get("status").asText()).isEqualTo("PRINTED");
        assertThat(call("GET", "/api/products/label-prints/" + job, stocker, null).json().get("settled").asBoolean())
                .isTrue();
        // Once printed, the article leaves the list of labels to print.
        assertThat(find(call("GET", "/api/products/labels-to-print", null, null).json(), "id", id)).isNull();
    }
}
