/*
 * Shows the update check kept by NativeUpdates as a centered card in a full-screen dialog and
 * turns its buttons into downloads, retries or connection help. show builds the views, starts the
 * check, paints the current state and only then registers as a listener. changed repaints on each
 * state change, but keeps a painted checking state on screen for at least MIN_CHECKING_MS. paint
 * maps each state string to the title, status, release facts and button labels, with a
 * size-and-fade transition. While the embedded help sheet replaces the card, the sheet stops
 * observing and ignores state changes.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

final class NativeUpdateSheet implements NativeUpdates.Listener {
    /**
     * Receives what the sheet cannot do itself: a download whose URL has already passed
     * AppUpdatePolicy, and connection help when no embedded help sheet takes over.
     */
    interface Host {
        void download(String url, String filename);
        void connectionHelp();
    }
    /**
     * Example: if checking was painted at 1000 ms uptime and a result arrives at 1150 ms, changed
     * posts the repaint 250 ms later, at 1400 ms.
     */
    private static final long MIN_CHECKING_MS = 400;

    private final Activity activity;
    private final NativeUpdates updates;
    private final Host host;
    private final NativeConnectionHelpSheet embeddedHelp;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Delayed repaint scheduled by changed; it is removed before each new schedule and on
     * dismissal, so at most one is pending.
     */
    private final Runnable paintResult = NativeUpdateSheet.this::changed;

    private Dialog dialog;
    private FrameLayout root;
    private LinearLayout card;
    private LinearLayout actions;
    private ScrollView result;
    private TextView title;
    private TextView status;
    private TextView version;
    private TextView notes;
    private TextView secondary;
    private TextView primary;
    /**
     * Last painted state; reset to null on each show so the first paint is never skipped as
     * unchanged.
     */
    private String shownState;
    private long checkingSince;
    /**
     * Written by root's onMeasure before the children are measured, then read by the result view's
     * own onMeasure.
     */
    private int resultHeightCap;
    /**
     * While true, changed and secondary do nothing and the back key closes the help instead of the
     * dialog.
     */
    private boolean showingConnectionHelp;
    /**
     * Once set by close, show returns at once for the rest of this object's life.
     */
    private boolean closed;

    NativeUpdateSheet(Activity activity, NativeUpdates updates, Host host) {
        this(activity, updates, host, null);
    }

    /**
     * With a null embeddedHelp, connection help always goes through the host after the dialog is
     * dismissed.
     */
    NativeUpdateSheet(Activity activity, NativeUpdates updates, Host host,
        NativeConnectionHelpSheet embeddedHelp) {
        this.activity = activity; this.updates = updates; this.host = host;
        this.embeddedHelp = embeddedHelp;
    }

    void show() {
        // Returns without a new dialog after close, while the activity is finishing, or while the
        // previous dialog is still visible.
        if (closed || activity.isFinishing() || dialog != null && dialog.isShowing()) return;
        shownState = null;
        showingConnectionHelp = false;
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
            // The identity check makes a back press on a stale dialog fall through to normal
            // dismissal.
            @Override public void onBackPressed() {
                if (this == dialog && showingConnectionHelp) embeddedHelp.dismiss();
                else super.onBackPressed();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        card = new LinearLayout(activity);
        card.setTag("app-update-card");
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(10), dp(22), dp(18));
        card.setBackground(surface(0xFF302330, 0xFF201A27, 24, 0xFF795366));
        // The empty listener consumes taps on the card so they never reach root's listener, which
        // would dismiss the sheet.
        card.setClipToOutline(true); card.setOnClickListener(v -> {});

        FrameLayout header = new FrameLayout(activity);
        TextView mark = text("\u21a5", 24, 0xFFEFAFCB);
        mark.setBackground(surface(0x44704357, 0x44704357, 14, 0x60B57794));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(mark, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        card.addView(header, new LinearLayout.LayoutParams(-1, dp(48)));

        result = new ScrollView(activity) {
            // Without a parent limit the cap alone is used, otherwise the smaller of the offered
            // height and the cap; AT_MOST still lets short content wrap below it.
            @Override protected void onMeasure(int width, int height) {
                int actualHeight = MeasureSpec.getSize(height);
                int boundedHeight = MeasureSpec.getMode(height) == MeasureSpec.UNSPECIFIED
                    ? resultHeightCap : Math.min(actualHeight, resultHeightCap);
                super.onMeasure(width,
                    MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.AT_MOST));
            }
        };
        result.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AppScrollStyle.apply(result);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        title = text("", 21, 0xFFFFF0F3); title.setTag("app-update-title");
        title.setTypeface(null, Typeface.BOLD); add(content, title, 0);
        status = text("", 13, 0xFFD8BCCB); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(content, status, 8);
        version = text("", 13, 0xFFEFAFCB); add(content, version, 10);
        notes = text("", 13, 0xFFD8BCCB); notes.setGravity(Gravity.START);
        notes.setLineSpacing(dp(2), 1.2f); add(content, notes, 6);
        result.addView(content, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(-1, -2);
        resultParams.topMargin = dp(8);
        card.addView(result, resultParams);

        actions = new LinearLayout(activity);
        secondary = button("\u6682\u4e0d\u66f4\u65b0", this::secondary, false);
        primary = button("\u77e5\u9053\u4e86", this::primary, true);
        primary.setTag("app-update-primary");
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            -1, Math.max(dp(48), primary.getLineHeight() * 2 + dp(6)));
        rowParams.topMargin = dp(16); card.addView(actions, rowParams);
        actions.addView(secondary, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(0, -1, 1);
        actions.addView(primary, primaryParams);

        root = new FrameLayout(activity) {
            @Override protected void onMeasure(int width, int height) {
                int pageWidth = Math.max(0, MeasureSpec.getSize(width) - getPaddingLeft() - getPaddingRight());
                // The card is at most 390dp wide and never wider than the space inside the
                // padding.
                card.getLayoutParams().width = Math.min(dp(390), pageWidth);
                int contentHeight = MeasureSpec.getSize(height) - getPaddingTop() - getPaddingBottom();
                // Example: at density 2 with 1000px of height inside the padding, 1000 - 304 = 696
                // exceeds 420, so the cap is 420px; with only 400px it drops to 96px, and it never
                // goes below 1.
                resultHeightCap = Math.max(1, Math.min(dp(210), contentHeight - dp(152)));
                super.onMeasure(width, height);
            }
        };
        root.setBackgroundColor(0xA6000000);
        // A tap on the dark backdrop outside the card dismisses the sheet.
        root.setOnClickListener(v -> dismiss());
        root.addView(card, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            // Padding by the system bar insets plus a margin keeps the card clear of the bars;
            // consuming the insets stops children from handling them again.
            root.setPadding(bars.left + dp(16), bars.top + dp(12),
                bars.right + dp(16), bars.bottom + dp(12));
            return WindowInsets.CONSUMED;
        });
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog's own dim is cleared because root already draws the translucent backdrop.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        NativeWindowMotion.apply(window);
        SystemBarStyle.apply(window);
        // Only the dismissal of the dialog opened here resets the sheet.
        Dialog opened = dialog;
        dialog.setOnDismissListener(d -> {
            // A later show replaces dialog, so a late dismissal of an older dialog must not
            // unregister the newer sheet.
            if (dialog != opened) return;
            ui.removeCallbacks(paintResult);
            updates.unobserve(this); showingConnectionHelp = false; dialog = null;
        });
        // Start the check before observing, then paint its initial state.
        updates.open(); paint(updates.state());
        dialog.show();
        // Full-screen layout is set once the window is shown, and insets are requested so the
        // listener above pads root for the current bars.
        window.setLayout(-1, -1); SystemBarStyle.apply(window); root.requestApplyInsets();
        updates.observe(this);
        // Paint any state change that happened before observing.
        changed();
    }

    @Override public void changed() {
        if (dialog == null || showingConnectionHelp) return;
        String state = updates.state();
        ui.removeCallbacks(paintResult);
        // A delay applies only when moving from a painted checking state to some other state; if
        // the new state is checking, or checking is not on screen, the wait is zero.
        long remaining = "checking".equals(state) || !"checking".equals(shownState)
            ? 0 : checkingSince + MIN_CHECKING_MS - SystemClock.uptimeMillis();
        // The delayed runnable calls changed again, which reads the live state at that time
        // instead of this one.
        if (remaining > 0) ui.postDelayed(paintResult, remaining); else paint(state);
    }

    private void paint(String state) {
        // Repeated notifications of the same state return here, so they neither restart the
        // transition nor reset the scroll position.
        if (state.equals(shownState)) return;
        if ("checking".equals(state)) checkingSince = SystemClock.uptimeMillis();
        shownState = state;
        // The transition has to begin before the view changes below so they are the ones that
        // animate.
        animateResult();
        boolean available = state.equals("available");
        boolean blocked = state.equals("unsupported");
        boolean failed = state.equals("error");
        switch (state) {
            case "checking" -> {
                title.setText("\u6b63\u5728\u68c0\u67e5\u66f4\u65b0");
                status.setText("\u6b63\u5728\u8bfb\u53d6\u7248\u672c\u4fe1\u606f\u2026");
            }
            case "available" -> {
                title.setText("\u53d1\u73b0\u65b0\u7248\u672c");
                status.setText("\u4e0b\u8f7d\u540e\u7531\u624b\u673a\u7cfb\u7edf\u63d0\u793a\u5b89\u88c5");
            }
            case "latest" -> {
                title.setText("\u5df2\u662f\u6700\u65b0\u7248\u672c");
                status.setText("\u5f53\u524d\u7248\u672c " + updates.versionName +
                    (updates.channel.equals("test") ? " \u00b7 \u6d4b\u8bd5\u7248" : ""));
            }
            case "none" -> {
                title.setText("\u6682\u672a\u53d1\u5e03\u65b0\u7248\u672c");
                status.setText("\u4e0b\u6b21\u6253\u5f00\u5e94\u7528\u540e\uff0c\u53ef\u518d\u6b21\u68c0\u67e5");
            }
            case "unsupported" -> {
                title.setText("\u6b64\u7248\u672c\u6682\u4e0d\u9002\u7528");
                status.setText("\u65b0\u7248\u9700\u8981\u66f4\u9ad8\u7248\u672c\u7684 Android\uff0c\u5f53\u524d\u7248\u672c\u4ecd\u53ef\u7ee7\u7eed\u4f7f\u7528");
            }
            // NativeUpdates.state yields six values and only error has no case above, so this
            // branch shows the message from updates.error().
            default -> {
                title.setText("\u6682\u65f6\u65e0\u6cd5\u68c0\u67e5");
                status.setText(updates.error());
            }
        }
        // Release facts appear only for available and unsupported; updates.release returns a copy,
        // so reading it cannot alter the tracker.
        JSONObject release = available || blocked ? updates.release() : null;
        version.setVisibility(release == null ? View.GONE : View.VISIBLE);
        // Notes are trimmed, and notes that are blank after trimming hide their view.
        String sanitizedNotes = release == null ? "" : release.optString("notes").trim();
        notes.setVisibility(sanitizedNotes.isEmpty() ? View.GONE : View.VISIBLE);
        if (release != null) {
            version.setText("\u65b0\u7248 " + release.optString("versionName") + " \u00b7 " + String.format(
                Locale.ROOT, "%.1f", release.optLong("sizeBytes") / 1_048_576d) + " MB");
            notes.setText(sanitizedNotes);
        }
        result.scrollTo(0, 0);
        // The secondary button shows only for available and error, and its label differs between
        // the two; primary gets a 10dp start gap only when secondary is beside it.
        boolean showSecondary = available || failed;
        secondary.setVisibility(showSecondary ? View.VISIBLE : View.GONE);
        secondary.setText(failed ? "\u8fde\u63a5\u5e2e\u52a9" : "\u6682\u4e0d\u66f4\u65b0");
        LinearLayout.LayoutParams primaryParams = (LinearLayout.LayoutParams) primary.getLayoutParams();
        primaryParams.setMarginStart(showSecondary ? dp(10) : 0); primary.setLayoutParams(primaryParams);
        primary.setText(state.equals("checking") ? "\u53d6\u6d88"
            : available ? "\u4e0b\u8f7d\u65b0\u7248\u672c" : failed ? "\u91cd\u65b0\u68c0\u67e5" : "\u77e5\u9053\u4e86");
    }

    private void animateResult() {
        // The card resizes to its new height while the result facts fade in.
        if (!dialog.isShowing() || !card.isLaidOut() || !ValueAnimator.areAnimatorsEnabled()) return;
        ChangeBounds bounds = new ChangeBounds();
        for (View target : new View[] { card, result, actions, primary }) bounds.addTarget(target);
        Fade fade = new Fade(Fade.IN);
        for (View facts : new View[] { version, notes, secondary }) fade.addTarget(facts);
        TransitionSet update = new TransitionSet()
            .addTransition(bounds)
            .addTransition(fade);
        // The card, result, actions and primary animate their bounds while version, notes and
        // secondary fade in, all over 210 ms on the same curve.
        update.setDuration(210).setInterpolator(new PathInterpolator(.2f, .65f, .25f, 1f));
        TransitionManager.beginDelayedTransition(root, update);
    }

    private void secondary() {
        // In the error state, the embedded help replaces the card inside root when showWithin
        // accepts; the sheet then stops observing, cancels the delayed repaint and drops the
        // window animations.
        if (dialog == null || showingConnectionHelp) return;
        boolean showConnectionHelp = "error".equals(shownState);
        if (showConnectionHelp && embeddedHelp != null) {
            // Running transitions on root are ended first so the help does not take over a card
            // that is still animating.
            TransitionManager.endTransitions(root);
            if (embeddedHelp.showWithin(root, card, this::dismiss)) {
                showingConnectionHelp = true;
                dialog.getWindow().setWindowAnimations(0);
                ui.removeCallbacks(paintResult); updates.unobserve(this);
                return;
            }
        }
        // Reached for the available state, or for an error with no embedded help or a refused
        // showWithin; connection help then goes through the host after the dialog closes.
        dismiss();
        if (showConnectionHelp) host.connectionHelp();
    }

    private void primary() {
        if (dialog == null || !dialog.isShowing()) return;
        // Acts on the painted state rather than the live one, so the action always matches the
        // label on screen.
        String state = shownState;
        if (state.equals("available")) {
            JSONObject release = updates.release(); if (release == null) return;
            String url = release.optString("downloadUrl");
            // Nothing happens if the release copy is null or AppUpdatePolicy rejects its URL;
            // otherwise the dialog closes before the host starts the download.
            if (!AppUpdatePolicy.allowed(url)) return;
            dismiss();
            host.download(url, "\u6f2b\u7ed8 AI " + release.optString("versionName"));
        } else if (state.equals("error")) {
            // changed repaints from the live state even when retry starts no new check.
            updates.retry(); changed();
        } else dismiss();
    }

    private TextView text(String value, int size, int color) {
        // setTextSize with no unit takes sp, and font padding is turned off so the text sits
        // centered in its box.
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER); return view;
    }

    private TextView button(String value, Runnable action, boolean emphasized) {
        TextView view = text(value, 14, 0xFFFFF0F3); view.setFocusable(true);
        view.setPadding(dp(8), 0, dp(8), 0);
        view.setBackground(surface(emphasized ? 0xFFB6577B : 0x06FFFFFF,
            emphasized ? 0xFF7B385C : 0x06FFFFFF, 14,
            emphasized ? 0xFFBF7594 : 0x6098677E));
        view.setOnClickListener(v -> action.run());
        // The press feedback uses the same 14dp corner radius as the button's background.
        NativePressFeedback.install(view, 14);
        return view;
    }

    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp); parent.addView(view, params);
    }

    private GradientDrawable surface(int start, int end, int radiusDp, int stroke) {
        // The gradient runs from top-left to bottom-right with a 1dp stroke; radius and stroke
        // width are given in dp.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { start, end }); drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke); return drawable;
    }

    private int dp(float value) {
        // Example: at density 2.75, dp(22) is 60.5, which Math.round turns into 61 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Dismissing runs the listener set in show, which unregisters the sheet and clears dialog.
     */
    void dismiss() { if (dialog != null) dialog.dismiss(); }

    /**
     * Unlike dismiss, this is permanent, because show checks closed first.
     */
    void close() { closed = true; dismiss(); }

}
