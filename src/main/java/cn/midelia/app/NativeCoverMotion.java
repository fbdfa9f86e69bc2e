/*
 * Moves a bitmap from one rectangle to another over 240ms, center-cropped inside a rounded clip
 * that follows it. The caller adds the view to a FrameLayout and calls start(). Each frame
 * interpolates the current rect, and finish() removes the view and runs the callback once, either
 * at the end or when called early.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

final class NativeCoverMotion extends View {
    private final Bitmap bitmap;
    private final RectF from;
    private final RectF to;
    private final RectF current = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private final float radius;
    private ValueAnimator animation;
    private Runnable complete;

    NativeCoverMotion(Context context, Bitmap bitmap, RectF from, RectF to, float radius) {
        super(context);
        this.bitmap = bitmap;
        // The rects are copied so later changes to the caller's rects do not affect the motion.
        // current starts at from, so a draw before start() shows the source position.
        this.from = new RectF(from);
        this.to = new RectF(to);
        current.set(from);
        this.radius = radius;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void start(Runnable done) {
        complete = done;
        animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setDuration(240);
        animation.setInterpolator(new PathInterpolator(.22f, .8f, .24f, 1f));
        animation.addUpdateListener(update -> {
            float progress = (Float) update.getAnimatedValue();
            // Each edge moves linearly with the eased progress; for example, a left edge going
            // from 100 to 300 is at 200 when progress is 0.5.
            current.set(lerp(from.left, to.left, progress),
                lerp(from.top, to.top, progress),
                lerp(from.right, to.right, progress),
                lerp(from.bottom, to.bottom, progress));
            invalidate();
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator finished) { finish(); }
        });
        animation.start();
    }

    void finish() {
        // Clearing complete before cancel() matters: cancel fires onAnimationEnd, which re-enters
        // finish() and returns here, so done runs only once.
        if (complete == null) return;
        Runnable done = complete;
        complete = null;
        if (animation != null) animation.cancel();
        if (getParent() instanceof FrameLayout parent) parent.removeView(this);
        done.run();
    }

    private float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) return;
        clip.reset();
        clip.addRoundRect(current, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        // Center-crop the bitmap into the current rounded rect.
        float scale = Math.max(current.width() / bitmap.getWidth(), current.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        canvas.drawBitmap(bitmap, null,
            new RectF(current.centerX() - width / 2f, current.centerY() - height / 2f,
                current.centerX() + width / 2f, current.centerY() + height / 2f), paint);
        canvas.restore();
    }
}
