/*
 * Drives the product-naming endpoints over HTTP: supplier document spellings, similar-article
 * lookup, abbreviations, brand counts and name classification, group keyword rules, and the Flyway
 * migrations on a throwaway schema. Each test builds its own articles through article(), which
 * creates one tax group on first use and keeps its id in taxGroup, so later articles in the same
 * test reuse it. Names come from word(), random letter strings, so tests can share one database
 * without matching each other's rows. Checks read the status or JSON of the Reply that call()
 * returns.
 */
package bg.market.product.names;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.product.ApiTest;
import bg.market.product.security.UserRole;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;

/** Jobs 26-29 (supplier spellings, abbreviations, classification, keyword rules) and 34 (migrations). */
class NamesTest extends ApiTest {

    /**
     * Built once per test instance; every write below uses this admin token, while reads pass null
     * to show they need no token.
     */
    private final String admin = token(UserRole.ADMIN);
    /**
     * Null until the first article() call in a test, which fills it.
     */
    private String taxGroup;

    @Test
    void supplierSpellingsAreRememberedListedFoundExportedAndForgotten() {
        String article = article(word() + " " + word() + " 400г", null);
        String spelling = word() + " " + word() + " кашкавал";
        UUID supplier = UUID.randomUUID();
        String body = "{\"documentName\":\"" + spelling + "\",\"supplierId\":\"" + supplier + "\",\"supplierName\":\"Доставчик ООД\"}";
        call("POST", "/api/products/" + article + "/supplier-names", admin, body);
        // The same spelling upper-cased counts as the same entry, so timesSeen goes from 1 to 2
        // and no second row is added; the export below then shows the upper-case form.
        Reply again = call("POST", "/api/products/" + article + "/supplier-names", admin, body.replace(spelling, spelling.toUpperCase()));
        assertThat(again.json().get("timesSeen").asInt()).isEqualTo(2);
        String loose = word() + " " + word();
        // Stored without a supplier, so later lookups can find it by name alone.
        String looseId = call("POST", "/api/products/" + article + "/supplier-names", admin, "{\"documentName\":\"" + loose + "\"}")
                .json().get("id").asText();
        // Two rows: the supplier spelling seen twice, and the loose one.
        assertThat(call("GET", "/api/products/" + article + "/supplier-names", null, null).json()).hasSize(2);

        // A trailing dot still gives similarity 1.0, so that punctuation is ignored when matching.
        assertThat(call("GET", "/api/products/by-document-name?name=" + enc(spelling + ".") + "&supplierId=" + supplier, null, null)
                .json().get("similarity").asDouble()).isEqualTo(1.0);
        // One extra letter still matches within this supplier, scoring somewhere between 0.85 and
        // 0.99.
        Reply near = call("GET", "/api/products/by-document-name?name=" + enc(spelling + "и") + "&supplierId=" + supplier, null, null);
        assertThat(near.json().get("similarity").asDouble()).isBetween(0.85, 0.99);
        // Without the supplier id the same near spelling finds nothing (204), while the exact
        // loose spelling below is still found.
        assertThat(call("GET", "/api/products/by-document-name?name=" + enc(spelling + "и"), null, null).status()).isEqualTo(204);
        assertThat(call("GET", "/api/products/by-document-name?name=" + enc(loose), null, null).json().get("articleId").asText()).isEqualTo(article);

        // Keeps the last exported row for this supplier; it stays null if none matches, and the
        // assertion below then fails.
        JsonNode exported = null;
        for (JsonNode row : call("GET", "/api/products/supplier-names-export", admin, null).json()) {
            exported = supplier.toString().equals(row.get("supplierId").asText()) ? row : exported;
        }
        assertThat(exported.get("documentName").asText()).isEqualTo(spelling.toUpperCase());

        assertThat(call("DELETE", "/api/products/supplier-names/" + looseId, admin, null).status()).isEqualTo(204);
        // A second delete of the same id gives 404 rather than 204.
        assertThat(call("DELETE", "/api/products/supplier-names/" + looseId, admin, null).status()).isEqualTo(404);
        assertThat(call("GET", "/api/products/by-document-name?name=" + enc(loose), null, null).status()).isEqualTo(204);
    }

    @Test
    void similarArticlesShareTwoWordsAndThoseWithoutDifferencesComeFirst() {
        // The first two articles share both words and the third shares only `one`, so it must not
        // be listed.
        String one = word();
        String two = word();
        String bigger = article(one + " " + two + " 1кг", null);
        String same = article(one + " " + two + " 500г", null);
        article(one + " " + word() + " 500г", null);
        // The query writes "500 г" with a space, yet the 500г article still counts as having no
        // differences and comes first, while the 1кг one follows with a single difference.
        JsonNode similar = call("GET", "/api/products/similar?name=" + enc(one + " " + two + " 500 г"), admin, null).json();
        assertThat(similar).hasSize(2);
        assertThat(similar.get(0).get("id").asText()).isEqualTo(same);
        assertThat(similar.get(1).get("id").asText()).isEqualTo(bigger);
        assertThat(similar.get(1).get("differences")).hasSize(1);
    }

    @Test
    void abbreviationsAreKeptAndShortenAndExpandNames() {
        String phrase = word() + " " + word();
        // A random number keeps the short form unique across runs; the trailing dot must survive
        // shortening and expanding.
        String shortForm = "Q" + ThreadLocalRandom.current().nextInt(1_000_000) + ".";
        Reply created = call("POST", "/api/name-abbreviations", admin, "{\"phrase\":\"" + phrase + "\",\"abbreviation\":\"" + shortForm + "\",\"note\":\"бележка\"}");
        String id = created.json().get("id").asText();
        // The same phrase in upper case is a duplicate and gives 400, so phrases are compared
        // without regard to case.
        assertThat(call("POST", "/api/name-abbreviations", admin, "{\"phrase\":\"" + phrase.toUpperCase() + "\",\"abbreviation\":\"X\"}").status()).isEqualTo(400);

        String name = "ново " + phrase.toUpperCase() + " 1л";
        Reply shortened = call("GET", "/api/name-abbreviations/apply?name=" + enc(name), null, null);
        // The upper-cased phrase inside the name is replaced by the short form and the rest of the
        // name is kept as it was.
        assertThat(shortened.json().get("shortened").asText()).isEqualTo("ново " + shortForm + " 1л");
        Reply expanded = call("GET", "/api/name-abbreviations/expand?name=" + enc("ново " + shortForm.toLowerCase() + " 1л"), null, null);
        // Expanding matches the lower-cased short form and puts back the phrase as first stored.
        assertThat(expanded.json().get("shortened").asText()).isEqualTo("ново " + phrase + " 1л");

        // The body has no note, yet the note stays "бележка", so leaving a field out does not
        // clear it; active false turns the abbreviation off.
        Reply edited = call("PUT", "/api/name-abbreviations/" + id, admin, "{\"phrase\":\"" + phrase + "\",\"abbreviation\":\"" + shortForm + "\",\"active\":false}");
        assertThat(edited.json().get("note").asText()).isEqualTo("бележка");
        // An inactive abbreviation is no longer applied, so the applied list is empty.
        assertThat(call("GET", "/api/name-abbreviations/apply?name=" + enc(name), null, null).json().get("applied")).isEmpty();
        assertThat(call("DELETE", "/api/name-abbreviations/" + id, admin, null).status()).isEqualTo(204);
        assertThat(call("DELETE", "/api/name-abbreviations/" + id, admin, null).status()).isEqualTo(404);
    }

    @Test
    void brandsAreCountedNamesClassifiedAndArticlesStacked() {
        // An upper-case random word, so the count below includes only this test's four articles.
        String brand = word().toUpperCase();
        String one = word();
        String group = unique("Група");
        call("POST", "/api/article-groups", admin, "{\"name\":\"" + group + "\"}");
        // Maps the keyword `one` to the new group; classify uses this rule below.
        call("POST", "/api/group-keyword-rules", admin, "{\"keyword\":\"" + one + "\",\"groupName\":\"" + group + "\"}");
        String plain = article(one + " " + brand + " 400г", brand);
        article(one + " " + brand + " 2% 400г", brand);
        String salted = article(one + " солено " + brand + " 400г", brand);
        article(one + " " + brand + " 1кг", brand);

        long uses = 0;
        // Keeps the uses of the row for this brand, 0 if absent; four articles were created with
        // it.
        for (JsonNode b : call("GET", "/api/products/brands", null, null).json()) {
            uses = b.get("brand").asText().equals(brand) ? b.get("uses").asLong() : uses;
        }
        assertThat(uses).isEqualTo(4);

        // Lower-case brand, "3.5 %" and "400 гр" test how classification normalises a raw name.
        JsonNode classified = call("GET", "/api/products/classify?name=" + enc(one + " " + brand.toLowerCase() + " 3.5 % 400 гр"), admin, null).json();
        assertThat(classified.get("brand").asText()).isEqualTo(brand);
        // Everything is upper-cased, the decimal point becomes a comma and the space before % is
        // dropped, while the space before ГР stays.
        assertThat(classified.get("storedName").asText()).isEqualTo(one.toUpperCase() + " " + brand + " 3,5% 400 ГР");
        assertThat(classified.get("groups").findValuesAsText("name")).contains(group);
        assertThat(classified.get("place").get("groupName").asText()).isEqualTo(group);

        // The stack of `plain` holds the articles with the same words and size that differ by one
        // token: "2%" and "солено"; the 1кг article is left out.
        JsonNode stack = call("GET", "/api/products/" + plain + "/stack", admin, null).json();
        assertThat(stack).hasSize(2);
        assertThat(stack.findValuesAsText("difference")).containsExactlyInAnyOrder("2%", "солено");
        // Seen from the salted article, the plain one differs by the absence of the word, so it is
        // reported as "без солено".
        assertThat(call("GET", "/api/products/" + salted + "/stack", admin, null).json().findValuesAsText("difference")).contains("без солено");
        assertThat(call("GET", "/api/products/" + plain + "/stack", token(UserRole.CASHIER), null).status()).isEqualTo(403);
    }

    @Test
    void groupKeywordRulesAreListedCreatedEditedAndDeleted() {
        String keyword = word();
        String group = unique("Група");
        // Keyword upper-cased and padded with spaces; the reply below holds the trimmed lower-case
        // word.
        Reply created = call("POST", "/api/group-keyword-rules", admin, "{\"keyword\":\" " + keyword.toUpperCase() + " \",\"groupName\":\" " + group + "\"}");
        assertThat(created.json().get("keyword").asText()).isEqualTo(keyword);
        // The group is not created until later, so the rule reports that it does not exist.
        assertThat(created.json().get("groupExists").asBoolean()).isFalse();
        String id = created.json().get("id").asText();

        call("POST", "/api/article-groups", admin, "{\"name\":\"" + group + "\"}");
        Reply edited = call("PUT", "/api/group-keyword-rules/" + id, admin, "{\"keyword\":\"" + keyword + "\",\"groupName\":\"" + group + "\",\"active\":false,\"yields\":true}");
        assertThat(edited.json().get("active").asBoolean()).isFalse();
        assertThat(edited.json().get("yields").asBoolean()).isTrue();
        JsonNode listed = null;
        for (JsonNode rule : call("GET", "/api/group-keyword-rules", null, null).json()) {
            listed = id.equals(rule.get("id").asText()) ? rule : listed;
        }
        // groupExists is true once the group exists, so it is worked out when the rule is read.
        assertThat(listed.get("groupExists").asBoolean()).isTrue();

        assertThat(call("DELETE", "/api/group-keyword-rules/" + id, admin, null).status()).isEqualTo(204);
        assertThat(call("DELETE", "/api/group-keyword-rules/" + id, admin, null).status()).isEqualTo(404);
    }

    /** Job 34: V1 on an empty schema, then V31 upper-cases the names stored before it. */
    @Test
    void migrationsBuildTheSchemaAndUpperCaseTheStoredNames() throws Exception {
        // The DB_URL environment variable overrides the local default.
        String url = System.getenv().getOrDefault("DB_URL", "jdbc:postgresql://localhost:5432/product");
        // The nanoTime in base 36 gives each run its own schema name.
        String schema = "migration_" + Long.toString(System.nanoTime(), 36);
        try (Connection db = DriverManager.getConnection(url, "product", "product")) {
            try {
                // Builds the schema only up to version 1, so the rows below are stored as they
                // were before the later migration.
                flyway(url, schema).target("1").load().migrate();
                UUID taxGroup = UUID.randomUUID();
                UUID article = UUID.randomUUID();
                // A positional insert, so it depends on the column order of tax_groups in version
                // 1.
                db.createStatement().execute("INSERT INTO " + schema + ".tax_groups VALUES ('" + taxGroup + "', 'ддс', 20, 'B')");
                db.createStatement().execute("INSERT INTO " + schema + ".articles (id, sku, name, display_name, brand, tax_group_id, created_at, updated_at) "
                        + "VALUES ('" + article + "', 'SKU-1', '  кисело   мляко ', null, 'верея', '" + taxGroup + "', now(), now())");

                // A fresh configuration with no target applies exactly one more migration.
                assertThat(flyway(url, schema).load().migrate().migrationsExecuted).isEqualTo(1);
                ResultSet row = db.createStatement().executeQuery("SELECT name, display_name, brand FROM " + schema + ".articles");
                assertThat(row.next()).isTrue();
                // Leading, trailing and doubled spaces are gone and the name is upper-cased.
                assertThat(row.getString("name")).isEqualTo("КИСЕЛО МЛЯКО");
                        assertThat(row.getString("brand")).isEqualTo("ВЕРЕЯ");
                    } finally {
                // Runs even when an assertion fails, so no test schema is left behind.
                db.createStatement().execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            }
        }
    }

    private static org.flywaydb.core.api.configuration.FluentConfiguration flyway(String url, String schema) {
        // A new configuration each call, so target("1") of the first run does not carry into the
        // second.
        return Flyway.configure().dataSource(url, "product", "product").schemas(schema).locations("classpath:db/migration");
    }

    /** An article bought at 1.00 with a 20 % markup, in a new tax group. */
    private String article(String name, String brand) {
        // Creates the tax group once, with a unique name, and reuses its id for every later
        // article in the test.
        taxGroup = taxGroup != null ? taxGroup : call("POST", "/api/tax-groups", admin, "{\"name\":\"" + unique("ДДС") + "\",\"vatPercent\":20,\"fiscalTaxGroup\":\"B\"}")
                .json().get("id").asText();
        // The brand field is left out entirely when brand is null.
        Reply created = call("POST", "/api/products", admin, "{\"name\":\"" + name + "\",\"taxGroupId\":\"" + taxGroup + "\",\"purchasePrice\":1.00,"
                + "\"markupPercent\":20" + (brand == null ? "" : ",\"brand\":\"" + brand + "\"") + "}");
        assertThat(created.status()).isEqualTo(201);
        return created.json().get("id").asText();
    }

    /** A word of letters only that no other name holds. */
    private static String word() {
        // Eight random characters counted from 'а' after a fixed prefix give 26 to the 8th
        // choices.
        StringBuilder word = new StringBuilder("жн");
        for (int i = 0; i < 8; i++) {
            word.append((char) ('а' + ThreadLocalRandom.current().nextInt(26)));
        }
        return word.toString();
    }

    private static String enc(String text) {
        // Encodes for query strings; spaces become '+', and Cyrillic, '%' and '.' are escaped so
        // the server receives them intact.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
