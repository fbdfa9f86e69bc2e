/*
 * Caps how many remote items a feed shows, growing the cap in pages of 20. restore and
 * ensureAtLeast round requests up to whole pages, revealNext adds one page while more items exist,
 * and reset returns to a single page.
 */
package cn.midelia.app;

final class NativeFeedHorizon {
    static final int PAGE_SIZE = 20;
    private int limit = PAGE_SIZE;

    NativeFeedHorizon() { }
    NativeFeedHorizon(int limit) { restore(limit); }

    int limit() { return limit; }
    /**
     * Negative counts become 0. With 45 remote items and a limit of 40, the count is 40.
     */
    int count(int remote) { return Math.min(Math.max(0, remote), limit); }
    boolean hasHidden(int remote) { return remote > limit; }

    boolean revealNext(int remote) {
        if (!hasHidden(remote)) return false;
        // The long addition keeps the limit from wrapping past Integer.MAX_VALUE.
        limit = (int) Math.min(Integer.MAX_VALUE, (long) limit + PAGE_SIZE);
        return true;
    }

    void reset() { limit = PAGE_SIZE; }

    void restore(int saved) { limit = pageLimit(saved); }

    void ensureAtLeast(int requested) {
        limit = Math.max(limit, pageLimit(requested));
    }

    /**
     * Rounds up to a multiple of 20, with a minimum of 20: 0 or a negative number gives 20, 21
     * gives 40, and 40 stays 40.
     */
    private static int pageLimit(int requested) {
        long pageAligned = (Math.max((long) PAGE_SIZE, requested)
                + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE;
        return (int) Math.min(Integer.MAX_VALUE, pageAligned);
    }
}
