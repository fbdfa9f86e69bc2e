/*
 * Keeps one invitation source in a four-state lifecycle (empty, pending, cancelled, confirmed)
 * tied to a local account id, and persists it through a Store. The store loads once at
 * construction and saves after each change. Until the load completes, one captured code and the
 * guest or account signals are held, then replayed in restored. Each save publishes to listeners
 * when it starts and again when the store reports back. serial discards callbacks from superseded
 * saves, and since any save raises it above zero, a load that finishes after a local change is
 * ignored.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Holds a selected invitation source until it is confirmed. A persisted
 * pending row stores the normalized source plus the local user that chose it,
 * so it is unusable under every other account.
 */
final class NativeInvitePending {

    static final String EMPTY = "empty";
    static final String PENDING = "pending";
    static final String CANCELLED = "cancelled";
    static final String CONFIRMED = "confirmed";

    /**
     * Only PENDING carries a code; CANCELLED and CONFIRMED stay locked until an account or guest
     * change resets the row to EMPTY.
     */
    private String state = EMPTY;
    /**
     * Account that owns the row; 0 is a guest, and assess lets the first eligible account adopt a
     * guest-owned pending source.
     */
    private long owner;
    private String code = "";
    /**
     * Code captured before the load completed; only the first such capture is kept.
     */
    private String queued = "";
    private long queuedOwner;
    private final Store store;
    private final Set<Runnable> listeners = new LinkedHashSet<>();
    private boolean loaded;
    private boolean blocked;
    private boolean saving;
    private boolean closed;
    private String error = "";
    /**
     * Last account reported, -1 when none, 0 after a guest or signup request; a positive value is
     * replayed once the load completes.
     */
    private long knownAccount = -1L;
    /**
     * 0 with no guest request, 1 for a guest start, 2 for a signup; the larger value wins, so a
     * signup is never downgraded.
     */
    private int guestReset;
    /**
     * Incremented by each save and by close; save callbacks and restored compare against it.
     */
    private long serial;

    NativeInvitePending(Store store) {
        this.store = store;
        store.load(this::restored);
    }

    NativeInvitePending(Context context) { this(new Disk(context)); }

    private void restored(JSONObject saved, String failure) {
        // A nonzero serial means a save already ran, for example a cancel before the load
        // finished, and that newer state must not be overwritten.
        if (closed || serial != 0L) return;
        loaded = true;
        if (failure != null) {
            blocked = true;
            error = "邀请来源暂未恢复";
        } else if (saved != null) {
            try {
                String nextState = saved.getString("state");
                // Owner must be an exact integer in 0..2^53−1, the range a JSON number holds
                // without loss; a pending row must also carry a code that still normalizes to
                // something.
                if (!Arrays.asList(EMPTY, PENDING, CANCELLED, CONFIRMED).contains(nextState)
                        || !NativeInviteFlow.exactInteger(
                        saved.opt("owner"), 0L, 9007199254740991L)) {
                    throw new IllegalArgumentException("scope");
                }
                String nextCode = saved.optString("code", "");
                if (nextState.equals(PENDING)
                        && NativeInviteFlow.normalizeCode(nextCode).isEmpty()) {
                    throw new IllegalArgumentException("source");
                }
                state = nextState;
                owner = saved.getLong("owner");
                code = state.equals(PENDING) ? nextCode : "";
            } catch (Exception ignored) {
                blocked = true;
                error = "邀请来源暂未恢复";
            }
        }
        // A user action observed while the private store was being read is
        // newer than the restored bytes; resolve it against that action.
        String nextCode = queued;
        long nextOwner = queuedOwner;
        queued = "";
        if (!blocked) {
            // A signup also resets a locked row owned by a guest, whereas a plain guest start only
            // resets rows owned by an account.
            if (guestReset > 0
                    && (owner > 0L || guestReset == 2 && locked())) reset(0L);
            // Resets run before the queued capture, which only succeeds on an EMPTY row.
            if (knownAccount > 0L) accountChanged(knownAccount);
            if (!nextCode.isEmpty()) capture(nextCode, nextOwner);
        }
        publish();
    }

    boolean blocked() { return blocked; }
    String error() { return error; }
    boolean loaded() { return loaded; }
    boolean locked() { return state.equals(CANCELLED) || state.equals(CONFIRMED); }
    boolean saving() { return saving; }
    String state() { return state; }
    /**
     * Treats unknown and unsettled states as having a source, so callers wait instead of
     * proceeding without one.
     */
    boolean hasSource() {
        return !loaded || blocked || saving
                || state.equals(PENDING) || !queued.isEmpty();
    }
    /**
     * A guest-owned pending row mismatches any signed-in account until assess adopts it.
     */
    boolean scopeMismatch(long account) {
        return loaded && state.equals(PENDING) && owner != account;
    }

    String code(long account) {
        return loaded && !blocked && !saving && state.equals(PENDING)
                && owner == account ? code : "";
    }

    /**
     * Returns true when the code was stored or queued. Before the load only the first code is
     * queued and later ones return false; after it, capture works only from EMPTY and never
     * replaces an existing or locked source.
     */
    boolean capture(String value, long account) {
        String next = NativeInviteFlow.normalizeCode(value);
        if (closed || next.isEmpty() || account < 0
                || account > 9007199254740991L) return false;
        if (!loaded) {
            if (queued.isEmpty()) { queued = next; queuedOwner = account; return true; }
            return false;
        }
        if (blocked) return false;
        if (!state.equals(EMPTY)) return false;
        code = next;
        owner = account;
        state = PENDING;
        save();
        return true;
    }

    void beginGuest() { requestGuest(false); }
    void beginSignup() { requestGuest(true); }

    private void requestGuest(boolean signup) {
        if (closed) return;
        knownAccount = 0L;
        guestReset = Math.max(guestReset, signup ? 2 : 1);
        // Resets only a row owned by an account, or, for a signup, also a locked guest row; before
        // the load, the request waits in guestReset for restored.
        if (!loaded || blocked || owner <= 0L && (!signup || !locked())) return;
        reset(0L);
    }

    /**
     * Ignores guests and non-positive ids. Resets to EMPTY under the new account when the row
     * belongs to another account, or when a guest row is already locked.
     */
    void accountChanged(long account) {
        if (closed || account <= 0L) return;
        knownAccount = account;
        if (loaded && !blocked
                && (owner > 0L && owner != account || owner == 0L && locked())) {
            reset(account);
        }
    }

    /**
     * A pending source owned by another account, or judged ineligible, is cancelled; one owned by
     * a guest is adopted by this account and saved.
     */
    void assess(long account, boolean eligible) {
        if (closed || !loaded || blocked || !state.equals(PENDING) || account <= 0L) return;
        if (owner > 0L && owner != account || !eligible) cancel();
        else if (owner == 0L) { owner = account; save(); }
    }

    /**
     * Moves a pending source owned by this account or a guest to CONFIRMED, dropping the code and
     * recording the account.
     */
    void confirm(long account) {
        if (closed || !loaded || blocked || !state.equals(PENDING)
                || account <= 0L || owner > 0L && owner != account) return;
        state = CONFIRMED;
        code = "";
        owner = account;
        save();
    }

    /**
     * Works before the load and after a failure: it forces loaded, clears blocked and the queued
     * code, and its save raises serial so a late load result is discarded. The owner is kept.
     */
    void cancel() {
        if (closed) return;
        loaded = true;
        blocked = false;
        queued = "";
        state = CANCELLED;
        code = "";
        error = "";
        save();
    }

    private void reset(long nextOwner) {
        state = EMPTY;
        owner = nextOwner;
        code = "";
        error = "";
        save();
    }

    private void publish() {
        if (closed) return;
        // Iterate over a copy so listeners may register or unregister while running.
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    void observe(Runnable listener) {
        if (closed) return;
        listeners.add(listener);
        listener.run();
    }

    void unobserve(Runnable listener) { listeners.remove(listener); }

    /**
     * Saving is set and published before the store runs, and only the callback for the latest
     * serial clears it. A failed write or a JSON error sets blocked, which only cancel clears.
     */
    private void save() {
        try {
            JSONObject saved = new JSONObject()
                    .put("state", state)
                    .put("owner", owner)
                    .put("code", state.equals(PENDING) ? code : "");
            saving = true;
            error = "";
            long save = ++serial;
            publish();
            store.save(saved, failure -> {
                if (closed || save != serial) return;
                saving = false;
                if (failure != null) {
                    blocked = true;
                    error = "邀请来源尚未保存，请重试或选择不使用邀请";
                }
                publish();
            });
        } catch (Exception e) {
            saving = false;
            blocked = true;
            error = "邀请来源尚未保存";
            publish();
        }
    }

    /**
     * Raising serial makes any in-flight save callback return early; listeners are dropped and the
     * store stops delivering results.
     */
    void close() {
        if (closed) return;
        closed = true;
        serial++;
        listeners.clear();
        // Forget any held source immediately.
        code = "";
        queued = "";
        store.close();
    }

    interface Store {
        interface Loaded { void complete(JSONObject value, String error); }
        void load(Loaded loaded);
        interface Saved { void complete(String error); }
        void save(JSONObject value, Saved saved);
        void close();
    }

    private static final class Disk implements Store {
        private final AtomicFile file;
        /**
         * Results are posted to the main thread, so the outer class changes its state there.
         */
        private final Handler ui = new Handler(Looper.getMainLooper());
        /**
         * One worker thread runs loads and saves in submission order, so a save cannot race the
         * initial load.
         */
        private final ExecutorService disk = Executors.newSingleThreadExecutor(job ->
                new Thread(job, "ManhuiInviteSource"));
        private volatile boolean closed;
        Disk(Context context) {
            file = new AtomicFile(new File(context.getFilesDir(),
                    "native-invite-source-v1.json"));
        }
        @Override public void load(Loaded loaded) {
            disk.execute(() -> {
                JSONObject value = null;
                String error = "unreadable";
                try {
                    value = new JSONObject(new String(
                            NativeCartProductsCache.bounded(file, 4096), "UTF-8"));
                    error = null;
                } catch (FileNotFoundException missing) {
                    error = null;
                } catch (Exception ignored) { }
                JSONObject result = value;
                String resultError = error;
                ui.post(() -> { if (!closed) loaded.complete(result, resultError); });
            });
        }
        @Override public void save(JSONObject value, Saved saved) {
            String payload = value.toString();
            disk.execute(() -> {
                FileOutputStream stream = null;
                String error = null;
                try {
                    byte[] bytes = payload.getBytes("UTF-8");
                    // Payloads over 4096 bytes are refused, the same limit passed when reading the
                    // file back.
                    if (bytes.length > 4096) throw new IOException("bounded");
                    // AtomicFile replaces the old file only on finishWrite, and failWrite discards
                    // a partial write, keeping the previous contents.
                    stream = file.startWrite();
                    stream.write(bytes);
                    file.finishWrite(stream);
                } catch (Exception e) {
                    if (stream != null) file.failWrite(stream);
                    error = "not saved";
                }
                String result = error;
                ui.post(() -> { if (!closed) saved.complete(result); });
            });
        }
        /**
         * The flag and the removal of queued posts stop results reaching the owner; shutdown lets
         * already-submitted jobs finish but accepts no new ones.
         */
        @Override public void close() {
            closed = true;
            ui.removeCallbacksAndMessages(null);
            disk.shutdown();
        }
    }
}
