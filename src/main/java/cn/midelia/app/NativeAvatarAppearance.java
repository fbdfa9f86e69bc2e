/*
 * Defines the selectable avatar looks: two solid styles, six portraits of people and six of
 * animals, each with a stored key and a display label. The choice is saved per user id in
 * SharedPreferences. paint() renders a look onto a TextView tile, loading portraits from assets on
 * first use and showing fallback text when no portrait is drawn.
 */
package cn.midelia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/** Bundled avatar portraits plus solid-color avatar styles. */
enum NativeAvatarAppearance {
    INITIAL("initial", "\u6587\u5b57\u5934\u50cf"),
    TEAL("teal", "\u677e\u77f3\u9752"),
    PLUM("plum", "\u6885\u82b1\u59d1\u5a18"),
    SWORDSMAN("swordsman", "\u58a8\u8863\u5251\u5ba2"),
    JADE("jade", "\u7389\u7c2a\u59d1\u5a18"),
    SCHOLAR("scholar", "\u6696\u9633\u4e66\u751f"),
    MUSICIAN("musician", "\u6843\u82b1\u4e50\u5e08"),
    TRAVELER("traveler", "\u9752\u8863\u65c5\u4eba"),
    FOX("fox", "\u5c0f\u72d0\u72f8"),
    RABBIT("rabbit", "\u5c0f\u767d\u5154"),
    PANDA("panda", "\u718a\u732b"),
    TABBY("tabby", "\u5c0f\u6a58\u732b"),
    RED_PANDA("red-panda", "\u5c0f\u718a\u732b"),
    DUCKLING("duckling", "\u5c0f\u9ec4\u9e2d");

    final String key;
    final String label;
    private Bitmap bitmap;

    NativeAvatarAppearance(String key, String label) { this.key = key; this.label = label; }
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("manhui-avatar-appearance", Context.MODE_PRIVATE);
    }
    static NativeAvatarAppearance selected(Context context, long userId) {
        // Ids of zero or below are never stored; they and unknown saved keys resolve to INITIAL.
        if (userId <= 0) return INITIAL;
        String saved = preferences(context)
                .getString(Long.toString(userId), INITIAL.key);
        for (NativeAvatarAppearance item : values()) if (item.key.equals(saved)) return item;
        return INITIAL;
    }
    void save(Context context, long userId) {
        if (userId > 0) preferences(context).edit()
                .putString(Long.toString(userId), key).apply();
    }
    /**
     * Declaration order sets the group: 0 for INITIAL and TEAL, 1 for PLUM through TRAVELER, 2 for
     * FOX onward.
     */
    int group() { return ordinal() >= FOX.ordinal() ? 2 : ordinal() >= PLUM.ordinal() ? 1 : 0; }

    private Bitmap portrait(Context context) {
        // Cached on the enum constant, so all tiles share one decoded portrait; a failed load
        // stays null and is retried on the next call.
        if (bitmap == null) {
            try (InputStream input = context.getAssets().open(
                    "avatars/" + key + ".webp")) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException ignored) {}
        }
        return bitmap;
    }

    /**
     * Text is updated before the tag check, so the fallback stays current even when the background
     * is reused.
     */
    void paint(TextView tile, String fallback, String solidKey) {
        Context context = tile.getContext();
        Bitmap image = group() == 0 ? null : portrait(context);
        String text = image != null ? "" : fallback;
        if (!TextUtils.equals(tile.getText(), text)) tile.setText(text);
        // Tag that skips rebuilding an unchanged background; solidKey counts only for group 0, so
        // INITIAL with "blue" gives "initial\nblue" while PANDA gives "panda\n" for any palette.
        String signature = key + "\n" + (group() == 0 ? solidKey : "");
        if (signature.equals(tile.getTag())) return;
        Drawable drawable;
        if (image != null) {
            BitmapDrawable avatar = new BitmapDrawable(tile.getResources(), image);
            avatar.setFilterBitmap(true);
            avatar.setGravity(Gravity.FILL);
            drawable = avatar;
        } else if (this == TEAL) {
            GradientDrawable gradient = new GradientDrawable();
            gradient.setShape(GradientDrawable.OVAL);
            gradient.setColor(0xFF245553);
            int density = Math.round(tile.getResources().getDisplayMetrics().density);
            gradient.setStroke(Math.max(1, density), 0xFF79C2BA);
            drawable = gradient;
        } else drawable = NativeAvatarStyle.background(context, solidKey);
        tile.setBackground(drawable);
        // CIRCLE clips every look, square bitmaps and rounded palettes alike, to an oval of the
        // tile's bounds.
        tile.setOutlineProvider(CIRCLE); tile.setClipToOutline(true);
        tile.setTag(signature);
    }

    private static final ViewOutlineProvider CIRCLE = new ViewOutlineProvider() {
        @Override public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    };
    /**
     * The members of groups 1 and 2, in declaration order.
     */
    static final NativeAvatarAppearance[] PEOPLE = {
            PLUM, SWORDSMAN, JADE, SCHOLAR, MUSICIAN, TRAVELER
    };
    static final NativeAvatarAppearance[] ANIMALS = {
            FOX, RABBIT, PANDA, TABBY, RED_PANDA, DUCKLING
    };
}
