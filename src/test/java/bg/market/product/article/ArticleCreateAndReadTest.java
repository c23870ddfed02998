/*
 * Creates articles through the API and reads them back. It checks the computed sale price, the
 * upper-cased name, and the three lookups by id, by barcode and by PLU. A second test checks that
 * an article group's default markup fills in an omitted markupPercent. It also checks that create
 * is refused with 400 for a PLU or barcode already in use, and for a weighted article with no
 * price per kilogram.
 */
package bg.market.product.article;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 2: create an article, read it back by id, barcode and PLU; the refusals of create. */
class ArticleCreateAndReadTest extends ApiTest {

    /**
     * Picks a random PLU from 100000 to 99999998, which lies above the 1 to 99999 range scanned in
     * ArticleEditAndFindTest, so it rarely meets a code already taken.
     */
    static int freePlu() {
        return ThreadLocalRandom.current().nextInt(100_000, 99_999_999);
    }

    @Test
    void createsAnArticleAndReadsItBackByIdBarcodeAndPlu() {
        String code = barcode();
        int plu = freePlu();
        JsonNode created = createArticle("\"name\":\"" + unique("кисело мляко") + "\",\"purchasePrice\":2.00,\"markupPercent\":25,"
                + "\"barcodes\":[\"" + code + "\"],\"pluCode\":" + plu);
        // A purchase price of 2.00 with a 25 percent markup gives 2.00 * 1.25 = 2.5. The text
        // check then requires the answer to keep four decimals, 2.5000, which JSON reads exactly.
        assertThat(created.get("salePrice").decimalValue()).isEqualByComparingTo("2.5");
        assertThat(created.get("salePrice").asText()).isEqualTo("2.5000");
        // Names come back upper-cased, and the unique suffix follows the hyphen.
        assertThat(created.get("name").asText()).startsWith("КИСЕЛО МЛЯКО-");
        String id = created.get("id").asText();

        // All three lookups must give the same article with its barcode, and all are read without
        // a token.
        for (String path : new String[] {"/api/products/" + id, "/api/products/by-barcode/" + code, "/api/products/by-plu/" + plu}) {
            Reply read = call("GET", path, null, null);
            assertThat(read.status()).as(path).isEqualTo(200);
            assertThat(read.json().get("id").asText()).isEqualTo(id);
            assertThat(read.json().get("barcodes").get(0).asText()).isEqualTo(code);
        }
        // A fresh random barcode is expected to be unused, so the lookup answers 404.
        assertThat(call("GET", "/api/products/by-barcode/" + barcode(), null, null).status()).isEqualTo(404);
    }

    @Test
    void createTakesTheGroupMarkupAndRefusesTakenIdentifiersAndAWeightedArticleWithoutPricePerKg() {
        String admin = token(UserRole.ADMIN);
        String group = call("POST", "/api/article-groups", admin,
                "{\"name\":\"" + unique("Група") + "\",\"defaultMarkupPercent\":30}").json().get("id").asText();
        int plu = freePlu();
        String code = barcode();
        // No markupPercent is sent, so the article takes the group's 30 percent: 1.00 * 1.30 =
        // 1.30.
        JsonNode first = createArticle("\"name\":\"" + unique("хляб") + "\",\"purchasePrice\":1.00,\"groupIds\":[\"" + group
                + "\"],\"pluCode\":" + plu + ",\"barcodes\":[\"" + code + "\"]");
        assertThat(first.get("markupPercent").decimalValue()).isEqualByComparingTo("30");
        assertThat(first.get("salePrice").decimalValue()).isEqualByComparingTo("1.30");

        String taxGroup = createTaxGroup();
        // A new tax group is used so that only the PLU collides. The refusal's detail must name
        // the article that already holds the code.
        Reply samePlu = call("POST", "/api/products", admin, "{\"taxGroupId\":\"" + taxGroup
                + "\",\"name\":\"" + unique("друг") + "\",\"purchasePrice\":1,\"markupPercent\":10,\"pluCode\":" + plu + "}");
        assertThat(samePlu.status()).isEqualTo(400);
        assertThat(samePlu.json().get("detail").asText()).contains(first.get("name").asText());

        Reply sameBarcode = call("POST", "/api/products", admin, "{\"taxGroupId\":\"" + taxGroup
                + "\",\"name\":\"" + unique("трети") + "\",\"purchasePrice\":1,\"markupPercent\":10,\"barcodes\":[\"" + code + "\"]}");
        assertThat(sameBarcode.status()).isEqualTo(400);

        // weighted set to true with no price per kilogram must be refused.
        Reply weighted = call("POST", "/api/products", admin, "{\"taxGroupId\":\"" + taxGroup
                + "\",\"name\":\"" + unique("сирене") + "\",\"purchasePrice\":1,\"markupPercent\":10,\"weighted\":true}");
        assertThat(weighted.status()).isEqualTo(400);
    }
}
