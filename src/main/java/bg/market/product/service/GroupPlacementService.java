package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleGroup;
import bg.market.product.domain.Promotion;
import bg.market.product.dto.GroupPlacementDtos;
import bg.market.product.dto.NameDtos;
import bg.market.product.repository.ArticleGroupRepository;
import bg.market.product.repository.ArticleRepository;
import bg.market.product.repository.PromotionRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Suggests groups and subgroups for articles from their names, applies the
 * accepted suggestions, and retires the old default groups in favour of the
 * ready ones.
 */
@Service
public class GroupPlacementService {

    /**
     * Renamed old groups are cut to this many characters; a 150-character name becomes a
     * 166-character aside and is cut back to 150.
     */
    private static final int NAME_LIMIT = 150;

    private final ArticleRepository articles;
    private final ArticleGroupRepository groups;
    private final PromotionRepository promotions;
    private final GroupPlacer placer;
    private final ArticleService articleService;

    public GroupPlacementService(ArticleRepository articles,
                                 ArticleGroupRepository groups,
                                 PromotionRepository promotions,
                                 GroupPlacer placer,
                                 ArticleService articleService) {
        this.articles = articles;
        this.groups = groups;
        this.promotions = promotions;
        this.placer = placer;
        this.articleService = articleService;
    }

    /** Active articles whose name points somewhere the article is not yet. */
    @Transactional(readOnly = true)
    public List<GroupPlacementDtos.Suggestion> suggestions() {
        // One reader serves the whole loop, so the rules and groups are read once and not once per
        // article.
        GroupPlacer.Reader reader = placer.reader();
        List<GroupPlacementDtos.Suggestion> out = new ArrayList<>();

        for (Article article : articles.findAll()) {
            if (!article.isActive()) {
                continue;
            }
            // Only main groups count as a placement here; an article that is only in subgroups is
            // treated as having no main group.
            List<ArticleGroup> mains = article.getGroups().stream().filter(g -> !g.isSubgroup()).toList();
            Optional<NameDtos.GroupPlace> found = reader.place(article.shownName());
            if (found.isEmpty()) {
                continue;
            }
            NameDtos.GroupPlace place = found.get();

            if (mains.isEmpty()) {
                // No main group yet: suggest the whole placement; nothing is written until it is accepted
                out.add(suggestion(article, place, null));
                continue;
            }

            // Already in the group its name points to but without any of its subgroups:
            // suggest only the subgroup
            boolean inThatGroup = mains.stream().anyMatch(g -> g.getId().equals(place.groupId()));
            // True when the article is in any subgroup of the suggested group, not only the
            // suggested subgroup, so an article already in another subgroup of it is left alone.
            boolean hasItsSubgroup = article.getGroups().stream()
                    .anyMatch(g -> place.groupId().equals(g.getParentId()));
            // Being in the group with no subgroup to offer gives no suggestion, and neither does
            // being in some other main group.
            if (inThatGroup && !hasItsSubgroup && place.subgroupId() != null) {
                out.add(suggestion(article, place, place.groupName()));
            }
        }
        // Suggestions without a subgroup sort as an empty subgroup name, ahead of their group's
        // subgrouped ones.
        out.sort(Comparator.comparing(GroupPlacementDtos.Suggestion::groupName)
                .thenComparing(s -> s.subgroupName() == null ? "" : s.subgroupName())
                .thenComparing(GroupPlacementDtos.Suggestion::articleName));
        return out;
    }

    /** Applies the accepted placements one article at a time; refusals are collected as messages. */
    public GroupPlacementDtos.Placed place(List<GroupPlacementDtos.Placement> placements) {
        int placed = 0;
        List<String> refused = new ArrayList<>();
        // A null list is handled as an empty one.
        for (GroupPlacementDtos.Placement p : placements == null ? List.<GroupPlacementDtos.Placement>of() : placements) {
            if (p.articleId() == null || (p.groupId() == null && p.subgroupId() == null)) {
                continue;
            }
            try {
                // When both are given only the subgroup is sent.
                articleService.addGroup(p.articleId(), p.subgroupId() != null ? p.subgroupId() : p.groupId());
                placed++;
            } catch (RuntimeException e) {
                refused.add(e.getMessage());
            }
        }
        return new GroupPlacementDtos.Placed(placed, refused);
    }

    /** What it WOULD do - counted, written nowhere. */
    @Transactional(readOnly = true)
    public GroupPlacementDtos.Retired retireOldPreview() {
        // The same plan that retireOld carries out, so the preview's counts and names match it.
        return plan().result();
    }

    /**
     * Retires the old default groups: their articles and promotions move to the
     * target group, if there is one, and then the old groups and their subgroups
     * are deleted.
     */
    @Transactional
    public GroupPlacementDtos.Retired retireOld() {
        Plan plan = plan();
        // With nothing retiring, nothing is renamed and no ready group is created, matching the
        // empty created list in the plan.
        if (plan.going().isEmpty()) {
            return plan.result();
        }

        // The old name gives way FIRST, or the new group arriving with the same
        // name can never be created - the old one would still be holding it
        for (ArticleGroup old : plan.going().keySet()) {
            // The first eight characters of the id keep two retired groups with the same name
            // apart after renaming.
            String aside = "стара " + old.getId().toString().substring(0, 8) + ": " + old.getName();
            old.setName(aside.length() > NAME_LIMIT ? aside.substring(0, NAME_LIMIT) : aside);
            groups.save(old);
        }
        // The renames must reach the database before ensureReady looks names up and inserts groups
        // that use them.
        groups.flush();
        ensureReady();

        Function<UUID, ArticleGroup> byId = id -> groups.findById(id).orElse(null);
        for (Map.Entry<ArticleGroup, String> entry : plan.going().entrySet()) {
            ArticleGroup old = entry.getKey();
            // Looked up after ensureReady, so a ready group created a moment ago is found; the
            // renamed old group no longer answers to its former name.
            ArticleGroup into = entry.getValue() == null ? null
                    : groups.findByNameIgnoreCase(entry.getValue()).orElse(null);

            // Move the articles out of the old group and into the target, if any
            for (Article article : articles.findAllInGroup(old.getId())) {
                // Taken before the change, because groupsChangedFrom compares against it.
                Set<UUID> before = article.groupIds();
                GroupMembership.remove(article.getGroups(), old.getId());
                if (into != null) {
                    GroupMembership.add(article.getGroups(), into, byId);
                }
                article.groupsChangedFrom(before);
                articles.save(article);
            }

            // Read before the deletes below, which need the same list.
            List<ArticleGroup> subgroups = groups.findByParentId(old.getId());
            // With no target the group has no promotions: plan keeps every group that has
            // promotions and nowhere to move them.
            if (into != null) {
                // Promotions of the old group or its subgroups move to the target group
                for (UUID id : idsOf(old, subgroups)) {
                    for (Promotion promotion : promotions.findByArticleGroupId(id)) {
                        promotion.setArticleGroupId(into.getId());
                        promotions.save(promotion);
                    }
                }
                // The moved promotions are written before their old groups are deleted.
                promotions.flush();
            }
            // Subgroups go before their main group.
            groups.deleteAll(subgroups);
            groups.delete(old);
        }
        return plan.result();
    }

    private Plan plan() {
        // Ready groups are never retired; the sort fixes the order of the deleted list and of the
        // retiring.
        List<ArticleGroup> candidates = groups.findAll().stream()
                .filter(g -> !g.isSubgroup() && !ReadyGroups.isReadyGroup(g.getName()))
                .sorted(ArticleGroupService.ORDER)
                .toList();

        Map<ArticleGroup, String> going = new LinkedHashMap<>();
        List<String> kept = new ArrayList<>();

        for (ArticleGroup old : candidates) {
            String target = targetName(old.getName());
            // A group with promotions but nowhere to move them is kept
            List<String> promoted = new ArrayList<>();
            for (UUID id : idsOf(old, groups.findByParentId(old.getId()))) {
                promotions.findByArticleGroupId(id).forEach(p -> promoted.add(p.getName()));
            }
            if (target == null && !promoted.isEmpty()) {
                kept.add(old.getName() + " - има промоция „" + String.join("“, „", promoted) + "“; "
                        + "спри я или я изтрий и натисни пак");
                continue;
            }
            // A null target is allowed: the group's articles simply leave it.
            going.put(old, target);
        }

        Set<UUID> goingIds = new HashSet<>();
        going.keySet().forEach(g -> goingIds.add(g.getId()));
        // Only retiring groups without a target take a main group away; the others hand on theirs.
        Set<UUID> emptyingIds = new HashSet<>();
        going.forEach((g, target) -> { if (target == null) emptyingIds.add(g.getId()); });

        // Counts memberships, not articles; an article in two retiring groups with targets counts
        // twice.
        int moved = 0;
        Set<UUID> without = new HashSet<>();
        for (Map.Entry<ArticleGroup, String> entry : going.entrySet()) {
            for (Article article : articles.findAllInGroup(entry.getKey().getId())) {
                if (entry.getValue() != null) {
                    moved++;
                } else if (article.getGroups().stream().noneMatch(g -> !g.isSubgroup() && !emptyingIds.contains(g.getId()))) {
                    without.add(article.getId());
                }
            }
        }

        List<String> created = new ArrayList<>();
        for (ReadyGroups.Ready ready : ReadyGroups.ALL) {
            Optional<ArticleGroup> holder = groups.findByNameIgnoreCase(ready.name());
            // A name held by a group that is about to retire still has to be created
            boolean occupied = holder.isPresent() && !goingIds.contains(holder.get().getId());
            if (!occupied) {
                created.add(ready.name());
            }
        }
        if (going.isEmpty()) {
            created.clear(); // nothing retires, nothing changes, nothing is created
        }

        List<String> deleted = going.keySet().stream().map(ArticleGroup::getName).toList();
        return new Plan(going, new GroupPlacementDtos.Retired(deleted, moved, without.size(), created, kept));
    }

    private record Plan(Map<ArticleGroup, String> going,
                        GroupPlacementDtos.Retired result) {}

    private static List<UUID> idsOf(ArticleGroup group, List<ArticleGroup> subgroups) {
        // Subgroup ids first, then the group's own id.
        List<UUID> ids = new ArrayList<>(subgroups.stream().map(ArticleGroup::getId).toList());
        ids.add(group.getId());
        return ids;
    }

    /**
     * Creates the ready groups that exist neither by name nor by id. A subgroup
     * is created only under an existing main group.
     */
    private void ensureReady() {
        for (ReadyGroups.Ready ready : ReadyGroups.ALL) {
            // A ready group is skipped when either its name or its id is already taken.
            if (groups.findByNameIgnoreCase(ready.name()).isPresent() || groups.existsById(ready.id())) {
                continue;
            }
            UUID parentId = null;
            if (ready.isSubgroup()) {
                ArticleGroup parent = groups.findByNameIgnoreCase(ready.parent()).orElse(null);
                if (parent == null || parent.isSubgroup()) {
                    // The parent is looked up by name on each pass, so a main group earlier in
                    // ReadyGroups.ALL is found for its subgroups later on.
                    continue; // no parent, no subgroup - never born into the wrong place
                }
                parentId = parent.getId();
            }
            // Flushed at once so the next pass's name lookup sees it.
            groups.saveAndFlush(ArticleGroup.builder()
                    .id(ready.id())
                    .name(ready.name())
                    .parentId(parentId)
                    .sortOrder(ready.order())
                    .build());
        }
    }

    /** Where a name's articles go - null when there is nowhere that is clearly theirs. */
    static String targetName(String oldName) {
        // A null name is looked up as an empty key.
        String key = oldName == null ? "" : oldName.trim().toLowerCase(Locale.ROOT);
        String mapped = ReadyGroups.OLD_DEFAULTS.get(key);
        if (mapped != null) {
            return mapped;
        }
        // A custom group that was named exactly like one of ours simply becomes it
        ReadyGroups.Ready same = ReadyGroups.byName(oldName);
        return same == null ? null : same.name();
    }

    private static GroupPlacementDtos.Suggestion suggestion(Article article, NameDtos.GroupPlace place, String current) {
        return new GroupPlacementDtos.Suggestion(article.getId(), article.shownName(),
                place.groupId(), place.groupName(), place.subgroupId(), place.subgroupName(),
                place.keyword(), current);
    }
}
