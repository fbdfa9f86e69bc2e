/*
 * Builds a five-item bottom bar and overlays it on a FrameLayout. Each item holds a drawn Icon and
 * an auto-fitting Caption, items 2 to 4 also carry status badges, and a click passes that item's
 * route string to the supplied consumer. contentInset, insetScroll and insetFooter keep page
 * content clear of the bar. A float indicator positions the selection pill drawn in dispatchDraw;
 * transitionFrom, followPageMotion, followTapMotion and finishPageMotion move it. Download
 * progress lives in one DownloadBadgeState per activity, so updateDownloadBadge refreshes every
 * attached bar of that activity, and each bar's DownloadBadge animates from the shared timestamps.
 */
package cn.midelia.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bottom navigation bar with five tabs, a sliding selection pill and status badges.
 */
final class NativeTabBar extends LinearLayout {
  /**
   * Shared evaluator for cross-fading tab colours and the badge's ring-to-dot colour.
   */
  private static final ArgbEvaluator COLOR_MOTION = new ArgbEvaluator();
  private static final int ACTIVE_COLOR = 0xFFEFB2A2;
  private static final int INACTIVE_COLOR = 0xFFB7A7AD;
  /**
   * One download state per activity; the weak keys let an activity's entry be dropped once nothing
   * else holds that activity.
   */
  private static final WeakHashMap<Activity, DownloadBadgeState> DOWNLOAD_BADGES = new WeakHashMap<>();

  private final Activity activity;
  private final int selected;
  private final GradientDrawable frame;
  private final GradientDrawable motionShade;
  private final GradientDrawable bottomShade;
  private final GradientDrawable pill;
  private final TextView cart;
  private final TextView orders;
  private final TextView mine;
  /**
   * Indexed by tab position 0 to 4, in the same order as the labels and routes arrays in the
   * constructor.
   */
  private final TextView[] captions = new TextView[5];
  private final Icon[] icons = new Icon[5];
  private final DownloadBadge downloadBadge;
  /**
   * Fractional tab position of the pill, from 0 for the first tab to 4 for the last; 1.5 centres
   * it between tabs 1 and 2.
   */
  private float indicator;
  /**
   * Current indicator animation, cancelled before any manual move so it cannot overwrite indicator
   * afterwards.
   */
  private ValueAnimator motion;
  /**
   * True only inside drawUnderlay, so this bar skips itself when it is reached while the page is
   * drawn.
   */
  private boolean drawingUnderlay;
  /**
   * Alpha of the black scrim painted over everything at the end of dispatchDraw; zero means no
   * scrim.
   */
  private int modalShade;
  private boolean pageMotionHidden;
  /**
   * Non-zero only during drawForPageMotion, where it becomes the alpha of motionShade.
   */
  private int pageMotionShade;
  /**
   * Zero until overlay runs, which keeps contentInset at zero for a bar that was never overlaid.
   */
  private int overlayHeight;

  /** Sets the strength of the dark scrim drawn over the bar. */
  void modalShade(float progress) {
    // Clamps progress to 0..1 and scales the alpha of 0xA6000000; progress 0.5 gives round(166 *
    // 0.5) = 83, later drawn as 0x53000000. It redraws only when the value changes.
    int next = Math.round(Color.alpha(0xA6000000)
        * Math.max(0f, Math.min(1f, progress)));
    if (modalShade != next) {
      modalShade = next;
      invalidate();
    }
  }

  /** Hides or shows the live bar while pages are in motion. */
  void hideForPageMotion(boolean hidden) {
    pageMotionHidden = hidden;
    // Transition alpha hides the bar without touching its ordinary alpha or visibility, so
    // contentInset is unaffected.
    setTransitionAlpha(hidden ? 0f : 1f);
  }

  @Override public void draw(Canvas canvas) {
    // Skipped while hidden for page motion or while drawUnderlay draws a page that contains this
    // bar; drawForPageMotion calls super.draw directly to get past this check.
    if (!pageMotionHidden && !drawingUnderlay) super.draw(canvas);
  }

  void drawUnderlay(View page, Canvas canvas) {
    drawingUnderlay = true;
    try {
      // The finally block clears the flag even if drawing throws, so the live bar is not left
      // blank afterwards.
      page.draw(canvas);
    } finally {
      drawingUnderlay = false;
    }
  }

  /**
   * Paints the bar into a transition canvas even while it is hidden, with shade (0 to 255) as the
   * alpha of the dark motionShade over the frame. The shade is cleared afterwards so ordinary
   * frames never show it.
   */
  void drawForPageMotion(Canvas canvas, int shade) {
    pageMotionShade = shade;
    try {
      super.draw(canvas);
    } finally {
      pageMotionShade = 0;
    }
  }

  /** Overlays the fixed-height bar; pages receive {@link #contentInset()} of scroll room. */
  void overlay(android.widget.FrameLayout parent) {
    // The height is fixed at 72dp and remembered for contentInset; the width matches the parent
    // and the gravity pins the bar to the bottom.
    overlayHeight = dp(72);
    parent.addView(this, new android.widget.FrameLayout.LayoutParams(-1,
        overlayHeight, Gravity.BOTTOM));
  }

  /** Fixed space for scrollable page content that must clear the overlay. */
  int contentInset() {
    // Gives 0 whenever the bar is invisible or gone, so pages drop the extra room while it is not
    // shown.
    return getVisibility() == VISIBLE ? overlayHeight : 0;
  }

  /** Adds {@link #contentInset()} beyond each page's ordinary footer spacing. */
  void insetScroll(ViewGroup scroll, int regularSpace) {
    // For regularSpace 24px and a 72dp bar at density 3, the bottom padding becomes 24 + 216 =
    // 240px. Padding is reset only when it differs, avoiding a needless layout pass.
    int target = regularSpace + contentInset();
    if (scroll.getPaddingBottom() != target) {
      scroll.setPadding(scroll.getPaddingLeft(), scroll.getPaddingTop(),
          scroll.getPaddingRight(), target);
    }
    // With clipping at the padding off, content scrolls visibly under the translucent bar instead
    // of being cut at the padding edge.
    scroll.setClipToPadding(false);
  }

  void insetFooter(View footer, int regularSpace) {
    // The footer must have margin layout params; any other kind throws ClassCastException here.
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) footer.getLayoutParams();
    int bottom = regularSpace + contentInset();
    if (params.bottomMargin == bottom) return;
    params.bottomMargin = bottom;
    footer.setLayoutParams(params);
  }

  /**
   * Builds all five items up front. selected fixes the highlighted tab for the bar's whole life,
   * and open receives the route of a clicked item.
   */
  NativeTabBar(Activity activity, int selected, Consumer<String> open) {
    super(activity);
    this.activity = activity;
    this.selected = selected;
    // Starting the indicator on the selected tab means the first draw needs no animation.
    indicator = selected;
    pill = shape(0xFF5B3C51, 0xFF3D2B3C, 18, 0xFF634557);
    setPadding(0, dp(8), 0, 0);
    setGravity(Gravity.CENTER);
    setClipChildren(false);
    frame = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0xA33C2A3C, 0xAD211822 });
    float outer = dp(18);
    // Only the two top corners are rounded; the array holds an x,y radius pair per corner,
    // starting top-left and going clockwise.
    frame.setCornerRadii(new float[] { outer, outer, outer, outer, 0, 0, 0, 0 });
    frame.setStroke(dp(1), 0xBF93677F);
    motionShade = new GradientDrawable();
    motionShade.setColor(0xFF100C13);
    // Reuses the frame's corner shape so the shade covers exactly the rounded top.
    motionShade.setCornerRadii(frame.getCornerRadii());
    // Fades page content out toward the bottom edge of the bar.
    bottomShade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, null);
    bottomShade.setColors(new int[] { 0x00141118, 0xFF141118 }, new float[] { 0f, 0.9f });

    // Labels and routes are matched by index, and both must have five entries to fit the captions
    // and icons arrays.
    String[] labels = { "\u9996\u9875", "\u5206\u7C7B", "\u4E0B\u8F7D\u8BB0\u5F55", "\u8BA2\u5355", "\u6211\u7684" };
    String[] routes = { "home", "category", "downloads", "order-center", "mine" };
    // Created before the loop so it can be added to item 2's icon host.
    downloadBadge = new DownloadBadge(activity);
    TextView cartBadge = null;
    TextView ordersDot = null;
    TextView mineDot = null;
    for (int index = 0; index < labels.length; index++) {
      LinearLayout item = new LinearLayout(activity);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      item.setClipChildren(false);

      FrameLayout iconHost = new FrameLayout(activity);
      iconHost.setClipChildren(false);
      // The icon's kind is its tab index, which picks the outline Icon.onDraw draws.
      Icon icon = new Icon(activity, index, index == selected);
      icons[index] = icon;
      iconHost.addView(icon, new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
      item.addView(iconHost, new LayoutParams(dp(60), dp(34)));
      Caption label = new Caption(labels[index], index == selected ? ACTIVE_COLOR : INACTIVE_COLOR);
      captions[index] = label;
      LayoutParams caption = new LayoutParams(-1, dp(22));
      caption.topMargin = dp(2);
      item.addView(label, caption);
      // Only the selected item gets the extra suffix here; downloadBadgeChanged and snapshot later
      // rewrite this text for items 2 to 4.
      item.setContentDescription(labels[index] + (index == selected ? "\uFF0C\u5F53\u524D\u9875\u9762" : ""));
      item.setSelected(index == selected);
      item.setDefaultFocusHighlightEnabled(false);
      item.setFocusable(true);
      final String route = routes[index];
      // Each listener captures its own route. The bar never changes its own selection and leaves
      // navigation to open.
      item.setOnClickListener(ignored -> open.accept(route));
      // Equal weights split the width into five equal slots, which the pill arithmetic in
      // dispatchDraw relies on.
      addView(item, new LayoutParams(0, -1, 1));
      // Badges are placed by position: index 2 gets the download badge, 3 the cart count and
      // orders dot, 4 the mine dot.
      if (index == 2) {
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(14), dp(14));
        badge.leftMargin = dp(40);
        badge.topMargin = dp(1);
        iconHost.addView(downloadBadge, badge);
      }
      if (index == 3) {
        cartBadge = text("", 10, 0xFFFFFFFF);
        cartBadge.setSingleLine(true);
        cartBadge.setGravity(Gravity.CENTER);
        cartBadge.setPadding(dp(3), 0, dp(3), 0);
        cartBadge.setBackground(shape(0xFFEB5B65, 0xFFEB5B65, 12, 0xFF17121C));
        FrameLayout.LayoutParams c = new FrameLayout.LayoutParams(dp(18), dp(18));
        c.leftMargin = dp(42);
        c.topMargin = dp(2);
        iconHost.addView(cartBadge, c);
        cartBadge.setVisibility(INVISIBLE);
        ordersDot = dot();
        FrameLayout.LayoutParams o = new FrameLayout.LayoutParams(dp(10), dp(10));
        o.leftMargin = dp(58);
        iconHost.addView(ordersDot, o);
      }
      if (index == 4) {
        mineDot = dot();
        FrameLayout.LayoutParams m = new FrameLayout.LayoutParams(dp(10), dp(10));
        m.leftMargin = dp(45);
        m.topMargin = dp(6);
        iconHost.addView(mineDot, m);
      }
    }
    // Assigned after the loop because these badges exist only once their items have been built.
    cart = cartBadge;
    orders = ordersDot;
    mine = mineDot;
  }

  /** Slides the indicator from the given position to the selected tab. */
  void transitionFrom(float from) {
    // A running slide is cancelled first so two animations never fight over indicator.
    if (motion != null) motion.cancel();
    // Jumps straight to the selected tab when there is nothing to slide or system animations are
    // switched off.
    if (from == selected || !ValueAnimator.areAnimatorsEnabled()) {
      indicator = selected;
      invalidate();
      return;
    }
    indicator = from;
    // Slides over 250ms with a fast-start curve; each frame stores the value and redraws the pill.
    motion = ValueAnimator.ofFloat(from, selected);
    motion.setDuration(250);
    motion.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
    motion.addUpdateListener(next -> {
      indicator = (float) next.getAnimatedValue();
      invalidate();
    });
    motion.start();
  }

  float motionPosition() {
    return indicator;
  }

  int selectedIndex() {
    return selected;
  }

  /** Cancels any running indicator animation. */
  void beginPageMotion() {
    // Called when a gesture takes over, so the animator cannot fight followPageMotion; the null
    // reference marks that nothing is animating.
    if (motion != null) {
      motion.cancel();
      motion = null;
    }
  }

  /** Moves the indicator to the given position, clamped to the tab range. */
  void followPageMotion(float position) {
    // A position of 5.3 becomes 4 and -0.2 becomes 0; redraw happens only on a real change.
    float next = Math.max(0f, Math.min(4f, position));
    if (indicator == next) return;
    indicator = next;
    invalidate();
  }

  /** Moves the indicator and cross-fades the colours of the outgoing and incoming tabs. */
  void followTapMotion(float position, int previous, int next, float progress) {
    // With previous 1, next 3 and progress 0.25, tab 3 is a quarter of the way to the active
    // colour, tab 1 three quarters of the way, and the rest are fully inactive.
    followPageMotion(position);
    for (int index = 0; index < captions.length; index++) {
      paintTab(index, index == next ? progress
          : index == previous ? 1f - progress : 0f);
    }
  }

  private void paintTab(int index, float progress) {
    // The exact endpoints skip the evaluator, so settled tabs get the precise constants and the
    // equality checks below and in tint can skip work.
    int colour = progress <= 0f ? INACTIVE_COLOR : progress >= 1f ? ACTIVE_COLOR
        : (int) COLOR_MOTION.evaluate(progress, INACTIVE_COLOR, ACTIVE_COLOR);
    if (captions[index].getCurrentTextColor() != colour) captions[index].setTextColor(colour);
    icons[index].tint(colour);
  }

  /** Settles the indicator and tab colours on the selected tab. */
  void finishPageMotion() {
    // Cancels any animator first, so it cannot move the pill after the pill snaps to the selected
    // tab.
    beginPageMotion();
    indicator = selected;
    for (int index = 0; index < captions.length; index++) {
      paintTab(index, index == selected ? 1f : 0f);
    }
    invalidate();
  }

  /** Starts the indicator transition on every visible tab bar in the hierarchy. */
  static void animateWithin(View root, float from) {
    // Invisible or gone subtrees are skipped entirely, so bars inside them keep their position.
    if (root == null || root.getVisibility() != VISIBLE) return;
    if (root instanceof NativeTabBar) {
      ((NativeTabBar) root).transitionFrom(from);
    } else if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int index = 0; index < group.getChildCount(); index++) {
        animateWithin(group.getChildAt(index), from);
      }
    }
  }

  /** Returns the indicator position of the first visible tab bar, or the fallback. */
  static float positionWithin(View root, float fallback) {
    if (root == null || root.getVisibility() != VISIBLE) return fallback;
    if (root instanceof NativeTabBar) return ((NativeTabBar) root).indicator;
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int index = 0; index < group.getChildCount(); index++) {
        // Children get NaN as their fallback so a miss can be told apart from a real position; the
        // first hit in child order wins.
        float position = positionWithin(group.getChildAt(index), Float.NaN);
        if (!Float.isNaN(position)) return position;
      }
    }
    return fallback;
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // The frame starts 2dp down and motionShade sits 1dp inside it, within the stroke. bottomShade
    // covers only the last 16dp, clamped at 0 for short bars.
    frame.setBounds(0, dp(2), width, height);
    motionShade.setBounds(dp(1), dp(3), width - dp(1), height);
    bottomShade.setBounds(0, Math.max(0, height - dp(16)), width, height);
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    if (drawingUnderlay) return;
    // Paint order: frame, optional motion shade, bottom fade, then the pill, then the icons and
    // captions on top, and last the modal scrim over all of it.
    frame.draw(canvas);
    if (pageMotionShade > 0) {
      motionShade.setAlpha(pageMotionShade);
      motionShade.draw(canvas);
    }
    bottomShade.draw(canvas);
    // Pill centred on the (possibly fractional) indicator position.
    int targetWidth = Math.min(dp(60), Math.max(0, getWidth() / 5 - dp(14)));
    int left = Math.round(((indicator + .5f) * getWidth() / 5f) - targetWidth / 2f);
    pill.setBounds(left, getPaddingTop(), left + targetWidth, getPaddingTop() + dp(34));
    pill.draw(canvas);
    super.dispatchDraw(canvas);
    if (modalShade != 0) {
      int save = canvas.save();
      // drawColor fills the whole current clip, so the scrim is first limited to the bar's own
      // bounds.
      canvas.clipRect(0, 0, getWidth(), getHeight());
      // Shifting the alpha into the top byte gives black at that alpha.
      canvas.drawColor(modalShade << 24);
      canvas.restoreToCount(save);
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registers with the activity's shared state so later updates reach this bar. It then syncs
    // the badge and description with anything that changed while the bar was detached.
    downloadBadge.state.attached.add(this);
    downloadBadgeChanged();
  }

  @Override protected void onDetachedFromWindow() {
    downloadBadge.state.attached.remove(this);
    // Resetting the indicator makes a re-attached bar show its own tab rather than a half-finished
    // slide.
    if (motion != null) motion.cancel();
    indicator = selected;
    super.onDetachedFromWindow();
  }

  /**
   * Bars are notified only when update reports a real change. progress runs 0 to 1000, and a
   * negative value means no known amount.
   */
  static void updateDownloadBadge(Activity activity, boolean live, int progress, boolean done) {
    DownloadBadgeState state = downloadState(activity);
    if (state.update(live, progress, done)) {
      for (NativeTabBar bar : state.attached) bar.downloadBadgeChanged();
    }
  }

  private static DownloadBadgeState downloadState(Activity activity) {
    // Creates the state on first use, so the badge constructor and updateDownloadBadge share one
    // object per activity.
    return DOWNLOAD_BADGES.computeIfAbsent(activity, ignored -> new DownloadBadgeState());
  }

  private void downloadBadgeChanged() {
    int mode = downloadBadge.state.mode;
    // Child 2 is the download item because the constructor added items in tab order.
    View item = getChildAt(2);
    // The suffix follows mode: one while the ring shows, and another for a finished download only
    // when this bar is not on that tab, matching when DownloadBadge draws its dot.
    String label = "\u4E0B\u8F7D\u8BB0\u5F55" + (selected == 2 ? "\uFF0C\u5F53\u524D\u9875\u9762" : "")
        + (mode == DownloadBadgeState.RING ? "\uFF0C\u6B63\u5728\u4E0B\u8F7D"
          : mode == DownloadBadgeState.DOT && selected != 2 ? "\uFF0C\u6709\u65B0\u5B8C\u6210\u7684\u4E0B\u8F7D" : "");
    if (!label.equals(item.getContentDescription())) {
      item.setContentDescription(label);
    }
    // The badge reads the shared state in onDraw, so a redraw is all it needs.
    downloadBadge.invalidate();
  }

  void snapshot(JSONObject state) {
    // Only the cart array's length counts; a missing array means zero items, and missing flags
    // read as false.
    JSONArray array = state.optJSONArray("cart");
    snapshot(array == null ? 0 : array.length(), state.optBoolean("orders"),
        state.optBoolean("mine"), state.optBoolean("update"));
  }

  void snapshot(int size, boolean hasOrders, boolean hasMine, boolean hasUpdate) {
    // Negative counts are treated as an empty cart, and 150 shows as 99+.
    size = Math.max(0, size);
    String label = size > 99 ? "99+" : String.valueOf(size);
    if (!label.contentEquals(cart.getText())) cart.setText(label);
    // Widen the badge for two- and three-character counts.
    int width = dp(size > 99 ? 29 : size > 9 ? 23 : 18);
    ViewGroup.LayoutParams current = cart.getLayoutParams();
    if (current.width != width) {
      current.width = width;
      cart.requestLayout();
    }
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cart.getLayoutParams();
    // Keep the right edge anchored at the icon host's edge.
    int left = dp(60) - width;
    if (params.leftMargin != left) {
      params.leftMargin = left;
      cart.setLayoutParams(params);
    }
    // Move the orders dot aside while the cart badge is shown.
    params = (FrameLayout.LayoutParams) orders.getLayoutParams();
    // With an empty cart the dot sits 45dp across and 6dp down; otherwise it moves to 56dp across
    // and 0dp down.
    int orderLeft = dp(size > 0 ? 56 : 45);
    int orderTop = dp(size > 0 ? 0 : 6);
    if (params.leftMargin != orderLeft || params.topMargin != orderTop) {
      params.leftMargin = orderLeft;
      params.topMargin = orderTop;
      orders.setLayoutParams(params);
    }
    cart.setVisibility(size > 0 ? VISIBLE : INVISIBLE);
    orders.setVisibility(hasOrders ? VISIBLE : INVISIBLE);
    // The mine dot shows for either flag; the description below tells which one applies.
    mine.setVisibility(hasMine || hasUpdate ? VISIBLE : INVISIBLE);
    // Rebuilt on every snapshot from the same values that drive the badges, so the content
    // description matches what is drawn.
    getChildAt(3).setContentDescription("订单"
        + (selected == 3 ? "\uFF0C\u5F53\u524D\u9875\u9762" : "")
        + (size > 0 ? "\uFF0C\u8D2D\u7269\u8F66 " + size + " 件" : "")
        + (hasOrders ? "\uFF0C\u6709作品待获取下载链接" : ""));
    getChildAt(4).setContentDescription("我的" + (selected == 4 ? "\uFF0C\u5F53\u524D页面" : "")
        + (hasMine ? "\uFF0C有未读店主回复" : "") + (hasUpdate ? "\uFF0C有新版本" : ""));
  }

  private int dp(float value) {
    // Converts dp to whole pixels with the display density; 14dp at density 2.75 is 38.5, which
    // rounds to 39.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int sizeSp, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    return view;
  }

  private GradientDrawable shape(int start, int end, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { start, end });
    drawable.setCornerRadius(dp(radius));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  private TextView dot() {
    // The visible dot is only the filled background shape; it starts hidden until snapshot sets
    // its flag.
    TextView view = text("", 1, 0xFFFF4D6D);
    view.setBackground(shape(0xFFFF4D6D, 0xFFFF4D6D, 8, 0xFF241923));
    view.setVisibility(INVISIBLE);
    return view;
  }

  /**
   * Download state read by every DownloadBadge of one activity. mode is the current phase and
   * previous the phase before the last change. The Before fields freeze the ring's angle, sweep
   * and opacity at that change so the next phase can animate from them. Durations are milliseconds
   * of uptime.
   */
  private static final class DownloadBadgeState {
    static final int IDLE = 0;
    static final int RING = 1;
    static final int DOT = 2;
    static final int RING_UPDATE = 190;
    static final int FADE = 115;
    static final int FILL = 105;
    static final int MORPH = 145;
    /**
     * Weakly held bars that are currently attached, kept by onAttachedToWindow and
     * onDetachedFromWindow.
     */
    final Set<NativeTabBar> attached = Collections.newSetFromMap(new WeakHashMap<>());
    int mode = IDLE;
    int previous = IDLE;
    /**
     * 0 to 1000, or -1 when the amount is unknown.
     */
    int progress;
    long changedAt;
    long ringStarted;
    float sweepBefore;
    /**
     * -90 degrees is the top of the ring in Canvas arc angles.
     */
    float angleBefore = -90f;
    float opacityBefore;

    boolean update(boolean live, int progress, boolean done) {
      // live takes precedence over done, and neither flag gives IDLE.
      int nextMode = live ? RING : done ? DOT : IDLE;
      int clamped = progress < 0 ? -1 : Math.min(1000, progress);
      // The same mode again, or the same progress while ringing, changes nothing and returns
      // false, so no bar redraws.
      if (mode == nextMode && (nextMode != RING || this.progress == clamped)) return false;
      long now = SystemClock.uptimeMillis();
      boolean animate = ValueAnimator.areAnimatorsEnabled();
      // Captures where the ring is drawn right now, before the fields change, so the new phase
      // continues from there. Outside RING these values reset to an empty ring at the top.
      sweepBefore = mode == RING ? sweep(now, animate) : 0f;
      angleBefore = mode == RING ? angle(now, animate) : -90f;
      opacityBefore = mode == RING ? opacity(now, animate) : 0f;
      // ringStarted resets only on entering RING, so progress updates do not restart the fade-in.
      if (mode != RING && nextMode == RING) {
        ringStarted = now;
      }
      previous = mode;
      mode = nextMode;
      this.progress = clamped;
      changedAt = now;
      return true;
    }

    float sweep(long now, boolean animate) {
      // Known progress maps 1000 to a full 360 degrees, so 500 gives 180; unknown progress uses a
      // fixed 105-degree arc.
      float target = progress < 0 ? 105f : progress * 360f / 1000f;
      return animate ? mix(sweepBefore, target, ease(now - changedAt, RING_UPDATE)) : target;
    }

    float angle(long now, boolean animate) {
      if (!animate) return -90f;
      long elapsed = now - changedAt;
      // Unknown progress spins a full turn every 1140ms, starting from the frozen angle.
      if (progress < 0) return (angleBefore + elapsed % 1140 * 360f / 1140f) % 360f;
      // Turn back to the top of the ring along the shortest arc.
      float delta = (((-90f - angleBefore + 180f) % 360f) + 360f) % 360f - 180f;
      return angleBefore + delta * ease(elapsed, RING_UPDATE);
    }

    float opacity(long now, boolean animate) {
      // Fades in over FADE, counted from when the ring first appeared rather than from each
      // progress change.
      return animate ? ease(now - ringStarted, FADE) : 1f;
    }

    static float ease(long elapsed, int duration) {
      // Quadratic ease-out clamped to 0..1: halfway through gives 1 - 0.5 * 0.5 = 0.75, and
      // negative elapsed gives 0.
      float t = Math.max(0f, Math.min(1f, elapsed / (float) duration));
      t = 1f - t;
      return 1f - t * t;
    }

    static float mix(float a, float b, float t) {
      return a + (b - a) * t;
    }
  }

  /**
   * Draws the download status in a 14 by 14 unit space. While downloading it shows a progress
   * ring, after a ring completes it fills and morphs into a dot, and when a ring stops without
   * completing it fades out. It keeps requesting frames while anything is still moving.
   */
  private final class DownloadBadge extends View {
    private static final int TRACK = 0xFFB9909F;
    private static final int COMPLETE = 0xFFFF4D6D;
    private static final int RIM = 0xFF241923;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ring bounds in the 14-unit space: centre 7,7 and radius 4.5.
     */
    private final RectF round = new RectF(2.5f, 2.5f, 11.5f, 11.5f);
    final DownloadBadgeState state;

    DownloadBadge(Activity activity) {
      super(activity);
      state = downloadState(activity);
      // Hidden from accessibility because the download item's content description already states
      // the status.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
      long now = SystemClock.uptimeMillis();
      long elapsed = now - state.changedAt;
      boolean animate = ValueAnimator.areAnimatorsEnabled();
      // The finished dot is not drawn while the bar's own tab is the downloads tab.
      boolean completeVisible = state.mode == DownloadBadgeState.DOT
          && selected != 2;
      boolean ringVisible = state.mode == DownloadBadgeState.RING;
      // Leaving the ring is animated only when system animations are on; otherwise the new state
      // is drawn directly.
      boolean wasRing = animate
          && state.previous == DownloadBadgeState.RING;
      // A ring that stopped without completing fades out.
      boolean fading = wasRing && !ringVisible && !completeVisible
          && elapsed < DownloadBadgeState.FADE;
      if (!ringVisible && !completeVisible && !fading) return;

      int save = canvas.save();
      // Scales so every drawing call works in a 14 by 14 unit grid, whatever the view's pixel
      // size.
      canvas.scale(getWidth() / 14f, getHeight() / 14f);
      boolean active = true;
      if (ringVisible) {
        drawRing(canvas, state.angle(now, animate), state.sweep(now, animate),
            state.opacity(now, animate));
        // A ring with unknown progress spins indefinitely; a known one keeps redrawing only until
        // its RING_UPDATE ease ends.
        active = animate && (state.progress < 0 || elapsed < DownloadBadgeState.RING_UPDATE);
      } else if (fading) {
        drawRing(canvas, state.angleBefore, state.sweepBefore, state.opacityBefore
            * (1f - DownloadBadgeState.ease(elapsed, DownloadBadgeState.FADE)));
      } else if (wasRing && elapsed < DownloadBadgeState.FILL) {
        // For the first FILL ms after completion, the frozen arc grows to a full circle and
        // reaches full opacity.
        float progress = DownloadBadgeState.ease(elapsed, DownloadBadgeState.FILL);
        drawRing(canvas, state.angleBefore, DownloadBadgeState.mix(state.sweepBefore,
            360f, progress),
            DownloadBadgeState.mix(state.opacityBefore, 1f, progress));
      } else {
        // The dot then morphs over MORPH ms, counted from the end of FILL; a dot reached without a
        // ring appears at once with progress 1.
        float progress = wasRing ? DownloadBadgeState.ease(elapsed
            - DownloadBadgeState.FILL, DownloadBadgeState.MORPH) : 1f;
        drawDot(canvas, progress);
        active = progress < 1f;
      }
      canvas.restoreToCount(save);
      // The next frame is scheduled only while something still changes, so a settled badge costs
      // no redraws.
      if (active) postInvalidateOnAnimation();
    }

    private void drawRing(Canvas canvas, float angle, float sweep, float opacity) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.4f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(TRACK);
      // The track circle is drawn at under half the arc's strength, and both are scaled by
      // opacity.
      paint.setAlpha(Math.round(112 * opacity));
      canvas.drawOval(round, paint);
      if (sweep > 0f) {
        paint.setColor(ACTIVE_COLOR);
        paint.setAlpha(Math.round(255 * opacity));
        canvas.drawArc(round, angle, sweep, false, paint);
      }
    }

    private void drawDot(Canvas canvas, float progress) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(RIM);
      paint.setAlpha(Math.round(255 * progress));
      canvas.drawCircle(7f, 7f, 4.35f, paint);
      // At progress 0 the stroke is 5.2 - 3.8 = 1.4 wide on radius (5.2 + 3.8) / 2 = 4.5, exactly
      // the ring from drawRing, so the morph starts without a jump. At progress 1 it becomes a
      // filled circle of radius 3.45 over a dark rim of 4.35.
      float radius = DownloadBadgeState.mix(5.2f, 3.45f, progress);
      float ring = 3.8f * (1f - progress);
      paint.setColor(progress == 1f ? COMPLETE : (int) COLOR_MOTION.evaluate(progress,
          ACTIVE_COLOR, COMPLETE));
      if (ring == 0f) canvas.drawCircle(7f, 7f, radius, paint);
      else {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius - ring);
        canvas.drawCircle(7f, 7f, (radius + ring) / 2f, paint);
      }
    }
  }

  /**
   * Draws a tab's outline icon as strokes in a 24-unit grid. kind picks the shape: 0 a house, 1
   * four rounded squares, 2 an arrow into a tray, 3 a sheet with three lines, and any other value
   * a head and shoulders.
   */
  private final class Icon extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    final int kind;

    Icon(Activity activity, int kind, boolean selected) {
      super(activity);
      this.kind = kind;
      paint.setColor(selected ? ACTIVE_COLOR : INACTIVE_COLOR);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.7f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    void tint(int colour) {
      // Skips the redraw when the colour is already set, which keeps repeated paintTab calls
      // cheap.
      if (paint.getColor() == colour) return;
      paint.setColor(colour);
      invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
      canvas.save();
      canvas.scale(getWidth() / 24f, getHeight() / 24f);
      // The shared path is reset before each draw, and kind 2 resets it again between its two
      // parts.
      path.reset();
      if (kind == 0) {
        path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10); path.lineTo(21, 21); path.lineTo(15, 21); path.lineTo(15, 14); path.lineTo(9, 14); path.lineTo(9, 21); path.lineTo(3, 21); path.close();
        canvas.drawPath(path, paint);
      } else if (kind == 1) {
        // Rows and columns take only the values 3 and 14, giving a 2 by 2 grid of 7-unit squares.
        for (int row = 3; row <= 14; row += 11) for (int col = 3; col <= 14; col += 11) canvas.drawRoundRect(col, row, col + 7, row + 7, 2, 2, paint);
      } else if (kind == 2) {
        canvas.drawLine(12, 3, 12, 14, paint); path.moveTo(8, 10); path.lineTo(12, 14); path.lineTo(16, 10); canvas.drawPath(path, paint);
        path.reset(); path.moveTo(4, 16); path.lineTo(4, 21); path.lineTo(20, 21); path.lineTo(20, 16); canvas.drawPath(path, paint);
      } else if (kind == 3) {
        canvas.drawRoundRect(5, 3, 19, 21, 3, 3, paint);
        // Lines sit at y 8, 12 and 16, and the last one stops at x 12, shorter than the others.
        for (int y = 8; y <= 16; y += 4) canvas.drawLine(9, y, y == 16 ? 12 : 15, y, paint);
      } else {
        canvas.drawCircle(12, 8, 4, paint); path.moveTo(4, 21); path.lineTo(4, 19); path.cubicTo(4, 8.333f, 20, 8.333f, 20, 19); path.lineTo(20, 21); canvas.drawPath(path, paint);
      }
      canvas.restore();
    }
  }

  /**
   * Caption that shrinks its text so the label fits its slot, never growing above 12sp.
   */
  private final class Caption extends TextView {
    Caption(String value, int color) {
      super(activity);
      setText(value);
      setTextColor(color);
      setIncludeFontPadding(false);
      setGravity(Gravity.CENTER);
      setSingleLine(true);
      setHorizontallyScrolling(false);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      float maximum = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f,
          getResources().getDisplayMetrics());
      Paint paint = getPaint();
      float oldSize = paint.getTextSize();
      Paint.FontMetrics metrics = paint.getFontMetrics();
      float oldHeight = metrics.bottom - metrics.top;
      float oldWidth = paint.measureText(getText().toString());
      // Text width scales linearly with size, so the fitting size is oldSize * available /
      // oldWidth. With 192px free after the 4dp margin at density 2, size 24px and width 240px,
      // the limit is 192 * 24 / 240 = 19.2px. An unspecified spec imposes only the maximum.
      float widthLimit = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
          ? maximum : (MeasureSpec.getSize(widthSpec) - dp(4)) * oldSize
              / Math.max(1f, oldWidth);
      float heightLimit = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
          ? maximum : (MeasureSpec.getSize(heightSpec) - dp(2)) * oldSize
              / Math.max(1f, oldHeight);
      // The final size is the smallest of the three limits, but at least 1px, so a tiny slot
      // cannot give zero or negative text.
      float fitted = Math.max(1f, Math.min(maximum, Math.min(widthLimit,
          heightLimit)));
      // Differences under 0.05px are ignored, because setTextSize requests another layout.
      if (Math.abs(oldSize - fitted) > .05f) setTextSize(TypedValue.COMPLEX_UNIT_PX, fitted);
      super.onMeasure(widthSpec, heightSpec);
      Layout layout = getLayout();
      if (layout == null || layout.getLineCount() == 0) return;
      int actualHeight = layout.getLineBottom(layout.getLineCount() - 1);
      // If the laid-out line is still taller than the measured height, the size shrinks in
      // proportion and measuring runs once more.
      if (actualHeight > getMeasuredHeight()) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1f, fitted
            * (getMeasuredHeight() - dp(2)) / actualHeight));
        super.onMeasure(widthSpec, heightSpec);
      }
    }
  }
}
