/*
 * Keeps the points balance for one bound owner. Binding an owner loads a cached value, refreshes
 * it from the server with a GET, and a daily check-in uses a POST; each accepted reply is saved
 * back to the cache. At most one request, a Flight, is outstanding at a time, and the owner,
 * generation and invalidation values it captures let late replies be dropped after an account
 * switch, cancel or invalidation. Redemption quotes can join a running balance read instead of
 * making their own request. Listeners hear about state changes through publish, and get messages
 * through feedback.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

final class NativePointsStore {
    /**
     * elapsed drives the freshness and retry windows; wallTime only decides which calendar day the
     * value belongs to.
     */
    interface Clock {
        long elapsed();
        long wallTime();
    }

    interface Cache {
        interface Loaded {
            void complete(NativePointsData value, String error);
        }

        interface Saved {
            void complete(String error);
        }

        void load(long owner, Loaded callback);
        void save(long owner, NativePointsData value, Saved callback);
        void close();
    }

    interface Listener {
        void changed(boolean replacedValue);
        void feedback(String message);
    }

    private final Cache cache;
    private final NativeAccountTransport transport;
    private final Clock clock;
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private long owner;
    private long generation;
    /**
     * Counts invalidate() calls; a reply for an older count still updates the value but leaves
     * needsCheck set so it is fetched again.
     */
    private long invalidation;
    private long serial;
    private Flight flight;
    private NativePointsData value;
    private boolean boundVerified;
    private boolean restoring;
    private boolean closed;
    /**
     * -1 means no confirmed reply since the owner was bound or the data was invalidated.
     */
    private long checkedAt = -1L;
    /**
     * Blocks check-in and ensure's freshness shortcut until a reply for the current invalidation
     * arrives.
     */
    private boolean needsCheck = true;
    /**
     * Elapsed time before which requests are held back; failed() sets it 3000 ms ahead.
     */
    private long retryAfter;
    /**
     * Bumped whenever the value is replaced, so a cache save error is reported only if no newer
     * value has arrived since.
     */
    private long revision;
    private String error = "";

    NativePointsStore(Cache cache, NativeAccountTransport transport, Clock clock) {
        this.cache = cache;
        this.transport = transport;
        this.clock = clock;
    }

    boolean busy() { return restoring || flight != null; }
    long checkedAt() { return checkedAt; }
    String error() { return error; }

    void observe(Listener listener) { listeners.add(listener); }
    long owner() { return owner; }
    void unobserve(Listener listener) { listeners.remove(listener); }
    NativePointsData value() { return value; }
    boolean verified() { return boundVerified; }

    /**
     * Needs a value for today, confirmed since the last invalidation, not yet checked in, and
     * outside the retry window.
     */
    boolean canCheckin() {
        return !closed && owner > 0L && boundVerified && !busy() && !needsCheck
                && value != null && !value.checkedToday
                && value.day.equals(NativePointsData.day(clock.wallTime()))
                && clock.elapsed() >= retryAfter;
    }

    /**
     * replied marks the request finished, so a late callback or a second cancel does nothing;
     * quoteReplies holds quote callers sharing this read.
     */
    private static final class Flight {
        final long owner;
        final long generation;
        final long serial;
        final long invalidation;
        final boolean checkin;
        final boolean explicit;
        final Set<NativeAccountTransport.Reply> quoteReplies =
                new LinkedHashSet<>();
        String token;
        boolean replied;
        Flight(long owner, long generation, long serial, long invalidation,
                boolean checkin, boolean explicit) {
            this.owner = owner;
            this.generation = generation;
            this.serial = serial;
            this.invalidation = invalidation;
            this.checkin = checkin;
            this.explicit = explicit;
        }
    }

    private boolean current(long captured, long capturedGeneration) {
        return !closed && owner == captured && generation == capturedGeneration;
    }

    private boolean current(Flight currentFlight) {
        return current(currentFlight.owner, currentFlight.generation)
                && boundVerified && flight == currentFlight && !currentFlight.replied;
    }

    /**
     * Joins the running read only if it is a plain GET with a token for the same owner,
     * invalidation and transport; otherwise issues its own GET whose reply goes straight to the
     * caller. The returned Runnable detaches or cancels accordingly.
     */
    Runnable requestRedemptionQuote(long currentOwner,
            NativeAccountTransport currentTransport,
            NativeAccountTransport.Reply reply) {
        Flight currentFlight = flight;
        if (currentFlight != null && !currentFlight.checkin
                && currentFlight.token != null
                && currentFlight.owner == currentOwner
                && currentFlight.invalidation == invalidation
                && currentTransport == transport && current(currentFlight)) {
            currentFlight.quoteReplies.add(reply);
            return () -> currentFlight.quoteReplies.remove(reply);
        }
        String token = currentTransport.request(
                "/api/orders/points", "GET", null, reply);
        return () -> {
            if (token != null) {
                currentTransport.cancel(token);
            }
        };
    }

    /**
     * Iterates a copy because callbacks may detach replies; the remove check skips replies already
     * detached. A reply gets the response only if owner, generation, verification and invalidation
     * are unchanged, otherwise null with an error.
     */
    private void completeQuotes(Flight currentFlight, JSONObject response) {
        for (NativeAccountTransport.Reply reply
                : new ArrayList<>(currentFlight.quoteReplies)) {
            if (!currentFlight.quoteReplies.remove(reply)) {
                continue;
            }
            boolean accepted = response != null
                    && current(currentFlight.owner, currentFlight.generation)
                    && boundVerified
                    && currentFlight.invalidation == invalidation;
            reply.complete(accepted ? response : null,
                    accepted ? null : "积分暂未核验");
        }
    }

    /**
     * Iterates a copy so a listener can unobserve while being notified.
     */
    private void publish(boolean replacedValue) {
        if (closed) {
            return;
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.changed(replacedValue);
        }
    }

    private void feedback(String message) {
        if (closed) {
            return;
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.feedback(message);
        }
    }

    void account(long currentOwner, boolean verified) {
        if (closed) {
            return;
        }
        // The owner must be between 0 and 9007199254740991, and owner 0 may not be verified.
        if (currentOwner < 0L || currentOwner > 9007199254740991L
                || (currentOwner == 0L && verified)) {
            throw new IllegalArgumentException("points owner");
        }
        // Same owner with only verification toggled: the running request is dropped, a recheck is
        // forced, and a refresh starts if now verified.
        if (owner == currentOwner) {
            if (boundVerified != verified) {
                boundVerified = verified;
                cancel();
                needsCheck = true;
                publish(false);
                if (verified) {
                    ensure(false);
                }
            }
            return;
        }
        // A new owner bumps generation so the old owner's cache load and replies are dropped.
        ++generation;
        cancel();
        owner = currentOwner;
        boundVerified = verified;
        value = null;
        // Stays true until the cache load answers, keeping busy() true and check-in blocked.
        restoring = currentOwner > 0L;
        needsCheck = true;
        checkedAt = -1L;
        retryAfter = 0L;
        error = "";
        ++revision;
        publish(true);
        if (currentOwner == 0L) {
            return;
        }
        long captured = generation;
        cache.load(currentOwner, (cached, failure) -> {
            // If a server reply already cleared restoring, the older cached value is discarded.
            if (!current(currentOwner, captured) || !restoring) {
                return;
            }
            restoring = false;
            value = cached;
            if (failure != null && error.isEmpty()) error = "积分缓存暂不可读";
            publish(cached != null);
            ensure(false);
        });
        // Refreshes at once without waiting for the cache; the flight guard in ensure stops the
        // second call after the load from sending a duplicate.
        ensure(false);
    }

    void ensure(boolean explicit) {
        ensure(explicit, 30000L);
    }

    // Quiet balance refresh; immediate ignores the freshness window.
    void watchBalance(boolean immediate) {
        ensure(false, immediate ? 0L : 1500L);
    }

    /**
     * For example, retryAfter 13000 at elapsed 11500 gives 1500 ms.
     */
    long balanceRefreshWaitMillis() {
        return Math.max(0L, retryAfter - clock.elapsed());
    }

    boolean canRefreshBalance() {
        return !closed && owner > 0L && boundVerified && !busy()
                && balanceRefreshWaitMillis() == 0L;
    }

    boolean refreshBalance() {
        if (!canRefreshBalance()) {
            return false;
        }
        dispatch(false, false);
        return true;
    }

    /**
     * A non-explicit call is skipped while the value is fresh: with ttl 30000, a check at 10000
     * and elapsed 35000, 25000 < 30000 skips.
     */
    private void ensure(boolean explicit, long checkinTtlMillis) {
        if (closed || owner <= 0L || !boundVerified || flight != null) {
            return;
        }
        if (clock.elapsed() < retryAfter) {
            if (explicit) feedback("积分暂未更新，请稍后重试");
            return;
        }
        if (!explicit && !needsCheck && checkedAt >= 0L
                && clock.elapsed() - checkedAt < checkinTtlMillis
                && value != null
                && value.day.equals(NativePointsData.day(clock.wallTime()))) {
            return;
        }
        dispatch(false, explicit);
    }

    /**
     * If today is already checked in it says so; when check-in is otherwise blocked, by staleness,
     * a new day or the retry window, it runs an explicit refresh instead.
     */
    void checkin() {
        if (closed || flight != null || restoring) return;
        if (owner <= 0L || !boundVerified) {
            feedback("请先登录并核验账号");
            return;
        }
        if (!canCheckin()) {
            if (value != null && value.checkedToday
                    && value.day.equals(NativePointsData.day(clock.wallTime()))) {
                feedback("今日已签到");
                return;
            }
            ensure(true);
            return;
        }
        dispatch(true, true);
    }

    private void dispatch(boolean checkin, boolean explicit) {
        // Each dispatch takes a new serial and captures the current owner, generation and
        // invalidation.
        Flight current = new Flight(owner, generation, ++serial, invalidation, checkin, explicit);
        flight = current;
        error = "";
        publish(false);
        try {
            current.token = transport.request(
                    "/api/orders/points" + (checkin ? "/checkin" : ""),
                    checkin ? "POST" : "GET",
                    checkin ? new JSONObject() : null,
                    (response, transportError) -> {
                        if (!current(current)) return;
                        current.replied = true;
                        current.token = null;
                        flight = null;
                        if (transportError != null || response == null) {
                            failed(current, checkin ? "签到结果尚未确认，请联网后核对"
                                    : "积分暂未更新，已有内容已保留");
                            return;
                        }
                        NativePointsData parsed;
                        try {
                            parsed = new NativePointsData(response);
                            // A check-in reply must confirm today's check-in, or it is treated as
                            // incomplete.
                            if (checkin && !parsed.checkedToday) {
                                throw new IllegalArgumentException("unconfirmed checkin");
                            }
                        } catch (Exception exception) {
                            failed(current, "积分回复不完整，已有内容已保留");
                            return;
                        }
                        // Clearing restoring stops a slower cache load from overwriting this
                        // server value.
                        restoring = false;
                        boolean changed = !parsed.same(value);
                        if (changed) {
                            value = parsed;
                            ++revision;
                        }
                        // Stays true if invalidate() ran while this request was in flight.
                        needsCheck = invalidation != current.invalidation;
                        checkedAt = clock.elapsed();
                        retryAfter = 0L;
                        error = "";
                        long writtenRevision = revision;
                        cache.save(owner, parsed, saveError -> {
                            if (current(current.owner, current.generation)
                                    && revision == writtenRevision
                                    && saveError != null) {
                                error = "积分已核对，本机缓存暂未保存";
                                publish(false);
                            }
                        });
                        publish(changed);
                        if (checkin) {
                            feedback(parsed.earned > 0L
                                    ? "签到成功 +" + parsed.earned + " 积分"
                                    : "今日已签到");
                        }
                        // Quote callers sharing this read get the parsed reply's JSON.
                        completeQuotes(current, parsed.json);
                    });
        } catch (RuntimeException exception) {
            if (current(current)) {
                current.replied = true;
                flight = null;
                failed(current, checkin ? "签到结果尚未确认，请联网后核对"
                        : "积分暂未更新，已有内容已保留");
            }
        }
    }

    /**
     * Starts a 3000 ms backoff: at elapsed 20000, retryAfter becomes 23000. Pending quotes receive
     * null.
     */
    private void failed(Flight current, String message) {
        needsCheck = true;
        retryAfter = clock.elapsed() + 3000L;
        error = message;
        publish(false);
        if (current.explicit) feedback(message);
        completeQuotes(current, null);
    }

    void invalidate() {
        ++invalidation;
        needsCheck = true;
        checkedAt = -1L;
        // A running check-in is kept; its reply is stored, but needsCheck stays set because its
        // invalidation is older.
        if (flight != null && !flight.checkin) cancel();
        publish(false);
    }

    /**
     * Quote callers on the cancelled flight are completed with null and an error.
     */
    private void cancel() {
        Flight current = flight;
        flight = null;
        if (current != null) {
            current.replied = true;
            if (current.token != null) transport.cancel(current.token);
            completeQuotes(current, null);
        }
    }

    void close() {
        if (closed) return;
        closed = true;
        ++generation;
        cancel();
        listeners.clear();
        cache.close();
    }
}
