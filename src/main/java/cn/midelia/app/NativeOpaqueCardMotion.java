/*
 * Animates an opaque card and its backdrop. enter slides the card up from 10dp below, grows it
 * from 98.5% scale and fades the backdrop color in. change slides a card from its old top to its
 * new layout position. exit shrinks and lowers the card while fading the backdrop out, then runs a
 * callback. Only one motion runs at a time: each entry point first calls finish, which cancels the
 * running animator and runs the stored settle action, so an interrupted motion jumps to its end
 * state. When animators are disabled system-wide, enter and change do nothing and exit runs its
 * callback at once.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import java.util.function.Consumer;

final class NativeOpaqueCardMotion {
    /**
     * Durations in milliseconds; change reuses ENTER_MS.
     */
    private static final int ENTER_MS = 180, EXIT_MS = 150;
    private ValueAnimator animation;
    /**
     * Puts the current motion in its end state, or for exit runs the caller's callback; finish
     * runs it once and clears it.
     */
    private Runnable settle;
    /**
     * Card, observer and pre-draw listener of a change that waits for the next layout pass, held
     * so cancelMove can unregister it.
     */
    private View pendingCard;
    private ViewTreeObserver pendingObserver;
    private ViewTreeObserver.OnPreDrawListener pendingMove;

    void enter(View host, View card, boolean shade) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        finish();
        card.setTranslationY(dp(card, 10));
        card.setScaleX(0.985f);
        card.setScaleY(0.985f);
        ColorDrawable overlay = shade ? shade(host) : null;
        // The backdrop's full ARGB color as found; its alpha is the target that setShade scales.
        int baseAlpha = overlay == null ? 0 : overlay.getColor();
        // Hides the backdrop before the first frame so it does not show at full color.
        setShade(overlay, baseAlpha, 0f);
        settle = () -> {
            card.setScaleX(1f);
            card.setScaleY(1f);
            card.setTranslationY(0f);
            setShade(overlay, baseAlpha, 1f);
        };
        animate(ENTER_MS, progress -> {
            card.setScaleX(0.985f + 0.015f * progress);
            card.setScaleY(0.985f + 0.015f * progress);
            card.setTranslationY(dp(card, 10) * (1f - progress));
            setShade(overlay, baseAlpha, progress);
        });
    }

    void change(View card, float previousTop) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        finish();
        pendingCard = card;
        pendingObserver = card.getViewTreeObserver();
        // Runs on the next pre-draw, after layout has placed the card, so getTop gives the new
        // position. It unregisters itself first so it fires once, and returning true lets that
        // frame draw.
        pendingMove = () -> {
            cancelMove();
            if (!card.isAttachedToWindow()) return true;
            float limit = dp(card, 28);
            // Offset back to the old position, clamped to ±28dp: at density 2 with previousTop 100
            // and a new top of 40, the raw 60px is clamped to 56px. If the card moved less than
            // 1px, a 6dp offset still gives visible motion.
            float start = Math.max(-limit, Math.min(limit, previousTop - card.getTop()));
            if (Math.abs(start) < 1f) start = dp(card, 6);
            card.setTranslationY(start);
            settle = () -> card.setTranslationY(0f);
            float initial = start;
            animate(ENTER_MS, progress -> card.setTranslationY(initial * (1f - progress)));
            return true;
        };
        pendingObserver.addOnPreDrawListener(pendingMove);
        // Requests a draw so the pre-draw listener fires.
        card.invalidate();
    }

    void exit(View host, View card, Runnable done) {
        exit(host, card, host, done);
    }

    /**
     * The touch blocker and accessibility flag go on host, while the backdrop fade uses scrim's
     * background.
     */
    void exit(View host, View card, View scrim, Runnable done) {
        finish();
        // Without a card, a card with no height, a host attached to a window, or enabled
        // animators, the callback runs at once and nothing animates.
        if (card == null || !host.isAttachedToWindow() || card.getHeight() == 0
                || !ValueAnimator.areAnimatorsEnabled()) {
            done.run();
            return;
        }
        // The callback becomes the settle action, so it runs when the animation ends or when
        // finish interrupts it.
        settle = done;
        host.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (host instanceof ViewGroup) {
            // Full-size clickable view stacked on top that takes touches during the exit.
            View blocker = new View(host.getContext());
            blocker.setClickable(true);
            ((ViewGroup) host).addView(blocker, new ViewGroup.LayoutParams(-1, -1));
        }
        ColorDrawable overlay = shade(scrim);
        int baseAlpha = overlay == null ? 0 : overlay.getColor();
        // Read after finish, so these are the settled pose left by any earlier motion.
        float fromY = card.getTranslationY();
        float fromX = card.getScaleX();
        animate(EXIT_MS, progress -> {
            card.setScaleX(fromX + (0.96f - fromX) * progress);
            card.setScaleY(fromX + (0.96f - fromX) * progress);
            card.setTranslationY(fromY + (dp(card, 18) - fromY) * progress);
            setShade(overlay, baseAlpha, 1f - progress);
        });
    }

    void finish() {
        cancelMove();
        if (animation != null) {
            // The field is cleared before cancel because cancel fires onAnimationEnd, whose check
            // then sees a different animator and does not re-enter finish.
            ValueAnimator running = animation;
            animation = null;
            running.cancel();
        }
        Runnable completion = settle;
        settle = null;
        if (completion != null) completion.run();
    }

    private void cancelMove() {
        View card = pendingCard;
        ViewTreeObserver previous = pendingObserver;
        ViewTreeObserver.OnPreDrawListener listener = pendingMove;
        pendingCard = null;
        pendingObserver = null;
        pendingMove = null;
        if (listener == null) return;
        // Removed from both the observer captured at registration and the card's current one,
        // because a view's ViewTreeObserver can be replaced when it attaches to a window.
        // Observers that are no longer alive are skipped, since removing from them throws.
        if (previous != null && previous.isAlive()) previous.removeOnPreDrawListener(listener);
        ViewTreeObserver next = card.getViewTreeObserver();
        if (next != previous && next.isAlive()) next.removeOnPreDrawListener(listener);
    }

    private void animate(int duration, Consumer<Float> frame) {
        ValueAnimator running = ValueAnimator.ofFloat(0f, 1f);
        animation = running;
        running.setDuration(duration);
        // Ease-out cubic, 1 - (1 - t)^3: halfway through the time (t = 0.5) the motion is already
        // 87.5% done.
        running.setInterpolator(input -> {
            float rest = 1f - input;
            return 1f - rest * rest * rest;
        });
        running.addUpdateListener(update -> frame.accept((Float) update.getAnimatedValue()));
        running.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ended) {
                // Only the current animator finishes the motion, so a stale or cancelled one
                // cannot run a newer settle action.
                if (animation == running) NativeOpaqueCardMotion.this.finish();
            }
        });
        running.start();
    }

    /**
     * Returns null unless the background is a plain color, which turns the shade steps into
     * no-ops; mutate keeps color changes from reaching other views that share the drawable.
     */
    private static ColorDrawable shade(View host) {
        return host.getBackground() instanceof ColorDrawable
                ? (ColorDrawable) host.getBackground().mutate()
                : null;
    }

    private static void setShade(ColorDrawable overlay, int base, float progress) {
        if (overlay == null) return;
        // Scales only the alpha channel and keeps RGB: base alpha 153 at progress 0.5 gives
        // round(76.5) = 77.
        int alpha = Math.round(Color.alpha(base) * progress);
        overlay.setColor((alpha << 24) | (base & 0x00ffffff));
    }

    /**
     * Forces the decor view to exist, then turns off the window's own animations and sets the
     * window to match its parent in width and height.
     */
    static void frame(Window window) {
        window.getDecorView();
        window.setWindowAnimations(0);
        window.setLayout(-1, -1);
    }

    /**
     * Converts dp to pixels with the display density, e.g. 10dp at density 2.75 is 27.5px.
     */
    private static float dp(View view, int value) {
        return value * view.getResources().getDisplayMetrics().density;
    }
}
