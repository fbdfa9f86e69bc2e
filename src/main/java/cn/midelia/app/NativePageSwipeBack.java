/*
 * Turns a rightward horizontal drag on a page surface into a swipe-back gesture. dispatch sees
 * each touch event first and returns true when it consumes it, moving through the phase constants:
 * a down starts tracking, a clear rightward move claims the drag and cancels downstream views, and
 * release either commits through Host.back or animates the surface back to rest. The Host reveals
 * the underlay when a drag is claimed, receives drag progress, and restores the underlay after a
 * rebound or cancel. epoch invalidates stale animator callbacks whenever a new transition starts.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import java.util.WeakHashMap;
import java.util.function.Consumer;

final class NativePageSwipeBack {
    /**
     * Callbacks from the gesture: canStart gates a new gesture on the down and again while
     * tracking, and moved receives the drag offset as a fraction of surface width.
     */
    interface Host {
        boolean canStart();

        void revealUnderlay();

        default void moved(float fraction) {
        }

        void back();

        void restoreUnderlay();
    }

    /**
     * TRACKING watches a candidate swipe, OTHER ignores a gesture until the next down, SETTLING
     * rebounds to rest, and FINISHING holds after a commit.
     */
    private static final int IDLE = 0;
    private static final int TRACKING = 1;
    private static final int OTHER = 2;
    private static final int DRAGGING = 3;
    private static final int SETTLING = 4;
    private static final int FINISHING = 5;

    /**
     * Weak keys let flagged views be garbage collected without an explicit removal.
     */
    private static final WeakHashMap<View, Boolean> exclusions = new WeakHashMap<>();

    private final View surface;
    private final Host host;
    private final float density;
    private final int slop;
    private final int maxVelocity;

    private int phase = IDLE;
    private boolean consumeUntilUp;
    private boolean revealed;
    private float downX;
    private float downY;
    private long lastMoveAt;
    private int pointer;
    /**
     * Raised by stopRebound; animator callbacks compare it with the value captured at start and
     * stop if it has changed.
     */
    private int epoch;
    private VelocityTracker velocity;
    private ValueAnimator rebound;

    NativePageSwipeBack(View surface, Host host) {
        this.surface = surface;
        this.host = host;
        density = surface.getResources().getDisplayMetrics().density;
        ViewConfiguration configuration = ViewConfiguration.get(surface.getContext());
        slop = configuration.getScaledTouchSlop();
        maxVelocity = configuration.getScaledMaximumFlingVelocity();
        // Detaching resets translation and phase so a half-finished drag does not survive
        // reattachment.
        surface.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                cancel();
            }
        });
    }

    static void setExclusion(View view, boolean value) {
        if (value) {
            exclusions.put(view, Boolean.TRUE);
        } else {
            exclusions.remove(view);
        }
    }

    /**
     * Returning true means the event belongs to the swipe and should not reach downstream;
     * downstream is used here only to send a cancel once a drag is claimed.
     */
    boolean dispatch(MotionEvent event, Consumer<MotionEvent> downstream) {
        int action = event.getActionMasked();
        // After a commit every event is swallowed until cancel() runs, for example on detach.
        if (phase == FINISHING) {
            return true;
        }
        // A down that arrives while settling sets consumeUntilUp, so the whole of that gesture
        // stays swallowed even if the rebound ends first.
        if (phase == SETTLING || consumeUntilUp) {
            if (action == MotionEvent.ACTION_DOWN) {
                consumeUntilUp = true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                consumeUntilUp = false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            recycleVelocity();
            // OTHER is set before the checks so a rejected down leaves later events of that
            // gesture passing through.
            phase = OTHER;
            revealed = false;
            consumeUntilUp = false;
            // A swipe is refused for multi-touch, a detached or zero-width surface, a surface
            // already offset, a visible keyboard, a touch in a system gesture inset, or a touch
            // over an excluded view.
            if (event.getPointerCount() != 1 || !host.canStart() || !surface.isAttachedToWindow()
                    || surface.getWidth() <= 0 || Math.abs(surface.getTranslationX()) > 0.5f
                    || imeVisible() || systemGestureEdge(surface, event)
                    || excludedAt(surface, event.getRawX(), event.getRawY())) {
                return false;
            }
            downX = event.getRawX();
            downY = event.getRawY();
            lastMoveAt = event.getEventTime();
            pointer = event.getPointerId(0);
            velocity = VelocityTracker.obtain();
            sample(event);
            phase = TRACKING;
            // The down is never consumed, so downstream views still receive their press until the
            // drag is claimed.
            return false;
        }
        if (phase != TRACKING && phase != DRAGGING) {
            return false;
        }
        // A second finger or a different pointer ends the swipe: an owned drag rebounds and the
        // rest of the gesture is swallowed, while an unclaimed one is dropped.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                || event.getPointerCount() != 1 || event.getPointerId(0) != pointer) {
            boolean owned = phase == DRAGGING;
            if (owned) {
                consumeUntilUp = true;
                toRest();
            } else {
                phase = OTHER;
                recycleVelocity();
            }
            return owned;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            boolean owned = phase == DRAGGING;
            if (owned) {
                toRest();
            } else {
                phase = IDLE;
                recycleVelocity();
            }
            consumeUntilUp = false;
            return owned;
        }
        // Remaining actions are consumed only while a drag is owned.
        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return phase == DRAGGING;
        }
        sample(event);
        if (action == MotionEvent.ACTION_MOVE) {
            lastMoveAt = event.getEventTime();
        }
        // Raw screen deltas are used because local coordinates shift as the surface itself
        // translates.
        float x = event.getRawX() - downX;
        float y = event.getRawY() - downY;
        if (phase == TRACKING) {
            if (!host.canStart() || imeVisible()) {
                phase = OTHER;
                recycleVelocity();
                return false;
            }
            // Mostly vertical motion beyond the slop, or any leftward motion beyond it, gives the
            // gesture to downstream views.
            if (Math.abs(y) > slop && Math.abs(y) >= Math.abs(x) || x < -slop) {
                phase = OTHER;
                recycleVelocity();
                return false;
            }
            // Until x clears both the slop and 1.5 times the vertical distance, tracking waits;
            // with a slop of 24, x of 30 and y of 25 still waits because 30 is at most 37.5.
            if (x <= slop || x <= Math.abs(y) * 1.5f) {
                if (action == MotionEvent.ACTION_UP) {
                    phase = IDLE;
                    recycleVelocity();
                }
                return false;
            }
            phase = DRAGGING;
            revealed = true;
            host.revealUnderlay();
            // Downstream views saw the down, so they get a copy of this event turned into a cancel
            // to drop their press state.
            MotionEvent cancel = MotionEvent.obtain(event);
            try {
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                downstream.accept(cancel);
            } finally {
                cancel.recycle();
            }
        }
        surface.setAlpha(1f);
        float limit = surface.getWidth();
        // The offset is clamped between zero and the surface width, so overshoot and leftward
        // return stop at the edges.
        move(Math.max(0f, Math.min(limit, x)));
        if (action == MotionEvent.ACTION_UP) {
            velocity.computeCurrentVelocity(1000, maxVelocity);
            long age = event.getEventTime() - lastMoveAt;
            // If the finger rested more than 120 ms before lifting, or the times run backwards,
            // the fling speed counts as zero.
            float speed = age < 0 || age > 120 ? 0f : velocity.getXVelocity(pointer);
            float translation = surface.getTranslationX();
            // A fast fling back to the left always cancels; otherwise commit on distance or a rightward fling.
            boolean commit = speed >= -Math.max(100f * density, 4f * slop)
                    && (translation >= surface.getWidth() / 3f
                    || translation >= 48f * density
                    && speed >= 600f * density);
            // With density 3, slop 24 and width 1080, speeds below -300 px/s cancel, 360 px
            // commits, and 200 px commits only at 1800 px/s or faster.
            if (commit) {
                finishing();
                host.back();
            } else {
                toRest();
            }
            consumeUntilUp = false;
        }
        return true;
    }

    boolean inMotion() {
        return phase == DRAGGING || phase == SETTLING || phase == FINISHING;
    }

    /**
     * Keeps the surface where it is and swallows all further input; revealed is cleared so no
     * later restore hides the underlay the back navigation now shows.
     */
    void finishing() {
        stopRebound();
        recycleVelocity();
        revealed = false;
        phase = FINISHING;
        consumeUntilUp = true;
        surface.setAlpha(1f);
    }

    /**
     * Snaps the surface to rest immediately with no animation and restores the underlay if it was
     * revealed.
     */
    void cancel() {
        stopRebound();
        recycleVelocity();
        phase = IDLE;
        consumeUntilUp = false;
        move(0f);
        surface.setAlpha(1f);
        restore();
    }

    private void toRest() {
        stopRebound();
        recycleVelocity();
        phase = SETTLING;
        float from = surface.getTranslationX();
        int ticket = epoch;
        // With animators disabled, a detached surface, or an offset already near zero, rest is
        // reached synchronously.
        if (!ValueAnimator.areAnimatorsEnabled() || !surface.isAttachedToWindow() || from <= 0.5f) {
            move(0f);
            phase = IDLE;
            restore();
            return;
        }
        rebound = ValueAnimator.ofFloat(from, 0f);
        int distance = Math.max(1, surface.getWidth());
        // The duration grows with distance: a 540 px offset on a 1080 px surface gives 30 + 120 =
        // 150 ms, capped at 180 ms.
        rebound.setDuration(Math.min(180, Math.round(from * 60f / distance) + 120));
        rebound.setInterpolator(new PathInterpolator(0.2f, 0.7f, 0.2f, 1f));
        rebound.addUpdateListener(animation -> {
            // The captured ticket drops updates from a rebound that a later transition has
            // replaced.
            if (ticket != epoch) return;
            surface.setAlpha(1f);
            move((Float) animation.getAnimatedValue());
        });
        rebound.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (ticket != epoch) return;
                rebound = null;
                move(0f);
                phase = IDLE;
                restore();
            }
        });
        rebound.start();
    }

    private void move(float offset) {
        surface.setTranslationX(offset);
        if (revealed) {
            // The width is floored at 1 to avoid division by zero, and progress is only reported
            // while the underlay is revealed.
            host.moved(offset / Math.max(1, surface.getWidth()));
        }
    }

    private void restore() {
        // The flag makes restoreUnderlay run at most once per reveal.
        if (!revealed) {
            return;
        }
        revealed = false;
        host.restoreUnderlay();
    }

    private void stopRebound() {
        // The epoch advances even when no animator is running, invalidating any callback still
        // queued.
        epoch++;
        if (rebound != null) {
            ValueAnimator animation = rebound;
            rebound = null;
            animation.removeAllListeners();
            animation.removeAllUpdateListeners();
            animation.cancel();
        }
    }

    private void recycleVelocity() {
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
    }

    private void sample(MotionEvent event) {
        if (velocity == null) {
            return;
        }
        MotionEvent observation = MotionEvent.obtain(event);
        try {
            // Samples are kept in raw screen space, matching downX and downY, so velocity ignores
            // the surface's own movement.
            observation.setLocation(event.getRawX(), event.getRawY());
            velocity.addMovement(observation);
        } finally {
            observation.recycle();
        }
    }

    private boolean imeVisible() {
        WindowInsets insets = surface.getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }

    /**
     * Converts the touch to root-view coordinates and reports whether it falls inside the left,
     * right or bottom system gesture insets; the top edge is not checked.
     */
    static boolean systemGestureEdge(View view, MotionEvent event) {
        WindowInsets insets = view.getRootWindowInsets();
        if (insets == null) {
            return false;
        }
        Insets edges = insets.getInsets(WindowInsets.Type.systemGestures());
        View host = view.getRootView();
        int[] location = new int[2];
        host.getLocationOnScreen(location);
        float leftRelative = event.getRawX() - location[0];
        float topRelative = event.getRawY() - location[1];
        return leftRelative < edges.left
                || leftRelative >= host.getWidth() - edges.right
                || topRelative >= host.getHeight() - edges.bottom;
    }

    /**
     * Depth-first hit test over visible views under the point, children from last to first;
     * registered views, text fields, selectable text and horizontally scrollable views block the
     * swipe.
     */
    static boolean excludedAt(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect bounds = new Rect();
        // Coordinates are truncated to ints, and views whose visible rectangle misses the point
        // are skipped with their whole subtree.
        if (!view.getGlobalVisibleRect(bounds) || !bounds.contains((int) x, (int) y)) {
            return false;
        }
        if (exclusions.containsKey(view) || view instanceof EditText
                || view instanceof TextView && ((TextView) view).isTextSelectable()
                || view.canScrollHorizontally(-1) || view.canScrollHorizontally(1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                if (excludedAt(group.getChildAt(index), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
