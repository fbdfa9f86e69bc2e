package cn.midelia.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LocalPageResources {
    /**
     * Allowlist of names served from the assets folder `site/`; any other name under the versioned
     * prefix falls through to the preview path below.
     */
    private static final Set<String> ASSETS = new HashSet<>(Arrays.asList(
            "index.html", "native-network.js", "app.js", "app-updates.js", "local-catalog.js",
            "view-state.js", "account-cart.js", "account-controls.js",
            "account-controls.css", "image-recovery.js", "image-recovery.css",
            "connection-status.js", "connection-status.css",
            "styles.css", "ambience.css", "night-theme.css", "editorial-title.ttf"));
    /**
     * Disk cache limits: 192 MiB (201,326,592 bytes) and at most 768 entries.
     */
    private static final long PREVIEW_BYTES = 192L * 1024 * 1024;
    private static final int PREVIEW_COUNT = 768;

    private final Context context;
    private final PreviewDiskCache pictures;
    /**
     * Sixteen lock objects shared by `respond` and `publicPreview`; a key always maps to the same
     * stripe, so downloads for one key are serialized while different keys usually proceed in
     * parallel.
     */
    private final Object[] stripes = new Object[16];

    LocalPageResources(Context context) {
        this.context = context.getApplicationContext();
        this.pictures = new PreviewDiskCache(new File(context.getCacheDir(), "public-preview-v1"),
                PREVIEW_BYTES, PREVIEW_COUNT);
        for (int i = 0; i < stripes.length; i++) stripes[i] = new Object();
    }

    WebResourceResponse respond(WebResourceRequest request) {
        // Only GET requests are handled; any other method gets null.
        if (!"GET".equals(request.getMethod())) return null;
        Uri uri = request.getUrl();
        String url = uri.toString();
        // All four checks must pass: exact scheme and host, no user info, and the default or
        // explicit 443 port.
        if ("https".equals(uri.getScheme()) && "local-app.example".equals(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) {
            String path = uri.getPath();
            if (path != null && path.startsWith("/app/1.0.2/")) {
                String name = path.substring("/app/1.0.2/".length());
                // A request for the prefix itself, with an empty name, serves index.html.
                if (name.isEmpty()) name = "index.html";
                if (ASSETS.contains(name)) {
                    try {
                        // The type comes from the suffix; every allowlisted name that is not
                        // .html, .css or .ttf is a .js file, so it defaults to text/javascript.
                        String type = name.endsWith(".html") ? "text/html"
                                : name.endsWith(".css") ? "text/css"
                                : name.endsWith(".ttf") ? "font/ttf" : "text/javascript";
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Cache-Control", "no-store");
                        headers.put("X-Content-Type-Options", "nosniff");
                        headers.put("Content-Security-Policy",
                                "default-src 'self'; script-src 'self'; style-src 'self'; "
                                        + "img-src 'self' blob: https://media-bucket.example; "
                                        + "connect-src 'self' https://updates.example/downloads/app-release.json; "
                                        + "frame-src 'none'; frame-ancestors 'none'; base-uri 'self'; form-action 'self'");
                        // The font is binary, so it gets no charset; the asset is opened inside
                        // the try, so a missing or unreadable file becomes the 503 below.
                        return new WebResourceResponse(type, name.endsWith(".ttf") ? null : "UTF-8",
                                200, "OK", headers, context.getAssets().open("site/" + name));
                    } catch (IOException ignored) {
                        return new WebResourceResponse("text/plain", "UTF-8", 503, "Unavailable",
                                Collections.<String, String>emptyMap(), new ByteArrayInputStream(
                                ("Local interface unavailable; reconnect to retry").getBytes(StandardCharsets.UTF_8)));
                    }
                }
            }
        }
        // Non-local URLs and local ones outside the allowlist arrive here; a null key means the
        // preview cache does not handle the URL.
        String cacheKey = PreviewDiskCache.key(url);
        if (cacheKey == null) return null;
        byte[] cached = pictures.get(cacheKey);
        if (cached != null) return picture(cached);

        // Striped lock so concurrent requests for the same preview download it only once.
        synchronized (stripes[(cacheKey.hashCode() & Integer.MAX_VALUE) % stripes.length]) {
            // Checked again under the stripe lock because another thread holding it may have just
            // stored this preview.
            byte[] ready = pictures.get(cacheKey);
            if (ready == null) {
                // The WebView's User-Agent is forwarded; a failed download is not cached, so a
                // later request tries again.
                ready = readPreview(url, cacheKey, request.getRequestHeaders().get("User-Agent"));
                if (ready != null) pictures.put(cacheKey, ready);
            }
            return ready == null ? null : picture(ready);
        }
    }

    /**
     * Previews are always labelled image/jpeg, which matches the JPEG check in `readPreview`, with
     * a private cache lifetime of 86,400 s (one day).
     */
    private WebResourceResponse picture(byte[] body) {
        return new WebResourceResponse("image/jpeg", null, 200, "OK",
                Collections.singletonMap("Cache-Control", "private, max-age=86400"),
                new ByteArrayInputStream(body));
    }

    /**
     * Cache lookup only; it never starts a download.
     */
    byte[] cachedPreview(String url) {
        return pictures.get(PreviewDiskCache.key(url));
    }

    /**
     * Same cache-then-download path as `respond`, but returns raw bytes and sends no User-Agent.
     */
    byte[] publicPreview(String url) {
        String key = PreviewDiskCache.key(url);
        if (key == null) return null;
        byte[] cached = pictures.get(key);
        if (cached != null) return cached;
        // The sign bit is masked before the modulo, so a negative hash still gives a valid index:
        // hashCode −7 becomes 2,147,483,641, and modulo 16 that is stripe 9.
        synchronized (stripes[(key.hashCode() & Integer.MAX_VALUE) % stripes.length]) {
            byte[] ready = pictures.get(key);
            if (ready == null) {
                ready = readPreview(url, key, null);
                if (ready != null) pictures.put(key, ready);
            }
            return ready;
        }
    }

    private byte[] readPreview(String url, String key, String userAgent) {
        // At most three requests: the first one plus up to two followed redirects; a third
        // redirect ends the loop with null.
        for (int redirects = 0; redirects < 3; redirects++) {
            HttpURLConnection c = null;
            try {
                // `AppConnectionRoute` is used only while the current URL still has a cache key; a
                // redirect target without one is opened with a plain connection.
                c = PreviewDiskCache.key(url) != null
                        ? AppConnectionRoute.open(url, true) : (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand so that every Location is checked by
                // `redirectAllowed` against the original key.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(6000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Accept", "image/jpeg");
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                int status = c.getResponseCode();
                if (status == 301 || status == 302 || status == 307 || status == 308) {
                    String location = c.getHeaderField("Location");
                    if (location != null && PreviewDiskCache.redirectAllowed(location, key)) {
                        url = location;
                        continue;
                    }
                    break;
                }
                if (status != HttpURLConnection.HTTP_OK) break;
                // The limit is 12 MiB (12,582,912 bytes); an unknown length (−1) passes here and
                // is enforced while reading.
                if (c.getContentLengthLong() > 12L * 1024 * 1024) break;
                // `valueOf` turns a missing content type into "null", which fails the JPEG check.
                String type = String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT);
                if (!type.startsWith("image/jpeg")) break;
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Running total; an oversized body returns null at once, and the finally
                        // block still disconnects.
                        if (out.size() + read > 12L * 1024 * 1024) return null;
                        out.write(buffer, 0, read);
                    }
                    byte[] body = out.toByteArray();
                    // The body is kept only if the byte-level JPEG check passes, whatever the
                    // header claimed.
                    return PreviewDiskCache.jpeg(body) ? body : null;
                }
            } catch (Exception ignored) {
                // Any failure, whether network, parse or stream, ends the attempt with null.
                break;
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return null;
    }
}
