package bg.market.product.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Decides whether the signed-in user sees cost figures, and strips them from
 * JSON for a user who does not.
 *
 * <p>{@code reason} can be stripped as well, because free text may carry a
 * price.
 */
public final class CostVisibility {

    /** Fields the actor must not see - nulled outright. */
    static final Set<String> NULLED = Set.of(
            "purchasePrice",
            "markupPercent",
            "pendingMarkupPercent",
            "markupGroupId",
            "markupGroupName",
            "markupGroupRule",
            "defaultMarkupPercent",
            "minMarkupPercent",
            "maxMarkupPercent");

    /** Booleans that would leak the firmness of a markup - forced to false. */
    static final Set<String> FALSED = Set.of(
            "markupGroupExact",
            "fixedMarkup");

    /** Free text that may carry a price; nulled alongside the columns. */
    static final String REASON = "reason";

    private CostVisibility() {
    }

    /** Does the signed-in actor see prices at all? Admin and warehouse do. */
    public static boolean seesCost() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Cost shows only with an authentication marked authenticated that holds exactly
        // ROLE_ADMIN or ROLE_WAREHOUSE. No authentication, or any other authority, hides it.
        return auth != null && auth.isAuthenticated() && auth.getAuthorities().stream()
                .anyMatch(a -> {
                    String role = a.getAuthority();
                    return "ROLE_ADMIN".equals(role) || "ROLE_WAREHOUSE".equals(role);
                });
    }

    /**
     * Removes the priced fields from every object below {@code node}, in
     * place: cost fields become null, the flags in {@link #FALSED} become
     * false, and with {@code blankReason} the {@code reason} field is nulled
     * too.
     */
    static void strip(JsonNode node, boolean blankReason) {
        // A null node is left alone, so callers may pass a missing subtree.
        if (node == null) {
            return;
        }
        if (node.isArray()) {
            for (JsonNode child : node) {
                strip(child, blankReason);
            }
            return;
        }
        // Scalars are never changed. Only object fields are matched by name, at any depth,
        // including inside arrays.
        if (!node.isObject()) {
            return;
        }

        ObjectNode object = (ObjectNode) node;
        Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String name = field.getKey();
            // A matched field is replaced whole and not descended into, so anything nested under
            // it goes too.
            if (NULLED.contains(name) || (blankReason && REASON.equals(name))) {
                // Setting through the entry keeps the field's position and leaves the key set
                // unchanged, so the iteration continues.
                field.setValue(object.nullNode());
            } else if (FALSED.contains(name)) {
                // Forced to false whatever the field held before, even null or an object.
                field.setValue(object.booleanNode(false));
            } else {
                strip(field.getValue(), blankReason);
            }
        }
    }
}
