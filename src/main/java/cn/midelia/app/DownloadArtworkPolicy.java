/*
 * Defines the entry stored in the cover book, the rules that pick one cover for a download row,
 * and the label for a row's action button.
 */
package cn.midelia.app;

import java.util.Collection;
import java.util.Objects;

final class DownloadArtworkPolicy {
    static final class Entry {
        final String product, name, source, cover;
        Entry(String product, String name, String source, String cover) {
            this.product = product;
            // Names are normalized when stored, so choose compares normalized forms on both sides.
            this.name = normalize(name);
            this.source = source == null ? "" : source;
            this.cover = cover;
        }
    }

    static String normalize(String value) {
        // Trims, then replaces each of \ / : * ? " < > | with an underscore, e.g. " a/b " becomes
        // "a_b".
        return value == null ? "" : value.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Drop an entire name binding as soon as it matches multiple products. */
    static String choose(Collection<Entry> entries, String source, String name) {
        // A source match wins when any entry has this source, and all such entries must share one
        // cover or the result is null. Only when no entry has the source does the name decide.
        String cover = null; boolean found = false;
        if (source != null && !source.isEmpty()) {
            for (Entry e : entries) if (source.equals(e.source)) {
                if (found && !Objects.equals(cover, e.cover)) return null;
                found = true; cover = e.cover;
            }
        }
        if (found) return cover;
        String normalized = normalize(name);
        if (normalized.isEmpty()) return null;
        String product = null;
        for (Entry e : entries) if (normalized.equals(e.name)) {
            // By name, entries must agree on both product and cover, e.g. two products named "x"
            // make the result null even if their covers are equal.
            if (found && (!Objects.equals(product, e.product) || !Objects.equals(cover, e.cover))) return null;
            found = true; product = e.product; cover = e.cover;
        }
        return found ? cover : null;
    }
    static String action(int status, boolean cancelling) {
        // A successful status gives the open label; otherwise a cancelling row, then an active
        // status, then everything else as retry.
        return status == android.app.DownloadManager.STATUS_SUCCESSFUL ? "打开"
                : cancelling ? "取消中" : DownloadRecordPolicy.active(status) ? "取消" : "重试";
    }
}
