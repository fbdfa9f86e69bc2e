package cn.midelia.app;

import android.widget.TextView;

/**
 * Holds arguments for showGalleryLoadFailure so the call can be posted or deferred as a Runnable.
 * The failedStatus array is shared, not copied.
 */
public final class NativeStorefrontGalleryRunnable implements Runnable {
    public final NativeStorefront storefront;
    public final NativeGalleryMotion.PreviewDialog dialog;
    public final Runnable clearTransfer;
    public final Runnable hideStatus;
    public final boolean[] failedStatus;
    public final TextView loadingStatus;

    public NativeStorefrontGalleryRunnable(NativeStorefront storefront, NativeGalleryMotion.PreviewDialog dialog, Runnable clearTransfer, Runnable hideStatus, boolean[] failedStatus, TextView loadingStatus) {
        this.storefront = storefront;
        this.dialog = dialog;
        this.clearTransfer = clearTransfer;
        this.hideStatus = hideStatus;
        this.failedStatus = failedStatus;
        this.loadingStatus = loadingStatus;
    }

    @Override
    public final void run() {
        this.storefront.showGalleryLoadFailure(this.dialog, this.clearTransfer, this.hideStatus, this.failedStatus, this.loadingStatus);
    }
}
