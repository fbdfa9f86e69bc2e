/*
 * Runs a two-step sheet that resets or sets a login password: the user first proves a bound phone
 * number with an SMS code, then types and confirms a new password that is sent to the session. The
 * sheet is either shown as its own dialog or placed inside a host FrameLayout over a previous
 * view. Both modes share the view building in show and the teardown in finishDismiss. Updates come
 * from the phone flow, the reset flow and the session listener, and each ends in paint, which
 * works out button, field and status text from the current state. Phone and code drafts and a
 * verified reset are kept across reopenings while the session owner stays the same, and are
 * dropped when it changes.
 */
package cn.midelia.app;

import android.app.Activity;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Registered as a session listener in show and removed in finishDismiss, so changed only fires
 * while a panel exists.
 */
final class NativePasswordResetSheet implements NativeSession.Listener {
    private static final String START_GUIDANCE = "先验证手机号，再设置新的登录密码";
    /**
     * paint compares the status text against this value, so it can swap back to START_GUIDANCE
     * once the service is enabled again.
     */
    private static final String SERVICE_UNAVAILABLE = "手机号服务暂未连接，点此重试";

    private final Activity activity;
    private final NativeSession session;
    private final Runnable completed;
    private final Runnable closeRequested;
    /**
     * Runs the repaint tick on the main thread. finishDismiss removes its callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Stopped with finish before a new show and before each dismiss, so a running enter or exit
     * animation never overlaps a fresh card.
     */
    private final NativeOpaqueCardMotion cardMotion = new NativeOpaqueCardMotion();
    private NativePhoneFlow flow;
    private NativePhoneResetFlow reset;
    private NativeGrowthPanel panel;
    private TextView state;
    private TextView steps;
    private NativePhoneInputs inputs;
    private EditText password;
    private EditText confirmation;
    private TextView submit;
    private LinearLayout verification;
    private LinearLayout passwords;
    private TextView back;
    /**
     * Session owner id captured in show. Values above zero mean a signed-in account, which adds
     * the account checks in send, save and paint. changed dismisses the sheet when the session
     * owner no longer matches.
     */
    private long owner;
    /**
     * True from the phoneResetComplete call until changed sees the session no longer busy. While
     * set, back, send and save refuse, and the password fields are disabled.
     */
    private boolean writing;
    /**
     * Set when a save failed because the account was unverified, so that a later verified snapshot
     * can tell the user to request a new code.
     */
    private boolean needsAccountCheck;
    /**
     * Last flow message copied into the status line. It stops paint from rewriting the same
     * message on every tick.
     */
    private String lastMessage = "";
    private String phoneDraft = "";
    private String codeDraft = "";
    /**
     * elapsedRealtime deadline before which the status line cannot be tapped to retry. It is set 3
     * seconds after each status check ends.
     */
    private long statusRetryAt;
    /**
     * Lets paint detect the moment a status check goes from checking to done.
     */
    private boolean statusWasChecking;
    /**
     * False while verifying the phone, true while setting the new password. Only
     * verificationChanged sets it, and only firstStep clears it.
     */
    private boolean secondStep;
    private boolean settingMode;
    /**
     * True while the panel root sits in routeHost instead of a dialog. In that mode, showing does
     * not ask the dialog.
     */
    private boolean embedded;
    private FrameLayout routeHost;
    private View routePrevious;
    private Runnable routeReturned;
    /**
     * Overrides backLabel when not empty. finishDismiss resets it, so the override lasts for one
     * opening only.
     */
    private String routeBackCaption = "";

    /**
     * Repaints about once a second so countdowns and the retry cooldown update. When the cooldown
     * ends sooner, it wakes at that moment instead: 2500 ms left gives a 1000 ms delay, 400 ms
     * left gives 400 ms, and a passed deadline gives 1000 ms. It stops on its own once the sheet
     * is no longer showing.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!showing()) {
                return;
            }
            paint();
            long delay = statusRetryAt - SystemClock.elapsedRealtime();
            ui.postDelayed(this, delay > 0L ? Math.min(1_000L, delay) : 1_000L);
        }
    };

    NativePasswordResetSheet(Activity activity, NativeSession session, Runnable completed) {
        this(activity, session, completed, null);
    }

    NativePasswordResetSheet(Activity activity, NativeSession session, Runnable completed,
            Runnable closeRequested) {
        this.activity = activity;
        this.session = session;
        this.completed = completed;
        this.closeRequested = closeRequested;
    }

    /**
     * An embedded panel never shows its dialog, so the panel existing is enough in that mode.
     */
    boolean showing() {
        return panel != null && (embedded || panel.showing());
    }

    /**
     * Stores the route before calling show, because show picks the embedded branch from routeHost
     * being non-null. A call while already showing leaves the current route unchanged.
     */
    void showEmbedded(boolean settings, FrameLayout host, View previous, Runnable returned) {
        if (showing()) {
            return;
        }
        routeHost = host;
        routePrevious = previous;
        routeReturned = returned;
        show(settings);
    }

    void showEmbeddedFromLogin(FrameLayout host, View previous, Runnable returned) {
        if (showing()) {
            return;
        }
        // Set before showEmbedded so backLabel returns this caption when the back link is built.
        routeBackCaption = "\u2039 返回登录";
        showEmbedded(false, host, previous, returned);
    }

    void backFromHost() {
        back();
    }

    /**
     * Jumps any running card animation to its end state, but only while embedded.
     */
    void settleEmbeddedIme() {
        if (embedded) {
            cardMotion.finish();
        }
    }

    void show() {
        show(false);
    }

    /**
     * Builds a new panel on every opening and resets per-opening flags, while flow, reset and
     * drafts may be carried over from an earlier opening.
     */
    void show(boolean settings) {
        if (showing()) {
            return;
        }
        cardMotion.finish();
        settingMode = settings;
        // If the owner changed since the last opening, the old flow, reset and drafts belong to
        // another account and are discarded before reuse.
        long nextOwner = session.snapshot().owner();
        if (flow != null && owner != nextOwner) {
            flow.close();
            flow = null;
            if (reset != null) {
                reset.close();
            }
            reset = null;
            codeDraft = "";
            phoneDraft = "";
        }
        owner = nextOwner;
        statusWasChecking = false;
        needsAccountCheck = false;
        secondStep = false;
        writing = false;
        statusRetryAt = 0L;
        lastMessage = "";
        panel = new NativeGrowthPanel(activity, settings ? "设置登录密码" : "找回密码", () -> {
        });
        // Callbacks from an older panel are ignored.
        NativeGrowthPanel opened = panel;
        panel.retainInputAnchor();
        panel.dialog.setCanceledOnTouchOutside(false);
        // Keep clearing focus inside this dialog only.
        panel.root.setFocusableInTouchMode(true);
        panel.root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // A tap on blank space or on the card hides the keyboard and cursors instead of doing
        // nothing.
        NativeTouchFeedback.blankAction(panel.root, this::endEditing);
        panel.root.getChildAt(0).setOnClickListener(view -> endEditing());
        panel.backAction = () -> {
            if (panel == opened) {
                back();
            }
        };
        panel.dialog.setOnDismissListener(dialog -> {
            if (panel == opened) {
                finishDismiss();
            }
        });
        panel.closeButton.setOnClickListener(view -> {
            if (panel == opened && showing()) {
                closeFromButton();
            }
        });
        // The back key is consumed on both down and up but handled only on up, so one press
        // triggers one back.
        panel.dialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                back();
            }
            return true;
        });
        back = panel.link(backLabel(), () -> {
            if (panel == opened) {
                back();
            }
        });
        back.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        back.setTag("phone-reset-back");
        // The back link starts hidden in dialog mode. firstStep and verificationChanged change its
        // visibility later.
        back.setVisibility(routeHost == null ? View.GONE : View.VISIBLE);
        panel.add(panel.body, back, 0);
        steps = panel.text("第 1 步 · 验证手机号", 13, 0xffe9b1c5);
        steps.setTag("phone-reset-steps");
        steps.setPadding(panel.dp(10), panel.dp(8), panel.dp(10), panel.dp(8));
        steps.setBackground(panel.background(0xff3d2b3b, 0xff302334, 11, 0xff5f4356));
        panel.add(panel.body, steps, 4);

        verification = panel.column();
        panel.add(verification, panel.text("仅支持已绑定手机号的账号", 15, 0xfff6e8e2), 12);
        // The first callback sends the code request. It is guarded so taps on an old panel's
        // inputs are ignored.
        inputs = new NativePhoneInputs(activity, () -> {
            if (panel == opened) {
                send();
            }
        }, () -> {
        });
        panel.add(verification, inputs, 12);
        panel.add(panel.body, verification, 0);

        passwords = panel.column();
        password = field("新密码");
        panel.add(passwords, password, 12);
        confirmation = field("确认新密码");
        panel.add(passwords, confirmation, 10);
        password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        confirmation.setImeOptions(EditorInfo.IME_ACTION_DONE);
        confirmation.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            save();
            return true;
        });
        TextView visibility = panel.link("显示密码", () -> {
        });
        visibility.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        visibility.setOnClickListener(view -> {
            // A non-null transformation means the text is currently masked, so this click unmasks.
            // Both fields always switch together.
            boolean visible = password.getTransformationMethod() != null;
            for (EditText input : new EditText[] { password, confirmation }) {
                int start = input.getSelectionStart();
                int end = input.getSelectionEnd();
                input.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
                // Each field's selection is put back after the swap so the cursor keeps its place.
                // Negative values mean there was no selection, so none is set.
                if (start >= 0 && end >= 0) {
                    input.setSelection(start, end);
                }
            }
            label(visibility, visible ? "隐藏密码" : "显示密码");
        });
        panel.add(passwords, visibility, 0);
        passwords.setVisibility(View.GONE);
        panel.add(panel.body, passwords, 0);

        state = panel.text(START_GUIDANCE, 13, 0xffd5bac7);
        // Reserve two lines for service errors so the card does not reflow.
        state.setLines(2);
        state.setGravity(Gravity.CENTER_VERTICAL);
        // At least 40 dp tall, or two text lines plus 4 dp if that is more.
        state.setHeight(Math.max(panel.dp(40), state.getLineHeight() * 2 + panel.dp(4)));
        state.setTag("phone-reset-status");
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        state.setOnClickListener(view -> {
            if (panel == opened) {
                retryStatus();
            }
        });
        panel.add(panel.footer, state, 4);
        submit = panel.button("验证手机号", () -> {
            if (panel == opened) {
                save();
            }
        }, true);
        submit.setTag("phone-reset-submit");
        panel.add(panel.footer, submit, 8);

        // The phone flow is reused across openings of the same owner. Its change callback is
        // paint.
        if (flow == null) {
            flow = new NativePhoneFlow(session, SystemClock::elapsedRealtime, this::paint);
            flow.purpose("reset");
        }
        // Only a verified reset is kept. An unfinished one is thrown away so that step 1 starts
        // clean.
        if (reset != null && !reset.verified()) {
            reset.close();
            reset = null;
        }
        if (reset == null) {
            reset = new NativePhoneResetFlow(session, SystemClock::elapsedRealtime,
                    this::verificationChanged);
        }
        inputs.code.setOnEditorActionListener((view, action, event) -> {
            if (panel != opened || !showing()) {
                return true;
            }
            if (action == EditorInfo.IME_ACTION_DONE) {
                save();
                return true;
            }
            return false;
        });
        inputs.phone.setText(phoneDraft);
        // The code draft is restored only if the flow still holds a challenge for the restored
        // phone number.
        if (!flow.challenge(phoneDraft).isEmpty()) {
            inputs.code.setText(codeDraft);
        }
        // A recent status result is reused first, and a new check is started only if no status is
        // known yet.
        flow.useRecentStatus();
        if (!flow.snapshot().statusChecked) {
            flow.checkStatus();
        }
        paint();
        NativeTouchFeedback.apply(panel.root);
        panel.root.requestFocus();
        // In embedded mode the root is taken out of its dialog parent and stripped of background,
        // insets handling and padding. The previous view is made INVISIBLE so the host keeps its
        // layout, and the card is animated in.
        if (routeHost != null) {
            embedded = true;
            if (panel.root.getParent() instanceof ViewGroup) {
                ((ViewGroup) panel.root.getParent()).removeView(panel.root);
            }
            panel.root.setBackgroundColor(0);
            panel.root.setOnApplyWindowInsetsListener(null);
            panel.root.setPadding(0, 0, 0, 0);
            routePrevious.setVisibility(View.INVISIBLE);
            cardMotion.enter(panel.root, panel.root.getChildAt(0), false);
            routeHost.addView(panel.root, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            panel.show();
        }
        panel.root.requestFocus();
        session.observe(this);
        // A reset verified during an earlier opening moves straight to step 2, now that the step
        // views exist.
        if (reset.verified()) {
            verificationChanged();
        }
        paint();
        ui.post(tick);
    }

    /**
     * Builds a masked single-line password field. Its 24-character filter matches the upper bound
     * checked in save.
     */
    private EditText field(String hint) {
        NativeFloatingInput input = new NativeFloatingInput(activity);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setTextSize(15);
        input.setTextColor(0xfff6e8e2);
        input.setHintTextColor(0xffbfa4b3);
        input.setSingleLine(true);
        input.setMinimumHeight(panel.dp(56));
        input.setPadding(panel.dp(14), panel.dp(12), panel.dp(14), panel.dp(12));
        // Keep typed passwords out of saved view state.
        input.setSaveEnabled(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) });
        input.setBackground(panel.background(0xff19141f, 0xff19141f, 12, 0xff654657));
        input.setDefaultFocusHighlightEnabled(false);
        NativeInputAppearance.apply(input);
        input.prepare();
        return input;
    }

    /**
     * Hides the keyboard and the cursor of all four inputs without clearing their text.
     */
    private void endEditing() {
        if (!showing()) {
            return;
        }
        hideKeyboard();
        for (EditText input : new EditText[] {
                password,
                confirmation,
                inputs.phone,
                inputs.code
        }) {
            input.setCursorVisible(false);
        }
    }

    private void send() {
        if (!showing() || flow == null || reset == null || writing || reset.verifying()) {
            return;
        }
        // Refuses to send a code only when a signed-in account is known to be unbound both by the
        // flow status and by the session user.
        if (owner > 0L && flow.snapshot().statusChecked && !flow.snapshot().bound
                && !session.snapshot().user.phoneBound) {
            label(state, "此账号未绑定手机号，暂不能短信找回\n可使用原密码修改，或联系客服");
            return;
        }
        flow.send(inputs.phone());
    }

    private void retryStatus() {
        if (!showing() || flow == null || reset == null || writing || secondStep || reset.verifying()) {
            return;
        }
        NativePhoneFlow.Snapshot current = flow.snapshot();
        // A manual retry is allowed only after the service was reported disabled, with the flow
        // idle and the 3-second cooldown over. It then forces a fresh status check.
        if (flow.canRetryStatus() && current.statusChecked && !current.enabled
                && !current.checking && !current.sending
                && SystemClock.elapsedRealtime() >= statusRetryAt) {
            flow.checkStatus(true);
        }
    }

    /**
     * The gates run in order: a busy session, an unverified signed-in account (which also starts a
     * session check), step 1 code verification, an expired ticket, password length, and
     * confirmation match. Only then is the password submitted.
     */
    private void save() {
        if (!showing() || writing || flow == null || reset == null || reset.verifying()) {
            return;
        }
        if (session.snapshot().busy) {
            label(state, "正在核验账号，请稍候再试");
            return;
        }
        if (owner > 0L && !session.snapshot().verified) {
            label(state, "请先重新核验账号，原账号资料已保留");
            session.check(true);
            return;
        }
        if (!secondStep) {
            reset.verify(flow.challenge(inputs.phone()), inputs.code());
            return;
        }
        if (!reset.verified()) {
            firstStep("验证已过期，请重新获取验证码");
            return;
        }
        String credential = password.getText().toString();
        // Length must be 7 to 24: a 6-character password is rejected, and 24 passes. Longer input
        // cannot be typed because of the field filter.
        if (credential.length() < 7 || credential.length() > 24) {
            label(state, "新密码需7—24位");
            password.requestFocus();
            return;
        }
        if (!credential.equals(confirmation.getText().toString())) {
            label(state, "两次密码不一致，请重新确认");
            confirmation.requestFocus();
            return;
        }
        // writing is set before the call so that a synchronous session callback already sees the
        // save in progress.
        writing = true;
        session.phoneResetComplete(owner, reset.ticket(), credential, confirmation.getText().toString());
        // If the call returned without leaving the session busy, changed is run directly so
        // writing is cleared and the result is shown.
        if (writing && !session.snapshot().busy) {
            changed(session.snapshot(), false);
        }
    }

    /**
     * Called by the reset flow on each verification update. It clears a rejected code and switches
     * to step 2 the first time verification succeeds.
     */
    private void verificationChanged() {
        if (!showing() || reset == null) {
            return;
        }
        if (reset.challengeInvalid()) {
            flow.clearChallenge();
            inputs.code.setText("");
        }
        // Guarded by secondStep, so a later callback does not reset the password step or scroll
        // again.
        if (reset.verified() && !secondStep) {
            hideKeyboard();
            flow.clearChallenge();
            codeDraft = "";
            secondStep = true;
            inputs.code.setText("");
            verification.setVisibility(View.GONE);
            passwords.setVisibility(View.VISIBLE);
            label(steps, "第 2 步 · 设置新密码");
            back.setText("‹ 重新验证手机号");
            back.setVisibility(View.VISIBLE);
            label(submit, "确认设置密码");
            panel.scroll.scrollTo(0, 0);
        }
        // In step 2 any reset message is replaced with the length hint, because the code step is
        // done.
        if (!reset.message().isEmpty()) {
            label(state, secondStep
                    ? "验证通过，新密码需 7–24 位"
                    : reset.message());
        }
        paint();
    }

    /**
     * Returns to step 1. It drops the verified ticket, the challenge, the code and both typed
     * passwords.
     */
    private void firstStep(String message) {
        reset.clear();
        flow.clearChallenge();
        inputs.code.setText("");
        erasePasswords();
        secondStep = false;
        verification.setVisibility(View.VISIBLE);
        passwords.setVisibility(View.GONE);
        label(steps, "第 1 步 · 验证手机号");
        label(back, backLabel());
        back.setVisibility(embedded ? View.VISIBLE : View.GONE);
        label(submit, "验证手机号");
        label(state, message);
        // Records the current flow message as already shown, so paint does not overwrite the
        // message just passed in.
        lastMessage = flow.snapshot().message;
        panel.scroll.scrollTo(0, 0);
        paint();
    }

    /**
     * For example, an embedded opening from settings gives the edit-profile caption, and a dialog
     * opening with owner 0 gives the back-to-login caption.
     */
    private String backLabel() {
        if (!routeBackCaption.isEmpty()) {
            return routeBackCaption;
        }
        return embedded || routeHost != null
                ? (settingMode ? "‹ 返回编辑资料" : "‹ 返回修改密码")
                : owner > 0L ? "‹ 返回编辑资料" : "‹ 返回登录";
    }

    // Skips setText when the text is unchanged.
    private static void label(TextView view, String value) {
        // paint calls this on every tick. Without the check, unchanged text would be set again
        // each second on views that include a polite live region.
        if (!TextUtils.equals(view.getText(), value)) {
            view.setText(value);
        }
    }

    /**
     * While saving, back is refused. In step 2 it returns to step 1. Otherwise it closes the sheet
     * with the exit animation.
     */
    private void back() {
        if (!showing()) {
            return;
        }
        if (writing) {
            label(state, "正在保存密码，请稍候");
            return;
        }
        hideKeyboard();
        if (secondStep) {
            firstStep("请重新获取验证码后验证手机号");
            return;
        }
        dismiss(true);
    }

    /**
     * When embedded with a close callback, closing is left entirely to the caller. Otherwise the
     * sheet is dismissed, the grant is cleared, and the callback runs.
     */
    private void closeFromButton() {
        if (!showing()) {
            return;
        }
        hideKeyboard();
        if (embedded && closeRequested != null) {
            closeRequested.run();
            return;
        }
        dismiss(true);
        clearGrant();
        if (closeRequested != null) {
            closeRequested.run();
        }
    }

    /**
     * Hides the keyboard through both the window insets controller and InputMethodManager. It uses
     * the focused view's token, or the root's token if nothing has focus, then moves focus to the
     * root.
     */
    private void hideKeyboard() {
        if (panel == null) {
            return;
        }
        View focus = panel.root.findFocus();
        IBinder token = focus == null ? panel.root.getWindowToken() : focus.getWindowToken();
        Window window = panel.dialog.getWindow();
        if (window != null && window.getInsetsController() != null) {
            window.getInsetsController().hide(WindowInsets.Type.ime());
        }
        Object service = activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (service instanceof InputMethodManager && token != null) {
            ((InputMethodManager) service).hideSoftInputFromWindow(token, 0);
        }
        panel.root.requestFocus();
        if (focus instanceof EditText) {
            ((EditText) focus).setCursorVisible(false);
        }
    }

    private void paint() {
        if (panel == null || flow == null || reset == null) {
            return;
        }
        // Derives every control from the flow snapshot, the reset flow and local flags. It is safe
        // to call repeatedly.
        NativePhoneFlow.Snapshot current = flow.snapshot();
        boolean busy = writing || reset.verifying();
        // When a check ends, a cooldown starts. A check that finishes at elapsed time 10000 ms
        // sets statusRetryAt to 13000 ms.
        if (current.checking) {
            statusWasChecking = true;
        } else if (statusWasChecking) {
            statusWasChecking = false;
            statusRetryAt = SystemClock.elapsedRealtime() + 3_000L;
        }
        inputs.paint(current, busy);
        // In step 1, submit needs the phone service enabled. In step 2 it needs a verified ticket.
        // It is always off while saving, verifying, sending or checking.
        boolean canSubmit = !busy && !current.sending && !current.checking
                && (secondStep ? reset.verified() : current.enabled);
        if (submit.isEnabled() != canSubmit) {
            submit.setEnabled(canSubmit);
        }
        int textColor = !secondStep && current.statusChecked && !current.enabled
                ? 0xffd3a5b9 : 0xfffff1ec;
        if (submit.getCurrentTextColor() != textColor) {
            submit.setTextColor(textColor);
        }
        password.setEnabled(!writing);
        confirmation.setEnabled(!writing);
        boolean coolingDown = secondStep || busy || current.sending || current.checking
                || current.enabled || !current.statusChecked
                || SystemClock.elapsedRealtime() < statusRetryAt;
        // The status line becomes a tap-to-retry target only in step 1, when the service is known
        // to be disabled, the flow is idle, and the cooldown has passed.
        boolean unavailable = flow.canRetryStatus() && !coolingDown;
        state.setClickable(unavailable);
        state.setFocusable(unavailable);
        // Precedence: the account re-check text first, then saving, then verifying, then the label
        // for the current step.
        String buttonText = owner > 0L && !session.snapshot().verified && !writing
                ? "重新核验账号"
                : writing ? "正在保存…" : (reset.verifying()
                        ? "正在验证…" : (secondStep ? "确认设置密码" : "验证手机号"));
        label(submit, buttonText);
        String message = current.message;
        // In step 1 with a settled status, a disabled service shows its message or
        // SERVICE_UNAVAILABLE. A new flow message is shown once, except sending or sent-code
        // notices, which show the guidance instead.
        if (!secondStep && !reset.verifying() && !current.checking && current.statusChecked) {
            if (!current.enabled) {
                label(state, message.isEmpty() ? SERVICE_UNAVAILABLE : message);
            } else if (!message.isEmpty() && !message.equals(lastMessage)) {
                lastMessage = message;
                label(state, current.sending || message.startsWith("验证码已发送")
                        ? START_GUIDANCE : message);
            } else if (TextUtils.equals(state.getText(), SERVICE_UNAVAILABLE)) {
                label(state, START_GUIDANCE);
            }
        }
        // If the ticket expires during step 2, the sheet drops back to step 1. firstStep clears
        // secondStep before it repaints, so this does not recurse again.
        if (secondStep && !reset.verified() && !writing) {
            firstStep("验证已过期，请重新获取验证码");
        }
    }

    @Override
    public void changed(NativeSession.Snapshot snapshot, boolean busyChanged) {
        if (!showing()) {
            return;
        }
        // An owner change closes the sheet. The exception is a save started with owner 0 that ends
        // with a verified session.
        if (snapshot.owner() != owner && !(writing && owner == 0L && snapshot.verified)) {
            dismiss();
            return;
        }
        if (writing && snapshot.busy) {
            label(state, "正在保存新密码…");
            paint();
            return;
        }
        if (writing) {
            writing = false;
            // Success needs a verified session, no message and password login enabled. Only then
            // is the grant state cleared, the sheet closed, a toast shown and completed run.
            if (snapshot.verified && snapshot.message.isEmpty() && snapshot.user.passwordLoginEnabled) {
                reset.clear();
                flow.clearChallenge();
                dismiss();
                NativeTransientFeedback.show(activity, "密码已设置", Toast.LENGTH_SHORT);
                if (completed != null) {
                    completed.run();
                }
                return;
            }
            // An invalid phone grant or an unverified session sends the user back to step 1.
            // needsAccountCheck is set exactly when the session is unverified.
            if (session.phoneGrantInvalid() || !snapshot.verified) {
                needsAccountCheck = snapshot.verified ? false : true;
                firstStep(snapshot.message.isEmpty()
                        ? "请重新验证手机号" : snapshot.message);
            } else {
                label(state, snapshot.message);
            }
        }
        // Shown once, after a failed save's account check finishes with the session verified and
        // idle.
        if (needsAccountCheck && snapshot.verified && !snapshot.busy) {
            needsAccountCheck = false;
            label(state, "账号已核验，请重新获取验证码");
        }
        paint();
    }

    /**
     * The null checks cover calls made before any show has built the fields.
     */
    private void erasePasswords() {
        if (password != null) {
            password.setText("");
        }
        if (confirmation != null) {
            confirmation.setText("");
        }
    }

    private void finishDismiss() {
        finishDismiss(false, false);
    }

    /**
     * detaching is true when the card is handed to the caller: the root stays in place and
     * routeReturned is not run. restoreVisibility animates the previous view from the card's last
     * position.
     */
    private void finishDismiss(boolean detaching, boolean restoreVisibility) {
        if (panel == null) {
            return;
        }
        NativeGrowthPanel closed = panel;
        // panel is nulled first, so showing turns false and callbacks that arrive during teardown
        // return early.
        panel = null;
        session.unobserve(this);
        ui.removeCallbacks(tick);
        // sameOwner decides whether drafts are saved, whether the flow is suspended or closed, and
        // whether a verified reset survives.
        boolean sameOwner = session.snapshot().owner() == owner;
        if (inputs != null) {
            phoneDraft = sameOwner ? inputs.phone() : "";
            codeDraft = sameOwner && flow != null
                    && !flow.challenge(phoneDraft).isEmpty()
                    ? inputs.code() : "";
            inputs.clear();
        }
        if (flow != null) {
            if (sameOwner) {
                flow.suspend();
            } else {
                flow.close();
                flow = null;
            }
        }
        // Only a verified ticket of the same owner is kept for reopening.
        if (reset != null && (!sameOwner || !reset.verified())) {
            reset.close();
            reset = null;
        }
        erasePasswords();
        writing = false;
        // Cancels any reset-complete request still pending, since no sheet is left to handle its
        // result.
        session.cancelPhoneAction("phone/reset/complete");
        if (embedded) {
            embedded = false;
            View card = closed.root.getChildAt(0);
            // Vertical position of the card in the host: the root's top, plus the card's top, plus
            // its current translation.
            float exitY = closed.root.getTop() + card.getTop() + card.getTranslationY();
            if (!detaching && closed.root.getParent() instanceof ViewGroup) {
                ((ViewGroup) closed.root.getParent()).removeView(closed.root);
            }
            if (routePrevious != null && !detaching) {
                routePrevious.setVisibility(View.VISIBLE);
                if (restoreVisibility) {
                    cardMotion.change(routePrevious, exitY);
                }
            }
        }
        // The route is cleared before routeReturned runs, so the callback can open the sheet
        // again.
        Runnable returned = routeReturned;
        routeHost = null;
        routePrevious = null;
        routeReturned = null;
        routeBackCaption = "";
        if (returned != null && !detaching) {
            returned.run();
        }
    }

    // Closes the embedded sheet and hands its card view to the caller.
    View takeClosingCard() {
        // Returns null unless embedded. It ends the animation, then tears down without removing
        // the root or restoring the previous view, and leaves that to the caller.
        if (panel == null || !embedded) {
            return null;
        }
        cardMotion.finish();
        View card = panel.root.getChildAt(0);
        finishDismiss(true, false);
        return card;
    }

    void dismiss() {
        dismiss(false);
    }

    /**
     * Embedded sheets are fully handled by finishDismiss. Dialog sheets also turn off the window
     * animation and either play the card exit before dismissing or close the overlay at once.
     */
    private void dismiss(boolean animatedExit) {
        cardMotion.finish();
        if (panel == null) {
            return;
        }
        NativeGrowthPanel closed = panel;
        View card = closed.root.getChildAt(0);
        boolean wasEmbedded = embedded;
        // Teardown runs before the dialog is dismissed, so when the dismiss listener fires later
        // it sees panel is no longer the opened panel and does nothing.
        finishDismiss(false, animatedExit);
        if (wasEmbedded) {
            return;
        }
        closed.dialog.getWindow().setWindowAnimations(0);
        if (animatedExit && !activity.isFinishing()) {
            cardMotion.exit(closed.root, card, closed.dialog::dismiss);
        } else {
            closed.dismissOverlay(false);
        }
    }

    /**
     * Drops the flow, the reset and both drafts, so the next show starts from an empty step 1.
     */
    private void clearGrant() {
        if (flow != null) {
            flow.close();
        }
        flow = null;
        if (reset != null) {
            reset.close();
        }
        reset = null;
        codeDraft = "";
        phoneDraft = "";
    }

    /**
     * Closes without animation and forgets all carried-over phone state.
     */
    void close() {
        dismiss();
        clearGrant();
    }
}
