/*
 * Runs the downloads panel's delete, cancel and prompt flows over two kinds of record: system
 * DownloadManager entries keyed by numeric id, and direct records that DirectDownloadService keeps
 * per owner. Queries and deletions run on a single-thread worker. Their results are posted back to
 * the main-thread Handler, and only there are the shared lists, selection, hidden ids and focus
 * fields changed. A generation counter and the clearing, confirming and canceling guards keep
 * stale or overlapping work from landing. Each posted result is dropped when the owner captured at
 * the start no longer matches the displayed owner.
 */
package cn.midelia.app;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class NativeDownloads {
    private final Activity activity;
    private final DownloadManager manager;
    private final SharedPreferences preferences;
    private Dialog dialog;
    private NativeGrowthPanel confirmation, missingPanel, storageTip;
    private NativeUnpackPanel unpackPanel;
    private FrameLayout windowStage;
    /**
     * Guard flags read and written on the UI thread; clearing blocks a second delete and
     * confirming blocks a second prompt while one is up.
     */
    private boolean selectionMode, focusPending, confirming, clearing, querying, focusAbortedByUser;
    /**
     * Incremented when a delete starts and again after it removes rows, so explain() only proceeds
     * while current(generation) accepts the present value.
     */
    private int generation;
    private String departingTo;
    private String observedFocusKey = "";
    private Recovery orderRecovery;
    private RecordRetry recordRetry;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable poll = this::refresh;
    /**
     * selected is a LinkedHashSet so selection keeps tap order; canceling holds the keys of rows
     * with a cancel in flight, so repeat taps on them are ignored.
     */
    private final Set<String> opening = new HashSet<>(), selected = new LinkedHashSet<>(), canceling = new HashSet<>();
    private String focusSource = "", focusName = "", focusedKey = "", requestedOrderLine = "", displayedOwner = "guest";
    /**
     * Volatile because worker tasks read it before posting results back.
     */
    private volatile boolean destroyed;
    /**
     * Ids of system downloads hidden from the list; replaced as a whole after a delete rather than
     * edited in place.
     */
    private Set<Long> hiddenRecords;
    /**
     * allRows is the full list that deletions prune before applyFilter runs; lastRows is the list
     * that listed() checks.
     */
    private List<Row> allRows = Collections.emptyList(), lastRows = Collections.emptyList();

    /**
     * One list entry; when directId is null the entry is a system download identified by id.
     */
    private static final class Row {
        long id, done, total, createdAt; String name, mime, error, directId, orderLineId, localUri, albumName, sourceKey;
        boolean unopened, publicationKnown, savedFile; String key; int status, reason;
        boolean direct() { return directId != null; }
    }

    // Hides system records and deletes direct records off the UI thread, then reports the outcome.
    private void deleteRecords(List<Row> targets, Map<String, String> directRecords) {
        // A delete already running, or a torn-down panel, makes this call a no-op, so two deletes
        // never overlap.
        if (clearing || destroyed) return;
        clearing = true;
        // Raising the generation and removing the poll callback keep an in-flight refresh from
        // repainting rows that are being deleted.
        generation++;
        querying = false;
        opening.clear();
        ui.removeCallbacks(poll);
        updateManagement();
        // Hidden ids and owner are copied on the UI thread so the worker never reads the mutable
        // fields.
        final var snapshot = new HashSet<>(hiddenRecords);
        final var owner = displayedOwner;
        if (confirmation != null) {
            // The confirmation's buttons are disabled so the delete can't be started twice while
            // the worker runs.
            final var tagged = confirmation.root; tagged.findViewWithTag("download-confirm-accept").setEnabled(false);
            tagged.findViewWithTag("download-confirm-cancel").setEnabled(false);
            final var files = tagged.findViewWithTag("download-confirm-files"); if (files != null) files.setEnabled(false);
        }
        try { worker.execute(() -> {
            // Starts from the snapshot; once system ids are present it is replaced by the set
            // freshly read from storage.
            Set<Long> nextHidden = new HashSet<>(snapshot);
            var removedGroupCount = 0; var deletedFileCount = 0; var removedAny = false; var blocked = false;
            var systemIds = new LinkedHashSet<Long>(); var directIds = new LinkedHashSet<String>();
            var removedKeys = new HashSet<String>(); var fileFaultKeys = new HashSet<String>();
            // Splits the targets by kind: direct rows by directId, system rows by numeric id.
            for (var row : targets) if (row.direct()) directIds.add(row.directId); else systemIds.add(row.id);
            // Example: with stored hidden {3} and targets 5 and 9, if the policy selects only {5}
            // then {3,5} is committed, removedGroupCount becomes 1 and legacyKey(5) is added to
            // removedKeys.
            if (!systemIds.isEmpty()) {
                Set<Long> hiddenSystemIds = null; var persisted = false;
                try {
                    hiddenSystemIds = readHidden(); nextHidden = new HashSet<>(hiddenSystemIds);
                    final var ids = new long[systemIds.size()]; var index = 0; for (var id : systemIds) ids[index++] = id;
                    final var statuses = new HashMap<Long,Integer>();
                    try(var cursor=manager.query(new DownloadManager.Query().setFilterById(ids))) {
                        // A null cursor is turned into an exception so the catch below marks the
                        // delete as blocked.
                        if(cursor==null)throw new IllegalStateException();
                        while(cursor.moveToNext())statuses.put(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)),cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)));
                    }
                    final var selected=DownloadRecordPolicy.selectable(systemIds,statuses,hiddenSystemIds);
                    nextHidden.addAll(selected);
                    // With nothing selectable, the stored set is kept unchanged and nothing counts
                    // as removed.
                    if(selected.isEmpty())nextHidden=hiddenSystemIds;
                    else if(!DownloadRecordPolicy.persist(hiddenSystemIds,nextHidden,value->preferences.edit().putStringSet("hidden_record_ids",value).commit())) { nextHidden=hiddenSystemIds; blocked=true; }
                    else { persisted=true; removedGroupCount+=selected.size(); for(var id:selected)removedKeys.add(DownloadRecordPolicy.legacyKey(id)); removedAny=true; }
                } catch(Exception exception) { if (hiddenSystemIds != null && !persisted) nextHidden = hiddenSystemIds; blocked=true; }
            }
            // Direct records listed in the map are deleted together with their files.
            if (!directRecords.isEmpty()) try {
                final var result = DirectDownloadService.deleteRecordsAndFilesChecked(activity, directRecords, owner);
                deletedFileCount = result.deletedFiles; removedGroupCount += result.removedIds.size();
                for (var id : result.removedIds) removedKeys.add(DownloadRecordPolicy.directKey(id));
                // A file that was deleted while its record survived becomes a fault key, and its
                // row is marked missing on the UI thread.
                for (var id : result.deletedFileIds) if (!result.removedIds.contains(id)) fileFaultKeys.add(DownloadRecordPolicy.directKey(id));
                removedAny = removedAny || !result.removedIds.isEmpty();
                // Any requested record left undeleted marks the whole outcome as blocked.
                blocked = blocked || result.removedIds.size() != directRecords.size();
            } catch (Exception exception) { blocked = true; }
            // Direct ids not covered by the map are deleted record-only, and only when the owner's
            // current record shows a terminal status.
            directIds.removeAll(directRecords.keySet());
            if (!directIds.isEmpty()) try {
                final var filtered = new LinkedHashSet<String>();
                for (var direct : DirectDownloadService.records(activity, owner)) if (directIds.contains(direct.id) && DownloadRecordPolicy.terminal(direct.status)) filtered.add(direct.id);
                if (!filtered.isEmpty()) {
                    final var removed = DirectDownloadService.deleteRecordsChecked(activity, filtered, owner);
                    removedGroupCount += removed.size(); for (var id : removed) removedKeys.add(DownloadRecordPolicy.directKey(id));
                    removedAny = removedAny || !removed.isEmpty(); blocked = blocked || removed.size() != filtered.size();
                }
            } catch (Exception exception) { blocked = true; }
            final var finalHidden = new HashSet<>(nextHidden);
            if (!destroyed) {
                // Effectively-final copies so the posted lambda can capture the worker's totals.
                final var removedAnySnapshot = removedAny; final var blockedSnapshot = blocked; final var removedGroupCountSnapshot = removedGroupCount; final var deletedFileCountSnapshot = deletedFileCount;
                ui.post(() -> {
                    // Clearing and the confirmation are reset before the owner check, so the UI
                    // unlocks even when the results are discarded.
                    if (destroyed) return; clearing = false; dismissConfirmation(); confirming = false;
                    // The owner changed while the worker ran: the results are dropped and the list
                    // is refreshed for whoever is shown now.
                    if (!owner.equals(displayedOwner) || !owner.equals(DirectDownloadService.owner())) {
                        if (isShowing()) { updateManagement(); refresh(); } return;
                    }
                    hiddenRecords = finalHidden;
                    for (var row : allRows) if (fileFaultKeys.contains(row.key)) rememberMissing(row);
                    if (removedAnySnapshot) {
                        // Selection mode survives only when something was blocked and some
                        // selected keys remain.
                        generation++; querying = false; selected.removeAll(removedKeys);
                        selectionMode = blockedSnapshot && !selected.isEmpty(); opening.clear();
                        // Removing the focused row ends focus tracking, and focusAbortedByUser
                        // keeps it from being resumed.
                        if (removedKeys.contains(observedFocusKey) || removedKeys.contains(focusedKey)) {
                            stopFocusAnimation(); orderRecovery = null; focusPending = false; focusSource = ""; focusName = ""; requestedOrderLine = ""; focusedKey = ""; observedFocusKey = ""; focusAbortedByUser = true;
                        }
                        var remaining = new ArrayList<Row>();
                        for (var row : allRows) { if (removedKeys.contains(row.key)) forgetMissing(row); else remaining.add(row); }
                        allRows = remaining; applyFilter();
                    }
                    // Re-renders at the new generation, shows the count summary, then calls
                    // refresh, the same runnable that polling uses.
                    if (dialog != null && dialog.isShowing()) { renderKeepingPosition(generation); showRetryHint(NativeDownloadCopy.deleted(removedGroupCountSnapshot, deletedFileCountSnapshot, blockedSnapshot)); refresh(); }
                });
            }
        }); }
        catch (RejectedExecutionException ignored) { clearing = false; dismissConfirmation(); if (isShowing()) showRetryHint(NativeDownloadCopy.deleted(0, 0, true)); }
    }

    private void confirmCancel(Row row) {
        // Cancelling is offered only for active rows with no delete, prompt or cancel already
        // pending for them.
        if (clearing || confirming || canceling.contains(row.key) || !DownloadRecordPolicy.active(row.status)) return;
        showConfirmation("取消这次下载？", "未完成的文件会清理\n订单保留，可稍后重新下载", "继续下载", "取消下载", null, action -> { dismissConfirmation(); cancelTransfer(row); });
    }

    private void cancelTransfer(Row row) {
        if (destroyed || canceling.contains(row.key)) return;
        // The key is added before re-rendering so the row is drawn while its key is already in
        // canceling.
        final var owner = displayedOwner; canceling.add(row.key); renderKeepingPosition(generation);
        try { worker.execute(() -> {
            String result;
            try {
                // After a direct cancel, the owner's records are read again so the message
                // reflects the confirmed status; a vanished record leaves status 0 and falls
                // through to the state-changed message.
                if (row.direct()) {
                    DirectDownloadService.cancel(activity, row.directId, owner);
                    int confirmedStatus = 0;
                    for (var direct : DirectDownloadService.records(activity, owner)) if (row.directId.equals(direct.id)) { confirmedStatus = direct.status; break; }
                    result = confirmedStatus == 32 ? row.orderLineId == null || row.orderLineId.isEmpty() ? "已取消下载" : "已取消下载，订单仍保留" : confirmedStatus == DownloadManager.STATUS_SUCCESSFUL ? "文件已完成，无需取消" : "任务状态已变化，请查看最新记录";
                } else {
                    // A system download is removed only if its freshly queried status is still
                    // active; a missing row leaves status 0.
                    int status = 0;
                    try (var cursor = manager.query(new DownloadManager.Query().setFilterById(row.id))) {
                        if (cursor != null && cursor.moveToFirst()) status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    }
                    if (DownloadRecordPolicy.active(status)) { manager.remove(row.id); result = "已取消下载"; }
                    else result = status == DownloadManager.STATUS_SUCCESSFUL ? "文件已完成，无需取消" : "任务状态已变化，请查看最新记录";
                }
            } catch (Exception e) { result = "暂未确认取消结果，请查看最新状态后再试"; }
            // canceling is always cleared, but the hint and refresh only appear if the same owner
            // is still shown.
            if (!destroyed) { final var completed = result; ui.post(() -> { canceling.remove(row.key); if (owner.equals(displayedOwner) && owner.equals(DirectDownloadService.owner()) && isShowing()) { showRetryHint(completed); refresh(); } }); }
        }); }
        catch (RejectedExecutionException ignored) { canceling.remove(row.key); showRetryHint("暂未取消下载，请稍后重试"); }
    }

    private void explain(String title, String body) {
        // Suppressed while the generation is stale, another prompt is up, a departure is pending
        // or the unpack panel is open.
        if (!current(generation) || confirming || departingTo != null || unpackPanel != null) return;
        // Stored in confirmation so the dismiss hook registered in downloadPrompt can clear it.
        final var panel = downloadPrompt(title); confirmation = panel; var message = panel.text(body, 14, -3861);
        message.setLineSpacing(dp(4), 1.12f); panel.add(panel.body, message, 10); panel.add(panel.footer, panel.button("知道了", panel::dismiss, true), 16); showPrompt(panel);
    }

    private void missingFile(Row row) {
        // Only rows that lastRows still lists as successful can raise this prompt.
        if (destroyed || confirming || !isShowing() || !listed(row.key)) return;
        // Recoverable when a retry handler exists and the row has either a 32-character lowercase
        // hex order line or a non-empty retry source; the hex case gets redownload copy, the other
        // case gets verify-first copy.
        final var owner = displayedOwner; final var recoverable = recordRetry != null && (retryLine(row).matches("[a-f0-9]{32}") || !retrySource(row).isEmpty());
        final var panel = downloadPrompt("找不到本机文件"); missingPanel = panel;
        // Dismisses only if this panel is still the current missing prompt, so a stale tap can't
        // close a newer one.
        final Runnable later = () -> { if (missingPanel == panel && panel.showing()) { cancelDeparture(); panel.dismissOverlay(true); } };
        panel.root.setOnClickListener(view -> later.run());
        var message = panel.text(recoverable ? retryLine(row).matches("[a-f0-9]{32}") ? "文件可能已删除或移动\n记录仍保留，可重新下载" : "文件可能已删除或移动\n记录仍保留，下载前会核验" : "文件可能已删除或移动\n可到原订单查看下载状态", 14, -3861); message.setTag("download-confirm-copy"); message.setLineSpacing(dp(4), 1.12f); panel.add(panel.body, message, 10);
        var buttons = new LinearLayout(activity); var cancel = panel.button("暂不处理", later, false); cancel.setTag("download-confirm-cancel"); buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        var accept = panel.button(recoverable ? "重新下载" : "查看订单", () -> {
            // Every condition is checked again at tap time, because owner, listing or departure
            // may have changed while the prompt was open.
            if (missingPanel != panel || !panel.showing() || departingTo != null || destroyed || !isShowing() || !owner.equals(displayedOwner) || !owner.equals(DirectDownloadService.owner()) || !listed(row.key)) return;
            if (recoverable) { dismissMissingPrompt(); retryRecord(row); } else { panel.root.findViewWithTag("download-confirm-accept").setEnabled(false); leaveFor("orders"); }
        }, true); accept.setTag("download-confirm-accept"); var acceptParams = new LinearLayout.LayoutParams(0, -2, 1); acceptParams.leftMargin = dp(10); buttons.addView(accept, acceptParams); panel.add(panel.footer, buttons, 16); showPrompt(panel);
    }

    private NativeGrowthPanel downloadPrompt(String title) {
        // Insets are consumed in the listener so child views don't apply them a second time.
        var panel = new NativeGrowthPanel(activity, title, null).inOverlay(windowStage); panel.useActionHeader(); panel.promptWidthCap(380); panel.fadePrompt(); panel.keepOverlayCardOpaque(); panel.root.setDefaultFocusHighlightEnabled(false); panel.root.setOnApplyWindowInsetsListener((view, insets) -> { insetPrompt(view, insets); return WindowInsets.CONSUMED; });
        // Before the stage is attached its root insets are null, so the window metrics give the
        // initial padding.
        var live = windowStage.getRootWindowInsets(); var startup = live == null ? activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets() : live; insetPrompt(panel.root, startup);
        // Clears whichever field pointed at this panel and releases the confirming lock.
        panel.onDismiss(() -> { if (confirmation == panel) confirmation = null; else if (missingPanel == panel) missingPanel = null; if (storageTip == panel) storageTip = null; confirming = false; if (isShowing()) updateManagement(); }); return panel;
    }

    private void insetPrompt(View view, WindowInsets insets) {
        // Pads by the union of system bars, display cutout and IME; for example, a zero left inset
        // still leaves dp(16) of left padding.
        var bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(bars.left + dp(16), bars.top + dp(12), bars.right + dp(16), bars.bottom + dp(12));
    }

    private void showPrompt(NativeGrowthPanel panel) {
        // confirming is set before show so explain and missingFile refuse to stack a second
        // prompt.
        confirming = true; updateManagement(); panel.show(); panel.root.requestApplyInsets();
    }

    private void dismissMissingPrompt() { if (missingPanel != null) missingPanel.dismissOverlay(false); }

    /**
     * Linear scan; the key must match and the row's status must be successful.
     */
    private boolean listed(String key) { for (var row : lastRows) if (row.key.equals(key) && row.status == DownloadManager.STATUS_SUCCESSFUL) return true; return false; }

    private boolean confirmedFileMissing(Uri uri) {
        // A missing file counts as confirmed only when its content provider is reachable.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) return false;
        // The client is acquired only to test reachability and is closed at once; a null client or
        // any exception yields false.
        try { var client = activity.getContentResolver().acquireUnstableContentProviderClient(uri); var reachable = client != null; if (client != null) client.close(); return reachable; }
        catch (Exception ignored) { return false; }
    }
}
