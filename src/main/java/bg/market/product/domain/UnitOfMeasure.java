package bg.market.product.domain;

// Единица за измерение на количеството на артикула.
public enum UnitOfMeasure {
    /**
     * Used both for an article's unit and for its weight unit.
     */
    PIECE,
    LITER,
    KILOGRAM,
    METER,
    PACK,
    MILLILITER,
    GRAM,
    CARTON
}
