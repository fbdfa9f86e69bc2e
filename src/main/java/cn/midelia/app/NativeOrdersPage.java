/*
 * Shows the signed-in account's orders as a scrolling list, with an overlay that holds expired
 * orders in pages and can clear them one by one or in batches. Store change callbacks and a
 * one-second tick call syncRows, which splits the store's orders into the active and expired
 * adapters. paintState then repaints the status copy, counters and button states from store flags.
 * Each OrderCard rebuilds its views only when its signature changes, and every card action checks
 * the account that was current when the card was built. Saved scroll and overlay state waits in
 * pendingRestore until the store has loaded for the same owner, and close tears down observers,
 * animators and posted callbacks.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Native “我的订单” page with its expired-order archive. */
final class NativeOrdersPage extends FrameLayout implements NativeOrdersStore.Listener, NativeTabPageMotion.OrderSection {

    /**
     * Body text shared by the single-delete dialog and the batch-clear dialog for expired orders.
     */
    private static final String EXPIRED_CLEAR_COPY = "只从列表移除，商品仍显示「已购」。手机中已下载的文件不会删除，清理不会退款";

    /**
     * Callbacks into the surrounding app. Only cover, navigate and download must be implemented:
     * selectOrderSection and locateDownload fall back to navigate, and the other defaults do
     * nothing.
     */
    interface Host {
        String cover(String productId);

        default void requestCovers(List<String> productIds) {}

        default void selectOrderSection(String section) {
            navigate(section);
        }

        void navigate(String page);

        default void locateDownload(NativeOrderData.Line line) {
            navigate("downloads");
        }

        /**
         * This page passes an accepted callback that calls store.downloadAccepted for the same
         * line id, so the store learns about a download only once the host accepts it.
         */
        void download(NativeOrderData.Line line, Runnable accepted);

        default void unpackTools() {}

        default void payment(NativeOrderData.Order order, boolean stepChanged) {}

        default void retryAccount() {}
    }

    private static final int WHITE = 0xfffff0eb;
    private static final int MUTED = 0xffbfa7b5;

    private static final int PINK = 0xffefabc5;
    /**
     * Counts works, not orders. indexPages weighs each order as max(1, line count) and opens a new
     * page once the running count reaches 20, so a page can go past 20 when its last order has
     * many lines.
     */
    private static final int ARCHIVE_PAGE_SIZE = 20;

    private final Activity activity;
    private final NativeOrdersStore store;
    private final Host host;
    private final NativeImages images;
    private final NativeOriginalStyles original;
    private final NativeExpiredBatch batchClear;
    private final LinearLayout body;
    private final ListView list;
    private final TextView cartTabCount;
    private final TextView ordersTabDot;
    private final NativeOrderRefreshControl refresh;
    private final FrameLayout refreshTarget;
    private final TextView readNote;
    private final TextView helpToggle;
    private final LinearLayout help;
    private final LinearLayout emptyPanel;
    private final TextView empty;
    private final TextView loginEntry;
    private final LinearLayout archiveEntry;
    private final TextView archiveNote;
    private final TextView archiveEntryCount;
    private final LinearLayout archiveTail;
    private final View archiveSeparator;
    private final NativeTabBar nav;
    private final FrameLayout archiveBackdrop;
    private final LinearLayout archive;
    private final NativeOverlayMotion archiveMotion;
    private final TextView archiveCount;
    private final TextView archiveSelect;
    private final ListView archiveList;
    private final TextView archiveStatus;
    private final LinearLayout archivePages;
    private final TextView archivePrevious;
    private final TextView archiveNext;
    private final TextView archivePageLabel;
    private final TextView archiveClear;
    private final LinearLayout archiveFooter;
    private final TextView toast;
    /**
     * Two adapters over one order list: activeRows feeds the main list, and expiredRows feeds the
     * archive overlay one page at a time.
     */
    private final Rows activeRows = new Rows(false);
    private final Rows expiredRows = new Rows(true);

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Ids of expired orders picked for batch clearing. Insertion order is kept, so confirmClear
     * copies ids in the order they were picked. syncRows trims the set to ids that are still
     * expired.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Cover views created by cards. heading adds each one, and a card removes its covers again
     * before it rebuilds.
     */
    private final HashSet<ImageView> imageViews = new HashSet<>();

    private boolean helpOpen;
    private boolean drawingOrderSection;
    /**
     * Scroll position captured when help opens. Only toggleHelp and restoreSavedPosition write
     * these, and save writes them out.
     */
    private int helpFirst;
    private int helpTop;
    private boolean archiveOpen;
    private boolean selecting;
    /**
     * Set once by close. Posted runnables, store callbacks and host calls check it so that nothing
     * repaints after teardown.
     */
    private boolean closed;
    private boolean coverLoadsDeferred;
    /**
     * Mirrors the shell's "checking" session state. While the store is unverified, it makes
     * refreshWorking report true so the status copy shows a check in progress.
     */
    private boolean accountChecking;
    /**
     * Zero-based page of expiredRows shown in the overlay. paintState and Rows.replace clamp it
     * into range, so it can go stale for at most one repaint.
     */
    private int archivePage;
    /**
     * When above 0, the archive panel measures at exactly this height. Page turns and clears
     * freeze it so the panel does not jump while rows change, and 0 lets the panel wrap its
     * content.
     */
    private int archiveStableHeight;
    /**
     * Saved state waiting for the store to load for its owner. While it is non-null, save writes
     * it back unchanged, so a second save before loading finishes loses nothing.
     */
    private Bundle pendingRestore;
    /**
     * Owner id that the shown content belongs to. changed compares it with store.owner to detect
     * an account switch.
     */
    private long pageOwner;
    /**
     * Welfare order still waiting to be scrolled to. It stays empty unless focusWelfareOrder set
     * it, and a touch, success, a stale owner or a passed deadline empties it again.
     */
    private String pendingWelfareOrder = "";
    /**
     * Order whose card currently shows the highlight. Cards compare it with their own order id in
     * paintWelfareFocus.
     */
    private String focusedWelfareOrder = "";
    private long welfareFocusOwner;
    private long welfareFocusDeadline;
    /**
     * Alpha of the highlight, from 0 to 255, driven down by welfareFocusMotion. At 0, cards remove
     * the overlay.
     */
    private int welfareFocusAlpha;
    private ValueAnimator welfareFocusMotion;
    private ValueAnimator archiveResize;

    private final Runnable hideToast = this::toastOut;
    /**
     * Posted by paintRefreshTarget for the store's refresh wait, so the refresh target turns back
     * on when the wait ends without any other event.
     */
    private final Runnable refreshUnlock = this::paintState;
    /**
     * Runs once a second while the page is shown. Orders expire as time passes without a store
     * event, so syncRows can move an order from the active list to the archive here. Repaints
     * happen only when rows changed or the store reports an error. Rebinding keeps time-based card
     * content current, and the signature check makes unchanged cards cheap.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (isShown()) {
                if (syncRows() || !store.error().isEmpty()) paintState();
                bindVisible(list);
                bindVisible(archiveList);
            }
            // Reposts even while hidden, so ticking resumes as soon as the page is shown again.
            // Only closed ends the loop.
            ui.postDelayed(this, 1000L);
        }
    };
    private final Runnable finishWelfareFocus = this::clearWelfareFocus;

    NativeOrdersPage(Activity activity, NativeOrdersStore store, NativeImages.Source coverSource, Host host, Bundle restore) {
        super(activity);
        this.activity = activity;
        this.store = store;
        this.host = host;
        images = new NativeImages(coverSource);
        original = new NativeOriginalStyles(activity);
        setBackground(new NativeBrandSurface(activity, NativeBrandSurface.Kind.PAGE));
        setClickable(true);
        // Recorded before observing, so the first changed call resets the page only if the owner
        // really differs from the one seen here.
        pageOwner = store.owner();
        // Batch-clear callbacks. current lets the batch go on only while the overlay is open and
        // selecting for a verified account. eligible rechecks each id against the store's orders
        // at the current time. Any id not found there is refused.
        batchClear = new NativeExpiredBatch(new NativeExpiredBatch.Host() {
            @Override public long owner() {
                return store.owner();
            }

            @Override public boolean current() {
                return !closed && isShown() && archiveOpen && selecting && store.verified();
            }

            @Override public boolean eligible(String orderId) {
                for (NativeOrderData.Order order : store.orders()) {
                    if (order.id.equals(orderId)) return order.allEnded(store.now());
                }
                return false;
            }

            @Override public void remove(String orderId, NativeOrdersStore.Completion complete) {
                store.hideExpired(orderId, complete);
            }

            // Leaves the failed ids selected so the user can retry. It ends selection mode once
            // nothing expired is left, and animates the panel height only if at least one order
            // was removed. Example: removed 3, one failed, not stopped gives a message with both
            // counts and a note that the selection was kept.
            @Override public void finished(int removed, List<String> failed, boolean stopped) {
                if (closed) return;
                selected.clear();
                selected.addAll(failed);
                if (expiredRows.values.isEmpty()) selecting = false;
                paintState();
                bindVisible(archiveList);
                if (removed > 0) resizeArchiveAfterClear();
                feedback("已清理 " + removed + " 条" + (failed.isEmpty() ? ""
                        : "，" + failed.size() + " 条未成功，已保留选择，可重试") + (stopped ? "，后续清理已停止" : ""));
            }
        });
        body = column();
        addView(body, new FrameLayout.LayoutParams(-1, -1));

        // OrderList paints one section surface behind everything from its third header down. The
        // heading block, the tabs and the "header" column below are headers 0, 1 and 2, in that
        // order.
        list = configureList(new OrderList());
        LinearLayout heading = column();
        heading.setPadding(dp(22), dp(21), dp(22), dp(21));
        heading.setBackground(new NativeBrandSurface(activity, NativeBrandSurface.Kind.ORDER));
        heading.addView(styledText("兑换与下载", ".order-center-heading>p"));
        TextView title = styledText("订单中心", ".order-center-heading h1");
        title.setPadding(0, dp(7), 0, dp(8));
        heading.addView(title);
        heading.addView(styledText("管理作品、兑换与下载", ".order-center-heading>span"));
        LinearLayout headingHeader = column();
        headingHeader.setTag("order-section-heading");
        headingHeader.setPadding(0, dp(6), 0, dp(16));
        headingHeader.addView(heading);
        list.addHeaderView(headingHeader, null, false);

        NativeOrderTabs tabs = new NativeOrderTabs(activity, false, host::selectOrderSection);
        cartTabCount = tabs.cartCount;
        ordersTabDot = tabs.ordersDot;
        LinearLayout tabHeader = column();
        tabHeader.setTag("order-section-tabs");
        tabHeader.setPadding(0, 0, 0, dp(14));
        tabHeader.addView(tabs);
        list.addHeaderView(tabHeader, null, false);

        LinearLayout header = column();
        header.setPadding(dp(15), dp(15), dp(15), dp(6));
        LinearLayout tabRow = new LinearLayout(activity);
        tabRow.setGravity(Gravity.CENTER_VERTICAL);
        tabRow.addView(styledText("我的订单", ".paid-section h2"),
                new LinearLayout.LayoutParams(0, -2, 1));
        // The refresh control is display only: its click, focus and accessibility are turned off.
        // The refreshTarget wrapper takes the clicks and carries the description that
        // paintRefreshTarget sets, so accessibility sees one target.
        refresh = new NativeOrderRefreshControl(activity, store);
        refresh.setTag(null);
        refresh.setOnClickListener(null);
        refresh.setClickable(false);
        refresh.setFocusable(false);
        refresh.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        refreshTarget = new FrameLayout(activity);
        refreshTarget.setTag("native-order-refresh");
        refreshTarget.addView(refresh, new FrameLayout.LayoutParams(-1, -1));
        refreshTarget.setOnClickListener(button -> requestOrderRefresh());
        NativePressFeedback.install(refreshTarget, 13);
        tabRow.addView(refreshTarget, new LinearLayout.LayoutParams(dp(116), dp(36)));
        header.addView(tabRow);
        // An invisible copy of the default note sits under readNote in the same frame. The slot
        // therefore stays at least as tall as the default copy while readNote shows other status
        // text.
        FrameLayout stateSlot = new FrameLayout(activity);
        TextView stateMeasure = styledText("下载进度与已保存文件，见底部「下载记录」",
                ".paid-section>.cart-note");
        stateMeasure.setPadding(0, dp(10), 0, dp(12));
        stateMeasure.setVisibility(INVISIBLE);
        stateSlot.addView(stateMeasure, new FrameLayout.LayoutParams(-1, -2));
        readNote = styledText("下载进度与已保存文件，见底部「下载记录」", ".paid-section>.cart-note");
        readNote.setPadding(0, dp(10), 0, dp(12));
        readNote.setTag("orders-read-status");
        readNote.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        readNote.setOnClickListener(button -> requestOrderRefresh());
        stateSlot.addView(readNote, new FrameLayout.LayoutParams(-1, -2));
        header.addView(stateSlot);

        helpToggle = button("下载与解压说明", false, this::toggleHelp);
        original.text(helpToggle, ".order-download-help>summary");
        original.surface(helpToggle, ".order-download-help>summary");
        helpToggle.setGravity(Gravity.CENTER_VERTICAL);
        helpToggle.setPadding(dp(14), 0, dp(14), 0);
        helpToggle.setCompoundDrawablePadding(dp(10));
        helpToggle.setCompoundDrawables(new Mark("download", 19), null, null, null);
        NativeDisclosure.styleTrigger(helpToggle);
        NativeDisclosure.arrow(helpToggle, false);
        NativeDisclosure.describe(helpToggle, false);
        header.addView(helpToggle, new LinearLayout.LayoutParams(-1, dp(49)));
        help = column();
        help.setTag("order-download-help-body");
        help.setVisibility(GONE);
        help.setPadding(dp(12), dp(4), dp(12), dp(6));
        // Each helpStep puts a divider before every row but the first. Its action runs only while
        // help is open and the page is shown.
        helpStep("01", "查看下载记录", "查看下载进度，完成后打开文件", "查看记录",
                () -> host.navigate("downloads"), "orders-help-records");
        helpStep("02", "打开视频或解压", "MP4 可直接播放，ZIP 用解压应用打开", "获取工具",
                host::unpackTools, "orders-help-tools");
        // The third step has no action, so helpStep adds no side button and keeps no right margin.
        helpStep("03", "ZIP 解压密码", "需要密码时查看对应订单，MP4 无需解压", null, null, null);
        TextView keepFiles = text("链接过期不影响已保存文件，也可在手机文件管理中查找",
                12, MUTED);
        keepFiles.setTag("orders-help-saved-note");
        keepFiles.setLineSpacing(0, 1.4f);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteParams.topMargin = dp(8);
        help.addView(keepFiles, noteParams);
        header.addView(help);
        list.addHeaderView(header, null, false);
        // emptyPanel and archiveTail are list footers, each wrapped in a FrameLayout by
        // addMeasuredFooter. paintState hides and shows the content inside them.
        emptyPanel = column();
        emptyPanel.setGravity(Gravity.CENTER);
        emptyPanel.setTag("orders-empty");
        emptyPanel.setPadding(dp(16), dp(14), dp(16), dp(14));
        empty = text("正在读取订单…", 14, MUTED);
        empty.setGravity(android.view.Gravity.CENTER);
        emptyPanel.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        loginEntry = button("账号登录 / 注册", false, () -> host.navigate("login"));
        loginEntry.setTag("orders-login");
        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(-2, dp(40));
        loginParams.topMargin = dp(12);
        emptyPanel.addView(loginEntry, loginParams);
        addMeasuredFooter(emptyPanel);
        archiveEntry = new LinearLayout(activity);
        archiveEntry.setTag("order-archive-entry");
        archiveEntry.setGravity(Gravity.CENTER_VERTICAL);
        archiveEntry.setPadding(dp(13), dp(12), dp(13), dp(12));
        original.surface(archiveEntry, ".expired-archive-entry");
        archiveEntry.setOnClickListener(button -> openArchive());
        TextView archiveLogo = text("↺", 25, 0xffdc9fb9);
        archiveLogo.setGravity(Gravity.CENTER);
        archiveLogo.setBackground(round(0x12bd7a96, 0x12bd7a96, 10));
        archiveEntry.addView(archiveLogo, new LinearLayout.LayoutParams(dp(32), dp(36)));
        LinearLayout archiveCopy = column();
        archiveCopy.addView(styledText("过期订单", ".expired-archive-entry strong"));
        archiveNote = styledText("查看失效记录 · 已保存文件仍可用", ".expired-archive-entry small");
        archiveNote.setPadding(0, dp(3), 0, 0);
        archiveCopy.addView(archiveNote);
        LinearLayout.LayoutParams archiveCopyParams = new LinearLayout.LayoutParams(0, -2, 1);
        archiveCopyParams.leftMargin = dp(10);
        archiveEntry.addView(archiveCopy, archiveCopyParams);
        archiveEntryCount = text("", 11, 0xffe4b6cb);
        archiveEntryCount.setPadding(dp(8), 0, 0, 0);
        archiveEntry.addView(archiveEntryCount);
        archiveTail = column();
        archiveTail.setPadding(dp(15), dp(4), dp(15), dp(15));
        archiveSeparator = new View(activity);
        archiveSeparator.setBackgroundColor(0x249f7485);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(-1, dp(1));
        separatorParams.topMargin = dp(12);
        separatorParams.bottomMargin = dp(12);
        archiveTail.addView(archiveSeparator, separatorParams);
        // The archive entry row sits at the end of the list footer. The scroll-to-top button is
        // told to stay above it.
        archiveEntry.setMinimumHeight(dp(72));
        archiveTail.addView(archiveEntry, new LinearLayout.LayoutParams(-1, -2));
        addMeasuredFooter(archiveTail);

        list.setAdapter(activeRows);
        body.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        nav = new NativeTabBar(activity, 3, host::navigate);
        nav.overlay(this);
        nav.insetScroll(list, dp(12));
        // The scroll-to-top button is allowed only while the archive backdrop is hidden and the
        // tab bar is shown.
        NativeScrollTop top = NativeScrollTop.attach(this, list, 16, () -> !blocksPageSwipe() && nav.isShown(),
                () -> NativeScrollTop.toTop(list), nav);
        top.keepAbove(archiveEntry);
        top.protectLastActions();

        archiveBackdrop = new FrameLayout(activity);
        archiveBackdrop.setBackgroundColor(0xaa09070c);
        archiveBackdrop.setOnClickListener(button -> closeArchive());
        addView(archiveBackdrop, new FrameLayout.LayoutParams(-1, -1));
        archiveBackdrop.setVisibility(GONE);
        // Caps the panel at min(720dp, max(200dp, page height − 40dp)). On an 800dp page this
        // gives 720dp, and on a 500dp page it gives 460dp. With a frozen height, the panel
        // measures EXACTLY at the smaller of that cap and the frozen value. Otherwise it wraps its
        // content up to the cap.
        archive = new LinearLayout(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maxHeight = Math.min(dp(720), Math.max(dp(200), NativeOrdersPage.this.getHeight() - dp(40)));
                if (archiveStableHeight > 0) maxHeight = Math.min(maxHeight, archiveStableHeight);
                int mode = archiveStableHeight > 0
                        ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
                super.onMeasure(widthSpec,
                        MeasureSpec.makeMeasureSpec(maxHeight, mode));
            }
        };
        archive.setOrientation(LinearLayout.VERTICAL);
        archive.setPadding(0, dp(19), 0, dp(19));
        original.surface(archive, ".expired-archive");
        archive.setClickable(true);
        FrameLayout.LayoutParams archiveParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        archiveParams.leftMargin = archiveParams.rightMargin = dp(14);
        archiveBackdrop.addView(archive, archiveParams);
        archiveMotion = new NativeOverlayMotion(archiveBackdrop, archive);

        LinearLayout archiveHeader = new LinearLayout(activity);
        archiveHeader.setGravity(Gravity.TOP);
        archiveHeader.setPadding(dp(19), 0, dp(19), 0);
        LinearLayout titleColumn = column();
        titleColumn.addView(styledText("过期订单", ".expired-archive-header h2"));
        TextView archiveSubtitle = styledText("已保存到手机的文件仍可打开", ".expired-archive-header p");
        archiveSubtitle.setPadding(0, dp(4), 0, 0);
        titleColumn.addView(archiveSubtitle);
        archiveHeader.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = button("×", false, this::closeArchive);
        original.text(close, ".expired-archive-close");
        close.setBackgroundColor(0);
        close.setContentDescription("关闭过期订单");
        archiveHeader.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout.LayoutParams archiveHeaderParams = new LinearLayout.LayoutParams(-1, -2);
        archiveHeaderParams.bottomMargin = dp(12);
        archive.addView(archiveHeader, archiveHeaderParams);

        LinearLayout archiveTools = new LinearLayout(activity);
        archiveTools.setGravity(Gravity.CENTER_VERTICAL);
        archiveTools.setPadding(dp(19), 0, dp(19), 0);
        archiveCount = styledText("共 0 条", ".expired-batch-heading");
        archiveTools.addView(archiveCount, new LinearLayout.LayoutParams(0, -2, 1));
        // Toggles selection mode with no preselected order. setArchiveSelection ignores the call
        // while the overlay is closed.
        archiveSelect = button("批量清理", false, () -> setArchiveSelection(!selecting, null));
        original.text(archiveSelect, ".expired-batch-entry");
        original.surface(archiveSelect, ".expired-batch-entry");
        fitArchiveAction(archiveSelect);
        archiveTools.addView(archiveSelect, new LinearLayout.LayoutParams(dp(72), dp(36)));
        archive.addView(archiveTools, new LinearLayout.LayoutParams(-1, dp(44)));

        archiveList = makeList();
        archiveList.setPadding(dp(19), 0, dp(19), 0);
        archiveList.setAdapter(expiredRows);
        LinearLayout.LayoutParams archiveListParams = new LinearLayout.LayoutParams(-1, -2, 1);
        archiveListParams.topMargin = dp(8);
        archive.addView(archiveList, archiveListParams);
        archiveStatus = styledText("", ".expired-archive-header p");
        archiveStatus.setTag("order-archive-status");
        archiveStatus.setGravity(Gravity.CENTER);
        archiveStatus.setPadding(dp(19), 0, dp(19), 0);
        archiveStatus.setMinimumHeight(dp(108));
        archiveStatus.setVisibility(GONE);
        archiveStatus.setOnClickListener(button -> requestOrderRefresh());
        archive.addView(archiveStatus, new LinearLayout.LayoutParams(-1, -2));
        archivePages = new LinearLayout(activity);
        archivePages.setGravity(Gravity.CENTER_VERTICAL);
        archivePages.setPadding(dp(19), dp(12), dp(19), 0);
        archivePrevious = button("上一页", false, () -> turnArchive(-1));
        archiveNext = button("下一页", false, () -> turnArchive(1));
        archivePageLabel = text("", 12, 0xffd5b7c7);
        archivePageLabel.setGravity(Gravity.CENTER);
        archivePages.addView(archivePrevious, new LinearLayout.LayoutParams(dp(76), dp(40)));
        archivePages.addView(archivePageLabel, new LinearLayout.LayoutParams(0, -2, 1));
        archivePages.addView(archiveNext, new LinearLayout.LayoutParams(dp(76), dp(40)));
        archive.addView(archivePages);
        archiveClear = button("清理 0 条", true, this::confirmClear);
        archiveFooter = new LinearLayout(activity);
        archiveFooter.setGravity(Gravity.CENTER_VERTICAL);
        // Does nothing while a batch runs. If every expired order is selected, it clears the
        // selection. Otherwise it selects the expired orders on all pages, not only the page
        // shown.
        TextView selectAll = button("全选", false, () -> {
            if (batchClear.busy()) return;
            boolean all = selected.size() == expiredRows.values.size();
            selected.clear();
            if (!all) {
                for (NativeOrderData.Order order : expiredRows.values) selected.add(order.id);
            }
            bindVisible(archiveList);
            paintState();
        });
        original.text(selectAll, ".expired-batch-heading .expired-batch-actions>button");
        original.surface(selectAll, ".expired-batch-heading .expired-batch-actions>button");
        original.text(archiveClear, ".expired-batch-heading .expired-batch-submit");
        original.surface(archiveClear, ".expired-batch-heading .expired-batch-submit");
        LinearLayout.LayoutParams selectAllParams = new LinearLayout.LayoutParams(0, dp(40), 1);
        selectAllParams.rightMargin = dp(8);
        archiveFooter.addView(selectAll, selectAllParams);
        archiveFooter.addView(archiveClear, new LinearLayout.LayoutParams(0, dp(40), 1));
        LinearLayout.LayoutParams archiveFooterSlot = new LinearLayout.LayoutParams(0, dp(44), 1);
        archiveFooterSlot.rightMargin = dp(8);
        // The footer goes in at index 0 of the tools row, so the row shows either the count (not
        // selecting) or the select-all and clear buttons (selecting). paintState switches between
        // them.
        archiveTools.addView(archiveFooter, 0, archiveFooterSlot);

        toast = text("", 14, WHITE);
        toast.setTag("order-inline-notice");
        toast.setGravity(android.view.Gravity.CENTER);
        toast.setPadding(dp(18), dp(12), dp(18), dp(12));
        toast.setBackground(round(0xff483144, 0xff362331, 18));
        toast.setVisibility(INVISIBLE);
        toast.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastParams.bottomMargin = dp(88);
        toastParams.leftMargin = toastParams.rightMargin = dp(24);
        addView(toast, toastParams);
        archive.setTag("order-archive");
        // positionToast anchors the notice to the panel's edges, so a change in panel height while
        // the notice is up moves the notice again.
        archive.addOnLayoutChangeListener((view, left, newTop, right, newBottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            if (archiveOpen && toast.getVisibility() == VISIBLE
                    && newBottom - newTop != oldBottom - oldTop) positionToast();
        });

        // A copy, so that later edits to pendingRestore, such as closeArchive clearing
        // archiveOpen, never touch the caller's bundle.
        pendingRestore = restore == null ? null : new Bundle(restore);
        // Order matters: rows must be synced before paintState reads them, and before
        // restoreSavedPosition clamps pages and positions. The tick starts last.
        store.observe(this);
        syncRows();
        paintState();
        restoreSavedPosition();
        ui.post(tick);
    }

    /**
     * On an owner change, it resets refresh feedback and welfare focus. If the previous owner was
     * a signed-in account, it also drops saved state, cancels any batch, closes the overlay
     * without animation, collapses help and scrolls to the top. Signing in from 0 keeps
     * pendingRestore so saved state can still apply.
     */
    @Override public void changed(boolean explicitRefresh) {
        if (closed) return;
        if (pageOwner != store.owner()) {
            refresh.resetOrderFeedback();
            clearWelfareFocus();
            if (pageOwner != 0L) {
                pendingRestore = null;
                batchClear.cancel();
                closeArchive(false);
                helpOpen = false;
                help.setVisibility(GONE);
                NativeDisclosure.arrow(helpToggle, false);
                NativeDisclosure.describe(helpToggle, false);
                list.setSelection(0);
            }
            // Reset for every owner change, so a new account starts on the first archive page.
            archivePage = 0;
            pageOwner = store.owner();
        }
        syncRows();
        paintState();
        restoreSavedPosition();
        // A welfare focus requested before the orders arrived may now find its order, so it is
        // retried after every store change.
        applyWelfareOrderFocus();
        bindVisible(list);
        bindVisible(archiveList);
    }

    /**
     * Rebinds each attached card to its own order. bind does a full rebuild only when the
     * signature changed. Otherwise it only refreshes click handlers, selection marks, busy states
     * and the highlight.
     */
    private void bindVisible(ListView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof OrderCard) {
                OrderCard card = (OrderCard) child;
                card.bind(card.order, card.expired);
            }
        }
    }

    /**
     * Repaints everything that depends on store flags, the adapters and the selection. It does not
     * rebuild cards, and it is called after nearly every state change.
     */
    private void paintState() {
        refresh.paint();
        paintRefreshTarget();
        boolean pendingConfirmation = ordersUnconfirmed();
        boolean working = refreshWorking();
        boolean accountAttention = !store.verified();
        // First match wins: a running check, then a wait before the next refresh, then an
        // unverified account, then the default.
        String readState = working ? "正在核对" : store.refreshWaitMillis() > 0L
                ? "稍后重试" : accountAttention ? "重新核验账号" : "重新核对";
        // Status copy appears only while orders are unconfirmed, and it says whether the list
        // shows the last saved record. The same condition drives the spoken description. The note
        // is clickable only when a refresh can start now.
        setCopy(readNote, pendingConfirmation
                ? (store.loaded() ? "上次记录" : "订单待核对")
                + " · " + readState
                : "下载进度与已保存文件，见底部「下载记录」");
        readNote.setClickable(pendingConfirmation && refreshAvailable());
        readNote.setFocusable(readNote.isClickable());
        readNote.setContentDescription(pendingConfirmation
                ? "最新订单暂未核实，" + (store.loaded() ? "当前显示上次保存的记录，" : "")
                + readState + "。请勿重复购买或付款"
                : "下载进度与已保存文件，见底部「下载记录」");
        // Signed out gives the login prompt. With no active orders and the store loaded, the text
        // differs for an unconfirmed record. With no active orders before loading, it shows
        // reading while a refresh runs or the state is confirmed, and not read otherwise. Any
        // active order yields "", which hides the panel.
        String emptyText = store.owner() == 0L ? "登录后查看你的订单"
                : activeRows.values.isEmpty()
                ? (store.loaded() ? (pendingConfirmation
                ? "上次无进行中的订单" : "暂无进行中或已付款订单")
                : refreshWorking() || !pendingConfirmation
                ? "正在读取订单…" : "订单暂未读取")
                : "";
        // Signed in and loaded, with no active orders but some expired ones. The empty panel is
        // hidden then, and the archive entry says that nothing is in progress instead.
        boolean archiveStandalone = store.owner() != 0
                && store.loaded() && activeRows.values.isEmpty()
                && !expiredRows.values.isEmpty();
        setCopy(empty, emptyText);
        emptyPanel.setVisibility(emptyText.isEmpty() || archiveStandalone
                ? GONE : VISIBLE);
        setCopy(archiveNote, archiveStandalone && !pendingConfirmation
                ? "暂无进行中订单 · 已保存文件仍可用"
                : "查看失效记录 · 已保存文件仍可用");
        loginEntry.setVisibility(store.owner() == 0 ? VISIBLE : GONE);
        archiveSeparator.setVisibility(activeRows.values.isEmpty() ? GONE : VISIBLE);
        // Shows the expired work count, not the order count. With nothing expired, "0" appears
        // only when the record is loaded and confirmed, or when signed out. Otherwise only the
        // arrow shows, because the count is not known yet.
        setCopy(archiveEntryCount, expiredRows.values.isEmpty()
                ? (store.loaded() && !pendingConfirmation || store.owner() == 0L
                ? "0 条  ›" : "›")
                : expiredRows.workCount + " 件  ›");
        paintArchiveStatus();
        ((View) archiveFooter.getParent()).setVisibility(expiredRows.values.isEmpty()
                ? GONE : VISIBLE);
        setCopy(archiveCount, "共 " + expiredRows.workCount + " 件 · 每页约 " + ARCHIVE_PAGE_SIZE + " 件");
        archiveCount.setVisibility(selecting ? GONE : VISIBLE);
        archiveSelect.setText(selecting ? "取消选择" : "批量清理");
        archiveClear.setText(batchClear.busy() ? "正在清理…"
                : "清理 " + selected.size() + " 条");
        archiveClear.setEnabled(!batchClear.busy() && !selected.isEmpty());
        archiveClear.setAlpha(selected.isEmpty() ? 0.5f : 1f);
        archiveFooter.setVisibility(selecting ? VISIBLE : GONE);
        TextView selectAll = (TextView) archiveFooter.getChildAt(0);
        selectAll.setText(selected.size() == expiredRows.values.size()
                ? "取消全选" : "全选全部 " + expiredRows.values.size() + " 条");
        selectAll.setEnabled(!batchClear.busy());
        int pages = expiredRows.pages();
        // pages is at least 1 because pageStarts always holds 0, so the clamp never goes below
        // page 0.
        archivePage = Math.min(archivePage, pages - 1);
        archivePages.setVisibility(expiredRows.values.isEmpty() ? GONE : VISIBLE);
        setCopy(archivePageLabel, "第 " + (archivePage + 1) + " / " + pages + " 页");
        // Paging is locked while a batch runs, so the ids being cleared stay on screen. A disabled
        // button is dimmed to 0.4.
        archivePrevious.setEnabled(archivePage > 0 && !batchClear.busy());
        archiveNext.setEnabled(archivePage < pages - 1 && !batchClear.busy());
        archivePrevious.setAlpha(archivePrevious.isEnabled() ? 1f : 0.4f);
        archiveNext.setAlpha(archiveNext.isEnabled() ? 1f : 0.4f);
    }

    /**
     * Runs only while the overlay is open. The status text replaces the list when there are no
     * expired rows. It becomes a retry target only when the list is empty, orders are unconfirmed
     * and a refresh can start now. When rows arrive after the status was shown, the list fades in
     * over 160 ms.
     */
    private void paintArchiveStatus() {
        if (!archiveOpen) return;
        boolean empty = expiredRows.values.isEmpty();
        boolean wasVisible = archiveStatus.getVisibility() == VISIBLE;
        boolean unconfirmed = ordersUnconfirmed();
        boolean recovery = empty && unconfirmed && refreshAvailable();
        String message = store.owner() == 0 ? "登录后可查看过期订单"
                : store.loaded() ? (unconfirmed
                ? "上次无过期订单" : "暂无过期订单")
                : refreshWorking() || !unconfirmed
                ? "正在读取过期订单…" : "过期订单暂未读取";
        // On a loaded but unconfirmed record, a suffix tells whether a check is running, can be
        // retried now or is waiting. Before loading, the suffix appears only when a retry is
        // possible.
        if (unconfirmed && store.loaded()) {
            message += " · " + (refreshWorking() ? "正在核对"
                    : recovery ? "点击重试" : "待核对");
        } else if (recovery) {
            message += " · 点击重试";
        }
        setCopy(archiveStatus, message);
        archiveStatus.setClickable(recovery);
        archiveStatus.setFocusable(recovery);
        archiveStatus.setVisibility(empty ? VISIBLE : GONE);
        archiveList.setVisibility(empty ? GONE : VISIBLE);
        if (wasVisible && !empty && ValueAnimator.areAnimatorsEnabled()) {
            archiveList.setAlpha(0f);
            archiveList.animate().alpha(1f).setDuration(160L).start();
        }
    }

    /**
     * True only for a signed-in owner whose account is unverified or whose store reports an error.
     * Signed out is never unconfirmed.
     */
    private boolean ordersUnconfirmed() {
        return store.owner() != 0L && (!store.verified() || !store.error().isEmpty());
    }

    /**
     * A store refresh in flight counts as working. So does a session check from the shell while a
     * signed-in account is still unverified.
     */
    private boolean refreshWorking() {
        return store.busy() || (store.owner() > 0L && !store.verified() && accountChecking);
    }

    /**
     * A refresh can start only when nothing is running and the store's wait has run out.
     */
    private boolean refreshAvailable() {
        return !refreshWorking() && store.refreshWaitMillis() == 0L;
    }

    /**
     * Skips setText when the text is unchanged, since paintState runs on every tick and would
     * otherwise reset the same copy each second.
     */
    private static void setCopy(TextView view, String text) {
        if (!text.contentEquals(view.getText())) view.setText(text);
    }

    /**
     * Removes any queued unlock first, so at most one is pending. When a wait is active and
     * nothing is running, it schedules a repaint for when the wait ends.
     */
    private void paintRefreshTarget() {
        ui.removeCallbacks(refreshUnlock);
        if (closed) return;
        long wait = store.refreshWaitMillis();
        refreshTarget.setEnabled(refreshAvailable());
        refreshTarget.setContentDescription(store.owner() == 0 ? "登录后查看订单，点击登录"
                : !store.verified() ? "账号尚未联网核验，点击重新核对"
                : refresh.getContentDescription());
        if (!refreshWorking() && wait > 0L) ui.postDelayed(refreshUnlock, wait);
    }

    /**
     * Ignored when hidden, closed or not yet allowed. Signed out goes to login, an unverified
     * account asks the host to retry the account, and otherwise the store refreshes. The repaint
     * right away shows the working state.
     */
    private void requestOrderRefresh() {
        if (closed || !isShown() || !refreshAvailable()) return;
        if (store.owner() == 0) {
            host.navigate("login");
            return;
        }
        if (!store.verified()) {
            host.retryAccount();
        } else {
            store.refresh();
        }
        paintState();
    }

    /**
     * Gate for card actions, with owner captured when the card was built. It returns false while
     * hidden, sends a signed-out user to login, and reports an account change when the owner
     * differs. Actions that need contact with the service also need a verified account. Without
     * one, this starts a store refresh and returns false, so the user must tap again.
     */
    private boolean accountAction(long owner, boolean contactRequired) {
        if (closed || !isShown()) return false;
        if (store.owner() == 0) {
            host.navigate("login");
            return false;
        }
        if (owner != store.owner()) {
            feedback("账号已变化，请重新查看订单");
            return false;
        }
        if (contactRequired && !store.verified()) {
            store.refresh();
            paintState();
            return false;
        }
        return true;
    }

    /**
     * Orders pending hide are left out. Orders whose lines have all ended at store.now go to the
     * archive, and all others are active. Returns true when either adapter took new content or the
     * selection lost ids, which tells the tick to repaint.
     */
    private boolean syncRows() {
        List<NativeOrderData.Order> active = new ArrayList<>();
        List<NativeOrderData.Order> expired = new ArrayList<>();
        long now = store.now();
        for (NativeOrderData.Order order : store.orders()) {
            if (order.hiddenPending(now)) continue;
            (order.allEnded(now) ? expired : active).add(order);
        }
        boolean changed = activeRows.replace(active, list);
        changed |= expiredRows.replace(expired, archiveList);
        Set<String> expiredIds = new HashSet<>();
        for (NativeOrderData.Order order : expired) expiredIds.add(order.id);
        // Drops selected ids that are no longer expired, for example after a hide succeeded. That
        // is why a successful clear also trims the selection.
        changed |= selected.retainAll(expiredIds);
        return changed;
    }

    /** Skips cover loading until show() is called. */
    void deferCoverLoadsUntilShown() {
        coverLoadsDeferred = true;
    }

    /**
     * Lifts the cover deferral before loading, because covers returns at once while
     * coverLoadsDeferred is set.
     */
    void show() {
        coverLoadsDeferred = false;
        setVisibility(VISIBLE);
        store.ensure();
        retryVisibleCovers();
    }

    boolean showing() {
        return isShown();
    }

    /**
     * Reads the shell state: the session state, the length of the cart array and the orders flag.
     * A cart of 120 shows "99+", and an empty or missing cart hides the count. A guest session
     * while signed out drops saved state, so it is not applied to a later sign-in.
     */
    void snapshot(JSONObject shell) {
        String sessionState = shell.optString("sessionState");
        boolean checking = "checking".equals(sessionState);
        if (store.owner() == 0 && "guest".equals(sessionState)) pendingRestore = null;
        if (accountChecking != checking) {
            accountChecking = checking;
            paintState();
        }
        nav.snapshot(shell);
        int cart = shell.optJSONArray("cart") == null
                ? 0 : shell.optJSONArray("cart").length();
        cartTabCount.setText(cart > 99 ? "99+" : String.valueOf(cart));
        cartTabCount.setVisibility(cart > 0 ? VISIBLE : INVISIBLE);
        ordersTabDot.setVisibility(shell.optBoolean("orders") ? VISIBLE : INVISIBLE);
    }

    void keyboard(boolean open) {
        nav.setVisibility(open ? GONE : VISIBLE);
        nav.insetScroll(list, dp(12));
    }

    void resumed() {
        store.ensure();
        syncRows();
        paintState();
        bindVisible(list);
        bindVisible(archiveList);
        retryVisibleCovers();
    }

    /**
     * Loads covers only for cards whose order is still in the store's list and whose list is
     * shown, and only while the page belongs to the current owner.
     */
    private void retryVisibleCovers() {
        if (closed || !isShown() || pageOwner != store.owner()) return;
        ListView[] views = {list, archiveList};
        for (ListView view : views) {
            if (!view.isShown()) continue;
            for (int i = 0; i < view.getChildCount(); i++) {
                View child = view.getChildAt(i);
                if (child instanceof OrderCard
                        && store.orders().contains(((OrderCard) child).order)) {
                    ((OrderCard) child).covers();
                }
            }
        }
    }

    /**
     * Unlike retryVisibleCovers, this reloads covers for every attached card without checking
     * owner or visibility. covers still does nothing while loads are deferred.
     */
    void coversChanged() {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof OrderCard) {
                ((OrderCard) list.getChildAt(i)).covers();
            }
        }
        for (int i = 0; i < archiveList.getChildCount(); i++) {
            if (archiveList.getChildAt(i) instanceof OrderCard) {
                ((OrderCard) archiveList.getChildAt(i)).covers();
            }
        }
    }

    /**
     * With the overlay up, back first leaves selection mode and only then closes the overlay. With
     * help open, it collapses help. Returning false lets the caller handle back.
     */
    boolean back() {
        if (blocksPageSwipe()) {
            if (selecting && archiveOpen) setArchiveSelection(false, null);
            else closeArchive();
            return true;
        }
        if (helpOpen) {
            toggleHelp();
            return true;
        }
        return false;
    }

    /**
     * Uses the backdrop's visibility instead of archiveOpen, so the result follows what is on
     * screen rather than the open flag.
     */
    boolean blocksPageSwipe() {
        return archiveBackdrop.getVisibility() == VISIBLE;
    }

    @Override public int peerDirection() {
        return -1;
    }

    /** Draws the page content without the tab bar. */
    @Override public void drawSectionContent(Canvas canvas) {
        // The flag makes drawChild skip the tab bar for this one draw. finally clears it even if
        // drawing throws.
        drawingOrderSection = true;
        try {
            super.dispatchDraw(canvas);
        } finally {
            drawingOrderSection = false;
        }
    }

    @Override protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return (!drawingOrderSection || child != nav)
                && super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Clears any frozen height so the panel measures fresh. Rows are synced and expired cards
     * rebound before the flag flips, so the overlay opens on current data. The notice is
     * positioned after the next layout, when the panel has a height.
     */
    private void openArchive(boolean animated) {
        if (archiveOpen) return;
        stopArchiveResize();
        archiveStableHeight = 0;
        archive.requestLayout();
        syncRows();
        bindVisible(archiveList);
        archiveOpen = true;
        list.setVerticalScrollBarEnabled(false);
        paintState();
        archiveMotion.show(animated);
        post(this::positionToast);
    }

    void openArchive() {
        openArchive(true);
    }

    /**
     * A close by the user also clears archiveOpen in saved state, so a later restore does not
     * reopen the overlay.
     */
    private void closeArchive() {
        if (!archiveOpen) return;
        if (pendingRestore != null) pendingRestore.putBoolean("archiveOpen", false);
        closeArchive(true);
    }

    /**
     * A running batch is cancelled right away. Selection is cleared only in the hide completion,
     * so rows keep their marks while the panel animates out.
     */
    private void closeArchive(boolean animated) {
        batchClear.cancel();
        stopArchiveResize();
        archiveOpen = false;
        list.setVerticalScrollBarEnabled(true);
        archiveMotion.hide(animated, () -> {
            selecting = false;
            selected.clear();
            bindVisible(archiveList);
            paintState();
        });
    }

    /**
     * Clamped to the valid pages, and a no-op at either end. Example: with 3 pages on page 2, +1
     * clamps back to 2 and returns. The height is frozen before the page changes, so a shorter
     * page does not shrink the panel.
     */
    private void turnArchive(int direction) {
        if (batchClear.busy()) return;
        int page = Math.max(0, Math.min(expiredRows.pages() - 1, archivePage + direction));
        if (page == archivePage) return;
        freezeArchiveHeight();
        archivePage = page;
        expiredRows.notifyDataSetChanged();
        archiveList.setSelection(0);
        paintState();
    }

    private ListView makeList() {
        return configureList(new ListView(activity));
    }

    private ListView configureList(ListView view) {
        view.setDivider(null);
        view.setDividerHeight(0);
        view.setSelector(new ColorDrawable(0));
        view.setCacheColorHint(0);
        view.setPadding(dp(16), 0, dp(16), dp(12));
        view.setOverScrollMode(OVER_SCROLL_NEVER);
        AppScrollStyle.apply(view);
        return view;
    }

    /**
     * Wraps the content in a FrameLayout footer with no data and no selection, so the list never
     * treats it as an item.
     */
    private void addMeasuredFooter(View content) {
        FrameLayout footer = new FrameLayout(activity);
        footer.addView(content, new FrameLayout.LayoutParams(-1, -2));
        list.addFooterView(footer, null, false);
    }

    /**
     * Records the scroll position only when opening. Collapsing leaves the last recorded values.
     */
    private void toggleHelp() {
        helpOpen = !helpOpen;
        if (helpOpen) {
            helpFirst = list.getFirstVisiblePosition();
            helpTop = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
        }
        NativeDisclosure.setExpanded(help, helpOpen, null);
        NativeDisclosure.arrow(helpToggle, helpOpen);
        NativeDisclosure.describe(helpToggle, helpOpen);
    }

    /**
     * No-op while the overlay is closed or already in the requested mode. A long press passes its
     * order, which is accepted only for a verified account, an order still in the expired list,
     * and an order whose links have all ended now. That order starts the selection. Leaving
     * selection cancels any batch.
     */
    private boolean setArchiveSelection(boolean enabled, NativeOrderData.Order order) {
        if (!archiveOpen || enabled == selecting) return false;
        if (order != null && (!store.verified() || !expiredRows.values.contains(order)
                || !order.allEnded(store.now()))) return false;
        if (!enabled) batchClear.cancel();
        selecting = enabled;
        selected.clear();
        if (order != null) selected.add(order.id);
        bindVisible(archiveList);
        paintState();
        return true;
    }

    /**
     * Adds the id, or removes it if it was already selected. Ignored outside selection mode or
     * while a batch runs.
     */
    private void toggle(String orderId) {
        if (!selecting || batchClear.busy()) return;
        if (!selected.add(orderId)) selected.remove(orderId);
        bindVisible(archiveList);
        paintState();
    }

    /**
     * Only an open, laid-out panel can be frozen. A running resize stops first so its listener
     * cannot overwrite the frozen value.
     */
    private void freezeArchiveHeight() {
        stopArchiveResize();
        if (!archiveOpen || archive.getHeight() <= 0) return;
        archiveStableHeight = archive.getHeight();
    }

    /**
     * Listeners are removed before cancel, so the cancel does not reach onAnimationEnd and clear
     * the frozen height. The field is nulled first for the same reason.
     */
    private void stopArchiveResize() {
        ValueAnimator animation = archiveResize;
        archiveResize = null;
        if (animation == null) return;
        animation.removeAllListeners();
        animation.removeAllUpdateListeners();
        animation.cancel();
    }

    /**
     * Measures the panel's natural height with the freeze lifted, then animates from the old
     * height to the new one over 180 ms by feeding archiveStableHeight. At the end it unfreezes.
     * Without a laid-out, attached panel or with animators off, it just unfreezes. A change of 1px
     * or less is not animated.
     */
    private void resizeArchiveAfterClear() {
        if (!archiveOpen) return;
        stopArchiveResize();
        int from = archive.getHeight();
        archiveStableHeight = 0;
        archive.requestLayout();
        if (from == 0 || archive.getWidth() == 0
                || !ValueAnimator.areAnimatorsEnabled() || !archive.isAttachedToWindow()) {
            return;
        }
        archive.forceLayout();
        archive.measure(
                MeasureSpec.makeMeasureSpec(archive.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        int to = archive.getMeasuredHeight();
        // Within one pixel the change is not worth animating, and archiveStableHeight is already
        // 0, so the relayout settles at the natural height.
        if (Math.abs(to - from) <= 1) {
            archive.requestLayout();
            return;
        }
        // Re-freezes at the old height before the animator starts, so the frames before the first
        // update do not snap to the new size.
        archiveStableHeight = from;
        archive.requestLayout();
        ValueAnimator animation = ValueAnimator.ofInt(from, to);
        archiveResize = animation;
        animation.setDuration(180L);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(value -> {
            archiveStableHeight = (int) value.getAnimatedValue();
            archive.requestLayout();
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator ended) {
                // A newer resize may have replaced this one. Only the current animator may
                // unfreeze the panel.
                if (archiveResize != animation) return;
                archiveResize = null;
                archiveStableHeight = 0;
                archive.requestLayout();
            }
        });
        animation.start();
    }

    /**
     * Freezes the height first, so the panel keeps its size until the store answers. Nothing
     * happens unless the store reports a removal. syncRows on a later store change drops the row
     * itself.
     */
    private void removeExpired(String orderId) {
        freezeArchiveHeight();
        store.hideExpired(orderId, removed -> {
            if (!removed) return;
            if (expiredRows.values.isEmpty()) selecting = false;
            paintState();
            resizeArchiveAfterClear();
        });
    }

    /**
     * Copies owner and selection at dialog time. On confirmation it gives up if the account
     * changed, the overlay closed, selection mode ended or the set of ids differs. The set
     * comparison ignores order, so reordering alone does not cancel.
     */
    private void confirmClear() {
        if (batchClear.busy() || selected.isEmpty() || !accountAction(store.owner(), true)) return;
        long owner = store.owner();
        List<String> ids = new ArrayList<>(selected);
        confirm("清理所选 " + ids.size() + " 条已过期订单？", EXPIRED_CLEAR_COPY, () -> {
            if (owner != store.owner() || !archiveOpen || !selecting
                    || !selected.equals(new LinkedHashSet<>(ids))) return;
            freezeArchiveHeight();
            batchClear.run(ids);
            paintState();
        });
    }

    /**
     * Builds a modal with cancel and confirm buttons. Confirm dismisses the dialog, then runs the
     * action only if accountAction still accepts the owner captured when the dialog opened, so a
     * switch while it was open cancels the action.
     */
    private void confirm(String titleText, String bodyText, Runnable action) {
        long owner = store.owner();
        Dialog dialog = new Dialog(activity);
        LinearLayout body = column();
        body.setPadding(dp(22), dp(22), dp(22), dp(18));
        body.setBackground(round(0xff342332, 0xff241c29, 24));
        TextView title = text(titleText, 20, WHITE);
        title.setTypeface(null, Typeface.BOLD);
        body.addView(title);
        TextView message = text(bodyText, 14, MUTED);
        message.setPadding(0, dp(14), 0, dp(18));
        body.addView(message);
        LinearLayout buttons = new LinearLayout(activity);
        TextView cancel = button("取消", false, dialog::dismiss);
        TextView confirm = button("确定", true, () -> {
            dialog.dismiss();
            if (accountAction(owner, true)) action.run();
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        cancelParams.rightMargin = dp(10);
        buttons.addView(cancel, cancelParams);
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, dp(44), 1));
        body.addView(buttons);
        dialog.setContentView(body);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        NativeWindowMotion.apply(dialog.getWindow());
        dialog.show();
        // The width is set after show, leaving 16dp on each side of the page width. The height
        // wraps the content.
        dialog.getWindow().setLayout(getWidth() - dp(32), -2);
    }

    /**
     * Silent while hidden or closed, and drops the order-verified message entirely.
     * NativeTransientFeedback.allow decides whether a repeat within 2300 ms may show. A shown
     * notice slides in over 160 ms and is hidden 2300 ms later.
     */
    @Override public void feedback(String message) {
        if (closed || !isShown()) return;
        if ("订单已核对".equals(message)) return;
        if (!NativeTransientFeedback.allow(toast, message, 2300L)) return;
        ui.removeCallbacks(hideToast);
        toast.animate().cancel();
        // Cancelling the running animation and clearing its end action keeps an earlier fade-out
        // from hiding the new message.
        toast.animate().withEndAction(null);
        toast.setText(message);
        positionToast();
        // Only a hidden notice starts from transparent and 7dp lower. A notice already showing
        // just updates its text and keeps its place.
        if (toast.getVisibility() != VISIBLE) {
            toast.setAlpha(0f);
            toast.setTranslationY(dp(7));
            toast.setVisibility(VISIBLE);
        }
        toast.animate().alpha(1f).translationY(0f).setDuration(160L).start();
        ui.postDelayed(hideToast, 2300L);
    }

    /**
     * Without the overlay, the notice sits 88dp above the bottom. With it open, the notice goes
     * 8dp below the panel if it stays above the bottom 72dp, else 8dp above the panel if there is
     * room, else it keeps the default. Example in px: page 800, panel top 100 and height 500,
     * notice 40, gap 8. Then 600+8+40 = 648 ≤ 728, so the bottom margin is 800−600−8−40 = 152.
     */
    private void positionToast() {
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) toast.getLayoutParams();
        int bottom = dp(88);
        if (archiveOpen && archive.getHeight() > 0) {
            int gap = dp(8);
            int height = Math.max(dp(40), toast.getMeasuredHeight());
            int top = archiveBackdrop.getTop() + archive.getTop();
            int visualBottom = top + archive.getHeight();
            if (visualBottom + gap + height <= getHeight() - dp(72)) {
                bottom = getHeight() - visualBottom - gap - height;
            } else if (top >= height + gap * 2) {
                bottom = getHeight() - top + gap;
            }
        }
        if (params.bottomMargin != bottom) {
            params.bottomMargin = bottom;
            toast.setLayoutParams(params);
        }
    }

    /**
     * Fades down by 5dp over 240 ms, and only then sets the notice invisible, so feedback can tell
     * whether it still has to slide in.
     */
    private void toastOut() {
        if (closed) return;
        toast.animate().alpha(0f).translationY(dp(5)).setDuration(240L)
                .withEndAction(() -> toast.setVisibility(INVISIBLE)).start();
    }

    private void paintVisibleWelfareFocus() {
        for (int index = 0; index < list.getChildCount(); index++) {
            if (list.getChildAt(index) instanceof OrderCard) {
                ((OrderCard) list.getChildAt(index)).paintWelfareFocus();
            }
        }
    }

    /**
     * Clears both the pending and the shown focus and stops the fade. Cards are repainted only if
     * a highlight was visible.
     */
    void clearWelfareFocus() {
        focusedWelfareOrder = "";
        pendingWelfareOrder = "";
        ui.removeCallbacks(finishWelfareFocus);
        if (welfareFocusMotion != null) {
            welfareFocusMotion.cancel();
            welfareFocusMotion = null;
        }
        if (welfareFocusAlpha > 0) {
            welfareFocusAlpha = 0;
            paintVisibleWelfareFocus();
        }
    }
    /**
     * Any touch cancels a welfare focus that is still waiting, so a late store update cannot
     * scroll away from where the user is.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) pendingWelfareOrder = "";
        return super.dispatchTouchEvent(event);
    }

    /**
     * Posted, so it runs after pending layout. Active orders are searched first: a match closes
     * the overlay and scrolls the main list. A match in the archive selects its page, freezes the
     * height if the page changes, opens or repaints the overlay, and scrolls to the row's offset
     * within that page. An unknown id does nothing.
     */
    void locateLine(String lineId) {
        post(() -> {
            if (closed) return;
            for (int pass = 0; pass < 2; pass++) {
                List<NativeOrderData.Order> orders = pass == 0
                        ? activeRows.values : expiredRows.values;
                for (int orderIndex = 0; orderIndex < orders.size(); orderIndex++) {
                    for (NativeOrderData.Line line : orders.get(orderIndex).lines) {
                        if (!line.id.equals(lineId)) continue;
                        ListView target;
                        int position;
                        if (pass == 0) {
                            if (archiveOpen) closeArchive();
                            target = list;
                            // Adds the three header views, so order 0 is list position 3.
                            position = list.getHeaderViewsCount() + orderIndex;
                        } else {
                            int page = expiredRows.pageFor(orderIndex);
                            if (archiveOpen && archivePage != page) freezeArchiveHeight();
                            archivePage = page;
                            expiredRows.notifyDataSetChanged();
                            if (!archiveOpen) openArchive();
                            else paintState();
                            target = archiveList;
                            // Rows on a page start at that page's first order. Example: order 25
                            // on a page starting at 22 is row 3.
                            position = archiveList.getHeaderViewsCount()
                                    + orderIndex - expiredRows.start(archivePage);
                        }
                        target.setSelectionFromTop(position, dp(12));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Saved state still waiting is written back unchanged. Otherwise the live help, overlay and
     * page state are saved, along with both scroll positions under the orders and archive
     * prefixes.
     */
    void save(Bundle out) {
        if (pendingRestore != null) {
            out.putAll(pendingRestore);
            return;
        }
        out.putLong("orderOwner", store.owner());
        out.putBoolean("help", helpOpen);
        out.putInt("helpFirst", helpFirst);
        out.putInt("helpTop", helpTop);
        out.putBoolean("archiveOpen", archiveOpen);
        out.putInt("archivePage", archivePage);
        savePosition(list, out, "orders");
        savePosition(archiveList, out, "archive");
    }

    /**
     * Keeps waiting while signed out if the saved state had an owner, and drops state saved for
     * another owner. Before the store loads, it may only reopen the overlay. After loading, it
     * applies everything once and clears pendingRestore.
     */
    private void restoreSavedPosition() {
        if (pendingRestore == null) return;
        Bundle state = pendingRestore;
        long owner = store.owner();
        if (owner == 0 && state.getLong("orderOwner") > 0) return;
        if (state.getLong("orderOwner") != owner) {
            pendingRestore = null;
            return;
        }
        if (!store.loaded()) {
            if (owner > 0 && state.getBoolean("archiveOpen") && !archiveOpen) {
                openArchive(true);
            }
            return;
        }
        pendingRestore = null;
        helpOpen = state.getBoolean("help");
        helpFirst = state.getInt("helpFirst");
        helpTop = state.getInt("helpTop");
        help.setVisibility(helpOpen ? VISIBLE : GONE);
        NativeDisclosure.arrow(helpToggle, helpOpen);
        NativeDisclosure.describe(helpToggle, helpOpen);
        // The clamp copes with fewer expired pages now than when the state was saved. For example,
        // saved page 4 with 2 pages now gives page 1.
        int page = Math.min(state.getInt("archivePage"),
                expiredRows.pages() - 1);
        if (page != archivePage) {
            archivePage = page;
            expiredRows.notifyDataSetChanged();
        }
        restorePosition(list, state, "orders");
        // The overlay opens before its scroll is restored, because openArchive resyncs the rows
        // that the position refers to.
        if (state.getBoolean("archiveOpen") && !archiveOpen) openArchive(false);
        restorePosition(archiveList, state, "archive");
        paintState();
    }

    private void savePosition(ListView view, Bundle out, String prefix) {
        out.putInt(prefix + "First", view.getFirstVisiblePosition());
        out.putInt(prefix + "Top", view.getChildCount() > 0
                ? view.getChildAt(0).getTop() : 0);
    }

    /**
     * Clamps into the current item count, headers and footers included. An empty list is left
     * alone.
     */
    private void selectPosition(ListView view, int position, int top) {
        int count = view.getCount();
        if (count > 0) {
            view.setSelectionFromTop(Math.max(0, Math.min(position, count - 1)), top);
        }
    }

    private void restorePosition(ListView view, Bundle state, String prefix) {
        selectPosition(view, state.getInt(prefix + "First"), state.getInt(prefix + "Top"));
    }

    /**
     * Stops the highlight, resize, overlay motion and batch, stops observing the store and images,
     * and drops every callback queued on ui, the tick included.
     */
    void close() {
        closed = true;
        clearWelfareFocus();
        stopArchiveResize();
        archiveMotion.close();
        batchClear.cancel();
        store.unobserve(this);
        images.close();
        ui.removeCallbacksAndMessages(null);
    }

    private final class OrderList extends ListView {
        /**
         * One surface is drawn behind all rows from the third header down, so the order cards read
         * as one section.
         */
        final Drawable surface = original.surface(".paid-section");

        OrderList() {
            super(activity);
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            // firstContent is the child index of adapter position 2. If that header has scrolled
            // off, the surface starts 30dp above the view. If it is not reached yet, the surface
            // starts at the bottom edge. Example: first visible position 1 puts it at child 1,
            // whose top is used.
            int firstContent = 2 - getFirstVisiblePosition();
            float top = firstContent >= 0 && firstContent < getChildCount()
                    ? getChildAt(firstContent).getTop()
                    : firstContent < 0 ? -dp(30) : getHeight();
            // The bottom follows the last adapter item, the archive footer, or extends 30dp below
            // the view while that item is off screen.
            int lastContent = getCount() - 1 - getFirstVisiblePosition();
            float bottom = lastContent >= 0 && lastContent < getChildCount()
                    ? getChildAt(lastContent).getBottom() : getHeight() + dp(30);
            surface.setBounds(getPaddingLeft(), (int) top,
                    getWidth() - getPaddingRight(), (int) bottom);
            surface.draw(canvas);
            super.dispatchDraw(canvas);
        }
    }

    private final class SelectionMark extends Drawable {
        /**
         * Draws a 24dp check box centred in its bounds, using the checked or unchecked surface.
         * The checked version adds a stroke drawn in a 20-unit space scaled to 16dp and inset by
         * 4dp.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path check = new Path();
        final boolean checked;
        final Drawable surface;

        SelectionMark(boolean checked) {
            this.checked = checked;
            surface = original.surface(checked
                    ? ".expired-batch-check[aria-checked=\"true\"]"
                    : ".expired-batch-check[aria-checked=\"false\"]");
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int left = bounds.centerX() - dp(12);
            int top = bounds.centerY() - dp(12);
            surface.setBounds(left, top, left + dp(24), top + dp(24));
            surface.draw(canvas);
            if (!checked) return;
            int save = canvas.save();
            canvas.translate(left + dp(4), top + dp(4));
            canvas.scale(dp(16) / 20f, dp(16) / 20f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xfffff1f7);
            check.reset();
            check.moveTo(4f, 10f);
            check.lineTo(8f, 14f);
            check.lineTo(16f, 6f);
            canvas.drawPath(check, paint);
            canvas.restoreToCount(save);
        }

        /**
         * Alpha reaches only the box surface. The tick stroke stays opaque.
         */
        @Override public void setAlpha(int alpha) {
            surface.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {}

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Adapter over a list of orders. For the expired list it shows only the slice for archivePage,
     * with slices taken from pageStarts.
     */
    private final class Rows extends BaseAdapter {
        List<NativeOrderData.Order> values = Collections.emptyList();
        /**
         * Index of the first order on each page. It always holds at least 0, so pages() is never
         * below 1.
         */
        final ArrayList<Integer> pageStarts = new ArrayList<>(Collections.singletonList(0));
        final boolean expired;
        /**
         * Total works over all expired orders, with each order counting max(1, lines). It fills
         * the archive counters.
         */
        int workCount;

        Rows(boolean expired) {
            this.expired = expired;
        }

        int pages() {
            return pageStarts.size();
        }

        int start(int page) {
            // Clamps the page into range, so an out-of-range archivePage still maps to a valid
            // start.
            return pageStarts.get(Math.max(0, Math.min(page, pages() - 1)));
        }

        /**
         * Binary search for the last page whose start is at or before the order index. Example:
         * starts [0, 5, 9] and order 7. Middle 1 has 5 ≤ 7, so low = 1. Middle 2 has 9 > 7, so
         * high = 1, and the result is page 1.
         */
        int pageFor(int order) {
            int low = 0;
            int high = pageStarts.size() - 1;
            while (low < high) {
                int middle = (low + high + 1) / 2;
                if (pageStarts.get(middle) <= order) low = middle;
                else high = middle - 1;
            }
            return low;
        }

        /**
         * Rebuilds the page starts and workCount. Example: line counts [10, 12, 3, 1]. After order
         * 1 the page holds 22 ≥ 20, so order 2 starts page 2. The starts are [0, 2] and workCount
         * is 26.
         */
        void indexPages() {
            pageStarts.clear();
            pageStarts.add(0);
            workCount = 0;
            int count = 0;
            for (int index = 0; index < values.size(); index++) {
                if (count >= ARCHIVE_PAGE_SIZE) {
                    pageStarts.add(index);
                    count = 0;
                }
                int work = Math.max(1, values.get(index).lines.size());
                count += work;
                workCount += work;
            }
        }

        /**
         * The active adapter shows every order. The expired one shows only the current page, from
         * its start to the next page's start or to the end.
         */
        @Override public int getCount() {
            if (!expired) return values.size();
            int from = start(archivePage);
            int to = archivePage + 1 < pages() ? start(archivePage + 1) : values.size();
            return to - from;
        }

        @Override public NativeOrderData.Order getItem(int position) {
            return values.get(position + (expired ? start(archivePage) : 0));
        }

        /**
         * Ids come from a hash of the order id, so an order keeps its row id when the list order
         * changes.
         */
        @Override public long getItemId(int position) {
            return stable(getItem(position).id);
        }

        @Override public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses any OrderCard. bind rebuilds it only if the new order's signature differs.
         */
        @Override public View getView(int position, View reuse, ViewGroup parent) {
            OrderCard card = reuse instanceof OrderCard ? (OrderCard) reuse : new OrderCard();
            card.bind(getItem(position), expired);
            return card;
        }

        /**
         * Compares by identity, so a fresh order object with the same content still counts as a
         * change. The first visible order is used as an anchor by id. After the swap, the anchor's
         * new row, and for expired rows its page, keep the view from jumping. Returns false
         * without touching the view when nothing changed.
         */
        boolean replace(List<NativeOrderData.Order> next, ListView view) {
            boolean different = next.size() != values.size();
            for (int index = 0; !different && index < next.size(); index++) {
                different = next.get(index) != values.get(index);
            }
            if (!different) return false;
            int first = view.getFirstVisiblePosition();
            int top = view.getChildCount() == 0 ? 0 : view.getChildAt(0).getTop();
            int header = view.getHeaderViewsCount();
            int page = expired ? start(archivePage) : 0;
            String anchor = null;
            // An anchor exists only when the first visible row is an item, not a header, and still
            // lies inside the old values.
            if (first >= header && first - header + page < values.size()) {
                anchor = values.get(first - header + page).id;
            }
            values = next;
            if (expired) indexPages();
            int anchoredRow = -1;
            if (anchor != null) {
                for (int index = 0; index < values.size(); index++) {
                    if (anchor.equals(values.get(index).id)) {
                        anchoredRow = index;
                        break;
                    }
                }
            }
            if (expired) {
                archivePage = anchoredRow >= 0 ? pageFor(anchoredRow)
                        : Math.min(archivePage, pages() - 1);
            }
            page = expired ? start(archivePage) : 0;
            // Layout is suppressed while the data and selection change, so the list lays out once
            // at the final position.
            view.suppressLayout(true);
            try {
                notifyDataSetChanged();
                // Without an anchor, the old position index is kept. Example on the archive:
                // anchoredRow 25 on a page starting at 22 is row 3.
                int target = anchoredRow >= 0 ? anchoredRow - page + header : first;
                selectPosition(view, target, top);
            } finally {
                view.suppressLayout(false);
            }
            return true;
        }
    }

    private final class Mark extends Drawable {
        /**
         * Stroke icons drawn in a 24-unit box scaled to the bounds set in the constructor. Any
         * kind not matched below, such as "download", draws a down arrow with a stem.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind;

        Mark(String kind, int size) {
            this.kind = kind;
            setBounds(0, 0, dp(size), dp(size));
        }

        @Override public void draw(Canvas canvas) {
            int save = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.7f);
            p.setColor(PINK);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            if (kind.equals("cart")) {
                p.setStrokeWidth(1.6f);
                path.moveTo(3, 3);
                path.lineTo(5, 3);
                path.lineTo(8, 15);
                path.lineTo(19, 15);
                path.lineTo(21, 7);
                path.lineTo(6, 7);
                path.moveTo(9, 20);
                path.lineTo(9.01f, 20);
                path.moveTo(18, 20);
                path.lineTo(18.01f, 20);
                canvas.drawPath(path, p);
            } else if (kind.equals("order")) {
                p.setStrokeWidth(1.6f);
                canvas.drawRoundRect(5, 3, 19, 21, 3, 3, p);
                canvas.drawLine(9, 8, 15, 8, p);
                canvas.drawLine(9, 12, 15, 12, p);
                canvas.drawLine(9, 16, 12, 16, p);
            } else if (kind.equals("refresh")) {
                canvas.drawArc(4, 4, 20, 20, 35, 135, false, p);
                canvas.drawArc(4, 4, 20, 20, 215, 135, false, p);
                path.moveTo(17, 3);
                path.lineTo(21, 8);
                path.lineTo(15, 8);
                path.moveTo(7, 21);
                path.lineTo(3, 16);
                path.lineTo(9, 16);
                canvas.drawPath(path, p);
            } else if (kind.equals("down")) {
                path.moveTo(6, 9);
                path.lineTo(12, 16);
                path.lineTo(18, 9);
                canvas.drawPath(path, p);
            } else {
                canvas.drawLine(12, 2, 12, 21, p);
                path.moveTo(6, 15);
                path.lineTo(12, 21);
                path.lineTo(18, 15);
                canvas.drawPath(path, p);
            }
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Lays its children out in rows, wrapping when a row is full. */
    private final class MetaRow extends ViewGroup {
        MetaRow() {
            super(activity);
        }

        @Override protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * Lays children out left to right and wraps to a new row when a child would pass the width
         * and the row already holds one. Gaps are 8dp across and 6dp down. Example at 200px wide:
         * children of 120 and 100 go on two rows, because 128 + 100 > 200.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    x = 0;
                    y += rowHeight + dp(6);
                    rowHeight = 0;
                }
                x += child.getMeasuredWidth() + dp(8);
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            setMeasuredDimension(width, y + rowHeight);
        }

        /**
         * Applies the same break rule as onMeasure, using the laid-out width, and centres each
         * child in its row's height.
         */
        @Override protected void onLayout(boolean changed, int left, int top,
                                          int right, int bottom) {
            int y = 0;
            int end;
            for (int start = 0; start < getChildCount(); start = end) {
                int rowWidth = 0;
                int rowHeight = 0;
                for (end = start; end < getChildCount(); end++) {
                    View child = getChildAt(end);
                    if (end > start && rowWidth + child.getMeasuredWidth() > getWidth()) break;
                    rowWidth += child.getMeasuredWidth() + dp(8);
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
                int x = 0;
                for (int index = start; index < end; index++) {
                    View child = getChildAt(index);
                    // Children are centred vertically within their row.
                    int childTop = y + (rowHeight - child.getMeasuredHeight()) / 2;
                    child.layout(x, childTop, x + child.getMeasuredWidth(),
                            childTop + child.getMeasuredHeight());
                    x += child.getMeasuredWidth() + dp(8);
                }
                y += rowHeight + dp(6);
            }
        }
    }

    final class OrderCard extends LinearLayout {
        /**
         * Covers and the line each one belongs to, kept at the same index so covers can look up
         * product ids.
         */
        final ArrayList<ImageView> photos = new ArrayList<>();
        final ArrayList<NativeOrderData.Line> photoLines = new ArrayList<>();
        /**
         * Buttons whose enabled state follows store.mutating. Each is tagged with a line id or an
         * order id, or has no tag to mean this card's order.
         */
        final ArrayList<View> actions = new ArrayList<>();
        final LinearLayout card;
        final GradientDrawable welfareFocus = new GradientDrawable();
        NativeOrderData.Order order;
        /**
         * Key of everything a full rebuild depends on. An equal key lets bind skip rebuilding the
         * views.
         */
        String signature = "";
        LinearLayout itemTarget;
        TextView expiryRemove;
        boolean expired;
        /**
         * -1 after a rebuild, 0 when not selecting, 1 when selecting and not chosen, 2 when
         * chosen. It stops bind from replacing drawables each tick.
         */
        int selectionStyle = -1;

        OrderCard() {
            super(activity);
            setOrientation(VERTICAL);
            welfareFocus.setColor(0x1cffadc7);
            welfareFocus.setCornerRadius(dp(14));
            welfareFocus.setStroke(dp(1), 0xffba7996);
            card = column();
            card.setPadding(dp(15), dp(15), dp(15), dp(15));
            original.surface(card, ".order");
            addView(card, new LinearLayout.LayoutParams(-1, -2));
        }

        /**
         * The key combines fingerprint, expired flag and whether all links ended, plus each line's
         * attempt, handoff and ended state at store.now. Time-based ends therefore rebuild the
         * card without a store event.
         */
        void bind(NativeOrderData.Order current, boolean asExpired) {
            String nextSignature = current.fingerprint + ":" + asExpired
                    + ":" + current.allEnded(store.now());
            for (NativeOrderData.Line line : current.lines) {
                nextSignature += ":" + store.attempted(line.id)
                        + ":" + store.handedOff(line.id)
                        + ":" + line.download.ended(store.now());
            }
            order = current;
            expired = asExpired;
            // Grouped active cards get 8dp vertical padding and single ones 6dp. Expired cards
            // have no side padding and a 9dp bottom.
            int pad = grouped() ? 8 : 6;
            setPadding(dp(asExpired ? 0 : 15), dp(asExpired ? 0 : pad),
                    dp(asExpired ? 0 : 15), dp(asExpired ? 9 : pad));
            if (!signature.equals(nextSignature)) {
                signature = nextSignature;
                // Cancels image loads and forgets covers before the views go, so a slow load
                // cannot land on a detached view.
                for (ImageView photo : photos) {
                    images.cancel(photo);
                    imageViews.remove(photo);
                }
                photos.clear();
                photoLines.clear();
                actions.clear();
                expiryRemove = null;
                selectionStyle = -1;
                card.removeAllViews();
                original.surface(card, asExpired ? ".expired-order-compact:has(>.expired-order-items)"
                        : grouped() ? ".order:has(>.order-item)" : ".order");
                int horizontal = dp(asExpired || !grouped() ? 15 : 13);
                int vertical = asExpired ? dp(13) : horizontal;
                card.setPadding(horizontal, vertical, horizontal, vertical);
                if (grouped()) {
                    String heading = asExpired ? ".expired-order-compact .order-heading h3" : ".order-heading h3";
                    // The grouped title says whether the order was paid by points or bought
                    // together, and how many works it holds.
                    card.addView(titleRow((current.paymentType.equals("points") ? "积分兑换"
                            : "合并购买") + " · " + current.lines.size() + " 件作品", heading));
                    if (!asExpired) meta(current, card);
                }
                for (int index = 0; index < current.lines.size(); index++) {
                    NativeOrderData.Line line = current.lines.get(index);
                    beginLine(line);
                    heading(line);
                    // Download controls appear only for paid orders in the active list.
                    if (current.status.equals("paid") && !asExpired) download(line);
                }
                itemTarget = card;
                if (!asExpired && hasEndedLink(current)) {
                    TextView note = text("若已下载，文件仍可使用", 11, MUTED);
                    note.setTag("order-expired-files-note");
                    note.setPadding(0, dp(12), 0, 0);
                    card.addView(note);
                }
                // Grouped expired orders get a summary and delete row at the end. A single expired
                // order carries them in its compact heading instead.
                if (asExpired && grouped()) expiredStatus();
                else if (!asExpired && current.pending()) {
                    TextView tip = text("在线付款已暂停。如已扣款，请联系微信客服核对", 12, MUTED);
                    tip.setPadding(0, dp(8), 0, 0);
                    card.addView(tip);
                }
                covers();
            }
            // Outside selection mode, the card has no click handler, so taps fall through to its
            // buttons only.
            card.setOnClickListener(asExpired && selecting ? v -> toggle(current.id) : null);
            card.setClickable(asExpired && selecting);
            // Long press starts selection with this order, only in the archive, outside selection
            // and for a verified account. The listener is set only when missing, so each bind does
            // not replace it.
            if (asExpired && !selecting && store.verified()) {
                if (!card.isLongClickable()) {
                    card.setOnLongClickListener(v -> setArchiveSelection(true, order));
                }
            } else if (card.isLongClickable()) {
                card.setOnLongClickListener(null);
                card.setLongClickable(false);
            }
            if (asExpired && expiryRemove != null) {
                // With style 2, the row also switches to the chosen card surface, and the delete
                // button turns into a checked mark.
                int style = selecting ? selected.contains(order.id) ? 2 : 1 : 0;
                if (style != selectionStyle) {
                    selectionStyle = style;
                    expiryRemove.setText(selecting ? "" : "删除");
                    expiryRemove.setSelected(style == 2);
                    expiryRemove.setBackground(selecting
                            ? new SelectionMark(style == 2)
                            : original.surface(".paid-order-delete"));
                    original.surface(card, style == 2
                            ? ".expired-batch-row.is-chosen>.order"
                            : ".expired-order-compact:has(>.expired-order-items)");
                }
                expiryRemove.setContentDescription(selecting
                        ? selected.contains(order.id) ? "取消选择" : "选择订单"
                        : "删除订单");
            }
            // A tag names the line or order the store may be changing. Untagged actions, such as
            // the expired delete, use this card's order id. Busy actions are disabled and dimmed
            // to half opacity.
            for (View action : actions) {
                String id = (String) action.getTag();
                boolean busy = store.mutating(id == null ? order.id : id);
                action.setEnabled(!busy);
                action.setAlpha(busy ? .5f : 1f);
            }
            paintWelfareFocus();
        }

        void paintWelfareFocus() {
            // Only active cards show the highlight. An expired card for the same order is never
            // highlighted.
            boolean focused = !expired && welfareFocusAlpha > 0
                    && order.id.equals(focusedWelfareOrder);
            if (focused) {
                welfareFocus.setAlpha(welfareFocusAlpha);
                if (card.getForeground() != welfareFocus) card.setForeground(welfareFocus);
            } else if (card.getForeground() == welfareFocus) {
                card.setForeground(null);
            }
        }

        MetaRow expiredSummary() {
            // Cost and an expiry badge. The badge says all links when the order has more than one
            // line.
            MetaRow row = new MetaRow();
            row.addView(styledText(displayedCost(order), ".expired-order-status>p"));
            row.addView(expiryBadge(order.lines.size() > 1 ? "全部链接已到期" : "链接已到期"));
            return row;
        }

        /** Adds the delete (or, while selecting, select) action of an expired row. */
        void addExpiredDelete(LinearLayout target) {
            // Owner is captured at build time. While selecting, a tap only toggles the row and
            // needs no verified account. Otherwise a verified account is required and the user
            // confirms before the single delete.
            String orderId = order.id;
            long owner = store.owner();
            TextView remove = button("删除", false, () -> {
                if (!accountAction(owner, !selecting)) return;
                if (selecting) toggle(orderId);
                else confirm("删除这条过期订单？", EXPIRED_CLEAR_COPY,
                        () -> removeExpired(orderId));
            });
            expiryRemove = remove;
            original.text(remove, ".paid-order-delete");
            original.surface(remove, ".paid-order-delete");
            fitArchiveAction(remove);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(46), dp(44));
            params.leftMargin = dp(8);
            target.addView(remove, params);
            actions.add(remove);
        }

        /** Adds the summary and delete row below a grouped expired order. */
        void expiredStatus() {
            // Summary takes the remaining width and the delete button sits at the end, 8dp below
            // the last line.
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(expiredSummary(), new LinearLayout.LayoutParams(0, -2, 1));
            addExpiredDelete(row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(8);
            card.addView(row, params);
        }

        LinearLayout titleRow(String titleText, String titleSelector) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(styledText(titleText, titleSelector),
                    new LinearLayout.LayoutParams(0, -2, 1));
            // Pending active orders get a delete that only hides the order from the list after
            // confirmation and a verified account check. The tag is the order id, so the button is
            // disabled while the store changes that order.
            if (order.pending() && !expired) {
                String orderId = order.id;
                long owner = store.owner();
                TextView remove = button("删除订单", false, () -> {
                    if (!accountAction(owner, true)) return;
                    confirm("删除这条未付款订单？", "仅从列表隐藏，不代表取消支付。若已经付款，请勿再次购买；到账确认后订单会恢复",
                            () -> store.hide(orderId));
                });
                original.text(remove, ".delete-pending-order");
                original.surface(remove, ".delete-pending-order");
                remove.setPadding(dp(10), dp(7), dp(10), dp(7));
                remove.setTag(orderId);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(66), dp(31));
                params.leftMargin = dp(8);
                row.addView(remove, params);
                actions.add(remove);
            }
            return row;
        }

        void beginLine(NativeOrderData.Line line) {
            // Lines of single or expired orders go straight into the card. Lines of grouped active
            // orders each get their own panel, with a divider before every line after the first.
            itemTarget = card;
            if (!grouped() || expired) return;
            boolean first = line == order.lines.get(0);
            if (!first) {
                View separator = new View(activity);
                separator.setTag("order-line-divider:" + line.id);
                separator.setBackgroundColor(0x388f677c);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(-1, dp(1));
                params.topMargin = params.bottomMargin = dp(12);
                card.addView(separator, params);
            }
            itemTarget = column();
            itemTarget.setTag("order-line-panel:" + line.id);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = first ? dp(12) : 0;
            card.addView(itemTarget, params);
        }

        boolean grouped() {
            return order.lines.size() > 1;
        }

        String displayedCost(NativeOrderData.Order current) {
            // For a grouped points order that is not welfare, the points total is shown. Every
            // other case uses the order's own cost text.
            return grouped() && !current.welfare() && "points".equals(current.paymentType)
                    ? current.points + " 积分" : current.cost();
        }

        void heading(NativeOrderData.Line line) {
            // Compact means an expired order with one line. Its cover is smaller, and its heading
            // carries the summary and delete button.
            boolean compact = expired && !grouped();
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(compact ? Gravity.CENTER_VERTICAL : Gravity.TOP);
            ImageView cover = new NativeRoundedArtwork(activity, dp(expired ? 7 : 9));
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackground(round(0xff48323f, 0xff48323f, expired ? 7 : 9));
            cover.setClipToOutline(true);
            cover.setContentDescription("商品封面，仅供识别");
            row.addView(cover, new LinearLayout.LayoutParams(
                    dp(expired ? 36 : 46), dp(expired ? 46 : 60)));
            photos.add(cover);
            photoLines.add(line);
            imageViews.add(cover);
            LinearLayout body = column();
            String titleSelector = expired ? ".expired-order-items>p>span:last-child" : ".order-heading h3";
            // A single active order uses titleRow, which can add the pending-delete button. Other
            // cases show the plain name.
            body.addView(!grouped() && !expired ? titleRow(line.name, titleSelector)
                    : styledText(line.name, titleSelector));
            if (compact) {
                LinearLayout.LayoutParams summaryParams =
                        new LinearLayout.LayoutParams(-1, -2);
                summaryParams.topMargin = dp(3);
                body.addView(expiredSummary(), summaryParams);
            } else if (!expired) {
                // A single active order shows the order meta under its name. Grouped paid orders
                // show a status per line.
                if (!grouped()) meta(order, body);
                else if ("paid".equals(order.status)) addLineStatus(line, body);
            }
            LinearLayout.LayoutParams copyParams =
                    new LinearLayout.LayoutParams(0, -2, 1);
            copyParams.leftMargin = dp(expired ? 10 : 11);
            row.addView(body, copyParams);
            if (compact) addExpiredDelete(row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            if (expired && grouped()) {
                params.topMargin = dp(8);
                params.bottomMargin = dp(8);
            } else if (!expired && grouped()) {
                params.bottomMargin = dp(4);
            }
            itemTarget.addView(row, params);
        }

        void addLineStatus(NativeOrderData.Line line, LinearLayout body) {
            // A line whose link has ended gets an expiry badge. Otherwise the badge depends on
            // whether the link is still to be fetched or is already valid.
            MetaRow row = new MetaRow();
            row.setTag("order-item-meta:" + line.id);
            if (line.download.ended(store.now())) {
                TextView ended = expiryBadge("链接已到期");
                ended.setTag("order-line-expired:" + line.id);
                ended.setContentDescription(line.name + "，该作品链接已到期");
                row.addView(ended);
            } else {
                TextView status = "ready".equals(line.download.state)
                        ? lineStatusBadge("待获取链接", 0xffd0b8c7,
                        0xff352a37, 0xff302532)
                        : lineStatusBadge("链接有效", 0xffecc3d1,
                        0xff493040, 0xff3a2939);
                status.setTag("order-line-state:" + line.id);
                row.addView(status);
            }
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(5);
            body.addView(row, params);
        }

        void meta(NativeOrderData.Order current, LinearLayout body) {
            // Cost badge plus link status text, with tighter margins inside grouped orders.
            MetaRow row = new MetaRow();
            TextView cost = styledText(displayedCost(current), ".order-cost");
            cost.setPadding(dp(8), dp(4), dp(8), dp(4));
            original.surface(cost, ".order-cost");
            row.addView(cost);
            row.addView(styledText(linkStatus(current), ".order-status"));
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(grouped() ? 4 : 5);
            params.bottomMargin = dp(grouped() ? 9 : 8);
            body.addView(row, params);
        }

        void download(NativeOrderData.Line line) {
            long owner = store.owner();
            NativeOrderData.Download download = line.download;
            boolean mp4 = "mp4".equals(NativeDeliveryFormat.order(line));
            // A line whose link has ended gets no download controls. hasEndedLink adds the files
            // note to the card instead.
            if (download.ended(store.now())) return;
            boolean ready = download.state.equals("ready");
            // Only a ZIP-type link that has been fetched without a password skips the password
            // row. It gets a no-password tip in the meta row instead.
            boolean noPassword = !mp4 && !ready && download.password.isEmpty();
            if (!noPassword) {
                LinearLayout code = new LinearLayout(activity);
                code.setGravity(Gravity.CENTER_VERTICAL);
                TextView password = text(mp4 ? "MP4 视频 · 打开即可观看"
                        : ready ? "获取链接后 3 小时内可下载"
                        : "解压密码  " + download.password, 12, MUTED);
                password.setTag("order-download-password");
                password.setGravity(Gravity.CENTER_VERTICAL);
                if (!mp4 && !download.state.equals("ready") && !download.password.isEmpty()) {
                    SpannableString value = new SpannableString(password.getText());
                    // The fixed prefix before the password is 6 characters long, so only the
                    // password itself is coloured and bold.
                    value.setSpan(new ForegroundColorSpan(0xffefb2a2), 6, value.length(), 0);
                    value.setSpan(new StyleSpan(Typeface.BOLD), 6, value.length(), 0);
                    password.setText(value);
                }
                code.addView(password, new LinearLayout.LayoutParams(0, dp(34), 1));
                if (!mp4 && !download.state.equals("ready") && !download.password.isEmpty()) {
                    TextView copy = text("复制密码", 11, PINK);
                    copy.setGravity(android.view.Gravity.CENTER_VERTICAL | Gravity.END);
                    copy.setPadding(dp(12), 0, 0, 0);
                    copy.setContentDescription("复制解压密码");
                    copy.setTag(line.id);
                    copy.setOnClickListener(view -> {
                        // Copying needs no verified account, only the same signed-in owner.
                        // Without a clipboard service, the copy is skipped.
                        if (!accountAction(owner, false)) return;
                        ClipboardManager clipboard = (ClipboardManager)
                                activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard == null) return;
                        clipboard.setPrimaryClip(ClipData.newPlainText("解压密码", download.password));
                        feedback("解压密码已复制");
                    });
                    code.addView(copy, new LinearLayout.LayoutParams(dp(70), dp(34)));
                    actions.add(copy);
                }
                LinearLayout.LayoutParams codeParams =
                        new LinearLayout.LayoutParams(-1, -2);
                codeParams.topMargin = dp(8);
                itemTarget.addView(code, codeParams);
            }
            LinearLayout controls = new LinearLayout(activity);
            controls.setGravity(Gravity.CENTER_VERTICAL);
            String handoff = store.handedOff(line.id);
            // First match wins: fetch link when ready, download records once attempted, download
            // again after a handoff, else the label for the delivery format.
            TextView action = button(download.state.equals("ready") ? "获取下载链接"
                    : store.attempted(line.id) ? "下载记录"
                    : !handoff.isEmpty() ? "再次下载" : NativeDeliveryFormat.downloadLabel(line), true,
                    new NativeOrderDownloadTask(this, download, line, owner));
            action.setTextSize(13);
            action.setTag(line.id);
            actions.add(action);
            controls.addView(action, new LinearLayout.LayoutParams(0, dp(42), 1));
            // After an attempt, the main button leads to the records, and this extra button starts
            // the download again through the host.
            if (!download.state.equals("ready") && store.attempted(line.id)) {
                TextView again = button("再次下载", false, () -> {
                    if (accountAction(owner, true)) {
                        host.download(line, () -> store.downloadAccepted(line.id));
                    }
                });
                again.setTextSize(12);
                again.setTag(line.id);
                LinearLayout.LayoutParams againParams =
                        new LinearLayout.LayoutParams(dp(96), dp(42));
                againParams.leftMargin = dp(10);
                controls.addView(again, againParams);
                actions.add(again);
            }
            LinearLayout.LayoutParams controlParams =
                    new LinearLayout.LayoutParams(-1, -2);
            if (noPassword) controlParams.topMargin = dp(8);
            itemTarget.addView(controls, controlParams);
            // Fetched links show their expiry time. A link handed off to the browser or another
            // app gets a note on where to see its progress.
            if (!ready) {
                LinearLayout meta = new LinearLayout(activity);
                meta.setGravity(Gravity.CENTER_VERTICAL);
                meta.setPadding(0, dp(9), 0, 0);
                meta.addView(text("链接有效至 " + NativeRecordTime.minute(download.expires),
                        10, 0xffb79ead), new LinearLayout.LayoutParams(0, -2, 1));
                if (noPassword) {
                    TextView passwordTip = text("无需密码", 10, 0xffb79ead);
                    passwordTip.setTag("order-download-password");
                    LinearLayout.LayoutParams tipParams =
                            new LinearLayout.LayoutParams(-2, -2);
                    tipParams.setMarginStart(dp(8));
                    meta.addView(passwordTip, tipParams);
                }
                itemTarget.addView(meta, new LinearLayout.LayoutParams(-1, -2));
                if (!handoff.isEmpty()) {
                    TextView handedOff = text(handoff.equals("browser")
                            ? "已打开浏览器 · 在浏览器查看进度"
                            : "已打开其他应用选择 · 在所选应用查看进度", 11, PINK);
                    handedOff.setPadding(0, dp(5), 0, 0);
                    itemTarget.addView(handedOff);
                }
            }
        }

        void downloadAction(
                NativeOrderData.Download download, NativeOrderData.Line line, long owner) {
            // Locating an attempted download needs no verified account. Fetching a link or
            // starting a download does.
            boolean locate = !download.state.equals("ready")
                    && store.attempted(line.id);
            if (!accountAction(owner, !locate)) return;
            if (download.state.equals("ready")) {
                store.claim(line.id);
            } else if (locate) {
                host.locateDownload(line);
            } else {
                host.download(line, () -> store.downloadAccepted(line.id));
            }
        }

        void covers() {
            // Collects product ids for the host and loads any preview address it already has.
            // Empty addresses are skipped, and the ids are still requested so covers can arrive
            // later through coversChanged.
            if (coverLoadsDeferred) return;
            ArrayList<String> productIds = new ArrayList<>();
            for (int index = 0; index < photos.size(); index++) {
                String productId = photoLines.get(index).productId;
                if (!productId.isEmpty()) productIds.add(productId);
                String path = NativeFeedPolicy.previewAddress(
                        host.cover(productId));
                if (path == null || path.isEmpty()) continue;
                images.load(photos.get(index), path, dp(expired ? 36 : 46),
                        dp(expired ? 46 : 60), true, null);
            }
            if (!productIds.isEmpty()) host.requestCovers(productIds);
        }
    }

    /**
     * Diagonal gradient from top left to bottom right, with a 1dp border and corners in dp.
     */
    private GradientDrawable round(int bright, int dark, int radius) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{bright, dark});
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), 0x666f4b60);
        return drawable;
    }

    /** Badge for a link that has expired. */
    private TextView expiryBadge(String label) {
        return lineStatusBadge(label, PINK, 0xff583446, 0xff422735);
    }

    private TextView lineStatusBadge(String label, int color, int startColor, int endColor) {
        TextView badge = text(label, 10, color);
        badge.setSingleLine(true);
        badge.setPadding(dp(6), dp(3), dp(6), dp(3));
        badge.setBackground(round(startColor, endColor, 7));
        return badge;
    }

    /** True when a paid order has a line whose download link has ended. */
    private boolean hasEndedLink(NativeOrderData.Order order) {
        // Only paid orders count. One ended line is enough.
        if (!"paid".equals(order.status)) return false;
        for (NativeOrderData.Line line : order.lines) {
            if (line.download.ended(store.now())) return true;
        }
        return false;
    }

    private String linkStatus(NativeOrderData.Order order) {
        // While no link has ended, the order's own label is used. Otherwise the text names the
        // kind of success and says whether one, some or all links have ended.
        if (!hasEndedLink(order)) return order.label(store.now());
        String state = order.welfare() ? "领取成功"
                : "points".equals(order.paymentType) ? "兑换成功" : "已付款";
        return state + " · " + (order.lines.size() > 1
                ? order.allEnded(store.now()) ? "全部链接已到期" : "部分链接已到期"
                : "链接已到期");
    }

    void focusWelfareOrder(String id) {
        // The request stays valid for 8 s and only for the owner current now.
        // applyWelfareOrderFocus reruns on each store change until the order shows up.
        clearWelfareFocus();
        pendingWelfareOrder = id;
        welfareFocusOwner = store.owner();
        welfareFocusDeadline = SystemClock.uptimeMillis() + 8_000L;
        applyWelfareOrderFocus();
    }

    private void applyWelfareOrderFocus() {
        // Only a paid, not fully ended welfare order in the active list is focused. Hidden pages
        // and other orders leave the request waiting.
        if (pendingWelfareOrder.isEmpty() || !isShown()) return;
        if (welfareFocusOwner != store.owner()
                || SystemClock.uptimeMillis() > welfareFocusDeadline) {
            pendingWelfareOrder = "";
            return;
        }
        for (int index = 0; index < activeRows.values.size(); index++) {
            NativeOrderData.Order order = activeRows.values.get(index);
            if (order.id.equals(pendingWelfareOrder) && order.welfare()
                    && "paid".equals(order.status)
                    && !order.allEnded(store.now())) {
                if (archiveOpen) closeArchive(false);
                pendingWelfareOrder = "";
                // A zero scroll stops a running fling so setSelectionFromTop lands where it
                // should.
                list.smoothScrollBy(0, 0);
                list.setSelectionFromTop(list.getHeaderViewsCount() + index, 0);
                focusedWelfareOrder = order.id;
                welfareFocusAlpha = 0xff;
                paintVisibleWelfareFocus();
                // Timeline: full highlight for 1050 ms, then a 480 ms fade to 0 at about 1530 ms.
                // The cleanup at 1550 ms clears the focus even with animators off.
                if (ValueAnimator.areAnimatorsEnabled()) {
                    welfareFocusMotion = ValueAnimator.ofInt(0xff, 0);
                    welfareFocusMotion.setStartDelay(1_050L);
                    welfareFocusMotion.setDuration(480L);
                    welfareFocusMotion.addUpdateListener(value -> {
                        welfareFocusAlpha = (int) value.getAnimatedValue();
                        paintVisibleWelfareFocus();
                    });
                    welfareFocusMotion.start();
                }
                ui.postDelayed(finishWelfareFocus, 1_550L);
                return;
            }
        }
    }

    private void helpStep(
            String number, String title, String body, String actionLabel,
            Runnable action, String actionTag) {
        // A divider goes before every step after the first, since help starts empty.
        if (help.getChildCount() > 0) {
            View divider = new View(activity);
            divider.setBackgroundColor(0x287f5c70);
            help.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        }
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(10), 0, dp(10));
        TextView badge = text(number, 11, PINK);
        badge.setGravity(android.view.Gravity.CENTER);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setBackground(round(0x183f2938, 0x18312735, 7));
        row.addView(badge, new LinearLayout.LayoutParams(dp(26), dp(26)));
        LinearLayout copy = column();
        TextView heading = text(title, 13, WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        copy.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        TextView detail = text(body, 13, MUTED);
        detail.setLineSpacing(0, 1.4f);
        LinearLayout.LayoutParams detailParams =
                new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = dp(3);
        copy.addView(detail, detailParams);
        LinearLayout.LayoutParams copyParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.leftMargin = dp(10);
        copyParams.rightMargin = actionLabel == null ? 0 : dp(8);
        row.addView(copy, copyParams);
        if (actionLabel != null) {
            TextView sideAction = button(actionLabel, false, () -> {
                if (!closed && isShown() && helpOpen) action.run();
            });
            sideAction.setTag(actionTag);
            sideAction.setTextSize(13);
            sideAction.setBackground(round(0x223f2837, 0x222e2330, 10));
            NativePressFeedback.install(sideAction, 10);
            // The side button is at least 76dp wide, or the text width plus 20dp when the label is
            // longer.
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    Math.max(dp(76), (int) Math.ceil(sideAction.getPaint()
                            .measureText(actionLabel)) + dp(20)), dp(44));
            actionParams.gravity = Gravity.CENTER_VERTICAL;
            row.addView(sideAction, actionParams);
        }
        help.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * One line of text, shrinking from 14sp down to 10sp in 1sp steps, so long labels fit the
     * fixed archive buttons.
     */
    private void fitArchiveAction(TextView action) {
        action.setMaxLines(1);
        action.setHorizontallyScrolling(false);
        action.setPadding(dp(6), 0, dp(6), 0);
        action.setAutoSizeTextTypeUniformWithConfiguration(
                10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    private TextView button(String label, boolean primary, Runnable action) {
        TextView view = text(label, 15, primary ? WHITE : PINK);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setBackground(round(primary ? 0xffb85373 : 0x224f3044,
                primary ? 0xff813652 : 0x222b2130, 14));
        view.setFocusable(true);
        view.setOnClickListener(b -> action.run());
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView styledText(String value, String selector) {
        TextView view = text(value, 14, WHITE);
        original.text(view, selector);
        return view;
    }

    private int dp(int value) {
        // Rounds to whole pixels. At density 2.75, 15dp is 41.25, which rounds to 41px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Mixes each character into a 64-bit value with xor then multiply. Equal ids give equal row
     * ids, which hasStableIds relies on.
     */
    private static long stable(String value) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++) hash = (hash ^ value.charAt(i)) * 0x100000001b3L;
        return hash;
    }
}
