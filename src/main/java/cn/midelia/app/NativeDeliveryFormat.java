/*
 * Reduces delivery formats to "mp4", "zip", or an empty string for unknown, then maps that code to
 * MIME types and display labels. order() takes the first known value from the line's format, then
 * the download's format, then the download URL's extension.
 */
package cn.midelia.app;

import java.net.URI;
import java.util.Locale;

final class NativeDeliveryFormat {
    static String normalize(String code) {
        // Null and unrecognized values give "", and " MP4 " normalizes to "mp4".
        String value = code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
        return value.equals("mp4") || value.equals("zip") ? value : "";
    }

    static String address(String link) {
        try {
            // Only https URIs with a host and no user info are read. A malformed or null link
            // throws inside the try and yields "". getPath excludes the query, so a path ending in
            // .ZIP followed by a query still gives "zip".
            URI uri = new URI(link);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getRawUserInfo() != null) return "";
            String path = uri.getPath();
            if (path == null) return "";
            path = path.toLowerCase(Locale.ROOT);
            if (path.endsWith(".mp4")) return "mp4";
            if (path.endsWith(".zip")) return "zip";
        } catch (Exception ignored) {
        }
        return "";
    }

    static String order(NativeOrderData.Line item) {
        String value = normalize(item.deliveryFormat);
        if (!value.isEmpty()) return value;
        // Assumes item.download is non-null.
        value = normalize(item.download.deliveryFormat);
        return !value.isEmpty() ? value : address(item.download.url);
    }

    static String mime(String code) {
        return "mp4".equals(code) ? "video/mp4"
            : "zip".equals(code) ? "application/zip" : "application/octet-stream";
    }

    static String orderMime(NativeOrderData.Line item) {
        return mime(order(item));
    }

    static String delivery(String format, String kind, String code) {
        // Any format other than zip gets this label, whatever the code or kind.
        if (!"zip".equals(format)) return "网盘观看";
        if ("mp4".equals(code)) return "MP4视频";
        if ("zip".equals(code)) return "video".equals(kind) ? "ZIP视频包" : "ZIP图包";
        return "video".equals(kind) ? "视频文件" : "图集文件";
    }

    static String downloadLabel(NativeOrderData.Line item) {
        String code = order(item);
        return "mp4".equals(code) ? "下载视频" : "zip".equals(code) ? "下载 ZIP" : "下载文件";
    }
}
