package bg.market.product.config;

import bg.market.product.security.JwtAuthenticationFilter;

import jakarta.servlet.DispatcherType;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Stateless JWT автентикация.
 * /api/replication/** е отворено (освен inbox-а, който е за ADMIN). Повечето GET
 * заявки са отворени; всичко, което не е изрично разрешено, е само за ADMIN.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {

    private final JwtAuthenticationFilter jwtAuthenticationFilter;

    public SecurityConfig(JwtAuthenticationFilter jwtAuthenticationFilter) {
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // With STATELESS no HTTP session is created, so every request has to carry its own JWT.
        http
            .csrf(csrf -> csrf.disable())
            .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .authorizeHttpRequests(auth -> auth
                // Spring's own error answers (validation 400s and the like) pass as they are.
                .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                .requestMatchers("/actuator/**").permitAll()
                .requestMatchers("/api/replication/inbox/**").hasRole("ADMIN")
                .requestMatchers("/api/replication/**").permitAll()
                // Потвърждаването на сигнал за промяна на цена — магазинер или админ.
                .requestMatchers(HttpMethod.POST, "/api/products/price-change-alerts/*/acknowledge")
                    .hasAnyRole("SHELF_STOCKER", "ADMIN")
                // Закупната цена — само бекофис/админ.
                .requestMatchers(HttpMethod.PATCH, "/api/products/*/purchase-price")
                    .hasAnyRole("WAREHOUSE", "ADMIN")
                // Закъснелите сливания — само бекофис/админ.
                .requestMatchers(HttpMethod.POST, "/api/products/merges/*/late")
                    .hasAnyRole("WAREHOUSE", "ADMIN")
                // Типът на срока — само бекофис/админ.
                .requestMatchers(HttpMethod.PUT, "/api/products/*/expiry-date-type")
                    .hasAnyRole("WAREHOUSE", "ADMIN")
                // Историята на принтираните етикети — за всеки автентикиран.
                .requestMatchers("/api/products/label-prints", "/api/products/label-prints/**")
                    .authenticated()
                // Отбелязването на отпечатани етикети — за всеки автентикиран.
                .requestMatchers(HttpMethod.POST, "/api/products/labels-printed").authenticated()
                // Тези четения — само бекофис/админ.
                .requestMatchers(HttpMethod.GET,
                        "/api/products/conflicts", "/api/products/awaiting-completion",
                        "/api/products/similar", "/api/products/classify",
                        "/api/products/*/stack", "/api/markup-groups", "/api/markup-groups/**",
                        "/api/products/shared-library-export",
                        "/api/products/supplier-names-export")
                    .hasAnyRole("ADMIN", "WAREHOUSE")
                // Останалите GET заявки са отворени.
                .requestMatchers(HttpMethod.GET, "/**").permitAll()
                // Всичко останало — само ADMIN.
                .anyRequest().hasRole("ADMIN")
            )
            .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);

        // The JWT filter is placed before UsernamePasswordAuthenticationFilter so the
        // authentication it sets exists before the role checks above run. hasRole("ADMIN") matches
        // the authority "ROLE_ADMIN".
        return http.build();
    }
}
