package bg.market.product.repository;

import bg.market.product.domain.MarkupGroup;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Markup groups. The name lookup ignores case, so names that differ only in case make it throw.
 */
public interface MarkupGroupRepository extends JpaRepository<MarkupGroup, UUID> {

    /** Надценъчна група по име, без значение от главни и малки букви. */
    Optional<MarkupGroup> findByNameIgnoreCase(String name);

    /** Всички надценъчни групи, подредени по процент надценка и име. */
    List<MarkupGroup> findAllByOrderByMarkupPercentAscNameAsc();
}
