/*
 * Builds a two-tab row for the cart and the orders list, in which the row itself paints the tab
 * backgrounds and a sliding highlight beneath the labels. The constructor creates each tab through
 * entry, moves its styled background into a track field, and adds a hidden count badge on the cart
 * tab and a hidden dot on the orders tab. onDraw paints the settled state from cartActive, while
 * drawForSectionMotion paints any progress in between. Tapping the inactive tab passes "cart" or
 * "orders" to select; tapping the active one does nothing.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class NativeOrderTabs extends LinearLayout {
    /**
     * Set as this view's tag, and the same text prefixes the style selector that entry applies to
     * each tab.
     */
    static final String TAG = "order-center-tabs";
    /**
     * Package-visible so other classes can fill and show it; both indicators start INVISIBLE.
     */
    final TextView cartCount;
    final TextView ordersDot;
    private final Activity activity;
    private final boolean cartActive;
    private final Drawable cartTrack;
    private final Drawable ordersTrack;
    private final Drawable highlight;
    private final FrameLayout left;
    private final FrameLayout right;
    NativeOrderTabs(Activity activity, boolean cartActive, Consumer<String> select) {
        super(activity);
        this.activity = activity;
        this.cartActive = cartActive;
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        setTag(TAG);
        // LinearLayout skips onDraw by default; without this the tracks and highlight would never
        // paint.
        setWillNotDraw(false);
        TextView cart = entry("购物车", true, cartActive, () -> { if (!cartActive) select.accept("cart"); });
        TextView orders = entry("我的订单", false, !cartActive, () -> { if (cartActive) select.accept("orders"); });
        // The styled backgrounds are lifted off the tabs so the row can paint them itself, with
        // the highlight over them but under the tab text.
        cartTrack = cart.getBackground();
        ordersTrack = orders.getBackground();
        cart.setBackground(null);
        orders.setBackground(null);
        highlight = surface(0xff603047, 0xff793b56, 15);
        left = new FrameLayout(activity);
        left.addView(cart, new FrameLayout.LayoutParams(-1, -1));
        cartCount = new TextView(activity);
        cartCount.setTextSize(11); cartCount.setIncludeFontPadding(false); cartCount.setTextColor(-1);
        cartCount.setGravity(android.view.Gravity.CENTER); cartCount.setTypeface(null, Typeface.BOLD);
        cartCount.setBackground(surface(0xffff2864, 0xffff2864, 20));
        // The badge is 26 by 22 dp at the cart tab's right edge, inside the 34 dp right padding
        // that entry gives that tab.
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(26), dp(22), android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.END);
        badge.rightMargin = dp(10); left.addView(cartCount, badge); cartCount.setVisibility(INVISIBLE);
        // Zero width with weight 1 gives both tabs equal shares of the row, less the 10 dp gap
        // after the cart tab.
        LayoutParams leftParam = new LayoutParams(0, dp(46), 1); leftParam.rightMargin = dp(10); addView(left, leftParam);
        right = new FrameLayout(activity);
        right.addView(orders, new FrameLayout.LayoutParams(-1, -1));
        ordersDot = new TextView(activity);
        ordersDot.setBackground(surface(0xffff2864, 0xffff2864, 20));
        FrameLayout.LayoutParams dot = new FrameLayout.LayoutParams(dp(9), dp(9), android.view.Gravity.TOP | android.view.Gravity.END);
        dot.topMargin = dp(10); dot.rightMargin = dp(10); right.addView(ordersDot, dot);
        ordersDot.setVisibility(INVISIBLE); addView(right, new LayoutParams(0, dp(46), 1));
    }
    /**
     * Progress 0 puts the highlight on the cart tab and 1 puts it on the orders tab.
     */
    @Override protected void onDraw(Canvas canvas) { drawTracks(canvas, cartActive ? 0f : 1f); }
    /**
     * Paints the same layers as a normal pass, then the children, for any progress from 0 to 1.
     */
    void drawForSectionMotion(Canvas canvas, float progress) { drawTracks(canvas, progress); super.dispatchDraw(canvas); }
    /**
     * At either end the active tab's track is skipped because the highlight covers it; in between
     * both show. Example: left spans 0 to 150 and right 160 to 310, so progress 0.5 gives a
     * highlight from 80 to 230.
     */
    private void drawTracks(Canvas canvas, float progress) {
        if (progress > 0f) drawTrack(canvas, cartTrack, left);
        if (progress < 1f) drawTrack(canvas, ordersTrack, right);
        highlight.setBounds(interpolate(left.getLeft(), right.getLeft(), progress), left.getTop(),
            interpolate(left.getRight(), right.getRight(), progress), left.getBottom());
        highlight.draw(canvas);
    }
    private void drawTrack(Canvas canvas, Drawable drawable, View target) {
        if (drawable == null) return;
        drawable.setBounds(target.getLeft(), target.getTop(), target.getRight(), target.getBottom()); drawable.draw(canvas);
    }
    /**
     * Rounds the scaled distance: start 0, end 160 and progress 0.25 give 40.
     */
    private static int interpolate(int start, int end, float progress) { return start + Math.round((end - start) * progress); }
    private TextView entry(String label, boolean cart, boolean active, Runnable select) {
        TextView view = new TextView(activity); view.setText(label); view.setSingleLine(true);
        view.setIncludeFontPadding(false); view.setGravity(android.view.Gravity.CENTER); view.setFocusable(true);
        NativeOriginalStyles style = new NativeOriginalStyles(activity);
        style.text(view, ".order-center-tabs>button"); style.surface(view, ".order-center-tabs>button");
        // This color overrides the one the style entry just set.
        view.setTextColor(active ? 0xffffd3bf : 0xffd3acbe); view.setPadding(dp(18), 0, dp(cart ? 34 : 18), 0);
        // setCompoundDrawables uses the drawable's own bounds, which Mark sets to 20 dp square.
        view.setCompoundDrawablePadding(dp(8)); view.setCompoundDrawables(new Mark(cart), null, null, null);
        view.setContentDescription(label + (active ? "，当前页" : "")); view.setOnClickListener(ignored -> select.run());
        return view;
    }
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable surface(int start, int end, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { start, end });
        drawable.setCornerRadius(dp(radius)); return drawable;
    }
    /**
     * Stroke icon laid out on a 24-unit grid and scaled to its bounds: a cart with two wheels, or
     * a sheet with three lines.
     */
    private final class Mark extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();
        final boolean cart;
        Mark(boolean cart) { this.cart = cart; setBounds(0, 0, dp(20), dp(20)); }
        @Override public void draw(Canvas canvas) {
            // Translate then scale maps grid units onto the bounds; restoreToCount undoes both.
            int save = canvas.save(); Rect bounds = getBounds(); canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f); paint.setColor(0xffe6bbca);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.6f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            path.reset();
            if (cart) { path.moveTo(3,3); path.lineTo(5,3); path.lineTo(8,15); path.lineTo(19,15); path.lineTo(21,7); path.lineTo(6,7); canvas.drawPath(path, paint); canvas.drawCircle(9,20,.5f,paint); canvas.drawCircle(18,20,.5f,paint); }
            else { canvas.drawRoundRect(5,3,19,21,3,3,paint); canvas.drawLine(9,8,15,8,paint); canvas.drawLine(9,12,15,12,paint); canvas.drawLine(9,16,12,16,paint); }
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
