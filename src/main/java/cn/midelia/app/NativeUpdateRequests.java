/*
 * Implements the update transport: each read gets an id, a Call entry in calls, and at most one
 * completion delivered on the main thread. URLs that PublicUpdateRecoveryPolicy accepts are
 * fetched directly over HTTPS on one worker thread. Two fixed release addresses go through
 * AppNetworkBridge.readPublic, with the body parsed on that worker, and any other URL fails at
 * once. Every completion passes through finish, which drops it once the call is cancelled, already
 * delivered, or the transport is closed. close cancels all open calls, stops the worker and clears
 * pending main-thread posts.
 */
package cn.midelia.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NativeUpdateRequests implements NativeUpdates.Transport {
    private static final class Call {
        final NativeUpdates.Transport.Reply done;
        /**
         * Set on the first bridge callback so any later callback for the same call is ignored.
         */
        boolean received;
        /**
         * Volatile because the worker thread reads it while cancel writes it.
         */
        volatile boolean cancelled;
        /**
         * Bridge request handle; it stays null for direct fetches, so cancel only calls
         * network.cancel when it is set.
         */
        String token;

        Call(NativeUpdates.Transport.Reply done) {
            this.done = done;
        }
    }

    private final AppNetworkBridge network;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Map<String, Call> calls = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r ->
            new Thread(r, "ManhuiRelease"));
    /**
     * The pre-increment in read makes the first id release-1, then release-2, and so on.
     */
    private long serial;
    private boolean closed;

    NativeUpdateRequests(AppNetworkBridge network) {
        this.network = network;
    }

    @Override
    public String read(String url, NativeUpdates.Transport.Reply done) {
        // After close, no call is registered and the caller gets null instead of an id.
        if (closed) return null;
        String id = "release-" + ++serial;
        Call call = new Call(done);
        // The entry is stored before any work starts, so even the immediate failure for an
        // unsupported URL finds it when finish runs.
        calls.put(id, call);
        if (PublicUpdateRecoveryPolicy.allowed("GET", url)) {
            worker.execute(() -> {
                HttpsURLConnection c = null;
                try {
                    if (call.cancelled) return;
                    // A non-HTTPS URL fails this cast, and the catch below turns that into the
                    // same unavailable message.
                    c = (HttpsURLConnection) new URL(url).openConnection();
                    // Redirects are not followed, so a 301 reply falls outside 200 to 299 and
                    // fails as a status error.
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(4_500);
                    c.setReadTimeout(4_500);
                    c.setUseCaches(false);
                    c.setRequestProperty("Accept", "application/json");
                    // Asking for an uncompressed body makes the byte limit in parse apply to the
                    // JSON text itself.
                    c.setRequestProperty("Accept-Encoding", "identity");
                    int status = c.getResponseCode();
                    if (status < 200 || status >= 300)
                        throw new IOException("release status");
                    try (InputStream input = c.getInputStream()) {
                        finish(id, call, parse(input, call), null);
                    }
                } catch (Exception failed) {
                    finish(id, call, null, "更新服务暂时不可用");
                } finally {
                    if (c != null) c.disconnect();
                }
            });
            return id;
        }
        boolean stable = url.equals("https://store.example/api/app-release" +
                "?channel=stable");
        boolean test = url.equals("https://store.example/api/app-release" +
                "?channel=test");
        if (!stable && !test) {
            finish(id, call, null, "不支持的更新入口");
            return id;
        }
        call.token = network.readPublic(url, (response, error) -> {
            if (closed || call.cancelled || call.received) return;
            call.received = true;
            // A missing response, an error or a non-2xx status in the reply's status field all
            // produce the same unavailable message.
            if (error != null || response == null ||
                    response.optInt("status") < 200 ||
                    response.optInt("status") >= 300) {
                finish(id, call, null, "更新服务暂时不可用");
                return;
            }
            String body = response.optString("body");
            // This is the same 65,536 limit parse applies, but here it is counted in characters of
            // the body string.
            if (body.length() > 65_536) {
                finish(id, call, null, "更新资料过长");
                return;
            }
            try {
                // JSON parsing moves to the worker so the callback returns quickly.
                worker.execute(() -> {
                    try {
                        finish(id, call, new JSONObject(body), null);
                    } catch (Exception malformed) {
                        finish(id, call, null, "更新资料不完整");
                    }
                });
            } catch (RejectedExecutionException stopped) {
                finish(id, call, null, "读取已结束");
            }
        });
        return id;
    }

    private JSONObject parse(InputStream stream, Call call) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4_096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            // Cancellation is checked after each chunk, so a cancelled read stops within one
            // 4,096-byte chunk.
            if (call.cancelled) throw new IOException("cancelled");
            // The check runs before writing: with 65,000 bytes buffered, a 4,096-byte chunk makes
            // 69,096 and fails, while a total of exactly 65,536 passes.
            if (output.size() + read > 65_536) throw new IOException("too large");
            output.write(buffer, 0, read);
        }
        return new JSONObject(output.toString("UTF-8"));
    }

    private void finish(String id, Call call, JSONObject result, String error) {
        ui.post(() -> {
            // Removing the entry ensures only the first finish for an id reaches the reply, and
            // the id-to-call match stops a stale post from affecting another entry.
            if (!closed && !call.cancelled && calls.remove(id) == call) {
                call.done.complete(result, error);
            }
        });
    }

    @Override
    public void cancel(String id) {
        // Removing first makes a second cancel for the same id return early.
        Call call = calls.remove(id);
        if (call == null) return;
        call.cancelled = true;
        if (call.token != null) network.cancel(call.token);
    }

    @Override
    public void close() {
        closed = true;
        // The keys are copied because cancel removes entries from calls during the loop.
        for (String id : new ArrayList<>(calls.keySet())) cancel(id);
        // shutdownNow interrupts the running task and discards queued ones.
        worker.shutdownNow();
        // Clears finish posts that are still queued, so no reply runs after close.
        ui.removeCallbacksAndMessages(null);
    }

}
