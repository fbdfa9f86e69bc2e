/*
 * Runs one phone verification for password reset: it sends a challenge ID and code through
 * session.phoneAux and keeps the returned reset ticket until its expiry on the injected clock.
 * State is bound to the session owner captured at construction, so after an owner change or
 * close() alive() fails, late callbacks are dropped and ticket() returns empty. Every verify() and
 * clear() bumps serial, so only the newest request's response is applied. The listener hears about
 * each change only while the flow is alive.
 */
package cn.midelia.app;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePhoneResetFlow {
    interface Listener { void changed(); }

    private final NativeSession session;
    private final NativePhoneFlow.Clock clock;
    private final Listener listener;
    private final long owner;
    private long serial;
    private long expiresAt;
    private String token;
    private String ticket = "";
    private String message = "";
    private boolean verifying;
    private boolean challengeInvalid;
    private boolean closed;

    NativePhoneResetFlow(NativeSession session, NativePhoneFlow.Clock clock, Listener listener) {
        this.session = session;
        this.clock = clock;
        this.listener = listener;
        owner = session.snapshot().owner();
    }

    private boolean alive() { return !closed && session.snapshot().owner() == owner; }
    boolean verifying() { return verifying; }
    /**
     * A ticket counts only while the flow is alive, non-empty and before expiresAt on the clock.
     */
    boolean verified() { return alive() && !ticket.isEmpty() && clock.elapsed() < expiresAt; }
    String ticket() { return verified() ? ticket : ""; }
    String message() { return message; }
    boolean challengeInvalid() { return challengeInvalid; }

    private void publish() { if (alive() && listener != null) listener.changed(); }

    void verify(String challengeId, String value) {
        // A second verify while one request is pending is ignored.
        if (!alive() || verifying) return;
        // The challenge ID must be exactly 48 lowercase hex characters, and the code must pass
        // NativePhoneFlow.validCode.
        if (challengeId == null || !challengeId.matches("[a-f0-9]{48}") || !NativePhoneFlow.validCode(value)) {
            message = "请先获取并填写有效的短信验证码";
            publish();
            return;
        }
        // clear() cancels any pending request and drops the old ticket before the new serial is
        // taken.
        clear();
        verifying = true;
        message = "正在验证手机号…";
        long request = ++serial;
        publish();
        // Responses from an older request or another owner are ignored.
        NativeSession.Scope scope = () -> alive() && serial == request;
        try {
            JSONObject body = new JSONObject()
                    .put("challengeId", challengeId)
                    .put("code", value);
            // The returned token is kept so that clear() can cancel this request.
            token = session.phoneAux("phone/reset/verify", body, scope, (status, data, error) -> {
                if (!scope.current()) return;
                verifying = false;
                token = null;
                if (error == null && status >= 200 && status < 300 && data != null
                        && Boolean.TRUE.equals(data.opt("ok"))) {
                    String returnedTicket = data.optString("resetTicket", "");
                    Object seconds = data.opt("expiresInSeconds");
                    // Success also needs a 64-character lowercase hex ticket and a numeric
                    // expiresInSeconds.
                    if (returnedTicket.matches("[a-f0-9]{64}") && seconds instanceof Number) {
                        double expiresIn = ((Number) seconds).doubleValue();
                        // Accepts only whole seconds from 1 to 300; for example, 120 adds 120000
                        // to clock.elapsed().
                        if (Double.isFinite(expiresIn) && expiresIn >= 1 && expiresIn <= 300 && expiresIn == (int) expiresIn) {
                            ticket = returnedTicket;
                            expiresAt = clock.elapsed() + (long) expiresIn * 1000L;
                            message = "手机号已验证，请设置新密码";
                            publish();
                            return;
                        }
                    }
                }
                // Every failure lands here, including an ok response whose ticket or expiry fails
                // validation.
                String code = data == null ? "" : data.optString("code", "");
                // Status 0 or any listed error code marks the challenge as unusable, so a fresh
                // code must be requested.
                challengeInvalid = status == 0 || Arrays.asList(
                        "PHONE_CHALLENGE_INVALID", "PHONE_CODE_EXPIRED", "PHONE_PROVIDER_UNAVAILABLE",
                        "PHONE_ACTOR_CHANGED", "PHONE_ACCOUNT_CHANGED", "PHONE_RESET_BINDING")
                        .contains(code);
                String fallback = data == null ? "" : data.optString("error", "");
                // Server error text is shown when it is 1 to 240 characters long; otherwise a
                // fixed message is used.
                message = fallback.isEmpty() || fallback.length() > 240
                        ? "验证结果尚未确认，请重新获取验证码后重试"
                        : fallback;
                publish();
            });
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Does not publish; callers that need the listener to hear about the reset must publish
     * themselves.
     */
    void clear() {
        ++serial;
        if (token != null) session.cancelPhoneAux(token);
        token = null;
        ticket = "";
        expiresAt = 0;
        challengeInvalid = false;
        verifying = false;
        message = "";
    }

    /**
     * Clears first, then sets closed, so any later callback or publish sees alive() as false.
     */
    void close() {
        clear();
        closed = true;
    }
}
