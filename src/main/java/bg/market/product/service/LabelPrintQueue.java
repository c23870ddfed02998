package bg.market.product.service;

import bg.market.product.domain.Article;
import bg.market.product.dto.LabelPrintRequest;
import bg.market.product.dto.LabelPrintResponse;
import bg.market.product.dto.LabelPrintResult;
import bg.market.product.repository.ArticleRepository;
import bg.market.product.security.AuthenticatedUser;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.stereotype.Service;

/**
 * In-memory опашка за заявки за отпечатване на етикети, които касата взима
 * една по една.
 *
 * <p>Изтичането на задачите става при всяко извикване на услугата
 * ({@code sweep}), а не по таймер.</p>
 */
@Service
public class LabelPrintQueue {

    /** Колко чака една задача касата да я вземе, преди да изтече. */
    static final Duration WAIT = Duration.ofMinutes(5);

    /** Колко време касата има да съобщи резултат за взета (PRINTING) задача. */
    static final Duration PRINTING = Duration.ofMinutes(5);

    /** Колко дълго приключените задачи остават в списъка. */
    static final Duration KEEP = Duration.ofMinutes(30);

    /** Максимален брой задачи в паметта. */
    static final int MAX_JOBS = 200;

    /** Максимален брой активни (чакащи и печатащи) задачи на един потребител. */
    static final int MAX_PER_PERSON = 10;

    static final String EXPIRED_TEXT = "Касата не взе заявката за 5 минути - отворена ли е програмата на касата и има ли влязъл?";
    /**
     * This exact text marks a job that failed only because no result came back. Both result() and
     * settled() compare against it, so such a job can still take a late result. Changing the
     * wording in one place only would stop late results from being accepted.
     */
    static final String NO_RESULT_TEXT = "Касата взе етикета, но не каза дали го е отпечатала - провери принтера при касата.";

    private final ArticleRepository articles;
    /**
     * Every access happens under this object's monitor, so a plain map is enough.
     */
    private final Map<UUID, Job> jobs = new LinkedHashMap<>();

    /** Последното време, когато касата е питала за задачи. */
    private Instant lastTakeAt;
    /**
     * Time is read only through now(), so tests can move it with setClock.
     */
    private volatile Clock clock = Clock.systemUTC();

    /** За тестове. */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    public LabelPrintQueue(ArticleRepository articles) {
        this.articles = articles;
    }

    public LabelPrintResponse request(LabelPrintRequest request, AuthenticatedUser requester) {
        String clientId = blankToNull(request.clientRequestId());
        // Повторна заявка със същия clientRequestId връща вече създадената задача.
        synchronized (this) {
            sweep();
            Job existing = findDuplicate(clientId, requester);
            if (existing != null) {
                return existing.response();
            }
        }
        // Артикулът се чете извън заключването.
        Article article = articles.findById(request.articleId())
                .orElseThrow(() -> new NoSuchElementException("Артикулът не е намерен: " + request.articleId()));

        // The repository read happens outside the lock, so the duplicate check is repeated here.
        // Without it, two identical requests could both pass the first check and create two jobs.
        synchronized (this) {
        // Междувременно може да е дошла същата заявка - проверява се отново.
        sweep();
        Job existing = findDuplicate(clientId, requester);
        if (existing != null) {
            return existing.response();
        }

        // Only pending and printing jobs count toward the per-user limit, so finished jobs never
        // block a user.
        long activeCount = jobs.values().stream()
                .filter(j -> j.active() && requester.userId().equals(j.requestedById))
                .count();
        if (activeCount >= MAX_PER_PERSON) {
            throw new IllegalStateException("Вече имаш " + MAX_PER_PERSON + " етикета, които чакат касата - изчакай да се отпечатат.");
        }
        makeRoom();

        Job job = new Job(
                UUID.randomUUID(),
                article.getId(),
                article.shownName(),
                request.copies(),
                clientId,
                requester.userId(),
                resolveName(requester),
                now());
        jobs.put(job.id, job);
        return job.response();
        }
    }

    /** Състояние на една задача. */
    public synchronized LabelPrintResponse get(UUID id) {
        sweep();
        Job job = jobs.get(id);
        if (job == null) {
            throw new NoSuchElementException("Заявката за етикет не е намерена - касата може да е рестартирана.");
        }
        return job.response();
    }

    /** Касата взима следващата чакаща задача и я маркира като PRINTING. */
    public synchronized List<LabelPrintResponse> take(String takenBy) {
        sweep();
        lastTakeAt = now();
        List<LabelPrintResponse> taken = new ArrayList<>();
        // Map insertion order makes this first-come, first-served. At most one job is handed out
        // per call, so the list has zero or one element.
        for (Job job : jobs.values()) {
            if (job.status == Status.PENDING) {
                job.status = Status.PRINTING;
                job.takenBy = takenBy;
                job.takenAt = now();
                taken.add(job.response());
                break;
            }
        }
        return taken;
    }

    /** Касата съобщава резултата - успешно или неуспешно отпечатване. */
    public synchronized LabelPrintResponse result(UUID id, LabelPrintResult result) {
        sweep();
        Job job = jobs.get(id);
        if (job == null) {
            throw new NoSuchElementException("Заявката за етикет не е намерена.");
        }
        if (job.status == Status.PENDING) {
            throw new IllegalStateException("Заявката за етикет още не е взета от касата.");
        }
        // Резултатът се приема само за печатаща задача или за такава, изтекла без резултат;
        // повторен резултат за приключена задача не я променя.
        if (job.status == Status.PRINTING
                || (job.status == Status.FAILED && NO_RESULT_TEXT.equals(job.message))) {
            job.status = result.printed() ? Status.PRINTED : Status.FAILED;
            job.printer = blankToNull(result.printer());
            job.message = result.printed() ? null
                    : (blankToNull(result.message()) != null ? result.message().strip()
                            : "Касата не можа да отпечата етикета.");
            job.finishedAt = now();
            if (job.status == Status.PRINTED) {
                // The listener runs while this queue's monitor is held, and only on the change to
                // PRINTED. A repeated result for a PRINTED job does not fire it again.
                printedListener.accept(job.articleId);
            }
        }
        return job.response();
    }

    /** Callback при успешно отпечатване. */
    private volatile Consumer<UUID> printedListener = id -> {};

    /** Регистрира callback при успешно печатане. */
    public void onPrinted(Consumer<UUID> listener) {
        this.printedListener = listener;
    }

    /**
     * Маркира изтеклите задачи и премахва приключените, по-стари от {@link #KEEP}.
     * Чакащата задача изтича {@link #WAIT} след по-късното от заявката и последното питане на касата.
     */
    private void sweep() {
        Instant now = now();
        Iterator<Job> it = jobs.values().iterator();
        while (it.hasNext()) {
            Job job = it.next();
            // Each cashier poll pushes back the deadline for every pending job, so jobs queued
            // behind others do not expire while the cashier keeps polling. For example, a job
            // requested at 10:00 with a poll at 10:04 expires at 10:09. lastTakeAt is null before
            // the first poll, so requestedAt alone counts.
            if (job.status == Status.PENDING
                    && !now.isBefore(later(job.requestedAt, lastTakeAt).plus(WAIT))) {
                job.finish(Status.EXPIRED, EXPIRED_TEXT, now);
            } else if (job.status == Status.PRINTING && !now.isBefore(job.takenAt.plus(PRINTING))) {
                job.finish(Status.FAILED, NO_RESULT_TEXT, now);
            }
            // Finished jobs stay visible for KEEP after finishing. After that, get() reports them
            // as not found. The boundary is inclusive: at exactly finishedAt plus 30 minutes the
            // job is removed.
            if (job.finishedAt != null && !now.isBefore(job.finishedAt.plus(KEEP))) {
                it.remove();
            }
        }
    }

    /** Освобождава място за нова задача, като премахва неактивни; ако няма такива, отказва. */
    private void makeRoom() {
        Iterator<Job> it = jobs.values().iterator();
        // Inactive jobs are removed oldest first, and only until the map drops below MAX_JOBS. If
        // all 200 jobs are still pending or printing, nothing is removed and the request is
        // refused.
        while (jobs.size() >= MAX_JOBS && it.hasNext()) {
            if (!it.next().active()) {
                it.remove();
            }
        }
        if (jobs.size() >= MAX_JOBS) {
            throw new IllegalStateException("Касата има твърде много чакащи етикети - опитай след малко.");
        }
    }

    private static Instant later(Instant a, Instant b) {
        return (b == null || a.isAfter(b)) ? a : b;
    }

    private Job findDuplicate(String clientRequestId, AuthenticatedUser requester) {
        // Without a client id there is no deduplication. Matching needs both the id and the same
        // user, so two users may reuse the same id.
        if (clientRequestId == null) {
            return null;
        }
        for (Job job : jobs.values()) {
            if (clientRequestId.equals(job.clientRequestId) && requester.userId().equals(job.requestedById)) {
                return job;
            }
        }
        return null;
    }

    private Instant now() {
        return clock.instant();
    }

    private static String resolveName(AuthenticatedUser requester) {
        // Falls back to the username when the full name is null or blank.
        return requester.fullName() != null && !requester.fullName().isBlank()
                ? requester.fullName()
                : requester.username();
    }

    private static String blankToNull(String value) {
        // The result is stripped, so ids and printer names differing only in surrounding
        // whitespace are treated as equal.
        return value == null || value.isBlank() ? null : value.strip();
    }

    public enum Status { PENDING, PRINTING, PRINTED, FAILED, EXPIRED }

    private static final class Job {
        final UUID id;
        final UUID articleId;
        final String articleName;
        final int copies;
        final String clientRequestId;
        final UUID requestedById;
        final String requestedBy;
        final Instant requestedAt;
        Status status = Status.PENDING;
        String takenBy;
        Instant takenAt;
        String printer;
        String message;
        Instant finishedAt;

        Job(UUID id, UUID articleId, String articleName, int copies, String clientRequestId, UUID requestedById, String requestedBy, Instant requestedAt) {
            this.id = id;
            this.articleId = articleId;
            this.articleName = articleName;
            this.copies = copies;
            this.clientRequestId = clientRequestId;
            this.requestedById = requestedById;
            this.requestedBy = requestedBy;
            this.requestedAt = requestedAt;
        }

        boolean active() {
            return status == Status.PENDING || status == Status.PRINTING;
        }

        void finish(Status status, String message, Instant at) {
            this.status = status;
            this.message = message;
            this.finishedAt = at;
        }

        /** Окончателна ли е задачата; FAILED без резултат от касата още може да получи резултат. */
        boolean settled() {
            return status == Status.PRINTED
                    || status == Status.EXPIRED
                    || (status == Status.FAILED && !NO_RESULT_TEXT.equals(message));
        }

        LabelPrintResponse response() {
            return new LabelPrintResponse(
                    id, articleId, articleName, copies,
                    status.name(), requestedBy, requestedAt, takenBy, printer, message, finishedAt, settled());
        }
    }
}
