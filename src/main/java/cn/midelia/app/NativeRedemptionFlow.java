/*
 * Drives at most one user-visible redemption or recovery run at a time through the Host UI and
 * NativeRedemption. A redemption confirms, submits, and then hands off the returned order. A
 * handoff saves the order, removes the product from the cart, records consumption, and finally
 * trims the cart by every journal receipt. Each step increments the Run's stage before its
 * asynchronous call, and a callback proceeds only if run, stage, owner and verification still
 * match, so duplicate or late callbacks do nothing. Each run's Done is completed at most once,
 * through finish().
 */
package cn.midelia.app;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class NativeRedemptionFlow {
    private final NativeRedemption redemption;
    private final Host host;
    private Run run;
    private boolean closed;

    NativeRedemptionFlow(NativeRedemption redemption, Host host) {
        this.redemption = redemption; this.host = host;
    }

    boolean busy() { return run != null; }

    /**
     * Requiring the exact stage rejects a second invocation of a callback whose step has already
     * advanced.
     */
    private boolean current(Run candidate, int stage) {
        return !closed && run == candidate && candidate.stage == stage &&
                host.owner() == candidate.owner && host.verified();
    }

    /**
     * Stage trace for a successful redemption: 0 confirming, 1 submitting, 2 submit returned. The
     * handoff then moves through 3 adopting, 4 removing, 5 consuming and 6 consumed, and the trim
     * through 7 trimming and 8 trimmed.
     */
    void start(String productId, long cost, Done done) {
        if (closed || busy()) {
            done.complete(false);
            return;
        }
        if (host.owner() <= 0 || !host.verified() || !host.ready() ||
                !host.eligible(productId, cost)) {
            host.feedback("请先核对账号、积分和商品状态");
            done.complete(false);
            return;
        }
        Run candidate = run = new Run(host.owner(), done, false);
        host.confirm(productId, cost, confirmed -> {
            if (!current(candidate, 0)) { stale(candidate); return; }
            candidate.stage = 1;
            if (!confirmed) { finish(candidate, false, null); return; }
            // Eligibility is checked again because points or product state can change while
            // confirmation is pending.
            if (!host.eligible(productId, cost)) {
                finish(candidate, false, "积分或商品状态已变化，请重新确认"); return; }
            redemption.submit(candidate.owner, productId, cost,
                    (entry, failure) -> {
                        if (!current(candidate, 1)) { stale(candidate); return; }
                        candidate.stage = 2;
                        // A null entry with no failure text is still a failure and gets a generic
                        // message.
                        if (entry == null || failure != null) {
                            finish(candidate, false, failure == null ? "兑换结果尚未确认" : failure);
                            return;
                        }
                        handoff(candidate, entry, () -> trim(candidate, () -> {
                            host.showOrders();
                            // entry.owned selects the message for an order that was already in
                            // place rather than newly redeemed.
                            finish(candidate, true, entry.owned
                                    ? "已恢复原订单，积分未重复扣除"
                                    : "兑换成功，可在订单中获取下载链接");
                        }));
                    });
        });
    }

    /**
     * Recovery replays handoffs for journal entries that have orders but were not yet consumed.
     * Its Run is marked as recovery, so finish() shows no feedback.
     */
    void recover(Done done) {
        if (closed || busy() || host.owner() <= 0 || !host.verified() || !host.ready()) {
            done.complete(false); return; }
        List<NativeRedemptionJournal.Entry> recovery = redemption.recovery(host.owner());
        if (recovery == null) { done.complete(false); return; }
        Run candidate = run = new Run(host.owner(), done, true);
        recoverNext(candidate, recovery.iterator());
    }

    private void recoverNext(Run candidate, Iterator<NativeRedemptionJournal.Entry> entries) {
        // Passing the run's own stage makes this check depend only on run identity, owner and
        // verification.
        if (!current(candidate, candidate.stage)) { stale(candidate); return; }
        if (!entries.hasNext()) { trim(candidate, () -> finish(candidate, true, null)); return; }
        NativeRedemptionJournal.Entry entry = entries.next();
        handoff(candidate, entry, () -> recoverNext(candidate, entries));
    }

    /**
     * Each nested callback compares against the stage captured when its call was issued, and any
     * step reporting false ends the run with a message. success runs only after consumption was
     * saved and points were refreshed.
     */
    private void handoff(Run candidate, NativeRedemptionJournal.Entry entry,
            Runnable success) {
        int saveStage = ++candidate.stage;
        host.adopt(candidate.owner, entry.order, saved -> {
            if (!current(candidate, saveStage)) { stale(candidate); return; }
            int trimStage = ++candidate.stage;
            if (!saved) { finish(candidate, false, "兑换订单已返回，保存尚未完成，请查看我的订单");
                return; }
            host.removePurchased(candidate.owner, entry.receipt(), entry.product, removed -> {
                if (!current(candidate, trimStage)) { stale(candidate); return; }
                int consumeStage = ++candidate.stage;
                if (!removed) { finish(candidate, false, "兑换订单已保留，购物车整理尚未完成");
                    return; }
                redemption.consumed(candidate.owner, entry.product, entry.requestId, consumed -> {
                    if (!current(candidate, consumeStage)) { stale(candidate); return; }
                    candidate.stage++;
                    if (!consumed) { finish(candidate, false, "兑换订单已保留，确认尚未保存");
                        return; }
                    host.pointsChanged();
                    success.run();
                });
            });
        });
    }

    /**
     * Receipts are null when the journal is busy or not ready, which ends the run without a
     * message. Once host.trim answers, the run continues whatever value it reports.
     */
    private void trim(Run candidate, Runnable done) {
        Set<String> receipts = redemption.receipts(candidate.owner);
        if (receipts == null) { finish(candidate, false, null); return; }
        int stage = ++candidate.stage;
        host.trim(candidate.owner, receipts, trimmed -> {
            if (!current(candidate, stage)) { stale(candidate); return; }
            candidate.stage++;
            done.run();
        });
    }

    /**
     * A callback that is stale only because of its stage is dropped without ending the run. The
     * run ends here only when the flow is closed or the account has changed.
     */
    private void stale(Run candidate) {
        if (run == candidate && (closed || candidate.owner != host.owner() || !host.verified())) {
            finish(candidate, false, null);
        }
    }

    /**
     * Clearing run first makes any later callback of this run stale. Messages are shown only for
     * non-recovery runs while open.
     */
    private void finish(Run candidate, boolean completed, String message) {
        if (run != candidate) return;
        run = null;
        if (!closed && !candidate.recovery && message != null) host.feedback(message);
        candidate.done.complete(completed);
    }

    /**
     * Ends the current run silently when the host's owner differs or is no longer verified.
     */
    void accountChanged() {
        if (run != null && (run.owner != host.owner() || !host.verified())) {
            finish(run, false, null);
        }
    }

    void close() {
        closed = true;
        if (run != null) finish(run, false, null);
    }

    interface Host {
        long owner();
        boolean verified();
        boolean ready();
        boolean eligible(String product, long cost);
        void confirm(String product, long cost, Done completion);
        void adopt(long owner, NativeOrderData.Order order, Done completion);
        void removePurchased(long owner, String receipt, String product, Done completion);
        void trim(long owner, Set<String> receipts, Done completion);
        void feedback(String message);
        void showOrders();
        void pointsChanged();
    }

    private static final class Run {
        final long owner; final Done done; final boolean recovery;
        int stage;
        Run(long owner, Done done, boolean recovery) {
            this.owner = owner; this.done = done; this.recovery = recovery;
        }
    }

    interface Done { void complete(boolean completed); }
}
