/*
 * Moves a backdrop and a panel together: show fades the backdrop in over 180 ms and slides the
 * panel up from 6 dp, while hide fades out over 140 ms and drops the panel 4 dp, then hides the
 * backdrop, resets both and runs the end action. Every call first cancels running animations and
 * bumps generation, which the hide end action checks.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

final class NativeOverlayMotion {
    private final View backdrop;
    private final View panel;
    // Bumped on every cancel so stale end actions are ignored.
    private int generation;
    NativeOverlayMotion(View backdrop,View panel) { this.backdrop=backdrop; this.panel=panel; }
    void show(boolean animate) {
        // Only a hidden backdrop restarts from zero alpha; showing again mid-fade continues from
        // the current values.
        cancel(); boolean entering=backdrop.getVisibility()!=View.VISIBLE;
        backdrop.setVisibility(View.VISIBLE);
        if(!animate||!ValueAnimator.areAnimatorsEnabled()) { reset(); return; }
        if(entering) { backdrop.setAlpha(0f); panel.setTranslationY(6*panel.getResources().getDisplayMetrics().density); }
        backdrop.animate().alpha(1f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
        panel.animate().translationY(0f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
    }
    void hide(boolean animate, Runnable end) {
        int current=cancel(); Runnable hide=()->{ if(current!=generation)return; backdrop.setVisibility(View.GONE); reset(); if(end!=null)end.run(); };
        // Without animation, or when already hidden, the end action runs at once.
        if(!animate||backdrop.getVisibility()!=View.VISIBLE||!ValueAnimator.areAnimatorsEnabled()) { hide.run(); return; }
        backdrop.animate().alpha(0f).setDuration(140).withEndAction(hide).start();
        panel.animate().translationY(4*panel.getResources().getDisplayMetrics().density).setDuration(140).start();
    }
    private int cancel() { generation++; backdrop.animate().cancel(); panel.animate().cancel(); return generation; }
    private void reset() { backdrop.setAlpha(1f); panel.setTranslationY(0f); }
    void close() { cancel(); backdrop.setVisibility(View.GONE); reset(); }
}
