/*
 * Asks the user to confirm removing one or several cart items, and can skip that question for the
 * rest of the day once the user ticks the checkbox. Both show and showBatch go through
 * showRequest. It either runs the removal at once, when today's suppression entry exists, or
 * builds the dialog, whose confirm button also leads to perform. A generation counter, a pending
 * flag and a closed flag are shared across these paths, so a stale dialog or a late completion
 * callback has no effect after invalidate or close. Suppression is stored per owner and mode as
 * the day string.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class NativeCartRemovalSheet {
    /**
     * Supplies the current day as a string. Suppression only checks that the stored value equals
     * it, so any format works if it stays stable within one day.
     */
    interface Day { String today(); }

    private final Activity activity;
    private final SharedPreferences preferences;
    private final Day day;
    private Dialog dialog;
    /**
     * closed is set by close and never cleared. pending is true from the moment a removal is
     * handed to the caller until its callback runs or invalidate resets it.
     */
    private boolean closed, pending;
    /**
     * Incremented by every accepted request and by invalidate. Each request captures its value as
     * a token, and any dialog or callback whose token no longer matches is ignored.
     */
    private long generation;

    /**
     * Uses the "cart_single_removal" preference file and formats today as yyyy-MM-dd with
     * Locale.ROOT, so the stored day string does not vary with the device locale.
     */
    NativeCartRemovalSheet(Activity activity) {
        this(activity,
                activity.getSharedPreferences("cart_single_removal", Activity.MODE_PRIVATE),
                () -> new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()));
    }

    NativeCartRemovalSheet(Activity activity, SharedPreferences preferences, Day day) {
        this.activity = activity;
        this.preferences = preferences;
        this.day = day;
    }

    boolean isShowing() { return dialog != null && dialog.isShowing(); }
    /**
     * For example, owner 7 in single mode maps to "single:7".
     */
    private String key(long owner, boolean batch) { return (batch ? "batch:" : "single:") + owner; }
    boolean suppressed(long owner) { return suppressed(owner, false); }
    boolean suppressedBatch(long owner) { return suppressed(owner, true); }
    private boolean suppressed(long owner, boolean batch) {
        // Negative owners are never suppressed. An absent key compares the day string against "" and
        // so reads as not suppressed.
        return owner >= 0 && day.today().equals(preferences.getString(key(owner, batch), ""));
    }

    void show(long owner, BooleanSupplier validVisibleIdentity, Consumer<NativeCartStore.Done> remove) {
        showRequest(owner, 1, false, validVisibleIdentity, remove);
    }

    void showBatch(long owner, int count, BooleanSupplier validVisibleIdentities, Consumer<NativeCartStore.Done> remove) {
        // A count of zero or less is ignored. A count of exactly 1 runs in single mode, so it uses
        // the single key and the single-item wording.
        if (count < 1) return;
        showRequest(owner, count, count > 1, validVisibleIdentities, remove);
    }

    private void showRequest(long owner, int count, boolean batch, BooleanSupplier validVisibleIdentity, Consumer<NativeCartStore.Done> remove) {
        // Only one request may be active at a time: nothing starts while a removal is pending or a
        // dialog is open, or when the caller reports the target is no longer valid and visible.
        if (closed || owner < 0 || activity.isFinishing() || pending || isShowing()
                || !validVisibleIdentity.getAsBoolean()) return;
        long token = generation + 1;
        generation = token;
        // The day is captured now, and perform stores suppression only if the day is unchanged
        // when the removal completes.
        String currentDay = day.today();
        if (suppressed(owner, batch)) {
            // Skips the dialog entirely. suppressToday is false here, so the existing entry is
            // left as is rather than rewritten.
            perform(owner, token, currentDay, false, batch, validVisibleIdentity, remove);
            return;
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        this.dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        android.widget.FrameLayout root = new android.widget.FrameLayout(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (getChildCount() > 0) {
                    android.view.View panel = getChildAt(0);
                    android.view.ViewGroup.LayoutParams panelLayout = panel.getLayoutParams();
                    int availableWidth = Math.max(0, android.view.View.MeasureSpec.getSize(widthMeasureSpec)
                            - getPaddingLeft() - getPaddingRight());
                    // Caps the panel width at 360dp or the padded width, whichever is smaller. For
                    // example, a 1080px spec with 48px padding on each side at density 3 gives
                    // 984px, below dp(360)=1080.
                    panelLayout.width = Math.min(dp(360), availableWidth);
                    // Compact paddings when the available height is short
                    boolean constrained = android.view.View.MeasureSpec.getMode(heightMeasureSpec)
                            != android.view.View.MeasureSpec.UNSPECIFIED
                            && android.view.View.MeasureSpec.getSize(heightMeasureSpec)
                            - getPaddingTop() - getPaddingBottom() < dp(340);
                    int padding = dp(constrained ? 20 : 24);
                    panel.setPadding(padding, dp(constrained ? 12 : 24),
                            padding, dp(constrained ? 12 : 24));
                    android.view.View actions = panel.findViewWithTag("cart-removal-actions");
                    if (actions != null) ((android.widget.LinearLayout.LayoutParams) actions.getLayoutParams()).topMargin = dp(constrained ? 8 : 12);
                }
                // Runs after the panel's layout params and padding have been changed, so this same
                // measure pass uses the new values.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        root.setTag("cart-removal");
        root.setBackgroundColor(0xA6000000);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        // A tap on the dimmed area dismisses the dialog. The empty listener on the panel stops
        // taps inside the panel from reaching this one.
        root.setOnClickListener(view -> dialog.dismiss());
        TextView title = text(batch ? "移除已选作品？" : "移除这件作品？", 18, 0xFFFFF0EB);
        title.setTag("cart-removal-title");
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        ScrollView content = new ScrollView(activity);
        content.setTag("cart-removal-scroll");
        content.setFillViewport(false);
        content.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        cn.midelia.app.AppScrollStyle.applyDialog(content);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        content.addView(body, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView copy = text(batch ? "将移除所选 " + count + " 件作品。\n不影响已有订单和已下载文件。\n今日免提示仅用于批量移除" : "仅从购物车移除。\n已有订单和已下载文件不受影响", 13, 0xFFCDB5C4);
        copy.setTag("cart-removal-copy");
        copy.setLineSpacing(dp(2), 1f);
        body.addView(copy);
        CheckBox today = new CheckBox(activity);
        today.setTag("cart-removal-today");
        today.setText("今日不再弹出");
        today.setTextSize(13);
        today.setTextColor(0xFFDFBDCF);
        today.setPadding(dp(2), 0, 0, 0);
        today.setCompoundDrawablePadding(dp(9));
        today.setMinimumHeight(dp(44));
        DownloadUiStyle.checkbox(today);
        today.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        today.setDefaultFocusHighlightEnabled(false);
        today.setStateListAnimator(null);
        today.setChecked(false);
        LinearLayout fixedActions = new LinearLayout(activity);
        fixedActions.setTag("cart-removal-fixed-controls");
        fixedActions.setOrientation(LinearLayout.VERTICAL);
        fixedActions.addView(today, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = new LinearLayout(activity);
        actions.setTag("cart-removal-actions");
        TextView cancel = action("取消", false, () -> dialog.dismiss());
        cancel.setTag("cart-removal-cancel");
        TextView confirm = action("移除", true, () -> {
            // Checks the request again, because the dialog may have become stale: invalidate may
            // have bumped the generation, or another dialog may have replaced this one.
            if (closed || this.dialog != dialog || pending || generation != token
                    || !dialog.isShowing()
                    || !validVisibleIdentity.getAsBoolean()) return;
            // The checkbox is read before dismissing, and dismissing before perform clears the
            // dialog reference through the dismiss listener.
            boolean suppressToday = today.isChecked();
            dialog.dismiss();
            perform(owner, token, currentDay, suppressToday, batch, validVisibleIdentity, remove);
        });
        confirm.setTag("cart-removal-accept");
        LinearLayout.LayoutParams cancelButton = new LinearLayout.LayoutParams(0, dp(44), 1);
        cancelButton.rightMargin = dp(10);
        actions.addView(cancel, cancelButton);
        actions.addView(confirm, new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams actionsLayout =
                new LinearLayout.LayoutParams(-1, dp(44));
        actionsLayout.topMargin = dp(12);
        fixedActions.addView(actions, actionsLayout);
        NativeReadingPanel panel = new NativeReadingPanel(activity, title,
                content, fixedActions, 360, 12, 12);
        panel.setTag("cart-removal-panel");
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));
        panel.setBackground(DownloadUiStyle.surface(activity, 20));
        panel.setOnClickListener(view -> { });
        root.addView(panel, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Adds the system bar and cutout insets on top of the 16dp margin. It returns CONSUMED so
        // the child views do not apply the same insets again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            android.graphics.Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            root.setPadding(
                    bars.left + dp(16), bars.top + dp(16),
                    bars.right + dp(16), bars.bottom + dp(16));
            return WindowInsets.CONSUMED;
        });
        dialog.setOnDismissListener(dismissed -> {
            // Clears the field only if it still points to this dialog, so dismissing an older
            // dialog cannot wipe the reference to a newer one.
            if (this.dialog == dialog) this.dialog = null;
        });
        dialog.setContentView(root);
        Window w = dialog.getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        NativeWindowMotion.apply(w);
        SystemBarStyle.apply(w);
        dialog.show();
        // After showing, the window is stretched to full size and the bar style is applied again.
        // Insets are then requested so the root padding is computed for the window's actual
        // insets.
        w.setLayout(-1, -1);
        SystemBarStyle.apply(w);
        root.requestApplyInsets();
    }

    private void perform(long owner, long token, String today, boolean suppressToday, boolean batch, BooleanSupplier valid, Consumer<NativeCartStore.Done> remove) {
        // Same guards as the dialog path, checked again because perform is also reached directly
        // from a suppressed request.
        if (closed || generation != token || pending || !valid.getAsBoolean()) return;
        pending = true;
        // The removal callback may be invoked more than once, but only its first call has any
        // effect.
        boolean[] called = {false};
        remove.accept(ok -> {
            if (called[0]) return;
            called[0] = true;
            // A stale callback leaves pending untouched, since invalidate has already reset it.
            if (closed || generation != token) return;
            pending = false;
            // Suppression is written only after a successful removal with the box ticked, while
            // the target is still valid, and only if the day did not change during the removal.
            // This way a removal that finishes after midnight does not store the previous day.
            if (ok && suppressToday && valid.getAsBoolean() && today.equals(day.today())) {
                SharedPreferences.Editor editor = preferences.edit();
                // Drop suppression entries left over from other days
                for (java.util.Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    if ((entry.getKey().startsWith("single:") || entry.getKey().startsWith("batch:"))
                            && !today.equals(entry.getValue())) editor.remove(entry.getKey());
                }
                // The key is prefixed by mode, so choosing "don't ask again today" for a single
                // removal does not silence the batch sheet, and vice versa. Example: owner 42 in
                // batch mode stores "batch:42" -> "2024-05-01".
                editor.putString(key(owner, batch), today).apply();
            }
        });
    }

    void invalidate() {
        // Bumping the generation makes the open dialog's confirm button and any in-flight callback
        // do nothing. Clearing pending lets a new request start even if the old callback never
        // fires.
        generation++;
        pending = false;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    void close() {
        // Permanent: every later request, confirmation and callback is ignored.
        closed = true;
        invalidate();
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setIncludeFontPadding(false); return view;
    }

    private TextView action(String label, boolean positive, Runnable action) {
        TextView view = text(label, 14, positive ? 0xFFFFF0EB : 0xFFEFADC0);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setBackground(NativeCatalogMaterial.button(activity.getResources().getDisplayMetrics().density, 12, positive, false));
        NativePressFeedback.install(view, 12);
        view.setOnClickListener(item -> action.run());
        return view;
    }

    /**
     * Converts dp to pixels with rounding. For example, 16dp at density 2.75 gives 44px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
