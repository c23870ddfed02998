/*
 * Spring Data JPA repository for price change alerts, read either as the unacknowledged queue or
 * per article.
 */
package bg.market.product.repository;

import bg.market.product.domain.PriceChangeAlert;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Сигнали за промяна на цена. */
public interface PriceChangeAlertRepository extends JpaRepository<PriceChangeAlert, UUID> {

    /** Непотвърдените сигнали, най-старите първи. */
    List<PriceChangeAlert> findByAcknowledgedFalseOrderByCreatedAtAsc();

    /**
     * All of the article's alerts, acknowledged or not, in no guaranteed order.
     */
    List<PriceChangeAlert> findByArticleId(UUID articleId);
}
