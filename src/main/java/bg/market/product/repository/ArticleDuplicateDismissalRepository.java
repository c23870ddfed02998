package bg.market.product.repository;

import bg.market.product.domain.ArticleDuplicateDismissal;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Двойки артикули, отхвърлени като дубликати. */
public interface ArticleDuplicateDismissalRepository extends JpaRepository<ArticleDuplicateDismissal, UUID> {
}
