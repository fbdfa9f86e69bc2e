/*
 * Runs a points top-up screen: it reads the allowed tiers and payment methods, stores a per-owner
 * journal (an idempotency key plus up to eight earlier records) through Cache before posting an
 * order, then checks order status and balance and pages through top-up history. Every server reply
 * is checked field by field against the fixed EXPECTED tiers and parsed into Order values, and a
 * reply that fails a check leaves the earlier state in place. Each request kind has a serial
 * counter and a cancel token, so a callback whose serial no longer matches is dropped, and state
 * changes end in publish() to notify Listeners. The flow acts only while alive(): not closed, and
 * the session is still verified for the owner captured at construction.
 */
package cn.midelia.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeTopupFlow {
    /**
     * Catalogue that server data is checked against: a tier is accepted only when its id, cents
     * and points all equal an entry here, and options() shows this list rather than the server's.
     */
    static final List<Tier> EXPECTED = Collections.unmodifiableList(Arrays.asList(new Tier("cny10", 1_000, 1_100), new Tier("cny30", 3_000, 3_450), new Tier("cny50", 5_000, 6_000), new Tier("cny100", 10_000, 12_500)));

    static final class Tier {
        final String id;
        final int cents;
        final int points;

        Tier(String id, int cents, int points) {
            this.id = id;
            this.cents = cents;
            this.points = points;
        }

        /**
         * Rounds cents*100/points to the nearest whole number of tenths. For cny100 (10000 cents,
         * 12500 points): (1000000 + 6250) / 12500 = 80, so the result is "8折". For cny10 (1000,
         * 1100): (100000 + 550) / 1100 = 91, which gives "9.1" plus the prefix below.
         */
        String discount() {
            long tenths = ((long) cents * 100 + points / 2) / points;
            // The "约" prefix is left off only when cents*10 divides evenly by points: 10000 % 1100
            // = 100 gives "约9.1折", while 100000 % 12500 = 0 gives a plain "8折". A zero tenths
            // digit drops the decimal part.
            return (((long) cents * 10) % points == 0 ? "" : "约") + tenths / 10 + (tenths % 10 == 0 ? "" : "." + (tenths % 10)) + "折";
        }
    }

    /**
     * Checked view of one order object; the constructor throws on any field outside the accepted
     * set, so an instance always has a known tier, one of five statuses and refund state that fits
     * its status.
     */
    static final class Order {
        final String id;
        final String tierId;
        final int cents;
        final int points;
        final String status;
        final long created;
        final long expiresAt;
        final String refundStatus;
        final boolean paymentUnconfirmed;
        final String paymentUrl;
        final String qrUrl;

        Order(JSONObject value) throws Exception {
            // The id must be a String of 8 to 128 letters, digits, '_' or '-'; throwIdentity is
            // typed as String only so it can sit in the conditional, and it always throws.
            id = value.get("id") instanceof String && ((String) value.get("id")).matches("[A-Za-z0-9_-]{8,128}") ? (String) value.get("id") : throwIdentity();
            tierId = value.getString("tierId");
            Tier tier = expected(tierId);
            // Amount and points must equal the tier's own values exactly (each range has equal
            // bounds), so a reply with a different price for a known tier id is rejected, not
            // corrected.
            if (tier == null || !NativeInviteFlow.exactInteger(value.opt("amountCents"), tier.cents, tier.cents)
                    || !NativeInviteFlow.exactInteger(value.opt("points"), tier.points, tier.points)) {
                throw new IllegalArgumentException("order tier");
            }
            cents = tier.cents;
            points = tier.points;
            status = value.getString("status");
            if (!Arrays.asList("pending", "paid", "credited", "expired", "failed").contains(status)) {
                throw new IllegalArgumentException("order state");
            }
            // createdAt must be an integer from 1 up to the stated bound before it is read as a
            // Number below.
            if (!NativeInviteFlow.exactInteger(value.opt("createdAt"), 1, 9_007_199_254_740_991L)) {
                throw new IllegalArgumentException("order time");
            }
            created = ((Number) value.opt("createdAt")).longValue();
            // A present expiresAt goes through NativePointsData.integer with created and created +
            // 300000 as bounds; when the field is absent the order expires 300000 ms (five
            // minutes) after creation.
            expiresAt = value.has("expiresAt")
                    ? NativePointsData.integer(value.get("expiresAt"), created, created + 300_000L)
                    : created + 300_000L;
            String rawRefund = value.optString("refundStatus", "");
            // A refund status is accepted only on a failed order, and only as one of three known
            // values; any other non-empty value throws.
            if (!rawRefund.isEmpty() && (!Arrays.asList("refund_pending", "refund_review", "refunded").contains(rawRefund) || !status.equals("failed"))) {
                throw new IllegalArgumentException("refund state");
            }
            refundStatus = rawRefund;
            paymentUnconfirmed = Boolean.TRUE.equals(value.opt("paymentUnconfirmed"));
            String unsafeUrl = value.optString("paymentUrl", "");
            String unsafeQr = value.optString("qrUrl", "");
            // The payment link is blanked when payment is unconfirmed, a refund is recorded, or
            // safePaymentUrl rejects it, so the screen never offers payment in those cases.
            paymentUrl = paymentUnconfirmed || !refundStatus.isEmpty() || !safePaymentUrl(unsafeUrl) ? "" : unsafeUrl;
            // The QR link is also blanked when it equals the payment link. For example, identical
            // paymentUrl and qrUrl values keep only paymentUrl and leave qrUrl empty.
            qrUrl = paymentUnconfirmed || !refundStatus.isEmpty() || unsafeQr.equals(unsafeUrl) || !safePaymentUrl(unsafeQr) ? "" : unsafeQr;
        }

        private static String throwIdentity() {
            throw new IllegalArgumentException("order identity");
        }

        /**
         * Journal projection: both links are left out, so stored records and history rows rebuilt
         * from this object always have empty paymentUrl and qrUrl.
         */
        JSONObject journal() throws Exception {
            return new JSONObject().put("id", id).put("tierId", tierId).put("amountCents", cents)
                    .put("points", points).put("status", status).put("createdAt", created)
                    .put("expiresAt", expiresAt).put("paymentUnconfirmed", paymentUnconfirmed)
                    .put("refundStatus", refundStatus);
        }

        /**
         * Credited, expired and failed orders are terminal unless a refund is still pending or
         * under review; a refunded failure counts as terminal.
         */
        boolean terminal() {
            return !refundStatus.equals("refund_pending") && !refundStatus.equals("refund_review") && (status.equals("credited") || status.equals("expired") || status.equals("failed"));
        }

        /**
         * Compares only what a history row shows: expiresAt, links and paymentUnconfirmed are
         * ignored, so a change in those alone does not count as a new row.
         */
        boolean sameHistoryRow(Order comparison) {
            return id.equals(comparison.id)
                    && status.equals(comparison.status)
                    && refundStatus.equals(comparison.refundStatus)
                    && cents == comparison.cents
                    && points == comparison.points
                    && created == comparison.created;
        }
    }

    /**
     * elapsed() is a monotonic millisecond counter used for every cooldown and freshness window;
     * wallTime() is read only by remainingMillis when no server time has been received.
     */
    interface Clock {
        long elapsed();
        default long wallTime() {
            return System.currentTimeMillis();
        }
    }

    interface Listener {
        void changed();
    }

    /**
     * Durable journal store keyed by owner; callers here treat a non-null failure string as an
     * error and null as success.
     */
    interface Cache {
        interface Loaded {
            void complete(JSONObject value, String failure);
        }

        interface Saved {
            void complete(String failure);
        }

        void load(long owner, Loaded callback);

        void save(long owner, JSONObject journal, Saved callback);

        void close();
    }

    /**
     * Linear lookup in EXPECTED; returns null for an unknown id, which callers treat as a rejected
     * tier.
     */
    static Tier expected(String id) {
        for (Tier tier : EXPECTED) {
            if (tier.id.equals(id)) {
                return tier;
            }
        }
        return null;
    }

    /**
     * Accepts only https links of at most 8192 characters, with no user-info or fragment and
     * either the default port or 443.
     */
    static boolean safePaymentUrl(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            if (value.length() > 8_192 || !"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                return false;
            }
            // Since && binds tighter than ||, the first two hosts accept any path, while the other
            // two need a raw path starting with "/pay/".
            return host.equals("api.xunhupay.com") || host.equals("api.dpweixin.com")
                    || (host.equals("storefront.example") || host.equals("storefront-mirror.example"))
                    && uri.getRawPath() != null && uri.getRawPath().startsWith("/pay/");
        } catch (Exception failure) {
            return false;
        }
    }

    private final NativeSession session;
    private final NativeAccountTransport transport;
    private final Cache cache;
    private final Clock clock;
    private final long owner;
    /**
     * Insertion order fixes the notification order, and adding the same listener again has no
     * effect.
     */
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private final NativeSession.Listener sessionListener;
    private boolean closed;
    /**
     * Starts true so nothing acts before the journal load finishes; the constructor clears it at
     * once when there is no owner to load for.
     */
    private boolean restoring = true;
    private boolean restoreFailed;
    private boolean enabled;
    private boolean loading;
    private boolean orderVerified;
    private boolean optionsAttempted;
    private boolean historyAttempted;
    private boolean historyReceiptChanged;
    private boolean historyLoaded;
    private boolean historyLoading;
    private boolean historyManual;
    private boolean historyRequested;
    /**
     * Serial of the history request in flight; a callback whose captured serial differs is
     * dropped.
     */
    private long historySerial;
    private String historyToken;
    private String error = "";
    private String statusWarning = "";
    private String historyError = "";
    private String reconciledReceipt = "";
    /**
     * Timestamps on the elapsed() clock; -1 means "never happened" and turns the matching cooldown
     * or freshness check off.
     */
    private long optionsAt = -1;
    private long optionsDoneAt = -1;
    private long balanceAt = -1;
    private long statusAt = -1;
    private long historyDoneAt = -1;
    private long historyLoadedAt = -1;
    /**
     * Server time from the latest order reply and the elapsed() reading taken when it arrived;
     * remainingMillis projects the server clock forward from this pair.
     */
    private long receiptServerTime = -1;
    private long receiptElapsed;
    /**
     * Outcome of the last manual refresh, paired with refreshMessage; refreshRevision increases
     * each time either is set.
     */
    private RefreshResult refreshResult = RefreshResult.NONE;
    private String refreshMessage = "";
    private long refreshRevision;
    private long balanceRevision;
    private long historyRevision;
    private boolean manualUpdating;
    private boolean balanceLoading;
    private long balanceSerial;
    private String balanceToken;
    /**
     * Set while the quiet status check run after a restore is active; cancelRefresh does nothing
     * while it is true.
     */
    private boolean quietOpeningRecovery;
    /**
     * Set by resumed() so the next balance reply updates only the balance, with no refresh result,
     * message or cooldown.
     */
    private boolean returnReconciling;
    private boolean paymentDeparture;
    private long manualDoneAt = -1;
    /**
     * historyPage is the page shown, historyRequestPage the page last asked for, historyDonePage
     * the page whose request last finished; historyDonePage decides which page the cooldown
     * applies to.
     */
    private int historyPage = 1;
    private int historyPages = 1;
    private int historyRequestPage = 1;
    private int historyDonePage = 1;
    private int historyTotal;
    private boolean openingRequested;
    private boolean openingBalanceAttempted;
    private boolean restoredRecoveryPending;
    private boolean statusErrorSilent;
    private long optionsSerial;
    private long createSerial;
    private long statusSerial;
    private long journalSerial;
    private String optionsToken;
    private String createToken;
    private String statusToken;
    private NativePointsData balance;
    private NativeRecordRefreshCache.Handle historyCache;
    private NativeRecordRefresh historyResult = NativeRecordRefresh.NONE;
    private List<Tier> tiers = Collections.emptyList();
    private List<String> methods = Collections.emptyList();
    /**
     * Earlier journals, newest first when added by create or chooseRecord; restore and create keep
     * the count at no more than eight.
     */
    private final List<JSONObject> previous = new ArrayList<>();
    private List<Order> paidHistory = Collections.emptyList();
    private boolean creating;
    private boolean checking;
    /**
     * Current journal: owner, idempotency key, tier, method and, once a reply is accepted, the
     * order projection. It is null when nothing has been started.
     */
    private JSONObject journal;
    private Order order;

    NativePointsData balance() { return balance; }
    long balanceAt() { return balanceAt; }
    long balanceRevision() { return balanceRevision; }
    String historyError() { return historyError; }
    boolean historyLoading() { return historyLoading; }
    int historyPage() { return historyPage; }
    int historyPages() { return historyPages; }
    int historyTotal() { return historyTotal; }
    List<Order> paidHistory() { return paidHistory; }
    String refreshMessage() { return refreshMessage; }
    /**
     * True while any balance or status request, or the manual refresh that started them, is still
     * running.
     */
    boolean updating() { return manualUpdating || balanceLoading || checking; }
    RefreshResult refreshResult() { return refreshResult; }
    long refreshRevision() { return refreshRevision; }
    /**
     * Rounds up to whole seconds: with manualDoneAt = 10000 and elapsed() = 11200 the wait is 1800
     * ms, and (1800 + 999) / 1000 = 2.
     */
    int refreshSeconds() { return (int) ((refreshWaitMillis() + 999L) / 1_000L); }
    /**
     * Three-second cooldown measured from the last finished manual refresh; the inner max keeps a
     * clock that reads earlier than manualDoneAt from giving more than 3000 ms.
     */
    long refreshWaitMillis() { return manualDoneAt >= 0 ? Math.max(0L, 3_000L - Math.max(0L, clock.elapsed() - manualDoneAt)) : 0L; }

    enum RefreshState { BLOCKED, LOADING, COOLDOWN, READY }

    /**
     * Checks run in order: a dead, restoring, failed-restore or creating flow is BLOCKED before
     * any loading or cooldown state is looked at.
     */
    RefreshState refreshState() {
        if (!alive() || restoring || restoreFailed || creating) {
            return RefreshState.BLOCKED;
        }
        if (updating()) {
            return RefreshState.LOADING;
        }
        return refreshWaitMillis() > 0L ? RefreshState.COOLDOWN : RefreshState.READY;
    }

    enum RefreshResult { NONE, SUCCESS, PARTIAL, FAILED, CANCELLED }
    boolean historyAttempted() { return historyAttempted; }
    /**
     * History counts as fresh for 30 seconds after the last successful page load.
     */
    boolean historyFresh() { return historyLoaded && historyLoadedAt >= 0 && clock.elapsed() - historyLoadedAt < 30_000L; }
    boolean historyLoaded() { return historyLoaded; }
    NativeRecordRefresh historyResult() { return historyResult; }
    long historyRevision() { return historyRevision; }
    /**
     * Three-second history cooldown after a finished load; automatic loads that succeed set
     * historyDoneAt to -1 and so leave no cooldown.
     */
    long historyWaitMillis() { return historyDoneAt >= 0 ? Math.max(0L, 3_000L - Math.max(0L, clock.elapsed() - historyDoneAt)) : 0L; }

    /**
     * While the cache is still restoring, or once history has been loaded or tried, this only
     * reconciles; otherwise it starts an automatic load of page 1.
     */
    void ensureHistory() {
        historyRequested = true;
        if (historyCache.restoring() || historyLoaded || historyAttempted) {
            reconcileHistory();
        } else {
            loadHistory(1, false);
        }
    }

    /**
     * Reloads the shown page only after a verified receipt marked it stale and no other request or
     * cooldown blocks it; the flag is cleared before loading so the reload happens once.
     */
    boolean reconcileHistory() {
        if (!historyReceiptChanged || !historyLoaded || historyLoading || updating() || !canLoadHistory(historyPage)) {
            return false;
        }
        historyReceiptChanged = false;
        return loadHistory(historyPage, false);
    }

    /**
     * Binds the history cache for the current session and restores any saved page at once, then
     * again when the cache reports ready.
     */
    private void bindHistoryCache() {
        NativeRecordRefreshCache.Handle bound = NativeRecordRefreshCache.forSession(session);
        historyCache = bound;
        restoreHistoryCache();
        bound.whenReady(() -> {
            // The identity check drops the ready callback of a handle that a later bind has
            // replaced.
            if (alive() && historyCache == bound) {
                if (!historyLoaded) restoreHistoryCache();
                // A history requested while the cache was still restoring is loaded now.
                if (historyRequested) ensureHistory();
                publish();
            }
        });
    }

    /**
     * Copies every cached history field back; a null page means nothing was saved, and the current
     * fields stay as they are.
     */
    private void restoreHistoryCache() {
        NativeRecordRefreshCache.Page<Order> restored = historyCache.topup();
        if (restored == null) {
            return;
        }
        paidHistory = restored.rows;
        historyPage = restored.page;
        historyPages = restored.pages;
        // Narrowed to int; loadHistory accepts totals only up to 20,000,000, which fits.
        historyTotal = (int) restored.total;
        historyLoaded = restored.loaded;
        historyAttempted = restored.attempted;
        historyRequestPage = restored.requestPage;
        historyDonePage = restored.donePage;
        historyLoadedAt = restored.readAt;
        historyDoneAt = restored.doneAt;
        historyError = restored.error;
    }

    /**
     * Writes the full history state so a rebind for the same session can resume the same page,
     * cooldown and error.
     */
    private void saveHistoryCache() {
        historyCache.topup(new NativeRecordRefreshCache.Page<>(paidHistory, historyPage, historyPages, historyTotal,
                historyLoaded, historyAttempted, historyRequestPage, historyDonePage, historyLoadedAt, historyDoneAt,
                historyError));
    }

    /**
     * Returns history to its never-requested state; called when the session stops being valid for
     * this owner.
     */
    private void clearHistory() {
        historyReceiptChanged = false;
        historyAttempted = false;
        historyLoaded = false;
        historyRequested = false;
        paidHistory = Collections.emptyList();
        historyPage = historyRequestPage = historyDonePage = 1;
        historyPages = 1;
        historyTotal = 0;
        historyLoadedAt = historyDoneAt = -1L;
        historyError = "";
        reconciledReceipt = "";
        historyResult = NativeRecordRefresh.NONE;
    }

    /**
     * Marks history stale after a verified reply for a paid, credited or refund-state order, so
     * the paid list can pick up the change.
     */
    private void invalidateHistoryAfterReceipt(Order previousOrder, Order current, boolean verified) {
        if (!verified || (!current.status.equals("paid") && !current.status.equals("credited") && current.refundStatus.isEmpty())) {
            return;
        }
        // Receipt key made of id, status and refund state, for example "abc12345:credited:"; the
        // same key again is ignored, as is a reply whose row equals the previous order and is
        // already shown correctly.
        String receipt = current.id + ':' + current.status + ':' + current.refundStatus;
        if (receipt.equals(reconciledReceipt)
                || previousOrder != null && current.sameHistoryRow(previousOrder) && !missingVisibleReceipt(current)) {
            return;
        }
        reconciledReceipt = receipt;
        // Increasing the serial drops the callback of any history request in flight, and the
        // request is also cancelled.
        historySerial++;
        if (historyToken != null) {
            transport.cancel(historyToken);
        }
        historyToken = null;
        historyLoading = false;
        // A loaded page stays visible and is marked for reconciliation; a page
        // that was never loaded counts as unattempted so it is fetched again.
        historyAttempted = historyLoaded;
        historyRequestPage = historyPage;
        historyDoneAt = -1L;
        historyError = "";
        historyResult = NativeRecordRefresh.NONE;
        historyReceiptChanged = historyLoaded;
        saveHistoryCache();
    }

    /**
     * True when the shown history no longer matches this order: its row is listed but differs, or
     * the order is absent from page 1 although it should be there.
     */
    private boolean missingVisibleReceipt(Order receipt) {
        if (!historyLoaded) {
            return false;
        }
        for (Order visible : paidHistory) {
            if (visible.id.equals(receipt.id)) {
                return !receipt.sameHistoryRow(visible);
            }
        }
        // The receipt belongs on the first page but is absent from it.
        return historyPage == 1 && (paidHistory.size() < 20 || receipt.created >= paidHistory.get(paidHistory.size() - 1).created);
    }

    void seedBalance(NativePointsData value) {
        seedBalance(value, owner, true, -1L);
    }

    /**
     * Ignored unless the flow is alive and the value comes verified for this owner.
     */
    void seedBalance(NativePointsData value, long seededOwner, boolean verified, long observedAt) {
        if (!alive() || !verified || seededOwner != owner || value == null) {
            return;
        }
        // Replaces the balance when none is held, or when observedAt is newer than balanceAt; a
        // value without a time (observedAt = -1) only fills an empty balance and leaves balanceAt
        // unchanged.
        if (balance == null || observedAt >= 0L && observedAt > balanceAt) {
            balance = value;
            if (observedAt >= 0L) {
                balanceAt = observedAt;
            }
        }
    }

    /**
     * Captures the owner once, binds history, registers the session listener and starts restoring
     * the journal; a later change of account never re-targets this instance.
     */
    NativeTopupFlow(NativeSession sharedSession, NativeAccountTransport sharedTransport, Cache durableCache, Clock monotonicClock) {
        session = sharedSession;
        transport = sharedTransport;
        cache = durableCache;
        clock = monotonicClock;
        owner = sharedSession.snapshot().owner();
        bindHistoryCache();
        // When the same owner becomes verified again, history is rebound once; when the session
        // stops matching, every request is invalidated and history cleared, once per loss.
        sessionListener = (snapshot, reachable) -> {
            if (closed) {
                return;
            }
            if (snapshot.verified && snapshot.owner() == owner) {
                if (sessionUnavailable) {
                    sessionUnavailable = false;
                    bindHistoryCache();
                    publish();
                }
                return;
            }
            if (!sessionUnavailable) {
                sessionUnavailable = true;
                invalidateSessionRequests();
                clearHistory();
            }
        };
        sharedSession.observe(sessionListener);
        // Without a positive owner there is nothing to restore; alive() stays false for such an
        // instance.
        if (owner <= 0) {
            restoring = false;
        } else {
            restore();
        }
    }

    /**
     * True between a session loss and the same owner's return; it keeps the listener from
     * repeating invalidation or rebinding.
     */
    private boolean sessionUnavailable;
    /**
     * Stores serverTime only when it passes the integer check, together with the elapsed() reading
     * at arrival.
     */
    private void serverClock(JSONObject value) {
        if (NativeInviteFlow.exactInteger(value.opt("serverTime"), 1, 9_007_199_254_740_991L)) {
            receiptServerTime = ((Number) value.opt("serverTime")).longValue();
            receiptElapsed = clock.elapsed();
        }
    }

    long remainingMillis() { return remainingMillis(order); }

    /**
     * Zero for a missing, non-pending or payment-unconfirmed order; otherwise expiresAt minus the
     * estimated current time, never below zero.
     */
    private long remainingMillis(Order target) {
        if (target == null || !target.status.equals("pending") || target.paymentUnconfirmed) {
            return 0L;
        }
        long debited = Math.max(0L, clock.elapsed() - receiptElapsed);
        // With serverTime 1,000,000 received at elapsed 50,000 and now elapsed 80,000, now =
        // 1,030,000; an expiresAt of 1,200,000 leaves 170,000 ms.
        long now = receiptServerTime > 0 ? receiptServerTime + debited : clock.wallTime();
        return Math.max(0L, target.expiresAt - now);
    }

    /**
     * A pending order with unconfirmed payment stays visible whatever the time, since
     * remainingMillis gives it no countdown.
     */
    boolean visiblePending() {
        return order != null && order.status.equals("pending")
                && (order.paymentUnconfirmed || remainingMillis() > 0);
    }

    boolean refreshReady() {
        return refreshState() == RefreshState.READY;
    }
    /**
     * Three-second cooldown after the last options reply, measured the same way as the refresh
     * cooldown.
     */
    long optionsWaitMillis() { return optionsDoneAt >= 0 ? Math.max(0L, 3_000L - Math.max(0L, clock.elapsed() - optionsDoneAt)) : 0L; }
    boolean canReadOptions() { return alive() && !loading && optionsWaitMillis() == 0L; }

    /**
     * Called when the screen is shown. While restoring or after a failed restore only the options
     * are read; restore() calls this again when it finishes if openingRequested is still set.
     */
    void opened() {
        if (!alive()) {
            return;
        }
        openingRequested = true;
        if (restoring || restoreFailed) {
            ensureOptions();
            return;
        }
        // The balance is read on opening at most once, and only when none is held and a manual
        // refresh would be allowed.
        boolean loadBalance = balance == null && !openingBalanceAttempted && refreshReady();
        boolean recoverLedger = restoredRecoveryPending && !updating();
        restoredRecoveryPending = false;
        if (loadBalance) {
            openingBalanceAttempted = true;
            // A restored journal plus a missing balance runs one status check that then reads the
            // balance (later = true), with the quiet recovery flag set.
            if (recoverLedger) {
                manualUpdating = true;
                refreshStatus(true, true);
            } else {
                ensureBalance();
            }
        }
        ensureOptions();
        // A restored journal with a balance already held gets a quiet status check alone.
        if (recoverLedger && !loadBalance) {
            refreshStatus(false, true);
        }
    }

    /**
     * Leaving the screen also silences status errors that come with a warning, through
     * displayError.
     */
    void dismissed() {
        openingRequested = false;
        statusErrorSilent = true;
    }

    /**
     * Hides the error only when status errors are silenced and a status warning is present.
     */
    String displayError() {
        return statusErrorSilent && !statusWarning.isEmpty() ? "" : error;
    }

    /**
     * Reads options once until invalidateSessionRequests resets optionsAttempted.
     */
    void ensureOptions() {
        if (!optionsAttempted) {
            options(false);
        }
    }

    /**
     * Skips work if a refresh is not allowed or the balance was read within 30 seconds; it adds a
     * status check when a journal exists and the order is missing, unverified or was last checked
     * 30 or more seconds ago.
     */
    void ensureBalance() {
        if (!refreshReady() || balanceAt >= 0 && clock.elapsed() - balanceAt < 30_000L) {
            return;
        }
        startBalanceRefresh(journal != null
                && (order == null || !orderVerified || statusAt < 0L || clock.elapsed() - statusAt >= 30_000L));
    }

    /**
     * Manual update: it clears any pending post-payment return and includes a status check unless
     * the current order is terminal.
     */
    boolean updateBalance() {
        if (!refreshReady()) {
            return false;
        }
        paymentDeparture = false;
        startBalanceRefresh(journal != null && (order == null || !order.terminal()));
        return true;
    }

    /**
     * With a status check, refreshStatus(true) reads the balance after the status reply; otherwise
     * the balance is read directly.
     */
    private void startBalanceRefresh(boolean withStatus) {
        manualUpdating = true;
        statusWarning = "";
        if (withStatus) {
            refreshStatus(true);
        } else {
            readBalance(true);
        }
    }

    /**
     * Only one balance read runs at a time; the serial taken here is how cancelRefresh and session
     * loss make a late reply harmless.
     */
    private void readBalance(boolean manual) {
        if (!alive() || balanceLoading) {
            return;
        }
        balanceLoading = true;
        long serial = ++balanceSerial;
        publish();
        String token = transport.request("/api/orders/points", "GET", null,
                (value, failure) -> {
                    // The balanceLoading check also drops a reply that arrives after cancelRefresh
                    // cleared the flag.
                    if (!alive() || serial != balanceSerial || !balanceLoading) {
                        return;
                    }
                    quietOpeningRecovery = false;
                    balanceLoading = false;
                    balanceToken = null;
                    boolean updated = false;
                    try {
                        if (failure != null || value == null) {
                            throw new IllegalArgumentException();
                        }
                        balance = new NativePointsData(value);
                        balanceAt = clock.elapsed();
                        balanceRevision++;
                        updated = true;
                    } catch (Exception ignored) {
                    }
                    // Partial means the balance updated but the order could not be verified, so a
                    // status warning is still showing.
                    boolean partial = updated && (!statusWarning.isEmpty() && !orderVerified);
                    manualUpdating = false;
                    // A read started by resumed() finishes quietly: no result, message, revision
                    // or cooldown is recorded.
                    if (returnReconciling) {
                        returnReconciling = false;
                        publish();
                    } else {
                        manualDoneAt = clock.elapsed();
                        refreshRevision++;
                        refreshResult = updated ? partial ? RefreshResult.PARTIAL : RefreshResult.SUCCESS : RefreshResult.FAILED;
                        refreshMessage = updated ? partial ? "余额已更新，付款结果待确认" : "余额已更新" : balance == null ? "余额暂未读取，请稍后重试" : "余额暂未更新，保留上次余额";
                        publish();
                    }
                });
        // If the callback already ran during request(), balanceLoading is false and the spent
        // token is not kept.
        if (alive() && serial == balanceSerial && balanceLoading) {
            balanceToken = token;
        }
    }

    /**
     * Stops balance and status requests by bumping both serials and cancelling their tokens; it
     * does nothing during the quiet recovery or return checks, or when nothing is running.
     */
    void cancelRefresh() {
        if (quietOpeningRecovery || returnReconciling || !manualUpdating && !balanceLoading && !checking) return;
        balanceSerial++;
        statusSerial++;
        String balanceRequest = balanceToken;
        String statusRequest = statusToken;
        if (balanceRequest != null) transport.cancel(balanceRequest);
        if (statusRequest != null) transport.cancel(statusRequest);
        balanceToken = statusToken = null;
        checking = manualUpdating = balanceLoading = false;
        manualDoneAt = clock.elapsed();
        refreshRevision++;
        refreshResult = RefreshResult.CANCELLED;
        refreshMessage = balance == null ? "更新已取消，可稍后重新读取" : "更新已取消，保留上次余额";
        publish();
    }

    /**
     * Loading is refused during a cache restore, for pages outside 1..1,000,000, or while a load
     * runs. During the cooldown only a different page with no error may load: after page 2
     * finishes, page 3 can load at once but page 2 cannot.
     */
    boolean canLoadHistory(int page) {
        return alive() && !historyCache.restoring()
                && page >= 1 && page <= 1_000_000
                && !historyLoading && (historyWaitMillis() == 0L || page != historyDonePage && historyError.isEmpty());
    }

    /**
     * Clamps the last requested page to 1..historyPages once loaded, or to 1..1,000,000 before any
     * page has loaded.
     */
    int historyRetryPage() {
        return Math.max(1, Math.min(historyRequestPage, historyLoaded ? historyPages : 1_000_000));
    }

    boolean loadHistory(int page) {
        return loadHistory(page, true);
    }

    /**
     * The manual flag decides whether a successful load starts the three-second cooldown.
     */
    private boolean loadHistory(int page, boolean manual) {
        if (!canLoadHistory(page)) {
            return false;
        }
        historyRequestPage = page;
        historyManual = manual;
        historyAttempted = true;
        historyLoading = true;
        historyReceiptChanged = false;
        historyResult = NativeRecordRefresh.NONE;
        long serial = ++historySerial;
        publish();
        String token = transport.request("/api/orders/points/topup/history?page=" + page, "GET",
                null, (value, failure) -> {
                    if (!alive() || serial != historySerial || !historyLoading) return;
                    historyLoading = false;
                    historyToken = null;
                    historyDonePage = page;
                    try {
                        // The reply must echo the page asked for, a page size of exactly 20, a
                        // total up to 20,000,000 and a page count up to 1,000,000.
                        if (failure != null || value == null || !NativeInviteFlow.exactInteger(value.opt("page"), page, page)
                                || !NativeInviteFlow.exactInteger(value.opt("pageSize"), 20, 20)
                                || !NativeInviteFlow.exactInteger(value.opt("total"), 0, 20_000_000)
                                || !NativeInviteFlow.exactInteger(value.opt("pages"), 1, 1_000_000)) {
                            throw new IllegalArgumentException();
                        }
                        int total = ((Number) value.opt("total")).intValue();
                        int pages = ((Number) value.opt("pages")).intValue();
                        // The page count must match the total: total 45 needs max(1, (45 + 19) /
                        // 20) = 3 pages, and total 0 needs 1.
                        if (pages != Math.max(1, (total + 19) / 20) || page > pages) {
                            throw new IllegalArgumentException();
                        }
                        JSONArray rows = value.getJSONArray("orders");
                        // Row count must match the page: with total 45, page 3 must hold min(20,
                        // 45 - 40) = 5 rows, and any page after the last is already rejected
                        // above.
                        if (rows.length() != Math.min(20, Math.max(0, total - (page - 1) * 20))) {
                            throw new IllegalArgumentException();
                        }
                        ArrayList<Order> next = new ArrayList<>();
                        Set<String> seen = new HashSet<>();
                        // 每行按日志投影重建后与当前页逐行比较；全部相同则保留原列表。
                        boolean unchanged = historyLoaded && paidHistory.size() == rows.length();
                        for (int index = 0; index < rows.length(); index++) {
                            // Rows must have unique ids and be paid, credited or in a refund
                            // state; each is rebuilt from its journal projection so no payment
                            // link reaches the history list.
                            Order raw = new Order(rows.getJSONObject(index));
                            if (!seen.add(raw.id) || !raw.status.equals("paid")
                                    && !raw.status.equals("credited") && raw.refundStatus.isEmpty()) throw new IllegalArgumentException();
                            Order row = new Order(raw.journal());
                            unchanged = unchanged && row.sameHistoryRow(paidHistory.get(index));
                            next.add(row);
                        }
                        // The result is reported unchanged only if every row matched and the same
                        // page and total were already shown.
                        historyResult = NativeRecordRefresh.verified(total,
                                unchanged && historyPage == page && historyTotal == total);
                        // An unchanged page keeps the existing list object, so observers comparing
                        // references see no change.
                        if (!unchanged) paidHistory = Collections.unmodifiableList(next);
                        historyPage = page;
                        historyPages = pages;
                        historyTotal = total;
                        historyLoaded = true;
                        historyLoadedAt = clock.elapsed();
                        historyError = "";
                        historyRevision++;
                    } catch (Exception ignored) {
                        historyError = historyLoaded ? "刷新失败，已保留上次记录" : "充值记录获取失败，请重试";
                    }
                    // Manual loads and failed loads start the cooldown; a successful automatic
                    // load does not.
                    historyDoneAt = !manual && historyError.isEmpty() ? -1L : clock.elapsed();
                    saveHistoryCache();
                    publish();
                });
        if (alive() && serial == historySerial && historyLoading) historyToken = token;
        return true;
    }

    /**
     * Cancels only when the running load was started through loadHistory(int).
     */
    void cancelManualHistory() {
        if (historyManual) {
            cancelHistory();
        }
    }

    /**
     * A cancelled load keeps a loaded page with a message and a cooldown for the page asked for;
     * with nothing loaded, the attempt is undone so ensureHistory can try again.
     */
    void cancelHistory() {
        if (!historyLoading) {
            return;
        }
        historySerial++;
        historyLoading = false;
        if (historyToken != null) {
            transport.cancel(historyToken);
        }
        historyToken = null;
        if (historyLoaded) {
            historyDonePage = historyRequestPage;
            historyDoneAt = clock.elapsed();
            historyError = "读取已取消，原记录已保留";
        } else {
            historyAttempted = false;
            historyDoneAt = -1L;
            historyError = "";
        }
        saveHistoryCache();
        publish();
    }

    /**
     * Bumps every serial and cancels every token so no reply from the old session is applied, then
     * clears the busy flags and timestamps so the next session starts fresh.
     */
    private void invalidateSessionRequests() {
        optionsSerial++;
        createSerial++;
        statusSerial++;
        balanceSerial++;
        historySerial++;
        journalSerial++;
        if (optionsToken != null) transport.cancel(optionsToken);
        if (createToken != null) transport.cancel(createToken);
        if (statusToken != null) transport.cancel(statusToken);
        if (balanceToken != null) transport.cancel(balanceToken);
        if (historyToken != null) transport.cancel(historyToken);
        optionsToken = createToken = statusToken = balanceToken = historyToken = null;
        returnReconciling = paymentDeparture = quietOpeningRecovery = false;
        historyLoading = manualUpdating = balanceLoading = checking = creating = false;
        loading = orderVerified = optionsAttempted = false;
        statusAt = optionsDoneAt = optionsAt = -1L;
        // A restore still in progress is treated as failed, so the screen asks for a retry instead
        // of working without the stored journal.
        if (restoring) {
            restoring = false;
            restoreFailed = true;
            error = "账号暂未核验，充值记录保留，请重新恢复";
        }
    }

    /**
     * Loads the stored journal for this owner. A load failure or any invalid field leaves the flow
     * blocked in restoreFailed, with journal, order and previous all cleared.
     */
    private void restore() {
        cache.load(owner, (value, failure) -> {
            if (!alive()) return;
            restoring = false;
            restoreFailed = false;
            if (failure != null) {
                restoreFailed = true;
                error = "充值记录暂未恢复，请重试恢复，勿重复付款";
                publish();
                return;
            }
            try {
                if (value != null) {
                    // The stored owner must equal this owner, the key must be 36 characters of hex
                    // digits and dashes, the tier known and the method one of the two accepted
                    // codes.
                    if (!NativeInviteFlow.exactInteger(value.opt("owner"), owner, owner)
                            || !value.optString("idempotencyKey").matches("[a-f0-9-]{36}")
                            || expected(value.optString("tierId")) == null
                            || !Arrays.asList("alipay", "wxpay").contains(value.optString("paymentMethod"))) {
                        throw new IllegalArgumentException("journal");
                    }
                    // The journal is copied without its previous array, which is kept apart in the
                    // previous list and added back only by snapshot().
                    journal = new JSONObject(value.toString());
                    journal.remove("previous");
                    if (value.optJSONObject("order") != null) {
                        order = new Order(value.getJSONObject("order"));
                    }
                    JSONArray history = value.optJSONArray("previous");
                    if (history != null) {
                        // More than eight earlier records is rejected, matching the limit create()
                        // keeps.
                        if (history.length() > 8) throw new IllegalArgumentException("history limit");
                        Set<String> keys = new HashSet<>();
                        // The current key is added first, so an earlier record that reuses it
                        // counts as a duplicate.
                        keys.add(journal.getString("idempotencyKey"));
                        for (int index = 0; index < history.length(); index++) {
                            JSONObject entry = history.getJSONObject(index);
                            checkRecord(entry);
                            if (!keys.add(entry.getString("idempotencyKey"))) {
                                throw new IllegalArgumentException("duplicate history");
                            }
                            previous.add(new JSONObject(entry.toString()));
                        }
                    }
                }
            } catch (Exception failure2) {
                journal = null;
                order = null;
                previous.clear();
                error = "充值记录暂未恢复，请勿重复付款";
                restoreFailed = true;
            }
            // A restored journal triggers one status check the next time the screen opens.
            restoredRecoveryPending = !restoreFailed && journal != null;
            publish();
            // A screen opened during the restore gets its opening work now.
            if (openingRequested) {
                opened();
            }
        });
    }

    String paymentMethod() {
        return journal == null ? "" : journal.optString("paymentMethod");
    }
    boolean restoreBlocked() { return restoreFailed; }

    /**
     * Starts a fresh load only after a failed restore, with restoring set again so refreshes stay
     * blocked until it finishes.
     */
    void retryRestore() {
        if (!alive() || !restoreBlocked()) return;
        restoreFailed = false;
        restoring = true;
        error = "";
        publish();
        restore();
    }

    /**
     * Evaluated on every call from the live session snapshot, so losing verification makes every
     * callback and public action a no-op even before the listener runs.
     */
    boolean alive() {
        return !closed && owner > 0 && session.snapshot().verified && session.snapshot().owner() == owner;
    }
    long owner() { return owner; }
    /**
     * Busy blocks create and chooseRecord: loading, restoring, a failed restore, an order being
     * created or a status check running.
     */
    boolean busy() { return loading() || restoreFailed || creating || checking; }
    boolean checking() { return checking; }
    boolean creating() { return creating; }
    boolean enabled() { return enabled; }
    String error() { return error; }
    boolean loading() { return loading || restoring; }
    List<String> methods() { return methods; }
    Order order() { return order; }
    boolean orderVerified() { return orderVerified; }
    List<Tier> tiers() { return tiers; }
    /**
     * True when a journal exists but no order reply was ever accepted, meaning the create result
     * is unknown and only the same key may be retried.
     */
    boolean unresolved() { return journal != null && order == null; }

    /**
     * Iterates over a copy so a listener may unobserve itself during notification.
     */
    private void publish() {
        if (!alive()) {
            return;
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.changed();
        }
    }

    /**
     * A new listener is notified once at once, so it can read the current state without waiting
     * for a change.
     */
    void observe(Listener listener) {
        if (closed) {
            return;
        }
        listeners.add(listener);
        listener.changed();
    }

    void unobserve(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Shows a user message and clears the status warning so displayError does not hide it.
     */
    void feedback(String message) {
        if (!alive()) {
            return;
        }
        error = message;
        statusWarning = "";
        publish();
    }

    /**
     * Non-manual reads are skipped within 30 seconds of the last good reply; a manual read ignores
     * that window but still waits for the three-second cooldown.
     */
    void options(boolean manual) {
        if (!canReadOptions() || !manual && optionsAt >= 0 && clock.elapsed() - optionsAt < 30_000L) {
            return;
        }
        loading = true;
        optionsAttempted = true;
        error = "";
        long serial = ++optionsSerial;
        publish();
        optionsToken = transport.request("/api/orders/points/topup/options", "GET", null,
                (value, failure) -> {
                    if (!alive() || serial != optionsSerial) {
                        return;
                    }
                    loading = false;
                    optionsToken = null;
                    optionsDoneAt = clock.elapsed();
                    // Options are cleared before parsing, so any failure below leaves the screen
                    // disabled with no tiers or methods.
                    enabled = false;
                    tiers = Collections.emptyList();
                    methods = Collections.emptyList();
                    if (failure != null || value == null) {
                        error = "充值档位暂未读取，请重试";
                        publish();
                        return;
                    }
                    // Set before the content is checked, so a reply that later fails the checks
                    // still counts as fresh for 30 seconds of automatic reads.
                    optionsAt = clock.elapsed();
                    try {
                        if (Boolean.TRUE.equals(value.opt("enabled"))) {
                            JSONArray rawTiers = value.getJSONArray("tiers");
                            JSONArray rawMethods = value.getJSONArray("paymentMethods");
                            // Exactly four tiers are required; together with the uniqueness check
                            // below, each EXPECTED tier must appear once.
                            if (rawTiers.length() != 4) throw new IllegalArgumentException("tiers");
                            LinkedHashMap<String, Tier> safeTiers = new LinkedHashMap<>();
                            for (int index = 0; index < rawTiers.length(); index++) {
                                JSONObject item = rawTiers.getJSONObject(index);
                                Tier expectedTier = expected(item.getString("id"));
                                if (expectedTier == null || safeTiers.containsKey(expectedTier.id)
                                        || !NativeInviteFlow.exactInteger(item.opt("amountCents"), expectedTier.cents, expectedTier.cents)
                                        || !NativeInviteFlow.exactInteger(item.opt("points"), expectedTier.points, expectedTier.points)) {
                                    throw new IllegalArgumentException("tier mismatch");
                                }
                                safeTiers.put(expectedTier.id, expectedTier);
                            }
                            ArrayList<String> safeMethods = new ArrayList<>();
                            for (int index = 0; index < rawMethods.length(); index++) {
                                String method = rawMethods.getString(index);
                                // Methods must be unique and among the two accepted codes, and at
                                // least one must remain.
                                if (!Arrays.asList("alipay", "wxpay").contains(method) || safeMethods.contains(method)) {
                                    throw new IllegalArgumentException("channel");
                                }
                                safeMethods.add(method);
                            }
                            if (safeMethods.isEmpty()) throw new IllegalArgumentException("no channel");
                            // 服务端档位须与本地预期逐项一致；显示的始终是本地列表。
                            tiers = EXPECTED;
                            methods = Collections.unmodifiableList(safeMethods);
                            enabled = true;
                        }
                        // A reply with enabled other than true clears the error path and reports
                        // that top-up is not open.
                        error = enabled ? "" : "积分充值暂未开放";
                    } catch (Exception ignored) {
                        error = "充值档位尚未核实，请稍后重试";
                    }
                    publish();
                });
    }

    /**
     * Earlier records must belong to this owner, have a valid key, a known tier, an accepted
     * method and an order, and must not nest their own previous array.
     */
    private void checkRecord(JSONObject entry) throws Exception {
        if (!NativeInviteFlow.exactInteger(entry.opt("owner"), owner, owner)
                || !entry.optString("idempotencyKey").matches("[a-f0-9-]{36}")
                || expected(entry.optString("tierId")) == null
                || !Arrays.asList("alipay", "wxpay").contains(entry.optString("paymentMethod"))
                || entry.has("previous") || entry.optJSONObject("order") == null) {
            throw new IllegalArgumentException("history");
        }
        Order safeOrder = new Order(entry.getJSONObject("order"));
        // 历史记录中的订单只保存日志投影，不得带有支付链接。
        if (!safeOrder.tierId.equals(entry.optString("tierId"))
                || entry.getJSONObject("order").has("paymentUrl")) {
            throw new IllegalArgumentException("history receipt");
        }
    }

    /**
     * Deep copy of the journal, made by reparsing its text, with the earlier records attached as
     * previous; returns null when nothing has been started.
     */
    private JSONObject snapshot() throws Exception {
        if (journal == null) {
            return null;
        }
        JSONObject output = new JSONObject(journal.toString());
        if (!previous.isEmpty()) {
            JSONArray history = new JSONArray();
            for (JSONObject entry : previous) {
                history.put(new JSONObject(entry.toString()));
            }
            output.put("previous", history);
        }
        return output;
    }

    /**
     * The current order may be left when it is terminal, or verified as pending with confirmed
     * payment state and no refund.
     */
    private boolean canLeaveOrder() {
        return order != null && (order.terminal() || orderVerified && order.status.equals("pending") && !order.paymentUnconfirmed && order.refundStatus.isEmpty());
    }

    /**
     * Current order plus every parsable earlier order, newest created first; entries that fail to
     * parse are left out.
     */
    List<Order> records() {
        ArrayList<Order> rows = new ArrayList<>();
        if (order != null) {
            rows.add(order);
        }
        for (JSONObject entry : previous) {
            try {
                rows.add(new Order(entry.getJSONObject("order")));
            } catch (Exception ignored) {
            }
        }
        rows.sort((left, right) -> Long.compare(right.created, left.created));
        return Collections.unmodifiableList(rows);
    }

    /**
     * Switches the current journal to an earlier record, saving first and rolling back if the save
     * fails; choosing the current order just refreshes it.
     */
    boolean chooseRecord(String id) {
        if (!alive() || busy()) return false;
        if (order != null && order.id.equals(id)) { refresh(); return true; }
        // An unsettled current order must be verified before another record replaces it.
        if (journal != null && !canLeaveOrder()) {
            feedback("请先核验当前充值结果，再查看其他记录");
            return false;
        }
        for (int index = 0; index < previous.size(); index++) {
            try {
                JSONObject entry = previous.get(index);
                if (!entry.getJSONObject("order").getString("id").equals(id)) continue;
                JSONObject oldJournal = journal;
                Order oldOrder = order;
                boolean oldVerified = orderVerified;
                ArrayList<JSONObject> oldPrevious = new ArrayList<>(previous);
                previous.remove(index);
                // The outgoing journal moves to the front of previous only if it had an order; a
                // journal with an unknown result is never stored there.
                if (oldJournal != null && oldOrder != null) previous.add(0, new JSONObject(oldJournal.toString()));
                journal = new JSONObject(entry.toString());
                order = new Order(journal.getJSONObject("order"));
                orderVerified = false;
                // Stay busy until the switched journal has been saved.
                creating = true;
                long saveSerial = ++journalSerial;
                publish();
                // The save serial drops this callback if another save or a session loss happens
                // first.
                cache.save(owner, snapshot(), failure -> {
                    if (!alive() || saveSerial != journalSerial) return;
                    creating = false;
                    // On failure journal, order, verification and previous all return to their
                    // values before the switch.
                    if (failure != null) {
                        journal = oldJournal;
                        order = oldOrder;
                        orderVerified = oldVerified;
                        previous.clear();
                        previous.addAll(oldPrevious);
                        feedback("充值记录暂未切换，请重试");
                        return;
                    }
                    error = "";
                    refresh();
                });
                return true;
            } catch (Exception ignored) {
                feedback("这笔充值记录暂不可用，请重试");
                return false;
            }
        }
        return false;
    }

    /**
     * Starts or retries a top-up; the journal is saved before the create request is sent, so after
     * an unknown result the same idempotency key can be sent again.
     */
    void create(String tierId, String paymentMethod) {
        if (!alive()) {
            return;
        }
        if (busy()) {
            return;
        }
        statusWarning = "";
        refreshMessage = "";
        statusErrorSilent = false;
        Tier selected = expected(tierId);
        // The tier and method must come from the last good options reply.
        if (!enabled || selected == null || !tiers.contains(selected) || !methods.contains(paymentMethod)) {
            feedback("请先读取有效充值档位和支付方式");
            return;
        }
        JSONObject oldJournal = journal;
        Order oldOrder = order;
        boolean oldVerified = orderVerified;
        ArrayList<JSONObject> oldPrevious = new ArrayList<>(previous);
        try {
            if (journal != null && order == null) {
                // 首次提交结果未知时，只有与原意图完全一致才允许使用旧幂等键继续。
                if (!journal.getString("tierId").equals(tierId) || !journal.getString("paymentMethod").equals(paymentMethod)) {
                    feedback("上次充值结果待确认，请先核验");
                    return;
                }
            } else {
                if (journal != null && !canLeaveOrder()) {
                    feedback("上次充值结果待确认，请先核验");
                    return;
                }
                // A still-payable pending order for the same tier and method is kept instead of
                // creating a duplicate.
                if (order != null && !order.terminal() && visiblePending()
                        && order.tierId.equals(tierId)
                        && journal.optString("paymentMethod").equals(paymentMethod)) {
                    feedback("这笔充值仍待支付，可继续付款或选择其他档位");
                    return;
                }
                // 已有同档位、同方式且未过期的待付款记录时，切换到该记录而不新建。
                for (JSONObject entry : previous) {
                    // An earlier record that fails to parse throws to the catch below, which rolls
                    // back.
                    Order candidate = new Order(entry.getJSONObject("order"));
                    if (candidate.status.equals("pending") && !candidate.paymentUnconfirmed
                            && remainingMillis(candidate) > 0L && candidate.tierId.equals(tierId)
                            && entry.optString("paymentMethod").equals(paymentMethod)) {
                        chooseRecord(candidate.id);
                        return;
                    }
                }
                boolean canEvictCurrent = true;
                boolean keepCurrent = true;
                if (journal != null && order != null) {
                    // At eight earlier records, the terminal record nearest the end of the list is
                    // dropped to make room.
                    if (previous.size() >= 8) {
                        int stale = -1;
                        for (int index = previous.size() - 1; index >= 0; index--) {
                            if (new Order(previous.get(index).getJSONObject("order")).terminal()) {
                                stale = index;
                                break;
                            }
                        }
                        if (stale >= 0) previous.remove(stale);
                        else {
                            // With no terminal record to drop, the current journal itself may be
                            // discarded only if it is a verified expired or failed order with no
                            // refund and confirmed payment state.
                            canEvictCurrent = orderVerified && !order.paymentUnconfirmed
                                    && order.refundStatus.isEmpty()
                                    && (order.status.equals("expired") || order.status.equals("failed"));
                            // When keepCurrent is false, the current journal is not added to
                            // previous; it is replaced by the new one and is gone.
                            keepCurrent = false;
                        }
                    }
                    if (!canEvictCurrent) {
                        feedback("未完成充值较多，请先更新余额核验当前充值");
                        return;
                    }
                    if (keepCurrent) previous.add(0, new JSONObject(journal.toString()));
                }
                // A fresh random key marks a new order intent; the server uses it to recognise a
                // repeat of the same create.
                journal = new JSONObject().put("owner", owner)
                        .put("idempotencyKey", UUID.randomUUID().toString()).put("tierId", tierId)
                        .put("paymentMethod", paymentMethod);
                order = null;
                orderVerified = false;
            }
            creating = true;
            error = "正在准备本次充值…";
            // A new generation invalidates earlier create callbacks and journal saves.
            long saveSerial = ++createSerial;
            // The journal serial is also bumped so a pending save from chooseRecord or acceptOrder
            // cannot report over this one.
            journalSerial++;
            JSONObject saved = snapshot();
            publish();
            // Only after a successful save is the create request posted; a failed save restores
            // the old state and says whether an unknown earlier result is still waiting.
            cache.save(owner, saved, (saveFailure) -> {
                if (!alive() || saveSerial != createSerial) return;
                if (saveFailure != null) {
                    creating = false;
                    journal = oldJournal;
                    order = oldOrder;
                    orderVerified = oldVerified;
                    previous.clear();
                    previous.addAll(oldPrevious);
                    error = oldJournal != null && oldOrder == null
                            ? "本次未重试，原结果仍待核验" : "充值记录未保存，本次未创建，请重试";
                    publish();
                    return;
                }
                postCreate(saveSerial);
            });
        } catch (Exception failure) {
            creating = false;
            journal = oldJournal;
            order = oldOrder;
            orderVerified = oldVerified;
            previous.clear();
            previous.addAll(oldPrevious);
            feedback("充值记录暂不可用，本次未创建");
        }
    }

    /**
     * Retries an unknown create with the stored tier and method, which create() accepts for that
     * key.
     */
    void continueOriginal() {
        if (!alive() || journal == null || order != null) return;
        create(journal.optString("tierId"), journal.optString("paymentMethod"));
    }

    /**
     * Sends the stored key, tier and method; the serial ties the reply to this create generation.
     */
    private void postCreate(long serial) {
        try {
            JSONObject body = new JSONObject().put("tierId", journal.getString("tierId"))
                    .put("idempotencyKey", journal.getString("idempotencyKey"))
                    .put("paymentMethod", journal.getString("paymentMethod"))
                    .put("paymentClient", "native");
            error = "正在准备本次充值…";
            publish();
            createToken = transport.request("/api/orders/points/topup/create", "POST",
                    body, (value, failure) -> {
                        if (!alive() || serial != createSerial) {
                            return;
                        }
                        creating = false;
                        createToken = null;
                        // A failed request leaves the journal without an order, so unresolved()
                        // stays true and only the same key can be retried.
                        if (failure != null || value == null) {
                            error = "充值结果尚未确认，请核验原订单，勿重复付款";
                            publish();
                            return;
                        }
                        acceptOrder(value, "充值订单尚未核实，请核验原订单");
                    });
        } catch (Exception failure) {
            creating = false;
            feedback("充值记录暂不可用，本次未下单");
        }
    }

    /**
     * Status check without a following balance read.
     */
    void refresh() {
        refreshStatus(false);
    }

    private void refreshStatus(boolean later) {
        refreshStatus(later, false);
    }

    /**
     * later means a balance read follows the status reply; recovery marks the quiet check run
     * after a restore.
     */
    private void refreshStatus(boolean later, boolean recovery) {
        // A plain check is skipped while a manual balance refresh runs, while a check that is part
        // of that refresh goes ahead.
        if (!later && (manualUpdating || balanceLoading)) return;
        if (!alive() || restoring || creating || checking) return;
        // Without a journal there is no order to check: a combined refresh reads the balance and a
        // plain one re-reads the options.
        if (journal == null) {
            if (later) readBalance(true);
            else options(true);
            return;
        }
        checking = true;
        statusErrorSilent = recovery;
        quietOpeningRecovery = recovery;
        statusAt = clock.elapsed();
        statusWarning = "";
        error = "";
        long serial = ++statusSerial;
        // The order id is used once known; before any reply only the idempotency key can find the
        // order.
        String query = order != null ? "id=" + order.id :
                "idempotencyKey=" + journal.optString("idempotencyKey");
        publish();
        String token = transport.request("/api/orders/points/topup/status?" + query, "GET",
                null, (value, failure) -> {
                    if (!alive() || serial != statusSerial || !checking) {
                        return;
                    }
                    checking = false;
                    // Quiet recovery stays set only when a balance read follows, so cancelRefresh
                    // stays blocked until that read clears it.
                    quietOpeningRecovery = later && recovery;
                    statusToken = null;
                    // A failed check marks the order unverified and keeps the last record on
                    // screen; a following balance read still runs.
                    if (failure != null || value == null) {
                        orderVerified = false;
                        error = "订单暂未更新，显示上次记录；请稍后核验，勿重复付款";
                        statusWarning = "付款结果暂未查到";
                        publish();
                        if (later) readBalance(true);
                        return;
                    }
                    acceptOrder(value, "订单回复尚未核实，原充值记录保留");
                    if (later) readBalance(true);
                });
        if (alive() && serial == statusSerial && checking) statusToken = token;
    }

    /**
     * Accepts an order reply only if it matches the journal's tier, keeps the known order id and
     * does not move state backwards, then saves the updated journal.
     */
    private void acceptOrder(JSONObject success, String validationError) {
        try {
                Order refreshed = new Order(success.getJSONObject("order"));
                if (journal == null || !refreshed.tierId.equals(journal.getString("tierId")) || order != null && !order.id.equals(refreshed.id)) {
                    throw new IllegalArgumentException("receipt mismatch");
                }
                // Rejected moves: credited back to anything else without a refund, a recorded
                // refund disappearing, or refunded turning into another refund state. For example,
                // credited then pending throws "state rollback".
                if (order != null && (order.status.equals("credited") && !refreshed.status.equals("credited") && refreshed.refundStatus.isEmpty()
                        || !order.refundStatus.isEmpty() && refreshed.refundStatus.isEmpty()
                        || order.refundStatus.equals("refunded") && !refreshed.refundStatus.equals("refunded"))) {
                    throw new IllegalArgumentException("state rollback");
                }
                serverClock(success);
                Order previousOrder = order;
                order = refreshed;
                // The reply counts as verified unless it flags verificationUnavailable, and only
                // verified replies can mark history stale.
                orderVerified = !Boolean.TRUE.equals(success.opt("verificationUnavailable"));
                invalidateHistoryAfterReceipt(previousOrder, refreshed, orderVerified);
                // The order is stored through its journal projection, so the saved journal never
                // holds payment links.
                journal.put("order", order.journal());
                JSONObject saved = snapshot();
                long saveSerial = ++journalSerial;
                // An unavailable check outranks a throttled one as the warning shown; with
                // neither, the warning and error are cleared.
                statusWarning = Boolean.TRUE.equals(success.opt("verificationUnavailable"))
                    ? "付款结果暂未查到" : Boolean.TRUE.equals(success.opt("queryThrottled"))
                        ? "付款结果稍后可更新" : "";
                error = statusWarning;
                // The later save callback only adds a save-failure message; the publish right
                // after this shows the new order without waiting for the save.
                cache.save(owner, saved, failure -> {
                    if (!alive() || saveSerial != journalSerial) {
                        return;
                    }
                    if (failure != null) {
                        error = "订单已核对，本机记录暂未保存；请勿重复付款";
                    }
                    publish();
                });
                publish();
        } catch (Exception failure) {
            orderVerified = false;
            statusWarning = "付款结果暂未查到";
            error = validationError;
            publish();
        }
    }

    boolean paymentReturnPending() { return paymentDeparture; }

    /**
     * Records that the user left to pay a verified, still-payable pending order, so resumed()
     * knows to check on return.
     */
    void paymentDeparted() {
        if (!alive() || order == null || !orderVerified || !visiblePending()) {
            return;
        }
        paymentDeparture = true;
    }

    /**
     * On return from payment, runs a quiet balance refresh, with a status check unless the order
     * is terminal; the departure flag is cleared even when the refresh cannot start.
     */
    void resumed() {
        if (!paymentDeparture) return;
        paymentDeparture = false;
        if (!alive() || restoring || restoreFailed || creating || updating() || journal == null) return;
        returnReconciling = true;
        // The order status is checked as well unless the order is already terminal.
        startBalanceRefresh(order == null || !order.terminal());
    }

    /**
     * Cancels history while still open so its cancelled state is saved and published, then
     * detaches from the session, drops all in-flight replies, clears listeners and closes the
     * cache.
     */
    void close() {
        if (closed) {
            return;
        }
        cancelHistory();
        closed = true;
        session.unobserve(sessionListener);
        optionsSerial++;
        createSerial++;
        statusSerial++;
        balanceSerial++;
        historySerial++;
        if (optionsToken != null) transport.cancel(optionsToken);
        if (createToken != null) transport.cancel(createToken);
        if (statusToken != null) transport.cancel(statusToken);
        if (balanceToken != null) transport.cancel(balanceToken);
        if (historyToken != null) transport.cancel(historyToken);
        listeners.clear();
        cache.close();
    }
}
