package cn.midelia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * The app's brand mark: its launcher icon drawn into a new square bitmap owned by the caller.
 * Touches only resources, so it may run off the main thread.
 */
final class NativeInviteLogo {
    /** Returns null without a context or when the icon cannot be loaded. */
    static Bitmap load(Context context, int size) {
        if (context == null) return null;
        try {
            // An app without an icon attribute reports 0; the launcher mipmap is then looked up by
            // name, which also gives 0 when absent.
            int id = context.getApplicationInfo().icon;
            if (id == 0) id = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            Drawable icon = id == 0 ? null : context.getResources().getDrawable(id, null);
            if (icon == null) return null;
            // A size of 0 or less makes createBitmap throw, which the catch turns into null.
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, size, size);
            icon.draw(new Canvas(out));
            return out;
        } catch (RuntimeException unavailable) {
            return null;
        }
    }
}
