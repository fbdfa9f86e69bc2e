/*
 * Builds the app's account-bound stores (session, cart, products, orders, artwork, points,
 * checkouts, redemption, wishes, welfare, updates, public notices), wires them to each other, and
 * merges their state into one JSON snapshot for listeners. The constructor creates the stores and
 * registers the session, order and change callbacks. start() begins session, public state and
 * update loading; resumed() refreshes on foreground; close() shuts everything down in a fixed
 * order. Change callbacks update a few cached fields and call publish(), which rebuilds the
 * snapshot, drops it if its text equals the last one sent, and hands each listener its own copy.
 * Nothing is published before start() or after close().
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeBusiness {
    /**
     * Receives a full snapshot. During publish each listener gets a separate copy parsed from the
     * same text.
     */
    interface Listener {
        void changed(JSONObject state);
    }

    /**
     * The session listeners are kept in fields so close() can unobserve the same instances it
     * registered.
     */
    private final NativeSession.Listener welfareScope =
        (snapshot, changed) -> bindWelfare(snapshot, changed);
    private final NativeSession.Listener wishScope =
        (snapshot, changed) -> bindWishes(snapshot);
    private final NativeSession.Listener inviteScope =
        (snapshot, changed) -> bindInvite(snapshot);
    final NativePublicState publicState;
    final NativeUpdates updates;
    private final NativeAccountRequests requests;
    final NativeSession session;
    final NativeInvitePending invitePending;
    private final NativeLegacyImport legacy;
    final NativeCartStore cart;
    final NativeCartProducts products;
    final NativeOrdersStore orders;
    final NativeOrderArtwork artwork;
    final NativePointsStore points;
    final NativePointsHistory history;
    final NativeCheckout checkout;
    final NativeCartCheckout purchase;
    private final NativeAccountState binding;
    final NativeRedemption redemption;
    final NativePointsRedemption redeem;
    final NativeCheckout pointsCheckout;
    final NativeCartPointsCheckout cartPoints;
    final NativeWishes wishes;
    final NativeWelfareFlow welfare;
    /**
     * Keeps registration order and ignores duplicates. Observing the same listener twice registers
     * it once, but still delivers a snapshot on each call.
     */
    private final LinkedHashSet<Listener> listeners =
        new LinkedHashSet<>();
    /**
     * An order change recomputes welfare eligibility first and then the artwork selection; order
     * feedback messages are discarded here.
     */
    private final NativeOrdersStore.Listener artworkOrders =
        new NativeOrdersStore.Listener() {
            @Override public void changed(boolean invalidate) {
                syncWelfareOwnership();
                syncArtwork();
            }
            @Override public void feedback(String message) {}
        };
    /**
     * started and closed gate every entry point; once closed, start() cannot run again.
     */
    private boolean started;
    private boolean closed;
    /**
     * announcement, update, wishOwner and wishUnread are cached values that snapshot() merges into
     * the navigation state.
     */
    private JSONObject announcement;
    private boolean update;
    private boolean wishUnread;
    private long wishOwner;
    /**
     * Starts empty, so the first publish after start always goes out, because a snapshot's text is
     * never empty.
     */
    private String lastPublished = "";
    /**
     * The owner and owned set last seen by syncWelfareOwnership, used to detect when welfare
     * eligibility must be invalidated.
     */
    private long welfareOwnedOwner;
    private Set<String> welfareOwned =
        Collections.emptySet();

    NativeBusiness(
        Activity activity,
        AppNetworkBridge network,
        NativeCatalog.Transport catalog,
        BooleanSupplier storefrontClosed,
        Ui ui,
        NativeUpdates.Session updateSession
    ) {
        // Precondition: the old storefront must already report closed, or construction fails
        // before any store is created.
        if (!storefrontClosed.getAsBoolean()) {
            throw new IllegalStateException(
                "Old storefront must stop before native business starts"
            );
        }
        publicState = new NativePublicState(
            new NativePublicRequests(network),
            new NativePublicCache(activity),
            SystemClock::elapsedRealtime
        );
        // Each public-state change re-reads the non-personal notice and republishes it; before
        // start(), publish does nothing, but the value is kept.
        publicState.observe(() -> {
            announcement = publicState.noticeFor(false);
            publish();
        });
        try {
            PackageInfo installed = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            // The channel is "test" for any version name containing a hyphen and "stable"
            // otherwise.
            updates = new NativeUpdates(
                installed.versionName.contains("-")
                    ? "test"
                    : "stable",
                installed.versionName,
                installed.getLongVersionCode(),
                Build.VERSION.SDK_INT,
                new NativeUpdateRequests(network),
                new NativeUpdatesCache(activity),
                updateSession
            );
        } catch (PackageManager.NameNotFoundException missing) {
            // The app's own package should always be found; if it is not, the checked exception is
            // rethrown as unchecked and construction fails.
            throw new IllegalStateException(missing);
        }
        updates.observe(() ->
            updateAvailable(updates.available())
        );
        // Account requests report an unauthorized owner back through unauthorized(), which
        // forwards it to the session.
        requests = new NativeAccountRequests(network, this::unauthorized);
        session = new NativeSession(
            new NativeSessionRequests(network),
            new NativeSessionCache(activity),
            SystemClock::elapsedRealtime,
            null
        );
        NativeRecordRefreshCache.bind(session, activity);
        invitePending = new NativeInvitePending(activity);
        session.observe(inviteScope);
        legacy = new NativeLegacyImport(new NativeLegacyReader(
            activity,
            storefrontClosed
        ));
        NativeCartCache cartCache = new NativeCartCache(activity);
        // The cart's delayed restore tasks run on the main looper; cancel removes any pending copy
        // of the same task.
        Handler cartRestoreUi = new Handler(Looper.getMainLooper());
        cart = new NativeCartStore(cartCache, legacy, requests,
            SystemClock::elapsedRealtime,
            new NativeCartStore.Scheduler() {
                @Override public void post(Runnable task, long delay) {
                    cartRestoreUi.postDelayed(task, delay);
                }
                @Override public void cancel(Runnable task) {
                    cartRestoreUi.removeCallbacks(task);
                }
            });
        products = new NativeCartProducts(
            new NativeCartProductsCache(activity),
            new NativeCartProductRequests(catalog),
            SystemClock::elapsedRealtime
        );
        orders = new NativeOrdersStore(activity, requests, null);
        artwork = new NativeOrderArtwork(
            new NativeOrderArtworkCache(activity),
            new NativeCartProductRequests(catalog),
            SystemClock::elapsedRealtime
        );
        // Registered before artwork is observed, so order changes can select artwork as soon as
        // the stores exist.
        orders.observe(artworkOrders);
        artwork.observe(NativeBusiness.this::publish);
        // A single clock, shared by points and history, supplies elapsed time and wall time.
        NativePointsStore.Clock pointsClock =
            new NativePointsStore.Clock() {
                @Override public long elapsed() {
                    return SystemClock.elapsedRealtime();
                }
                @Override public long wallTime() {
                    return System.currentTimeMillis();
                }
            };
        points = new NativePointsStore(
            new NativePointsCache(activity),
            requests,
            pointsClock
        );
        history = new NativePointsHistory(
            new NativePointsHistoryCache(activity),
            requests,
            pointsClock
        );
        checkout = new NativeCheckout(
            new NativeCheckoutCache(activity),
            legacy,
            requests,
            SystemClock::elapsedRealtime,
            null
        );
        purchase = new NativeCartCheckout(
            cart,
            products,
            orders,
            checkout,
            ui
        );
        // The guest merge shares the cart's cache and legacy import with the cart store.
        NativeGuestCartMerge guestCart = new NativeGuestCartMerge(
            cartCache,
            legacy,
            cart,
            null
        );
        // The account binding drives the cart, order, points and checkout stores from the session,
        // and republishes through publish when it changes.
        binding = new NativeAccountState(
            session,
            requests::account,
            cart,
            products,
            orders,
            points,
            history,
            checkout,
            purchase,
            guestCart,
            NativeBusiness.this::publish
        );
        redemption = new NativeRedemption(
            new NativeRedemptionCache(activity),
            requests,
            SystemClock::elapsedRealtime
        );
        redeem = new NativePointsRedemption(
            session,
            cart,
            orders,
            points,
            history,
            redemption,
            purchase,
            ui,
            requests
        );
        // A second checkout with its own cache key. Its legacy source always completes with an
        // empty journal for the requested key, so nothing legacy is imported for the points cart.
        pointsCheckout = new NativeCheckout(
            new NativeCheckoutCache(activity, "points-cart"),
            (key, done) ->
                done.complete(NativeCheckoutJournal.empty(key), null),
            requests,
            SystemClock::elapsedRealtime,
            null,
            true
        );
        cartPoints = new NativeCartPointsCheckout(
            session,
            cart,
            products,
            orders,
            points,
            history,
            pointsCheckout,
            checkout,
            purchase,
            requests,
            ui
        );
        // Passes the redemption's busy state as the blocking condition for the cart points
        // checkout.
        cartPoints.blockWhile(redeem::busy);
        wishes = new NativeWishes(
            new NativeWishesCache(activity),
            requests,
            new NativeWishes.Clock() {
                @Override public long elapsed() {
                    return SystemClock.elapsedRealtime();
                }
                @Override public long wallTime() {
                    return System.currentTimeMillis();
                }
            }
        );
        // Wish changes go through wishReminder, which drops them unless the owner matches the
        // current session.
        wishes.observe(() ->
            wishReminder(wishes.owner(), wishes.unread() > 0L)
        );
        session.observe(wishScope);
        welfare = new NativeWelfareFlow(
            requests,
            SystemClock::elapsedRealtime,
            new NativeWelfareFlow.Listener() {
                @Override public void changed() {
                    NativeBusiness.this.publish();
                }
                @Override public void claimed(String productId) {
                    orders.paymentReturned();
                }
            },
            activity.getSharedPreferences(
                "welfare_display_v1", Activity.MODE_PRIVATE
            )
        );
        session.observe(welfareScope);
    }

    private void bindWelfare(
        NativeSession.Snapshot snapshot,
        boolean changed
    ) {
        // The account counts as signed in only when the owner is positive and verified; the
        // session's changed flag is passed through.
        welfare.account(
            snapshot.owner(),
            snapshot.owner() > 0L && snapshot.verified,
            changed
        );
    }

    private void bindWishes(NativeSession.Snapshot snapshot) {
        wishes.account(
            snapshot.owner(),
            snapshot.owner() > 0L && snapshot.verified
        );
    }

    private void bindInvite(NativeSession.Snapshot snapshot) {
        if (invitePending == null) return;
        // A verified owner switches the pending invite to that account. A checked, idle guest
        // session without a user and not expired starts guest mode. Any other state, such as busy,
        // unchecked or expired, leaves the pending invite unchanged.
        if (snapshot.verified && snapshot.owner() > 0L) {
            invitePending.accountChanged(snapshot.owner());
        } else if (snapshot.checked && !snapshot.busy
            && snapshot.user == null && !snapshot.expired) {
            invitePending.beginGuest();
        }
    }

    private void unauthorized(long owner) {
        // After close(), unauthorized responses no longer reach the session.
        if (!closed) session.unauthorized(owner);
    }

    NativeAccountTransport growthTransport() {
        // Returns the same account request object used by every store here.
        return requests;
    }

    void start() {
        // Calling start() again, or after close(), does nothing.
        if (closed || started) return;
        started = true;
        session.start();
        publicState.start();
        updates.start();
        // Publishes right away, so listeners get the state gathered before start.
        publish();
    }

    void resumed() {
        // Runs only between start() and close().
        if (!started || closed) return;
        binding.resumed();
        cartPoints.retryRecovery();
        publicState.ensure();
        wishes.summary();
    }

    void observe(Listener listener) {
        // After close(), listeners are neither registered nor called. Before start(), a new
        // listener still receives the current snapshot immediately.
        if (closed) return;
        listeners.add(listener);
        listener.changed(snapshot());
    }

    void unobserve(Listener listener) {
        // Allowed at any time, including after close() has already cleared the set.
        listeners.remove(listener);
    }

    JSONObject snapshot() {
        try {
            NativeSession.Snapshot account = session.snapshot();
            // ledger needs a positive session owner and orders loaded for that same owner; ready
            // also needs both the session and the orders verified. A guest with owner 0 therefore
            // gets empty owned lists and false completion flags.
            boolean ledger = account.owner() > 0L
                && orders.owner() == account.owner();
            boolean ready = account.verified
                && ledger && orders.verified();
            // Read once, so orderNow and the welfare download states are computed from the same
            // moment.
            long now = orders.now();
            // Extends the navigation snapshot with order fields, all emptied when ledger is false.
            // For a guest, localOrderDisplayReady depends only on session restore or check; the
            // ownedHistory fields require ready.
            return NativeNavigationState.snapshot(
                account,
                cart,
                orders,
                points,
                announcement,
                wishOwner,
                wishUnread,
                update
            ).put(
                "displayOwnedProductIds",
                new JSONArray(ledger
                    ? orders.displayOwnedProductIds()
                    : Collections.<String>emptySet())
            ).put(
                "displayDownloadStates",
                ledger
                    ? orders.displayDownloadStates()
                    : new JSONObject()
            ).put(
                "displayWelfareDownloads",
                ledger
                    ? orders.displayWelfareDownloads(now)
                    : new JSONObject()
            ).put(
                "orderNow",
                now
            ).put(
                "displayWelfareClaimedProductIds",
                new JSONArray(ledger
                    ? orders.displayWelfareClaims()
                    : Collections.<String>emptySet())
            ).put(
                "displayOwnershipComplete",
                ledger && orders.displayOwnershipComplete()
            ).put(
                "localOrderDisplayReady",
                account.owner() == 0L
                    ? session.localRestored() || account.checked
                    : ledger && orders.localDisplayReady()
            ).put(
                "sessionRestored",
                session.localRestored() || account.checked
            ).put(
                "artwork",
                artwork.snapshot()
            ).put(
                "personalNotice",
                publicState.noticeFor(true)
            ).put(
                "ownedProductIds",
                ownedProductIds()
            ).put(
                "ownedHistoryComplete",
                ready && orders.ownedHistoryComplete()
            ).put(
                "ownedHistoryLegacy",
                ready && orders.ownedHistoryLegacy()
            ).put(
                "ownedHistoryLoaded",
                ready && orders.ownedHistoryLoaded()
            ).put(
                "ownedHistoryReading",
                ready && orders.busy()
            ).put(
                "ownedHistoryError",
                ready
                    ? orders.error()
                    : ""
            ).put(
                "welfare",
                welfare.snapshot()
            );
        } catch (JSONException e) {
            // The checked JSON exception from put is rethrown as unchecked.
            throw new IllegalStateException(e);
        }
    }

    private JSONArray ownedProductIds() {
        JSONArray result = new JSONArray();
        // Applies the same rule as ready in snapshot(), using fresh session snapshots; a mismatch
        // yields an empty array.
        if (!session.snapshot().verified
            || orders.owner() != session.snapshot().owner()
            || !orders.verified()) {
            return result;
        }
        // Ids keep the order in which the orders store yields them.
        for (String id : orders.ownedProductIds()) result.put(id);
        return result;
    }

    private void syncWelfareOwnership() {
        if (welfare == null) return;
        // Unverified orders count as owner 0, so losing verification also counts as an owner
        // change.
        long owner = orders.verified() ? orders.owner() : 0L;
        Set<String> owned = orders.ownedProductIds();
        // Eligibility is invalidated only when the owner or the owned set actually differs. A copy
        // is stored so the next comparison is against the set as it is now.
        if (owner != welfareOwnedOwner
            || !owned.equals(welfareOwned)) {
            welfareOwnedOwner = owner;
            welfareOwned = new LinkedHashSet<>(owned);
            welfare.invalidateEligibility();
        }
    }

    private void syncArtwork() {
        if (closed) return;
        // Collects the product ids of every line across all orders, skipping empty ids and keeping
        // first-seen order without duplicates.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (NativeOrderData.Order order : orders.orders()) {
            for (NativeOrderData.Line line : order.lines) {
                if (!line.productId.isEmpty()) ids.add(line.productId);
            }
        }
        // Artwork is selected for the orders store's owner, not the session's.
        artwork.select(orders.owner(), ids);
    }

    void announcement(JSONObject value) {
        if (closed) return;
        try {
            // The string round trip makes a separate copy, so later changes to the caller's object
            // do not alter the published state. A parse failure keeps the previous announcement
            // and skips publishing.
            announcement = value == null
                ? null
                : new JSONObject(value.toString());
        } catch (JSONException ignored) {
            return;
        }
        publish();
    }

    void wishReminder(long owner, boolean unread) {
        // Reminders for a non-positive owner, or for an owner other than the current session's,
        // are dropped.
        if (closed || owner <= 0L
            || session.snapshot().owner() != owner) return;
        wishOwner = owner;
        wishUnread = unread;
        publish();
    }

    void updateAvailable(boolean value) {
        if (closed) return;
        update = value;
        publish();
    }

    private void publish() {
        // Before start(), changes only update the cached fields; they appear in the first snapshot
        // after start.
        if (closed || !started) return;
        String value = snapshot().toString();
        // Deduplicates by text, so repeated callbacks carrying identical state notify nobody.
        if (value.equals(lastPublished)) return;
        lastPublished = value;
        // Iterating a copy lets a listener observe or unobserve during delivery. The closed check
        // stops delivery if a listener calls close().
        for (Listener listener : new ArrayList<>(listeners)) {
            if (closed) return;
            try {
                // Each listener parses its own object, so one listener mutating its copy cannot
                // affect another.
                listener.changed(new JSONObject(value));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void close() {
        if (closed) return;
        // closed is set first, so callbacks fired during shutdown hit the closed guards instead of
        // publishing.
        closed = true;
        listeners.clear();
        // Each session scope is unobserved just before its store closes, and orders drops the
        // artwork listener before artwork and orders close; account requests close last.
        session.unobserve(welfareScope);
        welfare.close();
        session.unobserve(inviteScope);
        invitePending.close();
        session.unobserve(wishScope);
        wishes.close();
        updates.close();
        publicState.close();
        cartPoints.close();
        pointsCheckout.close();
        redeem.close();
        redemption.close();
        binding.close();
        purchase.close();
        session.close();
        cart.close();
        products.close();
        orders.unobserve(artworkOrders);
        artwork.close();
        orders.close();
        points.close();
        history.close();
        checkout.close();
        legacy.close();
        requests.close();
    }

    /**
     * Combines the UI callbacks of the cart checkout, points redemption and cart points checkout,
     * so one object serves all three.
     */
    interface Ui
        extends NativeCartCheckout.Ui,
            NativePointsRedemption.Ui,
            NativeCartPointsCheckout.Ui {
    }
}
