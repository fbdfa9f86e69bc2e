/*
 * Gives a view press feedback with a StateListAnimator: it scales to 0.98 while enabled and
 * pressed, and springs back to full size with a slight overshoot otherwise. The focus highlight
 * and foreground are removed even when animators are disabled, and in that case no animator is
 * installed.
 */
package cn.midelia.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

/** Scaling press feedback for views. */
final class NativeWishMotion {
    private NativeWishMotion() {}

    static void press(View view) {
        view.setDefaultFocusHighlightEnabled(false);
        view.setForeground(null);
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        // Pressed shrinks the view slightly; every other state restores full size.
        StateListAnimator animator = new StateListAnimator();
        // The first matching state set is used, so the empty catch-all set must be added last.
        animator.addState(new int[]{
                        android.R.attr.state_enabled, android.R.attr.state_pressed},
                scale(view, 0.98f, 65, false));
        animator.addState(new int[0], scale(view, 1f, 170, true));
        view.setStateListAnimator(animator);
    }

    /**
     * Scales both axes together. The press takes 65 with a path curve, and the release takes 170
     * with overshoot tension 0.85.
     */
    private static AnimatorSet scale(View view, float value, int duration, boolean overshoot) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, value),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, value));
        set.setDuration(duration);
        set.setInterpolator(overshoot ? new OvershootInterpolator(0.85f)
                : new PathInterpolator(0.2f, 0.65f, 0.2f, 1f));
        return set;
    }
}
