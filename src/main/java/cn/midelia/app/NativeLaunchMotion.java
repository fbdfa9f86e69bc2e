/*
 * Plays the one-time splash exit: over 1100 ms it fades a veil view out while shrinking and
 * lifting an optional mark view, then runs the caller's removal callback and a one-shot reveal
 * callback. Static helpers tag a saved Bundle with the current process so a later restore can tell
 * whether it came from this process. prepareFallback can instead put a cover with a bitmap into
 * the root's overlay, wait until a sized frame containing it is drawn, and then animate it away
 * through exit or drop it. firstExit, animation, remove, fallback and ready are shared between
 * these paths, so only the first exit ever animates and completion fires at most once.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NativeLaunchMotion
{
    static final long DURATION_MS = 1100L;
    private static final String SAVED_PROCESS = "nativeLaunchProcess";
    /**
     * Joins the pid with the process start time, so a new process that reuses an old pid still
     * gets a different tag.
     */
    private static final String PROCESS = android.os.Process.myPid()
        + ":" + android.os.Process.getStartElapsedRealtime();

    private Runnable ready;
    private final Consumer<String> trace;
    private ValueAnimator animation;
    private Runnable remove;
    private boolean firstExit = true;
    private FallbackCover fallback;
    static void saveProcess(Bundle state)
    {
        state.putString(SAVED_PROCESS, PROCESS);
    }

    /**
     * True when there is no saved state or the saved tag differs from this process. For example, a
     * bundle saved as "123:4567" and restored in the same process returns false.
     */
    static boolean startsTask(Bundle state)
    {
        return state == null
            || !PROCESS.equals(state.getString(SAVED_PROCESS));
    }

    NativeLaunchMotion(Consumer<String> trace)
    {
        this.trace = trace;
    }

    void whenRevealed(Runnable ready)
    {
        this.ready = ready;
    }

    /**
     * Clears ready before running it, so the callback fires at most once even if it re-enters exit
     * or finish.
     */
    private void complete()
    {
        Runnable action = ready;
        ready = null;
        if (action != null) {
            action.run();
        }
    }

    /**
     * done must be non-null and mark may be null. Every call after the first runs done at once
     * without animating and without firing completion again.
     */
    void exit(View veil, View mark, Runnable done, boolean dataReady)
    {
        if (!firstExit) {
            done.run();
            trace.accept("SPLASH_EXIT_IMMEDIATE");
            return;
        }

        // firstExit is cleared before the checks below, so even the immediate path uses up the
        // single animated exit.
        clearFallback();
        firstExit = false;
        // Skips the animation when data is not ready or the system has turned animators off, and
        // then finishes synchronously.
        if (!dataReady || !ValueAnimator.areAnimatorsEnabled()) {
            done.run();
            trace.accept("SPLASH_EXIT_IMMEDIATE");
            complete();
            return;
        }

        // Kept so that finish can run the removal exactly once, after the animation ends or is cut
        // short.
        remove = done;
        // Starting transforms are captured so the animation scales and moves relative to them
        // rather than resetting them.
        float scaleX = mark == null ? 1f : mark.getScaleX();
        float scaleY = mark == null ? 1f : mark.getScaleY();
        float offset = mark == null ? 0f : mark.getTranslationY();
        // Converts 10 dp to pixels for the upward drift.
        float distance = 10f * veil.getResources().getDisplayMetrics().density;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animation = animator;
        animator.setDuration(DURATION_MS);
        // Smoothstep easing: 0.25 maps to 0.0625 × 2.5 = 0.15625, and 0.5 stays 0.5.
        animator.setInterpolator(value -> value * value * (3f - 2f * value));
        animator.addUpdateListener(change -> {
            float value = (Float) change.getAnimatedValue();
            veil.setAlpha(1f - value);
            if (mark != null) {
                // At value 1 the mark ends at 92% of its starting scale and sits distance pixels
                // higher.
                float scale = 1f - .08f * value;
                mark.setScaleX(scaleX * scale);
                mark.setScaleY(scaleY * scale);
                mark.setTranslationY(offset - distance * value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator completed)
            {
                // Only the animator that is still current finishes. finish clears animation and
                // removes listeners before cancelling, so a cancel cannot loop back here.
                if (animation == animator) {
                    finish();
                }
            }
        });

        trace.accept("SPLASH_EXIT_BEGIN");
        animator.start();
    }

    /**
     * Does nothing after the first exit, when animators are off, or without a bitmap. Otherwise it
     * replaces any earlier cover.
     */
    void prepareFallback(FrameLayout root, Bitmap mark,
        BooleanSupplier active, Runnable revealed)
    {
        if (!firstExit || !ValueAnimator.areAnimatorsEnabled() || mark == null) {
            return;
        }

        clearFallback();
        fallback = new FallbackCover(root, mark, active, revealed);
    }

    /**
     * Nulls the field before tearing down, so the cover's own reveal sees that it has been
     * superseded and returns.
     */
    private void clearFallback()
    {
        if (fallback == null) {
            return;
        }

        FallbackCover cleared = fallback;
        fallback = null;
        cleared.stopWaiting();
        cleared.uncover();
    }

    /**
     * Can be called at any point to cut the splash short. A cover that is still waiting is dropped
     * and uses up the first exit. With no running animator only completion runs. Otherwise the
     * animator is cancelled silently, its stored removal runs, and completion follows.
     */
    void finish()
    {
        if (fallback != null) {
            firstExit = false;
            clearFallback();
        }

        if (animation == null) {
            complete();
            return;
        }

        ValueAnimator running = animation;
        animation = null;
        running.removeAllListeners();
        running.cancel();

        Runnable done = remove;
        remove = null;
        done.run();

        trace.accept("SPLASH_EXIT_END");
        complete();
    }

    /**
     * A full-size overlay view laid out by hand, because overlay children are not measured by
     * their parent. It listens for pre-draw until the root has a size, then schedules reveal.
     */
    private final class FallbackCover implements ViewTreeObserver.OnPreDrawListener
    {
        private final FrameLayout root;
        private final FrameLayout cover;
        private final ImageView mark;
        private ViewTreeObserver observer;
        private final BooleanSupplier stillOpening;
        private final Runnable onReveal;
        private final Runnable submitted;
        /**
         * A single Runnable instance so that removeCallbacks in stopWaiting matches the one that
         * was posted.
         */
        private final Runnable start = this::reveal;

        FallbackCover(FrameLayout container, Bitmap launchMark, BooleanSupplier active,
            Runnable revealed)
        {
            root = container;
            stillOpening = active;
            onReveal = revealed;
            // Once the frame is committed, this posts reveal to the next animation frame instead
            // of revealing inside the callback.
            submitted = () -> root.postOnAnimation(start);
            // Converts 144 dp to pixels for the square mark.
            int size = Math.round(144f * root.getResources().getDisplayMetrics().density);

            cover = new FrameLayout(root.getContext());
            cover.setBackgroundColor(0xff19121d);
            cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

            mark = new ImageView(root.getContext());
            mark.setImageBitmap(launchMark);
            mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cover.addView(mark, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

            root.getOverlay().add(cover);
            observer = root.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }

        @Override
        public boolean onPreDraw()
        {
            int width = root.getWidth();
            int height = root.getHeight();
            // Waits for a frame where the root has a size. Returning true still lets that frame
            // draw.
            if (width <= 0 || height <= 0) {
                return true;
            }

            cover.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            cover.layout(0, 0, width, height);

            // The observer captured at construction may have been replaced, so the listener is
            // removed from both the old one and the current one.
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            observer = root.getViewTreeObserver();
            observer.removeOnPreDrawListener(this);
            // With hardware acceleration, reveal waits until the frame that contains the cover has
            // been committed. Otherwise it simply runs on the next animation frame.
            if (root.isHardwareAccelerated()) {
                observer.registerFrameCommitCallback(submitted);
            } else {
                root.postOnAnimation(start);
            }
            return true;
        }

        private void reveal()
        {
            // Ignores calls after this cover was cleared or replaced.
            if (fallback != this) {
                return;
            }

            // The field is cleared before exit runs, so exit's clearFallback does not remove this
            // cover early.
            fallback = null;
            if (stillOpening.getAsBoolean()) {
                // Passes the cover in as the veil with uncover as the done action, so the cover
                // fades out and then removes itself.
                exit(cover, mark, this::uncover, true);
                onReveal.run();
            } else {
                // The opening is no longer active, so the cover is dropped without animation and
                // the one-shot completion still fires.
                firstExit = false;
                uncover();
                complete();
            }
        }

        /**
         * Unregisters from both the original and the current observer, and removes any posted
         * start, so reveal cannot run later.
         */
        void stopWaiting()
        {
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
                observer.unregisterFrameCommitCallback(submitted);
            }
            ViewTreeObserver current = root.getViewTreeObserver();
            if (current != observer) {
                current.removeOnPreDrawListener(this);
                current.unregisterFrameCommitCallback(submitted);
            }
            root.removeCallbacks(start);
        }

        void uncover()
        {
            root.getOverlay().remove(cover);
        }
    }
}
