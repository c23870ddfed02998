/*
 * Runs the barcode lookup and search against an HttpServer the test starts on a free local port,
 * and points the application at it through online-catalog.base-url before the Spring context
 * starts. The product handler answers by code: three fixed codes give a not-found body, a 500 and
 * a dropped connection, and any other code a full product. ASKED counts how often each code
 * reached the server, which shows whether the application answered from what it had kept. The
 * search handler keeps the decoded search terms for the test to compare, and the last test calls
 * OnlineBarcodeCatalog.pack directly.
 */
package bg.market.product.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bg.market.product.ApiTest;
import bg.market.product.domain.UnitOfMeasure;
import bg.market.product.security.UserRole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Търсене на баркод онлайн срещу HTTP сървър, пуснат от самия тест. */
class OnlineBarcodeCatalogTest extends ApiTest {

    private static final String UNKNOWN = "2000000000008";
    private static final String FAILS = "2000000000015";
    private static final String SILENT = "2000000000022";

    /**
     * Written on the server's threads and read on the test thread, hence a concurrent map.
     */
    private static final Map<String, Integer> ASKED = new ConcurrentHashMap<>();
    /**
     * Volatile so the test thread sees the value the handler wrote.
     */
    private static volatile String searchTerms;
    /**
     * Started when the class loads, so the port exists before the property supplier below is read.
     */
    private static final HttpServer CATALOG = start();

    private static HttpServer start() {
        try {
            // Port 0 lets the system pick a free port; the actual port is read from getAddress().
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/api/v2/product/", ex -> {
                String code = ex.getRequestURI().getPath().substring("/api/v2/product/".length());
                // Adds one to the count for this code, starting it at 1.
                ASKED.merge(code, 1, Integer::sum);
                switch (code) {
                    case UNKNOWN -> send(ex, 200, "{\"status\":0,\"code\":\"" + code + "\"}");
                    case FAILS -> send(ex, 500, "{}");
                    case SILENT -> ex.close(); // затваря връзката без отговор
                    default -> send(ex, 200, "{\"status\":1,\"code\":\"" + code + "\",\"product\":{"
                            + "\"product_name\":\"Кисело мляко\",\"brands\":\"Верея\",\"quantity\":\"400 g\","
                            + "\"image_url\":\"http://img/" + code + ".jpg\"}}");
                }
            });
            server.createContext("/cgi/search.pl", ex -> {
                String raw = ex.getRequestURI().getRawQuery();
                // Captures the search_terms value from the raw query and decodes it, turning '+'
                // back into spaces.
                searchTerms = URLDecoder.decode(raw.replaceAll(".*search_terms=([^&]*).*", "$1"), StandardCharsets.UTF_8);
                send(ex, 200, "{\"products\":[{\"code\":\"3800000000010\",\"product_name\":\"Кисело мляко\","
                        + "\"brands\":\"Верея\",\"quantity\":\"1,5 кг\"},{\"code\":\"3800000000027\","
                        + "\"product_name\":\"Прясно мляко\",\"brands\":\"Верея\",\"quantity\":\"1 l\"}]}");
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, which differs from the character count for Cyrillic
        // text.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @DynamicPropertySource
    static void catalog(DynamicPropertyRegistry registry) {
        // A supplier, so the port is read only when Spring resolves the property.
        registry.add("online-catalog.base-url", () -> "http://localhost:" + CATALOG.getAddress().getPort());
        // A short timeout keeps the dropped-connection case quick.
        registry.add("online-catalog.timeout", () -> "2s");
    }

    @AfterAll
    static void stop() {
        CATALOG.stop(0);
    }

    private Reply lookup(String code) {
        // Lookups are made with a warehouse token.
        return call("GET", "/api/products/barcode-lookup/" + code, token(UserRole.WAREHOUSE), null);
    }

    @Test
    void foundCodeIsKeptAndThenAnsweredWithoutAskingAgain() {
        String code = barcode();
        Reply first = lookup(code);
        assertEquals(200, first.status());
        assertTrue(first.json().get("found").asBoolean());
        assertFalse(first.json().get("fromKept").asBoolean());
        assertEquals("Кисело мляко", first.json().get("name").asText());
        assertEquals("GRAM", first.json().get("packUnit").asText());
        // "400 g" from the catalog becomes amount 400 in GRAM.
        assertEquals(400, first.json().get("packAmount").asInt());

        Reply second = lookup(code);
        assertTrue(second.json().get("found").asBoolean());
        assertTrue(second.json().get("fromKept").asBoolean());
        assertEquals("Верея", second.json().get("brand").asText());
        assertEquals("http://img/" + code + ".jpg", second.json().get("imageUrl").asText());
        // Two lookups but one catalog request: the second answer came from the kept copy.
        assertEquals(1, ASKED.get(code));
    }

    @Test
    void unknownCodeIsNotFound() {
        Reply reply = lookup(UNKNOWN);
        assertEquals(200, reply.status());
        assertFalse(reply.json().get("found").asBoolean());
        assertEquals(1, ASKED.get(UNKNOWN));
        assertFalse(lookup(UNKNOWN).json().get("found").asBoolean()); // не се пази
        // Not-found answers are not kept, so the second lookup asks the catalog again.
        assertEquals(2, ASKED.get(UNKNOWN));
    }

    @Test
    void catalogErrorOrSilenceGivesNoteNotError() {
        for (String code : new String[] {FAILS, SILENT}) {
            Reply reply = lookup(code);
            // The code is passed as the message, so a failure names which case broke.
            assertEquals(200, reply.status(), code);
            assertFalse(reply.json().get("found").asBoolean(), code);
            assertFalse(reply.json().get("note").asText().isBlank(), code);
        }
    }

    @Test
    void searchSendsQueryWithBrandAndReturnsHits() {
        Reply reply = call("GET", "/api/products/barcode-search?q=" + URLEncoder.encode("мляко", StandardCharsets.UTF_8)
                + "&brand=" + URLEncoder.encode("Верея", StandardCharsets.UTF_8), token(UserRole.CASHIER), null);
        assertEquals(200, reply.status());
        // The query and the brand are joined with a space, and that same text is sent to the
        // catalog.
        assertEquals("мляко Верея", reply.json().get("searched").asText());
        assertEquals("мляко Верея", searchTerms);
        assertEquals(2, reply.json().get("hits").size());
        // Hits keep the catalog's order; "1 l" gives LITER and "1,5 кг" gives KILOGRAM.
        assertEquals("3800000000027", reply.json().get("hits").get(1).get("code").asText());
        assertEquals("LITER", reply.json().get("hits").get(1).get("packUnit").asText());
        assertEquals("KILOGRAM", reply.json().get("hits").get(0).get("packUnit").asText());
    }

    @Test
    void quantityTextGivesAmountAndUnit() {
        assertPack("500 g", "500", UnitOfMeasure.GRAM);
        // A decimal comma and a Cyrillic unit are read as 1.5 KILOGRAM.
        assertPack("1,5 кг", "1.5", UnitOfMeasure.KILOGRAM);
        assertPack("330 ml", "330", UnitOfMeasure.MILLILITER);
        assertPack("1 l", "1", UnitOfMeasure.LITER);
        assertPack("0.5L", "0.5", UnitOfMeasure.LITER);
        assertPack("250 гр", "250", UnitOfMeasure.GRAM);
        // Centilitres become millilitres, so 33 cl gives 330.
        assertPack("33 cl", "330", UnitOfMeasure.MILLILITER);
        // For a multipack the amount is one item's size, 200, not the total.
        assertPack("2 x 200 мл", "200", UnitOfMeasure.MILLILITER);
        // A count in pieces gives no pack, and so does null text.
        assertNull(OnlineBarcodeCatalog.pack("6 бр"));
        assertNull(OnlineBarcodeCatalog.pack(null));
    }

    private static void assertPack(String text, String amount, UnitOfMeasure unit) {
        OnlineBarcodeCatalog.Pack pack = OnlineBarcodeCatalog.pack(text);
        assertNotNull(pack, text);
        // compareTo ignores scale, so 1.5 and 1.50 count as equal.
        assertEquals(0, new BigDecimal(amount).compareTo(pack.amount()), text);
        assertEquals(unit, pack.unit(), text);
    }
}
