/*
 * A refresh button that shows a drawn glyph and a text label based on four polled suppliers: the
 * remaining wait, whether refreshing is allowed, whether a check is running, and the last result
 * string. paint is the one place that reads those suppliers and updates the text, enabled state,
 * accessibility text, checkmark and spinner. It reposts itself on the main-thread handler whenever
 * a phase ends or a countdown second changes. Clicks, attachment and visibility changes all call
 * paint. In the store-backed form, orderFeedback keeps the checking label up for at least
 * MIN_ORDER_FEEDBACK_MS, then shows the checked label for ORDER_RESULT_MS, tracked through
 * orderStarted and orderFinished.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class NativeOrderRefreshControl extends FrameLayout {
    /**
     * Least time the checking label stays visible, even when the check itself finishes sooner.
     */
    private static final long MIN_ORDER_FEEDBACK_MS = 360L;
    /**
     * How long the checked label stays after the checking phase ends, as long as a wait remains.
     */
    private static final long ORDER_RESULT_MS = 1_050L;
    private final java.util.function.LongSupplier waitMillis;
    private final java.util.function.BooleanSupplier ready;
    private final java.util.function.BooleanSupplier working;
    private final java.util.function.Supplier<String> result;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The single delayed repaint; paint removes it first, so at most one is pending.
     */
    private final Runnable tick = this::paint;
    private final String idleLabel;
    private boolean orderFeedback;
    private final Glyph glyph;
    final View icon;
    final TextView label;
    private ValueAnimator spin;
    private boolean recordLabel;
    /**
     * Both hold uptimeMillis values, and -1 means unset; a started check with no finish time is
     * still in the checking phase.
     */
    private long orderStarted = -1L;
    private long orderFinished = -1L;

    /**
     * Binds the store's methods to the suppliers. The main constructor has already painted once
     * before orderFeedback is turned on, so that first paint uses no feedback timing.
     */
    NativeOrderRefreshControl(Activity activity, NativeOrdersStore store) {
        this(activity, store::refreshWaitMillis, store::canRefresh, store::manualRefresh,
            store::refreshResult, "刷新订单", store::refresh);
        orderFeedback = true;
        // Lets the label shrink from 12 sp down to 10 sp in 1 sp steps instead of scrolling when
        // its text is long.
        label.setHorizontallyScrolling(false);
        label.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, 2);
        setTag("native-order-refresh");
    }

    NativeOrderRefreshControl(Activity activity, java.util.function.LongSupplier waitMillis,
                              java.util.function.BooleanSupplier ready, java.util.function.BooleanSupplier working,
                              java.util.function.Supplier<String> result, String idleLabel,
                              Runnable refresh) {
        super(activity);
        this.waitMillis = waitMillis;
        this.ready = ready;
        this.working = working;
        this.result = result;
        this.idleLabel = idleLabel;
        setFocusable(true);
        new NativeOriginalStyles(activity).surface(this, "#refresh-paid-orders");

        glyph = new Glyph(activity);
        icon = glyph;
        // A 16 dp icon 10 dp from the left edge; the label's 30 dp left margin keeps the text
        // clear of it.
        var iconParams = new LayoutParams(dp(16), dp(16), Gravity.CENTER_VERTICAL | Gravity.LEFT);
        iconParams.leftMargin = dp(10);
        addView(glyph, iconParams);

        label = new TextView(activity);
        label.setTextColor(-1069632);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER);
        var textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textParams.leftMargin = dp(30);
        textParams.rightMargin = dp(7);
        addView(label, textParams);

        // paint runs even when the click is refused, so the label and countdown still reflect the
        // current state.
        setOnClickListener(view -> {
            if (ready.getAsBoolean()) {
                refresh.run();
            }
            paint();
        });
        paint();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Switches to the custom measure and layout below, which centre the glyph and label as one
     * group. The text is capped at 13 dp, measured in pixels. setClickable(false) must follow
     * setOnClickListener, because setting a listener makes the label clickable again and touches
     * would stop reaching this view. Both children are hidden from accessibility, so this view's
     * content description is what gets read.
     */
    void configureRecordLabel(String id) {
        recordLabel = true;
        label.setTag(id);
        label.setGravity(Gravity.CENTER);
        label.setFontFeatureSettings("tnum");
        label.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            Math.min(label.getTextSize(), dp(13))
        );
        label.setOnClickListener(view -> performClick());
        label.setClickable(false);
        label.setFocusable(false);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!recordLabel) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Prefers 116 by 36 dp within the parent's limits. The label gets the width minus 38 dp,
        // floored at zero; at 116 dp that is 78 dp.
        int width = resolveSize(dp(116), widthMeasureSpec);
        int height = resolveSize(dp(36), heightMeasureSpec);
        setMeasuredDimension(width, height);
        glyph.measure(
            View.MeasureSpec.makeMeasureSpec(dp(16), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dp(16), View.MeasureSpec.EXACTLY)
        );
        label.measure(
            View.MeasureSpec.makeMeasureSpec(Math.max(0, width - dp(38)), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!recordLabel) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // Centres glyph, 6 dp gap and label as one block: in dp, 116 wide with content 16 + 6 + 78
        // = 100 starts at 8. The glyph is centred vertically, and the label fills the full height.
        int content = glyph.getMeasuredWidth() + dp(6) + label.getMeasuredWidth();
        int start = (getWidth() - content) / 2;
        int y = (getHeight() - glyph.getMeasuredHeight()) / 2;
        glyph.layout(start, y, start + glyph.getMeasuredWidth(), y + glyph.getMeasuredHeight());
        start += glyph.getMeasuredWidth() + dp(6);
        label.layout(start, 0, start + label.getMeasuredWidth(), getHeight());
    }

    void paint() {
        ui.removeCallbacks(tick);
        long wait = waitMillis.getAsLong();
        boolean checking = working.getAsBoolean();
        String currentResult = result.get();
        // Long.MAX_VALUE means no repaint is scheduled at the end.
        long nextTick = Long.MAX_VALUE;
        boolean resultVisible = false;
        if (orderFeedback) {
            long now = SystemClock.uptimeMillis();
            // 不可见或既未核对也无核对结果时清空反馈状态。
            if (!isShown() || (!checking && !"已核对".equals(currentResult))) {
                resetOrderFeedback();
            } else if (checking) {
                // The first checking frame stamps the start and later frames keep it. Clearing the
                // finish lets a check that begins during the result phase restart the checking
                // phase.
                if (orderStarted < 0L) {
                    orderStarted = now;
                }
                orderFinished = -1L;
            } else {
                if (orderStarted >= 0L) {
                    if (orderFinished < 0L) {
                        // The finish is pushed to at least 360 ms after the start. A check first
                        // seen at 1000 and done at 1100 shows checking until 1360, then the
                        // checked label until 2410.
                        orderFinished = Math.max(now, orderStarted + MIN_ORDER_FEEDBACK_MS);
                    }
                    checking = now < orderFinished;
                    // The checked label needs a remaining wait; once the wait runs out, the result
                    // phase ends early and feedback resets.
                    resultVisible = !checking
                        && now < orderFinished + ORDER_RESULT_MS && wait > 0L;
                    // 在“核对中”与“已核对”阶段结束时再次唤醒。
                    if (checking) {
                        nextTick = orderFinished - now;
                    } else if (resultVisible) {
                        nextTick = orderFinished + ORDER_RESULT_MS - now;
                    } else {
                        resetOrderFeedback();
                    }
                }
            }
        }

        // 仅在可见时旋转图标。
        boolean animate = checking && isShown();
        // Priority is checking, then checked, then the countdown, then a failed result, then
        // idleLabel. Seconds round up: a wait of 1001 shows 2 and a wait of 1000 shows 1. A failed
        // result switches the countdown suffix to retry.
        String next = checking ? "核对中…"
            : resultVisible ? "已核对"
                : wait > 0L ? (wait + 999L) / 1_000L + "秒后可"
                + ("失败".equals(currentResult) ? "重试" : "刷新")
                : "失败".equals(currentResult) ? "重新核对" : idleLabel;
        // Skipping an unchanged text avoids restarting the fade on every tick; the fade runs only
        // when entering a feedback phase.
        if (!next.contentEquals(label.getText())) {
            label.setText(next);
            if (orderFeedback && isShown() && ValueAnimator.areAnimatorsEnabled() && (checking || resultVisible)) {
                label.animate().cancel();
                label.setAlpha(0.68f);
                label.animate().alpha(1f).setDuration(140L).start();
            }
        }
        // Enabled state follows ready alone, so the button can be disabled during the countdown
        // without any check running.
        setEnabled(ready.getAsBoolean());
        label.setEnabled(isEnabled());
        String contentDescription = next + (!checking && wait > 0L ? "，稍后可再次核对" : "");
        if (!contentDescription.contentEquals(getContentDescription() == null ? "" : getContentDescription())) {
            setContentDescription(contentDescription);
        }
        // The checkmark depends on the result string rather than resultVisible, so it stays for
        // the whole countdown after a checked result.
        boolean done = !checking && wait > 0L && "已核对".equals(currentResult);
        if (glyph.done != done) {
            glyph.done = done;
            glyph.invalidate();
        }

        // The spinner is only created while system animations are enabled; otherwise the glyph
        // stays still and only the text changes.
        if (animate && spin == null && ValueAnimator.areAnimatorsEnabled()) {
            spin = ValueAnimator.ofFloat(0f, 360f);
            spin.setDuration(850L);
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            spin.addUpdateListener(animation -> glyph.setRotation((float) animation.getAnimatedValue()));
            spin.start();
        } else if (!animate && spin != null) {
            spin.cancel();
            spin = null;
            glyph.setRotation(0f);
        }
        // (wait - 1) % 1000 + 1 is the time until the shown second changes: a wait of 2300 gives
        // 300, and 2000 gives 1000. The generic form samples every 250 ms or at the end of the
        // wait, whichever comes first.
        if (isShown() && wait > 0L && !checking && !resultVisible) {
            // 倒计时：订单控件按整秒边界唤醒，其余按最多 250ms 采样。
            nextTick = Math.min(nextTick, recordLabel
                ? (wait - 1L) % 1_000L + 1L
                : orderFeedback ? (wait - 1L) % 1_000L + 1L : Math.min(250L, wait));
        }
        if (nextTick < Long.MAX_VALUE) {
            ui.postDelayed(tick, nextTick);
        }
    }

    void resetOrderFeedback() {
        orderStarted = -1L;
        orderFinished = -1L;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        paint();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // 构造期间也可能进入这里；此时文本视图还没创建。
        if (label != null) {
            paint();
        }
    }

    /**
     * Cancels the pending tick and clears feedback timing, the fade and the rotation, so attaching
     * again starts from a clean paint.
     */
    @Override
    protected void onDetachedFromWindow() {
        ui.removeCallbacks(tick);
        resetOrderFeedback();
        label.animate().cancel();
        label.setAlpha(1f);
        if (spin != null) {
            spin.cancel();
            spin = null;
        }
        glyph.setRotation(0f);
        super.onDetachedFromWindow();
    }

    /** 自绘刷新符号与完成标记。 */
    private final class Glyph extends View {
        /**
         * Stroke settings are reapplied on every draw; the color matches the label text.
         */
        final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean done;

        Glyph(Activity activity) {
            super(activity);
        }

        /**
         * Draws on a 24-unit grid scaled to the view: when done, a checkmark; otherwise two
         * opposite 130-degree arcs, each with an arrowhead at its end.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1.8f);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setColor(-1069632);
            var path = new Path();
            if (done) {
                path.moveTo(5f, 12f);
                path.lineTo(10f, 17f);
                path.lineTo(19f, 7f);
            } else {
                canvas.drawArc(4f, 4f, 20f, 20f, 205f, 130f, false, strokePaint);
                canvas.drawArc(4f, 4f, 20f, 20f, 25f, 130f, false, strokePaint);
                path.moveTo(15.2f, 8.8f);
                path.lineTo(19.3f, 8.6f);
                path.lineTo(19.1f, 4.4f);
                path.moveTo(8.8f, 15.2f);
                path.lineTo(4.7f, 15.4f);
                path.lineTo(4.9f, 19.6f);
            }
            canvas.drawPath(path, strokePaint);
            canvas.restore();
        }
    }
}
