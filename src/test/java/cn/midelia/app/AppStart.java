/*
 * Launches MainActivity on a 390x844 dp xxhdpi screen and waits for the home screen to show
 * product data. It then saves a PNG of the whole window to target/start.png and prints every text
 * shown, with no assertions.
 */
package cn.midelia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start (not a test): MainActivity in Robolectric against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        View screen = AppHost.launch().get().getWindow().getDecorView();
        String products = new String(stub.StoreServer.class.getResourceAsStream("products.json").readAllBytes(), "UTF-8");
        // The screen counts as loaded once any shown text appears in quotes inside products.json,
        // which means a field value from the stub server's product data reached the screen; the
        // wait lasts up to 30 s.
        AppHost.settle(() -> AppHost.texts(screen).stream().anyMatch(text -> products.contains("\"" + text + "\"")), 30000);
        // The condition never holds, so this wait ends only at its 1500 ms limit and gives pending
        // work that long before the capture.
        AppHost.settle(() -> false, 1500);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // In native graphics mode the drawing produces real pixels for the PNG.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = AppHost.texts(screen);
        texts.forEach(System.out::println);
    }
}
