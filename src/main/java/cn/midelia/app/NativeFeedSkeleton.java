/*
 * Builds a two-column loading placeholder for the feed. Each column is a vertical card: a rounded
 * cover whose height follows its own width, overlaid with a NativePreviewPlaceholder foreground,
 * then a fixed 160dp Bars view that paints rounded blocks where text and controls will sit. The
 * two cards split the row equally through zero-width, weight-1 layout params. The whole row
 * carries one accessibility description.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

final class NativeFeedSkeleton extends LinearLayout {
    NativeFeedSkeleton(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setPadding(0, 0, 0, dp(16));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("正在加载作品");
        // The loop runs twice, once per column, and the index only decides which side gets the
        // margin.
        for (int index = 0; index < 2; index++) {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(VERTICAL);
            View cover = new View(context) {
                @Override
                protected void onMeasure(int width, int height) {
                    // The height is forced to width / 0.74, so the cover keeps a portrait shape at
                    // any column width; for example, a 296px-wide cover becomes 400px tall.
                    super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                            Math.round(MeasureSpec.getSize(width) / 0.74f), MeasureSpec.EXACTLY));
                }
            };
            GradientDrawable shine = new GradientDrawable();
            shine.setColor(0xFF302536);
            shine.setCornerRadius(dp(18));
            cover.setBackground(shine);
            cover.setClipToOutline(true);
            cover.setTag("feed-loading-cover");
            cover.setForeground(new NativePreviewPlaceholder(
                    getResources().getDisplayMetrics().density, true));
            card.addView(cover, new LayoutParams(-1, -2));
            card.addView(new Bars(context), new LayoutParams(-1, dp(160)));
            LayoutParams width = new LayoutParams(0, -2, 1);
            int gap = dp(6.5f);
            // Each card gets 6.5dp on its inner side only, so the columns sit 13dp apart and the
            // outer edges stay flush with the parent.
            if (index == 0) {
                width.rightMargin = gap;
            } else {
                width.leftMargin = gap;
            }
            addView(card, width);
        }
    }

    /**
     * The value is converted to pixels with the screen density and rounded to the nearest whole
     * pixel.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class Bars extends View {
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Bars(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            pen.setColor(0xFF392B39);
            float width = getWidth();
            // These are two title-like lines at 12–22dp and 29–39dp; the second is inset a further
            // 15dp on the right, so it draws shorter.
            for (int index = 0; index < 2; index++) {
                canvas.drawRoundRect(dp(10), dp(12 + index * 17), width - dp(10 + index * 15),
                        dp(22 + index * 17), dp(4), dp(4), pen);
            }
            for (int index = 0; index < 3; index++) {
                // The width is split into three equal slots, each trimmed 2dp on the left and 5dp
                // on the right, so small gaps show between the blocks.
                canvas.drawRoundRect(index * width / 3f + dp(2), dp(55), (index + 1) * width / 3f - dp(5),
                        dp(75), dp(5), dp(5), pen);
            }
            canvas.drawRoundRect(0, dp(108), width * .28f, dp(120), dp(4), dp(4), pen);
            canvas.drawRoundRect(width * .48f, dp(99), width, dp(135), dp(13), dp(13), pen);
        }
    }
}
