/*
 * Recognizes a horizontal one-finger swipe on a primary tab and turns it into a page drag, then a
 * commit or a rebound, through NativeTabPageMotion. dispatch must see every touch event in order:
 * ACTION_DOWN decides whether tracking starts, and later moves either give up on a vertical or
 * unready gesture or lock a direction. Once a direction is locked, a cancelled copy of the event
 * goes to the children and further events are consumed. The fields carry this gesture state
 * between calls, so one instance serves one touch stream.
 */
package cn.midelia.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

final class NativeTabSwipe {
    private boolean tracking;
    private boolean consuming;
    private int direction;
    private float downX;
    private float downY;
    private long downAt;

    boolean dispatch(MotionEvent event, View host, NativeTabPageMotion motion,
                     boolean primaryTab, IntPredicate ready, IntFunction<View> target,
                     Consumer<MotionEvent> cancel, IntConsumer commit) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            direction = 0;
            consuming = false;
            // Tracking starts only when no page animation is running and the motion allows a drag
            // from this touch; false is returned so the DOWN still reaches the children.
            tracking = primaryTab && motion != null && !motion.running()
                    && motion.canDrag(host, event);
            downX = event.getRawX();
            downY = event.getRawY();
            downAt = event.getEventTime();
            return false;
        }
        if (!tracking && !consuming) return false;
        // Leaving the primary tab, a cancel or a second pointer ends the gesture. A drag already
        // in progress rebounds, and this event is still swallowed if events were being consumed.
        if (!primaryTab || action == MotionEvent.ACTION_CANCEL
                || event.getPointerCount() != 1) {
            tracking = false;
            if (consuming && motion != null) motion.rebound();
            boolean swallow = consuming;
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                consuming = false;
            }
            return swallow;
        }
        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return consuming;
        }
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        float slop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
        if (direction == 0) {
            // Vertical movement beyond slop that is at least as large as the horizontal ends
            // tracking for this gesture.
            if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
                tracking = false;
                return false;
            }
            // Locking needs more than 1.5 times slop horizontally and over 1.55 times the
            // vertical. With a slop of 16 px, dx of -30 and dy of 10 lock direction 1, which dx <
            // 0 maps to the next page.
            if (Math.abs(dx) > slop * 1.5F && Math.abs(dx) > Math.abs(dy) * 1.55F) {
                int next = dx < 0 ? 1 : -1;
                if (!ready.test(next)) {
                    tracking = false;
                    return false;
                }
                direction = next;
                consuming = true;
                // Children get an ACTION_CANCEL copy so they drop their own touch handling once
                // the swipe takes over.
                MotionEvent copy = MotionEvent.obtain(event);
                try {
                    copy.setAction(MotionEvent.ACTION_CANCEL);
                    cancel.accept(copy);
                } finally {
                    copy.recycle();
                }
            } else {
                if (action == MotionEvent.ACTION_UP) tracking = false;
                return false;
            }
        }
        if (!tracking) {
            if (action == MotionEvent.ACTION_UP) consuming = false;
            return true;
        }
        // Only movement in the locked direction counts: with direction 1 and dx of -120 the
        // displacement is 120, and moving back past the start gives 0.
        float displacement = Math.max(0, -direction * dx);
        if (action == MotionEvent.ACTION_MOVE) {
            motion.drag(host, target.apply(direction), direction, displacement);
        } else {
            tracking = false;
            consuming = false;
            float density = host.getResources().getDisplayMetrics().density;
            // At density 2, a release commits after 168 px, or after 96 px if the gesture lasted
            // under 260 ms; otherwise the page rebounds.
            boolean commitSwitch = displacement >= 84F * density
                    || (displacement >= 48F * density && event.getEventTime() - downAt < 260L);
            if (commitSwitch) commit.accept(direction);
            else motion.rebound();
        }
        return true;
    }
}
