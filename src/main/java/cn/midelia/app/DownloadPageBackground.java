/*
 * Paints a solid fill over its bounds, then a radial gradient over the same rectangle, both with
 * one reused Paint. The gradient is rebuilt on each bounds change because its centre and radius
 * depend on the bounds and the density.
 */
package cn.midelia.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Dark page wallpaper with a soft radial glow toward the top right. */
final class DownloadPageBackground extends Drawable {

    /**
     * Multiplier for the gradient's vertical offset and radius.
     */
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Shader glow;
    private int alpha = 255;

    DownloadPageBackground(float density) {
        this.density = density;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The centre sits 85% across the width, and CLAMP holds the last stop beyond the radius.
        // For example, 1080-wide bounds at density 3 give centre x 918, y 192 and radius 1440.
        glow = new RadialGradient(bounds.left + bounds.width() * .85f,
                bounds.top + 64f * density, 480f * density,
                new int[] {0x5284304e, 0x0084304e}, null,
                Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff15121a);
        // setColor also sets alpha from the colour, so the drawable's alpha must be applied after
        // it. The glow pass reuses the same paint and is faded by the same alpha.
        paint.setAlpha(alpha);
        canvas.drawRect(getBounds(), paint);
        paint.setShader(glow);
        canvas.drawRect(getBounds(), paint);
        paint.setShader(null);
    }

    @Override
    public void setAlpha(int value) {
        alpha = Math.max(0, Math.min(255, value));
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return alpha == 255 && paint.getColorFilter() == null
                ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
