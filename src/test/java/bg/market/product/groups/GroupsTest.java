/*
 * Drives tax groups, article groups and markup groups through the HTTP API as admin. Small helpers
 * create a tax group, an article costing 10.00 at 10 % markup, or an article group, and return
 * their ids. The tests chain those ids through create, edit, list, place and delete calls. Prices
 * follow purchase × (1 + markup / 100): 10.00 at 10 % gives 11, at 30 % gives 13, at 50 % gives
 * 15. Names come from unique and word so that runs sharing a database do not collide.
 */
package bg.market.product.groups;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Jobs 23-25: tax groups, article groups with their placement, markup groups. */
class GroupsTest extends ApiTest {

    /**
     * Shared by every call in this class that needs admin rights.
     */
    private final String admin = token(UserRole.ADMIN);

    /**
     * Used only to write a row state the API itself would refuse to create.
     */
    @Autowired
    JdbcTemplate jdbc;

    @Test
    void taxGroupsAreCreatedEditedByTheSentFieldsListedAndDeletedOnlyWhenUnusedAndTheirVatMatchesTheFiscalGroup() {
        String name = unique("ДДС");
        Reply created = call("POST", "/api/tax-groups", admin, "{\"name\":\"" + name + "\",\"vatPercent\":5,\"fiscalTaxGroup\":\"ZH\"}");
        assertThat(created.status()).isEqualTo(201);
        String id = created.json().get("id").asText();
        // Only the VAT is sent, and the name must survive, so edits touch just the sent fields.
        Reply edited = call("PUT", "/api/tax-groups/" + id, admin, "{\"vatPercent\":7}");
        assertThat(edited.json().get("name").asText()).isEqualTo(name);
        assertThat(call("GET", "/api/tax-groups/" + id, null, null).json().get("vatPercent").decimalValue()).isEqualByComparingTo("7");
        assertThat(call("GET", "/api/tax-groups", null, null).json().findValuesAsText("name")).contains(name);
        // Fiscal group B is refused for a 7 % group, and the detail names the 20.00 % rate it
        // requires.
        assertThat(call("PUT", "/api/tax-groups/" + id, admin, "{\"fiscalTaxGroup\":\"B\"}").json().get("detail").asText()).contains("20.00% ДДС");
        assertThat(call("DELETE", "/api/tax-groups/" + id, admin, null).status()).isEqualTo(204);
        assertThat(call("GET", "/api/tax-groups/" + id, null, null).status()).isEqualTo(404);

        // This tax group gets one article, so deleting it is refused and the detail counts that
        // one article.
        String used = taxGroup();
        article(used, unique("ХЛЯБ"), null);
        Reply refused = call("DELETE", "/api/tax-groups/" + used, admin, null);
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.json().get("detail").asText()).contains("1 артикула");
    }

    @Test
    void articleGroupsAreCreatedEditedListedAndDeletedWithTheirArticlesAndPlacedByKeyword() {
        String word = word();
        String main = unique("Група");
        // The description set here must survive the later edit that does not send it.
        String groupId = group("{\"name\":\"" + main + "\",\"description\":\"стара\"}");
        String sub = unique("Подгрупа");
        String subId = group("{\"name\":\"" + sub + "\",\"parentId\":\"" + groupId + "\"}");
        Reply edited = call("PUT", "/api/article-groups/" + groupId, admin, "{\"name\":\"" + main + "\",\"excludedFromLoyaltyCardDiscount\":true}");
        assertThat(edited.json().get("description").asText()).isEqualTo("стара");
        assertThat(edited.json().get("excludedFromLoyaltyCardDiscount").asBoolean()).isTrue();
        List<String> ids = call("GET", "/api/article-groups", null, null).json().findValuesAsText("id");
        // The listing places each subgroup directly after its parent.
        assertThat(ids.indexOf(subId)).isEqualTo(ids.indexOf(groupId) + 1);

        // A keyword rule places the name into the group and its subgroup.
        call("POST", "/api/group-keyword-rules", admin, "{\"keyword\":\"" + word + "\",\"groupName\":\"" + main
                + "\",\"subgroupName\":\"" + sub + "\"}");
        // The rule matches by keyword, so the word with a weight suffix still lands in the
        // subgroup.
        Reply place = call("GET", "/api/article-groups/place?name=" + enc(word + " 200г"), null, null);
        assertThat(place.json().get("subgroupId").asText()).isEqualTo(subId);
        // A fresh random word matches no rule, so placement finds nothing and answers 204.
        assertThat(call("GET", "/api/article-groups/place?name=" + enc(word()), null, null).status()).isEqualTo(204);

        // The name is upper case, yet the suggestion below still finds the lower-case keyword.
        String article = article(taxGroup(), word.toUpperCase() + " 200Г", null);
        JsonNode suggestion = null;
        for (JsonNode s : call("GET", "/api/article-groups/suggestions", admin, null).json()) {
            // The loop keeps the suggestion for this article and ignores those for others.
            suggestion = article.equals(s.get("articleId").asText()) ? s : suggestion;
        }
        assertThat(suggestion.get("groupId").asText()).isEqualTo(groupId);
        // The second entry names a random group id that does not exist, so it is refused while the
        // first is placed.
        Reply placed = call("POST", "/api/article-groups/place", admin, "[{\"articleId\":\"" + article + "\",\"groupId\":\"" + groupId
                + "\",\"subgroupId\":\"" + subId + "\"},{\"articleId\":\"" + article + "\",\"groupId\":\"" + java.util.UUID.randomUUID() + "\"}]");
        assertThat(placed.json().get("placed").asInt()).isEqualTo(1);
        assertThat(placed.json().get("refused")).hasSize(1);
        // Placement links both the group and its subgroup, hence two names.
        assertThat(call("GET", "/api/products/" + article, null, null).json().get("groupNames")).hasSize(2);

        // Deleting the parent also removes its subgroup and unlinks the article from both.
        assertThat(call("DELETE", "/api/article-groups/" + groupId, admin, null).status()).isEqualTo(204);
        assertThat(call("GET", "/api/article-groups/" + subId, null, null).status()).isEqualTo(404);
        assertThat(call("GET", "/api/products/" + article, null, null).json().get("groupNames")).isEmpty();
    }

    @Test
    void retiringOldGroupsIsPreviewedThenDoneAndTheReadyGroupsExistAfterwards() {
        String old = unique("Стара");
        String oldId = group("{\"name\":\"" + old + "\"}");
        String article = article(taxGroup(), unique("СОЛ"), "\"groupIds\":[\"" + oldId + "\"],");

        // The preview lists the group for deletion but leaves it in place, as the next check
        // shows.
        assertThat(call("GET", "/api/article-groups/retire-old/preview", null, null).json().get("deleted").toString()).contains(old);
        assertThat(call("GET", "/api/article-groups/" + oldId, null, null).status()).isEqualTo(200);

        Reply done = call("POST", "/api/article-groups/retire-old", admin, null);
        assertThat(done.json().get("deleted").toString()).contains(old);
        assertThat(call("GET", "/api/article-groups/" + oldId, null, null).status()).isEqualTo(404);
        assertThat(call("GET", "/api/products/" + article, null, null).json().get("groupNames")).isEmpty();
        // After retiring, the listing holds these fixed group names as well.
        assertThat(call("GET", "/api/article-groups", null, null).json().findValuesAsText("name")).contains("Мляко, млечни продукти и яйца", "Яйца");
    }

    @Test
    void markupGroupsRepriceTheirMembersNowOrLeaveThePercentPending() {
        String taxGroup = taxGroup();
        String first = article(taxGroup, unique("ВАФЛА"), null);
        String second = article(taxGroup, unique("ВАФЛА"), null);
        String exactName = unique("Точна");
        String exact = call("POST", "/api/markup-groups", admin, "{\"name\":\"" + exactName + "\",\"markupPercent\":30}").json().get("id").asText();
        // Giving only bounds makes a range group, and its rule is described as text.
        Reply range = call("POST", "/api/markup-groups", admin, "{\"name\":\"" + unique("Рамка") + "\",\"minMarkupPercent\":15,\"maxMarkupPercent\":25}");
        assertThat(range.json().get("rule").asText()).isEqualTo("от 15 до 25 %");
        // An exact percent together with a bound is refused as an invalid rule.
        assertThat(call("POST", "/api/markup-groups", admin, "{\"name\":\"" + unique("Грешна") + "\",\"markupPercent\":10,\"maxMarkupPercent\":20}").status()).isEqualTo(400);
        String rangeId = range.json().get("id").asText();

        Reply added = call("POST", "/api/markup-groups/" + exact + "/articles", admin, "{\"articleIds\":[\"" + first + "\"],\"applyNow\":true}");
        assertThat(added.json().get("repricedNow").asInt()).isEqualTo(1);
        // Applied now at 30 %: 10.00 × 1.30 = 13.
        assertThat(priced(first, "salePrice")).isEqualByComparingTo("13");
        // An article with only a display name is named by it in the alert.
        String shown = unique("Вафла");
        // The empty name and the displayName passed as `more` make an article known only by its
        // display name.
        String displayOnly = article(taxGroup, "", "\"displayName\":\"" + shown + "\",");
        call("POST", "/api/markup-groups/" + exact + "/articles", admin, "{\"articleIds\":[\"" + displayOnly + "\"],\"applyNow\":true}");
        assertThat(call("GET", "/api/products/price-change-alerts", admin, null).json())
                .anyMatch(a -> a.get("articleId").asText().equals(displayOnly) && a.get("articleName").asText().equalsIgnoreCase(shown));
        // Without applyNow the range's lower bound of 15 is only pending, so the sale price stays
        // 10.00 × 1.10 = 11.
        call("POST", "/api/markup-groups/" + rangeId + "/articles", admin, "{\"articleIds\":[\"" + second + "\"]}");
        assertThat(priced(second, "pendingMarkupPercent")).isEqualByComparingTo("15");
        assertThat(priced(second, "salePrice")).isEqualByComparingTo("11");

        // Changing the exact percent without applyNow leaves 40 pending on the member.
        call("PUT", "/api/markup-groups/" + exact, admin, "{\"name\":\"" + exactName + "\",\"markupPercent\":40}");
        assertThat(priced(first, "pendingMarkupPercent")).isEqualByComparingTo("40");
        // With applyNow the 50 % takes effect at once: 10.00 × 1.50 = 15, and nothing stays
        // pending.
        Reply now = call("PUT", "/api/markup-groups/" + exact, admin, "{\"name\":\"" + exactName + "\",\"markupPercent\":50,\"applyNow\":true}");
        assertThat(now.json().get("pendingCount").asInt()).isZero();
        assertThat(priced(first, "salePrice")).isEqualByComparingTo("15");
        // A cashier may not read markup groups at all.
        assertThat(call("GET", "/api/markup-groups/" + exact, token(UserRole.CASHIER), null).status()).isEqualTo(403);

        Reply removed = call("DELETE", "/api/markup-groups/" + exact + "/articles/" + first, admin, null);
        // Only the display-only article is left in the group.
        assertThat(removed.json().get("articleCount").asInt()).isEqualTo(1);
        // A row with no bounds, as a replicated row may hold, is still described.
        jdbc.update("UPDATE markup_groups SET min_markup_percent = NULL, max_markup_percent = NULL WHERE id = ?::uuid", rangeId);
        assertThat(call("GET", "/api/markup-groups/" + rangeId, admin, null).json().get("rule").asText()).isEqualTo("без ограничение");
        // Deleting the range group detaches its member and drops the member's pending percent.
        assertThat(call("DELETE", "/api/markup-groups/" + rangeId, admin, null).status()).isEqualTo(204);
        assertThat(call("GET", "/api/markup-groups/" + rangeId, admin, null).status()).isEqualTo(404);
        JsonNode detached = call("GET", "/api/products/" + second, admin, null).json();
        assertThat(detached.get("markupGroupId").isNull()).isTrue();
        assertThat(detached.get("pendingMarkupPercent").isNull()).isTrue();
    }

    /**
     * Reads one numeric field of an article as admin, so cost fields are visible.
     */
    private java.math.BigDecimal priced(String article, String field) {
        return call("GET", "/api/products/" + article, admin, null).json().get(field).decimalValue();
    }

    /**
     * Creates an article group from a raw JSON body, checks for 201 and returns its id.
     */
    private String group(String body) {
        Reply created = call("POST", "/api/article-groups", admin, body);
        assertThat(created.status()).isEqualTo(201);
        return created.json().get("id").asText();
    }

    /**
     * Creates a 20 % tax group on fiscal group B, a pairing the tax-group test shows is accepted.
     */
    private String taxGroup() {
        return call("POST", "/api/tax-groups", admin, "{\"name\":\"" + unique("ДДС") + "\",\"vatPercent\":20,\"fiscalTaxGroup\":\"B\"}")
                .json().get("id").asText();
    }

    /** An article bought at 10.00 with a 10 % markup. */
    private String article(String taxGroup, String name, String more) {
        Reply created = call("POST", "/api/products", admin, "{" + (more == null ? "" : more) + "\"name\":\"" + name
                + "\",\"taxGroupId\":\"" + taxGroup + "\",\"purchasePrice\":10.00,\"markupPercent\":10}");
        assertThat(created.status()).isEqualTo(201);
        return created.json().get("id").asText();
    }

    /** A word of letters only that no other name holds. */
    static String word() {
        StringBuilder word = new StringBuilder("дз");
        for (int i = 0; i < 9; i++) {
            word.append((char) ('а' + ThreadLocalRandom.current().nextInt(26)));
        }
        return word.toString();
    }

    /**
     * Encodes the text as UTF-8 for a query parameter, so Cyrillic letters and the space survive
     * the URL.
     */
    static String enc(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }
}
