/*
 * Serves stored price-change alerts. It lists the ones not yet seen, oldest first, and marks one
 * alert as seen with who did it and when. It also builds label data from the same stored row.
 * Every public method reads through the one alert repository and maps entities to response
 * records.
 */
package bg.market.product.service;

import bg.market.product.domain.PriceChangeAlert;
import bg.market.product.dto.PriceChangeAlertResponse;
import bg.market.product.dto.PriceLabelResponse;
import bg.market.product.repository.PriceChangeAlertRepository;

import java.time.Instant;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Алерти за промяна на цена: списък на невидените, маркиране като видян
 * и етикетни данни (баркод и нова цена) за всяка промяна.
 */
@Service
public class PriceChangeAlertService {

    private final PriceChangeAlertRepository priceChangeAlertRepository;

    public PriceChangeAlertService(PriceChangeAlertRepository priceChangeAlertRepository) {
        this.priceChangeAlertRepository = priceChangeAlertRepository;
    }

    /** Всички невидени алерти, най-старите първи. */
    @Transactional(readOnly = true)
    public List<PriceChangeAlertResponse> listUnacknowledged() {
        return priceChangeAlertRepository.findByAcknowledgedFalseOrderByCreatedAtAsc().stream()
                .map(this::toResponse).collect(Collectors.toList());
    }

    @Transactional
    public PriceChangeAlertResponse acknowledge(UUID alertId, String acknowledgedBy) {
        // An unknown id raises NoSuchElementException with the id in the message, and nothing is
        // changed.
        PriceChangeAlert alert = priceChangeAlertRepository.findById(alertId)
                .orElseThrow(() -> new NoSuchElementException("Алертът не е намерен: " + alertId));
        // A second acknowledgement is rejected rather than overwritten, so the first person and
        // time recorded stay in place.
        if (alert.isAcknowledged()) {
            throw new IllegalArgumentException("Този алерт вече е маркиран като видян.");
        }
        alert.setAcknowledged(true);
        alert.setAcknowledgedBy(acknowledgedBy);
        alert.setAcknowledgedAt(Instant.now());
        // The entity returned by save is mapped, so the response shows what the repository stored.
        return toResponse(priceChangeAlertRepository.save(alert));
    }

    /** Етикетните данни за една ценова промяна. */
    @Transactional(readOnly = true)
    public PriceLabelResponse getLabel(UUID alertId) {
        // The alert is looked up whether or not it is acknowledged, so a label can still be
        // produced after it has been seen.
        PriceChangeAlert alert = priceChangeAlertRepository.findById(alertId)
                .orElseThrow(() -> new NoSuchElementException("Алертът не е намерен: " + alertId));
        // The label carries only the new sale price; the old price stays in the alert response.
        return new PriceLabelResponse(alert.getArticleId(), alert.getArticleName(),
                alert.getBarcode(), alert.getNewSalePrice());
    }

    private PriceChangeAlertResponse toResponse(PriceChangeAlert a) {
        return new PriceChangeAlertResponse(a.getId(), a.getArticleId(), a.getArticleName(),
                a.getBarcode(), a.getOldSalePrice(), a.getNewSalePrice(),
                a.isAcknowledged(), a.getAcknowledgedBy(), a.getAcknowledgedAt(), a.getCreatedAt());
    }
}
