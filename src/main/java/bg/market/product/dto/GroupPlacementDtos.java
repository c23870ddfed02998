package bg.market.product.dto;

import java.util.List;
import java.util.UUID;

/** DTO-та за разпределяне на артикули по групи и подгрупи. */
public final class GroupPlacementDtos {

  /**
   * Only a holder for the nested records, so the class itself is never instantiated. In Placed,
   * placed is a count of moves, while refused lists the rejected ones as text.
   */
  private GroupPlacementDtos() {}

  /** Предложение за група (и подгрупа) на артикул според ключова дума. */
  public record Suggestion(
      UUID articleId,
      String articleName,
      UUID groupId,
      String groupName,
      UUID subgroupId,
      String subgroupName,
      String keyword,
      String currentGroup) {}

  /** Едно преместване на артикул в група/подгрупа. */
  public record Placement(UUID articleId, UUID groupId, UUID subgroupId) {}

  /** Резултатът от разпределянето. {@code placed} — брой преместени; {@code refused} — отказаните. */
  public record Placed(int placed, List<String> refused) {}

  /** Резултатът от премахването на остарели групи. */
  public record Retired(List<String> deleted, int moved, int withoutGroup, List<String> created, List<String> kept) {}
}
