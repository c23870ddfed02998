package bg.market.product.dto;

import java.util.List;
import java.util.UUID;

/** Групите на артикула и температурният режим на съхранение. */
public record ArticleStorageResponse(
    UUID id, List<UUID> groupIds, List<String> groupNames, String storageTemperatureRegime) {}
