/*
 * Builds the invitation-code block of a sign-in form as a vertical layout that starts hidden, and
 * only paint shows it. When a NativeInvitePending is given, the block shows a panel with a status
 * line, a cancel action and a hint while that source is settling or usable for the current owner.
 * Otherwise it shows an optional typed code field limited to ten characters. Callers update owner
 * on account changes and call paint or paintBinding with each flow snapshot. Before proceeding
 * they call prepare, show waitMessage when it returns false, and then read value for the code to
 * submit.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeInviteInputs extends LinearLayout {
    private final Activity activity;
    /**
     * Shared invitation-source state; may be null, in which case only the typed code matters and
     * prepare succeeds unless text was typed before eligibility is confirmed.
     */
    private final NativeInvitePending pending;
    /**
     * Local account id the pending source is matched against; 0 is treated as a guest, which by
     * itself is enough for paint to show the block on a mounted route.
     */
    private long owner;
    private final LinearLayout automatic;
    final EditText code;
    final TextView summary;
    final TextView cancel;
    final TextView hint;
    final TextView toggle;
    private LinearLayout manual;
    /**
     * Starts true and clear restores it; value and prepare ignore typed text while it is false.
     */
    private boolean manualOpen = true;
    /**
     * Set by paint from snapshot.enabled && snapshot.canApplyCode. Until it is true, value returns
     * an empty string and prepare refuses typed text.
     */
    private boolean eligibleConfirmed;
    /**
     * Once paintBinding runs, this stays true for the life of the view, keeping the block visible
     * and the field enabled without confirmed eligibility.
     */
    private boolean bindingMode;
    /**
     * Copied from the last paint call; while true the cancel action does nothing and the field is
     * disabled.
     */
    private boolean busy;

    NativeInviteInputs(Activity activity, NativeInvitePending pending, long owner) {
        super(activity);
        this.activity = activity;
        this.pending = pending;
        this.owner = owner;
        setOrientation(VERTICAL);
        setTag("native-invite-inputs");
        automatic = new LinearLayout(activity);
        automatic.setOrientation(VERTICAL);
        automatic.setPadding(dp(12), dp(10), dp(12), dp(10));
        automatic.setBackground(background(0xff402b3b, 0xff8d5b75));
        LinearLayout automaticTop = new LinearLayout(activity);
        automaticTop.setGravity(Gravity.CENTER_VERTICAL);
        summary = text("已通过好友邀请", 15, 0xfff7c4d6);
        summary.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        automaticTop.addView(summary, summaryParams);
        cancel = text("取消邀请", 12, 0xffe6b1c8);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(dp(8), 0, 0, 0);
        cancel.setMinHeight(dp(44));
        cancel.setFocusable(true);
        // Ignored while busy. A cancelled source is locked, and a locked pending state hides the
        // whole block on the next paint.
        cancel.setOnClickListener(v -> {
            if (!busy && pending != null) pending.cancel();
        });
        automaticTop.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        automatic.addView(automaticTop, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hint = text("完成首次手机验证，符合条件时你可得300积分", 13, 0xffdbc1ce);
        hint.setLineSpacing(dp(2), 1.15f);
        automatic.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(automatic, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toggle = text("使用备用邀请码（可选）", 13, 0xffe9b4ca);
        toggle.setMinHeight(dp(44));
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        toggle.setFocusable(true);
        toggle.setOnClickListener(v -> {
            if (busy) return;
            manualOpen = !manualOpen;
            manual.setVisibility(manualOpen ? View.VISIBLE : View.GONE);
            toggle.setText(manualOpen ? "收起备用邀请码" : "使用备用邀请码（可选）");
        });
        addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        manual = new LinearLayout(activity);
        manual.setOrientation(VERTICAL);
        code = new NativeFloatingInput(activity);
        code.setHint("邀请码（选填）");
        code.setContentDescription("好友邀请码，选填");
        code.setTextSize(16);
        code.setTextColor(0xfff6e8e2);
        code.setHintTextColor(0xffbfa4b3);
        code.setSingleLine(true);
        code.setIncludeFontPadding(false);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // At most ten characters can be typed. State saving is off, so the framework does not
        // restore an earlier entry when the view is recreated.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        code.setSaveEnabled(false);
        code.setPadding(dp(14), 0, dp(14), 0);
        code.setBackground(background(0xff19141f, 0xff795263));
        NativeInputAppearance.apply(code);
        ((NativeFloatingInput) code).prepare();
        manual.addView(code, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        TextView note = text("填写好友邀请码，首次验证后可领300积分", 12, 0xffd5bac7);
        note.setPadding(0, dp(7), 0, 0);
        manual.addView(note, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(manual, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The toggle row stays hidden here and in paint, so the typed field shows whenever no
        // automatic panel is active and manualOpen holds.
        manual.setVisibility(View.VISIBLE);
        toggle.setText("邀请码（选填）");
        toggle.setClickable(false);
        toggle.setVisibility(View.GONE);
        // Hidden until the first paint decides whether the block applies.
        setVisibility(View.GONE);
    }

    NativeInviteInputs(Activity activity) { this(activity, null, 0L); }

    /**
     * The pending source's code for this owner wins. A cancelled or confirmed source yields no
     * code even if text was typed; otherwise the trimmed typed text is returned.
     */
    String value() {
        if (!eligibleConfirmed) {
            return "";
        }
        if (pending != null) {
            String pendingCode = pending.code(owner);
            if (!pendingCode.isEmpty()) {
                return pendingCode;
            }
            if (pending.locked()) {
                return "";
            }
        }
        return manualOpen ? code.getText().toString().trim() : "";
    }

    /**
     * Switching accounts wipes the typed code so it cannot carry over to another owner; repeating
     * the same id keeps it.
     */
    void owner(long owner) {
        if (this.owner != owner) {
            this.owner = owner;
            clear();
        }
    }

    /**
     * Returns false when the caller must wait. Example: eligibility is confirmed, pending is EMPTY
     * and a valid code was typed. capture stores it as PENDING and starts a save, which sets
     * saving before returning. With a store that reports later, as Disk does, this call returns
     * false, and a later call after the save finishes returns true.
     */
    boolean prepare() {
        if (!eligibleConfirmed
                && (!code.getText().toString().trim().isEmpty()
                || pending != null && pending.hasSource())) return false;
        if (pending == null) {
            return true;
        }
        // A source that is still loading, saving, failed, not yet eligible or owned by another
        // account blocks progress until it settles or is cancelled.
        if (pending.hasSource() && (!pending.loaded() || pending.saving()
                || pending.blocked() || !eligibleConfirmed || pending.scopeMismatch(owner))) {
            return false;
        }
        String typed = manualOpen ? code.getText().toString().trim() : "";
        if (pending.state().equals(NativeInvitePending.EMPTY)
                && eligibleConfirmed
                && !typed.isEmpty()) {
            // Text that normalizes to nothing is not captured and does not block; value still
            // returns the raw trimmed text in that case.
            if (NativeInviteFlow.normalizeCode(typed).isEmpty()) return true;
            pending.capture(typed, owner);
            return !pending.saving() && !pending.blocked();
        }
        return true;
    }

    /**
     * Checks the same conditions prepare waits on, testing the wrong-account case before the
     * failed-restore case; anything else is reported as still verifying and saving.
     */
    String waitMessage() {
        return pending != null && pending.scopeMismatch(owner)
                ? "本次邀请属于原账号，请先登录原账号，或取消邀请后继续"
                : pending != null && pending.blocked()
                ? "邀请来源暂未恢复，请重试或选择取消邀请"
                : "正在核验和保存好友邀请，请稍候再获取验证码，或取消邀请后继续";
    }

    void clear() { code.setText(""); manualOpen = true; }

    /**
     * Same as paint, but first switches the block permanently into binding mode.
     */
    void paintBinding(NativeInviteFlow.Snapshot snapshot, boolean routeMounted, boolean busy) {
        bindingMode = true;
        paint(snapshot, routeMounted, busy);
    }

    /**
     * When the route is mounted and the flow is enabled, pending first gets to cancel or adopt its
     * source for this owner, so the checks below see the result.
     */
    void paint(NativeInviteFlow.Snapshot snapshot, boolean routeMounted, boolean busy) {
        this.busy = busy;
        eligibleConfirmed = snapshot.enabled && snapshot.canApplyCode;
        if (pending != null && snapshot.enabled && routeMounted) {
            pending.assess(owner, snapshot.canApplyCode);
        }
        boolean hasPending = pending != null && pending.hasSource();
        // Example: a guest (owner 0) on a mounted route sees the block even when not eligible, but
        // a cancelled or confirmed source hides it entirely.
        boolean show = (eligibleConfirmed || hasPending || owner == 0L || bindingMode)
                && routeMounted && (pending == null || !pending.locked());
        visibility(this, show ? View.VISIBLE : View.GONE);
        if (!show) return;

        String pendingCode = pending == null ? "" : pending.code(owner);
        // Mirrors the waiting test in prepare so the panel explains why progress is held.
        boolean waiting = hasPending && (!pending.loaded() || pending.saving()
                || pending.blocked() || !eligibleConfirmed || pending.scopeMismatch(owner));
        // The automatic panel replaces the typed field whenever a usable pending code or an
        // unsettled source exists.
        boolean automaticActive = !pendingCode.isEmpty() || waiting;
        visibility(automatic, automaticActive ? View.VISIBLE : View.GONE);
        label(summary, waiting
                ? pending.blocked() ? "邀请来源暂未恢复" : "正在核验好友邀请…"
                : "已通过好友邀请");
        label(hint, waiting
                ? pending.scopeMismatch(owner) ? "请先登录原账号完成验证，或取消邀请继续"
                : pending.blocked() ? "可以取消本次邀请后继续，当前不会自动使用来源"
                    : "邀请来源确认并保存后即可获取验证码，也可取消邀请继续"
                : "首次验证手机号并绑定账号\n符合条件可得300积分");
        cancel.setEnabled(!busy);
        visibility(toggle, View.GONE);
        visibility(manual, automaticActive || !manualOpen ? View.GONE : View.VISIBLE);
        // Typing is allowed only when not busy and either eligibility is confirmed or binding mode
        // is on.
        code.setEnabled(!busy && (eligibleConfirmed || bindingMode));
    }

    /**
     * Skips setText when the text is unchanged, avoiding redundant updates on repeated paints.
     */
    private void label(TextView view, String text) {
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    // Only touches the view when its visibility actually changes.
    private void visibility(View view, int visibility) {
        if (view.getVisibility() != visibility) view.setVisibility(visibility);
    }

    private GradientDrawable background(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Converts dp to pixels rounded to the nearest whole pixel; for example, 12 dp at density 2.75
     * gives Math.round(33.0) = 33.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }
}
