/*
 * Exercises promotions and the till catalogue through the HTTP API. The first test follows a
 * group-wide discount through its life: it is created, seen on a member article, edited in part
 * and refused when invalid. After deletion it is still readable but inactive and no longer affects
 * the article. The second test builds an article with a replaced barcode and a bundle, plus a
 * deleted article, and reads the catalogue. The catalogue must list the live article with its new
 * barcode, map the old barcode to it, and omit the deleted one. The catalogue version's maxSeq
 * must grow after a further article is created.
 */
package bg.market.product.catalogue;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Promotions over /api/promotions, and the catalogue the tills download with its version. */
class PromotionAndCatalogueTest extends ApiTest {

    @Test
    void aPromotionShowsOnItsGroupsArticlesUntilItIsDeactivated() {
        String admin = token(UserRole.ADMIN);
        String group = call("POST", "/api/article-groups", admin, "{\"name\":\"" + unique("Промо") + "\"}").json().get("id").asText();
        String article = createArticle("\"name\":\"" + unique("сок") + "\",\"purchasePrice\":1,\"markupPercent\":50,\"groupIds\":[\""
                + group + "\"]").get("id").asText();
        LocalDate today = LocalDate.now();
        // The promotion starts yesterday and ends in six days, so today falls inside its range and
        // it is active at once.
        Reply created = call("POST", "/api/promotions", admin, "{\"name\":\"Седмица\",\"articleGroupId\":\"" + group
                + "\",\"discountPercent\":15,\"startDate\":\"" + today.minusDays(1) + "\",\"endDate\":\"" + today.plusDays(6) + "\"}");
        assertThat(created.status()).isEqualTo(201);
        String promotion = "/api/promotions/" + created.json().get("id").asText();
        // Read without a token, so the promotion percent is public even where cost fields are not.
        assertThat(call("GET", "/api/products/" + article, null, null).json().get("activePromotionPercent").decimalValue())
                .isEqualByComparingTo("15");

        // Only the discount is sent, and the end date checked next must stay as created, so fields
        // left out of a PUT are unchanged.
        JsonNode changed = call("PUT", promotion, admin, "{\"discountPercent\":20}").json();
        assertThat(changed.get("discountPercent").decimalValue()).isEqualByComparingTo("20");
        assertThat(changed.get("endDate").asText()).isEqualTo(today.plusDays(6).toString());
        // An end two days ago lies before the start of yesterday, so the range is invalid and
        // answers 400.
        assertThat(call("PUT", promotion, admin, "{\"endDate\":\"" + today.minusDays(2) + "\"}").status()).isEqualTo(400);
        assertThat(call("PUT", promotion, token(UserRole.WAREHOUSE), "{\"discountPercent\":30}").status()).isEqualTo(403);

        // Deletion answers 204, yet the promotion stays readable below with active false.
        assertThat(call("DELETE", promotion, admin, null).status()).isEqualTo(204);
        assertThat(call("GET", "/api/products/" + article, null, null).json().get("activePromotionPercent").isNull()).isTrue();
        assertThat(call("GET", promotion, null, null).json().get("active").asBoolean()).isFalse();
    }

    @Test
    void theCatalogueListsActiveArticlesBundlesAndRetiredBarcodesAndItsVersionMoves() {
        String admin = token(UserRole.ADMIN);
        String group = call("POST", "/api/article-groups", admin, "{\"name\":\"" + unique("Каталог") + "\"}").json().get("id").asText();
        // The remainder keeps at most 11 digits, so the code is "77" plus up to 11 digits and
        // differs between runs.
        String oldCode = "77" + System.nanoTime() % 100_000_000_000L;
        String id = createArticle("\"name\":\"" + unique("чай") + "\",\"purchasePrice\":1,\"markupPercent\":50,\"groupIds\":[\""
                + group + "\"],\"barcodes\":[\"" + oldCode + "\"]").get("id").asText();
        // Both derived codes extend the old one by a digit, so all three are distinct but built
        // from a single unique value.
        String newCode = oldCode + "1";
        // Replacing the barcode retires the old code, which must then appear under
        // retiredBarcodes.
        call("PUT", "/api/products/" + id + "/barcodes/" + oldCode, admin, "{\"code\":\"" + newCode + "\"}");
        String bundleCode = oldCode + "2";
        call("POST", "/api/products/" + id + "/bundles", admin,
                "{\"barcode\":\"" + bundleCode + "\",\"name\":\"Стек\",\"unitOfMeasure\":\"PACK\",\"quantityPerBundle\":6}");
        // This article is created and then deleted, so the catalogue must not list it.
        String gone = createArticle("\"name\":\"" + unique("стар") + "\",\"purchasePrice\":1,\"markupPercent\":50").get("id").asText();
        call("DELETE", "/api/products/" + gone, admin, null);

        JsonNode catalogue = call("GET", "/api/products/catalogue", null, null).json();
        JsonNode mine = null;
        // Every listed article is checked against the deleted id while the loop looks for the
        // created one.
        for (JsonNode article : catalogue.get("articles")) {
            assertThat(article.get("id").asText()).isNotEqualTo(gone);
            if (article.get("id").asText().equals(id)) {
                mine = article;
            }
        }
        assertThat(mine).isNotNull();
        assertThat(mine.get("groupIds").get(0).asText()).isEqualTo(group);
        // The new code starts with the old one, so the old code is matched with its quotes to
        // avoid matching inside the new code.
        assertThat(mine.get("barcodes").toString()).contains(newCode).doesNotContain("\"" + oldCode + "\"");
        // The anonymous catalogue carries no purchase price.
        assertThat(mine.get("purchasePrice").isNull()).isTrue();
        assertThat(catalogue.get("bundles").toString()).contains(bundleCode);
        // Retired barcodes map each old code to the id of the article that held it.
        assertThat(catalogue.get("retiredBarcodes").get(oldCode).asText()).isEqualTo(id);

        JsonNode before = call("GET", "/api/products/catalogue/version", null, null).json();
        assertThat(before.get("tx").asLong()).isPositive();
        assertThat(before.get("seq").asLong()).isPositive();
        createArticle("\"name\":\"" + unique("още") + "\",\"purchasePrice\":1,\"markupPercent\":50");
        JsonNode after = call("GET", "/api/products/catalogue/version", null, null).json();
        // Creating one more article must raise maxSeq, which shows the version tracks catalogue
        // changes.
        assertThat(after.get("maxSeq").asLong()).isGreaterThan(before.get("maxSeq").asLong());
    }
}
