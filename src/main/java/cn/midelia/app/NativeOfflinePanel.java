/*
 * Builds a full-screen offline page: a scrolling, centred column with a drawn offline icon, a
 * title, an explanation, three buttons and a status line, above a fixed-height slot holding a
 * bottom tab bar. The buttons run the supplied settings runnable, open a fallback website in the
 * browser, or pass "downloads" to the navigate consumer. snapshot maps a page kind to a tab index
 * and rebuilds the tab bar only when that index changes. settingsUnavailable and openBackup report
 * failures through the shared status line, and the panel starts out hidden.
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeOfflinePanel extends LinearLayout {
  private final Activity activity;
  private final Consumer<String> navigate;
  private final TextView settingsStatus;
  private final FrameLayout navSlot;
  private NativeTabBar nav;
  /**
   * Starts at -1, but the constructor's snapshot("home") call sets it to 0 straight away.
   */
  private int selected = -1;

  NativeOfflinePanel(
      Activity activity, Runnable settings, Consumer<String> navigate) {
    super(activity);
    this.activity = activity;
    this.navigate = navigate;
    setTag("native-offline-panel");
    setOrientation(VERTICAL);
    setBackgroundColor(0xff15121a);
    // Being clickable, the panel consumes taps on its empty areas instead of passing them on.
    setClickable(true);
    setFocusableInTouchMode(true);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    ScrollView scrollView = new ScrollView(activity);
    // Filling the viewport lets the column's centre gravity take effect when the content is
    // shorter than the screen.
    scrollView.setFillViewport(true);
    scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    AppScrollStyle.applyDialog(scrollView);
    scrollView.setBackground(new NativeBrandSurface(activity, NativeBrandSurface.Kind.PAGE));
    // Zero height with weight 1 gives the scroll area all the height left above the nav slot.
    addView(scrollView, new LayoutParams(-1, 0, 1));
    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(VERTICAL);
    panel.setGravity(Gravity.CENTER);
    panel.setPadding(dp(28), dp(24), dp(28), dp(24));
    scrollView.addView(panel, new FrameLayout.LayoutParams(-1, -2));
    View mark = new OfflineMark();
    // The icon is decorative, so accessibility services skip it.
    mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // 74 dp matches the 74-unit coordinate box that OfflineMark draws in after scaling by density.
    panel.addView(mark, new LayoutParams(dp(74), dp(74)));
    TextView title = text("当前没有网络连接", 22, 0xfffff0eb);
    title.setTag("offline-title");
    title.setAccessibilityHeading(true);
    LayoutParams titleParams = new LayoutParams(-1, -2);
    titleParams.topMargin = dp(16);
    panel.addView(title, titleParams);
    TextView copy = text("连接网络后会自动恢复当前页面。\n已下载的文件仍可打开", 14, 0xffc5aebc);
    copy.setTag("offline-copy");
    copy.setLineSpacing(dp(3), 1.35f);
    LayoutParams copyParams = new LayoutParams(-1, -2);
    copyParams.topMargin = dp(12);
    panel.addView(copy, copyParams);
    TextView networkSettings = button("网络设置", true, settings);
    networkSettings.setTag("offline-network-settings");
    LayoutParams networkParams = new LayoutParams(-1, -2);
    networkParams.topMargin = dp(24);
    panel.addView(networkSettings, networkParams);
    TextView backupWebsite = button(
        "打开备用网站 ↗", false, this::openBackup);
    backupWebsite.setTag("offline-backup-website");
    // Screen readers hear that this button opens the web version in the phone's browser, which the
    // short label only hints at.
    backupWebsite.setContentDescription("在手机浏览器打开备用网页版 mirror-shop.example");
    LayoutParams backupParams = new LayoutParams(-1, -2);
    backupParams.topMargin = dp(10);
    panel.addView(backupWebsite, backupParams);
    TextView downloads =
        button("查看下载记录", false, () -> navigate.accept("downloads"));
    downloads.setTag("offline-downloads");
    LayoutParams downloadParams = new LayoutParams(-1, -2);
    downloadParams.topMargin = dp(10);
    panel.addView(downloads, downloadParams);
    // Starts empty; as a polite live region it lets screen readers announce each failure message
    // when it is set.
    settingsStatus = text("", 12, 0xffd2b6c6);
    settingsStatus.setTag("offline-settings-status");
    settingsStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LayoutParams statusParams = new LayoutParams(-1, -2);
    statusParams.topMargin = dp(10);
    panel.addView(settingsStatus, statusParams);
    navSlot = new FrameLayout(activity);
    navSlot.setTag("offline-bottom-navigation");
    addView(navSlot, new LayoutParams(-1, dp(72)));
    // Builds the initial tab bar with index 0.
    snapshot("home", null);
    setVisibility(GONE);
  }

  void snapshot(String kind, JSONObject nextState) {
    // Maps "category" to 1, "cart" or "orders" to 3, "mine" to 4, and anything else, including
    // null, to 0.
    int mode = "category".equals(kind)
        ? 1
        : ("cart".equals(kind) || "orders".equals(kind)
              ? 3
              : ("mine".equals(kind) ? 4 : 0));
    if (nav == null || selected != mode) {
      // On the first build the transition starts at the mode itself; otherwise it starts from the
      // old bar's position for the previous index, read before that bar is removed.
      float from = nav == null ? mode : NativeTabBar.positionWithin(nav, selected);
      navSlot.removeAllViews();
      selected = mode;
      nav = new NativeTabBar(activity, mode, navigate);
      navSlot.addView(nav, new FrameLayout.LayoutParams(-1, -1));
      nav.transitionFrom(from);
    }
    // A null state keeps whatever the current bar already shows.
    if (nextState != null) {
      nav.snapshot(nextState);
    }
  }

  void settingsUnavailable() {
    settingsStatus.setText("暂时无法打开设置，请从手机系统设置开启网络");
  }

  private void openBackup() {
    // Does nothing once the activity is finishing or destroyed, so no activity is started from it.
    if (activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    try {
      // Clears any earlier message before trying again.
      settingsStatus.setText("");
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://mirror-shop.example/web/"))
          .addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException | SecurityException ignored) {
      // Runs when no app can handle the browsable intent or the launch is refused.
      settingsStatus.setText("暂时无法打开浏览器，请安装或启用浏览器后重试");
    }
  }

  /**
   * Uses the outer activity as its context.
   */
  private final class OfflineMark extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    OfflineMark() {
      super(activity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float scale = getResources().getDisplayMetrics().density;
      canvas.save();
      // Drawing is done in dp units: after scaling by density, the rounded box fills 1..73 of the
      // 74 dp view.
      canvas.scale(scale, scale);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xff302330);
      canvas.drawRoundRect(1, 1, 73, 73, 22, 22, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1);
      paint.setColor(0xff735066);
      canvas.drawRoundRect(1, 1, 73, 73, 22, 22, paint);
      paint.setStrokeWidth(2);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(0xffe1a8c0);
      // Draws two concentric upper arcs, a diagonal line across them and a filled dot below them.
      canvas.drawArc(17, 21, 57, 59, 217, 106, false, paint);
      canvas.drawArc(24, 30, 50, 55, 218, 104, false, paint);
      canvas.drawLine(22, 19, 53, 54, paint);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(37, 54, 2, paint);
      canvas.restore();
    }
  }

  private TextView text(String value, int size, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    view.setIncludeFontPadding(false);
    return view;
  }

  private TextView button(String label, boolean primary, Runnable action) {
    TextView view = text(label, 14, 0xfffbe8e6);
    // 48 dp is the minimum height of each button's touch target.
    view.setMinHeight(dp(48));
    view.setPadding(dp(14), dp(12), dp(14), dp(12));
    view.setBackground(NativeCatalogMaterial.button(
        getResources().getDisplayMetrics().density, 14, primary, false));
    view.setDefaultFocusHighlightEnabled(false);
    // The clicked view is ignored; each button just runs its own action.
    view.setOnClickListener(clicked -> action.run());
    NativePressFeedback.install(view, 14);
    return view;
  }

  private int dp(float value) {
    // Rounds to whole pixels; for example, 28 dp at density 2.75 gives 77.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
