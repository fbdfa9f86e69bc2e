/*
 * Tracks one update check for the installed build and reports it to listeners as a single state
 * string. start loads a cached release for the channel, and open or retry run a network check with
 * a 5 s timeout that reads a primary URL and, for stable, a mirror. Each check is tagged by serial
 * and each read by attempt, so replies from a superseded check, read, timeout or close are
 * dropped. An accepted network result is cached and marks the tracker confirmed, after which no
 * further check runs. retain captures the state as a Session that a new instance can restore.
 */
package cn.midelia.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeUpdates {
    interface Transport {
        interface Reply { void complete(JSONObject release, String error); }
        /**
         * read returns a token for cancel, and its reply may arrive before read itself returns.
         */
        String read(String url, Reply reply);
        void cancel(String token);
        void close();
    }
    interface Cache {
        interface Loaded { void complete(JSONObject release); }
        void load(String channel, Loaded loaded);
        void save(String channel, JSONObject release);
        void close();
    }
    interface Listener { void changed(); }
    /**
     * Carries release, confirmation and error from retain into a new instance's constructor.
     */
    static final class Session {
        final JSONObject release; final boolean confirmed; final String error;
        Session(JSONObject release, boolean confirmed, String error) {
            this.release = release; this.confirmed = confirmed; this.error = error;
        }
    }

    private static final long CHECK_TIMEOUT_MS = 5_000;

    final String channel;
    final String versionName;
    final long versionCode;
    final int sdk;

    private final Transport network; private final Cache cache;
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable timeout = NativeUpdates.this::timedOut;
    /**
     * confirmed means a network result was accepted, and check never runs again after that.
     */
    private JSONObject release; private boolean confirmed; private boolean busy;
    private boolean started; private boolean closed; private String error = "";
    /**
     * serial changes on each check, timeout and close; attempt changes on each read, including the
     * mirror read.
     */
    private long serial; private long attempt; private String token;

    NativeUpdates(String channel, String versionName, long versionCode, int sdk,
        Transport network, Cache cache, Session restored) {
        // Only the stable and test channels and a positive version code are accepted.
        if (!Arrays.asList("stable", "test").contains(channel) || versionCode < 1) throw new IllegalArgumentException("installed release");
        this.channel = channel; this.versionName = versionName; this.versionCode = versionCode; this.sdk = sdk;
        this.network = network; this.cache = cache;
        if (restored != null) { release = restored.release; confirmed = restored.confirmed; error = restored.error; }
    }

    Session retain() {
        // A check still in progress is reported as an error message, so a restored instance offers
        // retry instead of waiting on a check it never started.
        return new Session(release(), confirmed, busy ? "检查已中断，可重新检查" : error);
    }
    void observe(Listener listener) { listeners.add(listener); }
    void unobserve(Listener listener) { listeners.remove(listener); }

    void start() {
        if (started || closed) return; started = true;
        // A restored confirmed result is published at once and the cache is skipped.
        if (confirmed) { publish(); return; }
        cache.load(channel, cached -> {
            // A cached release applies only when no network result was confirmed in the meantime;
            // invalid cached data is ignored and leaves release as it was.
            if (closed || confirmed || cached == null) return;
            try { release = validate(cached, channel); publish(); }
            catch (Exception ignored) {}
        });
    }

    /**
     * open checks only when there is no error and retry only when there is one, so after a failure
     * opening keeps showing the error until retry.
     */
    void open() { if (error.isEmpty()) check(); }

    void retry() { if (!error.isEmpty()) check(); }

    private void check() {
        // check does nothing until start has run, and nothing during a check or after
        // confirmation.
        if (closed || !started || busy || confirmed) return;
        // Clearing the error and publishing here makes listeners see checking before the read
        // begins.
        busy = true; error = ""; long next = ++serial; ui.postDelayed(timeout, CHECK_TIMEOUT_MS);
        publish(); read(next, false);
    }

    private void timedOut() {
        // Bumping serial means a reply that arrives late for this check is dropped in read's
        // callback.
        if (!busy || closed) return; serial++; if (token != null) network.cancel(token); token = null;
        fail("检查更新超时，请稍后重试");
    }

    private void fail(String message) {
        ui.removeCallbacks(timeout); busy = false; error = message; publish();
    }

    private void read(long requester, boolean fallback) {
        long requestAttempt = ++attempt;
        String url = fallback ? "https://updates.example/downloads/app-release.json" :
            "https://store.example/api/app-release?channel=" + channel;
        String request = network.read(url, (value, statusError) -> {
            // A reply is used only if it belongs to the current check and to the latest read
            // within it.
            if (closed || !busy || serial != requester || attempt != requestAttempt) return;
            token = null;
            JSONObject parsedRelease = null; boolean parsed = false;
            if (statusError == null && value != null) try {
                // The mirror serves the bare release object.
                JSONObject parsedResponse = fallback ?
                    new JSONObject().put("release", value) : value;
                parsedRelease = validate(parsedResponse, channel);
                parsed = true;
            } catch (Exception ignored) {}
            // Stable retries the mirror when the primary fails or has no release.
            if (!fallback && channel.equals("stable") && (!parsed || parsedRelease == null)) {
                read(requester, true); return;
            }
            // A parsed null release confirms that there is no release; only parse or validation
            // failures end in an error.
            if (!parsed) { fail("暂时无法连接更新服务，请稍后重试"); return; }
            ui.removeCallbacks(timeout); busy = false; confirmed = true;
            release = parsedRelease; error = "";
            // The cached object keeps the release key, holding JSON null when there is none, so
            // validate can read it back later.
            try { cache.save(channel, new JSONObject().put("release", parsedRelease == null ?
                JSONObject.NULL : parsedRelease)); } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            publish();
        });
        // A synchronous transport may already have completed; keep the token only for a live request.
        if (busy && serial == requester && attempt == requestAttempt) token = request;
    }

    static JSONObject validate(JSONObject value, String channel) throws JSONException {
        // A missing field makes get or getString throw JSONException; a null release is accepted
        // and returns null.
        if (!value.has("release")) throw new IllegalArgumentException("missing release");
        if (value.isNull("release")) return null;
        JSONObject candidate = value.getJSONObject("release");
        long code = integer(candidate.get("versionCode")); long minSdk = integer(candidate.get("minSdk"));
        long size = integer(candidate.get("sizeBytes"));
        // Beyond the package and channel checks, versionCode and sizeBytes must be at least 1,
        // minSdk must lie between 30 and Integer.MAX_VALUE, and the URL must pass AppUpdatePolicy.
        if (!Boolean.TRUE.equals(candidate.get("enabled")) ||
            !"cn.midelia.app".equals(candidate.getString("packageName")) ||
            !channel.equals(candidate.getString("channel")) || code < 1 ||
            minSdk < 30 || minSdk > Integer.MAX_VALUE || size < 1 ||
            !AppUpdatePolicy.allowed(candidate.getString("downloadUrl"))) {
            throw new IllegalArgumentException("invalid release");
        }
        Object versionName = candidate.get("versionName"); Object notes = candidate.get("notes");
        // versionName may be at most 40 characters and notes at most 2,000; both must be strings.
        if (!(versionName instanceof String version) || version.length() > 40 ||
            !(notes instanceof String text) || text.length() > 2_000) {
            throw new IllegalArgumentException("release text");
        }
        // Builds a new object holding only the checked fields, so extra input fields never reach
        // callers or the cache.
        return new JSONObject().put("enabled", true).put("packageName", "cn.midelia.app")
            .put("channel", channel).put("versionCode", code).put("versionName", versionName)
            .put("notes", notes).put("downloadUrl", candidate.getString("downloadUrl"))
            .put("minSdk", minSdk).put("sizeBytes", size);
    }

    private static long integer(Object value) {
        // Only JSON numbers holding a non-negative integer within the safe double range are accepted.
        if (!(value instanceof Number number)) throw new IllegalArgumentException("integer");
        // Example: 3.0 gives 3, while 3.5, -1 and 9,007,199,254,740,992 are rejected.
        double precise = number.doubleValue();
        if (!Double.isFinite(precise) || precise < 0 || precise > 9_007_199_254_740_991D ||
            precise != Math.floor(precise)) throw new IllegalArgumentException("integer");
        return number.longValue();
    }

    boolean available() {
        // A release is available when its version code is higher than the installed one and its
        // minSdk is no higher than this device's sdk.
        return release != null && release.optLong("versionCode") > versionCode &&
            release.optInt("minSdk") <= sdk;
    }
    boolean busy() { return busy; }
    String error() { return error; }
    /**
     * Order sets priority: a running check hides any error or release, and an error hides the
     * release.
     */
    String state() {
        if (busy) return "checking";
        if (!error.isEmpty()) return "error";
        if (release == null) return "none";
        if (release.optLong("versionCode") <= versionCode) return "latest";
        return available() ? "available" : "unsupported";
    }

    JSONObject release() {
        // The release is rebuilt from its text, so callers get an independent copy.
        try { return release == null ? null : new JSONObject(release.toString()); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    private void publish() {
        // Iterating a copy lets a listener unregister itself inside changed; close during the loop
        // stops the remaining calls.
        for (Listener listener : new ArrayList<>(listeners)) if (!closed) listener.changed();
    }

    void close() {
        // A second call does nothing; the first cancels any live request and closes the listeners,
        // transport and cache.
        if (closed) return; closed = true; serial++; busy = false; ui.removeCallbacks(timeout);
        if (token != null) network.cancel(token); listeners.clear(); network.close(); cache.close();
    }
}
