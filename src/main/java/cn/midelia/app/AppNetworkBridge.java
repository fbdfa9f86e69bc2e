/*
 * Runs HTTPS requests for a WebView page, through a JavaScript interface, and for native callers,
 * then delivers one result per request on the main thread. Each request becomes a Call stored in a
 * concurrent map by id. start arms a deadline and creates the primary Attempt on the main thread.
 * Safe reads may also start one alternate Attempt on the opposite route, after a delay or after a
 * network failure. The first completion or final failure claims the call under its lock, cancels
 * the other attempt, commits cookies, then replies. close sets a volatile flag that every stage
 * checks.
 */
package cn.midelia.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppNetworkBridge {
  /**
   * MAX_BODY is 262,144, checked against the body's character count at entry and against its UTF-8
   * bytes in execute. MAX_RESPONSE is 8,388,608 bytes, checked against the declared length and
   * again while reading.
   */
  private static final int MAX_BODY = 256 * 1024, MAX_RESPONSE = 8 * 1024 * 1024;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Direct attempts run on ipPool and the others on domainPool, two threads and 16 queue slots
   * each; when a lane is full, execute throws and the attempt fails as "busy".
   */
  private final ThreadPoolExecutor ipPool = lane("mh-api-ip");
  private final ThreadPoolExecutor domainPool = lane("mh-api-domain");
  /**
   * One thread runs every deadline and hedge timer; the constructor enables remove-on-cancel so
   * cancelled timers leave its queue at once.
   */
  private final ScheduledThreadPoolExecutor timer =
      new ScheduledThreadPoolExecutor(1, threads("mh-api-hedge"));
  /**
   * Disconnects go here so Attempt.cancel, which runs on the main, timer or worker threads, only
   * queues the socket close and does not perform it inline.
   */
  private final ThreadPoolExecutor cleanup =
      new ThreadPoolExecutor(
          2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), threads("mh-api-close"));
  private final AppRoutePolicy routes = new AppRoutePolicy();
  /**
   * Live calls by id. Entries are removed with remove(id, call), so a stale call cannot evict
   * another entry, and a reply is posted only when deliver's own removal succeeds.
   */
  private final ConcurrentHashMap<String, Call> calls = new ConcurrentHashMap<>();
  private final NativeClientIdentity identity;
  /**
   * Yields ids "native1", "native2" and so on, which never match the page id pattern of "n"
   * followed only by digits.
   */
  private final java.util.concurrent.atomic.AtomicLong nativeSerial =
      new java.util.concurrent.atomic.AtomicLong();
  private final WebView web;
  /**
   * hedgeMs delays the alternate attempt of a safe read; deadlineMs bounds the whole call from
   * start. The shorter constructors use 900 and 24,000 ms.
   */
  private final long hedgeMs, deadlineMs;
  /**
   * Volatile so worker, timer and main threads see shutdown without taking any call lock.
   */
  private volatile boolean closed;

  /**
   * Every thread from one factory gets the same name, and threads are daemons so idle pool threads
   * do not keep the process alive.
   */
  private static ThreadFactory threads(String prefix) {
    return runnable -> {
      Thread thread = new Thread(runnable, prefix);
      thread.setDaemon(true);
      return thread;
    };
  }

  private static ThreadPoolExecutor lane(String prefix) {
    return new ThreadPoolExecutor(
        2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), threads(prefix));
  }

  /**
   * current() is polled at each stage; once it returns false the call is dropped without any
   * reply.
   */
  interface NativeScope {
    boolean current();
  }

  /**
   * Runs on the main thread with either a response object and a null error, or null and an error
   * message.
   */
  interface NativeReply {
    void complete(JSONObject response, String error);
  }

  AppNetworkBridge(WebView web) {
    this(web, webContext(web), 900, 24_000);
  }

  AppNetworkBridge(WebView web, android.content.Context appContext) {
    this(web, appContext, 900, 24_000);
  }

  AppNetworkBridge(WebView web, long hedgeMs, long deadlineMs) {
    this(web, webContext(web), hedgeMs, deadlineMs);
  }

  /**
   * The identity is read once here; webContext passes null when the WebView is null or getContext
   * throws.
   */
  AppNetworkBridge(
      WebView web, android.content.Context appContext, long hedgeMs, long deadlineMs) {
    this.web = web;
    identity = NativeClientIdentity.read(appContext);
    this.hedgeMs = hedgeMs;
    this.deadlineMs = deadlineMs;
    timer.setRemoveOnCancelPolicy(true);
  }

  private static android.content.Context webContext(WebView web) {
    try {
      return web == null ? null : web.getContext();
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Called only from runnables posted to the main thread, as WebView calls require. It accepts
   * https, one fixed host, no user info, the default port or 443, and exactly two raw paths. Query
   * and fragment are not inspected, so a query added to index.html still matches. A null URL or a
   * parse failure returns false.
   */
  private boolean trustedDocument() {
    try {
      String current = web.getUrl();
      if (current == null) return false;
      java.net.URI parsed = new java.net.URI(current);
      return "https".equals(parsed.getScheme())
          && "store.example".equals(parsed.getHost())
          && parsed.getRawUserInfo() == null
          && (parsed.getPort() == -1 || parsed.getPort() == 443)
          && ("/app/1.0.2/".equals(parsed.getRawPath())
              || "/app/1.0.2/index.html".equals(parsed.getRawPath()));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Page entry point, called off the main thread. The id must be "n" plus 1 to 12 digits, the
   * header text at most 8,192 characters and the body at most MAX_BODY characters. Any invalid
   * input is answered only if the id itself is well formed.
   */
  @JavascriptInterface
  public void request(
      String id, String address, String method, String headerText, String body, String credentials) {
    if (closed
        || id == null
        || !id.matches("n[0-9]{1,12}")
        || !AppConnectionRoute.allowed(address, method)
        || headerText == null
        || headerText.length() > 8192
        || body == null
        || body.length() > MAX_BODY) {
      replyInvalid(id);
      return;
    }
    Call call = new Call(id, address, method, headerText, body, credentials);
    // A repeated id while the first call is live is ignored with no reply; the first call still
    // replies exactly once.
    if (calls.putIfAbsent(id, call) != null) {
      return;
    }
    start(call);
  }

  /**
   * Accepts only a GET whose path is exactly /api/catalog, then applies readPublic's own check. It
   * returns the call id for cancel, or null when rejected, with the rejection still reported
   * asynchronously through reply.
   */
  String readPublicCatalog(String address, NativeReply reply) {
    if (closed
        || !AppConnectionRoute.safeRead(address, "GET")
        || !"/api/catalog".equals(java.net.URI.create(address).getPath())) {
      ui.post(() -> reply.complete(null, "作品读取暂不可用"));
      return null;
    }
    return readPublic(address, reply);
  }

  String readPublic(String address, NativeReply reply) {
    if (closed || !AppConnectionRoute.publicRead(address)) {
      ui.post(
          () -> {
            if (!closed) reply.complete(null, "公开信息读取暂不可用");
          });
      return null;
    }
    // Public reads use empty headers "{}" and credentials "omit", so perform sends no Cookie
    // header and collects no Set-Cookie values.
    String id = "native" + nativeSerial.incrementAndGet();
    Call call = new Call(id, address, "GET", "{}", "", "omit");
    call.nativeReply = reply;
    calls.put(id, call);
    start(call);
    return id;
  }

  /**
   * The scope must be current at entry, and the rejection is reported only if it is still current
   * when the posted runnable runs. The caller's captured cookie replaces a live CookieManager
   * lookup. Empty header text gives the default Accept and Content-Type.
   */
  String requestNative(
      String address,
      String method,
      String body,
      String capturedCookie,
      NativeScope scope,
      NativeReply reply) {
    if (closed
        || scope == null
        || !scope.current()
        || !AppConnectionRoute.allowed(address, method)
        || body == null
        || body.length() > MAX_BODY) {
      ui.post(
          () -> {
            if (!closed && scope != null && scope.current()) reply.complete(null, "不支持的请求");
          });
      return null;
    }
    String id = "native" + nativeSerial.incrementAndGet();
    Call call = new Call(id, address, method, "{}", body, "include");
    call.nativeReply = reply;
    call.nativeScope = scope;
    call.capturedCookie = capturedCookie;
    calls.put(id, call);
    start(call);
    return id;
  }

  /**
   * Page calls and public reads have no scope and so always count as current.
   */
  private boolean current(Call call) {
    return call.nativeScope == null || call.nativeScope.current();
  }

  /**
   * The deadline is armed under the call lock before anything is posted, so a concurrent
   * Call.cancel either sees no deadline or cancels the armed one. Time spent queued on the main
   * thread counts against it.
   */
  private void start(Call call) {
    String id = call.id;
    synchronized (call) {
      if (closed || call.cancelled) {
        calls.remove(id, call);
        return;
      }
      try {
        call.deadline =
            timer.schedule(() -> expire(call), deadlineMs, TimeUnit.MILLISECONDS);
      } catch (RejectedExecutionException ignored) {
        // Close won the shutdown race; the call must not remain in the authoritative map.
        call.cancel();
        calls.remove(id, call);
        return;
      }
    }
    ui.post(
        () -> {
          if (closed || call.cancelled || !current(call)) {
            calls.remove(id, call);
            call.cancel();
            return;
          }
          // Page requests are only served while the trusted document is loaded.
          if (call.nativeReply == null && !trustedDocument()) {
            calls.remove(id, call);
            call.cancel();
            return;
          }
          synchronized (call) {
            // expire may already have claimed the call before this runnable ran.
            if (closed || call.cancelled || call.selected) return;
            // call.choice.direct picks the primary route; the alternate always takes the opposite
            // one.
            call.primary = new Attempt(call, call.choice.direct);
            // Only safe reads get a delayed alternate. Writes run a single attempt, because failed
            // also never launches an alternate for them.
            if (call.safeRead) {
              try {
                call.hedge = timer.schedule(
                    () -> startAlternate(call), hedgeMs, TimeUnit.MILLISECONDS);
              } catch (RejectedExecutionException ignored) {
                call.cancel();
                calls.remove(id, call);
                return;
              }
            }
          }
          // Runs outside the lock; a lane rejection inside enqueue reaches failed, which takes the
          // same reentrant lock.
          enqueue(call.primary);
        });
  }

  /**
   * Removing first makes deliver's later remove fail, so a cancelled call never replies. Unknown
   * or finished ids do nothing.
   */
  @JavascriptInterface
  public void cancel(String id) {
    Call call = calls.remove(id);
    if (call != null) call.cancel();
  }

  void networkChanged() {
    routes.networkChanged();
  }

  /**
   * Setting expired and selected stops both attempts at their next check and makes completed and
   * failed return early. The timeout is then delivered with allowAfterDeadline, the only path past
   * the expired flag. The log reports the primary route, not necessarily the attempt still
   * running.
   */
  private void expire(Call call) {
    synchronized (call) {
      if (closed || call.cancelled || call.finished) return;
      call.expired = true;
      call.selected = true;
      if (call.hedge != null) call.hedge.cancel(false);
    }
    cancelOtherAttempts(call, null);
    // Drop a pending cookie commit before delivering the timeout.
    call.releaseCookieWait();
    diagnostic(call, call.choice.direct, "deadline");
    deliver(
        call,
        null,
        "GET".equals(call.method)
            ? "连接超时，请稍后重试"
            : "连接超时，请稍后重试；若刚提交付款，请先核对订单",
        true);
  }

  /**
   * The task is stored on the attempt before submission so Attempt.cancel can cancel and dequeue
   * it. Together with the two stopped() checks, this covers a cancel that lands before, during or
   * after queuing.
   */
  private void enqueue(Attempt attempt) {
    FutureTask<Void> task =
        new FutureTask<>(
            () -> {
              execute(attempt);
              return null;
            });
    attempt.task = task;
    if (attempt.stopped()) {
      task.cancel(false);
      return;
    }
    try {
      attempt.executor.execute(task);
      // The attempt may have been stopped while the task was being queued.
      if (attempt.stopped()) {
        task.cancel(false);
        // Removing frees the queue slot when the task has not started; a running task sees the
        // stop at its next check().
        attempt.executor.remove(task);
      }
    } catch (RejectedExecutionException ignored) {
      task.cancel(false);
      // Rejection counts as a network failure, so a safe read can still fall back to the other
      // lane.
      failed(attempt, true, "busy");
    }
  }

  /**
   * Reached from the hedge timer or after a safe read's first network failure. The alternate !=
   * null guard means a call never has more than two attempts.
   */
  private void startAlternate(Call call) {
    Attempt alternate;
    synchronized (call) {
      if (closed
          || call.cancelled
          || !current(call)
          || call.selected
          || !call.safeRead
          || call.alternate != null) return;
      alternate = new Attempt(call, !call.choice.direct);
      call.alternate = alternate;
    }
    enqueue(alternate);
  }

  /**
   * Header text that is not a JSON object fails as "response-rejected", which is not a network
   * failure and so ends the call immediately. The IOException thrown by check() for a stopped
   * attempt is absorbed by failed's early return.
   */
  private void execute(Attempt attempt) {
    try {
      attempt.check();
      Call call = attempt.call;
      // Enforce the 256 KiB limit on the encoded request body.
      byte[] requestBytes = call.body.getBytes("UTF-8");
      // UTF-8 can take three bytes per character, so 100,000 CJK characters pass the entry check
      // but give 300,000 bytes and fail here.
      if (requestBytes.length > MAX_BODY) throw new IllegalStateException("request size");
      JSONObject headers = new JSONObject(call.headerText);
      completed(attempt, perform(attempt, headers, requestBytes));
    } catch (IOException exception) {
      failed(attempt, true, failureKind(exception));
    } catch (Exception ignored) {
      failed(attempt, false, "response-rejected");
    } finally {
      // Disconnects unless Attempt.cancel already claimed the connection.
      attempt.closeOnWorker();
    }
  }

  /**
   * Labels are used only for logging; anything else, including check()'s "cancelled", becomes
   * "io".
   */
  private static String failureKind(IOException exception) {
    if (exception instanceof java.net.UnknownHostException) return "dns";
    if (exception instanceof javax.net.ssl.SSLException) return "tls";
    if (exception instanceof java.net.SocketTimeoutException) return "socket-timeout";
    if (exception instanceof java.net.ConnectException) return "connect";
    return "io";
  }

  /**
   * Logs only route, read or write, failure kind and elapsed time since the call was created,
   * never the address or body.
   */
  private void diagnostic(Call call, boolean direct, String kind) {
    android.util.Log.w(
        "ManhuiNetwork",
        "route="
            + (direct ? "ip" : "domain")
            + " operation="
            + (call.safeRead ? "read" : "write")
            + " failure="
            + kind
            + " elapsed_ms="
            + Math.max(0, android.os.SystemClock.elapsedRealtime() - call.startedAt));
  }

  /**
   * Example for a safe read: the primary fails with dns, failures becomes 1 and the alternate
   * starts at once, which turns the pending hedge into a no-op. The alternate then fails, failures
   * becomes 2 and the error is delivered. A non-network failure, or any failure of a write, ends
   * the call at once.
   */
  private void failed(Attempt attempt, boolean networkFailure, String kind) {
    Call call = attempt.call;
    boolean deliverFailure;
    boolean launchAlternate = false;
    synchronized (call) {
      if (closed
          || call.cancelled
          || !current(call)
          || call.selected
          || attempt.cancelled) return;
      call.failures += 1;
      deliverFailure = !networkFailure || !call.safeRead || call.failures >= 2;
      if (deliverFailure) {
        call.selected = true;
        if (call.hedge != null) call.hedge.cancel(false);
      } else {
        launchAlternate = true;
      }
    }
    diagnostic(call, attempt.direct, kind);
    if (deliverFailure) {
      cancelOtherAttempts(call, null);
      deliver(
          call,
          null,
          "GET".equals(call.method)
              ? "暂时无法连接，请检查网络后重试"
              : "连接暂未完成，请稍后重试；若刚提交付款，请先核对订单");
    } else if (launchAlternate) {
      startAlternate(call);
    }
  }

  /**
   * Any 2xx to 5xx status counts as completion, and 4xx or 5xx bodies are delivered as responses.
   * Only a 2xx safe read reports the winning route to the policy, together with the network epoch
   * captured when the call was created.
   */
  private void completed(Attempt winner, Response response) throws Exception {
    Call call = winner.call;
    synchronized (call) {
      if (closed || call.cancelled || !current(call) || call.selected || winner.cancelled) return;
      call.winner = winner;
      call.selected = true;
      if (call.hedge != null) call.hedge.cancel(false);
    }
    // Only the winning attempt keeps running.
    cancelOtherAttempts(call, winner);
    try {
      // Commit the winner's cookies before the response is delivered.
      storeSelectedCookies(call, response.cookies);
      // The deadline can fire during the cookie wait: expire releases the latch, the commit skips
      // flush, and this check stops a second reply.
      if (closed
          || call.cancelled
          || call.expired
          || !current(call)) return;
      if (call.safeRead && response.status >= 200 && response.status < 300) {
        routes.confirmed(
            winner.direct, call.choice.networkEpoch, SystemClock.elapsedRealtime());
      }
      deliver(call, response.json, null);
    } catch (Exception ignored) {
      if (!closed && !call.cancelled && !call.expired) {
        diagnostic(call, winner.direct, "cookie-commit");
        deliver(call, null, "连接已完成，但登录状态未能保存，请重试");
      }
    }
  }

  /**
   * Attempt references are read under the lock, but cancellation runs outside it so dequeuing and
   * disconnect hand-off never hold the call lock.
   */
  private void cancelOtherAttempts(Call call, Attempt winner) {
    Attempt primary;
    Attempt alternate;
    synchronized (call) {
      primary = call.primary;
      alternate = call.alternate;
    }
    if (primary != null && primary != winner) primary.cancel();
    if (alternate != null && alternate != winner) alternate.cancel();
  }

  private Response perform(Attempt attempt, JSONObject headers, byte[] requestBytes) throws Exception {
    Call call = attempt.call;
    HttpsURLConnection connection = AppConnectionRoute.open(call.address, attempt.direct);
    // Stored before check() so a concurrent cancel can disconnect a connection that is still
    // opening.
    attempt.connection = connection;
    attempt.check();
    connection.setRequestMethod(call.method);
    connection.setRequestProperty("Origin", "https://store.example");
    connection.setRequestProperty("Accept", headers.optString("accept", "application/json"));
    identity.apply(connection);
    Uri requestUri = Uri.parse(call.address);
    // The extra header is sent only on a native-scoped GET of this one path.
    if (call.nativeScope != null
        && "GET".equals(call.method)
        && "/api/orders/points/topup/history".equals(requestUri.getPath())) {
      connection.setRequestProperty("X-Manhui-Topup-History", "manual-v1");
    }
    // Any credentials value other than "omit", including null from the page, sends cookies and
    // collects Set-Cookie values.
    boolean includeCookies = !"omit".equals(call.credentials);
    if (includeCookies) {
      // Native calls use the cookie captured with their scope instead of reading the live store.
      String cookieHeader =
          call.nativeScope != null
              ? call.capturedCookie
              : CookieManager.getInstance().getCookie(call.address);
      // A null cookie value sends no Cookie header at all.
      if (cookieHeader != null) {
        connection.setRequestProperty("Cookie", cookieHeader);
      }
    }
    if (!"GET".equals(call.method)) {
      connection.setRequestProperty("Content-Type", headers.optString("content-type", "application/json"));
      connection.setDoOutput(true);
      // The declared length is the UTF-8 byte count of the body, not its character count.
      connection.setFixedLengthStreamingMode(requestBytes.length);
      attempt.check();
      try (OutputStream out = connection.getOutputStream()) {
        attempt.check();
        out.write(requestBytes);
      }
    }
    attempt.check();
    int status = connection.getResponseCode();
    if (status < 200 || status > 599) {
      // Only final 2xx-5xx statuses are accepted.
      throw new IOException("invalid response");
    }
    if (status >= 300 && status < 400) {
      // API responses may not redirect.
      throw new IllegalStateException("API redirect rejected");
    }
    // An unknown length is -1 and passes here, so the read loop enforces the limit instead.
    if (connection.getContentLengthLong() > MAX_RESPONSE) throw new IllegalStateException("response too large");
    attempt.check();
    // The error stream can be null, which gives an empty body for that status.
    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (stream != null) {
      try (InputStream input = stream) {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          attempt.check();
          // Example: with 8,380,000 bytes already read, a 16,384-byte chunk would exceed 8,388,608
          // and throws before anything is written.
          if (bytes.size() + count > MAX_RESPONSE) throw new IllegalStateException("response too large");
          bytes.write(buffer, 0, count);
        }
      }
    }
    attempt.check();
    JSONObject responseHeaders = new JSONObject();
    // Only these four response headers reach the caller.
    for (String name : new String[] {"Content-Type", "Cache-Control", "ETag", "Retry-After"}) {
      String value = connection.getHeaderField(name);
      if (value != null) responseHeaders.put(name, value);
    }
    List<String> cookies = new ArrayList<>();
    if (includeCookies) {
      for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
        // The status line has a null key and is skipped; header names are compared ignoring case.
        if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie") && entry.getValue() != null) {
          cookies.addAll(entry.getValue());
        }
      }
    }
    // The body is decoded as UTF-8 whatever charset Content-Type names.
    JSONObject json = new JSONObject()
        .put("status", status)
        .put("headers", responseHeaders)
        .put("body", bytes.toString("UTF-8"))
        .put("url", call.address);
    return new Response(json, status, cookies);
  }

  /**
   * Runs on the attempt's worker thread, writes on the main thread and blocks for up to five
   * seconds. The latch starts at one count per cookie, for example 3 for three Set-Cookie values,
   * and each cookie counts down exactly once, whether it is written, skipped or fails.
   */
  private void storeSelectedCookies(Call call, List<String> cookies) throws Exception {
    if (cookies.isEmpty()) return;
    CountDownLatch committed = new CountDownLatch(cookies.size());
    AtomicBoolean accepted = new AtomicBoolean(true);
    AtomicBoolean writeEligible = new AtomicBoolean(true);
    call.cookieWait = committed;
    // Checked after publishing cookieWait, because a cancel that ran before the publish could not
    // release this latch.
    if (closed || call.cancelled || call.expired || !current(call)) {
      writeEligible.set(false);
      call.releaseCookieWait();
      return;
    }
    ui.post(
        () -> {
          // The call may have been cancelled or gone stale while queued on the UI thread.
          if (closed
              || call.cancelled
              || call.expired
              || !current(call)
              || !writeEligible.get()
              || (call.nativeScope == null && !trustedDocument())) {
            accepted.set(false);
            while (committed.getCount() > 0) committed.countDown();
            return;
          }
          // Apply each Set-Cookie header separately.
          for (String cookie : cookies) {
            if (closed
                || call.cancelled
                || call.expired
                || !current(call)
                || !writeEligible.get()) {
              accepted.set(false);
              committed.countDown();
              continue;
            }
            try {
              CookieManager.getInstance()
                  .setCookie(call.address, cookie, allowed -> {
                    // A single rejected cookie fails the whole commit.
                    if (!allowed) accepted.set(false);
                    committed.countDown();
                  });
            } catch (RuntimeException ignored) {
              accepted.set(false);
              committed.countDown();
            }
          }
        });
    if (!committed.await(5, TimeUnit.SECONDS)) {
      // Clearing writeEligible makes a runnable that has not yet run, or is still looping, write
      // no further cookies.
      writeEligible.set(false);
      throw new IllegalStateException("cookie storage not complete");
    }
    call.cookieWait = null;
    if (!accepted.get()) throw new IllegalStateException("cookie not accepted");
    // Persist the accepted cookies.
    if (!closed && !call.cancelled && !call.expired) {
      CookieManager.getInstance().flush();
    }
  }

  private void deliver(Call call, JSONObject response, String error) {
    deliver(call, response, error, false);
  }

  /**
   * finished is set once under the lock, and both timers are cancelled with it. JSONObject.quote
   * turns the id and error into JavaScript string literals and the response is JSON text, so the
   * script is one expression. The && makes it do nothing when the page has not defined the
   * handler. At run time the call must still be in the map, and a page reply also needs the
   * document check to pass.
   */
  private void deliver(Call call, JSONObject response, String error, boolean allowAfterDeadline) {
    synchronized (call) {
      if (closed || call.cancelled || call.finished || (call.expired && !allowAfterDeadline)) return;
      call.finished = true;
      if (call.deadline != null) call.deadline.cancel(false);
      if (call.hedge != null) call.hedge.cancel(false);
    }
    String message = JSONObject.quote(call.id);
    String result = response == null ? "null" : response.toString();
    String text = error == null ? "null" : JSONObject.quote(error);
    String script =
        "window.__manhuiNetworkReply&&window.__manhuiNetworkReply("
            + message
            + ","
            + result
            + ","
            + text
            + ")";
    ui.post(
        () -> {
          if (calls.remove(call.id, call) && !closed && !call.cancelled && current(call)) {
            if (call.nativeReply != null) {
              call.nativeReply.complete(response, error);
            } else if (trustedDocument()) {
              web.evaluateJavascript(script, null);
            }
          }
        });
  }

  private void replyInvalid(String id) {
    // Only ids in the page's own format get a reply.
    if (id == null || !id.matches("n[0-9]{1,12}")) return;
    String script =
        "window.__manhuiNetworkReply&&window.__manhuiNetworkReply("
            + JSONObject.quote(id)
            + ",null,"
            + JSONObject.quote("不支持的请求")
            + ")";
    ui.post(
        () -> {
          if (!closed && trustedDocument()) {
            web.evaluateJavascript(script, null);
          }
        });
  }

  void close() {
    // Set first so every stage that is already running stops at its next check of closed.
    closed = true;
    // Call.cancel also releases any blocked cookie wait.
    for (Call call : calls.values()) call.cancel();
    calls.clear();
    // Stop the scheduler first so no deadline or hedge runs after close.
    timer.shutdownNow();
    // shutdownNow drops queued attempts and interrupts running workers.
    ipPool.shutdownNow();
    domainPool.shutdownNow();
    // Already queued disconnects still run on the cleanup threads.
    cleanup.shutdown();
    // Drops every pending main-thread runnable, including replies that were posted but not yet
    // run.
    ui.removeCallbacksAndMessages(null);
  }

  /**
   * Fields without volatile are read and written under the call's own lock. selected means an
   * outcome has been claimed; finished means a reply has been posted.
   */
  private final class Call {
    final String id, address, method, headerText, body, credentials;
    final boolean safeRead;
    final AppRoutePolicy.Choice choice;
    final long startedAt = SystemClock.elapsedRealtime();
    NativeReply nativeReply;
    NativeScope nativeScope;
    String capturedCookie;
    Attempt winner, primary, alternate;
    /**
     * Counts failed attempts; a second network failure on a safe read ends the call.
     */
    int failures;
    volatile boolean cancelled, expired, selected;
    boolean finished;
    ScheduledFuture<?> deadline, hedge;
    volatile CountDownLatch cookieWait;

    Call(
        String id,
        String address,
        String method,
        String headerText,
        String body,
        String credentials) {
      this.id = id;
      this.address = address;
      this.method = method;
      this.headerText = headerText;
      this.body = body;
      this.credentials = credentials;
      safeRead = AppConnectionRoute.safeRead(address, method);
      // The route is chosen once, so both attempts and the later confirmation use the same choice
      // and epoch.
      choice = routes.choose(android.os.SystemClock.elapsedRealtime());
    }

    /**
     * Flags and timers change under the lock; attempts are cancelled outside it, as in
     * cancelOtherAttempts.
     */
    void cancel() {
      Attempt first, second;
      synchronized (this) {
        cancelled = true;
        if (hedge != null) hedge.cancel(false);
        if (deadline != null) deadline.cancel(false);
        first = primary;
        second = alternate;
      }
      if (first != null) first.cancel();
      if (second != null) second.cancel();
      // Bridge shutdown must be able to stop a blocked login-cookie commit.
      releaseCookieWait();
    }

    /**
     * Draining to zero makes any await return at once; calling it again, or with no latch, does
     * nothing.
     */
    void releaseCookieWait() {
      CountDownLatch latch = cookieWait;
      if (latch != null) {
        while (latch.getCount() > 0) latch.countDown();
      }
    }
  }

  /**
   * One try of a call on one route, run on that route's lane.
   */
  private final class Attempt {
    final Call call;
    final boolean direct;
    final ThreadPoolExecutor executor;
    volatile FutureTask<Void> task;
    volatile HttpsURLConnection connection;
    final java.util.concurrent.atomic.AtomicBoolean disconnectClaimed =
        new java.util.concurrent.atomic.AtomicBoolean();
    volatile boolean cancelled;

    Attempt(Call call, boolean direct) {
      this.call = call;
      this.direct = direct;
      executor = direct ? ipPool : domainPool;
    }

    /**
     * Once another attempt wins, this one stops at its next check; the winner itself keeps
     * running.
     */
    boolean stopped() {
      return closed
          || cancelled
          || call.cancelled
          || call.expired
          || !current(call)
          || (call.selected && call.winner != this);
    }

    void check() throws IOException {
      if (stopped()) throw new IOException("cancelled");
    }

    /**
     * The disconnect is handed to the cleanup pool. If that pool rejects it, the claim is reset so
     * closeOnWorker can still disconnect.
     */
    void cancel() {
      cancelled = true;
      FutureTask<Void> queued = task;
      if (queued != null) {
        queued.cancel(false);
        executor.remove(queued);
      }
      HttpsURLConnection current = connection;
      if (current != null && disconnectClaimed.compareAndSet(false, true)) {
        try {
          cleanup.execute(
              () -> {
                try {
                  current.disconnect();
                } catch (Exception ignored) {
                }
              });
        } catch (RejectedExecutionException past) {
          // Bridge shutdown won after the claim. Release the exclusive disconnect right.
          disconnectClaimed.set(false);
        }
      }
    }

    void closeOnWorker() {
      HttpsURLConnection current = connection;
      // Whichever of cancel() or the worker claims the connection first disconnects it.
      if (current != null && disconnectClaimed.compareAndSet(false, true)) {
        try {
          current.disconnect();
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * status is kept apart from the JSON for route confirmation; cookies holds the raw Set-Cookie
   * values.
   */
  private static final class Response {
    final JSONObject json;
    final int status;
    final List<String> cookies;

    Response(JSONObject json, int status, List<String> cookies) {
      this.json = json;
      this.status = status;
      this.cookies = cookies;
    }
  }
}
