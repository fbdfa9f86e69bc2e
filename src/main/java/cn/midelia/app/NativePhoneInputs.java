/*
 * Builds a vertical form with a phone field, a row holding a code field and a send button, and a
 * caption below, then repaints it from a flow snapshot. Tapping the button runs the caller's send
 * callback. Each phone edit empties the code field and runs the changed callback, except while
 * clear() is resetting both fields. paint() works out enabled state, alpha, labels and the
 * button's spoken description from the snapshot, and writes to a view only when the value differs;
 * code() and phone() read the typed text back.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativePhoneInputs extends LinearLayout {
    private final Activity activity;
    private final Runnable changed;
    final EditText phone;
    final EditText code;
    final TextView send;
    final TextView purpose;
    // Suppresses the change callback while clear() empties both fields.
    private boolean clearing;

    NativePhoneInputs(Activity activity, Runnable send, Runnable changed) {
        super(activity);
        this.activity = activity;
        this.changed = changed;
        setOrientation(VERTICAL);
        setTag("native-phone-inputs");
        // The phone field is capped at 20 characters by the LengthFilter that field() installs.
        phone = field("\u624b\u673a\u53f7", "\u624b\u673a\u53f7", 20);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
        phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // A width of -1 is MATCH_PARENT, and the 56dp height matches the code row below so both
        // rows line up.
        addView(phone, new LayoutParams(-1, dp(56)));
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams lineParams = new LayoutParams(-1, dp(56));
        lineParams.topMargin = dp(12);
        addView(line, lineParams);

        // The code field is capped at 6 characters.
        code = field("\u77ed\u4fe1\u9a8c\u8bc1\u7801", "4\u4f4d\u9a8c\u8bc1\u7801", 6);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setAutofillHints("smsOTPCode");
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Zero width with weight 1 gives the code field whatever the 112dp button and its 8dp
        // margin leave.
        line.addView(code, new LayoutParams(0, -1, 1));
        this.send = new TextView(activity);
        this.send.setText("\u83b7\u53d6\u9a8c\u8bc1\u7801");
        this.send.setTextSize(13);
        this.send.setTextColor(0xfff2bdce);
        this.send.setIncludeFontPadding(false);
        this.send.setGravity(Gravity.CENTER);
        this.send.setSingleLine(true);
        this.send.setFocusable(true);
        this.send.setContentDescription("\u83b7\u53d6\u77ed\u4fe1\u9a8c\u8bc1\u7801");
        this.send.setBackground(background(0xff3d2938, 0xff795263));
        // Unqualified send here is the constructor's Runnable, which shadows the field; this.send
        // is the button.
        this.send.setOnClickListener(view -> send.run());
        NativePressFeedback.install(this.send, 12);
        LayoutParams sendParams = new LayoutParams(dp(112), -1);
        sendParams.leftMargin = dp(8);
        line.addView(this.send, sendParams);

        purpose = new TextView(activity);
        purpose.setText("\u4ec5\u7528\u4e8e\u8d26\u53f7\u9a8c\u8bc1 \u00b7 5\u5206\u949f\u5185\u6709\u6548");
        purpose.setTextSize(12);
        purpose.setTextColor(0xffc9afbd);
        purpose.setIncludeFontPadding(false);
        // A polite live region lets accessibility services announce the caption text whenever
        // paint() swaps it.
        purpose.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        LayoutParams purposeParams = new LayoutParams(-1, -2);
        purposeParams.topMargin = dp(8);
        addView(purpose, purposeParams);

        phone.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (!clearing) {
                    // A code typed for an earlier number is dropped on every phone edit; this
                    // watcher listens only to the phone field, so emptying the code does not
                    // re-enter it.
                    NativePhoneInputs.this.code.setText("");
                    if (NativePhoneInputs.this.changed != null) NativePhoneInputs.this.changed.run();
                }
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // The Next action moves focus to the code field and consumes the event; any other action
        // returns false so default handling still applies.
        phone.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_NEXT) {
                code.requestFocus();
                return true;
            }
            return false;
        });
    }

    /**
     * Both inputs are built here with the same styling; the label becomes the content description
     * and part of the tag, as "phone-" plus label. Saving is disabled, so the typed text is not
     * restored from saved instance state.
     */
    private EditText field(String label, String hint, int maxLength) {
        NativeFloatingInput input = new NativeFloatingInput(activity);
        input.setContentDescription(label);
        input.setTag("phone-" + label);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setTextColor(0xfff6e8e2);
        input.setHintTextColor(0xffbfa4b3);
        input.setIncludeFontPadding(false);
        input.setPadding(dp(14), 0, dp(14), 0);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setSaveEnabled(false);
        input.setBackground(background(0xff19141f, 0xff654657));
        input.setDefaultFocusHighlightEnabled(false);
        NativeInputAppearance.apply(input);
        input.prepare();
        return input;
    }

    /**
     * The snapshot's own enabled flag serves as the connected argument.
     */
    void paint(NativePhoneFlow.Snapshot state, boolean busy) {
        paint(state, busy, state.enabled);
    }

    void paint(NativePhoneFlow.Snapshot state, boolean busy, boolean connected) {
        // While the caller is busy or a send is in flight, both fields and the button are
        // disabled.
        boolean locked = busy || state.sending;
        enabled(phone, !locked);
        enabled(code, !locked);
        // Example: connected, not locked and retrySeconds 30 leaves the button disabled and
        // labelled with the 30-second countdown; only at 0 does it become enabled again.
        boolean sendEnabled = connected && !locked && state.retrySeconds == 0;
        enabled(send, sendEnabled);
        // Alpha follows the button's actual enabled state: full when enabled, 0.55 when dimmed.
        float alpha = send.isEnabled() ? 1f : 0.55f;
        if (send.getAlpha() != alpha) send.setAlpha(alpha);
        label(send, state.sending ? "\u53d1\u9001\u4e2d\u2026"
                : state.retrySeconds > 0 ? state.retrySeconds + "\u79d2\u540e\u91cd\u53d1" : "\u83b7\u53d6\u9a8c\u8bc1\u7801");
        // The caption switches to its second text only when the flow message starts with the given
        // prefix.
        label(purpose,
                !state.message.isEmpty() && state.message.startsWith("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001")
                        ? "\u9a8c\u8bc1\u7801\u77ed\u4fe1\u5df2\u53d1\u9001 \u00b7 5\u5206\u949f\u5185\u6709\u6548"
                        : "\u4ec5\u7528\u4e8e\u8d26\u53f7\u9a8c\u8bc1 \u00b7 5\u5206\u949f\u5185\u6709\u6548");
        String description = state.sending ? "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\u9a8c\u8bc1\u7801"
                : state.retrySeconds > 0 ? state.retrySeconds + "\u79d2\u540e\u53ef\u4ee5\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801"
                : "\u83b7\u53d6\u77ed\u4fe1\u9a8c\u8bc1\u7801";
        if (!TextUtils.equals(send.getContentDescription(), description)) send.setContentDescription(description);
    }

    /**
     * Writing only on change avoids redundant view updates on every paint.
     */
    private void enabled(View view, boolean value) {
        if (view.isEnabled() != value) view.setEnabled(value);
    }

    /**
     * Skipping equal text also keeps the live-region caption from being re-announced on every
     * paint.
     */
    private void label(TextView view, String value) {
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    String code() {
        return code.getText().toString();
    }

    String phone() {
        return phone.getText().toString();
    }

    /**
     * The clearing flag brackets both setText calls, so the phone watcher neither empties the code
     * again nor runs the changed callback.
     */
    void clear() {
        clearing = true;
        phone.setText("");
        code.setText("");
        clearing = false;
    }

    /**
     * Both fields and the button share a rounded background with 12dp corners and a 1dp stroke.
     */
    private GradientDrawable background(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding; for example, 56 at density 2.75 gives 154.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
