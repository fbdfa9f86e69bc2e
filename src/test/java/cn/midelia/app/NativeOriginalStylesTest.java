/*
 * Runs under Robolectric to check that NativeOriginalStyles can style a view for each selector in
 * two fixed lists, and that bundled art loads. Text selectors are applied to fresh TextViews.
 * Surface selectors become drawables drawn onto a small bitmap canvas, so a style that cannot be
 * read fails by exception. A few look-ups then assert that paired states resolve to different
 * colours. The second test paints every avatar in both groups and opens the listed assets and
 * resources.
 */
package cn.midelia.app;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeOriginalStylesTest {
    /**
     * Selectors applied as text styles. Indexes 4 and 5 are the unpressed and pressed tab states
     * compared below, so their order must stay.
     */
    private static final String[] TEXT = {"#auth-status", "#close-auth", ".auth-help p", ".auth-help>summary",
            ".auth-mode-tabs>button[aria-pressed=false]", ".auth-mode-tabs>button[aria-pressed=true]",
            ".auth-password-field input", ".auth-sheet #username", ".auth-sheet button.primary", ".cart-actions>button",
            ".cart-item .price", ".cart-item h3", ".cart-panel h2", ".delete-pending-order", ".expired-archive-close",
            ".expired-archive-entry small", ".expired-archive-entry strong", ".expired-archive-header h2",
            ".expired-archive-header p", ".expired-batch-entry", ".expired-batch-heading .expired-batch-actions>button",
            ".expired-batch-heading .expired-batch-submit", ".expired-batch-heading",
            ".expired-order-compact .order-heading h3", ".expired-order-items>p>span:last-child", ".expired-order-status>p",
            ".identity-avatar", ".identity-copy h2", ".identity-copy p", ".identity-heading", ".identity-status",
            ".order-center-heading h1", ".order-center-heading>p", ".order-center-heading>span", ".order-center-tabs>button",
            ".order-cost", ".order-download-help>summary", ".order-heading h3", ".order-status", ".paid-order-delete",
            ".paid-section h2", ".paid-section>.cart-note", ".password-visibility-toggle", ".points-balance",
            ".profile-edit-button"};
    /**
     * Selectors drawn as surfaces. Indexes 11 and 12 are the unchecked and checked batch boxes
     * compared below, so their order must stay.
     */
    private static final String[] SURFACE = {"#refresh-paid-orders", ".auth-password-field input", ".auth-sheet #username",
            ".auth-sheet button.primary", ".auth-sheet", ".cart-actions>button", ".cart-panel", ".contact-support-entry",
            ".delete-pending-order", ".expired-archive", ".expired-archive-entry", ".expired-batch-check[aria-checked=\"false\"]",
            ".expired-batch-check[aria-checked=\"true\"]", ".expired-batch-entry",
            ".expired-batch-heading .expired-batch-actions>button", ".expired-batch-heading .expired-batch-submit",
            ".expired-batch-row.is-chosen>.order", ".expired-order-compact:has(>.expired-order-items)", ".identity-status",
            ".order", ".order-center-tabs>button", ".order-cost", ".order-download-help>summary", ".order:has(>.order-item)",
            ".paid-order-delete", ".paid-section", ".points-card", ".profile-edit-button"};

    @Test public void everySelectorTheCodeNamesStylesAView() {
        Context context = RuntimeEnvironment.getApplication();
        NativeOriginalStyles styles = new NativeOriginalStyles(context);
        for (String selector : TEXT) styles.text(new TextView(context), selector);
        Canvas canvas = new Canvas(Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888));
        // Each drawable gets bounds before draw, as a Drawable paints only inside its bounds; a
        // surface passes as long as drawing throws nothing.
        for (String selector : SURFACE) { Drawable surface = styles.surface(selector); surface.setBounds(0, 0, 120, 60); surface.draw(canvas); }
        // The modal's backgroundColor, parsed by color, must not come out as 0.
        assertNotEquals(0, NativeOriginalStyles.color(styles.style(".auth-minimal-modal").optString("backgroundColor")));
        // Pressed and unpressed tabs, and checked and unchecked boxes, must differ, so a state
        // selector that resolves to the same style as its partner is caught.
        assertNotEquals(styles.style(TEXT[4]).optString("color"), styles.style(TEXT[5]).optString("color"));
        assertNotEquals(styles.style(SURFACE[11]).optString("backgroundColor"), styles.style(SURFACE[12]).optString("backgroundColor"));
    }

    @Test public void bundledArtAndResourcesLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (NativeAvatarAppearance[] group : new NativeAvatarAppearance[][] {NativeAvatarAppearance.PEOPLE, NativeAvatarAppearance.ANIMALS})
            for (NativeAvatarAppearance avatar : group) {
                TextView tile = new TextView(context);
                avatar.paint(tile, "漫", "rose");
                // paint must leave a BitmapDrawable background; the avatar key names the failing
                // avatar.
                assertTrue(avatar.key, tile.getBackground() instanceof BitmapDrawable);
            }
        // Drawable.createFromStream returns null when the bytes do not decode, and the assertion
        // turns that into a failure named after the asset.
        for (String asset : new String[] {"topup-price-chart.png", "wechat-support/friend-qr.png"})
            try (InputStream stream = context.getAssets().open(asset)) { assertNotNull(asset, Drawable.createFromStream(stream, null)); }
        try (Scanner scanner = new Scanner(context.getAssets().open("wechat-support/contact.json"), "UTF-8")) {
            // The \A delimiter makes next() return the whole stream as one token. After trimming,
            // the id must be 5 to 32 letters, digits, underscores or hyphens.
            assertTrue(new JSONObject(scanner.useDelimiter("\\A").next()).optString("wechatId").trim().matches("[A-Za-z0-9_-]{5,32}"));
        }
        Resources resources = context.getResources();
        // getIdentifier returns 0 for a name absent from the package's resources, so these checks
        // catch an absent drawable or style.
        assertNotNull(context.getDrawable(resources.getIdentifier("support_qq", "drawable", context.getPackageName())));
        assertNotEquals(0, resources.getIdentifier("ic_stat_download", "drawable", context.getPackageName()));
        assertNotEquals(0, resources.getIdentifier("ManhuiModalMotion", "style", context.getPackageName()));
    }
}
