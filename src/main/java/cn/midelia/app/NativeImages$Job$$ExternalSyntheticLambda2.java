package cn.midelia.app;

import android.graphics.Bitmap;

/**
 * Runnable that carries its arguments as fields and passes them unchanged to
 * NativeImages.Job._lambda$new$1 when run.
 */
public final class NativeImages$Job$$ExternalSyntheticLambda2 implements Runnable {
    public final String key;
    public final String source;
    public final Bitmap bitmap;
    public final NativeImages.ImageUse use;
    public final NativeImages images;

    public NativeImages$Job$$ExternalSyntheticLambda2(String key, String source, Bitmap bitmap,
            NativeImages.ImageUse use, NativeImages images) {
        this.key = key;
        this.source = source;
        this.bitmap = bitmap;
        this.use = use;
        this.images = images;
    }

    @Override
    public final void run() {
        // Field values are fixed at construction, so each run uses the same key, source, bitmap,
        // use and images.
        NativeImages.Job._lambda$new$1(key, source, bitmap, use, images);
    }
}
