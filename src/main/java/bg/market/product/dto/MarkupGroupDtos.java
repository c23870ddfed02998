package bg.market.product.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** DTO-та за групи с обща надценка и техните членове. */
public final class MarkupGroupDtos {

  /**
   * Only a namespace, never instantiated. In MarkupGroupRequest the three percentages may be null
   * or zero but not negative. applyNow is a Boolean there, so it can be absent. MembersRequest
   * uses a primitive, so a missing applyNow reads as false.
   */
  private MarkupGroupDtos() {}

  /** Заявка за създаване или промяна на група. */
  public record MarkupGroupRequest(
      @NotBlank @Size(max = 150) String name,
      @PositiveOrZero BigDecimal markupPercent,
      @PositiveOrZero BigDecimal minMarkupPercent,
      @PositiveOrZero BigDecimal maxMarkupPercent,
      /** Дали да се приложи веднага към членовете. */
      Boolean applyNow) {}

  /** Данни за група. */
  public record MarkupGroupResponse(
      UUID id,
      String name,
      BigDecimal markupPercent,
      BigDecimal minMarkupPercent,
      BigDecimal maxMarkupPercent,
      /** Правилото в текстов вид. */
      String rule,
      long articleCount,
      long pendingCount) {}

  /** Добавяне на членове по ID на артикули. */
  public record MembersRequest(@NotNull List<UUID> articleIds, boolean applyNow, String changedBy) {}

  /** Резултат от добавянето на членове. */
  public record MembersResponse(
      MarkupGroupResponse group, int added, int repricedNow, int waitingForDelivery) {}
}
