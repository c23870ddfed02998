package bg.market.product.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Чете {@code Authorization: Bearer <token>}, проверява HS256 подписа и срока с
 * {@code security.jwt.secret} и поставя {@link AuthenticatedUser} с единствено право
 * {@code ROLE_<role>}. Липсващ, повреден, подправен или изтекъл токен оставя заявката
 * анонимна - правилата в SecurityConfig решават; филтърът сам не отказва.
 */
@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private static final String BEARER = "Bearer ";

    private final JwtParser parser;

    public JwtAuthenticationFilter(@Value("${security.jwt.secret}") String secret) {
        byte[] key = secret.getBytes(StandardCharsets.UTF_8);
        if (key.length < 32) {
            throw new IllegalStateException("security.jwt.secret трябва да е поне 32 байта");
        }
        this.parser = Jwts.parser().verifyWith(Keys.hmacShaKeyFor(key)).build();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header != null && header.startsWith(BEARER)) {
            AuthenticatedUser user = read(header.substring(BEARER.length()).trim());
            if (user != null) {
                var authentication = new UsernamePasswordAuthenticationToken(user, null,
                        List.of(new SimpleGrantedAuthority("ROLE_" + user.role().name())));
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        }
        chain.doFilter(request, response);
    }

    /** The user of a valid token, or null for anything that is not one. */
    private AuthenticatedUser read(String token) {
        try {
            Claims claims = parser.parseSignedClaims(token).getPayload();
            String uid = claims.get("uid", String.class);
            String role = claims.get("role", String.class);
            if (uid == null || role == null || claims.getSubject() == null) {
                return null;
            }
            return new AuthenticatedUser(UUID.fromString(uid), claims.getSubject(),
                    claims.get("name", String.class), UserRole.valueOf(role));
        } catch (JwtException | IllegalArgumentException e) {
            // IllegalArgumentException: empty token, bad uid or unknown role.
            return null;
        }
    }

    /**
     * Boot would also register the filter for every servlet request, outside the security chain;
     * it must run only inside the chain, where SecurityConfig places it.
     */
    @Configuration(proxyBeanMethods = false)
    static class Registration {

        @Bean
        FilterRegistrationBean<JwtAuthenticationFilter> jwtFilterServletRegistration(
                JwtAuthenticationFilter filter) {
            FilterRegistrationBean<JwtAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
            registration.setEnabled(false);
            return registration;
        }
    }
}
