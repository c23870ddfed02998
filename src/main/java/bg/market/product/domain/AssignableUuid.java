package bg.market.product.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.EnumSet;
import java.util.UUID;

import org.hibernate.annotations.IdGeneratorType;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.generator.BeforeExecutionGenerator;
import org.hibernate.generator.EventType;
import org.hibernate.generator.EventTypeSets;

/**
 * A UUID primary key that a caller may assign on the entity before
 * persist; a random UUID is generated on insert only when none was set.
 */
@IdGeneratorType(AssignableUuid.Generator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface AssignableUuid {
    // Hibernate creates this generator through @IdGeneratorType for every id field or getter that
    // carries the annotation.
    final class Generator implements BeforeExecutionGenerator {

        /**
         * This runs in Java before the INSERT is issued, so the id is already on the entity when
         * the SQL is sent.
         */
        @Override
        public Object generate(final SharedSessionContractImplementor session,
                               final Object owner,
                               final Object currentValue,
                               final EventType eventType) {
            // Keep a caller-assigned id; mint a fresh one only when none was set.
            return currentValue != null ? currentValue : UUID.randomUUID();
        }

        @Override
        public EnumSet<EventType> getEventTypes() {
            // The generator fires only on insert, so an update never replaces an existing id.
            return EventTypeSets.INSERT_ONLY;
        }

        // Lets Hibernate keep an identifier the caller assigned.
        @Override
        public boolean allowAssignedIdentifiers() {
            return true;
        }
    }
}
