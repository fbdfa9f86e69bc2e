/*
 * Shows invite records in a panel: two summary metrics, a refresh control with a status line, and
 * a paged list of reward rows. Summary figures come from `NativeInviteFlow.Snapshot`, and the rows
 * come from a `NativeInviteRecords` model. `paint` merges the two, adopting a snapshot only after
 * the model confirms it matches. The model and the refresh feedback both call `paint` on every
 * change. The panel is built once and reused, so repeated `show` calls keep its views and the last
 * verified summary. `dismiss` hides the panel but allows it to be shown again, while `close` makes
 * every later `show` return null.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

final class NativeInviteRecordsSheet {
    private final Activity activity;
    private final NativeInviteFlow flow;
    /**
     * Built with the flow's session, the elapsed-realtime clock and `paint` as its change
     * callback, so each model change repaints the sheet.
     */
    final NativeInviteRecords model;
    private final BooleanSupplier valid;
    private final Runnable dismissed;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final NativeRecordRefreshPresentation feedback =
        new NativeRecordRefreshPresentation(
            this::paint);
    /**
     * `panel` is set only while this sheet is on screen and cleared on dismissal; `retainedPanel`
     * keeps the same built views across shows.
     */
    NativeGrowthPanel panel;
    private NativeGrowthPanel retainedPanel;
    private LinearLayout rowsContainer;
    private LinearLayout pager;
    private TextView qualified;
    private TextView earned;
    private TextView status;
    private TextView previous;
    private TextView next;
    private TextView pageLabel;
    private TextView refresh;
    private Runnable enableRefresh;
    /**
     * The last rendered row state; `paint` rebuilds the row views only when the list reference,
     * the loaded flag or the placeholder count differs from these.
     */
    private List<NativeInviteRecords.Row> paintedRows;
    private boolean paintedLoaded;
    private int paintedPlaceholders;
    private String refreshResult = "";
    /**
     * Signature of the last summary for which a reconcile was attempted, so each distinct summary
     * triggers at most one attempt.
     */
    private String reconciledSummary = "";
    private boolean closed;
    private boolean closing;
    private boolean startingRefresh;
    /**
     * True while a manual refresh also waits on the flow's own summary check; cleared when the
     * feedback finishes or the sheet is dismissed.
     */
    private boolean manualSummary;
    /**
     * Snapshot taken when a refresh starts, compared afterwards to tell an unchanged result from
     * an updated one.
     */
    private NativeInviteFlow.Snapshot summaryBeforeRefresh;
    /**
     * Last snapshot confirmed by the model, or the first snapshot seen on first show; the metrics
     * and placeholder count read from this.
     */
    private NativeInviteFlow.Snapshot displayedSummary;
    private NativeOrderRefreshControl refreshControl;

    NativeInviteRecordsSheet(Activity activity, NativeInviteFlow flow, BooleanSupplier valid, Runnable dismissed) {
        this.activity = activity;
        this.flow = flow;
        this.valid = valid;
        this.dismissed = dismissed;
        model = new NativeInviteRecords(flow.session(), SystemClock::elapsedRealtime, this::paint);
    }

    private boolean awaitingManualSummary() { return manualSummary && flow.snapshot().checking; }

    /**
     * Every entry point checks this, so an invalid host or a closed sheet never repaints or
     * reopens.
     */
    private boolean current() { return !closed && valid.getAsBoolean(); }

    NativeGrowthPanel show() { return show(null); }

    NativeGrowthPanel show(NativeGrowthPanel sourcePanel) {
        if (!current()) return null;
        if (panel != null && panel.showing()) return panel;
        // A retained panel still running its closing animation cannot be reused yet, so the call
        // returns null instead of interrupting it.
        if (retainedPanel != null && retainedPanel.closing()) return null;
        if (retainedPanel == null) retainedPanel = createPanel();
        panel = retainedPanel;
        if (sourcePanel != null) panel.over(sourcePanel);
        manualSummary = false;
        startingRefresh = false;
        closing = false;
        refreshResult = "";
        // Only the first show seeds this from the live snapshot; later shows keep the last
        // verified summary and avoid showing unconfirmed numbers.
        if (displayedSummary == null) displayedSummary = flow.snapshot();
        paint();
        // `ensureLoaded` can call `paint` synchronously, and `paint` can dismiss when the host is
        // no longer valid, which sets `closing` or clears `panel`. The next check aborts the show
        // in that case.
        model.ensureLoaded();
        if (panel != retainedPanel || !current() || closing) {
            panel = null;
            return null;
        }
        // The body height is fitted before the panel is displayed so it opens at its final size.
        fitRecordBody();
        retainedPanel.show();
        paint();
        return retainedPanel;
    }

    private NativeGrowthPanel createPanel() {
        NativeGrowthPanel created = new NativeGrowthPanel(activity, "邀请记录", () -> {
        });
        created.fadePrompt(0);
        created.backAction = this::dismiss;
        created.closeButton.setOnClickListener(v -> dismiss());
        created.root.setOnClickListener(v -> dismiss());
        // Cleanup runs only if `created` is still the active panel, which keeps a late dismissal
        // callback from clearing state belonging to a newer show.
        created.onDismiss(() -> {
            if (panel == created) {
                cancelEnable();
                manualSummary = false;
                startingRefresh = false;
                feedback.cancel();
                model.cancelManualRead();
                if (dismissed != null) dismissed.run();
                panel = null;
            }
        });
        LinearLayout stats = new LinearLayout(activity);
        stats.setPadding(0, created.dp(10), 0, created.dp(12));
        qualified = metric(created, stats, "有效邀请", "invite-records-qualified");
        earned = metric(created, stats, "累计奖励", "invite-records-earned");
        created.add(created.body, stats, 0);
        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = created.text("奖励明细", 14, 0xFFF6E8E2);
        title.setTypeface(null, Typeface.BOLD);
        headerRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // The control reads its wait, enabled state, busy state and result label from this sheet
        // through these callbacks and calls `refresh` when pressed.
        refreshControl = new NativeOrderRefreshControl(activity, this::refreshWait, this::canRefresh,
            feedback::active, this::refreshControlResult, "刷新记录", this::refresh);
        refreshControl.setTag("invite-records-refresh-control");
        refreshControl.configureRecordLabel("invite-records-refresh");
        refreshControl.icon.setTag("invite-records-refresh-icon");
        refresh = refreshControl.label;
        NativePressFeedback.install(refreshControl, 13);
        headerRow.addView(refreshControl, new LinearLayout.LayoutParams(created.dp(116), created.dp(36)));
        created.add(created.body, headerRow, 0);
        status = created.text("", 12, 0xFFCEB1C2);
        status.setTag("invite-records-refresh-status");
        status.setLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setGravity(Gravity.TOP);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        created.add(created.body, status, 0);
        rowsContainer = created.column();
        rowsContainer.setTag("invite-records-rows");
        created.add(created.body, rowsContainer, 0);
        pager = new LinearLayout(activity);
        pager.setGravity(Gravity.CENTER_VERTICAL);
        previous = created.button("上一页", () -> page(model.page - 1), false);
        next = created.button("下一页", () -> page(model.page + 1), false);
        pageLabel = created.text("", 12, 0xFFD8BCCB);
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setTag("invite-records-page");
        pager.addView(previous, new LinearLayout.LayoutParams(0, created.dp(44), 1));
        pager.addView(pageLabel, new LinearLayout.LayoutParams(0, created.dp(44), 1));
        pager.addView(next, new LinearLayout.LayoutParams(0, created.dp(44), 1));
        created.add(created.footer, pager, 12);
        // The pager stays hidden until `paint` sees more than one page.
        pager.setVisibility(View.GONE);
        return created;
    }

    private void fitRecordBody() {
        float fontScale = Math.max(1f, activity.getResources().getConfiguration().fontScale);
        // A font scale below 1 counts as 1, and scales above 1.40 are capped. At scale 1 the limit
        // is dp(160) + dp(304); at scale 1.5 it is dp(160) + 1.4 × dp(304).
        int desiredMax = Math.round(panel.dp(160) + panel.dp(304) * Math.min(1.40f, fontScale));
        panel.fitRecordBody(desiredMax);
    }

    private TextView metric(NativeGrowthPanel created, LinearLayout row, String label, String tag) {
        LinearLayout cell = created.column();
        TextView name = created.text(label, 12, 0xFFCEB1C2);
        name.setGravity(Gravity.CENTER);
        cell.addView(name, new LinearLayout.LayoutParams(-1, -2));
        TextView value = created.text("—", 22, 0xFFFFC5DC);
        value.setTag(tag);
        value.setTypeface(null, Typeface.BOLD);
        value.setGravity(Gravity.CENTER);
        value.setSingleLine(true);
        // Long values shrink from 22 to 13 in 1-step increments; unit 2 is
        // `TypedValue.COMPLEX_UNIT_SP`.
        value.setAutoSizeTextTypeUniformWithConfiguration(13, 22, 1, 2);
        cell.addView(value, new LinearLayout.LayoutParams(-1, created.dp(38)));
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        return value;
    }

    /**
     * External change hook that repaints only while the panel is visible.
     */
    void changed() { if (panel != null && panel.showing()) paint(); }

    private static void set(TextView v, String text) {
        // Skips `setText` when the text is unchanged, which avoids needless relayout of text
        // already shown.
        if (!TextUtils.equals(v.getText(), text)) v.setText(text);
    }

    private void paint() {
        // A null `refresh` means the panel views have not been built yet.
        if (panel == null || closing || refresh == null) return;
        if (!current()) {
            dismiss();
            return;
        }
        NativeInviteFlow.Snapshot summary = flow.snapshot();
        boolean activeFeedback = feedback.active();
        // While refresh feedback runs, `finishIfReady` learns whether remote work is still
        // pending. Until it finishes, only the refresh control repaints and paging stays disabled.
        // On the paint that finishes it, the outcome text is computed once.
        if (activeFeedback) {
            boolean remoteChecking = startingRefresh || model.loading || awaitingManualSummary();
            if (!feedback.finishIfReady(remoteChecking)) {
                refreshControl.paint();
                previous.setEnabled(false);
                next.setEnabled(false);
                return;
            }
            refreshResult = refreshOutcome(summary);
            manualSummary = false;
        }
        boolean verifiedSnapshot = model.matchesSummary(summary);
        // A snapshot becomes the displayed summary only when it is loaded, settled, error-free and
        // confirmed by the model. A pending "syncing" result is then replaced with the model's own
        // result text.
        if (summary.loaded && !summary.checking && summary.error.isEmpty() && verifiedSnapshot) {
            displayedSummary = summary;
            if ("邀请记录正在同步".equals(refreshResult)) refreshResult = model.result.feedback(model.total);
        }
        // When a settled, error-free summary disagrees with the loaded records, the model is asked
        // to reconcile. For qualified 3, earned 900 and pending 1 the signature is "3:900:1", and
        // repeating it will not retry. If `reconcile` returns true, this paint stops here.
        if (panel.showing() && summary.loaded && summary.enabled && !summary.checking
            && summary.error.isEmpty() && !verifiedSnapshot && model.error.isEmpty()) {
            String signature = summary.qualified + ":" + summary.totalEarned + ":" + summary.pending;
            if (!signature.equals(reconciledSummary) && model.canLoad(model.page)) {
                reconciledSummary = signature;
                if (model.reconcile()) return;
            }
        }
        // -1 marks a figure as unknown and is rendered as a dash.
        long qualifiedValue = displayedSummary.loaded ? displayedSummary.qualified : -1;
        long earnedValue = displayedSummary.loaded ? displayedSummary.totalEarned : -1;
        long pendingValue = displayedSummary.pending;
        // With all records on one loaded page, the metrics are recounted from the rows instead of
        // the summary. Amounts 300, null and 300 give qualified 2, earned 600 and pending 1.
        if (model.loaded && model.totalPages == 1) {
            qualifiedValue = 0;
            earnedValue = 0;
            pendingValue = 0;
            for (NativeInviteRecords.Row row : model.rows) {
                if (row.amount == null) pendingValue++;
                else {
                    qualifiedValue++;
                    earnedValue += row.amount;
                }
            }
        }
        set(qualified, qualifiedValue >= 0 ? Long.toString(qualifiedValue) : "—");
        set(earned, earnedValue >= 0 ? earnedValue + " 积分" : "—");
        // Status priority: model error first, then the last refresh result, then the summary error
        // notice, and otherwise the loading or pending text chosen here.
        String summaryText = !model.loaded ? model.loading ? "正在读取邀请记录…" : "邀请记录尚未读取，请重试"
            : pendingValue > 0 ? "待确认 " + pendingValue + " 位 · 到账后记录"
            : "验证完成后，奖励记入明细";
        if (!model.error.isEmpty()) summaryText = model.error;
        else if (!refreshResult.isEmpty()) summaryText = refreshResult;
        else if (!displayedSummary.loaded && !summary.error.isEmpty()) summaryText = "邀请统计暂未更新，请重试";
        set(status, summaryText);
        refreshControl.paint();
        long wait = refreshWait();
        // Any earlier re-enable callback is replaced. A new one repaints once the wait ends so the
        // refresh control re-enables, but only if the same panel is still showing.
        cancelEnable();
        if (!model.loading && wait > 0) {
            NativeGrowthPanel target = panel;
            enableRefresh = () -> {
                enableRefresh = null;
                if (panel == target) paint();
            };
            ui.postDelayed(enableRefresh, wait);
        }
        showPager(model.loaded && model.totalPages > 1);
        // A page button is enabled only when its target page exists and the model allows loading
        // it.
        previous.setEnabled(model.loaded && model.page > 1 && model.canLoad(model.page - 1));
        next.setEnabled(model.loaded && model.page < model.totalPages && model.canLoad(model.page + 1));
        set(pageLabel, model.loaded ? "第 " + model.page + " / " + model.totalPages + " 页" : "");

        // Placeholders appear while records are unloaded and either loading or error-free, capped
        // at 4. With qualified 3 and pending 2, 4 rows are shown.
        int placeholders = !model.loaded && (model.loading || model.error.isEmpty())
            ? (int) Math.min(4, displayedSummary.qualified + displayedSummary.pending) : 0;
        // `rows` is compared by reference, so only a new list object from the model triggers a
        // rebuild.
        if (paintedRows == model.rows && paintedLoaded == model.loaded && paintedPlaceholders == placeholders) return;
        paintedRows = model.rows;
        paintedLoaded = model.loaded;
        paintedPlaceholders = placeholders;
        rowsContainer.removeAllViews();
        if (placeholders > 0) for (int i = 0; i < placeholders; i++) addRow(null);
        else if (model.rows.isEmpty()) {
            View emptyView = panel.recordEmptyMessage(
                "还没有邀请记录", 14, 0xFFDFC6D2, model.loaded);
            rowsContainer.addView(emptyView, new LinearLayout.LayoutParams(-1, -2));
        } else for (NativeInviteRecords.Row row : model.rows) addRow(row);
    }

    /**
     * A null row builds a placeholder with invisible sample text, so it takes the same height as a
     * real row and is hidden from accessibility.
     */
    private void addRow(NativeInviteRecords.Row row) {
        LinearLayout item = panel.column();
        if (row == null) item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        else item.setTag("invite-record-row");
        item.setPadding(0, panel.dp(12), 0, panel.dp(12));
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = panel.text(row == null ? "好友" : row.name, 14, 0xFFF6E8E2);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // A row with a null amount is still pending and is shown in the muted colour.
        String value = row == null ? "+300 积分" : row.amount == null ? "待确认" : "+" + row.amount + " 积分";
        TextView amount = panel.text(value, 14, row == null || row.amount == null ? 0xFFCEB1C2 : 0xFFFFC5DC);
        amount.setPadding(panel.dp(12), 0, 0, 0);
        top.addView(amount, new LinearLayout.LayoutParams(-2, -2));
        item.addView(top, new LinearLayout.LayoutParams(-1, -2));
        String timeText = row == null ? "2026/01/01 00:00"
            : row.qualifiedAt > 0 ? NativeRecordTime.minute(row.qualifiedAt) : "时间未记录";
        TextView time = panel.text(timeText, 11, 0xFFCEB1C2);
        if (row == null) {
            name.setVisibility(View.INVISIBLE);
            amount.setVisibility(View.INVISIBLE);
            time.setVisibility(View.INVISIBLE);
        }
        panel.add(item, time, 8);
        rowsContainer.addView(item, new LinearLayout.LayoutParams(-1, -2));
        View line = new View(activity);
        line.setBackgroundColor(0xFF5A3C4D);
        rowsContainer.addView(line, new LinearLayout.LayoutParams(-1, panel.dp(1)));
    }

    private void showPager(boolean visible) {
        // Returns early when the visibility already matches, avoiding redundant layout passes.
        if (visible == (pager.getVisibility() == View.VISIBLE)) return;
        pager.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private String refreshOutcome(NativeInviteFlow.Snapshot current) {
        // Outcome priority: model error, then summary error, then a mismatch between summary and
        // records ("still syncing"), and only then the model's result.
        if (!model.error.isEmpty()) return model.error;
        if (!current.error.isEmpty()) return "记录已核对 · 邀请统计暂未更新";
        if (!model.matchesSummary(current)) return "邀请记录正在同步";
        // An UNCHANGED model result is reported as UPDATED when a manual summary check changed any
        // count, or when the summary before the refresh had not loaded.
        NativeRecordRefresh reportedResult = model.result == NativeRecordRefresh.UNCHANGED
            && manualSummary && current.loaded
            && (!summaryBeforeRefresh.loaded
            || current.qualified != summaryBeforeRefresh.qualified
            || current.pending != summaryBeforeRefresh.pending
            || current.totalEarned != summaryBeforeRefresh.totalEarned)
            ? NativeRecordRefresh.UPDATED : model.result;
        return reportedResult.feedback(model.total);
    }

    private long refreshWait() {
        // Refresh stays blocked for whichever is longer: the model's wait or the feedback's wait.
        return Math.max(model.refreshWaitMillis(), feedback.waitMillis());
    }

    private boolean canRefresh() {
        return current() && !feedback.active() && refreshWait() == 0
            && model.canLoad(model.refreshPage());
    }

    private String refreshControlResult() {
        // Short label for the refresh control: failure on a model error, checked once a result
        // exists, and empty otherwise.
        return !model.error.isEmpty() ? "失败" : refreshResult.isEmpty() ? "" : "已核对";
    }

    /**
     * Order matters here. The previous snapshot is captured first, and a profile refresh is needed
     * only when the flow is idle and `refreshSeconds` is 0. `startingRefresh` stays true during
     * the synchronous load and flow calls, so any `paint` they trigger treats the refresh as still
     * running and does not finish the feedback early.
     */
    private void refresh() {
        if (panel == null || !panel.showing() || !canRefresh()) return;
        NativeInviteFlow.Snapshot current = flow.snapshot();
        summaryBeforeRefresh = current;
        boolean needsProfileRefresh = !current.checking && current.refreshSeconds == 0;
        manualSummary = current.checking || needsProfileRefresh;
        startingRefresh = true;
        feedback.start();
        model.load(model.refreshPage());
        if (needsProfileRefresh) flow.refresh();
        startingRefresh = false;
        paint();
    }

    /**
     * Clears the previous refresh result so the status falls back to loading text, then scrolls
     * the new page to the top.
     */
    private void page(int page) {
        if (!current() || panel == null || !panel.showing() || feedback.active()
            || !model.canLoad(page)) return;
        refreshResult = "";
        model.load(page);
        panel.scroll.scrollTo(0, 0);
    }

    private void cancelEnable() {
        if (enableRefresh != null) ui.removeCallbacks(enableRefresh);
        enableRefresh = null;
    }

    void dismiss() {
        dismiss(true);
    }

    /**
     * Cleanup runs once per closing, but `dismissOverlay` runs on every call. A later call with
     * `animated` false can therefore still reach the overlay while an animated dismissal is in
     * progress.
     */
    void dismiss(boolean animated) {
        NativeGrowthPanel target = panel;
        if (target == null) return;
        if (!closing) {
            closing = true;
            cancelEnable();
            manualSummary = false;
            startingRefresh = false;
            feedback.cancel();
            model.cancelManualRead();
        }
        target.dismissOverlay(animated);
    }

    /**
     * Marks the sheet closed permanently, so `current` is false from then on and `show` returns
     * null. It then dismisses without animation and closes the model.
     */
    void close() {
        if (closed) return;
        closed = true;
        dismiss(false);
        model.close();
    }
}
