package bg.market.product.dto;

import bg.market.product.domain.UnitOfMeasure;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

// Заявка за създаване на подартикул (опаковка/кашон) с коефициент.
public record ArticleBundleRequest(
        @NotBlank
        @Size(max = 64, message = "Баркодът не може да е по-дълъг от 64 символа")
        String barcode,

        @NotBlank
        @Size(max = 255)
        String name,

        @NotNull
        UnitOfMeasure unitOfMeasure,

        // Брой артикули в подартикула (опаковка/кашон).
        @NotNull
        @Min(value = 2, message = "Броят артикули в подартикула трябва да е поне 2")
        Integer quantityPerBundle
) {
}
