/*
 * Provides static helpers for a search field: dropping focus from an empty, focused editor, in one
 * variant also hiding the soft keyboard, and building a round "×" clear button with pressed and
 * focused styling.
 */
package cn.midelia.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

final class NativeSearchInteraction {
    private NativeSearchInteraction() {}

    /**
     * Returns true only when it acted. The keyboard is hidden only if the manager and a window
     * token exist, and focus is cleared either way.
     */
    static boolean releaseEmptyEditor(EditText input) {
        if (!emptyAndFocused(input)) return false;
        InputMethodManager keyboard = input.getContext().getSystemService(InputMethodManager.class);
        if (keyboard != null && input.getWindowToken() != null)
            keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
        return true;
    }

    /**
     * Used when the keyboard is already gone, so it only clears focus.
     */
    static boolean onKeyboardClosed(EditText input) {
        if (!emptyAndFocused(input)) return false;
        input.clearFocus();
        return true;
    }

    private static boolean emptyAndFocused(EditText input) {
        // A null editor counts as not empty and focused, so both helpers return false for it.
        return input != null && input.hasFocus() && input.length() == 0;
    }

    static TextView clearButton(Context context, String description) {
        TextView clear = new TextView(context);
        clear.setText("\u00d7");
        clear.setContentDescription(description);
        clear.setGravity(Gravity.CENTER);
        clear.setIncludeFontPadding(false);
        clear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        clear.setFocusable(true);
        clear.setDefaultFocusHighlightEnabled(false);
        clear.setForeground(null);
        // The first matching state wins, so pressed takes precedence over focused, and the empty
        // set is the default.
        clear.setTextColor(new ColorStateList(new int[][]{
            {android.R.attr.state_pressed}, {android.R.attr.state_focused}, {}}, new int[]{
            0xffffd8e5, 0xffffd8e5, 0xffe5a9c2}));
        StateListDrawable states = new StateListDrawable();
        // Pressed and focused states get a translucent circle with a 12dp radius, and the default
        // state is transparent.
        for (int[] state : new int[][]{
            {android.R.attr.state_pressed}, {android.R.attr.state_focused}, {}}) {
            GradientDrawable circle = new GradientDrawable();
            circle.setCornerRadius(12 * context.getResources().getDisplayMetrics().density);
            circle.setColor(state.length == 0 ? Color.TRANSPARENT : 0x33e5a9c2);
            states.addState(state, circle);
        }
        clear.setBackground(states);
        return clear;
    }
}
