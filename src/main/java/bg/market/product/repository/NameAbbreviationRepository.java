package bg.market.product.repository;

import bg.market.product.domain.NameAbbreviation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Name abbreviation rules. A normalized lookup takes the first match, so duplicate normalized
 * phrases resolve in no defined order.
 */
public interface NameAbbreviationRepository extends JpaRepository<NameAbbreviation, UUID> {

    /** Всички съкращения, подредени по фраза. */
    List<NameAbbreviation> findAllByOrderByPhraseAsc();

    /** Активните правила за съкращаване на имена, подредени по фраза. */
    List<NameAbbreviation> findByActiveTrueOrderByPhraseAsc();

    /** Съкращението по нормализирана фраза. */
    Optional<NameAbbreviation> findFirstByNormalized(String normalized);
}
