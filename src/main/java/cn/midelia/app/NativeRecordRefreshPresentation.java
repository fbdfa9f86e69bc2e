/*
 * Keeps refresh feedback visible for at least 600 ms, then sets a 3000 ms cooldown. start marks a
 * refresh active. finishIfReady either schedules one repaint for when the minimum time ends or
 * ends the refresh and sets retryAt. waitMillis reports the cooldown that remains.
 */
package cn.midelia.app;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class NativeRecordRefreshPresentation {
    private static final long COOLDOWN_MS = 3000, MIN_FEEDBACK_MS = 600;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable repaint;
    private boolean active, completionScheduled;
    private long showUntil, retryAt;

    NativeRecordRefreshPresentation(Runnable repaint) { this.repaint = repaint; }

    void start() { active = true; showUntil = SystemClock.uptimeMillis() + MIN_FEEDBACK_MS; }
    boolean active() { return active; }

    boolean finishIfReady(boolean verifyingRecords) {
        if (!active || verifyingRecords) return false;
        if (SystemClock.uptimeMillis() < showUntil) {
            if (!completionScheduled) {
                completionScheduled = true;
                // postAtTime uses the uptimeMillis time base, which is why showUntil is measured
                // on that clock.
                ui.postAtTime(repaint, showUntil);
            }
            return false;
        }
        cancel();
        retryAt = SystemClock.elapsedRealtime() + COOLDOWN_MS;
        return true;
    }

    /**
     * Returns 0 once the cooldown has passed, or if no refresh has finished yet, while retryAt is
     * still 0.
     */
    long waitMillis() { return Math.max(0, retryAt - SystemClock.elapsedRealtime()); }

    void cancel() {
        ui.removeCallbacks(repaint);
        active = false;
        completionScheduled = false;
    }
}
