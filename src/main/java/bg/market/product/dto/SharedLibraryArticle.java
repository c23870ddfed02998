package bg.market.product.dto;

/** Артикул от споделената библиотека. */
public record SharedLibraryArticle(
        String barcode,
        String name,
        String brand,
        String weight,
        String weightUnit,
        String percent,
        String specification,
        int barcodes,
        String displayName,
        String storageTemperature,
        String allergens,
        String composition,
        String group,
        String subgroup) {}
