/*
 * Builds a card for one unpack tool, in a Windows or Android variant chosen by the windows flag:
 * an icon drawn in code, a bold title with a size line, and a fixed-width action button that runs
 * onAction. The icon draws its outlines in a fixed 36 by 43 unit grid scaled to its actual size.
 * onMeasure picks a side-by-side or stacked arrangement before each measure pass and rewrites the
 * two children's layout params only when that choice changes. The stacked field remembers the
 * current arrangement between passes, and the constructor builds the side-by-side arrangement.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeUnpackToolCard extends LinearLayout {
    private final LinearLayout heading;
    private final TextView action;
    /**
     * Starts false, matching LinearLayout's default horizontal orientation and the side-by-side
     * params set in the constructor.
     */
    private boolean stacked;

    NativeUnpackToolCard(Activity activity, boolean windows, Runnable onAction) {
        super(activity);
        setTag(windows ? "unpack-tool-windows" : "unpack-tool-android");
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(12), dp(13), dp(12), dp(13));
        setBackground(DownloadUiStyle.surface(activity, 17));

        heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        View icon = new View(activity) {
            private final Paint p = new Paint(
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // save and restore confine the scale to this draw call, so the canvas transform is
                // back to normal when onDraw returns.
                canvas.save();
                // Maps the 36 by 43 drawing grid onto the view; since the view is sized dp(36) by
                // dp(43), both factors equal the display density, for example 3 at density 3.
                canvas.scale(getWidth() / 36f, getHeight() / 43f);
                p.setColor(0xfff9cee2);
                p.setStyle(Paint.Style.STROKE);
                // The stroke width is in grid units and is scaled too, so at a scale of 3 it draws
                // 4.2 pixels wide.
                p.setStrokeWidth(1.4f);
                // The Windows shape is a wide rounded outline with a vertical stem and a base line
                // under it; the other is a tall rounded outline with a short top line and a small
                // circle near the bottom.
                if (windows) {
                    canvas.drawRoundRect(7, 12, 29, 27, 2, 2, p);
                    canvas.drawLine(18, 27, 18, 31, p);
                    canvas.drawLine(12, 31, 24, 31, p);
                } else {
                    canvas.drawRoundRect(11, 9, 25, 34, 2, 2, p);
                    canvas.drawLine(16, 12, 20, 12, p);
                    canvas.drawCircle(18, 30, .7f, p);
                }
                canvas.restore();
            }
        };
        GradientDrawable box = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xff79546b, 0xff543548});
        box.setCornerRadius(dp(10));
        box.setStroke(dp(1), 0xffb58ba5);
        icon.setBackground(box);
        // The icon is hidden from screen readers because the title next to it already names the
        // tool.
        icon.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        heading.addView(icon, new LayoutParams(dp(36), dp(43)));

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(VERTICAL);
        TextView title = text(activity, windows ? "解压专家 · 电脑" :
                "解压专家 · 安卓", 14, 0xfff8eeea);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        text.addView(title, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView detail = text(activity, windows ? "Windows · EXE · 18.3 MB" :
                "APK · 59.7 MB", 12, 0xffbfa7b5);
        LayoutParams detailParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(5);
        text.addView(detail, detailParams);
        LayoutParams textParams = new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = dp(10);
        heading.addView(text, textParams);
        // Width 0 with weight 1 lets the heading take whatever width remains after the action's 96
        // dp and its 10 dp left margin.
        addView(heading, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        action = text(activity,
                windows ? "复制电脑链接" : "前往浏览器", 13, 0xffffecf1);
        action.setTag(windows ? "unpack-tool-windows-action" :
                "unpack-tool-android-action");
        action.setGravity(Gravity.CENTER);
        action.setMinHeight(dp(44));
        action.setPadding(dp(8), dp(8), dp(8), dp(8));
        action.setBackground(DownloadUiStyle.button(activity, !windows));
        // The description adds the platform, file type and size that the short button label leaves
        // out, so a screen reader announces them.
        action.setContentDescription(windows ?
                "复制电脑版下载链接，在 Windows 电脑下载 EXE，18.3 MB" :
                "前往浏览器下载解压专家安卓安装包，APK，59.7 MB");
        NativePressFeedback.install(action, 12);
        action.setOnClickListener(ignored -> onAction.run());
        LayoutParams actionParams = new LayoutParams(dp(96),
                LayoutParams.WRAP_CONTENT);
        actionParams.leftMargin = dp(10);
        addView(action, actionParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width the size carries no limit, so in that mode only the font scale
        // can switch to stacking.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Put the action under the heading on narrow widths or large font scales.
        boolean useStack = mode != MeasureSpec.UNSPECIFIED &&
                width < dp(300) ||
                getResources().getConfiguration().fontScale > 1.3f;
        // Params change only on a switch, because setLayoutParams requests a new layout; doing it
        // on every pass would keep requesting layouts from inside measure.
        if (useStack != stacked) {
            stacked = useStack;
            setOrientation(stacked ? VERTICAL : HORIZONTAL);
            LayoutParams headingParams =
                    (LayoutParams) heading.getLayoutParams();
            headingParams.width = stacked ? LayoutParams.MATCH_PARENT : 0;
            headingParams.weight = stacked ? 0 : 1;
            heading.setLayoutParams(headingParams);
            LayoutParams actionParams =
                    (LayoutParams) action.getLayoutParams();
            // When stacked, the action spans the full width and its 10 dp gap moves from the left
            // margin to the top margin.
            actionParams.width = stacked ? LayoutParams.MATCH_PARENT : dp(96);
            actionParams.leftMargin = stacked ? 0 : dp(10);
            actionParams.topMargin = stacked ? dp(10) : 0;
            action.setLayoutParams(actionParams);
        }
        // The superclass measures after the params are updated, so this same pass already uses the
        // new orientation.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private TextView text(Activity activity, String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
