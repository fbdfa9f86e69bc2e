/*
 * Builds a full-screen dialog with a dimmed backdrop and a centered card holding a title, two text
 * lines and a cancel and a confirm button, and tracks the open dialog in the dialog field so one
 * instance never stacks two sheets. show builds the whole view tree, wires every way of closing,
 * shows the window, then resizes it and requests insets. Confirm polls the caller's
 * reauthenticated check on each tap: false keeps the sheet open and rewrites the meta line, true
 * dismisses and then runs complete. The dismiss listener clears the field only while it still
 * points at the dialog being dismissed.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

final class NativeLogoutSheet {
  private final Activity activity;
  /**
   * The dialog this sheet currently owns, or null; cleared by that dialog's own dismiss listener.
   */
  private Dialog dialog;

  NativeLogoutSheet(Activity activity) {
    this.activity = activity;
  }

  boolean showing() {
    return dialog != null && dialog.isShowing();
  }

  void show(BooleanSupplier reauthenticated, Runnable complete) {
    // A call while a sheet is visible, or while the activity is finishing, is ignored, so rapid
    // repeated triggers cannot open a second sheet.
    if (showing() || activity.isFinishing()) return;
    // Lambdas below capture this local, not the field, so each can tell whether the field has
    // since moved on to another dialog.
    Dialog currentDialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
    currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog = currentDialog;

    FrameLayout stage = new FrameLayout(activity) {
      @Override
      protected void onMeasure(int widthSpec, int heightSpec) {
        // Caps the card width before measuring: the smaller of 360dp and the stage width minus
        // padding, clamped at 0. At density 2 on a 1080px stage with 32px padding a side,
        // available is 1016 and the card gets 720px.
        if (getChildCount() > 0) {
          View child = getChildAt(0);
          int available = Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
          child.getLayoutParams().width = Math.min(dp(360), available);
        }
        super.onMeasure(widthSpec, heightSpec);
      }
    };
    stage.setBackgroundColor(0xA6000000);
    // Tapping the dimmed area outside the card dismisses the sheet.
    stage.setOnClickListener(view -> currentDialog.dismiss());
    LinearLayout sheet = new LinearLayout(activity);
    sheet.setTag("native-logout-card");
    sheet.setOrientation(LinearLayout.VERTICAL);
    sheet.setPadding(dp(20), dp(16), dp(20), dp(20));
    sheet.setBackground(background(false, 20));
    // An empty listener consumes taps on the card so they do not reach the stage and dismiss it.
    sheet.setOnClickListener(view -> { });

    LinearLayout titleRow = new LinearLayout(activity);
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = text("退出登录", 20, 0xFFF9EAE5);
    title.setTypeface(null, Typeface.BOLD);
    titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    sheet.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    add(sheet, text("退出后可随时重新登录", 15, 0xFFEDCFDC), 12);
    // Kept in a local because the confirm handler replaces this text when the check fails.
    TextView meta = text("订单、积分和已下载文件都会保留", 13, 0xFFCBB0BF);
    add(sheet, meta, 6);

    LinearLayout actions = new LinearLayout(activity);
    TextView cancel = button("暂不退出", false, currentDialog::dismiss);
    TextView logout = button("退出登录", true, () -> {
      // Drops taps that arrive after this dialog was dismissed or replaced, such as a queued
      // second tap.
      if (dialog != currentDialog || !currentDialog.isShowing()) return;
      if (!reauthenticated.getAsBoolean()) {
        meta.setText("账号状态正在核验，请稍后重试");
        return;
      }
      // Dismisses before running complete, so the callback runs with the sheet already closing.
      currentDialog.dismiss();
      complete.run();
    });
    cancel.setTag("logout-cancel");
    logout.setTag("logout-confirm");
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    cancelParams.rightMargin = dp(10);
    actions.addView(cancel, cancelParams);
    actions.addView(logout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    add(sheet, actions, 22);
    // The MATCH_PARENT width is overwritten by the stage's onMeasure cap; gravity centers the card
    // both ways.
    stage.addView(sheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    // Pads the stage by the system bar insets plus 16dp sideways and 12dp vertically, and consumes
    // the insets so the card does not apply them again.
    stage.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
      stage.setPadding(bars.left + dp(16), bars.top + dp(12), bars.right + dp(16), bars.bottom + dp(12));
      return WindowInsets.CONSUMED;
    });
    currentDialog.setContentView(stage);
    // The identity check stops a late dismiss of an older dialog from clearing the field for a
    // newer one.
    currentDialog.setOnDismissListener(ignored -> {
      sheet.animate().cancel();
      if (dialog == currentDialog) dialog = null;
    });

    Window window = currentDialog.getWindow();
    // Transparent window and no system dim, because the stage paints its own scrim.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    NativeWindowMotion.apply(window);
    currentDialog.show();
    // Stretches the window to the whole screen once shown, so the stage covers everything and can
    // center the card.
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    SystemBarStyle.apply(window);
    // Triggers the insets listener against the now-shown window so the padding is set.
    stage.requestApplyInsets();
  }

  void dismiss() {
    if (dialog != null) dialog.dismiss();
  }

  void close() {
    dismiss();
  }

  /**
   * Sizes are in sp; font padding is off and lines get 2dp extra plus a 1.15 multiplier.
   */
  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    view.setLineSpacing(dp(2), 1.15f);
    return view;
  }

  /**
   * primary picks the lighter text color and the pink gradient; the 48dp minimum height keeps the
   * touch target usable.
   */
  private TextView button(String label, boolean primary, Runnable action) {
    TextView button = text(label, 14, primary ? 0xFFFFF0EC : 0xFFE9B8CC);
    button.setGravity(Gravity.CENTER);
    button.setMinimumHeight(dp(48));
    button.setPadding(dp(8), dp(10), dp(8), dp(10));
    button.setFocusable(true);
    button.setBackground(background(primary, 12));
    button.setOnClickListener(view -> action.run());
    NativePressFeedback.install(button, 12);
    return button;
  }

  /**
   * Two-color gradient from top-left to bottom-right, radius given in dp, with a 1dp border
   * matching the variant.
   */
  private GradientDrawable background(boolean primary, int radius) {
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        primary ? new int[] {0xFFAA526F, 0xFF793D57} : new int[] {0xFF342532, 0xFF241D2C});
    drawable.setCornerRadius(dp(radius));
    drawable.setStroke(dp(1), primary ? 0xFFCC829E : 0xFF80556C);
    return drawable;
  }

  private void add(LinearLayout parent, View view, int topMarginDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(topMarginDp);
    parent.addView(view, params);
  }

  /**
   * Rounds to the nearest pixel: 20dp at density 2.75 gives 55px.
   */
  private int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
