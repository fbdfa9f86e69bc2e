/*
 * Removes a set of expired entries one at a time through a Host and reports once at the end. The
 * report gives the number cleared, the ids that failed, and whether the batch stopped early. run
 * removes duplicate ids and filters out ineligible ones, then a Run walks the list, waiting for
 * each host.remove completion before starting the next. A shared generation counter ties each Run
 * to the latest run or cancel, so an older Run stops and its late completions are ignored.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

final class NativeExpiredBatch {
    interface Host {
        long owner();
        boolean current();
        boolean eligible(String id);
        void remove(String id, NativeOrdersStore.Completion completion);
        void finished(int cleared, List<String> failed, boolean stopped);
    }

    private final Host host;
    private long generation;
    private boolean busy;

    NativeExpiredBatch(Host host) { this.host = host; }

    boolean busy() { return busy; }

    /**
     * Bumping the generation makes the running Run's next active() check fail. Because its token
     * no longer matches, it then ends without calling finished.
     */
    void cancel() { generation++; busy = false; }

    void run(Collection<String> ids) {
        // Refused while a batch is running, when the host is not current, or when the owner is not
        // positive.
        if (busy || !host.current() || host.owner() <= 0) return;
        ArrayList<String> list = new ArrayList<>();
        // LinkedHashSet drops repeats while keeping first-seen order: [a, b, a] becomes [a, b].
        for (String id : new LinkedHashSet<>(ids)) {
            if (host.eligible(id)) list.add(id);
        }
        if (list.isEmpty()) return;
        busy = true;
        // The fresh token and the captured owner let the Run notice a cancel, a newer run, or an
        // owner change.
        new Run(++generation, host.owner(), list).next();
    }

    private final class Run {
        final long token, owner;
        final List<String> ids;
        final ArrayList<String> failed = new ArrayList<>();
        int index, cleared;
        boolean draining, waiting, ended;
        Run(long token, long owner, List<String> ids) {
            this.token = token;
            this.owner = owner;
            this.ids = ids;
        }
        boolean active() {
            return token == generation && owner == host.owner() && host.current();
        }
        void next() {
            // If host.remove completes synchronously, the nested next() returns at once, and the
            // outer loop carries on because waiting is false. Long lists therefore iterate instead
            // of recursing deeply.
            if (draining || ended) return;
            draining = true;
            try {
                while (!waiting && !ended) {
                    if (!active()) {
                        ended = true;
                        // Only the current run clears busy. It reports the stop only if the owner
                        // is unchanged, so a superseded run leaves state to its successor.
                        if (token == generation) {
                            busy = false;
                            if (owner == host.owner()) {
                                host.finished(cleared, new ArrayList<>(failed), true);
                            }
                        }
                        return;
                    }
                    if (index == ids.size()) {
                        ended = true;
                        busy = false;
                        host.finished(cleared, new ArrayList<>(failed), false);
                        return;
                    }
                    String id = ids.get(index++);
                    // An id that stopped being eligible after run() filtered it counts as failed,
                    // without a remove call.
                    if (!host.eligible(id)) { failed.add(id); continue; }
                    waiting = true;
                    // The one-element flag lets the callback mark itself used, so a completion
                    // delivered twice is counted once.
                    boolean[] stopped = new boolean[]{false};
                    host.remove(id, ok -> {
                        if (stopped[0] || ended) return;
                        stopped[0] = true;
                        waiting = false;
                        if (ok) cleared++;
                        else failed.add(id);
                        next();
                    });
                }
            } finally { draining = false; }
        }
    }
}
