/*
 * Builds the user-facing text for deleting download records and their files: the confirmation
 * prompt, the note beside the file-cleanup option, and the result summary. Every method is a pure
 * function of its arguments.
 */
package cn.midelia.app;

final class NativeDownloadCopy {
    /**
     * Chooses the deletion prompt text. Saved files take priority, then pending checks, then
     * missing and unfinished files. When every count is 0, the text for unfinished files is
     * returned.
     */
    static String deletion(int savedFiles, int missing, int unfinished, int pending) {
        if (savedFiles > 0) return (missing + unfinished > 0
                ? missingOrUnfinished(missing, unfinished) + "\n默认"
                : "默认") + "只删除记录，订单保留";
        if (pending > 0) return (missing + unfinished > 0
                ? missingOrUnfinished(missing, unfinished) + "\n其余文件暂未核实\n"
                : "本机文件暂未核实\n") + "只删除记录，订单保留";
        if (missing > 0 && unfinished > 0) {
            return missingOrUnfinished(missing, unfinished)
                    + "\n只删除记录，订单保留";
        }
        if (missing > 0) return "本机已找不到文件\n只删除记录，订单保留";
        return "文件未下载完成，未保存到手机\n只删除记录，订单保留";
    }

    /**
     * The archived case asks the user to extract and check the archive first. Each later line is
     * appended after its own newline.
     */
    static String fileCleanupNote(boolean archived, boolean otherFiles, boolean verifiedOnly) {
        String note = archived ? "请先解压并确认作品能打开，再勾选删除原压缩包"
                : "勾选后将删除本机下载的原文件";
        if (archived && otherFiles) note += "\n视频等文件也会一起删除";
        if (verifiedOnly) note += "\n只清理已核实的本机文件";
        return note;
    }

    /**
     * With records 0 and files 2, the result says 2 files were cleaned and the records remain.
     * With records 3, files 1 and failed true, the counts are joined on one line, followed by a
     * line saying some records were kept.
     */
    static String deleted(int records, int files, boolean failed) {
        String result;
        if (records == 0 && files > 0) {
            result = "已清理 " + files + " 个本机文件\n记录仍保留，可重试";
        } else {
            result = records > 0 ? "已删除 " + records + " 条记录"
                    : failed ? "未能删除，原记录保留" : "记录已变化，未删除记录";
            if (files > 0) result += "，清理 " + files + " 个本机文件";
            if (records > 0 && failed) result += "\n部分记录已保留，可重试";
        }
        return result;
    }

    /**
     * With missing 2 and unfinished 0, only the missing phrase is used; with both at 0, the
     * unfinished phrase is returned with a count of 0.
     */
    private static String missingOrUnfinished(int missing, int unfinished) {
        return missing > 0 && unfinished > 0
                ? missing + " 个文件已找不到，" + unfinished + " 个未保存到手机"
                : missing > 0 ? missing + " 个文件已找不到" : unfinished + " 个文件未保存到手机";
    }
    private NativeDownloadCopy() {}
}
