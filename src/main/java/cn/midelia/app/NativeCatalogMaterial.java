/*
 * Builds the catalog screen's custom drawables: rounded button backgrounds that respond to view
 * state, and a dark full-screen backdrop overlaid with two soft radial glows. button() wraps three
 * Control instances in a StateListDrawable. Each Control rebuilds its diagonal gradient when its
 * bounds change, and Background likewise rebuilds its glow shaders from its bounds. Both keep
 * their own alpha and apply it on every draw.
 */
package cn.midelia.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

final class NativeCatalogMaterial {
    static final int TEXT = 0xffF8EEEA;
    static final int MUTED = 0xffB9ABB0;
    static final int ROSE = 0xffE9BACD;

    static Drawable button(
            float scale, float radiusDp, boolean primary, boolean secondary) {
        // Pressed and selected buttons always take the secondary colour pair; the catch-all empty
        // state set must come last because the first matching entry wins.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] { android.R.attr.state_pressed },
                new Control(scale, radiusDp, primary, true));
        state.addState(new int[] { android.R.attr.state_selected },
                new Control(scale, radiusDp, primary, true));
        state.addState(new int[] { },
                new Control(scale, radiusDp, primary, secondary));
        return state;
    }

    private NativeCatalogMaterial() {
    }

    /**
     * scale from button() arrives as density, and it converts the dp radius and the one-dp stroke
     * into pixels.
     */
    private static final class Control extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF edge = new RectF();
        private final float density;
        private final float radius;
        private final boolean primary;
        private final boolean secondary;
        private int alpha = 255;
        private Shader fill;

        Control(
                float density,
                float radiusDp,
                boolean primary,
                boolean secondary) {
            this.density = density;
            this.radius = radiusDp * density;
            this.primary = primary;
            this.secondary = secondary;
        }

        @Override protected void onBoundsChange(Rect bounds) {
            int first;
            int second;
            // The two-colour pair depends on both flags; the gradient runs diagonally from the
            // top-left to the bottom-right corner of the bounds.
            if (primary) {
                first = secondary ? 0xff98516D : 0xffB85D7A;
                second = secondary ? 0xff733B57 : 0xff8C4568;
            } else {
                first = secondary ? 0xff704257 : 0xff3B2D3D;
                second = secondary ? 0xff4C2C3E : 0xff2D2533;
            }
            fill = new LinearGradient(
                    bounds.left, bounds.top, bounds.right, bounds.bottom,
                    first, second, Shader.TileMode.CLAMP);
            edge.set(bounds);
            // Insetting by half the stroke width keeps the density-wide outline inside the bounds
            // instead of clipping it.
            edge.inset(density * 0.5f, density * 0.5f);
        }

        @Override public void draw(Canvas canvas) {
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(fill);
            canvas.drawRoundRect(edge, radius, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(primary ? 0xffC47C96
                    : secondary ? 0xffA16B87 : 0xff725769);
            // setColor also replaces the paint's alpha, so the drawable's alpha is applied again
            // before the outline is drawn.
            paint.setAlpha(alpha);
            canvas.drawRoundRect(edge, radius, radius, paint);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int value) {
            alpha = value;
            invalidateSelf();
        }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
    }

    static final class Background extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Shader topRightGlow;
        private Shader leftGlow;
        private int alpha = 255;

        @Override protected void onBoundsChange(Rect bounds) {
            // Empty bounds keep the previous shaders rather than building gradients with zero
            // size.
            if (bounds.isEmpty()) return;
            // For 1000×2000 bounds at the origin, this glow is centred at (850, 160) with radii
            // 480×800, and the left glow is centred at (50, 920) with radii 450×760.
            topRightGlow = ellipse(
                    bounds.left + bounds.width() * 0.85f,
                    bounds.top + bounds.height() * 0.08f,
                    bounds.width() * 0.48f,
                    bounds.height() * 0.4f,
                    0x5284304E);
            leftGlow = ellipse(
                    bounds.left + bounds.width() * 0.05f,
                    bounds.top + bounds.height() * 0.46f,
                    bounds.width() * 0.45f,
                    bounds.height() * 0.38f,
                    0x384D2B52);
        }

        private Shader ellipse(
                float x, float y, float width, float height, int color) {
            // A unit-radius gradient at the origin fades from the colour to the same RGB at zero
            // alpha; scaling and translating it yields an ellipse of the given radii at (x, y),
            // with each radius kept at least 1.
            RadialGradient glow = new RadialGradient(
                    0f, 0f, 1f,
                    color, color & 0x00ffffff, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setScale(Math.max(1f, width), Math.max(1f, height));
            matrix.postTranslate(x, y);
            glow.setLocalMatrix(matrix);
            return glow;
        }

        @Override public void draw(Canvas canvas) {
            paint.setShader(null);
            paint.setColor(0xff15121A);
            paint.setAlpha(alpha);
            canvas.drawRect(getBounds(), paint);
            // The alpha set for the base fill stays on the paint, so both glows fade with it.
            paint.setShader(topRightGlow);
            canvas.drawRect(getBounds(), paint);
            paint.setShader(leftGlow);
            canvas.drawRect(getBounds(), paint);
        }
        @Override public int getOpacity() {
            // Opaque only at full alpha, since the base fill covers the whole bounds.
            return alpha == 255
                    ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        }
        @Override public void setAlpha(int value) {
            alpha = value;
            invalidateSelf();
        }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
    }
}
