/*
 * Checks that refusals from the services reach the client with the matching HTTP status. One
 * article is pushed through four refusals in turn. Each case needs a different cause: an unknown
 * id, an empty body, an article whose markup an exact group now fixes, and a stale version stamp.
 */
package bg.market.product.article;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;
import bg.market.product.service.ArticleChangedException;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The services' refusals reach the client as 4xx with their message. */
class RefusalsTest extends ApiTest {

    @Test
    void refusalsAnswer404Or400Or409WithTheirMessage() {
        String admin = token(UserRole.ADMIN);
        // A fresh random UUID names no article, so the lookup must answer 404 with the not-found
        // detail.
        Reply missing = call("GET", "/api/products/" + UUID.randomUUID(), null, null);
        assertThat(missing.status()).isEqualTo(404);
        assertThat(missing.json().get("detail").asText()).startsWith("Артикулът не е намерен");

        String id = createArticle("\"name\":\"" + unique("вафла") + "\",\"purchasePrice\":1,\"markupPercent\":20").get("id").asText();
        // An empty body carries no price or markup to apply, so it is refused as bad input.
        Reply badInput = call("PATCH", "/api/products/" + id + "/price", admin, "{}");
        assertThat(badInput.status()).isEqualTo(400);

        String group = call("POST", "/api/markup-groups", admin,
                "{\"name\":\"" + unique("Точна") + "\",\"markupPercent\":15}").json().get("id").asText();
        call("POST", "/api/markup-groups/" + group + "/articles", admin, "{\"articleIds\":[\"" + id + "\"],\"applyNow\":true}");
        // Once the article sits in an exact markup group, setting its own markup conflicts with
        // the group and answers 409.
        Reply exact = call("PATCH", "/api/products/" + id + "/price", admin, "{\"newMarkupPercent\":40}");
        assertThat(exact.status()).isEqualTo(409);

        // The version is a timestamp long before the article existed, so it cannot match the
        // stored one and the update is refused as a concurrent change.
        Reply stale = call("PUT", "/api/products/" + id, admin, "{\"brand\":\"x\",\"version\":\"2000-01-01T00:00:00Z\"}");
        assertThat(stale.status()).isEqualTo(409);
        assertThat(stale.json().get("detail").asText()).isEqualTo(ArticleChangedException.MESSAGE);
    }
}
