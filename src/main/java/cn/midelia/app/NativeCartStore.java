/*
 * Keeps one account's cart journal in memory: it restores the journal from a local cache, or
 * migrates it from a legacy source into the cache, and applies edits one at a time through a job
 * queue that saves each new journal before adopting it. It also syncs pending operations with the
 * server whenever that queue is idle. account() switches owners and starts a restore, and the
 * public edit methods feed enqueue and drain. Each asynchronous callback captures the owner and
 * generation and drops its result once current() no longer matches them. An account switch or
 * close() therefore orphans work in flight, and listeners hear of every state change through
 * publish().
 */
package cn.midelia.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class NativeCartStore {
    private final Cache cache;
    private final Legacy legacy;
    private final NativeAccountTransport transport;
    private final Clock clock;
    private final Scheduler scheduler;
    /**
     * Insertion-ordered and free of duplicates; publish() and feedback() iterate over a copy so a
     * listener may unobserve itself during a callback.
     */
    private final LinkedHashSet<Listener> listeners = new LinkedHashSet<>();
    /**
     * FIFO of pending journal changes, capped at 256 by every public entry point; drain() runs
     * them strictly one at a time.
     */
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    /**
     * -1 means no account yet; account() accepts 0, but sync and the account-only operations
     * require a positive owner.
     */
    private long owner = -1L;
    /**
     * Bumped on every owner change and on close, so callbacks holding an older value fail
     * current() and are ignored.
     */
    private long generation;
    /**
     * Null until a restore adopts a journal; afterwards replaced only once the cache has saved the
     * next journal.
     */
    private NativeCartJournal state;
    private boolean verified;
    private boolean loading;
    private boolean committing;
    private boolean syncing;
    private boolean closed;
    /**
     * Elapsed time of the last confirmed server response; -1 lets the next sync through regardless
     * of the read throttle.
     */
    private long lastRead = -1L;
    /**
     * Sync is suppressed until the clock reaches this; failures push it 3_000 ms ahead.
     */
    private long retryAfter;
    private long restoreRetryAfter;
    /**
     * Allows one automatic restore retry; reset by a successful restore, by verification, by an
     * owner change or by retryRestore().
     */
    private boolean restoreRetryUsed;
    /**
     * The single posted retry; the runnable compares itself against this field to learn whether it
     * was cancelled or replaced.
     */
    private Runnable pendingRestoreRetry;
    /**
     * Incremented on each send, each accepted response and each cancel, so only the latest
     * request's first response is processed.
     */
    private long flightSerial;
    private String token;
    private List<String> visible = Collections.emptyList();
    private String error = "";

    NativeCartStore(
            Cache cache,
            Legacy legacy,
            NativeAccountTransport transport,
            Clock clock) {
        // Without a scheduler, no automatic restore retry is posted; a failed restore restarts
        // only through retryRestore() or a later sync() once the backoff has passed.
        this(cache, legacy, transport, clock, null);
    }

    NativeCartStore(
            Cache cache,
            Legacy legacy,
            NativeAccountTransport transport,
            Clock clock,
            Scheduler scheduler) {
        this.cache = cache;
        this.legacy = legacy;
        this.transport = transport;
        this.clock = clock;
        this.scheduler = scheduler;
    }

    boolean busy() {
        return loading || committing || syncing;
    }

    String error() {
        return error;
    }

    List<String> ids() {
        return visible;
    }

    void observe(Listener listener) {
        listeners.add(listener);
    }

    long owner() {
        return owner;
    }

    /**
     * Number of journal operations not yet confirmed by the server; 0 before any journal is
     * adopted.
     */
    int pending() {
        return state == null ? 0 : state.operations.size();
    }

    boolean ready() {
        return state != null && !loading;
    }

    void unobserve(Listener listener) {
        listeners.remove(listener);
    }

    boolean verified() {
        return verified;
    }

    private void publish() {
        List<String> next = state == null
                ? Collections.emptyList()
                : state.ids;
        // Listeners are notified even when the ids are equal (with false), because busy(), error()
        // or verified() may have changed.
        boolean changed = !visible.equals(next);
        if (changed) {
            visible = next;
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.changed(changed);
        }
    }

    private void feedback(String value) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.feedback(value);
        }
    }

    /**
     * True only while the store is open and the owner and generation captured by a callback are
     * still in effect.
     */
    private boolean current(long account, long value) {
        return !closed
                && owner == account
                && generation == value;
    }

    void account(long account, boolean accountVerified) {
        if (closed) return;
        if (account < 0L) throw new IllegalArgumentException("cart owner");
        // For the same owner only a change of verification matters; it abandons the in-flight sync
        // and any pending restore retry, and verifying restores the retry budget.
        if (owner == account) {
            if (verified != accountVerified) {
                verified = accountVerified;
                cancelSync();
                cancelRestoreRetry();
                if (accountVerified) {
                    restoreRetryAfter = 0L;
                    restoreRetryUsed = false;
                }
                publish();
            }
            // Every verified call requests a sync, which its own throttles may still skip.
            if (accountVerified) sync(false);
            return;
        }
        // A new owner drops all prior work: callbacks become stale through the generation bump,
        // and each queued job completes with false before the restore begins.
        cancelSync();
        cancelRestoreRetry();
        generation++;
        owner = account;
        verified = accountVerified;
        state = null;
        loading = true;
        committing = false;
        error = "";
        lastRead = -1L;
        retryAfter = 0L;
        restoreRetryAfter = 0L;
        restoreRetryUsed = false;
        while (!jobs.isEmpty()) {
            Job job = jobs.remove();
            if (job.done != null) job.done.complete(false);
        }
        publish();
        restore();
    }

    /**
     * Manual restart after a failed restore; ignored while loading or once a journal is adopted,
     * and bypasses the 3_000 ms backoff.
     */
    void retryRestore() {
        if (closed || loading || state != null) return;
        cancelRestoreRetry();
        restoreRetryUsed = false;
        restoreIfNeeded(true);
    }

    private void restoreIfNeeded(boolean immediate) {
        if (closed
                || loading
                || state != null
                || owner < 0L
                || !immediate && clock.elapsed() < restoreRetryAfter) {
            return;
        }
        cancelRestoreRetry();
        loading = true;
        error = "";
        publish();
        restore();
    }

    /**
     * For example, a failure at elapsed 10_000 sets restoreRetryAfter to 13_000 and posts the
     * single automatic retry with a 3_000 ms delay.
     */
    private void restoreFailed(String value) {
        loading = false;
        restoreRetryAfter = clock.elapsed() + 3_000L;
        error = value;
        scheduleRestoreRetry();
        publish();
    }

    private void scheduleRestoreRetry() {
        // Posts nothing when there is no scheduler, when a journal exists, when the one retry is
        // spent or when a retry is already waiting.
        if (closed
                || scheduler == null
                || state != null
                || restoreRetryUsed
                || pendingRestoreRetry != null) {
            return;
        }
        restoreRetryUsed = true;
        long account = owner;
        long value = generation;
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                // A cancelled or superseded runnable no longer matches the field and does nothing.
                if (pendingRestoreRetry != this) return;
                pendingRestoreRetry = null;
                if (current(account, value)) {
                    restoreIfNeeded(false);
                }
            }
        };
        pendingRestoreRetry = retry;
        scheduler.post(
                retry,
                Math.max(
                        0L,
                        restoreRetryAfter - clock.elapsed()));
    }

    private void cancelRestoreRetry() {
        Runnable retry = pendingRestoreRetry;
        pendingRestoreRetry = null;
        if (retry != null && scheduler != null) {
            scheduler.cancel(retry);
        }
    }

    /**
     * Tries the cache first; only when the cache reports neither journal nor failure does it fall
     * back to the legacy source.
     */
    private void restore() {
        long account = owner;
        long value = generation;
        cache.load(account, (journal, failure) -> {
            if (!current(account, value)) return;
            if (failure != null) {
                restoreFailed("购物车缓存暂不可读，原记录已保留");
                return;
            }
            if (journal != null) {
                adoptLoaded(journal);
                return;
            }
            legacy.load(account, (source, loadFailure) -> {
                if (!current(account, value)) return;
                // The legacy journal must exist and belong to this account; any other outcome
                // counts as a failed restore.
                if (loadFailure != null
                        || source == null
                        || source.owner != account) {
                    restoreFailed("原购物车暂未恢复，请重试");
                    return;
                }
                // The migrated journal is saved to the cache before adoption, so the next restore
                // reads the cache, and a failed save leaves the legacy record unadopted.
                cache.save(source, saveFailure -> {
                    if (!current(account, value)) return;
                    if (saveFailure != null) {
                        restoreFailed("购物车迁移尚未保存，原记录已保留");
                        return;
                    }
                    adoptLoaded(source);
                });
            });
        });
    }

    private void adoptLoaded(NativeCartJournal journal) {
        // Checked again because the cache may return a journal for a different owner.
        if (journal.owner != owner) {
            restoreFailed("购物车账号不匹配");
            return;
        }
        cancelRestoreRetry();
        state = journal;
        loading = false;
        restoreRetryAfter = 0L;
        restoreRetryUsed = false;
        error = "";
        publish();
        sync(false);
    }

    void set(String code, boolean value, Done done) {
        // Edits need an adopted journal and a verified account; the feedback tells a restore still
        // in progress apart from a missing verification.
        if (!ready() || !verified) {
            feedback(loading
                    ? "购物车正在恢复，请稍候"
                    : "请先核验账号，已有购物车已保留");
            if (done != null) done.complete(false);
            return;
        }
        if (closed || jobs.size() >= 256) {
            feedback("购物车正在保存，请稍候");
            if (done != null) done.complete(false);
            return;
        }
        // Marked as a user job, so a failure is reported to listeners through feedback.
        enqueue(journal -> journal.set(code, value), done, true);
    }

    void mergeGuest(
            long account,
            NativeCartJournal guest,
            Merged done) {
        // Merges only a guest journal (owner 0) into a positive, verified, ready account.
        if (closed
                || owner != account
                || owner <= 0L
                || !verified
                || !ready()
                || jobs.size() >= 256
                || guest == null
                || guest.owner != 0L) {
            done.complete(false, Collections.emptyList());
            return;
        }
        long value = generation;
        enqueue(
                journal -> journal.mergeGuest(guest),
                success -> {
                    if (!success
                            || !current(account, value)
                            || !verified) {
                        done.complete(false, Collections.emptyList());
                        return;
                    }
                    // The accepted list is passed on only if the recorded merge matches this
                    // guest's revision and ids; otherwise the merge still reports success, with an
                    // empty list.
                    NativeCartJournal.GuestMerge merge = state.guestMerge;
                    done.complete(
                            true,
                            merge != null
                                    && merge.revision == guest.revision
                                    && merge.source.equals(guest.ids)
                                    ? merge.accepted
                                    : Collections.emptyList());
                },
                false);
    }

    private void enqueue(Change change, Done done, boolean feedback) {
        jobs.add(new Job(change, done, feedback));
        drain();
    }

    void purchased(
            long account,
            String checkout,
            List<String> delivered,
            Done done) {
        if (closed
                || owner != account
                || owner <= 0L
                || !verified
                || !ready()
                || jobs.size() >= 256) {
            done.complete(false);
            return;
        }
        // Copied so later changes by the caller cannot alter the queued job; it must hold 1 to 20
        // distinct ids, each accepted by NativeCartJournal.identifier, or the call fails with no
        // job queued.
        List<String> ordered = new ArrayList<>(delivered);
        try {
            if (ordered.isEmpty()
                    || ordered.size() > 20
                    || new HashSet<>(ordered).size() != ordered.size()) {
                throw new IllegalArgumentException();
            }
            for (String item : ordered) {
                NativeCartJournal.identifier(item);
            }
        } catch (Exception denied) {
            done.complete(false);
            return;
        }
        enqueue(
                journal -> journal.purchased(checkout, ordered),
                done,
                false);
    }

    void retainCheckouts(
            long account,
            Set<String> active,
            Done done) {
        if (closed
                || owner != account
                || owner <= 0L
                || !verified
                || !ready()
                || jobs.size() >= 256) {
            done.complete(false);
            return;
        }
        // Copied for the same reason before the set is captured by the queued change.
        Set<String> retained = new HashSet<>(active);
        enqueue(
                journal -> journal.retainCheckouts(retained),
                done,
                false);
    }

    void retainRedemptions(
            long account,
            Set<String> active,
            Done done) {
        if (closed
                || owner != account
                || owner <= 0L
                || !verified
                || !ready()
                || jobs.size() >= 256) {
            done.complete(false);
            return;
        }
        Set<String> retained = new HashSet<>(active);
        enqueue(
                journal -> journal.retainRedemptions(retained),
                done,
                false);
    }

    /**
     * Runs one job; while its cache save is outstanding, committing blocks further drains, and the
     * save callback resumes the chain. An empty queue hands over to sync().
     */
    private void drain() {
        if (closed
                || loading
                || committing
                || state == null) {
            return;
        }
        Job job = jobs.poll();
        if (job == null) {
            sync(false);
            return;
        }
        NativeCartJournal next;
        try {
            next = job.change.apply(state);
        } catch (Exception denied) {
            error = "购物车操作未完成，已有内容已保留";
            // Only user jobs report to listeners; the two recognised messages pass through
            // unchanged, and any other failure shows the generic text.
            if (job.user) {
                String value = denied.getMessage();
                if (value != null
                        && (value.startsWith("购物车已满")
                        || value.equals("请先完成购物车同步"))) {
                    error = value;
                }
                feedback(error);
            }
            if (job.done != null) job.done.complete(false);
            drain();
            return;
        }
        // A change that returns the same journal instance has nothing to save, so it completes as
        // a success without touching the cache.
        if (next == state) {
            if (job.done != null) job.done.complete(true);
            drain();
            return;
        }
        committing = true;
        long account = owner;
        long value = generation;
        cache.save(next, failure -> {
            // Once the owner or generation has moved on, the job fails and the chain is not
            // continued.
            if (!current(account, value)) {
                if (job.done != null) job.done.complete(false);
                return;
            }
            committing = false;
            if (failure == null) {
                // State advances only after the cache confirms the save, so memory never holds a
                // journal the cache lacks.
                state = next;
                error = "";
            } else {
                error = "购物车保存失败，已有内容已保留";
                if (job.user) feedback(error);
            }
            publish();
            if (job.done != null) {
                job.done.complete(failure == null);
            }
            drain();
        });
    }

    void sync(boolean immediate) {
        restoreIfNeeded(false);
        if (closed
                || owner <= 0L
                || !verified
                || !ready()
                || committing
                || !jobs.isEmpty()
                || syncing
                || clock.elapsed() < retryAfter) {
            return;
        }
        // With nothing pending, reads are throttled. With lastRead at 10_000 and now 20_000, an
        // immediate sync proceeds (10_000 ≥ 3_000), while a background one is skipped (10_000 <
        // 15_000).
        if (state.operations.isEmpty()
                && lastRead >= 0L
                && clock.elapsed() - lastRead < (immediate ? 3_000 : 15_000)) {
            return;
        }
        syncing = true;
        long account = owner;
        long value = generation;
        long serial = ++flightSerial;
        // The batch is captured so the confirmation can be matched against exactly what was sent.
        List<NativeCartJournal.Operation> batch = state.batch();
        // Published after syncing is set, so listeners see busy() as true.
        publish();
        JSONObject body;
        try {
            body = batch.isEmpty() ? null : NativeCartJournal.body(batch);
        } catch (Exception denied) {
            syncing = false;
            error = "购物车待同步记录暂不可读";
            publish();
            return;
        }
        // Sends a GET when nothing is pending and a POST carrying the batch otherwise.
        token = transport.request(
                "/api/cart",
                batch.isEmpty() ? "GET" : "POST",
                body,
                (response, failure) -> {
                    if (!current(account, value)
                            || serial != flightSerial
                            || !syncing) {
                        return;
                    }
                    // Consumes the serial so a duplicate callback for this request is ignored.
                    flightSerial++;
                    token = null;
                    if (failure != null || response == null) {
                        syncing = false;
                        retryAfter = clock.elapsed() + 3_000L;
                        error = "购物车暂未同步，已有内容已保留";
                        publish();
                        return;
                    }
                    // The confirmation goes through the queue and is saved like any edit; syncing
                    // stays true until then. Afterwards drain()'s empty-queue call to sync(false)
                    // sends any operations added during the flight.
                    enqueue(
                            journal -> journal.confirmed(response, batch),
                            confirmed -> {
                                if (!current(account, value)) return;
                                syncing = false;
                                long now = clock.elapsed();
                                if (confirmed) {
                                    lastRead = now;
                                    retryAfter = 0L;
                                    error = "";
                                } else {
                                    retryAfter = now + 3_000L;
                                    error = "购物车同步确认尚未保存，待同步记录已保留";
                                }
                                publish();
                            },
                            false);
                });
    }

    private void cancelSync() {
        // Invalidates any response still in flight, even if the transport delivers it after
        // cancel.
        flightSerial++;
        if (token != null) transport.cancel(token);
        token = null;
        syncing = false;
    }

    /**
     * Queued jobs complete with false, and a save already in flight fails its job through
     * current() when it returns.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation++;
        cancelSync();
        cancelRestoreRetry();
        listeners.clear();
        while (!jobs.isEmpty()) {
            Job job = jobs.remove();
            if (job.done != null) job.done.complete(false);
        }
        cache.close();
    }

    interface Listener {
        /**
         * Receives whether the published id list changed.
         */
        void changed(boolean source);
        void feedback(String text);
    }

    interface Clock {
        long elapsed();
    }

    interface Done {
        void complete(boolean success);
    }

    interface Merged {
        void complete(boolean success, List<String> accepted);
    }

    /**
     * A non-null failure string means the operation failed; a load with neither journal nor
     * failure means nothing is cached.
     */
    interface Cache {
        interface Loaded {
            void complete(NativeCartJournal journal, String failure);
        }
        interface Saved {
            void complete(String failure);
        }
        void close();
        void load(long owner, Loaded done);
        void save(NativeCartJournal journal, Saved done);
    }

    interface Legacy {
        void load(long owner, Cache.Loaded done);
    }

    interface Scheduler {
        void cancel(Runnable callback);
        void post(Runnable callback, long delayMillis);
    }

    private static final class Job {
        final Change change;
        final Done done;
        /**
         * When true, failures of this job are reported to listeners through feedback.
         */
        final boolean user;
        Job(Change change, Done done, boolean user) {
            this.change = change;
            this.done = done;
            this.user = user;
        }
    }

    /**
     * Returning the same instance means no change; throwing rejects the job, and its message may
     * reach the user.
     */
    interface Change {
        NativeCartJournal apply(
                NativeCartJournal source
        ) throws Exception;
    }
}
