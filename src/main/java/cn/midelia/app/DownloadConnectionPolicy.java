/*
 * Validates download links and turns a server response code plus a system download status into a
 * Chinese user message. allowed accepts only https links of at most 16,384 characters with no user
 * info, a default or 443 port and the one fixed host. firstParty adds a second host check on top
 * of allowed. message branches on the response code first and uses the download status only for
 * codes 200 and 206.
 */
package cn.midelia.app;

import android.app.DownloadManager;

import java.net.URI;

final class DownloadConnectionPolicy {

    /**
     * Any parse failure ends in false, as does a missing scheme or host. For example, a link on
     * port 8443 fails the port check, and one with user@ before the host fails the user-info
     * check.
     */
    static boolean allowed(String value) {
        if (value == null || value.length() > 16_384) {
            return false;
        }
        try {
            URI u = new URI(value);
            if (!"https".equalsIgnoreCase(u.getScheme())
                    || u.getRawUserInfo() != null
                    || (u.getPort() != -1 && u.getPort() != 443)) {
                return false;
            }
            String h = u.getHost();
            return "vendor.example".equalsIgnoreCase(h)
                    || "vendor.example".equalsIgnoreCase(h);
        } catch (Exception e) {
            return false;
        }
    }

    static boolean firstParty(String value) {
        try {
            return allowed(value)
                    && "vendor.example".equalsIgnoreCase(new URI(value).getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Codes 200 and 206 both count as a reachable link, so the system status picks the message;
     * every other code ignores status. Checks run in order, so 500 and above is matched before -2.
     * Unlisted codes such as 302 or 0 fall through to the generic message.
     */
    static String message(int code, int status) {
        if (code == 200 || code == 206) {
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                return "下载已经完成。回到下载记录，点“打开”即可选择解压工具";
            }
            if (status == DownloadManager.STATUS_RUNNING) {
                return "文件链接可访问，系统任务显示正在下载。请返回下载记录查看实际进度";
            }
            if (status == DownloadManager.STATUS_PENDING) {
                return "文件链接可访问，但手机系统还没有启动下载任务\n\n请检查手机的联网及后台运行限制，或查看系统下载状态。这次检查没有重新下载文件，也没有删除原任务";
            }
            if (status == DownloadManager.STATUS_PAUSED) {
                return "文件链接可访问，系统任务目前暂停。请返回下载记录查看暂停原因，也可查看系统下载状态";
            }
            return "文件链接可访问，但原任务未完成。请返回下载记录查看失败原因；需要重试时从订单获取有效链接，无需重复购买";
        }
        if (code == 401 || code == 403) {
            return "下载链接已失效或访问被拒绝。请回订单检查下载有效期，在有效期内重新获取链接。请勿重复付款";
        }
        if (code == 404 || code == 410) {
            return "文件地址暂不可用，请联系店主核对。请勿重复付款";
        }
        if (code >= 500) {
            return "文件服务器暂时没有正常响应，请稍后重试。原下载记录仍保留";
        }
        if (code == -2) {
            return "这个地址返回的是页面，不是文件。请回订单重新获取有效下载链接";
        }
        return "文件连接未通过检查，请稍后重试或回订单查看下载入口。原下载任务没有被删除";
    }
}
