/*
 * Static checks and conversions used by direct downloads: which URLs may be fetched and which get
 * the cookie, a hash key per source, header and file-name sanitising, MIME choice, progress
 * scaling, the streaming copy with its length checks, and the mapping of HTTP codes and exceptions
 * to user-facing messages. No state is kept; DirectDownloadTransport calls allowed and firstParty
 * on every redirect hop.
 */
package cn.midelia.app;

import android.app.DownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.SSLException;

/** Rules shared by the direct file download code. */
final class DirectDownloadPolicy {
    /** Pending, running or paused states. */
    static boolean active(int status) {
        return status == 1 || status == 2 || status == 4;
    }

    /** Finished states. */
    static boolean terminal(int status) {
        return status == 8 || status == 16 || status == 32;
    }

    /** Maps progress to a 0-1000 range, or -1 when the total is unknown. */
    static int progress(long done, long total) {
        // Example: 250 of 1000 bytes gives 250, bytes past the total clamp to 1000, and a zero or
        // unknown total gives -1.
        if (total <= 0 || done < 0) return -1;
        return (int) Math.min(1000d, done * 1000d / total);
    }

    static boolean allowed(String value) {
        // Only https on the default port or 443, with no user info, to one of two hosts passes; a
        // missing host fails the comparison and any parse error returns false.
        if (value == null || value.length() > 16384) return false;
        try {
            URI uri = new URI(value);
            int port = uri.getPort();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawUserInfo() != null
                    || (port != -1 && port != 443)) return false;
            String host = uri.getHost();
            return "store.example".equalsIgnoreCase(host)
                    || "files.example"
                    .equalsIgnoreCase(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean firstParty(String value) {
        try {
            // Narrower than allowed: only the store host, which the transport uses to decide
            // whether to send the cookie.
            return allowed(value) && "store.example".equalsIgnoreCase(new URI(value).getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    static String sourceKey(String url) throws IOException {
        try {
            URI uri = new URI(url);
            // Query and fragment are left out and the host is lowercased, so links differing only
            // in query string or host case share one 64-hex-digit key; any failure, such as a URL
            // without a host, becomes an IOException.
            String stable = uri.getHost().toLowerCase(Locale.ROOT) + uri.getRawPath();
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(stable.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte value : hash) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return text.toString();
        } catch (Exception e) {
            throw new IOException("下载地址无效", e);
        }
    }

    static String header(String value, int limit) {
        // Null, anything longer than limit, or anything containing CR or LF becomes an empty
        // string, so a value never splits into extra header lines.
        return value == null || value.length() > limit
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 ? "" : value;
    }

    static String safeName(String value) {
        // Path separators, reserved and control characters become underscores, then surrounding
        // whitespace and leading or trailing dots and spaces are removed; an empty result falls
        // back to a fixed zip name.
        String source = value == null ? "" :
                value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim()
                        .replaceAll("^[. ]+|[. ]+$", "");
        if (source.isEmpty()) return "漫绘图包.zip";
        int dot = source.lastIndexOf('.');
        // A suffix is the extension only if the dot is not first and it spans at most 12 chars
        // with the dot: a.tar.gz splits into a.tar and .gz.
        String stem = dot > 0 && source.length() - dot <= 12
                ? source.substring(0, dot) : source;
        String extension = dot > 0 && source.length() - dot <= 12
                ? source.substring(dot) : "";
        StringBuilder safe = new StringBuilder();
        int bytes = extension.getBytes(StandardCharsets.UTF_8).length;
        // Whole code points are copied so surrogate pairs stay intact, stopping once extension
        // plus stem would pass 220 UTF-8 bytes.
        for (int index = 0; index < stem.length();) {
            int codePoint = stem.codePointAt(index);
            String character = new String(Character.toChars(codePoint));
            bytes += character.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > 220) break;
            safe.append(character);
            index += Character.charCount(codePoint);
        }
        return (safe.length() == 0 ? "漫绘图包" : safe.toString()) + extension;
    }

    static String mime(String fileName, String contentType) {
        String name = fileName.toLowerCase(Locale.ROOT);
        // The file-name extension decides first; otherwise the declared type is kept only if it
        // looks like type/subtype and is not a page type, so Text/HTML; charset=utf-8 becomes
        // application/octet-stream.
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".rar")) return "application/vnd.rar";
        if (name.endsWith(".7z")) return "application/x-7z-compressed";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".exe")) return "application/octet-stream";
        String value = contentType == null ? "" :
                contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return value.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
                && !isPage(value) ? value : "application/octet-stream";
    }

    static String mime(String fileName, String contentType, String finalUrl) {
        String nativeName = NativeDeliveryFormat.address(finalUrl);
        // A non-empty name from NativeDeliveryFormat.address for the final URL decides outright;
        // next, a declared video/mp4 or application/zip beats the file-name extension.
        if (!nativeName.isEmpty()) return NativeDeliveryFormat.mime(nativeName);
        String value = contentType == null ? "" :
                contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return value.equals("video/mp4") || value.equals("application/zip")
                ? value : mime(fileName, contentType);
    }

    static boolean isPage(String contentType) {
        if (contentType == null) return false;
        String value = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return value.equals("text/html") || value.equals("application/xhtml+xml")
                || value.equals("application/json") || value.endsWith("+json")
                || value.equals("application/xml") || value.equals("text/xml");
    }

    static boolean mediaUri(String value) {
        try {
            URI uri = new URI(value);
            String path = uri.getPath();
            return "content".equals(uri.getScheme())
                    && "media".equals(uri.getHost())
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && path != null
                    && path.matches("/external_primary/downloads/[0-9]+");
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean mayRemovePending(String delete, int status, String pending,
                                    String published, boolean unsubscribed) {
        // Every condition must hold: still subscribed, status pending, published non-null and
        // equal to pending, and a delete URI that passes mediaUri.
        return !unsubscribed && status == DownloadManager.STATUS_PENDING
                && published != null && published.equals(pending) && mediaUri(delete);
    }

    /** Copies exactly the expected length when known and rejects empty or short files. */
    static long copy(InputStream input, OutputStream output, long expected,
                     CancelCheck cancelled, Progress progress) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int emptyReads = 0;
        // Cancellation is checked before each read, right after it returns and again at end of
        // stream, so a cancel during a blocking read still ends in InterruptedIOException.
        while (!cancelled.stopped()) {
            int count = input.read(buffer);
            if (cancelled.stopped()) throw new InterruptedIOException("下载已取消");
            if (count < 0) {
                // End of stream with nothing read is an error even when expected is 0; a negative
                // expected means unknown length and skips the total check.
                if (total == 0) throw new IOException("服务器返回了空文件，请联系店主");
                if (expected >= 0 && total != expected)
                    throw new IOException("文件尚未下载完整，请回订单重新下载");
                if (cancelled.stopped()) throw new InterruptedIOException("下载已取消");
                return total;
            }
            if (count == 0) {
                // Up to 32 consecutive zero-length reads are tolerated; the counter resets after
                // any data.
                if (++emptyReads > 32) throw new IOException("下载连接没有返回文件内容");
                continue;
            }
            long remaining = expected < 0 ? Long.MAX_VALUE : expected - total;
            // Excess data is rejected before writing: expected 100, total 96 and count 8 leave
            // remaining 4, so it throws.
            if (count > remaining) throw new IOException("文件长度与服务器不一致，请重新下载");
            output.write(buffer, 0, count);
            total += count;
            progress.update(total);
            emptyReads = 0;
        }
        throw new InterruptedIOException("下载已取消");
    }

    static String httpError(int status) {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                || status == HttpURLConnection.HTTP_FORBIDDEN) {
            return "下载链接已失效或访问被拒绝，请回订单检查有效期并重新获取链接";
        }
        if (status == HttpURLConnection.HTTP_NOT_FOUND || status == 410) {
            return "文件地址不可用，请联系店主核对";
        }
        if (status == HttpURLConnection.HTTP_PARTIAL) {
            return "服务器只返回了部分文件，请回订单重新获取下载链接";
        }
        return "文件服务器返回 HTTP " + status + "，请稍后重试";
    }

    static String failure(Exception error) {
        // SocketTimeoutException is a subclass of InterruptedIOException, so it must be tested
        // before the interrupted case.
        if (error instanceof SocketTimeoutException) {
            return "下载连接超时，请检查网络后回订单重试";
        }
        if (error instanceof SSLException) {
            return "无法建立安全下载连接，请检查手机时间和网络后重试";
        }
        if (error instanceof UnknownHostException || error instanceof ConnectException) {
            return "暂时无法连接文件服务器，请检查网络后重试";
        }
        if (error instanceof InterruptedIOException) {
            return "下载被中断，请回订单重新下载";
        }
        String message = error.getMessage();
        // An IOException message is shown as is only when every character is Han, a listed
        // punctuation mark, whitespace, an ASCII letter or digit, or a slash, as with the messages
        // copy throws; anything else gets the generic text.
        return error instanceof IOException && message != null
                && message.matches("[\\p{IsHan}，。；、：！\\sA-Za-z0-9/]+")
                ? message : "下载未完成，请检查网络及手机空间，再回订单重试";
    }

    static interface CancelCheck { boolean stopped(); }
    static interface Progress { void update(long value) throws IOException; }
}
