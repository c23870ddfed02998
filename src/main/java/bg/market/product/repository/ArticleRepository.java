package bg.market.product.repository;

import bg.market.product.domain.Article;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Finders without ActiveTrue in their name also return inactive and merged articles.
 */
public interface ArticleRepository extends JpaRepository<Article, UUID> {

    /**
     * Articles without a PLU code never match. A duplicated code makes this lookup throw.
     */
    Optional<Article> findByPluCode(Integer pluCode);

    /** Артикулът, който притежава даден баркод. */
    Optional<Article> findByBarcodes_Code(String barcode);

    /**
     * Returns a list because names need not be unique. The comparison ignores case.
     */
    List<Article> findByNameIgnoreCase(String name);

    /**
     * Filters only on the active flag, so merged articles that are still active are included.
     */
    List<Article> findByActiveTrue();

    /** Активните артикули, които чакат допълване, най-новите първи. */
    List<Article> findByActiveTrueAndAwaitingCompletionTrueOrderByCreatedAtDesc();

    /** Активните артикули в данъчна група. */
    List<Article> findByTaxGroupIdAndActiveTrue(UUID taxGroupId);

    /** Колко артикула са в данъчната група. */
    long countByTaxGroupId(UUID taxGroupId);

    /** Активните артикули в група. */
    @Query("select a from Article a join a.groups g where g.id = :groupId and a.active = true")
    List<Article> findByGroupId(@Param("groupId") UUID groupId);

    /** Всички артикули в група, включително неактивните. */
    @Query("select a from Article a join a.groups g where g.id = :groupId")
    List<Article> findAllInGroup(@Param("groupId") UUID groupId);

    /** Активните артикули със снимка. */
    List<Article> findByActiveTrueAndImageIsNotNull();

    /** Артикулите в надценъчна група, подредени по име. */
    List<Article> findByMarkupGroupIdOrderByNameAsc(UUID markupGroupId);

    /** Колко артикула са в надценъчната група. */
    long countByMarkupGroupId(UUID markupGroupId);

    /** Колко артикула в надценъчната група имат чакащ процент надценка. */
    long countByMarkupGroupIdAndPendingMarkupPercentIsNotNull(UUID markupGroupId);

    /** Всички заети PLU кодове във възходящ ред. */
    @Query("select a.pluCode from Article a where a.pluCode is not null order by a.pluCode asc")
    List<Integer> findAllPluCodesOrderByPluCodeAsc();

    /** Брандовете от каталога с броя артикули. */
    @Query("select a.brand as brand, count(a) as uses from Article a "
            + "where a.brand is not null and a.brand <> '' "
            + "group by a.brand order by count(a) desc, a.brand asc")
    List<BrandUse> findBrandsByUse();

    /**
     * Projection for findBrandsByUse. The getter names must match the query aliases brand and
     * uses.
     */
    interface BrandUse {
        String getBrand();
        long getUses();
    }

    /** Слетите артикули и артикулът, в който са слети. */
    @Query("select a.id as id, a.mergedInto as mergedInto from Article a "
            + "where a.mergedInto is not null")
    List<MergedInto> findMergedInto();

    /**
     * Projection for findMergedInto. The getters map to the aliases id and mergedInto, so renaming
     * either side breaks the mapping.
     */
    interface MergedInto {
        UUID getId();
        UUID getMergedInto();
    }
}
