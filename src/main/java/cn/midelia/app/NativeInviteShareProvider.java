package cn.midelia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/** Private, exact-URI-only invitation image exchange for invite sharing. */
public final class NativeInviteShareProvider extends ContentProvider {
    private static final String FOLDER = "invite-share";
    private static final String NAME = "[0-9a-f]{32}\\.png";
    /**
     * 24 hours, or 86,400,000 ms; both pruning and serving use this age limit.
     */
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    @Override
    public boolean onCreate() { return true; }

    static Uri stage(Context context, Bitmap bitmap) throws IOException {
        File folder = new File(context.getCacheDir(), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Share folder unavailable");
        // The canonical parent must equal the canonical cache directory, so a folder that resolves
        // outside the cache is refused.
        folder = folder.getCanonicalFile();
        if (!folder.getParentFile().equals(context.getCacheDir().getCanonicalFile())) {
            throw new IOException("Invalid share folder");
        }
        File[] files = folder.listFiles();
        // Only files matching the generated name pattern and resolving inside the folder are
        // pruned.
        if (files != null) for (File file : files) {
            if (file.getName().matches(NAME) && file.getCanonicalFile().getParentFile().equals(folder)
                    && System.currentTimeMillis() - file.lastModified() > MAX_AGE_MS) file.delete();
        }
        // A UUID has 36 characters; removing its 4 dashes leaves 32 hex digits, which matches
        // `NAME`.
        String name = UUID.randomUUID().toString().replace("-", "") + ".png";
        File target = new File(folder, name);
        // If compression fails or throws, the partial file is deleted before the exception
        // propagates.
        boolean complete = false;
        try (FileOutputStream out = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Share image not written");
            }
            complete = true;
        } finally {
            if (!complete) target.delete();
        }
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".invite-share")
                .appendPath("poster").appendPath(name).build();
    }

    static void discard(Context context, Uri uri) {
        // Best-effort: an invalid, expired or missing file is silently ignored.
        try { readable(context, uri).delete(); } catch (Exception ignored) {}
    }

    private static File readable(Context context, Uri uri) throws FileNotFoundException {
        try {
            // Rejects any query, fragment or path other than "/poster/" plus a generated name.
            if (uri == null || !"content".equals(uri.getScheme())
                    || !(context.getPackageName() + ".invite-share").equals(uri.getAuthority())
                    || uri.getEncodedQuery() != null || uri.getEncodedFragment() != null
                    || uri.getEncodedPath() == null
                    || !uri.getEncodedPath().matches("/poster/" + NAME)) {
                throw new IOException("Invalid share URI");
            }
            File folder = new File(context.getCacheDir(), FOLDER).getCanonicalFile();
            if (!folder.getParentFile().equals(context.getCacheDir().getCanonicalFile())) {
                throw new IOException("Invalid share folder");
            }
            File file = new File(folder, uri.getLastPathSegment()).getCanonicalFile();
            // The file is served only if it is directly in the folder after canonical resolution
            // and between 1 byte and 16 MiB in size.
            if (!folder.equals(file.getParentFile()) || !file.isFile()
                    || file.length() < 1 || file.length() > 16L * 1024L * 1024L
                    || System.currentTimeMillis() - file.lastModified() > MAX_AGE_MS) {
                throw new IOException("Share image unavailable");
            }
            return file;
        } catch (IOException ignored) {
            // Every validation failure surfaces as the same `FileNotFoundException`, without
            // saying which check failed.
            throw new FileNotFoundException("Invitation image unavailable");
        }
    }

    /**
     * Converts the checked exception for `getType` and `query`, whose signatures cannot throw it.
     */
    private File validated(Uri uri) {
        try { return readable(getContext(), uri); }
        catch (FileNotFoundException e) { throw new IllegalArgumentException("Invitation image unavailable", e); }
    }

    @Override
    public String getType(Uri uri) { validated(uri); return "image/png"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", including "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only invitation image");
        return ParcelFileDescriptor.open(readable(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file = validated(uri);
        if (selection != null || args != null || sort != null) {
            throw new IllegalArgumentException("Unsupported share query");
        }
        // A null projection returns both supported columns; any other column name is rejected
        // instead of ignored.
        if (projection == null) projection = new String[]{"_display_name", "_size"};
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if ("_display_name".equals(projection[i])) values[i] = "漫绘邀请.png";
            else if ("_size".equals(projection[i])) values[i] = file.length();
            else throw new IllegalArgumentException("Unsupported share column");
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Insert, update and delete all refuse, so clients cannot change staged files through the
     * provider.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only"); }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Read-only"); }
}
