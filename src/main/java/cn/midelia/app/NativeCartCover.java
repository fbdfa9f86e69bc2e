/*
 * Shows a rounded cart-row cover loaded through NativeImages. While no image is set, it draws a
 * placeholder icon, status text and pulsing dots. bind resets everything when the item identity
 * changes and starts a request only when the source URL changes. A generation counter makes
 * callbacks from older requests do nothing. The state string (pending, loading, ready, failed,
 * missing, unavailable) drives the placeholder text, the content description and whether retry
 * reloads. An image that arrives after load returns fades in over 150 ms when animators are
 * enabled.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.Objects;

final class NativeCartCover extends NativeRoundedArtwork {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path line = new Path();
    private String itemId = "";
    private String url;
    private String state = "pending";
    /**
     * Incremented on an item change, on clearing the source, and on every request. Only the
     * callback of the latest request may update state.
     */
    private int generation;
    /**
     * Uptime at which the fade started. Zero means draw without fading.
     */
    private long revealAt;
    private boolean attached;

    NativeCartCover(Context context) {
        super(context, context.getResources().getDisplayMetrics().density * 10f);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setClipToOutline(true);
        setDefaultFocusHighlightEnabled(false);
        GradientDrawable fallback = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF49303F, 0xFF302536, 0xFF251F2D});
        fallback.setCornerRadius(dp(10));
        fallback.setStroke(Math.max(1, Math.round(dp(.7f))), 0x708F657E);
        setBackground(fallback);
    }

    void bind(NativeImages images, String identity, String source,
            String title, boolean noCover, boolean quoteUnavailable) {
        // A new identity cancels the old load and clears the image, so the previous item's cover
        // never shows on this row.
        boolean changedItem = !itemId.equals(identity);
        if (changedItem) {
            images.cancel(this);
            generation++;
            itemId = identity;
            url = null;
            setImageDrawable(null);
            revealAt = 0;
            state = "pending";
        }
        source = source == null || source.isEmpty() ? null : source;
        setContentDescription("failed".equals(state) ? "封面暂未加载，轻点重试"
                : title == null ? "商品封面" : "预览 " + title);
        // Without a source, any load for the old url is cancelled. An image already shown is kept.
        // Otherwise the placeholder state becomes missing when noCover is set, else unavailable
        // when quoteUnavailable is set, else pending.
        if (source == null) {
            if (url != null) {
                images.cancel(this);
                generation++;
                url = null;
            }
            if (getDrawable() == null) {
                state = noCover ? "missing" : quoteUnavailable ? "unavailable"
                        : "pending";
                if (quoteUnavailable)
                    setContentDescription("商品信息暂未加载，轻点重试");
            }
            invalidate();
            return;
        }
        // Rebinding with the same url does not reload.
        if (!Objects.equals(source, url)) {
            url = source;
            request(images);
        }
    }

    boolean retryable() { return "failed".equals(state); }
    String state() { return getDrawable() != null ? "ready" : state; }

    void retry(NativeImages images) {
        // Only failed loads with a known url are retried. The unavailable state has no url and is
        // not retried here.
        if (retryable() && url != null) request(images);
    }

    private void request(NativeImages images) {
        int expected = ++generation;
        // hadImage is also passed to load, and it prevents the fade when an image was already
        // showing.
        boolean hadImage = getDrawable() != null;
        state = "loading";
        invalidate();
        // Still false if load invokes the callback before returning. That callback therefore skips
        // the fade, and the flag turns true only afterwards.
        final boolean[] asynchronous = {false};
        images.load(this, url, Math.round(dp(80)), Math.round(dp(110)),
                true, ready -> {
            if (expected != generation) return;
            // State follows whether a drawable is actually set, not the ready flag.
            state = getDrawable() != null ? "ready" : "failed";
            if (ready && !hadImage && asynchronous[0]
                    && ValueAnimator.areAnimatorsEnabled())
                revealAt = SystemClock.uptimeMillis();
            else revealAt = 0;
            if (state.equals("failed"))
                setContentDescription("封面暂未加载，轻点重试");
            invalidate();
        }, hadImage);
        asynchronous[0] = true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true; invalidate();
    }
    @Override protected void onDetachedFromWindow() {
        attached = false; super.onDetachedFromWindow();
    }
    @Override protected void onDraw(Canvas canvas) {
        if (getDrawable() != null) {
            // After 150 ms revealAt is reset, and later draws skip the alpha layer.
            if (revealAt == 0
                    || SystemClock.uptimeMillis() - revealAt >= 150) {
                revealAt = 0;
                super.onDraw(canvas);
                return;
            }
            // Example: 75 ms elapsed gives progress 0.5 and layer alpha round(127.5) = 128.
            float progress = revealAt == 0 ? 1f : Math.min(1f,
                    (SystemClock.uptimeMillis() - revealAt) / 150f);
            int layer = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(),
                    Math.round(255 * progress));
            super.onDraw(canvas);
            canvas.restoreToCount(layer);
            // Keeps redrawing each frame until the fade completes, but only while attached and
            // shown.
            if (progress < 1 && attached && isShown()) postInvalidateOnAnimation();
            return;
        }
        // The picture icon is centred horizontally at 40% of the height, sized from a 12dp scale.
        float center = getWidth() / 2f;
        float middle = getHeight() * .4f;
        float scale = dp(12);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(dp(1));
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        ink.setColor(0xFFBA879E);
        canvas.drawRoundRect(center - scale, middle - scale * .8f,
                center + scale, middle + scale * .8f, dp(4), dp(4), ink);
        line.reset();
        line.moveTo(center - scale * .7f, middle + scale * .45f);
        line.lineTo(center - scale * .15f, middle - scale * .18f);
        line.lineTo(center + scale * .13f, middle + scale * .12f);
        line.lineTo(center + scale * .4f, middle - scale * .08f);
        line.lineTo(center + scale * .7f, middle + scale * .45f);
        canvas.drawPath(line, ink);
        ink.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center + scale * .43f, middle - scale * .42f,
                dp(1.5f), ink);

        String text = "failed".equals(state) || "unavailable".equals(state)
                ? "轻点重试" : "missing".equals(state) ? "暂无封面" : "封面加载中";
        ink.setTextSize(dp(9));
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        ink.setColor(0xFFD8B5C6);
        canvas.drawText(text, center, getHeight() * .7f, ink);
        if ("loading".equals(state) || "pending".equals(state)) {
            // phase runs from 0 to 1 every 1500 ms. With animators off it stays at 0.5, which
            // freezes the dots.
            float phase = ValueAnimator.areAnimatorsEnabled()
                    ? (SystemClock.uptimeMillis() % 1500) / 1500f : .5f;
            for (int i = 0; i < 3; i++) {
                // Wrap-around distance from phase to dot i's position i/3 sets its alpha between
                // 65 and 195. At phase 0, dot 0 gets 195, and dots 1 and 2 are each a third away
                // and get 65.
                float distance = Math.abs(phase - i / 3f);
                distance = Math.min(distance, 1 - distance);
                ink.setAlpha(Math.round(65 + 130 * Math.max(0,
                        1 - distance * 3)));
                canvas.drawCircle(center + (i - 1) * dp(6),
                        getHeight() * .82f, dp(1.2f), ink);
            }
            ink.setAlpha(255);
            // Redraws every 70 ms to animate the dots while visible.
            if (attached && isShown() && ValueAnimator.areAnimatorsEnabled())
                postInvalidateDelayed(70);
        }
    }

    private float dp(float value) {
        // Converts dp to pixels using the current display density.
        return value * getResources().getDisplayMetrics().density;
    }
}
