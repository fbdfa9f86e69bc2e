/*
 * Fills a NativeGrowthPanel with a modal tip about saving and clearing downloads. The tip has a
 * header with a drawn icon and a title, a scrollable pair of text sections, and a confirm button
 * that dismisses the panel. populate removes everything in the panel root before adding the card,
 * so calling it again rebuilds the tip rather than stacking a second one. TipPanel lays out the
 * three parts so that the header and button keep their size and the scrolling body gets the height
 * left over.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativeDownloadStorageTip {
    private final Activity activity;

    NativeDownloadStorageTip(Activity activity) { this.activity = activity; }

    /**
     * populate builds the header, the scroll area and the button, wraps them in a TipPanel, and
     * makes that card the root's only child. The button calls panel.dismiss, so the tip closes
     * itself.
     */
    void populate(NativeGrowthPanel panel) {
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setTag("download-storage-tip-header");
        head.addView(new LineIcon(),
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView title = text("保存与清理", 18, 0xFFFFF0EB);
        title.setTypeface(null, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        // A width of 0 with weight 1 gives the title all the space left after the 24dp icon and
        // its 10dp margin.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.leftMargin = dp(10);
        head.addView(title, titleParams);

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("download-storage-tip-scroll");
        // With fillViewport off, the content keeps its wrapped height, so short text does not
        // stretch the sections to fill the scroll area.
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AppScrollStyle.applyDialog(scroll);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(section("压缩包先解压",
                "确认解压后的图片或视频能打开，再清理原压缩包，腾出手机空间", "download-storage-tip-confirm"),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the second section gets a top margin: the first sits flush with the top of the
        // scroll area, and the 10dp gap separates the two cards.
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        second.topMargin = dp(10);
        content.addView(section("删除记录时可清理文件",
                "默认只删记录。勾选「同时删除手机文件」后，会一并删除本机下载的原文件，解压出来的文件仍会保留",
                "download-storage-tip-records"), second);
        // ScrollView is a FrameLayout, so its single child takes FrameLayout parameters.
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView confirm = text("我知道了", 14, 0xFFFFF0EB);
        confirm.setTag("download-storage-tip-done");
        confirm.setGravity(Gravity.CENTER);
        confirm.setPadding(dp(12), 0, dp(12), 0);
        confirm.setBackground(DownloadUiStyle.button(activity, true));
        confirm.setFocusable(true);
        confirm.setOnClickListener(v -> panel.dismiss());
        NativePressFeedback.install(confirm, 12);

        TipPanel body = new TipPanel(head, scroll, confirm);
        body.setTag("download-storage-tip-panel");
        body.setPadding(dp(18), dp(14), dp(18), dp(16));
        body.setBackground(DownloadUiStyle.surface(activity, 20));
        body.setDefaultFocusHighlightEnabled(false);
        // An empty listener makes the card clickable, so taps on the card are consumed by it and
        // do not pass to the root behind it.
        body.setOnClickListener(v -> { });
        panel.promptWidthCap(400);
        panel.root.setTag("download-storage-tip");
        panel.root.setBackgroundColor(0xAA000000);
        panel.root.setDefaultFocusHighlightEnabled(false);
        // Clearing the root first keeps one card only, even when populate runs on a panel that was
        // already filled.
        panel.root.removeAllViews();
        panel.root.addView(body,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Each section is a padded, rounded card with a bold heading above a looser-spaced
     * description. The tag is passed in so each card can be found by tag.
     */
    private LinearLayout section(String heading, String desc, String tag) {
        LinearLayout section = new LinearLayout(activity);
        section.setTag(tag);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x173F2B3B);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), 0x446A495E);
        section.setBackground(bg);
        TextView title = text(heading, 14, 0xFFEFADC0);
        title.setTypeface(null, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        title.setLineSpacing(dp(1), 1.2f);
        section.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView body = text(desc, 13, 0xFFBFA7B5);
        body.setLineSpacing(dp(2), 1.45f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(6);
        section.addView(body, params);
        return section;
    }

    /**
     * setTextSize with a plain number uses sp. Font padding is off so spacing comes only from the
     * margins and line spacing set by callers.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Rounds to whole pixels: 10dp at a density of 2.625 gives 26.25, which becomes 26.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a page outline with a folded corner and a check mark, using a 24-unit coordinate space
     * scaled to the view.
     */
    private final class LineIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();

        LineIcon() {
            super(activity);
            setDefaultFocusHighlightEnabled(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            float viewportSize = dp(24);
            // The scale is capped at 1, so the icon shrinks to fit a small view but never grows
            // past 24dp. At density 2 in an 18dp (36 px) view, the viewport is 48 px and the scale
            // is 0.75.
            float scale = Math.min(1f, Math.min(getWidth(), getHeight()) / viewportSize);
            float scaledSize = viewportSize * scale;
            // In a view larger than the icon, these offsets center the drawing.
            canvas.translate((getWidth() - scaledSize) / 2f,
                    (getHeight() - scaledSize) / 2f);
            // This converts path units to pixels: a 48 px scaled size gives 2, so the path's 24
            // units become 48 px.
            float vectorScale = scaledSize / 24f;
            canvas.scale(vectorScale, vectorScale);
            paint.setColor(0xFFEFADC0);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in path units and scales with the canvas, so 1.6 becomes 3.2 px
            // at a vector scale of 2.
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The path is a reused field, so it must be cleared before each rebuild or the shapes
            // would pile up.
            path.reset();
            // This draws the outline clockwise from the fold, with rounded corners, then closes
            // the folded corner back through (14,9).
            path.moveTo(14f, 3f);
            path.lineTo(6f, 3f);
            path.quadTo(4f, 3f, 4f, 5f);
            path.lineTo(4f, 19f);
            path.quadTo(4f, 21f, 6f, 21f);
            path.lineTo(18f, 21f);
            path.quadTo(20f, 21f, 20f, 19f);
            path.lineTo(20f, 9f);
            path.lineTo(14f, 3f);
            path.lineTo(14f, 9f);
            path.lineTo(20f, 9f);
            // A separate subpath draws the check mark.
            path.moveTo(8f, 15f);
            path.lineTo(11f, 18f);
            path.lineTo(16f, 12f);
            canvas.drawPath(path, paint);
            // Restoring to the saved count undoes the translate and the scale for any later
            // drawing.
            canvas.restoreToCount(save);
        }
    }

    /**
     * Stacks the header, body and footer vertically with 12dp gaps. The footer is measured first,
     * then the header, and the body gets only what remains, so long text scrolls instead of
     * pushing the button off the card.
     */
    private final class TipPanel extends ViewGroup {
        private final View header;
        private final View body;
        private final View footer;

        TipPanel(View header, View body, View footer) {
            super(activity);
            this.header = header;
            this.body = body;
            this.footer = footer;
            addView(header, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(body, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(footer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        }

        /**
         * Worked example at density 1, with an AT_MOST height of 800 and padding of 14 on top and
         * 16 below. The viewport is min(520, 800) = 520, so the content height is 490. The footer
         * takes 44, the header may use up to 490 − 44 − 24 = 422 and measures, say, 24. The body
         * may use up to 398; with 200 of text, the measured height is 24 + 200 + 44 + 24 + 30 =
         * 322.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int outerWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? dp(360) : MeasureSpec.getSize(widthSpec);
            int availableHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                    ? dp(520) : MeasureSpec.getSize(heightSpec);
            int viewportHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY
                    ? availableHeight : Math.min(dp(520), availableHeight);
            int contentWidth = Math.max(0,
                    outerWidth - getPaddingLeft() - getPaddingRight());
            int contentHeight = Math.max(0,
                    viewportHeight - getPaddingTop() - getPaddingBottom());
            int spacing = dp(12);
            // The footer is exactly 44dp unless the content height is smaller, in which case it
            // shrinks to fit.
            footer.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.min(dp(44), contentHeight),
                            MeasureSpec.EXACTLY));
            header.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0,
                            contentHeight - footer.getMeasuredHeight()
                            - spacing * 2), MeasureSpec.AT_MOST));
            // The body takes whatever height remains between header and footer.
            body.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0,
                            contentHeight - header.getMeasuredHeight()
                            - footer.getMeasuredHeight() - spacing * 2),
                            MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY
                                    ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
            int measuredContentHeight = header.getMeasuredHeight()
                    + body.getMeasuredHeight() + footer.getMeasuredHeight()
                    + spacing * 2;
            // resolveSize keeps the result within the parent's spec. An EXACTLY height wins over
            // the summed content height.
            setMeasuredDimension(
                    resolveSize(outerWidth, widthSpec),
                    resolveSize(measuredContentHeight + getPaddingTop()
                            + getPaddingBottom(), heightSpec));
        }

        @Override protected void onLayout(boolean changed, int left, int top,
                                          int right, int bottom) {
            int paddingLeft = getPaddingLeft();
            int paddingRight = getWidth() - getPaddingRight();
            int paddingTop = getPaddingTop();
            int spacing = dp(12);
            // The footer is pinned to the bottom edge. This matters when the card is taller than
            // its content.
            int footerTop = getHeight() - getPaddingBottom()
                    - footer.getMeasuredHeight();
            header.layout(paddingLeft, paddingTop, paddingRight,
                    paddingTop + header.getMeasuredHeight());
            int bodyTop = paddingTop + header.getMeasuredHeight() + spacing;
            // The body ends 12dp above the footer. The max keeps its height from going negative
            // when there is too little space.
            body.layout(paddingLeft, bodyTop, paddingRight,
                    Math.max(bodyTop, footerTop - spacing));
            footer.layout(paddingLeft, footerTop, paddingRight,
                    getHeight() - getPaddingBottom());
        }
    }
}
