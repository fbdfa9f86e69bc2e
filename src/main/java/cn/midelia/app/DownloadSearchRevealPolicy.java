/*
 * Sums consecutive scroll deltas in one direction and flips the pinned state once the sum crosses
 * the threshold either way.
 */
package cn.midelia.app;

/** Decides whether the search field stays revealed, from scroll travel measured against a threshold. */
final class DownloadSearchRevealPolicy {

    private final int threshold;
    private boolean pinned;
    private int travel;

    DownloadSearchRevealPolicy(int threshold) {
        this.threshold = Math.max(1, threshold);
    }

    boolean pinned() {
        return pinned;
    }

    void reset(boolean pinned) {
        this.pinned = pinned;
        travel = 0;
    }

    boolean update(int deltaY, boolean atTop) {
        // Reaching the top always pins the field and clears the travel.
        if (atTop) {
            reset(true);
            return true;
        }
        if (deltaY == 0) {
            return pinned;
        }
        // A direction change restarts travel. For example, with threshold 48, scrolling 30 then 20
        // reaches 50 and unpins. A following -10 resets travel to -10 and leaves the field
        // unpinned.
        if (Integer.signum(deltaY) != Integer.signum(travel)) {
            travel = 0;
        }
        travel += deltaY;
        if (travel >= threshold) {
            pinned = false;
        } else if (travel <= -threshold) {
            pinned = true;
        }
        return pinned;
    }
}
