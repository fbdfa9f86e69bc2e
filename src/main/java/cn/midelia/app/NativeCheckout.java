/*
 * Runs one checkout or points redemption at a time for a verified account, backed by a journal
 * that must be saved to the cache before any order request leaves the device. account() sets the
 * owner and triggers restore(). restore() reads the cache, falls back to the legacy loader, and
 * saves whatever that loader returns. submit() prepares and saves a journal entry, then send()
 * posts it through the transport and saves the confirmed order or points rejection before finish()
 * reports through the Result. Every asynchronous callback re-checks owner, generation and the
 * active Flight, and silently drops its outcome if any changed. close() is terminal.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCheckout {
  interface Cache { interface Loaded { void complete(NativeCheckoutJournal journal, String error); } interface Saved { void complete(String error); } void load(long owner, Loaded complete); void save(NativeCheckoutJournal journal, Saved complete); void close(); }
  interface Legacy { void load(long owner, Cache.Loaded complete); }
  interface Listener { void changed(); }
  interface Clock { long elapsed(); }
  interface Result { void complete(NativeCheckoutJournal.Entry order, String error); }
  interface Done { void complete(boolean success); }

  private final Cache cache;
  private final Legacy legacy;
  private final NativeAccountTransport transport;
  private final Clock clock;
  private final Set<Listener> listeners = new LinkedHashSet<>();
  private final boolean pointsMode;
  /**
   * Set only after a price-change rejection has been saved; takePriceChange() reads and clears it,
   * so each rejection is reported once.
   */
  private boolean priceChanged;

  boolean takePriceChange() { boolean result = priceChanged; priceChanged = false; return result; }
  private boolean insufficientBalance;
  boolean takeInsufficientBalance() { boolean result = insufficientBalance; insufficientBalance = false; return result; }
  private long owner;
  /**
   * Bumped on account change, on losing verification mid-flight, and on close; callbacks compare
   * their captured value against it to discard stale results.
   */
  private long generation;
  private long serial;
  private boolean verified;
  private boolean closed;
  private boolean loading;
  private NativeCheckoutJournal journal;
  private Flight flight;
  private String error = "";
  /**
   * Clock time before which start() refuses a new request, set 3000 ahead whenever an outcome is
   * unknown or declined.
   */
  private long retryAfter;

  NativeCheckout(Cache cache, Legacy legacy, NativeAccountTransport transport, Clock clock, Listener listener) { this(cache, legacy, transport, clock, listener, false); }

  /**
   * In points mode every request must carry a cost from 1 to 1,000,000 and uses the redemption
   * endpoint; otherwise the cost must be -1.
   */
  NativeCheckout(Cache cache, Legacy legacy, NativeAccountTransport transport, Clock clock, Listener listener, boolean pointsMode) { this.cache = cache; this.legacy = legacy; this.transport = transport; this.clock = clock; this.pointsMode = pointsMode; if (listener != null) listeners.add(listener); }
  /**
   * Ignored after close, because close() already cleared the set and no further notifications are
   * sent.
   */
  void observe(Listener listener) { if (!closed) listeners.add(listener); }
  void unobserve(Listener listener) { listeners.remove(listener); }
  boolean busy() { return loading || flight != null; }
  String error() { return error; }
  boolean ready() { return journal != null && !loading; }

  /**
   * Lists only entries with a confirmed order; returns null unless the caller names the current
   * verified owner and nothing is loading or in flight.
   */
  List<NativeCheckoutJournal.Entry> recovery(long expectedOwner) {
    if (closed || owner != expectedOwner || !verified || !ready() || flight != null) return null;
    List<NativeCheckoutJournal.Entry> result = new ArrayList<>();
    for (NativeCheckoutJournal.Entry entry : journal.entries.values()) if (entry.order != null) result.add(entry);
    return Collections.unmodifiableList(result);
  }

  /**
   * Unlike recovery(), includes request ids of entries not yet confirmed, under the same gating.
   */
  Set<String> receipts(long expectedOwner) {
    if (recovery(expectedOwner) == null) return null;
    Set<String> result = new HashSet<>();
    for (NativeCheckoutJournal.Entry entry : journal.entries.values()) result.add(entry.requestId);
    return Collections.unmodifiableSet(result);
  }

  /**
   * Any exception from key() on a malformed id list yields 0, as does a missing entry or a
   * non-points checkout.
   */
  long pendingPoints(long expectedOwner, List<String> ids) { if (!pointsMode || closed || owner != expectedOwner || !verified || !ready() || flight != null) return 0; try { NativeCheckoutJournal.Entry entry = journal.entries.get(NativeCheckoutJournal.key(ids)); return entry == null ? 0 : entry.expectedPoints; } catch (Exception e) { return 0; } }

  /**
   * Iterates a copy so a listener may unobserve itself during changed().
   */
  private void publish() { if (closed) return; for (Listener listener : new ArrayList<>(listeners)) listener.changed(); }
  private boolean current(long expectedOwner, long expectedGeneration) { return !closed && owner == expectedOwner && generation == expectedGeneration; }
  /**
   * A flight is live only while it is still the installed flight and the account remains verified.
   */
  private boolean current(Flight active) { return current(active.owner, active.generation) && verified && flight == active; }

  void account(long nextOwner, boolean nextVerified) {
    if (closed) return;
    // The cap is 2^53-1, the largest integer a JSON double holds exactly; owner 0 means no account
    // and cannot be verified.
    if (nextOwner < 0 || nextOwner > 9_007_199_254_740_991L || (nextOwner == 0 && nextVerified)) throw new IllegalArgumentException("checkout owner");
    if (owner == nextOwner) {
      if (verified == nextVerified) return;
      verified = nextVerified;
      // Losing verification during a flight bumps generation so pending callbacks drop, cancels
      // the flight, and reloads the journal; without a flight only the flag changes.
      if (!nextVerified && flight != null) {
        generation++; journal = null; loading = owner > 0; cancel(); if (owner > 0) restore();
      }
      publish(); return;
    }
    // A new owner resets all per-account state; cancel() fails any pending flight before listeners
    // see the switch.
    generation++;
    insufficientBalance = false;
    priceChanged = false;
    owner = nextOwner; verified = nextVerified; journal = null; loading = nextOwner > 0; retryAfter = 0; error = "";
    cancel(); publish(); if (nextOwner > 0) restore();
  }

  /**
   * Only retries after a restore finished without producing a journal.
   */
  void retryRestore() {
    if (closed || owner <= 0 || loading || journal != null) return;
    loading = true; error = ""; publish(); restore();
  }

  private void restore() {
    long expectedOwner = owner, expectedGeneration = generation;
    // A cache read failure stops here and never consults the legacy loader, so stored data is not
    // overwritten; the legacy result must belong to this owner and is used only after it is saved.
    cache.load(expectedOwner, (loaded, failure) -> {
      if (!current(expectedOwner, expectedGeneration)) return;
      if (failure != null) { restored(null, "结算记录暂不可读，原记录已保留"); return; }
      if (loaded != null) { restored(loaded, null); return; }
      legacy.load(expectedOwner, (old, oldFailure) -> {
        if (!current(expectedOwner, expectedGeneration)) return;
        if (oldFailure != null || old == null || old.owner != expectedOwner) { restored(null, "原结算记录尚未恢复，请重试"); return; }
        cache.save(old, saveFailure -> { if (current(expectedOwner, expectedGeneration)) restored(saveFailure == null ? old : null, saveFailure == null ? null : "结算记录尚未保存，本次未下单"); });
      });
    });
  }

  private void restored(NativeCheckoutJournal loaded, String failure) {
    loading = false;
    // A journal is only usable if every entry matches the checkout mode (points entries carry a positive cost).
    boolean valid = loaded != null && loaded.owner == owner;
    // For example, in points mode an entry with expectedPoints -1 makes both sides true, so the
    // whole journal is refused.
    if (valid) for (NativeCheckoutJournal.Entry entry : loaded.entries.values()) if (pointsMode == entry.expectedPoints <= 0) { valid = false; break; }
    // The loader's failure text takes precedence over the mismatch text; journal stays null, so
    // ready() is false and submit() reports this error.
    if (valid) { journal = loaded; error = ""; } else error = failure == null ? "结算记录账号或方式不匹配" : failure;
    publish();
  }

  void submit(long expectedOwner, List<String> ids, Result result) { submit(expectedOwner, ids, -1, result); }
  /**
   * Checks run in order: closed, owner and verification, readiness, in-flight, then the cost rule
   * for the mode.
   */
  void submit(long expectedOwner, List<String> ids, long expectedPoints, Result result) {
    if (closed) result.complete(null, "页面已关闭");
    else if (expectedOwner != owner || owner == 0 || !verified) result.complete(null, "请先核验账号再结算");
    else if (!ready()) result.complete(null, error.isEmpty() ? "结算记录正在恢复，请稍候" : error);
    else if (flight != null) result.complete(null, "订单正在处理，请勿重复提交");
    else if ((pointsMode ? expectedPoints < 1 || expectedPoints > 1_000_000L : expectedPoints != -1)) result.complete(null, "结算方式或积分尚未核对，本次未下单");
    else start(ids, result, expectedPoints);
  }

  private void start(List<String> ids, Result result, long expectedPoints) {
    // Any exception from key() is reported to the caller as an invalid selection.
    String key; try { key = NativeCheckoutJournal.key(ids); } catch (Exception e) { result.complete(null, "请选择1至20件不同的作品"); return; }
    NativeCheckoutJournal.Entry existing = journal.entries.get(key);
    // A resubmission of an already confirmed selection returns the stored entry without a new
    // request.
    if (existing != null && existing.order != null) { result.complete(existing, null); return; }
    // An unconfirmed entry with a different cost is not resent, since its earlier request may
    // already have been processed under the same request id.
    if (existing != null && existing.expectedPoints != expectedPoints) { result.complete(null, "前次兑换结果尚待核对，请先查看我的订单；不会另建兑换"); return; }
    if (clock.elapsed() < retryAfter) { result.complete(null, "刚才的结果尚待核对，请稍后重试"); return; }
    // The flight is installed and published before saving, so busy() is true during the save.
    Flight active = new Flight(owner, generation, ++serial, result); flight = active; error = ""; insufficientBalance = false; publish();
    // When prepare() returns the same journal, nothing new needs persisting and the stored request
    // id is reused; otherwise the entry is saved first so the id is durable before any network
    // call.
    NativeCheckoutJournal prepared; try { prepared = journal.prepare(key, expectedPoints); } catch (Exception e) { finish(active, null, "结算记录暂不可用，本次未下单"); return; }
    if (prepared == journal) send(active, key); else cache.save(prepared, failure -> {
      if (!current(active)) return;
      if (failure != null) finish(active, null, "结算记录保存失败，本次未下单");
      else { journal = prepared; send(active, key); }
    });
  }

  private void send(Flight active, String key) {
    if (!current(active)) return;
    NativeCheckoutJournal.Entry entry = journal.entries.get(key);
    // For example, key "a,b" gives productIds ["a","b"]; a plain single-item key gives productId.
    // Points mode always sends the array plus the expected cost.
    JSONObject body; List<String> ids; try { ids = Arrays.asList(key.split(",")); body = new JSONObject().put("requestId", entry.requestId).put("paymentClient", "native"); if (pointsMode) body.put("productIds", new JSONArray(ids)).put("expectedPoints", entry.expectedPoints); else if (ids.size() == 1) body.put("productId", ids.get(0)); else body.put("productIds", new JSONArray(ids)); } catch (Exception e) { finish(active, null, "结算记录暂不可读，本次未下单"); return; }
    try {
      String token = transport.request(pointsMode ? "/api/orders/points/redeem-cart" : "/api/orders", "POST", body, (response, failure) -> {
        // replied makes a second invocation of the callback a no-op.
        if (!current(active) || active.replied) return;
        active.replied = true; active.token = null;
        // A recognised points rejection is recorded through rejected() and saved before the caller
        // is told.
        String rejection = pointsMode ? rejection(response, entry.expectedPoints) : null;
        if (rejection != null) {
          NativeCheckoutJournal rejected = journal.rejected(key, entry.requestId);
          String rejectionText = rejection;
          cache.save(rejected, failure2 -> {
            if (!current(active)) return;
            // Both flags are set only when the rejection was saved.
            if (failure2 == null) { journal = rejected; priceChanged = "POINTS_CART_PRICE_CHANGED".equals(response.optString("code")); insufficientBalance = NativeCheckout.INSUFFICIENT_BALANCE.equals(rejectionText); }
            finish(active, null, failure2 == null ? rejectionText : "兑换未完成，本机确认尚未保存，请稍后重试");
          });
          return;
        }
        String declared = declaredHttpRejection(response, failure);
        // A recognised 4xx reply blocks new requests for 3 seconds.
        if (declared != null) { retryAfter = clock.elapsed() + 3_000; finish(active, null, declared); return; }
        if (failure == null && response != null) {
          // A points order counts as confirmed only if it is paid, by points, from the native
          // client, with zero amount, the exact expected points, and not a test; anything else is
          // treated as an unknown outcome.
          NativeCheckoutJournal next; try { NativeOrderData.Order confirmed = new NativeOrderData.Order(response.getJSONObject("order")); if (pointsMode && (!confirmed.status.equals("paid") || !confirmed.paymentType.equals("points") || !confirmed.paymentClient.equals("native") || confirmed.amount != 0 || confirmed.points != entry.expectedPoints || confirmed.test)) throw new IllegalArgumentException("unverified points debit"); next = journal.completed(key, confirmed); } catch (Exception e) { retryAfter = clock.elapsed() + 3_000; finish(active, null, "订单状态待确认，请先查看我的订单"); return; }
          cache.save(next, failure2 -> {
            if (!current(active)) return;
            // On save failure the entry stays unconfirmed in the journal, so a retry reuses the
            // same request id.
            if (failure2 != null) { retryAfter = clock.elapsed() + 3_000; finish(active, null, "订单确认尚未保存，请查看我的订单，勿重复付款"); return; }
            journal = next; retryAfter = 0; finish(active, next.entries.get(key), null);
          });
          return;
        }
        // Any remaining failure or empty response leaves the outcome unknown.
        retryAfter = clock.elapsed() + 3_000;
        finish(active, null, NativeOrderData.isPaymentOriginMessage(failure) ? failure : "订单状态待确认，请先查看我的订单");
      });
      // The token is kept only if the reply has not already arrived synchronously, so cancel() can
      // abort the request.
      if (current(active) && !active.replied) active.token = token;
    } catch (RuntimeException e) { retryAfter = clock.elapsed() + 3_000; finish(active, null, "订单状态待确认，请先查看我的订单"); }
  }

  static final String INSUFFICIENT_BALANCE = "积分不足，积分未扣除，请充值或减少所选作品";
  private String declaredHttpRejection(JSONObject response, String failure) {
    // Only a response of exactly two keys, the rejection marker and the status, is treated as a
    // declared HTTP rejection.
    if (response == null || failure == null || response.length() != 2 || !Boolean.TRUE.equals(response.opt("_nativeHttpRejected"))) return null;
    // The status must be a finite whole number from 400 to 499: 404.0 passes as 404, while 404.5
    // or 503 return null.
    Object statusValue = response.opt("_nativeHttpStatus"); if (!(statusValue instanceof Number)) return null; double exact = ((Number) statusValue).doubleValue(); if (!Double.isFinite(exact)) return null; int status = (int) exact; if (exact != status || status < 400 || status >= 500) return null;
    if (status == 409 && NativeOrderData.isPaymentOriginMessage(failure)) return failure;
    String message = status == 400 || status == 405 || status == 413 || status == 415 || status == 422 ? "提交内容不正确，请检查后重试"
      : status == 401 ? "登录已失效，请重新登录"
      : status == 403 ? "当前账号无法完成此操作"
      : status == 404 ? "作品或订单暂不可用，请刷新后重试"
      : status == 408 ? "请求超时，请先查看我的订单"
      : status == 409 ? "订单状态已变化，请查看我的订单后重试"
      : status == 410 ? "订单入口已失效，请查看我的订单"
      : status == 429 ? "请求较频繁，请稍后重试"
      : "请求未被接受，请检查后重试";
    // The message is returned only when the failure text equals the canned text for that status;
    // otherwise the caller falls through to generic handling.
    return message.equals(failure) ? message : null;
  }

  /**
   * Looks only at replies without an order. A price change counts only if the reported cost
   * differs from the expected one. Insufficient balance counts only if the cost matches and the
   * balance is below it. Parse errors yield null.
   */
  private String rejection(JSONObject response, long expectedPoints) {
    if (response == null || response.has("order")) return null;
    try {
      String code = response.optString("code"); long cost = NativePointsData.integer(response.get("pointsCost"), 1, 1_000_000); if (code.equals("POINTS_CART_PRICE_CHANGED") && cost != expectedPoints) return "兑换积分已变化，积分未扣除，请重新确认";
      if (code.equals("POINTS_INSUFFICIENT") && cost == expectedPoints && NativePointsData.integer(response.get("balance"), -9_007_199_254_740_991L, 9_007_199_254_740_991L) < cost) return "积分不足，积分未扣除，请充值或减少所选作品";
    } catch (Exception ignored) {}
    return null;
  }

  /**
   * Records orderKey against the entry. A flight blocks other operations until the save completes;
   * the result is true if nothing changed or the save succeeded.
   */
  void consumed(long expectedOwner, String key, String orderKey, Done result) {
    if (closed || owner != expectedOwner || !verified || !ready() || flight != null) { result.complete(false); return; }
    NativeCheckoutJournal next; try { next = journal.finish(key, orderKey); } catch (Exception e) { result.complete(false); return; }
    if (next == journal) { result.complete(true); return; }
    Flight active = flight = new Flight(owner, generation, ++serial, (entry, failure) -> result.complete(failure == null));
    publish(); cache.save(next, failure -> { if (!current(active)) return; if (failure == null) journal = next; finish(active, null, failure == null ? null : "结算确认尚未保存"); });
  }

  /**
   * Stale flights are ignored, and flight is cleared before the callback, so each Result completes
   * at most once.
   */
  private void finish(Flight active, NativeCheckoutJournal.Entry order, String failure) { if (flight != active) return; flight = null; error = failure == null ? "" : failure; publish(); active.result.complete(order, failure); }
  /**
   * Clears flight before completing, so a late finish() for the same flight does nothing.
   */
  private void cancel() { Flight active = flight; flight = null; if (active != null) { if (active.token != null) transport.cancel(active.token); active.result.complete(null, "账号状态已变化，本次记录已保留"); } }
  /**
   * Bumping generation makes every pending cache and transport callback drop its result.
   */
  void close() { if (closed) return; closed = true; generation++; cancel(); listeners.clear(); cache.close(); }

  /**
   * token is the transport handle used by cancel(); replied is set on the first reply.
   */
  private static final class Flight { final long owner, generation, serial; final Result result; String token; boolean replied; Flight(long owner, long generation, long serial, Result result) { this.owner = owner; this.generation = generation; this.serial = serial; this.result = result; } }
}
