package bg.market.product.dto;

import bg.market.product.domain.ArticleStatusAction;

import java.time.Instant;
import java.util.UUID;

/** Запис от историята на статус. */
public record ArticleStatusHistoryResponse(
    UUID id,
    UUID articleId,
    ArticleStatusAction action,
    String performedBy,
    String reason,
    Instant performedAt) {}
