/*
 * Read model of a bundle article: its parent article, barcode, unit, unit count and active flag.
 */
package bg.market.product.dto;

import bg.market.product.domain.UnitOfMeasure;

import java.util.UUID;

public record ArticleBundleResponse(
        UUID id,
        UUID parentArticleId,
        String barcode,
        String name,
        UnitOfMeasure unitOfMeasure,
        Integer quantityPerBundle,
        boolean active
) {
}
