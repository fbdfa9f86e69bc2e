/*
 * Keeps the QQ and WeChat support contacts current. A snapshot is restored from a cached JSON file
 * at startup, fetched again from the support-contact endpoint when it is stale, checked, and
 * written back to the cache. Disk work and response parsing run on a single worker thread, while
 * their results are applied to the shared fields in main-thread posts. The onChanged listener runs
 * when a snapshot with a new revision is published. A refresh requested before the cache is
 * restored is remembered and replayed once restore finishes, and close cancels the request in
 * flight and stops further deliveries.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeSupportContacts {
    static final String PATH = "/api/support/contact";
    static final String BUNDLED_WECHAT = "example_support";
    static final String BUNDLED_QQ = "10000001";

    /**
     * The String returned by read is a token that close hands back to cancel.
     */
    interface Source {
        String read(String url, AppNetworkBridge.NativeReply reply);
        void cancel(String token);
    }

    static final class Snapshot {
        final String revision;
        final Channel qq;
        final Channel wechat;

        Snapshot(String revision, Channel qq, Channel wechat) {
            this.revision = revision;
            this.qq = qq;
            this.wechat = wechat;
        }
    }

    /**
     * qrKey is a SHA-256 of the encoded QR text when an image was decoded from the response and
     * empty otherwise; enabled is false only for DISABLED.
     */
    static final class Channel {
        final String id;
        final Bitmap qr;
        final boolean bundledQr;
        final String qrKey;
        final boolean enabled;

        Channel(String id, Bitmap qr, boolean bundledQr) {
            this(id, qr, bundledQr, "", true);
        }

        private Channel(String id, Bitmap qr, boolean bundledQr, String qrKey, boolean enabled) {
            this.id = id;
            this.qr = qr;
            this.bundledQr = bundledQr;
            this.qrKey = qrKey;
            this.enabled = enabled;
        }
    }

    private static final Channel DISABLED = new Channel("", null, false, "", false);

    /**
     * FRESH_MS limits refreshes after a successful check and is measured on the wall clock from
     * checkedAt. RETRY_MS spaces out attempts on the elapsed-realtime clock, whether they
     * succeeded or not.
     */
    private static final long FRESH_MS = 60 * 1000L;
    private static final long RETRY_MS = 30 * 1000L;
    private static final int MAX_JSON = 1_405_000;
    private static final int MAX_CACHE_JSON = 2_811_024;
    private static final int MAX_QR_BYTES = 512 * 1024;
    /**
     * A revision is exactly 64 lowercase hexadecimal characters and is sent back as a query
     * parameter, so the server can answer that nothing changed.
     */
    private static final String REVISION = "[a-f0-9]{64}";

    private final Source source;
    private final File cache;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ExampleSupportContacts");
        thread.setDaemon(true);
        return thread;
    });
    private Snapshot current;
    private String cachedBody;
    private boolean loaded;
    private boolean wanted;
    private boolean reading;
    private String token;
    private long checkedAt;
    /**
     * Starting at -RETRY_MS lets the first attempt pass, since now - lastAttempt is then at least
     * RETRY_MS for any non-negative elapsed time.
     */
    private long lastAttempt = -RETRY_MS;
    private volatile boolean closed;
    private Runnable changed = () -> {};

    NativeSupportContacts(Context context, Source source) {
        this.source = source;
        cache = new File(context.getFilesDir(), "support-contact-v1.json");
        // Until restore's main-thread post sets loaded, refresh only records that a refresh was
        // wanted.
        worker.execute(this::restore);
    }

    Snapshot snapshot() { return current; }
    void onChanged(Runnable value) { changed = value; }

    void refresh() {
        if (closed) return;
        if (!loaded) {
            wanted = true;
            return;
        }
        // A negative age, after the wall clock moved back, counts as stale rather than fresh.
        long age = System.currentTimeMillis() - checkedAt;
        long now = SystemClock.elapsedRealtime();
        // Example: a snapshot checked 40 s ago is fresh and nothing is sent; one checked 90 s ago
        // is stale, but if the last attempt was 20 s ago the retry gap still blocks the request.
        if (reading || (current != null && age >= 0 && age < FRESH_MS)
                || now - lastAttempt < RETRY_MS) return;
        lastAttempt = now;
        reading = true;
        // The revision and body are captured now, so saveResponse compares against what was
        // actually asked for even if current changes before the reply.
        String revision = current == null ? "" : current.revision;
        String body = cachedBody;
        String query = revision.isEmpty() ? "" : "?revision=" + revision;
        String targetRevision = revision;
        token = source.read("https://store.example" + PATH + query, (data, error) -> {
            if (closed) return;
            token = null;
            // A failure clears reading but keeps lastAttempt, so the next attempt waits out
            // RETRY_MS.
            if (error != null || data == null || data.optInt("status") != 200) {
                reading = false;
                return;
            }
            String responseBody = data.optString("body");
            long receivedAt = System.currentTimeMillis();
            worker.execute(() -> saveResponse(responseBody, targetRevision, body, receivedAt));
        });
    }

    private void restore() {
        Snapshot restored = null;
        String restoredBody = null;
        long restoredCheckedAt = 0L;
        // Empty files and files over MAX_CACHE_JSON bytes are skipped unread; any read or parse
        // failure leaves the snapshot null, yet loaded is still set below.
        try (FileInputStream input = new FileInputStream(cache)) {
            long size = input.getChannel().size();
            if (size > 0 && size <= MAX_CACHE_JSON) {
                byte[] bytes = new byte[(int) size];
                new DataInputStream(input).readFully(bytes);
                JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                JSONObject contactJson = root.getJSONObject("contact");
                restored = parse(contactJson);
                // The contact is serialized again so cachedBody can be persisted once more when
                // the server reports no change.
                restoredBody = contactJson.toString();
                restoredCheckedAt = root.getLong("checkedAt");
            }
        } catch (Exception ignored) {}
        Snapshot cachedSnapshot = restored;
        String cachedSnapshotBody = restoredBody;
        long cachedCheckedAt = restoredCheckedAt;
        ui.post(() -> {
            if (closed) return;
            current = cachedSnapshot;
            cachedBody = cachedSnapshotBody;
            checkedAt = cachedCheckedAt;
            loaded = true;
            if (cachedSnapshot != null) changed.run();
            if (wanted) {
                wanted = false;
                refresh();
            }
        });
    }

    /**
     * A reply whose JSON holds only a revision key equal to the requested one counts as unchanged:
     * the previous body is persisted with the new time and only checkedAt moves. Any other reply
     * must parse fully, or nothing changes except reading.
     */
    private void saveResponse(String body, String requestedRevision, String previousBody,
                              long now) {
        Snapshot snapshot = null;
        boolean unchanged = false;
        try {
            if (body.length() <= MAX_JSON) {
                JSONObject root = new JSONObject(body);
                unchanged = root.length() == 1 && !requestedRevision.isEmpty()
                        && requestedRevision.equals(root.optString("revision"));
                if (!unchanged) snapshot = parse(root);
            }
        } catch (Exception ignored) {}
        final Snapshot accepted = snapshot;
        final boolean accepted304 = unchanged;
        if (accepted != null) persist(body, now);
        else if (accepted304 && previousBody != null) persist(previousBody, now);
        ui.post(() -> {
            if (closed) return;
            reading = false;
            if (accepted == null && !accepted304) return;
            checkedAt = now;
            if (accepted == null) return;
            // The listener fires only when the revision differs, so fetching an identical snapshot
            // again replaces current without notifying.
            boolean publicChanged = current == null || !current.revision.equals(accepted.revision);
            current = accepted;
            cachedBody = body;
            if (publicChanged) changed.run();
        });
    }

    /**
     * Writes a temporary file in the cache's directory, syncs it, then atomically moves it over
     * the cache, so restore sees either the old file or the complete new one.
     */
    private void persist(String body, long now) {
        File temporary = null;
        try {
            if (closed) return;
            JSONObject root = new JSONObject().put("checkedAt", now)
                    .put("contact", new JSONObject(body));
            temporary = File.createTempFile("support-contact-", ".next", cache.getParentFile());
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(root.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Files.move(temporary.toPath(), cache.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {
            if (temporary != null && temporary.exists()) temporary.delete();
        } finally {
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }

    /**
     * The whole snapshot is rejected unless the revision matches, both channel objects are present
     * and valid, and at least one channel is enabled; restore and saveResponse treat the exception
     * as no snapshot.
     */
    static Snapshot parse(JSONObject root) throws Exception {
        String revision = root.getString("revision");
        if (!revision.matches(REVISION)) throw new IllegalArgumentException("revision");
        Channel qq = channel(root.getJSONObject("qq"), true);
        Channel wechat = channel(root.getJSONObject("wechat"), false);
        if (!qq.enabled && !wechat.enabled) throw new IllegalArgumentException("no available contact");
        return new Snapshot(revision, qq, wechat);
    }

    /**
     * An explicit enabled must be a boolean, and false returns DISABLED without checking the rest.
     * QQ ids are 5 to 15 digits with no leading zero, and WeChat ids are 6 to 20 characters
     * starting with a letter. bundledQr is allowed only for the bundled account and only with a
     * null qr.
     */
    private static Channel channel(JSONObject object, boolean qq) throws Exception {
        if (object.has("enabled")) {
            Object raw = object.get("enabled");
            if (!(raw instanceof Boolean)) {
                throw new IllegalArgumentException("contact availability");
            }
            if (Boolean.FALSE.equals(raw)) return DISABLED;
        }
        String id = object.getString("id");
        if (!id.matches(qq ? "[1-9][0-9]{4,14}" : "[A-Za-z][A-Za-z0-9_-]{5,19}")) {
            throw new IllegalArgumentException("contact account");
        }
        boolean bundled = object.optBoolean("bundledQr", false);
        if (bundled && (!id.equals(qq ? BUNDLED_QQ : BUNDLED_WECHAT) || !object.isNull("qr"))) {
            throw new IllegalArgumentException("bundled QR does not match account");
        }
        if (object.isNull("qr")) return new Channel(id, null, bundled);
        try {
            return decodeQr(id, object.getString("qr"));
        } catch (IllegalArgumentException ignored) {
            // An invalid QR keeps the account, without an image.
            return new Channel(id, null, false);
        }
    }

    private static Channel decodeQr(String id, String encoded) throws Exception {
        // The limit is the Base64 length of MAX_QR_BYTES: (524,288 + 2) / 3 = 174,763, and times 4
        // gives 699,052 characters, checked before decoding.
        int maxEncoded = ((MAX_QR_BYTES + 2) / 3) * 4;
        if (encoded.length() > maxEncoded) throw new IllegalArgumentException("QR length");
        byte[] bytes = android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP);
        if (bytes.length < 12 || bytes.length > MAX_QR_BYTES) {
            throw new IllegalArgumentException("QR data");
        }
        // The bounds-only decode reads just the header, so images that are too large or are not
        // PNG or JPEG are refused before any pixels are allocated; 4,194,304 pixels admits, for
        // example, 2048 × 2048.
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 4096
                || bounds.outHeight > 4096
                || (long) bounds.outWidth * bounds.outHeight > 4_194_304L
                || (!"image/png".equals(bounds.outMimeType)
                && !"image/jpeg".equals(bounds.outMimeType))) {
            throw new IllegalArgumentException("QR dimensions or format");
        }
        Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IllegalArgumentException("QR image");
        // Hashing the encoded text gives identical QR data the same key across refreshes.
        String key = android.util.Base64.encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(
                        encoded.getBytes(StandardCharsets.US_ASCII)),
                android.util.Base64.NO_WRAP);
        return new Channel(id, bitmap, false, key, true);
    }

    void close() {
        closed = true;
        // The closed flag makes a late reply or any pending post return early.
        if (token != null) source.cancel(token);
        worker.shutdown();
        ui.removeCallbacksAndMessages(null);
    }
}
