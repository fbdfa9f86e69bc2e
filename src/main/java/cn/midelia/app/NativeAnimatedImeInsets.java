/*
 * Passes the layout the system insets and the keyboard height, following keyboard animations frame
 * by frame. When no keyboard animation is tracked, inset changes apply at once through the root's
 * apply-insets listener, which also stores the latest insets. While an animation runs, each
 * progress frame is applied instead. When the last tracked animation ends, the stored final insets
 * are applied so the layout settles on the end state. Detaching clears the tracked set and stored
 * insets, and attaching requests fresh insets.
 */
package cn.midelia.app;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class NativeAnimatedImeInsets extends WindowInsetsAnimation.Callback {
    interface Layout {
        void apply(Insets systemInsets, int imeBottom);
    }

    /**
     * Holds only animations whose type mask includes the keyboard, so other inset animations never
     * pause direct updates.
     */
    private final Set<WindowInsetsAnimation> animations = new HashSet<>();
    private final Layout layout;
    private final int minimumTop;
    private WindowInsets finalInsets;

    NativeAnimatedImeInsets(View root, int minimumTop, Layout layout) {
        // Continuing on the subtree lets child views also receive these animation callbacks.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.minimumTop = minimumTop;
        this.layout = layout;
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            finalInsets = insets;
            if (animations.isEmpty()) apply(insets);
            return insets;
        });
        root.setWindowInsetsAnimationCallback(this);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                view.requestApplyInsets();
            }

            @Override public void onViewDetachedFromWindow(View view) {
                animations.clear();
                finalInsets = null;
            }
        });
    }

    @Override public void onPrepare(WindowInsetsAnimation animation) {
        if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
            animations.add(animation);
        }
    }

    @Override public WindowInsets onProgress(
        WindowInsets insets,
        List<WindowInsetsAnimation> running
    ) {
        if (!animations.isEmpty()) apply(insets);
        return insets;
    }

    @Override public void onEnd(WindowInsetsAnimation animation) {
        // remove is false for animations that were never tracked, so their end does not reapply
        // anything.
        if (animations.remove(animation) && animations.isEmpty()
            && finalInsets != null) {
            apply(finalInsets);
        }
    }

    private void apply(WindowInsets insets) {
        // System insets come from SystemBarStyle.stableInsets with minimumTop; the keyboard height
        // is the bottom of the IME inset.
        layout.apply(
            SystemBarStyle.stableInsets(insets, minimumTop),
            insets.getInsets(WindowInsets.Type.ime()).bottom
        );
    }
}
