/*
 * Runs one checkout at a time through a chain of asynchronous calls. The steps are: confirm with
 * the host, submit, adopt the returned order, remove purchased items when the order is paid, mark
 * the journal entry consumed, then trim retained checkouts. recover replays the adopt-onward steps
 * for journal entries left over from earlier runs. Each Run carries a stage counter that is raised
 * before every async call and checked in that call's callback. A callback that arrives twice, out
 * of turn, or after the account has changed is therefore ignored. finish clears the run and calls
 * done at most once per run.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class NativeCheckoutFlow {
  interface Done { void complete(boolean ok); }
  interface Host {
    long owner();
    boolean verified();
    boolean eligible(List<String> products);
    default long expectedPoints() { return -1; }
    default NativeOrderData.Order currentOrder(NativeOrderData.Order order) { return order; }
    default boolean awaitingPayment(NativeOrderData.Order order) { return order.pending(); }
    void confirm(List<String> products, Done done);
    void adopt(long owner, NativeOrderData.Order order, Done done);
    void showOrders();
    void removePurchased(long owner, String requestId, List<String> ids, Done done);
    void retainCheckouts(long owner, Set<String> receipts, Done done);
    void feedback(String message);
  }

  private static final class Run {
    final long owner;
    final long serial;
    final List<String> ids;
    final Done done;
    boolean recovery;
    /**
     * Counts steps: 0 while confirming, 1 while submitting, then one more for each later async
     * call and its callback.
     */
    int stage;
    Run(long owner, long serial, List<String> ids, Done done) {
      this.owner = owner;
      this.serial = serial;
      this.ids = ids;
      this.done = done;
    }
  }

  private final NativeCheckout checkout;
  private final Host host;
  private long serial;
  private Run run;
  private boolean busy;
  private boolean closed;

  NativeCheckoutFlow(NativeCheckout checkout, Host host) {
    this.checkout = checkout;
    this.host = host;
  }

  boolean busy() { return busy; }

  /**
   * A callback may act only if this run is still the active one, is at the stage that call
   * expected, and the same verified owner is signed in.
   */
  private boolean current(Run value, int stage) {
    return !closed && run == value && value.stage == stage && value.owner == host.owner() && host.verified();
  }

  void start(List<String> requestedProducts, Done done) {
    if (closed || busy) {
      done.complete(false);
      return;
    }
    final List<String> products;
    try {
      // Called only to validate: it throws for an empty list, more than 20 products, or
      // duplicates, which fails the start without touching state.
      NativeCheckoutJournal.key(requestedProducts);
      products = Collections.unmodifiableList(new ArrayList<>(requestedProducts));
    } catch (Exception invalid) {
      done.complete(false);
      return;
    }
    if (host.owner() <= 0 || !host.verified() || !host.eligible(products)) {
      host.feedback("请先核对账号和商品状态");
      done.complete(false);
      return;
    }
    run = new Run(host.owner(), ++serial, products, done);
    busy = true;
    Run value = run;
    host.confirm(products, confirmed -> {
      if (!current(value, 0)) {
        stale(value);
        return;
      }
      // Advanced before any branch, so a repeated confirm callback fails current(value, 0) and is
      // treated as stale.
      value.stage = 1;
      if (!confirmed) {
        finish(value, false, null);
        return;
      }
      // Eligibility is checked again because the cart may have changed while the confirmation
      // dialog was open.
      if (!host.eligible(products)) {
        finish(value, false, "商品状态已变化，请重新确认");
        return;
      }
      checkout.submit(value.owner, products, host.expectedPoints(), (entry, error) -> {
        if (!current(value, 1)) {
          stale(value);
          return;
        }
        value.stage = 2;
        if (error != null || entry == null) {
          finish(value, false, error == null ? "订单结果尚未确认" : error);
          return;
        }
        // Success is reported only after the order is handed off and retained checkouts are
        // trimmed.
        handoff(value, entry, () -> trim(value, () -> {
          host.showOrders();
          finish(value, true, null);
        }));
      });
    });
  }

  void recover(Done done) {
    if (closed || busy || host.owner() <= 0 || !host.verified()) {
      done.complete(false);
      return;
    }
    List<NativeCheckoutJournal.Entry> entries = checkout.recovery(host.owner());
    if (entries == null) {
      done.complete(false);
      return;
    }
    run = new Run(host.owner(), ++serial, Collections.emptyList(), done);
    run.recovery = true;
    busy = true;
    recoverNext(run, entries.iterator());
  }

  private void recoverNext(Run value, Iterator<NativeCheckoutJournal.Entry> iterator) {
    // Checks against the run's own stage, because each callback that calls next has already
    // advanced it.
    if (!current(value, value.stage)) {
      stale(value);
      return;
    }
    if (!iterator.hasNext()) {
      trim(value, () -> finish(value, true, null));
      return;
    }
    handoff(value, iterator.next(), () -> recoverNext(value, iterator));
  }

  private void handoff(Run value, NativeCheckoutJournal.Entry entry, Runnable next) {
    NativeOrderData.Order current = host.currentOrder(entry.order);
    // Worked trace after a submit left stage at 2: adopt expects 3, a paid real order's cart
    // removal expects 4, consume expects 5 and moves to 6, and trim expects 7 and moves to 8.
    int expected = ++value.stage;
    host.adopt(value.owner, current, adopted -> {
      if (!current(value, expected)) {
        stale(value);
        return;
      }
      if (!adopted) {
        finish(value, false, "订单已返回，保存尚未完成，请重试核对");
        return;
      }
      // Orders still awaiting payment skip cart removal and consume, and go straight to the next
      // step.
      if (host.awaitingPayment(current)) {
        next.run();
        return;
      }
      // Only paid, non-test orders clear cart items; other settled orders go directly to consume.
      if ("paid".equals(current.status) && !current.test) {
        int cartStage = ++value.stage;
        // The basket is the comma-joined product key, so splitting it recovers the product ids.
        host.removePurchased(value.owner, entry.requestId, Arrays.asList(entry.basket.split(",")), removed -> {
          if (!current(value, cartStage)) {
            stale(value);
            return;
          }
          if (!removed) {
            finish(value, false, "订单已保留，购物车整理未完成，请查看我的订单");
            return;
          }
          consume(value, entry, next);
        });
        return;
      }
      consume(value, entry, next);
    });
  }

  private void consume(Run value, NativeCheckoutJournal.Entry entry, Runnable next) {
    int expected = ++value.stage;
    checkout.consumed(value.owner, entry.basket, entry.requestId, consumed -> {
      if (!current(value, expected)) {
        stale(value);
        return;
      }
      value.stage++;
      if (!consumed) {
        finish(value, false, "订单已保留，结算确认尚未保存");
        return;
      }
      next.run();
    });
  }

  private void trim(Run value, Runnable next) {
    Set<String> receipts = checkout.receipts(value.owner);
    // With no receipt set from checkout, the run fails silently, before any host call.
    if (receipts == null) {
      finish(value, false, null);
      return;
    }
    int expected = ++value.stage;
    // The trimmed flag is not checked; the chain continues either way.
    host.retainCheckouts(value.owner, receipts, trimmed -> {
      if (!current(value, expected)) {
        stale(value);
        return;
      }
      value.stage++;
      next.run();
    });
  }

  /**
   * Ends the run only when the mismatch comes from closing or an account change; a duplicate or
   * out-of-turn callback leaves the active run untouched.
   */
  private void stale(Run value) {
    if (run != value) return;
    if (closed || host.owner() != value.owner || !host.verified()) {
      finish(value, false, null);
    }
  }

  private void finish(Run value, boolean ok, String message) {
    if (run != value) return;
    run = null;
    busy = false;
    // Recovery runs never show feedback, and nothing is shown once closed.
    if (!closed && !value.recovery && message != null) host.feedback(message);
    value.done.complete(ok);
  }

  void accountChanged() {
    if (run != null && (run.owner != host.owner() || !host.verified())) finish(run, false, null);
  }

  void close() {
    closed = true;
    if (run != null) finish(run, false, null);
  }
}
