package bg.market.product.service;

import bg.market.product.domain.ArticleGroup;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Rules for an article's group membership: at most one subgroup per parent, and a
 * subgroup always comes with its parent group.
 */
public final class GroupMembership {

  private GroupMembership() {}

  /**
   * The membership the requested groups collapse to: top-level groups are kept, of
   * several subgroups under the same parent only the last one is kept, and each kept
   * subgroup's parent is added — taken from the requested groups when present,
   * otherwise looked up through {@code byId}.
   */
  public static Set<ArticleGroup> normalize(
      Collection<ArticleGroup> asked, Function<UUID, ArticleGroup> byId) {
    Set<ArticleGroup> out = new LinkedHashSet<>();
    // This map is keyed by parent id, so a later subgroup of the same parent overwrites an earlier
    // one while keeping the first one's position.
    Map<UUID, ArticleGroup> subgroupOf = new LinkedHashMap<>();
    for (ArticleGroup group : asked) {
      if (group.isSubgroup()) {
        subgroupOf.put(group.getParentId(), group);
      } else {
        out.add(group);
      }
    }
    for (Map.Entry<UUID, ArticleGroup> sub : subgroupOf.entrySet()) {
      // The parent is taken from the requested groups first, then from byId. For example, asking
      // for [A, s1 under P, s2 under P] gives [A, P, s2].
      ArticleGroup parent =
          out.stream().filter(g -> g.getId().equals(sub.getKey())).findFirst()
              .orElseGet(() -> byId.apply(sub.getKey()));
      // When byId finds no parent, the subgroup is still kept without it.
      if (parent != null) {
        out.add(parent);
      }
      out.add(sub.getValue());
    }
    return out;
  }

  /**
   * Adds {@code group}. A subgroup replaces any other subgroup of the same parent, and
   * its parent, looked up through {@code byId}, is added when found.
   */
  public static void add(
      Set<ArticleGroup> groups, ArticleGroup group, Function<UUID, ArticleGroup> byId) {
    if (group.isSubgroup()) {
      // Only siblings with a different id are dropped, so re-adding the same subgroup keeps it. A
      // top-level group is added without touching any subgroups.
      groups.removeIf(
          g -> g.isSubgroup() && g.getParentId().equals(group.getParentId())
              && !g.getId().equals(group.getId()));
      // The parent is always looked up through byId, even when it is already in the set.
      ArticleGroup parent = byId.apply(group.getParentId());
      if (parent != null) {
        groups.add(parent);
      }
    }
    groups.add(group);
  }

  /** Removes the group with {@code groupId} together with all of its subgroups. */
  public static void remove(Set<ArticleGroup> groups, UUID groupId) {
    // Only direct subgroups are removed, and removing a subgroup leaves its parent in place.
    // Calling equals on groupId tolerates top-level groups whose parent id is null.
    groups.removeIf(g -> g.getId().equals(groupId) || groupId.equals(g.getParentId()));
  }
}
