package bg.market.product.dto;

/**
 * Record equality compares the data array by reference, not by content.
 */
public record ArticleImageResponse(
        byte[] data,
        // MIME тип на изображението (image/jpeg, image/png, ...)
        String contentType
) {
}
