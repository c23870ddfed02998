package bg.market.product.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Включва @Scheduled задачите на модула.
 */
@Configuration
@EnableScheduling
public class SchedulingConfig {
}
