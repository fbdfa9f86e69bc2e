/*
 * Runs an account sheet inside a Dialog with four modes (profile, avatar, password and phone
 * binding) that share one card, header and footer. showMode() must run first: it captures the
 * verified session owner, creates or reuses the phone flow, builds the window and overlay,
 * renders, then subscribes to the session, the invitation and a repeating tick. render() rebuilds
 * the card contents for the current mode, while the paint methods update that view tree in place
 * as session, phone-flow and invitation state arrive. A submission sets submitting, calls the
 * session, and leaves it to changed() to see the busy-to-idle change and finish the result.
 * Dismissal undoes the subscriptions, clears inputs and runs the cancel and after-dismiss
 * callbacks, and close() also tears down the phone flow and password-reset helper so the sheet
 * never opens again.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a NativeSession.Listener only between the end of showMode() and dismissal, so changed()
 * runs only for an open sheet. One instance can be shown repeatedly: showMode() resets the
 * per-showing fields, while phoneFlow, passwordReset and closed carry across showings.
 */
final class NativeProfileSheet implements NativeSession.Listener {
    /**
     * Serves both as a status message and as a marker: paintPhone() compares the status text with
     * this exact string to know it may clear it once binding becomes available again.
     */
    private static final String BIND_SERVICE_UNAVAILABLE = "绑定服务暂未就绪，点此重试";
    private final Activity activity;
    private final NativeSession session;
    /**
     * Null when built with the two-argument constructor; every use below checks for null first.
     */
    private final NativeInvitePending invitation;
    /**
     * Animates the card on entry, on mode changes and on exit; finish() is called before a new
     * showing and on any close that is not animated, so no motion from an earlier card is left
     * running.
     */
    private final NativeOpaqueCardMotion cardMotion = new NativeOpaqueCardMotion();
    /**
     * Non-null marks the sheet as open for this object; dismiss(animated) sets it to null before
     * the window actually closes, so a second close, a back press or the dismiss listener can tell
     * that closing has already begun.
     */
    private Dialog dialog;
    private FrameLayout overlay;
    private ScrollView scroll;
    private LinearLayout body;
    private LinearLayout footer;
    private LinearLayout avatarGrid;
    private TextView avatarPreview;
    private TextView title;
    private TextView headerBack;
    private TextView closeButton;
    /**
     * The field references here and below exist only while their mode is rendered; render() sets
     * them all to null, and the paint methods skip anything that is null.
     */
    private EditText current;
    private EditText next;
    private EditText confirm;
    private EditText name;
    private TextView status;
    private TextView submit;
    /**
     * True only when avatar mode was opened from the profile row; this turns on the back arrow and
     * back key so the user returns to the profile rather than closing the sheet.
     */
    private boolean avatarFromProfile;
    /**
     * One of "profile", "avatar", "password" or "phone"; render() treats any other value as the
     * profile mode.
     */
    private String mode = "profile";
    /**
     * Holds the typed name across renders, because render() throws the name field away; each way
     * out of the profile form copies the field text here first, and renderProfile() puts it back.
     */
    private String draft = "";
    /**
     * Account id captured in showMode(); every submission passes it, and changed() closes the
     * sheet as soon as the session reports a different owner.
     */
    private long owner;
    /**
     * Set just before a session call and cleared when changed() or paintAvatar() sees the session
     * idle again; while set, further saves, mode switches and back navigation are refused so a
     * request cannot be sent twice.
     */
    private boolean submitting;
    /**
     * renderedMode and layoutRevision work together: render() increments the revision only when
     * the mode really changes, and the overlay's onLayout compares the revision to decide when to
     * reset the card's resting position.
     */
    private String renderedMode = "";
    private int layoutRevision;
    /**
     * True when phone mode was opened on its own rather than from the profile; back then closes
     * the whole sheet instead of returning to the profile.
     */
    private boolean directPhone;
    /**
     * Callbacks from showPhone callers: phoneCompleted runs at most once after a successful bind,
     * and phoneCancelled runs on close unless a bind was confirmed; both are cleared on every
     * close.
     */
    private Runnable phoneCompleted;
    private Runnable phoneCancelled;
    private Runnable afterDismiss;
    private boolean bindWasConfirmed;
    /**
     * bindingRetryUntil is an elapsedRealtime deadline before which a status retry is refused; it
     * is pushed three seconds ahead when a status check ends or a retry starts, and
     * bindingWasChecking detects the end of a check between repaints.
     */
    private boolean bindingWasChecking;
    private long bindingRetryUntil;
    /**
     * Views that changed() enables or disables together from the session's busy and verified
     * flags; render() and renderAvatarGrid() remove the views they discard.
     */
    private final List<View> controls = new ArrayList<>();
    /**
     * Avatar grid items keyed by colour key and by appearance; paintSelection() walks both maps to
     * mark the current choice, and renderAvatarGrid() rebuilds them whenever the tab changes.
     */
    private final Map<String, LinearLayout> choices = new LinkedHashMap<>();
    private final Map<NativeAvatarAppearance, LinearLayout> appearanceChoices =
            new EnumMap<>(NativeAvatarAppearance.class);
    /**
     * One tab per avatar group: index 0 shows colours, 1 people and 2 animals, matching the values
     * stored in avatarGroup.
     */
    private final TextView[] avatarTabs = new TextView[3];
    private int avatarGroup;
    private NativeAvatarAppearance avatarAppearance = NativeAvatarAppearance.INITIAL;
    private LinearLayout phoneEntry;
    private TextView phoneEntryCopy;
    private TextView phoneEntryDetail;
    private TextView phoneBoundCopy;
    private LinearLayout passwordEntry;
    private LinearLayout bindingPasswordSlot;
    private NativePasswordResetSheet passwordReset;
    private NativePhoneFlow phoneFlow;
    private NativePhoneInputs phoneInputs;
    private NativeInviteInputs inviteInputs;
    private TextView inviteConsent;
    private NativeInviteFlow inviteFlow;
    /**
     * Invitation code sent with the current bind request; after a successful bind, a non-empty
     * value causes invitation.confirm(owner), and it is then reset.
     */
    private String usedInvitation = "";
    /**
     * Only ever turned on by hasBoundPhone() during a showing; showMode() reloads it from the
     * session user, and knownMaskedPhone is filled once the phone flow reports a masked number.
     */
    private boolean knownPhoneBound;
    private String knownMaskedPhone = "";
    /**
     * Last phone-flow message seen, so phoneChanged() shows each new message once instead of
     * rewriting the status on every callback.
     */
    private String lastPhoneMessage = "";
    private NativePhoneRewardCard phoneRewardHero;
    /**
     * Reward last painted into the hero card, so paintPhoneReward() can skip repainting an
     * unchanged reward.
     */
    private NativePhoneReward renderedPhoneReward;
    /**
     * Held in a field so that the same Runnable instance is passed to observe() and later to
     * unobserve().
     */
    private final Runnable invitationChanged = () -> {
        paintPhone();
        paintInvite();
    };
    private final Handler phoneHandler = new Handler(Looper.getMainLooper());
    // Repaints the phone and invite state once a second while the sheet is open.
    private final Runnable phoneTick = new Runnable() {
        @Override
        public void run() {
            if (!isShowing() || phoneFlow == null) {
                return;
            }
            paintPhone();
            paintInvite();
            phoneHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Records whether this showing began in phone mode; it chooses a full-screen window with its
     * own window animation instead of card motion, and dismiss() checks it to decide whether the
     * card animates out.
     */
    private boolean phoneWindow;

    /**
     * The given callback runs after selectAppearance() saves a different appearance for the
     * current owner.
     */
    void onAvatarAppearanceChanged(Runnable changed) {
        appearanceChanged = changed;
    }

    private Runnable appearanceChanged;

    /**
     * The given callback runs once per close, either from dismiss(animated) after the window
     * closes or from the dialog's dismiss listener when the dialog closes some other way.
     */
    void onDismiss(Runnable dismissed) {
        afterDismiss = dismissed;
    }

    NativeProfileSheet(Activity activity, NativeSession session) {
        this(activity, session, null);
    }

    NativeProfileSheet(Activity activity, NativeSession session, NativeInvitePending invitation) {
        this.activity = activity;
        this.session = session;
        this.invitation = invitation;
    }

    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Opens in avatar mode when chooseAvatar is true, otherwise on the profile form; nothing
     * happens if the sheet is already open.
     */
    void show(boolean chooseAvatar) {
        showMode(chooseAvatar ? "avatar" : "profile");
    }

    /**
     * Clears any callbacks left from an earlier caller before opening, so only callbacks from a
     * later showPhone call can fire.
     */
    void showPhone() {
        phoneCancelled = null;
        phoneCompleted = null;
        openPhoneMode();
    }

    void showPhone(Runnable success, Runnable cancelled) {
        showPhoneReplacing(null, success, cancelled);
    }

    /**
     * With a growth panel, the sheet takes over that panel's dialog instead of creating its own.
     * Returns true, and keeps the callbacks, only when the sheet ended up open in phone mode; for
     * example, if the sheet was already open and submitting, the mode stays as it was and false is
     * returned unless it was already phone.
     */
    boolean showPhoneReplacing(NativeGrowthPanel window, Runnable success, Runnable cancelled) {
        if (window == null) {
            openPhoneMode();
        } else {
            showMode("phone", window);
        }
        if (!isShowing() || !"phone".equals(mode)) {
            return false;
        }
        phoneCompleted = success;
        phoneCancelled = cancelled;
        return true;
    }

    /**
     * An open sheet switches to phone mode in place, marked as direct so back closes it, but only
     * when no submission is pending; a closed sheet is opened fresh through showMode().
     */
    private void openPhoneMode() {
        if (isShowing()) {
            if (!submitting) {
                directPhone = true;
                mode = "phone";
                render();
            }
            return;
        }
        showMode("phone");
    }

    private void showMode(String nextMode) {
        showMode(nextMode, null);
    }

    private void showMode(String nextMode, NativeGrowthPanel growthWindow) {
        // Opening is refused after close(), while the activity is finishing, or while already
        // open; a missing user refuses silently, and an unverified session asks for a fresh check
        // instead of opening.
        if (closed || activity.isFinishing() || isShowing()) {
            return;
        }
        NativeSession.Snapshot snapshot = session.snapshot();
        if (snapshot.user == null) {
            return;
        }
        if (!snapshot.verified) {
            session.check(true);
            return;
        }
        // Ends any leftover card motion before new views are built.
        cardMotion.finish();
        Dialog handedOff = growthWindow == null ? null : growthWindow.handOffWindow();
        // If the growth panel cannot hand off its window, opening stops here before any
        // per-showing state has changed.
        if (growthWindow != null && handedOff == null) {
            return;
        }
        // The phone flow and password reset belong to one account, so both are closed and dropped
        // when a different owner opens the sheet.
        if (phoneFlow != null && owner != snapshot.owner()) {
            phoneFlow.close();
            phoneFlow = null;
            if (passwordReset != null) {
                passwordReset.close();
                passwordReset = null;
            }
        }
        // Resets all per-showing state from the session snapshot; the masked number starts empty
        // and is filled later by hasBoundPhone().
        owner = snapshot.owner();
        knownPhoneBound = snapshot.user.phoneBound;
        knownMaskedPhone = "";
        draft = snapshot.user.username;
        mode = nextMode;
        avatarFromProfile = false;
        avatarAppearance = NativeAvatarAppearance.selected(activity, owner);
        avatarGroup = avatarAppearance.group();
        directPhone = nextMode.equals("phone");
        submitting = false;
        bindWasConfirmed = false;
        usedInvitation = "";
        lastPhoneMessage = "";
        bindingRetryUntil = 0L;
        bindingWasChecking = false;
        if (phoneFlow == null) {
            // Created once and kept across showings for the same owner; it reads time from
            // elapsedRealtime and calls phoneChanged() whenever its state moves.
            phoneFlow = new NativePhoneFlow(session, SystemClock::elapsedRealtime, this::phoneChanged);
            phoneFlow.purpose("bind");
        }
        phoneFlow.useRecentStatus();
        // A new invite flow per showing, closed again on dismissal; its callback repaints only
        // while the sheet is open.
        inviteFlow = new NativeInviteFlow(session, () -> {
            if (isShowing()) {
                paintPhone();
                paintInvite();
            }
        });
        if (handedOff == null) {
            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
                @Override
                public void onBackPressed() {
                    // Only the dialog that is still current reacts; once dismiss() has set the
                    // field to null, back presses during the exit animation are ignored.
                    if (this == dialog) {
                        closeByUser();
                    }
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog = handedOff;
            // A handed-off window keeps its own back handling, so the panel's backAction is
            // pointed at this sheet's close.
            growthWindow.backAction = this::closeByUser;
        }
        phoneWindow = nextMode.equals("phone");
        dialog.setCanceledOnTouchOutside(false);
        // Back is handled in order: first an embedded password reset, then the sub-modes
        // (password, phone opened from the profile, avatar opened from the profile) return to the
        // profile. Both cases consume the key on down and up but act only on up, so one press
        // gives one action; returning false leaves back to the dialog's own handling.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && passwordReset != null
                    && passwordReset.showing()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    passwordReset.backFromHost();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK && !mode.equals("profile") && (!mode.equals("avatar")
                    || avatarFromProfile) && !directPhone) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    backToProfile();
                }
                return true;
            }
            return false;
        });
        // Places its single child, the card, itself: centred horizontally, with the top taken from
        // a RestingPosition that is replaced whenever layoutRevision changes.
        overlay = new FrameLayout(activity) {
            private NativeAuthSheet.RestingPosition position =
                    new NativeAuthSheet.RestingPosition();
            private int laidOutRevision = -1;

            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // A new mode resets the resting position of the card.
                if (laidOutRevision != layoutRevision) {
                    position = new NativeAuthSheet.RestingPosition();
                    laidOutRevision = layoutRevision;
                }
                if (getChildCount() == 0) {
                    return;
                }
                View card = getChildAt(0);
                // For example, a 1080-pixel-wide overlay with a 900-pixel card gives left = 90.
                int left = (getWidth() - card.getMeasuredWidth()) / 2;
                int top = position.top(getWidth(), getHeight(), getPaddingTop(),
                        getPaddingBottom(), card.getMeasuredHeight());
                card.layout(left, top, left + card.getMeasuredWidth(),
                        top + card.getMeasuredHeight());
            }

            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                if (getChildCount() > 0) {
                    android.widget.FrameLayout.LayoutParams params =
                            (android.widget.FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
                    // Limits the card to the smaller of 400 dp and the width inside the padding;
                    // at density 2.0 with 720 pixels and 32 pixels of padding on each side, that
                    // is min(800, 656) = 656 pixels.
                    params.width = Math.min(dp(400), Math.max(0,
                            MeasureSpec.getSize(widthSpec) - getPaddingLeft()
                                    - getPaddingRight()));
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        // Sets the padding from the window's current insets so the first layout is already correct
        // before the insets listener runs.
        Insets stableInsets = SystemBarStyle.stableInsets(activity.getWindowManager()
                .getCurrentWindowMetrics().getWindowInsets());
        overlay.setPadding(stableInsets.left + dp(16),
                stableInsets.top + dp(12),
                stableInsets.right + dp(16),
                stableInsets.bottom + dp(12));
        overlay.setFocusableInTouchMode(true);
        overlay.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        overlay.setDefaultFocusHighlightEnabled(false);
        overlay.setBackgroundColor(0xA6000000);
        NativeTouchFeedback.blankAction(overlay, this::endEditing);

        // Measures the footer ahead of the normal pass, with unbounded height, because the scroll
        // view comes before it in child order and reads footer.getMeasuredHeight() to keep room
        // for it.
        LinearLayout card = new LinearLayout(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                if (footer != null && footer.getVisibility() != GONE) {
                    footer.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                }
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(background(0xFF302330, 0xFF201A27, 22, 0xFF76505F));
        card.setPadding(0, dp(16), 0, dp(20));
        // A tap on empty card space hides the keyboard.
        card.setOnClickListener(view -> endEditing());
        card.setClipToOutline(true);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(24), 0, dp(20), 0);
        headerBack = headerButton("‹", "返回编辑资料", this::backToProfile);
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        backParams.leftMargin = -dp(8);
        header.addView(headerBack, backParams);
        title = text("", 21, 0xFFF6E8E2);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setSingleLine(true);
        title.setAutoSizeTextTypeUniformWithConfiguration(16, 21, 1, 2);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        closeButton = headerButton("×", "关闭资料窗口", this::closeByUser);
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(header);

        scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Leaves room for the footer and caps the height at 64% of the screen.
                int total = MeasureSpec.getSize(heightSpec);
                int footerHeight = footer == null || footer.getVisibility() == GONE
                                ? 0 : footer.getMeasuredHeight();
                int fixedMaximum = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.64F);
                // For example, a 1600-pixel limit, a 200-pixel footer and a 2400-pixel screen give
                // min(1536, 1400) = 1400 as an AT_MOST bound.
                heightSpec = MeasureSpec.makeMeasureSpec(Math.min(fixedMaximum, Math.max(0, total - footerHeight)),
                        MeasureSpec.AT_MOST);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AppScrollStyle.apply(scroll);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), 0, dp(24), 0);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(24), 0, dp(24), 0);
        footer.setVisibility(View.GONE);
        card.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        overlay.addView(card, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        FrameLayout host = overlay;
        // Keeps the card clear of both system bars and the keyboard: the bottom padding uses
        // whichever inset is larger, e.g. a 48-pixel bar and an 800-pixel keyboard give 800 + 12
        // dp. Padding is set only when it differs, to avoid repeated layout passes, and the insets
        // are consumed so children do not apply them again.
        host.setOnApplyWindowInsetsListener((ignored, windowInsets) -> {
            Insets stable = SystemBarStyle.stableInsets(windowInsets);
            Insets keyboard = windowInsets.getInsets(WindowInsets.Type.ime());
            int bottom = Math.max(stable.bottom, keyboard.bottom) + dp(12);
            if (host.getPaddingLeft() != stable.left + dp(16)
                    || host.getPaddingTop() != stable.top + dp(12)
                    || host.getPaddingRight() != stable.right + dp(16)
                    || host.getPaddingBottom() != bottom) {
                host.setPadding(stable.left + dp(16), stable.top + dp(12),
                        stable.right + dp(16), bottom);
            }
            return WindowInsets.CONSUMED;
        });
        Window window = dialog.getWindow();
        // The window itself is transparent and undimmed; the overlay's own background supplies the
        // backdrop.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A freshly created phone window uses the shared window animation; in every other case
        // window animations are turned off and cardMotion animates the card instead.
        if (phoneWindow && handedOff == null) {
            NativeWindowMotion.apply(window);
        } else {
            window.setWindowAnimations(0);
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        SystemBarStyle.apply(window);
        // The listener compares against these captured values, so a dismissal of an older dialog
        // never tears down a newer showing.
        Dialog currentDialog = dialog;
        LinearLayout editor = body;
        // Cleans up when the dialog closes by a path other than dismiss(animated). When
        // dismiss(animated) ran first it has already set dialog to null, so only the password wipe
        // below runs and its own cleanup and callbacks are not repeated.
        dialog.setOnDismissListener(done -> {
            // Wipes every password-typed field in the body, including those placed there by the
            // embedded phone and invite views.
            erasePasswordFields(editor);
            if (dialog == currentDialog) {
                session.unobserve(this);
                if (invitation != null) {
                    invitation.unobserve(invitationChanged);
                }
                phoneHandler.removeCallbacks(phoneTick);
                if (phoneInputs != null) {
                    phoneInputs.clear();
                }
                if (phoneFlow != null) {
                    phoneFlow.suspend();
                }
                if (inviteFlow != null) {
                    inviteFlow.close();
                }
                inviteFlow = null;
                if (inviteInputs != null) {
                    inviteInputs.clear();
                }
                submitting = false;
                dialog = null;
                session.cancelPhoneAction("phone/bind");
                // Cancellation is reported only if no bind succeeded during this showing, and the
                // callbacks are cleared before running so they cannot fire twice.
                Runnable cancelPhone = bindWasConfirmed ? null : phoneCancelled;
                phoneCancelled = null;
                phoneCompleted = null;
                if (cancelPhone != null) {
                    cancelPhone.run();
                }
                if (afterDismiss != null) {
                    afterDismiss.run();
                }
            }
        });
        // Builds the card contents before the overlay becomes the dialog's content view.
        render();
        dialog.setContentView(overlay);
        // Card motion runs for every showing except a freshly created phone window, which animates
        // through the window instead.
        if (!phoneWindow || handedOff != null) {
            cardMotion.enter(overlay, card, handedOff == null);
        }
        if (handedOff == null) {
            if (phoneWindow) {
                window.setLayout(-1, -1);
            } else {
                NativeOpaqueCardMotion.frame(window);
            }
            // Only a newly created dialog is shown here; a handed-off dialog is already on screen.
            dialog.show();
            SystemBarStyle.apply(window);
        }
        // After showing, window animations are switched off again for card-based showings, which
        // dismiss() later reads to choose card motion for the exit.
        if (!phoneWindow || handedOff != null) {
            window.setWindowAnimations(0);
        }
        overlay.requestFocus();
        overlay.requestApplyInsets();
        // Observation starts only after the dialog is showing, because changed() returns early
        // while isShowing() is false.
        session.observe(this);
        if (invitation != null) {
            invitation.observe(invitationChanged);
        }
        inviteFlow.check();
        // Skips a new status request when the reused phone flow already holds a checked status.
        if (!phoneFlow.snapshot().statusChecked) {
            phoneFlow.checkStatus();
        }
        phoneHandler.post(phoneTick);
    }

    /**
     * Rebuilds the card for the current mode. A real mode change first starts cardMotion from the
     * card's current visual top and bumps layoutRevision; then inputs are cleared, all body and
     * footer views are removed, and every mode-specific reference is set to null before the mode's
     * builder fills them again.
     */
    private void render() {
        if (!renderedMode.equals(mode)) {
            if (isShowing() && overlay.getChildCount() > 0) {
                View handoff = overlay.getChildAt(0);
                cardMotion.change(handoff, handoff.getTop() + handoff.getTranslationY());
            }
            renderedMode = mode;
            layoutRevision++;
        }
        erasePasswords();
        if (phoneInputs != null) {
            phoneInputs.clear();
        }
        if (inviteInputs != null) {
            inviteInputs.clear();
        }
        body.removeAllViews();
        footer.removeAllViews();
        footer.setVisibility(View.GONE);
        controls.clear();
        choices.clear();
        appearanceChoices.clear();
        avatarGrid = null;
        avatarPreview = null;
        current = next = confirm = null;
        name = null;
        submit = null;
        phoneInputs = null;
        inviteInputs = null;
        passwordEntry = null;
        phoneEntry = null;
        phoneBoundCopy = null;
        phoneEntryDetail = null;
        phoneEntryCopy = null;
        phoneRewardHero = null;
        renderedPhoneReward = null;
        bindingPasswordSlot = null;
        inviteConsent = null;
        // Only meaningful in phone mode, where it picks the bound-number title instead of the
        // binding title.
        boolean bound = mode.equals("phone") && hasBoundPhone();
        // Since && binds tighter than ||, the back arrow shows for phone opened from the profile,
        // for password mode, and for avatar opened from the profile.
        boolean back = mode.equals("phone") && !directPhone || mode.equals("password")
                || mode.equals("avatar") && avatarFromProfile;
        headerBack.setVisibility(back ? View.VISIBLE : View.GONE);
        headerBack.setTag(mode.equals("phone") && back ? "phone-bind-back" : null);
        label(title, mode.equals("avatar") ? "选择头像" : mode.equals("password") ? "修改密码"
                : mode.equals("phone") ? bound ? "手机号" : "绑定手机号" : "编辑资料");
        // The close button's spoken description is built from the title set just above, so it
        // follows the mode.
        closeButton.setContentDescription("关闭" + title.getText());
        if (mode.equals("phone")) {
            renderPhone();
        } else if (mode.equals("avatar")) {
            renderAvatar();
        } else if (mode.equals("password")) {
            renderPassword();
        } else {
            renderProfile();
        }
    }

    /**
     * Builds the change-password form: three masked fields, a row with the recovery link and a
     * show/hide toggle, and the status and submit button in the footer.
     */
    private void renderPassword() {
        current = input("当前密码", "请输入当前密码", true);
        next = input("新密码", "请输入新密码", true);
        confirm = input("确认新密码", "再次输入新密码", true);
        confirm.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing done on the last field submits the same way as the submit button.
        confirm.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            save();
            return true;
        });
        LinearLayout visibility = row();
        TextView forgot = button("忘记当前密码？", () -> openPasswordRecovery(false));
        forgot.setTag("profile-forgot-password");
        forgot.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        visibility.addView(forgot, new LinearLayout.LayoutParams(0, dp(48), 1));
        controls.add(forgot);
        // The empty action is replaced straight away by the listener below, which toggles
        // visibility directly without the isShowing check that button() adds.
        TextView reveal = button("显示密码", () -> { });
        reveal.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        reveal.setOnClickListener(view -> {
            // The state is read from the first field alone and applied to all three together; each
            // field's selection is saved and set again after its transformation changes.
            boolean revealing = current.getTransformationMethod() != null;
            EditText[] fields = new EditText[]{current, next, confirm};
            for (EditText field : fields) {
                int start = field.getSelectionStart();
                int end = field.getSelectionEnd();
                field.setTransformationMethod(revealing ? null
                        : PasswordTransformationMethod.getInstance());
                if (start >= 0 && end >= 0) {
                    field.setSelection(start, end);
                }
            }
            label(reveal, revealing ? "隐藏密码" : "显示密码");
            reveal.setContentDescription(revealing ? "隐藏所有密码" : "显示所有密码");
        });
        reveal.setPadding(dp(10), 0, 0, 0);
        visibility.addView(reveal, new LinearLayout.LayoutParams(-2, dp(48)));
        controls.add(reveal);
        add(visibility, -2, 2);
        status = status();
        label(status, formHint());
        status.setTextColor(0xFFBCA9B4);
        // Status and submit go into the footer so they stay visible below the scrolling fields.
        addFooter(status, -2, 2);
        submit = primary("确认修改密码", this::save);
        addFooter(submit, 48, 8);
        controls.add(submit);
        scroll.scrollTo(0, 0);
    }

    /**
     * Returns to the profile form, but not while submitting or while a code send is in progress;
     * in phone mode the pending challenge is dropped first, and a directly opened phone mode
     * closes the sheet instead.
     */
    private void backToProfile() {
        if (submitting) {
            return;
        }
        if (mode.equals("phone") && phoneFlow != null) {
            if (phoneFlow.snapshot().sending) {
                return;
            }
            phoneFlow.clearChallenge();
        }
        if (directPhone) {
            closeByUser();
            return;
        }
        endEditing();
        avatarFromProfile = false;
        mode = "profile";
        render();
    }

    /**
     * Header buttons keep a 48 dp touch target while their background is inset by 7 dp on each
     * side.
     */
    private TextView headerButton(String label, String description, Runnable action) {
        TextView control = button(label, action);
        NativeGrowthPanel.styleCloseButton(control);
        control.setTextSize(23);
        control.setContentDescription(description);
        control.setBackground(new InsetDrawable(control.getBackground(), dp(7)));
        return control;
    }

    private TextView primary(String label, Runnable action) {
        TextView control = button(label, action);
        control.setTextSize(14);
        control.setTextColor(0xFFFFF1EC);
        control.setBackground(background(0xFFA6536B, 0xFF783B59, 14, 0x70D18A95));
        NativePressFeedback.install(control, 14);
        return control;
    }

    private LinearLayout row() {
        LinearLayout result = new LinearLayout(activity);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    private LinearLayout stack() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private TextView portrait(int size) {
        TextView result = text("", size, 0xFFFFE7C6);
        result.setGravity(Gravity.CENTER);
        result.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.NORMAL));
        return result;
    }

    /**
     * Builds the profile form: an avatar row leading to avatar mode, the name field with save, and
     * an account-security group with password and phone entries whose texts are filled in by
     * paintPhone() and paintInvite().
     */
    private void renderProfile() {
        NativeSession.User user = session.snapshot().user;
        LinearLayout avatarRow = row();
        avatarRow.setPadding(dp(12), dp(9), dp(12), dp(9));
        avatarRow.setBackground(background(0xFF3C2938, 0xFF2D2230, 16, 0xFF614457));
        TextView style = portrait(21);
        avatarAppearance.paint(style, initial(user), user.avatarColor);
        avatarRow.addView(style, new LinearLayout.LayoutParams(dp(46), dp(46)));
        TextView avatarTitle = text("头像", 15, 0xFFF6E8E2);
        avatarTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
        labelParams.leftMargin = dp(12);
        avatarRow.addView(avatarTitle, labelParams);
        avatarRow.addView(text("更换  ›", 13, 0xFFF3BFD3));
        avatarRow.setContentDescription("更换头像");
        avatarRow.setFocusable(true);
        // The typed name is copied to draft before switching, since render() throws away the name
        // field.
        avatarRow.setOnClickListener(view -> {
            draft = name.getText().toString();
            endEditing();
            avatarFromProfile = true;
            avatarGroup = avatarAppearance.group();
            mode = "avatar";
            render();
        });
        NativePressFeedback.install(avatarRow, 16);
        add(avatarRow, -2, 8);
        controls.add(avatarRow);

        name = input("账号名字", "请输入账号名字", false);
        name.setText(draft);
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        name.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                save();
                return true;
            }
            return false;
        });
        status = status();
        label(status, formHint());
        status.setTextColor(0xFFC8AEBC);
        add(status, -2, 4);
        submit = primary("保存修改", this::save);
        add(submit, 46, 2);
        controls.add(submit);

        TextView security = text("账号安全", 13, 0xFFCDB2BF);
        security.setTypeface(null, android.graphics.Typeface.BOLD);
        add(security, -2, 18);
        LinearLayout securityEntries = stack();
        securityEntries.setBackground(background(0xFF312433, 0xFF29212E, 16, 0xFF563D51));
        passwordEntry = row();
        passwordEntry.setPadding(dp(14), 0, dp(14), 0);
        passwordEntry.setMinimumHeight(dp(48));
        passwordEntry.setFocusable(true);
        passwordEntry.addView(text("修改密码", 14, 0xFFF6E8E2),
                new LinearLayout.LayoutParams(0, -2, 1));
        passwordEntry.addView(text("›", 22, 0xFFEDB6C5));
        // With password login enabled the entry opens the change-password form; otherwise it opens
        // recovery in replace mode so a password can be set, as the label chosen in paintInvite()
        // shows.
        passwordEntry.setOnClickListener(view -> {
            if (submitting || phoneFlow == null) {
                return;
            }
            draft = name.getText().toString();
            if (session.snapshot().user.passwordLoginEnabled) {
                endEditing();
                mode = "password";
                render();
            } else {
                openPasswordRecovery(true);
            }
        });
        NativeDisclosure.styleTrigger(passwordEntry);
        securityEntries.addView(passwordEntry, new LinearLayout.LayoutParams(-1, -2));
        controls.add(passwordEntry);

        View divider = new View(activity);
        divider.setBackgroundColor(0x408F667C);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.leftMargin = dividerParams.rightMargin = dp(14);
        securityEntries.addView(divider, dividerParams);
        phoneEntry = row();
        phoneEntry.setPadding(dp(14), dp(9), dp(14), dp(9));
        phoneEntry.setMinimumHeight(dp(58));
        phoneEntry.setFocusable(true);
        LinearLayout phoneCopy = stack();
        phoneEntryCopy = text("绑定手机号", 14, 0xFFF6E8E2);
        phoneEntryCopy.setSingleLine(true);
        phoneEntryCopy.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, 2);
        phoneCopy.addView(phoneEntryCopy, new LinearLayout.LayoutParams(-1, -2));
        phoneEntryDetail = text("验证后可用手机号登录", 12, 0xFFD5BAC7);
        phoneEntryDetail.setLineSpacing(dp(2), 1.1f);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = dp(4);
        phoneCopy.addView(phoneEntryDetail, detailParams);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.rightMargin = dp(8);
        phoneEntry.addView(phoneCopy, textParams);
        phoneEntry.addView(text("›", 22, 0xFFEDB6C5));
        // Ignored while submitting, without a phone flow, or while the session is busy.
        phoneEntry.setOnClickListener(view -> {
            if (submitting || phoneFlow == null || session.snapshot().busy) {
                return;
            }
            draft = name.getText().toString();
            endEditing();
            mode = "phone";
            render();
        });
        NativeDisclosure.styleTrigger(phoneEntry);
        securityEntries.addView(phoneEntry, new LinearLayout.LayoutParams(-1, -2));
        controls.add(phoneEntry);
        add(securityEntries, -2, 8);
        // Fills the phone entry's texts and colours straight away rather than waiting for the next
        // tick.
        paintPhone();
        scroll.scrollTo(0, 0);
    }

    /**
     * Takes the first code point of the username, so a character outside the Basic Multilingual
     * Plane stays whole; the fixed fallback is used when no user is known.
     */
    private static String initial(NativeSession.User user) {
        return user == null ? "漫"
                : new String(Character.toChars(user.username.codePointAt(0)));
    }

    /**
     * Builds the avatar picker: a preview, three group tabs and a grid filled by
     * renderAvatarGrid(); the status stays hidden until paintAvatar() has a message.
     */
    private void renderAvatar() {
        LinearLayout preview = row();
        preview.setGravity(Gravity.CENTER);
        avatarPreview = portrait(24);
        avatarPreview.setContentDescription("当前头像");
        preview.addView(avatarPreview, new LinearLayout.LayoutParams(dp(64), dp(64)));
        add(preview, -2, 8);
        LinearLayout categories = row();
        categories.setPadding(dp(3), dp(3), dp(3), dp(3));
        categories.setBackground(background(0xFF231B28, 0xFF231B28, 15, 0xFF5B4053));
        String[] labels = {"颜色", "人物", "动物"};
        for (int index = 0; index < labels.length; index++) {
            final int group = index;
            // Switching tabs rebuilds only the grid, and only when the group really changes.
            avatarTabs[index] = button(labels[index], () -> {
                if (avatarGroup != group) {
                    avatarGroup = group;
                    renderAvatarGrid();
                }
            });
            categories.addView(avatarTabs[index],
                    new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        add(categories, -2, 14);
        avatarGrid = stack();
        add(avatarGrid, -2, 10);
        status = status();
        status.setVisibility(View.GONE);
        add(status, -2, 6);
        renderAvatarGrid();
        scroll.scrollTo(0, 0);
    }

    /**
     * Rebuilds the six-item grid for avatarGroup. Views from the previous grid are removed from
     * controls before the maps are cleared, so changed() never touches views that are off screen.
     */
    private void renderAvatarGrid() {
        controls.removeAll(choices.values());
        controls.removeAll(appearanceChoices.values());
        choices.clear();
        appearanceChoices.clear();
        avatarGrid.removeAllViews();
        for (int index = 0; index < avatarTabs.length; index++) {
            boolean selected = index == avatarGroup;
            avatarTabs[index].setSelected(selected);
            avatarTabs[index].setTextColor(selected ? 0xFFFFEEE7 : 0xFFD0A9BD);
            avatarTabs[index].setBackground(selected
                    ? background(0xFF563447, 0xFF402B3C, 12, 0xFF82566C) : null);
        }
        NativeSession.Snapshot snapshot = session.snapshot();
        String letter = initial(snapshot.user);
        // Group 1 takes artworks from PEOPLE and any other group from ANIMALS; group 0 never reads
        // this array, because its items come from the colour keys or TEAL.
        NativeAvatarAppearance[] artworks = avatarGroup == 1
                ? NativeAvatarAppearance.PEOPLE : NativeAvatarAppearance.ANIMALS;
        // Two rows of three choices each.
        for (int first = 0; first < 6; first += 3) {
            LinearLayout avatarRow = row();
            for (int index = first; index < first + 3; index++) {
                LinearLayout item = stack();
                item.setGravity(Gravity.CENTER);
                item.setPadding(dp(3), dp(8), dp(3), dp(8));
                item.setFocusable(true);
                // Items start with the same enabled state changed() would give them, so a grid
                // rebuilt mid-request is not clickable.
                item.setEnabled(!snapshot.busy && snapshot.verified);
                item.setDefaultFocusHighlightEnabled(false);
                TextView icon = portrait(19);
                item.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
                String label;
                // In the colour group the first KEYS.length slots are server-side colour choices
                // saved through saveAvatar(); any remaining slot of the six shows the TEAL
                // appearance instead.
                if (avatarGroup == 0 && index < NativeAvatarStyle.KEYS.length) {
                    String color = NativeAvatarStyle.KEYS[index];
                    label = NativeAvatarStyle.LABELS[index];
                    NativeAvatarAppearance.INITIAL.paint(icon, letter, color);
                    choices.put(color, item);
                    item.setOnClickListener(view -> saveAvatar(color));
                } else {
                    NativeAvatarAppearance appearance = avatarGroup == 0
                            ? NativeAvatarAppearance.TEAL : artworks[index];
                    label = appearance.label;
                    appearance.paint(icon, letter, "rose");
                    appearanceChoices.put(appearance, item);
                    // An appearance choice is stored locally by selectAppearance() with no session
                    // request, so its result is shown at once by clearing the status and
                    // repainting the selection.
                    item.setOnClickListener(view -> {
                        if (selectAppearance(appearance)) {
                            label(status, "");
                            status.setVisibility(View.GONE);
                            paintSelection();
                        }
                    });
                }
                TextView text = text(label, 12, 0xFFECD4DF);
                text.setGravity(Gravity.CENTER);
                text.setSingleLine(true);
                text.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, 2);
                LinearLayout.LayoutParams textParams =
                        new LinearLayout.LayoutParams(-1, dp(20));
                textParams.topMargin = dp(4);
                item.addView(text, textParams);
                item.setContentDescription(label);
                NativePressFeedback.install(item, 13);
                controls.add(item);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, -2, 1);
                if (index > first) {
                    params.leftMargin = dp(6);
                }
                avatarRow.addView(item, params);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            if (first > 0) {
                rowParams.topMargin = dp(6);
            }
            avatarGrid.addView(avatarRow, rowParams);
        }
        paintSelection();
    }

    /**
     * Stores an appearance for the current owner and tells the listener; refused, returning false,
     * when the owner has changed, the session is unverified or busy, or the appearance is already
     * selected.
     */
    private boolean selectAppearance(NativeAvatarAppearance appearance) {
        NativeSession.Snapshot snapshot = session.snapshot();
        if (snapshot.owner() != owner || !snapshot.verified || snapshot.busy
                || avatarAppearance == appearance) {
            return false;
        }
        avatarAppearance = appearance;
        appearance.save(activity, owner);
        if (appearanceChanged != null) {
            appearanceChanged.run();
        }
        return true;
    }

    /**
     * Opens the embedded password reset over the card. replace is false from the recovery link,
     * which is refused with a message once the status check shows no bound phone; replace is true
     * from the profile entry when password login is off. The helper is created on first use and
     * kept until close().
     */
    private void openPasswordRecovery(boolean replace) {
        if (submitting) {
            return;
        }
        if (!replace && phoneFlow != null && phoneFlow.snapshot().statusChecked
                && !hasBoundPhone()) {
            label(status, "此账号未绑定手机号，暂不能短信找回\n可使用原密码修改，或联系客服");
            return;
        }
        if (passwordReset == null) {
            // The helper is given both close paths: dismiss closes without animation and
            // closeByUser closes with it.
            passwordReset = new NativePasswordResetSheet(activity, session, this::dismiss, this::closeByUser);
        }
        endEditing();
        erasePasswords();
        // When the embedded reset returns, focus goes back to the overlay if the sheet is still
        // open.
        passwordReset.showEmbedded(replace, overlay, overlay.getChildAt(0), () -> {
            if (overlay != null && isShowing()) {
                overlay.requestFocus();
            }
        });
    }

    /**
     * Prefers the cohort reported by the phone flow; otherwise uses the session user's, but only
     * when the session is verified and belongs to the same owner, and returns "" in every other
     * case.
     */
    private String cohort() {
        if (phoneFlow != null && !phoneFlow.snapshot().accountCohort.isEmpty()) {
            return phoneFlow.snapshot().accountCohort;
        }
        NativeSession.User user = session.snapshot().user;
        return user != null && session.snapshot().verified
                && user.id == owner ? user.accountCohort : "";
    }

    /**
     * Newcomer binding, which shows the invitation inputs, needs the "new" cohort and no known
     * bound phone.
     */
    private boolean newcomerBinding() {
        return cohort().equals("new") && !hasBoundPhone();
    }

    /**
     * Builds phone mode. The reward card is created in both branches; a known bound phone shows
     * the bound layout, otherwise the entry form is built with invitation inputs placed inside the
     * phone inputs and status and submit in the footer.
     */
    private void renderPhone() {
        phoneRewardHero = new NativePhoneRewardCard(activity, () -> { });
        paintPhoneReward(session.phoneReward());
        if (hasBoundPhone()) {
            renderBoundPhone();
            return;
        }
        add(phoneRewardHero, -2, 4);
        paragraph("验证后可用手机号登录或找回账号");
        bindingPasswordSlot = new LinearLayout(activity);
        bindingPasswordSlot.setOrientation(LinearLayout.VERTICAL);
        bindingPasswordSlot.setVisibility(View.GONE);
        add(bindingPasswordSlot, -2, 0);
        // The phone inputs call sendBinding() when a code is requested.
        phoneInputs = new NativePhoneInputs(activity, this::sendBinding, () -> { });
        add(phoneInputs, -2, 12);
        phoneInputs.code.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                savePhone();
                return true;
            }
            return false;
        });
        inviteInputs = new NativeInviteInputs(activity, invitation, owner);
        LinearLayout.LayoutParams inviteParams = new LinearLayout.LayoutParams(-1, -2);
        inviteParams.topMargin = dp(12);
        // Inserting at index 1 puts the invitation inputs inside the phone inputs, right after
        // their first child.
        phoneInputs.addView(inviteInputs, 1, inviteParams);
        inviteConsent = text("", 12, 0xFFD5BAC7);
        inviteConsent.setTag("binding-invite-consent");
        inviteConsent.setVisibility(View.GONE);
        add(inviteConsent, -2, 6);
        status = status();
        // A status tap asks for a retry; retryBindingMode() itself decides whether a retry is
        // allowed at that moment.
        status.setOnClickListener(view -> retryBindingMode());
        addFooter(status, -2, 4);
        submit = primary("验证并绑定", this::savePhone);
        addFooter(submit, 48, 4);
        controls.add(submit);
        paintPhone();
        paintInvite();
        scroll.scrollTo(0, 0);
    }

    /**
     * Builds the bound-number layout: the masked number, or a dash until it is known, a login note
     * chosen by whether password login is enabled, and the reward card. The status stays hidden
     * until showStatus() has text.
     */
    private void renderBoundPhone() {
        LinearLayout account = stack();
        account.setPadding(dp(16), dp(15), dp(16), dp(16));
        account.setBackground(background(0xFF432B3D, 0xFF302333, 17, 0xFF704D62));
        LinearLayout headline = row();
        headline.addView(text("绑定号码", 13, 0xFFD9BBCD),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView badge = text("已绑定", 12, 0xFFC7E0CC);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(8), dp(5), dp(8), dp(5));
        badge.setBackground(background(0xFF35413A, 0xFF303933, 10, 0xFF526658));
        headline.addView(badge);
        account.addView(headline, new LinearLayout.LayoutParams(-1, -2));
        phoneBoundCopy = text(knownMaskedPhone.isEmpty() ? "—" : knownMaskedPhone, 23, 0xFFFFEBE4);
        phoneBoundCopy.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        phoneBoundCopy.setSingleLine(true);
        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(-1, -2);
        numberParams.topMargin = dp(6);
        account.addView(phoneBoundCopy, numberParams);
        TextView note = text(session.snapshot().user.passwordLoginEnabled
                        ? "可用验证码或账号密码登录" : "可用验证码登录，也可在编辑资料设置密码",
                13, 0xFFDFC2D1);
        note.setLineSpacing(dp(2), 1.1f);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteParams.topMargin = dp(7);
        account.addView(note, noteParams);
        add(account, -2, 8);
        add(phoneRewardHero, -2, 6);
        status = status();
        status.setVisibility(View.GONE);
        add(status, -2, 6);
        scroll.scrollTo(0, 0);
    }

    /**
     * Visibility changes only in the bound layout, where the status starts hidden; in the entry
     * form the status stays visible and only its text changes.
     */
    private void showStatus(String message) {
        label(status, message);
        if (phoneBoundCopy != null) {
            status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Binding requires a verified session for the same positive owner id; otherwise the status
     * asks for a fresh account check.
     */
    private boolean bindingConfirmed() {
        NativeSession.Snapshot snapshot = session.snapshot();
        if (snapshot.verified && snapshot.owner() == owner && owner > 0) {
            return true;
        }
        label(status, "请先重新核验账号");
        return false;
    }

    /**
     * Requests a code. The checks run in order: nothing pending, an account the bind may use, the
     * service available, then, for newcomers, invitation inputs that are ready; the code is tied
     * to the phone number and the current invitation.
     */
    private void sendBinding() {
        if (submitting || phoneFlow == null || phoneInputs == null) {
            return;
        }
        if (!bindingConfirmed()) {
            return;
        }
        if (!phoneFlow.snapshot().enabled || !phoneFlow.snapshot().firstBindingWithoutPassword) {
            label(status, BIND_SERVICE_UNAVAILABLE);
            return;
        }
        if (newcomerBinding() && inviteInputs != null && !inviteInputs.prepare()) {
            label(status, inviteInputs.waitMessage());
            return;
        }
        phoneFlow.send(phoneInputs.phone(), currentInvitation(), true);
    }

    /**
     * An invitation is sent only for a newcomer binding whose invitation inputs are visible; in
     * every other case the value is "".
     */
    private String currentInvitation() {
        return newcomerBinding() && inviteInputs != null
                && inviteInputs.getVisibility() == View.VISIBLE ? inviteInputs.value() : "";
    }

    /**
     * Submits the bind. The challenge is looked up for this phone and invitation, so an empty
     * result means no valid code was requested for that pair, for example after the invitation was
     * changed. While a status check is running, the request is refused without overwriting the
     * status.
     */
    private void savePhone() {
        if (submitting || phoneFlow == null || phoneInputs == null || session.snapshot().busy) {
            return;
        }
        if (!bindingConfirmed()) {
            return;
        }
        NativePhoneFlow.Snapshot snapshot = phoneFlow.snapshot();
        if (!snapshot.enabled || !snapshot.firstBindingWithoutPassword
                || snapshot.sending || snapshot.checking) {
            if (!snapshot.checking) {
                label(status, BIND_SERVICE_UNAVAILABLE);
            }
            return;
        }
        usedInvitation = currentInvitation();
        String challenge = phoneFlow.challenge(phoneInputs.phone(), usedInvitation);
        if (challenge.isEmpty()) {
            label(status, "请先获取当前手机号及邀请来源的有效验证码");
            return;
        }
        if (!NativePhoneFlow.validCode(phoneInputs.code())) {
            label(status, "请正确填写短信验证码");
            return;
        }
        submitting = true;
        session.phoneBindVerified(owner, challenge, phoneInputs.code(), usedInvitation);
        // If the session finished the call without going busy, changed() is called here to settle
        // the result; otherwise the observer call finishes it later.
        if (submitting && !session.snapshot().busy) {
            changed(session.snapshot(), false);
        }
    }

    /**
     * Also refreshes the profile's password entry, whose label depends on whether password login
     * is enabled, before updating the invitation inputs in phone mode.
     */
    private void paintInvite() {
        if (passwordEntry != null) {
            passwordEntry.setVisibility(View.VISIBLE);
            label((TextView) passwordEntry.getChildAt(0),
                    session.snapshot().user != null
                    && session.snapshot().user.passwordLoginEnabled ? "修改密码" : "设置登录密码");
        }
        if (inviteInputs == null || inviteFlow == null || phoneFlow == null) {
            return;
        }
        boolean visible = mode.equals("phone") && phoneInputs != null && newcomerBinding();
        // The invitation inputs are locked while anything is pending or once a challenge exists
        // for this phone, so the invitation cannot change after a code was sent for it.
        inviteInputs.paintBinding(inviteFlow.snapshot(), visible,
                submitting || session.snapshot().busy || phoneFlow.snapshot().sending
                        || !phoneFlow.challenge(phoneInputs.phone()).isEmpty());
        if (inviteConsent != null) {
            String code = currentInvitation();
            // The consent line shows only while the invitation inputs are visible and a code is
            // filled in.
            inviteConsent.setVisibility(!visible || code.isEmpty()
                    ? View.GONE : View.VISIBLE);
            label(inviteConsent, code.isEmpty() ? "" : "本次邀请：" + code);
        }
    }

    /**
     * Called by the phone flow on each state change. If the flow now reports a bound phone while
     * the entry form is shown, the mode is rendered again into the bound layout; otherwise texts
     * are repainted, and a new message is shown once, except that messages from sending, or
     * starting with the code-sent text, clear the status instead.
     */
    private void phoneChanged() {
        if (!isShowing() || phoneFlow == null) {
            return;
        }
        NativePhoneFlow.Snapshot snapshot = phoneFlow.snapshot();
        if (mode.equals("phone") && hasBoundPhone() && phoneInputs != null
                && !submitting) {
            render();
            return;
        }
        if (phoneBoundCopy != null && snapshot.bound && !snapshot.masked.isEmpty()) {
            label(phoneBoundCopy, snapshot.masked);
        }
        paintPhone();
        paintInvite();
        if (mode.equals("phone") && status != null && !submitting
                && !snapshot.message.isEmpty()
                && !snapshot.message.equals(lastPhoneMessage)) {
            showStatus(!snapshot.sending && !snapshot.message.startsWith("验证码已发送")
                    ? snapshot.message : "");
        }
        lastPhoneMessage = snapshot.message;
    }

    /**
     * Only the legacy cohort sees the reward offer; any other cohort is painted as NONE, and
     * painting is skipped when the presented reward equals the last one painted.
     */
    private void paintPhoneReward(NativePhoneReward reward) {
        if (phoneRewardHero == null) {
            return;
        }
        NativePhoneReward presented = cohort().equals("legacy")
                ? reward : NativePhoneReward.NONE;
        if (presented.same(renderedPhoneReward)) {
            return;
        }
        renderedPhoneReward = presented;
        phoneRewardHero.paint(presented, false);
    }

    /**
     * Repaints phone-related texts and controls from the phone flow, the session reward and the
     * account snapshot. It runs from the tick, from every session and invitation change and after
     * renders, so it only updates views that exist and sets texts through label().
     */
    private void paintPhone() {
        if (phoneFlow == null) {
            return;
        }
        NativePhoneFlow.Snapshot flow = phoneFlow.snapshot();
        NativePhoneReward reward = session.phoneReward();
        NativeSession.Snapshot account = session.snapshot();
        boolean bound = hasBoundPhone();
        boolean busy = submitting || account.busy;
        // After a status check ends, retrying is held back for three seconds.
        if (flow.checking) {
            // For example, a check that ends at 10,000 ms of uptime blocks a status retry until
            // 13,000 ms; Math.max keeps any later deadline already set by retryBindingMode().
            bindingWasChecking = true;
        } else if (bindingWasChecking) {
            bindingWasChecking = false;
            bindingRetryUntil = Math.max(bindingRetryUntil,
                    SystemClock.elapsedRealtime() + 3000L);
        }
        if (phoneEntry != null) {
            phoneEntry.setEnabled(!busy);
            label(phoneEntryCopy,
                    bound ? knownMaskedPhone.isEmpty() ? "手机号已绑定"
                            : "手机号  " + knownMaskedPhone : "绑定手机号");
            String detail;
            // A reward offer or a pending reward takes precedence over the bound or unbound detail
            // text.
            if (reward.offer()) {
                detail = "首次绑定，领取300积分";
            } else if (reward.state.equals("pending")) {
                detail = "绑定奖励300积分待到账";
            } else if (bound) {
                detail = account.user != null && account.user.passwordLoginEnabled
                        ? "验证码 / 密码登录" : "验证码登录 · 可设置密码";
            } else {
                detail = "验证后可用手机号登录";
            }
            label(phoneEntryDetail, detail);
            int detailColor = reward.offer() ? 0xFFF1B8CC : 0xFFD5BAC7;
            if (phoneEntryDetail.getCurrentTextColor() != detailColor) {
                phoneEntryDetail.setTextColor(detailColor);
            }
            String phoneDescription = phoneEntryCopy.getText() + "，" + detail;
            if (!TextUtils.equals(phoneEntry.getContentDescription(), phoneDescription)) {
                phoneEntry.setContentDescription(phoneDescription);
            }
        }
        paintPhoneReward(reward);
        if (phoneInputs == null) {
            return;
        }
        // Binding is possible only when the flow is enabled and reports the first-binding case;
        // that flag decides whether the inputs and submit are usable.
        boolean unbound = flow.enabled && flow.firstBindingWithoutPassword;
        phoneInputs.paint(flow, busy,
                unbound && account.verified);
        if (account.verified && !submitting) {
            // A checked status that does not allow binding is shown as an error, and the status
            // becomes a retry control only when the flow allows a retry, nothing is busy or
            // checking, and the retry deadline has passed.
            boolean unbindingError = flow.statusChecked && !unbound;
            boolean statusAction = unbindingError && phoneFlow.canRetryStatus() && !flow.checking
                    && !busy && SystemClock.elapsedRealtime() >= bindingRetryUntil;
            status.setClickable(statusAction);
            status.setFocusable(statusAction);
            if (unbindingError && !flow.checking) {
                label(status, flow.message.isEmpty() ? BIND_SERVICE_UNAVAILABLE
                        : flow.message);
            } else if (unbound && TextUtils.equals(status.getText(), BIND_SERVICE_UNAVAILABLE)) {
                label(status, "");
            }
        }
        // Only the entry form reaches this point, since phoneInputs is non-null only there and
        // renderPhone() creates submit in the same path.
        label(submit, cohort().equals("legacy") && reward.offer()
                ? "验证绑定，领取300积分" : "验证并绑定");
        submit.setEnabled(unbound && account.verified && !busy
                && !flow.sending && !flow.checking);
    }

    /**
     * Asks the phone flow to recheck its status after a status tap. It is refused while anything
     * is pending or a check is running, before the retry deadline, before a first check, and when
     * binding is already available; an accepted retry blocks the next one for three seconds.
     */
    private void retryBindingMode() {
        if (phoneFlow == null || !phoneFlow.canRetryStatus() || submitting
                || session.snapshot().busy || phoneFlow.snapshot().checking
                || SystemClock.elapsedRealtime() < bindingRetryUntil) {
            return;
        }
        NativePhoneFlow.Snapshot snapshot = phoneFlow.snapshot();
        if (!snapshot.statusChecked || snapshot.enabled && snapshot.firstBindingWithoutPassword) {
            return;
        }
        bindingRetryUntil = SystemClock.elapsedRealtime() + 3000L;
        phoneFlow.checkStatus(true);
    }

    /**
     * Submits the name or password form; a pending submission or busy session refuses it. Password
     * mode sends all three fields, and any other mode sends the name, which is also kept in draft
     * for later renders.
     */
    private void save() {
        if (submitting || session.snapshot().busy) {
            return;
        }
        submitting = true;
        if (mode.equals("password")) {
            session.password(owner, current.getText().toString(), next.getText().toString(),
                    confirm.getText().toString());
        } else {
            draft = name.getText().toString();
            session.rename(owner, draft);
        }
        if (submitting && !session.snapshot().busy) {
            changed(session.snapshot(), false);
        }
    }

    /**
     * Saves a colour key on the server. Picking the user's current colour makes no request; it
     * only switches the local appearance back to INITIAL, so a user showing artwork can return to
     * the plain colour.
     */
    private void saveAvatar(String key) {
        NativeSession.Snapshot snapshot = session.snapshot();
        if (submitting || snapshot.busy || snapshot.user == null) {
            return;
        }
        if (key.equals(snapshot.user.avatarColor)) {
            if (selectAppearance(NativeAvatarAppearance.INITIAL)) {
                paintSelection();
            }
            return;
        }
        submitting = true;
        session.avatar(owner, key);
        if (submitting && !session.snapshot().busy) {
            changed(session.snapshot(), false);
        }
    }

    /**
     * Settles avatar mode: once a submission is no longer busy, a clean result resets the local
     * appearance to INITIAL so the saved colour shows. An unverified session turns the status into
     * a re-check prompt, and the status is hidden when there is no message.
     */
    private void paintAvatar(NativeSession.Snapshot snapshot) {
        boolean busy = submitting && snapshot.busy;
        if (submitting && !busy) {
            submitting = false;
            if (snapshot.verified && snapshot.message.isEmpty()) {
                selectAppearance(NativeAvatarAppearance.INITIAL);
            }
        }
        boolean reload = !busy && !snapshot.verified;
        String message = busy ? "" : snapshot.message;
        if (reload) {
            message = (message.isEmpty() ? "账号暂未核验" : message) + "，点此重新核验";
        }
        status.setOnClickListener(reload ? view -> session.check(true) : null);
        status.setClickable(reload);
        label(status, message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        paintSelection();
    }

    /**
     * Session observer for the open sheet. It closes the sheet when the owner changes, sets the
     * shared enabled state, hands avatar mode to paintAvatar(), and otherwise repaints and settles
     * any pending submission: success in phone mode records the bind and runs the completion
     * callback, and success in other modes closes the sheet.
     */
    @Override
    public void changed(NativeSession.Snapshot snapshot, boolean ignored) {
        if (!isShowing()) {
            return;
        }
        if (snapshot.owner() != owner) {
            dismiss();
            return;
        }
        boolean busy = snapshot.busy;
        for (View control : controls) {
            // In the phone entry form, submit's enabled state is left to paintPhone(), which also
            // considers the flow's sending and checking flags.
            if (control == submit && phoneInputs != null) {
                continue;
            }
            control.setEnabled(!busy && snapshot.verified);
        }
        if (name != null) {
            name.setEnabled(!busy);
        }
        for (EditText field : new EditText[]{current, next, confirm}) {
            if (field != null) {
                field.setEnabled(!busy);
            }
        }
        if (mode.equals("avatar")) {
            paintAvatar(snapshot);
            return;
        }
        paintPhone();
        paintInvite();
        // While the request is still in flight, only the progress text is shown and the result is
        // settled by a later call.
        if (submitting && busy) {
            label(status, mode.equals("phone") ? "正在绑定…" : "正在保存…");
            return;
        }
        if (submitting) {
            submitting = false;
            erasePasswords();
            if (snapshot.verified && snapshot.message.isEmpty()) {
                if (mode.equals("phone")) {
                    // Marks the bind as done so later closes do not report cancellation, confirms
                    // a used invitation, drops the spent challenge and code, and rechecks the
                    // status to load the masked number.
                    knownPhoneBound = true;
                    bindWasConfirmed = true;
                    if (!usedInvitation.isEmpty() && invitation != null) {
                        invitation.confirm(owner);
                    }
                    usedInvitation = "";
                    phoneFlow.clearChallenge();
                    if (phoneInputs != null) {
                        phoneInputs.code.setText("");
                    }
                    label(status, "绑定成功");
                    phoneFlow.checkStatus(true);
                    paintPhone();
                    if (phoneCompleted != null) {
                        // The completion callback is cleared before it runs, so it fires only
                        // once.
                        Runnable success = phoneCompleted;
                        phoneCompleted = null;
                        success.run();
                    }
                } else {
                    closeByUser();
                }
                return;
            }
            // When the session reports the phone grant invalid, the challenge and typed code are
            // dropped so a new code must be requested.
            if (mode.equals("phone") && session.phoneGrantInvalid() && phoneFlow != null) {
                phoneFlow.clearChallenge();
                if (phoneInputs != null) {
                    phoneInputs.code.setText("");
                }
            }
        }
        // An unverified session turns the status into a prompt whose tap requests a fresh check;
        // the bound layout also makes it visible.
        if (!snapshot.verified) {
            showStatus((snapshot.message.isEmpty() ? "账号暂未核验" : snapshot.message) + "，点此重新核验");
            status.setOnClickListener(view -> session.check(true));
        } else if (mode.equals("phone")) {
            if (!snapshot.message.isEmpty()) {
                showStatus(snapshot.message);
            } else if (status.getText().toString().endsWith("点此重新核验")) {
                status.setOnClickListener(phoneInputs == null ? null : view -> retryBindingMode());
                showStatus("");
                paintPhone();
            }
        } else {
            status.setOnClickListener(null);
            label(status, snapshot.message.isEmpty() ? formHint() : snapshot.message);
            status.setTextColor(snapshot.message.isEmpty() ? 0xFFBCA9B4 : 0xFFEFADC0);
        }
    }

    /**
     * Returns the sticky bound flag, updating it on the way: the flow reporting bound, or a known
     * reward in the pending or granted state, turns it on and never off, and a reported masked
     * number is stored for display.
     */
    private boolean hasBoundPhone() {
        if (phoneFlow == null) {
            return knownPhoneBound;
        }
        NativePhoneFlow.Snapshot snapshot = phoneFlow.snapshot();
        NativePhoneReward phone = session.phoneReward();
        if (snapshot.bound || phone.known && (phone.state.equals("pending")
                || phone.state.equals("granted"))) {
            knownPhoneBound = true;
        }
        if (snapshot.bound && !snapshot.masked.isEmpty()) {
            knownMaskedPhone = snapshot.masked;
        }
        return knownPhoneBound;
    }

    /**
     * Marks the current choice: colour items are selected only while the appearance is INITIAL and
     * their key matches the user's colour, falling back to "rose" with no user; appearance items
     * are selected when they match avatarAppearance.
     */
    private void paintSelection() {
        NativeSession.User user = session.snapshot().user;
        String colorKey = user == null ? "rose" : user.avatarColor;
        if (avatarPreview != null) {
            avatarAppearance.paint(avatarPreview, initial(user), colorKey);
        }
        for (Map.Entry<String, LinearLayout> entry : choices.entrySet()) {
            LinearLayout item = entry.getValue();
            markChoice(item, avatarAppearance == NativeAvatarAppearance.INITIAL
                    && entry.getKey().equals(colorKey));
        }
        for (Map.Entry<NativeAvatarAppearance, LinearLayout> entry : appearanceChoices.entrySet()) {
            LinearLayout item = entry.getValue();
            markChoice(item, avatarAppearance == entry.getKey());
        }
    }

    /**
     * Unchanged items are left alone so repeated repaints do not recreate their background.
     */
    private void markChoice(LinearLayout item, boolean selected) {
        if (item.isSelected() == selected) {
            return;
        }
        item.setSelected(selected);
        item.setBackground(selected
                ? background(0xFF523445, 0xFF3B2A3C, 13, 0xFFBB819A) : null);
    }

    /**
     * Builds a floating-label field and adds it to the body. Fields labelled as the current or
     * original password accept 128 characters and every other field 24; saving view state is off
     * so typed text is not restored, and password fields start masked.
     */
    private EditText input(String label, String description, boolean password) {
        NativeFloatingInput field = new NativeFloatingInput(activity);
        field.setTextSize(16);
        field.setTextColor(0xFFF6E8E2);
        field.setHintTextColor(0xFF947E8C);
        field.setHint(label);
        field.setContentDescription(label);
        field.setSingleLine(true);
        field.setIncludeFontPadding(false);
        field.setPadding(dp(14), 0, dp(14), 0);
        field.setInputType(password ? android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                : android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(
                password && (label.equals("当前密码") || label.equals("原账号密码")) ? 128 : 24)});
        field.setSaveEnabled(false);
        field.setBackground(background(0xFF19141F, 0xFF19141F, 12, 0xFF654657));
        field.setDefaultFocusHighlightEnabled(false);
        NativeInputAppearance.apply(field);
        if (password) {
            field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        field.prepare();
        add(field, 56, 10);
        return field;
    }

    /**
     * Gives the form hint for profile and password modes and "" for any other mode.
     */
    private String formHint() {
        return mode.equals("profile") ? "每24小时可改一次，最多8个字" : mode.equals("password")
                ? "新密码需 7–24 位" : "";
    }

    /**
     * Keeps the status two lines high, at least 32 dp, so messages of one or two lines never shift
     * the layout; for example a 40-pixel line height gives max(32 dp, 80 pixels plus 4 dp). The
     * polite live region lets accessibility services announce changes.
     */
    private TextView status() {
        TextView result = text("", 12, 0xFFEFADC0);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        result.setLines(2);
        result.setHeight(Math.max(dp(32), result.getLineHeight() * 2 + dp(4)));
        return result;
    }

    private void paragraph(String message) {
        TextView description = text(message, 12, 0xFFBCA9B4);
        description.setLineSpacing(dp(2), 1.1F);
        add(description, -2, 8);
    }

    /**
     * Hides the keyboard through both the window's insets controller and the input method manager,
     * using the focused view's token or the overlay's, then moves focus to the overlay and hides
     * the cursors in the form fields.
     */
    private void endEditing() {
        if (!isShowing() || overlay == null) {
            return;
        }
        View focused = dialog.getCurrentFocus();
        android.os.IBinder token = focused == null
                ? overlay.getWindowToken() : focused.getWindowToken();
        Window window = dialog.getWindow();
        if (window != null && window.getInsetsController() != null) {
            window.getInsetsController().hide(WindowInsets.Type.ime());
        }
        InputMethodManager input = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (input != null && token != null) {
            input.hideSoftInputFromWindow(token, 0);
        }
        overlay.requestFocus();
        for (EditText field : new EditText[]{name, current, next, confirm}) {
            if (field != null) {
                field.setCursorVisible(false);
            }
        }
    }

    /**
     * The footer becomes visible as soon as anything is added to it; render() hides it again on
     * the next rebuild. A non-negative height is in dp, and a negative one such as -2 is passed on
     * as the layout constant.
     */
    private void addFooter(View child, int height, int top) {
        footer.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height >= 0 ? dp(height) : height);
        params.topMargin = dp(top);
        footer.addView(child, params);
    }

    /**
     * Same height and margin rules as addFooter(), but appends to the scrolling body.
     */
    private void add(View child, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, height >= 0 ? dp(height) : height);
        params.topMargin = dp(top);
        body.addView(child, params);
    }

    /**
     * Sets text only when it differs, so repaints that run every second with the same value do not
     * reset the view.
     */
    private static void label(TextView view, CharSequence value) {
        if (!TextUtils.equals(view.getText(), value)) {
            view.setText(value);
        }
    }

    private TextView text(String value, int size, int color) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        result.setIncludeFontPadding(false);
        return result;
    }

    /**
     * The action runs only while the sheet is open, so taps during the exit animation do nothing.
     */
    private TextView button(String label, Runnable action) {
        TextView result = text(label, 13, 0xFFEDB6C5);
        result.setGravity(Gravity.CENTER);
        result.setFocusable(true);
        result.setOnClickListener(view -> {
            if (isShowing()) {
                action.run();
            }
        });
        return result;
    }

    /**
     * A diagonal two-colour gradient with rounded corners and a 1 dp border; the radius is given
     * in dp.
     */
    private GradientDrawable background(int start, int end, int radius, int stroke) {
        GradientDrawable result = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        result.setCornerRadius(dp(radius));
        result.setStroke(dp(1), stroke);
        return result;
    }

    /**
     * Rounds to whole pixels; for example 16 dp at density 2.75 is 44 pixels.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Clears only the three change-password fields held in fields; erasePasswordFields() covers
     * every password field in a view tree.
     */
    private void erasePasswords() {
        for (EditText field : new EditText[]{current, next, confirm}) {
            if (field != null) {
                field.setText("");
            }
        }
    }

    // Clears every password-typed field anywhere below the given view.
    private void erasePasswordFields(View view) {
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // Matches fields whose input variation equals the text-password variation, which
            // input() sets for every password field.
            if ((field.getInputType() & android.text.InputType.TYPE_MASK_VARIATION)
                    == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                field.setText("");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                erasePasswordFields(group.getChildAt(index));
            }
        }
    }

    /**
     * Closes without the card's exit animation.
     */
    void dismiss() {
        dismiss(false);
    }

    /**
     * Closes with the card's exit animation where possible.
     */
    private void closeByUser() {
        dismiss(true);
    }

    /**
     * Closes the sheet and undoes the showing. With no dialog, a close without animation still
     * finishes leftover card motion. The dialog field is set to null first, so isShowing() turns
     * false and the dismiss listener skips its own cleanup; the window then closes after the exit
     * animation, or at once.
     */
    private void dismiss(boolean animated) {
        if (dialog == null) {
            if (!animated) {
                cardMotion.finish();
            }
            return;
        }
        Dialog closing = dialog;
        dialog = null;
        View target = overlay.getChildAt(0);
        // When the embedded password reset is showing, its card is the one that animates out.
        View reset = passwordReset == null ? null : passwordReset.takeClosingCard();
        if (reset != null) {
            target = reset;
        }
        // The card animates out unless the phone window brings its own exit animation.
        boolean animate = animated && (!phoneWindow
                || closing.getWindow().getAttributes().windowAnimations == 0);
        // Window animations are turned off for every close that will not use card motion.
        if (!animated || !animate || closed || activity.isFinishing()) {
            closing.getWindow().setWindowAnimations(0);
        }
        if (passwordReset != null) {
            passwordReset.close();
        }
        // The cancellation callback is picked before the callbacks are cleared and runs last,
        // after the close has started.
        Runnable cancelled = bindWasConfirmed ? null : phoneCancelled;
        phoneCancelled = null;
        phoneCompleted = null;
        session.unobserve(this);
        if (invitation != null) {
            invitation.unobserve(invitationChanged);
        }
        phoneHandler.removeCallbacks(phoneTick);
        if (phoneInputs != null) {
            phoneInputs.clear();
        }
        if (inviteInputs != null) {
            inviteInputs.clear();
        }
        if (inviteFlow != null) {
            inviteFlow.close();
        }
        inviteFlow = null;
        erasePasswords();
        if (phoneFlow != null) {
            phoneFlow.suspend();
        }
        session.cancelPhoneAction("phone/bind");
        submitting = false;
        Runnable dismissed = afterDismiss;
        // Closing the window and running the dismiss callback happen together, either when the
        // exit motion ends or right away.
        Runnable close = () -> {
            closing.dismiss();
            if (dismissed != null) {
                dismissed.run();
            }
        };
        if (animate && !closed && !activity.isFinishing()) {
            cardMotion.exit(overlay, target, close);
        } else {
            cardMotion.finish();
            close.run();
        }
        if (cancelled != null) {
            cancelled.run();
        }
    }

    /**
     * Set only by close(); once true, showMode() refuses to open and dismissal skips animation.
     */
    private boolean closed;

    /**
     * Ends the sheet for good: it closes without animation, then closes and drops the phone flow
     * and password reset so no request or timer they own outlives the sheet.
     */
    void close() {
        closed = true;
        dismiss();
        if (phoneFlow != null) {
            phoneFlow.close();
        }
        phoneFlow = null;
        if (passwordReset != null) {
            passwordReset.close();
        }
        passwordReset = null;
    }
}
