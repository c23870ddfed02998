package bg.market.product.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Баркод, намерен в онлайн каталога и запазен тук, за да не се пита каталогът повторно.
 * Локален кеш - не се репликира.
 */
@Entity
@Table(name = "online_barcodes")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OnlineBarcode {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "code", nullable = false, unique = true, length = 32)
    private String code;

    @Column(name = "name", length = 500)
    private String name;

    @Column(name = "brand", length = 255)
    private String brand;

    /** Количеството, както го дава каталогът, напр. "500 g". */
    @Column(name = "quantity", length = 100)
    private String quantity;

    @Column(name = "image_url", length = 1000)
    private String imageUrl;

    @Column(name = "found_at", nullable = false)
    private Instant foundAt;
}
