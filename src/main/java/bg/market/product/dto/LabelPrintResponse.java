package bg.market.product.dto;

import java.time.Instant;
import java.util.UUID;

/** Заявка за печат и нейното състояние. */
public record LabelPrintResponse(
    UUID id,
    UUID articleId,
    String articleName,
    int copies,
    String status,
    String requestedBy,
    Instant requestedAt,
    String takenBy,
    String printer,
    String message,
    Instant finishedAt,
    boolean settled) {}
