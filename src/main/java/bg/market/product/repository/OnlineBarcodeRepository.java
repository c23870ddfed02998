/*
 * Spring Data JPA repository for OnlineBarcode rows, fetched by their code.
 */
package bg.market.product.repository;

import bg.market.product.domain.OnlineBarcode;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Достъп до кеш-таблицата с онлайн-намерени баркодове. */
public interface OnlineBarcodeRepository extends JpaRepository<OnlineBarcode, UUID> {

    /**
     * Exact match on code; empty when nothing is stored, and Spring Data throws if several rows
     * match.
     */
    Optional<OnlineBarcode> findByCode(String code);
}
