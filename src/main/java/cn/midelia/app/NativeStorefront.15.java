package cn.midelia.app;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;

final class NativeStorefront extends FrameLayout {
    private final Activity activity;
    private final ListView list;

    // kind 0 draws a house, 1 a grid, 2 a download arrow, 3 a sheet with lines, anything else a person.
    private final class NavigationIcon extends View {
        final int kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        NavigationIcon(int kind) {
            super(activity);
            this.kind = kind;
            paint.setColor(kind == 0 ? 0xffefb2a2 : 0xffb7a7ad);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        @Override protected void onDraw(Canvas canvas) {
            // Saved and restored so the scale does not leak into drawing done after this view.
            canvas.save();
            // Icons are drawn in a 24 by 24 unit grid and stretched to the view's bounds, so a
            // non-square view distorts them.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Path p = new Path();
            if (kind == 0) {
                p.moveTo(3, 10); p.lineTo(12, 3); p.lineTo(21, 10);
                p.lineTo(21, 21); p.lineTo(15, 21); p.lineTo(15, 14);
                p.lineTo(9, 14); p.lineTo(9, 21); p.lineTo(3, 21); p.close();
                canvas.drawPath(p, paint);
            } else if (kind == 1) {
                for (int x : new int[]{3, 14}) for (int y : new int[]{3, 14})
                    canvas.drawRoundRect(x, y, x + 7, y + 7, 2, 2, paint);
            } else if (kind == 2) {
                canvas.drawLine(12, 3, 12, 14, paint);
                p.moveTo(8, 10); p.lineTo(12, 14); p.lineTo(16, 10);
                canvas.drawPath(p, paint);
                // Reset is needed because the arrowhead segments would otherwise be drawn again
                // with the tray.
                p.reset(); p.moveTo(4, 16); p.lineTo(4, 21); p.lineTo(20, 21); p.lineTo(20, 16);
                canvas.drawPath(p, paint);
            } else if (kind == 3) {
                canvas.drawRoundRect(5, 3, 19, 21, 3, 3, paint);
                for (int y : new int[]{8, 12, 16}) canvas.drawLine(9, y, y == 16 ? 12 : 15, y, paint);
            } else {
                canvas.drawCircle(12, 8, 4, paint);
                p.moveTo(4, 21); p.lineTo(4, 19);
                // Both control points sit at height 8.333, giving a symmetric shoulder curve
                // between x 4 and 20.
                p.cubicTo(4, 8.333f, 20, 8.333f, 20, 19);
                p.lineTo(20, 21);
                canvas.drawPath(p, paint);
            }
            canvas.restore();
        }
    }

    private final class CoverRetryIcon extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Built once in the constructor because the shape never changes, so drawing allocates no
         * path.
         */
        private final Path mountain = new Path();

        CoverRetryIcon() {
            super(activity);
            ink.setColor(0xffdfadc5);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(1.5f);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);

            mountain.moveTo(4f, 17f);
            mountain.lineTo(9f, 12f);
            mountain.lineTo(12f, 15f);
            mountain.lineTo(15f, 12f);
            mountain.lineTo(20f, 17f);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Unlike the navigation icons, this glyph keeps a fixed 24dp size and is centred in
            // whatever space the view has.
            float box = dp(24);
            canvas.save();
            canvas.translate((getWidth() - box) / 2f, (getHeight() - box) / 2f);
            float scale = box / 24f;
            canvas.scale(scale, scale);
            canvas.drawRoundRect(3f, 4f, 21f, 20f, 4f, 4f, ink);
            canvas.drawPath(mountain, ink);
            canvas.drawCircle(15.5f, 8.5f, 1.1f, ink);
            canvas.restore();
        }
    }

    /**
     * Wrapping row of tag chips: each row is 24dp tall, chips and rows are separated by 5dp, and a
     * chip wider than the row still gets a row of its own.
     */
    private final class Tags extends ViewGroup {
        Tags() { super(activity); }
        void labels(List<String> labels) {
            // Rebuilds all chips, so a repeated call replaces the previous labels instead of
            // appending to them.
            removeAllViews();
            for (String value : labels) {
                TextView tag = text(value, 11, 0xffddc3c2);
                tag.setGravity(Gravity.CENTER);
                tag.setPadding(dp(7), dp(4), dp(7), dp(4));
                tag.setSingleLine();
                tag.setEllipsize(TextUtils.TruncateAt.END);
                tag.setBackground(shape(0xff302730, 0xff29242e, 6, 0xff66525e));
                addView(tag);
            }
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), x = 0, y = 0, rowHeight = dp(24);
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
                int childWidth = child.getMeasuredWidth();
                // Wraps only when the row already holds a chip, so an oversized first chip stays
                // on row 0 instead of leaving an empty row.
                if (x > 0 && x + childWidth > width) { y += rowHeight + dp(5); x = 0; }
                x += childWidth + dp(5);
            }
            // Height is the last row's top plus one row, e.g. three rows give 2 * (24 + 5) + 24 =
            // 82dp; no chips give zero height.
            setMeasuredDimension(width, resolveSize(getChildCount() == 0 ? 0 : y + rowHeight, heightSpec));
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, gap = dp(5), rowHeight = dp(24);
            int x = 0, y = 0, index = 0;
            while (index < getChildCount()) {
                int rowWidth = getChildAt(index).getMeasuredWidth(), end = index + 1;
                // Packs chips greedily by the laid-out width, using the same 5dp gap as measuring
                // so rows break in the same places.
                while (end < getChildCount() && rowWidth + gap + getChildAt(end).getMeasuredWidth() <= width) {
                    rowWidth += gap + getChildAt(end).getMeasuredWidth(); end++;
                }
                // Each row is centred horizontally.
                x = Math.max(0, (width - rowWidth) / 2);
                for (int child = index; child < end; child++) {
                    View view = getChildAt(child);
                    int itemWidth = view.getMeasuredWidth();
                    view.layout(x, y, x + itemWidth, y + rowHeight);
                    x += itemWidth + gap;
                }
                y += rowHeight + gap; index = end;
            }
        }
    }
}
