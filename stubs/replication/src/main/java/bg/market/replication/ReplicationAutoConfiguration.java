// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManagerFactory;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.validation.Validator;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * What the service gets from the replication library: {@link ClusterMembership}, the
 * {@link KeepsUnsent} body handling ({@link SentFieldsAdvice}, {@link PartialBodyValidator}) and
 * the {@link ChangeLog}. Imported explicitly, since component scanning does not reach this package.
 */
@Configuration(proxyBeanMethods = false)
public class ReplicationAutoConfiguration {

    @Bean
    public ClusterMembership clusterMembership(@Value("${replication.log-id:product-local}") String logId) {
        return new ClusterMembership(logId);
    }

    @Bean
    public SentFieldsAdvice sentFieldsAdvice(ObjectMapper json) {
        return new SentFieldsAdvice(json);
    }

    @Bean
    public WebMvcConfigurer partialBodyValidation(ObjectProvider<jakarta.validation.Validator> validators) {
        PartialBodyValidator validator = new PartialBodyValidator(validators);
        return new WebMvcConfigurer() {
            @Override
            public Validator getValidator() {
                return validator;
            }
        };
    }

    @Bean
    public ChangeLog changeLog(EntityManagerFactory entityManagerFactory, JdbcTemplate jdbc,
                               PlatformTransactionManager tx) {
        return new ChangeLog(entityManagerFactory, jdbc, tx);
    }
}
