/*
 * Exposes the label print queue over HTTP. One client queues a print job, another takes the
 * waiting jobs, and that client later posts each job's outcome, which can then be read back by id.
 * All state lives in LabelPrintQueue; this class only chooses which caller identity to pass along.
 */
package bg.market.product.controller;

import bg.market.product.dto.LabelPrintRequest;
import bg.market.product.dto.LabelPrintResponse;
import bg.market.product.dto.LabelPrintResult;
import bg.market.product.security.AuthenticatedUser;
import bg.market.product.service.LabelPrintQueue;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The queue of label print jobs.
 */
@RestController
@RequestMapping("/api/products/label-prints")
public class LabelPrintController {

    private final LabelPrintQueue queue;

    public LabelPrintController(LabelPrintQueue queue) {
        this.queue = queue;
    }

    /** Queue a print job. */
    @PostMapping
    public LabelPrintResponse request(@Valid @RequestBody LabelPrintRequest request,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // The whole principal is passed here, unlike take, which passes only a name string.
        return queue.request(request, user);
    }

    /** A job and its outcome. */
    @GetMapping("/{id}")
    public LabelPrintResponse get(@PathVariable("id") UUID id) {
        return queue.get(id);
    }

    /**
     * Waiting jobs, taken for the caller.
     */
    @PostMapping("/take")
    public List<LabelPrintResponse> take(@AuthenticationPrincipal AuthenticatedUser user) {
        // Jobs are taken under the caller's full name, or the username when there is none.
        return queue.take(user.fullName() != null && !user.fullName().isBlank()
                ? user.fullName() : user.username());
    }

    /** Records the outcome of a job. */
    @PostMapping("/{id}/result")
    public LabelPrintResponse result(@PathVariable("id") UUID id,
                                     @Valid @RequestBody LabelPrintResult result) {
        // The outcome body is validated before it reaches the queue, and the job is returned as
        // the queue reports it after the update.
        return queue.result(id, result);
    }
}
