package bg.market.product.repository;

import bg.market.product.domain.GroupKeywordRule;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Keyword rules for groups. Inactive rules appear only in the full listing, which is ordered by
 * group name.
 */
public interface GroupKeywordRuleRepository extends JpaRepository<GroupKeywordRule, UUID> {

    /** Активните правила, подредени по ключова дума. */
    List<GroupKeywordRule> findByActiveTrueOrderByKeywordAsc();

    /** Всички правила, подредени по име на група и ключова дума. */
    List<GroupKeywordRule> findAllByOrderByGroupNameAscKeywordAsc();
}
