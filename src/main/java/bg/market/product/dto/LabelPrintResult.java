package bg.market.product.dto;

import jakarta.validation.constraints.Size;

/** Резултатът от печата: отпечатано ли е, на кой принтер и съобщение. */
public record LabelPrintResult(
    boolean printed,
    @Size(max = 200) String printer,
    @Size(max = 500) String message) {}
