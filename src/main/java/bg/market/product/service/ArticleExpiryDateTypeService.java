/*
 * Changes the expiry date type of one article and returns the article as a response built by
 * ArticleService. When ExpiryDateTypes.same reports no change, nothing is written. Otherwise the
 * value from ExpiryDateTypes.forSaving is stored.
 */
package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.dto.ArticleResponse;
import bg.market.product.repository.ArticleRepository;

import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ArticleExpiryDateTypeService {
    private final ArticleRepository articleRepository;
    private final ArticleService articleService;

    public ArticleExpiryDateTypeService(ArticleRepository articleRepository, ArticleService articleService) {
        this.articleRepository = articleRepository;
        this.articleService = articleService;
    }

    @Transactional
    public ArticleResponse set(UUID articleId, String expiryDateType) {
        // An unknown id fails with NoSuchElementException before anything is compared.
        Article article = articleRepository.findById(articleId)
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + articleId));
        // An unchanged value returns the current state without saving.
        if (ExpiryDateTypes.same(expiryDateType, article.getExpiryDateType())) {
            return articleService.toResponse(article);
        }
        article.setExpiryDateType(ExpiryDateTypes.forSaving(expiryDateType));
        // saveAndFlush sends the update to the database inside this call, so database errors
        // surface here and not at commit.
        return articleService.toResponse(articleRepository.saveAndFlush(article));
    }
}
