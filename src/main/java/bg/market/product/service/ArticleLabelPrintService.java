/*
 * Records when each article's label was printed and at what price, and lists the articles still
 * waiting for a label. Prints reported in a request and prints reported by LabelPrintQueue both
 * end in markPrinted(UUID, BigDecimal). That method creates the print row for an article, or
 * updates its time and price. waiting converts the repository's waiting articles to responses
 * through ArticleService.
 */
package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleLabelPrint;
import bg.market.product.dto.ArticleResponse;
import bg.market.product.dto.LabelsPrintedRequest;
import bg.market.product.repository.ArticleLabelPrintRepository;
import bg.market.product.repository.ArticleRepository;

import jakarta.annotation.PostConstruct;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ArticleLabelPrintService {

    private static final Logger log = LoggerFactory.getLogger(ArticleLabelPrintService.class);

    private final ArticleLabelPrintRepository prints;
    private final ArticleRepository articles;
    private final ArticleService articleService;
    private final LabelPrintQueue queue;

    public ArticleLabelPrintService(ArticleLabelPrintRepository prints, ArticleRepository articles,
                                    ArticleService articleService, LabelPrintQueue queue) {
        this.prints = prints;
        this.articles = articles;
        this.articleService = articleService;
        this.queue = queue;
    }

    /**
     * The callback is registered once, after construction. A failure is logged and not rethrown
     * into the queue. The callback passes no price, so the article's current sale price is stored.
     */
    @PostConstruct
    void listenToLabelPrintQueue() {
        queue.onPrinted(articleId -> {
            try {
                markPrinted(articleId, null);
            } catch (RuntimeException e) {
                log.warn("The label print of article {} was not noted: {}", articleId, e.toString());
            }
        });
    }

    @Transactional(readOnly = true)
    public List<ArticleResponse> waiting() {
        return prints.findWaiting().stream().map(articleService::toResponse).toList();
    }

    /**
     * All items are handled in the transaction opened here. The return value counts only the items
     * whose article exists; unknown ids are skipped.
     */
    @Transactional
    public int markPrinted(List<LabelsPrintedRequest.Item> items) {
        int noted = 0;
        for (LabelsPrintedRequest.Item item : items) {
            if (markPrinted(item.articleId(), item.price())) {
                noted++;
            }
        }
        return noted;
    }

    @Transactional
    public boolean markPrinted(UUID articleId, BigDecimal price) {
        Article article = articles.findById(articleId).orElse(null);
        if (article == null) {
            return false;
        }
        // An explicit price is stored as given; otherwise the sale price at marking time is
        // stored.
        BigDecimal carried = price != null ? price : article.getSalePrice();
        // The row is looked up by the id idFor gives for the article, so a reprint updates that
        // row instead of adding a second one.
        UUID id = ArticleLabelPrint.idFor(articleId);
        ArticleLabelPrint row = prints.findById(id).orElse(null);
        if (row == null) {
            prints.save(ArticleLabelPrint.of(articleId, Instant.now(), carried));
        } else {
            row.setPrintedAt(Instant.now());
            row.setPrice(carried);
            prints.save(row);
        }
        return true;
    }

}
