/*
 * Draws a single line of text itself and, when that text is wider than the content area, scrolls
 * it sideways in a loop, drawing a second copy one gap behind the first. While active() holds, a
 * frame runnable posted on the animation timeline asks NativeMarqueeMotion for the next offset,
 * redraws and reposts itself; otherwise stop() cancels it and pauses the clock. Selection, text,
 * size, visibility, focus, attach, layout, scroll, drawing and animator scale changes all pass
 * through reconcile, which starts or stops the loop. Most of them pause the clock first, so time
 * spent stopped is never counted as motion.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

final class NativeMarqueeText extends TextView implements ViewTreeObserver.OnScrollChangedListener,
    ViewTreeObserver.OnGlobalLayoutListener {
  private final NativeMarqueeMotion motion = new NativeMarqueeMotion();
  private final Rect visibleArea = new Rect();
  private ViewTreeObserver observer;
  private DurationScaleObserver durationObserver;
  private ContentObserver settingsObserver;
  private boolean held;
  private boolean scrolling = true;
  /**
   * Speed in pixels per millisecond per dp; rate() multiplies by density. At density 3 the default
   * is 0.072 px/ms, about 1.15px per 16 ms frame.
   */
  private float pixelsPerMillisecond = 0.024f;
  /**
   * -1 marks the measured width as stale, forcing metrics() to remeasure.
   */
  private float textWidth = -1f;
  private float offset;
  /**
   * These four hold the paint state textWidth was measured with, so a font, size, scale or spacing
   * change triggers a new measurement.
   */
  private float paintSize;
  private float paintScale;
  private float letterSpacing;
  private Typeface measuredTypeface;
  private String drawnText = "";
  /**
   * True while frame is posted, so at most one frame is in flight.
   */
  private boolean pending;
  private final Runnable frame = () -> {
    // Cleared first so schedule() inside this frame can repost.
    pending = false;
    if (active()) {
      offset = motion.step(SystemClock.uptimeMillis(), textWidth, available(), gap(), rate(), true);
      invalidate();
      schedule();
      return;
    }
    stop();
  };

  NativeMarqueeText(Context context) {
    super(context);
    setSingleLine(true);
    setEllipsize(null);
    setIncludeFontPadding(false);
  }

  /**
   * Static nested class with an explicit view reference; its callback posts to the view so the
   * pause and reconcile run on the view's thread.
   */
  private static final class DurationScaleObserver implements ValueAnimator.DurationScaleChangeListener {
    private final NativeMarqueeText view;

    DurationScaleObserver(NativeMarqueeText view) {
      this.view = view;
    }

    @Override
    public void onChanged(float unusedScale) {
      view.post(() -> {
        view.motion.pause();
        view.reconcile();
      });
    }
  }

  /**
   * Zero or negative before layout; active() requires a positive value.
   */
  private float available() {
    return getWidth() - getPaddingLeft() - getPaddingRight();
  }

  private float gap() {
    return getResources().getDisplayMetrics().density * 48f;
  }

  private float rate() {
    return pixelsPerMillisecond * getResources().getDisplayMetrics().density;
  }

  /**
   * Remeasures only when the width is stale or a paint property changed. Stepping with rate 0 and
   * advancing false rewraps the offset to the new period without moving it and clears the clock.
   */
  private void metrics() {
    Paint paint = getPaint();
    if (textWidth >= 0f && paintSize == paint.getTextSize() && paintScale == paint.getTextScaleX()
        && letterSpacing == getLetterSpacing() && measuredTypeface == paint.getTypeface()) return;
    drawnText = getText() == null ? "" : getText().toString();
    textWidth = paint.measureText(drawnText);
    paintSize = paint.getTextSize();
    paintScale = paint.getTextScaleX();
    letterSpacing = getLetterSpacing();
    measuredTypeface = paint.getTypeface();
    offset = motion.step(SystemClock.uptimeMillis(), textWidth, available(), gap(), 0f, false);
  }

  /**
   * Scrolls only when animators are enabled, scrolling is configured, the view is selected, not
   * held, attached, shown, its window visible, some part visible on screen, and the text overflows
   * a positive width.
   */
  private boolean active() {
    metrics();
    return ValueAnimator.areAnimatorsEnabled() && scrolling && !drawnText.isEmpty()
        && textWidth > available() && available() > 0f && isSelected()
        && !held && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE
        && getGlobalVisibleRect(visibleArea) && visibleArea.width() > 0 && visibleArea.height() > 0;
  }

  private void schedule() {
    if (!pending) {
      pending = true;
      postOnAnimation(frame);
    }
  }

  private void stop() {
    if (pending) {
      removeCallbacks(frame);
      pending = false;
    }
    motion.pause();
  }

  /**
   * Overrides can run from the TextView constructor before motion is assigned, hence the null
   * check.
   */
  private void reconcile() {
    if (motion == null) return;
    if (!active()) {
      stop();
      return;
    }
    // If a frame is already pending it will advance the offset; otherwise the clock is paused so
    // this first step only rewraps and starts timing.
    if (!pending) {
      motion.pause();
      offset = motion.step(SystemClock.uptimeMillis(), textWidth, available(), gap(), rate(), true);
      schedule();
      invalidate();
    }
  }

  /**
   * A touch hold stops scrolling; pausing the clock lets it resume without jumping ahead.
   */
  void held(boolean touched) {
    if (held == touched) return;
    held = touched;
    motion.pause();
    reconcile();
    invalidate();
  }

  void configure(boolean active, int preference) {
    // Only 20, 34 or 48 are accepted, giving 0.020, 0.034 or 0.048; any other value falls back to
    // 0.034.
    float resolved = preference == 20 || preference == 34 || preference == 48 ? preference / 1000f
        : 34f / 1000f;
    if (scrolling == active && pixelsPerMillisecond == resolved) return;
    scrolling = active;
    pixelsPerMillisecond = resolved;
    motion.pause();
    reconcile();
    invalidate();
  }

  @Override
  public void setSelected(boolean selected) {
    // Read before super.setSelected, which changes isSelected().
    boolean changed = isSelected() != selected;
    super.setSelected(selected);
    if (motion != null) {
      if (changed) motion.pause();
      reconcile();
    }
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int count) {
    super.onTextChanged(text, start, before, count);
    if (motion != null) {
      // New text invalidates the measured width and restarts scrolling from the start.
      textWidth = -1f;
      motion.reset();
      offset = 0f;
      reconcile();
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (motion != null) {
      textWidth = -1f;
      reconcile();
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (motion != null) {
      // Hiding drops held, so a touch that never got released cannot keep the text frozen
      // afterwards.
      if (visibility != VISIBLE) held = false;
      motion.pause();
      reconcile();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (motion != null) {
      if (!focused) held = false;
      motion.pause();
      reconcile();
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (motion != null) {
      if (visibility != VISIBLE) held = false;
      motion.pause();
      reconcile();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    held = false;
    observer = getViewTreeObserver();
    observer.addOnScrollChangedListener(this);
    observer.addOnGlobalLayoutListener(this);
    // From API 33 the animator scale is watched through a listener; earlier versions watch the
    // global animator duration setting instead.
    if (Build.VERSION.SDK_INT >= 33) {
      durationObserver = new DurationScaleObserver(this);
      ValueAnimator.registerDurationScaleChangeListener(durationObserver);
    } else {
      settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
          motion.pause();
          reconcile();
        }
      };
      getContext().getContentResolver().registerContentObserver(
          Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, settingsObserver);
    }
    reconcile();
  }

  @Override
  protected void onDetachedFromWindow() {
    held = false;
    stop();
    // Removing listeners from an observer that is no longer alive would throw, so a dead one is
    // just dropped.
    if (observer != null && observer.isAlive()) {
      observer.removeOnScrollChangedListener(this);
      observer.removeOnGlobalLayoutListener(this);
    }
    observer = null;
    if (durationObserver != null) {
      ValueAnimator.unregisterDurationScaleChangeListener(durationObserver);
      durationObserver = null;
    }
    if (settingsObserver != null) {
      getContext().getContentResolver().unregisterContentObserver(settingsObserver);
      settingsObserver = null;
    }
    super.onDetachedFromWindow();
  }

  @Override
  public void onGlobalLayout() {
    reconcile();
  }

  @Override
  public void onScrollChanged() {
    reconcile();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawing is also a trigger, so the loop starts once the view becomes drawable and the metrics
    // are current.
    reconcile();
    if (TextUtils.isEmpty(drawnText) || available() <= 0f) return;
    Paint paint = getPaint();
    paint.setColor(getCurrentTextColor());
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // Centers the font's top-to-bottom box in the content height: with height 40, top -30 and
    // bottom 8, the baseline sits 31px below the top padding.
    float baseline = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()
        - metrics.bottom - metrics.top) / 2f;
    canvas.save();
    canvas.clipRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
    canvas.drawText(drawnText, getPaddingLeft() - offset, baseline, paint);
    if (textWidth > available()) {
      // The copy starts textWidth plus gap after the first, exactly one period, so wrapping the
      // offset to 0 looks seamless.
      canvas.drawText(drawnText, getPaddingLeft() - offset + textWidth + gap(), baseline, paint);
    }
    canvas.restore();
  }
}
