/*
 * Turns a partial update into a full ArticleUpdateRequest. Fields whose keys appear in `sent` come
 * from the request, and the rest come from the stored article. The tax group and the groups each
 * count as sent when either their id key or their name key is present. When they are not sent, the
 * ids come from the article and the names become null. Allergens, composition, keepAwaiting and
 * version always come from the request, whatever `sent` holds.
 */
package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.domain.ArticleGroup;
import bg.market.product.dto.ArticleUpdateRequest;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Допълва {@link ArticleUpdateRequest} със записаните стойности на артикула за полетата, които клиентът не е изпратил.
 */
final class ArticleUpdateKept {

    /**
     * Only holds a static helper, so it is never instantiated.
     */
    private ArticleUpdateKept() {}

    /** Неизпратените полета взимат стойността на артикула; при {@code sent == null} заявката остава както е. */
    static ArticleUpdateRequest withStored(ArticleUpdateRequest request, Article article, Set<String> sent) {
        // A null set means the request is used unchanged, every field included, as a full
        // replacement.
        if (sent == null) {
            return request;
        }
        // Keys must match the request's property names exactly. An unknown or misspelled key is
        // ignored, and that field keeps the article's value.
        Predicate<String> present = sent::contains;
        // For example, sent = {"taxGroupName"} makes taxGroup true, so both taxGroupId and
        // taxGroupName come from the request, even if the id there is null.
        boolean taxGroup = present.test("taxGroupId") || present.test("taxGroupName");
        boolean groups = present.test("groupIds") || present.test("groupNames");
        // Arguments are positional and must follow the record's component order. Swapping two
        // components of the same type would compile but put each value in the other's place.
        return new ArticleUpdateRequest(
                present.test("name") ? request.name() : article.getName(),
                taxGroup ? request.taxGroupId() : (article.getTaxGroup() == null ? null : article.getTaxGroup().getId()),
                // без изпратена данъчна група името не се пренася
                taxGroup ? request.taxGroupName() : null,
                groups ? request.groupIds() : article.getGroups().stream().map(ArticleGroup::getId).toList(),
                groups ? request.groupNames() : null,
                present.test("pluCode") ? request.pluCode() : article.getPluCode(),
                present.test("weighted") ? request.weighted() : article.isWeighted(),
                present.test("pricePerKg") ? request.pricePerKg() : article.getPricePerKg(),
                present.test("manufacturerName") ? request.manufacturerName() : article.getManufacturerName(),
                present.test("countryOfOrigin") ? request.countryOfOrigin() : article.getCountryOfOrigin(),
                present.test("unitOfMeasure") ? request.unitOfMeasure() : article.getUnitOfMeasure(),
                present.test("description") ? request.description() : article.getDescription(),
                present.test("displayName") ? request.displayName() : article.getDisplayName(),
                present.test("brand") ? request.brand() : article.getBrand(),
                present.test("specification") ? request.specification() : article.getSpecification(),
                present.test("percent") ? request.percent() : article.getPercent(),
                present.test("weight") ? request.weight() : article.getWeight(),
                present.test("shelfLifeDays") ? request.shelfLifeDays() : article.getShelfLifeDays(),
                present.test("decompositionCoefficient") ? request.decompositionCoefficient() : article.getDecompositionCoefficient(),
                present.test("weightUnit") ? request.weightUnit() : article.getWeightUnit(),
                present.test("batchNumber") ? request.batchNumber() : article.getBatchNumber(),
                present.test("expiryDate") ? request.expiryDate() : article.getExpiryDate(),
                present.test("storageTemperatureRegime") ? request.storageTemperatureRegime() : article.getStorageTemperatureRegime(),
                present.test("scaleBarcodeFormat") ? request.scaleBarcodeFormat() : article.getScaleBarcodeFormat(),
                request.allergens(),
                request.composition(),
                request.keepAwaiting(),
                request.version());
    }
}
