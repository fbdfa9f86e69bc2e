/*
 * An EditText that paints its own floating label. The real hint is made transparent, and onDraw
 * draws the hint, or the validation message in the error colour, at a size and baseline
 * interpolated by labelProgress, where 0 is centred at full text size and 1 is a compact 11sp line
 * near the top. Nothing of this happens until prepare() sets prepared. After that, focus and text
 * changes animate the label through settleLabel, attaching snaps it, and detaching cancels any
 * animation. When framed, refreshFrame swaps in a rounded background whose stroke shows the error,
 * focused or idle state.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;

final class NativeFloatingInput extends EditText {
    private static final int ERROR_COLOR = 0xFFFFB7CD;
    private boolean framed;
    private boolean prepared;
    private String validationHint = "";
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float labelProgress;
    private ValueAnimator labelMotion;

    NativeFloatingInput(Context context) {
        super(context);
    }

    String validationHint() {
        return validationHint;
    }

    /**
     * Returns false and skips redrawing when the hint is unchanged. A non-empty hint turns the
     * stroke and label to ERROR_COLOR and marks the accessibility node invalid.
     */
    boolean validationHint(String hint) {
        if (validationHint.equals(hint)) return false;
        validationHint = hint;
        refreshFrame();
        invalidate();
        return true;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo information) {
        super.onInitializeAccessibilityNodeInfo(information);
        if (!validationHint.isEmpty()) {
            information.setContentInvalid(true);
            information.setError(validationHint);
        }
    }

    void prepare() {
        prepare(true);
    }

    void prepare(boolean enableFrame) {
        framed = enableFrame;
        NativeInputAppearance.apply(this);
        // The horizontal padding is read after NativeInputAppearance.apply, so that padding is
        // kept. The top padding, 18dp when framed and 13dp when not, leaves room for the floated
        // label, and the bottom padding becomes zero.
        int left = getPaddingLeft();
        int right = getPaddingRight();
        setHintTextColor(Color.TRANSPARENT);
        setPadding(left, dp(enableFrame ? 18 : 13), right, 0);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setDefaultFocusHighlightEnabled(false);
        prepared = true;
        // The label is snapped here rather than animated, so a field that already has text starts
        // floated.
        labelProgress = shouldFloat() ? 1f : 0f;
        refreshFrame();
        invalidate();
    }

    private boolean shouldFloat() {
        return hasFocus() || length() > 0;
    }

    float labelProgress() {
        return labelProgress;
    }

    boolean labelFloated() {
        return shouldFloat();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (prepared) settleLabel();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previous) {
        super.onFocusChanged(focused, direction, previous);
        if (prepared) {
            refreshFrame();
            settleLabel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (prepared) {
            // The label is snapped because a detach may have cancelled the animation midway.
            labelProgress = shouldFloat() ? 1f : 0f;
            refreshFrame();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (labelMotion != null) {
            labelMotion.cancel();
            labelMotion = null;
        }
        super.onDetachedFromWindow();
    }

    private void settleLabel() {
        float target = shouldFloat() ? 1f : 0f;
        if (labelMotion != null) {
            labelMotion.cancel();
            labelMotion = null;
        }
        // The running animation is cancelled first, so the new one starts from wherever the label
        // currently is; reversing mid-flight continues smoothly instead of jumping.
        if (Math.abs(labelProgress - target) < .001f) return;
        // When the field is not laid out, not shown, or animators are disabled, the label jumps
        // straight to its target.
        if (!isLaidOut() || !isShown() || !ValueAnimator.areAnimatorsEnabled()) {
            labelProgress = target;
            invalidate();
            return;
        }
        labelMotion = ValueAnimator.ofFloat(labelProgress, target);
        // Floating up takes 140ms and settling back takes 120ms.
        labelMotion.setDuration(target > labelProgress ? 140 : 120);
        labelMotion.setInterpolator(new DecelerateInterpolator());
        labelMotion.addUpdateListener(animation -> {
            labelProgress = (Float) animation.getAnimatedValue();
            invalidate();
        });
        labelMotion.start();
    }

    private void refreshFrame() {
        if (!framed) return;
        // A new drawable is built on every call, and the stroke picks the error colour first, then
        // the focused colour, then the idle one.
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xFF19141F);
        frame.setCornerRadius(dp(12));
        frame.setStroke(dp(1), !validationHint.isEmpty() ? ERROR_COLOR
                : hasFocus() ? 0xFFB97E99 : 0xFF654657);
        setBackground(frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence source = validationHint.isEmpty() ? getHint() : validationHint;
        if (!prepared || TextUtils.isEmpty(source)) return;
        float normalSize = getTextSize();
        float compactSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 11f,
                getResources().getDisplayMetrics());
        labelPaint.setTypeface(getTypeface());
        // The size is a linear mix; for example, 48px text and a 33px compact size at progress 0.5
        // give 40.5px.
        labelPaint.setTextSize(normalSize + (compactSize - normalSize) * labelProgress);
        labelPaint.setColor(validationHint.isEmpty() ? 0xFFC6AAB9 : ERROR_COLOR);
        labelPaint.setAlpha(isEnabled() ? 255 : 145);
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        // This baseline centres the text vertically in the view; the other end places the ascent
        // 6dp from the top when framed and 2dp when not, and labelProgress moves between them.
        float center = (getHeight() - metrics.ascent - metrics.descent) / 2f;
        float top = dp(framed ? 6 : 2);
        float baseline = center + (top - metrics.ascent - center) * labelProgress;
        CharSequence label = TextUtils.ellipsize(source, labelPaint,
                Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()), TextUtils.TruncateAt.END);
        int clip = canvas.save();
        // The canvas is shifted back by the scroll offset so the label stays put while the typed
        // text scrolls.
        canvas.translate(getScrollX(), getScrollY());
        canvas.drawText(label.toString(), getPaddingLeft(), baseline, labelPaint);
        canvas.restoreToCount(clip);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
