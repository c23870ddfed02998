/*
 * Manages promotions that give a discount percent to one article group over a date range. Every
 * write first resolves the group through ArticleGroupRepository and rejects an end date earlier
 * than the start date, then saves. Each result goes through toResponse, which looks the group up
 * again to show its name. Removal is a soft deactivation that only clears the active flag, so
 * listAll still returns deactivated promotions.
 */
package bg.market.product.service;

import bg.market.product.domain.ArticleGroup;
import bg.market.product.domain.Promotion;
import bg.market.product.dto.PromotionCreateRequest;
import bg.market.product.dto.PromotionResponse;
import bg.market.product.repository.ArticleGroupRepository;
import bg.market.product.repository.PromotionRepository;
import bg.market.replication.SentFields;

import java.time.LocalDate;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PromotionService {

    private final PromotionRepository promotionRepository;
    private final ArticleGroupRepository articleGroupRepository;

    public PromotionService(PromotionRepository promotionRepository,
                            ArticleGroupRepository articleGroupRepository) {
        this.promotionRepository = promotionRepository;
        this.articleGroupRepository = articleGroupRepository;
    }

    @Transactional
    public PromotionResponse create(PromotionCreateRequest request) {
        // The group is looked up before the dates are checked, so a missing group raises
        // NoSuchElementException even when the dates are also invalid.
        ArticleGroup group = findGroupOrThrow(request.articleGroupId());
        // Equal dates pass, so a one-day promotion is allowed: start 10 May with end 10 May is
        // accepted, while end 9 May throws IllegalArgumentException.
        validateDateRange(request.startDate(), request.endDate());

        // The active flag is not set here, so a new promotion takes whatever default the Promotion
        // builder gives it.
        Promotion promotion = Promotion.builder()
                .name(request.name())
                .articleGroupId(group.getId())
                .discountPercent(request.discountPercent())
                .startDate(request.startDate())
                .endDate(request.endDate())
                .build();

        return toResponse(promotionRepository.save(promotion));
    }

    @Transactional
    public PromotionResponse update(UUID id, PromotionCreateRequest request) {
        // Passes null as the sent-field set, leaving SentFields.sent to decide how each field is
        // treated.
        return update(id, request, null);
    }

    @Transactional
    public PromotionResponse update(UUID id, PromotionCreateRequest request, Set<String> sent) {
        Promotion promotion = promotionRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Промоцията не е намерена: " + id));
        // The effective group is resolved even when articleGroupId was not sent, so updating a
        // promotion whose stored group no longer exists fails even if only the name changes.
        UUID targetGroupId = findGroupOrThrow(SentFields.sent(sent, "articleGroupId")
                ? request.articleGroupId() : promotion.getArticleGroupId()).getId();
        // The dates are merged with the stored values before validation, so a one-sided change is
        // checked against the other stored date: stored 1–31 May with only endDate sent as 30
        // April is rejected.
        LocalDate startDate = SentFields.sent(sent, "startDate") ? request.startDate() : promotion.getStartDate();
        LocalDate endDate = SentFields.sent(sent, "endDate") ? request.endDate() : promotion.getEndDate();
        validateDateRange(startDate, endDate);
        // Only name and discountPercent are written conditionally, while the group and dates are
        // always written from their merged values.
        if (SentFields.sent(sent, "name")) promotion.setName(request.name());
        promotion.setArticleGroupId(targetGroupId);
        if (SentFields.sent(sent, "discountPercent")) promotion.setDiscountPercent(request.discountPercent());
        promotion.setStartDate(startDate);
        promotion.setEndDate(endDate);
        return toResponse(promotionRepository.save(promotion));
    }

    @Transactional(readOnly = true)
    public PromotionResponse getById(UUID id) {
        return toResponse(promotionRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Промоцията не е намерена: " + id)));
    }

    /**
     * Всички промоции — неактивните също.
     */
    @Transactional(readOnly = true)
    public List<PromotionResponse> listAll() {
        return promotionRepository.findAll().stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    @Transactional
    public void deactivate(UUID id) {
        Promotion promotion = promotionRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Промоцията не е намерена: " + id));
        // Deactivation does not check the current state, so calling it on an inactive promotion
        // just saves it again.
        promotion.setActive(false);
        promotionRepository.save(promotion);
    }

    private ArticleGroup findGroupOrThrow(UUID articleGroupId) {
        return articleGroupRepository.findById(articleGroupId)
                .orElseThrow(() -> new NoSuchElementException(
                        "Групата не е намерена: " + articleGroupId));
    }

    private void validateDateRange(LocalDate startDate, LocalDate endDate) {
        if (endDate.isBefore(startDate)) {
            throw new IllegalArgumentException(
                    "Крайната дата не може да е преди началната дата.");
        }
    }

    private PromotionResponse toResponse(Promotion p) {
        // This runs one group query per promotion, so listAll costs one extra lookup per row, and
        // a promotion whose group was removed gets a placeholder name.
        String groupName = articleGroupRepository.findById(p.getArticleGroupId())
                .map(ArticleGroup::getName)
                .orElse("(изтрита група)");
        return new PromotionResponse(
                p.getId(), p.getName(),
                p.getArticleGroupId(), groupName,
                p.getDiscountPercent(), p.getStartDate(), p.getEndDate(),
                p.isActive());
    }
}
