/*
 * Request body carrying one barcode, which must be non-blank and at most 32 characters.
 */
package bg.market.product.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record AddBarcodeRequest(
        @NotBlank
        @Size(max = 32, message = "Баркодът не може да е по-дълъг от 32 символа")
        String code
) {
}
