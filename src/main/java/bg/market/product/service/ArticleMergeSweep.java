package bg.market.product.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Background sweep over settled article merges: rows that reached a merged-away article after the
 * merge are handed to {@link ArticleMergeService#sweep} to be moved.
 *
 * Runs nightly and once some time after startup.
 */
@Component
public class ArticleMergeSweep {

    private static final Logger log = LoggerFactory.getLogger(ArticleMergeSweep.class);

    private final ArticleMergeService merges;

    public ArticleMergeSweep(ArticleMergeService merges) {
        this.merges = merges;
    }

    /** Daily, at 03:40 unless configured otherwise. */
    @Scheduled(cron = "${article-merge.sweep-cron:0 40 3 * * *}")
    public void nightly() {
        run();
    }

    /** Once after startup (20 minutes by default); the ten-year fixed delay keeps it from repeating. */
    @Scheduled(
            initialDelayString = "${article-merge.sweep-after-start:PT20M}",
            fixedDelayString = "P3650D")
    public void afterStart() {
        run();
    }

    /**
     * Both schedules call this. Nothing is rethrown, so a failure never escapes to the scheduler.
     */
    void run() {
        try {
            int acted = sweep();
            // Logs only when some merge actually moved rows, so a quiet night leaves no line.
            if (acted > 0) {
                log.info("Article merge sweep: rows that came late moved for {} merge(s)", acted);
            }
        } catch (RuntimeException e) {
            // a failed sweep is only logged; the next run tries again
            log.warn("Article merge sweep failed - tried again next time: {}", e.getMessage());
        }
    }

    /**
     * Sweeps all settled merges once; returns how many of them actually had rows to move.
     */
    int sweep() {
        int acted = 0;
        for (ArticleMergeService.SettledMerge merge : merges.settled()) {
            // Each merge has its own try, so one failing merge is logged and skipped while the
            // others are still swept. A failed merge does not count toward the returned total.
            try {
                if (!merges.sweep(merge).isEmpty()) {
                    acted++;
                }
            } catch (RuntimeException e) {
                log.warn("Article merge sweep: merge {} waits - {}", merge.id(), e.getMessage());
            }
        }
        return acted;
    }
}
