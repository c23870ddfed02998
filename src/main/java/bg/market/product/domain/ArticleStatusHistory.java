/*
 * Records one deactivation or reactivation of an article, with an optional actor and reason and
 * the moment it happened. Callers build and save the row.
 */
package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Replicated("article_status_history")
@Entity
@Table(name = "article_status_history")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArticleStatusHistory {

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    /**
     * Stored as the constant's name rather than its ordinal, so reordering ArticleStatusAction is
     * harmless. Renaming a constant would leave existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "action", nullable = false, length = 20)
    private ArticleStatusAction action;

    @Column(name = "performed_by")
    private String performedBy;

    @Column(name = "reason")
    private String reason;

    @Column(name = "performed_at", nullable = false)
    private Instant performedAt;

    @PrePersist
    void onCreate() {
        // A time supplied by the caller is kept, so an earlier moment can be recorded. Only a
        // missing time becomes the current instant.
        if (this.performedAt == null) {
            this.performedAt = Instant.now();
        }
    }
}
