package cn.midelia.app;

import android.animation.ValueAnimator;
import android.view.Window;

/** Applies the theme's modal window animation when animators are enabled. */
final class NativeWindowMotion {
    private NativeWindowMotion() {}

    static void apply(Window window) {
        if (window == null) return;
        // Makes sure the decor view exists before the animation style is set.
        window.getDecorView();
        // getIdentifier returns 0 when the style is absent, which also means no window animation.
        int identifier = window.getContext().getResources().getIdentifier("ManhuiModalMotion", "style",
                window.getContext().getPackageName());
        // With animators disabled system-wide, animations are cleared instead of using the style.
        int animation = !ValueAnimator.areAnimatorsEnabled() ? 0 : identifier;
        window.setWindowAnimations(animation);
    }
}
