/*
 * Runs a downloads page shown in a dialog, plus the download badge and preview that belong to it.
 * Saved download records are read on a single background worker, sorted, and posted back through a
 * main-looper handler, where they become the page's rows. A generation counter, an open token and
 * an order-lookup epoch are each bumped when state is reset, so a posted result that was started
 * earlier is dropped. Account signals, queued downloads and badge reads all feed the same shared
 * fields. A page opens in this order: read the records, install them as rows, then display the
 * dialog.
 */
package cn.midelia.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;

final class NativeDownloads {

    /**
     * The rows read for one owner, plus a flag set when the read threw. Rows added before the
     * exception are kept, so an error result can still hold a partial, sorted list.
     */
    private static final class SavedRows {
        final List<Row> rows;
        final boolean error;
        SavedRows(List<Row> rows, boolean error) { this.rows = rows; this.error = error; }
    }

    /**
     * Callbacks supplied by the order side. The default orderLineId of "" means no line, and
     * retryLine only uses the recovery's line for the observed focus row or when there is no row.
     */
    interface Recovery {
        boolean retry();
        default String orderLineId() { return ""; }
        void returning();
        default boolean canRetry() { return true; }
    }

    /**
     * Taken before rows are updated in place and handed to restoreViewportBeforeDraw, so the
     * visible position can be put back after the list changes.
     */
    private static final class ViewportAnchor {
        String key;
        int top;
        int scroll;
        boolean followFocus;
    }

    private final Activity activity;
    private final SharedPreferences preferences;
    private final DownloadArtwork artwork;
    /**
     * Values are retry tokens. A token starting with "source:" is cancelled by source key and any
     * other token by its own value; see cancelRecordRetries.
     */
    private final Map<String, String> retryLines = new HashMap<>();
    private final Set<String> retrying = new HashSet<>();
    /**
     * Kept as one instance so that ui.removeCallbacks(poll) matches the refresh that was posted
     * earlier.
     */
    private final Runnable poll = this::refresh;
    /**
     * The owner most recently reported by accountState. displayedOwner is instead the owner whose
     * rows are currently installed, and the two can differ while the page is hidden.
     */
    private String signalOwner = "guest";
    private String viewerOwner = "";
    /**
     * Zero means no history viewer is registered with the service.
     */
    private long viewerToken;
    private boolean historyForeground = true;
    private final Set<String> opening = new HashSet<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private final Map<String, RowView> rowViews = new LinkedHashMap<>();
    private String searchQuery = "";
    private int unfilteredScroll;
    private String focusSource = "";
    private String focusName = "";
    private boolean focusPending;
    private String focusedKey = "";
    private String observedFocusKey = "";
    private int observedFocusStatus;
    private String checkedFocusKey = "";
    private boolean checkingFocus;
    private int focusCheckEpoch;
    private boolean queuedSnapshotRequired;
    private int previewRevision;
    private Recovery orderRecovery;
    private RecordRetry recordRetry;
    private String requestedOrderLine = "";
    private String displayedOwner = "guest";
    private String sessionState = "checking";
    /**
     * The full sorted list set by installSavedRows. accountState checks whether lastRows is empty
     * to decide whether a session-state change needs a fresh render.
     */
    private List<Row> allRows = Collections.emptyList();
    private List<Row> lastRows = Collections.emptyList();
    /**
     * Bumped on an owner switch and on each queued download. current(token) compares against it,
     * so work begun under an older value is ignored.
     */
    private int generation;
    private boolean lastError;
    private boolean listCapped;
    private boolean querying;
    private boolean refreshAgain;
    private boolean rendered;
    private boolean confirming;
    private boolean focusAbortedByUser;
    private ScrollView scroll;
    private LinearLayout rows;
    private Dialog dialog;
    /**
     * volatile so a read on any thread sees the latest value.
     */
    private volatile boolean destroyed;
    private boolean selectionMode;
    private EditText searchInput;
    /**
     * True only while the search field is being cleared by code; every setText("") on searchInput
     * is wrapped by it.
     */
    private boolean resettingSearch;
    private View pagePanel;
    private View entrySurface;
    /**
     * A non-zero value means an entry transition is pending. show then attaches the page at once
     * instead of waiting for cover preloading. cancelPendingOpen resets it to 0.
     */
    private int entryDirection;
    private boolean entryTap;

    /** 页面打开前的记录读取是否进行中。 */
    private boolean openingPage;
    /**
     * Incremented on each background open and by cancelPendingOpen. The posted open checks it
     * through pendingOpen together with the owner.
     */
    private int openingPageToken;
    private String pendingPageOwner = "";

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so record reads, badge reads and acknowledgements run one at a time in
     * submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * One download record flattened for display; direct() is true whenever directId is set.
     */
    private static final class Row {
        String key;
        String name;
        String mime;
        long id;
        int status;
        int reason;
        long done;
        long total;
        String localUri;
        String sourceKey;
        String orderLineId;
        String error;
        long createdAt;
        String directId;
        boolean savedFile;
        boolean publicationKnown;
        boolean unopened;

        String albumName;

        boolean direct() { return directId != null; }
    }

    /**
     * The views of one list card, stored in rowViews under the row's key.
     */
    private static final class RowView {
        Row row;
        LinearLayout card;
        TextView state;
        TextView percentage;
        LinearLayout progressPanel;
        ProgressBar progress;
        TextView action;
        boolean hasAction;
        boolean hasReportedProgress;
        boolean hidingNewFile;
        CheckBox choice;
        View newFileDot;
        ImageView cover;
        ValueAnimator tintMotion;
        GradientDrawable background;
        GradientDrawable selectionTint;
    }


    /**
     * Takes an owner and session state. An owner change clears the tab badge, re-registers the
     * history viewer and re-reads the badge. A pending open for a different owner is cancelled so
     * it cannot install that owner's rows. While hidden, only the tab preview may be laid out
     * again. While shown, a switch to a new displayed owner wipes rows, selection, search, focus,
     * retries and prompts, then renders and refreshes. A state change with no rows only
     * re-renders.
     */
    void accountState(String owner, String state) {
        if (!Objects.equals(signalOwner, owner)) {
            signalOwner = owner;
            badgeHadActive = false;
            badgeHadCompletion = false;
            // Clears the badge at once with a progress of -1, before the new owner's indicators
            // arrive from readDownloadBadge.
            NativeTabBar.updateDownloadBadge(activity, false, -1, false);
            updateHistoryViewer();
            readDownloadBadge();
        }
        if (openingPage && !Objects.equals(pendingPageOwner, owner)) cancelPendingOpen();
        artwork.account(owner);
        String normalized = DownloadAccountState.normalize(state);
        boolean stateChanged = !normalized.equals(sessionState);
        sessionState = normalized;
        // With no rows, a changed state marks the page unrendered so the next render draws it
        // again.
        if (stateChanged && lastRows.isEmpty()) rendered = false;
        if (!isShowing()) {
            if (stateChanged && pagePanel != null && displayedOwner.equals(owner) && !rendered) {
                layoutTabPreview();
            }
            return;
        }
        // generation is bumped before anything else, so queries still in flight for the old owner
        // fail current() and are discarded.
        if (!Objects.equals(displayedOwner, owner)) {
            cancelDeparture();
            clearRetryHint();
            clearViewportRestore();
            generation++;
            querying = false;
            refreshAgain = false;
            ui.removeCallbacks(poll);
            displayedOwner = owner;
            allRows = Collections.emptyList();
            lastRows = Collections.emptyList();
            selected.clear();
            selectionMode = false;
            searchQuery = "";
            unfilteredScroll = 0;
            opening.clear();
            cancelRecordRetries();
            stopFocusAnimation();
            orderRecovery = null;
            focusPending = false;
            focusedKey = "";
            observedFocusKey = "";
            requestedOrderLine = "";
            dismissMissingPrompt();
            dismissConfirmation();
            confirming = false;
            resettingSearch = true;
            if (searchInput != null) searchInput.setText("");
            resettingSearch = false;
            rowViews.clear();
            rendered = false;
            lastError = false;
            listCapped = false;
            // Draws the empty page under the new generation, then refresh reads the new owner's
            // records.
            renderKeepingPosition(generation);
            refresh();
        } else if (stateChanged && lastRows.isEmpty()) {
            rendered = false;
            renderKeepingPosition(generation);
        }
    }

    boolean isShowing() { return !destroyed && dialog != null && dialog.isShowing(); }

    private NativeTabBar navigationBar;
    private String badgeOwner = "guest";
    /** 最近一次收到的购物车份数；-1 表示尚未收到。 */
    private int cartCount = -1;
    private boolean orderReminder;
    private boolean mineReminder;
    private boolean updateReminder;
    private boolean badgeReading;
    private boolean badgeQueued;
    private boolean badgeHadActive;
    private boolean badgeHadCompletion;

    /**
     * A negative cartCount keeps the previous count, unless the owner changed, which resets it to
     * -1. Example: owner A with 3, then a call for owner B with -1, leaves -1.
     */
    void navigationBadges(String owner, int cartCount,
                                 boolean orderReminder, boolean mineReminder, boolean updateReminder) {
        this.updateReminder = updateReminder;
        if (!Objects.equals(badgeOwner, owner)) this.cartCount = -1;
        if (cartCount >= 0) this.cartCount = cartCount;
        badgeOwner = owner; this.orderReminder = orderReminder; this.mineReminder = mineReminder;
        paintNavigationBadges();
    }

    /**
     * The cart count is shown only when the badge owner is the service's current owner, guest
     * included, and 0 otherwise. The order and mine reminders also require that owner to be a
     * non-guest account. The update reminder is always passed through.
     */
    private void paintNavigationBadges() {
        boolean accountOwner = badgeOwner != null && !badgeOwner.equals("guest")
                && badgeOwner.equals(DirectDownloadService.owner());
        boolean currentDevice = Objects.equals(badgeOwner, DirectDownloadService.owner());
        if (navigationBar != null) navigationBar.snapshot(
                currentDevice ? cartCount : 0,
                accountOwner && orderReminder, accountOwner && mineReminder, updateReminder);
    }

    NativeDownloads(Activity activity) {
        // Delegates with a shelf opener that ignores its path and a no-op second callback.
        this(activity, path -> { }, () -> { });
    }

    NativeDownloads(Activity activity, Consumer<String> openOfflineShelf) {
        this(activity, openOfflineShelf, () -> { });
    }

    /**
     * Returning to the foreground also re-reads the badge and repaints each row's new-file dot.
     */
    void hostForeground(boolean foreground) {
        historyForeground = foreground;
        updateHistoryViewer();
        if (foreground) {
            readDownloadBadge();
            for (RowView view : rowViews.values()) paintNewFile(view);
        }
    }

    /**
     * The desired viewer is signalOwner only while in the foreground, the page is showing and the
     * owner policy accepts the account; otherwise it is "". If nothing changes, it returns early.
     * Otherwise the old token is cleared and a new one registered. For a non-zero token,
     * completions are acknowledged on the worker, and IO failures there are ignored.
     */
    private void updateHistoryViewer() {
        String owner = historyForeground && isShowing() && DownloadOwnerPolicy.account(signalOwner)
                ? signalOwner : "";
        if (owner.equals(viewerOwner)) return;
        if (viewerToken != 0L) DirectDownloadService.clearHistoryViewer(viewerToken);
        viewerOwner = owner;
        viewerToken = owner.isEmpty() ? 0L : DirectDownloadService.setHistoryViewer(owner);
        if (viewerToken != 0L) {
            long token = viewerToken;
            worker.execute(() -> {
                try { DirectDownloadService.acknowledgeCompletions(activity, owner, token); }
                catch (IOException ignored) { }
            });
        }
    }

    /**
     * Only one read runs at a time. A call made during a read sets badgeQueued, and exactly one
     * more read starts after the result is applied.
     */
    private void readDownloadBadge() {
        if (destroyed || !DownloadOwnerPolicy.account(signalOwner)) return;
        if (badgeReading) { badgeQueued = true; return; }
        badgeReading = true;
        String owner = signalOwner;
        worker.execute(() -> {
            DirectDownloadService.Indicators indicators = null;
            try {
                indicators = DirectDownloadService.indicators(activity, owner);
            } catch (IOException ignored) {
            }
            DirectDownloadService.Indicators result = indicators;
            ui.post(() -> {
                if (destroyed) return;
                badgeReading = false;
                // Indicators are applied only if the owner is still both the signalled owner and
                // the service owner; otherwise the result is dropped.
                if (result != null && owner.equals(signalOwner)
                        && owner.equals(DirectDownloadService.owner())) {
                // Example: before, active was true and complete false; now active is false and
                // complete true. Both flags are then true, so a hidden page marks its snapshot
                // stale and preloads the preview.
                boolean newCompletion = result.complete && !badgeHadCompletion;
                boolean dismissedWork = badgeHadActive && !result.active;
                if (!isShowing() && (newCompletion || dismissedWork)) {
                    queuedSnapshotRequired = true;
                    previewRevision++;
                    preloadTabPreview();
                }
                badgeHadActive = result.active;
                badgeHadCompletion = result.complete;
                NativeTabBar.updateDownloadBadge(activity,
                        result.active, result.progress, result.complete);
                }
                if (badgeQueued) {
                    badgeQueued = false;
                    readDownloadBadge();
                }
            });
        });
    }

    void artworkSnapshot(String owner, JSONArray snapshot) {
        // Once the artwork store calls back, every visible row's cover is bound again, but only
        // while the dialog is showing.
        artwork.update(owner, snapshot, () -> {
            if (destroyed || !isShowing()) return;
            for (RowView view : rowViews.values()) bindArtwork(view);
        });
    }

    private void bindArtwork(RowView view) {
        if (view.cover == null || !isShowing()) return;
        artwork.bind(view.row.key, view.row.sourceKey, filename(view.row), view.cover);
    }

    // ───── 历史记录与选择 ─────
    private Set<Long> readHidden() {
        // The stored set is copied before decoding because SharedPreferences does not allow
        // changes to the set it returns.
        return DownloadRecordPolicy.decode(new HashSet<>(preferences.getStringSet(
                "hidden_record_ids", Collections.emptySet())));
    }

    /**
     * Scales by display density and rounds. Example: 7 at density 2.75 gives 19.25, which becomes
     * 19 pixels.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * A filled rounded rectangle with a 1dp border in a fixed colour; radius is in dp.
     */
    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), 0xFF644452);
        return drawable;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        DownloadUiStyle.nonSelectable(view);
        return view;
    }

    /** 仅在文字变化时赋值。 */
    private static void changedText(TextView view, String value) {
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    /**
     * Primary and secondary buttons differ only in text colour and background style.
     */
    private TextView button(String value, boolean primary) {
        TextView view = text(value, 12, primary ? 0xFFFFF0EB : 0xFFEFADC0);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(7), 0, dp(7), 0);
        view.setBackground(DownloadUiStyle.button(activity, primary));
        view.setFocusable(true);
        view.setDefaultFocusHighlightEnabled(false);
        view.setClickable(true);
        return view;
    }

    /**
     * A token is current only for the latest generation, while the dialog shows and the activity
     * is not finishing.
     */
    private boolean current(int token) {
        return !destroyed && token == generation && dialog != null && dialog.isShowing()
                && !activity.isFinishing();
    }

    void onEnqueued(long id) {
        // Ids of zero or below are ignored.
        if (id > 0) onRecordChanged();
    }

    void onEnqueued(String id) {
        acceptQueued(id, null);
    }

    /** 传入完整记录时，同时就地更新列表中对应的行。 */
    void onEnqueued(DirectDownloadService.Record record) {
        if (record != null) acceptQueued(record.id, record);
    }

    /**
     * Ignores an empty id, a destroyed page, or a record belonging to another owner. It captures
     * the viewport first, then bumps generation and cancels the poll, so a refresh already running
     * cannot overwrite the in-place edits. It also cancels any pending open, because that open
     * read its rows before this change.
     */
    private void acceptQueued(String id, DirectDownloadService.Record record) {
        if (id == null || id.isEmpty() || destroyed
                || (record != null && !Objects.equals(record.owner, DirectDownloadService.owner()))) {
            return;
        }
        ViewportAnchor anchor = captureViewportAnchor();
        generation++;
        querying = false;
        refreshAgain = false;
        ui.removeCallbacks(poll);
        clearViewportRestore();
        // 下次打开页面时须重新读取记录。
        cancelPendingOpen();
        queuedSnapshotRequired = true;
        previewRevision++;
        // Each row whose directId matches is updated. With a record, its fields are copied.
        // Without one, a row that is neither active nor status 8 is set to status 1 with done 0
        // and no error.
        for (Row row : allRows) {
            if (!id.equals(row.directId) || (record != null
                    && !Objects.equals(record.owner, displayedOwner))) continue;
            if (record != null) {
                row.status = record.status;
                row.done = record.done;
                row.total = record.total;
                row.error = record.error;
                row.localUri = record.contentUri;
                row.sourceKey = record.sourceKey;
                row.orderLineId = record.orderLineId;
                row.savedFile = record.savedFile;
                row.publicationKnown = record.publicationKnown;
                row.unopened = record.unopened;
            } else if (!DownloadRecordPolicy.active(row.status) && row.status != 8) {
                row.status = 1;
                row.done = 0;
                row.error = "";
            }
            forgetMissing(row);
            RowView view = rowViews.get(row.key);
            if (view != null) updateRow(view, row);
        }
        restoreViewportBeforeDraw(generation, anchor);
        onRecordChanged();
    }

    /** 列表可见时刷新（查询中则排到下一轮）；否则只更新离屏预览。 */
    private void onRecordChanged() {
        // The work is posted so it runs after the current call returns. A hidden page only
        // preloads its preview; during a query, one more refresh is flagged; otherwise refresh
        // starts now.
        if (destroyed) return;
        ui.post(() -> {
            if (destroyed) return;
            if (!isShowing()) preloadTabPreview();
            else if (querying) refreshAgain = true;
            else refresh();
        });
    }

    /**
     * Called on the worker. Active rows sort first, then newer createdAt first, then key
     * ascending. Example: inactive rows created at 200 and 100 give the 200 row first; two rows at
     * 100 with keys b and a give a first.
     */
    private SavedRows readSavedRows(String owner) {
        List<Row> rows = new ArrayList<>();
        boolean error = false;
        try {
            for (DirectDownloadService.Record record
                    : DirectDownloadService.records(activity, owner)) {
                rows.add(directRow(record));
            }
        } catch (Exception ignored) {
            // 读取异常时标注错误。
            error = true;
        }
        // 进行中任务置顶；时间从新到旧；同一时间按 key 排序。
        rows.sort((a, b) -> {
            int active = Boolean.compare(DownloadRecordPolicy.active(b.status),
                    DownloadRecordPolicy.active(a.status));
            if (active != 0) return active;
            int current = Long.compare(b.createdAt, a.createdAt);
            return current == 0 ? a.key.compareTo(b.key) : current;
        });
        return new SavedRows(rows, error);
    }

    /**
     * Switching to another owner also clears the search, selection and scroll position. The
     * snapshot flag is cleared because these rows are fresh, and rendered is reset so the next
     * render rebuilds the list.
     */
    private void installSavedRows(String owner, SavedRows saved) {
        if (!owner.equals(displayedOwner)) {
            searchQuery = "";
            unfilteredScroll = 0;
            selected.clear();
            selectionMode = false;
            resettingSearch = true;
            if (searchInput != null) searchInput.setText("");
            resettingSearch = false;
            if (scroll != null) scroll.scrollTo(0, 0);
        }
        displayedOwner = owner;
        allRows = saved.rows;
        lastError = saved.error;
        queuedSnapshotRequired = false;
        applyFilter();
        rendered = false;
    }

    void show() {
        show(null, null);
    }

    /**
     * The key has the form "owner:lineId", so a repeated request for the same line is ignored
     * while its lookup runs. Bumping the epoch makes a posted lookup result return without effect.
     */
    private String pendingOrderLookup = "";
    private int orderLookupEpoch;

    private void cancelOrderLookup() {
        orderLookupEpoch++;
        pendingOrderLookup = "";
    }

    /** 撤销尚未完成的订单查询与页面打开。 */
    void cancelPendingOpen() {
        cancelOrderLookup();
        // Bumping the token makes pendingOpen reject any open callback already posted or waiting
        // on cover preloading.
        openingPageToken++;
        openingPage = false;
        entrySurface = null;
        entryDirection = 0;
        entryTap = false;
    }

    /**
     * Opens the page focused on an order line's record. The preconditions are checked before the
     * read and again after it, because the page, owner or availability may change meanwhile. With
     * no matching row, reportFailure gets one of two messages depending on whether the read
     * failed. Otherwise the rows are installed, the recovery is stored, prepareAbove runs, and the
     * page is displayed with the line id.
     */
    void showOrderRecord(String owner, NativeOrderData.Line line, Recovery recovery,
            BooleanSupplier stillAvailable, Runnable prepareAbove,
            Consumer<String> reportFailure) {
        if (destroyed || activity.isFinishing() || isShowing() || openingPage
                || !owner.equals(DirectDownloadService.owner()) || !stillAvailable.getAsBoolean()) return;
        String key = owner + ":" + line.id;
        if (key.equals(pendingOrderLookup)) return;
        pendingOrderLookup = key;
        int epoch = ++orderLookupEpoch;
        String source = downloadSourceKey(line.download.url);
        try {
            worker.execute(() -> {
                SavedRows saved = readSavedRows(owner);
                Row row = saved.error ? null : findOrderRecord(saved.rows, line.id, source);
                ui.post(() -> {
                    if (epoch != orderLookupEpoch) return;
                    pendingOrderLookup = "";
                    if (destroyed || activity.isFinishing() || isShowing() || openingPage
                            || !owner.equals(DirectDownloadService.owner())
                            || !stillAvailable.getAsBoolean()) return;
                    if (row == null) {
                        reportFailure.accept(saved.error
                                ? "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u4e0b\u8f7d\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                : "\u672c\u673a\u6682\u65e0\u6b64\u4f5c\u54c1\u7684\u4e0b\u8f7d\u8bb0\u5f55");
                        return;
                    }
                    installSavedRows(owner, saved);
                    orderRecovery = recovery;
                    prepareAbove.run();
                    display(line.download.url, line.name, line.id);
                });
            });
        } catch (RejectedExecutionException rejected) {
            // A rejected task would leave pendingOrderLookup set and block the same line, so the
            // lookup is cancelled before reporting.
            cancelOrderLookup();
            if (!destroyed && stillAvailable.getAsBoolean()) {
                reportFailure.accept("\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u4e0b\u8f7d\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
        }
    }

    void show(String focusSource, String focusName) {
        show(focusSource, focusName, null);
    }

    /**
     * While the page is already showing, it only re-focuses and refreshes when a focus is given.
     * Records are read afresh when there is no dialog yet, the owner differs from the displayed
     * one, or a queued download has made the snapshot stale. Otherwise the cached rows are
     * displayed directly.
     */
    void show(String focusSource, String focusName, Recovery recovery) {
        if (destroyed || activity.isFinishing() || openingPage) return;
        cancelOrderLookup();
        orderRecovery = recovery;
        if (isShowing()) {
            if (focusSource != null || focusName != null) {
                prepareFocus(focusSource, focusName, "");
                refresh();
            }
            return;
        }
        String owner = DirectDownloadService.owner();
        if (dialog == null || !owner.equals(displayedOwner) || queuedSnapshotRequired) {
            openingPage = true;
            pendingPageOwner = owner;
            int token = ++openingPageToken;
            worker.execute(() -> {
                SavedRows saved = readSavedRows(owner);
                List<String[]> covers = new ArrayList<>();
                for (Row row : saved.rows) {
                    // Only the first 6 sorted rows have their covers preloaded.
                    if (covers.size() >= 6) break;
                    covers.add(new String[]{row.key, row.sourceKey, filename(row)});
                }
                ui.post(() -> {
                    if (!pendingOpen(token, owner)) return;
                    Runnable attach = () -> {
                        // Checked again because cover preloading finishes later, and the open may
                        // have been cancelled in the meantime.
                        if (!pendingOpen(token, owner)) return;
                        openingPage = false;
                        installSavedRows(owner, saved);
                        display(focusSource, focusName);
                    };
                    // 有入口转场时不等待封面预加载。
                    if (entryDirection != 0) attach.run(); else artwork.prepareCached(covers, attach);
                });
            });
        } else {
            display(focusSource, focusName);
        }
    }

    /** 取下载链接的来源键；链接过长、不被允许或解析失败时返回空串。 */
    private static String downloadSourceKey(String url) {
        // Example: a 3072-character URL is rejected here, while one of 3071 characters goes on to
        // the policy check.
        if (url == null || url.length() >= 3072
                || !DirectDownloadPolicy.allowed(url)) return "";
        try {
            return DirectDownloadPolicy.sourceKey(url);
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Resets all focus tracking for a new target. A focus is pending if any of the line id, source
     * key or normalised name is non-empty. The observed focus is kept only while a new focus is
     * pending.
     */
    private void prepareFocus(String url, String name, String lineId) {
        stopFocusAnimation();
        focusAbortedByUser = false;
        focusSource = downloadSourceKey(url);
        requestedOrderLine = lineId;
        focusName = DownloadFocusPolicy.name(name);
        focusPending = !lineId.isEmpty() || !focusSource.isEmpty() || !focusName.isEmpty();
        focusedKey = "";
        checkedFocusKey = "";
        checkingFocus = false;
        focusCheckEpoch++;
        if (!focusPending) {
            observedFocusKey = "";
            observedFocusStatus = 0;
        }
        // 带焦点打开时清空搜索词，避免焦点项被过滤掉。
        if (focusPending) {
            resettingSearch = true;
            searchQuery = "";
            if (searchInput != null) searchInput.setText("");
            resettingSearch = false;
            applyFilter();
        }
    }

    private String retryLine(Row row) {
        // The row's own order line is used only when it is 32 lowercase hex characters. Otherwise
        // the recovery's line is used, but only for the observed focus row or when there is no
        // row. Example: "ABC" on the focused row with a recovery yields recovery.orderLineId().
        if (row != null && row.orderLineId != null && row.orderLineId.matches("[a-f0-9]{32}")) {
            return row.orderLineId;
        }
        return orderRecovery == null || (row != null && !row.key.equals(observedFocusKey))
                ? "" : orderRecovery.orderLineId();
    }

    /** 返回可用于按来源重试的 sourceKey；创建时间早于 2000 年或格式不符时返回空串。 */
    private String retrySource(Row row) {
        // The source key must be exactly 64 lowercase hex characters.
        if (row == null || row.createdAt < 946_684_800_000L || row.sourceKey == null
                || !row.sourceKey.matches("[a-f0-9]{64}")) return "";
        return row.sourceKey;
    }

    private void cancelRecordRetries() {
        clearRetryHint();
        // Copying the values into a set cancels each distinct token once even when several lines
        // share it. substring(7) strips "source:" from a token such as "source:ab…" before
        // cancelling by source. With no recordRetry, nothing is cancelled, but both maps are still
        // cleared.
        Set<String> tokens = new HashSet<>(retryLines.values());
        for (String token : tokens) {
            if (recordRetry != null) {
                if (token.startsWith("source:")) {
                    recordRetry.cancelSource(token.substring(7));
                } else {
                    recordRetry.cancel(token);
                }
            }
        }
        retryLines.clear();
        retrying.clear();
    }
}
