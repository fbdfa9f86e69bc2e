/*
 * Builds a storefront screen inside a FrameLayout: a search bar over a ListView feed, a heading
 * row, and custom-drawn pieces such as a hero background and a sort button with a loading spinner.
 * FeedAdapter turns the catalog into list rows. While loading it shows two skeleton rows, for a
 * single search result it shows one wide row, and otherwise it pairs products into two-column Row
 * views. Several nested views measure themselves twice, passing the width they found to fitCaption
 * or fitTotal and then measuring again. SearchBar's touch handling shares searchHeld, searchTravel
 * and searchTarget with the outer view and calls positionSearch once a touch ends.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

final class NativeStorefront extends FrameLayout {
    private final Activity activity;
    private final Typeface editorial;
    private final NativeImages images;
    private final NativeCatalog catalog;
    private final ListView list;
    private final EditText search;
    private final TextView title;
    private final TextView total;
    private final NativeMediaSwitch mediaButton;
    private final TextView sortButton;
    private final String authorName;
    /**
     * NaN is the "no target" value, and it is restored when a touch on the search bar ends.
     */
    private float searchTarget = Float.NaN;
    /**
     * Reset to 0 on every ACTION_UP or ACTION_CANCEL that reaches the search bar.
     */
    private int searchTravel;
    /**
     * True from ACTION_DOWN on the search bar until the matching UP or CANCEL.
     */
    private boolean searchHeld;
    /**
     * Not final and may be null; HomeHeading skips its custom sizing while it is null and casts it
     * to TextView otherwise.
     */
    private View helpAnchor;

    /**
     * Draws a magnifier with a single stroke paint. For a 24px view the ring is centred at (10.08,
     * 10.08) with radius 6.72, and the handle runs from 15.6 to 21.84 on both axes.
     */
    private final class SearchIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        SearchIcon() {
            super(activity);
            paint.setColor(0xffe7a6bf);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawCircle(getWidth() * 0.42f, getHeight() * 0.42f, getWidth() * 0.28f, paint);
            canvas.drawLine(getWidth() * 0.65f, getHeight() * 0.65f,
                    getWidth() * 0.91f, getHeight() * 0.91f, paint);
        }
    }

    private final class SearchBar extends LinearLayout {
        SearchBar() {
            super(activity);
            // Being clickable makes the bar consume an ACTION_DOWN that no child takes, so the
            // later UP or CANCEL still reaches dispatchTouchEvent and clears the held state.
            setClickable(true);
        }

        @Override protected void onMeasure(int width, int height) {
            // First pass gives the children the measured widths that the sizing below needs.
            super.onMeasure(width, height);
            // Guards against being measured before the outer search field has been assigned.
            if (search == null) {
                return;
            }
            float heightSp = authorName.isEmpty() ? 15f : 14f;
            // With no text, the hint is the text to size, within the field's width minus padding,
            // floored at 1px.
            if (search.length() == 0) {
                fitCaption(search, search.getHint() == null ? "" : search.getHint(), heightSp,
                        Math.max(1, search.getMeasuredWidth() - search.getPaddingLeft()
                                - search.getPaddingRight()));
            } else if (Math.abs(search.getTextSize() - heightSp * getResources()
                    .getDisplayMetrics().scaledDensity) > 0.1f) {
                search.setTextSize(heightSp);
            }
            // The last child, when it is a TextView, is treated as the action label: single-line
            // at a 14sp nominal size.
            if (getChildCount() > 0 && getChildAt(getChildCount() - 1) instanceof TextView) {
                TextView action = (TextView) getChildAt(getChildCount() - 1);
                action.setSingleLine(true);
                fitCaption(action, action.getText(), 14f, Math.max(1, action.getMeasuredWidth()
                        - action.getPaddingLeft() - action.getPaddingRight()));
            }
            // Second pass so the text sizes set above affect the measured sizes.
            super.onMeasure(width, height);
        }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            // A new touch stops the bar's own property animation, ends any list fling (a
            // zero-distance smoothScrollBy ends it), and closes the help.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                searchHeld = true;
                animate().cancel();
                list.smoothScrollBy(0, 0);
                dismissHelp();
            }
            boolean handled = super.dispatchTouchEvent(event);
            // State is cleared after super so the children handle the final event first;
            // positionSearch(false) then runs with the target reset to NaN.
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                searchHeld = false;
                searchTravel = 0;
                searchTarget = Float.NaN;
                positionSearch(false);
            }
            return handled;
        }
    }

    /**
     * TextView that keeps a nominal sp size and hands it to fitCaption on each measure that has a
     * width bound.
     */
    private final class FittedCopy extends TextView {
        private final float nominalSp;

        FittedCopy(String text, float nominalSp, int hue, int maxLines) {
            super(activity);
            this.nominalSp = nominalSp;
            setText(text);
            setTextColor(hue);
            setIncludeFontPadding(false);
            setMaxLines(maxLines);
            setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }

        @Override protected void onMeasure(int width, int height) {
            // An UNSPECIFIED width has no limit to fit into, so the text size is left untouched.
            if (View.MeasureSpec.getMode(width)
                    != View.MeasureSpec.UNSPECIFIED) {
                fitCaption(this, getText(), nominalSp, Math.max(1,
                        View.MeasureSpec.getSize(width) - getPaddingLeft()
                                - getPaddingRight()));
            }
            super.onMeasure(width, height);
        }
    }

    private final class HeroSurface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path clip = new Path();
        final RectF edge = new RectF();
        Shader base, glow;

        /**
         * Path and shaders depend on the bounds, so they are rebuilt here rather than on every
         * draw. Empty bounds keep whatever was built before.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            if (bounds.isEmpty()) {
                return;
            }
            float width = bounds.width();
            float height = bounds.height();
            clip.reset();
            // The 24dp corner radius must match the outline below so shadow and clip agree with
            // the painted shape.
            clip.addRoundRect(new RectF(bounds), dp(24), dp(24), Path.Direction.CW);
            edge.set(bounds);
            // Inset by half of the 1dp stroke so the drawn edge stays within the bounds.
            edge.inset(dp(0.5f), dp(0.5f));
            base = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    new int[]{0xff251d2b, 0xff512c43, 0xffa4425b},
                    new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP);
            // RadialGradient rejects a radius of zero or less, so the radius is floored at 1px.
            int radius = Math.max(1, dp(82));
            // Warm glow centred at 90% of the width and 12% of the height, fading from alpha 0x60
            // to 0.
            glow = new RadialGradient(bounds.left + width * 0.90f, bounds.top + height * 0.12f,
                    radius, 0x60deb28e, 0x00deb28e, Shader.TileMode.CLAMP);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            canvas.save();
            canvas.clipPath(clip);
            // The previous draw left the paint alpha at 0x38 from the edge colour, and shader
            // output is scaled by paint alpha, so it is reset before the gradients.
            paint.setAlpha(255);
            paint.setShader(base);
            canvas.drawRect(bounds, paint);
            paint.setShader(glow);
            canvas.drawRect(bounds, paint);
            // The shader is cleared so the glyph uses the flat, nearly transparent colour.
            paint.setShader(null);
            paint.setColor(0x0cfff1ed);
            paint.setTextSize(dp(138));
            paint.setTypeface(editorial);
            canvas.save();
            // Tilts the large glyph by -9 degrees around the point at 79% of the width and 78% of
            // the height. The glyph spills past the bounds, and the clip trims it to the rounded
            // shape.
            canvas.rotate(-9f, width * 0.79f, height * 0.78f);
            canvas.drawText("\u6f2b", width * 0.60f, height * 0.98f, paint);
            canvas.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0x38efc5ce);
            canvas.drawRoundRect(edge, dp(24), dp(24), paint);
            // Back to FILL so the next draw's drawRect calls fill instead of stroking.
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        /**
         * Alpha and colour filters are ignored. The rounded corners leave transparent pixels,
         * hence TRANSLUCENT.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), dp(24));
        }
    }

    private final class FeedAdapter extends BaseAdapter {
        @Override public int getCount() {
            // Two products per row, rounded up: 5 products give 3 rows, 0 gives 0. Loading shows 2
            // placeholder rows, and a null catalog shows nothing.
            return catalog == null ? 0 : loadingFeed() ? 2 : (presentedCount() + 1) / 2;
        }
        @Override public Object getItem(int position) {
            // Returns the left-hand product of the pair, so row 2 maps to product index 4.
            return loadingFeed() ? null : catalog.products.get(position * 2);
        }
        @Override public long getItemId(int position) {
            // Placeholder ids start at Long.MIN_VALUE, outside the int range of a String hashCode,
            // so they cannot equal a product row's id.
            return loadingFeed() ? Long.MIN_VALUE + position
                    : ((NativeCatalog.Product) getItem(position)).id.hashCode();
        }
        @Override public boolean hasStableIds() { return true; }
        /**
         * Type 0 is a two-card Row, type 1 the single search result, type 2 the skeleton. getView
         * relies on these when it reuses views.
         */
        @Override public int getViewTypeCount() { return 3; }
        @Override public int getItemViewType(int position) {
            return loadingFeed() ? 2 : singleSearchResult() ? 1 : 0;
        }
        /**
         * Rows are not selectable list items; any taps are handled inside the cards.
         */
        @Override public boolean isEnabled(int position) { return false; }
        @Override public View getView(int position, View reused, ViewGroup parent) {
            if (loadingFeed()) {
                return reused instanceof NativeFeedSkeleton ? reused
                        : new NativeFeedSkeleton(activity);
            }
            if (singleSearchResult()) {
                SingleResult row = reused instanceof SingleResult ? (SingleResult) reused
                        : new SingleResult();
                // The single-result row binds product 0 whatever the position.
                row.bind(catalog.products.get(0));
                return row;
            }
            Row row = reused instanceof Row ? (Row) reused : new Row();
            row.bind(position * 2);
            return row;
        }
    }

    private final class AuthorHeading extends ViewGroup {
        private final TextPaint sortMeasure = new TextPaint();

        AuthorHeading() {
            super(activity);
            setTag("author-heading");
            // Takes over the outer title, total and sort views. A view can have only one parent,
            // so they must not be attached elsewhere at the same time.
            addView(title, new LayoutParams(-2, dp(44)));
            addView(total, new LayoutParams(-2, dp(44)));
            addView(sortButton, new LayoutParams(-2, dp(44)));
        }

        @Override protected void onMeasure(int width, int height) {
            int available = Math.max(0, View.MeasureSpec.getSize(width)
                    - getPaddingLeft() - getPaddingRight());
            int gap = dp(6);
            int controlHeight = dp(44);
            // Room left for the centred total after reserving two 44dp slots plus gaps. With 360px
            // available at density 1 that is 260px.
            int sideWidth = Math.max(0, available - (dp(44) + gap) * 2);
            fitTotal(available, Math.max(1, sideWidth));
            total.measure(View.MeasureSpec.makeMeasureSpec(sideWidth,
                            View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(controlHeight,
                            View.MeasureSpec.EXACTLY));
            // Centres the total. If the total measures 100px of 360, it starts at 130, the title
            // gets 124 and the sort button up to 124.
            int centered = (available - total.getMeasuredWidth()) / 2;
            int regionWidth = Math.max(0, centered - gap);
            int sortWidth = Math.max(0, available - centered
                    - total.getMeasuredWidth() - gap);
            title.measure(View.MeasureSpec.makeMeasureSpec(regionWidth,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                    controlHeight, View.MeasureSpec.EXACTLY));
            // A copy of the button's paint, so measuring at 10sp leaves the button's own paint
            // unchanged.
            sortMeasure.set(sortButton.getPaint());
            sortMeasure.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics()));
            int insets = sortButton.getPaddingLeft() + sortButton.getPaddingRight();
            // Measured on the default label string rather than the current text, so the width
            // stays the same when the label changes.
            float labelWidth = Layout.getDesiredWidth("\u6700\u65b0\u53d1\u5e03", sortMeasure);
            int neededSortWidth = (int) Math.ceil(labelWidth + insets);
            // At least 64dp, or the label's needed width if larger, but never more than the room
            // right of the total.
            sortWidth = Math.min(sortWidth, Math.max(dp(64), neededSortWidth));
            fitCaption(sortButton, sortButton.getText(), 10f,
                    Math.max(1, sortWidth - insets));
            sortButton.measure(View.MeasureSpec.makeMeasureSpec(sortWidth,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                    controlHeight, View.MeasureSpec.EXACTLY));
            setMeasuredDimension(resolveSize(View.MeasureSpec.getSize(width), width),
                    resolveSize(dp(52), height));
        }

        @Override protected void onLayout(boolean changed, int left, int top,
                                          int right, int bottom) {
            // Uses the same padding-excluded width as onMeasure so the total lands at the same
            // centred offset.
            int saved = getWidth() - getPaddingLeft() - getPaddingRight();
            // Centres the 44dp controls vertically. A 52px height with no padding puts them at
            // y=4.
            int y = getPaddingTop() + (getHeight() - getPaddingTop()
                    - getPaddingBottom() - dp(44)) / 2;
            title.layout(getPaddingLeft(), y, getPaddingLeft()
                    + title.getMeasuredWidth(), y + title.getMeasuredHeight());
            int count = getPaddingLeft() + (saved - total.getMeasuredWidth()) / 2;
            total.layout(count, y, count + total.getMeasuredWidth(), y + total.getMeasuredHeight());
            int sortRight = getWidth() - getPaddingRight();
            sortButton.layout(sortRight - sortButton.getMeasuredWidth(), y, sortRight,
                    y + sortButton.getMeasuredHeight());
        }
    }

    private final class AuthorSortButton extends TextView {
        private final Paint progress = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint loadingText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean waiting;

        AuthorSortButton() {
            super(activity);
            setText("\u6700\u65b0\u53d1\u5e03");
            setTextColor(0xffe9bacd);
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER);
            // The 6dp top and bottom insets leave a 32dp visible background inside a 44dp control.
            setBackground(new InsetDrawable(NativeCatalogMaterial.button(
                    getResources().getDisplayMetrics().density, 13f, false, false),
                    0, dp(6), 0, dp(6)));
            setClickable(true);
            setFocusable(true);
            // Clears the default press elevation, focus highlight and foreground, so the
            // background alone gives the visual state.
            setStateListAnimator(null);
            setDefaultFocusHighlightEnabled(false);
            setForeground(null);
            progress.setStrokeCap(Paint.Cap.ROUND);
            progress.setStrokeWidth(dp(1.5f));
        }

        /**
         * Invalidates only on a real change, which avoids extra redraws when it is called
         * repeatedly with the same value.
         */
        void waiting(boolean value) {
            if (waiting != value) {
                waiting = value;
                invalidate();
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            if (!waiting) {
                super.onDraw(canvas);
                return;
            }
            float radius = dp(4);
            float gap = dp(4);
            float y = getHeight() / 2f;
            Paint label = loadingText;
            // Copied from the text paint on each draw, so the scaling below never builds up across
            // frames.
            label.set(getPaint());
            float available = getWidth() - getPaddingLeft() - getPaddingRight();
            float labelWidth = Math.max(1f, available - radius * 2 - gap);
            float baseText = label.measureText("\u52a0\u8f7d\u4e2d");
            // Shrinks the loading label proportionally when it would not fit next to the spinner:
            // a 60px label in 48px of room drops to 80% size.
            if (baseText > labelWidth) {
                label.setTextSize(label.getTextSize() * labelWidth / baseText);
            }
            // Horizontally centres the spinner, gap and label as one group.
            float left = (getWidth() - radius * 2 - gap - label.measureText("\u52a0\u8f7d\u4e2d")) / 2f;
            progress.setStyle(Paint.Style.STROKE);
            progress.setColor(0xffe9bacd);
            boolean animated = ValueAnimator.areAnimatorsEnabled();
            // One turn every 850ms starting at the top, so 425ms into a cycle gives 90 degrees.
            // With animators disabled the arc stays at -90.
            float start = animated
                    ? SystemClock.uptimeMillis() % 850 * 360f / 850f - 90f : -90f;
            canvas.drawArc(left, y - radius, left + radius * 2, y + radius,
                    start, 245f, false, progress);
            label.setColor(0xffe9bacd);
            // Moves the baseline so the text's ascent-to-descent box is centred on y.
            float baseline = y - (label.ascent() + label.descent()) / 2f;
            canvas.drawText("\u52a0\u8f7d\u4e2d", left + radius * 2 + gap, baseline, label);
            // Schedules the next frame only while animating and visible, so a hidden button stops
            // redrawing itself.
            if (animated && isShown()) {
                postInvalidateOnAnimation();
            }
        }
    }

    private final class HomeHeading extends LinearLayout {
        HomeHeading() {
            super(activity);
            setTag("home-heading");
            setBaselineAligned(false);
        }

        @Override protected void onMeasure(int width, int height) {
            // Until all four views exist, plain LinearLayout measuring is used.
            if (title == null || total == null || sortButton == null
                    || helpAnchor == null) {
                super.onMeasure(width, height);
                return;
            }
            int available = View.MeasureSpec.getSize(width)
                    - getPaddingLeft() - getPaddingRight();
            // Below 330dp of content width the home* helpers are asked for compact sizes.
            boolean compact = available < dp(330);
            LayoutParams titleParams = (LayoutParams) title.getLayoutParams();
            LayoutParams mediaParams = (LayoutParams) mediaButton.getLayoutParams();
            LayoutParams sortParams = (LayoutParams) sortButton.getLayoutParams();
            LayoutParams helpParams = (LayoutParams) helpAnchor.getLayoutParams();
            mediaParams.width = homeMediaWidth(compact);
            sortParams.width = homeSortWidth(compact);
            helpParams.width = homeHelpWidth(compact);
            helpParams.leftMargin = homeHelpGap(compact);
            int titleWidth = homeTitleWidth(available);
            titleParams.width = titleWidth;
            // Passes a fixed three-line string rather than the title's current text, with 1dp of
            // slack under the title width.
            fitCaption(title, "\u6700\u65b0\u56fe\u96c6\n\u7cbe\u5f69\u89c6\u9891\n\u641c\u7d22\u7ed3\u679c",
                    22f, titleWidth - dp(1));
            helpParams.gravity = sortParams.gravity = mediaParams.gravity =
                    titleParams.gravity = Gravity.CENTER_VERTICAL;
            fitCaption(sortButton, sortButton.getText(), 10f,
                    sortParams.width - sortButton.getPaddingLeft()
                            - sortButton.getPaddingRight());
            // The cast requires helpAnchor to be a TextView whenever this heading is measured.
            TextView help = (TextView) helpAnchor;
            fitCaption(help, help.getText(), 10f, helpParams.width);
            // First pass yields the total's measured width, then fitTotal gets its inner width,
            // and the second pass measures with whatever fitTotal changed.
            super.onMeasure(width, height);
            fitTotal(available, total.getMeasuredWidth() - total.getPaddingLeft()
                    - total.getPaddingRight());
            super.onMeasure(width, height);
        }
    }

    private final class Row extends LinearLayout {
        final Card one = new Card(), two = new Card();

        Row() {
            super(activity);
            setOrientation(HORIZONTAL);
            setPadding(0, 0, 0, dp(16));
            setBaselineAligned(false);
            LayoutParams first = new LayoutParams(0, -2, 1);
            LayoutParams second = new LayoutParams(0, -2, 1);
            // The two 6.5dp margins make a 13dp gap between columns.
            first.rightMargin = dp(6.5f);
            second.leftMargin = dp(6.5f);
            addView(one, first);
            addView(two, second);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Integer halving of the width left after the gap: 360px at density 1 gives (360 - 13)
            // / 2 = 173 per card.
            int columnWidth = (width - dp(6.5f) * 2) / 2;
            int width2 = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
            int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            Card[] cards = {one, two};
            for (Card card : cards) {
                // Heights are reset to wrap_content so each card first reports its natural name
                // and tag heights.
                card.name.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                card.tags.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // The layout params were changed without requestLayout, and measure skips
                // onMeasure for an unchanged spec unless layout is forced.
                card.forceLayout();
                card.measure(width2, height);
            }
            // With both cards shown, names and tag blocks get the larger height of the pair so
            // they line up across the row.
            if (two.getVisibility() == VISIBLE) {
                int nameHeight = Math.max(one.name.getMeasuredHeight(), two.name.getMeasuredHeight());
                int tagHeight = Math.max(one.tags.getMeasuredHeight(), two.tags.getMeasuredHeight());
                for (Card card : cards) {
                    card.name.getLayoutParams().height = nameHeight;
                    card.tags.getLayoutParams().height = tagHeight;
                    card.forceLayout();
                    card.measure(width2, height);
                }
            }
            int tallest = Math.max(one.getMeasuredHeight(),
                    two.getVisibility() == VISIBLE ? two.getMeasuredHeight() : 0);
            // Final pass measures both cards at exactly the taller height, so the two columns end
            // level.
            for (Card card : cards) {
                card.forceLayout();
                card.measure(width2, MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY));
            }
            // The parent's width is used as given; the bottom padding adds 16dp spacing between
            // rows.
            setMeasuredDimension(width, tallest + getPaddingBottom());
        }

        void bind(int first) {
            one.bind(catalog.products.get(first));
            // The second card shows only when a product exists for it. With 5 products, the row
            // starting at 4 hides it.
            if (first + 1 < presentedCount()) {
                two.setVisibility(VISIBLE);
                two.bind(catalog.products.get(first + 1));
            } else {
                // INVISIBLE keeps the column's space. Cancelling the image load keeps a stale
                // image from arriving on the hidden card.
                two.setVisibility(INVISIBLE);
                images.cancel(two.photo.image);
            }
        }

        void recycle() {
            images.cancel(one.photo.image);
            images.cancel(two.photo.image);
        }

        void paintCart() {
            // A card has no product until it is first bound, so unbound cards are skipped.
            if (one.product != null) {
                paintCart(one.cartButton, one.product);
            }
            if (two.product != null) {
                paintCart(two.cartButton, two.product);
            }
        }
    }
}
