package bg.market.product.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/** Отпечатани етикети — до 500 артикула в едно искане. */
public record LabelsPrintedRequest(@NotEmpty @Size(max = 500) List<@Valid Item> items) {

  public record Item(
      @NotNull UUID articleId,
      /** Цената на етикета. */
      BigDecimal price) {}
}
