package bg.market.product.repository;

import bg.market.product.domain.TaxGroup;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Tax groups. The name lookup ignores case and throws when two names differ only in case.
 */
public interface TaxGroupRepository extends JpaRepository<TaxGroup, UUID> {

    /** Данъчна група по име, без значение от главни и малки букви. */
    Optional<TaxGroup> findByNameIgnoreCase(String name);
}
