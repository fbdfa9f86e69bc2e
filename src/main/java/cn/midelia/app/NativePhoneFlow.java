/*
 * Drives a phone-number verification flow for one account owner of a NativeSession: it fetches the
 * phone policy status, sends verification codes and hands back the resulting challenge id. Every
 * flow of the same session and owner shares one SendGate, which holds the in-flight send claim,
 * the cooldown deadline, the last confirmed status and a sticky stop code. Callbacks from
 * session.phoneAux only act while a Scope still holds; raising the serial counters, changing the
 * purpose, suspending or closing all stale them. Listeners are told through publish(), and the UI
 * state is read back as an immutable Snapshot.
 */
package cn.midelia.app;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class NativePhoneFlow {
    interface Clock { long elapsed(); }
    interface Listener { void changed(); }

    // Send state is shared by every flow of the same session and account owner.
    private static final WeakHashMap<NativeSession, Map<Long, SendGate>> SEND_GATES = new WeakHashMap<>();

    /**
     * Creates the per-session map and the per-owner gate on first use, so two flows built for the
     * same session and owner get the same instance; synchronized because the map is static.
     */
    private static synchronized SendGate gate(NativeSession session, long owner) {
        Map<Long, SendGate> byOwner = SEND_GATES.get(session);
        if (byOwner == null) { byOwner = new HashMap<>(); SEND_GATES.put(session, byOwner); }
        SendGate gate = byOwner.get(owner);
        if (gate == null) { gate = new SendGate(); byOwner.put(owner, gate); }
        return gate;
    }

    /**
     * Mutable state shared by the owner's flows; the fields are read and written without locking.
     */
    private static final class SendGate {
        /**
         * Holds the sendClaim object of whichever flow has a send in flight, or null; any non-null
         * value blocks sending in every sibling flow.
         */
        Object active;
        /**
         * Elapsed-clock deadline that only grows, through Math.max, so one flow can never shorten
         * a cooldown set by another.
         */
        long retryUntil;
        /**
         * Last enabled status response, reused by useRecentStatus for up to 30 seconds; null when
         * disabled or stopped.
         */
        ConfirmedStatus status;
        /**
         * Counts status requests across flows so that only the newest response may write status.
         */
        long statusRequest;
        /**
         * Once set to a non-empty limit code it is never cleared here: sending is refused and
         * snapshots show enabled false with stoppedMessage.
         */
        String stoppedCode = "";
        String stoppedMessage = "";
    }

    /**
     * Immutable view of a flow for listeners; the shorter constructors chain down, filling the
     * missing trailing fields with false or the empty string.
     */
    static final class Snapshot {
        final boolean enabled, checking, sending, requiresPhone, bound, newAccountPhoneOnly, phoneOnly, statusChecked;
        final boolean accountRegistrationEnabled, phoneRegistrationEnabled, firstBindingWithoutPassword;
        final String accountCohort;
        final String masked, message;
        final int retrySeconds;
        Snapshot(boolean enabled, boolean checking, boolean sending, boolean requiresPhone, boolean bound,
                 String masked, String message, int retrySeconds, boolean newAccountPhoneOnly,
                 boolean phoneOnly, boolean statusChecked) {
            this(enabled, checking, sending, requiresPhone, bound, masked, message, retrySeconds,
                    newAccountPhoneOnly, phoneOnly, statusChecked, false, "");
        }
        Snapshot(boolean enabled, boolean checking, boolean sending, boolean requiresPhone, boolean bound,
                 String masked, String message, int retrySeconds, boolean newAccountPhoneOnly,
                 boolean phoneOnly, boolean statusChecked, boolean accountRegistrationEnabled,
                 String accountCohort) {
            this(enabled, checking, sending, requiresPhone, bound, masked, message, retrySeconds,
                    newAccountPhoneOnly, phoneOnly, statusChecked, accountRegistrationEnabled,
                    accountCohort, false);
        }
        Snapshot(boolean enabled, boolean checking, boolean sending, boolean requiresPhone, boolean bound,
                 String masked, String message, int retrySeconds, boolean newAccountPhoneOnly,
                 boolean phoneOnly, boolean statusChecked, boolean accountRegistrationEnabled,
                 String accountCohort, boolean phoneRegistrationEnabled) {
            this(enabled, checking, sending, requiresPhone, bound, masked, message, retrySeconds,
                    newAccountPhoneOnly, phoneOnly, statusChecked, accountRegistrationEnabled,
                    accountCohort, phoneRegistrationEnabled, false);
        }
        Snapshot(boolean enabled, boolean checking, boolean sending, boolean requiresPhone, boolean bound,
                 String masked, String message, int retrySeconds, boolean newAccountPhoneOnly,
                 boolean phoneOnly, boolean statusChecked, boolean accountRegistrationEnabled,
                 String accountCohort, boolean phoneRegistrationEnabled, boolean firstBindingWithoutPassword) {
            this.enabled = enabled;
            this.checking = checking;
            this.sending = sending;
            this.requiresPhone = requiresPhone;
            this.bound = bound;
            this.masked = masked;
            this.message = message;
            this.retrySeconds = retrySeconds;
            this.newAccountPhoneOnly = newAccountPhoneOnly;
            this.phoneOnly = phoneOnly;
            this.statusChecked = statusChecked;
            this.accountRegistrationEnabled = accountRegistrationEnabled;
            this.accountCohort = accountCohort;
            this.phoneRegistrationEnabled = phoneRegistrationEnabled;
            this.firstBindingWithoutPassword = firstBindingWithoutPassword;
        }
    }

    /**
     * A status snapshot with the clock time it arrived, the reward revision it was fetched under
     * and whether the versioned policy applied.
     */
    private static final class ConfirmedStatus {
        final Snapshot snapshot;
        final long receivedAt;
        final long rewardRevision;
        final boolean modernPolicy;
        ConfirmedStatus(Snapshot snapshot, long receivedAt, long rewardRevision, boolean modernPolicy) {
            this.snapshot = snapshot;
            this.receivedAt = receivedAt;
            this.rewardRevision = rewardRevision;
            this.modernPolicy = modernPolicy;
        }
    }

    private final NativeSession session;
    private final Clock clock;
    private final SendGate gate;
    private final Listener listener;
    /**
     * Account id captured at construction; alive() turns false for good once the session reports
     * another owner.
     */
    private final long owner;

    private boolean enabled, checking, sending, requiresPhone, bound, newAccountPhoneOnly, phoneOnly;
    private boolean accountRegistrationEnabled, phoneRegistrationEnabled, firstBindingWithoutPassword;
    private boolean modernPolicy;
    private String accountCohort = "";
    private boolean statusChecked, closed;
    private String masked = "", message = "", purpose = "login", challenge = "", sentPhone = "", sentInvite = "";
    /**
     * statusAt is -1 until the first check, which lets checkStatus skip its 30-second throttle.
     */
    private long statusSerial, sendSerial, expiresAt, retryUntil, statusAt = -1L;
    private String statusToken, sendToken;
    /**
     * Identity token this flow puts in gate.active, so it releases only a claim it holds itself.
     */
    private final Object sendClaim = new Object();

    NativePhoneFlow(NativeSession session, Clock clock, Listener listener) {
        this.session = session;
        this.clock = clock;
        this.listener = listener;
        owner = session.snapshot().owner();
        gate = gate(session, owner);
    }

    /**
     * Merges local and shared state: enabled is false while the gate is stopped, sending is true
     * while any sibling holds the gate, and the message is replaced by the stop message.
     */
    Snapshot snapshot() {
        NativeSession.User current = session.snapshot().user;
        // Remaining cooldown is rounded up to whole seconds: 1,500 ms left gives (1500 + 999) /
        // 1000 = 2, while a past deadline gives at most 0 after integer division and is clamped to
        // 0.
        return new Snapshot(enabled && gate.stoppedCode.isEmpty(), checking, sending || gate.active != null,
                requiresPhone, bound, masked, gate.stoppedCode.isEmpty() ? message : gate.stoppedMessage,
                (int) Math.max(0L, (Math.max(retryUntil, gate.retryUntil)
                        - clock.elapsed() + 999L) / 1000L),
                newAccountPhoneOnly, phoneOnly || current != null && current.id == owner && current.phoneOnly,
                statusChecked, accountRegistrationEnabled, accountCohort, phoneRegistrationEnabled,
                firstBindingWithoutPassword);
    }

    long owner() { return owner; }

    /**
     * Returns +86 followed by 11 digits, or the empty string for null, over 32 characters or any
     * other character. For example "0086 138 0000 0000" loses spaces and the 0086 prefix and
     * becomes +8613800000000.
     */
    static String normalize(String raw) {
        if (raw == null || raw.length() > 32 || !raw.trim().matches("[+0-9 ()-]+")) return "";
        String digits = raw.trim().replaceAll("[ ()-]", "");
        if (digits.startsWith("+86")) digits = digits.substring(3);
        else if (digits.startsWith("0086")) digits = digits.substring(4);
        else if (digits.startsWith("86") && digits.length() == 13) digits = digits.substring(2);
        return digits.matches("1[3-9][0-9]{9}") ? "+86" + digits : "";
    }

    /**
     * Accepts 4 to 8 ASCII digits only; null gives false.
     */
    static boolean validCode(String raw) { return raw != null && raw.matches("[0-9]{4,8}"); }

    private boolean alive() { return !closed && session.snapshot().owner() == owner; }
    private void publish() { if (alive() && listener != null) listener.changed(); }

    /**
     * Only four purposes are valid; setting the current one is a no-op. Changing it cancels an
     * in-flight send, whose scope compares the purpose, and drops any challenge obtained for the
     * old purpose.
     */
    void purpose(String value) {
        if (!value.equals("register") && !value.equals("login") && !value.equals("bind")
                && !value.equals("reset")) throw new IllegalArgumentException("phone purpose");
        if (purpose.equals(value)) return;
        purpose = value;
        ++sendSerial;
        if (sendToken != null) session.cancelPhoneAux(sendToken);
        // Must run before sending is cleared, so the abandoned claim still triggers the shared
        // 60-second cooldown.
        releasePending();
        sendToken = null;
        sending = false;
        clearChallenge();
        message = "";
        publish();
    }

    /**
     * Adopts the shared cached status only if it is under 30 seconds old, matches the current
     * reward revision and is not older than this flow's own last check; a busy flow keeps its
     * state.
     */
    void useRecentStatus() {
        ConfirmedStatus cached = gate.status;
        if (!alive() || checking || sending || cached == null
                || cached.rewardRevision != session.phoneRewardRevision()) return;
        long age = clock.elapsed() - cached.receivedAt;
        if (age < 0 || age >= 30_000L || statusAt > cached.receivedAt) return;
        Snapshot stored = cached.snapshot;
        statusChecked = true;
        statusAt = cached.receivedAt;
        enabled = stored.enabled;
        requiresPhone = stored.requiresPhone;
        // A cached bound flag counts only if the session is verified now, and the masked number is
        // kept only when bound.
        bound = stored.bound && session.snapshot().verified;
        masked = bound ? stored.masked : "";
        newAccountPhoneOnly = stored.newAccountPhoneOnly;
        phoneOnly = stored.phoneOnly;
        accountRegistrationEnabled = stored.accountRegistrationEnabled;
        accountCohort = stored.accountCohort;
        phoneRegistrationEnabled = stored.phoneRegistrationEnabled;
        firstBindingWithoutPassword = stored.firstBindingWithoutPassword;
        modernPolicy = cached.modernPolicy;
    }

    boolean canRetryStatus() { return gate.stoppedCode.isEmpty(); }

    void checkStatus() { checkStatus(false); }

    /**
     * Without force, a check is skipped within 30 seconds of the previous request. statusAt is
     * stamped when the request is made, not when it is answered.
     */
    void checkStatus(boolean force) {
        if (!alive() || checking || !force && statusAt >= 0
                && clock.elapsed() - statusAt < 30_000L) return;
        statusAt = clock.elapsed();
        checking = true;
        long token = ++statusSerial;
        long rewardRevision = session.phoneRewardRevision();
        long requestSerial = ++gate.statusRequest;
        publish();
        // Raising statusSerial in a later call, suspend or close makes this scope false, so stale
        // responses are ignored.
        NativeSession.Scope scope = () -> alive() && token == statusSerial;
        statusToken = session.phoneAux("phone/status", null, scope, (status, json, error) -> {
            if (!scope.current()) return;
            checking = false;
            statusToken = null;
            // If the reward revision moved while the request was in flight, the answer is
            // discarded and a forced re-check runs, leaving checking set again.
            if (rewardRevision != session.phoneRewardRevision()) {
                checkStatus(true);
                return;
            }
            // All flags are reset first, so an error, non-2xx status or null body leaves the flow
            // disabled.
            statusChecked = true;
            enabled = false;
            requiresPhone = false;
            bound = false;
            masked = "";
            newAccountPhoneOnly = false;
            phoneOnly = false;
            accountRegistrationEnabled = false;
            phoneRegistrationEnabled = false;
            firstBindingWithoutPassword = false;
            modernPolicy = false;
            accountCohort = "";
            if (error == null && status >= 200 && status < 300 && json != null) {
                // accountRegistrationEnabled, accountCohort and firstBindingWithoutPassword count
                // only under policyVersion optional-phone-v3; JSON values must be real booleans,
                // so the string "true" is false.
                boolean versionedPolicy = "optional-phone-v3".equals(json.optString("policyVersion", ""));
                modernPolicy = versionedPolicy;
                accountRegistrationEnabled = versionedPolicy
                        && Boolean.TRUE.equals(json.opt("accountRegistrationEnabled"));
                String cohort = json.optString("accountCohort", "");
                accountCohort = versionedPolicy && (cohort.equals("legacy") || cohort.equals("new"))
                        ? cohort : "";
                enabled = Boolean.TRUE.equals(json.opt("enabled"));
                phoneRegistrationEnabled = enabled
                        && Boolean.TRUE.equals(json.opt("phoneRegistrationOnly"));
                firstBindingWithoutPassword = versionedPolicy && enabled
                        && Boolean.TRUE.equals(json.opt("firstBindingWithoutPassword"));
                requiresPhone = Boolean.TRUE.equals(json.opt("requiresPhoneRegistration"));
                newAccountPhoneOnly = Boolean.TRUE.equals(json.opt("newAccountPhoneOnly"))
                        || Boolean.TRUE.equals(json.opt("phoneRegistrationOnly"));
                phoneOnly = Boolean.TRUE.equals(json.opt("phoneOnly"));
                bound = owner > 0 && session.snapshot().verified
                        && Boolean.TRUE.equals(json.opt("phoneBound"));
                String response = json.optString("maskedPhone", "");
                if (response.matches("1[3-9][0-9]\\*{4}[0-9]{4}")) masked = response;
            }
            // A response for an older request, even from a sibling flow, leaves the shared cache
            // alone.
            if (requestSerial == gate.statusRequest) {
                gate.status = enabled && gate.stoppedCode.isEmpty()
                        ? new ConfirmedStatus(snapshot(), clock.elapsed(), rewardRevision,
                                modernPolicy)
                        : null;
            }
            // Reward data is passed only for a successful enabled response; otherwise null is sent
            // for a logged-in owner.
            if (owner > 0) session.updatePhoneReward(owner, enabled && error == null && status >= 200
                    && status < 300 && json != null ? json.optJSONObject("reward") : null);
            // When disabled, the challenge is dropped and an existing message becomes the fixed
            // disabled message; an empty message stays empty.
            if (!enabled) {
                clearChallenge();
                if (!message.isEmpty()) message = "手机号验证暂未开放，请使用账号密码登录";
            }
            publish();
        });
    }

    void send(String phone) { send(phone, ""); }

    void send(String phone, String referralSource) { send(phone, referralSource, false); }

    /**
     * Checks run in order: busy or stopped gate, adult confirmation for register and bind under
     * the versioned policy, enabled, cooldown, phone format, invite validity, and a verified owner
     * for bind. Each refusal sets a message and publishes.
     */
    void send(String phone, String referralSource, boolean adultConfirmed) {
        if (!alive() || sending || gate.active != null) return;
        if (!gate.stoppedCode.isEmpty()) { message = gate.stoppedMessage; publish(); return; }
        if (modernPolicy && ("register".equals(purpose) || "bind".equals(purpose))
                && !adultConfirmed) {
            message = "请先确认已年满18周岁及本次绑定关系";
            publish();
            return;
        }
        if (!enabled) { message = "手机号验证暂未开放，请使用账号密码登录"; publish(); return; }
        if (snapshot().retrySeconds > 0) {
            message = "请等待当前验证码发送间隔结束";
            publish();
            return;
        }
        final String normalized = normalize(phone);
        if (normalized.isEmpty()) { message = "请输入正确的手机号"; publish(); return; }
        final String invite = referralSource == null ? "" : referralSource.trim();
        // An invite is refused for login and when it does not normalize to a code.
        if (!invite.isEmpty() && ("login".equals(purpose)
                || NativeInviteFlow.normalizeCode(invite).isEmpty())) {
            message = "请使用有效的好友邀请来源，或取消邀请后继续";
            publish();
            return;
        }
        if ("bind".equals(purpose) && (owner <= 0 || !session.snapshot().verified)) { message = "请先核验原账号后绑定"; publish(); return; }
        final String scopePurpose = purpose;
        final long token = ++sendSerial;
        clearChallenge();
        sending = true;
        gate.active = sendClaim;
        message = "正在发送验证码…";
        publish();
        // The callback acts only while the flow is alive, no newer send or suspend has happened
        // and the purpose is unchanged.
        final NativeSession.Scope scope = () -> alive() && token == sendSerial && scopePurpose.equals(purpose);
        try {
            JSONObject body = new JSONObject().put("phone", normalized).put("purpose", scopePurpose);
            if (adultConfirmed && (scopePurpose.equals("bind") || scopePurpose.equals("register"))) {
                body.put("adultConfirmed", true);
            }
            if (!invite.isEmpty()) body.put("inviteCode", NativeInviteFlow.normalizeCode(invite));
            String sourceCode = invite;
            sendToken = session.phoneAux("phone/send", body, scope, (status, json, error) -> {
            if (!scope.current()) return;
            sending = false;
            // Clears the shared claim only if it is still ours.
            if (gate.active == sendClaim) gate.active = null;
            sendToken = null;
            if (error == null && status >= 200 && status < 300 && json != null && Boolean.TRUE.equals(json.opt("ok"))) {
                String returnedChallenge = json.optString("challengeId", "");
                int expires = json.optInt("expiresInSeconds", 0);
                int retry = json.optInt("retryAfterSeconds", 0);
                // Success needs a 48-character lowercase hex challenge, an expiry of 1 to 600
                // seconds and a retry of 1 to 86,400 seconds; anything else is handled as a
                // failure.
                if (returnedChallenge.matches("[a-f0-9]{48}") && expires > 0 && expires <= 600
                        && retry > 0 && retry <= 86_400) {
                    challenge = returnedChallenge;
                    sentPhone = normalized;
                    sentInvite = sourceCode.isEmpty()
                            ? "" : NativeInviteFlow.normalizeCode(sourceCode);
                    expiresAt = clock.elapsed() + expires * 1000L;
                    // The cooldown is at least 60 seconds: a retry of 30 gives 60, a retry of 90
                    // gives 90, while an expiresInSeconds of 300 keeps the challenge usable for
                    // 300 seconds.
                    retryUntil = clock.elapsed() + Math.max(60, retry) * 1000L;
                    gate.retryUntil = Math.max(gate.retryUntil, retryUntil);
                    message = "验证码已发送，请查看手机短信";
                    publish();
                    return;
                }
            }
            // On failure the server's retryAfterSeconds is used if within 1 to 86,400, otherwise a
            // 3-second pause; a server error text of 1 to 240 characters is shown as the message.
            int serverDelay = json == null ? 0
                    : json.optInt("retryAfterSeconds", 0);
            if (serverDelay > 0 && serverDelay <= 86_400) {
                retryUntil = clock.elapsed() + serverDelay * 1000L;
            } else retryUntil = clock.elapsed() + 3_000L;
            gate.retryUntil = Math.max(gate.retryUntil, retryUntil);
            String remote = json == null ? "" : json.optString("error", "");
            message = remote.isEmpty() || remote.length() > 240 ? "发送结果暂未确认，请稍后重试" : remote;
            String code = json == null ? "" : json.optString("code", "");
            // These two codes stop the gate for every flow of this owner until a new gate exists.
            if (code.equals("PHONE_PACKAGE_LIMIT") || code.equals("PHONE_TEST_LIMITED")) {
                gate.stoppedCode = code;
                gate.stoppedMessage = message;
            }
            // PHONE_DISABLED drops the shared cache and disables this flow until the next status
            // check.
            if (json != null && "PHONE_DISABLED".equals(json.optString("code"))) {
                gate.status = null;
                enabled = false;
                message = "手机号验证暂未开放，请使用账号密码登录";
            }
            publish();
            });
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Returns the challenge only while alive, enabled and unexpired, and only for the same
     * normalized phone it was sent to; otherwise the empty string.
     */
    String challenge(String phone) {
        return alive() && enabled && !challenge.isEmpty() && clock.elapsed() < expiresAt
                && sentPhone.equals(normalize(phone)) ? challenge : "";
    }

    /**
     * The invite must match the one sent: a blank source matches only a send without an invite.
     */
    String challenge(String phone, String source) {
        String code = source == null || source.trim().isEmpty()
                ? "" : NativeInviteFlow.normalizeCode(source);
        return sentInvite.equals(code) ? challenge(phone) : "";
    }

    void clearChallenge() { challenge = ""; sentInvite = ""; sentPhone = ""; expiresAt = 0; }

    /**
     * Does nothing unless this flow holds the gate; an abandoned send still imposes at least 60
     * seconds of cooldown on all the owner's flows.
     */
    private void releasePending() {
        if (gate.active != sendClaim) return;
        gate.active = null;
        gate.retryUntil = Math.max(gate.retryUntil, clock.elapsed() + 60_000L);
    }

    /**
     * Cancels both requests but keeps the challenge and message. A first status check still in
     * flight resets statusAt, so the next checkStatus is not throttled.
     */
    void suspend() {
        if (checking && !statusChecked) statusAt = -1L;
        ++statusSerial;
        ++sendSerial;
        if (statusToken != null) session.cancelPhoneAux(statusToken);
        if (sendToken != null) session.cancelPhoneAux(sendToken);
        releasePending();
        statusToken = sendToken = null;
        sending = checking = false;
    }

    /**
     * Final and idempotent: closed makes alive() false, so later callbacks, publish and challenge
     * lookups do nothing.
     */
    void close() {
        if (closed) return;
        closed = true;
        ++statusSerial;
        ++sendSerial;
        if (statusToken != null) session.cancelPhoneAux(statusToken);
        if (sendToken != null) session.cancelPhoneAux(sendToken);
        releasePending();
        statusToken = sendToken = null;
        clearChallenge();
        message = "";
        masked = "";
        sending = checking = false;
    }
}
