package cn.midelia.app;

/**
 * Keeps the account-bound stores in step with the session. When the owner, trust state or
 * guest-record permission changes, it rebinds the gate, checkout, cart, orders, points and
 * history, then reselects cart products and publishes once. Store callbacks are ignored while
 * rebinding, so listeners see a single change. It also runs at most one checkout recovery at a
 * time, started only when cart, orders and checkout are ready. Each recovery is tagged with
 * recoveryGeneration, so one that finishes after a switch or close is ignored.
 */
final class NativeAccountState implements NativeSession.Listener {
    interface Gate {
        void account(long generation, boolean restored);
    }

    interface Listener {
        void changed();
    }

    private final NativeSession session;
    private final Gate gate;
    private final NativeCartStore cart;
    private final NativeCartProducts products;
    private final NativeOrdersStore orders;
    private final NativePointsStore points;
    private final NativePointsHistory history;
    private final NativeCheckout checkout;
    private final NativeCartCheckout purchase;
    private final Listener listener;
    private final NativeGuestCartMerge guestMerge;
    private NativePointsData lastPoints;
    /**
     * Starts at -1, so the first snapshot whose owner differs from -1 always rebinds.
     */
    private long owner = -1;
    private boolean verified;
    private boolean guestAllowed;
    private boolean rebinding;
    private boolean closed;
    private boolean recovering;
    private boolean recoveryWanted;
    /**
     * Bumped on every rebind and on close, which makes an outstanding recovery callback stale.
     */
    private long recoveryGeneration;
    private final NativeCartStore.Listener cartListener =
        new NativeCartStore.Listener() {
            @Override public void changed(boolean verified) {
                cartChanged();
            }

            @Override public void feedback(String message) {
            }
        };
    private final NativeOrdersStore.Listener ordersListener =
        new NativeOrdersStore.Listener() {
            @Override public void changed(boolean verified) {
                storeChanged();
            }

            @Override public void feedback(String message) {
            }
        };
    private final NativePointsStore.Listener pointsListener =
        new NativePointsStore.Listener() {
            @Override public void changed(boolean verified) {
                pointsChanged(verified);
            }

            @Override public void feedback(String message) {
            }
        };
    private final NativeCheckout.Listener checkoutListener = () -> storeChanged();

    NativeAccountState(
        NativeSession session,
        Gate gate,
        NativeCartStore cart,
        NativeCartProducts products,
        NativeOrdersStore orders,
        NativePointsStore points,
        NativePointsHistory history,
        NativeCheckout checkout,
        NativeCartCheckout purchase,
        Listener listener
    ) {
        this(
            session,
            gate,
            cart,
            products,
            orders,
            points,
            history,
            checkout,
            purchase,
            null,
            listener
        );
    }

    NativeAccountState(
        NativeSession session,
        Gate gate,
        NativeCartStore cart,
        NativeCartProducts products,
        NativeOrdersStore orders,
        NativePointsStore points,
        NativePointsHistory history,
        NativeCheckout checkout,
        NativeCartCheckout purchase,
        NativeGuestCartMerge guestMerge,
        Listener listener
    ) {
        this.guestMerge = guestMerge;
        this.session = session;
        this.gate = gate;
        this.cart = cart;
        this.products = products;
        this.orders = orders;
        this.points = points;
        this.history = history;
        this.checkout = checkout;
        this.purchase = purchase;
        this.listener = listener;
        cart.observe(cartListener);
        orders.observe(ordersListener);
        points.observe(pointsListener);
        checkout.observe(checkoutListener);
        session.observe(this);
    }

    @Override public void changed(NativeSession.Snapshot state, boolean manual) {
        if (closed) return;
        long restored = state.owner();
        // Trust needs a positive owner. Guest records are allowed only for owner 0 once the
        // session has checked. An unchanged triple only republishes.
        boolean trusted = restored > 0 && state.verified;
        boolean records = restored == 0 && state.checked;
        if (owner == restored && verified == trusted && guestAllowed == records) {
            publish();
            return;
        }
        boolean ownerChanged = owner != restored;
        owner = restored;
        verified = trusted;
        guestAllowed = records;
        long generation = ++recoveryGeneration;
        recovering = false;
        // A new verified account always gets one recovery attempt, and an unverified one gets
        // none.
        recoveryWanted = verified;
        rebinding = true;
        // The finally block resets rebinding even if a store throws, otherwise every later
        // callback would be ignored.
        try {
            gate.account(owner, verified);
            checkout.account(owner, verified);
            // The guest cart (owner 0) follows guestAllowed, while signed-in carts follow
            // verification.
            cart.account(owner, owner == 0 ? guestAllowed : verified);
            orders.account(owner, verified);
            points.account(owner, verified);
            history.account(owner, verified);
            // The points baseline is dropped only on an owner change, so history is never
            // invalidated by comparing two accounts.
            if (ownerChanged) lastPoints = null;
            purchase.accountChanged();
        } finally {
            rebinding = false;
        }
        // A store callback during rebinding may have closed this object or started a newer rebind,
        // so only the latest snapshot finishes the sequence.
        if (closed || generation != recoveryGeneration) return;
        if (guestMerge != null) guestMerge.account(owner, verified);
        products.select(owner, cart.ids());
        lastPoints = points.value();
        publish();
        recover();
    }

    private void cartChanged() {
        if (closed || rebinding) return;
        products.select(cart.owner(), cart.ids());
        publish();
        recover();
    }

    private void storeChanged() {
        if (closed || rebinding) return;
        publish();
        recover();
    }

    private void pointsChanged(boolean verified) {
        if (closed || rebinding) return;
        NativePointsData current = points.value();
        // History is invalidated only for a verified value that differs from a known previous
        // value; the first value after a reset only sets the baseline.
        if (verified && current != null && lastPoints != null
            && !current.same(lastPoints)) {
            history.invalidate();
        }
        lastPoints = current;
        publish();
    }

    private void publish() {
        if (!closed && !rebinding && listener != null) listener.changed();
    }

    void resumed() {
        if (closed) return;
        // session.check may call changed synchronously and rebind, so the state is checked again
        // afterwards. Unverified accounts only sync the cart and orders.
        session.check(false);
        if (closed || rebinding) return;
        cart.sync(false);
        orders.ensure();
        if (!verified) return;
        products.refresh(false);
        points.ensure(false);
        recover();
    }

    private void recover() {
        // Recovery waits until cart, orders and checkout are all ready and nothing else is busy. A
        // blocked attempt stays wanted and is retried by later store callbacks.
        if (closed || rebinding || !verified || !recoveryWanted
            || recovering || purchase.busy()
            || !cart.ready() || !orders.loaded()
            || !checkout.ready() || checkout.busy()) return;
        recoveryWanted = false;
        recovering = true;
        long generation = recoveryGeneration;
        purchase.recover(completed -> {
            // The completed flag is not used. recoveryWanted stays false afterwards, so another
            // attempt needs retryRecovery or a new account.
            if (closed || generation != recoveryGeneration) return;
            recovering = false;
            publish();
        });
    }

    void retryRecovery() {
        if (closed || !verified || recovering) return;
        recoveryWanted = true;
        recover();
    }

    void close() {
        if (closed) return;
        closed = true;
        // The bump ensures that a recovery still running cannot publish after close.
        recoveryGeneration++;
        if (guestMerge != null) guestMerge.close();
        session.unobserve(this);
        cart.unobserve(cartListener);
        orders.unobserve(ordersListener);
        points.unobserve(pointsListener);
        checkout.unobserve(checkoutListener);
    }
}
