/*
 * Serves the stocker's price-change alert queue: reading the open alerts, fetching a printable
 * label for one, and acknowledging it. All three calls go straight to PriceChangeAlertService.
 * Only acknowledge adds anything of its own, passing the caller's full name as the person who
 * handled the alert.
 */
package bg.market.product.controller;

import bg.market.product.dto.PriceChangeAlertResponse;
import bg.market.product.dto.PriceLabelResponse;
import bg.market.product.security.AuthenticatedUser;
import bg.market.product.service.PriceChangeAlertService;

import java.util.List;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Queue of price-change alerts waiting for a shelf stocker's attention.
 *
 *  1. {@code GET /api/products/price-change-alerts} — list every alert that has not yet
 *     been acknowledged.
 *  2. {@code GET /api/products/price-change-alerts/{id}/label} — the label for one alert.
 *  3. {@code POST /api/products/price-change-alerts/{id}/acknowledge} — mark one alert as
 *     done.
 */
@RestController
@RequestMapping("/api/products/price-change-alerts")
public class PriceChangeAlertController {

    /**
     * The only collaborator; the controller keeps no other state.
     */
    private final PriceChangeAlertService priceChangeAlertService;

    public PriceChangeAlertController(PriceChangeAlertService priceChangeAlertService) {
        this.priceChangeAlertService = priceChangeAlertService;
    }

    /**
     * Returns all price-change alerts that still need attention.
     *
     * @return unacknowledged price-change alerts
     */
    @GetMapping
    public List<PriceChangeAlertResponse> listUnacknowledged() {
        // The service decides which alerts count as unacknowledged; no filter is applied here.
        return priceChangeAlertService.listUnacknowledged();
    }

    /**
     * Label payload for one alert.
     */
    @GetMapping("/{id}/label")
    public PriceLabelResponse getLabel(@PathVariable("id") UUID id) {
        // Reading a label needs no role here, unlike acknowledging.
        return priceChangeAlertService.getLabel(id);
    }

    /**
     * Marks one alert as handled, in the name of the signed-in user.
     *
     * Only SHELF_STOCKER and ADMIN may acknowledge.
     *
     * @param id the alert primary key
     * @return the alert after acknowledgement
     */
    @PostMapping("/{id}/acknowledge")
    @PreAuthorize("hasAnyRole('SHELF_STOCKER', 'ADMIN')")
    public PriceChangeAlertResponse acknowledge(@PathVariable("id") UUID id,
                                                @AuthenticationPrincipal AuthenticatedUser user) {
        // Only the full name is passed, not a user id, so the service records who acknowledged the
        // alert by name.
        return priceChangeAlertService.acknowledge(id, user.fullName());
    }
}
