/*
 * Decides which store API requests the app may send and opens connections for them. allowed checks
 * the origin and the spelling of the path, then matches the path against per-endpoint method and
 * query rules. safeRead narrows allowed GETs to a list of read endpoints, and publicRead narrows
 * those again, so each later check implies the earlier ones. open connects either to the URL as
 * given or to the address that directAddress builds, which keeps the raw path and query.
 */
package cn.midelia.app;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class AppConnectionRoute {
    static final String ORIGIN = "https://store.example";
    static final String IP_ORIGIN = "https://203.0.113.10";

    static boolean allowed(String url, String method) {
        if (url == null || url.length() > 8192 || (!"GET".equals(method) && !"POST".equals(method) && !"DELETE".equals(method))) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String path = uri.getRawPath();
            // Refusing percent escapes, dot-dot, backslashes and doubled slashes leaves each path
            // with one spelling, so the exact and regex checks below see it exactly as it will be
            // sent.
            if (!"https".equals(uri.getScheme()) || !"store.example".equals(uri.getHost())
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || path == null
                    || path.contains("%") || path.contains("..") || path.contains("\\") || path.contains("//")) {
                return false;
            }
            // Each exact-path branch returns its own verdict, so a GET to redeem-cart, for
            // example, is refused even though the general orders pattern at the end would accept
            // it.
            if (path.equals("/api/support/contact")) {
                String query = uri.getRawQuery();
                return "GET".equals(method)
                        && (query == null || query.matches("revision=[a-f0-9]{64}"));
            }
            if (path.equals("/api/welfare/summary")) {
                return "GET".equals(method) && uri.getRawQuery() == null;
            }
            if (path.equals("/api/welfare/status")) {
                String query = uri.getRawQuery();
                return "GET".equals(method) && query != null
                        && query.matches("productId=[A-Za-z0-9_-]{1,128}");
            }
            if (path.equals("/api/welfare/claim")) {
                return "POST".equals(method) && uri.getRawQuery() == null;
            }
            if (path.equals("/api/orders/points/redeem-cart")) {
                return "POST".equals(method);
            }
            if (path.equals("/api/orders/points/topup/history")) {
                String query = uri.getRawQuery();
                // The page pattern accepts 1 through 999999 plus exactly 1000000; page=0, a
                // leading zero or page=1000001 all fail.
                return "GET".equals(method)
                        && (query == null
                        || query.matches("page=(?:[1-9][0-9]{0,5}|1000000)"));
            }
            if (path.equals("/api/auth/invite/records")) {
                String query = uri.getRawQuery();
                return "GET".equals(method) && query != null
                        && query.matches("page=(?:[1-9][0-9]{0,5}|1000000)&pageSize=20");
            }
            // The remaining endpoints are matched on path alone with no check on the query;
            // character-wishes allows up to three extra segments and orders up to four.
            return path.matches("/api/(announcement|personal-notice|catalog|products|cart|app-release|payment/config)")
                    || path.matches("/api/auth/(me|login|register|logout|profile|password|name|avatar)")
                    || ("GET".equals(method) && path.equals("/api/auth/phone/status"))
                    || ("GET".equals(method) && path.equals("/api/auth/invite/status"))
                    || ("POST".equals(method) && path.matches("/api/auth/phone/(send|register|login|bind|reset|reset/verify|reset/complete)"))
                    || path.matches("/api/character-wishes(?:/[A-Za-z0-9_-]+){0,3}")
                    || path.matches("/api/orders(?:/[A-Za-z0-9_-]+){0,4}");
        } catch (Exception e) {
            return false;
        }
    }

    static boolean safeRead(String url, String method) {
        if (!"GET".equals(method) || !allowed(url, method)) {
            return false;
        }
        // getPath equals the raw path here because allowed has already refused any percent sign;
        // an orders path with an id is not in the list below, so it is not a safe read.
        String path = URI.create(url).getPath();
        if (path.equals("/api/support/contact")) {
            return true;
        }
        if (path.equals("/api/welfare/summary") || path.equals("/api/welfare/status")) {
            return true;
        }
        return path.matches("/api/(announcement|personal-notice|catalog|products|cart|app-release|payment/config|auth/me|auth/phone/status|auth/invite/status|auth/invite/records|orders|orders/points|orders/points/history|orders/points/topup/options|orders/points/topup/status|orders/points/topup/history|character-wishes)");
    }

    static boolean publicRead(String url) {
        if (!safeRead(url, "GET")) {
            return false;
        }
        String path = URI.create(url).getPath();
        // Public subset of the safe reads.
        return path.equals("/api/support/contact")
                || path.matches("/api/(catalog|announcement|personal-notice|payment/config|app-release)");
    }

    static String directAddress(String url) {
        URI uri = URI.create(url);
        return IP_ORIGIN + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    static HttpsURLConnection open(String url, boolean directAddress) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                directAddress ? directAddress(url) : url).openConnection();
        // Redirects are not followed; the Host header names the store host even when the URL holds
        // the numeric address, and identity encoding asks for an uncompressed body.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Host", "store.example");
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }
}
