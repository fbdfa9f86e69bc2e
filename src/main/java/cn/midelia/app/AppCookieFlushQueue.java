/*
 * Runs a flush callback on an executor whenever request is called, keeping at most one drain task
 * queued or running at a time.
 */
package cn.midelia.app;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Coalesces cookie-store flushes onto an executor.
 * A request made during an in-progress flush schedules one follow-up pass.
 */
final class AppCookieFlushQueue {
    private final Executor executor;
    private final Runnable flush;
    private final Consumer<RuntimeException> failure;
    private boolean dirty;
    private boolean scheduled;

    AppCookieFlushQueue(Executor executor, Runnable flush, Consumer<RuntimeException> failure) {
        this.executor = executor;
        this.flush = flush;
        this.failure = failure;
    }

    synchronized void request() {
        dirty = true;
        if (scheduled) return;
        scheduled = true;
        try {
            // If the executor rejects the task, scheduled is cleared so the next request tries
            // again, while dirty stays set.
            executor.execute(this::drain);
        } catch (RuntimeException e) {
            scheduled = false;
            failure.accept(e);
        }
    }

    private void drain() {
        for (;;) {
            synchronized (this) {
                if (!dirty) {
                    scheduled = false;
                    return;
                }
                // Clearing dirty before the flush runs outside the lock lets a request made during
                // the flush set it again and earn one more loop pass.
                dirty = false;
            }
            try {
                flush.run();
            } catch (RuntimeException e) {
                failure.accept(e);
            }
        }
    }
}
