/*
 * Paints a branded background whose look depends on its Kind. PAGE fills the whole bounds with a
 * flat dark color and a radial glow. Every other kind draws inside a rounded rectangle: a diagonal
 * gradient, a glow, a faint rotated glyph and a thin rounded border. Shaders and the clip path are
 * rebuilt in onBoundsChange and only read in draw, so nothing is painted until non-empty bounds
 * have been set. The alpha from setAlpha scales every layer.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

final class NativeBrandSurface extends Drawable {
    /**
     * PAGE is the only kind drawn without a rounded clip or a border. IDENTITY, ORDER and
     * COLLECTION share the engraved style and vary in gradient end color, glow, border tint and
     * glyph.
     */
    enum Kind { PAGE, CATEGORY, ORDER, IDENTITY, COLLECTION }

    private final Kind kind;
    /**
     * Multiplies every dp size used below; for example, at density 2 the 21f corner radius becomes
     * 42 px.
     */
    private final float density;
    private final Typeface editorial;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF area = new RectF();
    /**
     * Both shaders stay null until the first non-empty bounds arrive. For PAGE, base stays null,
     * because that kind paints a flat color instead.
     */
    private Shader base;
    private Shader glow;
    /**
     * Stored as given by setAlpha, without clamping, and applied on top of each layer's own color
     * alpha.
     */
    private int alpha = 255;

    NativeBrandSurface(Context context, Kind kind) {
        this.kind = kind;
        density = context.getResources().getDisplayMetrics().density;
        Typeface type;
        // createFromAsset throws a RuntimeException when the font asset cannot be loaded; the
        // serif fallback keeps editorial non-null for setTypeface.
        try {
            type = Typeface.createFromAsset(
                context.getAssets(),
                "site/editorial-title.ttf"
            );
        } catch (RuntimeException impossible) {
            type = Typeface.create("serif", Typeface.NORMAL);
        }
        editorial = type;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // area and the clip are reset before the size check. A zero-width or zero-height bounds
        // therefore leaves area empty, and draw returns early instead of using stale shaders.
        area.set(bounds);
        clip.reset();
        float width = bounds.width();
        float height = bounds.height();
        float left = bounds.left;
        float top = bounds.top;
        if (width <= 0f || height <= 0f) return;
        if (kind == Kind.PAGE) {
            base = null;
            // The center sits 85% across and 64dp down, for example x = left + 340 for a 400 px
            // width. The second color has zero alpha, so the glow fades out completely at the
            // 480dp radius.
            glow = new RadialGradient(
                left + width * .85f,
                top + 64f * density,
                480f * density,
                new int[]{0x5284304e, 0x0084304e},
                null,
                Shader.TileMode.CLAMP
            );
            return;
        }
        // The clip is built only for the rounded kinds, because PAGE returns above with an empty
        // path.
        clip.addRoundRect(
            area,
            21f * density,
            21f * density,
            Path.Direction.CW
        );
        if (kind == Kind.CATEGORY) {
            base = new LinearGradient(
                left,
                top,
                left + width,
                top + height,
                new int[]{0xff18151e, 0xff432135, 0xff94344b},
                new float[]{0f, .55f, 1f},
                Shader.TileMode.CLAMP
            );
            // The center lies 50dp in from the right edge and 5dp above the top, so only the lower
            // part of the glow falls inside the clip.
            glow = new RadialGradient(
                left + width - 50f * density,
                top - 5f * density,
                115f * density,
                new int[]{0x99ffb27d, 0x3bee8068, 0x00ee8068},
                new float[]{0f, .38f, 1f},
                Shader.TileMode.CLAMP
            );
        } else {
            boolean identity = kind == Kind.IDENTITY;
            // IDENTITY and COLLECTION get their own end colors; ORDER falls through to the last
            // value.
            int end = identity ? 0xff633149
                : kind == Kind.COLLECTION ? 0xff653046 : 0xff803a53;
            base = new LinearGradient(
                left,
                top,
                left + width,
                top + height,
                identity ? new int[]{0xff2e1d2b, 0xff43273a, end}
                    : new int[]{0xff251c2a, 0xff4b293f, end},
                new float[]{0f, .6f, 1f},
                Shader.TileMode.CLAMP
            );
            // The ring radius is 39% of the width, capped at 110dp, with a floor of 1 px so the
            // scale matrix is never zero. At density 2: a width of 200 px gives min(78, 220) = 78,
            // and a width of 800 px gives 220.
            float light = Math.max(1f, Math.min(width * .39f, 110f * density));
            // The gradient is built at the origin with a unit radius. The matrix below then sizes
            // and places it, which lets IDENTITY stretch it into an ellipse.
            RadialGradient rings = new RadialGradient(
                0f,
                0f,
                1f,
                new int[]{
                    identity ? 0x62e5b29d : 0x6be5b29d, 0x24da8d85,
                    0x00da8d85
                },
                new float[]{0f, .47f, 1f},
                Shader.TileMode.CLAMP
            );
            Matrix transform = new Matrix();
            // IDENTITY squashes the vertical scale to 48%, making the glow a flat ellipse; the
            // other kinds stay circular.
            transform.setScale(light, identity ? light * .48f : light);
            // The translation is applied after the scale, so the center lands exactly at 94% or
            // 91% of the width. The vertical offset is the smaller of 11% of the height and 3dp or
            // 14dp.
            transform.postTranslate(
                left + width * (identity ? .94f : .91f),
                top + Math.min(height * .11f, (identity ? 3f : 14f) * density)
            );
            rings.setLocalMatrix(transform);
            glow = rings;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn before bounds are set or when they are empty.
        if (area.isEmpty()) return;
        // reset clears the shader, typeface and the STROKE style left by the previous draw's
        // border. It also clears the flags, so anti-aliasing is turned back on.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setAlpha(alpha);
        if (kind == Kind.PAGE) {
            // setColor replaces the paint alpha with the color's own, so the drawable alpha is
            // applied again after it.
            paint.setColor(0xff15121a);
            paint.setAlpha(alpha);
            canvas.drawRect(area, paint);
            paint.setShader(glow);
            canvas.drawRect(area, paint);
            paint.setShader(null);
            return;
        }
        // The save is restored before the border, so the border stroke is not cut by the rounded
        // clip.
        int saved = canvas.save();
        canvas.clipPath(clip);
        paint.setShader(base);
        canvas.drawRect(area, paint);
        paint.setShader(glow);
        canvas.drawRect(area, paint);
        paint.setShader(null);
        if (kind == Kind.CATEGORY) {
            paint.setTypeface(editorial);
            paint.setTextSize(112f * density);
            paint.setColor(0x12ffdece);
            // setColor just set alpha 0x12 (18); this line rescales 18 by the drawable alpha. At
            // 255 it stays 18; at 128 it becomes round(9.03) = 9.
            paint.setAlpha(Math.round(alpha * 18f / 255f));
            String mark = "漫";
            // The anchor sits 7dp from the right and 8dp from the bottom. The measured width
            // right-aligns the glyph, and subtracting the descent lifts its lowest point onto y.
            float x = area.right - 7f * density;
            float y = area.bottom - 8f * density;
            int rotated = canvas.save();
            // Rotates the glyph by 8 degrees counter-clockwise around a pivot up and to the left
            // of the anchor.
            canvas.rotate(-8f, x - 48f * density, y - 52f * density);
            canvas.drawText(
                mark,
                x - paint.measureText(mark),
                y - paint.descent(),
                paint
            );
            canvas.restoreToCount(rotated);
        } else {
            drawEngraving(canvas);
        }
        // Removes the clip before the border is drawn.
        canvas.restoreToCount(saved);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(kind == Kind.CATEGORY ? 0x2effbdab
            : kind == Kind.ORDER ? 0x2bbc8391 : 0x33c78d9d);
        // The border color's own alpha is scaled by the drawable alpha; for example, 0x33 (51) at
        // alpha 128 gives round(25.6) = 26.
        paint.setAlpha(Math.round(Color.alpha(paint.getColor()) * alpha / 255f));
        RectF edge = new RectF(area);
        // Inset by half the 1dp stroke so the whole stroke lies inside the bounds.
        edge.inset(density / 2f, density / 2f);
        canvas.drawRoundRect(edge, 21f * density, 21f * density, paint);
    }

    private void drawEngraving(Canvas canvas) {
        // A 1dp highlight runs along the top edge, 24dp in from each side. It is transparent at
        // both ends and peaks at 55% of its length.
        paint.setShader(new LinearGradient(
            area.left + 24f * density,
            0f,
            area.right - 24f * density,
            0f,
            new int[]{0x00efb5ce, 0x24efb5ce, 0x00efb5ce},
            new float[]{0f, .55f, 1f},
            Shader.TileMode.CLAMP
        ));
        paint.setAlpha(alpha);
        canvas.drawRect(
            area.left + 24f * density,
            area.top,
            area.right - 24f * density,
            area.top + density,
            paint
        );
        paint.setShader(null);

        boolean order = kind == Kind.ORDER || kind == Kind.COLLECTION;
        // The glyph size is the smaller of the scaled height and 48% of the width. For ORDER with
        // a height of 200 and a width of 300: min(224, 144) = 144.
        float ghost = Math.min(
            area.height() * (order ? 1.12f : .96f),
            area.width() * .48f
        );
        // The glyph is centered half its size in from the right edge and 48% down; any overflow is
        // cut by the caller's rounded clip.
        float x = area.right - ghost * .50f;
        float y = area.top + area.height() * .48f;
        int rotated = canvas.save();
        canvas.rotate(-10f, x, y);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(editorial);
        paint.setTextSize(ghost);
        paint.setColor(0xffe5bfd0);
        // The glyph alpha is 13 for ORDER and COLLECTION and 9 for IDENTITY at full drawable
        // alpha, with the color's own alpha overridden.
        paint.setAlpha(Math.round((order ? 13 : 9) * alpha / 255f));
        String mark = kind == Kind.COLLECTION ? "藏"
            : order ? "单" : "绘";
        // Subtracting half the measured width centers the glyph horizontally. Because ascent is
        // negative, subtracting half of ascent plus descent centers it vertically on y.
        canvas.drawText(
            mark,
            x - paint.measureText(mark) / 2f,
            y - (paint.ascent() + paint.descent()) / 2f,
            paint
        );
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.7f * density);
        paint.setAlpha(Math.round(12f * alpha / 255f));
        // The oval is 1.32 glyph sizes wide and 1.52 tall around the same rotated center.
        canvas.drawOval(
            x - ghost * .66f,
            y - ghost * .76f,
            x + ghost * .66f,
            y + ghost * .76f,
            paint
        );
        canvas.restoreToCount(rotated);
        // Leaves the paint filled; draw switches it to STROKE for the border next.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        // Triggers a redraw so the new alpha shows without any bounds change.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because every layer carries partial alpha and the rounded kinds
        // leave their corners undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
