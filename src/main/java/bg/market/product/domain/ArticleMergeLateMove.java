package bg.market.product.domain;

import bg.market.replication.Replicated;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Per merge, service and day, the counts of rows moved to the merge-kept article.
 */
@Replicated("article_merge_late_move")
@Entity
@Table(name = "article_merge_late_moves")
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArticleMergeLateMove {

    /**
     * One shared mapper for all instances; it is only used to read and write trees here.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Id
    private UUID id;

    @Column(name = "merge_id", nullable = false)
    private UUID mergeId;

    @Column(name = "service", nullable = false, length = 20)
    private String service;

    /** The day whose moved rows this records — one record per (merge, service, day). */
    @Column(name = "moved_on", nullable = false)
    private LocalDate movedOn;

    /** When counts were last added to this record. */
    @Column(name = "moved_at", nullable = false)
    private Instant movedAt;

    /** Accumulated per-table moved-row counts as {@code {"table": n, ...}}. */
    @Column(name = "moved", nullable = false, columnDefinition = "TEXT")
    private String moved;

    /** {@code name=mergeId|service|day} content hash — a day re-accumulates into one record. */
    public static UUID idFor(UUID mergeId, String service, LocalDate day) {
        // The same merge, service and day always give the same id, with the day in ISO form, so
        // later moves that day add to one record.
        return UUID.nameUUIDFromBytes(
            ("article-merge-late-move|" + mergeId + "|" + service + "|" + day)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The moved-row counts per table as recorded. */
    public Map<String, Integer> movedCounts() {
        var counts = new LinkedHashMap<String, Integer>();
        // Text that can't be parsed, or JSON that isn't an object, gives an empty map.
        if (tree() instanceof ObjectNode object) {
            object.fields().forEachRemaining(e -> {
                // Values that aren't numbers or don't fit an int are skipped.
                if (e.getValue().isNumber() && e.getValue().canConvertToInt()) {
                    counts.put(e.getKey(), e.getValue().intValue());
                }
            });
        }
        return counts;
    }

    /** Folds counts into the record, keeping each table's greatest observed count; a stored
     * non-numeric entry is left untouched. */
    public void add(Map<String, Integer> more, Instant at) {
        var tree = tree();
        // If the stored text can't be parsed or isn't an object, the counts are dropped but
        // movedAt still advances.
        if (tree instanceof ObjectNode object) {
            var changed = false;
            for (var e : more.entrySet()) {
                // Null counts are ignored and never remove an entry.
                if (e.getValue() == null) {
                    continue;
                }
                var stored = object.get(e.getKey());
                // Keeps the larger count: with 5 stored, 3 is ignored and 7 replaces it. A
                // non-numeric stored value always stays.
                if (stored != null && (!stored.isNumber()
                    || stored.decimalValue().compareTo(BigDecimal.valueOf(e.getValue())) >= 0)) {
                    continue;
                }
                object.put(e.getKey(), e.getValue());
                changed = true;
            }
            // The text is rewritten only when a count changed, so unchanged input keeps its
            // formatting.
            if (changed) {
                try {
                    this.moved = JSON.writeValueAsString(object);
                } catch (JsonProcessingException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        this.movedAt = at;
    }

    private JsonNode tree() {
        // Null or blank text counts as an empty object, so the first add starts a new map.
        if (moved == null || moved.isBlank()) {
            return JSON.createObjectNode();
        }
        try {
            return JSON.readTree(moved);
        } catch (JsonProcessingException e) {
            // Null marks unparseable text, so add leaves it untouched.
            return null;
        }
    }
}
