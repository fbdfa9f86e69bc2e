/*
 * Decides where recovery help appears and computes a scroll offset for an anchored target.
 */
package cn.midelia.app;

final class DownloadRecoveryPresentation {

    static final int NONE = 0;
    static final int INLINE = 1;
    static final int PAGE = 2;

    private DownloadRecoveryPresentation() {
    }

    /**
     * A recoverable record with a recovery state goes INLINE when its placeholder is showing and
     * on a PAGE otherwise.
     */
    static int placement(boolean recoverable, boolean placeholderVisible, int state) {
        return recoverable && state != DownloadRecoveryPolicy.NONE
                ? placeholderVisible ? INLINE : PAGE : NONE;
    }

    /** Summing is overflow-safe with oversized layout/scroll values. */
    static int anchoredScroll(int targetTop, int targetHeight, int currentScroll,
            int maximumScroll) {
        // For example, top 500, height 200 and scroll 100 give 400. The result is clamped to 0
        // through maximumScroll, and a negative maximum counts as 0.
        long scroll = (long) targetTop + currentScroll - targetHeight;
        if (scroll < 0) {
            return 0;
        }
        return (int) Math.min(Math.max(0, maximumScroll), scroll);
    }
}
