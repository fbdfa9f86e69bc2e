/*
 * Packs one scaled-bitmap delivery into a Runnable whose final fields are handed unchanged to
 * NativeImages.Job.deliverScaled.
 */
package cn.midelia.app;

import android.graphics.Bitmap;

/**
 * Same as NativeImageDelivery but also carries a scale factor through to
 * NativeImages.Job.deliverScaled.
 */
public final class NativeScaledImageDelivery implements Runnable {
    public final String key;
    public final String url;
    public final Bitmap bitmap;
    public final float scale;
    public final NativeImages.ImageUse use;
    public final NativeImages images;

    public NativeScaledImageDelivery(String key, String url, Bitmap bitmap, float scale,
            NativeImages.ImageUse use, NativeImages images) {
        this.key = key;
        this.url = url;
        this.bitmap = bitmap;
        this.scale = scale;
        this.use = use;
        this.images = images;
    }

    @Override
    public final void run() {
        // Running it again repeats the same delivery with the same bitmap and scale, since every
        // field is final.
        NativeImages.Job.deliverScaled(key, url, bitmap, scale, use, images);
    }
}
