/*
 * Turns raw JSON exports from a Source into parsed snapshots for both the cart and the checkout
 * loaders. Reads are grouped by owner: the first caller starts source.read, and later callers for
 * the same owner wait in pending and all get the same result or error. Successful snapshots are
 * cached for the four most recently inserted owners. close fails every waiter, empties the cache
 * and closes the source, and replies that arrive after close are ignored.
 */
package cn.midelia.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class NativeLegacyImport
    implements NativeCartStore.Legacy, NativeCheckout.Legacy
{
    interface Source
    {
        interface Reply
        {
            void complete(JSONObject value, String error);
        }

        void read(long owner, Reply reply);

        void close();
    }

    private interface Result
    {
        void complete(NativeLegacySnapshot value, String error);
    }

    private final Source source;
    private final LinkedHashMap<Long, NativeLegacySnapshot> snapshots =
        new LinkedHashMap<>();
    private final Map<Long, List<Result>> pending = new HashMap<>();
    private boolean closed;

    NativeLegacyImport(Source source)
    {
        this.source = source;
    }

    @Override
    public void load(long owner, NativeCartStore.Cache.Loaded loaded)
    {
        read(owner, (snapshot, error) ->
            loaded.complete(snapshot == null ? null : snapshot.cart, error));
    }

    /**
     * Checkout needs a positive owner. Owner 0 is rejected here but accepted by the cart load
     * above.
     */
    @Override
    public void load(long owner, NativeCheckout.Cache.Loaded loaded)
    {
        if (owner <= 0) {
            loaded.complete(null, "结算账号无效");
            return;
        }

        read(owner, (snapshot, error) ->
            loaded.complete(snapshot == null ? null : snapshot.checkout, error));
    }

    private void read(long owner, Result loaded)
    {
        if (closed) {
            loaded.complete(null, "原记录读取已关闭");
            return;
        }

        try {
            // Applies the snapshot's owner range check early, so out-of-range ids fail without
            // touching the source.
            NativeLegacySnapshot.owner(owner);
        } catch (RuntimeException e) {
            loaded.complete(null, "原记录账号无效");
            return;
        }

        NativeLegacySnapshot known = snapshots.get(owner);
        // A cache hit completes synchronously.
        if (known != null) {
            loaded.complete(known, null);
            return;
        }

        List<Result> waiting = pending.get(owner);
        if (waiting != null) {
            waiting.add(loaded);
            return;
        }

        waiting = new ArrayList<>();
        waiting.add(loaded);
        pending.put(owner, waiting);

        try {
            // started identifies this batch, so a late reply is dropped if the batch was closed,
            // failed or replaced.
            List<Result> started = waiting;
            source.read(owner, (root, error) -> {
                if (closed || pending.get(owner) != started) {
                    return;
                }

                NativeLegacySnapshot result = null;
                String failure = error;
                // A source error is passed through unchanged, while any parse failure is replaced
                // by one fixed message.
                if (failure == null) {
                    try {
                        result = NativeLegacySnapshot.parse(owner, root);
                    } catch (Exception e) {
                        failure = "原购物车或结算记录暂不可读，原数据已保留";
                    }
                }

                // The entry is removed before callbacks run, so a waiter that calls read again
                // starts a new batch.
                pending.remove(owner);
                if (result != null) {
                    snapshots.put(owner, result);
                    // LinkedHashMap keeps insertion order, so storing a fifth owner evicts the
                    // oldest one stored.
                    while (snapshots.size() > 4) {
                        snapshots.remove(snapshots.keySet().iterator().next());
                    }
                }

                for (Result waiter : started) {
                    waiter.complete(result, failure);
                }
            });
        } catch (RuntimeException e) {
            // source.read threw synchronously. Waiters are failed only if the reply has not
            // already removed and answered this batch.
            if (pending.remove(owner) == waiting) {
                for (Result waiter : waiting) {
                    waiter.complete(null, "原记录暂不可读，原数据已保留");
                }
            }
        }
    }

    void close()
    {
        if (closed) {
            return;
        }

        closed = true;
        // Waiters are copied and all state is cleared before any callback runs, so callbacks see
        // the closed state.
        List<Result> waiting = new ArrayList<>();
        for (List<Result> items : pending.values()) {
            waiting.addAll(items);
        }
        pending.clear();
        snapshots.clear();
        source.close();

        for (Result item : waiting) {
            item.complete(null, "原记录读取已关闭");
        }
    }
}
