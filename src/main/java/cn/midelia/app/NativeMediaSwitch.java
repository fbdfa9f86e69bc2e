/*
 * Custom-drawn 21dp icon of two opposite arrows on a 24-unit grid over a translucent circle.
 * acknowledge animates progress up to 1 over 220 ms, which turns the arrows by progress times 180
 * degrees and pulses the circle by sin(progress·π). waiting swaps the arrows for a spinning arc
 * that redraws on every animation frame.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.PathInterpolator;

final class NativeMediaSwitch extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path arrows = new Path();
  private ValueAnimator motion;
  /**
   * 1 is the rest pose: sin(π) is 0, so no pulse, and a half-turn maps the arrow path onto itself.
   */
  private float progress = 1f;
  private boolean waiting;

  NativeMediaSwitch(Context context) {
    super(context);
    setClickable(true);
    setFocusable(true);
    setDefaultFocusHighlightEnabled(false);
    setForeground(null);
    setStateListAnimator(null);
    arrows.moveTo(4, 8); arrows.lineTo(19, 8); arrows.moveTo(15, 4); arrows.lineTo(19, 8); arrows.lineTo(15, 12);
    arrows.moveTo(20, 16); arrows.lineTo(5, 16); arrows.moveTo(9, 12); arrows.lineTo(5, 16); arrows.lineTo(9, 20);
    paint.setStrokeWidth(1.6f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
  }

  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }

  void acknowledge() {
    // Skipped when animators are off or the view is hidden; progress then stays where it is.
    if (!ValueAnimator.areAnimatorsEnabled() || !isShown()) return;
    if (motion != null) motion.cancel();
    // From rest, 1 % 1 gives 0, so a full half-turn plays; mid-animation it continues from the
    // current value.
    motion = ValueAnimator.ofFloat(progress % 1f, 1f);
    motion.setDuration(220);
    motion.setInterpolator(new PathInterpolator(0.2f, 0.65f, 0.25f, 1f));
    motion.addUpdateListener(animation -> { progress = (Float) animation.getAnimatedValue(); invalidate(); });
    motion.start();
  }

  void waiting(boolean value) {
    if (waiting == value) return;
    waiting = value;
    setStateDescription(value ? "正在切换内容" : null);
    invalidate();
  }

  @Override protected void onDetachedFromWindow() {
    if (motion != null) { motion.cancel(); motion = null; }
    progress = 1f;
    super.onDetachedFromWindow();
  }

  @Override protected void onDraw(Canvas canvas) {
    int save = canvas.save();
    canvas.translate((getWidth() - dp(21)) / 2f, (getHeight() - dp(21)) / 2f);
    canvas.scale(dp(21) / 24f, dp(21) / 24f);
    float pulse = (float) Math.sin(progress * Math.PI);
    paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFE7A6BF);
    // Circle alpha priority is pressed 80, waiting 62, focused 46, else 55 times the pulse, which
    // peaks at progress 0.5.
    paint.setAlpha(isPressed() ? 80 : waiting ? 62 : isFocused() ? 46 : Math.round(55 * pulse));
    canvas.drawCircle(12, 12, 14, paint);
    if (waiting) {
      paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFFFFC5DD);
      boolean animated = ValueAnimator.areAnimatorsEnabled();
      // The arc start turns 360 degrees every 850 ms; with animators off it stays fixed at -90,
      // the top.
      canvas.drawArc(5, 5, 19, 19, animated ? SystemClock.uptimeMillis() % 850L * 360f / 850f : -90f, 250f, false, paint);
      canvas.restoreToCount(save);
      // Keeps redrawing while waiting, since no animator drives the spinner.
      if (animated && isShown()) postInvalidateOnAnimation();
      return;
    }
    canvas.rotate(progress * 180f, 12, 12);
    paint.setStyle(Paint.Style.STROKE); paint.setColor(isPressed() || isFocused() || waiting || pulse > .2f ? 0xFFFFC5DD : 0xFFD9A1BC);
    canvas.drawPath(arrows, paint); canvas.restoreToCount(save);
  }
}
