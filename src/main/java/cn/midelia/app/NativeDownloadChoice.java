/*
 * Shows a full-screen dialog that asks where a download should go and passes the chosen
 * Destination to a callback. show builds the view tree in code: a padded root that draws its own
 * scrim and dismisses on outside taps, and a width-capped, rounded, scrolling card holding a
 * header, subtitle, three option rows and a note. Three fields hold the state: dialog (at most one
 * open at a time), chosen (at most one choice per dialog) and closed (set permanently by close).
 * Only choose calls the callback; other dismissals end silently.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class NativeDownloadChoice {
    enum Destination { LOCAL, BROWSER, OTHER_APP }

    private final Activity activity;
    private Dialog dialog;
    private boolean chosen;
    private boolean closed;

    NativeDownloadChoice(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same as the three-argument form, without the extra re-download warning line.
     */
    void show(String title, Consumer<Destination> callback) {
        show(title, false, callback);
    }

    void show(String title, boolean exportWarning, Consumer<Destination> callback) {
        // A second show while a dialog is open does nothing, and nothing is shown after close or
        // once the activity is finishing.
        if (closed || activity.isFinishing() || this.dialog != null) return;
        chosen = false;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        this.dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Caps the card width before super.onMeasure, so FrameLayout measures the card at that
        // width. At density 2.75, 390dp is 1073px; a 1080px screen with 44px padding on each side
        // leaves 992, so 992 is used.
        FrameLayout root = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (getChildCount() > 0) {
                    View sheet = getChildAt(0);
                    int available = Math.max(0, View.MeasureSpec.getSize(widthMeasureSpec)
                            - getPaddingLeft() - getPaddingRight());
                    sheet.getLayoutParams().width = Math.min(dp(390), available);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // The starting padding comes from the current window metrics, so the first layout already
        // avoids system bars and cutouts before the insets listener runs.
        Insets bars = activity.getWindowManager().getCurrentWindowMetrics()
                .getWindowInsets().getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
        root.setPadding(bars.left + dp(16), bars.top + dp(16),
                bars.right + dp(16), bars.bottom + dp(16));
        // The root draws its own translucent black scrim, because the window dim is cleared
        // further down.
        root.setBackgroundColor(0xa6000000);
        root.setOnClickListener(view -> dialog.dismiss());

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setBackground(surface(0xff302330, 0xff241c2a, 24, 0xff795366));
        // Clipping to the background's rounded outline keeps scrolled rows inside the card's
        // corners.
        scroll.setClipToOutline(true);
        // An empty click listener makes the card clickable, so taps on it are consumed and do not
        // reach the root's dismiss listener.
        scroll.setOnClickListener(view -> {});

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(18), dp(20), dp(20));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = text("选择下载方式", 20, 0xfffff0eb);
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(
                0, -2, 1f));
        // A 44dp square keeps the close glyph an adequate touch target.
        TextView close = text("×", 28, 0xffe5b4cb);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭下载方式");
        close.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        header.addView(close, closeParams);
        content.addView(header);

        TextView subtitle = text(title, 13, 0xffc6b0bf);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        add(content, subtitle, 6);
        add(content, option("↓", "下载到手机",
                "在「下载记录」查看进度和文件", () ->
                        choose(dialog, Destination.LOCAL, callback)), 18);
        add(content, option("↗", "使用浏览器下载",
                "在浏览器查看进度和文件", () ->
                        choose(dialog, Destination.BROWSER, callback)), 10);
        add(content, option("⋯", "使用其他应用",
                "交给支持下载的应用", () ->
                        choose(dialog, Destination.OTHER_APP, callback)), 10);
        // The warning line is prepended only when exportWarning is true; the note about other apps
        // is always shown.
        TextView note = text((exportWarning ? "重新下载会再次消耗流量\n" : "") +
                "浏览器或其他应用的下载，请在对应应用查看", 12, 0xffbba4b3);
        note.setLineSpacing(dp(2), 1f);
        add(content, note, 14);

        root.addView(scroll, new FrameLayout.LayoutParams(
                -1, -2, Gravity.CENTER));
        // Padding is recomputed whenever insets change. CONSUMED stops the children from applying
        // the same insets again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets cut = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            root.setPadding(cut.left + dp(16), cut.top + dp(16),
                    cut.right + dp(16), cut.bottom + dp(16));
            return WindowInsets.CONSUMED;
        });
        // Clears the field only if it still points at this dialog, so a dialog opened later, for
        // example from inside the callback, is not forgotten.
        dialog.setOnDismissListener(ignored -> {
            if (this.dialog == dialog) this.dialog = null;
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // With a transparent window background, no dim, and MATCH_PARENT size, the root's own
        // scrim covers the whole screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        NativeWindowMotion.apply(window);
        SystemBarStyle.apply(window);
        dialog.show();
        // Insets are requested again after show so the listener runs with the window's real
        // insets.
        root.requestApplyInsets();
    }

    /**
     * Ignores taps from a stale dialog, repeated taps and taps after close. For destinations other
     * than LOCAL the exit animation is disabled before dismissing. The dialog field is cleared
     * before the callback, so the callback may call show again.
     */
    private void choose(Dialog current, Destination destination,
            Consumer<Destination> callback) {
        if (closed || chosen || dialog != current) return;
        chosen = true;
        Window window = current.getWindow();
        if (window != null && destination != Destination.LOCAL) {
            window.setWindowAnimations(0);
        }
        current.dismiss();
        dialog = null;
        callback.accept(destination);
    }

    private View option(String mark, String name, String detail,
            Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(14), dp(13), dp(12), dp(13));
        row.setMinimumHeight(dp(70));
        // The pressed entry must come first, because the empty state set matches every state.
        StateListDrawable back = new StateListDrawable();
        back.addState(new int[]{android.R.attr.state_pressed},
                surface(0xff563347, 0xff3b293a, 16, 0xffa36987));
        back.addState(new int[0],
                surface(0xff3c2939, 0xff2b2230, 16, 0xff67485c));
        row.setBackground(back);
        TextView icon = text(mark, 24, 0xffefacc7);
        icon.setGravity(Gravity.CENTER);
        row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(36)));
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(text(name, 16, 0xfffff0eb));
        TextView summary = text(detail, 12, 0xffc4abbc);
        summary.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams summaryParams =
                new LinearLayout.LayoutParams(-1, -2);
        summaryParams.topMargin = dp(5);
        labels.addView(summary, summaryParams);
        LinearLayout.LayoutParams labelParams =
                new LinearLayout.LayoutParams(0, -2, 1f);
        labelParams.leftMargin = dp(10);
        row.addView(labels, labelParams);
        TextView chevron = text("›", 23, 0xffd99bb7);
        chevron.setGravity(Gravity.CENTER);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(20), dp(36)));
        // The row is announced as one unit, with the name and detail joined together.
        row.setContentDescription(name + "，" + detail);
        row.setFocusable(true);
        row.setOnClickListener(view -> action.run());
        return row;
    }

    private TextView text(String value, int size, int color) {
        TextView result = new TextView(activity);
        result.setText(value);
        // setTextSize without a unit uses sp.
        result.setTextSize(size);
        result.setTextColor(color);
        result.setIncludeFontPadding(false);
        return result;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private GradientDrawable surface(int startColor, int endColor,
            int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor});
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Rounds to whole pixels: 16dp at density 2.75 is 44px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * After close, show refuses to run again. The window animation is removed so the dialog
     * disappears immediately.
     */
    void close() {
        closed = true;
        if (dialog != null) dialog.getWindow().setWindowAnimations(0);
        dismiss();
    }
}
