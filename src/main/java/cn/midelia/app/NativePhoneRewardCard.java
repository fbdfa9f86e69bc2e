/*
 * Builds a horizontal tappable card with an amount badge, a column of heading and detail text, and
 * an arrow; it stays GONE until painted. paint() shows it only for an offered or pending reward,
 * while paintNewcomer() shows fixed text whenever asked. Both methods toggle the arrow,
 * clickability and focus by the linked flag, and both rebuild the spoken description from the
 * current texts.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativePhoneRewardCard extends LinearLayout {
    final TextView amount;
    final TextView heading;
    final TextView detail;
    final TextView arrow;
    private final Activity activity;

    NativePhoneRewardCard(Activity activity, Runnable open) {
        super(activity);
        this.activity = activity;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, dp(10), 0, dp(6));
        setMinimumHeight(dp(64));
        setTag("native-phone-reward");

        amount = text("+300", 16, 0xfff5bbcc);
        amount.setTypeface(null, Typeface.BOLD);
        amount.setGravity(Gravity.CENTER);
        amount.setSingleLine(true);
        amount.setPadding(dp(2), 0, dp(2), 0);
        // Auto-size shrinks the amount from 16 to 12 sp in 1 sp steps, since unit 2 is
        // COMPLEX_UNIT_SP, so it fits the 54dp badge.
        amount.setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, 2);
        GradientDrawable badge = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xff683449, 0xff422b3d});
        badge.setCornerRadius(dp(12));
        badge.setStroke(dp(1), 0xffa2607e);
        amount.setBackground(badge);
        addView(amount, new LayoutParams(dp(54), dp(48)));

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(VERTICAL);
        heading = text("", 14, 0xffffeee8);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setLineSpacing(dp(1), 1);
        copy.addView(heading, new LayoutParams(-1, -2));
        detail = text("", 12, 0xffd5bac7);
        detail.setLineSpacing(dp(1), 1);
        LayoutParams detailParams = new LayoutParams(-1, -2);
        detailParams.topMargin = dp(4);
        copy.addView(detail, detailParams);
        // Weight 1 with zero width gives the text column whatever the badge and arrow leave.
        LayoutParams copyParams = new LayoutParams(0, -2, 1);
        copyParams.leftMargin = dp(10);
        copyParams.rightMargin = dp(6);
        addView(copy, copyParams);

        arrow = text("\u203a", 24, 0xffefadc0);
        arrow.setGravity(Gravity.CENTER);
        addView(arrow, new LayoutParams(dp(20), dp(44)));

        // paint and paintNewcomer later override focus and clickability according to the linked
        // flag.
        setFocusable(true);
        setOnClickListener(view -> open.run());
        NativePressFeedback.install(this, 12);
        setVisibility(GONE);
    }

    void paint(NativePhoneReward reward, boolean linked) {
        // The card shows only when offer() holds (known, eligible and available) or for a known
        // pending reward; granted and ineligible rewards hide it.
        boolean show = reward.offer()
                || (reward.known && reward.state.equals("pending"));
        setVisibility(show ? VISIBLE : GONE);
        if (!show) return;
        boolean offer = reward.offer();
        boolean pending = reward.state.equals("pending");
        amount.setText(offer ? "+300" : "300");
        heading.setText(offer ? "\u7ed1\u5b9a\u624b\u673a\u53f7\u9886\u79ef\u5206"
                : pending ? "\u7ed1\u5b9a\u5956\u52b1\u5f85\u5230\u8d26" : "\u5df2\u9886\u53d6300\u79ef\u5206");
        detail.setText(offer ? "\u7528\u4e8e\u767b\u5f55\u548c\u627e\u56de\u8d26\u53f7"
                : pending ? "\u5df2\u5b8c\u6210\u7ed1\u5b9a，\u7b49\u5f85\u786e\u8ba4"
                : "\u624b\u673a\u53f7\u5df2\u7ed1\u5b9a，\u53ef\u7528\u9a8c\u8bc1\u7801\u767b\u5f55");
        // An unlinked card still displays but hides the arrow and ignores taps and focus.
        arrow.setVisibility(linked ? VISIBLE : GONE);
        setClickable(linked);
        setFocusable(linked);
        // The spoken description joins the heading, an amount phrase for offers only, the detail,
        // and a link hint when linked.
        setContentDescription(heading.getText() + "，" + (offer ? "可领取300积分，" : "")
                + detail.getText() + (linked ? "，查看手机号绑定" : ""));
    }

    /**
     * Ignores any reward data; whether it shows depends only on the show flag.
     */
    void paintNewcomer(boolean show, boolean linked) {
        setVisibility(show ? VISIBLE : GONE);
        if (!show) return;
        amount.setText("+300");
        heading.setText("绑定好友邀请码");
        detail.setText("首次绑定手机号时确认");
        arrow.setVisibility(linked ? VISIBLE : GONE);
        setClickable(linked);
        setFocusable(linked);
        setContentDescription(heading.getText()
                + "，首次验证手机号并确认邀请，符合条件可领取300积分");
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
