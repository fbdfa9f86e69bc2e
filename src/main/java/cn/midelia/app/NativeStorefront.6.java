/*
 * Builds and runs a product detail page inside a storefront frame. Each public entry point,
 * openProduct or restoreProduct, funnels through chained openDetail overloads into one builder.
 * The builder closes any current detail, then assembles a toolbar and a scrolling body holding the
 * cover, title, metrics, previews, download state and a welfare panel or a cart and points panel.
 * It attaches the page hidden, and a pre-draw listener reveals it once the cover is ready or a
 * deadline passes. The fields selected, detail, detailReady and closed are shared state: callbacks
 * check them to tell whether their page is still the current one.
 */
package cn.midelia.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Objects;
import org.json.JSONObject;

/**
 * A frame that hosts a product list and, over it in pages, at most one detail page at a time,
 * whose views and listeners are tracked in the fields below.
 */
final class NativeStorefront extends FrameLayout {
    private AssociatedDetail associatedReturn;
    /**
     * Checked by the pre-draw listener, the cover click and the deferred callbacks so that none of
     * them act after this storefront is closed.
     */
    private boolean closed;
    private ScrollView detail;
    private TextView detailCart;
    private LinearLayout detailPage;
    /**
     * The pending reveal listener for the current detail; the listener compares itself with this
     * field, so one replaced by a newer detail does nothing.
     */
    private ViewTreeObserver.OnPreDrawListener detailReady;
    /**
     * The observer that detailReady was registered on, kept next to it.
     */
    private ViewTreeObserver detailReadyObserver;
    private NativeWelfarePanel detailWelfare;
    private Dialog gallery;
    /**
     * Decides in paintDetailPreviews whether the real preview strip or the locked placeholder
     * fills the preview section.
     */
    private boolean ownershipVerified;
    private TextView pointsAction;
    private TextView pointsBalance;
    private TextView pointsCost;
    /**
     * Non-null once a real preview strip is built; paintDetailPreviews uses it both to avoid
     * rebuilding and to know there is a strip to tear down.
     */
    private HorizontalScrollView previewStrip;
    /**
     * Product of the open detail; openDetail closes the previous detail before replacing it, and
     * closePrivateAlbum compares its id.
     */
    private NativeCatalog.Product selected;
    private String owner;
    private final Handler ui;
    private final boolean detailOnly;
    private final Activity activity;
    private final Host host;
    private final String authorName;
    private final Typeface editorial;
    private final NativeImages images;
    private final FrameLayout pages;
    private final ListView list;
    private final NativeTabBar bottomNav;

    /**
     * Carries a bitmap and aspect captured from a list cell, so a detail can open with an image
     * already in hand instead of waiting for a decode.
     */
    static final class DetailSeed {
        final String id;
        final String address;
        final Bitmap bitmap;
        final float aspect;
        DetailSeed(String id, String address,
                   Bitmap bitmap, float aspect) {
            this.id = id;
            this.address = address;
            this.bitmap = bitmap;
            // Non-finite or non-positive aspects become 0, which the cover treats as no hint: NaN
            // gives 0f, while 1.5f is kept.
            this.aspect = Float.isFinite(aspect)
                    && aspect > 0f ? aspect : 0f;
        }

        /**
         * A seed applies only to the same id and the same cover address; Objects.equals lets two
         * null covers match.
         */
        boolean matches(NativeCatalog.Product product) {
            return product.id.equals(id)
                    && java.util.Objects.equals(product.cover,
                    address);
        }
    }

    /**
     * Only children currently attached to the list are walked, so recycled rows are skipped;
     * afterwards welfare reads are queued for whatever is visible.
     */
    private void bindVisibleImages() {
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child instanceof Row) {
                Row row = (Row) child;
                row.one.photo.retry();
                // The second cell of a row is retried only when shown, since a row can hold a
                // single product.
                if (row.two.getVisibility() == VISIBLE) {
                    row.two.photo.retry();
                }
            } else if (child instanceof SingleResult) {
                ((SingleResult) child).photo.retry();
            }
        }
        queueVisibleWelfareReads();
    }

    /**
     * Ignores ids other than the open product's, so a close request for another album leaves the
     * current detail alone.
     */
    void closePrivateAlbum(String productId) {
        if (selected != null && selected.id.equals(productId)) {
            closeDetail(false);
        }
    }

    /**
     * Both of these overloads open without a source photo, so preserveSource ends up false and the
     * page is shown as soon as it is built.
     */
    void openProduct(NativeCatalog.Product product) {
        openDetail(product, null);
    }

    void openProduct(NativeCatalog.Product product, ImageView view) {
        openDetail(product, null);
    }

    /**
     * The seed's bitmap is used only when the seed matches the product and the bitmap is still
     * live; otherwise a full preview is fetched for the cover. A matching seed with aspect 0 still
     * leaves the cover to fall back on the image's natural aspect.
     */
    void openProduct(NativeCatalog.Product product, DetailSeed seed, Runnable ready) {
        boolean seeded = seed != null && seed.matches(product);
        openDetail(product,
                seeded && seed.bitmap != null && !seed.bitmap.isRecycled() ? seed.bitmap
                : images.completePreview(product.cover), null, true, true,
                seeded ? seed.aspect : images.naturalAspect(product.cover), ready);
    }

    /**
     * Rebuilds the product from saved JSON and reopens it without animation; any parse failure
     * returns false and opens nothing.
     */
    boolean restoreProduct(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        NativeCatalog.Product product;
        try {
            product = new NativeCatalog.Product(new JSONObject(bundle.getString("nativeProduct", "")));
        } catch (Exception e) {
            return false;
        }
        // Absent keys give scroll 0 (the top) and gallery -1, meaning no gallery was open.
        int scrollY = bundle.getInt("nativeDetailY");
        int galleryIndex = bundle.getInt("nativeGallery", -1);
        openDetail(product, null, null, false, false, images.naturalAspect(product.cover), null, () -> {
            // The identity check on product makes sure a newer detail has not replaced this one
            // before the scroll and gallery state are applied.
            if (!closed && selected == product && detail != null) {
                detail.scrollTo(0, scrollY);
                if (galleryIndex >= 0) {
                    // The gallery is reopened only after the host signals it may be, and the same
                    // checks are repeated because the page can change in between.
                    host.restoreGallery(() -> {
                        if (!closed && selected == product && detail != null) {
                            showGallery(galleryIndex);
                        }
                    });
                }
            }
        });
        return true;
    }

    private void openDetail(NativeCatalog.Product product) {
        openDetail(product, null);
    }

    /**
     * The Photo argument only sets preserveSource; the overloads below fill in defaults until the
     * full builder is reached.
     */
    private void openDetail(NativeCatalog.Product product, Photo photo) {
        openDetail(product, images.completePreview(product.cover), null, false, true,
                images.naturalAspect(product.cover), null, null, photo != null);
    }

    private void openDetail(NativeCatalog.Product product, Bitmap bitmap, RectF sourceBounds, boolean fromSeed,
            boolean animate) {
        openDetail(product, bitmap, sourceBounds, fromSeed, animate, images.naturalAspect(product.cover), null);
    }

    private void openDetail(NativeCatalog.Product product, Bitmap bitmap, RectF sourceBounds, boolean fromSeed,
            boolean animate, float aspect, Runnable ready) {
        openDetail(product, bitmap, sourceBounds, fromSeed, animate, aspect, ready, null);
    }

    private void openDetail(NativeCatalog.Product product, Bitmap bitmap, RectF sourceBounds, boolean fromSeed,
            boolean animate, float aspect, Runnable ready, Runnable bodyRestored) {
        openDetail(product, bitmap, sourceBounds, fromSeed, animate, aspect, ready, bodyRestored, false);
    }

    /**
     * Needs the storefront not to be closed. The page is built invisible and revealed later by the
     * pre-draw listener, so ready and bodyRestored run after the reveal, never during this call.
     */
    private void openDetail(NativeCatalog.Product selected, Bitmap bitmap, RectF sourceBounds, boolean fromSeed,
            boolean animate, float aspect, Runnable ready, Runnable bodyRestored, boolean preserveSource) {
        // The page stays hidden until the cover has decoded or this deadline has passed.
        long coverDeadline = SystemClock.uptimeMillis() + 180L;
        // Pending reveal listeners, help, closing animations and cover motion are finished first,
        // so that none of them acts on the new page.
        clearDetailReady();
        dismissHelp();
        finishClosingDetail();
        finishCoverMotion();
        // A zero-distance smooth scroll stops any fling still running on the list beneath.
        list.smoothScrollBy(0, 0);
        hideKeyboard();
        // The previous detail has to be closed while selected still points to it, before the field
        // is reassigned.
        if (this.selected != null) {
            closeDetail(false);
        }
        this.selected = selected;
        syncScrollTop();
        paintConnection();
        trace("DETAIL_ENTER");
        detail = new ScrollView(activity);
        detail.setFillViewport(false);
        detail.setBackground(null);
        // Mode 2 is OVER_SCROLL_NEVER.
        detail.setOverScrollMode(2);
        AppScrollStyle.apply(detail);
        LinearLayout body = column();
        body.setPadding(dp(20.0F), dp(10.0F), dp(20.0F), dp(22.0F));
        detail.addView(body);
        // INVISIBLE rather than GONE, so the body keeps its measured size while it waits for the
        // reveal.
        body.setVisibility(4);
        bottomNav.insetScroll(detail, 0);
        detailPage = new LinearLayout(activity);
        detailPage.setOrientation(1);
        detailPage.setBackground(getBackground() == null
                ? new NativeBrandSurface(activity, NativeBrandSurface.Kind.PAGE)
                : new NativeCatalogMaterial.Background());
        attachDetailSwipe(detailPage);
        FrameLayout toolbar = new FrameLayout(activity);
        toolbar.setTag("detail-toolbar");
        String backLabel;
        // Label priority runs return-to-unlock-rules, then cart in detail-only mode, then home
        // when there is no author name, and author otherwise.
        if (associatedReturn != null) {
            backLabel = "返回解锁规则";
        } else if (detailOnly) {
            backLabel = "返回购物车";
        } else if (authorName.isEmpty()) {
            backLabel = "返回首页";
        } else {
            backLabel = "返回作者";
        }
        TextView back = text("‹  " + backLabel, 14.0F, -1459507);
        back.setTag("detail-back");
        back.setContentDescription(backLabel);
        back.setGravity(17);
        back.setBackground(new ColorDrawable(0));
        NativeDisclosure.styleTrigger(back);
        // The long return label is shrunk uniformly from 14sp down to 11sp in 1sp steps so it fits
        // on one line.
        if (associatedReturn != null) {
            back.setSingleLine(true);
            back.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, 2);
        }
        int backWidth = dp(detailOnly ? 110.0F : 96.0F);
        back.setOnClickListener(view -> requestDetailClose());
        // 8388627 is START or CENTER_VERTICAL, pinning the back control to the leading edge.
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(backWidth, dp(48.0F), 8388627);
        backParams.setMarginStart(dp(16.0F));
        toolbar.addView(back, backParams);
        // Starts GONE (8); both purchase badges share the centre slot of the toolbar.
        TextView purchasedBadge = text("已购", 12.0F, -1459507);
        purchasedBadge.setTag("detail-purchased-badge");
        purchasedBadge.setSingleLine(true);
        purchasedBadge.setGravity(17);
        purchasedBadge.setPadding(dp(9.0F), dp(4.0F), dp(9.0F), dp(4.0F));
        purchasedBadge.setBackground(shape(-11521724, -13031885, 99, -9023132));
        purchasedBadge.setVisibility(8);
        purchasedBadge.setDefaultFocusHighlightEnabled(false);
        purchasedBadge.setOnClickListener(view -> showPurchaseOrderPrompt(selected));
        toolbar.addView(purchasedBadge, new FrameLayout.LayoutParams(-2, -2, 17));
        // The welfare badge appears only for claimable items that are not video.
        if (selected.welfareClaimEnabled && !"video".equals(selected.media)) {
            NativeWelfareBadge badge = new NativeWelfareBadge(activity, false);
            badge.setTag("detail-welfare-badge");
            toolbar.addView(badge, new FrameLayout.LayoutParams(-2, -2, 17));
        }
        if (!selected.welfareClaimEnabled) {
            TextView notPurchasedBadge = text("未购买", 12.0F, -4609104);
            notPurchasedBadge.setTag("detail-not-purchased-badge");
            notPurchasedBadge.setSingleLine(true);
            notPurchasedBadge.setGravity(17);
            notPurchasedBadge.setPadding(dp(9.0F), dp(4.0F), dp(9.0F), dp(4.0F));
            notPurchasedBadge.setBackground(shape(-13424845, -14015954, 99, -10269860));
            notPurchasedBadge.setVisibility(8);
            toolbar.addView(notPurchasedBadge, new FrameLayout.LayoutParams(-2, -2, 17));
        }
        if (!selected.previews.isEmpty()) {
            TextView previewsJump = text("预览 " + selected.previews.size() + " 张 ↓", 13.0F, -4609104);
            previewsJump.setSingleLine(true);
            previewsJump.setEllipsize(TextUtils.TruncateAt.END);
            previewsJump.setMaxWidth(dp(116.0F));
            previewsJump.setGravity(17);
            previewsJump.setPadding(dp(10.0F), 0, dp(8.0F), 0);
            previewsJump.setTag("detail-previews");
            previewsJump.setContentDescription("查看下方 " + selected.previews.size() + " 张预览");
            NativeDisclosure.styleTrigger(previewsJump);
            // Does nothing if the detail has closed or has no preview section; otherwise it
            // scrolls to 12dp above the section, clamped at 0. A section top of 8dp scrolls to 0.
            previewsJump.setOnClickListener(view -> {
                View section;
                if (detail == null) {
                    section = null;
                } else {
                    section = detail.findViewWithTag("detail-preview-section");
                }
                if (section == null) {
                    return;
                }
                int target = Math.max(0, section.getTop() - dp(12.0F));
                // Jumps instantly when system animations are disabled.
                if (ValueAnimator.areAnimatorsEnabled()) {
                    detail.smoothScrollTo(0, target);
                } else {
                    detail.scrollTo(0, target);
                }
            });
            // 8388629 is END or CENTER_VERTICAL.
            FrameLayout.LayoutParams jumpParams = new FrameLayout.LayoutParams(-2, dp(42.0F), 8388629);
            jumpParams.setMarginEnd(dp(20.0F));
            toolbar.addView(previewsJump, jumpParams);
        }
        detailPage.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(48.0F)));
        // Height 0 with weight 1 lets the scroll view fill everything below the 48dp toolbar.
        detailPage.addView(detail, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        Photo cover = new Photo(false, true, false, true);
        cover.naturalAspect = true;
        cover.immediateReveal = true;
        // The ratio comes from a valid hint first, then the image's natural aspect, then 0.74. For
        // example, a NaN hint and a natural aspect of 0 give 0.74.
        cover.naturalHint = Float.isFinite(aspect) && aspect > 0.0F ? aspect : 0.0F;
        cover.ratio = cover.naturalHint > 0.0F ? cover.naturalHint : images.naturalAspect(selected.cover);
        if (cover.ratio <= 0.0F) {
            cover.ratio = 0.74F;
        }
        cover.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setTag("detail-cover");
        body.addView(cover, new LinearLayout.LayoutParams(-1, -2));
        cover.load(selected.cover,
                bitmap != null && !bitmap.isRecycled() ? bitmap : images.completePreview(selected.cover));
        TextView title = text(selected.name, 24.0F, -463126);
        title.setTag("detail-product-title");
        title.setTypeface(editorial);
        title.setGravity(1);
        title.setTextAlignment(4);
        title.setBreakStrategy(2);
        title.setHyphenationFrequency(0);
        title.setLineSpacing(dp(4.0F), 1.0F);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(20.0F);
        titleParams.bottomMargin = dp(14.0F);
        body.addView(title, titleParams);
        if (!selected.description.isEmpty()) {
            TextView description = text(selected.description, 14.0F, -4609104);
            description.setTag("detail-product-description");
            description.setGravity(17);
            description.setBreakStrategy(2);
            description.setPadding(0, 0, 0, dp(16.0F));
            body.addView(description, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout metrics = new LinearLayout(activity);
        metrics.setTag("detail-product-metrics");
        // Each entry is "value\nlabel".
        String[] metricTexts = {selected.count + " 张\n图片数量",
                new StringBuilder().append(selected.welfareClaimEnabled ? "免费" : catalogPoints(selected))
                .append("\n兑换价格").toString(),
                NativeDeliveryFormat.delivery(selected.delivery, selected.media, selected.deliveryFormat)
                + "\n交付方式"};
        if ("video".equals(selected.media)) {
            metricTexts[0] = selected.json.optString("durationMinutes") + " 分钟\n视频总时长";
        }
        View topDivider = new View(activity);
        topDivider.setBackgroundColor(678320236);
        body.addView(topDivider, new LinearLayout.LayoutParams(-1, dp(1.0F)));
        metrics.setPadding(0, dp(18.0F), 0, dp(18.0F));
        // Exactly three entries are laid out at equal weight; each is expected to split into two
        // pieces.
        for (int index = 0; index < 3; index++) {
            String[] lines = metricTexts[index].split("\n");
            LinearLayout metric = column();
            TextView value = text(lines[0], 17.0F, -463126);
            value.setTypeface(Typeface.DEFAULT, 1);
            value.setGravity(17);
            metric.addView(value, new LinearLayout.LayoutParams(-1, -2));
            TextView label = text(lines[1], 12.0F, -4609104);
            label.setGravity(17);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = dp(8.0F);
            metric.addView(label, labelParams);
            metrics.addView(metric, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        body.addView(metrics, new LinearLayout.LayoutParams(-1, -2));
        View bottomDivider = new View(activity);
        bottomDivider.setBackgroundColor(678320236);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1.0F));
        dividerParams.bottomMargin = dp(20.0F);
        body.addView(bottomDivider, dividerParams);
        // The section is already under detail when paintDetailPreviews runs, since that method
        // finds it by tag through detail.
        if (!selected.previews.isEmpty()) {
            LinearLayout previewSection = column();
            previewSection.setTag("detail-preview-section");
            body.addView(previewSection, new LinearLayout.LayoutParams(-1, -2));
            paintDetailPreviews();
        }
        TextView downloadState = text("", 14.0F, -4609104);
        downloadState.setTag("detail-download-state");
        downloadState.setGravity(17);
        downloadState.setLineSpacing(dp(4.0F), 1.0F);
        downloadState.setPadding(0, dp(4.0F), 0, dp(12.0F));
        // The minimum height keeps space for the state line even before any text is set.
        downloadState.setMinimumHeight(dp(44.0F));
        downloadState.setDefaultFocusHighlightEnabled(false);
        downloadState.setOnClickListener(view -> showPurchaseOrderPrompt(selected));
        body.addView(downloadState);
        if (displayPurchased(selected)) {
            host.snapshot();
        }
        // Runs after the download state and the badges are in the tree.
        paintDetailPurchase();
        if (selected.welfareClaimEnabled) {
            detailWelfare = makeWelfarePanel(selected, false);
            updateWelfarePanel(detailWelfare, selected);
            LinearLayout.LayoutParams welfareParams = new LinearLayout.LayoutParams(-1, -2);
            welfareParams.bottomMargin = dp(14.0F);
            body.addView(detailWelfare, welfareParams);
        }
        // Cart and points controls exist only for zip delivery that is not claimable, and the
        // detailCart and points fields are assigned only in this branch.
        if ("zip".equals(selected.delivery) && !selected.welfareClaimEnabled) {
            detailCart = newCartButton();
            detailCart.setTag("detail-add-cart");
            detailCart.setOnClickListener(view -> add(selected, true, null));
            LinearLayout.LayoutParams cartParams = new LinearLayout.LayoutParams(-1, dp(48.0F));
            cartParams.bottomMargin = dp(12.0F);
            body.addView(detailCart, cartParams);
            paintCart(detailCart, selected);
            LinearLayout pointsPanel = new LinearLayout(activity);
            pointsPanel.setTag("detail-points-panel");
            pointsPanel.setGravity(16);
            pointsPanel.setPadding(dp(14.0F), dp(14.0F), dp(14.0F), dp(14.0F));
            pointsPanel.setBackground(shape(-13031884, -14016466, 15, -10337708));
            LinearLayout pointsText = column();
            pointsCost = text("", 15.0F, -463126);
            pointsCost.setTypeface(Typeface.DEFAULT, 1);
            pointsCost.setGravity(8388611);
            pointsText.addView(pointsCost, new LinearLayout.LayoutParams(-1, -2));
            pointsBalance = text("", 12.0F, -4609104);
            pointsBalance.setGravity(8388611);
            LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(-1, -2);
            balanceParams.topMargin = dp(7.0F);
            pointsText.addView(pointsBalance, balanceParams);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            textParams.setMarginEnd(dp(12.0F));
            pointsPanel.addView(pointsText, textParams);
            pointsAction = button("", false);
            pointsAction.setTag("detail-points-action");
            pointsAction.setMinimumHeight(dp(48.0F));
            // The button's current background becomes the ripple content, with a white rounded
            // mask at 13dp so the ripple stays inside the corners.
            Drawable current = pointsAction.getBackground().getCurrent();
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(-1);
            mask.setCornerRadius(dp(13.0F));
            pointsAction.setBackground(new RippleDrawable(ColorStateList.valueOf(1307952095), current, mask));
            pointsAction.setOnClickListener(view -> detailPurchase(selected));
            pointsPanel.addView(pointsAction, new LinearLayout.LayoutParams(dp(96.0F), -2));
            body.addView(pointsPanel, new LinearLayout.LayoutParams(-1, -2));
            // Called after all three points views are assigned.
            paintPoints();
        }
        pages.addView(detailPage, new FrameLayout.LayoutParams(-1, -1));
        // When preserving the source the page stays hidden until reveal, unless this is
        // detail-only mode with no associated return; every other case shows the detail list at
        // once while the body is still invisible.
        if (preserveSource && (!detailOnly || associatedReturn != null)) {
            detailPage.setVisibility(4);
        } else {
            showDetailList(false);
        }
        // Captured so later callbacks can tell whether a newer detail has replaced this one.
        ScrollView opened = detail;
        detailReadyObserver = opened.getViewTreeObserver();
        detailReady = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Every path returns true, so drawing is never blocked; a page that should not
                // show yet stays invisible instead.
                if (NativeStorefront.this.detailReady != this) {
                    return true;
                }
                // A replaced or closed detail makes the listener remove itself.
                if (NativeStorefront.this.detail == opened && !NativeStorefront.this.closed) {
                    if (opened.getWidth() != 0 && opened.getHeight() != 0) {
                        // Waits until the cover's main load finishes or the deadline passes. At
                        // 100ms with the load unfinished it waits; at 180ms it reveals unless a
                        // settled source still lacks its first frame.
                        if (SystemClock.uptimeMillis() < coverDeadline && !cover.mainFinished) {
                            return true;
                        }
                        if (cover.sourceSettled && !cover.firstFrameReady()) {
                            return true;
                        }
                        cover.detailFrameShown = true;
                        NativeStorefront.this.clearDetailReady();
                        NativeStorefront.this.detailPage.setVisibility(0);
                        body.setVisibility(0);
                        // The presenting animation runs only when animation was requested, the
                        // source is preserved and this view is on screen.
                        if (animate && preserveSource && NativeStorefront.this.isShown()) {
                            NativeStorefront.this.presentDetail();
                        } else {
                            NativeStorefront.this.showDetailList(false);
                        }
                        // bodyRestored runs before ready, so a restored scroll position is in
                        // place before the caller is told.
                        if (bodyRestored != null) {
                            bodyRestored.run();
                        }
                        if (ready != null) {
                            ready.run();
                        }
                        return true;
                    }
                    return true;
                }
                NativeStorefront.this.clearDetailReady();
                return true;
            }
        };
        detailReadyObserver.addOnPreDrawListener(detailReady);
        // Tapping a drawn cover opens the gallery at index 0. A cover whose source settled without
        // a drawable has its flags reset and its load retried, and taps are ignored while it
        // awaits layout.
        cover.setOnClickListener(view -> {
            if (!closed && detail == opened && !cover.awaitingCoverLayout) {
                if (cover.image.getDrawable() != null) {
                    showGallery(0);
                } else if (cover.sourceSettled) {
                    cover.sourceSettled = cover.mainFinished = false;
                    cover.loading();
                    cover.retry();
                }
            }
        });
        // Forces a redraw at the deadline so the waiting pre-draw check runs again.
        ui.postAtTime(() -> {
            if (!closed && detail == opened && detailReady != null) {
                pages.invalidate();
            }
        }, coverDeadline);
        host.detail(selected);
        if (selected.welfareClaimEnabled) {
            // The welfare state is requested for the current owner only for claimable items.
            host.welfareRead(selected.id, owner);
        }
        traceFirstFrame(detail, "DETAIL_FRAME");
    }

    /**
     * Running it twice with the same ownershipVerified value changes nothing the second time.
     * Verified ownership builds the strip once, replacing the placeholder.
     */
    private void paintDetailPreviews() {
        if (detail != null && selected != null) {
            LinearLayout section = (LinearLayout) detail.findViewWithTag("detail-preview-section");
            if (section == null) {
                return;
            }
            if (ownershipVerified) {
                if (previewStrip != null) {
                    return;
                }
                section.removeAllViews();
                addPreviewStrip(section, selected);
            } else {
                // Losing verification releases the strip's pictures, clears the section and
                // dismisses an open preview dialog at once before the placeholder is added.
                if (previewStrip != null) {
                    releasePictures(section);
                    previewStrip = null;
                    section.removeAllViews();
                    if (gallery instanceof NativeGalleryMotion.PreviewDialog) {
                        ((NativeGalleryMotion.PreviewDialog) gallery).dismissImmediately();
                    }
                }
                // The placeholder is added only to an empty section, so repeated calls do not
                // stack copies.
                if (section.getChildCount() == 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, previewPhotoHeight());
                    params.bottomMargin = dp(16.0F);
                    section.addView(lockedPreviews(), params);
                }
            }
        }
    }
}
