package bg.market.product.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/** Нов код, с който се подменя баркод. */
public record ReplaceBarcodeRequest(
        @NotBlank
        @Size(max = 32, message = "Баркодът не може да е по-дълъг от 32 символа")
        String code) {
}
