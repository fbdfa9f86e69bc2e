/*
 * Adds focus and caret behavior to a view tree, plus a tap helper that fires only on clean
 * single-finger taps. apply keeps at most one live Binding per root and registers it as the root's
 * attach listener, so its tree-observer listeners are registered again whenever the root gets a
 * new observer. The Binding turns off the default focus highlight on focused views and applies the
 * input appearance to each EditText the first time it gains focus. It shows the caret only while
 * the window has focus and either the IME is visible or a hardware keyboard is exposed.
 */
package cn.midelia.app;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Focus highlight and caret handling for a view tree, plus a slop-aware tap helper. */
final class NativeTouchFeedback {
  /**
   * Weak keys and weak values let both the root and its Binding be collected. The Binding stays
   * reachable as long as the root does, because the root holds it as an attach listener.
   */
  private static final Map<View, WeakReference<Binding>> roots = new WeakHashMap<>();

  private NativeTouchFeedback() {
  }

  static void apply(View root) {
    if (root == null) return;
    WeakReference<Binding> reference = roots.get(root);
    Binding binding = reference == null ? null : reference.get();
    if (binding == null) {
      binding = new Binding(root);
      // Registered once per Binding, so attaching and detaching the window re-runs attach and
      // detach.
      root.addOnAttachStateChangeListener(binding);
      roots.put(root, new WeakReference<>(binding));
    }
    // Does nothing while the root's observer is unchanged, so repeated apply calls cost little.
    binding.attach();
  }

  /**
   * The touch listener consumes every event, so the view's own touch handling never produces a
   * click. The click listener is reached through performClick, called from the touch listener
   * below or by the framework for key or accessibility clicks.
   */
  static void blankAction(View target, Runnable action) {
    target.setOnClickListener(clicked -> action.run());
    float[] down = new float[2];
    boolean[] pending = new boolean[1];
    int slop = ViewConfiguration.get(target.getContext()).getScaledTouchSlop();
    target.setOnTouchListener((pressed, event) -> {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          down[0] = event.getX();
          down[1] = event.getY();
          // A tap is pending only if it starts with a single pointer.
          pending[0] = event.getPointerCount() == 1;
          return true;
        case MotionEvent.ACTION_MOVE:
          // Movement beyond the touch slop on either axis, or a second pointer, cancels the tap.
          // For example, with a slop of 8 px, a drag from (10,10) to (15,20) moves 10 px
          // vertically and cancels it.
          if (event.getPointerCount() != 1
              || Math.abs(event.getX() - down[0]) > slop
              || Math.abs(event.getY() - down[1]) > slop) {
            pending[0] = false;
          }
          return true;
        case MotionEvent.ACTION_UP:
          boolean fire = pending[0] && event.getPointerCount() == 1;
          pending[0] = false;
          if (fire) pressed.performClick();
          return true;
        // Cancel, pointer-down and any other action also clear the pending tap.
        default:
          pending[0] = false;
          return true;
      }
    });
  }

  /** Follows focus, layout and window focus of one root to style inputs and manage the caret. */
  static final class Binding implements ViewTreeObserver.OnGlobalFocusChangeListener,
      ViewTreeObserver.OnGlobalLayoutListener,
      ViewTreeObserver.OnWindowFocusChangeListener,
      View.OnAttachStateChangeListener {
    private final View root;
    private final Set<EditText> styled = Collections.newSetFromMap(
        new WeakHashMap<EditText, Boolean>());
    /**
     * The observer the listeners are currently registered on; null while detached.
     */
    private ViewTreeObserver observer;
    private boolean windowFocused;
    private boolean imeWasVisible;

    Binding(View root) {
      this.root = root;
    }

    void attach() {
      ViewTreeObserver next = root.getViewTreeObserver();
      if (observer == next) return;
      detach();
      observer = next;
      // Seeded here because window focus changes that happened before registration were not
      // observed.
      windowFocused = root.hasWindowFocus();
      // Listeners added to a floating observer are merged into this one on attach, so any copies
      // are removed before registering.
      observer.removeOnGlobalFocusChangeListener(this);
      observer.removeOnGlobalLayoutListener(this);
      observer.removeOnWindowFocusChangeListener(this);
      observer.addOnGlobalFocusChangeListener(this);
      observer.addOnGlobalLayoutListener(this);
      observer.addOnWindowFocusChangeListener(this);
      style(root.findFocus());
      // Reads the current IME state now instead of waiting for the next layout pass.
      onGlobalLayout();
    }

    void detach() {
      // Removing listeners from an observer that is no longer alive throws, so only a live one is
      // touched.
      if (observer != null && observer.isAlive()) {
        observer.removeOnGlobalFocusChangeListener(this);
        observer.removeOnGlobalLayoutListener(this);
        observer.removeOnWindowFocusChangeListener(this);
      }
      observer = null;
    }

    private void style(View focused) {
      if (focused == null) return;
      if (focused.getDefaultFocusHighlightEnabled()) {
        focused.setDefaultFocusHighlightEnabled(false);
      }
      // styled holds each EditText weakly, so the appearance is applied once per input even as
      // focus comes and goes, without keeping inputs alive.
      if (focused instanceof EditText && styled.add((EditText) focused)) {
        NativeInputAppearance.apply((EditText) focused);
      }
      if (focused instanceof EditText) caret((EditText) focused);
    }

    @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) {
      // Hides the caret of the input that lost focus. caret() is called only for the newly focused
      // view, so the old input is not re-evaluated.
      if (oldFocus instanceof EditText) ((EditText) oldFocus).setCursorVisible(false);
      style(newFocus);
    }

    @Override public void onGlobalLayout() {
      WindowInsets insets = root.getRootWindowInsets();
      // getRootWindowInsets is null while the root is detached; in that case the last known IME
      // state is kept.
      if (insets != null) imeVisibility(insets.isVisible(WindowInsets.Type.ime()));
    }

    /** The caret shows only while the IME is visible or a hardware keyboard is exposed. */
    void imeVisibility(boolean visible) {
      imeWasVisible = visible;
      View focused = root.findFocus();
      if (focused instanceof EditText) caret((EditText) focused);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
      windowFocused = focused;
      View target = root.findFocus();
      if (target instanceof EditText) caret((EditText) target);
    }

    /**
     * All three conditions must hold. For example, a focused window and focused input with the IME
     * hidden and no hardware keyboard gives no caret.
     */
    private void caret(EditText input) {
      input.setCursorVisible(
          windowFocused && input.hasFocus() && (imeWasVisible || physicalKeyboard()));
    }

    private boolean physicalKeyboard() {
      Configuration config = root.getResources().getConfiguration();
      // A keyboard type of none or undefined, or a hidden hardware keyboard, counts as no physical
      // keyboard.
      return config.keyboard != Configuration.KEYBOARD_NOKEYS
          && config.keyboard != Configuration.KEYBOARD_UNDEFINED
          && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    @Override public void onViewAttachedToWindow(View view) {
      attach();
    }

    @Override public void onViewDetachedFromWindow(View view) {
      detach();
    }
  }
}
