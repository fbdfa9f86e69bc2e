package cn.midelia.app;

import android.graphics.Bitmap;

/**
 * Runnable that carries its arguments as fields and passes them unchanged to
 * NativeImages.Job.deliverDecoded when run.
 */
public final class NativeImageDelivery implements Runnable {
    public final String key;
    public final String url;
    public final Bitmap bitmap;
    public final NativeImages.ImageUse use;
    public final NativeImages images;

    /**
     * Built on a worker and posted to the main thread through NativeImages' handler, so run
     * delivers there; bitmap is null when the read or decode failed.
     */
    public NativeImageDelivery(String key, String url, Bitmap bitmap,
            NativeImages.ImageUse use, NativeImages images) {
        this.key = key;
        this.url = url;
        this.bitmap = bitmap;
        this.use = use;
        this.images = images;
    }

    @Override
    public final void run() {
        // Field values are fixed at construction, so each run uses the same key, url, bitmap,
        // use and images.
        NativeImages.Job.deliverDecoded(key, url, bitmap, use, images);
    }
}
