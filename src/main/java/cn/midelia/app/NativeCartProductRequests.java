/*
 * Fetches cart product metadata through the catalog transport. read validates the catalog path and
 * ids, sends the request, checks status and size, and parses the JSON on a single background
 * thread. The result is then posted to the main looper. Each call is stored under its token;
 * finish delivers only while that entry still maps to the same call, so a reply arrives at most
 * once and never after cancel or close.
 */
package cn.midelia.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NativeCartProductRequests implements NativeCartProducts.Transport {
    /**
     * Limit on the body length in characters.
     */
    private static final int MAX_RESPONSE = 1024 * 1024;

    /**
     * received ignores repeated network callbacks; cancelled is volatile because the parser thread
     * reads it.
     */
    private static final class Call {
        final NativeCartProducts.Transport.Reply done;
        String networkToken;
        boolean received;
        volatile boolean cancelled;

        Call(NativeCartProducts.Transport.Reply done) {
            this.done = done;
        }
    }

    private final NativeCatalog.Transport network;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker with eight queued tasks; beyond that execute throws and the read reports busy.
     */
    private final ThreadPoolExecutor parser = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), runnable -> new Thread(runnable, "ManhuiCartMetadata"));
    private final Map<String, Call> calls = new HashMap<>();
    private long serial;
    private boolean closed;

    NativeCartProductRequests(NativeCatalog.Transport network) {
        this.network = network;
    }

    @Override
    public String read(String path, Reply callback) {
        if (closed) {
            return null;
        }
        // The call is registered before validation so even a rejected path is answered
        // asynchronously under the returned token.
        String token = "cart-products-" + (++serial);
        Call call = new Call(callback);
        calls.put(token, call);
        try {
            if (path == null || !path.startsWith("/api/catalog?ids=")) {
                throw new IllegalArgumentException();
            }
            // A limit of -1 keeps trailing empty segments, so "a,b," yields an empty id that
            // identifier rejects, while "a,b" yields two ids.
            String[] ids = path.substring("/api/catalog?ids=".length()).split(",", -1);
            if (ids.length < 1 || ids.length > 100) {
                throw new IllegalArgumentException();
            }
            for (String id : ids) {
                NativeCartJournal.identifier(id);
            }
        } catch (Exception invalid) {
            finish(token, call, null, "不支持的商品读取");
            return token;
        }
        call.networkToken = network.read("https://store.example" + path, (json, error) -> {
            if (closed || call.cancelled || call.received) {
                return;
            }
            call.received = true;
            if (error != null || json == null) {
                finish(token, call, null, "商品暂未读取");
                return;
            }
            // Anything outside 2xx or over the size limit is not parsed.
            int status = json.optInt("status");
            String body = json.optString("body");
            if (status < 200 || status >= 300 || body.length() > MAX_RESPONSE) {
                finish(token, call, null, "商品读取未完成");
                return;
            }
            try {
                parser.execute(() -> {
                    if (call.cancelled) {
                        return;
                    }
                    JSONObject object = null;
                    String parseError = null;
                    try {
                        object = new JSONObject(body);
                        // Parsed here only to check the product list; the JSON object itself is
                        // what gets delivered.
                        NativeCartProducts.parse(object.getJSONArray("products"));
                    } catch (Exception invalid) {
                        parseError = "商品返回内容不完整";
                    }
                    finish(token, call, object, parseError);
                });
            } catch (RejectedExecutionException busy) {
                finish(token, call, null, "商品正在读取，请稍后重试");
            }
        });
        return token;
    }

    private void finish(String token, Call call, JSONObject json, String error) {
        ui.post(() -> {
            // Removing the entry here keeps a second finish or a late cancel from delivering
            // again.
            if (closed || call.cancelled || calls.remove(token) != call) {
                return;
            }
            call.done.complete(json, error);
        });
    }

    @Override
    public void cancel(String token) {
        // Removing the entry is enough to suppress a result already posted by finish.
        Call call = calls.remove(token);
        if (call == null) {
            return;
        }
        call.cancelled = true;
        if (call.networkToken != null) {
            network.cancel(call.networkToken);
        }
    }

    @Override
    public void close() {
        closed = true;
        // Iterates a copy because cancel removes entries; then stops the parser and drops any
        // posted results.
        for (String token : new ArrayList<>(calls.keySet())) {
            cancel(token);
        }
        parser.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }
}
