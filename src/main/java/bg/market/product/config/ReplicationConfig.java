package bg.market.product.config;

import bg.market.replication.ReplicationAutoConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Активира репликацията на данни (виж {@link ReplicationAutoConfiguration}).
 */
@Configuration
@Import(ReplicationAutoConfiguration.class)
public class ReplicationConfig {
}
