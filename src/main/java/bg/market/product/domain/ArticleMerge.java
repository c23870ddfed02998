package bg.market.product.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One performed merge of two articles. {@link #doneServices} tracks, by
 * {@link #SERVICES short name}, which services have already absorbed this merge.
 */
@Replicated("article_merge")
@Entity
@Table(name = "article_merges")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArticleMerge {

    /** The services that absorb a merge, in canonical order (short names). */
    public static final List<String> SERVICES =
        List.of("product", "inventory", "sales", "purchase", "statistics");

    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "kept_article_id", nullable = false)
    private UUID keptArticleId;

    /**
     * Unique, so an article can be merged away only once.
     */
    @Column(name = "merged_article_id", nullable = false, unique = true)
    private UUID mergedArticleId;

    @Column(name = "kept_name", nullable = false)
    private String keptName;

    @Column(name = "merged_name", nullable = false)
    private String mergedName;

    @Column(name = "merged_by")
    private String mergedBy;

    @Column(name = "merged_at", nullable = false)
    private Instant mergedAt;

    /**
     * Builder.Default keeps the builder from leaving this null; it holds a comma-separated list
     * limited to 500 characters.
     */
    @Builder.Default
    @Column(name = "done_services", nullable = false, length = 500)
    private String doneServices = "";

    @Column(name = "summary", columnDefinition = "TEXT")
    private String summary;

    /** The services that have already absorbed this merge. */
    public Set<String> done() {
        var set = new LinkedHashSet<String>();
        // A null field and empty or blank entries are ignored, so "sales,,product" yields sales
        // and product.
        Arrays.stream(doneServices == null ? new String[0] : doneServices.split(","))
            .map(String::trim).filter(s -> !s.isEmpty()).forEach(set::add);
        return set;
    }

    /** Records a service as absorbed, keeping the canonical {@link #SERVICES} order. */
    public void markDone(String service) {
        var set = done();
        set.add(service);
        // Known services go first in SERVICES order and unknown names follow in stored order; with
        // "sales,product" stored, marking inventory gives "product,inventory,sales". Marking a
        // service twice changes nothing.
        var ordered = new ArrayList<String>(SERVICES.stream().filter(set::contains).toList());
        set.stream().filter(s -> !SERVICES.contains(s)).forEach(ordered::add);
        this.doneServices = String.join(",", ordered);
    }

    /** True once every service has absorbed the merge. */
    public boolean complete() {
        // Unknown extra names don't affect completeness.
        return done().containsAll(SERVICES);
    }
}
