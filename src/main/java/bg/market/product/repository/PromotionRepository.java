package bg.market.product.repository;

import bg.market.product.domain.Promotion;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Pass the same date as both arguments to get the promotions running on that day. Both start and
 * end dates count inclusively.
 */
public interface PromotionRepository extends JpaRepository<Promotion, UUID> {

    /**
     * All promotions of the group, including inactive and expired ones.
     */
    List<Promotion> findByArticleGroupId(UUID articleGroupId);

    /**
     * Active promotions of the group whose start date is on or before the first date
     * and whose end date is on or after the second.
     */
    List<Promotion> findByArticleGroupIdAndActiveTrueAndStartDateLessThanEqualAndEndDateGreaterThanEqual(
            UUID articleGroupId, LocalDate now, LocalDate sameNow);
}
