package cn.midelia.app;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Slides a view from a small downward offset back to zero with a decelerating translation; enter
 * caps the offset at 4dp over 180 ms, and returnTo caps it at 2dp over 160 ms.
 */
final class NativeContentMotion {
    static void enter(View content, int offset) {
        start(content, offset, 4, 180L);
    }

    static void returnTo(View content, int offset) {
        start(content, offset, 2, 160L);
    }

    private static void start(View content, int offset, int maxDiP, long duration) {
        finish(content);
        if (!ValueAnimator.areAnimatorsEnabled()) {
            return;
        }
        float max = maxDiP * content.getResources().getDisplayMetrics().density;
        // The start offset is half of offset, clamped to [0, max]; for example, offset 20 at
        // density 2 gives min(10, 8) = 8px for enter. When animators are disabled, the view is
        // just left reset by finish.
        content.setTranslationY(Math.max(0f, Math.min(offset * 0.5f, max)));
        content.animate()
                .translationY(0f)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    content.setAlpha(1f);
                    content.setTranslationY(0f);
                })
                .start();
    }

    static void finish(View content) {
        content.animate().cancel();
        content.setAlpha(1f);
        content.setTranslationY(0f);
    }

    private NativeContentMotion() {}
}
