package bg.market.product.repository;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleLabelPrint;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Label prints per article. findWaiting treats a latest print with a null price as stale. If two
 * prints share the latest printedAt, one of them on a different price is enough to list the
 * article.
 */
public interface ArticleLabelPrintRepository extends JpaRepository<ArticleLabelPrint, UUID> {

    /**
     * Активните, несляти артикули с продажна цена, на които етикет никога не е печатан
     * или чийто последен печат (с най-голямо printedAt) е на друга цена.
     */
    @Query("select a from Article a "
            + "where a.active = true and a.mergedInto is null "
            + "and a.salePrice is not null "
            + "and ( "
            + "  not exists (select p.id from ArticleLabelPrint p where p.articleId = a.id) "
            + "  or exists (select p.id from ArticleLabelPrint p "
            + "             where p.articleId = a.id "
            + "             and p.printedAt = (select max(q.printedAt) from ArticleLabelPrint q "
            + "                                where q.articleId = a.id) "
            + "             and (p.price is null or p.price <> a.salePrice)) "
            + ") "
            + "order by a.name")
    List<Article> findWaiting();
}
