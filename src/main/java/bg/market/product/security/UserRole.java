package bg.market.product.security;

/**
 * The closed set of roles the POS distinguishes.
 */
public enum UserRole {
    /**
     * CostVisibility shows cost figures only to the ROLE_ADMIN and ROLE_WAREHOUSE authorities.
     */
    ADMIN,
    CASHIER,
    WAREHOUSE,
    SHELF_STOCKER
}
