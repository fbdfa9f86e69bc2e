/*
 * Runs a single-activity native storefront: five tab pages (home, category, cart, orders, mine)
 * built lazily into one stage, plus a separate downloads page, a product preview laid over the
 * cart, an offline cover panel and a set of sheets and dialogs. Every route request goes through
 * navigate(). It handles action routes, resolves the destination page, bumps navigationEpoch and
 * previewSerial so stale callbacks give up, swaps page visibility and starts tab motion. Business
 * state arrives as JSON snapshots in snapshotChanged(), which passes each one to every built page
 * and to the downloads page. Connectivity changes go through setConnectivityOffline(), and the
 * resumed, closed and launchPending flags decide when deferred work may run.
 */
package cn.midelia.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NativeBusiness.Ui so the business layer can ask for confirmations, show feedback and
 * open orders through this activity; the payment entry points below report that payment is
 * unavailable.
 */
class NativeAppActivity extends Activity implements NativeBusiness.Ui {
    /**
     * Static, so every activity instance shares one queue; it gets a single named background
     * thread, an action that flushes the WebView cookie store, and a failure handler that only
     * logs a warning. onPause requests a flush.
     */
    private static final AppCookieFlushQueue cookiePersistence = new AppCookieFlushQueue(
        Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "AcmeCookiePersistence")),
        () -> CookieManager.getInstance().flush(),
        failure -> Log.w("AcmeLifecycle", "COOKIE_FLUSH_FAILED"));
    /**
     * Left-to-right order used for swipe neighbours; downloads sits between category and cart here
     * even though it is not one of the five stage pages.
     */
    private static final String[] SWIPE_ROUTES =
        {"home", "category", "downloads", "cart", "orders", "mine"};
    private FrameLayout stage;
    private NativeStorefront home, cartPreview;
    private NativeCategories categories;
    private NativeCartPage cart;
    private NativeOrdersPage orders;
    private NativeMinePage mine;
    private NativeDownloads downloads;
    private NativeDownloadChoice downloadChoice;
    private NativeAuthSheet auth;
    private NativeWishSheet wishes;
    private NativeUpdateSheet updates;
    private NativeSupportSheet support;
    private NativeConnectionHelpSheet connectionHelpSheet;
    private TextView toast;
    private LocalPageResources resources;
    private NativeStorefront.Host catalogHost;
    private AppNetworkBridge network;
    private NativeBusiness business;
    private AppNetworkObserver connection;
    private NativeGrowthPanel confirmation;
    private Dialog guide;
    private NativeUnpackPanel guidePanel;
    /**
     * confirmation fields track the one dialog that ask() may have open. paymentReturn holds a
     * checkout return until orders are verified and loaded. closed is set first in onDestroy and
     * turns deferred callbacks into no-ops. downloadRequested marks a downloads open request that
     * waits for the local session restore and the launch reveal.
     */
    private boolean confirmationAccepted, confirmationRequiresNetwork, paymentReturn, closed, downloadRequested, resumed;
    /**
     * launchPending stays true while the cold-start launch motion owns the screen;
     * restoreAuthAfterLaunch and restoreGalleryAfterLaunch hold restores deferred until the
     * reveal, and freshHomeLaunch lets prepareColdHomeTabsOnce do its work once.
     */
    private boolean started, launchPending, restoreAuthAfterLaunch, freshHomeLaunch;
    private boolean networkOffline;
    private Runnable restoreGalleryAfterLaunch;
    /**
     * active is the visible tab key; lastOrderTab records whether cart or orders was used last, so
     * the order-center route resolves to it. previewToken is the in-flight catalog request for a
     * cart preview, and downloadArtworkSignature suppresses repeated artwork pushes.
     */
    private String active = "home", lastOrderTab = "cart", previewToken, downloadArtworkSignature = "";
    /**
     * Order line id left by a downloads recovery; the next arrival at the orders page locates it
     * and clears it.
     */
    private String pendingRecoveryOrder = "";
    /**
     * navigationEpoch and previewSerial are captured by deferred work and bumped to invalidate it;
     * stageVisibility and stageAccessibility keep the stage's own values while the offline panel
     * covers it.
     */
    private int navigationEpoch, previewSerial, stageVisibility, stageAccessibility;
    private boolean stageCovered, registeringAccount;
    /**
     * Epoch and uptime deadline of the deferred cold-start build of the order tabs; a deadline of
     * 0 means none is pending.
     */
    private int prepareOrderTabEpoch;
    private long prepareOrderTabUntil;
    /**
     * Cart owner at the moment the preview was built; a snapshot whose cart owner differs closes
     * the preview.
     */
    private long cartPreviewOwner;
    private JSONObject lastSnapshot;
    /**
     * saved is the bundle given to onCreate, kept so lazily built pages can restore from it;
     * pendingCartPreview waits until the cart is active, ready and verified.
     */
    private Bundle saved, pendingCartPreview;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final NativeLaunchMotion launchMotion = new NativeLaunchMotion(this::trace);
    private final CartPreviewHandoff cartPreviewHandoff = new CartPreviewHandoff();
    private final NativeImages.PreviewMemory previewMemory = new NativeImages.PreviewMemory();
    private final AppKeyboardVisibility keyboard = new AppKeyboardVisibility();
    /**
     * Fades the toast out over 240 ms while nudging it down, then hides it; feedback() posts it
     * 2.4 s after each message it shows.
     */
    private final Runnable hideToast = () -> { if (toast != null) toast.animate().alpha(0f)
        .translationY(dp(5)).setDuration(240).withEndAction(() -> toast.setVisibility(View.INVISIBLE)).start(); };
    private final NativeTabSwipe tabSwipe = new NativeTabSwipe();
    private NativeTabPageMotion tabPageMotion;
    private String pilotAlbumOwner = "", pilotAlbumId = "";

    /**
     * Passes points changes to the cart page, and shows points feedback only while the cart is the
     * active tab.
     */
    private final NativePointsStore.Listener cartPointsUi = new NativePointsStore.Listener() {
        @Override public void changed(boolean authorityChanged) {
            if (cart != null) cart.pointsChanged();
        }
        @Override public void feedback(String message) {
            if (cart != null && active.equals("cart")) NativeAppActivity.this.feedback(message);
        }
    };

    /**
     * Reposts itself every 30 s but stops once paused, closed or without a business layer;
     * onResume removes and reposts it, so only one chain runs at a time.
     */
    private final Runnable refreshNotices = new Runnable() {
        @Override public void run() {
            if (resumed && !closed && business != null) {
                business.publicState.refreshNotices();
                // Home is not refreshed while a downloads page is shown or requested, because it
                // sits beneath that page.
                if ("home".equals(active) && home != null && !downloadRequested && !downloads.isShowing()) {
                    home.refreshVisibleHome();
                }
                ui.postDelayed(this, 30_000);
            }
        }
    };

    /**
     * Builds the view tree, the business layer and its observers, then picks and opens the start
     * page. Order matters here: the offline panel and connectivity are set before any page is
     * built, business exists before navigate(start), and the launch-motion hooks are added after
     * the start page is mounted.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        saved = state;
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF141118));
        // On Android 12 and later the system splash hands its view to launchMotion; the
        // neighbouring tabs are built only when this launch still owns the task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSplashScreen().setOnExitAnimationListener(splashView -> {
                boolean owned = openingTask();
                launchMotion.exit(splashView, splashView.getIconView(), splashView::remove, owned);
                if (owned) prepareColdHomeTabsOnce();
            });
        }
        // The keyboard stays hidden on entry, and the window resizes for it so the inset callback
        // below sees the IME height.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new NativeBrandSurface(this, NativeBrandSurface.Kind.PAGE));
        // Holds the five pages. While offlinePageCovered() is true the expression returns true for
        // every event other than a cancel, so those events count as consumed and never reach the
        // pages.
        stage = new FrameLayout(this) { @Override public boolean dispatchTouchEvent(MotionEvent ev) {
            // While the offline panel covers the pages, they receive only cancel events.
            return offlinePageCovered() && ev.getActionMasked() != MotionEvent.ACTION_CANCEL || super.dispatchTouchEvent(ev);
        } };
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        // Animates between page views inside the stage; non-swipe navigations cancel it.
        tabPageMotion = new NativeTabPageMotion(stage);
        toast = new TextView(this);
        toast.setTextSize(14); toast.setTextColor(0xFFFFF0EB); toast.setGravity(Gravity.CENTER);
        toast.setPadding(dp(18), dp(12), dp(18), dp(12));
        GradientDrawable toastShape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] {0xFF483144, 0xFF362331});
        toastShape.setCornerRadius(dp(18)); toastShape.setStroke(dp(1), 0xFF8C5C74); toast.setBackground(toastShape);
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); toast.setVisibility(View.INVISIBLE);
        // The toast sits bottom-centre, 88 dp above the bottom edge, with 24 dp side margins.
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastParams.bottomMargin = dp(88); toastParams.leftMargin = toastParams.rightMargin = dp(24);
        root.addView(toast, toastParams);
        // Added after the stage and toast so it draws above both; it gets callbacks to open
        // network settings and to navigate.
        offlinePanel = new NativeOfflinePanel(this, this::openNetworkSettings, this::navigate);
        root.addView(offlinePanel, new FrameLayout.LayoutParams(-1, -1));
        // Connectivity is read once now so the first page is built already knowing whether it is
        // offline; the observer created later keeps the value current.
        setConnectivityOffline(readConnectivityOffline());
        // The initial padding comes from the current window metrics, so the first layout is inset
        // before any inset dispatch arrives.
        int fallbackTopInset = SystemBarStyle.statusBarTop(this);
        Insets initialInsets = SystemBarStyle.stableInsets(
            getWindowManager().getCurrentWindowMetrics().getWindowInsets(), fallbackTopInset);
        root.setPadding(initialInsets.left, initialInsets.top, initialInsets.right, initialInsets.bottom);
        // floatingRail is the bottom height the IME must exceed to count as a keyboard: the cart's
        // reserved height on the cart tab, otherwise 72 dp. For example, with insets.bottom 48 and
        // a rail of 72 the threshold is 120, so an imeBottom of 100 counts as no keyboard and 130
        // counts as shown.
        new NativeAnimatedImeInsets(root, fallbackTopInset, (insets, imeBottom) -> {
            int floatingRail = "cart".equals(active) && cart != null ? cart.keyboardReservedHeight() : dp(72);
            boolean keyboard = imeBottom > insets.bottom + floatingRail;
            this.keyboard.update(keyboard);
            // NativeImeLayout picks the bottom padding from the bar inset, the IME height, the
            // rail and the keyboard flag; applyKeyboard then tells each page the result.
            int bottom = NativeImeLayout.bottom(insets.bottom, imeBottom, floatingRail, keyboard);
            root.setPadding(insets.left, insets.top, insets.right, bottom);
            applyKeyboard();
        });
        setContentView(root);
        SystemBarStyle.apply(getWindow());
        // resources supplies the local preview images that every storefront page and the cart
        // share.
        resources = new LocalPageResources(this); network = new AppNetworkBridge(null, this);
        // Host for home and categories, which the cart preview also forwards to. Account-bound
        // calls carry the owner string the page last saw, and sameOwner compares it with the last
        // snapshot, so a request from a stale account view is dropped. Welfare calls do nothing
        // offline, and an offline or stale claim completes at once with an error result.
        catalogHost = new NativeStorefront.Host() {
            @Override public void cancel(String requestId) { network.cancel(requestId); }
            @Override public String read(String url, AppNetworkBridge.NativeReply reply) { return network.readPublicCatalog(url, reply); }
            @Override public boolean offline() { return networkOffline; }
            @Override public void add(NativeCatalog.Product product, String owner) { addProduct(product, owner); }
            @Override public void navigate(String route) { NativeAppActivity.this.navigate(route); }
            @Override public void detail(NativeCatalog.Product product) {
                // Opening a detail calls ensure(false) on the points store; the cart's explicit
                // refresh calls ensure(true) instead.
                if (business != null) business.points.ensure(false);
            }
            @Override public void points(NativeCatalog.Product product, String owner) { redeemProduct(product, owner); }
            @Override public void points(NativeCatalog.Product product, String owner, BooleanSupplier available) {
                redeemProduct(product, owner, available);
            }
            @Override public void pointsTopup(String owner) {
                // The top-up opens for the current session owner, and only after the page's owner
                // string matches the last snapshot.
                if (sameOwner(owner)) openPointsTopup(business.session.snapshot().owner());
            }
            @Override public void snapshot() { publishSnapshot(); }
            @Override public void openPurchaseOrders() { navigate("orders"); }
            @Override public void restoreGallery(Runnable restore) { afterLaunchGallery(restore); }
            @Override public void openWelfareOrder(String orderId) { NativeAppActivity.this.navigate("orders", 0, orderId); }
            @Override public void ensureOwnership(String owner) {
                if (business != null && sameOwner(owner) && !networkOffline) {
                    business.orders.ensureOwnership(); publishSnapshot();
                }
            }
            @Override public void welfareRead(String productId, String owner) {
                if (business == null || !sameOwner(owner) || networkOffline) return;
                business.welfare.read(productId, owner);
            }
            @Override public void welfareRetry(String productId, String owner) {
                if (business == null || !sameOwner(owner) || networkOffline) return;
                business.welfare.retry(productId, owner);
            }
            @Override public void welfareClaim(String productId, String owner,
                    NativeWelfarePanel.Completion done) {
                if (business == null || !sameOwner(owner) || !onlineAction()) {
                    done.complete(NativeWelfareData.error(owner, productId, false,
                        "联网后可领取福利"));
                    return;
                }
                business.welfare.claim(productId, owner, done);
            }
            @Override public void welfareBindPhone() { openWelfareProtection(); }
            @Override public void welfareLogin(View anchor, Runnable afterLogin) {
                showWelfareLogin(anchor, afterLogin);
            }
            @Override public void detailClosed() { if (business != null) business.redeem.cancelQuote(); }
        };
        // An update session retained across a configuration change is handed back to the new
        // business layer.
        NativeUpdates.Session retainedUpdates = (NativeUpdates.Session) getLastNonConfigurationInstance();
        business = new NativeBusiness(this, network, catalogHost, () -> true, this, retainedUpdates);
        business.points.observe(cartPointsUi);
        // Built before any page, because navigate() uses it without a null check from the first
        // navigation onward.
        downloads = new NativeDownloads(this, this::navigate, this::unpackInstaller);
        // Record retries go to the orders store. A source record cancels under a key prefixed with
        // "source:", and a checked source retry passes the record's creation time as the source
        // version.
        downloads.recordRetry(new NativeDownloads.RecordRetry() {
            @Override public void cancel(String orderLineId) {
                business.orders.cancelDownload(orderLineId);
            }
            @Override public void cancelSource(String purchaseId) {
                business.orders.cancelDownload("source:" + purchaseId);
            }
            @Override public void start(String orderLineId, Consumer<String> result) {
                retryOrderDownload(orderLineId, result);
            }
            @Override public void startChecked(String orderLineId, Consumer<NativeDownloads.RetryResult> result) {
                retryOrderDownloadChecked(orderLineId, result);
            }
            @Override public void startSourceChecked(String sourceKey, long recordCreatedAt,
                    Consumer<NativeDownloads.RetryResult> result) {
                retryOrderDownloadChecked(sourceKey, recordCreatedAt, result);
            }
        });
        downloads.accountRetry(this::retryDownloadAccount);
        downloads.afterDepartureSwipe(this::finishQueuedTabSwipe);
        downloads.swipeDestination(this::retainedTabSurface);
        downloads.offline(networkOffline);
        downloads.entryShown(() -> {
            // The downloads page is on screen; the pending request is fulfilled.
            downloadRequested = false; tabPageMotion.cancel(); downloads.offline(networkOffline);
            // Builds the cart page hidden, so a swipe away from downloads already has its
            // neighbour.
            prepareOrderSwipePeer("downloads");
        });
        auth = new NativeAuthSheet(this, business.session, business.invitePending);
        wishes = new NativeWishSheet(this, business.wishes);
        cartRemoval = new NativeCartRemovalSheet(this);
        // Support contacts are read through the public read path of the same network bridge, and
        // can be cancelled there.
        NativeSupportContacts supportContacts = new NativeSupportContacts(this,
            new NativeSupportContacts.Source() {
                @Override public String read(String url, AppNetworkBridge.NativeReply reply) {
                    return network.readPublic(url, reply);
                }
                @Override public void cancel(String requestId) { network.cancel(requestId); }
            });
        // Support's balance sync runs only while resumed and online; a manual receipt or a
        // verified balance increase marks welfare eligibility as stale.
        support = new NativeSupportSheet(this, business.points, business.history,
            () -> resumed && !networkOffline, business.growthTransport(), supportContacts);
        support.onManualReceipt(business.welfare::invalidateEligibility);
        support.onVerifiedBalanceIncrease(business.welfare::invalidateEligibility);
        // The connection help sheet can open the fixed portal page, which browser() lets through
        // even while offline.
        connectionHelpSheet = new NativeConnectionHelpSheet(this,
            () -> browser("https://portal.example/web/"));
        updates = new NativeUpdateSheet(this, business.updates, new NativeUpdateSheet.Host() {
            @Override public void connectionHelp() { NativeAppActivity.this.connectionHelp(); }
            @Override public void download(String url, String displayName) {
                installer(url, displayName);
            }
        }, connectionHelpSheet);
        // Every business snapshot goes to snapshotChanged. The session observer also invalidates
        // the cart removal sheet on an authority change or when a signed-in owner is unverified.
        business.observe(this::snapshotChanged);
        business.session.observe((snapshot, changed) -> {
            accountSessionChanged(snapshot, changed);
            if (cartRemoval != null && (changed || snapshot.owner() > 0L && !snapshot.verified)) {
                cartRemoval.invalidate();
            }
            // A pending downloads request waits for the locally restored session.
            if (downloadRequested && business.session.localRestored()) publishSnapshot();
        });
        // New artwork only tells the orders page its covers changed, and only if that page has
        // been built.
        business.artwork.observe(() -> { if (orders != null) orders.coversChanged(); });
        business.cart.observe(new NativeCartStore.Listener() {
            @Override public void changed(boolean authorityChanged) {
            }
            // Cart feedback appears only while home or category is active.
            @Override public void feedback(String message) {
                if (active.equals("home") || active.equals("category")) NativeAppActivity.this.feedback(message);
            }
        });
        business.publicState.observe(() -> { if (cart != null) cart.availabilityChanged(); });
        // Restores which order-center tab was used last, and any cart preview that was open.
        if (saved != null) {
            lastOrderTab = saved.getString("lastOrderTab", "cart");
            pendingCartPreview = saved.getBundle("cartPreview");
        }
        // Start page: a points top-up or invite return opens mine; a checkout return, from the
        // intent or from the pending flag in the checkout_return preferences, opens orders;
        // anything else opens the saved page or home. Top-up and invite returns win over a payment
        // return.
        String growthReturn = NativeGrowthReturnPolicy.invite(getIntent() == null ? null : getIntent().getDataString());
        boolean topupReturn = NativeGrowthReturnPolicy.points(
            getIntent() == null ? null : getIntent().getDataString());
        paymentReturn = !topupReturn && growthReturn.isEmpty()
            && (isOrderReturn(getIntent())
                || getSharedPreferences("checkout_return", MODE_PRIVATE).getBoolean("pending", false));
        final String start = topupReturn || !growthReturn.isEmpty() ? "mine" : paymentReturn ? "orders"
            : saved == null ? "home" : saved.getString("nativeActivePage", "home");
        // Launch motion plays only for a plain start with no return, no download request and no
        // data URI, when NativeLaunchMotion says the saved state starts a task and animators are
        // enabled.
        boolean normalColdStart = !topupReturn && growthReturn.isEmpty() && !paymentReturn
            && !isDownloadIntent(getIntent())
            && (getIntent() == null || getIntent().getData() == null);
        launchPending = normalColdStart && NativeLaunchMotion.startsTask(saved)
            && ValueAnimator.areAnimatorsEnabled();
        // freshHomeLaunch also needs home as the start page and no saved open downloads page,
        // because cold tab preparation is only done from home.
        freshHomeLaunch = launchPending && "home".equals(start)
            && (saved == null || !saved.getBoolean("nativeDownloadsOpen"));
        Bundle restoredCartPreview = pendingCartPreview;
        navigate(start);
        if (topupReturn && mine != null) mine.topupReturn();
        if (!growthReturn.isEmpty()) acceptInviteIntent(growthReturn);
        // navigate() clears the pending preview; keep it when the cart is the start page.
        if ("cart".equals(start)) pendingCartPreview = restoredCartPreview;
        // Holds home's first frame: the pre-draw listener returns false until home reports its
        // first frame ready or 550 ms pass. The delayed invalidate makes a pass run at the
        // deadline even if nothing else redraws. Closing, leaving home or going offline ends the
        // hold early.
        if ("home".equals(start) && home != null && !networkOffline) {
            NativeStorefront headerHome = home;
            long headerBudgetMs = 550L, deadline = SystemClock.uptimeMillis() + headerBudgetMs;
            headerHome.holdHomeFirstFrame(true);
            root.postDelayed(root::invalidate, headerBudgetMs);
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    if (!closed && "home".equals(active) && !networkOffline && SystemClock.uptimeMillis() < deadline
                        && !headerHome.homeFirstFrameReady()) return false;
                    headerHome.holdHomeFirstFrame(false);
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    trace("LOCAL_FIRST_LAYOUT_READY");
                    return true;
                }
            });
        }
        business.start();
        // With launch motion pending, the sign-in sheet waits for the reveal; without it, the
        // sheet is restored now, and only while online.
        if (launchPending) restoreAuthAfterLaunch = saved != null && saved.getBoolean("nativeAuthOpen");
        else if (!networkOffline) auth.restore(saved);
        // The first callback tells network users the network changed; the second, after a
        // reconnect, resumes business work, reconnects orders and retries artwork; the third
        // reports the offline state.
        connection = new AppNetworkObserver(this, ui, () -> {
            network.networkChanged(); if (home != null) home.networkChanged();
            if (categories != null) categories.networkChanged();
            if (cartPreview != null) cartPreview.networkChanged();
        }, () -> {
            if (closed) return;
            business.resumed(); business.orders.reconnect(); business.artwork.retry();
            if (home != null) home.networkChanged();
            if (categories != null) categories.networkChanged();
            if (cartPreview != null) cartPreview.networkChanged();
        }, this::setConnectivityOffline);
        // consumeDownloadIntent strips the request from the stored intent so it is acted on once;
        // a downloads page that was saved open also counts as a request.
        boolean downloadIntent = consumeDownloadIntent();
        downloadRequested = downloadIntent || saved != null && saved.getBoolean("nativeDownloadsOpen");
        // When the reveal ends, deferred auth and gallery restores run, and a pending downloads
        // request is republished, because snapshotChanged holds downloads.show() back while
        // launchPending is set.
        if (launchPending) {
            int logoSize = dp(144);
            launchMotion.whenRevealed(() -> {
                launchPending = false;
                if (!closed && resumed && !isFinishing()) {
                    showRestoredLaunchWindows();
                    if (downloadRequested) publishSnapshot();
                }
            });
            // The fallback receives the root, a 144 dp logo, the same ownership check and the same
            // cold-tab preparation that the splash listener uses.
            launchMotion.prepareFallback(root, NativeInviteLogo.load(this, logoSize),
                this::openingTask, this::prepareColdHomeTabsOnce);
        }
        publishSnapshot();
        trace("CREATE saved=" + (saved != null));
    }
    private NativeCartRemovalSheet cartRemoval;
    private NativeOrderStatusSheet orderStatusHelp;
    private NativeAccountProtectionSheet accountProtection;
    private NativeLogoutSheet logoutSheet;
    /**
     * Counts as offline when there is no active network or capabilities, no internet capability,
     * or a captive portal.
     */
    private boolean readConnectivityOffline() {
        try {
            ConnectivityManager manager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
            // Offline unless there is an internet-capable network that is not behind a captive portal.
            return active == null || capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        } catch (RuntimeException failed) {
            // If the service throws, the state counts as online, so an unreadable state does not
            // cover the pages.
            return false;
        }
    }
    /**
     * Only a change to offline cancels motion, hides the keyboard, drops a pending cart preview,
     * sends a synthetic cancel into the stage to end gestures in progress, and closes
     * network-bound windows. Downloads, the guide, mine and the offline panel get the state on
     * every call.
     */
    private void setConnectivityOffline(boolean offline) {
        if (closed) return;
        boolean changed = networkOffline != offline;
        networkOffline = offline;
        if (changed && offline) {
            if (tabPageMotion != null) tabPageMotion.cancel();
            hideKeyboard(); cancelPendingCartPreview();
            if (stage != null) {
                long time = SystemClock.uptimeMillis();
                // The cancel goes through the stage's overridden dispatch, which lets cancel
                // events through while the stage is covered.
                MotionEvent cancel = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
                stage.dispatchTouchEvent(cancel); cancel.recycle();
            }
            dismissNetworkWindows();
        }
        // On reconnect, balance sync resumes only while resumed; onResume resumes it otherwise.
        if (changed && support != null) {
            if (offline) support.suspendBalanceSync(); else if (resumed) support.resumeBalanceSync();
        }
        if (downloads != null) downloads.offline(offline);
        if (guidePanel != null) guidePanel.offline(offline);
        if (mine != null) mine.networkChanged();
        updateOfflinePanel();
        if (changed && downloads != null) {
            downloads.navigationSurfaceChanged(visiblePageSurface());
        }
    }
    private NativeOfflinePanel offlinePanel;
    /**
     * Offline, every tab except mine is covered; mine stays usable.
     */
    private boolean offlinePageCovered() { return networkOffline && !"mine".equals(active); }
    /**
     * The surface actually on screen: the offline panel when it covers the pages, otherwise the
     * active page. It is used as the motion source and as the origin for downloads entries.
     */
    private View visiblePageSurface() {
        return offlinePageCovered() ? offlinePanel : pageFor(active);
    }
    /**
     * The stage's visibility and accessibility are saved only when first covering, so a repeated
     * call does not overwrite them with the covered values; the panel gets the active tab and the
     * last snapshot on every call.
     */
    private void updateOfflinePanel() {
        if (offlinePanel == null || stage == null) return;
        offlinePanel.snapshot(active, lastSnapshot);
        if (offlinePageCovered()) {
            if (!stageCovered) {
                stageAccessibility = stage.getImportantForAccessibility();
                stageVisibility = stage.getVisibility();
                stage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                stage.setVisibility(View.INVISIBLE);
                stageCovered = true;
            }
            if (offlinePanel.getVisibility() != View.VISIBLE) {
                offlinePanel.setVisibility(View.VISIBLE); offlinePanel.requestFocus();
            }
        } else {
            if (offlinePanel.getVisibility() != View.GONE) offlinePanel.setVisibility(View.GONE);
            if (stageCovered) {
                stage.setImportantForAccessibility(stageAccessibility);
                stage.setVisibility(stageVisibility);
                stageCovered = false;
            }
        }
    }
    /** Returns false, refreshing the offline panel, when a network action cannot run. */
    private boolean onlineAction() {
        // A closed activity refuses every action, whether online or not.
        if (closed) return false;
        if (!networkOffline) return true;
        updateOfflinePanel();
        return false;
    }
    /**
     * Opens the sign-in sheet from a welfare prompt only online, after finishing launch motion and
     * cancelling tab motion.
     */
    private void showWelfareLogin(View anchor, Runnable afterLogin) {
        if (!onlineAction()) return;
        launchMotion.finish(); if (tabPageMotion != null) tabPageMotion.cancel();
        auth.showFromPrompt(anchor, afterLogin);
    }
    /**
     * Closes windows that need the network. Mine switches to its offline profile, the cart removal
     * sheet is invalidated only for a signed-in cart, and a confirmation is cancelled only if it
     * was opened as network-bound.
     */
    private void dismissNetworkWindows() {
        if (auth != null) auth.dismiss();
        if (wishes != null) wishes.dismiss();
        if (updates != null) updates.dismiss();
        if (downloadChoice != null) downloadChoice.dismiss();
        if (mine != null) mine.offlineProfile();
        if (cartRemoval != null && business != null && business.cart.owner() > 0L) cartRemoval.invalidate();
        if (confirmationRequiresNetwork) cancelConfirmation();
        if (logoutSheet != null) logoutSheet.dismiss();
    }
    /**
     * Tries the connectivity panel, then wireless settings, then general settings, and stops at
     * the first one that starts; the panel is told when none could be opened.
     */
    private void openNetworkSettings() {
        String[] targets = {Settings.Panel.ACTION_INTERNET_CONNECTIVITY,
            Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS};
        for (String action: targets) {
            try { startActivity(new Intent(action)); return; }
            catch (ActivityNotFoundException | SecurityException ignored) { }
        }
        if (offlinePanel != null) offlinePanel.settingsUnavailable();
    }
    /**
     * Returns the saved bundle for one page, or null without saved state; a lazily built page
     * restores from it.
     */
    private Bundle state(String page) { return saved == null ? null : saved.getBundle(page); }
    /**
     * Pages are added without a background and invisible, so building one never changes what is on
     * screen; navigate() decides what is visible.
     */
    private void mount(View page) {
        page.setBackground(null);
        page.setVisibility(View.INVISIBLE); stage.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }
    /**
     * True only while the launch reveal is pending on a live, resumed activity.
     */
    private boolean openingTask() { return launchPending && !closed && resumed && !isFinishing(); }
    /**
     * Before the reveal, a gallery restore is stored rather than run, and a later one replaces it;
     * after the reveal it runs at once.
     */
    private void afterLaunchGallery(Runnable restore) {
        if (launchPending) restoreGalleryAfterLaunch = restore;
        else restore.run();
    }
    /**
     * Does nothing until the reveal. Auth is restored only while online, and a stored gallery
     * restore is dropped, not kept, when downloads are pending.
     */
    private void showRestoredLaunchWindows() {
        if (launchPending) return;
        if (restoreAuthAfterLaunch) {
            restoreAuthAfterLaunch = false;
            if (!networkOffline) auth.restore(saved);
        }
        Runnable restore = restoreGalleryAfterLaunch;
        restoreGalleryAfterLaunch = null;
        // Do not restore the gallery beneath a pending downloads page.
        if (restore != null && !downloadRequested) restore.run();
    }
    /**
     * Runs once per fresh home launch. Category is built on the next animation frame, and the
     * order tabs get a 1.1 s window that opens once the local session is restored. Both steps
     * check sameColdHome against the epoch taken here, so any navigation cancels them.
     */
    private void prepareColdHomeTabsOnce() {
        if (!freshHomeLaunch) return; freshHomeLaunch = false;
        int epoch = navigationEpoch;
        // Build the neighbouring tabs in separate frames after home is shown.
        stage.postOnAnimation(() -> {
            if (!sameColdHome(epoch) || categories != null) return;
            ensurePage("category", true);
            if (lastSnapshot != null) categories.snapshot(lastSnapshot);
            trace("COLD_TAB_PREPARED category");
        });
        prepareOrderTabEpoch = epoch;
        prepareOrderTabUntil = SystemClock.uptimeMillis() + 1_100L;
        prepareColdOrderTabWhenRestored();
    }
    /**
     * Called from here and from every snapshot. It acts once the session is restored locally,
     * zeroes the deadline so it runs only once, then builds the preferred order tab after 96 ms
     * and the other after 224 ms, each only if still inside the deadline.
     */
    private void prepareColdOrderTabWhenRestored() {
        if (prepareOrderTabUntil == 0L || !business.session.localRestored()) return;
        long deadline = prepareOrderTabUntil; int epoch = prepareOrderTabEpoch;
        prepareOrderTabUntil = 0L;
        if (SystemClock.uptimeMillis() >= deadline || !sameColdHome(epoch)) return;
        // preferred is cart or orders, following lastOrderTab; the second post builds whichever of
        // the two was not preferred.
        String preferred = NativePageNavigation.destination("order-center", lastOrderTab);
        stage.postOnAnimationDelayed(
            () -> prepareColdOrderPage(preferred, epoch, deadline), 96L);
        stage.postOnAnimationDelayed(() -> prepareColdOrderPage(
            "orders".equals(preferred) ? "cart" : "orders", epoch, deadline), 224L);
    }
    private void prepareColdOrderPage(String route, int epoch, long deadline) {
        if (SystemClock.uptimeMillis() < deadline && sameColdHome(epoch) && pageFor(route) == null) {
            prepareHiddenOrderPage(route);
            trace("COLD_TAB_PREPARED " + route);
        }
    }
    /**
     * Builds an order tab hidden and feeds it the last snapshot; the orders page also defers cover
     * loads until it is shown, so a hidden build does not start them.
     */
    private void prepareHiddenOrderPage(String route) {
        if (pageFor(route) != null) return;
        ensurePage(route);
        if ("orders".equals(route)) {
            orders.deferCoverLoadsUntilShown();
            if (lastSnapshot != null) orders.snapshot(lastSnapshot);
        } else if (lastSnapshot != null) {
            cart.snapshot(lastSnapshot);
        }
    }
    /**
     * Swipe neighbours: orders and downloads pair with cart, and cart and mine pair with orders;
     * other routes get none. The deferred build is skipped if the route stopped being current,
     * judged by the epoch and, for downloads, by whether it is still requested or shown.
     */
    private void prepareOrderSwipePeer(String route) {
        String peer;
        if ("orders".equals(route) || "downloads".equals(route)) peer = "cart";
        else if ("cart".equals(route) || "mine".equals(route)) peer = "orders";
        else return;
        if (pageFor(peer) != null) return;
        int epoch = navigationEpoch; String preparedPeer = peer;
        // Build the hidden swipe neighbour on the next frame if this route is still current.
        stage.postOnAnimation(() -> {
            if (closed || isFinishing() || !resumed || epoch != navigationEpoch) return;
            boolean stillCurrent = "downloads".equals(route)
                ? downloadRequested || downloads.isShowing() : route.equals(active);
            if (stillCurrent) prepareHiddenOrderPage(preparedPeer);
        });
    }
    /**
     * Cold-start work may run only while nothing has navigated since, home is active on a resumed
     * activity, and no downloads page is requested or shown.
     */
    private boolean sameColdHome(int epoch) {
        return !closed && !isFinishing() && resumed && epoch == navigationEpoch
            && "home".equals(active) && !downloadRequested && !downloads.isShowing();
    }
    private void ensurePage(String key) { ensurePage(key, false); }
    /**
     * Builds and mounts a page once; a call for an existing page or an unknown key builds nothing.
     * suppressLaunchArtwork is only used for categories.
     */
    private void ensurePage(String key, boolean suppressLaunchArtwork) {
        if (key.equals("home") && home == null) { home = new NativeStorefront(this, resources::publicPreview, catalogHost, state("home"), "", null, false, null, null, previewMemory); mount(home); home.businessReady(); }
        else if (key.equals("category") && categories == null) { categories = new NativeCategories(this, resources::publicPreview, catalogHost, state("category"), previewMemory, suppressLaunchArtwork); mount(categories); categories.businessReady(); }
        else if (key.equals("cart") && cart == null) { cart = new NativeCartPage(this, business.cart, business.products, resources::publicPreview, new NativeCartPage.Host() {
            @Override public void navigate(String route) { NativeAppActivity.this.navigate(route); }
            @Override public void preview(String productId) { previewProduct(productId, null); }
            @Override public void preview(String productId, ImageView source) { previewProduct(productId, source); }
            // Section switches pass orderSectionSelection, so cart and orders swap without page
            // motion.
            @Override public void selectOrderSection(String key) { NativeAppActivity.this.navigate(key, 0, "", true); }
            @Override public void login() { navigate("login"); }
            @Override public boolean offline() { return catalogHost.offline(); }
            @Override public boolean pointsAvailable() {
                NativePointsData data = business.points.value();
                return data != null && data.cartRedemptionEnabled;
            }
            @Override public long pointsBalance() {
                return pointsVerified() ? business.points.value().balance : 0L;
            }
            @Override public void pointsTopup(long owner) { openPointsTopup(owner); }
            // Points are exposed to the cart only when the session is verified, the points store
            // belongs to the same owner and is verified, and a value exists; otherwise
            // pointsBalance reports 0.
            @Override public boolean pointsVerified() {
                return business.session.snapshot().verified
                    && business.points.owner() == business.session.snapshot().owner()
                    && business.points.verified() && business.points.value() != null;
            }
            @Override public void refreshPoints() { if (onlineAction()) business.points.ensure(true); }
            // Checkout is refused offline or while a redemption or purchase is running; the check
            // handed to the flow stays true only while the same cart is on screen with no
            // downloads page.
            @Override public void pointsCheckout(java.util.List<String> selectedIds, NativeCartStore.Done done) {
                if (!onlineAction() || business.redeem.busy() || business.purchase.busy()) {
                    done.complete(false); return;
                }
                int epoch = navigationEpoch;
                business.cartPoints.start(selectedIds, () -> epoch == navigationEpoch && cart != null
                    && cart.isShown() && !downloadRequested && !downloads.isShowing(), done);
            }
            @Override public void confirm(String title, String message, Runnable run) {
                ask(title, message, confirmed -> { if (confirmed) run.run(); });
            }
            // A removal sheet stays valid while the cart owner, readiness and verification are
            // unchanged and the cart is active; a zero owner may remove items offline, while any
            // other owner needs the network.
            @Override public void confirmSingleRemoval(long owner, Consumer<NativeCartStore.Done> done) {
                cartRemoval.show(owner, () -> !closed && business.cart.owner() == owner
                    && business.cart.ready() && business.cart.verified()
                    && (owner == 0L || !catalogHost.offline()) && active.equals("cart"), done);
            }
            @Override public void confirmBatchRemoval(long owner, int count, Consumer<NativeCartStore.Done> done) {
                cartRemoval.showBatch(owner, count, () -> !closed && business.cart.owner() == owner
                    && business.cart.ready() && business.cart.verified()
                    && (owner == 0L || !catalogHost.offline()) && active.equals("cart"), done);
            }
        }, state("cart")); mount(cart); }
        else if (key.equals("orders") && orders == null) { orders = new NativeOrdersPage(this, business.orders, resources::publicPreview, new NativeOrdersPage.Host() {
            // The orders host routes download starts, record location and cover requests back to
            // this activity, and reads covers from the artwork store.
            @Override public void navigate(String route) { NativeAppActivity.this.navigate(route); }
            @Override public void selectOrderSection(String key) { NativeAppActivity.this.navigate(key, 0, "", true); }
            @Override public void retryAccount() { retryDownloadAccount(); }
            @Override public void locateDownload(NativeOrderData.Line line) { locateOrderDownload(line); }
            @Override public String cover(String productId) { return business.artwork.cover(productId); }
            @Override public void download(NativeOrderData.Line line, Runnable queued) { startDownload(line, queued); }
            public void downloadUnpackInstaller() { unpackInstaller(); }
            @Override public void requestCovers(java.util.List<String> ids) { business.artwork.demand(ids); }
            @Override public void unpackTools() { showGuide(); }
        }, state("orders")); mount(orders); }
        else if (key.equals("mine") && mine == null) { mine = new NativeMinePage(this, business.session, business.points, business.history, new NativeMinePage.Host() {
                @Override public void login() { navigate("login"); }
                @Override public void navigate(String route) { NativeAppActivity.this.navigate(route); }
                @Override public NativeAccountTransport growthTransport() { return business.growthTransport(); }
                // A confirmed top-up invalidates welfare eligibility only for the current verified
                // owner.
                @Override public void confirmedTopupChanged(long owner) {
                    if (!closed && business.session.snapshot().verified
                        && owner == business.session.snapshot().owner())
                        business.welfare.invalidateEligibility();
                }
                @Override public void inviteRegistration() { auth.show(true); }
                @Override public NativeInvitePending pendingInvite() { return business.invitePending; }
                @Override public boolean offline() { return catalogHost.offline(); }
                // The owner is captured when the sheet opens. Logout proceeds only while that
                // owner is unchanged and signed in, the session is idle or busy with the "me"
                // action, and the activity is online.
                @Override public void logout() {
                    long owner = business.session.snapshot().owner();
                    if (logoutSheet == null) logoutSheet = new NativeLogoutSheet(NativeAppActivity.this);
                    logoutSheet.show(() -> !closed && owner > 0L && owner == business.session.snapshot().owner()
                            && (!business.session.snapshot().busy || "me".equals(business.session.snapshot().action))
                            && onlineAction(),
                        () -> business.session.logout());
                }
                @Override public void connectionHelp() { NativeAppActivity.this.connectionHelp(); }
                @Override public void downloadUnpackInstaller() { unpackInstaller(); }
                @Override public void suggestions() { navigate("suggestions"); }
                @Override public void support() { showSupport(); }
                @Override public void topupSupport() { if (support != null) support.showTopup(); }
                @Override public void unpackTools() { showGuide(); }
                @Override public void updates() { if (onlineAction()) updates.show(); }
        }, state("mine")); mount(mine); }
    }
    private String adjacentTab(int direction) { return adjacentSwipeRoute(active, direction); }
    /**
     * Returns the neighbouring route, or null for a direction other than 1 or -1, an unknown
     * route, or a step past either end. For example, "downloads" with 1 gives "cart", and "home"
     * with -1 gives null.
     */
    static String adjacentSwipeRoute(String active, int direction) {
        if (direction != 1 && direction != -1) return null;
        for (int index = 0; index < SWIPE_ROUTES.length; index++) {
            if (SWIPE_ROUTES[index].equals(active)) {
                int next = index + direction;
                return next >= 0 && next < SWIPE_ROUTES.length ? SWIPE_ROUTES[next] : null;
            }
        }
        return null;
    }
    /**
     * The surface a swipe would reveal: order-center routes resolve through lastOrderTab, and
     * downloads supplies its own preview view.
     */
    private View retainedTabSurface(String route) {
        if (route == null) return null;
        if ("downloads".equals(route)) return downloads != null ? downloads.tabPreview() : null;
        return pageFor(NativePageNavigation.destination(route, lastOrderTab));
    }
    /**
     * Swipes are blocked while a cart preview is shown or while the active page claims the
     * gesture; here categories is asked only about the forward direction.
     */
    private boolean allowsTabSwipe() {
        return (cartPreview == null || !cartPreview.isShown())
            && (home == null || !active.equals("home") || home.allowsPageSwipe())
            && (categories == null || !active.equals("category") || categories.allowsTabSwipe(1))
            && (!active.equals("orders") || orders == null || !orders.blocksPageSwipe());
    }
    // Runs when the downloads page hands a departing swipe back; all swipe conditions are rechecked.
    private void finishQueuedTabSwipe(int direction) {
        if (offlinePageCovered() || keyboard.visible() || !allowsTabSwipe()) return;
        // On the category page, a back swipe first steps back within the category before leaving
        // the tab.
        if (active.equals("category") && categories != null) {
            if (direction < 0 && categories.swipeBackAvailable()) { categories.swipeBack(); return; }
            if (!categories.allowsTabSwipe(direction)) return;
        }
        navigate(adjacentTab(direction), direction);
    }
    /**
     * Any touch down finishes launch motion. While tab motion runs, non-down events go straight to
     * the views, and a new down first snaps the motion to its end. Tab swipes are off while the
     * keyboard is shown or a downloads page is shown or requested.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) launchMotion.finish();
        // Touches over the visible offline panel bypass tab swiping.
        if (networkOffline && offlinePanel != null && offlinePanel.getVisibility() == View.VISIBLE) {
            return super.dispatchTouchEvent(event);
        }
        if (tabPageMotion != null && tabPageMotion.running()) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return super.dispatchTouchEvent(event);
            tabPageMotion.finishForInput();
        }
        boolean enabled = allowsTabSwipe() && !keyboard.visible()
            && downloads != null && !downloads.isShowing() && !downloadRequested;
        // tabSwipe gets the visible surface, a check per direction, the surface to reveal and a
        // fallback dispatch; a completed swipe navigates with its direction.
        if (tabSwipe.dispatch(event, visiblePageSurface(), tabPageMotion, enabled,
            direction -> adjacentTab(direction) != null
                && (!active.equals("category") || categories == null
                    || categories.allowsTabSwipe(direction)),
            direction -> retainedTabSurface(adjacentTab(direction)),
            ev -> super.dispatchTouchEvent(ev), direction -> navigate(adjacentTab(direction), direction))) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Opens the welfare pilot product on home only when online, verified, and the welfare block
     * has the same owner as the snapshot. The owner and id are kept so snapshotChanged can close
     * the private album when the account changes; a parse failure shows feedback instead.
     */
    private void openPilotAlbum() {
        if (!onlineAction() || lastSnapshot == null || !business.session.snapshot().verified) return;
        JSONObject welfare = lastSnapshot.optJSONObject("welfare");
        JSONObject summary = welfare == null ? null : welfare.optJSONObject("summary");
        JSONObject product = summary == null ? null : summary.optJSONObject("pilotProduct");
        if (product == null || !welfare.optString("owner").equals(lastSnapshot.optString("owner"))) return;
        try {
            NativeCatalog.Product pilot = new NativeCatalog.Product(product);
            if (!pilot.welfareClaimEnabled) return;
            navigate("home"); home.openProduct(pilot);
            pilotAlbumId = pilot.id; pilotAlbumOwner = lastSnapshot.optString("owner");
        } catch (Exception ignored) { feedback("测试图集暂不可读取"); }
    }
    private void navigate(String requested) { navigate(requested, 0); }
    private void navigate(String requested, int swipeDirection) { navigate(requested, swipeDirection, ""); }
    private void navigate(String requested, int swipeDirection, String focusWelfareOrderId) {
        navigate(requested, swipeDirection, focusWelfareOrderId, false);
    }
    /**
     * Central router. Action routes return early, downloads records a pending request instead of
     * switching pages, and everything else must resolve to one of the five pages. A switch bumps
     * both epochs, cancels any preview request, hides the keyboard, builds the page, shows only
     * that page and starts swipe or tap motion.
     */
    private void navigate(String requested, int swipeDirection, String focusWelfareOrderId,
            boolean orderSectionSelection) {
        if (closed || requested == null || requested.isEmpty()) return;
        launchMotion.finish();
        // A non-swipe navigation cancels any running tab motion.
        if (tabPageMotion != null && swipeDirection == 0) tabPageMotion.cancel();
        // Action routes are handled before route normalization.
        if (requested.equals("welfare-pilot")) { openPilotAlbum(); return; }
        // Login and suggestions open sheets only online; suggestions asks a signed-out user to
        // sign in first.
        if (requested.equals("login")) { if (onlineAction()) auth.show(false); return; }
        if (requested.equals("connection-help")) { connectionHelp(); return; }
        if (requested.equals("suggestions")) {
            if (onlineAction()) {
                if (business.session.snapshot().owner() == 0L) auth.show(false);
                else wishes.show();
            }
            return;
        }
        // Downloads opens later, on a snapshot that finds the session restored. The entry is
        // prepared from the visible surface, either with the drag progress of a swipe or with the
        // sign of comparing 2 to the active tab's index; for example, an active index of 4 gives
        // -1.
        if (requested.equals("downloads")) {
            cancelPendingCartPreview();
            if (downloads.isShowing()) { downloadRequested = false; return; }
            // An open request is already pending.
            if (downloadRequested) return;
            View movingSource = visiblePageSurface();
            if (swipeDirection != 0) downloads.prepareEntry(movingSource, swipeDirection,
                tabPageMotion.dragProgress(movingSource, swipeDirection));
            else downloads.prepareTabEntry(movingSource, Integer.compare(2, NativePageNavigation.tab(active)));
            downloadRequested = true;
            prepareOrderSwipePeer("downloads"); hideKeyboard(); publishSnapshot(); return;
        }
        String page = NativePageNavigation.destination(requested, lastOrderTab);
        if (!java.util.Arrays.asList("home", "category", "cart", "orders", "mine").contains(page)) return;
        // Offline, choosing the current page again only withdraws a downloads request and
        // refreshes the panel; nothing is rebuilt.
        if (networkOffline && page.equals(active) && pageFor(page) != null) {
            downloadRequested = false; downloads.cancelPendingOpen();
            updateOfflinePanel(); downloads.navigationReady(requested, visiblePageSurface());
            return;
        }
        // Any pending or open cart preview is dropped before switching.
        if (cartPreviewHandoff.pending()) {
            previewSerial++; cartPreviewHandoff.cancel();
        }
        if (cartPreview != null) closeCartPreview();
        pendingCartPreview = null;
        // When skip() finds the target already showing, a re-tap scrolls home or category to the
        // top or focuses a welfare order on orders, and nothing else changes.
        if (NativePageNavigation.skip(active, page, pageFor(page) != null, downloadRequested,
                downloads.isShowing())) { if (page.equals("home") && home != null) home.scrollToTop();
                else if (page.equals("category") && categories != null) categories.scrollToTop();
                else if (page.equals("orders") && !focusWelfareOrderId.isEmpty() && orders != null) {
                    orders.focusWelfareOrder(focusWelfareOrderId);
                }
            return; }
        if (business != null) business.redeem.cancelQuote();
        // reopen is true when leaving a shown downloads page; that change runs without the page
        // motion below.
        boolean reopen = downloads.isShowing();
        View reused = visiblePageSurface();
        if (orders != null && !page.equals("orders")) orders.clearWelfareFocus();
        // The direction is computed before active changes, so it compares the old page with the
        // new one.
        int motionDirection = !reopen ? pageTapDirection(active, page, orderSectionSelection) : 0;
        // Bumping both counters makes every captured epoch or request check fail, so late preview
        // and cold-start callbacks do nothing.
        navigationEpoch++; previewSerial++;
        if (previewToken != null) { network.cancel(previewToken); previewToken = null; }
        downloadRequested = false; downloads.cancelPendingOpen(); hideKeyboard(); ensurePage(page);
        active = page;
        // Remember which order-center tab was used last.
        if (page.equals("cart") || page.equals("orders")) {
            lastOrderTab = page;
        }
        // After this loop exactly one built page is visible: the one that pageFor returns for the
        // new route.
        View[] surfaces = {home, categories, cart, orders, mine};
        for (View surface : surfaces) {
            if (surface != null) surface.setVisibility(pageFor(page) == surface
                ? View.VISIBLE : View.INVISIBLE);
        }
        // Each page's show hook runs after visibility is set; showing mine also asks welfare to
        // show private albums.
        if (home != null && page.equals("home")) home.showHome();
        else if (categories != null && page.equals("category")) categories.show();
        else if (cart != null && page.equals("cart")) cart.show();
        else if (orders != null && page.equals("orders")) orders.show();
        else if (mine != null && page.equals("mine")) { mine.show(); business.welfare.showPrivateAlbums(); }
        prepareOrderSwipePeer(page);
        publishSnapshot();
        // A recovery target left by the downloads page is located on the first arrival at orders,
        // then cleared.
        if (page.equals("orders") && !pendingRecoveryOrder.isEmpty()) {
            String targetRecord = pendingRecoveryOrder; pendingRecoveryOrder = "";
            orders.locateLine(targetRecord);
        }
        if (page.equals("orders") && !focusWelfareOrderId.isEmpty())
            orders.focusWelfareOrder(focusWelfareOrderId);
        applyKeyboard();
        // When the offline panel covers the page, motion is cancelled; otherwise a swipe continues
        // from its drag and a tap animates in the pageTapDirection.
        if (!reopen) {
            if (offlinePageCovered()) tabPageMotion.cancel();
            else if (swipeDirection != 0) tabPageMotion.start(
                reused, pageFor(page), swipeDirection, null);
            else if (motionDirection != 0) {
                tabPageMotion.startTap(reused, pageFor(page), motionDirection, null);
            }
        }
        downloads.navigationReady(requested, visiblePageSurface());
        trace("TAB " + page);
    }
    static int pageTapDirection(String active, String destination) {
        return pageTapDirection(active, destination, false);
    }
    /**
     * Returns the sign of the tab-index difference: 1 forward, -1 back, 0 no motion. Cart to
     * orders is forced to 1 and orders to cart to -1, unless the switch comes from the section
     * selector.
     */
    static int pageTapDirection(String active, String destination, boolean orderSectionSelection) {
        // Switching between cart and orders from the section selector does not animate the page.
        if ("cart".equals(active) && "orders".equals(destination)) return orderSectionSelection ? 0 : 1;
        if ("orders".equals(active) && "cart".equals(destination)) return orderSectionSelection ? 0 : -1;
        return Integer.compare(NativePageNavigation.tab(destination), NativePageNavigation.tab(active));
    }
    /**
     * cart resolves to an open preview first; unknown keys fall back to home.
     */
    private View pageFor(String key) { switch (key) { case "category": return categories;
        case "cart": return cartPreview != null ? cartPreview : cart;
        case "orders": return orders; case "mine": return mine; default: return home; } }

    /**
     * Offline, every page is told no keyboard is shown; the offline panel is refreshed as well.
     */
    private void applyKeyboard() { boolean visible = keyboard.visible() && !networkOffline;
        if (home != null) home.keyboard(visible); if (categories != null) categories.keyboard(visible);
        if (cart != null) cart.keyboard(visible); if (cartPreview != null) cartPreview.keyboard(visible);
        if (orders != null) orders.keyboard(visible);
        if (mine != null) mine.keyboard(visible); updateOfflinePanel(); }
    /**
     * Hides the IME for the focused view and clears its focus; nothing happens when no view has
     * focus.
     */
    private void hideKeyboard() { View focused = getCurrentFocus();
        if (focused != null) { InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (keyboard != null) keyboard.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus(); } }

    /**
     * Closes order-status help on any authority change or loss of verification, and account
     * protection when signed out. It tracks a registration from busy to done; a finished one that
     * changed authority for a verified user without a bound phone offers protection on the next
     * main-loop turn.
     */
    private void accountSessionChanged(NativeSession.Snapshot snapshot, boolean authorityChanged) {
        if (orderStatusHelp != null && (!snapshot.verified || authorityChanged)) orderStatusHelp.close();
        if (accountProtection != null && (!snapshot.verified || snapshot.owner() <= 0L)) {
            accountProtection.close(); accountProtection = null;
        }
        if (snapshot.busy && snapshot.action.equals("register")) registeringAccount = true;
        else if (registeringAccount && !snapshot.busy) {
            registeringAccount = false;
            if (authorityChanged && snapshot.verified && snapshot.user != null && !snapshot.user.phoneBound) {
                long owner = snapshot.owner(); ui.post(() -> offerAccountProtection(owner));
            }
        }
    }

    /**
     * Offline does nothing, unverified opens sign-in, and otherwise builds mine and starts account
     * protection there.
     */
    private void openWelfareProtection() {
        if (!onlineAction()) return;
        if (!business.session.snapshot().verified) { auth.show(false); return; }
        ensurePage("mine"); mine.protectAccount();
    }

    /**
     * Rechecks owner, verification and phone binding because it runs posted; the sheet's supplier
     * returns the current owner, or 0 once protection no longer applies.
     */
    private void offerAccountProtection(long owner) {
        if (closed || networkOffline || !business.session.snapshot().verified
            || business.session.snapshot().owner() != owner
            || business.session.snapshot().user.phoneBound) return;
        if (accountProtection == null) accountProtection = new NativeAccountProtectionSheet(this);
        accountProtection.offer(owner, () -> !closed && !networkOffline
                && business.session.snapshot().verified
                && !business.session.snapshot().user.phoneBound
                ? business.session.snapshot().owner() : 0L,
            panel -> { ensurePage("mine"); mine.protectAccount(panel); });
    }
    /**
     * Sends the current business snapshot through snapshotChanged unless there is no business
     * layer or the activity is closed.
     */
    private void publishSnapshot() { if (business != null && !closed) snapshotChanged(business.snapshot()); }

    /**
     * Fans business state out. An owner change cancels tab motion and closes the pilot album, and
     * a preview built for another cart owner closes. Each built page gets the snapshot, downloads
     * gets owner, account state, badges and artwork, and pending cold tabs, cart preview and
     * payment return are retried.
     */
    private void snapshotChanged(JSONObject next) {
        if (closed) return;
        if (lastSnapshot != null && !lastSnapshot.optString("owner").equals(next.optString("owner"))) tabPageMotion.cancel();
        lastSnapshot = next;
        if (!pilotAlbumOwner.isEmpty() && (!pilotAlbumOwner.equals(next.optString("owner"))
            || !"verified".equals(next.optString("sessionState")))) {
            pilotAlbumOwner = "";
            if (home != null) home.closePrivateAlbum(pilotAlbumId);
            pilotAlbumId = "";
        }
        if (cartPreview != null && cartPreviewOwner != business.cart.owner()) closeCartPreview();
        if (cartPreview != null) cartPreview.snapshot(next);
        if (home != null) home.snapshot(next); if (categories != null) categories.snapshot(next);
        if (cart != null) cart.snapshot(next);
        if (orders != null) orders.snapshot(next); if (mine != null) mine.snapshot(next);
        if (downloads != null) {
            // Missing keys default to a guest owner and a checking state.
            String downloadOwner = next.optString("owner", "guest");
            String state = next.optString("sessionState", "checking");
            // An account check that cannot run offline is reported as unavailable.
            if (catalogHost.offline() && "checking".equals(state)) state = "unavailable";
            DirectDownloadService.setOwner(downloadOwner);
            downloads.accountState(downloadOwner, state);
            downloads.navigationBadges(downloadOwner, next.optInt("cartCount", -1),
                next.optBoolean("orders"), next.optBoolean("mine"), next.optBoolean("update"));
            // Forward artwork only when the owner or cover list has changed.
            JSONArray artwork = downloadArtwork();
            String artworkSignature = downloadOwner + artwork.toString();
            if (!artworkSignature.equals(downloadArtworkSignature)) {
                downloadArtworkSignature = artworkSignature;
                downloads.artworkSnapshot(downloadOwner, artwork);
            }
            // Downloads is shown only after the local session restore and the launch reveal; until
            // then a tab preview is preloaded into the stage for swipes.
            if (business.session.localRestored()) {
                if (downloadRequested && !launchPending) downloads.show();
                else downloads.preloadTabPreview(stage);
            }
        }
        prepareColdOrderTabWhenRestored();
        restoreCartPreview(); updateOfflinePanel();
        // Resolve a pending payment return once the orders are verified and loaded.
        if (resumed && paymentReturn && business.orders.verified() && business.orders.loaded()) {
            paymentReturn = false;
            android.content.SharedPreferences prefs =
                getSharedPreferences("checkout_return", MODE_PRIVATE);
            // A stored owner of 0 accepts any orders owner; otherwise the return applies only when
            // the stored owner matches. The flags are removed first, so the return is handled
            // once.
            long expected = prefs.getLong("owner", 0L);
            prefs.edit().remove("pending").remove("owner").apply();
            if (expected == 0L || expected == business.orders.owner()) business.orders.paymentReturned();
        }
    }

    /**
     * Forces a session check and shows the session message as a system toast when the check is not
     * busy and left a message.
     */
    private void retryDownloadAccount() {
        if (closed || business == null || !onlineAction()) return;
        business.session.check(true); NativeSession.Snapshot snapshot = business.session.snapshot();
        if (!snapshot.busy && !snapshot.message.isEmpty()) {
            NativeTransientFeedback.show(this, snapshot.message, android.widget.Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds one entry per order line that has a known cover and skips lines without one; a JSON
     * failure is rethrown as IllegalStateException.
     */
    private JSONArray downloadArtwork() {
        JSONArray artwork = new JSONArray();
        if (business == null) return artwork;
        for (NativeOrderData.Order order: business.orders.orders()) {
            for (NativeOrderData.Line line: order.lines) {
                String cover = business.artwork.cover(line.productId);
                if (cover.isEmpty()) continue;
                try {
                    artwork.put(new JSONObject().put("product", line.productId)
                        .put("name", line.name).put("source", line.download.url)
                        .put("cover", cover));
                } catch (JSONException e) { throw new IllegalStateException(e); }
            }
        }
        return artwork;
    }
    private boolean sameOwner(String owner) { return lastSnapshot != null && owner.equals(lastSnapshot.optString("owner")); }

    /**
     * Toggles a product: adds it when absent, removes it when present. Every exit, including early
     * refusals, calls finishAdd so each storefront page hears that the add ended.
     */
    private void addProduct(NativeCatalog.Product product, String owner) {
        if (!onlineAction()) { finishAdd(product.id); return; }
        if (!sameOwner(owner)) { feedback("账号已变化，请重新选择作品"); finishAdd(product.id); return; }
        // An unverified cart keeps its contents, retries the restore and forces a session check.
        if (!business.cart.ready() || !business.cart.verified()) {
            feedback("购物车正在核验，已有内容已保留"); finishAdd(product.id); business.cart.retryRestore(); business.session.check(true); return;
        }
        boolean add = !business.cart.ids().contains(product.id);
        business.cart.set(product.id, add, ok -> {
            if (closed) return; publishSnapshot();
            finishAdd(product.id);
        });
    }

    private void finishAdd(String productId) {
        if (home != null) home.addFinished(productId); if (categories != null) categories.addFinished(productId);
        if (cartPreview != null) cartPreview.addFinished(productId);
    }

    /**
     * Refuses with feedback unless online and the verified session owner equals expectedOwner;
     * otherwise builds mine and opens its top-up.
     */
    private void openPointsTopup(long expectedOwner) {
        if (!onlineAction() || business == null
            || business.session.snapshot().owner() != expectedOwner
            || !business.session.snapshot().verified) {
            feedback("请先核验当前账号后充值");
            return;
        }
        ensurePage("mine");
        mine.pointsTopup(expectedOwner);
    }

    private void redeemProduct(NativeCatalog.Product product, String owner) {
        redeemProduct(product, owner, () -> true);
    }

    /**
     * Marks every storefront page busy during a redemption and clears the flag in the completion;
     * a signed-out session opens sign-in, and a running cart points redemption blocks a new one.
     */
    private void redeemProduct(NativeCatalog.Product product, String owner,
        BooleanSupplier available) {
        if (!onlineAction()) return;
        if (!sameOwner(owner)) { feedback("账号已变化，请重新打开作品"); return; }
        if (business.session.snapshot().owner() == 0L) { auth.show(false); return; }
        if (business.cartPoints.busy()) { feedback("积分兑换正在处理，请稍候"); return; }
        if (home != null) home.redemptionBusy(true);
        if (categories != null) categories.redemptionBusy(true);
        if (cartPreview != null) cartPreview.redemptionBusy(true);
        business.redeem.start(product, business.session.snapshot().owner(), available, ok -> {
            if (closed) return;
            if (home != null) home.redemptionBusy(false);
            if (categories != null) categories.redemptionBusy(false);
            if (cartPreview != null) cartPreview.redemptionBusy(false);
            publishSnapshot();
        });
    }

    /**
     * Loads one product by id from the public catalog and lays a storefront preview over the cart.
     * Only one request or handoff runs at a time. The response is ignored unless it belongs to the
     * latest request and the navigation, cart owner, active tab and downloads state are unchanged.
     */
    private void previewProduct(String productId, ImageView source) {
        if (!onlineAction() || closed || previewToken != null || cartPreviewHandoff.pending()) return;
        if (cartPreview != null) {
            if (cartPreview.isShown()) return;
            closeCartPreview();
        }
        hideKeyboard(); int epoch = navigationEpoch; int request = ++previewSerial; long owner = business.cart.owner();
        previewToken = network.readPublicCatalog("https://store.example/api/catalog?ids=" + productId, (response, failed) -> {
            if (request != previewSerial) return; previewToken = null;
            if (closed || epoch != navigationEpoch || owner != business.cart.owner() || !active.equals("cart")
                || downloads.isShowing() || downloadRequested) return;
            try {
                // Any failure, such as a transport error, a non-200 status, a parse error or an id
                // not in the rows, lands in the catch, which closes the preview and shows
                // feedback.
                if (failed != null || response == null || response.optInt("status") != 200) throw new Exception();
                JSONArray rows = new JSONObject(response.getString("body")).getJSONArray("products");
                NativeCatalog.Product match = null;
                // If several rows have the id, the last matching one wins.
                for (int index = 0; index < rows.length(); index++) {
                    NativeCatalog.Product product = new NativeCatalog.Product(rows.getJSONObject(index));
                    if (product.id.equals(productId)) match = product;
                }
                if (match == null) throw new Exception();
                NativeStorefront.DetailSeed seed = cart == null ? null
                    : cart.detailSeed(productId, match.cover, owner);
                NativeStorefront preview = createCartPreview();
                preview.keyboard(keyboard.visible() && !networkOffline);
                // After openProduct finishes, the preview is revealed only through the handoff
                // once the viewport settles; a stale preview that is still hidden is closed.
                preview.openProduct(match, seed, () -> {
                    if (!currentCartPreview(epoch, request, owner)
                        || cartPreview != preview) {
                        if (cartPreview == preview && preview.getVisibility() != View.VISIBLE) {
                            closeCartPreview();
                        }
                        return;
                    }
                    // Swap the cart for the preview once the viewport has settled.
                    cartPreviewHandoff.await(stage, this::cartPreviewViewportSettled,
                        () -> currentCartPreview(epoch, request, owner)
                            && cartPreview == preview,
                        () -> {
                            if (cart != null) cart.setVisibility(View.INVISIBLE);
                            preview.setVisibility(View.VISIBLE); applyKeyboard();
                            preview.presentCartPreview();
                        });
                });
            } catch (Exception ignored) { closeCartPreview(); feedback("作品暂未读取，请稍后重试"); }
        });
    }

    /**
     * The full test for a running preview: same request, navigation and cart owner, cart active,
     * online, and no downloads page; any change stops the handoff.
     */
    private boolean currentCartPreview(int epoch, int request, long owner) {
        return !closed && request == previewSerial && epoch == navigationEpoch
            && business != null && owner == business.cart.owner()
            && active.equals("cart") && !networkOffline
            && !downloads.isShowing() && !downloadRequested;
    }

    private boolean cartPreviewViewportSettled() {
        // Settled means resumed with no keyboard shown or reported by the window insets.
        WindowInsets insets = stage == null ? null : stage.getRootWindowInsets();
        return resumed && !keyboard.visible() && insets != null
            && !insets.isVisible(WindowInsets.Type.ime());
    }

    /**
     * Builds the overlay storefront with a host that forwards to catalogHost, except detailClosed,
     * which closes the preview, and detailUnderlay, which goes to the cart while it is active.
     */
    private NativeStorefront createCartPreview() {
        NativeStorefront.Host host = new NativeStorefront.Host() {
            @Override public void cancel(String requestId) { catalogHost.cancel(requestId); }
            @Override public String read(String url, AppNetworkBridge.NativeReply reply) {
                return catalogHost.read(url, reply);
            }
            @Override public void add(NativeCatalog.Product product, String owner) { addProduct(product, owner); }
            @Override public void navigate(String route) { NativeAppActivity.this.navigate(route); }
            @Override public void points(NativeCatalog.Product product, String owner) {
                redeemProduct(product, owner);
            }
            @Override public void points(NativeCatalog.Product product, String owner,
                    BooleanSupplier available) {
                redeemProduct(product, owner, available);
            }
            @Override public void pointsTopup(String owner) {
                if (sameOwner(owner)) openPointsTopup(business.session.snapshot().owner());
            }
            @Override public void welfareRead(String productId, String owner) {
                catalogHost.welfareRead(productId, owner);
            }
            @Override public void welfareRetry(String productId, String owner) {
                catalogHost.welfareRetry(productId, owner);
            }
            @Override public void welfareClaim(String productId, String owner,
                    NativeWelfarePanel.Completion done) {
                catalogHost.welfareClaim(productId, owner, done);
            }
            @Override public void welfareBindPhone() { catalogHost.welfareBindPhone(); }
            @Override public void welfareLogin(View anchor, Runnable afterLogin) {
                catalogHost.welfareLogin(anchor, afterLogin);
            }
            @Override public void detail(NativeCatalog.Product product) { catalogHost.detail(product); }
            @Override public void detailClosed() { closeCartPreview(); }
            @Override public void ensureOwnership(String owner) { catalogHost.ensureOwnership(owner); }
            @Override public void openPurchaseOrders() { catalogHost.openPurchaseOrders(); }
            @Override public void openWelfareOrder(String orderId) { catalogHost.openWelfareOrder(orderId); }
            @Override public void snapshot() { publishSnapshot(); }
            @Override public void restoreGallery(Runnable restore) { afterLaunchGallery(restore); }
            @Override public void detailUnderlay(boolean open) {
                if (cart != null && active.equals("cart")) cart.detailUnderlay(open);
            }
        };
        // The cart owner is recorded so snapshotChanged can close the preview when the owner
        // changes.
        cartPreviewOwner = business.cart.owner();
        cartPreview = new NativeStorefront(this, resources::publicPreview, host, null, "", null, true, null, null, previewMemory);
        mount(cartPreview); cartPreview.businessReady();
        if (lastSnapshot != null) cartPreview.snapshot(lastSnapshot);
        return cartPreview;
    }

    /**
     * Returns early when no request or handoff is pending and any preview is already visible. A
     * visible preview is kept; only a hidden, still-loading one is closed.
     */
    private void cancelPendingCartPreview() {
        if (previewToken == null && !cartPreviewHandoff.pending()
            && (cartPreview == null || cartPreview.getVisibility() == View.VISIBLE)) return;
        cartPreviewHandoff.cancel(); previewSerial++;
        if (previewToken != null) { network.cancel(previewToken); previewToken = null; }
        if (cartPreview != null && cartPreview.getVisibility() != View.VISIBLE) closeCartPreview();
    }

    /**
     * Also cancels any redemption quote. Removes the overlay view and lets the cart end its
     * underlay state, passing whether the cart tab is active.
     */
    private void closeCartPreview() {
        cartPreviewHandoff.cancel();
        // Any redemption quote raised from the preview closes with it.
        if (business != null) business.redeem.cancelQuote();
        if (cartPreview == null) return;
        NativeStorefront old = cartPreview; cartPreview = null; old.close(); stage.removeView(old);
        if (cart != null) cart.finishDetailUnderlay(active.equals("cart"));
    }

    /**
     * Tried on each snapshot until the cart is active, ready and verified. The saved preview is
     * then consumed once and dropped if it was saved for another owner; a missing owner reads as
     * -1, which never matches.
     */
    private void restoreCartPreview() {
        if (pendingCartPreview == null || !active.equals("cart") || !business.cart.ready() || !business.cart.verified()) return;
        Bundle saved = pendingCartPreview; pendingCartPreview = null;
        if (saved.getLong("previewOwner", -1L) != business.cart.owner()) return;
        NativeStorefront preview = createCartPreview();
        if (!preview.restoreProduct(saved)) { closeCartPreview(); return; }
        cart.setVisibility(View.INVISIBLE); preview.setVisibility(View.VISIBLE); applyKeyboard();
    }

    /**
     * Payment is not offered here; verification and purchase confirmation both complete with
     * false.
     */
    @Override public boolean paymentAvailable() { return false; }
    @Override public void verifyPayment(NativeCheckoutFlow.Done done) { done.complete(false); }
    @Override public void confirm(int count, long total, NativeCheckoutFlow.Done done) { done.complete(false); }
    /**
     * Points confirmations need the network; offline they answer false without a dialog.
     */
    @Override public void confirmPoints(int count, long points, NativeCheckoutFlow.Done done) {
        askOnline("确认积分兑换", "使用 " + points + " 积分兑换所选 " + count
            + " 件作品？兑换后可在我的订单下载", done::complete);
    }
    @Override public void offerPointsTopup(long owner, BooleanSupplier current) {
        if (!onlineAction() || !current.getAsBoolean()) return;
        ask("积分不足", "可联系客服购买积分，到账后就能继续兑换", true,
            "去充值", confirmed -> {
                if (!confirmed) return;
                // The top-up opens on the next main-loop turn, and only if current still holds
                // after the dialog closed.
                ui.post(() -> { if (current.getAsBoolean()) openPointsTopup(owner); });
            });
    }
    @Override public void confirmRedemption(String productName, long points,
        NativeRedemptionFlow.Done done) {
        askOnline("确认积分兑换", "使用 " + points + " 积分兑换「" + productName + "」？兑换后在我的订单获取下载链接"
            + "，首次获取后 3 小时有效",
            done::complete);
    }
    @Override public void showOrders() { navigate("orders"); }
    /**
     * Texts that NativeOrderStatusSheet recognises open that sheet instead of a toast when online
     * and verified. Other texts go to the toast unless offline or closed, and
     * NativeTransientFeedback.allow decides whether the text may show within 2.4 s. Each shown
     * message restarts the fade-in and the 2.4 s hide timer.
     */
    @Override public void feedback(String text) {
        if (!networkOffline && !closed && business != null && business.session.snapshot().verified
            && NativeOrderStatusSheet.matches(text)) {
            if (orderStatusHelp == null) orderStatusHelp = new NativeOrderStatusSheet(this);
            orderStatusHelp.show(business.session.snapshot().owner(),
                () -> business.session.snapshot().verified
                    ? business.session.snapshot().owner() : 0L,
                () -> navigate("orders"));
            return;
        }
        if (networkOffline || closed || toast == null
            || !NativeTransientFeedback.allow(toast, text, 2_400L)) return;
        ui.removeCallbacks(hideToast); toast.animate().cancel(); toast.setText(text);
        if (toast.getVisibility() != View.VISIBLE) {
            toast.setVisibility(View.VISIBLE); toast.setAlpha(0f);
            toast.setTranslationY(dp(6));
        }
        toast.animate().alpha(1f).translationY(0f).setDuration(160).start();
        ui.postDelayed(hideToast, 2_400);
    }

    private void askOnline(String title, String message, Consumer<Boolean> done) {
        if (!onlineAction()) { done.accept(false); return; }
        ask(title, message, true, done);
    }
    private void ask(String title, String message, Consumer<Boolean> done) {
        ask(title, message, false, done);
    }
    private void ask(String title, String message, boolean requiresNetwork, Consumer<Boolean> done) {
        ask(title, message, requiresNetwork, "确定", done);
    }
    /**
     * Shows one confirmation at a time; a request while one is open, or on a closing activity,
     * answers false at once. done is called from onDismiss and is true only when confirm was
     * pressed, the activity is alive and, for network-bound prompts, still online.
     */
    private void ask(String title, String message, boolean requiresNetwork,
        String confirmLabel, Consumer<Boolean> done) {
        if (closed || isFinishing() || confirmation != null) { done.accept(false); return; }
        NativeGrowthPanel dialog = new NativeGrowthPanel(this, title, null);
        confirmation = dialog; confirmationRequiresNetwork = requiresNetwork; confirmationAccepted = false;
        dialog.root.setTag("activity-confirmation"); dialog.fadePrompt(8);
        dialog.useActionHeader();
        dialog.promptWidthCap(340);
        TextView label = dialog.text(message, 14, 0xFFDEC5D3); label.setGravity(Gravity.CENTER);
        label.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        label.setPadding(dp(4), 0, dp(4), 0);
        dialog.add(dialog.body, label, 12);

        LinearLayout actions = new LinearLayout(this);
        TextView cancel = dialog.button("取消", dialog::dismiss, false); cancel.setTag("confirmation-cancel");
        actions.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView confirm = dialog.button(confirmLabel, () -> {
            // Presses are ignored once this dialog is no longer the current, showing confirmation.
            if (confirmation != dialog || !dialog.showing()) return;
            confirmationAccepted = true; dialog.dismiss();
        }, true);
        confirm.setTag("confirmation-accept");
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, -2, 1f);
        confirmParams.setMarginStart(dp(10)); actions.addView(confirm, confirmParams);
        dialog.add(dialog.footer, actions, 18);
        dialog.onDismiss(() -> {
            boolean accepted = confirmation == dialog && confirmationAccepted;
            // Only the current dialog resets the shared fields, so a late dismiss of an older
            // dialog cannot clear a newer one's state.
            if (confirmation == dialog) {
                confirmation = null;
                confirmationRequiresNetwork = false;
                confirmationAccepted = false;
            }
            done.accept(accepted && !closed && !isFinishing()
                    && (!requiresNetwork || onlineAction()));
        });
        dialog.show();
    }
    /**
     * accepted is cleared first, so the dismissal it triggers reports false to the caller.
     */
    private void cancelConfirmation() {
        confirmationAccepted = false;
        if (confirmation != null) confirmation.dismissOverlay(false);
    }

    /**
     * Returns the line only from verified, paid, non-test orders whose download is active, not
     * ended at the store's current time and allowed by DirectDownloadPolicy; otherwise returns
     * null.
     */
    private NativeOrderData.Line downloadable(String lineId) {
        if (!business.orders.verified()) return null;
        for (NativeOrderData.Order order: business.orders.orders()) {
            if (order.test || !order.status.equals("paid")) continue;
            for (NativeOrderData.Line line: order.lines) {
                if (line.id.equals(lineId) && line.download.state.equals("active") && !line.download.ended(business.orders.now()) && DirectDownloadPolicy.allowed(line.download.url)) return line;
            }
        }
        return null;
    }

    /**
     * Opens the downloads record for a line from the orders page, only while orders is active and
     * showing for a signed-in owner. When the line is no longer in the orders, the orders page
     * gets feedback instead.
     */
    private void locateOrderDownload(NativeOrderData.Line seed) {
        if (closed || downloadRequested || !active.equals("orders")
            || orders == null || !orders.showing()) return;
        long owner = business.orders.owner(); if (owner <= 0L) return;
        int epoch = navigationEpoch;
        for (NativeOrderData.Order order: business.orders.orders()) {
            for (NativeOrderData.Line line: order.lines) {
                if (!line.id.equals(seed.id)) continue;
                // The record stays valid only while the same orders page and owner remain current.
                downloads.showOrderRecord("user:" + owner, line, downloadRecovery(line.id, owner),
                    () -> !closed && navigationEpoch == epoch && active.equals("orders")
                        && orders.showing() && !downloadRequested
                        && business.orders.owner() == owner, () -> {
                    // The open callback prepares a tap entry from the visible surface and
                    // publishes a snapshot.
                    downloads.prepareTabEntry(visiblePageSurface(),
                        Integer.compare(2, NativePageNavigation.tab(active)));
                    publishSnapshot();
                }, orders::feedback);
                return;
            }
        }
        orders.feedback("订单状态已变化，请重新查看对应记录");
    }

    /**
     * Recovery bound to one line and owner: retry does nothing and returns false once the owner
     * changes or orders are unverified, and returning records the line for the next orders
     * arrival.
     */
    private NativeDownloads.Recovery downloadRecovery(String lineId, long owner) {
        return new NativeDownloads.Recovery() {
            @Override public String orderLineId() { return lineId; }
            @Override public boolean canRetry() {
                return !closed && business.orders.owner() == owner && business.orders.verified();
            }
            @Override public boolean retry() {
                if (!canRetry()) return false;
                retryOrderDownload(lineId, message -> {
                    if (message != null && !message.isEmpty()) feedback(message);
                });
                return true;
            }
            @Override public void returning() {
                if (business.orders.owner() == owner) pendingRecoveryOrder = lineId;
            }
        };
    }

    private void retryOrderDownload(String lineId, Consumer<String> result) {
        retryOrderDownloadChecked(lineId, value -> result.accept(value.message));
    }

    private void retryOrderDownloadChecked(String lineId, Consumer<NativeDownloads.RetryResult> result) {
        retryOrderDownloadChecked(lineId, 0L, result);
    }

    /**
     * Asks the orders store for a fresh download, using the source path when sourceVersion is
     * nonzero. completionDelivered tells a refused start apart from one whose completion already
     * ran during the call. A ready result is queued locally; expired and other states are
     * reported, and results arriving after the downloads page closed are dropped.
     */
    private void retryOrderDownloadChecked(String lineId, long sourceVersion,
            Consumer<NativeDownloads.RetryResult> result) {
        if (closed || !business.orders.verified()) {
            result.accept(NativeDownloads.RetryResult.message("请先联网核验账号，下载记录保留"));
            return;
        }
        if (networkOffline) {
            result.accept(NativeDownloads.RetryResult.message("当前离线，联网后可重新下载"));
            return;
        }
        long owner = business.orders.owner();
        boolean[] completionDelivered = {false};
        NativeOrdersStore.DownloadCompletion completion = value -> {
            completionDelivered[0] = true;
            if (closed || !downloads.isShowing() || business.orders.owner() != owner
                || !business.orders.verified()) return;
            if (!value.ready()) {
                result.accept(value.state == NativeOrdersStore.DownloadState.EXPIRED
                    ? NativeDownloads.RetryResult.expired() : NativeDownloads.RetryResult.message(value.message));
                return;
            }
            if (networkOffline) {
                result.accept(NativeDownloads.RetryResult.message("当前离线，联网后可重新下载"));
                return;
            }
            String message = enqueueLocal(value.line, owner, () ->
                business.orders.downloadAccepted(value.line.id));
            result.accept(NativeDownloads.RetryResult.message(message));
        };
        boolean started = sourceVersion > 0L
            ? business.orders.ensureDownloadFromSource(lineId, sourceVersion, completion)
            : business.orders.ensureDownload(lineId, completion);
        if (!started && !completionDelivered[0]) {
            result.accept(NativeDownloads.RetryResult.message("正在核对这份作品，请稍候"));
        }
    }

    /**
     * Queues a direct download for the owner and returns an empty string on success or a message
     * to show. handedOff runs right after the enqueue succeeds; looking up the record state and
     * asking for notifications are best effort.
     */
    private String enqueueLocal(NativeOrderData.Line line, long owner, Runnable handedOff) {
        if (closed || owner != business.orders.owner() || !business.orders.verified() || networkOffline) {
            return "账号或网络状态已变化，请重试";
        }
        try {
            rememberDownloadArtwork(line, "user:" + owner);
            // A cookie is attached only for the store's own https host on the default port.
            String cookie = trustedDownloadCookie(line.download.url);
            DirectDownloadService.setOwner("user:" + owner);
            String recordId = DirectDownloadService.enqueue(this, line.download.url,
                "AcmeAndroid/Native", cookie, line.name,
                NativeDeliveryFormat.orderMime(line), line.id);
            handedOff.run();
            DirectDownloadService.Record queued = null;
            try { queued = DirectDownloadService.recordState(this, recordId, "user:" + owner); }
            catch (Exception ignored) { /* Fall back to announcing the record id. */ }
            if (queued != null) downloads.onEnqueued(queued); else downloads.onEnqueued(recordId);
            try { askNotification(); } catch (RuntimeException ignored) { }
            return "";
        } catch (DirectDownloadService.RetryBlockedException blocked) {
            return blocked.getMessage();
        } catch (Exception ignored) { return "下载暂未开始，原记录和订单保留"; }
    }

    /**
     * Checks the line is still downloadable with the same URL both before showing the choice and
     * again when a destination is picked, because orders can change while the sheet is open.
     */
    private void startDownload(NativeOrderData.Line seed, Runnable queued) {
        if (!onlineAction()) return;
        long owner = business.orders.owner(); NativeOrderData.Line line = downloadable(seed.id);
        if (line == null || !line.download.url.equals(seed.download.url)) {
            feedback("下载状态已变化，请重新查看订单"); return;
        }
        if (downloadChoice == null) downloadChoice = new NativeDownloadChoice(this);
        downloadChoice.show(line.name, business.orders.attempted(line.id)
                || !business.orders.handedOff(line.id).isEmpty(), destination -> {
            if (closed || !onlineAction()) return;
            NativeOrderData.Line current = downloadable(seed.id);
            if (owner != business.orders.owner() || current == null
                || !current.download.url.equals(seed.download.url)) {
                feedback("下载状态已变化，请重新查看订单");
                return;
            }
            if (destination == NativeDownloadChoice.Destination.BROWSER) {
                if (browser(current.download.url)) {
                    business.orders.downloadHandedOff(current.id, "browser");
                    feedback("已打开浏览器，请在浏览器查看下载进度");
                }
                return;
            }
            if (destination == NativeDownloadChoice.Destination.OTHER_APP) {
                try {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, current.download.url)
                            .putExtra(Intent.EXTRA_TITLE, current.name), "选择下载应用"));
                    business.orders.downloadHandedOff(current.id, "app");
                    feedback("已打开其他应用选择，下载进度请在所选应用查看");
                } catch (Exception ignored) { feedback("未能打开其他应用，请选择下载到手机或浏览器"); }
                return;
            }
            // A nonempty message means nothing was queued; otherwise the downloads page opens on
            // the new record.
            String message = enqueueLocal(current, owner, queued);
            if (!message.isEmpty()) { feedback(message); return; }
            downloads.prepareTabEntry(visiblePageSurface(), pageTapDirection(active, "downloads"));
            downloads.show(current.download.url, current.name, downloadRecovery(current.id, owner));
        });
    }

    private void rememberDownloadArtwork(NativeOrderData.Line line, String owner) {
        // Only a cover address accepted by the feed policy is handed to the downloads page.
        String safeImage = NativeFeedPolicy.previewAddress(business.artwork.cover(line.productId));
        if (safeImage == null) return;
        try {
            downloads.artworkSnapshot(owner, new JSONArray().put(new JSONObject()
                .put("product", line.productId).put("name", line.name)
                .put("source", line.download.url).put("cover", safeImage)));
        } catch (JSONException ignored) { /* Artwork is optional; the download goes on. */ }
    }

    /**
     * Returns null for any other scheme, host, user info or port, and on any parse failure.
     */
    private String trustedDownloadCookie(String sourceUrl) {
        try {
            URI uri = new URI(sourceUrl);
            if (!"https".equals(uri.getScheme()) || !"store.example".equals(uri.getHost())
                || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
            return CookieManager.getInstance().getCookie(sourceUrl);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Asks for the notification permission on Android 13 and later at most once, tracked by a
     * preferences flag set before the request.
     */
    private void askNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) return;
        android.content.SharedPreferences prefs = getSharedPreferences("download_notification", MODE_PRIVATE);
        if (prefs.getBoolean("asked", false)) return;
        prefs.edit().putBoolean("asked", true).apply();
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 120);
    }

    /**
     * Opens an allowed installer URL in the browser after a network-bound confirmation. The open
     * guide and downloads state are captured before asking; after a successful hand-off that same
     * guide is dismissed, and downloads is told only if the download owner has not changed
     * meanwhile.
     */
    private void installer(String url, String name) {
        if (!onlineAction() || !AppUpdatePolicy.allowed(url)) return;
        Dialog resumeGuide = guide == null || !guide.isShowing() ? null : guide;
        boolean resumeDownloads = downloads != null && downloads.isShowing();
        String downloadOwner = DirectDownloadService.owner();
        askOnline("前往浏览器下载？", "即将打开手机浏览器下载 " + name + "。"
            + "完成后由你确认安装", confirmed -> {
                if (confirmed && browser(url)) {
                    if (resumeGuide != null && guide == resumeGuide && resumeGuide.isShowing()) {
                        resumeGuide.dismiss();
                    }
                    if (resumeDownloads && downloadOwner.equals(DirectDownloadService.owner())) {
                        downloads.externalDownloadHandedOff();
                    }
                }
            });
    }

    /**
     * Sends the fixed unzip-tool installer through installer(), so it gets the same allow check
     * and confirmation.
     */
    private void unpackInstaller() {
        installer("https://store.example/downloads/unzip-android.apk",
            "解压专家（59.7 MB）");
    }

    /**
     * Returns true only after starting a browsable VIEW intent; the fixed help page may open
     * offline, every other URL needs the network.
     */
    private boolean browser(String url) {
        if (closed || (!"https://portal.example/web/".equals(url) && !onlineAction())) return false;
        try {
            URI uri = new URI(url);
            // Accepts only https with a host, no user info and at most 16,384 characters.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || url.length() > 16 * 1024) return false;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (Exception ignored) {
            // The in-page toast would be hidden behind the guide dialog.
            if (guide != null && guide.isShowing()) NativeTransientFeedback.show(this,
                "未找到可以打开此链接的浏览器", android.widget.Toast.LENGTH_LONG);
            else feedback("未找到可以打开此链接的浏览器");
            return false;
        }
    }

    private void connectionHelp() { if (connectionHelpSheet != null) connectionHelpSheet.show(); }

    private void showSupport() { if (support != null) support.show(); }

    private void showGuide() {
        // A guide that is already showing is not replaced.
        if (guide != null && guide.isShowing()) return;
        UnpackGuideDialog dialog = new UnpackGuideDialog(this,
            this::unpackInstaller, () -> closed);
        guide = dialog;
        guidePanel = dialog.page;
        dialog.page.offline(networkOffline);
        // Only the current guide clears guidePanel, so an older dialog's late dismiss cannot drop
        // the newer panel.
        dialog.setOnDismissListener(d -> {
            if (guide == dialog) guidePanel = null;
        });
        dialog.show();
    }

    /**
     * Handles returns while running, checked in order: invite, points top-up, checkout, then
     * downloads request. downloads.prepareExternalReturn is told the target before navigating.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); trace("NEW_INTENT");
        String growthReturn = NativeGrowthReturnPolicy.invite(intent == null ? null : intent.getDataString());
        if (!growthReturn.isEmpty()) {
            downloads.prepareExternalReturn("mine");
            navigate("mine"); acceptInviteIntent(growthReturn);
        }
        else if (NativeGrowthReturnPolicy.points(
            intent == null ? null : intent.getDataString())) {
            downloads.prepareExternalReturn("mine"); navigate("mine");
            if (mine != null) mine.topupReturn();
            publishSnapshot();
        }
        else if (isOrderReturn(intent)) { paymentReturn = true; downloads.prepareExternalReturn("orders");
            navigate("orders"); publishSnapshot(); }
        else if (consumeDownloadIntent()) navigate("downloads");
    }

    /**
     * Starts a signup flow for an unverified user with no open sheet, captures the invite for the
     * verified owner or 0, and tells mine about the return.
     */
    private void acceptInviteIntent(String opaque) {
        NativeSession.Snapshot before = business.session.snapshot();
        // A signup sheet that is already open keeps its own state.
        if (!before.verified && !auth.isShowing()) business.invitePending.beginSignup();
        business.invitePending.capture(opaque, before.verified ? before.owner() : 0L);
        // Drop the link from the intent so it is handled only once.
        Intent consumed = new Intent(getIntent()); consumed.setData(null); setIntent(consumed);
        if (mine != null) mine.inviteReturn();
    }

    private boolean isOrderReturn(Intent intent) {
        return intent != null && AppPaymentReturnPolicy.matches(intent.getDataString());
    }

    /**
     * Either the custom action or the show_downloads extra marks a downloads request.
     */
    private boolean isDownloadIntent(Intent intent) {
        return intent != null && ("cn.midelia.app.SHOW_DOWNLOADS".equals(intent.getAction()) ||
            intent.getBooleanExtra("show_downloads", false));
    }

    /**
     * Rewrites the stored intent so isDownloadIntent is false for it afterwards, and returns
     * whether a request was present.
     */
    private boolean consumeDownloadIntent() {
        Intent intent = getIntent(); if (!isDownloadIntent(intent)) return false;
        Intent consumed = new Intent(intent);
        consumed.removeExtra("show_downloads");
        if ("cn.midelia.app.SHOW_DOWNLOADS".equals(consumed.getAction())) consumed.setAction(Intent.ACTION_MAIN);
        setIntent(consumed);
        return true;
    }

    @Override protected void onStart() { super.onStart(); started = true; trace("START"); }

    /**
     * Connectivity is re-read, from the observer's snapshot when it has one, before resumed is
     * set, so the offline panel is correct before pages resume. Only the active page is resumed,
     * and on cart an open preview is resumed instead of the cart.
     */
    @Override protected void onResume() {
        super.onResume(); Boolean offline = connection == null ? null : connection.offlineSnapshot();
        setConnectivityOffline(offline == null ? readConnectivityOffline() : offline);
        resumed = true; if (downloads != null) downloads.hostForeground(true);
        if (support != null) support.resumeBalanceSync();
        ui.removeCallbacks(refreshNotices); ui.postDelayed(refreshNotices, 30_000); trace("RESUME");
        if (business != null) {
            business.resumed();
            if (home != null && active.equals("home")) {
                home.resumed();
            }
            if (categories != null && active.equals("category")) categories.resumed();
            if (cartPreview != null && active.equals("cart")) cartPreview.resumed();
            else if (cart != null && active.equals("cart")) {
                cart.resumed();
            }
            if (orders != null && active.equals("orders")) orders.resumed();
            if (mine != null && active.equals("mine")) mine.resumed();
            publishSnapshot();
        }
        // The swipe peer is prepared for downloads when it is requested or shown, otherwise for
        // the active page.
        showRestoredLaunchWindows(); prepareOrderSwipePeer(downloadRequested || downloads.isShowing()
            ? "downloads" : active); traceNextFrame();
    }

    /**
     * Stops balance sync and the notices chain, and requests a cookie flush on every pause.
     */
    @Override protected void onPause() {
        resumed = false; if (downloads != null) downloads.hostForeground(false); launchMotion.finish();
        if (support != null) support.suspendBalanceSync();
        ui.removeCallbacks(refreshNotices); trace("PAUSE");
        cookiePersistence.request(); super.onPause();
    }

    /**
     * Ends tab and downloads page motion so no animation continues while stopped.
     */
    @Override protected void onStop() {
        started = false; if (tabPageMotion != null) tabPageMotion.cancel();
        if (downloads != null) downloads.stopPageMotion();
        trace("STOP"); super.onStop();
    }

    /**
     * Back order: withdraw a pending downloads request, leave a covered tab, close sign-in, let
     * the preview or active page consume it, return to home, and finally leave the activity.
     */
    @Override public void onBackPressed() {
        launchMotion.finish();
        if (downloadRequested && downloads != null) {
            // Back withdraws a downloads request that has not opened yet.
            downloadRequested = false; downloads.cancelPendingOpen(); tabPageMotion.rebound(); return;
        }
        // Offline, back leaves a covered tab for home, and from home leaves the activity.
        if (offlinePageCovered()) {
            if (!active.equals("home")) navigate("home"); else super.onBackPressed();
            return;
        }
        if (auth != null && auth.isShowing()) { auth.dismiss(); return; }
        if (cartPreview != null && active.equals("cart") && cartPreview.back()) return;
        if (active.equals("home") && home.back()) return;
        if (active.equals("category") && categories.back()) return;
        if (active.equals("orders") && orders.back()) return;
        if (active.equals("mine") && mine.back()) return;
        if (!active.equals("home")) { navigate("home"); return; }
        super.onBackPressed();
    }

    /**
     * Keeps the update session across a configuration change; onCreate reads it back.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        return business == null ? null : business.updates.retain();
    }

    /**
     * Records the active page, order tab, cart preview and whether downloads is open or requested.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        NativeLaunchMotion.saveProcess(state);
        state.putString("nativeActivePage", active); state.putString("lastOrderTab", lastOrderTab);
        if (cartPreview != null) {
            Bundle preview = new Bundle(); cartPreview.save(preview);
            preview.putLong("previewOwner", cartPreviewOwner); state.putBundle("cartPreview", preview);
        } else if (pendingCartPreview != null) state.putBundle("cartPreview", pendingCartPreview);
        state.putBoolean("nativeDownloadsOpen", downloadRequested || (downloads != null && downloads.isShowing()));
        // Saved bundles of pages not built in this instance are copied from the earlier state
        // first, then pages that exist overwrite theirs, so an unbuilt page keeps its earlier
        // state.
        if (saved != null) for (String page: java.util.Arrays.asList("home", "category", "cart", "orders", "mine"))
            if (saved.containsKey(page)) state.putBundle(page, saved.getBundle(page));
        if (home != null) { Bundle page = new Bundle(); home.save(page); state.putBundle("home", page); }
        if (categories != null) { Bundle page = new Bundle(); categories.save(page); state.putBundle("category", page); }
        if (cart != null) state.putBundle("cart", cart.saveState());
        if (orders != null) { Bundle page = new Bundle(); orders.save(page); state.putBundle("orders", page); }
        if (mine != null) { Bundle page = new Bundle(); mine.save(page); state.putBundle("mine", page); }
        // A sign-in sheet still waiting for the launch reveal is saved from the restored state.
        if (restoreAuthAfterLaunch && saved != null) {
            state.putBoolean("nativeAuthOpen", true);
            state.putBoolean("nativeAuthRegister", saved.getBoolean("nativeAuthRegister"));
            state.putString("nativeAuthUsername", saved.getString("nativeAuthUsername", ""));
        } else if (auth != null) auth.save(state);
    }

    /**
     * closed is set first so callbacks arriving during teardown do nothing, and both epochs are
     * bumped to fail captured checks. Every sheet, page, observer and the network bridge is
     * closed, and all pending main-thread callbacks, including refreshNotices and hideToast, are
     * removed.
     */
    @Override protected void onDestroy() {
        closed = true; launchMotion.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) getSplashScreen().clearOnExitAnimationListener();
        if (tabPageMotion != null) tabPageMotion.cancel();
        navigationEpoch++;
        previewSerial++; cartPreviewHandoff.cancel();
        if (cartPreview != null) cartPreview.close();
        if (connection != null) connection.close(); cancelConfirmation();
        if (cartRemoval != null) cartRemoval.close();
        if (logoutSheet != null) logoutSheet.close();
        if (guide != null) guide.dismiss(); if (downloadChoice != null) downloadChoice.close();
        if (orderStatusHelp != null) orderStatusHelp.close();
        if (auth != null) auth.close(); if (accountProtection != null) accountProtection.close();
        if (wishes != null) wishes.close(); if (updates != null) updates.close();
        if (support != null) support.close(); if (connectionHelpSheet != null) connectionHelpSheet.close();
        if (home != null) home.close(); if (categories != null) categories.close();
        if (cart != null) cart.close(); if (orders != null) orders.close(); if (mine != null) mine.close();
        if (downloads != null) downloads.destroy();
        if (business != null) {
            business.points.unobserve(cartPointsUi);
            business.close();
        }
        if (network != null) network.close(); ui.removeCallbacksAndMessages(null); trace("DESTROY");
        super.onDestroy();
    }

    /**
     * Only on an attached, hardware-accelerated stage; logs when the next frame is committed while
     * the activity is started.
     */
    private void traceNextFrame() {
        if (stage == null || !stage.isAttachedToWindow() || !stage.isHardwareAccelerated()) return;
        // Log once the next hardware frame has been committed.
        stage.getViewTreeObserver().registerFrameCommitCallback(() -> {
            if (!closed && started) trace("FRAME_SUBMITTED");
        });
        // Request a frame so the commit callback fires.
        stage.postInvalidateOnAnimation();
    }

    /**
     * Logs a lifecycle event with elapsed time, process id, this instance's identity hash and the
     * active page.
     */
    private void trace(String event) {
        Log.i("AcmeNativeLifecycle", event + " t=" + SystemClock.elapsedRealtime()
            + " pid=" + android.os.Process.myPid() + " activity="
            + Integer.toHexString(System.identityHashCode(this)) + " page=" + active);
    }

    /**
     * Rounds the dp value times display density; for example, 18 dp at density 2.75 is 49.5, which
     * rounds to 50 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /** Waits for a settled pre-draw pass before revealing the cart preview. */
    static final class CartPreviewHandoff {
        /**
         * The observer the listener was added to, kept so removal uses the same one; removal is
         * skipped once it is no longer alive.
         */
        private ViewTreeObserver observer;
        private ViewTreeObserver.OnPreDrawListener draw;

        boolean pending() { return draw != null; }

        void cancel() {
            if (draw != null && observer != null && observer.isAlive()) {
                observer.removeOnPreDrawListener(draw);
            }
            draw = null; observer = null;
        }

        /**
         * Replaces any earlier wait. Each pre-draw pass ends the wait when current fails, and runs
         * ready once the viewport is settled, neither it nor the root has a layout pending, and it
         * has a nonzero size. Drawing is never held back, since the listener returns true on every
         * path.
         */
        void await(View viewport, BooleanSupplier settled, BooleanSupplier current, Runnable ready) {
            cancel(); observer = viewport.getViewTreeObserver();
            draw = new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    // A listener left over from a cancelled wait ignores the pass.
                    if (draw != this) return true;
                    if (!current.getAsBoolean()) { cancel(); return true; }
                    if (settled.getAsBoolean() && !viewport.isLayoutRequested()
                            && !viewport.getRootView().isLayoutRequested()
                            && viewport.getWidth() > 0 && viewport.getHeight() > 0) {
                        cancel(); ready.run();
                    }
                    // Otherwise keep waiting for a later pass.
                    return true;
                }
            };
            observer.addOnPreDrawListener(draw);
            // Request a pass so the listener runs.
            viewport.invalidate();
        }
    }

    /** Full-screen unpack guide that slides in and out horizontally. */
    static final class UnpackGuideDialog extends Dialog {
        /**
         * entering and closing block swipe-back during the slide animations; motionEpoch makes end
         * actions of superseded animations do nothing.
         */
        final NativeUnpackPanel page;
        private final BooleanSupplier ownerClosed;
        private final NativePageSwipeBack swipe;
        private boolean entering, closing; private int motionEpoch;

        /**
         * Full-screen transparent window with no dim and no window animation; the page pads itself
         * by the system bar insets and consumes them, and a swipe back just dismisses.
         */
        UnpackGuideDialog(Activity owner, Runnable install, BooleanSupplier ownerClosed) {
            super(owner, android.R.style.Theme_Material_NoActionBar);
            this.ownerClosed = ownerClosed; requestWindowFeature(Window.FEATURE_NO_TITLE);
            page = new NativeUnpackPanel(owner, this::dismiss, install); setContentView(page);
            Window window = getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setFormat(PixelFormat.TRANSLUCENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setWindowAnimations(0); page.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED; });
            swipe = new NativePageSwipeBack(page, new NativePageSwipeBack.Host() {
                @Override public boolean canStart() { return isShowing() && !entering && !closing && !ownerClosed.getAsBoolean(); }
                @Override public void revealUnderlay() { }
                @Override public void restoreUnderlay() { }
                @Override public void back() { dismiss(); }
            });
        }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            // Touches are swallowed while the dismiss animation runs.
            if (closing) return true;
            if (swipe.dispatch(event, candidate -> super.dispatchTouchEvent(candidate))) return true;
            return super.dispatchTouchEvent(event);
        }
        @Override public void onBackPressed() { dismiss(); }

        /**
         * Starts one page-width to the right and slides in over 180 ms when animators are enabled
         * and the page is attached; otherwise it shows in place.
         */
        @Override public void show() {
            if (isShowing() || ownerClosed.getAsBoolean()) return;
            swipe.cancel(); page.animate().withEndAction(null).cancel(); closing = false;
            entering = ValueAnimator.areAnimatorsEnabled();
            page.setAlpha(1f); page.setTranslationX(entering ? width(): 0f); super.show();
            Window window = getWindow(); window.setWindowAnimations(0);
            window.setLayout(-1, -1); SystemBarStyle.apply(window); page.requestApplyInsets();
            int epoch = ++motionEpoch;
            if (entering && page.isAttachedToWindow()) page.animate().translationX(0f).setDuration(180)
                .setInterpolator(new PathInterpolator(.2f, .7f, .2f, 1f)).withEndAction(() -> {
                    if (epoch == motionEpoch && !closing) entering = false; }).start();
            else { entering = false; page.setTranslationX(0f); }
        }

        /**
         * A first call slides the page out over 160 ms and then finishes; a call made while
         * closing finishes only if the owner is closed. A closed owner, disabled animators or a
         * detached page dismisses at once.
         */
        @Override public void dismiss() {
            if (!isShowing()) return;
            if (closing) { if (ownerClosed.getAsBoolean()) finishDismiss(); return; }
            swipe.finishing(); closing = true; entering = false; page.animate().withEndAction(null).cancel();
            int epoch = ++motionEpoch;
            if (ownerClosed.getAsBoolean() || !ValueAnimator.areAnimatorsEnabled() || !page.isAttachedToWindow()) finishDismiss();
            else page.animate().translationX(width()).setDuration(160)
                .setInterpolator(new PathInterpolator(.4f, 0f, .6f, 1f)).withEndAction(() -> {
                    if (epoch == motionEpoch) finishDismiss(); }).start();
        }

        /**
         * Falls back to the display width before layout and never goes below 1 pixel.
         */
        private int width() {
            return Math.max(1, page.getWidth() > 0 ? page.getWidth() : page.getResources().getDisplayMetrics().widthPixels);
        }

        /**
         * Bumps the epoch and cancels animations and swipe state, so no pending end action can
         * finish the dialog a second time.
         */
        private void finishDismiss() {
            motionEpoch++; page.animate().withEndAction(null).cancel(); swipe.cancel(); closing = false; entering = false;
            getWindow().setWindowAnimations(0); super.dismiss();
        }
    }
}
