/*
 * Builds the storefront's catalog and search item views, and the small views and drawables they
 * use for the cart label, price frame, help pointer and preview lock. Card and SingleResult each
 * keep the last bound product. Their bind methods rewrite name, price, tags and badges only when
 * the product's id or fingerprint changes. The cart state, cover image and welfare badge are
 * repainted on every bind. Taps read the product held at tap time and pass it, with the cover
 * photo, to the enclosing view's openDetail, add or openListWelfareRules. CatalogPriceFrame
 * rebuilds its corner path only when its bounds change, and each draw only strokes the stored
 * path.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Objects;

/**
 * Inner views are built with activity as their Context, and SingleResult.recycle uses images to
 * cancel its cover request.
 */
final class NativeStorefront extends FrameLayout {
    private final Activity activity;
    private final NativeImages images;

    /**
     * Grid card that stacks a cover photo with overlay badges, a centered bold name, tags, a fixed
     * spacer and a price and cart row.
     */
    private final class Card extends LinearLayout {
        final Photo photo;
        final TextView price;
        final TextView name;
        final TextView cartButton;
        final TextView extent;
        final TextView recommend;
        final NativeWelfareBadge welfareBadge;
        final Tags tags;
        /**
         * Stays null until the first bind, so every click handler that checks it does nothing
         * before then; bind also compares against it to decide whether the text needs rewriting.
         */
        NativeCatalog.Product product;

        Card() {
            super(activity);
            setOrientation(VERTICAL);
            photo = new Photo(false, true, true);
            photo.ratio = 0.74f;
            addView(photo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            extent = text("", 10, 0xfff8eeea);
            extent.setPadding(dp(8), dp(5), dp(8), dp(5));
            extent.setBackground(shape(0xe62d232c, 0xe62d232c, 8, 0xff6c5660));
            // The duration label sits over the photo's top-left corner, and the recommend label
            // over its bottom-left corner.
            FrameLayout.LayoutParams extentParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            extentParams.setMargins(dp(10), dp(10), 0, 0);
            photo.addView(extent, extentParams);
            recommend = text("★ 今日推荐", 10, 0xffecc88e);
            recommend.setPadding(dp(8), dp(3), dp(8), dp(3));
            recommend.setBackground(shape(0xee36252d, 0xee36252d, 12, 0xff9b7b46));
            FrameLayout.LayoutParams recommendParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
            recommendParams.setMargins(dp(8), 0, 0, dp(8));
            photo.addView(recommend, recommendParams);
            // The listener reads product when tapped rather than when created, so it always refers
            // to the latest bound item.
            welfareBadge = addWelfareBadge(photo, recommend);
            welfareBadge.setOnClickListener(view -> openListWelfareRules(product));
            name = text("", 13, 0xfff8eeea);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setLineSpacing(dp(3), 1f);
            LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = dp(10);
            addView(name, nameParams);
            tags = new Tags();
            LayoutParams tagsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tagsParams.topMargin = dp(7);
            tagsParams.bottomMargin = dp(7);
            addView(tags, tagsParams);
            // A fixed 8dp gap; its 1px width is exact, and the custom onMeasure honours its 8dp
            // height.
            addView(new View(activity), new LayoutParams(1, dp(8)));
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            price = catalogPrice(15);
            FrameLayout priceSlot = new FrameLayout(activity);
            priceSlot.setPadding(dp(1), 0, dp(4), 0);
            priceSlot.addView(price, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(26), Gravity.CENTER));
            // Weight 1 with zero width gives the price slot whatever width is left after the fixed
            // 82dp cart button.
            row.addView(priceSlot, new LinearLayout.LayoutParams(0, dp(40), 1f));
            cartButton = newCartButton();
            cartButton.setTextSize(11);
            row.addView(cartButton, new LinearLayout.LayoutParams(dp(82), dp(36)));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
            // The card, its photo and the cart button all pass the photo along with the product.
            setOnClickListener(v -> {
                if (product != null) openDetail(product, photo);
            });
            cartButton.setOnClickListener(v -> {
                if (product != null) add(product, photo);
            });
            photo.setOnClickListener(v -> {
                if (product != null) openDetail(product, photo);
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is taken from the spec whatever its mode, so the card always fills the width
            // offered by its parent.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int used = getPaddingTop() + getPaddingBottom();
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + params.leftMargin + params.rightMargin, params.width);
                // MATCH_PARENT and WRAP_CONTENT are negative, so those children are measured
                // UNSPECIFIED and take their natural height; only fixed heights such as the 8dp
                // spacer and the 40dp row are forced EXACTLY.
                int childHeightSpec = params.height >= 0 ?
                        MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) :
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                // Forces a fresh measure even when the specs match the previous pass, so a rebound
                // card picks up new text heights.
                child.forceLayout();
                child.measure(childWidthSpec, childHeightSpec);
                // Example: photo 200, name 40 plus 10 margin, tags 20 plus 14 margins, spacer 8
                // and row 40 give a total of 332.
                used += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            }
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // An AT_MOST limit is ignored, so the card can grow taller than its parent offers; an
            // EXACTLY height only raises the result.
            int height = mode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : 0;
            setMeasuredDimension(width, Math.max(used, height));
        }

        /**
         * value must be non-null. A first bind, a different id or a changed fingerprint triggers
         * the full rewrite. Otherwise only the cart, cover and welfare badge are repainted, which
         * leaves a matching item's text and any running cart animation untouched.
         */
        void bind(NativeCatalog.Product value) {
            boolean refresh = product == null || !product.id.equals(value.id)
                    || !product.fingerprint.equals(value.fingerprint);
            product = value;
            if (refresh) {
                ((CartButton) cartButton).feedback(false);
                cartButton.setTag(null);
                cartButton.setAlpha(1f);
                name.setText(value.name);
                paintCatalogPrice(price, value);
                boolean video = "video".equals(value.media);
                // optString gives an empty string when the key is absent, so a video with no
                // duration shows " 分钟"; a value of 12 shows "12 分钟".
                extent.setText(video ? value.json.optString("durationMinutes") + " 分钟" : "");
                extent.setVisibility(video ? VISIBLE : GONE);
                recommend.setVisibility(value.recommended ? VISIBLE : GONE);
                tags.labels(value.tags);
                setContentDescription(value.name);
            }
            paintCart(cartButton, value);
            photo.load(value.cover);
            paintWelfare();
        }

        void paintWelfare() {
            // The badge is bound first, then a read is queued with the photo, which also serves as
            // the view passed along.
            if (product == null) return;
            bindWelfareBadge(welfareBadge, product);
            queueWelfareRead(product, photo);
        }
    }

    /**
     * Horizontal search row: the photo takes 38% of the width and a copy column takes 62%, with
     * the price and a full-width cart button at the bottom.
     */
    private final class SingleResult extends LinearLayout {
        final Photo photo = new Photo(false, true, true);
        /**
         * Index 0 is used as the video duration label and index 1 as the recommend label, as bind
         * shows.
         */
        final TextView[] badges = searchBadges(photo);
        // Search uses the same compact benefit entrance.
        final NativeWelfareBadge welfareBadge = addWelfareBadge(photo, badges[1]);
        final LinearLayout copy = column();
        final TextView name = text("", 14, 0xfff8eeea);
        final TextView price = catalogPrice(18);
        final TextView cartButton = newCartButton(); // One full-width search action.
        final Tags tags = new Tags();
        NativeCatalog.Product product;

        SingleResult() {
            super(activity);
            setOrientation(HORIZONTAL);
            setBaselineAligned(false);
            setPadding(dp(12), dp(12), dp(12), dp(12));
            setBackground(shape(0xff30202e, 0xff221b26, 18, 0xff604051));
            photo.setBackground(shape(0xff312431, 0xff251d2a, 12, 0));
            addView(photo, new LayoutParams(0, dp(190), .38f));

            LayoutParams copyParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, .62f);
            copyParams.leftMargin = dp(12);
            addView(copy, copyParams);

            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setLineSpacing(dp(5), 1f);
            copy.addView(name);

            LayoutParams tagParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tagParams.topMargin = dp(7);
            copy.addView(tags, tagParams);
            // This weighted spacer absorbs the extra height once onMeasure stretches the column,
            // which pushes the price and button to the bottom.
            copy.addView(new View(activity), new LayoutParams(1, 0, 1f));

            LayoutParams priceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(26));
            priceParams.gravity = Gravity.CENTER_HORIZONTAL;
            priceParams.topMargin = dp(10);
            copy.addView(price, priceParams);

            cartButton.setTextSize(12);
            LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(38));
            buttonParams.topMargin = dp(8);
            copy.addView(cartButton, buttonParams);

            setOnClickListener(v -> {
                if (product != null) openDetail(product, photo);
            });
            photo.setOnClickListener(v -> {
                if (product != null) openDetail(product, photo);
            });
            cartButton.setOnClickListener(v -> {
                if (product != null) add(product, photo);
            });
            welfareBadge.setOnClickListener(v -> openListWelfareRules(product));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Cover and copy share the taller of the minimum cover height and the copy height.
            int sharedHeight = Math.max(dp(190), copy.getMeasuredHeight());
            // Widths from the first pass are kept EXACTLY. Example: copy at 150dp gives both
            // children 190dp and a row of 214dp; copy at 230dp gives 230dp and a row of 254dp.
            photo.measure(MeasureSpec.makeMeasureSpec(photo.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(sharedHeight, MeasureSpec.EXACTLY));
            copy.measure(MeasureSpec.makeMeasureSpec(copy.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(sharedHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(getMeasuredWidth(), sharedHeight + getPaddingTop() + getPaddingBottom());
        }

        /**
         * Uses the same refresh rule as Card.bind. Unlike the card, it does not clear the cart
         * button's tag or alpha.
         */
        void bind(NativeCatalog.Product value) {
            boolean refresh = product == null || !product.id.equals(value.id)
                    || !product.fingerprint.equals(value.fingerprint);
            product = value;
            if (refresh) {
                ((CartButton) cartButton).feedback(false);
                name.setText(value.name);
                paintCatalogPrice(price, value);
                tags.labels(value.tags);
                boolean video = "video".equals(value.media);
                badges[0].setText(video ? value.json.optString("durationMinutes") + " 分钟" : "");
                badges[0].setVisibility(video ? VISIBLE : GONE);
                badges[1].setVisibility(value.recommended ? VISIBLE : GONE);
                setContentDescription(value.name);
            }
            paintCart();
            photo.load(value.cover);
            paintWelfare();
        }

        void paintWelfare() {
            if (product == null) return;
            bindWelfareBadge(welfareBadge, product);
            queueWelfareRead(product, photo);
        }

        void paintCart() {
            // The outer method has to be qualified, because this inner method named paintCart
            // hides every outer method of that name.
            if (product != null) NativeStorefront.this.paintCart(cartButton, product);
        }

        /**
         * Cancels the cover request held in photo.image and settles the cart label at its resting
         * position.
         */
        void recycle() {
            images.cancel(photo.image);
            ((CartButton) cartButton).feedback(false);
        }
    }

    /**
     * Cart button that reuses one gradient background and can slide its label up 2dp into place.
     */
    private final class CartButton extends TextView {
        private final GradientDrawable material =
                shape(0xffbd527d, 0xff883b5c, 13, 0xffce80a0);
        private ValueAnimator labelAnimator;
        /**
         * 1 is the resting position; 0 draws the label 2dp lower.
         */
        private float labelProgress = 1f;
        /**
         * False until the first call to added, so that first call always sets the background, even
         * for false, which equals the default addedState.
         */
        private boolean materialReady;
        private boolean addedState;

        CartButton() {
            super(activity);
        }

        void added(boolean added, boolean animated) {
            // Repeating the current state returns early, so rebinding while scrolling does not
            // restart the slide.
            if (materialReady && addedState == added) return;
            materialReady = true;
            addedState = added;
            // Keep the material allocation-free during scrolling.
            setBackground(material);
            feedback(animated);
        }

        void feedback(boolean animated) {
            // Cancelling first stops an older animator from writing labelProgress after this call
            // resets it.
            if (labelAnimator != null) {
                labelAnimator.cancel();
                labelAnimator = null;
            }
            labelProgress = 1f;
            // areAnimatorsEnabled is false when the system animation scale is off; the label then
            // snaps to rest with no motion.
            if (animated && ValueAnimator.areAnimatorsEnabled()) {
                labelProgress = 0f;
                labelAnimator = ValueAnimator.ofFloat(0f, 1f);
                labelAnimator.setDuration(220);
                labelAnimator.setInterpolator(
                        new PathInterpolator(.22f, .80f, .24f, 1f));
                labelAnimator.addUpdateListener(value -> {
                    labelProgress = (float) value.getAnimatedValue();
                    invalidate();
                });
                labelAnimator.start();
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = canvas.save();
            // Offset is 2dp times (1 - progress): 2dp at 0, 1dp at 0.5 and 0 at rest. Saving and
            // restoring the canvas keeps the shift from reaching later drawing.
            canvas.translate(0f, dp(2) * (1f - labelProgress));
            super.onDraw(canvas);
            canvas.restoreToCount(count);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Ends any running slide so that a detached button does not keep invalidating itself,
            // and leaves its label at rest.
            feedback(false);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Strokes four rounded corner brackets around the price, with a stroke of 0.8dp but never less
     * than 1px.
     */
    private static final class CatalogPriceFrame extends Drawable {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path frame = new Path();
        private final float density;

        CatalogPriceFrame(float density, int color) {
            this.density = density;
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(Math.max(1f, density * .80f));
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setColor(color);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // Half the stroke width keeps the line inside the bounds, and one extra dp of margin
            // is added. Example at density 2 with bounds 100 by 52: stroke 1.6, inset 2.8, left
            // 2.8, right 97.2, arm min(12, 31.47) = 12, curve 5. With a width of 20, arm becomes
            // 4.8 and curve is capped to 4.8.
            float inset = ink.getStrokeWidth() / 2f + density;
            float left = bounds.left + inset;
            float right = bounds.right - inset;
            float top = bounds.top + inset;
            float bottom = bounds.bottom - inset;
            float arm = Math.max(0f, Math.min(density * 6f,
                    (right - left) / 3f));
            float curve = Math.min(density * 2.5f, arm);

            // rewind reuses the path's storage, and the path is rebuilt only here, so draw never
            // allocates.
            frame.rewind();
            // Each corner is its own subpath: a line along the vertical edge, a quadratic turn
            // through the corner point, then a line along the horizontal edge out to arm.
            frame.moveTo(left, top + arm);
            frame.lineTo(left, top + curve);
            frame.quadTo(left, top, left + curve, top);
            frame.lineTo(left + arm, top);

            frame.moveTo(right, top + arm);
            frame.lineTo(right, top + curve);
            frame.quadTo(right, top, right - curve, top);
            frame.lineTo(right - arm, top);

            frame.moveTo(left, bottom - arm);
            frame.lineTo(left, bottom - curve);
            frame.quadTo(left, bottom, left + curve, bottom);
            frame.lineTo(left + arm, bottom);

            frame.moveTo(right, bottom - arm);
            frame.lineTo(right, bottom - curve);
            frame.quadTo(right, bottom, right - curve, bottom);
            frame.lineTo(right - arm, bottom);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(frame, ink);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and the color filter change only the stroke paint; getOpacity reports
            // translucent because only thin strokes are painted.
            ink.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            ink.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Visual handoff from the selected catalog card to the matching detail
     * cover. Only the product identity and current cover address authorize
     * the bitmap; stale product state never receives an unexpected photo.
     */
    static final class DetailSeed {
        final String id;
        final String address;
        final Bitmap bitmap;
        final float aspect;

        DetailSeed(String id, String address, Bitmap bitmap,
                float aspect) {
            this.id = id;
            this.address = address;
            this.bitmap = bitmap;
            // NaN, infinities, zero and negative values all become 0; 1.5 is kept.
            this.aspect = Float.isFinite(aspect) && aspect > 0f
                    ? aspect : 0f;
        }

        /**
         * product and its id must be non-null. Objects.equals lets a null cover match a null
         * address.
         */
        boolean matches(NativeCatalog.Product product) {
            return product.id.equals(id)
                    && Objects.equals(product.cover, address);
        }
    }

    /**
     * Popover whose top padding leaves room for an upward pointer drawn above the label; the tags
     * let the label and popover be found by tag.
     */
    private final class HelpPopover extends FrameLayout {
        final int pointerHeight;
        final float anchorX;
        final Path pointer = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean closing;

        HelpPopover(String copy, float anchorX) {
            super(activity);
            this.anchorX = anchorX;
            pointerHeight = dp(7);
            setTag("home-help-popover");
            setPadding(0, pointerHeight, 0, 0);
            setElevation(dp(6));
            setClickable(true);

            TextView label = text(copy, 14, 0xfff5dfe3);
            label.setTag("home-help-copy");
            label.setLineSpacing(dp(7), 1f);
            label.setPadding(dp(16), dp(14), dp(16), dp(14));
            label.setBackground(shape(0xff352333, 0xff352333, 14,
                    0xff87586f));
            addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children are drawn first, so the pointer covers the label's top border where the two
            // meet.
            super.dispatchDraw(canvas);
            float half = dp(7);
            // 21dp is the 7dp half base plus the label's 14dp corner radius, so the base stays on
            // the straight part of the top edge; an anchor of 5 becomes 21dp. In a popover
            // narrower than 42dp, max picks 21dp.
            float x = Math.max(dp(21), Math.min(getWidth() - dp(21), anchorX));
            pointer.reset();
            // The filled base sits 2dp inside the label and hides its border under the pointer;
            // the apex is at pointerHeight - 6dp, which is 1dp from the top.
            pointer.moveTo(x - half, pointerHeight + dp(2));
            pointer.lineTo(x, pointerHeight - dp(6));
            pointer.lineTo(x + half, pointerHeight + dp(2));
            pointer.close();
            paint.setColor(0xff352333);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pointer, paint);

            // The path is left open this time, so only the two slanted sides are stroked in the
            // border color, and the base stays open into the label.
            pointer.reset();
            pointer.moveTo(x - half, pointerHeight + .5f);
            pointer.lineTo(x, pointerHeight - dp(6));
            pointer.lineTo(x + half, pointerHeight + .5f);
            paint.setColor(0xff87586f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Math.max(1, dp(1)));
            canvas.drawPath(pointer, paint);
        }
    }

    /**
     * Draws a padlock centered in its bounds and is kept out of the accessibility tree.
     */
    private final class PreviewLockIcon extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        PreviewLockIcon() {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() * .5f;
            float cy = getHeight() * .5f;
            ink.setColor(0xffe9bacd);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(dp(2));
            ink.setStrokeCap(Paint.Cap.ROUND);
            // The body is 20dp by 13dp. The arc starts at 180 degrees and sweeps 180, which draws
            // the upper half of a 12dp circle as the shackle; the two lines drop its legs to the
            // body, and the last line is the keyhole.
            canvas.drawRoundRect(cx - dp(10), cy - dp(1),
                    cx + dp(10), cy + dp(12), dp(3), dp(3), ink);
            canvas.drawArc(cx - dp(6), cy - dp(12),
                    cx + dp(6), cy, 180f, 180f, false, ink);
            canvas.drawLine(cx - dp(6), cy - dp(6),
                    cx - dp(6), cy - dp(1), ink);
            canvas.drawLine(cx + dp(6), cy - dp(6),
                    cx + dp(6), cy - dp(1), ink);
            canvas.drawLine(cx, cy + dp(4), cx, cy + dp(6), ink);
        }
    }

    /**
     * A feed window: the first visible position, its top offset and the
     * number of items loaded.
     */
    private static final class FeedViewport {
        final int first;
        final int top;
        final int limit;

        /**
         * Values are stored exactly as given, without range checks.
         */
        FeedViewport(int first, int top, int limit) {
            this.first = first;
            this.top = top;
            this.limit = limit;
        }
    }

}
