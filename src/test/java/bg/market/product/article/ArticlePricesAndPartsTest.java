/*
 * Exercises the per-article sub-resources through the API: price changes by markup, by hand and by
 * delivery, plus barcodes, group links, the picture, labels, bundles and recipes. Each test builds
 * fresh articles with the article helper and then follows one change into later reads, such as the
 * price history, the label queue or a composite's recomputed prices. Role checks sit beside the
 * successful paths and show which of ADMIN, WAREHOUSE and CASHIER each write needs. upload sends
 * multipart by hand because call only sends JSON.
 */
package bg.market.product.article;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 9-15: prices, barcodes, groups, picture, labels, bundles and recipes of an article. */
class ArticlePricesAndPartsTest extends ApiTest {

    /**
     * Supplies random picture bytes, so the byte-for-byte read-back cannot pass by chance.
     */
    private static final Random RANDOM = new Random();

    private final String admin = token(UserRole.ADMIN);

    @Test
    void salePriceByMarkupAndByHandIsJournalledPerArticleAndPerPeriod() {
        // The article starts at a purchase price of 1.00 with 20 percent. The markup change to 30
        // gives 1.00 * 1.30 = 1.30.
        String id = article("1.00", "20", barcode());
        JsonNode byMarkup = call("PATCH", "/api/products/" + id + "/price", admin,
                "{\"newMarkupPercent\":30,\"changedBy\":\"b\",\"reason\":\"нова надценка\"}").json();
        assertThat(byMarkup.get("salePrice").decimalValue()).isEqualByComparingTo("1.30");
        // A hand-set price of 1.55 marks the price as manual and works the markup back: (1.55 -
        // 1.00) / 1.00 = 55 percent.
        JsonNode byHand = call("PATCH", "/api/products/" + id + "/price", admin, "{\"manualSalePrice\":1.55}").json();
        assertThat(byHand.get("priceManual").asBoolean()).isTrue();
        assertThat(byHand.get("markupPercent").decimalValue()).isEqualByComparingTo("55");
        assertThat(call("PATCH", "/api/products/" + id + "/price", token(UserRole.CASHIER),
                "{\"newMarkupPercent\":10}").status()).isEqualTo(403);

        // Two entries, newest first: the manual 1.55, then the markup change with its reason.
        JsonNode history = call("GET", "/api/products/" + id + "/price-history", admin, null).json();
        assertThat(history).hasSize(2);
        assertThat(history.get(0).get("newPrice").decimalValue()).isEqualByComparingTo("1.55");
        assertThat(history.get(1).get("reason").asText()).isEqualTo("нова надценка");
        LocalDate today = LocalDate.now();
        // from is tomorrow and to is yesterday, the reverse of the usual order, yet both of
        // today's changes are found by articleId.
        JsonNode period = call("GET", "/api/products/price-history?from=" + today.plusDays(1) + "&to=" + today.minusDays(1),
                admin, null).json();
        assertThat(ofArticle(period, id, "articleId")).hasSize(2);

        // A range markup group only lets markups inside its band through.
        String range = call("POST", "/api/markup-groups", admin, "{\"name\":\"" + unique("Обхват")
                + "\",\"minMarkupPercent\":10,\"maxMarkupPercent\":30}").json().get("id").asText();
        // applyNow true puts the article under the 10 to 30 band at once, so 40 is refused with
        // 409 and 25 goes through.
        call("POST", "/api/markup-groups/" + range + "/articles", admin, "{\"articleIds\":[\"" + id + "\"],\"applyNow\":true}");
        assertThat(call("PATCH", "/api/products/" + id + "/price", admin, "{\"newMarkupPercent\":40}").status()).isEqualTo(409);
        assertThat(call("PATCH", "/api/products/" + id + "/price", admin, "{\"newMarkupPercent\":25}").status()).isEqualTo(200);
    }

    @Test
    void deliveryPriceAppliesPendingMarkupAlertsAndRepricesComposites() {
        // milk sells at 2.00 * 1.25 = 2.50. shake's recipe is 2 of milk, so shake's purchase price
        // follows milk's.
        String milk = article("2.00", "25", barcode());
        String shake = article("1.00", "50", barcode());
        call("PUT", "/api/products/" + shake + "/recipe", admin, recipe(milk, "2"));
        String pending = call("POST", "/api/markup-groups", admin,
                "{\"name\":\"" + unique("Чакаща") + "\",\"markupPercent\":40}").json().get("id").asText();
        // applyNow false leaves the 40 percent pending on milk until its next purchase price.
        call("POST", "/api/markup-groups/" + pending + "/articles", admin, "{\"articleIds\":[\"" + milk + "\"],\"applyNow\":false}");

        // An empty body, a zero price and a negative price are each refused with 400.
        for (String wrong : List.of("{}", "{\"newPurchasePrice\":0}", "{\"newPurchasePrice\":-3}")) {
            assertThat(call("PATCH", "/api/products/" + milk + "/purchase-price", token(UserRole.WAREHOUSE), wrong).status())
                    .isEqualTo(400);
        }
        String delivery = "{\"newPurchasePrice\":3.00,\"performedBy\":\"склад\"}";
        assertThat(call("PATCH", "/api/products/" + milk + "/purchase-price", token(UserRole.CASHIER), delivery).status())
                .isEqualTo(403);
        Reply repriced = call("PATCH", "/api/products/" + milk + "/purchase-price", token(UserRole.WAREHOUSE), delivery);
        assertThat(repriced.status()).isEqualTo(200);
        // The delivery applies the pending 40 percent, 3.00 * 1.40 = 4.20, and clears
        // pendingMarkupPercent.
        assertThat(repriced.json().get("markupPercent").decimalValue()).isEqualByComparingTo("40");
        assertThat(repriced.json().get("salePrice").decimalValue()).isEqualByComparingTo("4.20");
        assertThat(repriced.json().get("pendingMarkupPercent").isNull()).isTrue();

        // milk's alerts must include the jump from 2.50 to 4.20.
        List<JsonNode> alerts = ofArticle(call("GET", "/api/products/price-change-alerts", admin, null).json(), milk, "articleId");
        assertThat(alerts).anyMatch(a -> a.get("oldSalePrice").decimalValue().compareTo(new BigDecimal("2.50")) == 0
                && a.get("newSalePrice").decimalValue().compareTo(new BigDecimal("4.20")) == 0);
        // The composite follows milk: its purchase price is 2 * 3.00 = 6.00, and its sale price at
        // its own 50 percent is 9.00.
        JsonNode composite = call("GET", "/api/products/" + shake, admin, null).json();
        assertThat(composite.get("purchasePrice").decimalValue()).isEqualByComparingTo("6.00");
        assertThat(composite.get("salePrice").decimalValue()).isEqualByComparingTo("9.00");
    }

    @Test
    void barcodesAreAddedReplacedAndRetiredButNeverTheLast() {
        String first = barcode();
        String second = barcode();
        String third = barcode();
        String id = article("1.00", "20", first);
        // Adding a second code lists both codes; adding the same code again is refused with 400.
        assertThat(barcodes(call("POST", "/api/products/" + id + "/barcodes", admin, "{\"code\":\"" + second + "\"}")))
                .containsExactlyInAnyOrder(first, second);
        assertThat(call("POST", "/api/products/" + id + "/barcodes", admin, "{\"code\":\"" + second + "\"}").status())
                .isEqualTo(400);
        // A PUT on first swaps it for third.
        assertThat(barcodes(call("PUT", "/api/products/" + id + "/barcodes/" + first, admin, "{\"code\":\"" + third + "\"}")))
                .containsExactlyInAnyOrder(second, third);
        assertThat(barcodes(call("DELETE", "/api/products/" + id + "/barcodes/" + second, admin, null))).containsExactly(third);
        // The only remaining code cannot be removed; the answer is 400 with a detail naming this
        // case.
        Reply last = call("DELETE", "/api/products/" + id + "/barcodes/" + third, admin, null);
        assertThat(last.status()).isEqualTo(400);
        assertThat(last.json().get("detail").asText()).contains("последния баркод");
        // first was already replaced, so deleting it answers 404.
        assertThat(call("DELETE", "/api/products/" + id + "/barcodes/" + first, admin, null).status()).isEqualTo(404);
    }

    @Test
    void groupsKeepOneSubgroupPerParentAndFixedCaps() {
        String id = article("1.00", "15", barcode());
        String parent = group("{\"name\":\"" + unique("РОД") + "\"}");
        JsonNode sub1 = call("POST", "/api/article-groups", admin, "{\"name\":\"" + unique("ПОД") + "\",\"parentId\":\"" + parent + "\"}").json();
        JsonNode sub2 = call("POST", "/api/article-groups", admin, "{\"name\":\"" + unique("ПОД") + "\",\"parentId\":\"" + parent + "\"}").json();
        // After both subgroups of one parent are linked, the answer lists two group names, one of
        // them sub2's.
        call("POST", "/api/products/" + id + "/groups/" + sub1.get("id").asText(), admin, null);
        JsonNode joined = call("POST", "/api/products/" + id + "/groups/" + sub2.get("id").asText(), admin, null).json();
        assertThat(joined.get("groupNames")).hasSize(2).anyMatch(n -> n.asText().equals(sub2.get("name").asText()));

        // A fixed-markup group capped at 10 refuses the article at 15 percent with 400.
        Reply capped = call("POST", "/api/products/" + id + "/groups/"
                + group("{\"name\":\"" + unique("ФИКС") + "\",\"fixedMarkup\":true,\"maxMarkupPercent\":10}"), admin, null);
        assertThat(capped.status()).isEqualTo(400);
        // A cap of 20 takes the article at 15 percent. Raising the markup to 25, above the cap, is
        // then refused with 400.
        String roomy = group("{\"name\":\"" + unique("ФИКС") + "\",\"fixedMarkup\":true,\"maxMarkupPercent\":20}");
        call("POST", "/api/products/" + id + "/groups/" + roomy, admin, null);
        assertThat(call("PATCH", "/api/products/" + id + "/price", admin, "{\"newMarkupPercent\":25}").status()).isEqualTo(400);

        // Removing the parent link leaves one group name, and the parent's own list reads empty.
        JsonNode left = call("DELETE", "/api/products/" + id + "/groups/" + parent, admin, null).json();
        assertThat(left.get("groupNames")).hasSize(1);
        assertThat(call("GET", "/api/products/by-group/" + parent, null, null).json()).isEmpty();
    }

    @Test
    void pictureIsUploadedReadBackAndDeleted() throws Exception {
        String id = article("1.00", "20", barcode());
        byte[] picture = new byte[3000];
        RANDOM.nextBytes(picture);
        // Sends 3000 random bytes as image/png.
        Reply uploaded = upload(id, picture, "image/png");
        assertThat(uploaded.status()).isEqualTo(200);
        assertThat(uploaded.json().get("hasImage").asBoolean()).isTrue();

        Reply read = call("GET", "/api/products/" + id + "/image", null, null);
        // The picture reads back byte-for-byte, with the same Content-Type and without a token.
        assertThat(read.raw()).isEqualTo(picture);
        assertThat(read.headers().firstValue("Content-Type")).hasValue("image/png");

        assertThat(call("DELETE", "/api/products/" + id + "/image", admin, null).json().get("hasImage").asBoolean()).isFalse();
        assertThat(call("GET", "/api/products/" + id + "/image", null, null).status()).isEqualTo(404);
    }

    @Test
    void labelsWaitUntilPrintedAtTheCurrentPrice() {
        String bar = barcode();
        String id = article("2.00", "50", bar);
        // The label carries the barcode and the price 2.00 * 1.50 = 3.00, and the new article
        // waits in the print queue.
        JsonNode label = call("GET", "/api/products/" + id + "/label", null, null).json();
        assertThat(label.get("barcode").asText()).isEqualTo(bar);
        assertThat(label.get("price").decimalValue()).isEqualByComparingTo("3.00");
        assertThat(waiting(id)).isTrue();

        // One real id and one random id are sent; only the real one counts, so marked is 1.
        Reply marked = call("POST", "/api/products/labels-printed", token(UserRole.CASHIER),
                "{\"items\":[{\"articleId\":\"" + id + "\"},{\"articleId\":\"" + UUID.randomUUID() + "\"}]}");
        assertThat(marked.json().get("marked").asInt()).isEqualTo(1);
        assertThat(waiting(id)).isFalse();
        // A price change puts the article's label back in the queue.
        call("PATCH", "/api/products/" + id + "/price", admin, "{\"newMarkupPercent\":60}");
        assertThat(waiting(id)).isTrue();

        // Barcodes keep one order, so every read of the label shows the lowest code.
        List<String> codes = List.of(barcode(), barcode(), barcode());
        // The codes go in unsorted. Collections.min on strings matches numeric order here because
        // every code has 14 digits.
        String many = createArticle("\"name\":\"" + unique("арт") + "\",\"purchasePrice\":1,\"markupPercent\":20,\"barcodes\":[\""
                + String.join("\",\"", codes) + "\"]").get("id").asText();
        for (int i = 0; i < 6; i++) {
            assertThat(call("GET", "/api/products/" + many + "/label", null, null).json().get("barcode").asText())
                    .isEqualTo(Collections.min(codes));
        }
    }

    @Test
    void bundleBarcodesResolveToTheirParentAndEditOnlySentFields() {
        String id = article("1.00", "20", barcode());
        String box = barcode();
        // The first bundle is created with the code box. Reusing box for a second bundle is
        // refused with 400, which leaves one bundle.
        JsonNode bundle = call("POST", "/api/products/" + id + "/bundles", admin,
                "{\"barcode\":\"" + box + "\",\"name\":\"Кашон\",\"unitOfMeasure\":\"PACK\",\"quantityPerBundle\":6}").json();
        String bundleId = bundle.get("id").asText();
        assertThat(call("POST", "/api/products/" + id + "/bundles", admin,
                "{\"barcode\":\"" + box + "\",\"name\":\"Стек\",\"unitOfMeasure\":\"PACK\",\"quantityPerBundle\":3}").status())
                .isEqualTo(400);
        assertThat(call("GET", "/api/products/" + id + "/bundles", null, null).json()).hasSize(1);

        // Only quantityPerBundle is sent, so the name stays.
        JsonNode edited = call("PUT", "/api/products/bundles/" + bundleId, admin, "{\"quantityPerBundle\":8}").json();
        assertThat(edited.get("name").asText()).isEqualTo("Кашон");
        assertThat(edited.get("quantityPerBundle").asInt()).isEqualTo(8);
        // Looking up box gives the parent article together with the bundle's name and its
        // multiplier of 8.
        JsonNode resolved = call("GET", "/api/products/by-barcode/" + box, null, null).json();
        assertThat(resolved.get("id").asText()).isEqualTo(id);
        assertThat(resolved.get("bundleName").asText()).isEqualTo("Кашон");
        assertThat(resolved.get("bundleQuantityMultiplier").asInt()).isEqualTo(8);

        // Deleting the bundle answers 204, after which its code no longer resolves and gives 404.
        assertThat(call("DELETE", "/api/products/bundles/" + bundleId, admin, null).status()).isEqualTo(204);
        assertThat(call("GET", "/api/products/by-barcode/" + box, null, null).status()).isEqualTo(404);
    }

    @Test
    void recipeRepricesTheCompositeAndRefusesCompositeIngredients() {
        String flour = article("1.25", "20", barcode());
        String sugar = article("3.10", "20", barcode());
        String cake = article("1.00", "20", barcode());
        // cake's purchase price becomes 2 * 1.25 + 0.5 * 3.10 = 2.50 + 1.55 = 4.05, and its sale
        // price at 20 percent is 4.05 * 1.20 = 4.86.
        Reply saved = call("PUT", "/api/products/" + cake + "/recipe", admin,
                "{\"lines\":[{\"ingredientArticleId\":\"" + flour + "\",\"quantity\":2},"
                        + "{\"ingredientArticleId\":\"" + sugar + "\",\"quantity\":0.5}]}");
        assertThat(saved.status()).isEqualTo(200);
        assertThat(call("GET", "/api/products/" + cake + "/recipe", null, null).json()).hasSize(2);
        JsonNode priced = call("GET", "/api/products/" + cake, admin, null).json();
        assertThat(priced.get("composite").asBoolean()).isTrue();
        assertThat(priced.get("purchasePrice").decimalValue()).isEqualByComparingTo("4.05");
        assertThat(priced.get("salePrice").decimalValue()).isEqualByComparingTo("4.86");

        String box = article("1.00", "20", barcode());
        // cake already has a recipe, so it may not be an ingredient of box. flour, itself an
        // ingredient of cake, is also refused a recipe of its own.
        Reply nested = call("PUT", "/api/products/" + box + "/recipe", admin, recipe(cake, "1"));
        assertThat(nested.status()).isEqualTo(400);
        assertThat(nested.json().get("detail").asText()).contains("рецепта в рецепта");
        assertThat(call("PUT", "/api/products/" + flour + "/recipe", admin, recipe(box, "1")).status()).isEqualTo(400);
    }

    /**
     * Creates an article in a new tax group through createArticle and gives its id. Prices are
     * passed as JSON number text, such as "1.00".
     */
    private String article(String purchase, String markup, String barcode) {
        return createArticle("\"name\":\"" + unique("арт") + "\",\"purchasePrice\":" + purchase + ",\"markupPercent\":" + markup
                + ",\"barcodes\":[\"" + barcode + "\"]").get("id").asText();
    }

    private String group(String body) {
        return call("POST", "/api/article-groups", admin, body).json().get("id").asText();
    }

    /**
     * Builds a one-line recipe body, with quantity inserted as a raw JSON number.
     */
    private static String recipe(String ingredient, String quantity) {
        return "{\"lines\":[{\"ingredientArticleId\":\"" + ingredient + "\",\"quantity\":" + quantity + "}]}";
    }

    private static List<String> barcodes(Reply reply) {
        List<String> out = new ArrayList<>();
        reply.json().get("barcodes").forEach(b -> out.add(b.asText()));
        return out;
    }

    /**
     * Keeps the entries whose given field, read as text, equals id. The field is articleId in the
     * price lists and id in the label queue.
     */
    private static List<JsonNode> ofArticle(JsonNode list, String id, String field) {
        List<JsonNode> out = new ArrayList<>();
        list.forEach(n -> {
            if (n.get(field).asText().equals(id)) {
                out.add(n);
            }
        });
        return out;
    }

    /**
     * True while the article is listed in labels-to-print.
     */
    private boolean waiting(String id) {
        return !ofArticle(call("GET", "/api/products/labels-to-print", null, null).json(), id, "id").isEmpty();
    }

    /** POST /{id}/image as multipart/form-data with one part named file. */
    private Reply upload(String id, byte[] data, String contentType) throws Exception {
        // A UUID boundary makes a match inside the random picture bytes practically impossible.
        String boundary = "b" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The data is written raw between the part headers and the closing boundary, so binary
        // bytes pass unchanged.
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/products/" + id + "/image"))
                .header("Authorization", "Bearer " + admin)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
        // The answer goes through reply, so json holds the updated article.
        return reply(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray()));
    }
}
