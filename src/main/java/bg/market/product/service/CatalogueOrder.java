package bg.market.product.service;

import java.util.Comparator;
import java.util.UUID;
import java.util.function.Function;

/**
 * Общ ред на артикулите по име.
 */
public final class CatalogueOrder {

    private CatalogueOrder() {}

    /**
     * По име без значение от главни и малки букви, после по точното име, после по id; {@code null} стойностите са първи.
     */
    public static <T> Comparator<T> byName(Function<T, String> name, Function<T, UUID> id) {
        // Case-insensitive comparison first puts "мляко" next to "Мляко". The exact name then
        // breaks the tie, and the id last gives equal names a fixed order.
        return Comparator.comparing(name, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(name, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(id, Comparator.nullsFirst(Comparator.naturalOrder()));
    }
}
