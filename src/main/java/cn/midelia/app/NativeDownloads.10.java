/*
 * Opens finished downloads from a download list shown in an activity, hands them to another app,
 * and records when a direct download has been opened. A tap passes the state checks in open, which
 * mark the row as pending and run a read-only probe of its content URI on the single worker
 * thread. The result goes back to the main thread, and launch then tries an ACTION_VIEW chooser
 * for each candidate MIME type in order. For direct rows not yet opened, the chooser reports the
 * picked app through a private broadcast carrying a one-time receipt, and fileOpened then persists
 * the opened flag on the worker. The shared state is the generation counter, the destroyed flag
 * and the file-choice fields, and destroy tears all of it down.
 */
package cn.midelia.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Its fields are changed on the main thread, except where the worker reads destroyed or the
 * captured rows, so worker results always come back through the ui handler.
 */
final class NativeDownloads {
    /**
     * Joined with the package name and a random UUID in watchFileChoice, which gives each instance
     * its own broadcast action.
     */
    private static final String FILE_OPENED_ACTION_PREFIX = ".OPEN_DOWNLOAD.";
    /**
     * Extra that carries the one-time receipt token the receiver compares against fileChoiceKey.
     */
    private static final String EXTRA_FILE_OPENED_RECEIPT = "receipt";
    private final Activity activity;
    private final DownloadManager manager;
    private final DownloadArtwork artwork;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so file probes and opened-marks run one at a time in submission order;
     * destroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The observer is kept as one instance so destroy can pass the same reference to
     * unobserveRecords.
     */
    private final Runnable recordObserver = this::readDownloadBadge;
    /**
     * Keys of rows whose probe is in flight, which blocks a second open of the same row until the
     * posted result removes the key.
     */
    private final Set<String> opening = new HashSet<>();
    private final Map<String, RowView> rowViews = new LinkedHashMap<>();
    /**
     * The listener is held in a field so destroy can remove exactly this listener from
     * previewHost.
     */
    private final View.OnLayoutChangeListener previewLayout =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> layoutTabPreview();
    /**
     * Volatile because the worker thread reads it in open and in fileOpened after the main thread
     * sets it in destroy.
     */
    private volatile boolean destroyed;
    /**
     * fileChoiceAction and fileChoiceReceiver are created once and reused, while the other
     * fileChoice fields describe at most one pending chooser and are cleared by cancelFileChoice.
     */
    private String fileChoiceAction;
    private PendingIntent fileChoice;
    private BroadcastReceiver fileChoiceReceiver;
    private Row fileChoiceRow;
    private String fileChoiceOwner;
    private String fileChoiceKey;
    private boolean clearing;
    private boolean confirming;
    private String departingTo;
    /**
     * open captures the value before starting work and checks it again when the result arrives,
     * and destroy increments it.
     */
    private int generation;
    private View previewHost;
    private boolean selectionMode;
    /**
     * Captured as the owner of a pending chooser and compared again in fileOpened before
     * repainting.
     */
    private String displayedOwner = "guest";
    private List<Row> allRows = Collections.emptyList();

    /**
     * One download record: direct rows are found through directId and localUri, the others through
     * the DownloadManager id.
     */
    private static final class Row {
        String key, name, mime, localUri, error, sourceKey, albumName, directId, orderLineId;
        long id, createdAt, done, total;
        int status, reason;
        boolean unopened;
        boolean savedFile;

        boolean direct() { return directId != null; }
        boolean publicationKnown;
    }

    /**
     * Holds the views of one row card together with the row it currently shows.
     */
    private static final class RowView {
        Row row;
        LinearLayout card;
        TextView state, action;
        ImageView cover;
        View newFileDot;
        CheckBox choice;
        GradientDrawable background;
        GradientDrawable selectionTint;
        ValueAnimator tintMotion;
        TextView percentage;
        ProgressBar progress;
        LinearLayout progressPanel;
        boolean hasAction;
        boolean hasReportedProgress;
        boolean hidingNewFile;
    }

    /**
     * Pairs a list of rows with a flag that records whether loading them failed.
     */
    private static final class SavedRows {
        final List<Row> rows;
        final boolean error;
        SavedRows(List<Row> rows, boolean error) { this.rows = rows; this.error = error; }
    }

    /**
     * Draws on a 72-unit square scaled to the view, so a 144 by 144 pixel view scales by 2 on each
     * axis; it is hidden from accessibility.
     */
    private final class ArchiveArtwork extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ArchiveArtwork() {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth()/72f, getHeight()/72f);
            paint.setStyle(Paint.Style.FILL);
            // The gradient fill comes first, and the shader is cleared so the border stroke that
            // follows uses its flat colour.
            paint.setShader(new LinearGradient(0,0,72,72,new int[]{0xff4b334b,0xff2f2234},null,Shader.TileMode.CLAMP)); canvas.drawRoundRect(1,1,71,71,20,20,paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); paint.setColor(0xff7c5a73); canvas.drawRoundRect(1,1,71,71,20,20,paint);
            paint.setColor(0xffefadc0); paint.setStrokeWidth(1.7f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            // One open path, stroked with round caps and joins, and the scale is undone by
            // restore.
            Path path=new Path(); path.moveTo(20,29); path.lineTo(20,24); path.quadTo(20,21,23,21); path.lineTo(31,21); path.lineTo(36,27); path.lineTo(50,27); path.quadTo(53,27,53,30); path.lineTo(53,47); path.quadTo(53,51,49,51); path.lineTo(24,51); path.quadTo(21,51,20,47); path.lineTo(17,35); path.quadTo(17,33,20,33); path.lineTo(46,33); path.lineTo(50,49); canvas.drawPath(path,paint); canvas.restore();
        }
    }

    /**
     * Draws on a 24-unit grid; the outline is built once in the constructor, so onDraw only scales
     * and strokes.
     */
    private final class ArchiveFileIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();

        ArchiveFileIcon() {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setColor(0xfff9cee2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.35f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            outline.moveTo(14, 2);
            outline.lineTo(5, 2);
            outline.quadTo(3, 2, 3, 4);
            outline.lineTo(3, 20);
            outline.quadTo(3, 22, 5, 22);
            outline.lineTo(19, 22);
            outline.quadTo(21, 22, 21, 20);
            outline.lineTo(21, 9);
            // After returning to (14,2), the path draws the folded corner down to (14,9) and
            // across to (21,9).
            outline.lineTo(14, 2);
            outline.lineTo(14, 9);
            outline.lineTo(21, 9);
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            canvas.drawPath(outline, paint);
            // Draws three short lines at y = 5, 8 and 11; the next step, 14, fails the bound.
            for (int y = 5; y < 14; y += 3) canvas.drawLine(8, y, 10, y, paint);
            canvas.drawRoundRect(7.5f, 16f, 11.5f, 20f, 1f, 1f, paint);
            canvas.restore();
        }
    }

    /**
     * Unless an implementation overrides them, canRetry answers true and orderLineId answers an
     * empty string.
     */
    interface Recovery {
        boolean retry();
        void returning();
        default boolean canRetry() { return true; }
        default String orderLineId() { return ""; }
    }

    private Runnable entryShown;
    private Runnable retryAccount;
    private LinearLayout rows;
    private NativeUnpackPanel unpackPanel;
    private Dialog dialog;

    /**
     * Any failing guard makes a tap do nothing: the row is not finished, its probe is already
     * running, the screen is destroyed, a mode or dialog is active, or the row is no longer
     * listed.
     */
    private void open(Row row) {
        if (row.status != DownloadManager.STATUS_SUCCESSFUL || opening.contains(row.key)
                || destroyed
                || selectionMode || clearing || confirming || !listed(row.key)) return;
        // Rows of kind PC get an explanation that the EXE file runs on a Windows computer and are
        // never launched.
        if ("PC".equals(kind(row))) {
            explain("这是电脑安装包",
                    "这个 EXE 文件需要在 Windows 电脑上运行，不能在安卓手机中安装");
            return;
        }
        int loadGeneration = generation;
        // The row is marked and repainted before the worker starts, so the pending state shows
        // while the probe runs.
        opening.add(row.key);
        renderKeepingPosition(loadGeneration);
        try {
            worker.execute(() -> {
                Uri source = null;
                String mime = null;
                boolean missing = false;
                String notice = null;
                try {
                    // Direct rows parse their stored localUri, and the other rows ask
                    // DownloadManager for the URI of their id.
                    source = row.direct()
                            ? (row.localUri == null ? null : Uri.parse(row.localUri))
                            : manager.getUriForDownloadedFile(row.id);
                    // When the first lookup gives nothing, a recorded content URI is still
                    // accepted.
                    if (source == null && row.localUri != null) {
                        Uri recorded = Uri.parse(row.localUri);
                        if ("content".equalsIgnoreCase(recorded.getScheme())) {
                            source = recorded;
                        }
                    }
                    // Only content URIs go on; null or any other scheme is handled the same way as
                    // a missing file.
                    if (source == null || !"content".equalsIgnoreCase(source.getScheme())) {
                        throw new FileNotFoundException();
                    }
                    // The descriptor is opened read-only only to prove the file can be read, and
                    // try-with-resources closes it at once.
                    try (ParcelFileDescriptor ignored = activity.getContentResolver()
                            .openFileDescriptor(source, "r")) {
                        if (ignored == null) throw new FileNotFoundException();
                        mime = activity.getContentResolver().getType(source);
                    }
                } catch (FileNotFoundException ignored) {
                    // confirmedFileMissing separates a moved or deleted file from a file service
                    // that is only unavailable for now, and each case gets its own message.
                    missing = confirmedFileMissing(source);
                    notice = missing
                            ? "文件可能已移动或删除"
                            : "文件服务暂时不可用，请稍后重试";
                } catch (SecurityException ignored) {
                    notice = "系统暂未允许读取此文件，请从手机文件管理中尝试打开";
                } catch (Exception ignored) {
                    notice = "文件暂时无法读取，请稍后重试";
                }
                // The results are copied into effectively final locals so the posted lambda can
                // capture them.
                String contentType = mime;
                if (destroyed) return;
                Uri uri = source;
                boolean gone = missing;
                String failure = notice;
                ui.post(() -> {
                    // Results from an earlier generation are dropped.
                    if (!current(loadGeneration)) return;
                    opening.remove(row.key);
                    // When the screen changed during the probe, the pending mark is only cleared
                    // and the row repainted, with no launch or prompt.
                    if (selectionMode || unpackPanel != null || !listed(row.key)) {
                        renderKeepingPosition(loadGeneration);
                        return;
                    }
                    // A temporary failure calls neither method, so the row's missing state stays
                    // as it was.
                    if (gone) rememberMissing(row);
                    else if (failure == null) forgetMissing(row);
                    renderKeepingPosition(loadGeneration);
                    // The repaint above still runs, but no prompt or launch appears while a
                    // confirmation is open or the screen is leaving.
                    if (confirming || departingTo != null) return;
                    if (gone) missingFile(row);
                    else if (failure != null) showRetryHint(failure);
                    else launch(row, uri, contentType);
                });
            });
        } catch (RejectedExecutionException ignored) {
            // After worker shutdown, execute throws, so the pending mark is undone here.
            opening.remove(row.key);
        }
    }

    /**
     * Keeps only the bare type/subtype in lower case; for example, "Video/MP4; codecs=x" becomes
     * "video/mp4". Octet-stream is skipped here because mimeTypes always appends it last.
     */
    private void addMime(LinkedHashSet<String> types, String mime) {
        if (mime == null) return;
        String normalized = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (normalized.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
                && !normalized.equals("application/octet-stream")) {
            types.add(normalized);
        }
    }

    /**
     * Known kinds get fixed types, and other kinds use the provider's type and then the row's
     * type. The set keeps order and drops duplicates, so image/png from both gives [image/png,
     * application/octet-stream].
     */
    private LinkedHashSet<String> mimeTypes(Row row, String provider) {
        LinkedHashSet<String> types = new LinkedHashSet<>();
        String fileKind = kind(row);
        if ("MP4".equals(fileKind)) {
            types.add("video/mp4");
        } else if ("ZIP".equals(fileKind)) {
            types.add("application/zip");
            types.add("application/x-zip-compressed");
        } else if ("RAR".equals(fileKind)) {
            types.add("application/vnd.rar");
            types.add("application/x-rar-compressed");
        } else if ("7Z".equals(fileKind)) {
            types.add("application/x-7z-compressed");
        } else if ("APK".equals(fileKind)) {
            types.add("application/vnd.android.package-archive");
        } else {
            addMime(types, provider);
            addMime(types, row.mime);
        }
        // Generic type is always tried last as a fallback.
        types.add("application/octet-stream");
        return types;
    }

    private void launch(Row row, Uri uri, String provider) {
        // The ClipData carries the URI, so the read grant also reaches the app picked through the
        // chooser.
        ClipData grant = ClipData.newRawUri(filename(row), uri);
        for (String mime : mimeTypes(row, provider)) {
            Intent open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            open.setClipData(grant);
            try {
                // The first type whose intent resolves opens a chooser, and a chooser opened this
                // way ends the loop.
                if (open.resolveActivity(activity.getPackageManager()) != null) {
                    IntentSender chosen = watchFileChoice(row);
                    Intent chooser = Intent.createChooser(open,
                            "MP4".equals(kind(row)) ? "选择视频播放器" : "选择打开或解压工具", chosen);
                    chooser.setClipData(grant);
                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(chooser);
                } else {
                    // When the type does not resolve, a direct start is still tried; if it throws
                    // ActivityNotFoundException, the next type is used.
                    activity.startActivity(open);
                    // A direct start has no chooser callback, so the file is marked opened at
                    // once.
                    fileOpened(displayedOwner, row);
                }
                return;
            } catch (ActivityNotFoundException ignored) {
                // A pending chooser receipt is revoked before the next type is tried.
                cancelFileChoice();
            } catch (Exception failed) {
                // Any other failure stops the loop after one explanation.
                cancelFileChoice();
                explain("未能打开文件",
                        "系统暂时无法把文件交给打开工具，请在手机文件管理中尝试打开");
                return;
            }
        }
        // This point is reached only when every candidate type failed with
        // ActivityNotFoundException.
        String title = "MP4".equals(kind(row)) ? "还没有合适的视频播放器" : "还没有合适的打开工具";
        String hint = "MP4".equals(kind(row))
                ? "MP4 视频无需解压，可安装视频播放器后回到这里打开"
                : "手机中没有找到能打开这类文件的应用。ZIP 压缩包需要解压工具；安装后可回到这里重试";
        explain(title, hint);
    }

    /**
     * Returns null except for direct rows not yet opened. The receiver is registered only once per
     * instance, and each call issues a fresh receipt, so a broadcast from an earlier chooser is
     * ignored.
     */
    private IntentSender watchFileChoice(Row row) {
        cancelFileChoice();
        if (!row.direct() || !row.unopened) return null;
        if (fileChoiceReceiver == null) {
            fileChoiceAction = activity.getPackageName() + FILE_OPENED_ACTION_PREFIX
                    + UUID.randomUUID();
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A receipt that does not match the current key is stale or cancelled.
                    if (fileChoiceKey == null
                            || !fileChoiceKey.equals(intent.getStringExtra(EXTRA_FILE_OPENED_RECEIPT))) {
                        return;
                    }
                    // The row and owner are copied because cancelFileChoice clears these fields.
                    Row chosen = fileChoiceRow;
                    String owner = fileChoiceOwner;
                    cancelFileChoice();
                    fileOpened(owner, chosen);
                }
            };
            IntentFilter filter = new IntentFilter(fileChoiceAction);
            // From API 33 the receiver is registered as not exported; the intent below is also
            // limited to this package.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            fileChoiceReceiver = receiver;
        }
        fileChoiceRow = row;
        fileChoiceOwner = displayedOwner;
        fileChoiceKey = UUID.randomUUID().toString();
        Intent choice = new Intent(fileChoiceAction)
                .setPackage(activity.getPackageName())
                .putExtra(EXTRA_FILE_OPENED_RECEIPT, fileChoiceKey);
        // The broadcast is one-shot and immutable, so the chooser can fire it once and cannot
        // change its receipt.
        fileChoice = PendingIntent.getBroadcast(activity, 0, choice,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        return fileChoice.getIntentSender();
    }

    /**
     * Leaves the receiver and action registered for reuse; only destroy unregisters them.
     */
    private void cancelFileChoice() {
        if (fileChoice != null) fileChoice.cancel();
        fileChoice = null;
        fileChoiceKey = null;
        fileChoiceRow = null;
        fileChoiceOwner = null;
    }

    private void fileOpened(String owner, Row row) {
        // Marking applies only to direct rows still flagged unopened; the write runs on the
        // worker.
        if (destroyed || !row.direct() || !row.unopened) return;
        worker.execute(() -> {
            boolean marked;
            // An IOException or a false result ends the task with no UI change.
            try { marked = DirectDownloadService.markOpened(activity, owner, row.directId, row.localUri); }
            catch (IOException failed) { return; }
            if (!marked) return;
            ui.post(() -> {
                // Repaint only while the same owner's screen is still showing.
                if (destroyed || !owner.equals(displayedOwner)
                        || !owner.equals(DirectDownloadService.owner())) return;
                // Only entries with both the same key and the same localUri are cleared, so a row
                // that now points at another file keeps its new-file mark.
                for (Row item : allRows) {
                    if (item.key.equals(row.key)
                            && Objects.equals(item.localUri, row.localUri)) {
                        item.unopened = false;
                    }
                }
                RowView view = rowViews.get(row.key);
                if (view != null) paintNewFile(view);
            });
        });
    }

    /**
     * Sets destroyed and increments generation, so worker tasks stop posting and queued results
     * fail their checks. It then unregisters the observer and receiver, drops every queued ui
     * callback and interrupts the worker.
     */
    void destroy() {
        dismissMissingPrompt();
        dismissConfirmation();
        cancelRecordRetries();
        retryAccount = null;
        entryShown = null;
        cancelPendingOpen();
        clearViewportRestore();
        destroyed = true;
        generation++;
        DirectDownloadService.unobserveRecords(recordObserver);
        updateHistoryViewer();
        cancelFileChoice();
        if (fileChoiceReceiver != null) {
            activity.unregisterReceiver(fileChoiceReceiver);
            fileChoiceReceiver = null;
        }
        if (previewHost != null) {
            previewHost.removeOnLayoutChangeListener(previewLayout);
            previewHost = null;
        }
        artwork.close();
        if (dialog != null) dialog.dismiss();
        // Drops every result the worker has posted but the main thread has not yet run.
        ui.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    /**
     * Only start is required. startChecked wraps its text as a non-expired RetryResult,
     * startSourceChecked by default reports that the original order was not found, and both cancel
     * methods do nothing.
     */
    interface RecordRetry {
        void start(String key, java.util.function.Consumer<String> done);

        default void startChecked(String key, java.util.function.Consumer<RetryResult> done) {
            start(key, message -> done.accept(RetryResult.message(message)));
        }

        default void startSourceChecked(String sourceKey, long orderId,
                                        java.util.function.Consumer<RetryResult> done) {
            done.accept(RetryResult.message("暂未找到原订单，记录已保留"));
        }

        default void cancel(String key) {}

        default void cancelSource(String sourceKey) {}
    }

    static final class RetryResult {
        final String message;
        final boolean expired;

        RetryResult(String message, boolean expired) {
            // A null message is stored as an empty string, so readers never see null.
            this.message = message == null ? "" : message;
            this.expired = expired;
        }

        static RetryResult message(String message) {
            return new RetryResult(message, false);
        }

        /**
         * Builds the one result flagged expired, with a message that the work's download link has
         * expired.
         */
        static RetryResult expired() {
            return new RetryResult("该作品下载链接已到期", true);
        }
    }

    /**
     * Holds a row key, a top offset, a focus-follow flag and a scroll value.
     */
    private static final class ViewportAnchor {
        String key; int top; boolean followFocus; int scroll;
    }
}
