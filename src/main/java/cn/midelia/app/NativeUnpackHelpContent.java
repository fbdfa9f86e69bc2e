/*
 * Builds a vertical help panel for opening downloaded ZIP archives. It holds three numbered steps,
 * a card for downloading the Android tool with a browser-download hint, a card for opening from
 * records, and a collapsible list of detail notes. offline swaps the download card and its hint
 * for an offline note. The card's action also checks that flag, so a tap while offline does
 * nothing. The details toggle flips an expanded flag, updates its accessibility state text,
 * rotates a drawn chevron and asks NativeDisclosure to show or hide the clipped details container.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Children are added in constructor order, so the on-screen order follows the code below.
 */
final class NativeUnpackHelpContent extends LinearLayout {
  private final Activity activity;
  private final View androidTool;
  private final TextView androidHint;
  private final TextView offlineNote;
  private final LinearLayout details;
  private final LinearLayout detailAction;
  /**
   * Starts collapsed, matching the GONE details container and the initial state description.
   */
  private boolean expanded;
  /**
   * Set by offline() and checked when the download card is tapped.
   */
  private boolean networkOffline;

  NativeUnpackHelpContent(Activity activity, Runnable downloadAndroid, Runnable fromRecords) {
    super(activity);
    this.activity = activity;
    setOrientation(VERTICAL);
    setTag("unpack-help-content");

    LinearLayout steps = column();
    steps.setTag("unpack-help-steps");
    steps.setPadding(dp(13), dp(4), dp(13), dp(4));
    steps.setBackground(DownloadUiStyle.surface(activity, 16));
    // The last step passes false so no divider follows it.
    step(steps, "01", "打开 ZIP", "下载记录 → 打开", true);
    step(steps, "02", "选择解压工具", "用已安装的解压工具打开", true);
    step(steps, "03", "输入订单密码", "解压后查看图片或视频", false);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT here and throughout.
    addView(steps, new LayoutParams(-1, -2));

    TextView tools = label("需要解压工具时再安装", 14, 0xFFFFF0EB);
    tools.setTypeface(null, Typeface.BOLD);
    tools.setAccessibilityHeading(true);
    addTop(this, tools, 18);

    // The guard drops the download request while offline, on top of the card being hidden.
    androidTool = new NativeUnpackToolCard(activity, false, () -> {
      if (!networkOffline) downloadAndroid.run();
    });
    addTop(this, androidTool, 10);
    androidHint = label("由浏览器下载，完成后打开 APK 安装", 12, 0xFFBFA7B5);
    androidHint.setTag("unpack-browser-handoff");
    androidHint.setLineSpacing(dp(2), 1.2f);
    addTop(this, androidHint, 7);
    offlineNote = label("当前离线，可先使用已安装的解压工具", 12, 0xFFBFA7B5);
    offlineNote.setTag("unpack-offline-note");
    offlineNote.setLineSpacing(dp(2), 1.2f);
    // Hidden until offline(true) is called.
    offlineNote.setVisibility(GONE);
    addTop(this, offlineNote, 10);

    NativeUnpackToolCard records = new NativeUnpackToolCard(activity, true, fromRecords);
    addTop(this, records, 12);
    TextView windows = label("将链接发到 Windows 电脑下载", 12, 0xFFBFA7B5);
    windows.setLineSpacing(dp(2), 1.2f);
    addTop(this, windows, 7);

    detailAction = new LinearLayout(activity);
    detailAction.setTag("unpack-help-details-toggle");
    detailAction.setGravity(Gravity.CENTER_VERTICAL);
    detailAction.setMinimumHeight(dp(44));
    detailAction.setPadding(0, dp(4), dp(10), dp(4));
    detailAction.setFocusable(true);
    detailAction.setContentDescription("安装与使用说明");
    // actionText below is hidden from accessibility, so screen readers announce this content
    // description plus the collapsed or expanded state.
    detailAction.setStateDescription("已收起");
    TextView actionText = label("安装与使用说明", 13, 0xFFEFADC0);
    actionText.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    // Width 0 with weight 1 gives the text the row's remaining width and leaves the chevron at the
    // end.
    detailAction.addView(actionText, new LayoutParams(0, -2, 1f));
    Chevron chevron = new Chevron();
    chevron.setTag("unpack-help-details-chevron");
    LayoutParams chevronParams = new LayoutParams(dp(20), dp(20));
    chevronParams.leftMargin = dp(8);
    detailAction.addView(chevron, chevronParams);
    NativeDisclosure.styleTrigger(detailAction);
    addTop(this, detailAction, 10);
    details = column();
    details.setPadding(dp(12), dp(10), dp(12), dp(12));
    details.setBackground(DownloadUiStyle.surface(activity, 14));
    detail("安卓安装",
        "在手机浏览器的下载管理中查看进度，完成后打开安装包。工具不会自动安装");
    detail("Windows 使用",
        "在 Windows 电脑下载并安装，安卓手机不能运行 EXE");
    detail("工具版本提醒",
        "站点使用提示：下载后请勿更新解压工具，更新后将不再保留当前版本的会员权益");
    detail("iPhone / iPad",
        "请在 App Store 搜索「解压专家」。本站不提供苹果安装包");
    detail("文件保留",
        "已保存文件不受下载链接到期影响；网页版下载由浏览器管理");
    // The details sit inside a clipping wrapper from NativeDisclosure. The wrapper, not the
    // details column, is what gets hidden and expanded.
    FrameLayout outerDetails = NativeDisclosure.clipContent(activity, details);
    outerDetails.setTag("unpack-help-details");
    outerDetails.setVisibility(GONE);
    addView(outerDetails, new LayoutParams(-1, -2));

    detailAction.setOnClickListener(view -> {
      expanded = !expanded;
      detailAction.setStateDescription(expanded ? "已展开" : "已收起");
      // Stops a running rotation so a quick second tap animates from the current angle toward the
      // new target.
      chevron.animate().cancel();
      float target = expanded ? 180f : 0f;
      // With animations turned off system-wide, the chevron jumps straight to 180 or 0 degrees.
      if (ValueAnimator.areAnimatorsEnabled()) {
        chevron.animate().rotation(target).setDuration(180).start();
      } else {
        chevron.setRotation(target);
      }
      NativeDisclosure.setExpanded(outerDetails, expanded, null);
    });
    DownloadUiStyle.nonSelectable(this);
  }

  void offline(boolean offline) {
    networkOffline = offline;
    androidTool.setVisibility(offline ? GONE : VISIBLE);
    androidHint.setVisibility(offline ? GONE : VISIBLE);
    offlineNote.setVisibility(offline ? VISIBLE : GONE);
  }

  private void step(LinearLayout parent, String number, String title, String text, boolean rule) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.TOP);
    row.setPadding(0, dp(12), 0, dp(12));
    TextView marker = label(number, 11, 0xFFEFADC0);
    marker.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    marker.setGravity(Gravity.CENTER);
    marker.setBackground(DownloadUiStyle.surface(activity, 8));
    // The number is skipped by screen readers. The body is focusable as one unit, so the title and
    // text are read together.
    marker.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(marker, new LayoutParams(dp(29), dp(29)));
    LinearLayout body = column();
    TextView headline = label(title, 15, 0xFFFFF0EB);
    headline.setTypeface(null, Typeface.BOLD);
    body.addView(headline, new LayoutParams(-1, -2));
    TextView paragraph = label(text, 13, 0xFFBFA7B5);
    paragraph.setLineSpacing(dp(2), 1.25f);
    addTop(body, paragraph, 4);
    body.setScreenReaderFocusable(true);
    LayoutParams bodyParams = new LayoutParams(0, -2, 1f);
    bodyParams.leftMargin = dp(11);
    row.addView(body, bodyParams);
    parent.addView(row, new LayoutParams(-1, -2));
    if (rule) {
      View divider = new View(activity);
      divider.setBackgroundColor(0x1AEAC3DA);
      parent.addView(divider, new LayoutParams(-1, dp(1)));
    }
  }

  private void detail(String title, String text) {
    LinearLayout row = column();
    TextView headline = label(title, 13, 0xFFEFADC0);
    headline.setTypeface(null, Typeface.BOLD);
    headline.setAccessibilityHeading(true);
    row.addView(headline, new LayoutParams(-1, -2));
    TextView paragraph = label(text, 12, 0xFFBFA7B5);
    paragraph.setLineSpacing(dp(2), 1.35f);
    addTop(row, paragraph, 5);
    LayoutParams params = new LayoutParams(-1, -2);
    // Only rows after the first get the 14 dp gap, so the first row sits at the container's
    // padding.
    if (details.getChildCount() > 0) {
      params.topMargin = dp(14);
    }
    details.addView(row, params);
  }

  private LinearLayout column() {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(VERTICAL);
    return box;
  }

  private TextView label(String text, int sp, int color) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    return view;
  }

  private void addTop(LinearLayout parent, View child, int topDp) {
    LayoutParams params = new LayoutParams(-1, -2);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }

  private int dp(int value) {
    // Rounds to whole pixels; at density 2.75, dp(13) is 35.75 and becomes 36.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private final class Chevron extends View {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    Chevron() {
      super(activity);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      ink.setColor(0xFFEFADC0);
      ink.setStyle(Paint.Style.STROKE);
      ink.setStrokeWidth(dp(2));
      ink.setStrokeCap(Paint.Cap.ROUND);
      ink.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Draws a downward V, 8 dp wide and 4 dp tall, centered in the view; the 180 degree rotation
     * turns it upward when expanded.
     */
    @Override protected void onDraw(Canvas canvas) {
      float centerX = getWidth() * 0.5f;
      float centerY = getHeight() * 0.5f;
      path.reset();
      path.moveTo(centerX - dp(4), centerY - dp(2));
      path.lineTo(centerX, centerY + dp(2));
      path.lineTo(centerX + dp(4), centerY - dp(2));
      canvas.drawPath(path, ink);
    }
  }
}
