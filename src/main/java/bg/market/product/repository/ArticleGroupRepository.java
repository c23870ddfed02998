package bg.market.product.repository;

import bg.market.product.domain.ArticleGroup;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Article groups nest through parentId. The name lookup throws if two names differ only in case.
 */
public interface ArticleGroupRepository extends JpaRepository<ArticleGroup, UUID> {

    /** Група по име, без значение от главни и малки букви. */
    Optional<ArticleGroup> findByNameIgnoreCase(String name);

    /** Преките подгрупи на група. */
    List<ArticleGroup> findByParentId(UUID parentId);
}
