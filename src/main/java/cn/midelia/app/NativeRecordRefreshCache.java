/*
 * Keeps the latest topup and invite record pages for the signed-in account in memory and in small
 * JSON files, so a page can show before the network answers. One Account per NativeSession follows
 * the session's changes. It drops its pages and bumps a generation when the owner changes or
 * verification is lost, and it restores files on a shared disk thread once the owner is verified
 * and a context is bound. Each Handle captures the owner and generation when it is created and
 * stops reading or writing once either moves on. Restored pages return on the main thread, which
 * then runs the queued whenReady callbacks.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRecordRefreshCache {
    private interface Decode<T> { T read(JSONObject value) throws Exception; }
    private interface Encode<T> { JSONObject write(T value) throws Exception; }

    static final class Page<T> {
        final List<T> rows; final int page, pages, requestPage, donePage; final long total, readAt, doneAt;
        final boolean loaded, attempted; final String error;
        Page(List<T> rows, int page, int pages, long total, boolean loaded, boolean attempted,
             int requestPage, int donePage, long readAt, long doneAt, String error) {
            // A page holds at most 20 rows, the page size that read's checks assume.
            if (rows.size() > 20) throw new IllegalArgumentException("receipt page bound");
            this.rows = rows; this.page = page; this.pages = pages; this.total = total;
            this.loaded = loaded; this.attempted = attempted; this.requestPage = requestPage;
            this.donePage = donePage; this.readAt = readAt; this.doneAt = doneAt; this.error = error;
        }
    }

    /**
     * One background thread serves every account, so a save and a restore of the same file never
     * overlap.
     */
    private static final ExecutorService disk = Executors.newSingleThreadExecutor(task -> new Thread(task, "ManhuiRecordPages"));
    /**
     * Weak keys let an Account disappear once its session is no longer referenced.
     */
    private static final Map<NativeSession, Account> accounts = new WeakHashMap<>();

    private NativeRecordRefreshCache() {}

    static synchronized void bind(NativeSession session, Context context) {
        Account account = account(session);
        // Only the first context is kept, and it is the application context, so no Activity is
        // held.
        if (account.context != null) return;
        account.context = context.getApplicationContext();
        // If the session was verified before any context was bound, changed could not restore, so
        // restore happens here.
        if (account.verified) account.restore();
    }

    static synchronized Handle forSession(NativeSession session) { return new Handle(account(session)); }

    private static Account account(NativeSession session) {
        Account account = accounts.get(session);
        if (account == null) { account = new Account(); accounts.put(session, account); session.observe(account); }
        return account;
    }

    private static AtomicFile file(Context context, long owner, String kind) {
        // The file name includes the owner id and the kind, so each account and record type has
        // its own file.
        return new AtomicFile(new File(context.getFilesDir(), "native-record-page-v1-" + owner + "-" + kind + ".json"));
    }

    private static <T> Page<T> read(Context context, long owner, String kind, Decode<T> decode) {
        try {
            AtomicFile source = file(context, owner, kind);
            // Files over 64 KiB are refused. Any parse or check failure also returns null, which
            // means no stored page.
            if (source.getBaseFile().length() > 64 * 1024) return null;
            JSONObject root = new JSONObject(new String(source.readFully(), StandardCharsets.UTF_8));
            if (root.getLong("owner") != owner || !kind.equals(root.getString("kind"))) return null;
            int page = root.getInt("page"), pages = root.getInt("pages");
            long total = root.getInt("total");
            JSONArray values = root.getJSONArray("rows");
            // The checks are: pages equals ceil(total/20) with a minimum of 1, page lies within
            // 1..pages, and the row count matches that page. Example: a total of 45 gives 3 pages,
            // and page 3 must hold 5 rows.
            if (total < 0 || total > 20000000 || pages != Math.max(1, (int)((total + 19) / 20))
                    || page < 1 || page > pages || values.length() != Math.min(20, Math.max(0, (int)(total - (page - 1L) * 20)))) return null;
            List<T> rows = new ArrayList<>();
            for (int index = 0; index < values.length(); index += 1) rows.add(decode.read(values.getJSONObject(index)));
            // A restored page counts as loaded and attempted for its own page number, with -1
            // timestamps and an empty error.
            return new Page<T>(Collections.unmodifiableList(rows), page, pages, total, true, true, page, page, -1, -1, "");
        } catch (Exception error) { return null; }
    }

    private static <T> void save(Context context, long owner, String kind, Page<T> old,
                                 Page<T> page, Encode<T> encode) {
        // Skips the write when there is no context, when the page is unloaded or carries an error,
        // or when it matches an error-free old page. Rows are compared by identity, so an equal
        // but new list is written again.
        if (context == null || !page.loaded || !page.error.isEmpty()
                || old != null && old.error.isEmpty() && old.rows == page.rows
                && old.page == page.page && old.pages == page.pages && old.total == page.total) return;
        disk.execute(() -> {
            AtomicFile target = file(context, owner, kind);
            FileOutputStream stream = null;
            try {
                JSONArray values = new JSONArray();
                for (T row : page.rows) values.put(encode.write(row));
                JSONObject root = new JSONObject().put("owner", owner).put("kind", kind)
                        .put("page", page.page).put("pages", page.pages).put("total", page.total)
                        .put("rows", values);
                stream = target.startWrite();
                stream.write(root.toString().getBytes(StandardCharsets.UTF_8));
                target.finishWrite(stream);
            } catch (Exception error) { if (stream != null) target.failWrite(stream); }
        });
    }

    private static final class Account implements NativeSession.Listener {
        /**
         * generation counts resets. restoring is true from the start of a restore until its result
         * is posted. waiting holds the callbacks to run at that moment.
         */
        Context context; long owner, generation; boolean verified, restoring;
        Page<NativeTopupFlow.Order> topup; Page<NativeInviteRecords.Row> invite;
        final List<Runnable> waiting = new ArrayList<>();

        @Override public void changed(NativeSession.Snapshot snapshot, boolean administrator) {
            // True only if this owner was already verified, so a restore runs just on the
            // transition to verified.
            boolean verifiedNow = verified && snapshot.owner() == owner;
            // A new owner, or losing verification, clears the pages and waiters and bumps
            // generation, which invalidates existing handles and pending restores.
            if (snapshot.owner() != owner || verified && !snapshot.verified) {
                ++generation; topup = null; invite = null; restoring = false; waiting.clear();
            }
            // An owner id of 0 or below never counts as verified.
            owner = snapshot.owner(); verified = snapshot.verified && owner > 0;
            if (verified && !verifiedNow && context != null) restore();
        }

        void restore() {
            // Owner, generation and context are captured so the disk task reads the files of the
            // owner as it was when the restore was requested.
            long sessionOwner = owner, sessionGeneration = generation; Context sessionContext = context;
            restoring = true; Handler ui = new Handler(Looper.getMainLooper());
            disk.execute(() -> {
                Page<NativeTopupFlow.Order> savedTopup = read(sessionContext, sessionOwner, "topup", NativeTopupFlow.Order::new);
                Page<NativeInviteRecords.Row> savedInvite = read(sessionContext, sessionOwner, "invite", NativeInviteRecords.Row::new);
                ui.post(() -> {
                    // The result is dropped if the account was reset or changed owner meanwhile.
                    if (!verified || owner != sessionOwner || generation != sessionGeneration) return;
                    // Pages already set from the network during the restore take precedence over
                    // file data.
                    if (topup == null) topup = savedTopup; if (invite == null) invite = savedInvite;
                    restoring = false; List<Runnable> ready = new ArrayList<>(waiting); waiting.clear();
                    for (Runnable callback : ready) callback.run();
                });
            });
        }
    }

    static final class Handle {
        private final Account account; private final long owner, generation;
        private Handle(Account account) { this.account = account; owner = account.owner; generation = account.generation; }
        /**
         * A handle stays valid only while the account has the same verified owner and generation
         * as when the handle was made.
         */
        boolean current() { return owner > 0 && account.verified && account.owner == owner && account.generation == generation; }
        Page<NativeTopupFlow.Order> topup() { return current() ? account.topup : null; }
        Page<NativeInviteRecords.Row> invite() { return current() ? account.invite : null; }
        boolean restoring() { return current() && account.restoring; }
        void whenReady(Runnable callback) {
            // Outside a restore the callback is not run at all. When it does run, its currency is
            // checked again.
            if (!restoring()) return;
            account.waiting.add(() -> { if (current()) callback.run(); });
        }
        void topup(Page<NativeTopupFlow.Order> page) {
            if (!current()) return; Page<NativeTopupFlow.Order> old = account.topup;
            // Memory is updated at once; the file write is queued on the disk thread and may be
            // skipped under save's rules.
            account.topup = page; save(account.context, owner, "topup", old, page, NativeTopupFlow.Order::journal);
        }
        void invite(Page<NativeInviteRecords.Row> page) {
            if (!current()) return; Page<NativeInviteRecords.Row> old = account.invite;
            account.invite = page; save(account.context, owner, "invite", old, page, NativeInviteRecords.Row::json);
        }
    }
}
