// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

import java.util.Set;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The top-level JSON fields sent in the current request's {@link KeepsUnsent} body. A field sent
 * as {@code null} counts as sent.
 */
public final class SentFields {

    static final String ATTRIBUTE = SentFields.class.getName();

    private SentFields() {
    }

    /** The sent field names, or {@code null} outside a request with a {@link KeepsUnsent} body. */
    @SuppressWarnings("unchecked")
    public static Set<String> current() {
        RequestAttributes request = RequestContextHolder.getRequestAttributes();
        return request == null ? null
                : (Set<String>) request.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
    }

    /** True for a {@code null} set (full replacement), otherwise when the set holds the field. */
    public static boolean sent(Set<String> sent, String field) {
        return sent == null || sent.contains(field);
    }
}
