package bg.market.product.dto;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** DTO-та за обединяване на два артикула и за отхвърлени двойки. */
public final class ArticleMergeDtos {

  private ArticleMergeDtos() {}

  /** Обединяване: остава {@code keepId}, {@code mergedId} се слива в него. */
  public record MergeRequest(@NotNull UUID keepId, @NotNull UUID mergedId, String mergedBy) {}

  /** Резултат от сливане — кои услуги са приключили и дали сливането е пълно. */
  public record MergeResponse(
      UUID id,
      UUID keptArticleId,
      String keptName,
      UUID mergedArticleId,
      String mergedName,
      String mergedBy,
      Instant mergedAt,
      List<String> doneServices,
      boolean complete,
      String summary) {}

  /** Забавено преместване за дадена услуга, с преместените количества. */
  public record LateRequest(@NotNull String service, Map<String, Integer> moved) {}

  /** Резултат от забавеното преместване. */
  public record LateMoveResponse(
      UUID mergeId, String keptName, String mergedName, String service, Instant movedAt, String summary) {}

  /** Отхвърляне на двойка артикули като дубликати. */
  public record DismissalRequest(
      @NotNull UUID firstArticleId, @NotNull UUID secondArticleId, String dismissedBy) {}

  /** Отхвърлена двойка. */
  public record Dismissal(
      UUID firstArticleId, UUID secondArticleId, String dismissedBy, Instant dismissedAt) {}
}
