/*
 * Keeps one page of invite records for the session owner captured at construction, loading pages
 * through the session and rejecting any response whose paging arithmetic or rows fail strict
 * checks. The constructor binds a per-session refresh cache, restores saved page state from it,
 * and observes the session. If the session stops being verified for that owner, reads are
 * cancelled and state cleared; when it returns, the cache is rebound. Each load carries a serial
 * ticket so late callbacks are dropped, then saves to the cache and runs the changed callback.
 * Manual reads, failures and cancels start a 3000 ms cooldown that canLoad enforces.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeInviteRecords {
    final NativeSession session;
    final long owner;
    final NativeSession.Clock clock;
    private NativeRecordRefreshCache.Handle cache;
    final Runnable changed;
    private final NativeSession.Listener sessionListener;
    boolean loaded;
    boolean loading;
    private boolean requested;
    private boolean closed;
    private boolean sessionUnavailable;
    /**
     * Bumped by every load and every cancelRead; a response counts only while the ticket captured
     * by its load still equals this value.
     */
    private long serial;
    private boolean attempted;
    private int requestPage = 1;
    /**
     * Clock readings; -1 means no successful read or no finished attempt yet.
     */
    private long readAt = -1L;
    private long doneAt = -1L;
    /**
     * Clock time before which canLoad refuses a reload of the same page; 0 means no cooldown.
     */
    private long nextRefresh;
    private boolean manualRead;
    /**
     * Handle returned by session.inviteRecords, kept only so cancelRead can pass it to
     * cancelPhoneAux.
     */
    String token;
    long total;
    int page = 1;
    int totalPages = 1;
    String error = "";
    NativeRecordRefresh result = NativeRecordRefresh.NONE;
    List<Row> rows = Collections.emptyList();

    NativeInviteRecords(NativeSession session, NativeSession.Clock clock, Runnable changed) {
        this.session = session;
        owner = session.snapshot().owner();
        this.clock = clock;
        this.changed = changed;
        bindCache();
        // Matching owner and verified: only a recovery from the unavailable state rebinds and
        // notifies. Any other snapshot clears everything once, until the owner is verified again.
        sessionListener = (snapshot, login) -> {
            if (closed) return;
            if (snapshot.verified && snapshot.owner() == owner) {
                if (sessionUnavailable) {
                    sessionUnavailable = false;
                    bindCache();
                    changed.run();
                }
                return;
            }
            if (!sessionUnavailable) {
                sessionUnavailable = true;
                cancelRead();
                clear();
            }
        };
        session.observe(sessionListener);
    }

    private void bindCache() {
        NativeRecordRefreshCache.Handle next = NativeRecordRefreshCache.forSession(session);
        cache = next;
        restoreCache();
        // A later bindCache replaces cache, so the cache != next check drops readiness signals
        // from stale handles. requested lets an ensureLoaded call made during restore proceed
        // afterwards.
        next.whenReady(() -> {
            if (!alive() || cache != next) return;
            if (!loaded) restoreCache();
            if (requested) ensureLoaded();
            changed.run();
        });
    }

    private void restoreCache() {
        NativeRecordRefreshCache.Page<Row> value = cache.invite();
        if (value == null) return;
        rows = value.rows;
        page = value.page;
        totalPages = value.pages;
        total = value.total;
        loaded = value.loaded;
        attempted = value.attempted;
        requestPage = value.requestPage;
        readAt = value.readAt;
        doneAt = value.doneAt;
        // The cooldown is rebuilt from the saved finish time, e.g. doneAt 10000 gives nextRefresh
        // 13000. A negative doneAt means no cooldown.
        nextRefresh = doneAt >= 0L ? doneAt + 3000L : 0L;
        error = value.error;
    }

    private void saveCache() {
        // Stores the current state so a later bindCache or restore on this session can show it
        // without refetching.
        cache.invite(new NativeRecordRefreshCache.Page<>(rows, page, totalPages, total, loaded, attempted, requestPage,
                requestPage, readAt, doneAt, error));
    }

    private void clear() {
        rows = Collections.emptyList();
        attempted = false;
        loaded = false;
        loading = false;
        requested = false;
        requestPage = 1;
        totalPages = 1;
        page = 1;
        nextRefresh = 0L;
        total = 0L;
        doneAt = -1L;
        readAt = -1L;
        error = "";
        result = NativeRecordRefresh.NONE;
    }

    private boolean alive() {
        return !closed && owner > 0L && session.snapshot().owner() == owner && session.snapshot().verified;
    }

    /**
     * Moving to another page is exempt from the cooldown only when there is no error. With
     * totalPages 5, requestPage 2 and nextRefresh 13000 at elapsed 11000, page 3 is allowed but
     * page 2 waits. Once loaded, pages beyond totalPages are refused.
     */
    boolean canLoad(int requested) {
        return alive() && !cache.restoring() && !loading && requested >= 1 && requested <= 100_000
                && (!loaded || requested <= totalPages)
                && (clock.elapsed() >= nextRefresh
                || (requested != requestPage && error.isEmpty()));
    }

    /**
     * After a failure the page that failed is retried, capped by totalPages: requestPage 7 with 5
     * pages gives 5.
     */
    int refreshPage() {
        return error.isEmpty() ? page : Math.min(requestPage, totalPages);
    }

    boolean matchesSummary(NativeInviteFlow.Snapshot summary) {
        // Anything not loaded or not enabled counts as consistent, since there is nothing to
        // compare.
        if (!loaded || !summary.loaded || !summary.enabled) return true;
        if (total != summary.qualified + summary.pending) return false;
        // Per-row totals can be checked only when every record sits on this single page.
        if (totalPages > 1) return true;
        long receipts = 0L;
        long received = 0L;
        for (Row row : rows) {
            if (row.amount != null) {
                receipts++;
                received += row.amount;
            }
        }
        return receipts == summary.qualified && received == summary.totalEarned;
    }

    /**
     * Reloads the current page as an automatic read, so success starts no cooldown.
     */
    boolean reconcile() {
        return loaded && load(page, false);
    }

    void ensureLoaded() {
        requested = true;
        // Setting requested first lets the cache readiness callback retry if this call is skipped
        // while restoring.
        if (cache.restoring() || loaded || attempted || loading) return;
        nextRefresh = 0L;
        load(1, false);
    }

    void load(int requested) {
        load(requested, true);
    }

    private boolean load(int requested, boolean manual) {
        if (!canLoad(requested)) return false;
        requestPage = requested;
        manualRead = manual;
        attempted = true;
        loading = true;
        result = NativeRecordRefresh.NONE;
        long ticket = ++serial;
        // Notifies before the request so observers see loading set.
        changed.run();
        NativeSession.Scope scope = () -> alive() && loading && serial == ticket;
        String request = session.inviteRecords(requested, scope, (status, body, problem) -> {
            // Ignores responses after a cancel, a newer load, close or a session change.
            if (!scope.current()) return;
            loading = false;
            token = null;
            try {
                if (problem != null || status < 200 || status >= 300 || body == null) {
                    throw new IllegalArgumentException("network");
                }
                // page must lie in 1..requested and pageSize must be exactly 20. total and
                // totalPages must be integers in range.
                if (!NativeInviteFlow.exactInteger(body.opt("page"), 1L, requested)
                        || !NativeInviteFlow.exactInteger(body.opt("pageSize"), 20L, 20L)
                        || !NativeInviteFlow.exactInteger(body.opt("total"), 0L, 2000000L)
                        || !NativeInviteFlow.exactInteger(body.opt("totalPages"), 1L, 100_000L)) {
                    throw new IllegalArgumentException("page");
                }
                long nextTotal = ((Number) body.opt("total")).longValue();
                int nextPages = ((Number) body.opt("totalPages")).intValue();
                int nextPage = ((Number) body.opt("page")).intValue();
                // total 41 needs (41+19)/20 = 3 pages, and total 0 still gives 1. Asking for page
                // 5 of 3 must return page 3.
                if (nextPages != Math.max(1L, (nextTotal + 19L) / 20L)
                        || nextPage != Math.min(requested, nextPages)) {
                    throw new IllegalArgumentException("count");
                }
                JSONArray values = body.getJSONArray("rows");
                // Rows expected on the returned page: total 41 on page 3 gives 41-40 = 1; any full
                // page gives 20.
                long expected = Math.min(20L, Math.max(0L, nextTotal - (long) (nextPage - 1) * 20L));
                if (values.length() != expected) throw new IllegalArgumentException("size");
                List<Row> next = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                // Stays true only if the loaded list has the same size and every row matches in
                // order. The size check keeps rows.get(index) in bounds.
                boolean samePresentation = loaded && rows.size() == (int) expected;
                for (int index = 0; index < values.length(); index++) {
                    Row row = new Row(values.getJSONObject(index));
                    if (!seen.add(row.id)) throw new IllegalArgumentException("duplicate");
                    samePresentation = samePresentation && row.sameAs(rows.get(index));
                    next.add(row);
                }
                // The refresh is reported as unchanged only if rows, page and total all match. An
                // unchanged list keeps its existing instance.
                result = NativeRecordRefresh.verified(nextTotal,
                        samePresentation && page == nextPage && total == nextTotal);
                if (!samePresentation) rows = Collections.unmodifiableList(next);
                page = nextPage;
                requestPage = nextPage;
                totalPages = nextPages;
                total = nextTotal;
                loaded = true;
                readAt = clock.elapsed();
                error = "";
            } catch (Exception ignored) {
                attempted = true;
                error = loaded ? "刷新失败，仍显示上次记录"
                        : status == 404 || status == 501 ? "邀请记录暂不可用，请稍后重试" : "邀请记录获取失败，请重试";
            }
            // Only a successful automatic read leaves doneAt at -1 with no cooldown. Manual reads
            // and failures wait 3000 ms.
            doneAt = !manual && error.isEmpty() ? -1L : clock.elapsed();
            nextRefresh = doneAt < 0L ? 0L : doneAt + 3000L;
            saveCache();
            changed.run();
        });
        // The callback may run before inviteRecords returns; then loading is already false and the
        // handle is not kept.
        if (loading && ticket == serial) token = request;
        return true;
    }

    long refreshWaitMillis() {
        return Math.max(0L, nextRefresh - clock.elapsed());
    }

    void cancelManualRead() {
        if (manualRead) cancelRead();
    }

    /**
     * Bumping serial invalidates the pending scope. If rows were already shown, they stay with a
     * cancel message and a cooldown. Otherwise attempted is reset so ensureLoaded can try again at
     * once.
     */
    void cancelRead() {
        boolean wasLoading = loading;
        serial++;
        loading = false;
        if (token != null) session.cancelPhoneAux(token);
        token = null;
        if (!wasLoading) return;
        if (loaded) {
            error = "读取已取消，显示上次记录";
            doneAt = clock.elapsed();
            nextRefresh = doneAt + 3000L;
        } else {
            attempted = false;
            doneAt = -1L;
            nextRefresh = 0L;
            error = "";
        }
        saveCache();
    }

    void close() {
        // cancelRead runs before closed is set, and closed then makes alive false for any
        // remaining callbacks.
        if (closed) return;
        cancelRead();
        closed = true;
        session.unobserve(sessionListener);
        rows = Collections.emptyList();
    }

    /**
     * One record parsed from JSON. The constructor throws on any invalid field, which load turns
     * into an error for the whole page.
     */
    static final class Row {
        final String id;
        final String name;
        final String state;
        final long qualifiedAt;
        final Integer amount;

        Row(JSONObject value) throws Exception {
            id = value.getString("id");
            name = value.getString("name");
            state = value.getString("state");
            // id must be 1..120 characters and name 1..48 with no control characters. state must
            // be granted or pending.
            if (id.isEmpty() || id.length() > 120 || name.isEmpty() || name.length() > 48
                    || name.matches(".*[\\p{Cntrl}].*")
                    || !state.equals("granted") && !state.equals("pending")) {
                throw new IllegalArgumentException("record");
            }
            Object time = value.opt("qualifiedAt");
            // 9007199254740991 is 2^53-1, the largest integer a JSON number holds exactly.
            if (!NativeInviteFlow.exactInteger(time, 0L, 9007199254740991L)) {
                throw new IllegalArgumentException("time");
            }
            qualifiedAt = ((Number) time).longValue();
            // Granted rows need an amount of exactly 300, 350, 450 or 500. Pending rows may omit
            // amount or give JSON null, but nothing else.
            if (state.equals("granted")) {
                Object rawAmount = value.opt("amount");
                if (!NativeInviteFlow.exactInteger(rawAmount, 300L, 500L)
                        || !Arrays.asList(300, 350, 450, 500).contains(((Number) rawAmount).intValue())) {
                    throw new IllegalArgumentException("receipt");
                }
                amount = ((Number) rawAmount).intValue();
            } else {
                if (value.has("amount") && value.opt("amount") != JSONObject.NULL) {
                    throw new IllegalArgumentException("pending amount");
                }
                amount = null;
            }
        }

        /**
         * Writes the same fields the constructor reads, with a null amount as JSONObject.NULL.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("state", state)
                    .put("qualifiedAt", qualifiedAt).put("amount", amount == null ? JSONObject.NULL : amount);
        }

        /**
         * Field-by-field equality used by load to detect an unchanged page.
         */
        boolean sameAs(Row other) {
            return id.equals(other.id) && name.equals(other.name) && state.equals(other.state)
                    && qualifiedAt == other.qualifiedAt && Objects.equals(amount, other.amount);
        }
    }
}
