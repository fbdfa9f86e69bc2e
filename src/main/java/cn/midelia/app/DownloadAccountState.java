/*
 * Normalizes an account state string and picks its title and note text; title and note normalize
 * first, so null or unknown states show the checking text.
 */
package cn.midelia.app;

/** Account states and their display text for download records. */
final class DownloadAccountState {
    /**
     * Any value outside the five known states, including null, becomes checking.
     */
    static String normalize(String value) {
        if ("checking".equals(value) || "unavailable".equals(value)
                || "verified".equals(value) || "guest".equals(value)
                || "expired".equals(value)) {
            return value;
        }
        return "checking";
    }

    static boolean requiresAccount(String value) {
        // Returns the opposite of DownloadOwnerPolicy.account for the raw value, without
        // normalizing it first.
        return !DownloadOwnerPolicy.account(value);
    }

    static String title(String value) {
        String state = normalize(value);
        if ("unavailable".equals(state)) return "暂未确认账号";
        if ("expired".equals(state)) return "登录已失效";
        if ("guest".equals(state)) return "登录后查看下载记录";
        return "正在确认账号";
    }

    static String note(String value) {
        String state = normalize(value);
        if ("unavailable".equals(state)) {
            return "连接恢复后核验账号，再显示对应记录\n这不代表已保存的文件被删除";
        }
        if ("expired".equals(state)) {
            return "请重新登录原账号查看记录\n已保存的文件不会因此删除";
        }
        if ("guest".equals(state)) {
            return "登录原账号查看对应记录\n已保存的文件不会因此删除";
        }
        return "账号确认后显示对应下载记录\n也可以返回“我的”查看连接状态";
    }

}
