package bg.market.product.dto;

import java.time.Instant;

/**
 * Wraps an article with its creation time; deletedAt marks removal.
 */
public record ArticleLibraryEntryResponse(
        ArticleResponse article,
        Instant createdAt,
        // Момент на изтриване; null = артикулът е активен.
        Instant deletedAt,
        boolean sharedLibrary,
        String sharedLibraryNote
) {
}
