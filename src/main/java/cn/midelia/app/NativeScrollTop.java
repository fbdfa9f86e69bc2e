/*
 * Floats a pill-shaped scroll-to-top button at the bottom right of a FrameLayout layer above a
 * ListView. While attached, each pre-draw pass runs `update`. It estimates how far the list has
 * scrolled and fades the button in with a smoothstep past a reveal distance. It then slides the
 * button up via translationY to stay above bottom overlays, registered trailing actions and, if
 * enabled, clickable views in the last rows. `attach` creates and positions the button, and
 * `keepAbove`, `excludeTrailingSpace` and `protectLastActions` configure it. A click runs the
 * supplied runnable, and `toTop` is a static scrolling helper.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class NativeScrollTop extends TextView {
    private static final int HEIGHT_DP = 30, WIDTH_DP = 68, MIN_REVEAL_DP = 144, FADE_DP = 88;
    /**
     * Only the first 32 positions get cached heights; item rows beyond them are estimated at 24dp
     * each.
     */
    private static final int MEASURED_ROWS = 32, UNMEASURED_ROW_DP = 24;
    private final ListView list;
    private final BooleanSupplier allowed;
    private final View[] bottomOverlays;
    private boolean protectLastActions;
    private View[] trailingActions = new View[0];
    private View trailingSpace;
    private final int gap, trailingGap;
    private float scrollOpacity;
    /**
     * -1 marks an unmeasured row; measured values include the divider height.
     */
    private final int[] rowHeights = new int[MEASURED_ROWS];
    private ListAdapter measuredAdapter;
    private int measuredCount = -1, measuredWidth;
    private final int[] location = new int[2];
    private final Rect dockBounds = new Rect();
    /**
     * Returning true lets each frame draw after the button has been repositioned.
     */
    private final ViewTreeObserver.OnPreDrawListener observer = () -> {
        update();
        return true;
    };

    private NativeScrollTop(Context context, ListView list, int bottomDp, BooleanSupplier allowed,
                    Runnable scrollToTop, View[] bottomOverlays) {
        super(context);
        this.list = list;
        this.allowed = allowed;
        this.bottomOverlays = bottomOverlays;
        gap = dp(bottomDp);
        trailingGap = dp(4);
        String label = "\u2303 \u9876\u90e8";
        SpannableString decorated = new SpannableString(label);
        // The span covers the first two characters of the label, which are drawn as a chevron
        // instead of glyphs.
        decorated.setSpan(new Chevron(), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(decorated);
        setSingleLine(true);
        setHorizontallyScrolling(false);
        setTextSize(12);
        setTextColor(0xffefd3df);
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setContentDescription("\u56de\u5230\u9876\u90e8");
        setTag("scroll-to-top");
        setDefaultFocusHighlightEnabled(false);
        setElevation(dp(4));
        GradientDrawable decoration = new GradientDrawable();
        decoration.setColor(0xf5372736);
        decoration.setCornerRadius(dp(HEIGHT_DP) / 2f);
        decoration.setStroke(dp(1), 0xff93667d);
        setBackground(decoration);
        setOnClickListener(view -> scrollToTop.run());
        // The button stays invisible until `update` finds the list scrolled far enough.
        setVisibility(INVISIBLE);
    }

    /**
     * The layer must be the button's parent, because `update` measures everything relative to
     * `getParent()`. The button is WIDTH_DP by HEIGHT_DP with a 31dp right margin and a bottomDp
     * bottom margin.
     */
    static NativeScrollTop attach(FrameLayout layer, ListView list, int bottomDp,
                            BooleanSupplier allowed, Runnable scrollToTop, View... bottomOverlays) {
        NativeScrollTop top = new NativeScrollTop(
            layer.getContext(), list, bottomDp, allowed, scrollToTop, bottomOverlays);
        FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(
            top.dp(WIDTH_DP), top.dp(HEIGHT_DP), Gravity.RIGHT | Gravity.BOTTOM);
        position.rightMargin = top.dp(31);
        position.bottomMargin = top.gap;
        layer.addView(top, position);
        return top;
    }

    void protectLastActions() { protectLastActions = true; }

    /**
     * `smoothScrollBy(0, 0)` stops any running scroll. Beyond row 12 it first jumps to row 6, so
     * the 280ms smooth scroll covers only a short distance.
     */
    static void toTop(ListView list) {
        list.smoothScrollBy(0, 0);
        if (list.getFirstVisiblePosition() > 12) list.setSelectionFromTop(6, 0);
        list.smoothScrollToPositionFromTop(0, 0, 280);
    }

    void keepAbove(View... actions) { trailingActions = actions; }

    void excludeTrailingSpace(View space) { trailingSpace = space; }

    /**
     * Inserts a full-width Space of the given dp height at `index` in the column and returns it.
     */
    static View landingSpace(LinearLayout column, int index, int dp) {
        Space space = new Space(column.getContext());
        float density = column.getResources().getDisplayMetrics().density;
        column.addView(space, index, new LinearLayout.LayoutParams(-1, Math.round(dp * density)));
        return space;
    }

    /**
     * With no children, an empty list resets the opacity to 0, while a non-empty one keeps the
     * previous value.
     */
    private void updateScrollOpacity(int visibleBottom) {
        View first = list.getChildAt(0);
        if (first == null) {
            if (list.getCount() == 0) scrollOpacity = 0;
            return;
        }
        int count = list.getCount();
        int firstPosition = list.getFirstVisiblePosition();
        int visibleRows = list.getChildCount();
        // Cached heights depend on the adapter, item count and width, so a change in any of them
        // clears the cache.
        if (measuredAdapter != list.getAdapter() || measuredCount != count || measuredWidth != list.getWidth()) {
            measuredAdapter = list.getAdapter();
            measuredCount = count;
            measuredWidth = list.getWidth();
            Arrays.fill(rowHeights, -1);
        }
        for (int child = 0; child < visibleRows; child++) {
            int position = firstPosition + child;
            if (position >= rowHeights.length) break;
            rowHeights[position] = list.getChildAt(child).getHeight() + list.getDividerHeight();
        }
        int viewableHeight = visibleBottom - list.getPaddingTop();
        // Fully hidden when the list is at its top or nothing is viewable.
        if (viewableHeight <= 0 || !list.canScrollVertically(-1)) {
            scrollOpacity = 0;
            return;
        }
        // Estimate the scrolled distance from cached row heights, falling back to a fixed row height.
        int firstItem = list.getHeaderViewsCount();
        int lastItem = count - list.getFooterViewsCount();
        int fallbackHeight = dp(UNMEASURED_ROW_DP);
        int estimatedScroll = list.getPaddingTop() - first.getTop();
        // Sums the rows above the first visible one. Unmeasured header or footer rows count as 0
        // and unmeasured items count as the fallback height.
        for (int position = 0; position < firstPosition && position < rowHeights.length; position++) {
            estimatedScroll += rowHeights[position] >= 0 ? rowHeights[position]
                : position >= firstItem && position < lastItem ? fallbackHeight : 0;
        }
        // Adds items past the cache. For example, firstPosition 50 with no headers or footers adds
        // (50 - 32) × 24dp.
        int unmeasuredInside = Math.max(0, Math.min(firstPosition, lastItem)
            - Math.max(firstItem, rowHeights.length));
        estimatedScroll += unmeasuredInside * fallbackHeight;
        // When the last item is showing, any empty space below it, excluding the trailing space
        // view, is subtracted so blank room does not inflate the estimate.
        if (list.getLastVisiblePosition() == count - 1) {
            int fixedTail = trailingSpace != null && trailingSpace.getVisibility() != GONE ? trailingSpace.getHeight() : 0;
            int lastBottom = list.getChildAt(visibleRows - 1).getBottom() - fixedTail;
            estimatedScroll -= Math.max(0, visibleBottom - lastBottom);
        }
        // For example, at density 2 with viewableHeight 1000, the reveal distance is max(288, 700)
        // = 700 and the fade is 176. An estimate of 788 gives reveal 0.5, and the smoothstep gives
        // opacity 0.5.
        int revealDistance = Math.max(dp(MIN_REVEAL_DP), Math.round(viewableHeight * .7f));
        float reveal = Math.max(0, Math.min(1,
            (estimatedScroll - revealDistance) / (float) dp(FADE_DP)));
        // Smoothstep easing of the fade.
        scrollOpacity = reveal * reveal * (3 - 2 * reveal);
    }

    void refresh() { update(); }

    /**
     * A hidden list hides the button. A list hidden only through an ancestor leaves the button
     * untouched. All coordinates are window positions made relative to the parent layer.
     */
    private void update() {
        if (list.getVisibility() != VISIBLE) {
            show(0);
            return;
        }
        if (!list.isShown()) return;
        View layer = (View) getParent();
        layer.getLocationInWindow(location);
        int x = location[0], y = location[1], bottom = layer.getHeight();
        // Each shown overlay that reaches below the layer's top lowers the usable bottom to its
        // own top.
        for (View overlay : bottomOverlays) {
            if (!overlay.isShown() || overlay.getHeight() <= 0) continue;
            int overlayTop = windowTop(overlay) - y;
            if (overlayTop + overlay.getHeight() > 0) bottom = Math.min(bottom, overlayTop);
        }
        int visibleTop = windowTop(list) - y;
        updateScrollOpacity(Math.min(bottom - visibleTop, list.getHeight() - list.getPaddingBottom()));
        if (!allowed.getAsBoolean() || scrollOpacity == 0) {
            show(0);
            return;
        }
        // `floor` is the smallest allowed bottom edge: the list's visible top plus the gap plus
        // the button's height. Any bottom below it hides the button.
        int floor = Math.max(0, visibleTop) + gap + getHeight();
        bottom -= gap;
        if (bottom < floor) {
            show(0);
            return;
        }
        // Each attached, shown action lifts the bottom to trailingGap above its top, but never
        // below `floor`.
        for (View action : trailingActions) if (action.isAttachedToWindow() && action.isShown() && action.getHeight() > 0)
            bottom = Math.max(floor, Math.min(bottom, windowTop(action) - y - trailingGap));
        int left = getLeft();
        // At the list's end, the button's window rectangle is checked against the rows from last
        // to first, and `clearAction` moves it above any clickable view it would cover.
        if (protectLastActions && !list.canScrollVertically(1)) {
            int top = bottom + y - getHeight();
            dockBounds.set(x + left, top, x + left + getWidth(), top + getHeight());
            for (int child = list.getChildCount() - 1; child >= 0; child--) clearAction(list.getChildAt(child));
            bottom = dockBounds.bottom - y;
        }
        if (bottom < floor) {
            show(0);
            return;
        }
        // translationY moves the button from its laid-out bottom to the computed one.
        int target = bottom - getBottom();
        if (getTranslationY() != target) setTranslationY(target);
        show(scrollOpacity);
    }

    /**
     * Skips invisible, zero-size or non-overlapping views. An enabled clickable view moves the
     * dock so its bottom sits 4dp above that view's top. Any other view group is searched child by
     * child.
     */
    private void clearAction(View action) {
        if (action.getVisibility() != VISIBLE || action.getWidth() <= 0 || action.getHeight() <= 0) return;
        action.getLocationInWindow(location);
        int actionX = location[0], actionY = location[1];
        if (!dockBounds.intersects(actionX, actionY, actionX + action.getWidth(), actionY + action.getHeight())) return;
        if (action.isClickable() && action.isEnabled()) dockBounds.offset(0, actionY - dp(4) - dockBounds.bottom);
        else if (action instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) action;
            for (int child = group.getChildCount() - 1; child >= 0; child--) clearAction(group.getChildAt(child));
        }
    }

    /**
     * Each setter runs only when its value changes. Zero alpha uses INVISIBLE so the button keeps
     * its layout but takes no touches.
     */
    private void show(float alpha) {
        if (getAlpha() != alpha) setAlpha(alpha);
        int visibility = alpha > 0 ? VISIBLE : INVISIBLE;
        if (getVisibility() != visibility) setVisibility(visibility);
    }

    private int windowTop(View view) {
        view.getLocationInWindow(location);
        return location[1];
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(observer);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener added on attach is removed on detach only while the observer is still
        // alive.
        if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(observer);
        super.onDetachedFromWindow();
    }

    /**
     * Reserves 13dp and strokes an upward caret in the current text colour. The caret is centred
     * vertically on the bounds of the label's last two characters, so it lines up with the text.
     */
    private final class Chevron extends ReplacementSpan {
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Rect textBounds = new Rect();

        Chevron() {
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setStrokeWidth(1.35f * getResources().getDisplayMetrics().density);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics) {
            return dp(13);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            paint.getTextBounds("\u9876\u90e8", 0, 2, textBounds);
            float centreY = y + textBounds.exactCenterY();
            stroke.setColor(paint.getColor());
            path.reset();
            // The caret's three points sit 1, 5 and 9 dp from the left, with ends 2dp below centre
            // and apex 2dp above.
            path.moveTo(x + dp(1), centreY + dp(2));
            path.lineTo(x + dp(5), centreY - dp(2));
            path.lineTo(x + dp(9), centreY + dp(2));
            canvas.drawPath(path, stroke);
        }
    }
}
