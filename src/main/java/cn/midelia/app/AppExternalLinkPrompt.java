/*
 * Chooses the title, message and button text for leaving the app. Each of the three classifies the
 * link as payment, official download page or other, in that order of priority.
 */
package cn.midelia.app;

import java.net.URI;

/**
 * Centralises the prompt copy for opening payment links, the official download page and other
 * external pages.
 */
final class AppExternalLinkPrompt {
    private AppExternalLinkPrompt() {}

    static boolean payment(String uriString, boolean explicitPayment) {
        if (explicitPayment) return true;
        try {
            String scheme = new URI(uriString).getScheme();
            // Without the explicit flag, only the two app schemes listed here count as payment; a
            // URI that fails to parse does not.
            return "alipays".equals(scheme) || "weixin".equals(scheme);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean officialDownloadPage(String uriString) {
        try {
            URI uri = new URI(uriString);
            String host = uri.getHost();
            String path = uri.getPath();
            // The query is not checked, so the root or /index.html of either host still counts as
            // the download page when it has a query.
            return "https".equals(uri.getScheme()) && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("store.example".equals(host) || "download.example".equals(host))
                    && (path == null || path.isEmpty() || "/".equals(path)
                    || "/index.html".equals(path));
        } catch (Exception ignored) {
            return false;
        }
    }

    static String title(String uriString, boolean explicitPayment) {
        if (payment(uriString, explicitPayment)) return "前往支付？";
        return officialDownloadPage(uriString) ? "前往官网下载？" : "前往浏览器？";
    }

    static String message(String uriString, boolean explicitPayment) {
        if (payment(uriString, explicitPayment)) {
            return "即将打开浏览器或支付应用，完成后请回到漫绘 AI 查看订单";
        }
        if (officialDownloadPage(uriString)) {
            return "即将打开手机浏览器，前往漫绘 AI 官网查看版本说明或下载安装包。\n\n"
                    + "下载完成后，请在浏览器下载列表中打开安装包";
        }
        String host = "";
        try {
            // A URI without a host, such as one with an opaque scheme, gives null, and a parse
            // failure leaves the empty string; in both cases no site line is added.
            host = new URI(uriString).getHost();
        } catch (Exception ignored) {
        }
        return "即将打开手机浏览器访问外部网页"
                + (host == null || host.isEmpty() ? "" : "\n\n网站：" + host);
    }

    static String action(String uriString, boolean explicitPayment) {
        return payment(uriString, explicitPayment) ? "前往支付"
                : officialDownloadPage(uriString) ? "前往官网" : "打开网页";
    }
}
