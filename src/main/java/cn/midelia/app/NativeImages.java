package cn.midelia.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image loader of the native pages: bytes come from a blocking Source on worker threads, are
 * decoded sampled to the asked size, kept in byte-bounded LRU memories and set on the main thread
 * only on a view whose latest request is still for that picture.
 */
final class NativeImages {
    /** Blocking read of an image's bytes, called off the main thread; null on failure. */
    interface Source { byte[] read(String url); }
    /**
     * Called once per request on the main thread, synchronously inside load when the picture is
     * already in memory; false means the picture could not be loaded.
     */
    interface Status { void done(boolean ready); }

    /**
     * What a decode is for, which decides how it is cut and where it is kept. THUMBNAIL and PREVIEW
     * are really centre-cropped when crop is asked; PICTURE, COVER and AUTHOR keep the whole
     * picture (a cropping view only gets enough pixels to cover it), so they can seed a detail
     * transition as complete previews. GALLERY is limited by its long edge instead of the view.
     */
    enum ImageUse { THUMBNAIL, PICTURE, COVER, PREVIEW, GALLERY, AUTHOR }

    /**
     * One per activity, shared by home, author pages and the cart preview: complete previews,
     * gallery-resolution pictures and natural aspects outlive the page that decoded them.
     */
    static final class PreviewMemory {
        /**
         * An eighth of the maximum heap, e.g. 64 MiB for a 512 MiB heap, shared by every page of
         * the activity that uses this PreviewMemory.
         */
        private final Memory pictures = new Memory(Runtime.getRuntime().maxMemory() / 8);
        private final Map<String, Float> aspects = aspects();

        PreviewMemory() {
        }
    }

    /** Author-row covers, shared by every author page opened from the same place. */
    static final class AuthorCovers {
        private final Memory covers;

        AuthorCovers(Context context) {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            // Without an ActivityManager 64 is assumed, and a class below 16 counts as 16, so the
            // budget is never under 1 MiB.
            int megabytes = manager == null ? 64 : Math.max(16, manager.getMemoryClass());
            // A sixteenth of the app's heap class, e.g. 16 MiB for a 256 MiB class.
            covers = new Memory(megabytes * 1024L * 1024L / 16);
        }
    }

    /**
     * Bitmaps this class decoded, mapped to their URL. Weak keys, so a bitmap dropped everywhere
     * leaves no entry; a view "shows the current picture" when its bitmap maps to that URL, which
     * also covers seeds a page set itself from completePreview.
     */
    private static final Map<Bitmap, String> ORIGIN = Collections.synchronizedMap(new WeakHashMap<>());

    private final Source source;
    private final AuthorCovers authorCovers;
    private final PreviewMemory previews;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * At most three reads and decodes run at once; further jobs wait in the pool's queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /** Main thread only, like every map below except the aspects. */
    private final Memory memory = new Memory(Runtime.getRuntime().maxMemory() / 16);
    private final Map<String, Float> aspects;
    /**
     * Weak keys, so a view that is collected drops its pending request without a cancel.
     */
    private final Map<ImageView, Request> requests = new WeakHashMap<>();
    /**
     * Keys whose decode is queued or running; removed only in deliver or close, so a cancelled
     * view's decode still finishes and is cached.
     */
    private final Set<String> running = new HashSet<>();
    /**
     * Volatile because the workers read it to skip or drop work after close.
     */
    private volatile boolean closed;

    NativeImages(Source source) {
        this(source, null, null);
    }

    NativeImages(Source source, AuthorCovers authorCovers, PreviewMemory previews) {
        this.source = source;
        this.authorCovers = authorCovers;
        this.previews = previews;
        // Without a PreviewMemory the aspects belong to this loader alone.
        aspects = previews != null ? previews.aspects : aspects();
    }

    void load(ImageView view, String url, int width, int height, boolean crop, Status status) {
        load(view, url, width, height, crop, status, false);
    }

    /** With keep, the view's current picture stays until the new one arrives. */
    void load(ImageView view, String url, int width, int height, boolean crop, Status status,
            boolean keep) {
        // Thumbnails never zoom; keep only decides whether the old picture stays while loading.
        start(view, url, width, height, crop, status, keep, false, 0, ImageUse.THUMBNAIL);
    }

    void load(ImageView view, String url, int width, int height, boolean crop, Status status,
            boolean zoomable, int edge) {
        load(view, url, width, height, crop, status, zoomable, edge, false);
    }

    /**
     * A positive edge decodes up to that long edge whatever the view size (2560 =
     * NativePreviewQuality.LONG_EDGE, the gallery resolution); zoomable keeps the current picture
     * and swaps a sharper one of the same URL in without losing zoom and pan.
     */
    void load(ImageView view, String url, int width, int height, boolean crop, Status status,
            boolean zoomable, int edge, boolean authorRow) {
        // authorRow wins over edge in choosing the use, and with it the store and the key.
        ImageUse use = authorRow ? ImageUse.AUTHOR : edge > 0 ? ImageUse.GALLERY : ImageUse.PICTURE;
        // zoomable doubles as keep, so a zoomable view is never blanked while the sharper picture
        // loads.
        start(view, url, width, height, crop, status, zoomable, zoomable, edge, use);
    }

    /** Detail main cover: the whole picture, fitted, kept as a complete preview with its aspect. */
    void loadDetailCover(ImageView view, String url, int width, int height, Status status) {
        start(view, url, width, height, false, status, false, false, 0, ImageUse.COVER);
    }

    /** Supplemental detail previews. */
    void loadPreview(ImageView view, String url, int width, int height, boolean crop,
            Status status) {
        start(view, url, width, height, crop, status, false, false, 0, ImageUse.PREVIEW);
    }

    /** Drops the request bound to the view, so no late picture lands in it. */
    void cancel(ImageView view) {
        // The running decode is not stopped; its result is still cached for later requests.
        requests.remove(view);
    }

    /** A whole decoded picture of the URL already in memory, else null; never blocks. */
    Bitmap completePreview(String url) {
        // Complete previews are keyed by the bare URL, not by size.
        Bitmap bitmap = completes().find(url);
        if (bitmap == null && authorCovers != null) bitmap = authorCovers.covers.find(url);
        return bitmap;
    }

    /** The picture decoded at gallery resolution, if in memory. */
    Bitmap galleryPreview(String url) {
        // Width, height and crop are passed as 0 and false because gallery keys ignore them.
        return store(ImageUse.GALLERY).find(key(url, 0, 0, false, NativePreviewQuality.LONG_EDGE,
                ImageUse.GALLERY));
    }

    /** Width over height recorded when the picture was decoded; 0 when unknown. */
    float naturalAspect(String url) {
        Float aspect = aspects.get(url);
        return aspect == null ? 0 : aspect;
    }

    /** Whether the view shows a picture decoded for the URL, at any resolution. */
    boolean showsCurrentPicture(ImageView view, String url) {
        return url != null && showsPicture(view, url);
    }

    /**
     * Stops the workers and drops pending deliveries and per-view state; no Status is called
     * afterwards. Shared PreviewMemory and AuthorCovers stay alive.
     */
    void close() {
        // Set first, so a worker finishing now skips its post and deliver ignores anything already
        // queued.
        closed = true;
        workers.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        requests.clear();
        running.clear();
        // Only this loader's own memory is emptied; shared stores keep their entries.
        memory.clear();
    }

    private void start(ImageView view, String url, int width, int height, boolean crop,
            Status status, boolean keep, boolean zoomable, int edge, ImageUse use) {
        // A closed loader neither paints nor calls status.
        if (closed) return;
        // The latest request per view wins.
        cancel(view);
        String key = key(url, width, height, crop, edge, use);
        // A hit paints and calls status before load returns; nothing is queued.
        Bitmap ready = store(use).find(key);
        if (ready != null) {
            paint(view, url, ready, zoomable);
            if (status != null) status.done(true);
            return;
        }
        // A picture of another URL is cleared unless asked to keep it; this URL's picture (an
        // older size or a seed) stays until the new one arrives.
        if (!keep && !showsCurrentPicture(view, url)) view.setImageDrawable(null);
        // The status is kept here and called only from deliver, once this key's decode ends.
        requests.put(view, new Request(key, status, zoomable));
        // Views asking for the same key share one decode.
        if (running.add(key)) workers.execute(new Job(this, key, url, width, height, crop, edge, use));
    }

    /** Main thread: caches a finished decode and binds it to every view still waiting for it. */
    private void deliver(String key, String url, Bitmap bitmap, ImageUse use) {
        if (closed) return;
        // Removed first, so a load of the same key made from a Status below finds the cached
        // bitmap or, after a failure, starts a new decode.
        running.remove(key);
        if (bitmap != null) {
            // Recorded before painting, so showsPicture and the zoomable swap recognise this
            // bitmap.
            ORIGIN.put(bitmap, url);
            store(use).keep(key, bitmap);
            // Only these uses keep the whole picture, so only they count as complete previews.
            if (use == ImageUse.AUTHOR || use == ImageUse.PICTURE || use == ImageUse.COVER) {
                // A larger complete preview is not replaced by a smaller one.
                Memory complete = use == ImageUse.AUTHOR ? store(use) : completes();
                Bitmap known = complete.find(url);
                if (known == null || known.getWidth() <= bitmap.getWidth()) complete.keep(url, bitmap);
            }
        }
        // Iterates a copy, since a Status may call load or cancel and change the map.
        for (Map.Entry<ImageView, Request> entry : new ArrayList<>(requests.entrySet())) {
            Request request = entry.getValue();
            // A Status run earlier in this loop may have bound the view to a newer request.
            if (!request.key.equals(key) || !requests.remove(entry.getKey(), request)) continue;
            // A failed decode leaves the view as it is; only status reports false.
            if (bitmap != null) paint(entry.getKey(), url, bitmap, request.zoomable);
            if (request.status != null) request.status.done(bitmap != null);
        }
    }

    /**
     * Main thread only, as it touches the view.
     */
    private static void paint(ImageView view, String url, Bitmap bitmap, boolean zoomable) {
        Drawable drawable = view.getDrawable();
        // The same bitmap is not set again, which avoids a redundant invalidate on rebinding.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() == bitmap) return;
        // A sharper picture of the URL already shown keeps the zoom and pan.
        if (zoomable && view instanceof NativeZoomImage && showsPicture(view, url))
            ((NativeZoomImage) view).replaceSamePicture(bitmap);
        else view.setImageBitmap(bitmap);
    }

    private static boolean showsPicture(ImageView view, String url) {
        // Only bitmaps this class decoded are in ORIGIN, so a drawable set by other code never
        // counts.
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable
                && url.equals(ORIGIN.get(((BitmapDrawable) drawable).getBitmap()));
    }

    /** Gallery pictures are shared across pages, author-row covers across author pages. */
    private Memory store(ImageUse use) {
        // Without AuthorCovers or PreviewMemory these uses fall back to the loader's own memory,
        // which close empties.
        if (use == ImageUse.AUTHOR && authorCovers != null) return authorCovers.covers;
        if (use == ImageUse.GALLERY && previews != null) return previews.pictures;
        return memory;
    }

    private Memory completes() {
        // When shared, complete previews and gallery pictures draw on one byte budget.
        return previews != null ? previews.pictures : memory;
    }

    /** Gallery keys ignore the view size, so a prefetch warms the entry the gallery page reads. */
    private static String key(String url, int width, int height, boolean crop, int edge,
            ImageUse use) {
        // For example "a.jpg\nGALLERY 2560" here, and "a.jpg\nTHUMBNAIL 200x300 crop" below.
        if (use == ImageUse.GALLERY) return url + "\n" + use + " " + edge;
        return url + "\n" + use + " " + width + "x" + height + (crop ? " crop" : "");
    }

    private static Map<String, Float> aspects() {
        // Written by the workers when they read an image's bounds; the 1024 newest are kept.
        return Collections.synchronizedMap(new LinkedHashMap<String, Float>(64, .75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Float> eldest) {
                return size() > 1024;
            }
        });
    }

    /**
     * One pending view binding; deliver matches it by key and removes it only if it is still this
     * instance.
     */
    private static final class Request {
        final String key;
        final Status status;
        final boolean zoomable;

        Request(String key, Status status, boolean zoomable) {
            this.key = key;
            this.status = status;
            this.zoomable = zoomable;
        }
    }

    /**
     * Access-ordered map bounded by the bitmaps' allocation bytes; main thread only. Evicted
     * bitmaps are not recycled, since a view may still show them.
     */
    private static final class Memory extends LinkedHashMap<String, Bitmap> {
        private final long limit;
        private long bytes;

        Memory(long limit) {
            // Access order makes find refresh an entry, so eviction drops the least recently used.
            super(16, .75f, true);
            this.limit = limit;
        }

        Bitmap find(String key) {
            Bitmap bitmap = get(key);
            // A recycled bitmap counts as a miss; its entry stays until replaced or evicted.
            return bitmap == null || bitmap.isRecycled() ? null : bitmap;
        }

        void keep(String key, Bitmap bitmap) {
            Bitmap old = put(key, bitmap);
            // A replaced entry is subtracted first, so bytes stays the sum of the entries held.
            if (old != null) bytes -= old.getAllocationByteCount();
            bytes += bitmap.getAllocationByteCount();
            // The newest entry stays even when it alone is over the limit.
            Iterator<Map.Entry<String, Bitmap>> eldest = entrySet().iterator();
            // Eldest first: e.g. with a 10 MiB limit and 9 MiB held, keeping 3 MiB evicts from the
            // eldest until at most 10 MiB remain.
            while (bytes > limit && size() > 1) {
                bytes -= eldest.next().getValue().getAllocationByteCount();
                eldest.remove();
            }
        }

        @Override
        public void clear() {
            super.clear();
            // Resets the count so a cleared memory takes a full budget again.
            bytes = 0;
        }
    }

    /**
     * The decode task: reads the bytes, decodes them on a worker and posts the result (null on
     * failure) to the main thread, through NativeScaledImageDelivery for the
     * long-edge path and NativeImageDelivery otherwise.
     */
    static final class Job implements Runnable {
        private final NativeImages images;
        private final String key;
        private final String url;
        private final int width;
        private final int height;
        private final boolean crop;
        private final int edge;
        private final ImageUse use;

        Job(NativeImages images, String key, String url, int width, int height, boolean crop,
                int edge, ImageUse use) {
            this.images = images;
            this.key = key;
            this.url = url;
            // Clamped to 1: with 0 the halving loop below would run until inSampleSize overflows,
            // and the crop scale would be 0.
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.crop = crop;
            this.edge = edge;
            this.use = use;
        }

        @Override
        public void run() {
            // Skips the read when the loader closed while this job waited.
            if (images.closed) return;
            Bitmap bitmap = null;
            float[] scale = {1f};
            try {
                // A null read gives a null decode, delivered as a failed load.
                bitmap = decode(images.source.read(url), scale);
            } catch (Exception | OutOfMemoryError ignored) {
            }
            // Checked again after the slow read and decode; deliver checks closed as well.
            if (images.closed) return;
            images.ui.post(edge > 0
                    ? new NativeScaledImageDelivery(key, url, bitmap, scale[0], use, images)
                    : new NativeImageDelivery(key, url, bitmap, use, images));
        }

        private Bitmap decode(byte[] bytes, float[] scale) {
            if (bytes == null) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode allocates no pixels; unreadable bytes leave the sizes at -1 and
            // are rejected below.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int w = bounds.outWidth, h = bounds.outHeight;
            // Images with missing or absurd dimensions, over 16000 px on either side, are rejected
            // before any pixels are decoded.
            if (w <= 0 || h <= 0 || w > 16_000 || h > 16_000) return null;
            // Recorded before the pixel decode, so the aspect is known even if that decode fails.
            images.aspects.put(url, w / (float) h);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            if (edge > 0) {
                // Power-of-two sampling to below twice the gallery edge, then density scaling
                // down to the edge, e.g. 6000x4000 samples to 3000x2000 and scales to 2560x1706.
                options.inSampleSize = Math.max(1, NativePreviewQuality.sample(w, h));
                int sampledW = w / options.inSampleSize, sampledH = h / options.inSampleSize;
                int longest = Math.max(sampledW, sampledH);
                int target = Math.min(edge, NativePreviewQuality.targetDensity(sampledW, sampledH, 1));
                // When the sampled picture already fits, scale stays 1 and deliverScaled leaves
                // the density alone.
                if (target < longest) {
                    options.inScaled = true;
                    options.inDensity = longest;
                    options.inTargetDensity = target;
                    scale[0] = target / (float) longest;
                }
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            // Cover (crop): both sides stay at least the asked size; fit: at least one does.
            while (crop ? w / (options.inSampleSize * 2) >= width && h / (options.inSampleSize * 2) >= height
                    : w / (options.inSampleSize * 2) >= width || h / (options.inSampleSize * 2) >= height)
                options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // A failed decode returns null here as well.
            if (bitmap == null || !crop || (use != ImageUse.THUMBNAIL && use != ImageUse.PREVIEW)) return bitmap;
            // Centre crop to the asked aspect, scaled down to the asked size when larger.
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            // E.g. 1000x750 into 500x500: fit is 2/3, a 750x750 square is cut from x 125 and
            // scaled to 500x500.
            float fit = Math.max(width / (float) bw, height / (float) bh);
            int cw = Math.min(bw, Math.max(1, Math.round(width / fit)));
            int ch = Math.min(bh, Math.max(1, Math.round(height / fit)));
            Matrix matrix = null;
            // At fit 1 or more the picture is no larger than asked and is cut without upscaling.
            if (fit < 1f) {
                matrix = new Matrix();
                matrix.setScale(fit, fit);
            }
            return Bitmap.createBitmap(bitmap, (bw - cw) / 2, (bh - ch) / 2, cw, ch, matrix, true);
        }

        /**
         * Runs on the main thread from NativeImageDelivery.
         */
        static void deliverDecoded(String key, String url, Bitmap bitmap, ImageUse use,
                NativeImages images) {
            images.deliver(key, url, bitmap, use);
        }

        static void deliverScaled(String key, String url, Bitmap bitmap, float scale,
                ImageUse use, NativeImages images) {
            // A density-scaled decode carries the target density as its own; give it the
            // device's back so drawables size it in pixels like every other picture.
            if (bitmap != null && scale != 1f) bitmap.setDensity(DisplayMetrics.DENSITY_DEVICE_STABLE);
            images.deliver(key, url, bitmap, use);
        }
    }
}
