/*
 * Opens the GET connection for a download, following redirects by hand and registering each hop's
 * connection through Connections.set before its response is read. A 200 response is returned still
 * open and still registered, for the caller to read and close; any other outcome disconnects that
 * hop's connection and clears the registration before the next hop or the thrown exception.
 */
package cn.midelia.app;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Follows at most three redirects; every hop is checked against the allowed sources. */
final class DirectDownloadTransport {
    interface Factory {
        HttpURLConnection open(URL url) throws IOException;
    }

    interface Connections {
        void set(HttpURLConnection connection);
    }

    static HttpURLConnection open(String url, String userAgent, String cookie,
                                  DirectDownloadPolicy.CancelCheck cancelled,
                                  Factory factory, Connections active) throws IOException {
        URL current = new URL(url);
        // Hop 0 is the original request and hops 1 to 3 are redirects, so a fourth redirect leaves
        // the loop and throws.
        for (int hop = 0; hop <= 3; hop++) {
            if (cancelled.stopped()) throw new InterruptedIOException("下载已取消");
            if (!DirectDownloadPolicy.allowed(current.toString())) {
                throw new IOException("下载跳转到了不支持的地址，请联系店主");
            }
            HttpURLConnection connection = factory.open(current);
            active.set(connection);
            boolean installed = false;
            try {
                if (cancelled.stopped()) throw new InterruptedIOException("下载已取消");
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Redirects are handled by this loop instead of the connection, so every Location
                // is checked by allowed before it is requested.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (userAgent != null && !userAgent.isEmpty()) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                // The cookie is sent only to the first-party host.
                if (DirectDownloadPolicy.firstParty(current.toString()) && cookie != null
                        && !cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                if (cancelled.stopped()) throw new InterruptedIOException("下载已取消");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    String target = connection.getHeaderField("Location");
                    if (target == null) throw new IOException("下载地址跳转异常");
                    current = new URL(current, target);
                } else if (status == HttpURLConnection.HTTP_OK) {
                    installed = true;
                    return connection;
                } else {
                    // Other codes, 206 included, become IOExceptions carrying httpError's text.
                    throw new IOException(DirectDownloadPolicy.httpError(status));
                }
            } finally {
                // installed is set only on the 200 path, so redirects and every thrown exception
                // disconnect this connection and clear the active slot.
                if (!installed) {
                    connection.disconnect();
                    active.set(null);
                }
            }
        }
        throw new IOException("下载地址跳转过多，请回订单重新获取链接");
    }
}
