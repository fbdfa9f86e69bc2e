package cn.midelia.app;

import android.graphics.Bitmap;

/**
 * Same as the other Runnable but also carries a scale factor through to
 * NativeImages.Job._lambda$new$2.
 */
public final class NativeImages$Job$$ExternalSyntheticLambda3 implements Runnable {
    public final String key;
    public final String source;
    public final Bitmap bitmap;
    public final float scale;
    public final NativeImages.ImageUse use;
    public final NativeImages images;

    public NativeImages$Job$$ExternalSyntheticLambda3(String key, String source, Bitmap bitmap, float scale,
            NativeImages.ImageUse use, NativeImages images) {
        this.key = key;
        this.source = source;
        this.bitmap = bitmap;
        this.scale = scale;
        this.use = use;
        this.images = images;
    }

    @Override
    public final void run() {
        // All six captured values are forwarded in constructor order.
        NativeImages.Job._lambda$new$2(key, source, bitmap, scale, use, images);
    }
}
