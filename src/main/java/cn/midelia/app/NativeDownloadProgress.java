/*
 * Builds a horizontal progress bar drawn as a dark, rounded, bordered track with a pink gradient
 * fill. The constructor puts a GradientDrawable in as the background and RoseFill as the progress
 * drawable. ProgressBar then drives RoseFill through its drawable level, which RoseFill turns into
 * the width of the fill. Tints are cleared so the drawables show their own colors.
 */
package cn.midelia.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ProgressBar;

final class NativeDownloadProgress extends ProgressBar {
    NativeDownloadProgress(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        float density = getResources().getDisplayMetrics().density;
        // The border is at least one pixel: a density of 0.75 rounds to 1, and a density of 2.75
        // rounds to 3.
        int borderWidth = Math.max(1, Math.round(density));
        GradientDrawable track = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF261A28, 0xFF382637 });
        track.setCornerRadius(4f * density);
        track.setStroke(borderWidth, 0xFF57384C);
        setBackground(track);
        // Padding equal to the border width keeps the progress drawable inside the stroke, so the
        // fill never covers the border.
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        setProgressDrawable(new RoseFill());
        // Clearing the tints lets RoseFill's gradient draw in its own colors instead of a theme
        // tint.
        setProgressTintList(null);
        setProgressBackgroundTintList(null);
        setIndeterminateTintList(ColorStateList.valueOf(0xFFCC7899));
        // ProgressBar maps progress/max onto a drawable level from 0 to 10000, so with max 1000 a
        // progress of 500 arrives in RoseFill as level 5000.
        setMax(1000);
        setTag("download-progress-track");
    }

    private static final class RoseFill extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final LinearGradient rose = new LinearGradient(
                0, 0, 1, 0, 0xFFB95780, 0xFFFFBACF, Shader.TileMode.CLAMP);
        private final Matrix gradientBounds = new Matrix();

        RoseFill() { paint.setShader(rose); }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The level runs from 0 to 10000. A 300 px wide bounds at level 2500 gives a fill 75
            // px wide.
            float width = bounds.width() * getLevel() / 10_000f;
            // At zero progress or zero height there is nothing to draw.
            if (width <= 0f || bounds.height() <= 0) return;
            // Half of the shorter side keeps even a thin sliver rounded: a width of 4 and a height
            // of 10 give a radius of 2.
            float radius = Math.min(width, bounds.height()) * .5f;
            // The shader spans x 0 to 1, so scaling it by the fill width and moving it to
            // bounds.left stretches the whole pink range across the filled part at any progress.
            gradientBounds.setScale(width, 1f);
            gradientBounds.postTranslate(bounds.left, 0f);
            rose.setLocalMatrix(gradientBounds);
            canvas.drawRoundRect(bounds.left, bounds.top, bounds.left + width,
                    bounds.bottom, radius, radius, paint);
        }

        /**
         * Returning true tells the framework that the level change altered what is drawn.
         */
        @Override protected boolean onLevelChange(int level) {
            invalidateSelf();
            return true;
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
