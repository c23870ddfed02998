// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a {@code @RequestBody} parameter: the body is a partial update. {@link SentFields#current()}
 * names the top-level fields it sent, and {@code @Valid} judges only those fields.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface KeepsUnsent {
}
