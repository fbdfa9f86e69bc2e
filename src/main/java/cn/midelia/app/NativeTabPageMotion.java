/*
 * Animates a switch between two tab pages in the host FrameLayout. It adds a full-size Layer view
 * over the pages, and that layer redraws both pages, their checkout bars and the tab bar at one
 * shared progress value from 0 to 1. drag feeds progress from finger travel, while start, startTap
 * and rebound hand progress to a ValueAnimator. start first waits, through a pre-draw listener
 * backed by a 320 ms timeout, until the destination has been laid out. Each cancel increments
 * epoch, so animators and listeners created for an earlier layer ignore their callbacks.
 * finishCurrent restores the live pages, runs the completion and removes the layer, unless
 * holdCompletion defers that step.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

/**
 * Holds at most one Layer at a time. Any new drag or start that does not continue the current drag
 * cancels the existing layer first.
 */
final class NativeTabPageMotion {
    /**
     * Tags searched inside an order section to find where its chrome ends. chromeBottom tries the
     * tabs tag first and falls back to the heading tag.
     */
    static final String ORDER_HEADING = "order-section-heading";
    static final String ORDER_TABS = "order-section-tabs";

    /**
     * Pages that take part in order-section mode. A Layer uses that mode only when the source's
     * peerDirection equals the draw direction and the target is absent or also implements this
     * interface. Content is then drawn through drawSectionContent instead of View.draw.
     */
    interface OrderSection {
        int peerDirection();

        void drawSectionContent(Canvas canvas);
    }

    /**
     * Progress at which the checkout bar hands over from the source page to the target page.
     * checkoutOpacity fades the bar to zero exactly here.
     */
    private static final float CHECKOUT_VISIBLE_FRACTION = 0.5F;

    /**
     * The caption transition runs over page progress 0.42 to 0.86. For example, progress 0.64
     * gives (0.64 - 0.42) / 0.44 = 0.5, which eases to 0.5.
     */
    private static final float TAP_CAPTION_OFFSET = 0.42F;
    private static final float TAP_CAPTION_SPAN = 0.44F;

    static final int GLASS_DIM_COLOR = 0xFF100C13;
    /**
     * Duration, in milliseconds, of the settle animation that carries a committed transition to
     * progress 1.
     */
    static final int SETTLE_MS = 190;
    /**
     * Scales finger travel before it is divided by the host width, so a drag across the full width
     * reaches progress 0.93 rather than 1.
     */
    private static final float VELOCITY_DISTANCE_FRACTION = 0.93F;

    /**
     * While no prepared destination exists, raw drag progress up to this value is applied one to
     * one. Beyond it, coldDragFraction applies resistance.
     */
    private static final float COLD_DRAG_START_DISTANCE = 0.10F;

    /**
     * Upper bound on the extra progress a cold drag can add past COLD_DRAG_START_DISTANCE. Total
     * cold progress therefore approaches 0.26 and never reaches it.
     */
    private static final float COLD_DRAG_START_PROGRESS = 0.16F;

    /**
     * A view carrying this tag counts as previewable in canPreview even when it is not attached to
     * a window.
     */
    static final String DETACHED_DOWNLOAD_PREVIEW = "download-tab-detached-preview";

    private final FrameLayout host;
    /**
     * The overlay currently on screen, or null. It is cleared before being released, so the
     * layer's own detach callback does not cancel a second time.
     */
    private Layer layer;
    private ValueAnimator animator;
    /**
     * The observer and listener registered by start. clearReady keeps them so it can unregister
     * the listener later.
     */
    private ViewTreeObserver observer;
    private ViewTreeObserver.OnPreDrawListener ready;
    /**
     * Runs once the current transition finishes, from finishCurrent. It is dropped without running
     * on cancel.
     */
    private Runnable completion;
    private Runnable layoutTimeout;
    /**
     * finishPending marks a transition that reached its end while holdCompletion was set. dragging
     * marks a layer that is still under finger control.
     */
    private boolean finishPending, holdCompletion, dragging;
    /**
     * Generation counter captured by every callback. A callback whose captured value no longer
     * matches belongs to a cancelled transition and does nothing.
     */
    private int epoch;

    NativeTabPageMotion(FrameLayout host) {
        this.host = host;
    }

    /**
     * True while a layer exists and the finger is no longer driving it, that is during a settle, a
     * rebound or a held completion.
     */
    boolean running() {
        return layer != null && !dragging;
    }

    /**
     * Refuses drags that start outside usable content. That covers a missing or hidden source, a
     * source with zero width, a system gesture edge and any area that NativePageSwipeBack
     * excludes. It also requires a visible tab bar inside the page and a touch above that bar's
     * top edge on screen.
     */
    boolean canDrag(View from, MotionEvent event) {
        if (from == null || !from.isShown() || from.getWidth() <= 0
                || NativePageSwipeBack.systemGestureEdge(from, event)
                || NativePageSwipeBack.excludedAt(from, event.getRawX(), event.getRawY())) return false;
        NativeTabBar nav = findNavigation(from);
        if (nav == null || !nav.isShown()) return false;
        int[] location = new int[2];
        nav.getLocationOnScreen(location);
        return event.getRawY() < location[1];
    }

    void drag(View from, int direction, float travel) {
        drag(from, null, direction, travel);
    }

    /**
     * The first call of a gesture cancels any running motion and creates a layer, using the
     * predicted destination only if canPreview accepts it. Later calls reuse that layer and only
     * update its progress.
     */
    void drag(View from, View predicted, int direction, float travel) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        if (!dragging) {
            cancel();
            layer = new Layer(from, canPreview(predicted) ? predicted : null, direction, false, 0F);
            dragging = true;
            host.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (layer.to != null) layer.prepare();
        }
        // A destination can become ready while the finger remains down.
        if (!layer.prepared && canPreview(predicted)) {
            // Retargets the layer to the late destination and prepares it, so the next frames draw
            // the incoming page.
            layer.target(predicted);
            layer.prepare();
            // Keep the on-screen pair continuous while the destination becomes ready.
            layer.previewOffset = dragFraction(travel) - layer.progress;
        }
        // Before a destination is prepared, cold resistance keeps the source from sliding far over
        // an empty gap. Once prepared, progress follows the finger minus the offset taken at
        // preparation time.
        float raw = dragFraction(travel);
        float distance = layer.prepared
                ? raw - layer.previewOffset
                : coldDragFraction(raw);
        // Progress is clamped to 0..1 before step, so overshooting the width or dragging backwards
        // cannot push the pages past either end.
        layer.step(Math.max(0F, Math.min(1F, distance)));
    }

    private float dragFraction(float travel) {
        // Negative travel counts as zero, and a width below 1 is treated as 1 to avoid dividing by
        // zero. For example, travel 500 on a 1000 px host gives 500 × 0.93 / 1000 = 0.465.
        return Math.max(0F, travel) * VELOCITY_DISTANCE_FRACTION / Math.max(1, host.getWidth());
    }

    /**
     * Raw progress up to 0.10 passes through unchanged; past that point the extra grows along a
     * saturating curve. For example, raw 0.26 gives clamped 0.16, extra 0.16 × 0.16 / 0.32 = 0.08
     * and a result of 0.18. Raw 0.5 gives about 0.214.
     */
    private static float coldDragFraction(float raw) {
        float clamped = Math.max(0F, raw - COLD_DRAG_START_DISTANCE);
        float priorProgress = clamped * COLD_DRAG_START_PROGRESS / (clamped + COLD_DRAG_START_PROGRESS);
        return Math.min(COLD_DRAG_START_DISTANCE, raw) + priorProgress;
    }

    /**
     * A preview must be attached to a window or carry the detached-preview tag. It must also have
     * a non-zero size and contain a visible tab bar, because the layer anchors its navigation
     * drawing to that bar.
     */
    private static boolean canPreview(View view) {
        return view != null && (view.isAttachedToWindow()
                || DETACHED_DOWNLOAD_PREVIEW.equals(view.getTag()))
                && view.getWidth() > 0 && view.getHeight() > 0
                && findNavigation(view) != null;
    }

    /**
     * Returns the live drag progress only when the same source is being dragged in the same
     * direction. Otherwise it returns 0, so start begins a fresh transition from the resting
     * position.
     */
    float dragProgress(View from, int direction) {
        return dragging && layer != null && layer.from == from
                && layer.direction == direction ? layer.progress : 0F;
    }

    /**
     * Hands a released drag to a 150 ms animation back to progress 0. When it ends, completeOrHold
     * removes the layer and leaves the source page in place.
     */
    void rebound() {
        if (!dragging || layer == null) return;
        dragging = false;
        animate(layer, 0F, 150, null);
    }

    void cancel() {
        cancel(true);
    }

    /**
     * Incrementing epoch first means the onAnimationEnd fired by old.cancel sees a stale token and
     * skips completion. The layer field is nulled before removeView, so the layer's
     * onDetachedFromWindow does not re-enter cancel.
     */
    private void cancel(boolean settleNavigation) {
        epoch++;
        dragging = false;
        finishPending = false;
        holdCompletion = false;
        completion = null;
        clearReady();
        if (animator != null) {
            ValueAnimator old = animator;
            animator = null;
            old.cancel();
        }
        if (layer != null) {
            Layer old = layer;
            layer = null;
            old.release(settleNavigation);
            host.removeView(old);
        }
    }

    void start(View from, View to, int direction, Runnable onComplete) {
        start(from, to, direction, dragProgress(from, direction), onComplete);
    }

    void start(View from, View to, int direction, float initialProgress, Runnable onComplete) {
        start(from, to, direction, initialProgress, onComplete, false);
    }

    /**
     * Validates the request, then either continues the drag in progress or builds a fresh layer at
     * initialProgress. It marks the layer committed and waits for the destination to be laid out
     * before settling to progress 1.
     */
    private void start(View from, View to, int direction, float initialProgress,
                       Runnable onComplete, boolean tap) {
        if (direction == 0 || from == null || to == null || from == to
                || from.getWidth() == 0 || from.getHeight() == 0
                || !ValueAnimator.areAnimatorsEnabled()) {
            // Without a usable pair of pages or with animators disabled, any motion is dropped.
            // Both pages' tab bars are settled and the completion runs at once, so callers always
            // get their callback.
            cancel(false);
            settleNavigation(from);
            settleNavigation(to);
            if (onComplete != null) onComplete.run();
            return;
        }
        // Only the sign of direction is kept, because Layer multiplies the width by this value to
        // get the slide distance.
        int drawDirection = direction < 0 ? -1 : 1;
        // A drag is continued only when it came from the same source in the same normalised
        // direction. The settle then starts exactly where the finger left the pages.
        boolean sameDrag = dragging && layer != null && layer.from == from
                && layer.direction == drawDirection;
        if (!sameDrag) {
            cancel(false);
        }
        dragging = false;
        int token = epoch;
        final Layer l;
        if (sameDrag) {
            l = layer;
            l.target(to);
        } else {
            l = new Layer(from, to, drawDirection, tap, initialProgress);
            layer = l;
            l.step(initialProgress);
            host.addView(l, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        l.committed = true;
        // Remembers where the settle began. checkoutOpacity uses it to fade in a target checkout
        // when the source has none.
        l.settleStartProgress = l.progress;
        completion = onComplete;
        observer = host.getViewTreeObserver();
        // Always returns true, so no frame is held back. It settles only once the host is
        // attached, the destination has a laid-out size and the host has no pending layout.
        ready = () -> {
            if (token != epoch || layer != l) return true;
            // Wait until the destination has been laid out before settling.
            if (!host.isAttachedToWindow() || !laidOut(to) || host.isLayoutRequested()) return true;
            clearReady();
            l.prepare();
            animate(l, 1F, SETTLE_MS, null);
            return true;
        };
        observer.addOnPreDrawListener(ready);
        // Runs only if the destination is still not laid out after 320 ms, because clearReady
        // removes it once the settle starts. The transition then ends without its settle
        // animation.
        layoutTimeout = () -> {
            if (token != epoch || layer != l) return;
            completeOrHold();
        };
        host.postDelayed(layoutTimeout, 320L);
        host.invalidate();
    }

    void startTap(View from, View to, int direction, Runnable onComplete) {
        // A tap always starts from progress 0 and uses the tap drawing mode. In that mode the live
        // source stays visible and the target slides in only a short parallax distance.
        start(from, to, direction, 0F, onComplete, true);
    }

    /**
     * Animates from the layer's current progress, so a settle or rebound continues smoothly from
     * wherever a drag stopped. The captured token makes updates and the end callback no-ops once
     * the transition has been cancelled or replaced.
     */
    private void animate(Layer l, float target, int duration, Runnable after) {
        int token = epoch;
        animator = ValueAnimator.ofFloat(l.progress, target);
        animator.setDuration(duration);
        // Easing with a fast start and a long soft landing. Most of the travel happens early in
        // the duration.
        animator.setInterpolator(new PathInterpolator(0.2F, 0F, 0F, 1F));
        animator.addUpdateListener(a -> {
            if (token == epoch && layer == l) l.step((Float) a.getAnimatedValue());
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ignored) {
                if (token != epoch || layer != l) return;
                completeOrHold();
                if (after != null) after.run();
            }
        });
        animator.start();
    }

    /**
     * Called when new input arrives during a settle. Ending the animator jumps to its final value
     * and triggers its end callback. Without an animator, which happens while waiting for layout,
     * the transition finishes directly.
     */
    void finishForInput() {
        if (!running()) return;
        if (animator != null) animator.end();
        else finishCurrent();
    }

    /**
     * While held, a finished transition stays on screen at its final frame with finishPending set.
     * Releasing the hold runs the deferred finishCurrent.
     */
    void holdCompletion(boolean hold) {
        holdCompletion = hold;
        if (!hold && finishPending) finishCurrent();
    }

    private void completeOrHold() {
        if (holdCompletion) {
            // The animator has already ended. Dropping it and the layout listeners leaves only the
            // layer on screen until the hold is released.
            animator = null;
            finishPending = true;
            clearReady();
        } else {
            finishCurrent();
        }
    }

    static float smoothCaptionProgress(float pageProgress) {
        float start = TAP_CAPTION_OFFSET;
        // Maps page progress through the caption window and then through the smoothstep curve.
        // Values outside the window are clamped to 0 or 1.
        return eased((pageProgress - start) / TAP_CAPTION_SPAN);
    }

    /**
     * Smoothstep on input clamped to 0..1. For example, 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5
     * gives 0.5.
     */
    private static float eased(float value) {
        float x = Math.max(0F, Math.min(1F, value));
        return x * x * (3F - 2F * x);
    }

    /**
     * All shared state is cleared before the completion runs, so the completion can safely start a
     * new motion. The finished layer is removed in the finally block, so it leaves the host even
     * if the completion throws.
     */
    private void finishCurrent() {
        Layer finished = layer;
        if (finished == null) return;
        finishPending = false;
        holdCompletion = false;
        Runnable onComplete = completion;
        completion = null;
        clearReady();
        animator = null;
        layer = null;
        dragging = false;
        finished.release(true);
        try {
            if (onComplete != null) onComplete.run();
        } finally {
            host.removeView(finished);
        }
    }

    /**
     * A view counts as laid out only when it is attached, has a non-zero size and has no layout
     * request pending.
     */
    private static boolean laidOut(View view) {
        return view != null && view.isAttachedToWindow() && view.getWidth() > 0
                && view.getHeight() > 0 && !view.isLayoutRequested();
    }

    private void clearReady() {
        // Drop the pending timeout and the pre-draw listener of the current layer.
        if (layoutTimeout != null) {
            host.removeCallbacks(layoutTimeout);
            layoutTimeout = null;
        }
        ViewTreeObserver removeFrom = observer;
        ViewTreeObserver.OnPreDrawListener removeListener = ready;
        observer = null;
        ready = null;
        if (removeListener == null) return;
        // A ViewTreeObserver that is no longer alive throws when touched, hence the isAlive
        // checks. The listener is also removed from the host's current observer, which can differ
        // from the one it was added to.
        if (removeFrom != null && removeFrom.isAlive()) removeFrom.removeOnPreDrawListener(removeListener);
        ViewTreeObserver current = host.getViewTreeObserver();
        if (current != removeFrom && current.isAlive()) current.removeOnPreDrawListener(removeListener);
    }

    private static View findCheckout(View view) {
        // Only a checkout bar that is itself VISIBLE is returned, so a hidden bar is neither drawn
        // nor cut out of the page.
        View checkout = view == null ? null : view.findViewWithTag("cart-checkout-bar");
        return checkout != null && checkout.getVisibility() == View.VISIBLE ? checkout : null;
    }

    private static void settleNavigation(View view) {
        NativeTabBar navigation = findNavigation(view);
        if (navigation != null) navigation.finishPageMotion();
    }

    /**
     * Depth-first search that returns the first tab bar in child order. It skips children that are
     * not VISIBLE, together with their whole subtrees.
     */
    private static NativeTabBar findNavigation(View view) {
        if (view instanceof NativeTabBar) return (NativeTabBar) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            NativeTabBar found = findNavigation(child);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The overlay that draws the transition. It keeps every position relative to its own screen
     * origin. bodyTop and bodyBottom bound the band between the source page's top and the tab
     * bar's top. Recorded page drawings and glass bitmaps are cached until the geometry is reset.
     */
    private final class Layer extends View {
        final Paint systemBar = new Paint();
        final View from;
        View to;
        final NativeTabBar fromNav;
        NativeTabBar toNav;
        final View fromCheckout;
        View toCheckout;
        final Drawable backdrop;
        final int direction;
        final boolean tap;
        final boolean orderSection;
        NativeOrderTabs fromTabs;
        NativeOrderTabs toTabs;
        /**
         * The Hidden flags record which live pages have had their transition alpha forced to 0, so
         * release can restore the saved values. committed becomes true once start takes over the
         * layer. prepared means the target may be measured and drawn.
         */
        boolean originalSourceHidden, originalTargetHidden, committed, prepared, geometryReady;
        int fromX, fromY, toX, toY, fromCheckoutX, fromCheckoutY, toCheckoutX, toCheckoutY;
        int fromTabsX, fromTabsY, toTabsX, toTabsY, fromTabsTop, toTabsTop;
        int fromChromeBottom, toChromeBottom, bodyTop, bodyBottom, navX;
        /**
         * Directory layout revision of the cached target drawing. The value -1 forces a re-record
         * the first time a tap draws a NativeCategories target.
         */
        int toDirectoryLayout = -1;
        /**
         * navStart is the tab bar position the motion interpolates from. previewOffset is the
         * amount subtracted from raw drag progress after a late preparation.
         */
        float sourceAlpha, targetAlpha, progress, previewOffset, settleStartProgress, navStart;
        final int[] origin = new int[2];
        final int[] location = new int[2];
        RenderNode fromDisplayList, toDisplayList;
        Bitmap fromGlass, toGlass;

        Layer(View from, View to, int direction, boolean tap, float travel) {
            super(NativeTabPageMotion.this.host.getContext());
            this.from = from;
            this.direction = direction;
            this.tap = tap;
            orderSection = from instanceof OrderSection
                    && ((OrderSection) from).peerDirection() == direction
                    && (to == null || to instanceof OrderSection);
            fromNav = findNavigation(from);
            fromCheckout = findCheckout(from);
            target(to);
            // The starting position comes from the source tab bar, or from the target's bar when
            // the source has none. A start that carries progress uses the selected index; a drag
            // beginning from rest uses the bar's current motion position.
            navStart = fromNav == null
                    ? (this.toNav == null ? 0F : this.toNav.motionPosition())
                    : (travel > 0F ? fromNav.selectedIndex() : fromNav.motionPosition());
            backdrop = new NativeBrandSurface(getContext(), NativeBrandSurface.Kind.PAGE);
            systemBar.setColor(0xFF141118);
            setTag("native-tab-page-motion");
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setFocusable(false);
            // Consume touches so they do not reach the pages beneath this frame.
            setClickable(true);
            setWillNotDraw(false);
        }

        /**
         * Switching targets first restores the old target's alpha. The new target is then hidden
         * only if geometry was already resolved. Caches and the prepared flag are reset, so the
         * new page is measured and recorded again after prepare.
         */
        void target(View destination) {
            if (to == destination) return;
            if (originalTargetHidden) {
                to.setTransitionAlpha(targetAlpha);
                originalTargetHidden = false;
            }
            to = destination;
            toNav = findNavigation(destination);
            toCheckout = findCheckout(destination);
            if (geometryReady) hideLivePages();
            prepared = false;
            geometryReady = false;
            toDisplayList = null;
            toGlass = null;
            toDirectoryLayout = -1;
        }

        /**
         * A view is local when it shares the host's root view, meaning it sits in the same window
         * as this overlay.
         */
        private boolean local(View view) {
            return view != null && view.getRootView() == host.getRootView();
        }

        private NativeTabBar navigationAnchor() {
            // Use the source navigation as the shared coordinate frame while the
            // target navigation is not part of this window.
            return !local(toNav) && fromNav != null ? fromNav : toNav;
        }

        private void bounds() {
            // Resolve the screen locations once until the geometry is reset.
            if (geometryReady || getWidth() <= 0 || getHeight() <= 0) return;
            getLocationOnScreen(origin);
            from.getLocationOnScreen(location);
            fromX = location[0] - origin[0];
            fromY = location[1] - origin[1];
            bodyTop = Math.max(0, fromY);
            // bodyBottom is the top of the tab bar, so page bodies are drawn above it and the
            // glass region below it. A bar with zero height falls back to the source bar's
            // position.
            NativeTabBar anchor = navigationAnchor();
            if (anchor != null) {
                NativeTabBar navigationGeometry =
                        anchor.getHeight() == 0 && fromNav != null ? fromNav : anchor;
                navigationGeometry.getLocationOnScreen(location);
                navX = location[0] - origin[0];
                bodyBottom = Math.min(getHeight(), location[1] - origin[1]);
            } else {
                bodyBottom = Math.min(getHeight(), fromY + from.getHeight());
            }
            // Drop a glass cache whose crop height no longer matches.
            if (fromGlass != null && fromGlass.getHeight() != getHeight() - bodyBottom) {
                fromGlass = null;
            }
            if (toGlass != null && toGlass.getHeight() != getHeight() - bodyBottom) {
                toGlass = null;
            }
            if (fromCheckout != null) {
                fromCheckout.getLocationOnScreen(location);
                fromCheckoutX = location[0] - origin[0];
                fromCheckoutY = location[1] - origin[1];
            }
            if (prepared) {
                // A detached target is placed from the source position minus its padding.
                if (to.isAttachedToWindow()) {
                    to.getLocationOnScreen(location);
                    toX = location[0] - origin[0];
                    toY = location[1] - origin[1];
                } else {
                    // Measuring on screen is impossible here. Subtracting the padding puts the
                    // target's content where the source page sits.
                    toX = fromX - to.getPaddingLeft();
                    toY = fromY - to.getPaddingTop();
                }
                if (toCheckout != null) {
                    toCheckout.getLocationOnScreen(location);
                    toCheckoutX = location[0] - origin[0];
                    toCheckoutY = location[1] - origin[1];
                }
            }
            if (orderSection) {
                // Chrome and tabs are only measured for order sections. The target side is
                // measured only once the layer is prepared.
                fromChromeBottom = chromeBottom(from);
                fromTabsTop = tabsTop(from, fromChromeBottom);
                fromTabs = from.findViewWithTag("order-center-tabs");
                if (fromTabs != null) {
                    fromTabs.getLocationOnScreen(location);
                    fromTabsX = location[0] - origin[0];
                    fromTabsY = location[1] - origin[1];
                }
                if (prepared) {
                    toChromeBottom = chromeBottom(to);
                    toTabsTop = tabsTop(to, toChromeBottom);
                    toTabs = to.findViewWithTag("order-center-tabs");
                    if (toTabs != null) {
                        toTabs.getLocationOnScreen(location);
                        toTabsX = location[0] - origin[0];
                        toTabsY = location[1] - origin[1];
                    }
                }
            }
            geometryReady = true;
            // Live pages are hidden only after the overlay can draw them, so no frame shows an
            // empty gap.
            hideLivePages();
        }

        /**
         * Returns the bottom of the section's tabs, or else its heading, clamped into the body
         * band. Without an attached chrome view it returns bodyTop.
         */
        private int chromeBottom(View section) {
            View chrome = section.findViewWithTag(ORDER_TABS);
            if (chrome == null) chrome = section.findViewWithTag(ORDER_HEADING);
            if (chrome == null || !chrome.isAttachedToWindow()) return bodyTop;
            chrome.getLocationOnScreen(location);
            return chromeY(location[1] - origin[1] + chrome.getHeight());
        }

        private int tabsTop(View section, int fallback) {
            View tabs = section.findViewWithTag(ORDER_TABS);
            if (tabs == null || !tabs.isAttachedToWindow()) return fallback;
            tabs.getLocationOnScreen(location);
            return chromeY(location[1] - origin[1]);
        }

        /**
         * Clamps a y value into bodyTop..bodyBottom.
         */
        private int chromeY(int value) {
            return Math.max(bodyTop, Math.min(bodyBottom, value));
        }

        private void hideLivePages() {
            // A plain tap leaves both live pages visible, because onDraw does not redraw the
            // source in that mode.
            if (tap && !orderSection) return;
            // Pages drawn by this frame are hidden rather than detached.
            if (!originalSourceHidden && from.getParent() == host) {
                sourceAlpha = from.getTransitionAlpha();
                from.setTransitionAlpha(0F);
                originalSourceHidden = true;
            }
            if (!originalTargetHidden && to != null && to.getParent() == host) {
                targetAlpha = to.getTransitionAlpha();
                to.setTransitionAlpha(0F);
                originalTargetHidden = true;
            }
        }

        void prepare() {
            if (!prepared) {
                // The first preparation forces bounds to run again, because target positions are
                // only measured once the layer is prepared.
                geometryReady = false;
            }
            prepared = true;
            if (local(fromNav)) fromNav.beginPageMotion();
            if (local(toNav) && toNav != fromNav) toNav.beginPageMotion();
            step(progress);
        }

        /**
         * Stores the progress, moves the tab bars and schedules a redraw. The bar position
         * interpolates from navStart to the target's index. For example, navStart 0, target 2 and
         * value 0.5 give position 1.
         */
        void step(float value) {
            progress = value;
            NativeTabBar anchor = navigationAnchor();
            float target = !prepared || toNav == null ? navStart : toNav.selectedIndex();
            float position = navStart + (target - navStart) * value;
            int fromSelected = fromNav == null
                    ? (anchor == null ? 0 : anchor.selectedIndex())
                    : fromNav.selectedIndex();
            // While unprepared, the from and to indices are equal, so the caption progress stays
            // at 1 and no caption change is shown.
            int toSelected = !prepared || toNav == null ? fromSelected : toNav.selectedIndex();
            // During a drag, only the anchor follows the motion. Other local bars are moved only
            // once the motion is no longer finger-driven.
            if (!dragging) {
                if (local(fromNav) && fromNav != anchor) {
                    fromNav.followPageMotion(position);
                }
                if (local(toNav) && toNav != anchor && toNav != fromNav) {
                    toNav.followPageMotion(position);
                }
            }
            if (anchor != null) {
                // Every frame, drag or settle, goes through the same caption transition.
                anchor.followTapMotion(position, fromSelected, toSelected,
                        fromSelected == toSelected ? 1F
                                : smoothCaptionProgress(value));
            }
            // A tap redraws immediately with invalidate; other motions wait for the next animation
            // frame.
            if (tap) invalidate();
            else postInvalidateOnAnimation();
        }

        /**
         * Undoes everything the layer changed on live views: it restores the saved alphas and
         * drops the cached drawings. When asked, it also ends page motion on each local tab bar,
         * counting a bar shared by both pages once.
         */
        void release(boolean settleNavigation) {
            if (originalSourceHidden) {
                from.setTransitionAlpha(sourceAlpha);
                originalSourceHidden = false;
            }
            if (originalTargetHidden) {
                to.setTransitionAlpha(targetAlpha);
                originalTargetHidden = false;
            }
            resetDrawing();
            if (settleNavigation) {
                if (local(fromNav)) fromNav.finishPageMotion();
                if (local(toNav) && toNav != fromNav) toNav.finishPageMotion();
            }
        }

        private void resetDrawing() {
            geometryReady = false;
            toDisplayList = fromDisplayList = null;
            toGlass = fromGlass = null;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Cached geometry and drawings depend on the frame size.
            resetDrawing();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // An unprepared plain tap draws nothing, because the live source is still visible
            // beneath the layer.
            if (tap && !prepared && !orderSection) return;
            bounds();
            if (!geometryReady || bodyBottom <= bodyTop) return;
            if (orderSection) {
                drawOrderSections(canvas);
                return;
            }
            if (tap && prepared && to instanceof NativeCategories) {
                // Re-record the directory page whenever its layout revision changes.
                int revision = ((NativeCategories) to).directoryLayoutRevision();
                if (toDirectoryLayout != revision) {
                    toGlass = null;
                    toDisplayList = null;
                    toDirectoryLayout = revision;
                }
            }
            int save = canvas.save();
            canvas.clipRect(0, bodyTop, getWidth(), getHeight());
            backdrop.setBounds(0, 0, getWidth(), getHeight());
            backdrop.draw(canvas);
            // The pages are one layer width apart and slide together. For example, width 1080,
            // direction 1 and progress 0.25 give fromDx -270 and toDx 810.
            int travel = getWidth() * direction;
            int fromDx = -Math.round(travel * progress);
            int toDx = fromDx + travel;

            int bodySave = canvas.save();
            canvas.clipRect(0, bodyTop, getWidth(), bodyBottom);
            if (tap && prepared) {
                // A tap slides the target in over at most a twelfth of the width or 24 dp,
                // whichever is less. For example, width 1080 at density 3 gives 72 px, so progress
                // 0.5 puts the target 36 px off its final place.
                int parallax = Math.min(getWidth() / 12,
                        Math.round(24F * getResources().getDisplayMetrics().density));
                toDx = Math.round(direction * parallax * (1F - progress));
                drawPageBackground(canvas, to, toX, toY);
                drawSurfaceBackground(canvas, to, toX, toY);
            } else if (!tap) {
                drawMovingBody(canvas, from, fromCheckout, fromDx,
                        fromX, fromY, fromCheckoutX, fromCheckoutY);
            }
            if (prepared) {
                drawMovingBody(canvas, to, toCheckout, toDx,
                        toX, toY, toCheckoutX, toCheckoutY);
            }
            canvas.restoreToCount(bodySave);
            // The source glass goes below the incoming glass.
            drawGlassUnderlay(canvas, fromDx, toDx);
            int navVisibility = 0;
            if (!tap && !(from instanceof OrderSection) && !(to instanceof OrderSection)) {
                // The visibility value peaks mid-transition and is zero at both ends. At progress
                // 0.5, p(1-p) / 0.25 = 1 eases to 1 and gives 244. At progress 0.25 it gives
                // eased(0.75) × 244, about 206.
                navVisibility = Math.round(eased(progress * (1F - progress) / 0.25F) * 244F);
            }
            // Checkout and navigation are drawn above both page bodies.
            drawCheckout(canvas, navVisibility);
            drawAnchoredNav(canvas, navVisibility);
            canvas.restoreToCount(save);
        }

        /**
         * Order sections keep their chrome in place and slide only their bodies. Once prepared,
         * the two sections are aligned on a shared chrome edge if sharedOrderChrome allows it;
         * otherwise both bodies are drawn from bodyTop without vertical offsets.
         */
        private void drawOrderSections(Canvas canvas) {
            int save = canvas.save();
            canvas.clipRect(0, bodyTop, getWidth(), getHeight());
            backdrop.setBounds(0, 0, getWidth(), getHeight());
            drawPageBackground(canvas, from, fromX, fromY);
            drawSurfaceBackground(canvas, from, fromX, fromY);
            if (!prepared) {
                // Until the destination section is prepared, only the source is drawn.
                drawSection(canvas, from, 0, bodyTop);
            } else if (sharedOrderChrome()) {
                // The chrome edge moves from the source's chrome bottom to the target's. Each
                // section is shifted so its own edge meets it. For example, bottoms of 300 and 340
                // at progress 0.5 give an edge at 320, a fromEntry of 20 and a toEntry of -20.
                int chromeOffset = fromChromeBottom
                        + Math.round((toChromeBottom - fromChromeBottom) * progress);
                int fromEntry = chromeOffset - fromChromeBottom;
                int toEntry = chromeOffset - toChromeBottom;
                drawOrderChrome(canvas, fromEntry, toEntry);
                drawOrderBody(canvas, chromeOffset, fromEntry, toEntry);
            } else {
                drawOrderBody(canvas, bodyTop, 0, 0);
            }
            drawCheckout(canvas, 0);
            drawAnchoredNav(canvas, 0);
            canvas.restoreToCount(save);
        }

        /**
         * The sliding area is inset to the tabs' left edge minus 4 dp, capped at a quarter of the
         * width. For example, width 1080, tabs at x 48 and a 12 px gap give margins at 36 and 1044
         * and a travel of 1008.
         */
        private void drawOrderBody(Canvas canvas, int top, int fromEntry, int toEntry) {
            int gap = Math.round(4F * getResources().getDisplayMetrics().density);
            int edge = fromTabs != null ? fromTabsX : toTabs != null ? toTabsX : 0;
            int marginLeft = Math.min(Math.max(0, edge - gap), getWidth() / 4);
            int marginRight = getWidth() - marginLeft;
            int artworkTravel = (marginRight - marginLeft) * direction;
            int fromShift = Math.round(artworkTravel * progress);
            int save = canvas.save();
            canvas.clipRect(marginLeft, top, marginRight, getHeight());
            drawOrderTile(canvas, from, -fromShift, top, marginLeft, marginRight, fromEntry);
            drawOrderTile(canvas, to, artworkTravel - fromShift,
                    top, marginLeft, marginRight, toEntry);
            canvas.restoreToCount(save);
        }

        /**
         * After shifting by entry, the clip top is passed as top - entry, so the tile's clip still
         * starts at top on screen.
         */
        private void drawOrderTile(Canvas canvas, View section, int travel, int top,
                                   int marginLeft, int marginRight, int entry) {
            int save = canvas.save();
            canvas.translate(0F, entry);
            drawSection(canvas, section, travel, top - entry, marginLeft, marginRight);
            canvas.restoreToCount(save);
        }

        /**
         * The whole chrome switches from source to target at progress 0.5. The area above the tab
         * strip is drawn without horizontal travel. The tab strip is drawn only when both sections
         * have tabs, through drawForSectionMotion, with reveal mirrored when direction is
         * negative.
         */
        private void drawOrderChrome(Canvas canvas, int fromEntry, int toEntry) {
            boolean revealTarget = progress >= 0.5F;
            View section = revealTarget ? to : from;
            int entry = revealTarget ? toEntry : fromEntry;
            int tabTop = (revealTarget ? toTabsTop : fromTabsTop) + entry;
            int chromeBottom = (revealTarget ? toChromeBottom : fromChromeBottom) + entry;
            int save = canvas.save();
            canvas.clipRect(0, bodyTop, getWidth(), tabTop);
            drawOrderTile(canvas, section, 0, bodyTop, 0, getWidth(), entry);
            canvas.restoreToCount(save);
            if (tabTop >= chromeBottom) return;
            if (fromTabs == null || toTabs == null) return;
            int clipSave = canvas.save();
            canvas.clipRect(0, tabTop, getWidth(), chromeBottom);
            canvas.translate(revealTarget ? toTabsX : fromTabsX,
                    (revealTarget ? toTabsY : fromTabsY) + entry);
            float reveal = direction > 0 ? progress : 1F - progress;
            (revealTarget ? toTabs : fromTabs).drawForSectionMotion(canvas, reveal);
            canvas.restoreToCount(clipSave);
        }

        /**
         * Fills any space below the tab bar with the system bar colour, then draws the bar at its
         * measured position. The translate is left unrestored because every caller restores its
         * outer save afterwards.
         */
        private void drawAnchoredNav(Canvas canvas, int navVisibility) {
            NativeTabBar anchor = navigationAnchor();
            if (anchor == null || anchor.getWidth() <= 0) return;
            int navBottomEdge = bodyBottom + anchor.getHeight();
            if (navBottomEdge < getHeight()) {
                canvas.drawRect(0F, navBottomEdge, getWidth(), getHeight(), systemBar);
            }
            canvas.translate(navX, bodyBottom);
            anchor.drawForPageMotion(canvas, navVisibility);
        }

        /**
         * Two sections share chrome when their chrome and tabs line up exactly. They also share it
         * when both have tabs below bodyTop that shift by the same amount as the chrome bottom,
         * and that shift is at most 24 dp.
         */
        private boolean sharedOrderChrome() {
            int sectionDelta = toChromeBottom - fromChromeBottom;
            if (sectionDelta == 0 && fromTabsTop == toTabsTop) return true;
            if (fromTabs == null || toTabs == null) return false;
            if (fromTabsTop <= bodyTop || toTabsTop <= bodyTop) return false;
            if (toTabsTop - fromTabsTop != sectionDelta) return false;
            return Math.abs(sectionDelta)
                    <= 24F * getResources().getDisplayMetrics().density;
        }

        private void drawSection(Canvas canvas, View section, int travel, int y) {
            drawSection(canvas, section, travel, y, 0, getWidth());
        }

        private void drawSection(Canvas canvas, View section, int travel, int y,
                                 int tileLeft, int tileRight) {
            // Source and target positions are chosen by identity with from, so any view other than
            // from uses the target coordinates.
            int pageX = section == from ? fromX : toX;
            int pageY = section == from ? fromY : toY;
            int save = canvas.save();
            canvas.clipRect(tileLeft + travel, y, tileRight + travel, getHeight());
            canvas.translate(travel, 0F);
            drawPage(canvas, section, 0, pageX, pageY);
            canvas.restoreToCount(save);
        }

        private void drawMovingBody(Canvas canvas, View page, View checkout, int travel,
                                    int pageX, int pageY, int checkoutX, int checkoutY) {
            int save = canvas.save();
            canvas.clipRect(travel, bodyTop, getWidth() + travel, bodyBottom);
            // For pages other than the cart page, the area under a checkout bar is filled with
            // page backgrounds only and then clipped out of the page body. The checkout drawn
            // later therefore does not sit over page content.
            if (checkout != null && !(page instanceof NativeCartPage)) {
                int left = checkoutX + travel;
                int right = left + checkout.getWidth();
                int cutSave = canvas.save();
                canvas.clipRect(left, checkoutY, right, checkoutY + checkout.getHeight());
                canvas.translate(travel, 0F);
                drawPageBackground(canvas, page, pageX, pageY);
                drawSurfaceBackground(canvas, page, pageX, pageY);
                canvas.restoreToCount(cutSave);
                // Keep the page body from drawing over the checkout area.
                canvas.clipOutRect(left, checkoutY, right, checkoutY + checkout.getHeight());
            }
            drawPage(canvas, page, travel, pageX, pageY);
            canvas.restoreToCount(save);
        }

        /**
         * Draws the strip below bodyBottom, behind the tab bar, from bitmaps cached per page. They
         * are rebuilt only after resetDrawing, a retarget or a height change in bounds.
         */
        private void drawGlassUnderlay(Canvas canvas, int fromDx, int toDx) {
            if (bodyBottom >= getHeight()) return;
            int save = canvas.save();
            canvas.clipRect(0, bodyBottom, getWidth(), getHeight());
            if (tap && prepared) {
                drawPageBackground(canvas, to, toX, toY);
                drawSurfaceBackground(canvas, to, toX, toY);
            }
            // A tap does not draw the source glass.
            if (!tap) {
                if (fromGlass == null) {
                    fromGlass = recordGlass(from, fromNav, fromCheckout, fromX, fromY, fromCheckoutX, fromCheckoutY);
                }
                canvas.drawBitmap(fromGlass, fromDx, bodyBottom, null);
            }
            if (prepared) {
                if (toGlass == null) {
                    toGlass = recordGlass(to, toNav, toCheckout, toX, toY, toCheckoutX, toCheckoutY);
                }
                canvas.drawBitmap(toGlass, toDx, bodyBottom, null);
            }
            canvas.restoreToCount(save);
        }

        /**
         * The bitmap covers only the strip below bodyBottom; translating by -bodyBottom lets the
         * page draw in layer coordinates. A density of 0 disables density scaling when the bitmap
         * is drawn.
         */
        private Bitmap recordGlass(View page, NativeTabBar nav, View checkout,
                                   int pageX, int pageY, int checkoutX, int checkoutY) {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight() - bodyBottom,
                    Bitmap.Config.ARGB_8888);
            bitmap.setDensity(0);
            Canvas layer = new Canvas(bitmap);
            layer.translate(0F, -bodyBottom);
            drawPageBackground(layer, page, pageX, pageY);
            if (!(page instanceof NativeCartPage)) {
                if (checkout != null) {
                    drawSurfaceBackground(layer, page, pageX, pageY);
                    layer.clipOutRect(checkoutX, checkoutY,
                            checkoutX + checkout.getWidth(), checkoutY + checkout.getHeight());
                }
            }
            layer.translate(pageX, pageY);
            layer.clipRect(0, 0, page.getWidth(), page.getHeight());
            if (page instanceof NativeCartPage) {
                ((NativeCartPage) page).drawWithoutCheckout(layer, nav);
            } else if (nav != null) {
                nav.drawUnderlay(page, layer);
            } else {
                page.draw(layer);
            }
            return bitmap;
        }

        private void drawSurfaceBackground(Canvas canvas, View page, int x, int y) {
            Drawable background = page.getBackground();
            if (background == null) return;
            int save = canvas.save();
            canvas.translate(x, y);
            background.draw(canvas);
            canvas.restoreToCount(save);
        }

        /**
         * Paints the brand backdrop, then the background of the page's nearest ancestor that has
         * one. That background is placed by the ancestor's screen offset from the page, relative
         * to the page's drawn position.
         */
        private void drawPageBackground(Canvas canvas, View page, int x, int y) {
            backdrop.draw(canvas);
            View current = page;
            page.getLocationOnScreen(location);
            int originX = location[0];
            int originY = location[1];
            while (current.getParent() instanceof View) {
                View parent = (View) current.getParent();
                Drawable background = parent.getBackground();
                if (background != null) {
                    parent.getLocationOnScreen(location);
                    int save = canvas.save();
                    canvas.translate(x + location[0] - originX,
                            y + location[1] - originY);
                    background.draw(canvas);
                    canvas.restoreToCount(save);
                    break;
                }
                current = parent;
            }
        }

        /**
         * Picks whichever checkout should show at this progress, at its measured position and with
         * an opacity of 0 to 255. Nothing is drawn once the opacity rounds to zero.
         */
        private void drawCheckout(Canvas canvas, int navVisibility) {
            View checkout = visibleCheckout();
            if (checkout == null) return;
            boolean fromChild = checkout == fromCheckout;
            int x = fromChild ? fromCheckoutX : toCheckoutX;
            int y = fromChild ? fromCheckoutY : toCheckoutY;
            int checkoutVisibility = Math.round(checkoutOpacity() * 255F);
            if (checkoutVisibility == 0) return;

            int clipBottom = getHeight();
            if ((!tap || orderSection) && checkout instanceof NativeCartPage.CheckoutSurface) {
                // Draw the backing down to the viewport edge, then reveal the
                // checkout content by lifting it instead of fading it.
                drawCheckoutBacking(canvas, checkout, x, y, checkoutVisibility);
                // Instead of fading, the content is lowered by the hidden fraction of its distance
                // to bodyBottom and clipped there. For example, y 1800, bodyBottom 2000 and
                // visibility 128 move it down about 100 px.
                y += Math.round(Math.max(0, bodyBottom - y)
                        * (1F - checkoutVisibility / 255F));
                clipBottom = bodyBottom;
                checkoutVisibility = 255;
            }
            int checkoutRight = x + checkout.getWidth();
            int checkoutBottom = Math.min(clipBottom, y + checkout.getHeight());
            // An offscreen alpha layer is used only for partial opacity. At full opacity a plain
            // save is enough.
            int restore = checkoutVisibility == 255
                    ? canvas.save()
                    : canvas.saveLayerAlpha(x, y, checkoutRight, checkoutBottom, checkoutVisibility);
            canvas.clipRect(x, y, checkoutRight, checkoutBottom);
            canvas.translate(x, y);
            if (checkout instanceof NativeCartPage.CheckoutSurface) {
                ((NativeCartPage.CheckoutSurface) checkout).drawForPageMotion(canvas,
                        navVisibility, bodyBottom - y);
            } else {
                checkout.draw(canvas);
            }
            canvas.restoreToCount(restore);
        }

        /**
         * Draws only the part of the checkout backing that lies below bodyBottom, behind the tab
         * bar, faded by the given visibility.
         */
        private void drawCheckoutBacking(Canvas canvas, View checkout, int x, int y,
                                         int visibility) {
            Drawable backing = checkout.getBackground();
            int right = x + checkout.getWidth();
            int bottom = Math.min(getHeight(), y + checkout.getHeight());
            if (backing == null || bottom <= bodyBottom) return;
            int save = visibility == 255
                    ? canvas.save()
                    : canvas.saveLayerAlpha(x, bodyBottom, right, bottom, visibility);
            canvas.clipRect(x, bodyBottom, right, bottom);
            canvas.translate(x, y);
            backing.draw(canvas);
            canvas.restoreToCount(save);
        }

        /**
         * The source checkout shows below half progress or while unprepared. The target checkout
         * shows above half only after the transition is committed. At exactly 0.5, or during an
         * uncommitted drag past half, neither shows.
         */
        private View visibleCheckout() {
            if (tap && !orderSection) return prepared ? toCheckout : null;
            float reveal = progress;
            if (!prepared || reveal < CHECKOUT_VISIBLE_FRACTION) {
                return fromCheckout;
            }
            if (committed && reveal > CHECKOUT_VISIBLE_FRACTION) return toCheckout;
            return null;
        }

        /**
         * The source checkout fades out between progress 0.16 and 0.5, and the target fades in
         * between 0.5 and 0.85.
         */
        private float checkoutOpacity() {
            if (!prepared || (tap && !orderSection)) return 1F;
            float reveal = progress;
            if (committed && fromCheckout == null
                    && reveal >= CHECKOUT_VISIBLE_FRACTION) {
                // Without a source checkout, the target checkout fades in from
                // where the settle started.
                float start = Math.max(CHECKOUT_VISIBLE_FRACTION, settleStartProgress);
                return eased((reveal - start)
                        / Math.max(0.001F, Math.min(0.35F, 1F - start)));
            }
            if (reveal < CHECKOUT_VISIBLE_FRACTION) {
                return eased((0.5F - reveal) / 0.34F);
            }
            return eased((reveal - 0.5F) / 0.35F);
        }

        private void drawPage(Canvas canvas, View page, int travel, int pageX, int pageY) {
            int save = canvas.save();
            canvas.translate(travel, 0F);
            // Clip each page face to its own bounds.
            canvas.clipRect(pageX, pageY, pageX + page.getWidth(), pageY + page.getHeight());
            if (!orderSection) drawPageBackground(canvas, page, pageX, pageY);
            canvas.translate(pageX, pageY);
            // Software canvases draw the page directly each frame. Hardware canvases record it
            // once into a RenderNode and replay that node until the cache is reset.
            if (!canvas.isHardwareAccelerated() || page.getWidth() <= 0 || page.getHeight() <= 0) {
                drawPageContent(page, canvas);
                canvas.restoreToCount(save);
                return;
            }
            RenderNode node = page == from ? fromDisplayList : toDisplayList;
            if (node == null) {
                node = new RenderNode("Tab page");
                node.setPosition(0, 0, page.getWidth(), page.getHeight());
                RecordingCanvas recording = node.beginRecording();
                try {
                    drawPageContent(page, recording);
                } finally {
                    node.endRecording();
                }
                if (page == from) fromDisplayList = node;
                else toDisplayList = node;
            }
            canvas.drawRenderNode(node);
            canvas.restoreToCount(save);
        }

        private void drawPageContent(View page, Canvas canvas) {
            if (orderSection) ((OrderSection) page).drawSectionContent(canvas);
            else if (page instanceof NativeCartPage) {
                ((NativeCartPage) page).drawWithoutCheckout(canvas, null);
            } else {
                page.draw(canvas);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // An unprepared plain tap lets touches pass through to the live pages. Elsewhere, a
            // touch-down outside the body band is passed on, so the top area and the tab bar stay
            // usable.
            if (tap && !prepared && !orderSection) return false;
            bounds();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && (event.getY() < bodyTop || event.getY() >= bodyBottom)) return false;
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every touch that reaches here is consumed, so pages beneath the overlay receive none
            // of it.
            return true;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // If the host detaches this layer while it is still current, the whole motion is
            // cancelled so the hidden pages and tab bars are restored.
            if (layer == this) cancel();
        }
    }
}
