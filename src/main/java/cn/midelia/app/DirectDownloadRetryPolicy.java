/*
 * Allows reuse for a retry only when none is reserved and status is DownloadManager.STATUS_FAILED
 * or 32.
 */
package cn.midelia.app;

import android.app.DownloadManager;

final class DirectDownloadRetryPolicy {
    static boolean reusable(int status, boolean alreadyReserved) {
        return !alreadyReserved
                && (status == DownloadManager.STATUS_FAILED ||
                        status == 32);
    }

    private DirectDownloadRetryPolicy() {}
}
