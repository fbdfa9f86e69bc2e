/*
 * Sends account-scoped API calls through the network bridge and delivers each outcome on the main
 * thread. account() sets the owner and its trust state. Any change bumps epoch and cancels every
 * pending request, so late replies for the old account fail Pending.current and are dropped.
 * request() refuses unverified owners, disallowed paths and missing cookies without touching the
 * network. Otherwise it attaches the cookie and parses the response on a single background thread,
 * mapping status codes to messages and rollback markers. finishLater removes the entry from
 * pending before replying, so each request completes at most once.
 */
package cn.midelia.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NativeAccountRequests implements NativeAccountTransport {
    interface Credentials {
        String cookie(String url);
    }

    interface Listener {
        void unauthorized(long account);
    }

    private final AppNetworkBridge network;
    private final Listener listener;
    private final Credentials credentials;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Uses one daemon worker and a queue of 32. When the worker is busy and the queue is full,
     * execute throws RejectedExecutionException, and that request gets a busy reply.
     */
    private final ThreadPoolExecutor parser = new ThreadPoolExecutor(
        1,
        1,
        30,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(32),
        task -> {
            Thread thread = new Thread(task, "ManhuiAccountJSON");
            thread.setDaemon(true);
            return thread;
        }
    );
    /**
     * Holds requests that are neither completed nor cancelled, keyed by id. Entries leave only
     * through finishLater or cancel.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    private long owner;
    private boolean verified;
    /**
     * Read on the parser thread through Pending.current, so it is volatile. account changes and
     * close both bump it, which invalidates every Pending created earlier.
     */
    private volatile long epoch;
    private long serial;
    private volatile boolean closed;

    NativeAccountRequests(AppNetworkBridge network, Listener listener) {
        this(network, listener,
            url -> CookieManager.getInstance().getCookie(url));
    }

    NativeAccountRequests(
        AppNetworkBridge network,
        Listener listener,
        Credentials credentials
    ) {
        this.network = network;
        this.listener = listener;
        this.credentials = credentials;
    }

    /**
     * A negative generation, or generation 0 with trusted set, throws. For example, account(0,
     * false) is a guest, while account(0, true) is rejected. Repeating the current state is a
     * no-op, so pending requests survive it.
     */
    void account(long generation, boolean trusted) {
        if (closed) return;
        if (generation < 0 || generation == 0 && trusted) {
            throw new IllegalArgumentException("account");
        }
        if (owner == generation && verified == trusted) return;
        // epoch is bumped before cancelling, so callbacks already in flight fail current() even if
        // they slip past cancel. The values are copied because cancel removes entries from the
        // map.
        epoch++;
        for (Pending request : new ArrayList<>(pending.values())) {
            cancel(request.id);
        }
        owner = generation;
        verified = trusted;
    }

    @Override public String request(
        String path,
        String method,
        JSONObject payload,
        Reply reply
    ) {
        if (closed) return null;
        // The Pending captures the current epoch and owner. It is registered before any check, so
        // even an immediate refusal goes through finishLater and arrives asynchronously.
        Pending request = new Pending(reply);
        pending.put(request.id, request);
        if (owner == 0 || !verified) {
            finishLater(request, null, "请先联网核验账号，已有内容已保留", false);
            return request.id;
        }
        String url = "https://store.example" + path;
        // Paths outside /api/, or under /api/auth/, are refused locally, as is any route that
        // AppConnectionRoute rejects.
        if (path == null
            || !path.startsWith("/api/")
            || path.startsWith("/api/auth/")
            || !AppConnectionRoute.allowed(url, method)) {
            finishLater(request, null, "不支持的请求", false);
            return request.id;
        }
        String cookie;
        // A failing cookie lookup is treated as a temporary error rather than a logout.
        try {
            cookie = credentials.cookie(url);
        } catch (RuntimeException ignored) {
            finishLater(
                request,
                null,
                "账号状态暂时无法读取，请稍后重试",
                false
            );
            return request.id;
        }
        if (cookie == null || cookie.isEmpty()) {
            // A missing cookie is the only early refusal flagged as unauthorized, so the listener
            // hears about it.
            finishLater(request, null, "登录状态未就绪，请重新核验账号", true);
            return request.id;
        }
        // The token is kept so that cancel can abort the network call. The request itself is
        // passed as the scope.
        request.networkToken = network.requestNative(
            url,
            method,
            payload == null ? "" : payload.toString(),
            cookie,
            request,
            (result, error) -> {
                if (!request.current()) return;
                if (error != null || result == null) {
                    finishLater(
                        request,
                        null,
                        error == null
                            ? "连接暂未完成，请稍后重试"
                            : error,
                        false
                    );
                    return;
                }
                int status = result.optInt("status");
                String text = result.optString("body");
                // Marks order creation and points-cart redemption, which get checkout-specific
                // messages and rollback markers for 4xx replies.
                boolean authMutation = "POST".equals(method)
                    && (
                        path.equals("/api/orders")
                            || path.equals("/api/orders/points/redeem-cart")
                    );
                try {
                    // Parsing runs off the main thread, and current() is checked again there
                    // because the account may change while the job waits in the queue.
                    parser.execute(() -> {
                        if (!request.current()) return;
                        JSONObject json;
                        String message = null;
                        try {
                            json = new JSONObject(text);
                        } catch (Exception ignored) {
                            json = null;
                            message = "服务返回内容不完整，已有内容已保留";
                        }
                        // The first matching branch wins. For example, POST /api/orders returning
                        // 409 without a payment-origin code skips the origin branch and takes
                        // checkoutHttpMessage(409). A 2xx reply with valid JSON leaves message
                        // null.
                        if (status == 401) {
                            message = "登录已失效，请重新登录";
                        } else if (status == 403) {
                            message = "当前账号无法完成此操作";
                        } else if (status == 429) {
                            message = "请求较频繁，请稍后重试";
                        } else if (
                            status == 409
                                && json != null
                                && Arrays.asList(
                                    "PAYMENT_ORIGIN_CONFLICT",
                                    "PAYMENT_ORIGIN_UNKNOWN"
                                ).contains(json.optString("errorCode"))
                                && Arrays.asList(
                                    "native",
                                    "web",
                                    "legacy"
                                ).contains(json.optString("paymentClient"))
                        ) {
                            message = NativeOrderData.paymentOriginMessage(
                                json.optString("paymentClient")
                            );
                        } else if (authMutation && status >= 400 && status < 500) {
                            message = checkoutHttpMessage(status);
                        } else if (status < 200 || status >= 300) {
                            message = "服务暂未完成请求，已有内容已保留";
                        }
                        boolean redeem = path.equals(
                            "/api/orders/points/redeem-cart"
                        );
                        // On redemption, a 409 price-change code or a 402 insufficient-points code
                        // still returns the parsed body, and no rollback marker is built.
                        boolean pointsCartChanged = redeem
                            && json != null
                            && (
                                status == 409
                                    && json.optString("code").equals(
                                        "POINTS_CART_PRICE_CHANGED"
                                    )
                                    || status == 402
                                        && json.optString("code").equals(
                                            "POINTS_INSUFFICIENT"
                                        )
                            );
                        JSONObject checkoutRejection = authMutation
                            && !pointsCartChanged
                            ? checkoutHttpRejection(status)
                            : null;
                        // Welfare replies keep their parsed body even when a message is set.
                        boolean welfarePacket = path.startsWith("/api/welfare/")
                            && json != null;
                        JSONObject downloadExpiry = downloadHttpExpiry(
                            path,
                            method,
                            status
                        );
                        // A download expiry marker takes precedence over a checkout rejection
                        // marker.
                        JSONObject mutationRollback = downloadExpiry != null
                            ? downloadExpiry
                            : checkoutRejection;
                        // The result is the parsed body when there is no message, on a points-cart
                        // change, or on a welfare reply; otherwise it is the marker or null. For
                        // example, POST /api/orders returning 422 yields an error message plus
                        // {_nativeHttpRejected: true, _nativeHttpStatus: 422}. Only a 401 reply is
                        // flagged unauthorized.
                        finishLater(
                            request,
                            message == null
                                || pointsCartChanged
                                || welfarePacket
                                ? json
                                : mutationRollback,
                            message,
                            status == 401
                        );
                    });
                } catch (RejectedExecutionException ignored) {
                    finishLater(
                        request,
                        null,
                        "正在处理其他请求，请稍后重试",
                        false
                    );
                }
            }
        );
        return request.id;
    }

    /**
     * Only a 410 on POST to /api/orders/ followed by 32 lowercase hex characters and /download
     * yields a marker; any other method, path or status yields null.
     */
    static JSONObject downloadHttpExpiry(String path, String method, int status) {
        return status == 410
            && "POST".equals(method)
            && path.matches("/api/orders/[a-f0-9]{32}/download")
            ? checkoutHttpRejection(status)
            : null;
    }

    static JSONObject checkoutHttpRejection(int status) {
        // Only statuses from 400 to 499 produce a marker. If building the JSON fails, null is
        // returned as well.
        if (status < 400 || status >= 500) return null;
        try {
            return new JSONObject()
                .put("_nativeHttpRejected", true)
                .put("_nativeHttpStatus", status);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String checkoutHttpMessage(int status) {
        switch (status) {
            case 400:
            case 405:
            case 413:
            case 415:
            case 422:
                return "提交内容不正确，请检查后重试";
            case 401:
                return "登录已失效，请重新登录";
            case 403:
                return "当前账号无法完成此操作";
            case 404:
                return "作品或订单暂不可用，请刷新后重试";
            case 408:
                return "请求超时，请先查看我的订单";
            case 409:
                return "订单状态已变化，请查看我的订单后重试";
            case 410:
                return "订单入口已失效，请查看我的订单";
            case 429:
                return "请求较频繁，请稍后重试";
            // Any 4xx status not listed, such as 402, falls back to the generic message.
            default:
                return "请求未被接受，请检查后重试";
        }
    }

    private void finishLater(
        Pending request,
        JSONObject result,
        String error,
        boolean unauthorized
    ) {
        ui.post(() -> {
            // A stale request, or one already removed by cancel or an earlier completion, is
            // dropped here, which keeps each reply to a single call.
            if (!request.current() || pending.remove(request.id) != request) return;
            request.reply.complete(result, error);
            // current() is checked again because the reply callback may itself have switched the
            // account. The listener receives the account captured when the request was made.
            if (unauthorized && request.current() && listener != null) {
                listener.unauthorized(request.account);
            }
        });
    }

    @Override public void cancel(String id) {
        // Calling cancel twice, or with an unknown id, does nothing. The token is null when the
        // request ended before reaching the network.
        Pending request = pending.remove(id);
        if (request == null) return;
        request.cancelled = true;
        if (request.networkToken != null) network.cancel(request.networkToken);
    }

    void close() {
        if (closed) return;
        closed = true;
        // closed and the epoch bump make every Pending stale. Pending callers never receive a
        // reply, because queued parser jobs are stopped and posted main-thread completions are
        // removed.
        epoch++;
        for (String id : new ArrayList<>(pending.keySet())) cancel(id);
        parser.shutdownNow();
        ui.removeCallbacksAndMessages(null);
    }

    private final class Pending implements AppNetworkBridge.NativeScope {
        /**
         * Ids count up per instance, as account1, account2, and so on.
         */
        final String id = "account" + ++serial;
        final long generation = epoch;
        final long account = owner;
        final Reply reply;
        volatile boolean cancelled;
        String networkToken;

        Pending(Reply reply) {
            this.reply = reply;
        }

        /**
         * A request counts as current only while the instance is open, the request is not
         * cancelled, and no account change or close has bumped epoch since it was created.
         */
        @Override public boolean current() {
            return !closed && !cancelled && generation == epoch;
        }
    }
}
