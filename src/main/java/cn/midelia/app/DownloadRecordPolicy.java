/*
 * Holds the rules for the download history list. They cover which ids fill the 100-entry window,
 * which statuses are active, finished or clearable, and how progress and sizes are shown. They
 * also store id sets as strings. persist writes through a Writer and restores the previous set on
 * failure, and selectable narrows a selection to records that may be cleared.
 */
package cn.midelia.app;

import android.app.DownloadManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class DownloadRecordPolicy {

    static final int LIMIT = 100;

    interface Writer {
        boolean save(Set<String> values);
    }

    static final class Window {
        private final Set<Long> hidden;
        private int count;

        Window(Set<Long> hidden) {
            this.hidden = new HashSet<>(hidden);
        }

        boolean accept(long id) {
            return accept(id, false);
        }

        /**
         * Non-positive and hidden ids are rejected first. Forced ids then pass without taking a
         * slot, so the shown count can exceed LIMIT. Other ids take slots until all 100 are used.
         */
        boolean accept(long id, boolean forceVisible) {
            if (id <= 0 || hidden.contains(id)) {
                return false;
            }
            if (forceVisible) {
                return true;
            }
            if (full()) {
                return false;
            }
            count++;
            return true;
        }

        boolean full() {
            return count >= LIMIT;
        }
    }

    static String historyNotice() {
        return "最近记录\n通常显示最近100条，下载中的任务优先\n\n查找旧记录\n用搜索找更早记录；长按已结束的记录可选中\n\n账号范围\n只显示当前账号的记录；旧版记录未显示时，可在手机文件管理中查找文件";
    }

    static String legacyKey(long id) {
        return "dm:" + id;
    }

    static String directKey(String recordId) {
        return "direct:" + recordId;
    }

    /**
     * Successful, failed and status 32 all end a download; clearable leaves out 32.
     */
    static boolean terminal(int status) {
        return status == DownloadManager.STATUS_SUCCESSFUL
                || status == DownloadManager.STATUS_FAILED
                || status == 32;
    }

    /**
     * Never below 100 but grows to fit a larger selection; 130 selected gives 130.
     */
    static int displayLimit(int selectedCount) {
        return Math.max(LIMIT, selectedCount);
    }

    static boolean active(int status) {
        return status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_PAUSED;
    }

    /**
     * True when a record enters or leaves the active group or success. For example, running to
     * paused gives false, while running to successful and failed to successful both give true.
     */
    static boolean layoutChanges(int previous, int current) {
        return active(previous) != active(current)
                || previous == DownloadManager.STATUS_SUCCESSFUL
                        != (current == DownloadManager.STATUS_SUCCESSFUL);
    }

    /**
     * Returns tenths of a percent, from 0 to 1000, computed in double and capped. An unknown total
     * or negative count gives -1. For example, 512 of 2048 gives 250.
     */
    static int progress(long downloaded, long total) {
        return total <= 0 || downloaded < 0 ? -1
                : (int) Math.min(1000d, downloaded * 1000d / total);
    }

    static String totalSize(int status, long reported, long declared) {
        // A declared size wins; a reported size counts only after success. For example, declared 0
        // and reported 5000 while running gives -1, so the fetching label is shown.
        long size = declared > 0 ? declared
                : status == DownloadManager.STATUS_SUCCESSFUL && reported >= 0
                ? reported : -1;
        if (size < 0) {
            return active(status) ? "获取中" : "未知";
        }
        if (size == 0) {
            return "0 KB";
        }
        if (size < 1024) {
            return "小于 1 KB";
        }
        if (size < 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.1f KB", size / 1024d);
        }
        if (size < 1024L * 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.2f MB", size / 1048576d);
        }
        return String.format(Locale.CHINA, "%.2f GB", size / 1073741824d);
    }

    static boolean clearable(int status) {
        return status == DownloadManager.STATUS_SUCCESSFUL
                || status == DownloadManager.STATUS_FAILED;
    }

    /**
     * Non-numeric and non-positive entries are dropped.
     */
    static Set<Long> decode(Set<String> stored) {
        Set<Long> ids = new HashSet<>();
        for (String value : stored) {
            try {
                long id = Long.parseLong(value);
                if (id > 0) {
                    ids.add(id);
                }
            } catch (RuntimeException ignored) {
                // Entries that are not numbers are skipped.
            }
        }
        return ids;
    }

    static Set<String> encode(Set<Long> ids) {
        Set<String> stored = new HashSet<>();
        for (Long id : ids) {
            if (id != null && id > 0) {
                stored.add(Long.toString(id));
            }
        }
        return stored;
    }

    /** Saves the updated set and writes the previous one back if saving fails. */
    static boolean persist(Set<Long> previous, Set<Long> updated, Writer writer) {
        boolean saved;
        try {
            saved = writer.save(encode(updated));
        } catch (RuntimeException error) {
            try {
                writer.save(encode(previous));
            } catch (RuntimeException ignoredRollbackFailure) {
                // Preserve the original persistence failure below.
            }
            throw error;
        }
        // A false result also restores the previous set. Unlike in the catch above, an exception
        // from this restore propagates to the caller.
        if (!saved) {
            writer.save(encode(previous));
        }
        return saved;
    }

    /**
     * Keeps selection order and drops null, non-positive, unknown, unclearable or still-active
     * ids.
     */
    static Set<Long> selectable(Collection<Long> selected, Map<Long, Integer> statuses,
            Set<Long> active) {
        Set<Long> removable = new LinkedHashSet<>();
        for (Long id : selected) {
            Integer status = statuses.get(id);
            if (id != null && id > 0 && status != null && clearable(status)
                    && !active.contains(id)) {
                removable.add(id);
            }
        }
        return removable;
    }
}
