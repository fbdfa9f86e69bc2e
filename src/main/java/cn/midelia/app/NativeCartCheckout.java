/*
 * Gates and runs checkout for either a set of checked cart ids or a single product with its own
 * price quote. start checks that cart and orders are ready and belong to the same owner, and opens
 * the orders view instead when an order awaiting payment shares any of the items. It then verifies
 * the products (or quotes the single product), asks the Ui to verify payment, and hands the ids to
 * NativeCheckoutFlow. This class answers that flow's Host callbacks. A serial stamp plus an owner
 * marker makes callbacks from a cancelled, replaced or closed check, or one made after an account
 * switch, return without effect. An orders listener recovers journal entries whose orders no
 * longer await payment.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class NativeCartCheckout implements NativeCheckoutFlow.Host {
    interface Ui {
        boolean paymentAvailable();
        /**
         * The default answers synchronously with paymentAvailable.
         */
        default void verifyPayment(NativeCheckoutFlow.Done done) {
            done.complete(paymentAvailable());
        }
        void confirm(int items, long cents, NativeCheckoutFlow.Done done);
        void feedback(String text);
        void showOrders();
    }

    interface Receipts {
        Set<String> get(long owner);
    }

    private final NativeCartStore cart;
    private final NativeCartProducts products;
    private final NativeOrdersStore orders;
    private final NativeCheckout checkout;
    private final Ui ui;
    private final NativeCheckoutFlow flow;

    /**
     * checking covers the span from start until the flow takes over or the check is cancelled.
     * After that, busy() relies on flow.busy().
     */
    private boolean checking, closed;
    /**
     * Incremented by every start and every cancel, so callbacks carrying an older stamp become
     * stale.
     */
    private long serial;
    /**
     * The caller's Done, held until it is passed to the flow or completed with false by
     * cancelCheck.
     */
    private NativeCartStore.Done pending;
    /**
     * Prices captured at confirm. While it is empty, eligible does not compare against it.
     */
    private Map<String, Long> quoted = Collections.emptyMap();
    // Single-product checkout: the product, its quote and the pending quote request.
    private String directProduct = "";
    private NativeCartProducts.Item directQuote;
    private String directToken;
    /**
     * Lets a single-product caller abort when its view is gone. It is checked after each async
     * step and in eligible.
     */
    private BooleanSupplier directVisible = () -> true;
    private Receipts extraReceipts = owner -> Collections.emptySet();
    private final NativeOrdersStore.Listener orderUpdates =
            new NativeOrdersStore.Listener() {
                @Override public void changed(boolean normal) {
                    reconcileCompletedPayments();
                }
                @Override public void feedback(String text) {}
            };

    NativeCartCheckout(NativeCartStore cart, NativeCartProducts products,
            NativeOrdersStore orders, NativeCheckout checkout, Ui ui) {
        this.cart = cart;
        this.products = products;
        this.orders = orders;
        this.checkout = checkout;
        this.ui = ui;
        flow = new NativeCheckoutFlow(checkout, this);
        orders.observe(orderUpdates);
    }

    void extraReceipts(Receipts value) {
        // null installs a supplier that returns null, so retainCheckouts completes false instead
        // of treating it as "no extras".
        extraReceipts = value == null ? owner -> null : value;
    }

    void start(List<String> checkedIds, NativeCartStore.Done done) {
        start(checkedIds, "", () -> true, done);
    }

    void startSingle(String productId, BooleanSupplier visible, NativeCartStore.Done done) {
        start(Collections.singletonList(productId), productId, visible, done);
    }

    private void start(List<String> checkedIds, String product, BooleanSupplier visible,
            NativeCartStore.Done done) {
        // Fails synchronously while a pre-check or flow is running, or after close.
        if (closed || busy()) {
            done.complete(false);
            return;
        }
        String basketKey;
        try {
            // Any exception from basketKey on these ids fails the start quietly.
            basketKey = NativeCartJournal.basketKey(checkedIds);
        } catch (Exception ignored) {
            done.complete(false); return;
        }
        // Only a cart checkout requires every checked id to still be in the cart. A single product
        // may be outside it.
        if (!cart.ready() || !verified()
                || (product.isEmpty() && !cart.ids().containsAll(checkedIds))
                || !visible.getAsBoolean()) {
            ui.feedback("购物车尚未同步，请稍后重试");
            done.complete(false);
            return;
        }
        // An overlapping unpaid order blocks a second order and shows the orders view instead.
        if (openOutstandingOrder(checkedIds, basketKey)) {
            done.complete(false); return;
        }
        // Captured so that callbacks arriving after an account switch fail current().
        long marker = owner();
        long stamp = ++serial;
        List<String> ids = new ArrayList<>(checkedIds);
        checking = true;
        pending = done;
        quoted = Collections.emptyMap();
        directProduct = product;
        directVisible = visible;
        if (product.isEmpty()) {
            products.verify(ids, ok -> verifiedProduct(stamp, marker, ids, ok));
        } else {
            String token = products.quoteSingle(product, quote -> {
                if (!current(stamp, marker)) return;
                directToken = null;
                directQuote = quote;
                verifiedProduct(stamp, marker, ids, quote != null);
            });
            if (current(stamp, marker) && directQuote == null) directToken = token;
        }
    }

    private void verifiedProduct(long stamp, long marker, List<String> ids,
            boolean ok) {
        if (!current(stamp, marker)) return;
        if (!directVisible.getAsBoolean()) { cancelCheck(); return; }
        if (!ok) { reject("商品暂未核对成功，请联网后重试"); return; }
        // Visibility and currency are rechecked because payment verification may finish later.
        ui.verifyPayment(paymentOk -> {
            if (!current(stamp, marker)) return;
            if (!directVisible.getAsBoolean()) { cancelCheck(); return; }
            if (!paymentOk) {
                reject("暂时无法确认付款服务，请稍后重试"); return;
            }
            // pending is handed over and checking cleared before flow.start, so busy() now depends
            // on the flow. When the flow ends, the single-product state is cleared, the caller is
            // told, and completed payments are reconciled.
            NativeCartStore.Done finish = pending;
            pending = null; checking = false;
            flow.start(ids, result -> {
                clearDirect();
                finish.complete(result);
                reconcileCompletedPayments();
            });
        });
    }

    private boolean openOutstandingOrder(List<String> ids, String basketKey) {
        // A null recovery list means nothing can block this start.
        List<NativeCheckoutJournal.Entry> entries = checkout.recovery(owner());
        if (entries == null) return false;
        for (NativeCheckoutJournal.Entry entry : entries) {
            // An entry blocks when its order is still awaiting payment and its comma-separated
            // basket shares any id with the checked ids. For example, checked [a, b] against
            // basket "b,c" blocks on b. The extra message appears only when the checked basket key
            // differs from the entry's.
            if (!awaitingPayment(currentOrder(entry.order))
                    || Collections.disjoint(ids,
                            Arrays.asList(entry.basket.split(","))))
                continue;
            ui.showOrders();
            if (!basketKey.equals(entry.basket))
                ui.feedback("所选作品有待付款订单，请先核对");
            return true;
        }
        return false;
    }

    private void reconcileCompletedPayments() {
        // Returns quietly while any precondition fails. The next orders change triggers another
        // attempt.
        if (closed || busy() || !verified() || !cart.ready()
                || !orders.ownedHistoryLoaded() || orders.busy()) return;
        List<NativeCheckoutJournal.Entry> entries = checkout.recovery(owner());
        if (entries == null) return;
        for (NativeCheckoutJournal.Entry entry : entries) {
            // Only the first finished entry triggers a recover. A successful recover calls this
            // method again, which picks up the remaining entries one at a time.
            if (!awaitingPayment(currentOrder(entry.order))) {
                recover(ok -> {}); return;
            }
        }
    }

    @Override
    public NativeOrderData.Order currentOrder(NativeOrderData.Order snapshot) {
        // Until history loads, the snapshot is used as is.
        if (!orders.ownedHistoryLoaded()) return snapshot;
        for (NativeOrderData.Order order : orders.orders())
            if (order.id.equals(snapshot.id) && sameProducts(order, snapshot))
                return order;
        return snapshot;
    }

    private boolean sameProducts(NativeOrderData.Order current,
            NativeOrderData.Order snapshot) {
        // Compares product ids as a set. Each current line must remove a distinct snapshot id.
        // Snapshot {a, b} against current [a, b] matches, [a] leaves b over and fails, and [a, a]
        // fails on the second remove.
        Set<String> products = new HashSet<>();
        for (NativeOrderData.Line line : snapshot.lines) products.add(line.productId);
        for (NativeOrderData.Line line : current.lines)
            if (!products.remove(line.productId)) return false;
        return products.isEmpty();
    }

    @Override
    public boolean awaitingPayment(NativeOrderData.Order order) {
        return order.pending()
                && !order.hiddenPending(orders.now());
    }

    private boolean current(long stamp, long marker) {
        return !closed && checking && serial == stamp && owner() == marker;
    }

    private void reject(String text) {
        ui.feedback(text); cancelCheck();
    }

    private void clearDirect() {
        // Cancels any outstanding quote request, then resets the single-product state to the plain
        // cart defaults.
        products.cancelQuote(directToken);
        directToken = null;
        directQuote = null;
        directProduct = "";
        directVisible = () -> true;
    }

    private void cancelCheck() {
        // serial and checking change before done runs, so in-flight callbacks go stale and a new
        // start made from done is not rejected as busy.
        serial++; checking = false;
        NativeCartStore.Done done = pending; pending = null;
        clearDirect();
        if (done != null) done.complete(false);
    }

    void recover(NativeCartStore.Done done) {
        // Refused while a pre-check is running, so recovery cannot interleave with it.
        if (checking || closed || !cart.ready()) { done.complete(false); return; }
        flow.recover(ok -> {
            done.complete(ok);
            if (ok) reconcileCompletedPayments();
        });
    }

    void accountChanged() { cancelCheck(); flow.accountChanged(); }
    boolean busy() { return checking || flow.busy(); }

    void close() {
        // Unobserves first, so later order changes trigger no reconcile during shutdown.
        closed = true; orders.unobserve(orderUpdates);
        cancelCheck(); flow.close();
    }

    @Override public long owner() { return cart.owner(); }
    @Override
    public boolean verified() {
        return cart.verified() && orders.verified()
                && orders.owner() == cart.owner();
    }

    @Override
    public boolean eligible(List<String> ids) {
        // Each price must be above 0 and at most 1000000 cents, and so must the total: two items
        // at 600000 pass one by one but fail with a total of 1200000. After confirm, prices must
        // still equal the quote: a quoted 500 that is now 550 fails.
        if (!ui.paymentAvailable() || !cart.ready() || !directVisible.getAsBoolean()) return false;
        long total = 0;
        for (String id : ids) {
            NativeCartProducts.Item item = checkoutItem(id);
            if (item == null || item.cents <= 0
                    || item.cents > 1000000L) return false;
            if (!quoted.isEmpty() && (!quoted.containsKey(id)
                    || quoted.get(id) != item.cents)) return false;
            total += item.cents;
        }
        return total <= 1000000L;
    }

    private NativeCartProducts.Item checkoutItem(String id) {
        // The single product is priced from its own quote, not from cart product data.
        if (directProduct.equals(id)) return directQuote;
        return cart.ids().contains(id) && products.eligible(id)
                ? products.item(id) : null;
    }

    @Override
    public void confirm(List<String> ids, NativeCheckoutFlow.Done done) {
        LinkedHashMap<String, Long> snapshot = new LinkedHashMap<>();
        long total = 0;
        for (String id : ids) {
            NativeCartProducts.Item item = checkoutItem(id);
            if (item == null) { done.complete(false); return; }
            snapshot.put(id, item.cents); total += item.cents;
        }
        // Recorded before the Ui confirms, so a later eligible call rejects price changes since
        // this point.
        quoted = snapshot;
        ui.confirm(ids.size(), total, done);
    }

    @Override
    public void adopt(long owner, NativeOrderData.Order order,
            NativeCheckoutFlow.Done done) {
        orders.acceptCreated(owner, order, done::complete);
    }

    @Override
    public void removePurchased(long owner, String checkoutNo,
            List<String> ids, NativeCheckoutFlow.Done done) {
        cart.purchased(owner, checkoutNo, ids, done::complete);
    }

    @Override
    public void retainCheckouts(long owner, Set<String> checkoutNos,
            NativeCheckoutFlow.Done done) {
        // The flow's checkout numbers are merged with the extra receipts, and the cart keeps only
        // those in the combined set.
        Set<String> extra = extraReceipts.get(owner);
        if (extra == null) { done.complete(false); return; }
        Set<String> combined = new HashSet<>(checkoutNos);
        combined.addAll(extra);
        cart.retainCheckouts(owner, combined, done::complete);
    }

    @Override public void feedback(String text) { ui.feedback(text); }
    @Override public void showOrders() { ui.showOrders(); }
}
