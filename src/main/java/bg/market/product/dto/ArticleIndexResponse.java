/*
 * Article index for the checkout: a version string, an item count, an unchanged flag, and lists of
 * items and bundle codes. Null components are left out of the JSON, so a response built with null
 * lists carries only version, count and unchanged.
 */
package bg.market.product.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

// Индекс на артикулите за касата.
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ArticleIndexResponse(
        String version,
        int count,
        boolean unchanged,
        List<Item> items,
        // Кодове на подартикули (опаковки/кашони).
        List<Bundle> bundles
) {
    /**
     * NON_NULL is repeated because the outer annotation covers only the outer record's own
     * properties; the boxed Boolean fields are omitted when null but written when false.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Item(
            UUID id,
            String name,
            String displayName,
            String brand,
            String specification,
            Integer pluCode,
            List<String> barcodes,
            Boolean weighted,
            String unitOfMeasure,
            String scaleBarcodeFormat,
            Boolean composite
    ) {}

    /**
     * Maps a bundle code to its article, and the multiplier gives the base units that code stands
     * for: a carton code with multiplier 12 counts as 12 units of articleId.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Bundle(
            String code,
            // Артикулът, към който принадлежи подартикулът.
            UUID articleId,
            // Брой базови единици в подартикула.
            Integer    multiplier,
            String     name
    ) {}
}
