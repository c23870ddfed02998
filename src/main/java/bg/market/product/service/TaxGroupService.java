/*
 * Maintains the tax groups that articles point to, each pairing a name, a VAT percent and a fiscal
 * tax group. Create and update both enforce case-insensitive name uniqueness and check that the
 * VAT percent equals the fiscal group's standard rate whenever that rate is defined. Update first
 * merges the sent fields with the stored ones and validates the merged result. Delete is refused
 * while any article still references the group, and findByNameOrThrow hands the entity itself to
 * callers that resolve a group by name.
 */
package bg.market.product.service;

import bg.market.product.domain.FiscalTaxGroup;
import bg.market.product.domain.TaxGroup;
import bg.market.product.dto.TaxGroupCreateRequest;
import bg.market.product.dto.TaxGroupResponse;
import bg.market.product.repository.ArticleRepository;
import bg.market.product.repository.TaxGroupRepository;
import bg.market.replication.SentFields;

import java.math.BigDecimal;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaxGroupService {

    private final TaxGroupRepository taxGroupRepository;
    private final ArticleRepository articleRepository;

    public TaxGroupService(TaxGroupRepository taxGroupRepository,
                           ArticleRepository articleRepository) {
        this.taxGroupRepository = taxGroupRepository;
        this.articleRepository = articleRepository;
    }

    @Transactional
    public TaxGroupResponse create(TaxGroupCreateRequest request) {
        // A null excludeId makes any existing group with the same name, in any letter case, a
        // conflict.
        validateNameUnique(request.name(), null);
        // The fiscal tax group must be non-null, because the validator calls its
        // getStandardVatPercent.
        validateFiscalTaxGroupMatchesVat(request.vatPercent(), request.fiscalTaxGroup());

        TaxGroup taxGroup = TaxGroup.builder()
                .name(request.name())
                .vatPercent(request.vatPercent())
                .fiscalTaxGroup(request.fiscalTaxGroup())
                .build();
        return toResponse(taxGroupRepository.save(taxGroup));
    }

    @Transactional
    public TaxGroupResponse update(UUID id, TaxGroupCreateRequest request) {
        return update(id, request, null);
    }

    @Transactional
    public TaxGroupResponse update(UUID id, TaxGroupCreateRequest request, Set<String> sent) {
        TaxGroup taxGroup = taxGroupRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException(
                        "Данъчната група не е намерена: " + id));

        // Each field falls back to the stored value when it was not sent, so both validations
        // below see the full resulting record.
        String targetName = SentFields.sent(sent, "name") ? request.name() : taxGroup.getName();
        BigDecimal targetVat = SentFields.sent(sent, "vatPercent")
                ? request.vatPercent() : taxGroup.getVatPercent();
        FiscalTaxGroup targetFiscal = SentFields.sent(sent, "fiscalTaxGroup")
                ? request.fiscalTaxGroup() : taxGroup.getFiscalTaxGroup();
        // Passing this group's id keeps its own row from counting as a clash, so renaming
        // "Standard" to "STANDARD" finds itself and passes.
        validateNameUnique(targetName, id);
        // The merged values are validated, so sending only vatPercent is still checked against the
        // stored fiscal group.
        validateFiscalTaxGroupMatchesVat(targetVat, targetFiscal);
        taxGroup.setName(targetName);
        taxGroup.setVatPercent(targetVat);
        taxGroup.setFiscalTaxGroup(targetFiscal);
        return toResponse(taxGroupRepository.save(taxGroup));
    }

    @Transactional(readOnly = true)
    public List<TaxGroupResponse> listAll() {
        return taxGroupRepository.findAll().stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public TaxGroupResponse getById(UUID id) {
        return toResponse(taxGroupRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException(
                        "Данъчната група не е намерена: " + id)));
    }

    @Transactional
    public void delete(UUID id) {
        TaxGroup taxGroup = taxGroupRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException(
                        "Данъчната група не е намерена: " + id));
        // Articles are counted before deleting, and the error message reports how many articles
        // still reference the group.
        long articleCount = articleRepository.countByTaxGroupId(id);
        if (articleCount > 0) {
            throw new IllegalArgumentException(
                    "Не може да изтриеш данъчна група '" + taxGroup.getName()
                            + "' - " + articleCount + " артикула все още сочат към нея. "
                            + "Премести ги към друга данъчна група първо.");
        }
        taxGroupRepository.delete(taxGroup);
    }

    @Transactional(readOnly = true)
    public TaxGroup findByNameOrThrow(String name) {
        // Matching ignores letter case, consistent with the uniqueness rule, so "vat a" finds a
        // group named "VAT A".
        return taxGroupRepository.findByNameIgnoreCase(name)
                .orElseThrow(() -> new NoSuchElementException(
                        "Данъчна група с име '" + name + "' не е намерена."));
    }

    /**
     * Ако вече има данъчна група с това име (без значение от главни/малки букви) —
     * не позволяваме да създадем друга. excludeId е записът, който се редактира.
     */
    private void validateNameUnique(String name, UUID excludeId) {
        taxGroupRepository.findByNameIgnoreCase(name).ifPresent(existing -> {
            if (!existing.getId().equals(excludeId)) {
                throw new IllegalArgumentException(
                        "Данъчна група с име '" + name + "' вече съществува.");
            }
        });
    }

    private void validateFiscalTaxGroupMatchesVat(BigDecimal vatPercent, FiscalTaxGroup fiscalTaxGroup) {
        BigDecimal standardRate = fiscalTaxGroup.getStandardVatPercent();
        // A null standard rate means the fiscal group fixes no rate and any VAT is accepted.
        // compareTo ignores scale, so 20 and 20.00 count as equal where BigDecimal.equals would
        // not.
        if (standardRate != null && vatPercent.compareTo(standardRate) != 0) {
            throw new IllegalArgumentException(
                    "Данъчна група '" + fiscalTaxGroup.getLabel() + "' по закон отговаря на "
                            + standardRate.toPlainString() + "% ДДС, но е зададена ставка "
                            + vatPercent.toPlainString() + "%. Провери коя от двете е грешна.");
        }
    }

    private TaxGroupResponse toResponse(TaxGroup t) {
        // The label is copied out of the fiscal tax group so the response carries both the fiscal
        // group value and its readable text.
        return new TaxGroupResponse(
                t.getId(), t.getName(), t.getVatPercent(),
                t.getFiscalTaxGroup(), t.getFiscalTaxGroup().getLabel());
    }
}
