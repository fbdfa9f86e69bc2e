/*
 * Runs a points-paid cart checkout on top of NativeCheckoutFlow. start checks the selection,
 * verifies product metadata, requests a redemption quote and prices each item from the catalog,
 * then hands the order to the flow. The flow calls back through the Host methods to check
 * eligibility, confirm, adopt the order and clean up the cart. Each check has a serial number so
 * callbacks from a cancelled or superseded check are dropped, and a generation counter, bumped on
 * account change and close, makes earlier closures stale. Cart, order, receipt and session events
 * call recover, which resumes an interrupted checkout once every store is ready and nothing else
 * is busy.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class NativeCartPointsCheckout implements NativeCheckoutFlow.Host, NativeSession.Listener {
    /**
     * Screen callbacks; offerPointsTopup gets a supplier that reports whether the offer still
     * applies to the same account and check.
     */
    interface Ui {
        void confirmPoints(int count, long points, NativeCheckoutFlow.Done done);
        void showOrders();
        void offerPointsTopup(long owner, BooleanSupplier valid);
        void feedback(String message);
    }

    private final NativeSession session;
    private final NativeCartStore cart;
    private final NativeCartProducts products;
    private final NativeOrdersStore orders;
    private final NativePointsStore points;
    private final NativePointsHistory history;
    private final NativeCheckout checkout;
    private final NativeCheckout cashCheckout;
    private final NativeCartCheckout cashPurchase;
    private final NativeAccountTransport transport;
    private final Ui ui;
    private final NativeCheckoutFlow flow;
    /**
     * Starts at -1, so the first snapshot whose owner differs is treated as an account change.
     */
    private long account = -1L;
    /**
     * Bumped on account change and on close; closures compare a captured copy to tell whether they
     * still belong to the current binding.
     */
    private long generation;
    /**
     * Identifies the check in progress; cancelCheck increments it, so every callback of the old
     * request fails current().
     */
    private long serial;
    private boolean confirmed;
    /**
     * Arms recover for a single attempt; set on a confirmed account change or by retryRecovery,
     * cleared when recovery starts.
     */
    private boolean recoveryWanted;
    private boolean recovering;
    private boolean continuing;
    private boolean checking;
    private boolean rebinding;
    private boolean closed;
    private NativePointsData summary;
    /**
     * Catalog price per id captured when the quote succeeded; eligible later requires the live
     * prices to match it exactly.
     */
    private Map<String, Long> quoted = Collections.emptyMap();
    private long quotedCatalogTotal;
    private long quotedPoints;
    /**
     * Caller's completion while a check runs; it is either completed with false by cancelCheck or
     * passed on to the flow, never both.
     */
    private NativeCartStore.Done pending;
    /**
     * Extra busy condition from outside; by default it never blocks.
     */
    private BooleanSupplier otherBusy = () -> false;
    /**
     * Cancels the outstanding redemption quote request; set only while that request is still
     * current.
     */
    private Runnable cancelQuoteRead;

    /**
     * Any cart change may let an interrupted checkout resume; store feedback is not shown from
     * here.
     */
    private final NativeCartStore.Listener cartListener = new NativeCartStore.Listener() {
        @Override
        public void changed(boolean shown) {
            NativeCartPointsCheckout.this.recover();
        }

        @Override
        public void feedback(String value) {
        }
    };
    private final NativeOrdersStore.Listener orderListener = new NativeOrdersStore.Listener() {
        @Override
        public void changed(boolean shown) {
            NativeCartPointsCheckout.this.recover();
        }

        @Override
        public void feedback(String value) {
        }
    };
    /**
     * Shared by both checkouts, so a receipt change from either one retries recovery.
     */
    private final NativeCheckout.Listener receiptListener = this::recover;

    NativeCartPointsCheckout(NativeSession session, NativeCartStore cart, NativeCartProducts products,
                             NativeOrdersStore orders, NativePointsStore points, NativePointsHistory history,
                             NativeCheckout checkout, NativeCheckout cashCheckout, NativeCartCheckout cashPurchase,
                             NativeAccountTransport transport, Ui ui) {
        this.session = session;
        this.cart = cart;
        this.products = products;
        this.orders = orders;
        this.points = points;
        this.history = history;
        this.checkout = checkout;
        this.cashCheckout = cashCheckout;
        this.cashPurchase = cashPurchase;
        this.transport = transport;
        this.ui = ui;
        flow = new NativeCheckoutFlow(checkout, this);
        // Lets the cash purchase also see the receipts of points checkouts.
        cashPurchase.extraReceipts(checkout::receipts);
        cart.observe(cartListener);
        orders.observe(orderListener);
        checkout.observe(receiptListener);
        cashCheckout.observe(receiptListener);
        session.observe(this);
    }

    /**
     * A null supplier is treated as always busy, which blocks start, recover and eligible until it
     * is replaced.
     */
    void blockWhile(BooleanSupplier valid) {
        otherBusy = valid == null ? () -> true : valid;
    }

    void start(List<String> ids, NativeCartStore.Done done) {
        start(ids, () -> true, done);
    }

    void start(List<String> ids, BooleanSupplier valid, NativeCartStore.Done done) {
        // Only one checkout of any kind may run at a time; the caller gets false at once.
        if (closed || busy() || cashPurchase.busy() || otherBusy.getAsBoolean()) {
            done.complete(false);
            return;
        }
        try {
            // Used only as a check on the id list; any exception means the selection is rejected.
            NativeCheckoutJournal.key(ids);
        } catch (Exception error) {
            ui.feedback("请选择1至20件不同的作品");
            done.complete(false);
            return;
        }
        // Every store must be verified for the same owner and every id must still be in the cart.
        if (!verified() || !cart.ready() || !orders.loaded() || !checkout.ready() || !cart.ids().containsAll(ids)) {
            ui.feedback(checkout.error().isEmpty() ? "账号和购物车尚未核对，请联网后重试" : checkout.error());
            done.complete(false);
            return;
        }
        List<String> order = Collections.unmodifiableList(new ArrayList<>(ids));
        long owner = owner();
        // requestId ties callbacks to this check; token ties the validity supplier to the current
        // account binding.
        long requestId = ++serial;
        long token = generation;
        BooleanSupplier current = () -> !closed && generation == token && owner() == owner
                && verified() && valid.getAsBoolean();
        checking = true;
        pending = done;
        // Clear the previous quote so eligible fails until this check produces a new one.
        summary = null;
        quoted = Collections.emptyMap();
        quotedCatalogTotal = 0L;
        quotedPoints = 0L;
        continuing = false;
        products.verify(order, productsVerified -> {
            // A stale callback is dropped silently, because whatever superseded it already
            // completed the pending callback.
            if (!current(requestId, owner)) {
                return;
            }
            if (!productsVerified) {
                reject("商品暂未核对成功，请联网后重试");
                return;
            }
            // The check is still current but the account or caller is no longer valid, so cancel
            // and report false.
            if (!current.getAsBoolean()) {
                cancelCheck();
                return;
            }
            try {
                Runnable read = points.requestRedemptionQuote(owner, transport, (success, failed) -> {
                    if (!current(requestId, owner)) {
                        return;
                    }
                    cancelQuoteRead = null;
                    if (!current.getAsBoolean()) {
                        cancelCheck();
                        return;
                    }
                    try {
                        // Missing data is turned into an exception so every failure goes through
                        // the same catch.
                        if (failed != null || success == null) {
                            throw new IllegalArgumentException();
                        }
                        NativePointsData data = new NativePointsData(success);
                        summary = data;
                        long pendingPoints = checkout.pendingPoints(owner, order);
                        // Points already pending for this order mean an interrupted checkout is
                        // resuming, so the enabled and rule-version checks are skipped.
                        continuing = pendingPoints > 0L;
                        if (!continuing && (!data.cartRedemptionEnabled || data.redemptionRuleVersion != 2)) {
                            reject("购物车积分兑换暂未开放");
                            return;
                        }
                        LinkedHashMap<String, Long> prices = new LinkedHashMap<>();
                        long catalogTotal = 0L;
                        // Each price must be in (0, 1,000,000] and the total may not exceed
                        // 1,000,000; three items at 300,000 total 900,000 and pass, four would
                        // total 1,200,000 and fail.
                        for (String id : order) {
                            NativeCartProducts.Item item = products.item(id);
                            if (!cart.ids().contains(id) || !products.eligible(id) || item == null
                                    || item.cents <= 0L || item.cents > 1_000_000L) {
                                throw new IllegalArgumentException();
                            }
                            catalogTotal += item.cents;
                            prices.put(id, item.cents);
                        }
                        if (catalogTotal > 1_000_000L) {
                            throw new IllegalArgumentException();
                        }
                        quoted = prices;
                        quotedCatalogTotal = catalogTotal;
                        // A fresh checkout costs one point per catalog cent: items at 1,500 and
                        // 2,500 need 4,000 points, while a resumed one keeps its pending amount.
                        quotedPoints = continuing ? pendingPoints : catalogTotal;
                        // With a balance of 3,000 against 4,000 the check is cancelled, completing
                        // the caller with false, and a top-up is offered only if still valid.
                        if (!continuing && data.balance < catalogTotal) {
                            cancelCheck();
                            if (current.getAsBoolean()) {
                                ui.offerPointsTopup(owner, current);
                            }
                            return;
                        }
                        // The completion moves to the flow and checking ends here, so from now on
                        // busy depends on flow.busy.
                        NativeCartStore.Done complete = pending;
                        pending = null;
                        checking = false;
                        flow.start(order, completed -> {
                            boolean insufficient = false;
                            // Failure flags are read only for the same verified owner; a price
                            // change drops the cached product quote.
                            if (!completed && owner() == owner && verified()) {
                                if (checkout.takePriceChange()) {
                                    products.invalidateQuote(owner);
                                }
                                insufficient = checkout.takeInsufficientBalance();
                            }
                            complete.complete(completed);
                            if (insufficient && current.getAsBoolean()) {
                                ui.offerPointsTopup(owner, current);
                            }
                        });
                    } catch (Exception ignored) {
                        // Skipped once the check was already rejected or handed to the flow.
                        if (checking) {
                            reject("积分或商品暂未核对，请联网后重试");
                        }
                    }
                });
                // The callback may already have finished or cancelled this check, in which case
                // the canceller is not kept.
                if (current(requestId, owner)) {
                    cancelQuoteRead = read;
                }
            } catch (RuntimeException error) {
                // requestRedemptionQuote threw before returning a canceller.
                if (current(requestId, owner)) {
                    reject("积分暂未核对，请联网后重试");
                }
            }
        });
    }

    /**
     * Differs from the captured validity supplier: this checks only that the callback belongs to
     * the running check.
     */
    private boolean current(long requestId, long owner) {
        return !closed && checking && serial == requestId && owner() == owner;
    }

    private void reject(String message) {
        ui.feedback(message);
        cancelCheck();
    }

    private void cancelCheck() {
        // The serial is bumped first, so callbacks triggered by the cancel itself are treated as
        // stale.
        serial++;
        checking = false;
        if (cancelQuoteRead != null) {
            cancelQuoteRead.run();
        }
        cancelQuoteRead = null;
        NativeCartStore.Done complete = pending;
        pending = null;
        if (complete != null) {
            complete.complete(false);
        }
    }

    boolean busy() {
        return checking || recovering || flow.busy();
    }

    @Override
    public void changed(NativeSession.Snapshot snapshot, boolean verifiedNow) {
        if (closed) {
            return;
        }
        // An account counts as confirmed only with a positive owner and a verified session.
        boolean markerConfirmed = snapshot.owner() > 0L && snapshot.verified;
        if (account == snapshot.owner() && confirmed == markerConfirmed) {
            return;
        }
        // Ignoring repeated snapshots keeps a steady session from cancelling work; a real change
        // invalidates every earlier closure.
        generation++;
        account = snapshot.owner();
        confirmed = markerConfirmed;
        /*
         * Stop work bound to the previous account while rebinding, then recover
         * once the rebinding guard is cleared.
         */
        recovering = false;
        // The old recovery callback can no longer clear recovering because its token no longer
        // matches.
        recoveryWanted = markerConfirmed;
        // Listeners fired by the cancel or the rebind must not start recovery against half-updated
        // state.
        rebinding = true;
        try {
            cancelCheck();
            flow.accountChanged();
            summary = null;
            quoted = Collections.emptyMap();
            quotedPoints = 0L;
            checkout.account(account, markerConfirmed);
        } finally {
            rebinding = false;
        }
        recover();
    }

    private void recover() {
        // Recovery needs every store ready for the confirmed account and no checkout of any kind
        // running.
        if (closed || rebinding || recovering || checking || !recoveryWanted || !confirmed || flow.busy()
                || cashPurchase.busy() || otherBusy.getAsBoolean() || !verified() || !cart.ready()
                || !orders.loaded() || !checkout.ready() || checkout.busy()) {
            return;
        }
        // One attempt only; further events do nothing until an account change or retryRecovery
        // re-arms it.
        recoveryWanted = false;
        recovering = true;
        long token = generation;
        flow.recover(completed -> {
            if (!closed && token == generation) {
                recovering = false;
            }
        });
    }

    /**
     * Re-arms recovery only for a confirmed account and asks the checkout to retry restoring its
     * state.
     */
    void retryRecovery() {
        if (closed || recovering) {
            return;
        }
        recoveryWanted = confirmed;
        checkout.retryRestore();
        recover();
    }

    @Override
    public long owner() {
        return session.snapshot().owner();
    }

    @Override
    public boolean verified() {
        // True only when the session and the cart, order and points stores are all verified for
        // the same positive owner.
        long owner = owner();
        return owner > 0L && session.snapshot().verified && cart.owner() == owner && cart.verified()
                && orders.owner() == owner && orders.verified() && points.owner() == owner && points.verified();
    }

    @Override
    public boolean eligible(List<String> ids) {
        // Rechecked just before charging: a fresh checkout must still be enabled, on rule version
        // 2 and covered by the balance.
        if (summary == null || !continuing && (!summary.cartRedemptionEnabled
                || summary.redemptionRuleVersion != 2 || summary.balance < quotedPoints) || quotedPoints <= 0L
                || cashPurchase.busy() || otherBusy.getAsBoolean() || !cart.ready() || !orders.loaded()
                || quoted.size() != ids.size()) {
            return false;
        }
        // A resumed checkout must still have exactly the quoted pending points.
        if (continuing && checkout.pendingPoints(owner(), ids) != quotedPoints) {
            return false;
        }
        // Live prices must match the quote item by item; if one item moves from 2,500 to 2,600 the
        // check fails.
        long total = 0L;
        for (String id : ids) {
            NativeCartProducts.Item item = products.item(id);
            if (!cart.ids().contains(id) || !products.eligible(id) || item == null || !quoted.containsKey(id)
                    || quoted.get(id).longValue() != item.cents) {
                return false;
            }
            total += item.cents;
        }
        return total == quotedCatalogTotal;
    }

    @Override
    public long expectedPoints() {
        return quotedPoints;
    }

    @Override
    public void confirm(List<String> ids, NativeCheckoutFlow.Done done) {
        ui.confirmPoints(ids.size(), quotedPoints, done);
    }

    @Override
    public void adopt(long owner, NativeOrderData.Order order, NativeCheckoutFlow.Done done) {
        // Balance and history change after a points order, so both are re-read.
        points.invalidate();
        history.invalidate();
        orders.acceptCreated(owner, order, accepted -> done.complete(accepted));
    }

    @Override
    public void removePurchased(long owner, String checkoutId, List<String> ids, NativeCheckoutFlow.Done done) {
        cart.purchased(owner, checkoutId, ids, done::complete);
    }

    @Override
    public void retainCheckouts(long owner, Set<String> ids, NativeCheckoutFlow.Done done) {
        // Cash receipts are added to the kept set so pruning by points checkout ids does not drop
        // them; unknown cash receipts fail instead.
        Set<String> cashRecords = cashCheckout.receipts(owner);
        if (cashRecords == null) {
            done.complete(false);
            return;
        }
        Set<String> retained = new HashSet<>(ids);
        retained.addAll(cashRecords);
        cart.retainCheckouts(owner, retained, done::complete);
    }

    @Override
    public void showOrders() {
        ui.showOrders();
    }

    @Override
    public void feedback(String message) {
        // This insufficient-points message is not shown because the completion in start offers a
        // top-up instead.
        if (!"积分不足，积分未扣除，请充值或减少所选作品".equals(message)) {
            ui.feedback(message);
        }
    }

    void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Invalidates every captured closure before listeners are removed and the pending check is
        // completed with false.
        generation++;
        session.unobserve(this);
        cart.unobserve(cartListener);
        orders.unobserve(orderListener);
        checkout.unobserve(receiptListener);
        cashCheckout.unobserve(receiptListener);
        cancelCheck();
        flow.close();
        cashPurchase.extraReceipts(null);
    }
}
