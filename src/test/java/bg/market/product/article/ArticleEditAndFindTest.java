/*
 * Drives the article endpoints for editing, status changes, searches, the library, conflicts and
 * PLU answers with real requests. Each test builds a small set of articles whose names share a
 * unique lowercase tag, so every query can be narrowed to them. Names come back upper-cased, so
 * expectations compare against the tag in upper case. Versions answered by each save are fed into
 * the next PUT to check that a stale version is refused.
 */
package bg.market.product.article;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;
import bg.market.product.service.ArticleChangedException;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** Jobs 3-8: edit with sent fields, deactivate/reactivate, the searches, the library, conflicts, PLU answers. */
class ArticleEditAndFindTest extends ApiTest {

    /**
     * JUnit creates a new instance for each test method by default, so each test mints its own
     * ADMIN token.
     */
    private final String admin = token(UserRole.ADMIN);

    /**
     * Adds purchasePrice 1, and adds a 20 percent markup only when the fragment has no
     * markupPercent of its own, so the key never appears twice. Unlike createArticle, the caller
     * passes in the tax group, so several articles can share one.
     */
    private JsonNode article(String taxGroup, String fields) {
        Reply created = call("POST", "/api/products", admin, "{\"taxGroupId\":\"" + taxGroup + "\",\"purchasePrice\":1,"
                + (fields.contains("markupPercent") ? "" : "\"markupPercent\":20,") + fields + "}");
        assertThat(created.status()).as(created.text()).isEqualTo(201);
        return created.json();
    }

    /**
     * fields is appended right after the name, so it must be empty or start with a comma, for
     * example ,"parentId":"...".
     */
    private String group(String fields) {
        return call("POST", "/api/article-groups", admin, "{\"name\":\"" + unique("Група") + "\"" + fields + "}")
                .json().get("id").asText();
    }

    /** A 13-digit product code (380...) with a right GS1 check digit. */
    private static String ean() {
        // Twelve digits: 380 followed by ten random digits between 1000000000 and 9999999998.
        String body = "380" + ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L);
        int sum = 0;
        // Weights run 3, 1, 3, 1 from the rightmost digit leftwards, because w = 4 - w flips
        // between 3 and 1.
        for (int i = body.length() - 1, w = 3; i >= 0; i--, w = 4 - w) {
            sum += (body.charAt(i) - '0') * w;
        }
        // The check digit tops the sum up to a multiple of ten. A sum of 87 gives (10 - 7) % 10 =
        // 3, and a sum of 90 gives (10 - 0) % 10 = 0.
        return body + (10 - sum % 10) % 10;
    }

    private static List<String> names(JsonNode list) {
        List<String> out = new ArrayList<>();
        // Handles both entries that wrap the article in an article field and entries that are the
        // article itself.
        list.forEach(a -> out.add(a.has("article") ? a.get("article").get("name").asText() : a.get("name").asText()));
        return out;
    }

    @Test
    void editChangesOnlyTheSentFieldsAndRefusesAStaleVersion() {
        String grp = group("");
        JsonNode created = createArticle("\"name\":\"" + unique("Мляко") + "\",\"purchasePrice\":1,\"markupPercent\":20,\"brand\":\"верея\",\"description\":\"старо\","
                + "\"groupIds\":[\"" + grp + "\"],\"weight\":1,\"weightUnit\":\"LITER\",\"awaitingCompletion\":true");
        String id = created.get("id").asText();

        // Sends description, an explicit null brand and the current version. brand must be cleared
        // while every unsent field keeps its value.
        Reply edited = call("PUT", "/api/products/" + id, admin,
                "{\"description\":\"ново\",\"brand\":null,\"version\":\"" + created.get("version").asText() + "\"}");
        assertThat(edited.status()).as(edited.text()).isEqualTo(200);
        JsonNode e = edited.json();
        assertThat(e.get("description").asText()).isEqualTo("ново");
        assertThat(e.get("brand").isNull()).isTrue();
        assertThat(e.get("name").asText()).isEqualTo(created.get("name").asText());
        assertThat(e.get("groupNames")).isEqualTo(created.get("groupNames"));
        assertThat(e.get("taxGroupName")).isEqualTo(created.get("taxGroupName"));
        assertThat(e.get("weight").decimalValue()).isEqualByComparingTo("1");
        assertThat(e.get("weightUnit").asText()).isEqualTo("LITER");
        // awaitingCompletion was true at creation and reads false after this edit, even though the
        // edit did not send it.
        assertThat(e.get("awaitingCompletion").asBoolean()).isFalse();

        // The version a save answers is the stored one, so the next save with it goes through.
        String version = e.get("version").asText();
        // Each pass sends the version the previous save answered. Sending specification alone must
        // leave description as set above.
        for (int i = 0; i < 4; i++) {
            Reply again = call("PUT", "/api/products/" + id, admin, "{\"specification\":\"" + i + "\",\"version\":\"" + version + "\"}");
            assertThat(again.status()).as(again.text()).isEqualTo(200);
            assertThat(again.json().get("description").asText()).isEqualTo("ново");
            version = again.json().get("version").asText();
        }

        // Reuses the version from the first edit, which the four saves have since outdated, so the
        // answer is 409 with ArticleChangedException.MESSAGE.
        Reply stale = call("PUT", "/api/products/" + id, admin,
                "{\"description\":\"x\",\"version\":\"" + e.get("version").asText() + "\"}");
        assertThat(stale.status()).isEqualTo(409);
        assertThat(stale.json().get("detail").asText()).isEqualTo(ArticleChangedException.MESSAGE);
        // A CASHIER token may not edit an article and gets 403.
        assertThat(call("PUT", "/api/products/" + id, token(UserRole.CASHIER), "{\"description\":\"x\"}").status()).isEqualTo(403);
    }

    @Test
    void deactivateReactivateKeepAStatusHistoryAndAMergedArticleStaysInactive() {
        String id = createArticle("\"name\":\"" + unique("Вафла") + "\",\"purchasePrice\":1,\"markupPercent\":20").get("id").asText();
        // DELETE deactivates the article, with the performer and reason in the body; it stays
        // readable with active false.
        Reply off = call("DELETE", "/api/products/" + id, admin, "{\"performedBy\":\"Иван\",\"reason\":\"спрян\"}");
        assertThat(off.json().get("active").asBoolean()).isFalse();
        JsonNode on = call("POST", "/api/products/" + id + "/reactivate", admin, null).json();
        assertThat(on.get("active").asBoolean()).isTrue();
        // The answered version is the stored one, so a save with it goes through.
        assertThat(call("PUT", "/api/products/" + id, admin,
                "{\"description\":\"x\",\"version\":\"" + on.get("version").asText() + "\"}").status()).isEqualTo(200);

        // The history is read without a token and lists the newest entry first: the reactivation,
        // then the deactivation with its performer and reason.
        JsonNode history = call("GET", "/api/products/" + id + "/status-history", null, null).json();
        assertThat(history).hasSize(2);
        assertThat(history.get(0).get("action").asText()).isEqualTo("REACTIVATED");
        assertThat(history.get(1).get("action").asText()).isEqualTo("DEACTIVATED");
        assertThat(history.get(1).get("performedBy").asText()).isEqualTo("Иван");
        assertThat(history.get(1).get("reason").asText()).isEqualTo("спрян");

        String merged = createArticle("\"name\":\"" + unique("Вафла") + "\",\"purchasePrice\":1,\"markupPercent\":20").get("id").asText();
        // After merged is merged into id, reactivating merged is refused with 400 and it stays
        // inactive.
        call("POST", "/api/products/merges", admin, "{\"keepId\":\"" + id + "\",\"mergedId\":\"" + merged + "\"}");
        Reply back = call("POST", "/api/products/" + merged + "/reactivate", admin, null);
        assertThat(back.status()).isEqualTo(400);
        assertThat(call("GET", "/api/products/" + merged, null, null).json().get("active").asBoolean()).isFalse();
    }

    @Test
    void findsByTaxGroupGroupNameBarcodeAndTheQuickPickGrid() throws Exception {
        String tax = createTaxGroup();
        String grp = group("");
        // Lower-cased so it matches the query as sent, while answers carry the name upper-cased.
        String tag = unique("srch").toLowerCase();
        String code = ean();
        // Only b gets the EAN and, later, the picture. The articles are created out of
        // alphabetical order to show that the by-group list is sorted by name.
        String a = article(tax, "\"name\":\"b " + tag + "\",\"groupIds\":[\"" + grp + "\"],\"barcodes\":[\"" + code + "\"]").get("id").asText();
        article(tax, "\"name\":\"a " + tag + "\",\"groupIds\":[\"" + grp + "\"]");
        article(tax, "\"name\":\"c " + tag + "\",\"groupIds\":[\"" + grp + "\"]");
        // d has no group and is deactivated, so it should appear only where inactive articles are
        // included.
        String gone = article(tax, "\"name\":\"d " + tag + "\"").get("id").asText();
        call("DELETE", "/api/products/" + gone, admin, null);
        String up = tag.toUpperCase();

        // The tax-group list holds a, b and c but not the deactivated d.
        assertThat(names(call("GET", "/api/products/by-tax-group/" + tax, null, null).json()))
                .containsExactlyInAnyOrder("B " + up, "A " + up, "C " + up);
        assertThat(names(call("GET", "/api/products/active", null, null).json()))
                .contains("A " + up, "B " + up).doesNotContain("D " + up);
        // The group list comes back in name order.
        assertThat(names(call("GET", "/api/products/by-group/" + grp, null, null).json())).containsExactly("A " + up, "B " + up, "C " + up);
        // Pages count from zero, so with size 2, page 1 holds only the third match, with a total
        // of 3 and no more pages.
        JsonNode page = call("GET", "/api/products/by-group/" + grp + "/search?q=" + tag + "&page=1&size=2", null, null).json();
        assertThat(names(page.get("items"))).containsExactly("C " + up);
        assertThat(page.get("totalCount").asLong()).isEqualTo(3);
        assertThat(page.get("hasMore").asBoolean()).isFalse();
        assertThat(names(call("GET", "/api/products/search?q=" + tag, null, null).json())).hasSize(3);
        // With no page given, the first two matches come back by name, and hasMore is true.
        page = call("GET", "/api/products/search/paged?q=" + tag + "&size=2", null, null).json();
        assertThat(names(page.get("items"))).containsExactly("A " + up, "B " + up);
        assertThat(page.get("hasMore").asBoolean()).isTrue();
        // Part of a barcode is enough: the code without its 380 prefix still finds b.
        assertThat(names(call("GET", "/api/products/search-by-name-or-barcode?q=" + code.substring(3), null, null).json()))
                .containsExactly("B " + up);
        // The space is URL-encoded as %20. The inactive d is found only when includeInactive=true
        // is added.
        assertThat(names(call("GET", "/api/products/search-by-name-or-barcode?q=d%20" + tag, null, null).json())).isEmpty();
        assertThat(names(call("GET", "/api/products/search-by-name-or-barcode?q=d%20" + tag + "&includeInactive=true", null, null).json()))
                .containsExactly("D " + up);

        // The multipart body is built by hand because call only sends JSON. The single part is
        // named file and is labelled image/png.
        String boundary = "b" + System.nanoTime();
        byte[] body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nPNG\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpResponse<byte[]> upload = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + port + "/api/products/" + a + "/image"))
                .header("Authorization", "Bearer " + admin).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertThat(upload.statusCode()).isEqualTo(200);
        // The quick-pick grid shows b, which now has a picture, and leaves out a.
        assertThat(names(call("GET", "/api/products/quick-pick", null, null).json())).contains("B " + up).doesNotContain("A " + up);
    }

    @Test
    void libraryFiltersAndTheSharedExport() {
        String tax = createTaxGroup();
        String parent = group("");
        String sub = group(",\"parentId\":\"" + parent + "\"");
        String tag = unique("lib").toLowerCase();
        String code = ean();
        // This article alone has a brand, a weight, a subgroup, an EAN and createdBy. In the table
        // below it appears under shared, while the others appear under local or external.
        article(tax, "\"name\":\"общ " + tag + "\",\"brand\":\"Марка\",\"weight\":0.5,\"weightUnit\":\"KILOGRAM\","
                + "\"groupIds\":[\"" + sub + "\"],\"barcodes\":[\"" + code + "\"],\"createdBy\":\"Администратор\"");
        article(tax, "\"name\":\"местен " + tag + "\"");
        String bare = ean();
        // This article has an EAN but its name lacks the tag, so no library query here finds it.
        // The export must still leave it out.
        article(tax, "\"name\":\"" + unique("гол") + "\",\"barcodes\":[\"" + bare + "\"]");
        String gone = article(tax, "\"name\":\"изтрит " + tag + "\"").get("id").asText();
        call("DELETE", "/api/products/" + gone, admin, null);
        String up = tag.toUpperCase();

        // Each row holds a filter followed by the name prefixes it must return; each prefix gets a
        // space and the upper-cased tag appended.
        String[][] expected = {{"all", "ОБЩ", "МЕСТЕН", "ИЗТРИТ"}, {"active", "ОБЩ", "МЕСТЕН"}, {"deleted", "ИЗТРИТ"},
                {"external", "МЕСТЕН", "ИЗТРИТ"}, {"shared", "ОБЩ"}, {"local", "МЕСТЕН"}};
        for (String[] row : expected) {
            JsonNode page = call("GET", "/api/products/library?q=" + tag + "&filter=" + row[0], null, null).json();
            List<String> want = new ArrayList<>();
            for (int i = 1; i < row.length; i++) want.add(row[i] + " " + up);
            assertThat(names(page.get("items"))).as(row[0]).containsExactlyInAnyOrderElementsOf(want);
            // totalCount must equal the number of matches for that filter.
            assertThat(page.get("totalCount").asLong()).isEqualTo(want.size());
        }
        JsonNode deleted = call("GET", "/api/products/library?q=" + tag + "&filter=deleted", null, null).json().get("items").get(0);
        assertThat(deleted.get("deletedAt").isNull()).isFalse();
        // The deactivated article is listed as deleted, with a deletedAt time and a
        // sharedLibraryNote.
        assertThat(deleted.get("sharedLibraryNote").asText()).isEqualTo("изтрит");

        // The export refuses a CASHIER token and answers a WAREHOUSE token.
        assertThat(call("GET", "/api/products/shared-library-export", token(UserRole.CASHIER), null).status()).isEqualTo(403);
        JsonNode export = call("GET", "/api/products/shared-library-export", token(UserRole.WAREHOUSE), null).json();
        JsonNode mine = null;
        // Finds this run's article among all exported rows by its barcode.
        for (JsonNode x : export) if (code.equals(x.get("barcode").asText())) mine = x;
        assertThat(mine).isNotNull();
        assertThat(export).noneMatch(x -> bare.equals(x.get("barcode").asText()));
        assertThat(mine.get("name").asText()).isEqualTo("ОБЩ " + up);
        // The sent weight of 0.5 comes back as the text 0.5.
        assertThat(mine.get("weight").asText()).isEqualTo("0.5");
        assertThat(mine.get("subgroup").isNull()).isFalse();
    }

    @Test
    void conflictsAndAwaitingCompletionForBackOffice() {
        String tax = createTaxGroup();
        String tag = unique("конфл").toLowerCase();
        // A sale price of 0.5 under the purchase price of 1, plus a barcode from unique that
        // contains letters, gives this one article both the BELOW_COST and the BARCODE_LETTERS
        // notes.
        String below = article(tax, "\"name\":\"сок 500ml " + tag + "\",\"salePrice\":0.5,\"barcodes\":[\"" + unique("AB") + "\"]").get("id").asText();
        // A second article whose display name writes the first one's name in another order and
        // case, which triggers the WRITTEN_DIFFERENTLY note.
        article(tax, "\"displayName\":\"" + tag + " Сок 500 МЛ\"");
        String waiting = article(tax, "\"name\":\"чака " + tag + "\",\"awaitingCompletion\":true,\"awaitingFrom\":\"delivery\"").get("id").asText();

        assertThat(call("GET", "/api/products/conflicts", token(UserRole.CASHIER), null).status()).isEqualTo(403);
        JsonNode report = call("GET", "/api/products/conflicts", token(UserRole.WAREHOUSE), null).json();
        assertThat(report.get("kinds").has("BELOW_COST")).isTrue();
        JsonNode row = null;
        for (JsonNode r : report.get("articles")) if (below.equals(r.get("id").asText())) row = r;
        assertThat(row.get("notes").has("BELOW_COST")).isTrue();
        assertThat(row.get("notes").has("BARCODE_LETTERS")).isTrue();
        assertThat(row.get("notes").get("WRITTEN_DIFFERENTLY").asText()).contains(tag.toUpperCase() + " СОК 500 МЛ");

        // This list needs a token; without one it answers 403.
        assertThat(call("GET", "/api/products/awaiting-completion", null, null).status()).isEqualTo(403);
        JsonNode awaiting = call("GET", "/api/products/awaiting-completion", admin, null).json();
        JsonNode mine = null;
        for (JsonNode a : awaiting) if (waiting.equals(a.get("id").asText())) mine = a;
        // The sent awaitingFrom comes back upper-cased: delivery becomes DELIVERY.
        assertThat(mine.get("from").asText()).isEqualTo("DELIVERY");
        // An edit clears awaitingCompletion, as the edit test shows, so the article leaves the
        // list.
        call("PUT", "/api/products/" + waiting, admin, "{\"description\":\"допълнен\"}");
        assertThat(call("GET", "/api/products/awaiting-completion", admin, null).text()).doesNotContain(waiting);
    }

    @Test
    void pluAnswersFollowTheOccupiedCodes() {
        List<Integer> occupied = new ArrayList<>();
        // Collects the PLUs already taken, by other tests and by earlier runs.
        call("GET", "/api/products/plu/occupied", null, null).json().forEach(p -> occupied.add(p.asInt()));
        int after;
        // Picks a start whose next code is free, so the new article can take after + 1.
        do {
            after = ThreadLocalRandom.current().nextInt(10_000, 90_000);
        } while (occupied.contains(after + 1));
        createArticle("\"name\":\"" + unique("PLU") + "\",\"purchasePrice\":1,\"markupPercent\":5,\"pluCode\":" + (after + 1));
        occupied.add(after + 1);

        List<Integer> now = new ArrayList<>();
        call("GET", "/api/products/plu/occupied", null, null).json().forEach(p -> now.add(p.asInt()));
        assertThat(now).isSorted().containsAll(occupied);
        // Derives the expected answers from the list. The first free code after after skips the
        // taken run that starts at after + 1; with after at 500 and 501 and 502 taken, it is 503.
        // The first and last free codes are found by scanning up from 1 and down from 99999.
        int expectedAfter = after + 1, first = 1, last = 99_999;
        while (now.contains(expectedAfter)) expectedAfter++;
        while (now.contains(first)) first++;
        while (now.contains(last)) last--;
        assertThat(call("GET", "/api/products/plu/first-free-after/" + after, null, null).json().asInt()).isEqualTo(expectedAfter);
        assertThat(call("GET", "/api/products/plu/first-free", null, null).json().asInt()).isEqualTo(first);
        assertThat(call("GET", "/api/products/plu/last-free", null, null).json().asInt()).isEqualTo(last);
        // 99999 is the top of the range scanned above, and asking for a free code after it answers
        // 409.
        assertThat(call("GET", "/api/products/plu/first-free-after/99999", null, null).status()).isEqualTo(409);
    }
}
