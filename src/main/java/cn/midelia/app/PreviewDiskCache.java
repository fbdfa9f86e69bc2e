/*
 * Stores downloaded preview JPEGs on disk under one root directory, each named by a 36-character
 * id plus .jpg. key turns an accepted preview URL into that file name, and redirectAllowed checks
 * where a download of that key may be redirected. get and put synchronize on the cache object. put
 * writes through a temporary file and then trims the directory by age, count and total size,
 * oldest first.
 */
package cn.midelia.app;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

final class PreviewDiskCache {
    /**
     * Seven days in milliseconds; older files are neither returned by get nor kept by trim.
     */
    static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;
    static final long MAX_FILE = 12L * 1024 * 1024;
    static final long MAX_BYTES = 48L * 1024 * 1024;
    static final int MAX_FILES = 256;
    private final File root;
    private final long byteBudget;
    private final int fileBudget;

    PreviewDiskCache(File root) { this(root, MAX_BYTES, MAX_FILES); }

    PreviewDiskCache(File root, long byteBudget, int fileBudget) {
        this.root = root; this.byteBudget = byteBudget; this.fileBudget = fileBudget;
    }

    /**
     * Returns the last path segment only for an https URL on the expected host and default port,
     * with no user info or fragment, a query that is absent or exactly proxy=1, and a path of the
     * preview form. Parse errors and any other URL give null.
     */
    static String key(String preview) {
        try {
            URI value = new URI(preview);
            if (!"https".equals(value.getScheme()) || !"app-server.example".equals(value.getHost())
                    || value.getRawUserInfo() != null
                    || (value.getPort() != -1 && value.getPort() != 443)) return null;
            String path = value.getRawPath();
            if (!path.matches("/api/preview/preview/[a-f0-9-]{36}\\.jpg")) return null;
            if (value.getRawQuery() != null && !"proxy=1".equals(value.getRawQuery())) return null;
            if (value.getRawFragment() != null) return null;
            return path.substring(path.lastIndexOf('/') + 1);
        } catch (Exception exception) { return null; }
    }

    /**
     * The target must use https and the default port, have no user info, be on the image host, and
     * have the exact path /preview/ followed by the same key.
     */
    static boolean redirectAllowed(String target, String key) {
        try {
            URI value = new URI(target);
            return "https".equals(value.getScheme())
                    && value.getRawUserInfo() == null
                    && (value.getPort() == -1 || value.getPort() == 443)
                    && "image-store.example".equals(value.getHost())
                    && ("/preview/" + key).equals(value.getRawPath());
        } catch (Exception exception) { return false; }
    }

    byte[] get(String key) {
        synchronized (this) {
            // The pattern allows only hex digits, dashes and .jpg, so the key has no separator and
            // always names a file directly inside root.
            if (key == null || !key.matches("[a-f0-9-]{36}\\.jpg")) return null;
            try {
                File file = new File(root, key);
                // Files that are too short, oversized or expired count as misses; expiry uses the
                // modification time set when put wrote them.
                if (!file.isFile() || file.length() < 3 || file.length() > MAX_FILE
                        || System.currentTimeMillis() - file.lastModified() > MAX_AGE) return null;
                byte[] bytes = Files.readAllBytes(file.toPath());
                return jpeg(bytes) ? bytes : null;
            } catch (Exception exception) { return null; }
        }
    }

    /**
     * Checks the size limits and the three bytes every JPEG file starts with.
     */
    static boolean jpeg(byte[] bytes) {
        return bytes != null && bytes.length >= 3 && bytes.length <= MAX_FILE
                && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                && (bytes[2] & 0xff) == 0xff;
    }

    synchronized void put(String key, byte[] bytes) {
        if (key == null || !key.matches("[a-f0-9-]{36}\\.jpg") || !jpeg(bytes)) return;
        File temporary = null;
        try {
            if (!root.isDirectory() && !root.mkdirs()) return;
            // The entry is written in full to a temporary file in the same directory before it is
            // moved, so the final name never holds a partial write.
            temporary = File.createTempFile("pending-", ".tmp", root);
            Files.write(temporary.toPath(), bytes);
            Files.move(temporary.toPath(), new File(root, key).toPath(), StandardCopyOption.REPLACE_EXISTING);
            trim();
        } catch (Exception exception) {
            if (temporary != null && temporary.exists()) temporary.delete();
        } finally {
            if (temporary != null && temporary.exists()) temporary.delete();
        }
    }

    /**
     * Deletes files oldest first while over the file or byte budget, and deletes any expired file
     * at any position; e.g. with a budget of 2 files and 3 present, only the oldest goes, if its
     * delete succeeds.
     */
    private void trim() {
        File[] files = root.listFiles(value -> value.getName().matches("[a-f0-9-]{36}\\.jpg"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long bytes = 0; for (File file : files) bytes += file.length();
        int count = files.length;
        for (File file : files) {
            if (count > fileBudget || bytes > byteBudget
                    || System.currentTimeMillis() - file.lastModified() > MAX_AGE) {
                long size = file.length();
                // The totals drop only on a successful delete, so later files are checked against
                // the real remaining totals.
                if (file.delete()) { bytes -= size; count--; }
            }
        }
    }
}
