package cn.midelia.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

final class NativeDownloads {
    private static final int SELECTION_WIDTH_DP = 44;
    private static final int RECORD_RADIUS_DP = 17;

    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable poll = this::refresh;

    private LinearLayout rows;
    private int generation;
    private boolean querying;
    private boolean rendered;
    private boolean renderedError;
    private boolean renderedSearching;
    private final Runnable hideRetryHint = () -> hideRetryHint(true);
    private final Set<String> retrying = new HashSet<>();
    private final Set<String> opening = new HashSet<>();
    private final Set<String> missing = new HashSet<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private final Set<String> canceling = new HashSet<>();
    private final Map<String, RowView> rowViews = new LinkedHashMap<>();
    private String focusedKey = "";
    private boolean focusPending;
    private boolean selectionMode;
    private boolean clearing;
    private boolean confirming;
    private boolean syncingChecks;
    private NativeUnpackPanel unpackPanel;
    private NativeGrowthPanel confirmation;
    private NativeGrowthPanel missingPanel;
    private String departingTo;
    private int deletionReviewEpoch;
    private String displayedOwner = "guest";
    private List<Row> allRows = Collections.emptyList();
    private List<Row> lastRows = Collections.emptyList();

    private static final class Row {
        String key;
        String directId;
        String sourceKey;
        String albumName;
        String localUri;
        String name;
        String mime;
        String orderLineId;
        long id;
        long total;
        long done;
        int status;
        int reason;
        long createdAt;
        boolean unopened;
        boolean savedFile;
        boolean publicationKnown;
        String error;

        boolean direct() {
            return directId != null;
        }
    }

    private static final class RowView {
        LinearLayout card;
        GradientDrawable background;
        GradientDrawable selectionTint;
        ValueAnimator tintMotion;
        Row row;
        ProgressBar progress;
        LinearLayout progressPanel;
        TextView state;
        TextView percentage;
        boolean hasReportedProgress;
        TextView action;
        boolean hasAction;
        CheckBox choice;
        ImageView cover;
        View newFileDot;
        boolean hidingNewFile;
    }

    private void render(List<Row> visible, boolean failed) {
        // Leave selection mode only when there are no records and no clear or confirmation is
        // running, so a pending delete keeps its selection.
        if (allRows.isEmpty() && !clearing && !confirming) {
            selectionMode = false;
            selected.clear();
        }
        // Cancel running tint animations before the views are thrown away so they do not keep
        // animating cards that are gone.
        for (RowView old : rowViews.values()) {
            if (old.tintMotion != null) {
                old.tintMotion.cancel();
            }
        }
        rows.removeAllViews();
        rowViews.clear();
        rendered = true;
        renderedError = failed;
        renderedSearching = searching();
        // Reconcile before building rows so checkboxes are created against a selection that only
        // holds keys still present.
        reconcileSelection();
        if (visible.isEmpty()) {
            rows.addView(emptyCollection(failed));
            updateManagement();
            return;
        }
        for (Row row : visible) {
            RowView item = new RowView();
            item.row = row;
            rowViews.put(row.key, item);
            LinearLayout card = new LinearLayout(activity);
            item.card = card;
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(13), dp(14), dp(13), dp(14));
            item.background = DownloadUiStyle.surface(activity, RECORD_RADIUS_DP);
            item.selectionTint = DownloadUiStyle.surface(activity, RECORD_RADIUS_DP);
            DownloadUiStyle.selectionSurface(activity, item.selectionTint, true);
            // The tint layer starts fully transparent and is faded in for selected cards.
            item.selectionTint.setAlpha(0);
            card.setBackground(new LayerDrawable(new Drawable[] {
                item.background,
                item.selectionTint
            }));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = dp(10);
            rows.addView(card, cardParams);

            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox choice = new CheckBox(activity);
            item.choice = choice;
            DownloadUiStyle.checkbox(choice);
            choice.setContentDescription("选择 " + filename(row));
            choice.setOnCheckedChangeListener((view, checked) -> {
                // syncingChecks is set while the code itself sets the checkboxes, so those changes
                // are not treated as user taps.
                if (syncingChecks || !selectionMode) {
                    return;
                }
                if (checked) {
                    selected.add(row.key);
                } else {
                    selected.remove(row.key);
                }
                reconcileSelection();
                updateManagement();
            });
            card.setOnClickListener(view -> {
                if (selectionMode && choice.isEnabled()) {
                    choice.toggle();
                }
            });
            card.setDefaultFocusHighlightEnabled(false);
            card.setOnLongClickListener(view -> selectRecord(item));
            card.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // The default long-click action is replaced with a labelled one, and dropped
                    // when the record cannot be selected now.
                    if (!host.isLongClickable()) {
                        return;
                    }
                    info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
                    if (canSelectRecord(item)) {
                        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                                AccessibilityNodeInfo.ACTION_LONG_CLICK,
                                "选择这条下载记录"));
                    }
                }
            });
            LinearLayout art = new LinearLayout(activity);
            art.setOrientation(LinearLayout.VERTICAL);
            art.setGravity(Gravity.CENTER);
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            GradientDrawable artBackground = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] {0xff654257, 0xff492e40});
            artBackground.setCornerRadius(dp(11));
            artBackground.setStroke(dp(1), 0xff987188);
            art.setBackground(artBackground);
            art.addView(new ArchiveFileIcon(), new LinearLayout.LayoutParams(dp(17), dp(17)));
            TextView format = text(kind(row), 9, 0xfff9cee2);
            format.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams formatParams =
                    new LinearLayout.LayoutParams(-2, -2);
            formatParams.topMargin = dp(3);
            art.addView(format, formatParams);
            LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dp(46), dp(60));
            coverParams.rightMargin = dp(11);
            FrameLayout coverFrame = new FrameLayout(activity);
            FrameLayout coverClip = new FrameLayout(activity);
            coverClip.setBackground(artBackground);
            coverClip.setClipToOutline(true);
            coverClip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            coverClip.addView(art, new FrameLayout.LayoutParams(-1, -1));
            item.cover = new NativeRoundedArtwork(activity, dp(11));
            item.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.cover.setClickable(false);
            item.cover.setFocusable(false);
            item.cover.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            coverClip.addView(item.cover, new FrameLayout.LayoutParams(-1, -1));
            coverFrame.addView(coverClip, new FrameLayout.LayoutParams(-1, -1));
            item.newFileDot = newFileDot(coverFrame);
            header.addView(coverFrame, coverParams);
            bindArtwork(item);
            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView title = text(filename(row), 13, 0xfffff0eb);
            title.setTypeface(null, Typeface.BOLD);
            title.setLineSpacing(dp(2), 1.0f);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title);
            TextView status = text("", 11, 0xffbfa7b5);
            status.setTag("download-record-status");
            status.setPadding(0, dp(7), 0, 0);
            status.setMaxLines(1);
            status.setEllipsize(TextUtils.TruncateAt.END);
            status.setDefaultFocusHighlightEnabled(false);
            // Reads item.row at tap time because updateRow may swap in a newer Row for this view.
            status.setOnClickListener(view -> showRetryHint(issue(item.row)));
            text.addView(status);
            item.state = status;
            header.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            FrameLayout actionFrame = new FrameLayout(activity);
            LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(dp(64), dp(44));
            frameParams.leftMargin = dp(9);
            header.addView(actionFrame, frameParams);
            TextView action = button("打开", true);
            item.action = action;
            actionFrame.addView(action, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    dp(40),
                    Gravity.CENTER));
            actionFrame.addView(choice, new FrameLayout.LayoutParams(
                    dp(SELECTION_WIDTH_DP),
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER_VERTICAL | Gravity.END));
            action.setOnClickListener(view -> {
                if (selectionMode) {
                    return;
                }
                Row current = item.row;
                // Status 32 is retried like a failure; a missing file is retried even if the
                // download had succeeded.
                if (missing.contains(current.key)
                        || current.status == DownloadManager.STATUS_FAILED
                        || current.status == 32) {
                    retryRecord(current);
                } else if (current.status == DownloadManager.STATUS_SUCCESSFUL) {
                    open(current);
                } else if (DownloadRecordPolicy.active(current.status)) {
                    confirmCancel(current);
                }
            });
            card.addView(header);

            item.progressPanel = new LinearLayout(activity);
            item.progressPanel.setGravity(Gravity.CENTER_VERTICAL);
            item.progressPanel.setPadding(0, dp(11), 0, 0);
            item.progress = new NativeDownloadProgress(activity);
            item.progressPanel.addView(item.progress, new LinearLayout.LayoutParams(
                    0,
                    dp(7),
                    1));
            item.percentage = text("", 12, 0xffefadc0);
            item.percentage.setTag("download-progress-percent");
            item.percentage.setTypeface(Typeface.create(
                    "sans-serif-medium", Typeface.NORMAL));
            item.percentage.setFontFeatureSettings("tnum");
            item.percentage.setSingleLine(true);
            item.percentage.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            // Reserve the width of "100%" so the bar does not change width as the digits change.
            item.percentage.setMinWidth((int) Math.ceil(
                    item.percentage.getPaint().measureText("100%")));
            LinearLayout.LayoutParams percentParams =
                    new LinearLayout.LayoutParams(-2, -2);
            percentParams.setMarginStart(dp(9));
            item.progressPanel.addView(item.percentage, percentParams);
            card.addView(item.progressPanel);
            updateRow(item, row);
        }
        updateManagement();
    }

    private void setSelectionMode(boolean enabled) {
        setSelectionMode(enabled, null);
    }

    private boolean setSelectionMode(boolean enabled, String initialSelectedKey) {
        // Mode changes are refused during a clear or a pending confirmation, and entering is
        // refused when the displayed owner still needs an account.
        if (clearing || confirming
                || (enabled && DownloadAccountState.requiresAccount(displayedOwner))) {
            return false;
        }
        if (enabled) {
            Set<String> selectable = eligible();
            // Entering fails if nothing can be selected, or if the long-pressed row is not among
            // the selectable ones.
            if (selectable.isEmpty()
                    || (initialSelectedKey != null && !selectable.contains(initialSelectedKey))) {
                return false;
            }
        }
        // Selection mode stays unavailable while a retry is in progress.
        if (!retrying.isEmpty()) {
            if (initialSelectedKey == null) {
                showRetryHint("正在重试下载，请稍候");
            }
            return false;
        }
        stopFocusAnimation();
        focusPending = false;
        focusedKey = "";
        selectionMode = enabled;
        selected.clear();
        if (initialSelectedKey != null) {
            selected.add(initialSelectedKey);
        }
        opening.clear();
        // Render before refresh so its asynchronous result can only affect the new mode.
        generation++;
        // Dropping the in-flight query flag and the queued poll lets refresh start a new query
        // under the new generation at once.
        querying = false;
        ui.removeCallbacks(poll);
        renderKeepingPosition(generation);
        refresh();
        return true;
    }

    private void selectAllClearable() {
        if (!selectionMode || clearing || confirming) {
            return;
        }
        Set<String> clearable = eligible();
        // Acts as a toggle: when every clearable row is already selected the selection empties,
        // otherwise it becomes exactly the clearable set.
        if (!clearable.isEmpty() && selected.containsAll(clearable)) {
            selected.clear();
        } else {
            selected.clear();
            selected.addAll(clearable);
        }
        updateManagement();
    }

    private void showConfirmation(String title, String message, String cancelText,
                                  String acceptText, String fileOptionText,
                                  Consumer<Boolean> onAccept) {
        NativeGrowthPanel popup = downloadPrompt(title);
        confirmation = popup;
        Runnable back = () -> {
            // Back or outside taps are ignored during a clear and after a newer confirmation took
            // over.
            if (confirmation == popup && !clearing) {
                popup.dismissOverlay(true);
            }
        };
        popup.root.setOnClickListener(view -> back.run());
        TextView body = popup.text(message, 14, 0xfffff0eb);
        body.setTag("download-confirm-copy");
        body.setLineSpacing(dp(4), 1.12f);
        popup.add(popup.body, body, 10);
        // The checkbox always exists so the accept callback can read it; it is only shown when a
        // file note is given, and otherwise stays unchecked.
        CheckBox deleteFiles = new CheckBox(activity);
        if (fileOptionText != null) {
            DownloadUiStyle.checkbox(deleteFiles);
            deleteFiles.setMinHeight(dp(44));
            deleteFiles.setText("同时删除手机文件");
            deleteFiles.setTextSize(14);
            deleteFiles.setTextColor(0xffefadc0);
            deleteFiles.setTag("download-confirm-files");
            LinearLayout fileOption = new LinearLayout(activity);
            fileOption.setOrientation(LinearLayout.VERTICAL);
            fileOption.setPadding(dp(10), 0, dp(10), dp(10));
            fileOption.setBackground(background(0xff382632, 12));
            fileOption.addView(deleteFiles, new LinearLayout.LayoutParams(
                    -1, -2));
            TextView fileNote = popup.text(fileOptionText, 12, 0xffbfa7b5);
            fileNote.setTag("download-confirm-file-note");
            fileNote.setLineSpacing(dp(2), 1.16f);
            fileOption.addView(fileNote, new LinearLayout.LayoutParams(
                    -1, -2));
            popup.add(popup.body, fileOption, 12);
        }
        LinearLayout actions = new LinearLayout(activity);
        TextView cancel = popup.button(cancelText, back, false);
        cancel.setTag("download-confirm-cancel");
        actions.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        TextView accept = popup.button(acceptText, () -> {
            // Guards against taps on a dialog that was replaced, is being dismissed, or opened
            // before a clear started.
            if (confirmation == popup && popup.showing() && !clearing) {
                onAccept.accept(deleteFiles.isChecked());
            }
        }, true);
        accept.setTag("download-confirm-accept");
        LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(0, -2, 1);
        acceptParams.leftMargin = dp(10);
        actions.addView(accept, acceptParams);
        popup.add(popup.footer, actions, 16);
        // Hide any retry hint at once so it does not show above the dialog.
        ui.removeCallbacks(hideRetryHint);
        hideRetryHint(false);
        showPrompt(popup);
    }

    private void dismissConfirmation() {
        if (confirmation != null) {
            confirmation.dismissOverlay(false);
        }
    }

    private boolean canSelectRecord(RowView item) {
        Row row = item.row;
        // Every condition must hold for a long press to start selection; the rowViews check
        // rejects a RowView left over from a view set that was replaced by a later render.
        return current(generation)
                && unpackPanel == null
                && departingTo == null
                && !selectionMode
                && !clearing
                && !confirming
                && displayedOwner.equals(DirectDownloadService.owner())
                && rowViews.get(row.key) == item
                && clearable(row)
                && !opening.contains(row.key)
                && !canceling.contains(row.key)
                && retrying.isEmpty();
    }

    private boolean selectRecord(RowView item) {
        if (!canSelectRecord(item)) {
            return false;
        }
        return setSelectionMode(true, item.row.key);
    }

    private void confirmClear() {
        if (!selectionMode || clearing || confirming) {
            return;
        }
        reconcileSelection();
        if (selected.isEmpty()) {
            return;
        }
        List<Row> victims = new ArrayList<>();
        for (Row row : lastRows) {
            if (selected.contains(row.key)) {
                victims.add(row);
            }
        }
        if (victims.isEmpty()) {
            return;
        }
        String reviewOwner = displayedOwner;
        int reviewGeneration = generation;
        // Each review gets a new epoch so an older background result that posts late is ignored
        // rather than opening a second dialog.
        final int reviewEpoch = ++deletionReviewEpoch;
        // Snapshots are copied because the worker thread must not read the live sets, which the
        // main thread keeps changing.
        Set<String> selectedSnapshot = new LinkedHashSet<>(selected);
        Set<String> missingSnapshot = new HashSet<>(missing);
        // Block further delete/manage taps while the file states are checked
        // off the main thread.
        confirming = true;
        updateManagement();
        try {
            worker.execute(() -> {
                Map<String, String> files = new LinkedHashMap<>();
                int missingCount = 0;
                int unsavedCount = 0;
                int uncertainCount = 0;
                boolean archiveFiles = false;
                boolean regularFiles = false;
                for (Row row : victims) {
                    DirectDownloadService.DeletionFileState fileState =
                            DirectDownloadService.DeletionFileState.UNKNOWN;
                    // Only direct downloads are checked for a local file; other rows stay UNKNOWN
                    // and are counted through the missing snapshot.
                    if (row.direct()) {
                        try {
                            fileState = DirectDownloadService.deletionFileState(
                                    activity, row.directId, reviewOwner, row.localUri);
                        } catch (Exception ignored) {
                            fileState = DirectDownloadService.DeletionFileState.UNKNOWN;
                        }
                    }
                    switch (fileState) {
                        case AVAILABLE:
                            files.put(row.directId, row.localUri);
                            String kind = kind(row);
                            if ("ZIP".equals(kind)
                                    || "RAR".equals(kind)
                                    || "7Z".equals(kind)) {
                                archiveFiles = true;
                            } else {
                                regularFiles = true;
                            }
                            break;
                        case MISSING:
                            missingCount++;
                            break;
                        case UNSAVED:
                            unsavedCount++;
                            break;
                        case UNKNOWN:
                        default:
                            // A row already marked missing counts as missing; any other unknown
                            // row counts as uncertain, which also changes the cleanup note.
                            if (missingSnapshot.contains(row.key)) {
                                missingCount++;
                            } else {
                                uncertainCount++;
                            }
                            break;
                    }
                }
                String message = NativeDownloadCopy.deletion(
                        files.size(), missingCount, unsavedCount, uncertainCount);
                // Without any deletable file there is no cleanup note, so showConfirmation hides
                // the delete-files checkbox.
                String cleanupNote = files.isEmpty()
                        ? null
                        : NativeDownloadCopy.fileCleanupNote(
                                archiveFiles,
                                regularFiles,
                                uncertainCount > 0);
                ui.post(() -> {
                    // Drop the result silently if another review began, the screen closed, the
                    // review was cancelled, a dialog is already up, or the account changed; any
                    // newer review owns the confirming flag.
                    if (reviewEpoch != deletionReviewEpoch
                            || !isShowing()
                            || !confirming
                            || confirmation != null
                            || missingPanel != null
                            || !displayedOwner.equals(reviewOwner)
                            || !displayedOwner.equals(DirectDownloadService.owner())) {
                        return;
                    }
                    // The selection changed while the files were being checked, so clear the
                    // confirming flag and let the user confirm again from the new state.
                    if (!current(reviewGeneration)
                            || !selectionMode
                            || !selected.equals(selectedSnapshot)) {
                        confirming = false;
                        updateManagement();
                        return;
                    }
                    showConfirmation("删除 " + victims.size() + " 条记录？",
                            message,
                            "保留记录",
                            "删除记录",
                            cleanupNote,
                            removeFiles -> {
                                // The account or selection can change while the dialog is open, so
                                // check again at accept time; deleting from a stale snapshot could
                                // remove records the user no longer sees.
                                if (!displayedOwner.equals(reviewOwner)
                                        || !displayedOwner.equals(DirectDownloadService.owner())
                                        || !selectionMode
                                        || !selected.equals(selectedSnapshot)) {
                                    dismissConfirmation();
                                    return;
                                }
                                // Files are only deleted when the box is ticked, and only those
                                // found AVAILABLE; missing, unsaved or uncertain rows lose just
                                // their record.
                                deleteRecords(victims, removeFiles
                                        ? files
                                        : Collections.emptyMap());
                            });
                });
            });
        } catch (RejectedExecutionException ignored) {
            // If the worker is shut down the review cannot run; clear the flag so the manage
            // controls do not stay locked.
            confirming = false;
            updateManagement();
        }
    }

}
