/*
 * Serves article merges: starting one, recording per-service completion or a late move, and
 * listing merges by day range or by status, all delegated to ArticleMergeService. The two range
 * endpoints turn calendar days into a half-open range of instants in the server's default time
 * zone. The range runs from the start of the first day up to the start of the day after the last,
 * so the whole last day is included. Dates given in the wrong order are swapped rather than
 * rejected.
 */
package bg.market.product.controller;

import bg.market.product.dto.ArticleMergeDtos;
import bg.market.product.service.ArticleMergeService;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Article merges — perform, confirm, query. */
@RestController
@RequestMapping("/api/products/merges")
public class ArticleMergeController {

    private final ArticleMergeService merges;

    public ArticleMergeController(ArticleMergeService merges) {
        this.merges = merges;
    }

    /**
     * Perform an article merge.
     */
    @PostMapping
    public ArticleMergeDtos.MergeResponse merge(
            @Valid @RequestBody ArticleMergeDtos.MergeRequest request) {
        return merges.merge(request);
    }

    /** Confirm that the merge was done in {service}. */
    @PostMapping("/{id}/done/{service}")
    public ArticleMergeDtos.MergeResponse done(@PathVariable("id") UUID id,
                                               @PathVariable("service") String service) {
        // The service name is a free-form path segment passed through unchanged; this class does
        // not check it against any list.
        return merges.markDone(id, service);
    }

    /** Merges done in the [from..to] days (today by default). */
    @GetMapping
    public List<ArticleMergeDtos.MergeResponse> between(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // With only to given, the range starts on that same day; with neither parameter, both ends
        // are today.
        LocalDate f = from != null ? from : (to != null ? to : LocalDate.now());
        LocalDate t = to != null ? to : f;
        // Reversed ends are swapped. For example, from day 5 and to day 3 becomes day 3 to day 5,
        // which is queried from the start of day 3 up to, but not including, the start of day 6.
        if (t.isBefore(f)) { LocalDate tmp = f; f = t; t = tmp; }
        // Day boundaries follow the server's default zone, so the same dates give different
        // instants on servers set to different zones.
        var zone = ZoneId.systemDefault();
        return merges.between(
                f.atStartOfDay(zone).toInstant(),
                t.plusDays(1).atStartOfDay(zone).toInstant());
    }

    /** Late moves in the [from..to] days. */
    @GetMapping("/late-moves")
    public List<ArticleMergeDtos.LateMoveResponse> lateMoves(
            @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        var zone = ZoneId.systemDefault();
        // Both dates are required here; a and b put them in order the same way the between
        // endpoint does.
        LocalDate a = from.isAfter(to) ? to : from;
        LocalDate b = from.isAfter(to) ? from : to;
        return merges.lateMoves(
                a.atStartOfDay(zone).toInstant(),
                b.plusDays(1).atStartOfDay(zone).toInstant());
    }

    /** The merges that are not yet done in every service. */
    @GetMapping("/unfinished")
    public List<ArticleMergeDtos.MergeResponse> unfinished() {
        return merges.unfinished();
    }

    /** Settled merges. */
    @GetMapping("/settled")
    public List<ArticleMergeService.SettledMerge> settled() {
        return merges.settled();
    }

    /** Mark a late move for one service. */
    @PostMapping("/{id}/late")
    public ArticleMergeDtos.MergeResponse late(@PathVariable("id") UUID id,
                                               @Valid @RequestBody ArticleMergeDtos.LateRequest request) {
        // The service and the moved flag both come from the validated body; only the merge id
        // comes from the path.
        return merges.late(id, request.service(), request.moved());
    }
}
