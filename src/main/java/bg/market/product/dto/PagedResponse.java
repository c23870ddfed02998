package bg.market.product.dto;

import java.util.List;

/** Страница от резултати: елементите, има ли още и общият брой. */
public record PagedResponse<T>(List<T> items, boolean hasMore, long totalCount) {}
