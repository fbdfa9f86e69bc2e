/*
 * Styles the dark download dialogs: it builds gradient surface and button drawables, blocks text
 * selection and long clicks across a view tree, and applies all of this to an AlertDialog's
 * window, message and buttons. dialog walks the decor view twice, first through nonSelectable and
 * then through recolor, before it replaces the window background. The private checkbox drawable
 * keeps two animators driven by drawable state changes: one for checked progress and one for press
 * depth. draw reads both values.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shared styling for the download dialogs, buttons and the animated custom checkbox.
 */
final class DownloadUiStyle {
    /**
     * Shared ARGB colours. TEXT goes on positive buttons and recoloured text, MUTED on the dialog
     * message, and ROSE on the other buttons.
     */
    static final int BG = 0xff15121a;
    static final int TEXT = 0xfffff0eb;
    static final int MUTED = 0xffbfa7b5;
    static final int ROSE = 0xffefadc0;

    /**
     * Each callback returns false, so any selection or insertion action mode that starts is
     * refused and no copy or paste toolbar appears.
     */
    private static final ActionMode.Callback NO_SELECTION = new ActionMode.Callback() {
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            return false;
        }
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            return false;
        }
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            return false;
        }
        public void onDestroyActionMode(android.view.ActionMode mode) {
        }
    };

    private DownloadUiStyle() {
    }

    /**
     * Converts dp to whole pixels, rounded to the nearest pixel. For example, 22 dp at density
     * 2.75 is 60.5, which rounds to 61 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new drawable on each call, so callers can recolour it without affecting other
     * views. The unselected colours here match the unselected branch of selectionSurface.
     */
    static GradientDrawable surface(Context context, int radiusDp) {
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] { 0xff342333, 0xff2c202e, 0xff291f2d });
        bg.setCornerRadius(dp(context, radiusDp));
        bg.setStroke(dp(context, 1), 0xff5d4055);
        return bg;
    }

    /**
     * The ripple paints over the primary or secondary gradient. The white mask with the same 12 dp
     * radius keeps the ripple inside the rounded corners.
     */
    static Drawable button(Context context, boolean primary) {
        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                primary
                        ? new int[] { 0xffbc4f74, 0xff873857 }
                        : new int[] { 0xff372433, 0xff2b202d });
        bg.setCornerRadius(dp(context, 12));
        bg.setStroke(dp(context, 1), primary ? 0xffb97390 : 0xff65475b);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(dp(context, 12));
        return new RippleDrawable(ColorStateList.valueOf(0x25f3c1d8), bg, mask);
    }

    /**
     * Clears the platform tints, background, foreground, focus highlight and state animator, so
     * only the custom drawable is visible. The drawable's size is fixed at 22 dp.
     */
    static void checkbox(CheckBox checkBox) {
        Context context = checkBox.getContext();
        checkBox.setButtonTintList(null);
        checkBox.setBackgroundTintList(null);
        checkBox.setButtonDrawable(new RoseCheckboxDrawable(dp(context, 22)));
        checkBox.setBackground(null);
        checkBox.setForeground(null);
        checkBox.setDefaultFocusHighlightEnabled(false);
        checkBox.setStateListAnimator(null);
        nonSelectable(checkBox);
    }

    /**
     * Recolours a drawable made by surface in place; it does not allocate a new one. Passing false
     * restores the original colours and stroke.
     */
    static void selectionSurface(Context context, GradientDrawable bg, boolean selected) {
        bg.setColors(selected
                ? new int[] { 0xff4b2d3f, 0xff352333, 0xff3e2737 }
                : new int[] { 0xff342333, 0xff2c202e, 0xff291f2d });
        bg.setStroke(dp(context, 1), selected ? 0xffb67b96 : 0xff5d4055);
    }

    /**
     * Works recursively over the whole subtree. EditText is checked first because it extends
     * TextView, so editable fields and their own children are left untouched.
     */
    static void nonSelectable(View view) {
        if (view instanceof EditText) {
            // Editable fields keep their normal selection behaviour.
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean focusable = text.isFocusable();
            boolean focusableInTouchMode = text.isFocusableInTouchMode();
            boolean clickable = text.isClickable();
            // Both custom callbacks are installed as well, so selection stays off even if
            // something re-enables it later.
            text.setTextIsSelectable(false);
            text.setCustomSelectionActionModeCallback(NO_SELECTION);
            text.setCustomInsertionActionModeCallback(NO_SELECTION);
            // setTextIsSelectable changes the focus and click flags; restore the originals.
            text.setFocusable(focusable);
            text.setFocusableInTouchMode(focusableInTouchMode);
            text.setClickable(clickable);
        }
        // Runs for every view, not only text, so long presses and context clicks do nothing
        // anywhere in the tree.
        view.setLongClickable(false);
        view.setContextClickable(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                nonSelectable(group.getChildAt(i));
            }
        }
    }


    /**
     * Buttons are looked up with getButton, and any that do not exist yet are skipped. Only
     * buttons present at the time of the call are styled.
     */
    static void dialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        Context context = dialog.getContext();
        View decor = window.getDecorView();
        nonSelectable(decor);
        recolor(decor);
        // The 16 dp inset leaves a margin around the rounded surface, so the corners are not
        // clipped by the window edge.
        window.setBackgroundDrawable(new InsetDrawable(surface(context, 22), dp(context, 16)));

        // getIdentifier returns 0 when the platform has no such id. In that case the panel lookup
        // is skipped rather than calling findViewById with 0.
        int parentId = context.getResources().getIdentifier("parentPanel", "id", "android");
        View panel = parentId == 0 ? null : dialog.findViewById(parentId);
        if (panel != null) panel.setBackgroundColor(Color.TRANSPARENT);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(MUTED);

        // The positive button gets the primary gradient and TEXT colour. The negative and neutral
        // buttons get the secondary gradient and ROSE.
        int[] ids = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE };
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button != null) {
                button.setAllCaps(false);
                button.setTextColor(id == AlertDialog.BUTTON_POSITIVE ? TEXT : ROSE);
                button.setBackground(button(context, id == AlertDialog.BUTTON_POSITIVE));
                button.setMinHeight(dp(context, 44));
                nonSelectable(button);
            }
        }
    }

    /**
     * Scrolling containers are passed to AppScrollStyle.applyDialog. They are still recursed into
     * afterwards, so the text inside them is recoloured too.
     */
    private static void recolor(View view) {
        if (view instanceof ScrollView || view instanceof HorizontalScrollView
                || view instanceof AbsListView) {
            AppScrollStyle.applyDialog(view);
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(TEXT);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recolor(group.getChildAt(i));
            }
        }
    }

    /**
     * Draws in a fixed 22×22 design space that is scaled to the bounds. State changes animate
     * progress and pressure, and draw reads both on every frame.
     */
    private static final class RoseCheckboxDrawable extends Drawable {
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path tick = new Path();
        /**
         * Inset by 0.75 on each side, which is half the 1.5 stroke width, so the outline stays
         * inside the 22-unit square.
         */
        private final RectF box = new RectF(0.75f, 0.75f, 21.25f, 21.25f);
        private final Shader unchecked = new LinearGradient(0, 0, 22, 22,
                new int[] { 0xff624355, 0xff342430 }, null, Shader.TileMode.CLAMP);
        private final Shader checked = new LinearGradient(0, 0, 22, 22,
                new int[] { 0xfff1c1d5, 0xffdc95b3 }, null, Shader.TileMode.CLAMP);
        /**
         * Runs from 0 when unchecked to 1 when checked. It controls the checked fill alpha, the
         * border blend and how much of the tick is drawn.
         */
        private float progress;
        private ColorFilter colorFilter;
        private boolean selected;
        private boolean focused;
        private boolean pressed;
        /**
         * Runs from 0 to 1 while pressed. It shrinks the box by up to 6% and fades in an overlay.
         */
        private float pressure;
        private ValueAnimator motion;
        private ValueAnimator pressMotion;
        /**
         * Kept in the range 0 to 255 by setAlpha. Every colour is multiplied by it through
         * color().
         */
        private int alpha = 255;

        RoseCheckboxDrawable(int size) {
            this.size = size;
            tick.moveTo(6.2f, 11.3f);
            tick.lineTo(9.5f, 14.5f);
            tick.lineTo(16.1f, 7.5f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public boolean isStateful() { return true; }

        /**
         * Pressed and focused only count while the view is enabled. The press change is handled
         * before the checked change so that both animators can run together.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean nextSelected = false;
            boolean nextPressed = false;
            boolean nextEnabled = false;
            boolean nextFocused = false;
            for (int state : states) {
                nextSelected |= state == android.R.attr.state_checked;
                nextPressed |= state == android.R.attr.state_pressed;
                nextEnabled |= state == android.R.attr.state_enabled;
                nextFocused |= state == android.R.attr.state_focused;
            }
            // A disabled view never shows a pressed or focused look, even if those states are
            // present.
            nextPressed &= nextEnabled;
            nextFocused &= nextEnabled;
            // Computed before the fields are updated, so it records whether the focus or press
            // look changed.
            boolean dirty = nextFocused != focused || nextPressed != pressed;
            focused = nextFocused;
            if (nextPressed != pressed) {
                pressed = nextPressed;
                if (pressMotion != null) {
                    pressMotion.cancel();
                    pressMotion = null;
                }
                float end = pressed ? 1f : 0f;
                // Without a callback, or while the drawable is hidden, or with animations turned
                // off system-wide, the drawable jumps straight to the end value. This avoids
                // running an animator nobody can see.
                if (getCallback() == null || !isVisible() || !ValueAnimator.areAnimatorsEnabled()) {
                    pressure = end;
                } else {
                    pressMotion = ValueAnimator.ofFloat(pressure, end);
                    pressMotion.setDuration(pressed ? 85 : 135);
                    pressMotion.addUpdateListener(valueAnimator -> {
                        pressure = (float) valueAnimator.getAnimatedValue();
                        invalidateSelf();
                    });
                    pressMotion.start();
                }
            }
            // If the checked state is unchanged, the result reports only whether the focus or
            // press look changed.
            if (nextSelected == selected) {
                if (dirty) invalidateSelf();
                return dirty;
            }
            selected = nextSelected;
            if (motion != null) {
                motion.cancel();
                motion = null;
            }
            float end = selected ? 1f : 0f;
            // Same condition as for pressing. Returning true tells the view to redraw with the
            // jumped value.
            if (getCallback() == null || !isVisible() || !ValueAnimator.areAnimatorsEnabled()) {
                progress = end;
                invalidateSelf();
                return true;
            }
            motion = ValueAnimator.ofFloat(progress, end);
            motion.setDuration(180);
            motion.addUpdateListener(valueAnimator -> {
                progress = (float) valueAnimator.getAnimatedValue();
                invalidateSelf();
            });
            motion.start();
            return true;
        }

        /**
         * Cancels both animators and snaps to the current state. The view calls this, for example,
         * when it is first laid out, so no animation plays on appearance.
         */
        @Override public void jumpToCurrentState() {
            if (motion != null) {
                motion.cancel();
                motion = null;
            }
            if (pressMotion != null) {
                pressMotion.cancel();
                pressMotion = null;
            }
            progress = selected ? 1f : 0f;
            pressure = pressed ? 1f : 0f;
            invalidateSelf();
        }

        /**
         * Hiding the drawable finishes any running animation immediately, so it shows the final
         * state when it becomes visible again.
         */
        @Override public boolean setVisible(boolean visible, boolean restart) {
            boolean changed = super.setVisible(visible, restart);
            if (!visible) jumpToCurrentState();
            return changed;
        }

        /**
         * Draws the layers in this order: unchecked fill, checked fill at progress alpha, press
         * overlay, border, top highlight line, then the partially drawn tick.
         */
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Maps 22 units onto the bounds. For example, 61 px bounds scale by 61/22 ≈ 2.77.
            canvas.scale(bounds.width() / 22f, bounds.height() / 22f);
            // At full pressure the scale is 0.94. It is applied around the centre (11, 11), so the
            // box shrinks in place.
            float pressedScale = 1f - pressure * 0.06f;
            canvas.scale(pressedScale, pressedScale, 11f, 11f);
            paint.setColorFilter(colorFilter);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setAlpha(alpha);
            paint.setShader(unchecked);
            canvas.drawRoundRect(box, 7f, 7f, paint);
            // Cross-fades the checked gradient over the unchecked one. For example, at progress
            // 0.5 with alpha 255 the checked layer is drawn at 128.
            paint.setAlpha(Math.round(alpha * progress));
            paint.setShader(checked);
            canvas.drawRoundRect(box, 7f, 7f, paint);
            paint.setShader(null);
            if (pressure > 0f) {
                // The overlay alpha reaches at most 54. For example, pressure 0.5 gives 27, which
                // is shifted into the top byte over a fixed RGB value.
                int pressure_attention = Math.round(54 * pressure);
                color((pressure_attention << 24) | 0x683554);
                canvas.drawRoundRect(box, 7f, 7f, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            // The border colour moves from the focus-dependent colour to the checked colour as
            // progress rises.
            color(blend(focused ? 0xffe9b6cd : 0xffbb8fa6, 0xfff2c4d8, progress));
            canvas.drawRoundRect(box, 7f, 7f, paint);
            paint.setStrokeWidth(0.7f);
            // This line follows selected, not progress, so it switches instantly while the fill
            // animates.
            color(selected ? 0x72fff4f6 : 0x26ffe6f1);
            canvas.drawLine(7f, 1.7f, 15f, 1.7f, paint);

            if (progress > 0f) {
                paint.setStrokeWidth(2.2f);
                color(0xff36202f);
                shownTick.reset();
                tickMeasure.setPath(tick, false);
                // Draws the first progress fraction of the tick's length. For example, at progress
                // 0.5 only half of the stroke is shown, starting at its left end.
                tickMeasure.getSegment(0f, tickMeasure.getLength() * progress, shownTick, true);
                canvas.drawPath(shownTick, paint);
            }
            canvas.restore();
        }

        /**
         * Scales the colour's own alpha by the drawable alpha. For example, 0x72 (114) at alpha
         * 128 gives round(57.2), which is 57.
         */
        private void color(int argb) {
            paint.setColor(argb);
            paint.setAlpha(Math.round(Color.alpha(argb) * alpha / 255f));
        }

        /**
         * Interpolates each RGB channel linearly and always returns an opaque colour, ignoring the
         * inputs' alpha.
         */
        private int blend(int from, int to, float amount) {
            int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount);
            int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount);
            int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount);
            return Color.argb(255, r, g, b);
        }

        /**
         * Reused on every draw, so no path or measure is allocated per frame.
         */
        private final Path shownTick = new Path();
        private final PathMeasure tickMeasure = new PathMeasure();

        @Override public void setAlpha(int value) {
            // Out-of-range values are clamped. An unchanged value does not trigger a redraw.
            value = Math.max(0, Math.min(255, value));
            if (alpha != value) {
                alpha = value;
                invalidateSelf();
            }
        }
        @Override public void setColorFilter(ColorFilter colorFilter) {
            this.colorFilter = colorFilter;
            invalidateSelf();
        }
        /**
         * Always reports translucent because the fills have rounded corners and varying alpha.
         */
        @Override @SuppressWarnings("deprecation") public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
