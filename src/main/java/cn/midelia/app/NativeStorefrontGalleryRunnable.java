package cn.midelia.app;

import android.widget.TextView;

/**
 * Holds arguments for runShowGalleryAction so the call can be posted or deferred as a Runnable.
 * The flags array is shared, not copied.
 */
public final class NativeStorefrontGalleryRunnable implements Runnable {
    public final NativeStorefront storefront;
    public final NativeGalleryMotion.PreviewDialog dialog;
    public final Runnable closeAction;
    public final Runnable doneAction;
    public final boolean[] flags;
    public final TextView label;

    public NativeStorefrontGalleryRunnable(NativeStorefront storefront, NativeGalleryMotion.PreviewDialog dialog, Runnable closeAction, Runnable doneAction, boolean[] flags, TextView label) {
        this.storefront = storefront;
        this.dialog = dialog;
        this.closeAction = closeAction;
        this.doneAction = doneAction;
        this.flags = flags;
        this.label = label;
    }

    @Override
    public final void run() {
        this.storefront.runShowGalleryAction(this.dialog, this.closeAction, this.doneAction, this.flags, this.label);
    }
}
