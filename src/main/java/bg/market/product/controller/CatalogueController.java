package bg.market.product.controller;

import bg.market.product.dto.CatalogueResponse;
import bg.market.product.dto.CatalogueVersion;
import bg.market.product.service.CatalogueService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Каталогът, който касите свалят, и версията му от журнала на промените.
 */
@RestController
@RequestMapping("/api/products/catalogue")
public class CatalogueController {

    private final CatalogueService catalogueService;

    public CatalogueController(CatalogueService catalogueService) {
        this.catalogueService = catalogueService;
    }

    @GetMapping
    public CatalogueResponse catalogue() {
        return catalogueService.catalogue();
    }

    @GetMapping("/version")
    public CatalogueVersion version() {
        return catalogueService.version();
    }
}
