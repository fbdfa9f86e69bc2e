/*
 * Maps a record's condition to a recovery case and its message. The order matters: a missing
 * record outranks a deleted file, which outranks failed or status 32. So a failed record whose
 * file is gone reports MISSING_FILE.
 */
package cn.midelia.app;

import android.app.DownloadManager;

final class DownloadRecoveryPolicy {

    static final int NONE = 0;
    static final int MISSING_RECORD = 1;
    static final int FAILED = 2;
    static final int CANCELLED = 3;
    static final int MISSING_FILE = 4;
    static final int UNREADABLE = 5;

    static int state(boolean recoverableRecord, int status, boolean fileDeleted) {
        if (!recoverableRecord) {
            return MISSING_RECORD;
        }
        if (fileDeleted) {
            return MISSING_FILE;
        }
        if (status == DownloadManager.STATUS_FAILED) {
            return FAILED;
        }
        if (status == 32) {
            return CANCELLED;
        }
        return NONE;
    }

    /**
     * state never yields UNREADABLE; NONE or any unknown value gives an empty message.
     */
    static String message(int state) {
        if (state == MISSING_RECORD) {
            return "本机未找到对应记录，可能已清理或使用过旧下载链接。可使用下面的入口继续处理";
        }
        if (state == FAILED) {
            return "这项下载未完成，已有订单会保留";
        }
        if (state == CANCELLED) {
            return "这项下载已取消，已有订单会保留";
        }
        if (state == MISSING_FILE) {
            return "记录仍在，但文件已无法找到，可能已移动或删除。可在文件管理中查找，或使用下面的入口继续处理";
        }
        if (state == UNREADABLE) {
            return "暂时无法读取这个文件，不能确认是否已删除。可尝试打开，或返回订单重新下载";
        }
        return "";
    }
}
