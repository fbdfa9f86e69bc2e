/*
 * Builds rounded, bordered backgrounds from five fixed palettes selected by key.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** Five avatar palettes for solid-color avatars. */
final class NativeAvatarStyle {
    static final String[] KEYS = {"rose", "gold", "green", "blue", "purple"};
    static final String[] LABELS = {"\u73ab\u7470\u7c89", "\u6696\u91d1", "\u9752\u7eff", "\u96fe\u84dd", "\u6d45\u7d2b"};
    /**
     * FILLS and BORDERS are indexed in parallel with KEYS and LABELS.
     */
    private static final int[] FILLS = {0xFF66394F, 0xFF66502F, 0xFF2E5851, 0xFF354F69, 0xFF55416C};
    private static final int[] BORDERS = {0xFFC7869F, 0xFFD2AF70, 0xFF80B6A2, 0xFF89ACCE, 0xFFB19ACA};

    /** Returns a new rounded background for the palette key, falling back to the first palette. */
    static GradientDrawable background(Context context, String requestedKey) {
        int index = 0;
        for (int item = 0; item < KEYS.length; item++) if (KEYS[item].equals(requestedKey)) index = item;
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(FILLS[index]);
        // Radius scales with density: 40 dp is 120 px at density 3.
        drawable.setCornerRadius(40f * density);
        // Stroke is about 1 dp and at least 1 px: density 2.625 rounds to 3 px, 0.75 gives 1 px.
        int stroke = Math.max(1, Math.round(density));
        drawable.setStroke(stroke, BORDERS[index]);
        return drawable;
    }
}
