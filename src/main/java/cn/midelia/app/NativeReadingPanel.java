/*
 * Stacks a header, a body and a footer vertically, with pixel gaps converted from dp, and caps the
 * height at a dp maximum unless the parent fixes it. onMeasure sizes the footer first, then the
 * header in what remains, then the body in the rest. onLayout puts the header at the top, pins the
 * footer to the bottom and stretches the body between them.
 */
package cn.midelia.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class NativeReadingPanel extends ViewGroup {
    private final View header, body, footer;
    private final int maximum, bodyGap, footerGap;

    NativeReadingPanel(Activity activity, View head, View content, View bottom,
                       int maximumDp, int bodyGapDp, int footerGapDp) {
        super(activity);
        header = head;
        body = content;
        footer = bottom;
        // dp values become pixels once using the display density; for example, 480 dp at density
        // 2.0 becomes 960 px.
        float density = getResources().getDisplayMetrics().density;
        maximum = Math.round(maximumDp * density);
        bodyGap = Math.round(bodyGapDp * density);
        footerGap = Math.round(footerGapDp * density);
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With no width limit, the panel falls back to 360 dp.
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(360 * getResources().getDisplayMetrics().density)
                : MeasureSpec.getSize(widthSpec);
        int mode = MeasureSpec.getMode(heightSpec), available = MeasureSpec.getSize(heightSpec);
        // UNSPECIFIED uses the maximum, EXACTLY uses the given size even beyond the maximum, and
        // AT_MOST takes the smaller of the two.
        int height = mode == MeasureSpec.UNSPECIFIED ? maximum
                : mode == MeasureSpec.EXACTLY ? available : Math.min(maximum, available);
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int childWidth = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
        // The footer is measured first so the header and body never squeeze it; the header then
        // gets what the footer and both gaps leave.
        footer.measure(childWidth, MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST));
        header.measure(childWidth, MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight
                - footer.getMeasuredHeight() - bodyGap - footerGap), MeasureSpec.AT_MOST));
        // The body gets the remaining height. It is EXACTLY only when the parent fixes the height,
        // so it fills the gap; otherwise it may shrink to its content.
        body.measure(childWidth, MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight
                - header.getMeasuredHeight() - footer.getMeasuredHeight() - bodyGap - footerGap),
                mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST));
        int measuredHeight = getPaddingTop() + header.getMeasuredHeight() + bodyGap
                + body.getMeasuredHeight() + footerGap + footer.getMeasuredHeight() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(measuredHeight, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = getPaddingLeft(), r = getWidth() - getPaddingRight(), t = getPaddingTop();
        int b = getHeight() - getPaddingBottom(), footTop = b - footer.getMeasuredHeight();
        header.layout(l, t, r, t + header.getMeasuredHeight());
        int bodyTop = t + header.getMeasuredHeight() + bodyGap;
        // The body ends one gap above the footer, clamped to bodyTop so that an overfull panel
        // gives the body zero height rather than a negative one.
        body.layout(l, bodyTop, r, Math.max(bodyTop, footTop - footerGap));
        footer.layout(l, footTop, r, b);
    }
}
