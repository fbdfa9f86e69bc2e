/*
 * Draws a notice bar's background and styles its title and body text from a JSON config. The
 * background is an optional faded separator along the top edge plus a pulsing radial halo centred
 * on a bullet at the start of the title. apply reads colours and flags, and text recolours each
 * TextView only when its colour changes. reconcile decides from the config, the hold flag,
 * drawable visibility and window state whether the self-scheduled frame runnable keeps advancing
 * phase. The attach-state callbacks, view-tree listeners, setVisible and draw all call reconcile,
 * so the pulse starts and stops with what is on screen; after close the drawable stops
 * re-attaching.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeNoticeStyle extends Drawable
        implements View.OnAttachStateChangeListener,
                ViewTreeObserver.OnWindowFocusChangeListener,
                ViewTreeObserver.OnScrollChangedListener,
                ViewTreeObserver.OnGlobalLayoutListener {
  /**
   * Caps the time one frame may add, so after a long pause the phase moves at most 80/3200 = 0.025
   * of a cycle.
   */
  private static final int MAX_FRAME_GAP_MS = 80;

  private final TextView body;
  private final float density;
  private final float radius;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Rect visible = new Rect();
  private final boolean topLine;
  private final Separator separator;
  private final TextView title;
  private final View bar;
  private ViewTreeObserver observer;
  private Shader halo;
  private final Matrix haloMatrix = new Matrix();
  private int alpha = 255;
  private int bodyColor = Color.TRANSPARENT;
  private int titleColor = Color.TRANSPARENT;
  private int glowColor;
  private float phase;
  /**
   * A value of -1 means there is no previous frame time, so the next frame only stamps the time
   * and does not advance phase.
   */
  private long last = -1;
  private boolean enabled;
  private boolean pulse;
  /**
   * True while the frame runnable is scheduled; it stops reconcile from queuing a second copy.
   */
  private boolean pending;
  private boolean activeState;
  private boolean closed;
  private boolean held;
  private final Runnable frame =
      () -> {
        pending = false;
        if (active()) {
          long now = SystemClock.uptimeMillis();
          if (last >= 0) {
            // One cycle lasts 3200 ms. A 40 ms gap adds 0.0125, a 500 ms gap is clamped to 80 and
            // adds 0.025, and a negative gap becomes 0.
            phase =
                (phase + Math.min((long) MAX_FRAME_GAP_MS, Math.max(0, now - last)) / 3200f) % 1f;
          }
          last = now;
          invalidateSelf();
        }
        // Runs even when inactive, so each frame either queues the next one or stops the loop.
        reconcile();
      };

  NativeNoticeStyle(View bar, TextView title, TextView body, View controls) {
    this.bar = bar;
    this.title = title;
    this.body = body;
    // Without a controls view, draw paints the separator along the top edge; with one, the
    // separator becomes the controls' background instead.
    topLine = controls == null;
    density = bar.getResources().getDisplayMetrics().density;
    radius = density * 8f;
    separator = new Separator(topLine ? 0x40513547 : 0x18ffd2cb);
    if (controls != null) {
      controls.setBackground(separator);
    }
    bar.setBackground(this);
    bar.addOnAttachStateChangeListener(this);
    if (bar.isAttachedToWindow()) {
      attach();
    }
    // A null config applies the default colours and leaves enabled and pulse false.
    apply(null);
  }

  /**
   * Accepts only an exact "#RRGGBB" string and forces opaque alpha, so "#ff9a8d" gives 0xffff9a8d.
   * "#fff", a missing key or a null object yield the fallback.
   */
  static int color(JSONObject value, String key, int fallback) {
    String raw = value == null ? "" : value.optString(key);
    // The OR is done on a long and then cast, which turns the value into the int form with alpha
    // 0xff.
    return raw.matches("#[0-9a-fA-F]{6}")
        ? (int) (0xff000000L | Long.parseLong(raw.substring(1), 16))
        : fallback;
  }

  private void text(TextView view, int color, boolean primary) {
    int current = primary ? bodyColor : titleColor;
    // Compares against the cached colour, which starts transparent, so the first call for each
    // view always applies.
    if (current == color) {
      return;
    }
    view.setTextColor(color);
    // Dark text gets a soft light shadow so it stays readable.
    int luminance = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
    boolean dark = luminance < 70000;
    view.setShadowLayer(dark ? density * 0.8f : 0f, 0f, 0f, dark ? 0x66ffe8e4 : 0);
    if (primary) {
      bodyColor = color;
    } else {
      titleColor = color;
    }
  }

  void apply(JSONObject value) {
    text(body, color(value, "textColor", 0xffffe8e4), true);
    int accent = color(value, "accentColor", 0xffff9a8d);
    text(title, accent, false);
    // The shader is rebuilt only when the accent changes, so repeated apply calls reuse it.
    if (halo == null || glowColor != accent) {
      glowColor = accent;
      // Averages the accent with a fixed RGB of (239, 173, 192); the default accent 0xffff9a8d
      // gives (247, 163, 166).
      int core = Color.rgb((Color.red(accent) + 239) / 2, (Color.green(accent) + 173) / 2,
          (Color.blue(accent) + 192) / 2);
      // The gradient runs from partial alpha at the centre to fully transparent at radius around
      // the origin; draw moves it with the local matrix.
      halo = new RadialGradient(
          0, 0, radius, new int[] {0x38000000 | (core & 0xffffff), core & 0xffffff}, null,
          Shader.TileMode.CLAMP);
    }
    // Needs a non-null config, "enabled" not set to false, and a non-empty "body" string.
    enabled =
        value != null && value.optBoolean("enabled", true)
            && !value.optString("body").isEmpty();
    pulse = value != null && value.optBoolean("pulse", false);
    reconcile();
    invalidateSelf();
  }

  /**
   * Pauses the pulse regardless of the config; setting the same value again does nothing.
   */
  void held(boolean value) {
    if (held == value) {
      return;
    }
    held = value;
    reconcile();
  }

  private boolean active() {
    // getGlobalVisibleRect fills visible, and the size checks reject a bar that is clipped to zero
    // area.
    return !closed && enabled && pulse && !held && isVisible()
        && ValueAnimator.areAnimatorsEnabled() && bar.isAttachedToWindow() && bar.isShown()
        && bar.getWindowVisibility() == View.VISIBLE && bar.getGlobalVisibleRect(visible)
        && visible.width() > 0 && visible.height() > 0;
  }

  private void stop() {
    if (pending) {
      unscheduleSelf(frame);
      pending = false;
    }
    // Resetting last keeps a later restart from jumping phase by the time spent stopped.
    last = -1;
  }

  private void reconcile() {
    boolean nextActive = active();
    if (!nextActive) {
      stop();
    } else if (!pending) {
      pending = true;
      // A 40 ms delay gives about 25 frames per second.
      scheduleSelf(frame, SystemClock.uptimeMillis() + 40);
    }
    // On becoming active, last is stamped so the first frame advances only by real elapsed time; a
    // redraw is forced on both transitions.
    if (activeState != nextActive) {
      activeState = nextActive;
      if (activeState) {
        last = SystemClock.uptimeMillis();
      }
      invalidateSelf();
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // Reconciling here lets a draw pass start or stop the loop when state changed without any
    // callback.
    reconcile();
    if (topLine) {
      Rect bounds = getBounds();
      separator.setBounds(
          bounds.left, bounds.top, bounds.right, bounds.top + Math.max(1, Math.round(density)));
      separator.setAlpha(alpha);
      separator.draw(canvas);
    }
    // No halo is drawn while the config is disabled or before the title has been laid out.
    if (!enabled || halo == null || title.getHeight() == 0) {
      return;
    }
    // Places the centre half a bullet glyph's width past the title's left padding.
    float cx = title.getLeft() + title.getPaddingLeft()
        + title.getPaint().measureText("•") * 0.5f;
    // Raises the point from the baseline by 0.28 of the text size, near the middle of the bullet.
    float cy =
        title.getTop() + title.getBaseline() - title.getTextSize() * 0.28f;
    // Smooth grow/fade pulse that never drops to zero opacity or size.
    float wave = 0.5f - (float) Math.cos(phase * Math.PI * 2) * 0.5f;
    haloMatrix.setTranslate(cx, cy);
    halo.setLocalMatrix(haloMatrix);
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(halo);
    // Fill alpha spans 0.38 to 0.70 of the drawable alpha, which is 97 to 179 at full alpha.
    paint.setAlpha(Math.round(alpha * (0.38f + wave * 0.32f)));
    canvas.drawCircle(cx, cy, radius, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(density * 0.6f);
    paint.setColor(glowColor);
    // The ring's alpha spans 0.035 to 0.07 of the drawable alpha, and its radius grows from 2.5 to
    // 3.5 dp.
    paint.setAlpha(Math.round(alpha * (0.035f + wave * 0.035f)));
    canvas.drawCircle(cx, cy, density * (2.5f + wave), paint);
    // Restores opaque fill so the shared paint starts from a known state on the next draw.
    paint.setAlpha(255);
    paint.setStyle(Paint.Style.FILL);
  }

  private void attach() {
    ViewTreeObserver next = bar.getViewTreeObserver();
    // The observer can differ between attachments; returning on the same one avoids adding the
    // listeners twice.
    if (observer == next) {
      return;
    }
    detach();
    observer = next;
    observer.addOnWindowFocusChangeListener(this);
    observer.addOnScrollChangedListener(this);
    observer.addOnGlobalLayoutListener(this);
    reconcile();
  }

  private void detach() {
    stop();
    // A dead observer cannot be changed, so removal is attempted only while it is alive.
    if (observer != null && observer.isAlive()) {
      observer.removeOnWindowFocusChangeListener(this);
      observer.removeOnScrollChangedListener(this);
      observer.removeOnGlobalLayoutListener(this);
    }
    observer = null;
    // Clearing this makes the next attach's reconcile see a transition and redraw.
    activeState = false;
  }

  @Override
  public void onViewAttachedToWindow(View view) {
    // After close, attach events are ignored.
    if (!closed) {
      attach();
    }
  }

  @Override
  public void onViewDetachedFromWindow(View view) {
    detach();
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
  public void onWindowFocusChanged(boolean focused) {
    reconcile();
  }

  void close() {
    if (closed) {
      return;
    }
    closed = true;
    detach();
    bar.removeOnAttachStateChangeListener(this);
  }

  @Override
  public void setAlpha(int value) {
    // Clamps the value to 0..255 before draw scales it.
    alpha = Math.max(0, Math.min(255, value));
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    // super updates isVisible, which active reads.
    boolean changed = super.setVisible(visible, restart);
    reconcile();
    return changed;
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  /**
   * A horizontal bar filled with a gradient of one colour, used as a separator.
   */
  private static final class Separator extends Drawable {
    private final int color;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int alpha = 255;
    Shader shader;

    Separator(int color) {
      this.color = color;
    }

    /**
     * The shader is rebuilt on every bounds change. It is transparent at both ends and at full
     * colour from 14% to 86%, and the right end is kept at least 1 px past the left so the
     * gradient has width.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
      // Line fades out toward both ends.
      shader = new LinearGradient(
          bounds.left, 0, Math.max(bounds.left + 1, bounds.right), 0,
          new int[] {color & 0x00ffffff, color, color, color & 0x00ffffff},
          new float[] {0f, 0.14f, 0.86f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
      paint.setShader(shader);
      paint.setAlpha(alpha);
      canvas.drawRect(getBounds(), paint);
      paint.setShader(null);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int value) {
      alpha = value;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }
  }
}
