/*
 * Shows one picture fitted inside the view and lets the user zoom between 1x and 4x by pinch,
 * double-tap or step, and pan while zoomed. Each touch event goes to a ScaleGestureDetector and a
 * GestureDetector first. movePointer and finishTouch then decide whether the gesture pans, drives
 * a horizontal Drag, drives a downward DismissDrag, changes a Page, or clicks. Zoom and pan live
 * in the zoom, tx and ty fields, and every change ends in paint(), which clamps the pan and
 * rebuilds the image matrix. paint depends on fit, baseW and baseH, so fitDrawable must run first
 * whenever the drawable or the view size changes.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;

final class NativeZoomImage extends ImageView {
    /**
     * move gets the raw horizontal distance since touch-down while a page drag is locked; release
     * gets +1 if the finger moved left, -1 if right, or 0 when no page change applies.
     */
    interface Drag { void move(float x); void release(int direction); }
    /**
     * move gets the downward distance past the touch slop, never negative; release tells whether
     * the gesture ended as a dismissal.
     */
    interface DismissDrag { void move(float y); void release(boolean closed); }
    /**
     * Called for a horizontal swipe only when no Drag listener is set, with the same +1/-1
     * direction.
     */
    interface Page { void change(int direction); }
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector pinch;
    private final GestureDetector taps;
    /**
     * Distance in pixels a finger must travel before a touch counts as a drag; it also gates the
     * page and dismiss locks.
     */
    private final int touchSlop;
    /**
     * Non-null only while a double-tap animation runs; atFit returns false during that time, so
     * swipes and dismissal are ignored.
     */
    private ValueAnimator zoomAnimation;
    /**
     * zoom is the user scale on top of fit, clamped to 1..4; fit maps intrinsic pixels to view
     * pixels; baseW/baseH are the fitted image size; tx/ty offset the image centre from the view
     * centre; zoomTarget is the end value of the running animation.
     */
    private float zoom = 1, fit = 1, baseW, baseH, tx, ty, zoomTarget = 1;
    /**
     * lastX/lastY hold the previous pointer position in view coordinates for incremental panning;
     * rawDownX/rawDownY hold screen coordinates at touch-down for the total gesture distance.
     */
    private float lastX, lastY, rawDownX, rawDownY;
    /**
     * Per-gesture flags, all reset on ACTION_DOWN.
     */
    private boolean dragged, pinched, draggingPage, horizontalLocked;
    private boolean draggingDismiss, verticalLocked, doubleTapped;
    private Drag drag;
    private DismissDrag dismissDrag;
    private Page page;
    /**
     * Runs whenever a zoom interaction starts (pinch, double-tap, step or reset), after the
     * animation and drags have been stopped.
     */
    private Runnable zoomInteraction;

    NativeZoomImage(Context context) {
        super(context); setScaleType(ScaleType.MATRIX);
        // Accessibility description; dismissListener replaces it with a longer one.
        setContentDescription("\u56fe\u7247\u9884\u89c8\uff0c\u53ef\u53cc\u6307\u7f29\u653e\uff0c\u653e\u5927\u540e\u62d6\u52a8\u67e5\u770b");
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                beginPinch();
                return true;
            }
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous event, so multiplying by the
                // current zoom accumulates the pinch around the focus point between the fingers.
                scaleTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // With quick scale off, a double-tap is handled only by toggleZoom.
        pinch.setQuickScaleEnabled(false);
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onDoubleTap(MotionEvent event) { return true; }
            @Override public boolean onDoubleTapEvent(MotionEvent event) {
                // Only the DOWN of the second tap toggles, so its later MOVE and UP events do
                // nothing; doubleTapped stops finishTouch from also firing a click.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { doubleTapped = true; toggleZoom(event.getX(), event.getY()); }
                return true;
            }
        });
    }
    void pageListener(Page next) { page = next; }
    /**
     * Setting the same listener again does nothing; otherwise an active page drag is ended with
     * direction 0 through the old listener before the switch.
     */
    void dragListener(Drag next) { if (drag == next) return; releasePageDrag(0); drag = next; }
    void dismissListener(DismissDrag next) { dismissDrag = next; setContentDescription("\u56fe\u7247\u9884\u89c8\uff0c\u672a\u653e\u5927\u65f6\u5355\u6307\u4e0b\u6ed1\u5173\u95ed\uff0c\u5de6\u53f3\u5207\u56fe\uff0c\u53cc\u6307\u7f29\u653e\uff0c\u653e\u5927\u540e\u62d6\u52a8\u67e5\u770b"); }
    void onZoomInteraction(Runnable listener) { zoomInteraction = listener; }
    float zoom() { return zoom; }
    /**
     * Height of the image at zoom 1 in view pixels, or 0 until both the drawable and the view have
     * a size.
     */
    float fittedHeight() { return baseH; }
    void resetZoom() { beginZoomInteraction(); resetMatrix(); }
    private void resetMatrix() { zoom = 1; tx = ty = 0; fitDrawable(); paint(); }
    /**
     * Zooms around the view centre; e.g. step(2) at zoom 1.5 asks for 3, and step(2) at 3 is
     * clamped to 4 by scaleFrom.
     */
    void step(float factor) { beginZoomInteraction(); scaleTo(zoom * factor, getWidth() / 2f, getHeight() / 2f); }
    @Override public void setImageDrawable(Drawable drawable) {
        // A new drawable always starts fitted and centred, with no animation or page drag left
        // over.
        super.setImageDrawable(drawable); cancelZoomAnimation(); releasePageDrag(0); resetMatrix();
    }
    /**
     * Keeps zoom and the picture point at the view centre when the fitted size of the new bitmap
     * differs from the old one.
     */
    void replaceSamePicture(Bitmap bitmap) {
        float oldW = baseW, oldH = baseH;
        // Anchors are the centre offset as a fraction of the scaled size: baseW 1000, zoom 2 and
        // tx -500 give anchorX 0.25; with a new baseW of 800, tx becomes -400, which keeps the
        // same picture point centred.
        float anchorX = baseW > 0f ? -tx / (baseW * zoom) : 0f;
        float anchorY = baseH > 0f ? -ty / (baseH * zoom) : 0f;
        super.setImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
        fitDrawable();
        // Offsets are recomputed only when the fitted size changes by more than a quarter pixel or
        // is empty; at the same size, tx/ty still point at the same place and a running animation
        // continues.
        if (baseW <= 0 || baseH <= 0 || Math.abs(baseW - oldW) > .25f || Math.abs(baseH - oldH) > .25f) {
            cancelZoomAnimation(); tx = -anchorX * baseW * zoom; ty = -anchorY * baseH * zoom;
        }
        paint();
    }
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // A new size invalidates fit, so the animation and drags stop and the image is refitted;
        // the old zoom and pan remain, and paint clamps them to the new bounds.
        super.onSizeChanged(w, h, oldW, oldH); cancelZoomAnimation(); releasePageDrag(0);
        releaseDismissDrag(false); fitDrawable(); paint();
    }
    @Override protected void onDetachedFromWindow() {
        // Listeners get a final release before detach so their drag state is closed.
        cancelZoomAnimation(); releasePageDrag(0); releaseDismissDrag(false);
        super.onDetachedFromWindow();
    }
    /**
     * Uniform scale that fits the whole drawable inside the view; e.g. 2000x1000 in a 1000x1000
     * view gives fit 0.5 and base 1000x500. With no drawable or no size, base is 0, which makes
     * scaleTo and toggleZoom return early.
     */
    private void fitDrawable() {
        var drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            fit = 1; baseW = baseH = 0; return;
        }
        fit = Math.min(getWidth() / (float)drawable.getIntrinsicWidth(),
                getHeight() / (float)drawable.getIntrinsicHeight());
        baseW = drawable.getIntrinsicWidth() * fit; baseH = drawable.getIntrinsicHeight() * fit;
    }
    private void toggleZoom(float x, float y) {
        if (baseW <= 0 || baseH <= 0) return;
        // Zooms in to 2.5x unless already zoomed; while an animation runs, its target decides
        // instead, so a second double-tap mid-animation reverses it.
        float target = (zoomAnimation == null ? zoom > 1.01f : zoomTarget > 1f)
                ? 1f : 2.5f;
        beginZoomInteraction();
        // The start state is captured so each frame scales from it around the tapped point, not
        // from the previous frame.
        float startZoom = zoom, startX = tx, startY = ty;
        // With animations disabled or the view detached, the target is applied at once.
        if (!ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow()) {
            scaleFrom(target, startZoom, startX, startY, x, y); return;
        }
        if (target == startZoom) return;
        ValueAnimator animator = ValueAnimator.ofFloat(startZoom, target);
        zoomAnimation = animator; zoomTarget = target;
        animator.setDuration(200);
        animator.setInterpolator(new PathInterpolator(.2f, .75f, .25f, 1f));
        animator.addUpdateListener(animation -> {
            // The identity check drops frames from an animator that was cancelled or replaced.
            if (zoomAnimation == animator) scaleFrom((Float)animation.getAnimatedValue(), startZoom, startX, startY, x, y);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Only the current animator clears the field, so an older one ending cannot clear
                // a newer one.
                if (zoomAnimation == animation) zoomAnimation = null;
            }
        });
        animator.start();
    }
    /**
     * The field is cleared before cancel, so atFit and toggleZoom already see no animation while
     * the cancel callbacks run.
     */
    private void cancelZoomAnimation() { var old = zoomAnimation; zoomAnimation = null; if (old != null) old.cancel(); }
    private void beginZoomInteraction() {
        cancelZoomAnimation(); releasePageDrag(0); releaseDismissDrag(false);
        if (zoomInteraction != null) zoomInteraction.run();
    }
    /**
     * pinched is reset on ACTION_DOWN, so this runs once per gesture even though onTouchEvent and
     * onScaleBegin both call it; the flag also blocks swipes, dismissal and clicks until the
     * fingers lift.
     */
    private void beginPinch() { if (pinched) return; pinched = true; beginZoomInteraction(); }
    private void scaleTo(float next, float x, float y) {
        if (baseW <= 0 || baseH <= 0) return;
        scaleFrom(next, zoom, tx, ty, x, y);
    }
    /**
     * Keeps the focus point fixed by scaling the offset from the focus to the view centre.
     * Example: a view 1000 wide, focus x 750, tx 0, zoom 1 to 2 gives viewportX -250 and tx = (0 -
     * 250) * 2 + 250 = -250.
     */
    private void scaleFrom(float next, float sourceZoom, float sourceX, float sourceY, float x, float y) {
        // zoom never drops below 1, so sourceZoom is at least 1 and the ratio is finite.
        zoom = Math.max(1f, Math.min(4f, next));
        float relative = zoom / sourceZoom;
        float viewportX = getWidth() / 2f - x, viewportY = getHeight() / 2f - y;
        tx = (sourceX + viewportX) * relative - viewportX;
        ty = (sourceY + viewportY) * relative - viewportY; paint();
    }
    private void paint() {
        // matrix can be null only if paint runs before this object's field initializers, from code
        // executed during the ImageView constructor.
        if (matrix == null) return;
        // The pan limit is half the overflow of the scaled image; e.g. baseW 1000 at zoom 2 in a
        // 1000-wide view allows tx from -500 to 500, and an image no larger than the view stays
        // centred with a limit of 0.
        float maximumX = Math.max(0, (baseW * zoom - getWidth()) / 2f);
        float maximumY = Math.max(0, (baseH * zoom - getHeight()) / 2f);
        tx = Math.max(-maximumX, Math.min(maximumX, tx)); ty = Math.max(-maximumY, Math.min(maximumY, ty));
        // Scales intrinsic pixels by fit*zoom, then places the scaled image centred and shifted by
        // tx, ty.
        matrix.setScale(fit * zoom, fit * zoom);
        matrix.postTranslate((getWidth() - baseW * zoom) / 2f + tx, (getHeight() - baseH * zoom) / 2f + ty);
        setImageMatrix(matrix);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch closes any drag left over from the previous gesture.
            releasePageDrag(0); releaseDismissDrag(false);
            rawDownX = event.getRawX(); rawDownY = event.getRawY();
            lastX = event.getX(); lastY = event.getY(); verticalLocked = false;
            horizontalLocked = false;
            dragged = pinched = doubleTapped = false;
        }
        // A second finger marks the gesture as a pinch even before the detector starts scaling.
        if (event.getPointerCount() > 1) beginPinch();
        pinch.onTouchEvent(event); taps.onTouchEvent(event);
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            movePointer(event);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // When a finger lifts, the last position moves to a remaining pointer so the next move
            // does not jump.
            int kept = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(kept); lastY = event.getY(kept);
        } else if (action == MotionEvent.ACTION_UP) {
            finishTouch(event);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            cancelZoomAnimation(); releasePageDrag(0); releaseDismissDrag(false);
        }
        return true;
    }
    private void movePointer(MotionEvent event) {
        float currentX = event.getX(), currentY = event.getY();
        float totalX = event.getRawX() - rawDownX;
        float totalY = event.getRawY() - rawDownY;
        // dragged latches once the combined x and y distance passes the slop; it enables panning
        // and suppresses the click.
        if (!dragged && Math.abs(totalX) + Math.abs(totalY) > touchSlop) {
            dragged = true; cancelZoomAnimation();
        }
        // Swipes apply only at fitted zoom with no pinch or animation; otherwise any active drag
        // is released with no effect.
        if (!pinched && atFit()) {
            if (!horizontalLocked && !verticalLocked) {
                // Lock the gesture to page or dismiss dragging once it passes the slop.
                if (drag != null && Math.abs(totalX) > touchSlop && horizontal(totalX, totalY)) {
                    // Horizontal wins when both qualify, and once a lock is set neither direction
                    // is re-tested until the next touch.
                    draggingPage = true; horizontalLocked = true;
                } else if (dismissDrag != null && totalY > touchSlop && downward(totalX, totalY)) {
                    draggingDismiss = true; verticalLocked = true;
                }
            }
            if (draggingPage) drag.move(totalX);
            // Subtracting the slop makes the dismiss offset start at 0 at the lock point instead
            // of jumping.
            if (draggingDismiss) dismissDrag.move(Math.max(0, totalY - touchSlop));
        } else {
            releasePageDrag(0); releaseDismissDrag(false);
        }
        // Pans by per-event deltas only past 1.01 zoom, outside an active pinch, and after the
        // slop or a pinch.
        if (zoom > 1.01f && !pinch.isInProgress() && (dragged || pinched)) {
            tx += currentX - lastX; ty += currentY - lastY; paint();
        }
        lastX = currentX; lastY = currentY;
    }
    private void finishTouch(MotionEvent event) {
        float totalX = event.getRawX() - rawDownX;
        float totalY = event.getRawY() - rawDownY;
        float dp = getResources().getDisplayMetrics().density;
        // A swipe counts only beyond 48dp and mostly horizontal; e.g. at density 2, totalX -120
        // and totalY 30 give direction +1.
        int direction = Math.abs(totalX) > 48f * dp && horizontal(totalX, totalY)
                ? totalX < 0 ? 1 : -1 : 0;
        // A locked page drag always ends here, with 0 if a pinch started or the zoom moved off
        // fit.
        if (horizontalLocked) { releasePageDrag(!pinched && atFit() ? direction : 0); return; }
        // Needs 54dp down at fitted zoom; a locked drag only needs to exceed 0.65 times the
        // horizontal distance, a looser test than the 1.5 ratio in downward.
        boolean dismiss = !pinched && atFit() && totalY >= 54f * dp
                && (verticalLocked ? totalY > Math.abs(totalX) * .65f : downward(totalX, totalY));
        if (verticalLocked) { releaseDismissDrag(dismiss); return; }
        // Without a lock, for example when only a Page listener is set, the same outcomes are
        // decided here.
        if (!pinched && atFit()) {
            if (dismiss && dismissDrag != null) dismissDrag.release(true);
            else if (direction != 0 && (drag != null || page != null)) {
                if (drag != null) drag.release(direction); else page.change(direction);
            } else if (!dragged && !pinched && !doubleTapped) performClick();
            return;
        }
        if (!dragged && !pinched && !doubleTapped) performClick();
    }
    /**
     * The 1.01 tolerance treats a zoom that ends a hair above 1 as fitted.
     */
    private boolean atFit() { return zoom <= 1.01f && zoomAnimation == null; }
    /**
     * e.g. dx 100 and dy 70 are horizontal because 100 > 91.
     */
    private boolean horizontal(float dx, float dy) { return Math.abs(dx) > Math.abs(dy) * 1.3f; }
    private boolean downward(float dx, float dy) { return dy > Math.abs(dx) * 1.5f; }
    private void releaseDismissDrag(boolean dismiss) {
        // The flag is cleared before the callback, so each drag is released at most once.
        if (!draggingDismiss) return; draggingDismiss = false;
        if (dismissDrag != null) dismissDrag.release(dismiss);
    }
    private void releasePageDrag(int direction) {
        if (!draggingPage) return; draggingPage = false;
        if (drag != null) drag.release(direction);
    }
    @Override public boolean performClick() { super.performClick(); return true; }
}
