/*
 * Parses app-private payment URIs with java.net.URI. matches accepts the two return-link forms,
 * and checkoutTarget unwraps a checkout link into the HTTPS address it carries, returning null for
 * anything else. Every parse error yields false or null rather than an exception.
 */
package cn.midelia.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

/**
 * Recognises the app-private URIs exchanged around payment: the wrapped checkout link and the
 * payment return links.
 */
final class AppPaymentReturnPolicy {
    static boolean isCheckout(String uriString) {
        return checkoutTarget(uriString) != null;
    }

    static boolean matches(String uriString) {
        if (uriString == null || uriString.length() > 4096) return false;
        try {
            URI uri = new URI(uriString);
            String path = uri.getRawPath();
            if (uri.getRawUserInfo() != null || uri.getRawFragment() != null) return false;
            if ("manhuiai".equalsIgnoreCase(uri.getScheme())) {
                // Custom return link: manhuiai://orders with no port, path or query.
                return "orders".equalsIgnoreCase(uri.getHost())
                        && uri.getPort() == -1
                        && (path == null || path.isEmpty() || "/".equals(path))
                        && uri.getRawQuery() == null;
            }
            // Scheme and host compare case-insensitively; the path must be exactly
            // /api/payment/app-return, while any query is allowed.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "store.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && "/api/payment/app-return".equals(path);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    static boolean isCheckoutReturn(String uriString) {
        return false;
    }

    static String checkoutTarget(String uriString) {
        if (uriString == null || uriString.length() > 20000) return null;
        try {
            URI uri = new URI(uriString);
            String rawQuery = uri.getRawQuery();
            if (!"manhuipay".equals(uri.getScheme())
                    || !"checkout".equals(uri.getRawAuthority())
                    || uri.getPort() != -1
                    || uri.getRawFragment() != null
                    || (uri.getRawPath() != null && !uri.getRawPath().isEmpty())
                    || rawQuery == null
                    || !rawQuery.startsWith("url=")
                    || rawQuery.contains("&")) return null;
            String decoded = URLDecoder.decode(rawQuery.substring(4), "UTF-8");
            URI checkout = new URI(decoded);
            boolean https = "https".equals(checkout.getScheme());
            boolean supportedPort = checkout.getPort() == -1 || checkout.getPort() == 443;
            // The decoded target must stay within 16384 characters, use HTTPS with a host, carry
            // no user info and use the default port or 443.
            return decoded.length() <= 16384 && https && checkout.getHost() != null
                    && checkout.getRawUserInfo() == null && supportedPort ? decoded : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
