/*
 * Builds and runs a full-screen sign-in and sign-up dialog over an Activity, with an
 * account-and-password method, a phone-code method, an age and notice checkbox, and embedded
 * password-reset and content-notice panels. Each show call builds a fresh view tree, wires the
 * editors, creates a NativePhoneFlow and a NativeInviteFlow, registers this object with the
 * session, and posts a once-per-second repaint. User actions go through setMode, choosePhoneLogin
 * and submit; submit checks credentialIssue and acknowledged before calling one of the session's
 * login or register methods. The session then calls back into changed, which clears the submitting
 * flag and either dismisses on success or shows the returned message. ImeShift turns keyboard
 * insets into root padding, ModeShift slides the card after mode switches, and RestingPosition
 * keeps the card's resting top stable; dismiss tears this down, and close also stops any later
 * show.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Registered as a session listener only while a dialog is showing. One instance can be shown many
 * times, so show resets the per-dialog flags and strings below before building new views.
 */
final class NativeAuthSheet implements NativeSession.Listener {
    private final Activity activity;
    private final NativeSession session;
    private final NativeInvitePending invitation;
    private final NativeOriginalStyles styles;
    private final NativeContentNotice contentNotice;
    /**
     * Owns the card's enter and exit animations; finish() is called before a new dialog is built,
     * so a leftover exit never overlaps a fresh enter.
     */
    private final NativeOpaqueCardMotion cardMotion = new NativeOpaqueCardMotion();
    /**
     * Null whenever no dialog is showing; dismiss(boolean) nulls it before the real dismissal, so
     * callbacks that compare against a captured dialog can tell they are stale.
     */
    private Dialog dialog;
    private FrameLayout root;
    private FrameLayout sheet;
    private ScrollView scroll;
    private LinearLayout content;
    private EditText username;
    private PasswordField password;
    private PasswordField confirmation;
    private TextView submit;
    private TextView close;
    private TextView status;
    private TextView help;
    private TextView helpText;
    private TextView forgot;
    private LinearLayout phoneMethods;
    private TextView passwordMethod;
    private TextView phoneMethod;
    private Tab loginTab;
    private Tab registerTab;
    private NativePhoneInputs phoneInputs;
    private ImeShift imeShift;
    /**
     * Scrim copied from a prompt that this sheet replaced. While it is set, the root gets a
     * transparent background, because the scrim already dims the screen beneath.
     */
    private View inheritedShade;
    /**
     * The editor that currently shows an inline validation hint. While it is non-null,
     * paintActionFeedback hides the status text so the same message is not shown twice.
     */
    private NativeFloatingInput validationInput;
    /**
     * Message shown in place of the submit label; empty means the label is shown.
     */
    private String feedbackValue = "";
    /**
     * Signature of the last phone-flow state passed to phoneInputs.paint, used to skip repaints
     * that would change nothing.
     */
    private String phoneInputsPaint = "";
    /**
     * Last phone-flow message seen, so phoneChanged shows each new message only once.
     */
    private String lastPhoneMessage = "";
    /**
     * Message produced by local checks rather than the server; draftChanged clears it once the
     * draft no longer causes that exact issue.
     */
    private String localFeedback = "";
    /**
     * Whether the submit button was last styled as ready. Null forces the next paintSubmission to
     * restyle it.
     */
    private Boolean submitReadyPaint;
    private ModeShift modeShift;
    private NativePhoneFlow phoneFlow;
    private NativeInviteFlow inviteFlow;
    private NativeInviteInputs inviteInputs;
    /**
     * Kept in a field so that observe and unobserve receive the same Runnable instance.
     */
    private final Runnable invitationChanged = this::paintInvite;
    /**
     * Invitation value sent with a phone registration; on success it is confirmed to the pending
     * invitation.
     */
    private String usedInvitation = "";
    /**
     * Invitation value at the moment the checkbox was ticked. If the invitation changes
     * afterwards, acknowledged() unticks the box and asks for consent again.
     */
    private String consentInvite = "";
    private final Handler phoneHandler = new Handler(Looper.getMainLooper());
    /**
     * Repaints phone state every second so retry countdowns keep moving. It stops rescheduling
     * itself once the dialog is hidden or the phone flow is gone, and dismiss also removes it.
     */
    private final Runnable phoneTick = new Runnable() {
        @Override public void run() {
            if (!isShowing() || phoneFlow == null) { return; }
            paintPhone();
            phoneHandler.postDelayed(this, 1_000);
        }
    };
    private boolean registering;
    private boolean helpOpen;
    private boolean submitting;
    private boolean noticeBlocked;
    /**
     * Phone-method choice is kept separately for login and for registration, so switching tabs
     * restores each tab's own method.
     */
    private boolean phoneLogin;
    private boolean phoneRegistration;
    private boolean legacyChosen;
    /**
     * True while the IME's bottom inset is larger than the stable bottom inset; only
     * ImeShift.layoutInsets sets it.
     */
    private boolean imeVisible;
    /**
     * Set only by close(); both show paths return early once it is true.
     */
    private boolean closed;
    private RestingPosition restingPosition;

    NativeAuthSheet(Activity activity, NativeSession session) {
        this(activity, session, null);
    }

    NativeAuthSheet(Activity activity, NativeSession session, NativeInvitePending invitation) {
        this.activity = activity;
        this.session = session;
        this.invitation = invitation;
        styles = new NativeOriginalStyles(activity);
        contentNotice = new NativeContentNotice(activity);
    }

    /**
     * Converts dp to whole pixels with rounding, e.g. 16dp at density 2.75 gives 44px.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    boolean isShowing() { return dialog != null && dialog.isShowing(); }

    void show(boolean registering) {
        show(registering, null);
    }

    /**
     * Takes over from another prompt view. If that view is attached, sits in a FrameLayout and has
     * a plain color background, a clickable shade with the same effective color is inserted just
     * below it in z-order. Once the original is dismissed, the screen stays dimmed without a flash
     * while the sheet opens.
     */
    void showFromPrompt(View original, Runnable dismissOriginal) {
        if (closed || activity.isFinishing() || activity.isDestroyed() || isShowing()) { return; }
        View shade = null;
        if (original != null && original.isAttachedToWindow()
                && original.getParent() instanceof FrameLayout parent
                && original.getBackground() instanceof ColorDrawable source) {
            shade = new View(activity);
            int color = source.getColor();
            // Folds the view's own alpha into the color alpha, e.g. color alpha 128 with view
            // alpha 0.5 gives 64.
            int alpha = Math.round(Color.alpha(color) * original.getAlpha());
            // Keeps the source RGB bits and replaces only the top alpha byte.
            shade.setBackgroundColor((alpha << 24) | (color & 0x00ffffff));
            shade.setTag("auth-inherited-shade");
            shade.setClickable(true);
            shade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Inserting at the original's index places the shade directly beneath it.
            parent.addView(shade, parent.indexOfChild(original), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        try {
            dismissOriginal.run();
            show(false, shade);
        } finally {
            // The shade survives only if show adopted it as inheritedShade and the dialog is
            // actually up. If show returned early or threw, the shade is removed here so no orphan
            // scrim blocks the screen.
            if (inheritedShade != shade || !isShowing()) { removeShade(shade); }
        }
    }

    private static void removeShade(View shade) {
        if (shade != null && shade.getParent() instanceof ViewGroup parent) { parent.removeView(shade); }
    }

    /**
     * When a dialog is already up, this only switches tabs, and not even that during a submission.
     * Otherwise it builds everything from scratch.
     */
    private void show(boolean registering, View shade) {
        if (closed || activity.isFinishing()) { return; }
        if (isShowing()) {
            if (!submitting) { setMode(registering); }
            return;
        }
        cardMotion.finish();
        inheritedShade = shade;
        // Opening straight into registration with nobody signed in tells the pending invitation
        // that a signup has begun.
        if (registering && invitation != null && session.snapshot().user == null) { invitation.beginSignup(); }
        clearValidationInput();
        contentNotice.dismiss();
        this.registering = registering;
        helpOpen = false;
        submitting = false;
        noticeBlocked = false;
        phoneLogin = false;
        phoneRegistration = false;
        // legacyChosen starts true because both method choices below start on account and
        // password.
        legacyChosen = true;
        consentInvite = "";
        usedInvitation = "";
        lastPhoneMessage = "";
        localFeedback = "";
        feedbackValue = "";
        phoneInputsPaint = "";
        submitReadyPaint = null;
        // A new RestingPosition discards the anchor from any earlier dialog, so the first layout
        // computes it again.
        restingPosition = new RestingPosition();
        imeShift = null;
        modeShift = new ModeShift();
        imeVisible = false;
        // Back presses from an already replaced dialog are ignored. An embedded content notice is
        // closed first; otherwise the sheet closes with the exit animation.
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
            @Override public void onBackPressed() {
                if (this != dialog) { return; }
                if (contentNotice.isEmbedded()) { contentNotice.dismissFromUser(); } else { closeByUser(); }
            }
        };
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Caps the card's width at 400dp or the width inside the padding, whichever is smaller.
        // For example, a 360dp wide root with 16dp side padding gives a 328dp card.
        root = new FrameLayout(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                if (getChildCount() > 0) {
                    getChildAt(0).getLayoutParams().width = Math.min(dp(400),
                            Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()));
                }
                super.onMeasure(widthSpec, heightSpec);
            }

            // After normal layout, the card is moved vertically. The help text height is left out
            // when finding the resting top, so opening help does not move the anchor. Half of that
            // height is then taken off while the keyboard is hidden, so the card grows about
            // equally up and down. Example: height 800, paddings 40 and 40, card 400 with help 60,
            // anchor 230, top 200; the maximum 800-40-400=360 does not bind.
            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (getChildCount() == 0) { return; }
                View card = getChildAt(0);
                int cardHeight = card.getMeasuredHeight();
                int helpHeight = helpText == null || helpText.getVisibility() != VISIBLE
                        ? 0 : helpText.getMeasuredHeight();
                int stableTop = restingPosition.top(getWidth(), getHeight(), getPaddingTop(),
                        getPaddingBottom(), Math.max(0, cardHeight - helpHeight));
                int visualHelpCompensation = imeVisible ? 0 : helpHeight / 2;
                int adjustedTop = stableTop - visualHelpCompensation;
                int minimum = getPaddingTop();
                int maximum = getHeight() - getPaddingBottom() - cardHeight;
                int cardTop = Math.max(minimum, Math.min(adjustedTop, maximum));
                card.layout(card.getLeft(), cardTop, card.getRight(), cardTop + cardHeight);
                // Runs after the card has its new top, which lets ModeShift measure how far the
                // card jumped.
                if (modeShift != null) { modeShift.layout(); }
            }
        };
        // Sets the starting padding from the stable system-bar insets plus margins; ImeShift later
        // replaces these values as insets arrive.
        Insets stableInsets = SystemBarStyle.stableInsets(activity.getWindowManager()
                .getCurrentWindowMetrics().getWindowInsets());
        root.setPadding(stableInsets.left + dp(16), stableInsets.top + dp(12),
                stableInsets.right + dp(16), stableInsets.bottom + dp(12));
        root.setTag("native-auth-overlay");
        // Transparent when an inherited shade already dims the screen; otherwise uses the modal
        // background color from the styles.
        int overlay = inheritedShade != null ? Color.TRANSPARENT : NativeOriginalStyles.color(
                styles.style(".auth-minimal-modal").optString("backgroundColor"));
        root.setBackgroundColor(overlay);
        root.setFocusableInTouchMode(true);
        root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        root.setDefaultFocusHighlightEnabled(false);
        // Taps on empty overlay space close the keyboard instead of closing the sheet.
        NativeTouchFeedback.blankAction(root, this::endEditing);
        sheet = new FrameLayout(activity);
        sheet.setTag("native-auth-sheet");
        styles.surface(sheet, ".auth-sheet");
        sheet.setOnClickListener(view -> endEditing());
        sheet.setClipToOutline(true);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setSmoothScrollingEnabled(false);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        // The 56dp top padding keeps room for the tabs and the close button. Both are added to the
        // sheet above the scroll view, not inside it.
        scroll.setPadding(0, dp(56), 0, 0);
        scroll.setClipToPadding(true);
        AppScrollStyle.apply(scroll);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(23), 0, dp(23), dp(19));

        // Measures once, then lets fitTabLabels shrink the label text. It measures again only if a
        // text size changed, so the new size takes effect in the same pass.
        LinearLayout tabs = new LinearLayout(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (fitTabLabels()) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); }
            }
        };
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        loginTab = new Tab("登录");
        registerTab = new Tab("注册账号");
        tabs.addView(loginTab, new LinearLayout.LayoutParams(0, dp(44), 1));
        tabs.addView(registerTab, new LinearLayout.LayoutParams(0, dp(44), 1));
        loginTab.setOnClickListener(view -> setMode(false));
        registerTab.setOnClickListener(view -> setMode(true));

        phoneMethods = new LinearLayout(activity);
        phoneMethods.setGravity(Gravity.CENTER_VERTICAL);
        passwordMethod = method("账号密码", false);
        phoneMethod = method("手机号登录", true);
        phoneMethods.addView(passwordMethod, new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams methodGap = new LinearLayout.LayoutParams(0, dp(44), 1);
        methodGap.leftMargin = dp(8);
        phoneMethods.addView(phoneMethod, methodGap);
        // add takes the height in dp, or a negative layout constant, followed by the top margin in
        // dp.
        add(phoneMethods, 44, 7);

        // Starts at a 24-character limit; setMode tightens it to 8 in registration.
        username = input("账号", ".auth-sheet #username", 24);
        username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        username.setContentDescription("账号名字");
        username.setSaveEnabled(false);
        username.setAutofillHints("username");
        username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        add(username, 56, 6);
        password = new PasswordField("密码");
        add(password, 56, 10);
        forgot = button("忘记密码", ".auth-help>summary");
        forgot.setTag("auth-forgot-password");
        forgot.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        forgot.setTextSize(13);
        // Ignored during a submission. The reset sheet is created once and reused, and it is
        // embedded in this root and card. When it finishes, it hands focus back to the root, but
        // only if this dialog is still up.
        forgot.setOnClickListener(view -> {
            if (submitting) { return; }
            if (modeShift != null) { modeShift.cancel(); }
            endEditing();
            if (passwordReset == null) {
                passwordReset = new NativePasswordResetSheet(activity, session, this::dismiss,
                        this::closeByUser);
            }
            passwordReset.showEmbeddedFromLogin(root, sheet, () -> { if (root != null && isShowing()) root.requestFocus(); });
        });
        confirmation = new PasswordField("确认密码");
        add(confirmation, 56, 10);
        // The second callback clears the status message whenever the flow still holds a code
        // challenge for the number now typed.
        phoneInputs = new NativePhoneInputs(activity, this::sendPhone, () -> {
            if (isShowing() && !submitting && phoneFlow != null
                    && !phoneFlow.challenge(phoneInputs.phone()).isEmpty()) { feedback(""); }
        });
        add(phoneInputs, ViewGroup.LayoutParams.WRAP_CONTENT, 12);
        phoneInputs.setVisibility(View.GONE);
        // Done on the code field submits the phone form directly.
        phoneInputs.code.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) { submit(); return true; }
            return false;
        });
        inviteInputs = new NativeInviteInputs(activity, invitation, session.snapshot().owner());
        LinearLayout.LayoutParams inviteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inviteParams.topMargin = dp(12);
        // Placed inside phoneInputs at index 1, so the invitation inputs appear and disappear
        // together with the phone fields.
        phoneInputs.addView(inviteInputs, 1, inviteParams);
        username.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_NEXT) { return false; }
            // In phone registration the account field is the optional nickname and the password
            // field is hidden, so Next moves to the phone number.
            EditText next = this.registering && phoneRegistration ? phoneInputs.phone : password.field;
            next.requestFocus();
            return true;
        });
        password.field.setOnEditorActionListener((view, action, event) -> {
            // Next leads to confirmation only when registering, because setMode gives the password
            // field Done in login mode.
            if (action == EditorInfo.IME_ACTION_NEXT && this.registering) {
                confirmation.field.requestFocus();
                return true;
            } else if (action == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });
        confirmation.field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done submits. Next from here reaches the phone field only when the phone inputs are
        // visible.
        confirmation.field.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_NEXT && phoneInputs.getVisibility() == View.VISIBLE) {
                phoneInputs.phone.requestFocus();
                return true;
            } else if (action == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });
        // Captured so that a notice summary built for an earlier dialog ignores taps once a newer
        // dialog has replaced it.
        Dialog ownerDialog = dialog;
        View notice = contentNotice.summary(() -> {
            if (closed || dialog != ownerDialog || !ownerDialog.isShowing()) { return; }
            if (modeShift != null) { modeShift.cancel(); }
            endEditing();
            contentNotice.showWithin(root, sheet);
        });
        // Applies balanced line breaks to the refund sentence inside the notice summary before the
        // summary is added.
        balanceNoticeCopy(notice);
        add(notice, ViewGroup.LayoutParams.WRAP_CONTENT, 12);
        // Age and notice checkbox. It uses a custom drawn mark instead of the theme's button, and
        // its text turns a stronger pink while a submission is blocked on it.
        acknowledgement = new CheckBox(activity);
        acknowledgement.setTag("auth-content-acknowledgement");
        acknowledgement.setText("我已年满18周岁，并已阅读内容与购买须知");
        acknowledgement.setTextSize(12);
        acknowledgement.setTextColor(0xffd1b8c0);
        acknowledgement.setIncludeFontPadding(false);
        acknowledgement.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        acknowledgement.setLineSpacing(dp(2), 1.35f);
        acknowledgement.setGravity(Gravity.CENTER_VERTICAL);
        acknowledgement.setMinHeight(dp(48));
        acknowledgement.setPadding(0, dp(8), 0, dp(8));
        acknowledgement.setButtonTintList(null);
        acknowledgement.setButtonDrawable(new AcknowledgementMark());
        acknowledgement.setBackground(new ColorDrawable(Color.TRANSPARENT));
        acknowledgement.setChecked(false);
        acknowledgement.setSaveEnabled(false);
        NativeDisclosure.styleTrigger(acknowledgement);
        add(acknowledgement, ViewGroup.LayoutParams.WRAP_CONTENT, 6);
        // Ticking stores the current invitation as the value consented to and lifts the blocked
        // highlight. Every change re-runs draftChanged, because the checkbox is part of readiness.
        acknowledgement.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked) { consentInvite = currentInvitation(); }
            if (checked && noticeBlocked) {
                noticeBlocked = false;
                acknowledgement.setTextColor(0xffd1b8c0);
            }
            draftChanged();
        });
        // Submit and status are stacked at the same bounds. When a message is shown, the submit
        // label is blanked and the status text shows in its place.
        actionFrame = new FrameLayout(activity);
        actionFrame.setTag("auth-action-frame");
        add(actionFrame, 54, 4);
        submit = button("登录", ".auth-sheet button.primary");
        submit.setTag("auth-submit");
        styles.surface(submit, ".auth-sheet button.primary");
        actionFrame.addView(submit, new FrameLayout.LayoutParams(-1, -1));
        submit.setOnClickListener(view -> submit());
        status = text("", "#auth-status");
        status.setTag("auth-status");
        status.setTextSize(13);
        status.setLineSpacing(0, 1.05f);
        status.setTextColor(0xffffd0df);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(10), dp(4), dp(10), dp(4));
        status.setMaxLines(2);
        status.setEllipsize(null);
        // Shrinks from 13sp down to 12sp so most messages fit the two allowed lines.
        status.setAutoSizeTextTypeUniformWithConfiguration(12, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        // Screen readers get the message through submit's content description and its polite live
        // region instead.
        status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        status.setVisibility(View.INVISIBLE);
        actionFrame.addView(status, new FrameLayout.LayoutParams(-1, -1));
        submit.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout helpRow = new LinearLayout(activity);
        helpRow.setGravity(Gravity.CENTER_VERTICAL);
        help = button("账号说明", ".auth-help>summary");
        help.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        NativeDisclosure.styleTrigger(help);
        NativeDisclosure.arrow(help, false);
        NativeDisclosure.describe(help, false);
        helpRow.addView(help, new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams forgotParams = new LinearLayout.LayoutParams(dp(102), dp(44));
        forgotParams.leftMargin = dp(12);
        helpRow.addView(forgot, forgotParams);
        add(helpRow, 44, 2);
        // Hidden at first; the help row's toggle expands it and updates the arrow and the spoken
        // state.
        helpText = text("新用户名最多8个字，密码7—24位\n未用手机号登录的账号，请牢记用户名与密码",
                ".auth-help p");
        add(helpText, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        helpText.setPadding(helpText.getPaddingLeft(), dp(10), helpText.getPaddingRight(),
                helpText.getPaddingBottom());
        helpText.setVisibility(View.GONE);
        help.setOnClickListener(view -> {
            helpOpen = !helpOpen;
            NativeDisclosure.arrow(help, helpOpen);
            NativeDisclosure.describe(help, helpOpen);
            NativeDisclosure.setExpanded(helpText, helpOpen, null);
        });

        // The scroll view only wraps its content, so the sheet's height follows the form and
        // root.onLayout can center it.
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        sheet.addView(scroll, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams modeParams = new FrameLayout.LayoutParams(-1, dp(44), Gravity.TOP);
        modeParams.topMargin = dp(8);
        modeParams.leftMargin = modeParams.rightMargin = dp(64);
        sheet.addView(tabs, modeParams);
        close = button("×", "#close-auth");
        close.setContentDescription("关闭登录注册");
        close.setFocusableInTouchMode(false);
        NativeGrowthPanel.styleCloseButton(close);
        close.setTextSize(23);
        // Shrinks the drawn background by 7dp on each side while the 48dp touch target stays the
        // same.
        close.setBackground(new InsetDrawable(close.getBackground(), dp(7)));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP);
        closeParams.topMargin = dp(4);
        closeParams.rightMargin = dp(8);
        sheet.addView(close, closeParams);
        close.setOnClickListener(view -> closeByUser());
        root.addView(sheet, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Created only after the root has its children, because its constructor registers a focus
        // listener on the root's view tree.
        imeShift = new ImeShift();
        root.setWindowInsetsAnimationCallback(imeShift);
        // Every inset dispatch goes to ImeShift, which turns it into root padding and consumes it,
        // so child views do not pad themselves a second time.
        root.setOnApplyWindowInsetsListener((view, insets) -> imeShift.apply(insets));
        // While the reset sheet is up, back key events are consumed here before onBackPressed sees
        // them; the reset sheet acts on key up.
        dialog.setOnKeyListener((owner, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || passwordReset == null || !passwordReset.showing()) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) { passwordReset.backFromHost(); }
            return true;
        });
        dialog.setContentView(root);
        android.view.Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Keeps the keyboard from popping up on open. Resize mode makes the window report IME
        // insets, which ImeShift needs.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setWindowAnimations(0);
        SystemBarStyle.apply(window);
        Dialog shownDialog = dialog;
        PasswordField hostPassword = password;
        PasswordField hostConfirmation = confirmation;
        // The password texts captured for this dialog are cleared on every path. When
        // dismiss(boolean) closed the dialog, the field had already been nulled, so the listener
        // stops after that. Full teardown runs only when the current dialog is dismissed another
        // way.
        dialog.setOnDismissListener(owner -> {
            removeShade(shade);
            hostPassword.field.setText("");
            hostConfirmation.field.setText("");
            if (dialog != shownDialog) { return; }
            inheritedShade = null;
            if (imeShift != null) { imeShift.close(); }
            if (modeShift != null) { modeShift.cancel(); }
            if (passwordReset != null) { passwordReset.dismiss(); }
            contentNotice.dismiss();
            session.unobserve(this);
            if (invitation != null) { invitation.unobserve(invitationChanged); }
            phoneHandler.removeCallbacks(phoneTick);
            if (phoneFlow != null) { phoneFlow.close(); phoneFlow = null; }
            if (inviteFlow != null) { inviteFlow.close(); inviteFlow = null; }
            if (inviteInputs != null) { inviteInputs.clear(); }
            phoneInputs.clear();
            submitting = false;
            dialog = null;
            session.cancelPhoneAction("phone/login");
            session.cancelPhoneAction("phone/register");
        });
        // The flows are created after all views exist, because their callbacks repaint views
        // immediately.
        phoneFlow = new NativePhoneFlow(session, SystemClock::elapsedRealtime, this::phoneChanged);
        inviteFlow = new NativeInviteFlow(session, this::paintInvite);
        watchDrafts();
        // isShowing() is still false here, so setMode skips its same-mode early return and fully
        // configures the form.
        setMode(registering);
        root.requestFocus();
        NativeOpaqueCardMotion.frame(window);
        cardMotion.enter(root, sheet, inheritedShade == null);
        dialog.show();
        window.setWindowAnimations(0);
        SystemBarStyle.apply(window);
        root.requestFocus();
        root.requestApplyInsets();
        // Observers and the tick start only once the dialog is showing; changed and phoneTick both
        // return early before that.
        session.observe(this);
        if (invitation != null) { invitation.observe(invitationChanged); }
        inviteFlow.check();
        phoneFlow.checkStatus();
        phoneHandler.post(phoneTick);
    }

    /**
     * Walks the view tree depth first and applies balanced line breaks to the TextView holding the
     * refund sentence. It stops descending at a match.
     */
    private void balanceNoticeCopy(View view) {
        if (view instanceof TextView text && text.getText().toString()
                .contains("数字商品交付后不支持无理由退换")) {
            text.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
            return;
        }
        if (!(view instanceof ViewGroup group)) { return; }
        for (int index = 0; index < group.getChildCount(); index++) {
            balanceNoticeCopy(group.getChildAt(index));
        }
    }

    /**
     * Negative heights such as wrap content pass through unchanged; non-negative ones are taken as
     * dp.
     */
    private void add(View child, int height, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, height >= 0 ? dp(height) : height);
        params.topMargin = dp(topDp);
        content.addView(child, params);
    }

    /**
     * Keeps the card's resting top fixed while the bottom padding changes with the keyboard. The
     * anchor is computed once per width and recomputed only when the height grows past the largest
     * seen. Example: height 800, paddings 40, card 340 gives anchor 230. With a 340px keyboard
     * padding, the top is clamped to 800-340-340=120. When the keyboard closes it returns to 230.
     */
    final static class RestingPosition {
        private int width = -1;
        private int fullHeight = -1;
        private int anchor = -1;

        void reset() { anchor = -1; }

        int top(int width, int height, int top, int bottom, int cardHeight) {
            // A new width or a taller root than before means a new geometry, so the anchor is
            // dropped.
            if (this.width != width || height > fullHeight) {
                this.width = width;
                fullHeight = height;
                anchor = -1;
            }
            if (anchor < 0) {
                anchor = Math.max(top, (height - top - bottom - cardHeight) / 2 + top);
            }
            // The remembered anchor is still clamped so the card stays inside the current padding.
            return Math.max(top, Math.min(anchor, height - bottom - cardHeight));
        }
    }

    private final class Tab extends TextView {
        Tab(String value) {
            super(activity);
            setText(value);
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER);
            setSingleLine(true);
            setClickable(true);
            setFocusable(true);
            NativePressFeedback.install(this, 10);
        }

        /**
         * The selected tab gets the same bordered background as a selected method button, inset
         * slightly. Both tabs are set to 18sp here, and fitTabLabels may then shrink them.
         */
        void select(boolean selected) {
            setSelected(selected);
            styles.text(this, selected ? ".auth-mode-tabs>button[aria-pressed=true]"
                    : ".auth-mode-tabs>button[aria-pressed=false]");
            setLetterSpacing(0);
            setTextSize(18);
            setBackground(selected ? new InsetDrawable(methodBackground(true),
                    dp(2), dp(3), dp(2), dp(3)) : null);
        }
    }

    private TextView text(String value, String selector) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setIncludeFontPadding(false);
        styles.text(text, selector);
        return text;
    }

    private TextView button(String value, String selector) {
        TextView button = text(value, selector);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /**
     * Builds a styled floating-label editor with a hard length filter. Callers rely on it being a
     * NativeFloatingInput so that validation hints can attach to it.
     */
    private EditText input(String hint, String selector, int limit) {
        NativeFloatingInput input = new NativeFloatingInput(activity);
        input.setTag("auth-" + hint);
        input.setContentDescription(hint);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        styles.text(input, selector);
        input.setHintTextColor(0xffbfa4b3);
        input.setPadding(dp(17), 0, dp(17), 0);
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(limit)});
        styles.surface(input, selector);
        input.setDefaultFocusHighlightEnabled(false);
        NativeInputAppearance.apply(input);
        input.prepare();
        return input;
    }

    /**
     * The narrower tab's text width minus 2dp is the space available. The wider label is measured
     * at 18sp, and the size is scaled down in proportion, but never below 14sp. Both tabs get the
     * same size. Example: 120px available, a 180px label at 54px text size gives 36px, raised to a
     * 42px floor.
     */
    private boolean fitTabLabels() {
        if (loginTab == null || registerTab == null) { return false; }
        float width = Math.min(loginTab.getMeasuredWidth() - loginTab.getPaddingLeft()
                        - loginTab.getPaddingRight(),
                registerTab.getMeasuredWidth() - registerTab.getPaddingLeft()
                        - registerTab.getPaddingRight()) - dp(2);
        if (width <= 0) { return false; }
        float activeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                activity.getResources().getDisplayMetrics());
        float inactiveSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                activity.getResources().getDisplayMetrics());
        Paint loginPaint = new Paint(loginTab.getPaint());
        Paint registerPaint = new Paint(registerTab.getPaint());
        loginPaint.setTextSize(activeSize);
        registerPaint.setTextSize(activeSize);
        float activeWidth = Math.max(loginPaint.measureText(loginTab.getText().toString()),
                registerPaint.measureText(registerTab.getText().toString()));
        float fitted = Math.min(activeSize, width * activeSize / Math.max(1, activeWidth));
        float size = Math.max(inactiveSize, fitted);
        boolean changed = false;
        TextView[] tabs = new TextView[]{loginTab, registerTab};
        for (TextView item : tabs) {
            // A change of 0.1px or less counts as equal, so repeated measures settle instead of
            // looping.
            if (Math.abs(item.getTextSize() - size) <= 0.1f) { continue; }
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            changed = true;
        }
        return changed;
    }

    /**
     * Switches between login and registration. It is blocked while submitting or while a code is
     * being sent. Picking the tab already shown only closes a keyboard that is already hidden,
     * which clears leftover focus.
     */
    private void setMode(boolean isRegister) {
        if (submitting || phoneFlow != null && phoneFlow.snapshot().sending) { return; }
        if (isShowing() && registering == isRegister) {
            if (!imeVisible) { endEditing(); }
            return;
        }
        if (modeShift != null) { modeShift.prepare(); }
        // Keeps the keyboard open when the focused editor stays visible in the new mode; otherwise
        // closes it before the fields change.
        if (isShowing() && !keepEditingFor(isRegister)) { endEditing(); }
        // Both password fields go back to masked text on every mode switch.
        password.visibility(false);
        confirmation.visibility(false);
        registering = isRegister;
        sheet.setContentDescription(registering ? "注册账号" : "账号登录");
        loginTab.select(!registering);
        registerTab.select(registering);
        configureEditorLabels();
        password.field.setHint("密码");
        // Registration tightens the limits to 8 for names and 24 for passwords; login allows 24
        // and 128.
        username.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(registering ? 8 : 24)});
        password.field.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(registering ? 24 : 128)});
        confirmation.field.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(24)});
        password.field.setImeOptions(registering ? EditorInfo.IME_ACTION_NEXT
                : EditorInfo.IME_ACTION_DONE);
        confirmation.field.setHint("确认密码");
        confirmation.field.setEnabled(registering);
        if (phoneFlow != null) { phoneFlow.purpose(registering ? "register" : "login"); }
        // A typed code belongs to the old purpose, so it is cleared along with the feedback.
        phoneInputs.code.setText("");
        noticeBlocked = false;
        localFeedback = "";
        acknowledgement.setTextColor(0xffd1b8c0);
        feedback("");
        paintPhone();
    }

    /**
     * Reports whether the focused editor stays usable in the next mode. The account field survives
     * except in phone login, where it is hidden. The password field survives only for the password
     * method. A focused confirmation field hands focus to the password field when going to
     * password login. The phone fields survive only for the phone method.
     */
    private boolean keepEditingFor(boolean next) {
        if (!imeVisible) { return false; }
        View focused = root.findFocus();
        boolean nextPhone = next ? phoneRegistration : phoneLogin;
        if (focused == username) { return !nextPhone || next; }
        if (focused == password.field) { return !nextPhone; }
        if (focused == confirmation.field && !next && !nextPhone) { return password.field.requestFocus(); }
        return nextPhone && (focused == phoneInputs.phone || focused == phoneInputs.code);
    }

    /**
     * Switches the current tab between password and phone methods. In registration it unticks the
     * checkbox and drops the stored consent, so consent must be given again for the new method.
     * Turning phone on sets the flow's purpose and refreshes its status.
     */
    private void choosePhoneLogin(boolean enabled) {
        if (submitting || phoneFlow == null || phoneFlow.snapshot().sending) { return; }
        if ((registering ? phoneRegistration : phoneLogin) == enabled) { return; }
        if (modeShift != null) { modeShift.prepare(); }
        if (registering) {
            phoneRegistration = enabled;
            acknowledgement.setChecked(false);
            consentInvite = "";
        } else {
            phoneLogin = enabled;
        }
        legacyChosen = !enabled;
        configureEditorLabels();
        feedback("");
        paintPhone();
        if (enabled) {
            phoneFlow.purpose(registering ? "register" : "login");
            phoneFlow.checkStatus();
        }
        endEditing();
    }

    /**
     * In phone registration the account field becomes an optional nickname.
     */
    private void configureEditorLabels() {
        boolean phone = registering && phoneRegistration;
        username.setHint(phone ? "昵称（选填）" : "账号名字");
        username.setContentDescription(phone ? "昵称" : "账号名字");
    }

    /**
     * Flow callback. After repainting, it shows a new non-empty message only while the phone
     * method is active, nothing is submitting and no inline hint is up. Messages that arrive while
     * sending, or that begin with the code-sent text, clear the status instead.
     */
    private void phoneChanged() {
        if (!isShowing() || phoneFlow == null) { return; }
        paintPhone();
        NativePhoneFlow.Snapshot snapshot = phoneFlow.snapshot();
        String value = snapshot.message;
        if ((registering ? phoneRegistration : phoneLogin)
                && !submitting && validationInput == null
                && !value.equals(lastPhoneMessage) && !value.isEmpty()) {
            feedback(snapshot.sending || value.startsWith("验证码已发送") ? "" : value);
        }
        // Updated in every case, so a message suppressed once is not shown later.
        lastPhoneMessage = value;
    }

    /**
     * Main repaint. Phone login hides the account and password fields. Phone registration keeps
     * the account field as a nickname. Confirmation shows only for password registration, and the
     * forgot link only for password login. Busy states then disable the tabs and method buttons,
     * before the invitation, readiness and feedback are painted again.
     */
    private void paintPhone() {
        if (phoneFlow == null || submit == null) { return; }
        NativePhoneFlow.Snapshot snapshot = phoneFlow.snapshot();
        boolean phone = registering ? phoneRegistration : phoneLogin;
        paintMethod(passwordMethod, !phone);
        paintMethod(phoneMethod, phone);
        label(phoneMethod, registering ? "手机号注册" : "手机号登录");
        visibility(phoneInputs, phone ? View.VISIBLE : View.GONE);
        visibility(username, phone && !registering ? View.GONE : View.VISIBLE);
        visibility(password, phone ? View.GONE : View.VISIBLE);
        visibility(confirmation, registering && !phone ? View.VISIBLE : View.GONE);
        // Includes submitting, so the phone inputs repaint when a submission starts or ends even
        // if the flow state is unchanged.
        String signature = snapshot.enabled + "|" + snapshot.sending + "|" + snapshot.retrySeconds
                + "|" + snapshot.message + "|" + submitting;
        if (!signature.equals(phoneInputsPaint)) {
            phoneInputsPaint = signature;
            phoneInputs.paint(snapshot, submitting);
        }
        boolean busy = authBusy();
        passwordMethod.setEnabled(!busy);
        phoneMethod.setEnabled(!busy);
        loginTab.setEnabled(!busy);
        registerTab.setEnabled(!busy);
        submit.setEnabled(!busy);
        paintInvite();
        visibility(forgot, registering || phone ? View.GONE : View.VISIBLE);
        paintSubmission();
        paintActionFeedback();
    }

    /**
     * Skips redundant setVisibility calls, which would otherwise request layout on every tick.
     */
    private void visibility(View view, int value) {
        if (view.getVisibility() != value) { view.setVisibility(value); }
    }

    private void label(TextView view, String value) {
        if (!TextUtils.equals(view.getText(), value)) { view.setText(value); }
    }

    private String actionLabel() {
        if (registering) { return phoneRegistration ? "验证并注册" : "注册并登录"; }
        return phoneLogin ? "验证码登录" : "登录";
    }

    /**
     * An empty message, or one that differs from the local validation message, removes any inline
     * field hint. An unchanged value still repaints, because the submit label may have changed
     * with the mode.
     */
    private void feedback(String value) {
        if (value == null) { value = ""; }
        if (value.isEmpty() || !value.equals(localFeedback)) { clearValidationInput(); }
        if (feedbackValue.equals(value)) { paintActionFeedback(); return; }
        feedbackValue = value;
        paintActionFeedback();
    }

    /**
     * With a message shown and no inline hint, the submit label is blanked and the short form goes
     * into the status. The submit button's description keeps the label plus the full message.
     */
    private void paintActionFeedback() {
        if (status == null || submit == null) { return; }
        String label = actionLabel();
        boolean showMessage = !feedbackValue.isEmpty() && validationInput == null;
        label(submit, showMessage ? "" : label);
        String submitDescription = showMessage ? label + "，" + feedbackValue : label;
        if (!TextUtils.equals(submit.getContentDescription(), submitDescription)) {
            submit.setContentDescription(submitDescription);
        }
        label(status, showMessage ? shortFeedback(feedbackValue) : "");
        visibility(status, showMessage ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Maps known long messages to shorter wording that fits two lines. Specific rules run first,
     * so a long invitation message gets its own short text. Any other message over 20 characters
     * becomes a generic retry text, while 20 or fewer pass through unchanged.
     */
    private String shortFeedback(String value) {
        if (value.equals("请先确认已满18周岁，并阅读内容与购买须知")) { return "请先确认年满18周岁并阅读须知"; }
        if (value.startsWith("新用户名最多")) { return "新用户名最多8个字"; }
        if (value.startsWith("昵称最多")) { return "昵称最多8个字，也可留空"; }
        if (value.contains("邀请来源") && value.length() > 24) { return "请核对邀请来源后重试"; }
        if (value.contains("有效验证码") && value.length() > 24) { return "请先获取有效验证码"; }
        if (value.equals("手机号注册暂未连接，可使用账号密码注册")) {
            return "手机号注册暂不可用，可用账号密码注册";
        }
        if (value.equals("账号操作未完成，请重新连接核验账号")) {
            return "暂未连接账号服务，请重试";
        }
        if (value.length() > 20) { return "暂未完成，请核对信息后重试"; }
        return value;
    }

    private TextView method(String label, boolean phone) {
        TextView button = button(label, ".auth-help>summary");
        button.setTextSize(13);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setSingleLine(true);
        button.setAutoSizeTextTypeUniformWithConfiguration(11, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        NativePressFeedback.install(button, 10);
        button.setOnClickListener(view -> choosePhoneLogin(phone));
        return button;
    }

    /**
     * A null background forces the first paint; after that, repainting is skipped when the
     * selection state is unchanged.
     */
    private void paintMethod(TextView button, boolean selected) {
        if (button.getBackground() != null && button.isSelected() == selected) { return; }
        button.setSelected(selected);
        button.setTextColor(selected ? 0xffffe6ee : 0xffd0b1c1);
        button.setBackground(methodBackground(selected));
    }

    private GradientDrawable methodBackground(boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(selected ? 0xff452a3d : 0x00000000);
        drawable.setCornerRadius(dp(10));
        drawable.setStroke(dp(1), selected ? 0xffa96787 : 0xff654657);
        return drawable;
    }

    /**
     * Invitation inputs count as active only in phone registration. The third argument is true
     * while submitting, while a code is being sent, or while a challenge exists for the typed
     * number.
     */
    private void paintInvite() {
        if (inviteInputs == null || inviteFlow == null || phoneFlow == null) { return; }
        inviteInputs.paint(inviteFlow.snapshot(), registering && phoneRegistration,
                submitting || phoneFlow.snapshot().sending
                        || !phoneFlow.challenge(phoneInputs.phone()).isEmpty());
    }

    /**
     * Empty unless phone registration is active and the invitation inputs are visible, so login
     * and password registration never send an invitation.
     */
    private String currentInvitation() {
        return registering && phoneRegistration && inviteInputs != null
                && inviteInputs.getVisibility() == View.VISIBLE ? inviteInputs.value() : "";
    }

    /**
     * One watcher on all five editors; any edit re-runs draftChanged.
     */
    private void watchDrafts() {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int extra) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) { }
            public void afterTextChanged(Editable value) { draftChanged(); }
        };
        EditText[] drafts = {username, password.field, confirmation.field,
                phoneInputs.phone, phoneInputs.code};
        for (EditText draft : drafts) { draft.addTextChangedListener(watcher); }
    }

    /**
     * Other session actions leave the form usable; only login and register actions, by password or
     * by phone, count as busy.
     */
    private boolean authBusy() {
        NativeSession.Snapshot snapshot = session.snapshot();
        return submitting || phoneFlow != null && phoneFlow.snapshot().sending
                || snapshot.busy && (snapshot.action.equals("login")
                || snapshot.action.equals("register") || snapshot.action.equals("phone/login")
                || snapshot.action.equals("phone/register"));
    }

    /**
     * Returns the first problem in form order, or null when ready. Names must be letters, digits,
     * underscore or characters from U+3400 to U+9FFF: 1 to 8 of them in registration, 1 to 24 in
     * login, so "ab-c" fails. Passwords need 7 to 24 characters in registration and 7 to 128 in
     * login. On the phone path the nickname may be empty but must otherwise match the 8-character
     * rule. The checkbox is checked last and carries a null input.
     */
    private CredentialIssue credentialIssue() {
        boolean phone = registering ? phoneRegistration : phoneLogin;
        String account = username.getText().toString().trim();
        if (!phone) {
            String secret = password.field.getText().toString();
            String repeated = confirmation.field.getText().toString();
            if (account.isEmpty()) {
                return new CredentialIssue(username, "请输入账号");
            } else if (!account.matches("[A-Za-z0-9_\\u3400-\\u9fff]{1,"
                    + (registering ? 8 : 24) + "}")) {
                return new CredentialIssue(username,
                        registering ? "账号限8个字，请检查格式" : "请检查账号格式");
            } else if (secret.isEmpty()) {
                return new CredentialIssue(password.field, "请输入密码");
            } else if (secret.length() < 7 || secret.length() > (registering ? 24 : 128)) {
                return new CredentialIssue(password.field,
                        registering ? "请输入7—24位密码" : "请检查密码长度");
            } else if (registering && repeated.isEmpty()) {
                return new CredentialIssue(confirmation.field, "请再输入一次密码");
            } else if (registering && !secret.equals(repeated)) {
                return new CredentialIssue(confirmation.field, "两次密码不一致");
            }
        } else {
            if (phoneInputs.phone().isEmpty()) {
                return new CredentialIssue(phoneInputs.phone, "请输入手机号");
            } else if (NativePhoneFlow.normalize(phoneInputs.phone()).isEmpty()) {
                return new CredentialIssue(phoneInputs.phone, "请检查手机号");
            } else if (registering && !account.isEmpty()
                    && !account.matches("[A-Za-z0-9_\\u3400-\\u9fff]{1,8}")) {
                return new CredentialIssue(username, "昵称最多8个字，也可留空");
            } else if (phoneInputs.code().isEmpty()) {
                return new CredentialIssue(phoneInputs.code, "请输入短信验证码");
            } else if (!NativePhoneFlow.validCode(phoneInputs.code())) {
                return new CredentialIssue(phoneInputs.code, "请检查短信验证码");
            }
        }
        return acknowledgement.isChecked() ? null
                : new CredentialIssue(null, "请先确认已满18周岁，并阅读内容与购买须知");
    }

    private void clearValidationInput() {
        if (validationInput == null) { return; }
        validationInput.validationHint("");
        validationInput = null;
    }

    /**
     * Field issues place a hint on the field and focus it, and they are announced only when the
     * hint text actually changed. The checkbox issue highlights the checkbox instead. Because
     * localFeedback equals the message, feedback keeps the field hint, and the status stays hidden
     * while the hint is up.
     */
    private void showCredentialIssue(CredentialIssue issue) {
        if (issue.input instanceof NativeFloatingInput floating) {
            if (validationInput != floating) { clearValidationInput(); }
            validationInput = floating;
            boolean changed = floating.validationHint(issue.message);
            if (!floating.hasFocus()) { floating.requestFocus(); }
            if (changed) { floating.announceForAccessibility(issue.message); }
        } else {
            clearValidationInput();
            noticeBlocked = true;
            acknowledgement.setTextColor(0xffffc2d4);
        }
        localFeedback = issue.message;
        feedback(issue.message);
        paintSubmission();
    }

    /**
     * For local messages not tied to one field; it clears any field hint first.
     */
    private void localMessage(String value) {
        clearValidationInput();
        localFeedback = value;
        feedback(value);
    }

    /**
     * A local message is cleared once the draft no longer produces that same issue. Example: the
     * empty-password message is shown, then one typed character turns the issue into the length
     * message, so the status clears. The new issue is not shown until the next submit.
     */
    private void draftChanged() {
        if (status == null || submit == null) { return; }
        if (!localFeedback.isEmpty()) {
            CredentialIssue current = credentialIssue();
            if (current == null || !localFeedback.equals(current.message)) {
                if (localFeedback.equals(feedbackValue)) { feedback(""); }
                localFeedback = "";
            }
        }
        paintSubmission();
    }

    /**
     * Ready means not busy, no local issue, and in phone registration a consent that matches the
     * current invitation. The server must also have the chosen entry enabled, and the phone method
     * needs a live challenge. Only busy disables the button, so tapping a form that is not ready
     * still explains why.
     */
    private void paintSubmission() {
        if (submit == null || phoneFlow == null) { return; }
        boolean busy = authBusy();
        boolean valid = !busy && credentialIssue() == null
                && (!registering || !phoneRegistration || consentInvite.equals(currentInvitation()));
        boolean phone = registering ? phoneRegistration : phoneLogin;
        NativePhoneFlow.Snapshot snapshot = phoneFlow.snapshot();
        String invitation = registering ? currentInvitation() : "";
        valid = valid && (phone ? snapshot.enabled
                && (!registering || snapshot.phoneRegistrationEnabled)
                && !phoneFlow.challenge(phoneInputs.phone(), invitation).isEmpty()
                : !registering || snapshot.accountRegistrationEnabled);
        submit.setEnabled(!busy);
        submit.setAlpha(busy ? 0.6f : 1f);
        // The surface is only restyled when readiness flips, which avoids allocating drawables on
        // every repaint.
        if (submitReadyPaint != null && submitReadyPaint == valid) { return; }
        submitReadyPaint = valid;
        if (valid) {
            styles.surface(submit, ".auth-sheet button.primary");
            submit.setTextColor(0xfffff1ec);
        } else {
            GradientDrawable disabled = new GradientDrawable();
            disabled.setColor(0xff39313b);
            disabled.setCornerRadius(dp(14));
            disabled.setStroke(dp(1), 0xff65515e);
            submit.setBackground(disabled);
            submit.setTextColor(0xffb6a4af);
        }
    }

    /**
     * In phone registration, a changed invitation since ticking unticks the box and asks again. An
     * unticked box is highlighted and scrolled into view together with the 54dp action row below
     * it.
     */
    private boolean acknowledged() {
        if (acknowledgement.isChecked()) {
            if (registering && phoneRegistration && !consentInvite.equals(currentInvitation())) {
                acknowledgement.setChecked(false);
                localMessage("邀请来源已更新，请重新勾选确认");
                paintSubmission();
                return false;
            }
            return true;
        }
        noticeBlocked = true;
        localMessage("请先确认已满18周岁，并阅读内容与购买须知");
        acknowledgement.setTextColor(0xffffc2d4);
        Rect area = new Rect(0, 0, acknowledgement.getWidth(), acknowledgement.getHeight() + dp(54));
        acknowledgement.requestRectangleOnScreen(area, false);
        paintSubmission();
        return false;
    }

    /**
     * Send-code callback. It needs the phone method, an idle form and a ticked box. Registration
     * also needs the phone entry enabled, a valid or empty nickname, and prepared invitation
     * inputs, and sends the current invitation with the request.
     */
    private void sendPhone() {
        if (closed || !isShowing() || !(registering ? phoneRegistration : phoneLogin)
                || submitting || phoneFlow == null || !acknowledged()) {
            return;
        }
        if (registering) {
            if (!phoneFlow.snapshot().phoneRegistrationEnabled) {
                feedback("手机号注册暂未连接，可使用账号密码注册");
                return;
            }
            String name = username.getText().toString().trim();
            if (!name.isEmpty() && !name.matches("[A-Za-z0-9_\\u3400-\\u9fff]{1,8}")) {
                localMessage("昵称最多8个字，可用中文、字母、数字或下划线，也可留空");
                return;
            }
            if (inviteInputs != null && !inviteInputs.prepare()) {
                feedback(inviteInputs.waitMessage());
                return;
            }
            phoneFlow.send(phoneInputs.phone(), currentInvitation(), true);
        } else {
            phoneFlow.send(phoneInputs.phone());
        }
    }

    /**
     * Order matters: local field checks, then the checkbox, then whether the server entry is
     * available. An unavailable entry shows a wait or retry message and starts a forced status
     * check unless one is already running. submitting is set just before each session call, and
     * changed() clears it.
     */
    private void submit() {
        if (closed || !isShowing() || submitting || phoneFlow != null && phoneFlow.snapshot().sending) { return; }
        CredentialIssue issue = credentialIssue();
        if (issue != null) {
            showCredentialIssue(issue);
            return;
        }
        if (!acknowledged()) { return; }
        noticeBlocked = false;
        localFeedback = "";
        NativePhoneFlow.Snapshot phoneSnapshot = phoneFlow == null ? null : phoneFlow.snapshot();
        usedInvitation = "";
        if (registering && phoneRegistration) {
            if (phoneSnapshot == null || !phoneSnapshot.phoneRegistrationEnabled) {
                feedback(phoneSnapshot != null && phoneSnapshot.checking ? "正在读取注册入口，请稍候"
                        : "手机号注册暂未连接，可使用账号密码注册");
                if (phoneFlow != null && phoneSnapshot != null && !phoneSnapshot.checking) {
                    phoneFlow.checkStatus(true);
                }
                return;
            }
            if (inviteInputs != null && !inviteInputs.prepare()) {
                feedback(inviteInputs.waitMessage());
                return;
            }
            // The challenge is looked up for this number together with this invitation, so a code
            // obtained under a different invitation yields no grant.
            usedInvitation = currentInvitation();
            String grant = phoneFlow.challenge(phoneInputs.phone(), usedInvitation);
            if (!grant.isEmpty() && !NativePhoneFlow.validCode(phoneInputs.code())) {
                feedback("请正确填写短信验证码");
                return;
            }
            if (grant.isEmpty()) {
                feedback("请先获取当前手机号及邀请来源的有效验证码");
                return;
            }
            submitting = true;
            session.phoneRegister(grant, phoneInputs.code(), username.getText().toString().trim(),
                    usedInvitation, true);
        } else if (registering) {
            if (phoneSnapshot == null || !phoneSnapshot.accountRegistrationEnabled) {
                feedback(phoneSnapshot != null && phoneSnapshot.checking ? "正在核对注册入口，请稍候"
                        : "注册入口暂未连接，点击注册可重试");
                if (phoneFlow != null && !phoneSnapshot.checking) { phoneFlow.checkStatus(true); }
                return;
            }
            submitting = true;
            session.register(username.getText().toString().trim(),
                    password.field.getText().toString(), confirmation.field.getText().toString(),
                    acknowledgement.isChecked());
        } else if (phoneLogin) {
            if (phoneSnapshot == null || !phoneSnapshot.enabled) {
                feedback(phoneSnapshot != null && phoneSnapshot.checking ? "正在读取手机号服务，请稍候"
                        : "手机号登录暂未连接，请稍后重试");
                if (phoneFlow != null && !phoneSnapshot.checking) { phoneFlow.checkStatus(true); }
                return;
            }
            // Phone login looks up the challenge by number alone.
            String grant = phoneFlow.challenge(phoneInputs.phone());
            if (grant.isEmpty()) {
                feedback("请先获取验证码并填写");
                return;
            }
            if (!NativePhoneFlow.validCode(phoneInputs.code())) {
                feedback("请正确填写短信验证码");
                return;
            }
            submitting = true;
            session.phoneLogin(grant, phoneInputs.code());
        } else {
            submitting = true;
            session.login(username.getText().toString().trim(), password.field.getText().toString());
        }
    }

    /**
     * When the account owner changes while idle, both flows and their inputs are rebuilt, since
     * the old flow's owner no longer matches. Any auth action the session is busy with also marks
     * this form as submitting. Once the session is idle again, a verified result with no message
     * confirms a used invitation and dismisses. Anything else shows the message, and an invalid
     * grant also clears the challenge and the code.
     */
    @Override public void changed(NativeSession.Snapshot snapshot, boolean ownerChanged) {
        if (!isShowing()) { return; }
        if (ownerChanged && !submitting && phoneFlow != null
                && phoneFlow.owner() != snapshot.owner()) {
            phoneFlow.close();
            phoneInputs.clear();
            if (inviteFlow != null) { inviteFlow.close(); }
            inviteInputs.clear();
            inviteFlow = new NativeInviteFlow(session, this::paintInvite);
            phoneFlow = new NativePhoneFlow(session, SystemClock::elapsedRealtime, this::phoneChanged);
            phoneFlow.purpose(registering ? "register" : "login");
            inviteFlow.check();
            phoneFlow.checkStatus();
        }
        boolean busy = snapshot.busy && (snapshot.action.equals("login")
                || snapshot.action.equals("register") || snapshot.action.equals("phone/login")
                || snapshot.action.equals("phone/register"));
        submit.setEnabled(!busy);
        loginTab.setEnabled(!busy);
        registerTab.setEnabled(!busy);
        acknowledgement.setEnabled(!busy);
        paintPhone();
        // Also adopts auth work the session started on its own, so the form shows the in-progress
        // text and waits for the result.
        if (busy) { submitting = true; }
        if (!submitting) { return; }
        if (busy) {
            feedback("正在提交…");
        } else {
            submitting = false;
            if (snapshot.verified && snapshot.message.isEmpty()) {
                if (registering && phoneRegistration && !usedInvitation.isEmpty()
                        && invitation != null) {
                    invitation.confirm(snapshot.owner());
                }
                usedInvitation = "";
                dismiss();
            } else {
                if (session.phoneGrantInvalid() && phoneFlow != null) {
                    phoneFlow.clearChallenge();
                    phoneInputs.code.setText("");
                }
                feedback(snapshot.message);
                paintPhone();
            }
        }
    }

    /**
     * Hides the keyboard both through the window's insets controller and through
     * InputMethodManager. It then parks focus on the root and hides every cursor, and it first
     * lets ImeShift drop any held keyboard height.
     */
    private void endEditing() {
        if (!isShowing()) { return; }
        if (imeShift != null) { imeShift.endEditing(); }
        View focused = dialog.getCurrentFocus();
        android.os.IBinder token = focused == null ? root.getWindowToken() : focused.getWindowToken();
        android.view.Window window = dialog.getWindow();
        if (window != null && window.getInsetsController() != null) {
            window.getInsetsController().hide(WindowInsets.Type.ime());
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && token != null) { manager.hideSoftInputFromWindow(token, 0); }
        root.requestFocus();
        EditText[] drafts = {username, password.field, confirmation.field,
                phoneInputs.phone, phoneInputs.code};
        for (EditText draft : drafts) {
            draft.setCursorVisible(false);
        }
    }

    /**
     * Follows keyboard inset changes, frame by frame during system animations, and turns them into
     * root bottom padding. When focus moves between a password-type editor and a plain one while
     * the keyboard is up, the old keyboard height is held until real insets arrive or 450 ms pass,
     * then eased to the real height.
     */
    private final class ImeShift extends WindowInsetsAnimation.Callback {
        private WindowInsetsAnimation animation;
        private WindowInsets latest;
        private ValueAnimator recovery;
        private View switchingEditor;
        private int handoffBottom;
        private int imeBottom;
        private final Runnable release = this::releaseHandoff;
        /**
         * Moving between editors of the same kind while a hold is active moves the hold to the new
         * editor. Focus landing on a non-editor releases the hold.
         */
        private final ViewTreeObserver.OnGlobalFocusChangeListener focus = (oldFocus, newFocus) -> {
            if (oldFocus instanceof EditText && newFocus instanceof EditText && oldFocus != newFocus
                    && imeVisible && imeBottom > 0) {
                if (secret(oldFocus) != secret(newFocus)) {
                    holdFor(newFocus);
                } else if (switchingEditor != null) {
                    switchingEditor = newFocus;
                }
            } else if (!(newFocus instanceof EditText)) {
                releaseHandoff();
            }
        };

        ImeShift() {
            // Stop mode keeps the animation callbacks at the root, so child views never receive
            // them.
            super(WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP);
            root.getViewTreeObserver().addOnGlobalFocusChangeListener(focus);
        }

        boolean animating() { return animation != null; }

        /**
         * Counts an editor as secret if it masks its text or if its input type has a password
         * variation, text or number.
         */
        private boolean secret(View view) {
            EditText text = (EditText) view;
            int type = text.getInputType();
            int kind = type & InputType.TYPE_MASK_CLASS;
            int variation = type & InputType.TYPE_MASK_VARIATION;
            return text.getTransformationMethod() instanceof PasswordTransformationMethod
                    || kind == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    || kind == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }

        private void holdFor(View editor) {
            switchingEditor = editor;
            handoffBottom = imeBottom;
            phoneHandler.removeCallbacks(release);
            // Missing the real IME callback must not trap the form in the old keyboard height.
            phoneHandler.postDelayed(release, 450);
        }

        /**
         * While a system IME animation runs, frames come from onProgress, so this only stores the
         * latest insets. With animators disabled it applies them at once.
         */
        WindowInsets apply(WindowInsets insets) {
            latest = insets;
            if (animation == null || !ValueAnimator.areAnimatorsEnabled()) { applyFrame(insets); }
            return WindowInsets.CONSUMED;
        }

        /**
         * Only IME animations are followed. A running padding recovery or mode slide is cancelled
         * so they do not fight the keyboard motion.
         */
        @Override public void onPrepare(WindowInsetsAnimation running) {
            if ((running.getTypeMask() & WindowInsets.Type.ime()) == 0 || !isShowing()) { return; }
            stopRecovery();
            if (modeShift != null) { modeShift.cancel(); }
            animation = running;
            if (passwordReset != null && passwordReset.showing()) {
                disableFocusScroll(root);
            }
        }

        @Override public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
            if (animation != null && running.contains(animation)) { applyFrame(insets); }
            return insets;
        }

        /**
         * Applies the final stored insets, then settles the card animation and the embedded reset
         * sheet.
         */
        @Override public void onEnd(WindowInsetsAnimation running) {
            if (animation != running) { return; }
            animation = null;
            if (latest != null) { applyFrame(latest); }
            cardMotion.finish();
            if (passwordReset != null) { passwordReset.settleEmbeddedIme(); }
        }

        /**
         * While the editor that triggered a hold still has focus, the held height acts as a floor
         * for the bottom inset.
         */
        private void applyFrame(WindowInsets insets) {
            stopRecovery();
            int bottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
            if (switchingEditor != null && root.findFocus() == switchingEditor) {
                bottom = Math.max(bottom, handoffBottom);
            }
            Insets stable = SystemBarStyle.stableInsets(insets);
            layoutInsets(stable, bottom);
        }

        /**
         * Example: stable bottom 48px, IME 900px, 12dp as 36px gives 936px bottom padding, with
         * the keyboard counted as visible. Any change to padding or visibility cancels a running
         * mode slide, because its measured start no longer holds.
         */
        private void layoutInsets(Insets stable, int bottom) {
            imeBottom = bottom;
            boolean visible = bottom > stable.bottom;
            int left = stable.left + dp(16);
            int top = stable.top + dp(12);
            int right = stable.right + dp(16);
            int keyboardBottom = Math.max(stable.bottom, bottom) + dp(12);
            boolean changed = root.getPaddingBottom() != keyboardBottom
                    || root.getPaddingTop() != top || root.getPaddingLeft() != left
                    || root.getPaddingRight() != right;
            if (modeShift != null && (changed || visible != imeVisible)) { modeShift.cancel(); }
            imeVisible = visible;
            if (changed) { root.setPadding(left, top, right, keyboardBottom); }
        }

        /**
         * Ends a hold. If the real IME height differs from the held value, it eases to the real
         * height over 150 ms, or jumps there when animators are off. It does nothing while a
         * system animation is running.
         */
        private void releaseHandoff() {
            phoneHandler.removeCallbacks(release);
            if (switchingEditor == null) { return; }
            switchingEditor = null;
            handoffBottom = 0;
            if (animation != null || latest == null || !isShowing()) { return; }
            WindowInsets insets = latest;
            int finalBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
            if (finalBottom == imeBottom) { return; }
            if (!ValueAnimator.areAnimatorsEnabled()) {
                applyFrame(insets);
                return;
            }
            stopRecovery();
            recovery = ValueAnimator.ofInt(imeBottom, finalBottom);
            recovery.setDuration(150);
            recovery.setInterpolator(new DecelerateInterpolator());
            recovery.addUpdateListener(progress -> layoutInsets(
                    SystemBarStyle.stableInsets(insets), (Integer) progress.getAnimatedValue()));
            recovery.start();
        }

        private void stopRecovery() {
            if (recovery != null) {
                recovery.cancel();
                recovery = null;
            }
        }

        /**
         * Called while the reset sheet is up, so focus changes during keyboard motion do not start
         * smooth scrolls.
         */
        private void disableFocusScroll(View view) {
            if (view instanceof ScrollView scroll) { scroll.setSmoothScrollingEnabled(false); }
            if (!(view instanceof ViewGroup group)) { return; }
            for (int index = 0; index < group.getChildCount(); index++) {
                disableFocusScroll(group.getChildAt(index));
            }
        }

        void endEditing() { releaseHandoff(); }

        /**
         * Must run before the root is dropped, so the focus listener does not outlive the dialog.
         */
        void close() {
            phoneHandler.removeCallbacks(release);
            stopRecovery();
            if (root != null && root.getViewTreeObserver().isAlive()) {
                root.getViewTreeObserver().removeOnGlobalFocusChangeListener(focus);
            }
            animation = null;
            switchingEditor = null;
        }
    }

    /**
     * Password editor with a show or hide toggle laid over its right padding. Its length filter
     * starts at 128, and setMode replaces it per mode.
     */
    private final class PasswordField extends FrameLayout {
        final String label;
        final EditText field;
        final TextView toggle;
        boolean visible;

        PasswordField(String hint) {
            super(activity);
            label = hint;
            field = input(hint, ".auth-password-field input", 128);
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            styles.text(field, ".auth-password-field input");
            field.setSaveEnabled(false);
            field.setTransformationMethod(PasswordTransformationMethod.getInstance());
            field.setAutofillHints("password");
            field.setPadding(dp(17), 0, dp(58), 0);
            ((NativeFloatingInput) field).prepare();
            addView(field, new LayoutParams(-1, -1));
            toggle = button("显示", ".password-visibility-toggle");
            toggle.setContentDescription("显示" + hint);
            LayoutParams toggleParams = new LayoutParams(dp(50), dp(44), Gravity.END | Gravity.CENTER_VERTICAL);
            toggleParams.rightMargin = dp(3);
            addView(toggle, toggleParams);
            toggle.setOnClickListener(view -> visibility(!visible));
        }

        /**
         * Switching the transformation can move the cursor, so the selection is read first and
         * restored after.
         */
        void visibility(boolean show) {
            if (visible == show) { return; }
            int start = field.getSelectionStart();
            int end = field.getSelectionEnd();
            visible = show;
            field.setTransformationMethod(show ? null : PasswordTransformationMethod.getInstance());
            if (start >= 0 && end >= 0) { field.setSelection(start, end); }
            toggle.setText(show ? "隐藏" : "显示");
            toggle.setContentDescription((show ? "隐藏" : "显示") + label);
        }
    }

    /**
     * Only the open state, the mode and the account name are saved; password fields also have
     * state saving turned off.
     */
    void save(Bundle state) {
        if (!isShowing()) { return; }
        state.putBoolean("nativeAuthOpen", true);
        state.putBoolean("nativeAuthRegister", registering);
        state.putString("nativeAuthUsername", username.getText().toString());
    }

    void restore(Bundle state) {
        if (state == null || !state.getBoolean("nativeAuthOpen")) { return; }
        // show builds new views, so the name can only be set after it returns.
        show(state.getBoolean("nativeAuthRegister"));
        username.setText(state.getString("nativeAuthUsername", ""));
    }

    void dismiss() {
        dismiss(false);
    }

    private void closeByUser() { dismiss(true); }

    /**
     * Nulls the dialog first, so later calls and the dismiss listener treat it as already closed.
     * Then it releases observers, flows, ticks, secret fields and pending phone actions. Only a
     * close by the user plays the exit animation, which uses the reset sheet's card when one is
     * closing. The shade is removed only after the dialog itself is gone.
     */
    private void dismiss(boolean animateExit) {
        if (dialog == null) {
            if (!animateExit) { cardMotion.finish(); }
            return;
        }
        Dialog closingDialog = dialog;
        dialog = null;
        View closingShade = inheritedShade;
        inheritedShade = null;
        View animatedBase = root.getChildAt(0);
        View closingCard = passwordReset == null ? null : passwordReset.takeClosingCard();
        if (closingCard != null) { animatedBase = closingCard; }
        closingDialog.getWindow().setWindowAnimations(0);
        if (imeShift != null) { imeShift.close(); }
        if (modeShift != null) { modeShift.cancel(); }
        if (passwordReset != null) { passwordReset.close(); }
        contentNotice.dismiss();
        session.unobserve(this);
        if (invitation != null) { invitation.unobserve(invitationChanged); }
        phoneHandler.removeCallbacks(phoneTick);
        if (phoneFlow != null) { phoneFlow.close(); phoneFlow = null; }
        if (inviteFlow != null) { inviteFlow.close(); inviteFlow = null; }
        if (inviteInputs != null) { inviteInputs.clear(); }
        if (phoneInputs != null) { phoneInputs.clear(); }
        if (password != null) { password.field.setText(""); }
        if (confirmation != null) { confirmation.field.setText(""); }
        session.cancelPhoneAction("phone/login");
        session.cancelPhoneAction("phone/register");
        submitting = false;
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) { manager.hideSoftInputFromWindow(root.getWindowToken(), 0); }
        Runnable complete = () -> {
            closingDialog.dismiss();
            removeShade(closingShade);
        };
        // The animation is skipped for programmatic dismissals, after close, or while the activity
        // is finishing.
        if (!animateExit || closed || activity.isFinishing()) {
            cardMotion.finish();
            complete.run();
            return;
        }
        cardMotion.exit(root, animatedBase, closingShade == null ? root : closingShade, complete);
    }

    /**
     * Permanent; later show calls return early.
     */
    void close() {
        closed = true;
        dismiss();
        contentNotice.close();
        session.unobserve(this);
    }

    /**
     * Slides the card from its old top to its new top after a mode or method change. prepare
     * records where the card appears; layout measures the new top and animates the translation
     * back to zero. generation invalidates end actions from replaced runs, and any change in root
     * size or padding cancels the slide.
     */
    private final class ModeShift {
        private boolean pending;
        private boolean active;
        private int generation;
        private float from;
        private int width = -1;
        private int height;
        private int top;
        private int bottom;
        private int left;
        private int right;

        void prepare() {
            if (sheet == null || root == null || !isShowing() || sheet.getVisibility() != View.VISIBLE) {
                cancel();
                return;
            }
            // Includes the current translation, so an interrupted slide restarts from where the
            // card actually appears.
            float currentTop = sheet.getTop() + sheet.getTranslationY();
            generation++;
            sheet.animate().cancel();
            pending = false;
            active = false;
            if (imeShift != null && imeShift.animating()
                    || !ValueAnimator.areAnimatorsEnabled()) {
                sheet.setTranslationY(0);
                return;
            }
            from = currentTop;
            remember();
            pending = true;
        }

        void layout() {
            if (root == null || sheet == null) { return; }
            // The width check skips the first layout, when nothing has been recorded yet.
            boolean changed = width >= 0 && (width != root.getWidth()
                    || height != root.getHeight() || top != root.getPaddingTop()
                    || bottom != root.getPaddingBottom() || left != root.getPaddingLeft()
                    || right != root.getPaddingRight());
            if (changed || imeShift != null && imeShift.animating()) {
                cancel();
                remember();
                return;
            }
            remember();
            if (!pending) { return; }
            pending = false;
            // Example: old top 230 and new top 200 give a translation of 30, which eases to 0 over
            // 180 ms. Shifts under half a pixel are snapped.
            float delta = from - sheet.getTop();
            if (Math.abs(delta) < .5f || !ValueAnimator.areAnimatorsEnabled()) {
                sheet.setTranslationY(0);
                sheet.setAlpha(1);
                return;
            }
            int run = generation;
            active = true;
            sheet.setAlpha(1);
            sheet.setTranslationY(delta);
            sheet.animate().translationY(0).setDuration(180)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        if (run != generation) { return; }
                        active = false;
                        sheet.setTranslationY(0);
                        sheet.setAlpha(1);
                    }).start();
        }

        void cancel() {
            generation++;
            pending = false;
            active = false;
            if (sheet != null) {
                sheet.animate().cancel();
                sheet.setTranslationY(0);
                sheet.setAlpha(1);
            }
        }

        private void remember() {
            if (root == null) { return; }
            width = root.getWidth();
            height = root.getHeight();
            top = root.getPaddingTop();
            bottom = root.getPaddingBottom();
            left = root.getPaddingLeft();
            right = root.getPaddingRight();
        }
    }

    /**
     * A null input means the issue is the unticked checkbox, not a field.
     */
    private static final class CredentialIssue {
        final EditText input;
        final String message;

        CredentialIssue(EditText input, String message) {
            this.input = input;
            this.message = message;
        }
    }

    private CheckBox acknowledgement;
    private FrameLayout actionFrame;
    private NativePasswordResetSheet passwordReset;

    /**
     * Draws the checkbox mark in a 30 by 24 unit box scaled to its bounds: a filled rounded
     * square, an outline, and a check path when ticked. When disabled, every color is drawn at
     * half the set alpha, e.g. 255 becomes 127.
     */
    private final class AcknowledgementMark extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG);
        private boolean checked;
        private boolean enabled = true;
        private int alpha = 255;

        @Override public boolean isStateful() { return true; }

        /**
         * Reports a change only when the checked or enabled state actually flips, so the view
         * redraws only then.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean nextChecked = false;
            boolean nextEnabled = false;
            for (int state : states) {
                if (state == android.R.attr.state_checked) { nextChecked = true; }
                if (state == android.R.attr.state_enabled) { nextEnabled = true; }
            }
            if (nextChecked == checked && nextEnabled == enabled) { return false; }
            checked = nextChecked;
            enabled = nextEnabled;
            invalidateSelf();
            return true;
        }

        @Override public int getIntrinsicWidth() { return dp(30); }
        @Override public int getIntrinsicHeight() { return dp(24); }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 30f, bounds.height() / 24f);
            paint.setStyle(Paint.Style.FILL);
            ink(checked ? 0xff9c4c6e : 0xff231b28);
            canvas.drawRoundRect(2, 2, 22, 22, 4, 4, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f);
            ink(checked ? 0xffd68ea9 : 0xffb98a9d);
            canvas.drawRoundRect(2, 2, 22, 22, 4, 4, paint);
            if (checked) {
                ink(0xfffff0eb);
                paint.setStrokeWidth(1.8f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path mark = new Path();
                mark.moveTo(7, 12);
                mark.lineTo(10, 15);
                mark.lineTo(17, 8);
                canvas.drawPath(mark, paint);
            }
            canvas.restoreToCount(save);
        }

        private void ink(int color) {
            paint.setColor(color);
            paint.setAlpha(enabled ? alpha : alpha / 2);
        }

        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
