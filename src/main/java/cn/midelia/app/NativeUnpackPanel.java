/*
 * Builds the unpack guide screen: a scrolling column with a bold title, a subtitle and a
 * NativeUnpackHelpContent block, above a footer with a back button that stays at the bottom. The
 * constructor passes onClose to the back button, and onDownloadInstaller plus a copy-link action
 * to the help content. offline forwards state to that help content after construction.
 * copyWindowsLink is static, so it runs without a panel instance.
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

final class NativeUnpackPanel extends LinearLayout {
    private final Activity activity;
    /**
     * Kept as a field only so offline can reach the help content after the constructor returns.
     */
    private final NativeUnpackHelpContent help;

    NativeUnpackPanel(Activity activity, Runnable onClose,
                      Runnable onDownloadInstaller) {
        super(activity);
        this.activity = activity;
        // Both callbacks are first used later inside click lambdas, so checking here makes a null
        // fail at construction rather than on the first tap.
        Objects.requireNonNull(onClose, "onClose");
        Objects.requireNonNull(onDownloadInstaller, "onDownloadInstaller");
        setTag("download-unpack-guide");
        setOrientation(VERTICAL);
        // A clickable view consumes the touches it receives, so taps on the panel's empty areas
        // stop here.
        setClickable(true);
        setFocusableInTouchMode(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setBackground(new DownloadPageBackground(
                getResources().getDisplayMetrics().density));

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("unpack-guide-scroll");
        scroll.setFillViewport(false);
        AppScrollStyle.apply(scroll);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // With padding and no clipping, scrolled content stays visible inside the padded band
        // instead of being cut at the padding edge.
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(18), dp(20), dp(18), dp(18));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view whatever height the footer leaves, so the
        // footer stays visible and only the content scrolls.
        addView(scroll, new LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));
        TextView title = label("解压指南", 25, 0xfffff0eb);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setAccessibilityHeading(true);
        content.addView(title, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView subtitle = label(
                "下载完成后，按这三步打开作品", 13, 0xffbfa7b5);
        LayoutParams subtitleParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(7);
        content.addView(subtitle, subtitleParams);
        // The copy action closes over the constructor's activity and calls the static copy
        // routine, so the help content does not need a reference to this panel.
        help = new NativeUnpackHelpContent(activity, onDownloadInstaller,
                () -> copyWindowsLink(activity));
        LayoutParams helpParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        helpParams.topMargin = dp(18);
        content.addView(help, helpParams);

        LinearLayout footer = new LinearLayout(activity);
        footer.setTag("unpack-guide-footer");
        footer.setPadding(dp(18), dp(8), dp(18), dp(12));
        TextView back = label("返回", 14, 0xffefadc0);
        back.setContentDescription("关闭解压指南，返回上一页面");
        back.setTag("unpack-guide-back");
        back.setGravity(Gravity.CENTER);
        back.setMinHeight(dp(48));
        back.setPadding(dp(12), dp(9), dp(12), dp(9));
        back.setBackground(DownloadUiStyle.button(activity, false));
        NativePressFeedback.install(back, 12);
        back.setOnClickListener(ignored -> onClose.run());
        footer.addView(back, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footer, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        DownloadUiStyle.nonSelectable(this);
    }

    void offline(boolean value) {
        help.offline(value);
    }

    /**
     * NativeTransientFeedback.action acts as a gate: when it returns false the method returns with
     * no copy and no message.
     */
    static void copyWindowsLink(Activity activity) {
        if (!NativeTransientFeedback.action(
                activity, "copy-windows-unpack-link")) return;
        try {
            ClipboardManager clipboard = activity
                    .getSystemService(ClipboardManager.class);
            // A missing clipboard service is turned into an exception so that it and any runtime
            // failure from setPrimaryClip end in the same catch and show the same retry message.
            if (clipboard == null) throw new IllegalStateException();
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    "解压专家 Windows 下载链接",
                    "https://app-vendor.example/downloads/unzip-windows.exe"));
            NativeTransientFeedback.show(activity,
                    "下载链接已复制，可在电脑浏览器打开", Toast.LENGTH_SHORT);
        } catch (RuntimeException failed) {
            NativeTransientFeedback.show(activity,
                    "暂时无法复制，请稍后重试", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(18) is 49.5, which Math.round makes
     * 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * setTextSize with one argument uses sp units; removing font padding lets the margins set in
     * the constructor control the spacing exactly.
     */
    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }
}
