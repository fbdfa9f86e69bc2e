/*
 * Coordinates a points redemption of one catalog product. It checks that the session, cart, orders
 * and points stores all agree on one verified owner, optionally reads a fresh points quote through
 * the transport, and then hands the product id and its point cost to a NativeRedemptionFlow, for
 * which this object is the host. Counters (quoteSerial for quotes, generation for recovery) make
 * late callbacks do nothing after a cancel, an account change or close. Session, cart, order and
 * receipt changes all funnel into recover(), which asks the flow to resume unfinished redemptions
 * once everything is loaded and verified. close() detaches the listeners the constructor
 * registers.
 */
package cn.midelia.app;

import java.util.Collections;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class NativePointsRedemption implements NativeRedemptionFlow.Host, NativeSession.Listener {
    /**
     * offerPointsTopup receives a check that turns false once the quote is superseded, the account
     * changes, the object closes or the view is hidden.
     */
    interface Ui {
        void confirmRedemption(String detail, long cost, NativeRedemptionFlow.Done done);
        void showOrders();
        void offerPointsTopup(long owner, BooleanSupplier canContinue);
        void feedback(String message);
    }

    private final NativeSession session;
    private final NativeCartStore cart;
    private final NativeOrdersStore orders;
    private final NativePointsStore points;
    private final NativePointsHistory history;
    private final NativeRedemption redemption;
    private final NativeCartCheckout purchase;
    private final Ui ui;
    private final NativeRedemptionFlow flow;
    private NativeAccountTransport transport;
    /**
     * Starts at -1, so the first session snapshot with a non-negative owner is treated as a change
     * and rebinds everything.
     */
    private long account = -1L;
    private boolean verified;
    private boolean closed;
    /**
     * True while the flow and redemption store are rebound in changed(), so listener callbacks
     * fired during that step cannot start recovery halfway through.
     */
    private boolean rebinding;
    private boolean quoting;
    /**
     * Set on each change to a verified account and by retryRecovery; cleared when a recovery pass
     * actually starts.
     */
    private boolean recoveryWanted;
    private boolean recovering;
    /**
     * Bumped on account change and close; a recovery callback captured under an older value is
     * ignored.
     */
    private long generation;
    /**
     * Bumped by every quote request and by cancelQuote; a quote reply acts only if the serial it
     * captured still matches.
     */
    private long quoteSerial;
    private Runnable cancelQuoteRead;
    /**
     * Replaced by the caller's check on each start and read again in eligible(), so hiding the
     * view blocks both the quote and the flow.
     */
    private BooleanSupplier visible = () -> true;
    private NativeCatalog.Product selected;
    private NativePointsData quote;
    private long quotedCost = -1L;
    private NativeRedemptionFlow.Done quoteDone;

    /**
     * Without a transport, start() skips the quote read and prices from the catalog alone.
     */
    NativePointsRedemption(NativeSession currentSession, NativeCartStore currentCart,
            NativeOrdersStore currentOrders, NativePointsStore currentPoints,
            NativePointsHistory currentHistory, NativeRedemption currentRedemptions,
            NativeCartCheckout currentPurchase, Ui currentUi) {
        session = currentSession;
        cart = currentCart;
        orders = currentOrders;
        points = currentPoints;
        history = currentHistory;
        redemption = currentRedemptions;
        purchase = currentPurchase;
        ui = currentUi;
        flow = new NativeRedemptionFlow(redemption, this);
        cart.observe(cartListener);
        orders.observe(orderListener);
        redemption.observe(receiptListener);
        session.observe(this);
    }

    /**
     * The transport is set only after the delegated constructor has already registered the
     * listeners.
     */
    NativePointsRedemption(NativeSession currentSession, NativeCartStore currentCart,
            NativeOrdersStore currentOrders, NativePointsStore currentPoints,
            NativePointsHistory currentHistory, NativeRedemption currentRedemptions,
            NativeCartCheckout currentPurchase, Ui currentUi,
            NativeAccountTransport currentTransport) {
        this(
                currentSession,
                currentCart,
                currentOrders,
                currentPoints,
                currentHistory,
                currentRedemptions,
                currentPurchase,
                currentUi);
        transport = currentTransport;
    }

    void start(NativeCatalog.Product product, long owner,
            NativeRedemptionFlow.Done done) {
        start(product, owner, () -> true, done);
    }

    /**
     * Refuses with done(false) while closed, while a quote or redemption runs, or while a cart
     * purchase runs, then checks that owner, verification and visibility still match the caller's
     * view before pricing.
     */
    void start(NativeCatalog.Product product, long owner, BooleanSupplier currentVisible,
            NativeRedemptionFlow.Done done) {
        if (closed || busy() || purchase.busy()) {
            done.complete(false);
            return;
        }
        if (owner != owner() || !verified() || currentVisible == null || !currentVisible.getAsBoolean()) {
            ui.feedback("账号或作品已变化，请重新打开作品");
            done.complete(false);
            return;
        }
        visible = currentVisible;
        selected = product;
        quote = null;
        quotedCost = -1L;
        if (transport == null) {
            // Points are the price in hundredths, rounded: a price of 12.5 costs 1250 points.
            long cost = Math.round(product.price * 100D);
            begin(product, cost, done);
            return;
        }
        // Marks busy() so a second start is refused until the reply arrives or cancelQuote runs.
        quoting = true;
        quoteDone = done;
        long currentSerial = ++quoteSerial;
        NativeAccountTransport.Reply quoteReply = (quote, failure) -> {
            // Stale reply: closed, already cancelled, or from an earlier request whose serial was
            // superseded.
            if (closed || !quoting || currentSerial != quoteSerial) {
                return;
            }
            // The account or view changed while waiting; cancelQuote completes the pending done
            // with false.
            if (owner() != owner || !verified() || !visible.getAsBoolean()) {
                cancelQuote();
                return;
            }
            cancelQuoteRead = null;
            try {
                // A failure or empty reply is thrown into the catch below so it shares the same
                // cleanup and message.
                if (failure != null || quote == null) {
                    throw new IllegalArgumentException();
                }
                NativePointsData currentQuote = new NativePointsData(quote);
                long existing = redemption.existingCost(owner, product.id);
                long cost = existing >= 0L ? existing : Math.round(product.price * 100D);
                // Rule version 2 accepts any cost; otherwise the server's redemptionCost must
                // equal the computed cost, for example 1250 against 1250.
                boolean ruleReady = currentQuote.redemptionRuleVersion == 2
                        || currentQuote.redemptionCost == cost;
                if (cost < 0L || product.price > 10000D || !ruleReady) {
                    throw new IllegalArgumentException();
                }
                this.quote = currentQuote;
                quotedCost = cost;
                quoting = false;
                // quoteDone is taken and cleared before use, so cancelQuote cannot complete it a
                // second time.
                NativeRedemptionFlow.Done finish = quoteDone;
                quoteDone = null;
                // A new redemption the balance cannot cover ends the request with false and offers
                // a top-up instead, for example a balance of 800 against a cost of 1250.
                if (existing < 0L && currentQuote.balance < cost) {
                    selected = null;
                    finish.complete(false);
                    BooleanSupplier topupContinues = () -> !closed && quoteSerial == currentSerial
                            && owner() == owner && verified() && currentVisible.getAsBoolean();
                    if (topupContinues.getAsBoolean()) {
                        ui.offerPointsTopup(owner, topupContinues);
                    }
                    return;
                }
                begin(product, cost, finish);
            } catch (Exception exception) {
                quoting = false;
                this.quote = null;
                selected = null;
                NativeRedemptionFlow.Done finish = quoteDone;
                quoteDone = null;
                ui.feedback("积分暂未核验，请联网后重试");
                if (finish != null) {
                    finish.complete(false);
                }
            }
        };
        // The reply may arrive synchronously; then quoting is already false and the cancel handle
        // is not kept.
        try {
            Runnable cancel =
                    points.requestRedemptionQuote(owner, transport, quoteReply);
            if (quoting && currentSerial == quoteSerial) {
                cancelQuoteRead = cancel;
            }
        } catch (RuntimeException exception) {
            quoteReply.complete(null, "积分暂未核验");
        }
    }

    /**
     * The flow's completion clears the selection and quote before reporting to the caller.
     */
    private void begin(NativeCatalog.Product product, long cost,
            NativeRedemptionFlow.Done done) {
        selected = product;
        quotedCost = cost;
        flow.start(product.id, cost, success -> {
            selected = null;
            quote = null;
            quotedCost = -1L;
            done.complete(success);
        });
    }

    /**
     * Bumping the serial makes any reply still in flight a no-op; the read is cancelled, and a
     * pending done is completed with false.
     */
    void cancelQuote() {
        ++quoteSerial;
        Runnable cancel = cancelQuoteRead;
        if (cancel != null) {
            cancel.run();
        }
        cancelQuoteRead = null;
        quoting = false;
        NativeRedemptionFlow.Done finish = quoteDone;
        quoteDone = null;
        quote = null;
        // The selection is cleared only when a quote was pending, so a redemption already handed
        // to the flow keeps its product for eligible() and confirm().
        if (finish != null) {
            selected = null;
            finish.complete(false);
        }
    }

    boolean busy() {
        return quoting || flow.busy();
    }

    @Override
    public void changed(NativeSession.Snapshot snapshot, boolean complete) {
        if (closed) {
            return;
        }
        boolean currentVerified = snapshot.owner() > 0L && snapshot.verified;
        if (account == snapshot.owner() && verified == currentVerified) {
            return;
        }
        ++generation;
        cancelQuote();
        account = snapshot.owner();
        verified = currentVerified;
        recovering = false;
        recoveryWanted = currentVerified;
        rebinding = true;
        // The finally block resets rebinding even if rebinding the flow or redemption store
        // throws.
        try {
            flow.accountChanged();
            selected = null;
            redemption.account(account, verified);
        } finally {
            rebinding = false;
        }
        recover();
    }

    private final NativeCartStore.Listener cartListener = new NativeCartStore.Listener() {
        @Override public void changed(boolean dirty) {
            recover();
        }

        @Override public void feedback(String message) {
        }
    };

    private final NativeOrdersStore.Listener orderListener = new NativeOrdersStore.Listener() {
        @Override public void changed(boolean dirty) {
            recover();
        }

        @Override public void feedback(String message) {
        }
    };

    private final NativeRedemption.Listener receiptListener = this::recover;

    /**
     * Returns without clearing recoveryWanted while anything is loading, unverified or busy, so a
     * later cart, order or receipt change retries; the flag is cleared before flow.recover so a
     * re-entrant trigger cannot start a second pass.
     */
    private void recover() {
        if (closed || rebinding || recovering || quoting || !recoveryWanted
                || !verified || flow.busy() || purchase.busy() || !ready() || !redemption.ready()
                || redemption.busy()) {
            return;
        }
        recoveryWanted = false;
        recovering = true;
        long captured = generation;
        flow.recover(result -> {
            // A callback from before an account change or close is ignored; changed() already
            // reset recovering.
            if (closed || captured != generation) {
                return;
            }
            recovering = false;
        });
    }

    /**
     * Skipped while a recovery pass runs; otherwise asks the redemption store to restore again and
     * retries.
     */
    void retryRecovery() {
        if (closed || recovering) {
            return;
        }
        recoveryWanted = verified;
        redemption.retryRestore();
        recover();
    }

    @Override
    public long owner() {
        return session.snapshot().owner();
    }

    @Override
    public boolean verified() {
        // Each store must be bound to the session's current owner and be verified.
        return session.snapshot().verified
                && cart.owner() == owner() && cart.verified()
                && orders.owner() == owner() && orders.verified()
                && points.owner() == owner() && points.verified();
    }

    @Override
    public boolean ready() {
        return cart.ready() && orders.loaded();
    }

    @Override
    public boolean eligible(String productId, long cost) {
        NativePointsData current = quote == null ? points.value() : quote;
        long existing = redemption.existingCost(owner(), productId);
        return visible.getAsBoolean()
                && selected != null && selected.id.equals(productId)
                && selected.delivery.equals("zip") && selected.price <= 10000D
                && (existing == cost || Math.abs(selected.price * 100D - cost) < 0.00001D)
                && cost >= 0L && current != null && (existing >= 0L || current.balance >= cost)
                && (current.redemptionRuleVersion == 2 || current.redemptionCost == cost)
                && !purchase.busy();
    }

    @Override
    public void confirm(String productId, long cost,
            NativeRedemptionFlow.Done done) {
        ui.confirmRedemption(selected.name, cost, done);
    }

    @Override
    public void adopt(long owner, NativeOrderData.Order order,
            NativeRedemptionFlow.Done done) {
        orders.acceptCreated(owner, order, done::complete);
    }

    @Override
    public void removePurchased(long owner, String cartKey,
            String productId, NativeRedemptionFlow.Done done) {
        cart.purchased(owner, cartKey, Collections.singletonList(productId),
                done::complete);
    }

    @Override
    public void trim(long owner, Set<String> productIds,
            NativeRedemptionFlow.Done done) {
        cart.retainRedemptions(owner, productIds, done::complete);
    }

    @Override
    public void pointsChanged() {
        points.invalidate();
        history.invalidate();
    }

    @Override
    public void feedback(String message) {
        ui.feedback(message);
    }

    @Override
    public void showOrders() {
        ui.showOrders();
    }

    void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Bumping generation makes a pending recovery callback do nothing.
        ++generation;
        cancelQuote();
        session.unobserve(this);
        cart.unobserve(cartListener);
        orders.unobserve(orderListener);
        redemption.unobserve(receiptListener);
        flow.close();
    }
}
