/*
 * Ties a clickable trigger to a content view that expands and collapses. styleTrigger gives the
 * trigger press feedback, and arrow and describe show the state through a drawn chevron and an
 * accessibility state description. clipContent wraps content in a host that always measures the
 * content at full height. setExpanded animates a view's layout height between its current height
 * and its measured height (or 0), then restores WRAP_CONTENT and the final visibility. The static
 * map holds one animator per content view, so a new call replaces any running one, and isAnimating
 * reads the same map.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

final class NativeDisclosure {
    /**
     * Keyed by the content view being animated; an entry is added when an animation starts and
     * removed when it is replaced or finishes.
     */
    private static final WeakHashMap<View, ValueAnimator> running = new WeakHashMap<>();

    /**
     * Replaces the focus highlight and foreground with an alpha fade: pressed fades to 0.82 over
     * 85 ms, and any other state returns to 1 over 155 ms. The empty state set matches every
     * state, so it must be added after the pressed entry.
     */
    static void styleTrigger(View trigger) {
        trigger.setDefaultFocusHighlightEnabled(false);
        trigger.setForeground(null);
        trigger.setFocusable(true);
        StateListAnimator animator = new StateListAnimator();
        animator.addState(new int[]{android.R.attr.state_pressed},
                ObjectAnimator.ofFloat(trigger, View.ALPHA, 0.82f).setDuration(85));
        animator.addState(new int[0], ObjectAnimator.ofFloat(trigger, View.ALPHA, 1f).setDuration(155));
        trigger.setStateListAnimator(animator);
    }

    /**
     * Slot 2 of the relative compound drawables is the end slot. An existing Chevron there is
     * reused, so repeated calls only flip its direction; any other drawable in that slot is
     * replaced.
     */
    static void arrow(TextView trigger, boolean expanded) {
        Drawable[] drawables = trigger.getCompoundDrawablesRelative();
        Chevron chevron = drawables[2] instanceof Chevron
                ? (Chevron) drawables[2] : new Chevron(trigger);
        chevron.expanded(expanded);
        if (drawables[2] != chevron) {
            trigger.setCompoundDrawablesRelative(drawables[0], drawables[1], chevron, drawables[3]);
        }
    }

    static void describe(View trigger, boolean expanded) {
        // Sets one of two fixed state descriptions so accessibility services announce the expanded
        // or collapsed state.
        trigger.setStateDescription(expanded ? "已展开" : "已收起");
    }

    /**
     * The returned host is what callers animate: its height follows its own spec while the content
     * keeps its full measured height inside it.
     */
    static FrameLayout clipContent(Context context, View content) {
        FrameLayout host = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Content always measures at its full height; the host takes the height it is given.
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // resolveSize caps the content height by the spec: EXACTLY 120 with content 300
                // gives 120, and AT_MOST 500 with content 300 gives 300.
                setMeasuredDimension(width, resolveSize(content.getMeasuredHeight(), heightMeasureSpec));
            }
        };
        host.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return host;
    }

    static void setExpanded(View content, boolean expanded, Runnable done) {
        // Listeners are removed before cancel, because cancel also fires onAnimationEnd; otherwise
        // the old animation would set its final visibility and run its done callback.
        ValueAnimator old = running.remove(content);
        if (old != null) {
            old.removeAllListeners();
            old.cancel();
        }
        ViewGroup.LayoutParams params = content.getLayoutParams();
        if (params == null) return;
        // When the view has no window or the system has animations turned off, the final state is
        // applied at once and done runs synchronously.
        if (!content.isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            content.setLayoutParams(params);
            content.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (done != null) done.run();
            return;
        }

        // The start height is 0 for a GONE view, the pinned pixel height when a previous animation
        // left one (for example 140 mid-collapse), and otherwise the laid-out height.
        int start = content.getVisibility() == View.GONE ? 0 :
                params.height >= 0 ? params.height : content.getHeight();
        // Before layout the width is 0, so it is derived from the parent: a parent 1080 wide with
        // 48 padding on each side and 16 margins on each side gives 1080 - 96 - 32 = 952.
        int width = content.getWidth();
        if (width <= 0 && content.getParent() instanceof View) {
            View parent = (View) content.getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                width -= margins.leftMargin + margins.rightMargin;
            }
        }
        int end = 0;
        if (expanded) {
            // Math.max(1, …) keeps the exact width spec positive when no width could be found.
            content.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            end = content.getMeasuredHeight();
        }
        // Nothing moves, for example when collapsing a view that is already GONE (0 to 0), so the
        // end state is applied directly.
        if (start == end) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            content.setLayoutParams(params);
            content.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (done != null) done.run();
            return;
        }

        // The height is pinned to start and the view made visible before the first frame, so an
        // expansion grows from 0 and a collapse shrinks from the current size.
        params.height = start;
        content.setLayoutParams(params);
        content.setVisibility(View.VISIBLE);
        content.setAlpha(1f);
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        running.put(content, animator);
        animator.setDuration(220);
        animator.setInterpolator(new PathInterpolator(.2f, .7f, .2f, 1f));
        animator.addUpdateListener(value -> {
            ViewGroup.LayoutParams current = content.getLayoutParams();
            current.height = (Integer) value.getAnimatedValue();
            content.setLayoutParams(current);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the animator still registered for this view may finish; afterwards
                // WRAP_CONTENT lets later content changes resize the view normally.
                if (running.get(content) != animator) return;
                running.remove(content);
                content.setVisibility(expanded ? View.VISIBLE : View.GONE);
                ViewGroup.LayoutParams current = content.getLayoutParams();
                current.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.setLayoutParams(current);
                if (done != null) done.run();
            }
        });
        animator.start();
    }

    static boolean isAnimating(View content) {
        return running.containsKey(content);
    }

    private NativeDisclosure() {}

    /**
     * An 18dp square chevron stroked in the trigger's text color as it was at creation. Its bounds
     * are set in the constructor because compound drawables are drawn at their own bounds.
     */
    private static final class Chevron extends Drawable {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final float density;
        boolean up;

        Chevron(TextView trigger) {
            density = trigger.getResources().getDisplayMetrics().density;
            int size = Math.round(18 * density);
            setBounds(0, 0, size, size);
            ink.setColor(trigger.getCurrentTextColor());
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(1.7f * density);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
        }

        void expanded(boolean expanded) {
            if (up != expanded) { up = expanded; invalidateSelf(); }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float x = bounds.exactCenterX();
            float y = bounds.exactCenterY();
            // direction mirrors the V around the centre. At density 2 with centre (18,18),
            // expanded gives (10,22) → (18,14) → (26,22), pointing up; collapsed gives the same
            // shape pointing down.
            float direction = up ? -1 : 1;
            path.reset();
            path.moveTo(x - 4 * density, y - 2 * direction * density);
            path.lineTo(x, y + 2 * direction * density);
            path.lineTo(x + 4 * density, y - 2 * direction * density);
            canvas.drawPath(path, ink);
        }

        @Override public void setAlpha(int alpha) { ink.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { ink.setColorFilter(colorFilter); }
        /**
         * Reports translucent because only the stroke is painted and the rest of the bounds stays
         * transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
