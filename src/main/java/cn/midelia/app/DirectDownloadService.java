/*
 * Runs direct file downloads as a foreground data-sync service and keeps a per-account history of
 * them in a JSON file guarded by STORE_LOCK. Static entry points such as enqueue, cancel and the
 * delete methods check the owner against currentOwner, copy the in-memory map, edit the copy and
 * commit it (write, then swap), so readers never see a half-edited map. enqueue writes a queued
 * record and starts the service with an id and attempt number. onStartCommand hands each request
 * to one worker thread, where download streams the body into a pending MediaStore Downloads item
 * and publishes it. The attempt counter lets stale workers, late progress writes and late failures
 * see that their record has moved on.
 */
package cn.midelia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirectDownloadService extends Service {
    /**
     * Start intents with any other action are not processed as downloads; they only give the
     * service a chance to stop through finishIfIdle.
     */
    private static final String ACTION = "cn.midelia.app.DIRECT_DOWNLOAD";
    /**
     * Written by cancel. A worker that fails afterwards checks isCancelled and leaves this status
     * in place instead of overwriting it with a failure.
     */
    public static final int CANCELLED = 32;
    private static final String CHANNEL = "manhui_direct_downloads";
    /**
     * Relative path used for every MediaStore insert. deletionFileStateLocked accepts a file only
     * when its RELATIVE_PATH equals this value, with or without a trailing slash.
     */
    private static final String DOWNLOAD_DIRECTORY = Environment.DIRECTORY_DOWNLOADS
            + "/漫绘AI";
    /**
     * One id shared by the foreground notification, the final status notification and the
     * PendingIntent request code, so each new notification replaces the previous one.
     */
    private static final int NOTIFICATION = 12012;
    /**
     * Guards memory, memoryPath, interruptedCleanup and all reads and writes of the record file.
     * Each store method loads, copies, edits and commits while holding it.
     */
    private static final Object STORE_LOCK = new Object();
    /**
     * Guards historyViewer, historyViewerToken and writes to currentOwner so an owner switch and
     * the viewer reset are seen together. It is separate from STORE_LOCK, which is why store
     * methods re-check the owner after slow steps.
     */
    private static final Object VIEWER_LOCK = new Object();
    /**
     * Callbacks run on the main looper. A copy-on-write set lets observers register or unregister
     * while a notification round is iterating.
     */
    private static final Set<Runnable> recordObservers =
            new CopyOnWriteArraySet<>();
    /**
     * Coalesces bursts of store changes: while one main-thread callback is queued, further signals
     * are dropped because the queued round runs every observer anyway.
     */
    private static final AtomicBoolean recordSignalPending =
            new AtomicBoolean();
    /**
     * Content URIs of failed or cancelled records found by the last full load. They are scanned
     * once for leftover pending items and then replaced with an empty list.
     */
    private static List<String> interruptedCleanup = Collections.emptyList();
    /**
     * Volatile because owner() and enqueue read it without a lock; writes happen under VIEWER_LOCK
     * in setOwner.
     */
    private static volatile String currentOwner = "guest";
    /**
     * Empty when nobody is viewing history. The token below is bumped on every change, so a token
     * handed out earlier stops matching once the viewer or owner changes; 0 always means no
     * viewer.
     */
    private static String historyViewer = "";
    private static long historyViewerToken;
    /**
     * The live service instance, set in onCreate and cleared in onDestroy. Static methods use it
     * to reach the running transfer for cancellation and progress display.
     */
    private static volatile DirectDownloadService running;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so downloads run one after another in submission order and at most one
     * Transfer is active.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps each id to the attempt handed to the worker and not yet finished. It is read and
     * changed from main-thread callbacks and from finish, which is posted to the main handler.
     */
    private final Map<String, Long> scheduled = new HashMap<>();
    /**
     * Set by the worker when download begins and cleared when it ends. cancel and indicators read
     * it from other threads.
     */
    private volatile Transfer active;
    /**
     * Cached copy of the record file. It is null until the first load and is replaced as a whole
     * on commit, never edited in place.
     */
    private static LinkedHashMap<String, Entry> memory;
    /**
     * Path the cache was loaded from. A different files directory path forces a fresh read instead
     * of reusing memory.
     */
    private static String memoryPath;
    /**
     * True while startForeground has succeeded and stopForeground has not been called since.
     * onStartCommand retries foreground entry when it is false.
     */
    private boolean foreground;
    /**
     * Latest start id, passed to stopSelfResult so that a stop request made after a newer start
     * does not end the service.
     */
    private int lastStartId;
    /**
     * Once set, finishIfIdle does nothing and new start commands are rejected with a failure.
     */
    private volatile boolean shuttingDown;

    public static String owner() { return currentOwner; }
    /**
     * Any value DownloadOwnerPolicy.account rejects becomes "guest". A real change also clears the
     * history viewer and bumps the token, so tokens issued to the previous owner's screens stop
     * matching. Observers are signalled outside the lock.
     */
    public static void setOwner(String owner) {
        if (!DownloadOwnerPolicy.account(owner)) owner = "guest";
        synchronized (VIEWER_LOCK) {
            if (owner.equals(currentOwner)) return;
            currentOwner = owner; historyViewer = ""; historyViewerToken++;
        }
        signalRecordsChanged();
    }
    /**
     * Records the owner as the viewer only if it is an account and equals currentOwner, and
     * returns the new token. Otherwise the viewer is cleared and 0 is returned. Example: with
     * currentOwner "a", a call for "b" leaves the viewer empty and returns 0, while a call for "a"
     * returns the bumped token.
     */
    static long setHistoryViewer(String owner) {
        synchronized (VIEWER_LOCK) {
            historyViewer = !DownloadOwnerPolicy.account(owner)
                    || !owner.equals(currentOwner) ? "" : owner;
            historyViewerToken++; return historyViewer.isEmpty() ? 0 : historyViewerToken;
        }
    }
    /**
     * Only the holder of the latest token can clear the viewer. A 0 or stale token is ignored, so
     * an older screen closing does not clear a newer viewer.
     */
    static void clearHistoryViewer(long token) {
        synchronized (VIEWER_LOCK) {
            if (token != 0 && token == historyViewerToken) {
                historyViewer = ""; historyViewerToken++;
            }
        }
    }
    /**
     * All three must hold: a non-zero token that is current, the owner being the viewer, and that
     * owner still being currentOwner.
     */
    private static boolean isHistoryViewer(String owner, long token) {
        synchronized (VIEWER_LOCK) {
            return token != 0 && token == historyViewerToken
                    && owner.equals(historyViewer) && owner.equals(currentOwner);
        }
    }
    /**
     * Same owner checks as isHistoryViewer but without a token. The worker uses it at completion
     * to decide whether the new file needs an unacknowledged-completion flag.
     */
    private static boolean viewingHistory(String owner) {
        synchronized (VIEWER_LOCK) {
            return owner.equals(historyViewer) && owner.equals(currentOwner);
        }
    }
    static void observeRecords(Runnable observer) {
        recordObservers.add(Objects.requireNonNull(observer));
    }
    static void unobserveRecords(Runnable observer) {
        recordObservers.remove(observer);
    }
    /**
     * Returns early when nobody is listening, or when a round is already queued. The flag is
     * cleared before observers run, so changes made during a callback schedule another round. If
     * post fails, the flag is reset so later signals can still post.
     */
    private static void signalRecordsChanged() {
        if (recordObservers.isEmpty()
                || !recordSignalPending.compareAndSet(false, true)) return;
        if (!RecordSignals.MAIN.post(() -> {
            recordSignalPending.set(false);
            for (Runnable observer : recordObservers) observer.run();
        })) recordSignalPending.set(false);
    }

    public static String enqueue(Context context, String url, String userAgent,
                                 String cookie, String name, String mime) throws IOException {
        return enqueue(context, url, userAgent, cookie, name, mime, "");
    }

    /**
     * Validates the order line id (empty or 32 lowercase hex), requires an account owner and an
     * allowed URL. Under STORE_LOCK it then either returns an already running record or starts a
     * new attempt on a reusable or fresh record, and only then starts the service.
     */
    public static String enqueue(Context context, String url, String userAgent,
                                 String cookie, String name, String mime,
                                 String orderLineId) throws IOException {
        String line = orderLineId == null ? "" : orderLineId;
        if (!line.isEmpty() && !line.matches("[a-f0-9]{32}")) {
            throw new IOException("下载订单标识无效");
        }
        String owner = currentOwner;
        if (!DownloadOwnerPolicy.account(owner)) {
            throw new IOException("请先登录，再从订单下载");
        }
        if (!DirectDownloadPolicy.allowed(url)) {
            throw new IOException("不支持这个下载地址");
        }
        Context app = context.getApplicationContext();
        String id;
        long attempt;
        String sourceKey = DirectDownloadPolicy.sourceKey(url);
        synchronized (STORE_LOCK) {
            loadLocked(app);
            Entry existing = null;
            Entry retry = null;
            int existingMatch = 0;
            int retryMatch = 0;
            for (Entry entry : memory.values()) {
                // Hidden entries and other owners' entries never match.
                if (entry.hidden || !owner.equals(entry.record.owner)) continue;
                boolean sameLine = !line.isEmpty() && line.equals(entry.record.orderLineId);
                boolean legacySource = entry.record.orderLineId.isEmpty()
                        && sourceKey.equals(entry.sourceKey);
                // A record with the same order line id scores 2. A record without any order line
                // id and with the same source key scores 1. Example: a new call with line L
                // matches a record stored with L at 2, and a line-less record for the same URL at
                // 1.
                int match = sameLine ? 2 : legacySource ? 1 : 0;
                if (match == 0) continue;
                // Active records become the candidate to return. Finished records that
                // DirectDownloadRetryPolicy.reusable accepts become the retry candidate, chosen by
                // higher score and then by newer createdAt.
                if (DirectDownloadPolicy.active(entry.record.status)) {
                    if (existing == null || match > existingMatch) {
                        existing = entry; existingMatch = match;
                    }
                } else if (DirectDownloadRetryPolicy.reusable(entry.record.status, entry.hidden)
                        && (retry == null || match > retryMatch
                        || match == retryMatch
                        && entry.record.createdAt > retry.record.createdAt)) {
                    retry = entry; retryMatch = match;
                }
            }
            // The running record wins unless a retry candidate matches better. Example: an active
            // line-less match (1) against a failed record with the same line (2) starts a new
            // attempt on the failed record.
            if (existing != null && existingMatch >= retryMatch) {
                // Stamps the line id onto a line-less record, so later calls for this line match
                // it at score 2.
                if (existing.record.orderLineId.isEmpty() && !line.isEmpty()) {
                    LinkedHashMap<String, Entry> next = copyStore();
                    next.get(existing.record.id).record.orderLineId = line;
                    commitLocked(app, next);
                }
                return existing.record.id;
            }
            if (retry != null) {
                // Can throw RetryBlockedException before anything is written, leaving the store
                // and the old record unchanged.
                confirmRetryDestinationAbsent(app, retry.record.contentUri);
            }
            boolean retrying = retry != null;
            // The retry entry is copied so that the cached map is not changed before commit. A
            // retry keeps its id, owner, name and createdAt, so history order does not change.
            Entry entry = retrying ? retry.copy() : new Entry();
            Record record = retrying ? entry.record : new Record();
            if (!retrying) {
                record.owner = owner;
                record.id = UUID.randomUUID().toString();
                record.name = DirectDownloadPolicy.safeName(name);
                record.createdAt = System.currentTimeMillis();
                entry.record = record; entry.sourceKey = sourceKey;
            }
            // The MIME type is recomputed on each attempt from the stored name, the caller's type
            // and the URL.
            record.mime = DirectDownloadPolicy.mime(record.name, mime, url);
            entry.sourceKey = sourceKey; record.orderLineId = line;
            // Resets the record to the queued state (status 1) with no file, no error and an
            // unknown total of -1.
            record.savedFile = false;
            record.publicationKnown = true; record.unopened = false;
            record.completionPending = false;
            record.contentUri = ""; record.error = ""; record.status = 1;
            record.done = 0L; record.total = -1L; id = record.id;
            // Bumping the attempt makes any older worker, progress write or failure that carries
            // the previous attempt number a no-op.
            attempt = entry.attempt + 1; entry.attempt = attempt;
            LinkedHashMap<String, Entry> next = copyStore();
            next.put(id, entry); commitLocked(app, next);
        }
        // The URL, user agent and cookie travel only in the intent and are never stored. The
        // header helper is passed limits of 1024 and 16 KiB.
        Intent intent = new Intent(app, DirectDownloadService.class)
                .setAction(ACTION).putExtra("id", id).putExtra("attempt", attempt)
                .putExtra("url", url).putExtra("ua", DirectDownloadPolicy.header(userAgent, 1024))
                .putExtra("cookie", DirectDownloadPolicy.header(cookie, 16 * 1024));
        try {
            // A null component or a thrown exception means no service will run this attempt, so
            // the record is marked failed right away.
            if (app.startForegroundService(intent) == null) {
                throw new IllegalStateException("Service unavailable");
            }
        } catch (RuntimeException error) {
            markFailure(app, id, attempt, "手机未能启动下载服务，请回订单重试", false);
            DirectDownloadService service = running;
            // If a service instance exists, it is asked on its main thread to stop when idle.
            // lastStartId is read when the post runs, not now.
            if (service != null) service.main.post(() ->
                    service.finishIfIdle(service.lastStartId, null));
            throw new IOException("手机未能启动下载服务", error);
        }
        return id;
    }

    /**
     * A retry may proceed only when the old record has no content URI, or when its URI is a media
     * URI whose query returns no row. Every other outcome throws RetryBlockedException: a
     * non-media URI, a null cursor, any existing row, or any query error. For an existing row,
     * mayRemovePending only chooses which message is used.
     */
    private static void confirmRetryDestinationAbsent(
            Context context, String contentUri) throws RetryBlockedException {
        if (contentUri == null || contentUri.isEmpty()) return;
        if (!DirectDownloadPolicy.mediaUri(contentUri)) {
            throw new RetryBlockedException(
                    "原下载文件状态暂未确认，记录已保留，请稍后重试或到手机文件管理查看");
        }
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(contentUri),
                new String[]{MediaStore.MediaColumns.IS_PENDING,
                        MediaStore.MediaColumns.OWNER_PACKAGE_NAME},
                null, null, null)) {
            if (cursor == null) throw new RetryBlockedException(
                    "原下载文件暂不可读取，记录已保留，请稍后重试");
            if (cursor.moveToFirst()) {
                if (DirectDownloadPolicy.mayRemovePending(contentUri,
                        cursor.getInt(0), cursor.getString(1),
                        context.getPackageName(), false)) {
                    throw new RetryBlockedException(
                            "上次下载的临时文件暂未清理完成，记录已保留，请稍后重试");
                }
                throw new RetryBlockedException(
                        "原下载文件可能已保存，记录已保留，请先到手机文件管理查看");
            }
        } catch (RetryBlockedException error) {
            throw error;
        } catch (Exception error) {
            throw new RetryBlockedException("原下载文件状态暂不可确认，记录已保留，请稍后重试");
        }
    }

    /**
     * Defaults to the owner who is signed in at the time of the call.
     */
    public static List<Record> records(Context context) throws IOException {
        return records(context, currentOwner);
    }

    /**
     * active is true when the owner has any active record. progress is -1 or a value capped at
     * 990. complete is true when a published completion has not yet been acknowledged.
     */
    static final class Indicators {
        final boolean active;
        final int progress;
        final boolean complete;

        private Indicators(boolean active, int progress, boolean complete) {
            this.active = active;
            this.progress = progress;
            this.complete = complete;
        }
    }

    /**
     * Loads without starting interrupted-file cleanup, so frequent polling does not spawn cleanup
     * threads. The owner is checked again after the scan, because setOwner does not take
     * STORE_LOCK and the owner may change meanwhile.
     */
    static Indicators indicators(Context context, String owner) throws IOException {
        synchronized (STORE_LOCK) {
            if (!isActiveOwner(owner)) return new Indicators(false, -1, false);
            loadLocked(context, false);
            DirectDownloadService service = running;
            Transfer transfer = service == null ? null : service.active;
            Record visible = null;
            Record newest = null;
            boolean active = false;
            boolean complete = false;
            for (Entry entry : memory.values()) {
                Record record = entry.record;
                if (entry.hidden || !owner.equals(record.owner)) continue;
                if (record.completionPending && publishedReceipt(record)) complete = true;
                if (!DirectDownloadPolicy.active(record.status)) continue;
                active = true;
                // Prefers the record the worker is transferring (same id and attempt, not
                // cancelled). Otherwise it uses the newest record in status 2.
                if (transfer != null && !transfer.cancelled
                        && record.id.equals(transfer.id)
                        && entry.attempt == transfer.attempt) visible = record;
                if (record.status == 2 && (newest == null
                        || record.createdAt > newest.createdAt)) newest = record;
            }
            if (!isActiveOwner(owner)) return new Indicators(false, -1, false);
            Record source = visible == null ? newest : visible;
            // Capped at 990 on the 1000-point scale used by the notification bar, so an unfinished
            // download never shows as full.
            int progress = source == null ? -1 : Math.min(990,
                    DirectDownloadPolicy.progress(source.done, source.total));
            return new Indicators(active, progress, complete);
        }
    }

    private static boolean isActiveOwner(String owner) {
        return DownloadOwnerPolicy.account(owner) && owner.equals(currentOwner);
    }

    /**
     * True only for records at status 8 with a saved file at a media URI. Only such records keep
     * unopened and completionPending when loaded.
     */
    private static boolean publishedReceipt(Record record) {
        return record.status == 8 && record.savedFile
                && DirectDownloadPolicy.mediaUri(record.contentUri);
    }

    /**
     * Clears completionPending on all of the owner's visible records, but only for the current
     * history-viewer token. The token is checked again before commit, so a viewer that changed
     * during the scan writes nothing.
     */
    static void acknowledgeCompletions(
            Context context, String owner, long viewerToken) throws IOException {
        synchronized (STORE_LOCK) {
            if (!isActiveOwner(owner) || !isHistoryViewer(owner, viewerToken)) return;
            loadLocked(context); LinkedHashMap<String, Entry> next = null;
            for (Entry entry : memory.values()) {
                Record record = entry.record;
                if (entry.hidden || !owner.equals(record.owner)
                        || !record.completionPending) continue;
                if (next == null) next = copyStore();
                next.get(record.id).record.completionPending = false;
            }
            if (next != null && isHistoryViewer(owner, viewerToken)) {
                commitLocked(context, next);
            }
        }
    }

    /**
     * Returns true when the id names a published receipt of this owner at exactly the given URI.
     * The store is written only if the record was still unopened, so repeated opens cost no write.
     */
    static boolean markOpened(Context context, String owner, String id,
                              String contentUri) throws IOException {
        synchronized (STORE_LOCK) {
            if (!isActiveOwner(owner)) return false;
            loadLocked(context); Entry entry = memory.get(id);
            if (!isActiveOwner(owner) || entry == null || entry.hidden
                    || !owner.equals(entry.record.owner)
                    || !publishedReceipt(entry.record)
                    || !entry.record.contentUri.equals(contentUri)) return false;
            if (entry.record.unopened) {
                LinkedHashMap<String, Entry> next = copyStore();
                next.get(id).record.unopened = false; commitLocked(context, next);
            }
            return true;
        }
    }

    /**
     * Throws if the signed-in owner changed, and returns null for missing, hidden or non-visible
     * records. The copy gets sourceKey from the entry, because Record(Record) does not carry it.
     */
    public static Record recordState(Context context, String id, String owner) throws IOException {
        synchronized (STORE_LOCK) {
            if (!Objects.equals(owner, currentOwner)) throw new IOException("账号已变化，原记录已保留");
            loadLocked(context);
            Entry entry = memory.get(id);
            if (entry == null || entry.hidden
                    || !DownloadOwnerPolicy.visible(entry.record.owner, owner)) return null;
            Record record = new Record(entry.record);
            record.sourceKey = entry.sourceKey;
            return record;
        }
    }

    /**
     * Copies visible records under the lock, then asks MediaStore for current display names
     * outside it, so slow provider queries do not block store writers. A file renamed elsewhere
     * shows its new name; unreadable items keep the stored name.
     */
    static List<Record> records(Context context, String owner) throws IOException {
        ArrayList<Record> records = new ArrayList<>();
        synchronized (STORE_LOCK) {
            loadLocked(context);
            for (Entry entry : memory.values()) {
                if (entry.hidden || !DownloadOwnerPolicy.visible(entry.record.owner, owner)) continue;
                Record record = new Record(entry.record);
                record.sourceKey = entry.sourceKey;
                records.add(record);
            }
        }
        for (Record record : records) {
            if (!DirectDownloadPolicy.mediaUri(record.contentUri)) continue;
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(record.contentUri),
                    new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (name != null && !name.trim().isEmpty()) record.name = name;
                }
            } catch (Exception ignored) {
                // Keep the stored name when the media item cannot be read.
            }
        }
        // Sorted newest first by createdAt; retries keep their place because createdAt is kept.
        records.sort((first, second) -> Long.compare(
                second.createdAt, first.createdAt)); return records;
    }

    public static void deleteRecords(Context context, Collection<String> ids) throws IOException {
        deleteRecords(context, ids, currentOwner);
    }

    public static void deleteRecords(Context context, Collection<String> ids,
                                     String owner) throws IOException {
        deleteRecordsChecked(context, ids, owner);
    }

    /**
     * Removes only terminal records visible to this owner. Unknown, active or foreign ids are
     * skipped silently. Returns the ids actually removed, and writes the file only if the set is
     * not empty.
     */
    public static Set<String> deleteRecordsChecked(Context context,
                                                   Collection<String> ids,
                                                   String owner) throws IOException {
        synchronized (STORE_LOCK) {
            if (!Objects.equals(owner, currentOwner)) {
                throw new IOException("账号已变化，原记录已保留");
            }
            loadLocked(context);
            LinkedHashMap<String, Entry> next = copyStore();
            Set<String> removed = new LinkedHashSet<>();
            for (String id : ids) {
                Entry entry = next.get(id);
                if (entry != null && DownloadOwnerPolicy.visible(entry.record.owner, owner)
                        && DirectDownloadPolicy.terminal(entry.record.status)) {
                    next.remove(id);
                    removed.add(id);
                }
            }
            if (!removed.isEmpty()) commitLocked(context, next);
            return Collections.unmodifiableSet(removed);
        }
    }

    /**
     * Result of deletionFileStateLocked. AVAILABLE means an owned, readable published file;
     * MISSING means its row or data is gone; UNSAVED means the record never saved a file; UNKNOWN
     * covers every case that cannot be confirmed.
     */
    public enum DeletionFileState {
        AVAILABLE,
        MISSING,
        UNSAVED,
        UNKNOWN
    }

    /**
     * removedIds are records dropped from history, deletedFileIds are records whose file was also
     * deleted, and deletedFiles is that count.
     */
    public static final class DeleteRecordsResult {
        public final Set<String> removedIds;
        public final Set<String> deletedFileIds;
        public final int deletedFiles;

        private DeleteRecordsResult(Set<String> removedIds, Set<String> deletedFileIds) {
            this.removedIds = Collections.unmodifiableSet(removedIds);
            this.deletedFileIds = Collections.unmodifiableSet(deletedFileIds);
            this.deletedFiles = deletedFileIds.size();
        }
    }

    /**
     * Same checks deleteRecordsAndFilesChecked applies, so a caller can preview the outcome for
     * one record and the URI it has shown.
     */
    public static DeletionFileState deletionFileState(
            Context context, String id, String owner, String expectedUri) throws IOException {
        synchronized (STORE_LOCK) {
            requireDeletionOwner(owner);
            loadLocked(context);
            return deletionFileStateLocked(context, id, owner, expectedUri);
        }
    }

    /**
     * Maps each record id to the URI the caller expects. UNKNOWN keeps the record. MISSING and
     * UNSAVED drop only the record. AVAILABLE deletes the media row and drops the record only when
     * exactly one row was deleted. The loop stops at the first owner switch, because setOwner does
     * not take STORE_LOCK.
     */
    public static DeleteRecordsResult deleteRecordsAndFilesChecked(
            Context context, Map<String, String> filesById, String owner) throws IOException {
        synchronized (STORE_LOCK) {
            requireDeletionOwner(owner);
            loadLocked(context);
            LinkedHashMap<String, Entry> next = copyStore();
            Set<String> removed = new LinkedHashSet<>();
            Set<String> deleted = new LinkedHashSet<>();
            for (Map.Entry<String, String> item : filesById.entrySet()) {
                if (!Objects.equals(owner, currentOwner)) break;
                String id = item.getKey();
                DeletionFileState state = deletionFileStateLocked(
                        context, id, owner, item.getValue());
                if (!Objects.equals(owner, currentOwner)) break;
                if (state == DeletionFileState.UNKNOWN) continue;
                boolean fileRemoved = true;
                if (state == DeletionFileState.AVAILABLE) {
                    try {
                        fileRemoved = context.getContentResolver().delete(
                                Uri.parse(item.getValue()), null, null) == 1;
                    } catch (RuntimeException ignored) {
                        fileRemoved = false;
                    }
                    if (fileRemoved) deleted.add(id);
                }
                if (fileRemoved) {
                    next.remove(id);
                    removed.add(id);
                }
            }
            // If the commit fails and no file was deleted, the error propagates. If files were
            // already deleted they cannot be restored, so the deleted ids are returned with an
            // empty removed set, and memory keeps the old records because commitLocked did not
            // swap.
            if (!removed.isEmpty()) {
                try {
                    commitLocked(context, next);
                } catch (IOException error) {
                    if (deleted.isEmpty()) throw error;
                    // Deleted files cannot be restored; report no removed records.
                    removed.clear();
                }
            }
            return new DeleteRecordsResult(removed, deleted);
        }
    }

    /**
     * Guest or non-account owners and owners who are no longer signed in cannot delete anything.
     */
    private static void requireDeletionOwner(String owner) throws IOException {
        if (!DownloadOwnerPolicy.account(owner)
                || !Objects.equals(owner, currentOwner)) {
            throw new IOException("账号已变化，原记录已保留");
        }
    }

    /**
     * Runs under STORE_LOCK. Cheap record checks come first, then the MediaStore row, then opening
     * the file. Any doubt ends as UNKNOWN so that no file is deleted by mistake.
     */
    private static DeletionFileState deletionFileStateLocked(
            Context context, String id, String owner, String expectedUri) {
        Entry entry = memory.get(id);
        if (entry == null || entry.hidden || !owner.equals(entry.record.owner)
                || !DirectDownloadPolicy.terminal(entry.record.status)) {
            return DeletionFileState.UNKNOWN;
        }
        Record record = entry.record;
        String contentUri = record.contentUri == null ? "" : record.contentUri;
        String expected = expectedUri == null ? "" : expectedUri;
        // A mismatch means the caller's view is out of date, so nothing is confirmed.
        if (!contentUri.equals(expected)) return DeletionFileState.UNKNOWN;
        // A record that did not complete, whose publication state is known and that has no saved
        // file, has nothing on disk. Records without a stored savedFile field keep
        // publicationKnown false (unless at status 8) and fall through to the file checks.
        if (record.status != 8 && record.publicationKnown && !record.savedFile) {
            return DeletionFileState.UNSAVED;
        }
        if (contentUri.isEmpty()) return DeletionFileState.UNKNOWN;
        // Only items in the primary external downloads collection with a positive numeric id
        // qualify.
        if (!contentUri.matches("content://media/external_primary/downloads/[1-9][0-9]*")) {
            return DeletionFileState.UNKNOWN;
        }
        // If another record holds the same URI, deleting the file would affect that record too, so
        // the state is left UNKNOWN.
        for (Entry other : memory.values()) {
            if (other != entry && contentUri.equals(other.record.contentUri)) {
                return DeletionFileState.UNKNOWN;
            }
        }
        String[] columns = {
                MediaStore.MediaColumns.OWNER_PACKAGE_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.IS_PENDING,
                MediaStore.MediaColumns.IS_TRASHED
        };
        // Pending and trashed rows are included so they are found and rejected below instead of
        // being reported as MISSING.
        Bundle query = new Bundle();
        query.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE);
        query.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE);
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse(contentUri), columns, query, null)) {
            if (cursor == null) return DeletionFileState.UNKNOWN;
            if (!cursor.moveToFirst()) return DeletionFileState.MISSING;
            String relativePath = cursor.getString(1);
            boolean manhuiPath = DOWNLOAD_DIRECTORY.equals(relativePath)
                    || (DOWNLOAD_DIRECTORY + "/").equals(relativePath);
            // AVAILABLE needs all of: a saved record, this app as owner package, the app's
            // download folder, and non-null zero pending and trashed flags.
            if (!record.savedFile
                    || !context.getPackageName().equals(cursor.getString(0))
                    || !manhuiPath
                    || cursor.isNull(2) || cursor.getInt(2) != 0
                    || cursor.isNull(3) || cursor.getInt(3) != 0) {
                return DeletionFileState.UNKNOWN;
            }
            // Opening for reading confirms that the data behind the row exists.
            // FileNotFoundException therefore maps to MISSING, while a null descriptor or any
            // other error stays UNKNOWN.
            try (ParcelFileDescriptor descriptor = context.getContentResolver()
                    .openFileDescriptor(Uri.parse(contentUri), "r")) {
                return descriptor == null ? DeletionFileState.UNKNOWN
                        : DeletionFileState.AVAILABLE;
            } catch (FileNotFoundException ignored) {
                return DeletionFileState.MISSING;
            } catch (IOException | RuntimeException ignored) {
                return DeletionFileState.UNKNOWN;
            }
        } catch (RuntimeException ignored) {
            return DeletionFileState.UNKNOWN;
        }
    }

    public static void cancel(Context context, String id) throws IOException {
        cancel(context, id, currentOwner);
    }

    /**
     * Only active records change. The cancelled status is committed first, then the running
     * transfer for this id is interrupted. The worker also sees the status through stopped(), so
     * cancelling a queued record stops it before its transfer begins.
     */
    public static void cancel(Context context, String id, String owner) throws IOException {
        synchronized (STORE_LOCK) {
            if (!Objects.equals(owner, currentOwner)) {
                throw new IOException("账号已变化，原记录已保留");
            }
            loadLocked(context);
            Entry current = memory.get(id);
            if (current == null
                    || !DownloadOwnerPolicy.visible(current.record.owner, owner)
                    || !DirectDownloadPolicy.active(current.record.status)) return;
            LinkedHashMap<String, Entry> next = copyStore();
            Record record = next.get(id).record;
            record.status = CANCELLED; record.error = "下载已取消，可回订单重新下载";
            commitLocked(context, next);
            DirectDownloadService service = running;
            Transfer transfer = service == null ? null : service.active;
            if (transfer != null && id.equals(transfer.id)) transfer.interrupt();
        }
    }

    /**
     * Enters the foreground at once, because the service is started with startForegroundService.
     */
    @Override public void onCreate() {
        super.onCreate(); running = this; ensureForeground(null);
    }

    /**
     * Creating the channel again with the same id has no effect. Any runtime failure is recorded
     * as foreground=false and reported to the caller instead of being thrown.
     */
    private boolean ensureForeground(Record status) {
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "文件下载",
                            NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION, notification(status, true),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            foreground = true;
            return true;
        } catch (RuntimeException ignored) {
            foreground = false;
            return false;
        }
    }

    /**
     * Checks run in order: the action, the extras and URL policy, whether the record still exists
     * with this attempt, foreground status, and duplicate delivery. Each rejection fails the
     * attempt where there is one and lets the service stop if idle. Every path returns
     * START_NOT_STICKY.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent == null || !ACTION.equals(intent.getAction())) {
            finishIfIdle(startId, null);
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra("id");
        String rawUrl = intent.getStringExtra("url");
        long attempt = intent.getLongExtra("attempt", 0L);
        Request request = new Request(id, attempt, rawUrl,
                intent.getStringExtra("ua"),
                intent.getStringExtra("cookie"));
        // The Request now holds the URL and cookie, and they are nulled once the worker is done,
        // so the intent no longer needs to carry them.
        intent.removeExtra("cookie"); intent.removeExtra("url");
        if (shuttingDown || id == null || !DirectDownloadPolicy.allowed(rawUrl)) {
            if (id != null) markFailure(this, id, attempt,
                    "下载地址无效，请回订单重新获取链接", false);
            finishIfIdle(startId, null);
            return START_NOT_STICKY;
        }
        // Null means the record was deleted or a newer attempt replaced it, so the request is
        // dropped without changing the record.
        Record accepted = snapshot(this, id, attempt);
        if (accepted == null) {
            finishIfIdle(startId, null);
            return START_NOT_STICKY;
        }
        if (!foreground && !ensureForeground(null)) {
            markFailure(this, id, attempt, "手机未能启动前台下载，请检查系统限制后重试", false);
            finishIfIdle(startId, null);
            return START_NOT_STICKY;
        }
        // Repeated delivery of the same id and attempt is ignored, so it is not downloaded twice.
        if (Objects.equals(scheduled.get(id), attempt)) return START_NOT_STICKY;
        scheduled.put(id, attempt);
        try {
            // The finally block clears the request's URL and cookie and posts finish to the main
            // thread, where scheduled is kept, even when download throws.
            worker.execute(() -> {
                try {
                    download(request);
                } finally {
                    request.cookie = null;
                    request.url = null;
                    main.post(() -> finish(id, attempt));
                }
            });
        } catch (RejectedExecutionException error) {
            // remove(key, value) drops the mapping only for this attempt, so a newer attempt's
            // mapping survives.
            scheduled.remove(id, attempt);
            markFailure(this, id, attempt, "下载服务已结束，请回订单重试", false);
            finishIfIdle(startId, null);
        }
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Runs on the main thread after each worker task and passes the record's final state so that
     * finishIfIdle can post it.
     */
    private void finish(String id, long attempt) {
        scheduled.remove(id, attempt);
        finishIfIdle(lastStartId, snapshot(this, id, attempt));
    }

    /**
     * Stops only when nothing is scheduled, no unstopped transfer remains, and no account-owned
     * record that is not unassigned is still active. Then it removes the foreground notification,
     * optionally posts a final one, and calls stopSelfResult, which does nothing if a newer start
     * id has arrived.
     */
    private void finishIfIdle(int startId, Record status) {
        if (shuttingDown) return;
        if (!scheduled.isEmpty()) return;
        synchronized (STORE_LOCK) {
            Transfer transfer = active;
            if (transfer != null && !stopped(transfer)) return;
            if (memory != null) {
                for (Entry entry : memory.values()) {
                    if (entry.unassignedOriginal == null
                            && DownloadOwnerPolicy.account(entry.record.owner)
                            && DirectDownloadPolicy.active(entry.record.status)) return;
                }
            }
            stopForeground(STOP_FOREGROUND_REMOVE); foreground = false;
            if (status != null) {
                try {
                    getSystemService(NotificationManager.class)
                            .notify(NOTIFICATION, notification(status, false));
                } catch (RuntimeException ignored) {}
            }
            stopSelfResult(startId);
        }
    }

    /**
     * Tapping opens MainActivity with the show-downloads action and extra. A progress notification
     * is ongoing and not auto-cancelled; a final one is the reverse. The title follows the status:
     * 8, 16, CANCELLED, and anything else shown as in progress.
     */
    private Notification notification(Record status, boolean progress) {
        Intent open = new Intent(this, MainActivity.class)
                .setAction("cn.midelia.app.SHOW_DOWNLOADS");
        PendingIntent intent = PendingIntent.getActivity(this, NOTIFICATION,
                open.putExtra("show_downloads", true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Falls back to the platform download icon when the app has no drawable with that name.
        int icon = getResources().getIdentifier("ic_stat_download", "drawable", getPackageName());
        if (icon == 0) icon = android.R.drawable.stat_sys_download;
        String text = status == null ? "正在准备下载" : status.status == 8
                ? "下载完成" : status.status == 16 ? "下载未完成"
                : status.status == CANCELLED ? "下载已取消" : "正在下载";
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(icon).setContentTitle(text)
                .setContentText(status == null ? "文件将保存在手机 Download / 漫绘AI"
                        : status.name)
                .setContentIntent(intent)
                .setOnlyAlertOnce(true).setOngoing(progress).setAutoCancel(!progress)
                .setCategory(Notification.CATEGORY_PROGRESS);
        if (progress) {
            int value = status == null ? -1
                    : DirectDownloadPolicy.progress(status.done, status.total);
            // A value of -1 from the progress helper gives an indeterminate bar at position 0.
            builder.setProgress(1000, Math.max(0, value), value < 0);
        }
        return builder.build();
    }

    private void notifyProgress(Record status) {
        try {
            getSystemService(NotificationManager.class)
                    .notify(NOTIFICATION, notification(status, true));
        } catch (RuntimeException ignored) { }
    }

    /**
     * True when the service is shutting down, the transfer was cancelled, the worker thread was
     * interrupted (shutdownNow), or the stored entry is gone, on a newer attempt or no longer
     * active. It is called often from copy callbacks and takes STORE_LOCK only for the last check.
     */
    private boolean stopped(Transfer transfer) {
        if (shuttingDown || transfer.cancelled
                || Thread.currentThread().isInterrupted()) return true;
        synchronized (STORE_LOCK) {
            Entry entry = memory == null ? null : memory.get(transfer.id);
            return entry == null || entry.attempt != transfer.attempt
                    || !DirectDownloadPolicy.active(entry.record.status);
        }
    }

    /**
     * Steps: check the record, take a wake lock, mark it running, open the connection, reject web
     * pages, insert a pending MediaStore item, copy the body, then publish and commit under
     * STORE_LOCK. The finally block disconnects, removes the item unless it was published,
     * releases the lock and clears active.
     */
    private void download(Request request) {
        Transfer transfer = new Transfer(request.id, request.attempt);
        active = transfer;
        PowerManager.WakeLock lock = null;
        Uri pending = null; boolean published = false;
        try {
            Record snapshot = snapshot(this, request.id, request.attempt);
            // Leaves quietly if the record was replaced, its owner is not an account, it is not
            // active, or it was already stopped.
            if (snapshot == null || !DownloadOwnerPolicy.account(snapshot.owner)
                    || !DirectDownloadPolicy.active(snapshot.status)
                    || stopped(transfer)) return;
            try {
                // Timed for 10 minutes and not reference-counted, so each acquire only extends the
                // timeout. The copy callback renews it every 8 minutes. Failure to get a lock does
                // not stop the download.
                lock = getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "manhui:direct-download");
                lock.setReferenceCounted(false);
                lock.acquire(10 * 60 * 1000L);
            } catch (RuntimeException ignored) {
                lock = null;
            }
            long[] clocks = {SystemClock.elapsedRealtime()};
            // setProgress throws InterruptedIOException if the record stopped being current, and
            // the outer catch handles that like any other failure.
            setProgress(this, request.id, request.attempt, 2, 0, -1, null);
            notifyProgress(snapshot(this, request.id, request.attempt));
            HttpURLConnection connection = open(request, transfer);
            long contentLength = connection.getContentLengthLong();
            // Any negative content length becomes -1, meaning unknown, for progress and the final
            // total.
            long length = contentLength < 0 ? -1 : contentLength;
            if (DirectDownloadPolicy.isPage(connection.getContentType())) {
                throw new IOException("服务器返回的是网页，不是文件。请回订单重新获取下载链接");
            }
            if (stopped(transfer)) throw new InterruptedIOException("下载已取消");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, snapshot.name);
            values.put(MediaStore.Downloads.MIME_TYPE, snapshot.mime);
            values.put(MediaStore.Downloads.RELATIVE_PATH, DOWNLOAD_DIRECTORY);
            // IS_PENDING 1 keeps the item hidden from other apps until the update below publishes
            // it.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            pending = getContentResolver().insert(MediaStore.Downloads.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (pending == null) throw new IOException("手机未能创建下载文件，请检查存储空间");
            // The pending URI is stored at once, so if the process dies the next load finds this
            // record and queues the item for cleanup.
            setProgress(this, request.id, request.attempt, 2, 0, length, pending.toString());
            long[] saved = {0};
            long[] progressClock = {0};
            PowerManager.WakeLock heldLock = lock;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = getContentResolver().openOutputStream(pending, "w")) {
                if (output == null) throw new IOException("手机未能打开保存位置");
                // The copy checks stopped() and reports byte totals. Store writes and
                // notifications are limited to one per 800 ms: progressClock starts at 0, so the
                // first report always writes, and reports at +500 ms and +900 ms skip and write
                // respectively.
                saved[0] = DirectDownloadPolicy.copy(input, output, length,
                        () -> stopped(transfer), total -> {
                            long now = SystemClock.elapsedRealtime();
                            if (now - progressClock[0] >= 800L) {
                                progressClock[0] = now;
                                setProgress(this, request.id, request.attempt, 2,
                                        total, length, null);
                                Record status = snapshot(this, request.id, request.attempt);
                                if (status != null) notifyProgress(status);
                            }
                            if (heldLock != null && now - clocks[0] >= 8 * 60 * 1000L) {
                                heldLock.acquire(10 * 60 * 1000L); clocks[0] = now;
                            }
                        });
                output.flush();
                // Data is flushed and synced before the item is published, so a published file is
                // complete on disk.
                if (output instanceof FileOutputStream) {
                    ((FileOutputStream) output).getFD().sync();
                }
            }
            // Holding STORE_LOCK for the last stop check, the publish and the commit means a
            // cancel cannot land between them.
            synchronized (STORE_LOCK) {
                if (stopped(transfer)) throw new InterruptedIOException("下载已取消");
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.Downloads.IS_PENDING, 0);
                // The update must change exactly one row, or publishing counts as failed.
                if (getContentResolver().update(pending, publish, null, null) != 1) {
                    throw new IOException("手机未能完成文件保存");
                }
                try {
                    LinkedHashMap<String, Entry> next = copyStore();
                    Record record = next.get(request.id).record;
                    record.status = 8;
                    record.savedFile = true; record.publicationKnown = true;
                    record.done = saved[0]; record.total = length >= 0 ? length : saved[0]; record.error = "";
                    record.contentUri = pending.toString();
                    record.unopened = true;
                    // The completion badge is set only when the owner is not already viewing
                    // history.
                    record.completionPending = !viewingHistory(record.owner);
                    try {
                        commitLocked(this, next);
                    } catch (IOException error) {
                        record.status = 16;
                        record.unopened = false; record.completionPending = false;
                        record.error = "文件已保存，但下载记录更新失败。请到 Download / 漫绘AI 文件夹查看";
                        replaceMemoryLocked(next);
                        throw error;
                    }
                } finally {
                    // The file is already published and must not be removed as pending.
                    published = true;
                }
            }
        } catch (Exception error) {
            // A cancelled record keeps its cancelled state. Otherwise the failure message is
            // either the saved-but-unrecorded text or the policy's text for the error.
            if (!isCancelled(this, request.id, request.attempt)) {
                markFailure(this, request.id, request.attempt, published
                        ? "文件已保存，但下载记录更新失败。请到 Download / 漫绘AI 文件夹查看"
                        : DirectDownloadPolicy.failure(error), false);
            }
        } finally {
            // The connection is disconnected here too, because the transport may still hold an
            // open one after a failure.
            HttpURLConnection owned = transfer.connection;
            if (owned != null) owned.disconnect();
            transfer.connection = null;
            if (pending != null) removeOwnPending(this, pending, published);
            if (lock != null && lock.isHeld()) {
                try { lock.release(); } catch (RuntimeException ignored) { }
            }
            // Cleared only if no other transfer has replaced this one.
            if (active == transfer) active = null;
        }
    }

    /**
     * Passes the stop check and a callback that stores each opened connection in the transfer, so
     * that interrupt can disconnect it.
     */
    private HttpURLConnection open(
            Request request, Transfer transfer) throws IOException {
        return DirectDownloadTransport.open(request.url, request.userAgent,
                request.cookie, () -> stopped(transfer),
                url -> (HttpURLConnection) url.openConnection(),
                connection -> transfer.connection = connection);
    }

    /**
     * Deletes a pending item only when mayRemovePending approves it based on the pending flag,
     * owner package and published state. Published items and non-media URIs are never touched, and
     * errors are ignored.
     */
    private static void removeOwnPending(Context context, Uri uri, boolean published) {
        if (published || !DirectDownloadPolicy.mediaUri(uri.toString())) return;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.IS_PENDING,
                        MediaStore.MediaColumns.OWNER_PACKAGE_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && DirectDownloadPolicy.mayRemovePending(
                    uri.toString(), cursor.getInt(0), cursor.getString(1),
                    context.getPackageName(), published)) {
                context.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Called when the foreground service time limit runs out: all scheduled attempts fail with a
     * timeout message and the service stops.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        shutdown("下载运行超过系统时限，请回订单重新下载"); stopSelf();
    }

    /**
     * Runs once. It interrupts the active transfer, fails each scheduled attempt (iterating a
     * copy), interrupts the worker with shutdownNow and leaves the foreground. After this,
     * finishIfIdle does nothing.
     */
    private void shutdown(String reason) {
        if (shuttingDown) return; shuttingDown = true;
        Transfer transfer = active; if (transfer != null) transfer.interrupt();
        for (Map.Entry<String, Long> owned : new HashMap<>(scheduled).entrySet()) {
            markFailure(this, owned.getKey(), owned.getValue(), reason, false);
        }
        worker.shutdownNow(); stopForeground(STOP_FOREGROUND_REMOVE); foreground = false;
    }

    /**
     * If onTimeout already shut down, this shutdown does nothing. Pending main-thread posts such
     * as finish are dropped.
     */
    @Override public void onDestroy() {
        shutdown("下载被中断，请回订单重新下载"); if (running == this) running = null;
        main.removeCallbacksAndMessages(null); super.onDestroy();
    }

    /**
     * Only an entry for this exact attempt counts, so a newer attempt's status is never read as
     * this one's.
     */
    private static boolean isCancelled(Context context, String id, long attempt) {
        Record record = snapshot(context, id, attempt);
        return record != null && record.status == CANCELLED;
    }

    /**
     * Returns a copy only for the matching attempt. A load error also returns null, so callers
     * treat an unreadable store like a missing record.
     */
    private static Record snapshot(Context context, String id, long attempt) {
        synchronized (STORE_LOCK) {
            try {
                loadLocked(context);
                Entry entry = memory.get(id);
                return entry == null || entry.attempt != attempt ? null : new Record(entry.record);
            } catch (IOException error) { return null; }
        }
    }

    /**
     * Same as above but ignores the attempt number.
     */
    private static Record snapshot(Context context, String id) {
        synchronized (STORE_LOCK) {
            try {
                loadLocked(context);
                Entry entry = memory.get(id);
                return entry == null ? null : new Record(entry.record);
            } catch (IOException error) { return null; }
        }
    }

    /**
     * Throws InterruptedIOException when the entry is gone, on another attempt or no longer
     * active. Worker code uses this as its stop signal. A null contentUri keeps the stored URI.
     */
    private static void setProgress(Context context, String id, long attempt, int status,
                                    long done, long total, String contentUri) throws IOException {
        synchronized (STORE_LOCK) {
            loadLocked(context);
            Entry entry = memory.get(id);
            if (entry == null || entry.attempt != attempt
                    || !DirectDownloadPolicy.active(entry.record.status)) {
                throw new InterruptedIOException("下载已取消或中断");
            }
            LinkedHashMap<String, Entry> next = copyStore();
            Record record = next.get(id).record;
            record.status = status; record.done = done; record.total = total;
            if (contentUri != null) record.contentUri = contentUri;
            commitLocked(context, next);
        }
    }

    /**
     * Changes only the current attempt of an account-owned entry that is active, or any state when
     * published is true. If the write fails, the failure is still put into memory with a note that
     * the record was not saved. Load errors are swallowed because callers are already on failure
     * paths.
     */
    private static void markFailure(Context context, String id, long attempt,
                                    String error, boolean published) {
        synchronized (STORE_LOCK) {
            try {
                loadLocked(context);
                Entry entry = memory.get(id);
                if (entry != null && entry.attempt == attempt
                        && entry.unassignedOriginal == null
                        && (published || DirectDownloadPolicy.active(entry.record.status))) {
                    LinkedHashMap<String, Entry> next = copyStore();
                    Record record = next.get(id).record;
                    record.status = 16; record.error = error;
                    record.unopened = false; record.completionPending = false;
                    try {
                        commitLocked(context, next);
                    } catch (IOException storeError) {
                        record.error = error + " 下载记录暂未能保存";
                        replaceMemoryLocked(next);
                    }
                }
            } catch (IOException ignored) { }
        }
    }
    /**
     * AtomicFile keeps a backup during writes, so a crash mid-write leaves the previous contents
     * readable.
     */
    private static AtomicFile store(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "direct-download-records-v1.json"));
    }

    /**
     * Deep copy in insertion order; edits to the copy cannot reach the cached map until it is
     * committed.
     */
    private static LinkedHashMap<String, Entry> copyStore() {
        LinkedHashMap<String, Entry> next = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> item : memory.entrySet()) next.put(item.getKey(), item.getValue().copy());
        return next;
    }

    /**
     * Memory is replaced only after saveLocked has written and verified the file, so a failed save
     * leaves both file and memory as they were.
     */
    private static void commitLocked(Context context, LinkedHashMap<String, Entry> next) throws IOException {
        saveLocked(context, next); replaceMemoryLocked(next);
    }

    private static void replaceMemoryLocked(LinkedHashMap<String, Entry> next) {
        memory = next; signalRecordsChanged();
    }

    private static void loadLocked(Context context) throws IOException {
        loadLocked(context, true);
    }

    /**
     * Reuses the cache when it came from the same path. Otherwise it reads at most 8 MiB, checks
     * the version and each record, and keeps entries with non-account owners unchanged as raw
     * JSON. Active records become failed, because no worker survives a restart. Failed or
     * cancelled media URIs are queued for cleanup.
     */
    private static void loadLocked(
            Context context, boolean cleanInterrupted) throws IOException {
        String path = store(context).getBaseFile().getAbsolutePath();
        if (memory != null && path.equals(memoryPath)) {
            if (cleanInterrupted) cleanInterruptedLocked(context);
            return;
        }
        LinkedHashMap<String, Entry> loaded = new LinkedHashMap<>();
        boolean repaired = false;
        ArrayList<String> garbage = new ArrayList<>();
        try (FileInputStream input = store(context).openRead()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) {
                // The size limit is checked before each append, so an oversized file fails without
                // being overwritten.
                if (bytes.size() + count > 8 * 1024 * 1024) {
                    throw new IOException("下载记录过大，未覆盖原记录");
                }
                bytes.write(buffer, 0, count);
            }
            JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            if (object.getInt("version") != 1) throw new IOException("下载记录版本不支持");
            JSONArray array = object.getJSONArray("records");
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.getJSONObject(index);
                Record record = new Record();
                record.owner = item.optString("owner", "");
                // UUID.fromString throws IllegalArgumentException for a malformed id, which is
                // turned into an IOException below.
                record.id = item.getString("id"); UUID.fromString(record.id);
                record.name = item.getString("name"); record.mime = item.getString("mime");
                record.contentUri = item.optString("contentUri", "");
                record.error = item.optString("error", "");
                record.status = item.getInt("status");
                record.done = item.optLong("done", 0L);
                record.total = item.optLong("total", -1L);
                record.createdAt = item.getLong("createdAt");
                record.albumName = item.optString("albumName", "");
                record.orderLineId = item.optString("orderLineId", "");
                if (!record.orderLineId.isEmpty()
                        && !record.orderLineId.matches("[a-f0-9]{32}")) {
                    throw new IOException("下载订单标识无效");
                }
                // Entries with a savedFile field, or at status 8, have a known publication state.
                // Others stay unknown so deletion does not report them as UNSAVED.
                record.publicationKnown = item.has("savedFile")
                        || record.status == 8;
                if (item.has("savedFile")
                        && !(item.get("savedFile") instanceof Boolean)) {
                    throw new IOException("下载保存状态无效");
                }
                record.savedFile = item.optBoolean("savedFile",
                        record.status == 8);
                // unopened and completionPending are read only for published receipts and default
                // to false otherwise.
                if (publishedReceipt(record)) {
                    record.unopened = Boolean.TRUE.equals(item.opt("unopened"));
                    record.completionPending = Boolean.TRUE.equals(
                            item.opt("completionPending"));
                }
                Entry entry = new Entry();
                entry.record = record;
                entry.hidden = item.optBoolean("hidden", false);
                // A negative stored attempt is raised to 0, so the next enqueue starts at 1 or
                // above.
                entry.attempt = Math.max(0L, item.optLong("attempt", 0L));
                entry.sourceKey = item.optString("sourceKey", "");
                if (!DownloadOwnerPolicy.account(record.owner)) {
                    entry.unassignedOriginal = item.toString();
                    loaded.put(record.id, entry);
                    continue;
                }
                if (DirectDownloadPolicy.active(record.status)) {
                    // An interrupted record without a saved file may still have a pending item, so
                    // its publication state is reset to unknown.
                    if (!record.savedFile) record.publicationKnown = false;
                    record.status = 16;
                    record.error = "上次下载被中断，请回订单重新获取链接"; repaired = true;
                } else if (!DirectDownloadPolicy.terminal(record.status)) {
                    throw new IOException("下载记录状态无效");
                }
                if ((record.status == 16
                        || record.status == CANCELLED)
                        && DirectDownloadPolicy.mediaUri(record.contentUri)) {
                    garbage.add(record.contentUri);
                }
                loaded.put(record.id, entry);
            }
        } catch (FileNotFoundException missing) {
            if (store(context).getBaseFile().exists()) throw missing;
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException("下载记录暂时无法读取，未覆盖旧记录", error);
        }
        // The repaired records are written back before memory is swapped. If that save throws,
        // memory and memoryPath keep their previous values.
        if (repaired) saveLocked(context, loaded);
        memory = loaded; memoryPath = path; interruptedCleanup = garbage;
        if (cleanInterrupted) cleanInterruptedLocked(context);
        if (repaired) signalRecordsChanged();
    }

    /**
     * The list is taken and cleared under the lock, so each batch is handed to exactly one daemon
     * thread, which runs the MediaStore queries outside the lock.
     */
    private static void cleanInterruptedLocked(Context context) {
        if (interruptedCleanup.isEmpty()) return;
        final List<String> garbage = interruptedCleanup;
        interruptedCleanup = Collections.emptyList();
        final Context application = context.getApplicationContext();
        Thread cleanup = new Thread(() -> {
            for (String item : garbage) {
                removeOwnPending(application,
                        Uri.parse(item), false);
            }
        }, "download-interrupted-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Serialises every entry, writing unassigned ones back verbatim, and refuses more than 8 MiB.
     * It writes through AtomicFile with an fsync, then reads the file back and compares it byte
     * for byte with what was written.
     */
    private static void saveLocked(Context context, LinkedHashMap<String, Entry> records) throws IOException {
        AtomicFile file = store(context);
        FileOutputStream output = null;
        try {
            JSONObject object = new JSONObject();
            object.put("version", 1);
            JSONArray array = new JSONArray();
            for (Entry entry : records.values()) {
                if (entry.unassignedOriginal != null) {
                    array.put(new JSONObject(entry.unassignedOriginal));
                    continue;
                }
                Record record = entry.record;
                JSONObject item = new JSONObject();
                item.put("owner", record.owner);
                if (!record.orderLineId.isEmpty()) {
                    item.put("orderLineId", record.orderLineId);
                }
                if (record.publicationKnown) {
                    item.put("savedFile", record.savedFile);
                }
                if (record.unopened) item.put("unopened", true);
                if (record.completionPending) {
                    item.put("completionPending", true);
                }
                item.put("id", record.id); item.put("name", record.name);
                if (record.albumName != null
                        && !record.albumName.isEmpty()) {
                    item.put("albumName", record.albumName);
                }
                item.put("mime", record.mime); item.put("contentUri", record.contentUri);
                item.put("status", record.status); item.put("done", record.done);
                item.put("total", record.total); item.put("error", record.error);
                item.put("createdAt", record.createdAt);
                item.put("hidden", entry.hidden); item.put("attempt", entry.attempt);
                item.put("sourceKey", entry.sourceKey);
                array.put(item);
            }
            object.put("records", array);
            // The byte array is kept so that the read-back check below can compare against exactly
            // these bytes.
            byte[] expected = object.toString().getBytes(StandardCharsets.UTF_8);
            if (expected.length > 8 * 1024 * 1024) {
                throw new IOException("下载记录过大，暂时无法保存");
            }
            output = file.startWrite();
            output.write(expected);
            output.flush();
            output.getFD().sync();
            file.finishWrite(output);
            output = null;
            // Read the file back to confirm it holds exactly what was written.
            try (FileInputStream input = file.openRead()) {
                byte[] actual = new byte[8192];
                int matched = 0;
                for (int count; (count = input.read(actual)) != -1;) {
                    // More bytes than remain in the expected array also count as a mismatch.
                    if (count > expected.length - matched) {
                        throw new IOException("下载记录未能可靠保存");
                    }
                    for (int index = 0; index < count; index++) {
                        if (actual[index] != expected[matched + index]) {
                            throw new IOException("下载记录未能可靠保存");
                        }
                    }
                    matched += count;
                }
                if (matched != expected.length) {
                    throw new IOException("下载记录未能可靠保存");
                }
            }
        } catch (JSONException error) {
            throw new IOException("下载记录保存失败", error);
        } catch (Throwable error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    /**
     * url and cookie are not final so the worker can null them after the download.
     */
    private static final class Request {
        String id, url, userAgent, cookie; final long attempt;
        Request(String id, long attempt, String url, String userAgent, String cookie) {
            this.id = id;
            this.attempt = attempt;
            this.url = url;
            this.userAgent = userAgent;
            this.cookie = cookie;
        }
    }

    /**
     * Identifies one attempt. connection is set by the transport, and cancelled is checked by
     * stopped() on the worker thread.
     */
    private static final class Transfer {
        final String id; final long attempt;
        volatile HttpURLConnection connection;
        volatile boolean cancelled;
        Transfer(String id, long attempt) { this.id = id; this.attempt = attempt; }
        void interrupt() {
            cancelled = true;
            // disconnect() may block, so it runs on its own thread.
            final HttpURLConnection owned = connection;
            if (owned != null) {
                Thread disconnect = new Thread(owned::disconnect, "direct-download-cancel");
                disconnect.setDaemon(true); disconnect.start();
            }
        }
    }

    /**
     * Nested holder, so the Handler is created only when the first signal is posted (Java class
     * initialisation).
     */
    private static final class RecordSignals {
        static final Handler MAIN = new Handler(Looper.getMainLooper());
    }

    /**
     * Store-only data kept beside the public Record. A non-null unassignedOriginal marks an entry
     * that is written back unchanged and is skipped by markFailure and finishIfIdle.
     */
    private static final class Entry {
        Record record; boolean hidden; long attempt; String sourceKey; String unassignedOriginal;
        Entry copy() {
            Entry entry = new Entry();
            entry.record = new Record(record); entry.hidden = hidden;
            entry.attempt = attempt;
            entry.sourceKey = sourceKey;
            entry.unassignedOriginal = unassignedOriginal; return entry;
        }
    }

    /**
     * Thrown by enqueue when the previous attempt's file state cannot rule out an existing file,
     * leaving the old record in place.
     */
    public static final class RetryBlockedException extends IOException {
        RetryBlockedException(String message) { super(message); }
    }

    /**
     * Snapshot handed to callers. Record(Record) does not copy sourceKey, so records and
     * recordState set it from the entry.
     */
    public static final class Record {
        public String owner = "";
        public String orderLineId = "";
        public boolean savedFile, publicationKnown;
        public boolean unopened, completionPending;
        public String id, name, albumName, mime, contentUri, error;
        public int status; public long done, total, createdAt;
        public String sourceKey;
        public Record() {}
        Record(Record source) {
            owner = source.owner; orderLineId = source.orderLineId;
            savedFile = source.savedFile;
            publicationKnown = source.publicationKnown;
            unopened = source.unopened;
            completionPending = source.completionPending;
            id = source.id; name = source.name; albumName = source.albumName;
            mime = source.mime; contentUri = source.contentUri;
            error = source.error; status = source.status; done = source.done;
            total = source.total; createdAt = source.createdAt;
        }
    }
}
