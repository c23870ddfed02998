/*
 * Gives the HTTP tests one way to call the running service on its random port. call builds a
 * request with an optional bearer token and an optional JSON body and sends it through one shared
 * client. reply then wraps the answer as a Reply holding status, parsed JSON, raw bytes and
 * headers. The token methods sign JWTs with SECRET and carry uid, name and role claims, so a
 * request can pass the security chain as any role. createTaxGroup and createArticle chain these
 * calls to set up data, while barcode and unique make identifiers that do not clash across tests
 * and runs.
 */
package bg.market.product;

import bg.market.product.security.UserRole;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Base of the tests that call the started service over real HTTP, through the security chain,
 * against PostgreSQL.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTest {

    /** Reads decimals exactly, so 2.5000 stays 2.5000. */
    protected static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

    /** The same default secret as application.yml. */
    static final String SECRET = System.getenv().getOrDefault("JWT_SECRET", "dev-only-secret-change-me-0123456789abcdef");

    /**
     * One client serves every call; an HttpClient is immutable once built and can send many
     * requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * The count starts from the clock's nanoseconds mod one million, so two JVMs started together
     * are unlikely to begin at the same number. incrementAndGet then gives each unique() call
     * within a run its own suffix.
     */
    private static final AtomicLong COUNTER = new AtomicLong(System.nanoTime() % 1_000_000);

    /**
     * Spring fills this with the random port the started server listens on. Every URL in call is
     * built from it, so it only holds a value once the test instance has been injected.
     */
    @LocalServerPort
    protected int port;

    /** Status, parsed JSON (null when the body is not JSON), raw bytes and headers of an answer. */
    public record Reply(int status, JsonNode json, byte[] raw, HttpHeaders headers) {
        public String text() {
            // Decodes the raw bytes as UTF-8, which is still useful for failure messages when json
            // is null.
            return new String(raw, StandardCharsets.UTF_8);
        }
    }

    /** A String body is sent as raw JSON; any other object is serialized; null sends none. */
    protected Reply call(String method, String path, String token, Object body) {
        // A bad URI, a serialization error, an I/O error or an interrupt is rethrown unchecked, so
        // tests need no throws clause. An HTTP error status is not a failure here; it comes back
        // in the Reply.
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
            // A null token sends no Authorization header, which is how tests call endpoints
            // anonymously.
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            if (body != null) {
                // A String is taken as ready-made JSON, so tests can send explicit nulls such as
                // "brand":null or out-of-range values that Map.of bodies cannot hold, since Map.of
                // refuses null values.
                String text = body instanceof String s ? s : JSON.writeValueAsString(body);
                request.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(text));
            } else {
                // method(...) is used for every verb, so GET, PUT, PATCH and DELETE all take the
                // same path, with or without a body.
                request.method(method, HttpRequest.BodyPublishers.noBody());
            }
            // The body is read as bytes so image answers stay intact; reply then tries to parse
            // JSON from them.
            return reply(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Reply reply(HttpResponse<byte[]> response) {
        JsonNode json = null;
        try {
            // An empty body, as with 204, leaves json null instead of causing a parse error. A
            // body that is not JSON is caught below and also leaves json null.
            json = response.body().length == 0 ? null : JSON.readTree(response.body());
        } catch (Exception notJson) {
            // binary or text body
        }
        return new Reply(response.statusCode(), json, response.body(), response.headers());
    }

    protected static String token(UserRole role) {
        // Each call gets a fresh random user id. The role name lowercased becomes the username
        // (ADMIN gives admin), and the display name is prefixed with the role name.
        return token(role, UUID.randomUUID(), role.name().toLowerCase(), "Тест " + role.name());
    }

    protected static String token(UserRole role, UUID userId, String username, String fullName) {
        // Tokens are valid for one hour from signing. This matters for static tokens minted once
        // at class load, such as ReplicationTest.ADMIN.
        Instant now = Instant.now();
        // The HMAC key comes from SECRET's UTF-8 bytes. Keys.hmacShaKeyFor refuses keys shorter
        // than 256 bits, so SECRET must be at least 32 bytes long.
        return Jwts.builder()
                .subject(username)
                .claim("uid", userId.toString())
                .claim("name", fullName)
                .claim("role", role.name())
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusSeconds(3600)))
                .signWith(Keys.hmacShaKeyFor(SECRET.getBytes(StandardCharsets.UTF_8)))
                .compact();
    }

    /** Creates a 20 % tax group (fiscal group Б) with a unique name and gives its id. */
    protected String createTaxGroup() {
        // The name is made unique so repeated runs against the same database do not collide. The
        // id is read without a status check, so a refused create shows up here as an exception,
        // not as an assertion.
        return call("POST", "/api/tax-groups", token(UserRole.ADMIN),
                "{\"name\":\"" + unique("ДДС") + "\",\"vatPercent\":20,\"fiscalTaxGroup\":\"B\"}").json().get("id").asText();
    }

    /** Creates an article as ADMIN from the given JSON fields, in a new tax group; the answer must be 201. */
    protected JsonNode createArticle(String fields) {
        // Every article gets its own new tax group. The caller's fields are spliced in after
        // taxGroupId, so they must form a JSON fragment without braces and without a trailing
        // comma, for example "name":"X","purchasePrice":1.
        Reply created = call("POST", "/api/products", token(UserRole.ADMIN),
                "{\"taxGroupId\":\"" + createTaxGroup() + "\"," + fields + "}");
        // The failure carries the status and the body text, so a refused create shows the
        // service's reason.
        if (created.status() != 201) {
            throw new AssertionError("article not created: " + created.status() + " " + created.text());
        }
        return created.json();
    }

    /** A random in-store barcode (prefix 29, 14 digits). */
    protected static String barcode() {
        // Twelve random digits drawn from 100000000000 to 999999999999 follow 29, making 14
        // characters. The lower bound keeps a leading zero out, so the length never changes.
        return "29" + ThreadLocalRandom.current().nextLong(100_000_000_000L, 1_000_000_000_000L);
    }

    /** A text no other test run has used. */
    protected static String unique(String prefix) {
        // The suffix is the base-36 milliseconds followed by the counter, so prefix X gives X-,
        // then the millis in base 36, then the count. The counter keeps two calls in the same
        // millisecond apart.
        return prefix + "-" + Long.toString(System.currentTimeMillis(), 36) + COUNTER.incrementAndGet();
    }
}
