// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity whose table is replicated. Every insert, update and delete of a row in its table
 * appends a row to {@code change_log} (see {@link ChangeLog}).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Replicated {

    /** Name of the replicated type. */
    String value();

    /** Rows with the same unique value are the same row in every store. */
    boolean uniqueValueIsIdentity() default false;
}
