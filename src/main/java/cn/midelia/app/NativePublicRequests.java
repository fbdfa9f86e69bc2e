/*
 * Fetches public JSON for three allowed endpoints through AppNetworkBridge and returns each result
 * on the main thread. read registers a Call under a new id, the network reply is checked and its
 * body parsed on a background thread, and finish delivers the result once if the call is still
 * registered. cancel and close unregister calls, so late replies are dropped.
 */
package cn.midelia.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

final class NativePublicRequests implements NativePublicState.Transport {
    private static final List<String> PATHS = Arrays.asList(
            "/api/announcement",
            "/api/personal-notice",
            "/api/payment/config"
    );
    /**
     * Upper limit in characters on a response body; anything longer fails before parsing.
     */
    private static final int MAX_RESPONSE_CHARS = 128 * 1024;

    private final AppNetworkBridge network;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService parser = Executors.newSingleThreadExecutor(runnable -> new Thread(
            runnable,
            "StorePublicJSON"
    ));
    private final Map<String, Call> calls = new HashMap<>();
    private long serial;
    private boolean closed;

    NativePublicRequests(AppNetworkBridge network) {
        this.network = network;
    }

    @Override
    public String read(String path, final NativePublicState.Transport.Reply reply) {
        if (closed) {
            return null;
        }
        // Ids are unique per instance, and the Call is registered before any reply, so cancel
        // works even for a request still in flight.
        final String id = "public-" + ++serial;
        final Call call = new Call(reply);
        calls.put(id, call);
        if (!PATHS.contains(path)) {
            // Unlisted paths still go through finish, so the reply arrives later on the main
            // thread, never within read.
            finish(id, call, null, "不支持的公开信息");
            return id;
        }
        call.token = network.readPublic("https://store.example" + path, (response, error) -> {
            // The received flag keeps a repeated network callback from completing or parsing
            // twice.
            if (closed || call.cancelled || call.received) {
                return;
            }
            call.received = true;
            // Only status codes 200 to 299 without a transport error count as success.
            if (error != null || response == null
                    || response.optInt("status") < 200
                    || response.optInt("status") >= 300) {
                finish(id, call, null, "公开信息暂未更新");
                return;
            }
            final String body = response.optString("body");
            if (body.length() > MAX_RESPONSE_CHARS) {
                finish(id, call, null, "公开信息过长");
                return;
            }
            try {
                // After close, shutdownNow makes execute throw, and that is turned into a normal
                // error reply, which finish then drops because closed is set.
                parser.execute(() -> {
                    JSONObject parsed = null;
                    String parseError = "公开信息不完整";
                    try {
                        parsed = new JSONObject(body);
                        parseError = null;
                    } catch (Exception ignored) {
                    }
                    finish(id, call, parsed, parseError);
                });
            } catch (RejectedExecutionException rejected) {
                finish(id, call, null, "读取已结束");
            }
        });
        return id;
    }

    private void finish(String id, final Call call, final JSONObject result, final String error) {
        ui.post(() -> {
            // Removing the entry here makes each id complete at most once; a cancelled, replaced
            // or already finished call is silently dropped.
            if (closed || call.cancelled || calls.remove(id) != call) {
                return;
            }
            call.done.complete(result, error);
        });
    }

    @Override
    public void cancel(String id) {
        // Unknown or already finished ids are ignored; the network request is cancelled only if a
        // token was returned.
        Call call = calls.remove(id);
        if (call == null) {
            return;
        }
        call.cancelled = true;
        if (call.token != null) {
            network.cancel(call.token);
        }
    }

    @Override
    public void close() {
        closed = true;
        // Iterates over a copy of the keys because cancel removes entries from calls.
        for (String id : new ArrayList<>(calls.keySet())) {
            cancel(id);
        }
        parser.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }

    private static final class Call {
        final NativePublicState.Transport.Reply done;
        String token;
        /**
         * Volatile because it is read in the network callback, which may run off the main thread.
         */
        volatile boolean cancelled;
        boolean received;

        Call(NativePublicState.Transport.Reply done) {
            this.done = done;
        }
    }
}
