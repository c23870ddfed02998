package bg.market.product.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.UUID;

/** Заявка за печат на етикети. */
public record LabelPrintRequest(
    @NotNull UUID articleId,
    @Min(1) @Max(LabelPrintRequest.MAX_COPIES) int copies,
    // Идентификатор на заявката, зададен от клиента.
    @Size(max = 64) String clientRequestId) {

  /** Най-много копия в една заявка. */
  public static final int MAX_COPIES = 50;
}
