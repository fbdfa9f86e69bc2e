/*
 * Gives an EditText a fixed caret colour, selection highlight and selection handles tinted to
 * match.
 */
package cn.midelia.app;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

final class NativeInputAppearance {
    static final int CARET = 0xffe8a1bc;
    static final int SELECTION = 0x66d18ba6;

    static void apply(EditText input) {
        input.setHighlightColor(SELECTION);
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(CARET);
        float density = input.getResources().getDisplayMetrics().density;
        // The caret is 2dp wide but never under 2px, and 24dp tall; e.g. density 3 gives 6x72px
        // and density 0.75 gives 2x18px.
        cursor.setSize(Math.max(2, Math.round(density * 2f)), Math.round(density * 24f));
        cursor.setCornerRadius(density);
        input.setTextCursorDrawable(cursor);
        input.setTextSelectHandle(tinted(input.getTextSelectHandle()));
        input.setTextSelectHandleLeft(tinted(input.getTextSelectHandleLeft()));
        input.setTextSelectHandleRight(tinted(input.getTextSelectHandleRight()));
    }

    private static Drawable tinted(Drawable handle) {
        if (handle == null) return null;
        // A new drawable from the constant state, then mutated, is tinted so the tint does not
        // carry over to the drawable it came from.
        Drawable copy = handle.getConstantState() != null
                ? handle.getConstantState().newDrawable()
                : handle;
        copy = copy.mutate();
        copy.setTint(CARET);
        return copy;
    }

    private NativeInputAppearance() {
    }
}
