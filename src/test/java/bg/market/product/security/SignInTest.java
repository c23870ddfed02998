/*
 * Checks the role rules on tax-group writes: anyone may list, only an admin token may create, and
 * a token with a broken signature or a past expiry is treated like no token, giving 403. The
 * expired token is signed here with the server's own secret, so only its expiry is wrong.
 */
package bg.market.product.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bg.market.product.ApiTest;
import bg.market.product.domain.FiscalTaxGroup;
import bg.market.product.dto.TaxGroupCreateRequest;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

class SignInTest extends ApiTest {

    /**
     * Read from the same property the server uses, so the expired token's signature is valid.
     */
    @Value("${security.jwt.secret}")
    String secret;

    @Test
    void writesFollowTheRoleRules() {
        assertEquals(200, call("GET", "/api/tax-groups", null, null).status());
        // With no token the write gives 403, not 401.
        assertEquals(403, call("POST", "/api/tax-groups", null, taxGroup()).status());
        assertEquals(403, call("POST", "/api/tax-groups", token(UserRole.CASHIER), taxGroup()).status());
        assertEquals(201, call("POST", "/api/tax-groups", token(UserRole.ADMIN), taxGroup()).status());
    }

    @Test
    void tamperedOrExpiredTokenIsLikeNone() {
        String good = token(UserRole.ADMIN);
        int sig = good.lastIndexOf('.') + 1;
        // Swaps the first signature character between 'A' and 'B', so it always changes.
        String tampered = good.substring(0, sig) + (good.charAt(sig) == 'A' ? 'B' : 'A') + good.substring(sig + 1);
        String expired = Jwts.builder()
                .subject("ivan").claim("uid", UUID.randomUUID().toString())
                .claim("name", "Иван Петров").claim("role", UserRole.ADMIN.name())
                .expiration(new Date(System.currentTimeMillis() - 60_000))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                .compact();

        assertEquals(403, call("POST", "/api/tax-groups", tampered, taxGroup()).status());
        assertEquals(403, call("POST", "/api/tax-groups", expired, taxGroup()).status());
    }

    private static TaxGroupCreateRequest taxGroup() {
        return new TaxGroupCreateRequest(unique("ДДС"), new BigDecimal("20.00"), FiscalTaxGroup.B);
    }
}
