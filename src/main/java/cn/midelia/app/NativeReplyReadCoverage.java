/*
 * Tracks which vertical pixel ranges of one reply, identified by id, version and height, have been
 * seen, as sorted, disjoint, half-open spans. `observe` returns true once the spans merge into
 * exactly [0, height). A change of id, version or height discards the earlier coverage.
 */
package cn.midelia.app;

import java.util.ArrayList;

final class NativeReplyReadCoverage {
    private long id = -1, version = -1;
    private int height = -1;
    private final ArrayList<int[]> spans = new ArrayList<>();

    /**
     * Non-positive keys are ignored. The range is clamped to [0, height), and an empty range
     * returns false without recording anything.
     */
    boolean observe(long id, long version, int height, int first, int last) {
        if (id <= 0 || version <= 0 || height <= 0) return false;
        if (this.id != id || this.version != version || this.height != height) {
            this.id = id;
            this.version = version;
            this.height = height;
            spans.clear();
        }
        first = Math.max(0, first);
        last = Math.min(this.height, last);
        if (first >= last) return false;
        // Skips spans ending before `first`. A span ending exactly at `first` is kept for merging,
        // so [0,10] and [20,30] observed with 10..20 become [0,30].
        int index = 0;
        while (index < spans.size() && spans.get(index)[1] < first) index++;
        // Merge every span that overlaps or touches the new one.
        while (index < spans.size() && spans.get(index)[0] <= last) {
            int[] span = spans.remove(index);
            first = Math.min(first, span[0]);
            last = Math.max(last, span[1]);
        }
        spans.add(index, new int[]{first, last});
        return spans.size() == 1 && spans.get(0)[0] == 0 && spans.get(0)[1] == this.height;
    }
}
