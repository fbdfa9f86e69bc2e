/*
 * Tests NativeImages with a loader that records each URL and returns one 400x200 red JPEG. A first
 * load decodes off the calling thread and reports later through the callback; after that the
 * bitmap is served from memory within the same call. A cancelled view gets neither an image nor a
 * callback, while another view loading the same URL still does. Each test closes the instance at
 * the end.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeImagesTest {
    private static final String A = "https://files.example/previews/a.jpg";
    private static final String B = "https://files.example/previews/b.jpg";
    /**
     * The list is synchronized because the loader runs off the test thread while the test reads
     * it.
     */
    private final List<String> reads = Collections.synchronizedList(new ArrayList<>());
    private final byte[] jpeg = jpeg();
    /**
     * The loader counts reads so the test can prove the second load never fetched again.
     */
    private final NativeImages images = new NativeImages(url -> { reads.add(url); return jpeg; });

    @Test
    public void decodesOffThreadThenServesMemorySynchronously() throws Exception {
        ImageView first = view();
        List<Boolean> told = new ArrayList<>();
        images.load(first, A, 100, 100, true, told::add);
        // Nothing is reported while load runs, so the decode did not happen on the calling thread.
        assertEquals(List.of(), told);
        assertTrue(AppHost.settle(() -> !told.isEmpty(), 20000));
        assertEquals(List.of(true), told);
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // 400x200 sampled to 200x100, then centre-cropped to the asked 100x100.
        assertEquals(100, shown.getWidth());
        assertEquals(100, shown.getHeight());
        // The natural aspect is the source's 400 / 200 = 2, not the cropped 1.
        assertEquals(2f, images.naturalAspect(A), .01f);

        ImageView second = view();
        List<Boolean> again = new ArrayList<>();
        images.load(second, A, 100, 100, true, again::add);
        // The memory hit reports true before load returns, with the same bitmap instance and still
        // only one read.
        assertEquals(List.of(true), again);
        assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());
        assertEquals(List.of(A), reads);
        images.close();
    }

    @Test
    public void cancelledViewIsLeftUnset() throws Exception {
        ImageView cancelled = view(), other = view();
        List<Boolean> never = new ArrayList<>(), told = new ArrayList<>();
        images.load(cancelled, B, 100, 100, true, never::add);
        images.cancel(cancelled);
        // Shares the decode, so its delivery shows when the cancelled one would have landed.
        images.load(other, B, 100, 100, true, told::add);
        assertTrue(AppHost.settle(() -> !told.isEmpty(), 20000));
        assertEquals(List.of(true), told);
        assertEquals(List.of(), never);
        // The cancelled view keeps no drawable even though the shared decode finished.
        assertNull(cancelled.getDrawable());
        images.close();
    }

    private static ImageView view() {
        return new ImageView(RuntimeEnvironment.getApplication());
    }

    private static byte[] jpeg() {
        // A 400x200 size gives the 2:1 source that the crop and aspect checks rely on.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
