/*
 * Draws a horizontal slide between gallery pictures on a view layered over the current zoomable
 * image. While the finger moves, drag places the displayed picture beside a neighbor fetched
 * through seedForDelta. release records the swipe direction and eases the layer back to rest.
 * ready is then called with that direction and the previously shown picture, and slides that
 * picture out while the displayed one arrives. The settle animator, the drag fields and the
 * layer's before, after and offset are shared state; cancel resets them, and detaching the parent
 * calls cancel.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.function.IntFunction;

final class NativeGalleryPager {
    private static final DecelerateInterpolator SETTLE = new DecelerateInterpolator();
    private final NativeZoomImage current;
    private final IntFunction<Bitmap> seedForDelta;
    private final SlideLayer layer;
    /**
     * Rubber-band cap of 24dp in pixels, e.g. 48px at density 2.
     */
    private final float maxResistance;
    private ValueAnimator settle;
    private int pendingDirection;
    private int dragDirection;
    private float dragStartOffset;
    private Bitmap previousBitmap;

    NativeGalleryPager(FrameLayout parent, NativeZoomImage current, IntFunction<Bitmap> seedForDelta) {
        this.current = current;
        this.seedForDelta = seedForDelta;
        maxResistance = 24f * parent.getResources().getDisplayMetrics().density;
        layer = new SlideLayer(parent.getContext());
        layer.setVisibility(View.INVISIBLE);
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Inserting the layer directly above current lets it cover the image while visible, so the
        // slide hides any change underneath.
        parent.addView(
                layer,
                parent.indexOfChild(current) + 1,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        );
        parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                cancel();
            }
        });
    }

    /**
     * delta is measured from the start of the gesture. The first call of a gesture (dragDirection
     * 0) picks up any running slide, so the finger continues from where the arriving picture sits.
     */
    void drag(float delta) {
        int width = layer.getWidth();
        if (!ValueAnimator.areAnimatorsEnabled() || width <= 0) return;
        if (dragDirection == 0) {
            pendingDirection = 0;
            Bitmap displayed = displayedBitmap();
            // During a slide started by ready, the displayed picture is drawn as after at offset +
            // direction*width; e.g. direction 1, width 1000 and offset -400 give a start of 600.
            dragStartOffset = settle != null && layer.after == displayed
                    ? layer.offset + layer.direction * width
                    : 0f;
            // The picture sliding away is kept so dragging back toward it can still show it.
            previousBitmap = dragStartOffset == 0f ? null : layer.before;
            stopSettle();
            if (dragStartOffset == 0f) layer.clear();
        }
        if (delta == 0f) {
            layer.offset(0f);
            return;
        }
        float total = dragStartOffset + delta;
        // A negative total means the finger moved left, which asks for the picture at +1.
        int direction = total < 0f ? 1 : -1;
        if (dragDirection != direction) {
            Bitmap displayed = displayedBitmap();
            if (displayed == null) return;
            dragDirection = direction;
            Bitmap seed = usable(seedForDelta.apply(direction));
            // With no seed, dragging back toward the outgoing picture reuses it; a start of 600
            // with a rightward drag (direction -1) matches signs.
            if (seed == null && Math.signum(dragStartOffset) == -direction) seed = previousBitmap;
            layer.show(displayed, seed, direction, 0f);
        }
        float distance;
        // A neighbor follows the finger up to one full width.
        if (layer.after != null) {
            distance = Math.min(Math.abs(total), width);
        } else {
            // Without a neighbor the pull is a rubber band: 22% of travel capped at the smaller of
            // 24dp and 12% of width; e.g. width 1000 at density 2 caps at 48px, and a 100px pull
            // moves 22px.
            distance = Math.min(Math.abs(total) * .22f, Math.min(maxResistance, width * .12f));
        }
        layer.offset(Math.copySign(distance, total));
    }

    /**
     * The direction is kept so only a later ready call with the same direction is accepted;
     * meanwhile any drawn slide eases back to rest.
     */
    void release(int direction) {
        pendingDirection = direction;
        dragDirection = 0;
        dragStartOffset = 0f;
        previousBitmap = null;
        if (layer.before != null) settleTo(0f, 140);
    }

    void ready(int direction, Bitmap bitmap) {
        // Only the answer to the latest release counts; a zero or mismatched direction is dropped.
        if (direction == 0 || direction != pendingDirection) return;
        Bitmap displayed = displayedBitmap();
        if (displayed == null || displayed == bitmap) return;
        pendingDirection = 0;
        int width = layer.getWidth();
        if (usable(bitmap) == null || width <= 0 || !ValueAnimator.areAnimatorsEnabled()) {
            stopSettle();
            layer.clear();
            return;
        }
        // If the layer still holds this swipe's outgoing picture, the slide starts at its dragged
        // offset instead of jumping back to 0.
        float from = layer.before == bitmap && layer.direction == direction ? layer.offset : 0f;
        layer.show(bitmap, displayed, direction, from);
        // Ending at -direction*width leaves after, the displayed picture, at 0, where current
        // draws it, so clearing the layer at the end shows no jump.
        settleTo(-direction * (float) width, 170);
    }

    void cancel() {
        pendingDirection = 0;
        dragDirection = 0;
        dragStartOffset = 0f;
        previousBitmap = null;
        stopSettle();
        layer.clear();
    }

    private void settleTo(float target, int ms) {
        stopSettle();
        // With under half a pixel to travel, or with animations off, the layer just hides.
        if (!ValueAnimator.areAnimatorsEnabled() || Math.abs(target - layer.offset) < .5f) {
            layer.clear();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(layer.offset, target);
        settle = animator;
        animator.setDuration(ms);
        animator.setInterpolator(SETTLE);
        animator.addUpdateListener(a -> {
            // stopSettle nulls settle before cancelling, so updates from a replaced animator fail
            // this check and cannot move a layer shown for newer work.
            if (settle != animator) return;
            layer.offset((float) a.getAnimatedValue());
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animator still reports its end; this check keeps it from clearing
                // the layer.
                if (settle != animator) return;
                settle = null;
                layer.clear();
            }
        });
        animator.start();
    }

    private void stopSettle() {
        ValueAnimator animator = settle;
        settle = null;
        if (animator != null) animator.cancel();
    }

    /**
     * Only a non-recycled BitmapDrawable counts; anything else yields null, which stops drag and
     * ready.
     */
    private Bitmap displayedBitmap() {
        Drawable drawable = current.getDrawable();
        return drawable instanceof BitmapDrawable ? usable(((BitmapDrawable) drawable).getBitmap()) : null;
    }

    private static Bitmap usable(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    private static final class SlideLayer extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final RectF bounds = new RectF();
        private Bitmap before;
        private Bitmap after;
        private int direction;
        private float offset;

        SlideLayer(Context context) {
            super(context);
        }

        void show(Bitmap before, Bitmap after, int direction, float offset) {
            this.before = before;
            this.after = after;
            this.direction = direction;
            this.offset = offset;
            setVisibility(VISIBLE);
            invalidate();
        }

        void offset(float offset) {
            this.offset = offset;
            invalidate();
        }

        void clear() {
            before = null;
            after = null;
            offset = 0f;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawColor(0xff100e16);
            drawPicture(canvas, before, offset);
            // after sits one full width to the side given by direction: to the right for 1, to the
            // left for -1.
            drawPicture(canvas, after, offset + direction * (float) getWidth());
            canvas.restore();
        }

        private void drawPicture(Canvas canvas, Bitmap bitmap, float offset) {
            if (usable(bitmap) == null) return;
            // Fit-inside scaling keeps the whole picture visible and centred; e.g. a 500x500
            // bitmap in a 1000x2000 view scales by 2 to 1000x1000 with a top of 500.
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            float left = (getWidth() - width) / 2f + offset;
            float top = (getHeight() - height) / 2f;
            bounds.set(left, top, left + width, top + height);
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
    }
}
