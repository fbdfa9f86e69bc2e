/*
 * Builds the age and purchase notice in two forms. One is a full-screen Dialog that show() builds
 * once and reuses. The other is an overlay that showWithin() builds fresh over a FrameLayout,
 * hiding a card while it is shown. Both forms use the same reader() layout, and summary() returns
 * a compact row whose tap runs the caller's Runnable. The embedded field is the mode flag that
 * isShowing, dismissFromUser and dismiss branch on. close() sets a permanent flag that makes later
 * show calls return early.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class NativeContentNotice {
    static final String TITLE = "内容与购买须知";
    static final String CONFIRM_REQUIRED = "请先确认已满18周岁，并阅读内容与购买须知";
    static final String ACKNOWLEDGEMENT = "我已年满18周岁，并已阅读内容与购买须知";

    /**
     * HEADINGS and COPY are parallel arrays: reader() loops over COPY.length and uses the same
     * index into HEADINGS, so an entry added to COPY alone throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] HEADINGS = {
        "成人向内容提示",
        "虚拟商品与交付",
        "退换与售后"
    };
    private static final String[] COPY = {
        "部分作品含成人向、性感或较强视觉表现内容，仅供年满18周岁用户浏览、购买与下载；未成年人请勿注册、购买或获取相关内容",
        "商品为数字图集或视频等虚拟内容，不提供实物。购买前请核对作品名称、预览、格式及使用要求",
        "对依法不适用七日无理由退货的数字化商品，在页面已明确告知并经确认后，交付或下载后不支持无理由退换。无法下载、文件损坏、重复支付或与描述不符，请保留订单并联系客服依法处理"
    };
    private static final int TEXT = 0xfffff0eb;
    private static final int MUTED = 0xffd1b8c0;
    private static final int PINK = 0xffefadc0;

    private final Activity activity;
    /**
     * Used only for the embedded overlay: showWithin starts its entry, and dismissWithin and
     * dismiss call finish() on it, plus change() to move the restored card.
     */
    private final NativeOpaqueCardMotion motion = new NativeOpaqueCardMotion();
    /**
     * Built on the first show() and reused afterwards; close() drops it.
     */
    private Dialog dialog;
    /**
     * Non-null exactly while the overlay is attached, so it must be cleared whenever the overlay
     * is removed or isShowing will keep reporting true.
     */
    private FrameLayout embedded;
    private View previousCard;
    /**
     * Set only by close() and never reset.
     */
    private boolean closed;

    NativeContentNotice(Activity activity) {
        this.activity = activity;
    }

    boolean isShowing() {
        // && binds tighter than ||, so an attached overlay counts as showing regardless of the
        // dialog, and a built but dismissed dialog does not.
        return embedded != null || dialog != null && dialog.isShowing();
    }

    boolean isEmbedded() { return embedded != null; }

    /**
     * The row does not open the notice itself. Passing this::show or a lambda calling showWithin
     * chooses the presentation, and the contentDescription gives screen readers the whole summary
     * as one string.
     */
    View summary(Runnable show) {
        LinearLayout row = new LinearLayout(activity);
        row.setTag("content-notice-summary");
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(surface(0xff2b2230, 12, 0xff604052));
        row.setContentDescription(
            "内容与购买须知，成人向内容，仅限年满18周岁；数字商品交付后不支持无理由退换，下载或质量问题可联系售后。点击阅读完整须知");
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(icon(activity), new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView text = text(TITLE, 13, TEXT);
        text.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
        textLp.leftMargin = dp(8);
        title.addView(text, textLp);
        TextView badge = text("18+", 11, PINK);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(7), dp(3), dp(7), dp(3));
        badge.setBackground(surface(0xff3d2938, 7, 0xff956378));
        title.addView(badge, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        TextView open = text("›", 20, PINK);
        open.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams openLp = new LinearLayout.LayoutParams(dp(16), dp(24));
        openLp.leftMargin = dp(5);
        title.addView(open, openLp);
        row.addView(title, new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        TextView detail = text("成人向内容 · 仅限年满18周岁\n数字商品交付后不支持无理由退换\n下载或质量问题可联系售后", 12, MUTED);
        detail.setLineSpacing(dp(2), 1.35f);
        LinearLayout.LayoutParams detailLp = new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        detailLp.topMargin = dp(6);
        row.addView(detail, detailLp);
        NativePressFeedback.install(row, 12);
        row.setOnClickListener(v -> show.run());
        return row;
    }

    void show() {
        // Ignored after close(), while the activity is finishing or destroyed, or when either form
        // is already up, so a second tap cannot stack the dialog over the overlay.
        if (closed || activity.isFinishing() || activity.isDestroyed() || isShowing()) return;
        if (dialog == null) build();
        dialog.show();
        Window window = dialog.getWindow();
        // The window is stretched to full screen after show(). requestApplyInsets then re-runs the
        // root's inset listener from build(), so the padding matches the current bars.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        SystemBarStyle.apply(window);
        window.getDecorView().requestApplyInsets();
    }

    private void build() {
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = reader(false);
        // Pads by the system bars and cutout plus a margin so the panel stays clear of them. For
        // example, a 24px status bar at density 2 gives a top padding of 24 + dp(12) = 48px.
        // Returning CONSUMED keeps the panel from receiving the insets again.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            root.setPadding(bars.left + dp(16), bars.top + dp(12), bars.right + dp(16), bars.bottom + dp(12));
            return WindowInsets.CONSUMED;
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // In dialog mode the root paints its own translucent backdrop, so the window dim is turned
        // off and the window background is made transparent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        NativeWindowMotion.apply(window);
        SystemBarStyle.apply(window);
    }

    /**
     * Unlike the reused dialog, each call builds a new overlay. The card becomes INVISIBLE rather
     * than GONE, so it keeps its layout slot for dismissWithin to restore.
     */
    void showWithin(FrameLayout parent, View card) {
        if (closed || activity.isFinishing() || activity.isDestroyed() || isShowing()) return;
        embedded = reader(true);
        previousCard = card;
        card.setVisibility(View.INVISIBLE);
        motion.enter(embedded, embedded.getChildAt(0), false);
        parent.addView(embedded, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        embedded.requestFocus();
    }

    /**
     * The embedded flag only picks the backdrop: transparent over a parent layout, translucent
     * black for the dialog. Child 0 of the root is always the panel, which onMeasure and
     * dismissWithin rely on.
     */
    private FrameLayout reader(boolean embedded) {
        FrameLayout root = new FrameLayout(activity) {
            // Keeps the panel no wider than 420dp and within the padded area.
            @Override protected void onMeasure(int w, int h) {
                // For example, a 1080px spec at density 3 with 48px padding on each side gives
                // min(1260, 984) = 984px. Math.max keeps the width at 0 if the padding exceeds the
                // spec.
                if (getChildCount() > 0) getChildAt(0).getLayoutParams().width =
                    Math.min(dp(420), Math.max(0, MeasureSpec.getSize(w) - getPaddingLeft() - getPaddingRight()));
                super.onMeasure(w, h);
            }
        };
        root.setTag("native-content-notice");
        root.setBackgroundColor(embedded ? 0 : 0xaa000000);
        root.setDefaultFocusHighlightEnabled(false);
        root.setFocusableInTouchMode(true);
        root.setAccessibilityPaneTitle(TITLE);
        // Taps on the backdrop dismiss the notice. The panel's empty click listener keeps taps
        // inside the panel from reaching this listener.
        root.setOnClickListener(v -> dismissFromUser());
        LinearLayout header = new LinearLayout(activity);
        header.setTag("content-notice-header");
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        View icon = icon(activity);
        titleRow.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView title = text(TITLE, 18, TEXT);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
        titleLp.leftMargin = dp(10);
        titleRow.addView(title, titleLp);
        TextView close = action("×", this::dismissFromUser, false);
        close.setTag("content-notice-close");
        close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        close.setContentDescription("关闭内容与购买须知");
        titleRow.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        header.addView(titleRow, new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        View divider = new View(activity);
        divider.setBackgroundColor(0x405f4254);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(1));
        dividerLp.topMargin = dp(8);
        dividerLp.bottomMargin = dp(4);
        header.addView(divider, dividerLp);

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("content-notice-scroll");
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        AppScrollStyle.applyDialog(scroll);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(4), 0, dp(12));
        for (int index = 0; index < COPY.length; index++) {
            // The numbers are 1-based and zero-padded, so index 0 gives "01", then two spaces and
            // the heading. Locale.ROOT keeps the digits ASCII.
            TextView heading = text(String.format(Locale.ROOT, "%02d  %s", index + 1, HEADINGS[index]), 14, PINK);
            heading.setTypeface(null, android.graphics.Typeface.BOLD);
            heading.setAccessibilityHeading(true);
            LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            headingLp.topMargin = dp(16);
            headingLp.bottomMargin = dp(8);
            body.addView(heading, headingLp);
            TextView copy = text(COPY[index], 14, TEXT);
            copy.setLineSpacing(dp(3), 1.5f);
            body.addView(copy, new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        scroll.addView(body, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView dismiss = action("我知道了", this::dismissFromUser, true);
        dismiss.setTag("content-notice-dismiss");
        dismiss.setMinHeight(dp(44));
        NativeReadingPanel panel = new NativeReadingPanel(activity, header, scroll, dismiss, 620, 0, 12);
        panel.setTag("content-notice-panel");
        panel.setPadding(dp(18), dp(12), dp(18), dp(16));
        panel.setBackground(surface(0xff261e2c, 20, 0xff805568));
        panel.setClipToOutline(true);
        panel.setDefaultFocusHighlightEnabled(false);
        panel.setOnClickListener(v -> {});
        // The MATCH_PARENT width is overwritten by the clamped width in the root's onMeasure, and
        // CENTER keeps the narrower panel centred.
        root.addView(panel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /**
     * Draws a shield outline with an exclamation mark in a 24×24 unit space that is scaled to the
     * view's size.
     */
    static View icon(Activity activity) {
        return new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                // For example, a 20dp view at density 3 is 60px wide, giving a scale of 2.5, so
                // the 1.5-unit stroke draws 3.75px wide.
                canvas.scale(getWidth() / 24f, getHeight() / 24f);
                paint.setColor(0xffeaa68e);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path shield = new Path();
                shield.moveTo(12f, 2f);
                shield.lineTo(20f, 5f);
                shield.lineTo(20f, 11f);
                shield.cubicTo(20f, 16f, 16f, 20f, 12f, 22f);
                shield.cubicTo(8f, 20f, 4f, 16f, 4f, 11f);
                shield.lineTo(4f, 5f);
                shield.close();
                canvas.drawPath(shield, paint);
                canvas.drawLine(12f, 7f, 12f, 12f, paint);
                canvas.drawCircle(12f, 16f, .5f, paint);
                canvas.restore();
            }
        };
    }

    /**
     * setTextSize(float) takes sp, so sizes follow the user's font scale.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView action(String value, Runnable run, boolean primary) {
        TextView view = text(value, 14, TEXT);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setBackground(primary ? surface(0xff803756, 12, 0xffb4698a) : new ColorDrawable(Color.TRANSPARENT));
        NativePressFeedback.install(view, 12);
        view.setOnClickListener(v -> run.run());
        return view;
    }

    private GradientDrawable surface(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel, so dp(12) at density 2.625 is 31.5, which rounds to 32.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void dismissFromUser() {
        if (embedded != null) dismissWithin(true);
        else dismiss();
    }

    /**
     * Precondition: embedded is non-null, which both callers check. The fields are cleared first
     * so isShowing turns false at once.
     */
    private void dismissWithin(boolean animate) {
        FrameLayout overlay = embedded;
        View card = previousCard;
        View panel = overlay.getChildAt(0);
        embedded = null;
        previousCard = null;
        // Takes the panel's current top in the parent's coordinates, including any in-flight
        // translation, before removal, so the card's animation starts where the panel was last
        // seen.
        float from = overlay.getTop() + panel.getTop() + panel.getTranslationY();
        motion.finish();
        if (overlay.getParent() instanceof ViewGroup parent) parent.removeView(overlay);
        card.setVisibility(View.VISIBLE);
        // Animates only on user dismissal and only while the card is attached; otherwise the card
        // simply reappears.
        if (animate && card.isAttachedToWindow()) motion.change(card, from);
    }

    /**
     * Closes whichever form is up, without the card animation.
     */
    void dismiss() {
        if (embedded != null) dismissWithin(false);
        motion.finish();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * The closed flag blocks all future shows, and nulling dialog drops the dismissed dialog.
     */
    void close() {
        closed = true;
        dismiss();
        dialog = null;
    }
}
