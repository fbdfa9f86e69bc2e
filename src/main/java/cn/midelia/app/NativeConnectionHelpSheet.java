/*
 * Presents a connection-help panel in one of two ways: as a full-screen transparent dialog, or as
 * an overlay added to a container the host supplies, with both built by the same content factory.
 * show() and showWithin() do nothing when the sheet is closed, the activity is finishing or
 * destroyed, or a panel is already up. The primary button calls Host.openBackup(); success
 * dismisses the panel, and failure shows a throttled status line. dismiss() animates an embedded
 * panel out and then runs the host's close callback. close() marks the sheet permanently closed
 * and drops its view references, so later show calls return early.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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

final class NativeConnectionHelpSheet {
    /**
     * Returning false from openBackup keeps the panel open and shows the retry message in the
     * status line.
     */
    interface Host {
        boolean openBackup();
    }

    private final Activity activity;
    private final Host host;
    private Dialog dialog;
    /**
     * Set by showWithin and run once the embedded exit finishes; the detach listener clears it.
     */
    private Runnable closeHost;
    /**
     * Overlay currently in a host container; while non-null, the sheet counts as showing, even
     * during its exit animation.
     */
    private FrameLayout embedded;
    /**
     * Reassigned by every createContent call, so open and status always refer to the most recently
     * built panel.
     */
    private TextView open;
    private TextView status;
    private final NativeOpaqueCardMotion motion = new NativeOpaqueCardMotion();
    /**
     * Set when an embedded dismissal starts, so repeated dismiss calls and a late backup tap are
     * ignored until detach resets it.
     */
    private boolean embeddedClosing;
    /**
     * One-way flag set by close(); afterwards show, showWithin and openBackup all return early.
     */
    private boolean closed;
    /**
     * Blocks re-entry into openBackup while the host call is still running.
     */
    private boolean opening;

    NativeConnectionHelpSheet(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    private boolean isShowing() {
        // && binds tighter than ||, so this reads embedded != null || (dialog != null &&
        // dialog.isShowing()).
        return embedded != null || dialog != null && dialog.isShowing();
    }

    void show() {
        if (closed || activity.isFinishing() || activity.isDestroyed() || isShowing()) {
            return;
        }
        // A fresh Dialog is built on every show, replacing any earlier instance; isShowing has
        // already ruled out a visible one.
        build();
        dialog.show();
        Window window = dialog.getWindow();
        // Sized after show() to fill the screen, so the scrim and the inset padding cover the
        // whole display.
        window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        SystemBarStyle.apply(window);
        // Re-dispatches insets so the padding listener installed in build runs against the
        // full-screen window.
        window.getDecorView().requestApplyInsets();
    }

    private void build() {
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout layout = createContent(false);
        // Padding is the system-bar and cutout insets plus 16dp at the sides and 12dp at top and
        // bottom; for example, a 48px status bar at density 2 gives 48 + 24 = 72px of top padding.
        // Returning CONSUMED keeps the insets from reaching the children.
        layout.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets safe = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            layout.setPadding(
                    safe.left + dp(16),
                    safe.top + dp(12),
                    safe.right + dp(16),
                    safe.bottom + dp(12));
            return WindowInsets.CONSUMED;
        });
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // The window stays transparent and undimmed because the content layout paints its own
        // translucent scrim.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        NativeWindowMotion.apply(window);
        SystemBarStyle.apply(window);
    }

    /**
     * Adds the panel as a full-size child of container and hides sourceView; returns false,
     * changing nothing, when showing is not allowed.
     */
    boolean showWithin(FrameLayout container, View sourceView, Runnable closeHost) {
        if (closed || activity.isFinishing() || activity.isDestroyed() || isShowing()) {
            return false;
        }
        FrameLayout opened = createContent(true);
        embedded = opened;
        this.closeHost = closeHost;
        embeddedClosing = false;
        // Detach is the only place embedded state is reset; the identity check stops a listener
        // from an earlier overlay from clearing a newer one.
        opened.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {}

                    @Override public void onViewDetachedFromWindow(View view) {
                        if (embedded == opened) {
                            embedded = null;
                            NativeConnectionHelpSheet.this.closeHost = null;
                            embeddedClosing = false;
                            motion.finish();
                        }
                    }
                });
        sourceView.setVisibility(View.INVISIBLE);
        motion.enter(opened, opened.getChildAt(0), false);
        // -1 is MATCH_PARENT, so the overlay covers the container in both directions.
        container.addView(opened, new FrameLayout.LayoutParams(-1, -1));
        // Focus is taken here because createContent makes the layout focusable in touch mode.
        opened.requestFocus();
        return true;
    }

    /**
     * Returns a scrim layout whose single child is the panel; passing true leaves the scrim
     * transparent. Also reassigns the open and status fields.
     */
    private FrameLayout createContent(boolean embedded) {
        FrameLayout layout = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                if (getChildCount() > 0) {
                    // Cap the panel at 400dp inside the padded area.
                    View panel = getChildAt(0);
                    // Example: a 1080px spec at density 3 with 48px padding on each side leaves
                    // 984px, which is below dp(400) = 1200, so the panel gets 984px. The max(0, …)
                    // keeps the width non-negative when padding exceeds the spec size.
                    int maxWidth = Math.min(
                            dp(400),
                            Math.max(0,
                                    MeasureSpec.getSize(widthSpec)
                                            - getPaddingLeft()
                                            - getPaddingRight()));
                    panel.getLayoutParams().width = maxWidth;
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        layout.setTag("native-connection-help");
        layout.setBackgroundColor(embedded ? Color.TRANSPARENT : 0xAA000000);
        layout.setDefaultFocusHighlightEnabled(false);
        layout.setFocusableInTouchMode(true);
        layout.setAccessibilityPaneTitle("连接帮助");
        // Taps on the scrim outside the panel dismiss the sheet.
        layout.setOnClickListener(v -> dismiss());

        LinearLayout header = new LinearLayout(activity);
        header.setTag("connection-help-header");
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new LineIcon(), new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView title = text("连接帮助", 18, 0xFFFFF0EB);
        title.setTypeface(null, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        // Width 0 with weight 1 lets the title take all header width left after the icon.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, -2, 1);
        titleParams.leftMargin = dp(10);
        header.addView(title, titleParams);

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("connection-help-scroll");
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AppScrollStyle.applyDialog(scroll);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);

        TextView main = text("主站连接不顺畅时，可尝试备用网页版", 14, 0xFFFFF0EB);
        main.setTag("connection-help-main");
        main.setLineSpacing(dp(2), 1.4f);
        body.addView(main, new LinearLayout.LayoutParams(-1, -2));

        TextView domain = text("portal.example/web/", 12, 0xFFEFADC0);
        domain.setTag("connection-help-domain");
        domain.setPadding(dp(9), dp(5), dp(9), dp(5));
        domain.setBackground(surface(0xFF342738, 8, 0xFF604052));
        LinearLayout.LayoutParams domainParams = new LinearLayout.LayoutParams(
                -2, -2);
        domainParams.topMargin = dp(10);
        body.addView(domain, domainParams);

        LinearLayout notice = new LinearLayout(activity);
        notice.setOrientation(LinearLayout.VERTICAL);
        notice.setPadding(dp(12), dp(10), dp(12), dp(10));
        notice.setBackground(surface(0x173F2B3B, 12, 0x446A495E));
        TextView relogin = text("可能需要重新登录；App账号和下载记录保留", 13, 0xFFBFA7B5);
        relogin.setLineSpacing(dp(2), 1.35f);
        notice.addView(relogin, new LinearLayout.LayoutParams(-1, -2));
        View divider = new View(activity);
        divider.setBackgroundColor(0x356A495E);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.topMargin = dp(10);
        dividerParams.bottomMargin = dp(10);
        notice.addView(divider, dividerParams);
        TextView payment = text("刚付款请先核实订单，避免重复支付", 13, 0xFFBFA7B5);
        payment.setLineSpacing(dp(2), 1.35f);
        notice.addView(payment, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(
                -1, -2);
        noticeParams.topMargin = dp(14);
        body.addView(notice, noticeParams);

        TextView footnote = text("网页下载由浏览器管理；备用入口也受网络影响", 11, 0xFFBFA7B5);
        footnote.setLineSpacing(dp(2), 1.35f);
        LinearLayout.LayoutParams footnoteParams = new LinearLayout.LayoutParams(
                -1, -2);
        footnoteParams.topMargin = dp(12);
        body.addView(footnote, footnoteParams);

        // Hidden until openBackup fails; the polite live region lets screen readers pick up the
        // message when it appears.
        status = text("", 12, 0xFFEFADC0);
        status.setTag("connection-help-status");
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(10);
        body.addView(status, statusParams);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        // openBackup disables this button for the duration of the host call.
        open = action("打开备用网页", this::openBackup, true);
        open.setTag("connection-help-open");
        open.setContentDescription("在手机浏览器打开备用网页版 portal.example/web/");
        actions.addView(open, new LinearLayout.LayoutParams(-1, dp(44)));
        TextView cancel = action("暂不打开", this::dismiss, false);
        cancel.setTag("connection-help-cancel");
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                -1, dp(44));
        cancelParams.topMargin = dp(8);
        actions.addView(cancel, cancelParams);

        NativeReadingPanel panel = new NativeReadingPanel(
                activity, header, scroll, actions, 520, 12, 16);
        panel.setTag("connection-help-panel");
        panel.setPadding(dp(18), dp(12), dp(18), dp(16));
        panel.setBackground(DownloadUiStyle.surface(activity, 20));
        panel.setClipToOutline(true);
        panel.setDefaultFocusHighlightEnabled(false);
        // The empty listener consumes taps on the panel so they don't fall through to the scrim's
        // dismiss listener.
        panel.setOnClickListener(v -> {});
        // The -1 width is overwritten in onMeasure with the capped value; the panel is centered in
        // the padded area.
        layout.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        return layout;
    }

    private void openBackup() {
        // Ignored while closed, not showing, already opening, or during an embedded exit.
        if (closed || !isShowing() || opening || embeddedClosing) {
            return;
        }
        opening = true;
        open.setEnabled(false);
        boolean opened;
        // The finally block clears opening and re-enables the button even if the host throws; the
        // exception still propagates.
        try {
            opened = host.openBackup();
        } finally {
            opening = false;
            // close() may have run during the host call and set open to null.
            if (open != null) {
                open.setEnabled(true);
            }
        }
        // Re-checked because the host call may have closed or dismissed the sheet.
        if (closed || !isShowing()) {
            return;
        }
        if (opened) {
            dismiss();
        } else if (NativeTransientFeedback.allow(
                status, "未能打开浏览器，请稍后重试", 2_400L)) {
            status.setText("未能打开浏览器，请稍后重试");
            status.setVisibility(View.VISIBLE);
            status.announceForAccessibility(status.getText());
        }
    }

    /**
     * Size is passed to setTextSize, whose default unit is sp; font padding is turned off so the
     * line spacing follows the set values.
     */
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView action(String label, Runnable action, boolean primary) {
        TextView view = text(label, 14, 0xFFFFF0EB);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setMinHeight(dp(44));
        view.setBackground(DownloadUiStyle.button(activity, primary));
        view.setFocusable(true);
        NativePressFeedback.install(view, 12);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Radius is given in dp, and the stroke is always 1dp wide.
     */
    private GradientDrawable surface(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(float value) {
        // Rounds to the nearest pixel; for example, 16dp at density 2.75 gives 44px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * In the embedded case, only the first call acts: it runs closeHost at once when the sheet is
     * closed or the overlay has no ViewGroup parent, and otherwise plays the exit on the parent
     * container and runs closeHost afterwards. embedded stays set until detach. In the dialog
     * case, a showing dialog is simply dismissed.
     */
    void dismiss() {
        if (embedded != null) {
            if (embeddedClosing) {
                return;
            }
            embeddedClosing = true;
            // Captured before the motion starts because the detach listener clears the field.
            Runnable finish = closeHost;
            if (closed || !(embedded.getParent() instanceof ViewGroup)) {
                finish.run();
            } else {
                motion.exit((View) embedded.getParent(), embedded.getChildAt(0), finish);
            }
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    void close() {
        // Setting closed first makes dismiss take the immediate path, with no exit animation;
        // finish() then stops any motion still running.
        closed = true;
        dismiss();
        motion.finish();
        dialog = null;
        open = null;
        status = null;
    }

    /**
     * Draws a line icon in a 24-unit coordinate space: a circle, a vertical oval, a horizontal
     * line and two curves.
     */
    private final class LineIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();

        LineIcon() {
            super(NativeConnectionHelpSheet.this.activity);
            setDefaultFocusHighlightEnabled(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            float viewport = dp(24);
            // The scale is capped at 1 so the icon never grows past 24dp; for example, a 24dp view
            // at density 2 gives viewport 48px, scale 1 and unit 2, so the 1.6 stroke draws as
            // 3.2px.
            float scale = Math.min(1f,
                    Math.min(getWidth(), getHeight()) / viewport);
            canvas.translate((getWidth() - viewport * scale) / 2f,
                    (getHeight() - viewport * scale) / 2f);
            float unit = viewport * scale / 24f;
            canvas.scale(unit, unit);
            paint.setColor(0xFFEFADC0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The path object is reused, so it is reset each draw to avoid piling up segments from
            // earlier frames.
            path.reset();
            canvas.drawCircle(12f, 12f, 9f, paint);
            canvas.drawOval(8f, 3f, 16f, 21f, paint);
            path.moveTo(3f, 12f);
            path.lineTo(21f, 12f);
            path.moveTo(5f, 7f);
            path.quadTo(12f, 10f, 19f, 7f);
            path.moveTo(5f, 17f);
            path.quadTo(12f, 14f, 19f, 17f);
            canvas.drawPath(path, paint);
            canvas.restoreToCount(save);
        }
    }
}
