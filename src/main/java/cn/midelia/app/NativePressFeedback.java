/*
 * Strips focus highlight, state-list animator and foreground from a view and every descendant,
 * then makes only the root focusable and hands it to NativeWishMotion.press.
 */
package cn.midelia.app;

import android.view.View;
import android.view.ViewGroup;

final class NativePressFeedback {
    private NativePressFeedback() {
    }

    static void install(View root, int actionPaddingDp) {
        clear(root);
        root.setFocusable(true);
        NativeWishMotion.press(root);
    }

    private static void clear(View view) {
        view.setDefaultFocusHighlightEnabled(false);
        view.setStateListAnimator(null);
        view.setForeground(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) clear(group.getChildAt(i));
        }
    }
}
