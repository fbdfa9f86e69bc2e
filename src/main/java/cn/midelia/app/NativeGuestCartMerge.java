/*
 * Moves a guest cart into a signed-in account's cart once the account is verified and the cart
 * store is ready. account starts a new generation and requests a run. run loads the guest journal
 * from the cache, or falls back to the legacy store and copies that into the cache first. transfer
 * then merges it through the cart and removes merged ids from the guest record. Each asynchronous
 * step rechecks current against the owner and generation captured at start, so account changes and
 * close silently drop stale results.
 */
package cn.midelia.app;

import java.util.List;

final class NativeGuestCartMerge {
    private final Cache cache;
    private final NativeCartStore.Legacy legacy;
    private final NativeCartStore cart;
    private final Listener listener;
    /**
     * Holds -1 until an account call changes it.
     */
    private long owner = -1;
    /**
     * account and close bump this; callbacks compare it with their captured serial.
     */
    private long generation;
    private boolean verified;
    private boolean running;
    private boolean wanted;
    private boolean closed;
    private String error = "";
    /**
     * Any cart change retries run, so a request waiting for the cart to become ready or idle
     * proceeds then.
     */
    private final NativeCartStore.Listener observer = new NativeCartStore.Listener() {
        @Override
        public void changed(boolean current) {
            run();
        }

        @Override
        public void feedback(String message) {
        }
    };

    interface Listener {
        void changed();
    }

    interface Cache extends NativeCartStore.Cache {
        void consumeGuest(NativeCartJournal journal, List<String> merged, Saved done);
    }

    NativeGuestCartMerge(
            Cache cache,
            NativeCartStore.Legacy legacy,
            NativeCartStore cart,
            Listener listener
    ) {
        this.cache = cache;
        this.legacy = legacy;
        this.cart = cart;
        this.listener = listener;
        cart.observe(observer);
    }

    boolean busy() {
        return running;
    }

    String error() {
        return error;
    }

    void account(long next, boolean signedIn) {
        // Only a positive id that is signed in enables merging; a repeat call with the same id and
        // state does nothing.
        boolean marker = next > 0 && signedIn;
        if (closed || owner == next && verified == marker) return;
        owner = next;
        verified = marker;
        generation++;
        running = false;
        wanted = marker;
        error = "";
        run();
    }

    private boolean current(long next, long serial) {
        return !closed && verified && owner == next && generation == serial
                && cart.owner() == next && cart.verified();
    }

    private void publish() {
        if (!closed && listener != null) listener.changed();
    }

    private void finish(long next, long serial, String message) {
        if (!current(next, serial)) return;
        running = false;
        error = message == null ? "" : message;
        publish();
    }

    private void run() {
        if (closed || !verified || !wanted || running || cart.owner() != owner
                || !cart.verified() || !cart.ready() || cart.busy()) return;
        // wanted is cleared before work so each request runs once; retry or a new account sets it
        // again.
        wanted = false;
        running = true;
        long next = owner;
        long serial = generation;
        // Publishing here lets listeners see busy() return true.
        publish();
        cache.load(0L, (journal, failed) -> {
            if (!current(next, serial)) return;
            if (failed != null) {
                finish(next, serial, "游客购物车暂未恢复，原记录已保留");
                return;
            }
            if (journal != null) {
                transfer(next, serial, journal);
                return;
            }
            legacy.load(0L, (legacyJournal, legacyFailed) -> {
                if (!current(next, serial)) return;
                // Legacy data is accepted only when it belongs to the guest owner 0.
                if (legacyFailed != null || legacyJournal == null
                        || legacyJournal.owner != 0L) {
                    finish(next, serial, "游客购物车暂未恢复，原记录已保留");
                    return;
                }
                // Saving into the cache before merging leaves the guest record in the cache if the
                // merge later fails.
                cache.save(legacyJournal, saveFailure -> {
                    if (!current(next, serial)) return;
                    if (saveFailure != null) {
                        finish(next, serial, "游客购物车尚未保存，原记录已保留");
                        return;
                    }
                    transfer(next, serial, legacyJournal);
                });
            });
        });
    }

    private void transfer(long next, long serial, NativeCartJournal journal) {
        if (!current(next, serial)) return;
        if (journal.owner != 0L) {
            finish(next, serial, "游客购物车账号不匹配");
            return;
        }
        // An empty guest cart finishes with no error message.
        if (journal.ids.isEmpty()) {
            finish(next, serial, null);
            return;
        }
        cart.mergeGuest(next, journal, (saved, merged) -> {
            if (!current(next, serial)) return;
            if (!saved) {
                finish(next, serial, "购物车合并尚未保存，原记录已保留");
                return;
            }
            if (merged.isEmpty()) {
                finish(next, serial, "购物车已满，未合入的作品仍保留");
                return;
            }
            cache.consumeGuest(journal, merged, failure -> {
                if (!current(next, serial)) return;
                // A partial merge, e.g. 3 of 5 ids, reports the cart-full message; a full merge
                // clears the error.
                finish(next, serial, failure != null ? "购物车已合并，游客记录待整理"
                        : merged.size() < journal.ids.size() ? "购物车已满，未合入的作品仍保留" : null);
            });
        });
    }

    void retry() {
        if (closed || !verified || running) return;
        wanted = true;
        error = "";
        run();
    }

    void close() {
        if (closed) return;
        closed = true;
        // Bumping generation makes current false for any callback still in flight; no publish
        // follows.
        generation++;
        running = false;
        cart.unobserve(observer);
    }
}
