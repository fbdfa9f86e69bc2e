/*
 * Sends account requests for NativeSession to the auth endpoint through AppNetworkBridge and
 * reports each outcome at most once, mostly through main-thread posts. request checks the action
 * against a fixed list plus paged invitation-record queries and reads the WebView cookie for the
 * URL. It uses GET for status reads and POST otherwise, parses the response body on a single
 * background thread and hands it to the Reply with its HTTP status. Every step checks closed and
 * scope.current() again, so a closed transport or an outdated scope gets no reply. The returned
 * token, or null when nothing was sent, is what cancel passes on.
 */
package cn.midelia.app;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import org.json.JSONObject;

final class NativeSessionRequests implements NativeSession.Transport {
    private final AppNetworkBridge network;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final java.util.concurrent.ExecutorService parser =
            java.util.concurrent.Executors.newSingleThreadExecutor(
                    runnable -> new Thread(runnable, "ExampleSessionJSON"));
    private volatile boolean closed;

    NativeSessionRequests(AppNetworkBridge network) {
        this.network = network;
    }

    @Override
    public String request(String action, JSONObject value, NativeSession.Scope scope, NativeSession.Reply reply) {
        // A null return here means nothing was sent and, unlike the refusals below, no reply will
        // follow.
        if (closed || !scope.current()) return null;
        boolean invitationRecords = recordAction(action);
        if (!invitationRecords && !java.util.Arrays.asList(
                "me", "login", "register", "logout", "name", "profile", "avatar",
                "phone/status", "phone/send", "phone/register", "phone/login",
                "phone/bind", "phone/reset", "phone/reset/verify",
                "phone/reset/complete", "invite/status")
                .contains(action)) {
            // Unsupported actions still get a reply with status 0 and no body, posted rather than
            // delivered inside this call.
            ui.post(() -> {
                if (!closed && scope.current()) reply.complete(0, null, "不支持的账号请求");
            });
            return null;
        }
        final String url = "https://store.example/api/auth/" + action;
        final String cookie;
        // A RuntimeException from CookieManager becomes a failed reply instead of reaching the
        // caller.
        try { cookie = CookieManager.getInstance().getCookie(url); }
        catch (RuntimeException ignored) {
            ui.post(() -> {
                if (!closed && scope.current()) reply.complete(0, null, "账号状态暂时无法读取");
            });
            return null;
        }
        // Status reads and invitation-record pages go out as GET; every other action is a POST
        // whose body is the JSON value, or empty when value is null.
        boolean read = action.equals("me") || action.equals("phone/status")
                || action.equals("invite/status") || invitationRecords;
        return network.requestNative(url, read ? "GET" : "POST",
                value == null ? "" : value.toString(), cookie,
                () -> !closed && scope.current(),
                (result, failure) -> {
                    if (closed || !scope.current()) return;
                    // With no HTTP response there is no status, so 0 is reported, along with a
                    // generic text when no failure message was given.
                    if (failure != null || result == null) {
                        ui.post(() -> {
                            if (!closed && scope.current()) reply.complete(
                                    0, null, failure == null ? "账号连接暂未完成" : failure);
                        });
                        return;
                    }
                    // optInt and optString default to 0 and the empty string, so a result without
                    // these fields reaches the parser as an empty body and is reported as
                    // incomplete.
                    final int status = result.optInt("status");
                    final String body = result.optString("body");
                    try {
                        parser.execute(() -> {
                            if (closed || !scope.current()) return;
                            final JSONObject parsed;
                            final String error;
                            try {
                                parsed = new JSONObject(body);
                                error = null;
                            } catch (Exception ignored) {
                                ui.post(() -> {
                                    if (!closed && scope.current()) {
                                        reply.complete(status, null, "账号核验返回不完整");
                                    }
                                });
                                return;
                            }
                            ui.post(() -> {
                                if (!closed && scope.current()) {
                                    reply.complete(status, parsed, error);
                                }
                            });
                        });
                    } catch (java.util.concurrent.RejectedExecutionException ignored) {
                        if (!closed && scope.current()) {
                            reply.complete(0, null, "账号请求暂未完成");
                        }
                    }
                });
    }

    /**
     * Accepts only invite/records?page=N&pageSize=20 with N from 1 to 1,000,000. For example,
     * page=20 gives true, while page=0, a leading zero or page=2000000 give false. The pattern
     * allows up to seven digits, so the numeric limit is applied after parsing.
     */
    private boolean recordAction(String action) {
        if (action == null || !action.matches(
                "invite/records\\?page=[1-9][0-9]{0,6}&pageSize=20")) {
            return false;
        }
        try {
            int page = Integer.parseInt(action.substring(
                    "invite/records?page=".length(), action.indexOf("&")));
            return page <= 1_000_000;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public void cancel(String token) {
        if (token != null) network.cancel(token);
    }

    @Override
    public void close() {
        closed = true;
        ui.removeCallbacksAndMessages(null);
        // shutdownNow also drops queued parsing, whose replies closed would suppress anyway.
        parser.shutdownNow();
    }
}
