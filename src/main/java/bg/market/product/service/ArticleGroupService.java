/*
 * Creates, updates, lists and deletes article groups arranged in two levels: top-level groups, and
 * subgroups whose parent is a top-level group. Each write validates first: the name must be unique
 * ignoring case, a fixed markup needs a maximum percent, and the parent must fit the two-level
 * rule. Only then is the entity changed and saved. The three-argument update applies only the
 * fields named in sent, apart from the name, which is always overwritten. listAll returns each
 * group followed by its subgroups, then any subgroups whose parent is missing.
 */
package bg.market.product.service;

import bg.market.product.domain.ArticleGroup;
import bg.market.product.dto.ArticleGroupCreateRequest;
import bg.market.product.dto.ArticleGroupResponse;
import bg.market.product.repository.ArticleGroupRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ArticleGroupService {

    /** По sortOrder (липсващ - накрая), после по име без значение на регистъра. */
    static final Comparator<ArticleGroup> ORDER =
            Comparator.<ArticleGroup>comparingInt(
                            g -> g.getSortOrder() == null ? Integer.MAX_VALUE : g.getSortOrder())
                    .thenComparing(ArticleGroup::getName, String.CASE_INSENSITIVE_ORDER);

    private final ArticleGroupRepository articleGroupRepository;

    public ArticleGroupService(ArticleGroupRepository articleGroupRepository) {
        this.articleGroupRepository = articleGroupRepository;
    }

    @Transactional
    public ArticleGroupResponse create(ArticleGroupCreateRequest request) {
        // All checks run before the entity is built, so a failed check saves nothing.
        validateNameUnique(request.name(), null);
        validateFixedMarkupHasMax(request.fixedMarkup(), request.maxMarkupPercent());
        validateParent(request.parentId(), null);

        ArticleGroup group = ArticleGroup.builder()
                .name(request.name())
                .description(request.description())
                .excludedFromLoyaltyCardDiscount(request.excludedFromLoyaltyCardDiscount())
                .defaultMarkupPercent(request.defaultMarkupPercent())
                .fixedMarkup(request.fixedMarkup())
                .maxMarkupPercent(request.maxMarkupPercent())
                .parentId(request.parentId())
                .build();
        return toResponse(articleGroupRepository.save(group));
    }

    @Transactional
    public ArticleGroupResponse update(UUID id, ArticleGroupCreateRequest request) {
        // Passes null as the set of sent fields, so SentFields.sent decides how each optional
        // field is handled.
        return update(id, request, null);
    }

    // Полетата, които не са изпратени, запазват текущите си стойности.
    @Transactional
    public ArticleGroupResponse update(UUID id, ArticleGroupCreateRequest request, Set<String> sent) {
        ArticleGroup group = articleGroupRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Групата не е намерена: " + id));
        // This group's own id is excluded, so keeping the current name passes.
        validateNameUnique(request.name(), id);
        // The effective fixed flag and maximum are worked out before validating, so the rule
        // applies to the resulting combination. For example, sending fixedMarkup=true without a
        // maximum passes only if the group already has one.
        boolean fixed = SentFields.sent(sent, "fixedMarkup") ? request.fixedMarkup() : group.isFixedMarkup();
        BigDecimal max = SentFields.sent(sent, "maxMarkupPercent") ? request.maxMarkupPercent() : group.getMaxMarkupPercent();
        validateFixedMarkupHasMax(fixed, max);
        // A null parentId in the request never clears the parent, and an unchanged parent skips
        // validation.
        if (request.parentId() != null && !request.parentId().equals(group.getParentId())) {
            validateParent(request.parentId(), id);
            group.setParentId(request.parentId());
        }
        // The name is set whether or not it was sent.
        group.setName(request.name());
        if (SentFields.sent(sent, "description")) {
            group.setDescription(request.description());
        }
        if (SentFields.sent(sent, "excludedFromLoyaltyCardDiscount")) {
            group.setExcludedFromLoyaltyCardDiscount(request.excludedFromLoyaltyCardDiscount());
        }
        if (SentFields.sent(sent, "defaultMarkupPercent")) {
            group.setDefaultMarkupPercent(request.defaultMarkupPercent());
        }
        group.setFixedMarkup(fixed);
        group.setMaxMarkupPercent(max);
        return toResponse(articleGroupRepository.save(group));
    }

    @Transactional(readOnly = true)
    public List<ArticleGroupResponse> listAll() {
        List<ArticleGroup> all = articleGroupRepository.findAll();
        // These ids let subgroups with a missing parent be found at the end.
        Set<UUID> ids = new HashSet<>();
        all.forEach(g -> ids.add(g.getId()));
        List<ArticleGroup> ordered = new ArrayList<>();
        // Всяка група, следвана от подгрупите си.
        all.stream().filter(g -> !g.isSubgroup()).sorted(ORDER).forEach(group -> {
            ordered.add(group);
            all.stream().filter(s -> group.getId().equals(s.getParentId())).sorted(ORDER).forEach(ordered::add);
        });
        // Подгрупи, чиято група не съществува, отиват накрая.
        all.stream().filter(g -> g.isSubgroup() && !ids.contains(g.getParentId()))
                .sorted(ORDER).forEach(ordered::add);
        return ordered.stream().map(this::toResponse).toList();
    }

    @Transactional(readOnly = true)
    public ArticleGroupResponse getById(UUID id) {
        return toResponse(findEntityByIdOrThrow(id));
    }

    @Transactional(readOnly = true)
    public ArticleGroup findEntityByIdOrThrow(UUID id) {
        return articleGroupRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Групата не е намерена: " + id));
    }

    @Transactional(readOnly = true)
    public ArticleGroup findEntityByNameOrThrow(String name) {
        // The match ignores case, the same way name uniqueness is checked.
        return articleGroupRepository.findByNameIgnoreCase(name)
                .orElseThrow(() -> new NoSuchElementException("Група с име '" + name + "' не е намерена."));
    }

    // Изтрива групата заедно с подгрупите ѝ.
    @Transactional
    public void delete(UUID id) {
        ArticleGroup group = articleGroupRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Групата не е намерена: " + id));
        // Direct subgroups are deleted first, then the group itself.
        articleGroupRepository.deleteAll(articleGroupRepository.findByParentId(id));
        articleGroupRepository.delete(group);
    }

    private void validateNameUnique(String name, UUID excludeId) {
        // On create excludeId is null, so any existing group with the name causes a failure.
        articleGroupRepository.findByNameIgnoreCase(name).ifPresent(existing -> {
            if (!existing.getId().equals(excludeId)) {
                throw new IllegalArgumentException("Група с име '" + name + "' вече съществува.");
            }
        });
    }

    private void validateFixedMarkupHasMax(boolean fixedMarkup, BigDecimal maxMarkupPercent) {
        if (fixedMarkup && maxMarkupPercent == null) {
            throw new IllegalArgumentException("fixedMarkup = true изисква зададен maxMarkupPercent.");
        }
    }

    /** Родителят трябва да е група, която не е подгрупа и не е самата група; група с подгрупи не може да стане подгрупа. */
    private void validateParent(UUID parentId, UUID groupId) {
        // A null parent means a top-level group, so there is nothing to check.
        if (parentId == null) {
            return;
        }
        ArticleGroup parent = articleGroupRepository.findById(parentId)
                .orElseThrow(() -> new NoSuchElementException("Групата не е намерена: " + parentId));
        // The parent must itself be top-level and must not be the group being edited.
        if (!parent.isSubgroup() && !parentId.equals(groupId)) {
            // A group being moved under a parent must have no subgroups, which keeps the tree at
            // two levels. On create, groupId is null and this check is skipped.
            if (groupId != null && !articleGroupRepository.findByParentId(groupId).isEmpty()) {
                throw new IllegalArgumentException("Група с подгрупи не може да стане подгрупа.");
            }
            return;
        }
        // Reached when the parent is a subgroup or is the group itself.
        throw new IllegalArgumentException("Подгрупа може да има само група, която не е подгрупа.");
    }

    ArticleGroupResponse toResponse(ArticleGroup g) {
        return new ArticleGroupResponse(g.getId(), g.getName(), g.getDescription(),
                g.isExcludedFromLoyaltyCardDiscount(), g.getDefaultMarkupPercent(),
                g.isFixedMarkup(), g.getMaxMarkupPercent(), g.getParentId(),
                g.getSortOrder());
    }
}
