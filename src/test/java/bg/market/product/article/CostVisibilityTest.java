/*
 * Checks that an article's cost fields are visible only to privileged roles. The test creates an
 * article at cost 4 with a 25 % markup, then moves it into a 30 % markup group with immediate
 * repricing. It then reads the article and its price history as different callers. The sale price
 * and new price come back for everyone, while purchase price, markup, group and the history's
 * reason come back only for some.
 */
package bg.market.product.article;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Cost figures reach only ADMIN and WAREHOUSE; a cashier's price history loses its reasons. */
class CostVisibilityTest extends ApiTest {

    @Test
    void costFiguresAreHiddenFromCallersWhoMayNotSeeThem() {
        String admin = token(UserRole.ADMIN);
        String id = createArticle("\"name\":\"" + unique("кафе") + "\",\"purchasePrice\":4,\"markupPercent\":25").get("id").asText();
        String group = call("POST", "/api/markup-groups", admin,
                "{\"name\":\"" + unique("Кафе") + "\",\"markupPercent\":30}").json().get("id").asText();
        // Applying now reprices the article from 4 × 1.25 = 5.00 to 4 × 1.30 = 5.20, which is the
        // sale price checked below.
        call("POST", "/api/markup-groups/" + group + "/articles", admin, "{\"articleIds\":[\"" + id + "\"],\"applyNow\":true}");

        // A null token makes the call with no credentials, so an anonymous caller and a cashier
        // must both get the stripped view.
        for (String hidden : new String[] {null, token(UserRole.CASHIER)}) {
            JsonNode article = call("GET", "/api/products/" + id, hidden, null).json();
            assertThat(article.get("purchasePrice").isNull()).isTrue();
            assertThat(article.get("markupPercent").isNull()).isTrue();
            assertThat(article.get("markupGroupId").isNull()).isTrue();
            // The exact flag reads false here even though the group is exact, so hidden callers
            // cannot infer group membership from it.
            assertThat(article.get("markupGroupExact").asBoolean()).isFalse();
            // Compared as text, so the scale of four decimals is part of what is asserted.
            assertThat(article.get("salePrice").asText()).isEqualTo("5.2000");
        }
        for (String shown : new String[] {admin, token(UserRole.WAREHOUSE)}) {
            JsonNode article = call("GET", "/api/products/" + id, shown, null).json();
            // Compared by value, so "4" matches 4.0000 whatever scale the response uses.
            assertThat(article.get("purchasePrice").decimalValue()).isEqualByComparingTo("4");
            assertThat(article.get("markupGroupId").asText()).isEqualTo(group);
            assertThat(article.get("markupGroupExact").asBoolean()).isTrue();
        }

        // The first history entry is the repricing to 5.2 caused by the group.
        JsonNode history = call("GET", "/api/products/" + id + "/price-history", token(UserRole.CASHIER), null).json();
        assertThat(history.get(0).get("reason").isNull()).isTrue();
        assertThat(history.get(0).get("newPrice").decimalValue()).isEqualByComparingTo("5.2");
        // The admin sees a reason, and it mentions the group's 30 %.
        assertThat(call("GET", "/api/products/" + id + "/price-history", admin, null).json().get(0).get("reason").asText())
                .contains("30");
    }
}
