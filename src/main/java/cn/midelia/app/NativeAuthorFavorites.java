/*
 * Keeps a user's favorite image and video authors as "type\nid" keys in insertion order and
 * mirrors them to a per-owner JSON file. account() loads the owner's file on the disk executor and
 * applies it through the ui handler. Toggles made before then change the set and are queued in
 * pending. The load merges them over the file contents, writes the result back and runs the
 * changed callback. The generation counter drops load results that a later account() or close()
 * has superseded.
 */
package cn.midelia.app;

import android.content.Context;
import android.os.Handler;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

final class NativeAuthorFavorites {
    /**
     * One daemon thread, so with this executor disk reads and writes run in submission order.
     */
    private static final ExecutorService DISK =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "ManhuiAuthorFavorites");
                thread.setDaemon(true);
                return thread;
            });

    private final Context context;
    private final Executor disk;
    private final Handler ui;
    private final Runnable changed;
    private final LinkedHashSet<String> values = new LinkedHashSet<>();
    /**
     * Toggles made while the owner's file is loading, true for added and false for removed.
     */
    private final LinkedHashMap<String, Boolean> pending = new LinkedHashMap<>();
    private String owner = "";
    private boolean ready, closed;
    private long generation;

    NativeAuthorFavorites(Context context, Handler ui, Runnable changed) {
        this(context, DISK, ui, changed);
    }

    NativeAuthorFavorites(Context context, Executor disk, Handler ui,
                          Runnable changed) {
        this.context = context;
        this.disk = disk;
        this.ui = ui;
        this.changed = changed;
    }

    /**
     * With a 6-character prefix and ids of at most 256 characters, valid keys never exceed the 262
     * checked when reading files.
     */
    private String key(String type, String id) {
        return type + "\n" + id;
    }

    boolean contains(String type, String id) {
        return values.contains(key(type, id));
    }

    /**
     * Switching owner flushes the previous owner's queued changes, then empties the set so
     * contains() is false until the new file loads.
     */
    void account(String nextOwner) {
        if (closed) return;
        String bound = nextOwner == null || nextOwner.isEmpty()
                ? "guest" : nextOwner;
        if (owner.equals(bound)) return;
        persistPending();
        owner = bound;
        final AtomicFile file = file(bound);
        final long task = ++generation;
        ready = false; values.clear(); pending.clear();
        disk.execute(() -> {
            LinkedHashSet<String> loaded = new LinkedHashSet<>();
            try {
                // A file over 2 MiB, or one that is missing, unreadable or malformed, yields an
                // empty set; at most the first 5,000 items are examined.
                if (file.getBaseFile().length() <= 2_097_152L) {
                    JSONArray array = new JSONArray(new String(
                            file.readFully(), StandardCharsets.UTF_8));
                    for (int i = 0; i < array.length()
                            && i < 5_000; i++) {
                        String value = array.optString(i);
                        if ((value.startsWith("image\n")
                                || value.startsWith("video\n"))
                                && value.length() <= 262) {
                            loaded.add(value);
                        }
                    }
                }
            } catch (Exception ignored) {}
            ui.post(() -> {
                if (closed || task != generation) return;
                // Queued toggles win: file [a, b] with pending {b=false, c=true} becomes [a, c].
                merge(loaded, pending);
                boolean replay = !pending.isEmpty();
                pending.clear(); values.clear(); values.addAll(loaded);
                ready = true;
                if (replay) persist(); changed.run();
            });
        });
    }

    /**
     * Returns true when added; removals, rejected input and adds to a set already holding 5,000
     * keys all return false.
     */
    boolean toggle(String type, String id) {
        if (closed || (!"image".equals(type) && !"video".equals(type))
                || id == null || id.isEmpty() || id.length() > 256) {
            return false;
        }
        String value = key(type, id);
        boolean favorite = !values.contains(value);
        if (favorite) {
            if (values.size() >= 5_000) return false;
            values.add(value);
        } else {
            values.remove(value);
        }
        // Until loaded, changes are only queued, since writing now would replace the owner's file
        // with a partial set.
        if (ready) persist();
        else {
            // Removing first moves the key to the end, so merge() replays toggles in the order of
            // their latest change.
            pending.remove(value);
            pending.put(value, favorite);
        }
        return favorite;
    }

    /**
     * Serializes on the calling thread so later edits don't reach this write; AtomicFile swaps in
     * the new file only at finishWrite.
     */
    private void persist() {
        AtomicFile file = file(owner);
        JSONArray array = new JSONArray();
        for (String value : values) array.put(value);
        byte[] bytes = array.toString().getBytes(StandardCharsets.UTF_8);
        disk.execute(() -> {
            FileOutputStream output = null;
            try {
                output = file.startWrite(); output.write(bytes);
                file.finishWrite(output);
            } catch (Exception ignored) {
                if (output != null) file.failWrite(output);
            }
        });
    }

    private static void merge(LinkedHashSet<String> values,
                              Map<String, Boolean> pending) {
        for (Map.Entry<String, Boolean> entry : pending.entrySet()) {
            values.remove(entry.getKey());
            if (entry.getValue()) values.add(entry.getKey());
        }
        // Evicts the oldest key not added by a queued toggle, else the oldest key: 5,000 loaded
        // keys plus two queued additions drop the two oldest loaded ones.
        while (values.size() > 5_000) {
            String evict = null;
            Iterator<String> iterator = values.iterator();
            while (iterator.hasNext()) {
                String value = iterator.next();
                if (!Boolean.TRUE.equals(pending.get(value))) {
                    evict = value; break;
                }
            }
            if (evict == null) evict = values.iterator().next();
            values.remove(evict);
        }
    }

    /**
     * Covers a switch or close before loading finished: re-reads the file on the disk executor,
     * merges a copy of the queue and writes the result so those toggles survive.
     */
    private void persistPending() {
        if (ready || pending.isEmpty() || owner.isEmpty()) return;
        AtomicFile file = file(owner);
        LinkedHashMap<String, Boolean> snapshot =
                new LinkedHashMap<>(pending);
        disk.execute(() -> {
            LinkedHashSet<String> merged = new LinkedHashSet<>();
            try {
                if (file.getBaseFile().length() <= 2_097_152L) {
                    JSONArray array = new JSONArray(new String(
                            file.readFully(), StandardCharsets.UTF_8));
                    for (int i = 0; i < array.length()
                            && i < 5_000; i++) {
                        String value = array.optString(i);
                        if ((value.startsWith("image\n")
                                || value.startsWith("video\n"))
                                && value.length() <= 262) {
                            merged.add(value);
                        }
                    }
                }
            } catch (Exception ignored) {}
            merge(merged, snapshot);
            JSONArray array = new JSONArray();
            for (String value : merged) array.put(value);
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(array.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception ignored) {
                if (output != null) file.failWrite(output);
            }
        });
    }

    /**
     * Names the file by the lowercase hex SHA-256 of the owner, so every owner maps to a
     * fixed-length name.
     */
    private AtomicFile file(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder name = new StringBuilder();
            for (byte b : md.digest(source.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format(Locale.ROOT, "%02x",
                        b & 0xFF));
            }
            return new AtomicFile(new File(context.getFilesDir(),
                    "native-author-favorites-" + name + "-v1.json"));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Favorites of the given type come first, newest first, then the remaining authors in input
     * order; each name appears once and favorites absent from authors are skipped.
     */
    List<String> sorted(List<String> authors, String type) {
        ArrayList<String> result = new ArrayList<>(authors.size());
        HashSet<String> available = new HashSet<>(authors);
        ArrayList<String> current = new ArrayList<>(values);
        String prefix = type + "\n";
        for (int i = current.size() - 1; i >= 0; i--) {
            String value = current.get(i);
            if (value.startsWith(prefix) && available.remove(
                    value.substring(prefix.length()))) {
                result.add(value.substring(prefix.length()));
            }
        }
        for (String author : authors) {
            if (available.remove(author)) result.add(author);
        }
        return result;
    }

    /**
     * Flushes before marking closed; the generation bump drops any in-flight load, and later
     * account() and toggle() calls do nothing.
     */
    void close() {
        persistPending(); closed = true; generation++;
        pending.clear(); values.clear();
    }
}
