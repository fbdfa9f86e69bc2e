package cn.midelia.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class NativeDownloads {
    private IntConsumer afterDepartureSwipe;
    private boolean clearing;
    private NativeGrowthPanel confirmation;
    private boolean confirming;
    private String departingTo;
    private Runnable departureCommit;
    private int departureDirection;
    private long departureDownAt;
    private float departureDownX;
    private float departureDownY;
    private ViewTreeObserver.OnDrawListener departureDraw;
    private int departureEpoch;
    private ViewTreeObserver departureObserver;
    private View departureSurface;
    private boolean departureTap;
    private Runnable departureTimeout;
    private volatile boolean destroyed;
    private Dialog dialog;
    private boolean focusPending;
    private int generation;
    private LinearLayout library;
    private LinearLayout management;
    private NativeGrowthPanel missingPanel;
    private NativeTabBar navigationBar;
    private boolean networkOffline;
    private Recovery orderRecovery;
    private OnBackInvokedCallback pageBack;
    private View pagePanel;
    private FrameLayout pageStage;
    private int queuedDepartureSwipe;
    private String queuedDepartureTab;
    private TextView retryHint;
    private ScrollView scroll;
    private View searchBox;
    private boolean selectionMode;
    // 选择态的出现进度，0 为普通列表，大于 0 时选择视口生效。
    private float selectionProgress;
    private float selectionTapX;
    private float selectionTapY;
    private NativeTabPageMotion tabPageMotion;
    private boolean trackingDepartureTouch;
    private boolean unpackClosing;
    private int unpackMotionEpoch;
    private NativeUnpackPanel unpackPanel;
    private NativePageSwipeBack unpackSwipe;
    private View unpackTouchBlocker;
    private String observedFocusKey = "";
    private int selectionTapGeneration = -1;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Rect selectionViewport = new Rect();
    private String focusSource = "";
    private String focusName = "";
    private String requestedOrderLine = "";
    private final Activity activity;
    private final Consumer<String> navigate;
    private final Runnable downloadInstaller;

    // 选择态下点在空白处（未移动、未长按）视为退出选择的轻点。
    private boolean selectionBackdropTap(MotionEvent event) {
        int action = event.getActionMasked();
        if (!(canTapOutOfSelection()
                && event.getPointerCount() == 1
                && action != MotionEvent.ACTION_CANCEL)) {
            // A second pointer, a cancel event, or a state where tapping out is not allowed all
            // drop any tap in progress.
            selectionTapGeneration = -1;
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            selectionTapX = x;
            selectionTapY = y;
            // The generation is recorded at down time so that a rebuild of the list between down
            // and up invalidates the pending tap. A value of -1 means no tap is being tracked.
            selectionTapGeneration = isSelectionBackdrop(x, y)
                    ? generation
                    : -1;
            return false;
        }
        // This ignores move and up events whose down did not start on the backdrop, or whose down
        // belongs to an earlier generation.
        if (selectionTapGeneration != generation) {
            return false;
        }
        int touchSlop =
                ViewConfiguration.get(activity).getScaledTouchSlop();
        // Once the finger drifts past the touch slop on either axis, the gesture is treated as a
        // scroll and tracking stops for the rest of it.
        if (Math.abs(x - selectionTapX) > touchSlop
                || Math.abs(y - selectionTapY) > touchSlop) {
            selectionTapGeneration = -1;
            return false;
        }
        if (action != MotionEvent.ACTION_UP) {
            return false;
        }
        selectionTapGeneration = -1;
        // A release only counts as a tap if it comes before the long-press timeout and is still
        // over the backdrop, so a finger held down or dragged onto a control never exits
        // selection.
        return event.getEventTime() - event.getDownTime() < ViewConfiguration
                .getLongPressTimeout() && isSelectionBackdrop(x, y);
    }

    private boolean isSelectionBackdrop(float x, float y) {
        // The event's x/y are used directly as screen coordinates. This matches only if the touch
        // is received in a full-screen window whose origin is the screen origin.
        Rect bounds = new Rect();
        int globalX = (int) x;
        int globalY = (int) y;
        return pageStage.getGlobalVisibleRect(bounds)
                && bounds.contains(globalX, globalY)
                && !hitSelectionControl(pageStage, globalX, globalY, bounds);
    }

    private boolean hitSelectionControl(View view, int globalX, int globalY,
            Rect bounds) {
        // 导航栏、搜索框、管理栏以及可点击或可长按的视图都算控件；
        // 选择态下滚动视口以下的部分不算。
        if (view.getVisibility() != View.VISIBLE
                || !view.getGlobalVisibleRect(bounds)) {
            return false;
        }
        if (!bounds.contains(globalX, globalY)) {
            return false;
        }
        // In selection mode, the part of the scroll view below the selection viewport counts as
        // backdrop and not as a control. The viewport's bottom is taken relative to the scroll
        // view's top on screen.
        if (view == scroll && selectionProgress > 0f) {
            int[] scrollPosition = new int[2];
            scroll.getLocationOnScreen(scrollPosition);
            if (globalY >= scrollPosition[1] + selectionViewport.bottom) {
                return false;
            }
        }
        if (view == navigationBar
                || view == searchBox
                || view == management
                || view.isClickable()
                || view.isLongClickable()) {
            return true;
        }
        // Children are tested depth-first. The shared bounds rect is overwritten at each level, so
        // callers must not rely on its contents afterwards.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (hitSelectionControl(
                        group.getChildAt(index), globalX, globalY, bounds)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void configureWindow(Window window, View body) {
        configureDrawingSurface(window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The keyboard stays hidden on entry. The window resizes for it when it does appear.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        SystemBarStyle.apply(window);
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            // 清除状态栏与导航栏的浅色外观。
            controller.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
        body.requestApplyInsets();
    }

    private void configureDrawingSurface(Window window) {
        // A transparent window background with a translucent format lets the activity show through
        // during page motions. Window animations are off because motion is driven in code.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setWindowAnimations(0);
    }

    private NativeTabBar bottomNavigation() {
        navigationBar = new NativeTabBar(activity, 2, tab -> {
            // While a departure is in progress, taps are only queued when the departure itself
            // came from a tap. Otherwise they are ignored.
            if (departingTo != null) {
                if (departureTap) {
                    // 离场途中再点其他标签时排队，点回同一目标则撤销排队。
                    queuedDepartureTab = tab.equals(departingTo)
                            ? null
                            : tab;
                }
                return;
            }
            if ("downloads".equals(tab)) {
                hideUnpack();
                return;
            }
            // Order-center returns to orders through recovery only while a focus key is being
            // observed. It then animates as a tap to the right.
            if ("order-center".equals(tab)
                    && orderRecovery != null
                    && !observedFocusKey.isEmpty()) {
                orderRecovery.returning();
                leaveFor("orders", 1, true);
                return;
            }
            tapTabDeparture(tab);
        });
        paintNavigationBadges();
        return navigationBar;
    }

    void afterDepartureSwipe(IntConsumer handler) {
        afterDepartureSwipe = handler;
    }

    // 离场动画期间追踪横向滑动，抬手时若足够快或足够远则排队一次翻页。
    private boolean departureTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (departingTo == null || departureTap || departureDirection == 0
                    || afterDepartureSwipe == null || tabPageMotion == null
                    || !ValueAnimator.areAnimatorsEnabled()) {
                return false;
            }
            if (NativePageSwipeBack.systemGestureEdge(pagePanel, event)) {
                return false;
            }
            int[] bar = new int[2];
            navigationBar.getLocationOnScreen(bar);
            // Touches on or below the bottom navigation bar are left to the bar, so tab taps still
            // reach it during a departure.
            if (event.getRawY() >= bar[1]) {
                return false;
            }
            trackingDepartureTouch = true;
            departureDownX = event.getRawX();
            departureDownY = event.getRawY();
            departureDownAt = event.getEventTime();
            // Completion is held while the finger is down, so the departure cannot dismiss the
            // dialog in the middle of a gesture. It is released on up or cancel, or when a second
            // pointer appears.
            tabPageMotion.holdCompletion(true);
            return true;
        }
        if (!trackingDepartureTouch) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || event.getPointerCount() != 1) {
            if (action == MotionEvent.ACTION_UP) {
                float dx = event.getRawX() - departureDownX;
                float dy = event.getRawY() - departureDownY;
                float density = activity.getResources().getDisplayMetrics().density;
                // A swipe must be mostly horizontal, with |dx| more than 1.55 × |dy|. It must then
                // either travel 84dp, or travel 48dp within 260 ms. At density 3, for example,
                // that is 252px, or 144px in under 260 ms.
                if (Math.abs(dx) > Math.abs(dy) * 1.55f
                        && (Math.abs(dx) >= density * 84f
                        || Math.abs(dx) >= density * 48f
                        && event.getEventTime() - departureDownAt < 260)) {
                    // Dragging left (dx < 0) queues the next page (+1), and dragging right queues
                    // the previous page (-1).
                    queuedDepartureSwipe = dx < 0 ? 1 : -1;
                }
            }
            trackingDepartureTouch = false;
            tabPageMotion.holdCompletion(false);
        }
        return true;
    }

    private void leaveFor(String tab) {
        leaveFor(tab, 0);
    }

    private void tapTabDeparture(String tab) {
        leaveFor(tab,
                Integer.compare(NativePageNavigation.tab(
                        NativePageNavigation.destination(tab, "cart")),
                        2),
                true);
    }

    private String swipeRoute(int direction) {
        return NativeAppActivity.adjacentSwipeRoute("downloads",
                direction);
    }

    private void leaveFor(String tab, int direction) {
        leaveFor(tab, direction, false);
    }

    private void leaveFor(String tab, int direction, boolean tap) {
        // Only one departure can run at a time. A new one is also refused once the page is
        // destroyed or the dialog is not showing.
        if (departingTo != null || destroyed || dialog == null || !dialog.isShowing()) {
            return;
        }
        if (tabPageMotion != null && tabPageMotion.running()) {
            tabPageMotion.finishForInput();
        }
        // The entry animation is finished first, so the departure starts from a settled layout.
        finishEntry();
        departingTo = tab;
        departureDirection = direction;
        departureTap = tap;
        // Departure state must be set before navigating, because navigate may call navigationReady
        // or navigationSurfaceChanged back synchronously.
        navigate.accept(tab);
    }

    void prepareExternalReturn(String tab) {
        cancelDeparture();
        if (!isShowing()) {
            return;
        }
        departingTo = tab;
        // An external return always animates as a tap, in the direction of the tab relative to
        // index 2.
        departureDirection = Integer.compare(
                NativePageNavigation.tab(tab),
                2);
        departureTap = true;
    }

    void navigationSurfaceChanged(View newest) {
        if (destroyed || !isShowing()
                || departingTo == null
                || newest == departureSurface
                || newest == null
                || !newest.isAttachedToWindow()
                || !newest.isShown()) {
            return;
        }
        navigationReady(departingTo, newest);
    }

    // 等目标页面首帧提交后再启动离场动画，超时则放弃离场。
    void navigationReady(String tab, View newest) {
        if (!tab.equals(departingTo)
                || dialog == null
                || !dialog.isShowing()
                || destroyed) {
            return;
        }
        // A surface that is already being waited on is not registered twice.
        if (newest != null && newest == departureSurface) {
            return;
        }
        clearDepartureDraw();
        if (newest == null || !newest.isAttachedToWindow() || !newest.isShown()) {
            departureUnavailable();
            return;
        }
        // Each registration bumps the epoch. Every deferred callback below checks its token, so a
        // stale frame, timeout or animation end does nothing after a cancel or a newer
        // registration.
        int token = ++departureEpoch;
        departureSurface = newest;
        departureObserver = newest.getViewTreeObserver();
        Runnable ready = () -> {
            if (token != departureEpoch || !tab.equals(departingTo) || destroyed) {
                return;
            }
            removeDepartureObserver();
            if (!newest.isShown()) {
                departureUnavailable();
                return;
            }
            Runnable completeDeparture = () -> {
                if (token != departureEpoch || !tab.equals(departingTo) || destroyed) {
                    return;
                }
                clearDepartureDraw();
                departingTo = null;
                departureDirection = 0;
                departureTap = false;
                // Queued work is copied into locals and the fields are cleared before dismissing
                // the dialog, so that dismiss callbacks, including cancelDeparture, cannot lose
                // it.
                int queuedSwipe = queuedDepartureSwipe;
                String queued = queuedDepartureTab;
                queuedDepartureSwipe = 0;
                queuedDepartureTab = null;
                trackingDepartureTouch = false;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dismissMissingPrompt();
                dismissConfirmation();
                // A queued tab tap takes precedence over a queued swipe. Either one only runs
                // after this page has stopped showing.
                if (queued != null || queuedSwipe != 0 && afterDepartureSwipe != null) {
                    activity.getWindow().getDecorView().post(() -> {
                        if (destroyed || isShowing()) {
                            return;
                        }
                        if (queued != null) {
                            navigate.accept(queued);
                        } else if (afterDepartureSwipe != null) {
                            afterDepartureSwipe.accept(queuedSwipe);
                        }
                    });
                }
            };
            if (departureDirection != 0 && tabPageMotion != null) {
                if (departureTap) {
                    tabPageMotion.startTap(pagePanel, newest, departureDirection,
                            completeDeparture);
                } else {
                    tabPageMotion.start(pagePanel, newest, departureDirection,
                            completeDeparture);
                }
                // If the finger is still tracking when the animation starts, completion stays held
                // until the finger lifts.
                if (trackingDepartureTouch) {
                    tabPageMotion.holdCompletion(true);
                }
            } else {
                completeDeparture.run();
            }
        };
        // With hardware acceleration, the frame-commit callback fires after the frame is actually
        // submitted. Software drawing falls back to the first onDraw. Both post to the UI handler
        // instead of running inside the draw pass.
        if (newest.isHardwareAccelerated()) {
            departureCommit = () -> ui.post(ready);
            departureObserver.registerFrameCommitCallback(departureCommit);
        } else {
            departureDraw = new ViewTreeObserver.OnDrawListener() {
                private boolean drawn;

                @Override
                public void onDraw() {
                    if (!drawn) {
                        drawn = true;
                        ui.post(ready);
                    }
                }
            };
            departureObserver.addOnDrawListener(departureDraw);
        }
        departureTimeout = () -> {
            if (token == departureEpoch && tab.equals(departingTo) && isShowing()) {
                departureUnavailable();
            }
        };
        // If no frame arrives within 1500 ms, the departure is abandoned and the retry hint or the
        // re-enabled accept button is shown.
        ui.postDelayed(departureTimeout, 1500);
        // Invalidating forces a draw, so the commit or draw callback fires even if the target was
        // already idle.
        newest.invalidate();
    }

    private void departureUnavailable() {
        clearDepartureDraw();
        departingTo = null;
        departureDirection = 0;
        departureTap = false;
        trackingDepartureTouch = false;
        queuedDepartureSwipe = 0;
        queuedDepartureTab = null;
        if (tabPageMotion != null) {
            tabPageMotion.cancel();
        }
        if (missingPanel != null) {
            View accept = missingPanel.root.findViewWithTag("download-confirm-accept");
            if (accept != null) {
                accept.setEnabled(true);
            }
        } else {
            showRetryHint("页面暂未就绪，请稍后再点一次");
        }
    }

    private void removeDepartureObserver() {
        if (departureTimeout != null) {
            ui.removeCallbacks(departureTimeout);
            departureTimeout = null;
        }
        // Listeners can only be removed from an observer that is still alive. A dead observer is
        // simply dropped.
        if (departureObserver != null && departureObserver.isAlive()) {
            if (departureDraw != null) {
                departureObserver.removeOnDrawListener(departureDraw);
            }
            if (departureCommit != null) {
                departureObserver.unregisterFrameCommitCallback(departureCommit);
            }
        }
        departureObserver = null;
        departureDraw = null;
        departureCommit = null;
    }

    private void clearDepartureDraw() {
        removeDepartureObserver();
        departureSurface = null;
    }

    private void cancelDeparture() {
        ++departureEpoch;
        departureDirection = 0;
        departureTap = false;
        trackingDepartureTouch = false;
        queuedDepartureSwipe = 0;
        queuedDepartureTab = null;
        clearDepartureDraw();
        if (tabPageMotion != null) {
            tabPageMotion.cancel();
        }
        // An empty route is sent only when a departure was actually in flight, so the navigator
        // abandons that target.
        if (departingTo != null) {
            departingTo = null;
            navigate.accept("");
        }
    }

    // 返回键依次关闭：缺失提示、确认框、解压面板、选择态，最后是页面本身。
    private void handlePageBack() {
        cancelDeparture();
        if (missingPanel != null) {
            missingPanel.dismissOverlay(true);
            return;
        }
        if (confirmation != null) {
            // While clearing, back consumes the event without closing the confirmation.
            if (!clearing) {
                confirmation.dismissOverlay(true);
            }
            return;
        }
        if (unpackPanel != null) {
            hideUnpack();
            return;
        }
        if (selectionMode) {
            setSelectionMode(false);
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void registerPageBack() {
        // The dispatcher API exists only from API 33. The non-null check keeps the callback from
        // being registered twice.
        if (Build.VERSION.SDK_INT < 33 || pageBack != null) {
            return;
        }
        pageBack = this::handlePageBack;
        dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, pageBack);
    }

    private void unregisterPageBack() {
        cancelDeparture();
        if (Build.VERSION.SDK_INT >= 33 && pageBack != null && dialog != null) {
            dialog.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(pageBack);
            pageBack = null;
        }
    }

    private void insetBottomNavigation() {
        navigationBar.insetFooter(management, dp(9));
        // The scroll inset includes the management bar plus a 9dp gap only while the bar is
        // visible, plus 8dp more.
        int inset = management.getVisibility() == View.VISIBLE
                ? management.getHeight() + dp(9) : 0;
        navigationBar.insetScroll(scroll, inset + dp(8));
        paintSelectionViewport();
        if (unpackPanel != null) {
            navigationBar.insetFooter(unpackPanel, 0);
        }
        if (retryHint != null && retryHint.getParent() == pageStage) {
            navigationBar.insetFooter(retryHint, dp(10));
        }
    }

    private void showUnpack() {
        if (departingTo != null
                || destroyed || dialog == null || !dialog.isShowing()
                || unpackPanel != null || confirming || clearing) {
            return;
        }
        stopFocusAnimation();
        // 解压面板盖住列表时，把列表从无障碍树中隐藏。
        library.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        NativeUnpackPanel panel = new NativeUnpackPanel(
                activity, this::hideUnpack, downloadInstaller);
        panel.setDefaultFocusHighlightEnabled(false);
        panel.offline(networkOffline);
        unpackPanel = panel;
        unpackClosing = false;
        // Inserting at the navigation bar's index places the panel below the bar in z-order, so
        // the bar stays on top and tappable.
        pageStage.addView(panel, pageStage.indexOfChild(navigationBar),
                new FrameLayout.LayoutParams(-1, -1));
        navigationBar.insetFooter(panel, 0);
        unpackSwipe = new NativePageSwipeBack(panel, new NativePageSwipeBack.Host() {
            @Override
            public boolean canStart() {
                return !destroyed && isShowing() && unpackPanel == panel && !unpackClosing
                        && unpackTouchBlocker == null
                        && missingPanel == null && !confirming && !clearing;
            }

            @Override
            public void restoreUnderlay() {
                if (unpackPanel == panel && !unpackClosing) {
                    library.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void revealUnderlay() {
                library.setVisibility(View.VISIBLE);
            }

            @Override
            public void back() {
                if (unpackPanel == panel) {
                    hideUnpack();
                }
            }
        });
        // With animations disabled or no measured width, the panel is shown at once. The list is
        // hidden immediately, so there is no slide to wait for.
        if (!unpackMotionEnabled()) {
            library.setVisibility(View.INVISIBLE);
            panel.requestFocus();
            return;
        }
        // The epoch token stops a superseded slide-in from hiding the list or unblocking touch.
        int token = ++unpackMotionEpoch;
        blockUnpackTouch();
        panel.setTranslationX(pageStage.getWidth());
        panel.animate()
                .translationX(0f)
                .setDuration(180)
                .setInterpolator(new PathInterpolator(.2f, .7f, .2f, 1f))
                .withEndAction(() -> {
                    if (token == unpackMotionEpoch && unpackPanel == panel
                            && !unpackClosing && isShowing()) {
                        library.setVisibility(View.INVISIBLE);
                        unblockUnpackTouch();
                        panel.requestFocus();
                    }
                })
                .start();
    }

    private boolean unpackMotionEnabled() {
        return ValueAnimator.areAnimatorsEnabled()
                && pageStage != null
                && pageStage.isAttachedToWindow()
                && pageStage.getWidth() > 0;
    }

    // 面板滑动期间用一层透明视图吞掉触摸。
    private void blockUnpackTouch() {
        unblockUnpackTouch();
        unpackTouchBlocker = new View(activity);
        unpackTouchBlocker.setTag("unpack-motion-touch-blocker");
        unpackTouchBlocker.setClickable(true);
        unpackTouchBlocker.setDefaultFocusHighlightEnabled(false);
        unpackTouchBlocker.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        pageStage.addView(unpackTouchBlocker, pageStage.indexOfChild(navigationBar),
                new FrameLayout.LayoutParams(-1, -1));
        navigationBar.insetFooter(unpackTouchBlocker, 0);
    }

    private void unblockUnpackTouch() {
        if (unpackTouchBlocker != null && pageStage != null) {
            pageStage.removeView(unpackTouchBlocker);
        }
        unpackTouchBlocker = null;
    }

    private void hideUnpack() {
        cancelDeparture();
        if (unpackPanel == null || unpackClosing) {
            return;
        }
        NativeUnpackPanel panel = unpackPanel;
        int token = ++unpackMotionEpoch;
        if (unpackSwipe != null) {
            unpackSwipe.finishing();
        }
        // 取消进行中的滑入动画及其结束回调。
        panel.animate().withEndAction(null).cancel();
        unpackClosing = true;
        library.setVisibility(View.VISIBLE);
        // A panel that is already off-screen, within 1px, is removed without animating.
        if (!unpackMotionEnabled() || panel.getTranslationX() >= pageStage.getWidth() - 1) {
            finishHideUnpack();
            return;
        }
        blockUnpackTouch();
        panel.animate()
                .translationX(pageStage.getWidth())
                .setDuration(160)
                .setInterpolator(new PathInterpolator(.4f, 0f, .6f, 1f))
                .withEndAction(() -> {
                    // The end action is ignored if the panel was replaced or another motion has
                    // started since.
                    if (token == unpackMotionEpoch && unpackPanel == panel) {
                        finishHideUnpack();
                    }
                })
                .start();
    }

    private void finishHideUnpack() {
        clearUnpackLayer();
        if (isShowing()) {
            focusRequestedRow(generation);
        }
    }

    private void clearUnpackLayer() {
        // Bumping the epoch invalidates any pending slide end actions before the layer is torn
        // down.
        ++unpackMotionEpoch;
        unblockUnpackTouch();
        if (unpackSwipe != null) {
            unpackSwipe.cancel();
            unpackSwipe = null;
        }
        if (unpackPanel != null) {
            unpackPanel.animate().withEndAction(null).cancel();
            pageStage.removeView(unpackPanel);
            unpackPanel = null;
        }
        unpackClosing = false;
        if (library != null) {
            library.setVisibility(View.VISIBLE);
            library.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    // 安装包下载被接受后，关闭解压面板并把焦点指向新加入的下载行。
    void installerAccepted(String route) {
        hideUnpack();
        if (selectionMode) {
            setSelectionMode(false);
        }
        requestedOrderLine = "";
        // The focus key is set before onEnqueued, so the new row can be matched and focused once
        // the list refreshes.
        focusSource = downloadSourceKey("https://shop.example/downloads/unzip-android.apk");
        focusName = "解压专家-安卓版.apk";
        focusPending = true;
        onEnqueued(route);
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Yields null both when the column is absent and when the value is SQL NULL.
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
