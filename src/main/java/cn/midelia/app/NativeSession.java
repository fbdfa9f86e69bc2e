/*
 * Keeps the client's account session: one current User, at most one in-flight account request, and
 * listeners that receive immutable Snapshots. Public actions validate their input locally; a
 * rejection only sets a message and publishes. Otherwise the action supersedes any pending request
 * and dispatches a new one through the Transport. A reply is ignored unless its Pending is still
 * current; it then either records a failure with a three-second retry window or adopts the
 * returned user and saves it to the Cache. start() restores the cached user and checks with "me",
 * and close() cancels work and releases the transport and cache.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeSession {
  static final class User {
    final long id;
    final String username;
    final String avatarColor;
    final boolean phoneOnly, passwordLoginEnabled, phoneBound;
    final String accountCohort;

    /**
     * Throws instead of defaulting for a bad id, username or avatar, so the reply handler in
     * dispatch treats such a reply as malformed.
     */
    User(JSONObject value) throws Exception {
      Object rawId = value.get("id");
      if (!(rawId instanceof Number)) throw new IllegalArgumentException("identity type");
      // The id must be a JSON Number that is finite, positive, integral and at most 2^53−1: 12 or
      // 12.0 gives 12, while 0, 12.5 or 1e300 throw.
      double number = ((Number)rawId).doubleValue();
      if (!Double.isFinite(number) || number <= 0 || number > 9007199254740991d || number != (long)number)
        throw new IllegalArgumentException("identity");
      id = (long)number;
      Object raw = value.get("username");
      if (!(raw instanceof String) || ((String)raw).isEmpty() || ((String)raw).length() > 24)
        throw new IllegalArgumentException("username");
      username = (String)raw;
      // A missing avatarColor becomes "rose", but a present value outside the five-colour palette
      // throws.
      avatarColor = value.optString("avatarColor", "rose");
      if (!Arrays.asList("rose", "blue", "green", "purple", "gold").contains(avatarColor))
        throw new IllegalArgumentException("avatar");
      phoneOnly = Boolean.TRUE.equals(value.opt("phoneOnly"));
      // Password login is forced on for accounts that are not phone-only; a phone-only account has
      // it only when the field is Boolean true.
      passwordLoginEnabled = !phoneOnly || Boolean.TRUE.equals(value.opt("passwordLoginEnabled"));
      // When phoneBound is absent or not a Boolean it falls back to phoneOnly.
      phoneBound = value.opt("phoneBound") instanceof Boolean ? (Boolean)value.opt("phoneBound") : phoneOnly;
      String cohort = value.optString("accountCohort", "");
      // Any cohort other than "legacy" or "new", including a missing one, is stored as an empty
      // string.
      accountCohort = cohort.equals("legacy") || cohort.equals("new") ? cohort : "";
    }

    /**
     * Writes the fields back in the shape the constructor reads. phoneOnly is omitted when false,
     * which the constructor reads back as false.
     */
    JSONObject json() {
      try {
        JSONObject value = new JSONObject().put("id", id).put("username", username).put("avatarColor", avatarColor);
        if (phoneOnly) value.put("phoneOnly", true);
        return value
          .put("passwordLoginEnabled", passwordLoginEnabled)
          .put("phoneBound", phoneBound)
          .put("accountCohort", accountCohort);
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Compares every field and returns false for null; adopt uses it to keep the existing instance
     * when a reply repeats the same user.
     */
    boolean same(User other) {
      return other != null && id == other.id && phoneOnly == other.phoneOnly
        && passwordLoginEnabled == other.passwordLoginEnabled && phoneBound == other.phoneBound
        && accountCohort.equals(other.accountCohort)
        && username.equals(other.username) && avatarColor.equals(other.avatarColor);
    }
  }

  interface Scope { boolean current(); }
  interface Reply { void complete(int status, JSONObject body, String error); }
  interface Transport {
    /**
     * Returns a token, which the session later passes to cancel; the Scope lets the session mark a
     * reply as no longer wanted.
     */
    String request(String action, JSONObject body, Scope scope, Reply reply);
    void cancel(String token);
    void close();
  }
  interface Clock { long elapsed(); }
  interface Cache {
    interface Loaded { void complete(User user); }
    void load(Loaded loaded);
    void save(User user);
    void close();
  }
  /**
   * identityChanged is true only when the owner id differs after adopt, or when start restores a
   * non-null cached user.
   */
  interface Listener { void changed(Snapshot snapshot, boolean identityChanged); }

  /**
   * Frozen view of the session at publish time; busy is true while a request is pending, and
   * action then names it, otherwise action is "".
   */
  static final class Snapshot {
    final User user;
    final boolean verified, checked, busy, expired;
    final String action, message;
    Snapshot(User user, boolean verified, boolean checked, boolean busy,
             boolean expired, String action, String message) {
      this.user = user; this.verified = verified; this.checked = checked; this.busy = busy;
      this.expired = expired; this.action = action; this.message = message;
    }
    /**
     * Returns 0 when signed out. Real ids are always positive, so 0 stands for no owner.
     */
    long owner() { return user == null ? 0 : user.id; }
  }

  private final Transport transport; private final Cache cache; private final Clock clock;
  private final LinkedHashSet<Listener> listeners = new LinkedHashSet<>();
  private User user; private Pending flight;
  /**
   * supersede bumps epoch, and every Pending or bound scope compares its captured value against
   * it, so any bump invalidates all earlier scopes. retryAfter is a clock.elapsed() value before
   * which checks and edits are refused.
   */
  private volatile boolean closed; private volatile long epoch; private long retryAfter;
  /**
   * The reward is stored with the owner it belongs to. The revision counter increases on each
   * successful bind and each owner reset, so observers can tell that the reward changed.
   */
  private long phoneRewardOwner;
  private long phoneRewardRevision;
  private NativePhoneReward phoneReward = NativePhoneReward.NONE;
  /**
   * checkedAt is -1 until the first adopt, which disables the 30-second check throttle. message
   * holds the latest user-facing text and is cleared by dispatch and adopt.
   */
  private boolean started, localRestored, checked, verified, expired, phoneGrantInvalid; private long checkedAt = -1; private String message = "";

  NativeSession(Transport transport, Cache cache, Clock clock, Listener listener) {
    this.transport = transport; this.cache = cache; this.clock = clock;
    if (listener != null) listeners.add(listener);
  }
  boolean localRestored() { return localRestored; }
  Snapshot snapshot() {
    return new Snapshot(user, verified, checked, flight != null,
      expired, flight == null ? "" : flight.action, message);
  }
  private long owner() { return user == null ? 0 : user.id; }
  /**
   * Pushes the current snapshot to the new listener only, with identityChanged false; listeners
   * added after close are ignored.
   */
  void observe(Listener listener) {
    if (closed) return;
    listeners.add(listener); listener.changed(snapshot(), false);
  }
  void unobserve(Listener listener) { listeners.remove(listener); }
  private void publish(boolean identitySwitched) {
    if (closed) return;
    Snapshot snapshot = snapshot();
    // Iterates over a copy, so a listener may observe or unobserve during its callback.
    for (Listener listener : new ArrayList<>(listeners))
      listener.changed(snapshot, identitySwitched);
  }

  void start() {
    if (started || closed) return;
    // Runs only once. The captured epoch makes the cache result stale if any request was
    // superseded before it arrived.
    started = true; final long generation = epoch;
    cache.load(restored -> {
      if (closed) return;
      localRestored = true;
      // The cache result is dropped when a check already finished or a user is already set, but it
      // still publishes so observers see localRestored.
      if (generation != epoch || checked || user != null) { publish(false); return; }
      user = restored; publish(restored != null);
    });
    // On first start checkedAt is -1 and retryAfter is 0, so this always dispatches "me", possibly
    // before the cache callback runs.
    check(false);
  }
  /**
   * Does nothing while any request is pending. Inside the retry window, a forced check only sets a
   * message.
   */
  void check(boolean force) {
    if (closed || flight != null) return;
    if (clock.elapsed() < retryAfter) {
      if (force) { message = "暂未连接账号服务，请稍后重试"; publish(false); }
      return;
    }
    // Unforced checks are throttled: with checkedAt at 10000, a call at 35000 is skipped (25000 <
    // 30000) and a call at 40001 dispatches.
    if (!force && checkedAt >= 0 && clock.elapsed() - checkedAt < 30000) return;
    dispatch("me", null);
  }
  void login(String username, String password) { authenticate("login", username, password, null); }
  void register(String username, String password, String confirm) {
    // The three-argument form assumes adult confirmation was given.
    register(username, password, confirm, true);
  }
  void register(String username, String password, String confirm, boolean adultConfirmed) {
    if (!adultConfirmed) {
      message = "请先确认已年满18周岁并阅读内容须知";
      publish(false);
      return;
    }
    authenticate("register", username, password, confirm);
  }

  /**
   * Forwards only the three listed phone actions, and only while the caller's scope is current. It
   * does not touch flight, so these run alongside a session request; null means the request was
   * refused.
   */
  String phoneAux(String action, JSONObject body, Scope scope, Reply reply) {
    if (closed) return null;
    if (!action.equals("phone/status") && !action.equals("phone/send")
        && !action.equals("phone/reset/verify"))
      return null;
    if (scope == null || !scope.current()) return null;
    return transport.request(action, body, scope, reply);
  }

  // Invite status is display-only and owns no session, cache or account mutation.
  String inviteStatus(Scope scope, Reply reply) {
    if (closed || scope == null || !scope.current()) return null;
    return transport.request("invite/status", null, scope, reply);
  }

  // Detached only while the bound owner remains current; never mutates account state.
  String inviteRecords(int page, Scope scope, Reply reply) {
    // Pages run from 1 to 1,000,000 and the page size is fixed at 20; a null reply is refused
    // because the wrapper below always calls it.
    if (closed || !verified || owner() <= 0 || page < 1 || page > 1_000_000
        || scope == null || reply == null || !scope.current()) return null;
    long awaitedOwner = owner();
    long awaitedEpoch = epoch;
    // Re-evaluated when the reply arrives, so a reply is forwarded only if the same owner is still
    // verified, no supersede happened since, and the caller's scope is still current.
    Scope boundScope = () -> !closed && verified && owner() == awaitedOwner
      && epoch == awaitedEpoch && scope.current();
    return transport.request("invite/records?page=" + page + "&pageSize=20", null,
      boundScope, (status, body, error) -> {
        if (boundScope.current()) reply.complete(status, body, error);
      });
  }

  void cancelPhoneAux(String token) { if (token != null) transport.cancel(token); }

  boolean phoneGrantInvalid() { return phoneGrantInvalid; }

  NativePhoneReward phoneReward() {
    // Any stored reward belonging to a previous owner, or present while unverified, reads as NONE.
    return verified && owner() > 0 && owner() == phoneRewardOwner
      ? phoneReward : NativePhoneReward.NONE;
  }
  long phoneRewardRevision() { return phoneRewardRevision; }

  // Accepts a reward snapshot only for the current verified owner.
  void updatePhoneReward(long rewardOwner, JSONObject body) {
    if (closed || rewardOwner <= 0 || !verified || owner() != rewardOwner) return;
    NativePhoneReward incoming = NativePhoneReward.parse(body);
    // Skips the publish when the same owner already holds an equal reward; this path never bumps
    // phoneRewardRevision.
    if (phoneRewardOwner == rewardOwner && phoneReward.same(incoming)) return;
    phoneRewardOwner = rewardOwner;
    phoneReward = incoming;
    publish(false);
  }

  void phoneLogin(String challengeId, String code) {
    // phoneReady allows only a "me" check to be in flight, and supersede cancels that check.
    // Clearing retryAfter makes the login independent of an earlier failure window.
    if (!phoneReady(challengeId, code)) return;
    supersede(); verified = false; retryAfter = 0;
    try { dispatch("phone/login", new JSONObject().put("challengeId", challengeId).put("code", code)); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }
  void phoneRegister(String challengeId, String code, String nickname,
      String invitationToken, String displayInviterName) {
    phoneRegister(challengeId, code, nickname, invitationToken, displayInviterName, "");
  }

  // Forwards only the invite code; the invitation token and display name are ignored,
  // and adult confirmation is not given.
  void phoneRegister(String challengeId, String code, String nickname,
      String invitationToken, String displayInviterName, String inviteCode) {
    phoneRegister(challengeId, code, nickname, inviteCode, false);
  }

  void phoneRegister(String challengeId, String code, String nickname,
      String invitationToken, boolean adultConfirmed) {
    // Checks run in a fixed order, each stopping with its own message: phone proof, adult
    // confirmation, nickname, then invite code.
    if (!phoneReady(challengeId, code)) return;
    if (!adultConfirmed) {
      message = "请先确认已年满18周岁并阅读内容须知";
      publish(false);
      return;
    }
    String trimmed = nickname == null ? "" : nickname.trim();
    // A trimmed nickname may be empty (the username field is then omitted) or 1–8 letters, digits,
    // underscores or characters in U+3400–U+9FFF.
    if (!trimmed.isEmpty() && !trimmed.matches("[A-Za-z0-9_\\u3400-\\u9fff]{1,8}")) {
      message = "昵称最多8个字，可用中文、字母、数字或下划线，也可留空";
      publish(false);
      return;
    }
    String inviteInput = invitationToken == null ? "" : invitationToken.trim();
    // Non-empty input that NativeInviteFlow.normalizeCode reduces to empty is rejected; otherwise
    // the normalized form is what gets sent.
    if (!inviteInput.isEmpty() &&
        NativeInviteFlow.normalizeCode(inviteInput).isEmpty()) {
      message = "请使用有效的好友邀请来源，或取消邀请后继续";
      publish(false);
      return;
    }
    supersede();
    verified = false; retryAfter = 0;
    try {
      JSONObject body = new JSONObject()
        .put("challengeId", challengeId).put("code", code)
        .put("adultConfirmed", true);
      if (!trimmed.isEmpty()) body.put("username", trimmed);
      if (!inviteInput.isEmpty()) {
        body.put("inviteCode", NativeInviteFlow.normalizeCode(inviteInput));
      }
      dispatch("phone/register", body);
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }
  void phoneBind(long owner, String challengeId, String code, String password) {
    phoneBind(owner, challengeId, code, password, "");
  }

  void phoneBind(long owner, String challengeId, String code, String password, String invitationToken) {
    phoneBindRequest(owner, challengeId, code, password, invitationToken, false);
  }

  // Binds using the phone proof alone; no password is sent.
  void phoneBindVerified(long owner, String challengeId, String code, String invitationToken) {
    phoneBindRequest(owner, challengeId, code, "", invitationToken, true);
  }

  private void phoneBindRequest(long owner, String challengeId, String code,
      String password, String invitationToken, boolean verifiedPhoneCredential) {
    // Checked before editable, so an already-bound account gets this message even when the owner
    // does not match.
    if (user != null && user.phoneBound) {
      message = "此账号已使用手机号验证，无需重复绑定";
      publish(false);
      return;
    }
    if (!editable(owner) || !phoneReady(challengeId, code)) return;
    // A password of 1–128 characters is required unless the phone proof alone is the credential.
    if (!verifiedPhoneCredential &&
        (password == null || password.isEmpty() || password.length() > 128)) {
      message = "请输入原账号密码";
      publish(false);
      return;
    }
    String inviteInput = invitationToken == null ? "" : invitationToken.trim();
    if (!inviteInput.isEmpty() &&
        NativeInviteFlow.normalizeCode(inviteInput).isEmpty()) {
      message = "请填写正确的好友邀请码，或留空继续";
      publish(false);
      return;
    }
    try {
      JSONObject body = new JSONObject().put("challengeId", challengeId).put("code", code)
        .put("adultConfirmed", true);
      if (!verifiedPhoneCredential) body.put("password", password);
      if (!inviteInput.isEmpty()) {
        body.put("inviteCode", NativeInviteFlow.normalizeCode(inviteInput));
      }
      // Goes through edit, so verification is kept and the reply must name the same owner, because
      // profileAction counts "phone/bind".
      edit("phone/bind", body);
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }
  void phoneReset(long owner, String challengeId, String code, String password, String confirm) {
    // owner must equal the current owner, so 0 only works while signed out; a positive owner also
    // requires verification. For example, passing 0 while signed in as 42 is ignored.
    if (owner() != owner || owner > 0 && !verified || !phoneReady(challengeId, code)) return;
    if (password == null || password.length() < 7 || password.length() > 24) {
      message = "新密码需为7—24位"; publish(false); return;
    }
    if (!password.equals(confirm)) { message = "两次新密码不一致"; publish(false); return; }
    try {
      JSONObject body = new JSONObject().put("challengeId", challengeId).put("code", code)
        .put("newPassword", password).put("confirmPassword", confirm);
      // A signed-in owner resets as a profile edit; a signed-out reset drops verification first.
      if (owner > 0) edit("phone/reset", body);
      else { supersede(); verified = false; dispatch("phone/reset", body); }
    }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }
  void phoneResetComplete(long owner, String resetTicket, String password, String confirm) {
    // Applies the same owner rules as phoneReset, but checks closed and flight itself instead of
    // using phoneReady, since no challenge code is involved.
    if (closed || owner() != owner || owner > 0 && !verified
        || flight != null && !flight.action.equals("me")) {
      return;
    }
    // The ticket must be exactly 64 lowercase hex characters.
    if (resetTicket == null || !resetTicket.matches("[a-f0-9]{64}")) {
      message = "请重新验证手机号";
      publish(false);
      return;
    }
    if (password == null || password.length() < 7 || password.length() > 24) {
      message = "新密码需为7—24位";
      publish(false);
      return;
    }
    if (!password.equals(confirm)) {
      message = "两次新密码不一致";
      publish(false);
      return;
    }
    try {
      JSONObject body = new JSONObject().put("resetTicket", resetTicket)
        .put("newPassword", password).put("confirmPassword", confirm);
      if (owner > 0) edit("phone/reset/complete", body);
      else {
        supersede();
        verified = false;
        dispatch("phone/reset/complete", body);
      }
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }
  /**
   * Returns false silently when closed or busy with anything but "me". Otherwise it requires a
   * 48-character lowercase hex challenge id and a code accepted by NativePhoneFlow.validCode.
   */
  private boolean phoneReady(String challengeId, String code) {
    if (closed || flight != null && !flight.action.equals("me")) return false;
    if (challengeId == null || !challengeId.matches("[a-f0-9]{48}")
        || !NativePhoneFlow.validCode(code)) {
      message = "请先获取验证码并正确填写";
      publish(false);
      return false;
    }
    return true;
  }
  /**
   * The outcome of the cancelled phone request is unknown, so verification is dropped and a forced
   * check runs. retryAfter is 0 and flight is null at that point, so the check dispatches.
   */
  void cancelPhoneAction() {
    if (closed || flight == null || !flight.action.startsWith("phone/")) return;
    supersede(); verified = false; retryAfter = 0;
    message = "账号操作结果尚未确认，已有内容保留";
    publish(false); check(true);
  }
  void cancelPhoneAction(String action) {
    // Cancels only when the in-flight request has exactly this action name.
    if (flight != null && flight.action.equals(action)) cancelPhoneAction();
  }

  void rename(long owner, String username) {
    if (!editable(owner)) return;
    // The name is trimmed and lowercased before comparison and sending, so renaming "Ann" to "ann"
    // counts as unchanged. editable guarantees that user is non-null here.
    String normalized = username == null ? "" : username.trim().toLowerCase(java.util.Locale.ROOT);
    if (normalized.equals(user.username.toLowerCase(java.util.Locale.ROOT))) {
      message = "名字没有变化，无需保存"; publish(false); return;
    }
    if (!normalized.matches("[A-Za-z0-9_\\u3400-\\u9fff]{1,8}")) {
      message = "新名字最多8个字，可用中文、字母、数字或下划线";
      publish(false); return;
    }
    try { edit("name", new JSONObject().put("username", normalized)); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }
  void avatar(long owner, String color) {
    if (!editable(owner)) return;
    // Uses the same five-colour palette that the User constructor accepts.
    if (!Arrays.asList("rose", "blue", "green", "purple", "gold").contains(color)) {
      message = "请选择已有的头像颜色"; publish(false); return;
    }
    if (color.equals(user.avatarColor)) { message = "当前已是这个颜色"; publish(false); return; }
    try { edit("avatar", new JSONObject().put("avatarColor", color)); }
    catch (JSONException error) { throw new IllegalStateException(error); }
  }
  void password(long owner, String currentPassword, String newPassword, String confirmPassword) {
    // Accounts without password login cannot change a password here.
    if (user != null && !user.passwordLoginEnabled) {
      message = "此账号尚未设置密码，请通过已绑定手机号验证后设置";
      publish(false);
      return;
    }
    if (!editable(owner)) return;
    if (currentPassword == null || currentPassword.isEmpty() || currentPassword.length() > 128) {
      message = "请输入当前密码"; publish(false); return;
    }
    if (newPassword == null || newPassword.length() < 7 || newPassword.length() > 24) {
      message = "新密码需为7—24位"; publish(false); return;
    }
    if (!newPassword.equals(confirmPassword)) { message = "两次新密码不一致"; publish(false); return; }
    try {
      // The password change uses the "profile" action and resends the current username with it.
      edit("profile", new JSONObject().put("username", user.username)
        .put("password", currentPassword).put("newPassword", newPassword)
        .put("confirmPassword", confirmPassword));
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }

  /**
   * Closed or busy sessions are refused silently. Every other refusal sets a message: a wrong or
   * non-positive owner, a lost verification, or a still-open retry window.
   */
  private boolean editable(long owner) {
    if (closed || flight != null && !flight.action.equals("me")) return false;
    if (owner <= 0 || owner() != owner || !verified) {
      message = "请先核验当前账号，资料未修改"; publish(false); return false;
    }
    if (clock.elapsed() < retryAfter) {
      message = "刚才的保存未完成，请稍后重试"; publish(false); return false;
    }
    return true;
  }
  /**
   * Reads owner() when called, so in the reply handler a phone reset counts as a profile action
   * only if someone is signed in at reply time.
   */
  private boolean profileAction(String action) {
    return action.equals("name") || action.equals("avatar") || action.equals("profile")
      || action.equals("phone/bind")
      || (action.equals("phone/reset") || action.equals("phone/reset/complete")) && owner() > 0;
  }
  /**
   * Unlike login paths this keeps verified true, so the reply handler must clear it on an
   * uncertain failure.
   */
  private void edit(String action, JSONObject body) {
    supersede(); retryAfter = 0; dispatch(action, body);
  }
  private void authenticate(String action, String username, String password, String confirm) {
    if (closed || flight != null && !flight.action.equals("me")) return;
    // Registration allows 1–8 name characters and 7–24-character passwords with a matching
    // confirmation. Login allows names up to 24 characters and passwords of 7–128.
    if (username == null || !username.matches("[A-Za-z0-9_\\u3400-\\u9fff]{1,"
        + (action.equals("register") ? 8 : 24) + "}")) {
      message = action.equals("register")
        ? "新用户名最多8个字，可用中文、字母、数字或下划线" : "请核对账号名字";
      publish(false); return;
    }
    if (password == null || password.length() < 7 || password.length()
        > (action.equals("register") ? 24 : 128)) {
      message = action.equals("register") ? "新密码需7—24位" : "请输入正确的登录密码";
      publish(false); return;
    }
    if (action.equals("register") && !password.equals(confirm)) {
      message = "两次密码不一致"; publish(false); return;
    }
    supersede(); verified = false; retryAfter = 0;
    try {
      JSONObject value = new JSONObject().put("username", username).put("password", password);
      if (action.equals("register")) {
        value.put("adultConfirmed", true);
      }
      dispatch(action, value);
    } catch (JSONException error) { throw new IllegalStateException(error); }
  }
  void logout() {
    if (closed || flight != null && !flight.action.equals("me")) return;
    // With neither a user nor verification there is nothing to sign out of, so only the message is
    // cleared.
    if (owner() == 0 && !verified) { message = ""; publish(false); return; }
    supersede(); verified = false; retryAfter = 0;
    dispatch("logout", new JSONObject());
  }

  /**
   * Ignored when the 401 concerns another owner or no owner, or while a non-check request is
   * running; otherwise the session drops verification and forces a re-check.
   */
  void unauthorized(long owner) {
    if (closed || owner() != owner || owner == 0 || flight != null && !flight.action.equals("me"))
      return;
    supersede(); verified = false; retryAfter = 0;
    message = "账号需要重新核验，已有内容已保留"; publish(false); check(true);
  }

  private void supersede() {
    // Bumping epoch first makes the old Pending's current() false even before cancelled is set;
    // the transport is told to cancel only when it returned a token.
    epoch++; Pending old = flight; flight = null;
    if (old != null) {
      old.cancelled = true;
      if (old.token != null) transport.cancel(old.token);
    }
  }
  /**
   * Serves as the Scope for one dispatched request. generation captures epoch at construction, so
   * current() fails after close, cancel, finish or any later supersede.
   */
  private final class Pending implements Scope {
    final String action; final long generation = epoch;
    String token; volatile boolean cancelled, finished;
    Pending(String action) { this.action = action; }
    @Override public boolean current() {
      return !closed && !cancelled && !finished && generation == epoch;
    }
  }
  private void dispatch(String action, JSONObject body) {
    // Captured before sending, so the reply is checked against the owner who started the request.
    long awaitedOwner = owner();
    Pending pending = new Pending(action); flight = pending; message = "";
    phoneGrantInvalid = false;
    // Published before the request starts, so listeners see busy and the action name.
    publish(false);
    pending.token = transport.request(action, body, pending, (status, response, error) -> {
      // Stale replies, and replies for a request that is no longer the flight, are dropped without
      // changing state.
      if (!pending.current() || flight != pending) return;
      pending.finished = true; flight = null;
      try {
        // A 401 on "me" signs out and marks the session expired. A 401 on logout counts as already
        // signed out.
        if (action.equals("me") && status == 401 || action.equals("logout") && status == 401) {
          adopt(null, action.equals("me")); return;
        }
        if (error != null || status < 200 || status >= 300) {
          // A profile edit that fails with no status, 401, a 5xx or a transport error leaves its
          // outcome unknown, so verification is dropped.
          if (profileAction(action) && (status == 0 || status == 401 || status >= 500 || error != null))
            verified = false;
          String server = response == null ? "" : response.optString("error");
          // Server error text is shown only when it is 1–240 characters; otherwise the message
          // falls back by action.
          message = !server.isEmpty() && server.length() <= 240 ? server
            : action.equals("logout") ? "退出结果尚未确认，请重新连接核验账号"
            : action.equals("me") ? "暂未连接账号服务，已有内容已保留"
            : "账号操作未完成，请重新连接核验账号";
          if (action.startsWith("phone/")) {
            String phoneCode = response == null ? "" : response.optString("code");
            // The phone grant becomes invalid on status 0 or on any of the listed server codes;
            // other phone failures keep it.
            phoneGrantInvalid = status == 0 || Arrays.asList(
              "PHONE_CHALLENGE_INVALID", "PHONE_CODE_EXPIRED",
              "PHONE_PROVIDER_UNAVAILABLE", "PHONE_ALREADY_BOUND",
              "PHONE_USERNAME_TAKEN", "PHONE_NOT_BOUND",
              "PHONE_REBIND_NOT_SUPPORTED", "PHONE_ACCOUNT_CHANGED",
              "PHONE_ACCOUNT_UNAVAILABLE", "PHONE_RESET_TICKET_INVALID",
              "PHONE_ACTOR_CHANGED").contains(phoneCode);
          }
          // Replaces even a server message once the edit has lost verification above.
          if (profileAction(action) && !verified)
            message = "资料保存结果尚未确认，请重新核验账号";
          // Opens a three-second window: a failure at 12000 blocks checks and edits until 15000.
          retryAfter = clock.elapsed() + 3000; publish(false); return;
        }
        if (action.equals("logout")) {
          // A successful status alone does not confirm logout; the body must carry ok true.
          if (response == null || !response.optBoolean("ok"))
            throw new IllegalArgumentException("unconfirmed logout");
          adopt(null, false); return;
        }
        // The reply must contain a "user" key. A null user is accepted only for "me", where it
        // means signed out.
        if (response == null || !response.has("user")) throw new IllegalArgumentException("incomplete identity");
        User next = response.isNull("user") ? null : new User(response.getJSONObject("user"));
        if (!action.equals("me") && next == null) {
          throw new IllegalArgumentException("missing login identity");
        }
        if (profileAction(action) && (next == null || next.id != awaitedOwner)) {
          throw new IllegalArgumentException("profile owner mismatch");
        }
        // name and avatar replies must echo the sent value; for a rename that is the lowercased,
        // normalized name.
        if (action.equals("name") && !next.username.equals(body.getString("username"))
            || action.equals("avatar") && !next.avatarColor.equals(body.getString("avatarColor"))) {
          throw new IllegalArgumentException("profile value mismatch");
        }
        // Record the bind reward for the owner that started the request.
        if (action.equals("phone/bind")) {
          // The revision is bumped on every successful bind, even when the reward is unchanged.
          phoneRewardRevision++;
          phoneRewardOwner = awaitedOwner;
          phoneReward = NativePhoneReward.parse(response.optJSONObject("reward"));
        }
        adopt(next, false);
      } catch (Exception malformed) {
        // Also catches exceptions from the User constructor and getJSONObject, so an invalid
        // identity is handled the same way as a missing one.
        if (profileAction(action)) verified = false;
        // A malformed phone reply invalidates the phone grant.
        if (action.startsWith("phone/")) phoneGrantInvalid = true;
        message = "账号核验返回不完整，请重新连接"; retryAfter = clock.elapsed() + 3000; publish(false);
      }
    });
  }
  /**
   * Pending phone rewards are cleared whenever the owner changes or the session is signed out.
   */
  private void adopt(User next, boolean nextExpired) {
    long before = owner();
    // Keep the current object when the server returns an identical user.
    if (user != null && user.same(next)) next = user;
    user = next;
    expired = nextExpired;
    if (before != owner() || owner() == 0) {
      phoneRewardRevision++;
      phoneReward = NativePhoneReward.NONE;
      phoneRewardOwner = 0;
    }
    // verified simply follows whether a user is present. checkedAt restarts the 30-second check
    // throttle, and the cache receives the user even when it is null.
    verified = user != null;
    checked = true; checkedAt = clock.elapsed(); retryAfter = 0; message = "";
    cache.save(user);
    // identityChanged is true only for a different id: renaming the same account publishes false.
    publish(before != owner());
  }
  void close() {
    if (closed) return;
    // closed is set first, so callbacks raised during supersede and later publishes are no-ops.
    // Repeated calls return early.
    closed = true; supersede(); listeners.clear(); transport.close(); cache.close();
  }
}
