/*
 * A ListView that frames the post rows lying between the header rows and the footer rows, with a
 * rounded panel. The panel's faint fill is drawn before the children and its outline after them,
 * so rows sit on the fill and the stroke lies on top. includeEnding widens the frame to take in
 * the footers.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;

final class NativeFeedFrame extends ListView {
    private boolean ending;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF edge = new RectF();

    /**
     * The view redraws only when the setting actually changes.
     */
    void includeEnding(boolean include) {
        if (ending != include) {
            ending = include;
            invalidate();
        }
    }

    NativeFeedFrame(Context context) { super(context); }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // posts is the index of the first framed row and stage the index of the last. With 2
        // headers, 1 footer and 10 rows in all, stage is 10 − 1 − 1 = 8 when ending is false, so
        // the frame covers positions 2 to 8.
        int posts = getHeaderViewsCount(), rows = getCount(),
                stage = rows - (ending ? 0 : getFooterViewsCount()) - 1,
                first = getFirstVisiblePosition();
        // The frame is drawn only when the range is non-empty and overlaps the rows currently on
        // screen.
        boolean visible = stage >= posts && getChildCount() > 0
                && first <= stage && first + getChildCount() - 1 >= posts;
        if (visible) {
            // When an end row is scrolled off, getChildAt yields null. The frame edge is then
            // placed 26dp beyond the view so that its rounded end stays out of sight.
            View top = getChildAt(posts - first), bottom = getChildAt(stage - first);
            float y1 = top == null ? -dp(26) : top.getTop() - dp(3),
                    y2 = bottom == null ? getHeight() + dp(26f) : bottom.getBottom()
                            - bottom.getPaddingBottom() + dp(10f);
            // The frame sits 8dp inside the horizontal padding, but never closer than 1dp to the
            // edge.
            float gutter = Math.max(dp(1), getPaddingLeft() - dp(8));
            edge.set(gutter, y1, getWidth() - Math.max(dp(1),
                    getPaddingRight() - dp(8)), y2);
            // The frame is checked again against the actual pixel extent before anything is drawn.
            visible = y2 > 0f && y1 < getHeight();
            if (visible) {
                ink.setStyle(Paint.Style.FILL);
                ink.setColor(0x04EFCFDF);
                canvas.drawRoundRect(edge, dp(22), dp(22), ink);
            }
        }
        super.dispatchDraw(canvas);
        if (visible) {
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(dp(0.85f));
            ink.setColor(0x59866A7D);
            canvas.drawRoundRect(edge, dp(22), dp(22), ink);
        }
    }
}
