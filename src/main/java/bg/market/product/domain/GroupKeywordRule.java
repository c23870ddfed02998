package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A keyword rule that assigns a group (and optionally a subgroup) to
 * an article whose name contains the keyword.
 *
 * Replicated, so the rule set exists in every store.
 */
@Replicated(value = "group_keyword_rule", uniqueValueIsIdentity = true)
@Entity
@Table(name = "group_keyword_rules")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GroupKeywordRule {

    @Id
    @GeneratedValue
    private UUID id;

    /**
     * Keyword that, when found in the article name, points to this
     * group.
     */
    @Column(name = "keyword", nullable = false, length = 100)
    private String keyword;

    /**
     * Group to apply when this keyword matches; combined with
     * {@link #subgroupName} for the full article profile.
     */
    @Column(name = "group_name", nullable = false)
    private String groupName;

    /**
     * Subgroup to apply when this keyword matches.
     */
    @Column(name = "subgroup_name")
    private String subgroupName;

    /**
     * Whether applying this rule counts as a classification.
     */
    @Column(name = "yields", nullable = false)
    private boolean yields;

    /** Whether the rule is in use. */
    @Column(name = "active", nullable = false)
    private boolean active;

    /** Who created the rule. */
    @Column(name = "created_by")
    private String createdBy;

    /**
     * touch() overwrites this on every persist and update, so any value given through the builder
     * is replaced.
     */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    /**
     * Runs at persist and at each update flush. An unchanged rule gets no update, so its timestamp
     * stays. The time comes from the JVM clock, not the database.
     */
    @PrePersist
    @PreUpdate
    void touch() {
        updatedAt = Instant.now();
    }
}
