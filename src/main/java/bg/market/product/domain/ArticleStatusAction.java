/*
 * The two status changes recorded in an article's status history.
 */
package bg.market.product.domain;

public enum ArticleStatusAction {
    DEACTIVATED,
    REACTIVATED
}
