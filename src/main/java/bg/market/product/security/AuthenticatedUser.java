package bg.market.product.security;

import java.util.UUID;

/**
 * The signed-in user: id, login name, full name and role.
 */
public record AuthenticatedUser(UUID userId, String username, String fullName, UserRole role) {
}
