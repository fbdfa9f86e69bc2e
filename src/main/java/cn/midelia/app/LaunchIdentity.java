/*
 * Draws the launch screen in two views. LaunchIdentity paints a fixed 320×116 wordmark that is
 * scaled and centred in whatever size it gets. LoadingLine sweeps a glowing segment and a rotating
 * blossom back and forth along a track while it is visible. Both share the static blossom helper.
 * LoadingLine owns an animator that is started when the view becomes visible and cancelled when it
 * is hidden, when animations are disabled, or when it is detached.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Draws the launch screen wordmark. */
final class LaunchIdentity extends View {
    /**
     * Shared by every drawing step. Each step sets its own style, shader, typeface, size and
     * colour before it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface titleFont;

    LaunchIdentity(Context context) {
        super(context);
        Typeface font;
        // If the asset cannot be loaded, the resulting RuntimeException falls back to a bold serif
        // face.
        try {
            font = Typeface.createFromAsset(context.getAssets(), "fonts/manhui-title.ttf");
        } catch (RuntimeException ignored) {
            font = Typeface.create("serif", Typeface.BOLD);
        }
        titleFont = font;
        // The view draws only text, so it supplies its own accessibility description.
        setContentDescription("漫绘 AI，收藏每一份东方想象");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fits the design box inside the view while keeping its proportions. For example, a
        // 640×464 view gives min(2, 4) = 2, and the box is then shifted down by (464 − 232) / 2 =
        // 116 px.
        float scale = Math.min(getWidth() / 320f, getHeight() / 116f);
        canvas.save();
        canvas.translate((getWidth() - 320f * scale) / 2f,
                (getHeight() - 116f * scale) / 2f);
        canvas.scale(scale, scale);

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setColor(0xffb68d9e);
        paint.setTextSize(9f);
        tracked(canvas, "MANHUI", 160f, 12f, 3.8f);

        paint.setTypeface(titleFont);
        paint.setTextSize(46f);
        float manhua = paint.measureText("漫绘");
        // The total width is the title, a 13-unit gap and the 29-unit badge, which centres the
        // title and badge together.
        float width = manhua + 13f + 29f;
        float x = (320f - width) / 2f;
        paint.setShader(new LinearGradient(0, 28f, 0, 70f,
                0xffffeee1, 0xffe4a8bc, Shader.TileMode.CLAMP));
        canvas.drawText("漫绘", x, 65f, paint);
        paint.setShader(null);

        // Moves past the title and the gap to the badge's left edge. The badge text is then
        // centred at half its 29-unit width.
        x += manhua + 13f;
        paint.setColor(0x386d344e);
        canvas.drawRoundRect(x, 38f, x + 29f, 62f, 5f, 5f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.8f);
        paint.setColor(0xffa97088);
        canvas.drawRoundRect(x, 38f, x + 29f, 62f, 5f, 5f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(12f);
        paint.setColor(0xfff2cbd6);
        centered(canvas, "AI", x + 14.5f, 54f, paint);

        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(11f);
        paint.setColor(0xffd1aebb);
        tracked(canvas, "收藏每一份东方想象", 160f, 91f, 1.4f);

        // Draws two rules with a gap around x = 160, where the blossom sits.
        paint.setStrokeWidth(0.65f);
        paint.setColor(0xff76515f);
        canvas.drawLine(112f, 108f, 149f, 108f, paint);
        canvas.drawLine(171f, 108f, 208f, 108f, paint);
        blossom(canvas, paint, 160f, 108f, 2.6f, 0xffc68d9e);
        canvas.restore();
    }

    /**
     * Spreads the glyphs apart by space between each neighbour. For example, "MANHUI" has six
     * glyphs, so 5 × 3.8 = 19 is added before centring.
     */
    private void tracked(Canvas canvas, String text, float center,
                         float baseline, float space) {
        float width = paint.measureText(text);
        width += space * (text.length() - 1);
        float x = center - width / 2f;
        for (int i = 0; i < text.length(); i++) {
            String glyph = text.substring(i, i + 1);
            canvas.drawText(glyph, x, baseline, paint);
            x += paint.measureText(glyph) + space;
        }
    }

    private static void centered(Canvas canvas, String text, float center,
                                 float baseline, Paint paint) {
        canvas.drawText(text, center - paint.measureText(text) / 2f, baseline, paint);
    }

    /**
     * Draws five petals 72° apart, starting straight up at −90°, with a smaller centre dot on top.
     */
    private static void blossom(Canvas canvas, Paint paint, float cx, float cy,
                                float radius, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        for (int i = 0; i < 5; i++) {
            double angle = Math.toRadians(i * 72 - 90);
            canvas.drawCircle(cx + (float) Math.cos(angle) * radius,
                    cy + (float) Math.sin(angle) * radius,
                    radius * 0.64f, paint);
        }
        paint.setColor(0xfff1d6ba);
        canvas.drawCircle(cx, cy, radius * 0.45f, paint);
    }

    /** Startup pulse; stops while hidden or when system animations are off. */
    static final class LoadingLine extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator animator;
        /**
         * Starting phase, used for drawing until the animator first updates it.
         */
        private float phase = 0.30f;

        LoadingLine(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public void onVisibilityAggregated(boolean visible) {
            super.onVisibilityAggregated(visible);
            // When hidden or when animations are off, the animator is only cancelled, not
            // discarded. It is reused the next time the view becomes visible.
            if (!visible || !ValueAnimator.areAnimatorsEnabled()) {
                if (animator != null) animator.cancel();
                return;
            }
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(2600L);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(valueAnimator -> {
                    phase = (float) valueAnimator.getAnimatedValue();
                    invalidate();
                });
            }
            // The start guard stops a repeated visibility callback from restarting a running loop.
            if (!animator.isStarted()) animator.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            if (animator != null) animator.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float density = getResources().getDisplayMetrics().density;
            float inset = 12f * density;
            float right = getWidth() - inset;
            float y = getHeight() / 2f;
            // Kept at least 1 so that a very narrow view still has a valid travel distance.
            float travel = Math.max(1f, right - inset);
            // Cosine easing moves the dot from the left end to the right and back in each cycle.
            // Phase 0 gives 0, 0.5 gives 1, and 0.25 gives 0.5.
            float smooth = (1f - (float) Math.cos(phase * Math.PI * 2d)) / 2f;
            float x = inset + travel * smooth;

            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.1f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xff634452);
            canvas.drawLine(inset, y, right, y, paint);

            paint.setStrokeWidth(2f * density);
            // The glow spans 48 dp on each side, clamped to the track. The extra 0.01 keeps the
            // gradient's end past its start even when both clamps meet.
            paint.setShader(new LinearGradient(
                    Math.max(inset, x - 48f * density), y,
                    Math.min(right, x + 48f * density) + 0.01f, y,
                    new int[] {0x00d7a6b9, 0xffedc0cd, 0x00d7a6b9},
                    new float[] {0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawLine(Math.max(inset, x - 48f * density), y,
                    Math.min(right, x + 48f * density), y, paint);
            paint.setShader(null);

            canvas.save();
            // One cycle turns the blossom by 144°, which is two petal steps of 72°, so it looks
            // the same when the loop restarts.
            canvas.rotate(phase * 144f, x, y);
            blossom(canvas, paint, x, y, 2.8f * density, 0xffdba8b9);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffa17889);
            canvas.drawCircle(inset, y, 1.5f * density, paint);
            canvas.drawCircle(right, y, 1.5f * density, paint);
        }
    }
}
