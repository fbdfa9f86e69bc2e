/*
 * Outcome of a checked record refresh and the status text shown for it.
 */
package cn.midelia.app;

enum NativeRecordRefresh {
    NONE, UPDATED, UNCHANGED, EMPTY;

    static NativeRecordRefresh verified(long total, boolean unchanged) {
        // An empty total wins over unchanged, so verified(0, true) is EMPTY.
        return total == 0 ? EMPTY : unchanged ? UNCHANGED : UPDATED;
    }

    String feedback(long total) {
        switch (this) {
            case UPDATED: return "记录已更新 · 共 " + total + " 条";
            case UNCHANGED: return "已核对记录 · 暂无变化";
            case EMPTY: return "已核对记录 · 暂无记录";
            default: return "";
        }
    }
}
