/*
 * Paints an animated loading placeholder: an opaque diagonal gradient, a soft halo, a moving light
 * band and a small picture-frame glyph with a tracing outline, a rising ridge line, a dot, a
 * sliding progress bar and an optional caption. onBoundsChange computes every shader, rectangle
 * and path once per size, and draw only reads them with a time-based phase. While running() holds,
 * each draw schedules pulse 40 ms ahead and pulse invalidates again, so the animation repeats
 * itself. beginLoading and imageAvailable control whether the glyph is shown: the first can delay
 * it, the second hides it and stops the loop.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

final class NativePreviewPlaceholder extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path frame = new Path();
    private final Path ridge = new Path();
    private final Path trace = new Path();
    private final PathMeasure frameMeasure = new PathMeasure();
    private final PathMeasure ridgeMeasure = new PathMeasure();
    private final RectF front = new RectF();
    private final RectF back = new RectF();
    private final RectF track = new RectF();
    private final Matrix lightMatrix = new Matrix();
    private final float density;
    private final float glyphScale;
    /**
     * Per-instance phase offset of 0 to 2046 ms, so placeholders created together do not pulse in
     * lockstep.
     */
    private final long offset = (System.identityHashCode(this) & 1023) * 2L;
    private final boolean quiet;
    private final String captionText;

    private Shader tint;
    private Shader halo;
    private Shader sweep;
    private ColorFilter filter;
    private float unit;
    private float centerX;
    private float centerY;
    private float captionY;
    private int alpha = 255;
    private boolean caption;
    private boolean artworkSuppressed;
    /**
     * Uptime after which the glyph may appear; -1 means no delay was ever set, so the glyph shows
     * at once.
     */
    private long artworkAfter = -1L;

    NativePreviewPlaceholder(float density) {
        this(density, false);
    }

    NativePreviewPlaceholder(float density, boolean quiet) {
        this(density, quiet, 1f, "预览载入中");
    }

    NativePreviewPlaceholder(float density, boolean quiet, float glyphScale, String captionText) {
        this.density = density;
        this.quiet = quiet;
        this.glyphScale = glyphScale;
        this.captionText = captionText;
    }

    /**
     * Hides the glyph until the delay has passed; a negative delay is treated as zero. The pending
     * pulse is dropped and the next draw reschedules it if the drawable is still running.
     */
    void beginLoading(long artworkDelay) {
        artworkSuppressed = false;
        artworkAfter = SystemClock.uptimeMillis() + Math.max(0L, artworkDelay);
        unscheduleSelf(pulse);
        invalidateSelf();
    }

    /**
     * Once the real image is available, the glyph and the animation both stop for good, because
     * running() and artworkVisible() check this flag first; only beginLoading clears it.
     */
    void imageAvailable() {
        artworkSuppressed = true;
        unscheduleSelf(pulse);
        invalidateSelf();
    }

    /**
     * With system animations turned off, the delay is ignored and the glyph shows immediately
     * rather than staying hidden.
     */
    boolean artworkVisible() {
        return !artworkSuppressed
                && (artworkAfter < 0L
                || SystemClock.uptimeMillis() >= artworkAfter
                || !ValueAnimator.areAnimatorsEnabled());
    }

    /**
     * Animates only when the drawable is visible, its callback is a View that is shown in a
     * visible window, and animators are enabled. Any other callback, or none, keeps the
     * placeholder static.
     */
    private boolean running() {
        Callback callback = getCallback();
        return !artworkSuppressed
                && isVisible()
                && callback instanceof View
                && ((View) callback).isShown()
                && ((View) callback).getWindowVisibility() == View.VISIBLE
                && ValueAnimator.areAnimatorsEnabled();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        centerX = bounds.exactCenterX();
        // One glyph unit is density times glyphScale, shrunk so that about 122 units fit the
        // shorter side; with density 3, scale 1 and a 300×600 box, unit is min(3, 300/122 ≈ 2.46)
        // ≈ 2.46.
        unit = Math.min(density * glyphScale, Math.min(bounds.width(), bounds.height()) / 122f);
        // The caption needs more than 90×130 dp, for example more than 270×390 px at density 3,
        // and is never shown in quiet mode.
        caption = !quiet && bounds.width() > density * 90f && bounds.height() > density * 130f;
        // With a caption, the glyph moves up 12 units so that the glyph and the text below it stay
        // roughly centred together.
        centerY = bounds.exactCenterY() - (caption ? 12 * unit : 0);

        int highlight = 0xff49303f;
        int middle = 0xff302536;
        int shadow = 0xff251f2d;
        tint = new LinearGradient(
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom,
                new int[]{highlight, middle, shadow},
                new float[]{0f, .48f, 1f},
                Shader.TileMode.CLAMP);
        halo = new RadialGradient(
                centerX,
                centerY,
                Math.max(1f, 70f * unit),
                new int[]{0x226e465d, 0x006e465d},
                null,
                Shader.TileMode.CLAMP);
        // The band spans from −0.55 of the width to 0 in shader space and is shifted into place by
        // lightMatrix in each draw.
        sweep = new LinearGradient(
                -Math.max(1f, bounds.width() * .55f),
                0,
                0,
                0,
                new int[]{0x00efbfd4, 0x25efbfd4, 0x00efbfd4},
                null,
                Shader.TileMode.CLAMP);

        front.set(centerX - 23f * unit, centerY - 32f * unit, centerX + 23f * unit, centerY + 32f * unit);
        back.set(centerX - 29f * unit, centerY - 36f * unit, centerX + 17f * unit, centerY + 28f * unit);
        track.set(centerX - 23f * unit, centerY + 47f * unit, centerX + 23f * unit, centerY + 49f * unit);
        captionY = centerY + 69f * unit;

        frame.reset();
        frame.addRoundRect(front, 7f * unit, 7f * unit, Path.Direction.CW);
        frameMeasure.setPath(frame, false);

        ridge.reset();
        ridge.moveTo(centerX - 16f * unit, centerY + 14f * unit);
        ridge.lineTo(centerX - 7f * unit, centerY + 2f * unit);
        ridge.lineTo(centerX + unit, centerY + 10f * unit);
        ridge.lineTo(centerX + 9f * unit, centerY - unit);
        ridge.lineTo(centerX + 17f * unit, centerY + 14f * unit);
        ridgeMeasure.setPath(ridge, false);
    }

    @Override
    public void draw(Canvas canvas) {
        boolean active = running();
        // Phase loops from 0 to 1 every 2.6 s; for example, uptime plus offset equal to 6500 gives
        // 6500 % 2600 = 1300, so the phase is 0.5. A static drawable freezes at 0.7.
        float phase = active ? ((SystemClock.uptimeMillis() + offset) % 2_600L) / 2_600f : .7f;
        boolean layered = alpha < 255;
        // Below full alpha, everything is drawn into one layer so that the overlapping shapes fade
        // as a whole instead of showing through each other.
        int saved = layered
                ? canvas.saveLayerAlpha(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom, alpha)
                : -1;

        paint.setColorFilter(filter);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        paint.setShader(tint);
        canvas.drawRect(getBounds(), paint);
        paint.setShader(halo);
        canvas.drawRect(getBounds(), paint);

        if (active) {
            // The band moves 1.9 widths per cycle: at phase 0 it sits entirely left of the bounds,
            // and at phase 1 it covers 1.35w to 1.9w, past the right edge.
            lightMatrix.setTranslate(getBounds().left + getBounds().width() * 1.9f * phase, 0);
            sweep.setLocalMatrix(lightMatrix);
            paint.setShader(sweep);
            canvas.drawRect(getBounds(), paint);
            scheduleSelf(pulse, SystemClock.uptimeMillis() + 40L);
        }
        paint.setShader(null);

        // While the glyph is delayed or suppressed, only the background and the sweep are drawn;
        // the layer must still be restored before returning.
        if (!artworkVisible()) {
            paint.setAlpha(255);
            if (saved >= 0) {
                canvas.restoreToCount(saved);
            }
            return;
        }

        int spine = canvas.save();
        // The back card is tilted 8° about the glyph centre; restoring to spine keeps the rotation
        // off the front card.
        canvas.rotate(-8f, centerX, centerY);
        paint.setColor(0x123b2938);
        canvas.drawRoundRect(back, 7f * unit, 7f * unit, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit);
        paint.setColor(0x557e5d73);
        canvas.drawRoundRect(back, 7f * unit, 7f * unit, paint);
        canvas.restoreToCount(spine);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x303b2b3c);
        canvas.drawRoundRect(front, 7f * unit, 7f * unit, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * unit);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0x729a728b);
        canvas.drawPath(frame, paint);

        float frameLength = frameMeasure.getLength();
        // The highlight covers 28% of the perimeter starting at phase × length. At phase 0.9 it
        // runs from 0.9L to L and then wraps as a second segment from 0 to 0.18L.
        float frameStart = phase * frameLength;
        float frameEnd = frameStart + .28f * frameLength;
        trace.reset();
        frameMeasure.getSegment(frameStart, Math.min(frameEnd, frameLength), trace, true);
        if (frameEnd > frameLength) {
            frameMeasure.getSegment(0, frameEnd - frameLength, trace, true);
        }
        paint.setColor(0xffdfadc5);
        // A static placeholder highlights the whole outline instead of a moving piece.
        canvas.drawPath(active ? trace : frame, paint);

        paint.setColor(0x489f748c);
        canvas.drawPath(ridge, paint);
        // The ridge fills from 20% at phase 0 to 100% at phase 0.5 and falls back along a cosine
        // curve; a static placeholder shows it full.
        float split = ridgeMeasure.getLength() * (active
                ? .2f + .8f * (.5f - .5f * (float) Math.cos(phase * Math.PI * 2))
                : 1f);
        trace.reset();
        ridgeMeasure.getSegment(0, split, trace, true);
        paint.setColor(0xffcca0b7);
        canvas.drawPath(trace, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffc696ae);
        canvas.drawCircle(centerX + 10f * unit, centerY - 15f * unit, 3f * unit, paint);

        paint.setColor(0x305f4358);
        canvas.drawRoundRect(track, unit, unit, paint);
        int track = canvas.save();
        canvas.clipRect(this.track);
        // The 15-unit bar travels the track width plus its own width, so at phase 0 it ends at the
        // track's left edge and at phase 1 it starts at the right edge; the clip hides the part
        // outside the track.
        float swipe = phase * (this.track.width() + 15f * unit);
        paint.setColor(0xffb1819b);
        canvas.drawRoundRect(this.track.left - 15f * unit + swipe, this.track.top,
                this.track.left + swipe, this.track.bottom, unit, unit, paint);
        canvas.restoreToCount(track);

        if (caption) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(11f * density);
            paint.setColor(0xffc1a6b5);
            canvas.drawText(captionText, centerX, captionY, paint);
        }
        // The paint is shared between frames, and setColor changes its alpha, so alpha is reset to
        // 255 before the next draw.
        paint.setAlpha(255);
        if (saved >= 0) {
            canvas.restoreToCount(saved);
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Hiding cancels the pending pulse; showing invalidates so that draw restarts the loop.
        if (!visible) {
            unscheduleSelf(pulse);
        }
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public int getOpacity() {
        // Opaque at full alpha because the base gradient colours are fully opaque and cover the
        // whole bounds.
        return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        filter = colorFilter;
        invalidateSelf();
    }

    /**
     * Redraws only while running; draw itself posts the next pulse, so the loop stops on the first
     * tick after a running condition fails.
     */
    private final Runnable pulse = () -> {
        if (running()) {
            invalidateSelf();
        }
    };
}
