/*
 * Tracks invite-reward status for the session owner present at construction. It fetches the status
 * through the session's inviteStatus call and keeps a strictly validated copy, which callers read
 * as immutable Snapshot objects. check starts a request tagged with a serial ticket and the
 * current phone-reward revision. The callback drops stale replies, starts a new check if the
 * revision moved, and otherwise either commits every parsed field together or records one generic
 * error. ensureFresh and refresh gate check behind a three-second cooldown. close cancels the
 * pending request and clears state, after which snapshots are blank and the listener is not
 * called.
 */
package cn.midelia.app;

import android.os.SystemClock;

import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeInviteFlow {
    interface Listener { void changed(); }
    /**
     * elapsed drives the refresh cooldown, and wallTime stamps updatedAt when data is committed.
     */
    interface Clock { long elapsed(); long wallTime(); }

    /**
     * refreshSeconds is the cooldown time left, rounded up to whole seconds.
     */
    static final class Snapshot {
        final boolean enabled, checking, canApplyCode;
        final String code, shareUrl, newcomerState, error;
        final long qualified, totalEarned, pending, updatedAt;
        final int refreshSeconds;
        final boolean loaded;
        final boolean tiered; final int nextInviterReward;

        Snapshot(boolean enabled, boolean checking, boolean canApplyCode, String code, String shareUrl, String newcomerState,
                 long qualified, long totalEarned, long pending, String error, boolean loaded, long updatedAt, int refreshSeconds,
                 boolean tiered, int nextInviterReward) {
            this.tiered = tiered; this.nextInviterReward = nextInviterReward;
            this.enabled = enabled; this.checking = checking; this.canApplyCode = canApplyCode;
            this.code = code; this.shareUrl = shareUrl; this.newcomerState = newcomerState;
            this.qualified = qualified; this.totalEarned = totalEarned; this.pending = pending;
            this.error = error; this.loaded = loaded; this.updatedAt = updatedAt; this.refreshSeconds = refreshSeconds;
        }

        /**
         * Leaves tiered off and sets nextInviterReward to the base inviter reward.
         */
        Snapshot(boolean enabled, boolean checking, boolean canApplyCode, String code, String shareUrl, String newcomerState,
                 long qualified, long totalEarned, long pending, String error, boolean loaded, long updatedAt, int refreshSeconds) {
            this(enabled, checking, canApplyCode, code, shareUrl, newcomerState, qualified, totalEarned, pending, error,
                    loaded, updatedAt, refreshSeconds, false, INVITER_REWARD_POINTS);
        }
    }

    /**
     * The server must echo these amounts exactly, or the whole response is rejected.
     */
    private static final int INVITER_REWARD_POINTS = 300;
    private static final int NEWCOMER_REWARD_POINTS = 300;
    /**
     * A policyVersion equal to this turns on tier validation and the tiered next-reward check.
     */
    private static final String POLICY_VERSION = "optional-phone-v3";
    private static final String UNKNOWN_ERROR = "\u9080\u8bf7\u4fe1\u606f\u6682\u672a\u66f4\u65b0\uff0c\u8bf7\u91cd\u8bd5";
    private static final String CODE_PATTERN = "(?:[A-HJ-NP-Z2-9]{6}|[A-HJ-NP-Z2-9]{10})";

    private final NativeSession session;
    private final Clock clock;
    private final long owner;
    private final Listener listener;
    private boolean closed;
    private boolean checking;
    /**
     * Bumped by each check and by close, so callbacks holding an older ticket fail scope.current.
     */
    private long serial;
    /**
     * Handle returned by inviteStatus for the request in flight, which close uses to cancel it.
     */
    private String token;
    private long nextRefresh;
    /**
     * -1 means nothing has been committed, so it never matches a session revision.
     */
    private long dataRevision = -1L;
    private boolean enabled, canApply, loaded;
    private boolean tiered;
    private int nextInviterReward = INVITER_REWARD_POINTS;
    private String code = "", shareUrl = "", newcomerState = "", error = "";
    private long qualified, totalEarned, pending, updatedAt;
    // Largest integer a JSON number (double) represents exactly.
    private static final long HARD_MAX = 9007199254740991L;

    NativeInviteFlow(NativeSession session, Listener listener) {
        this(session, new Clock() {
            public long elapsed() { return SystemClock.elapsedRealtime(); }
            public long wallTime() { return System.currentTimeMillis(); }
        }, listener);
    }
    NativeInviteFlow(NativeSession session, Clock clock, Listener listener) {
        this.session = session; this.clock = clock; this.listener = listener; owner = session.snapshot().owner();
    }
    private boolean alive() { return !closed && session.snapshot().owner() == owner; }
    long owner() { return owner; }
    /**
     * The seconds value rounds up and is clamped at zero: 1500 ms left gives (1500+999)/1000 = 2,
     * and 2000 ms past gives -1, which becomes 0.
     */
    Snapshot snapshot() { return alive()
            ? new Snapshot(enabled, checking, canApply && dataRevision == session.phoneRewardRevision(), code, shareUrl,
            newcomerState, qualified, totalEarned, pending, error, loaded, updatedAt,
            (int) Math.max(0, (nextRefresh - clock.elapsed() + 999) / 1000), tiered, nextInviterReward)
            : new Snapshot(false, false, false, "", "", "", 0, 0, 0, "", false, 0, 0); }

    /**
     * Trims and uppercases with the root locale, so " ab2cde " becomes "AB2CDE"; null or anything
     * off-pattern gives "".
     */
    static String normalizeCode(String raw) {
        String normalized = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        return normalized.matches(CODE_PATTERN) ? normalized : "";
    }
    /**
     * A link that passes safeShareUrl has the raw path "/invite/" plus a code, so the code is the
     * rest after that prefix.
     */
    static String codeFromLink(String link) {
        try {
            URI uri = new URI(link);
            if (!safeShareUrl(link)) return "";
            return normalizeCode(uri.getRawPath().substring("/invite/".length()));
        } catch (Exception invalid) { return ""; }
    }
    /**
     * Needs https, one of two fixed hosts, the default port or 443, no user info, query or
     * fragment, and a path of exactly /invite/ plus a code. A missing host throws inside the try
     * and gives false. The path match is case-sensitive, so lowercase codes in links are refused.
     */
    static boolean safeShareUrl(String link) {
        try {
            URI uri = new URI(link);
            return link.length() <= 2048 && "https".equals(uri.getScheme())
                    && (uri.getHost().equals("invite.example") || uri.getHost().equals("invite-mirror.example"))
                    && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getRawUserInfo() == null
                    && uri.getRawFragment() == null && uri.getRawQuery() == null
                    && uri.getRawPath().matches("/invite/" + CODE_PATTERN);
        } catch (Exception invalid) { return false; }
    }

    private void publish() { if (alive() && listener != null) listener.changed(); }

    /**
     * Stays quiet while the loaded data matches the current revision, or after a failure with
     * nothing loaded; only refresh retries that case.
     */
    void ensureFresh() {
        if (!alive() || checking || clock.elapsed() < nextRefresh) return;
        if ((loaded && dataRevision == session.phoneRewardRevision()) || (!loaded && !error.isEmpty())) return;
        check();
    }
    /**
     * Unlike ensureFresh, this ignores loaded data and errors and only waits for the cooldown.
     */
    void refresh() { if (alive() && !checking && clock.elapsed() >= nextRefresh) check(); }
    void check() {
        // Clearing the error and taking a new ticket before the request makes older callbacks
        // stale.
        if (!alive() || checking) return; checking = true; error = ""; final long ticket = ++serial;
        // The revision is captured before the request so the reply can be tied to it; publish lets
        // the UI show checking.
        final long revision = session.phoneRewardRevision(); publish();
        NativeSession.Scope scope = new NativeSession.Scope() { public boolean current() { return alive() && checking && ticket == serial; } };
        String t = session.inviteStatus(scope, (status, body, failure) -> {
            // checking is cleared before parsing, so a nested check below can start.
            if (!scope.current()) return; checking = false; token = null;
            // If the phone-reward revision changed during the request, a new check starts at once
            // without a cooldown, and that check publishes.
            if (revision != session.phoneRewardRevision()) { check(); return; }
            // The cooldown is set for both successes and failures.
            nextRefresh = clock.elapsed() + 3000L;
            // A failure, a non-2xx status or a null body sets the error and leaves previously
            // committed data in place.
            if (failure != null || status < 200 || status >= 300) error = UNKNOWN_ERROR;
            else if (body != null) {
                try {
                    // Parsed values are staged in locals, so a throw anywhere below commits
                    // nothing.
                    boolean nextEnabled = false, nextCanApply = false, nextTiered = false;
                    String nextCode = "", nextShare = "";
                    String nextNewcomer = "";
                    long nextQualified = 0, nextTotal = 0, nextPending = 0; int reward = INVITER_REWARD_POINTS;
                    // enabled false commits the cleared defaults and still marks the data as
                    // loaded.
                    if (Boolean.FALSE.equals(body.opt("enabled"))) {
                        // Disabled: keep the cleared defaults above.
                    }
                    else if (Boolean.TRUE.equals(body.opt("enabled"))) {
                        // Anything else throws, and the catch turns it into the generic error.
                        if (!exactInteger(body.opt("inviterRewardPoints"), INVITER_REWARD_POINTS, INVITER_REWARD_POINTS)
                                || !exactInteger(body.opt("newcomerRewardPoints"), NEWCOMER_REWARD_POINTS, NEWCOMER_REWARD_POINTS)
                                || !(body.opt("canApplyCode") instanceof Boolean)) throw new IllegalArgumentException("capability");
                        if (!exactInteger(body.opt("qualifiedInvites"), 0, HARD_MAX)
                                || !exactInteger(body.opt("totalEarned"), 0, HARD_MAX)
                                || !exactInteger(body.opt("pendingCount"), 0, HARD_MAX)) throw new IllegalArgumentException("counts");
                        nextTiered = POLICY_VERSION.equals(body.optString("policyVersion", ""));
                        if (nextTiered) {
                            if (!NativeInviteFlow.validTiers(body.optJSONArray("rewardTiers"))) throw new IllegalArgumentException("tiers");
                            // The reward shown is for the next invite, so with 5 qualified, tier 6
                            // applies and gives 350.
                            reward = NativeInviteFlow.rewardFor(NativeInviteFlow.integer(body.opt("qualifiedInvites")) + 1L);
                            if (!exactInteger(body.opt("nextInviterReward"), reward, reward)) throw new IllegalArgumentException("next tier");
                        }
                        JSONObject newcomer = body.optJSONObject("newcomerReward");
                        String state = newcomer == null ? "" : newcomer.optString("state", "");
                        // The newcomer object must exist, carry the fixed amount, and have one of
                        // four known states.
                        if (newcomer == null || !exactInteger(newcomer.opt("amount"), NEWCOMER_REWARD_POINTS, NEWCOMER_REWARD_POINTS)
                                || !(state.equals("available") || state.equals("pending") || state.equals("granted") || state.equals("ineligible")))
                            throw new IllegalArgumentException("newcomer state");
                        Object rawCode = body.opt("code"), rawShare = body.opt("shareUrl");
                        // Absent, JSON null and the empty string all count as missing; code and
                        // shareUrl must both be missing or both present.
                        boolean codeMissing = rawCode == null || rawCode == JSONObject.NULL || "".equals(rawCode),
                                shareMissing = rawShare == null || rawShare == JSONObject.NULL || "".equals(rawShare);
                        if (codeMissing != shareMissing || (!codeMissing && (!(rawCode instanceof String) || !(rawShare instanceof String)))) throw new IllegalArgumentException("share identity");
                        nextCode = codeMissing ? "" : normalizeCode((String) rawCode);
                        nextShare = codeMissing ? "" : (String) rawShare;
                        // The code is checked against the one in the link, so code "ab2cde"
                        // requires the path /invite/AB2CDE.
                        if (!codeMissing && (nextCode.isEmpty() || !safeShareUrl(nextShare) || !nextCode.equals(codeFromLink(nextShare)))) throw new IllegalArgumentException("share identity");
                        // The cast holds because canApplyCode was checked to be a Boolean above.
                        nextEnabled = true; nextCanApply = (Boolean) body.opt("canApplyCode"); nextNewcomer = state;
                        nextQualified = NativeInviteFlow.integer(body.opt("qualifiedInvites"));
                        nextTotal = NativeInviteFlow.integer(body.opt("totalEarned"));
                        nextPending = NativeInviteFlow.integer(body.opt("pendingCount"));
                    } else throw new IllegalArgumentException("capability");
                    updatedAt = clock.wallTime();
                    tiered = nextTiered; nextInviterReward = reward;
                    enabled = nextEnabled; canApply = nextCanApply; code = nextCode; shareUrl = nextShare; newcomerState = nextNewcomer;
                    qualified = nextQualified; totalEarned = nextTotal; pending = nextPending;
                    // dataRevision takes the revision captured at request time, so snapshot gates
                    // canApplyCode on it staying current.
                    loaded = true; dataRevision = revision;
                } catch (Exception invalid) { error = UNKNOWN_ERROR; }
            } else error = UNKNOWN_ERROR;
            publish();
        });
        // If the callback already ran inside inviteStatus, checking is false and the returned
        // token is not kept.
        if (checking && ticket == serial) token = t;
    }
    /**
     * The response must match this exact four-tier table in order, for example from 6 through 10
     * at 350 points.
     */
    static boolean validTiers(JSONArray tiers) {
        int[] from = {1, 6, 11, 21};
        int[] through = {5, 10, 20};
        int[] points = {300, 350, 450, 500};
        if (tiers == null || tiers.length() != 4) return false;
        for (int i = 0; i < 4; i++) {
            JSONObject tier = tiers.optJSONObject(i);
            if (tier == null || !exactInteger(tier.opt("from"), from[i], from[i])
                    || !exactInteger(tier.opt("points"), points[i], points[i])) return false;
            // The last tier is open-ended and must carry an explicit null "through".
            if (i == 3) { if (!tier.has("through") || tier.opt("through") != JSONObject.NULL) return false; }
            else if (!exactInteger(tier.opt("through"), through[i], through[i])) return false;
        }
        return true;
    }
    /**
     * Mirrors the tier table: up to 5 gives 300, 6–10 gives 350, 11–20 gives 450, and above that
     * 500; zero or less gives 300.
     */
    static int rewardFor(long qualifiedCount) {
        return qualifiedCount <= 5 ? 300 : (qualifiedCount <= 10 ? 350 : (qualifiedCount <= 20 ? 450 : 500));
    }
    /**
     * Compares as a double, so 5.0 passes while 5.5, NaN, infinities and numeric strings fail.
     */
    static boolean exactInteger(Object value, long min, long max) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= min && number <= max && number == (long) number;
    }
    private static boolean valid(Object value) { return exactInteger(value, 0, HARD_MAX); }
    /**
     * Out-of-range or non-integral input gives 0, so callers check the values with exactInteger
     * first.
     */
    private static long integer(Object value) { return valid(value) ? ((Number) value).longValue() : 0; }
    NativeSession session() { return session; }
    void close() {
        // Bumping the serial makes any late callback fail its scope before the token is cancelled.
        if (closed) return; closed = true; serial++; checking = false; if (token != null) session.cancelPhoneAux(token); token = null;
        tiered = false; nextInviterReward = INVITER_REWARD_POINTS;
        // closed is never reset, so the flow stays inert and snapshots stay blank after this.
        enabled = canApply = loaded = false; code = shareUrl = newcomerState = ""; qualified = totalEarned = pending = updatedAt = 0; dataRevision = -1;
    }
}
