/*
 * Hosts two inner views for the storefront: FittedCopy, a text view that refits its caption to the
 * width it is measured at, and Photo, a rounded image frame that shows placeholder, loading,
 * failure and no-cover states around an asynchronous load through images. A Photo starts in the
 * loading state, takes a source through load, and asks images for the picture from retry once it
 * has a non-zero size. The completion callback then reveals the image, resizes the frame to the
 * cover's aspect, or shows a failure state. The Photo reads shared outer state: closed stops
 * deferred layouts, holdingHomeFirstFrame suppresses the fade-in, authorMetadataObserver is run
 * for author-row photos, and pages is invalidated when a detail cover settles. The counters
 * bindingVersion and revealVersion let late callbacks and animation end actions detect that they
 * are stale and do nothing.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.text.LineBreaker;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Objects;

final class NativeStorefront extends FrameLayout {
    private final Activity activity;
    private final Handler ui;
    private final NativeImages images;
    private final FrameLayout pages;
    /**
     * Once set, the deferred layout runnable in Photo skips its requestLayout.
     */
    private boolean closed;
    /**
     * While true, a Photo never fades its placeholder out and hides it at once instead.
     */
    private boolean holdingHomeFirstFrame;
    /**
     * Run from the completion callback of every settled load on a Photo built with
     * authorMetadataAffected, whether the load succeeded or failed.
     */
    private Runnable authorMetadataObserver;

    /**
     * Text view whose size is refitted to the available width on each measure that has a width
     * bound.
     */
    private final class FittedCopy extends TextView {
        /**
         * Passed unchanged to fitCaption on every measure, so each fit is computed from this base
         * size.
         */
        private final float nominalSp;

        FittedCopy(String text, float nominalSp, int color, int maxLines) {
            super(activity);
            this.nominalSp = nominalSp;
            setText(text);
            setTextColor(color);
            setIncludeFontPadding(false);
            setMaxLines(maxLines);
            setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Under UNSPECIFIED the size carries no limit, so nothing is fitted. Fitting runs
            // before super.onMeasure so the measured size reflects the fitted text. For example, a
            // width of 200 with padding 12 and 12 fits into 176, and a negative result is clamped
            // to 1.
            if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
                int available = View.MeasureSpec.getSize(widthMeasureSpec)
                        - getPaddingLeft()
                        - getPaddingRight();
                fitCaption(this, getText(), nominalSp, Math.max(1, available));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Image frame that owns one image view and one status view drawn over it. The status view's
     * background is one of the placeholder surfaces, a failure gradient, or null for the text-only
     * states.
     */
    private final class Photo extends FrameLayout {
        final ImageView image;
        final TextView status;
        private final boolean authorRow;
        private final NativePreviewPlaceholder loadingSurface;
        private final NativePreviewPlaceholder waitingSurface;
        /**
         * Posted 220ms after loading starts, and only when the two surfaces differ. cancelReveal
         * removes it.
         */
        private final Runnable loadingCaption = this::showLoadingCaption;
        /**
         * The posted flag is cleared first so that a later setCoverAspect made during layout can
         * post again.
         */
        private final Runnable aspectLayout = () -> {
            aspectLayoutPosted = false;
            if (!closed && isAttachedToWindow()) requestLayout();
        };
        private String url;
        /**
         * Width divided by height. At 0 or below, onMeasure leaves the height spec as the parent
         * gave it.
         */
        float ratio;
        /**
         * Aspect preferred over the cached one in fitNaturalAspect until the detail cover has
         * finished.
         */
        float naturalHint;
        NativeWelfareBadge qualification;
        TextView recommendation;
        /**
         * The four saved paddings are restored whenever the recommendation label fits without the
         * compact style.
         */
        int recommendationPaddingLeft;
        int recommendationPaddingTop;
        int recommendationPaddingRight;
        int recommendationPaddingBottom;
        /**
         * Run after a successful load, after fitNaturalAspect.
         */
        Runnable presented;
        /**
         * Run after every failed load, once its failure state is shown.
         */
        Runnable failed;
        /**
         * Run on every settled completion, before any success or failure handling.
         */
        Runnable coverPrepared;
        private final boolean detailMain;
        private Path snapshotClip;
        private ValueAnimator coverResize;
        private boolean detailFrameShown;
        private boolean aspectLayoutPosted;
        private boolean awaitingCoverLayout;
        private boolean sourceSettled;
        private boolean mainFinished;
        private boolean revealing;
        private boolean immediateReveal;
        private boolean supplementalPreview;
        private int previewEdge;
        /**
         * Increased by each new binding. Completion callbacks capture it and return at once if it
         * has changed.
         */
        private int bindingVersion;
        /**
         * Increased by cancelReveal so that a fade end action already scheduled sees a mismatch
         * and does nothing.
         */
        private int revealVersion;
        private LinearLayout coverFailure;
        private boolean naturalAspect;

        /**
         * With no arguments, the frame is a non-zoomable cropped image with one placeholder
         * surface. The one-argument form uses two surfaces.
         */
        Photo() {
            this(false, true);
        }

        Photo(boolean zoomable) {
            this(zoomable, false);
        }

        Photo(boolean zoomable, boolean singleSurface) {
            this(zoomable, singleSurface, false);
        }

        Photo(boolean zoomable, boolean singleSurface, boolean authorMetadataAffected) {
            this(zoomable, singleSurface, authorMetadataAffected, false);
        }

        Photo(boolean zoomable, boolean singleSurface, boolean authorMetadataAffected,
                boolean detailContent) {
            super(activity);
            authorRow = authorMetadataAffected;
            detailMain = detailContent;
            // Zoomable frames pass 2560 to images.load, and all others pass 0.
            previewEdge = zoomable ? 2560 : 0;
            setBackground(shape(0xFF312431, 0xFF251D2A, 18, 0));
            // On hardware canvases this rounds the children. dispatchDraw handles software
            // canvases.
            setClipToOutline(true);
            image = zoomable ? new NativeZoomImage(activity) : new ImageView(activity);
            // Only the plain image view is cropped. A zoom image keeps its own scale type, and
            // retry passes the crop flag from this scale type.
            if (!zoomable) image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(-1, -1));
            // Detail frames allow two status lines and all others one. Non-detail status is also
            // forced single-line below.
            status = new FittedCopy("", 12, 0xFFB9ABB0, detailContent ? 2 : 1);
            if (!detailContent) status.setSingleLine(true);
            status.setGravity(Gravity.CENTER);
            addView(status, new LayoutParams(-1, -1));
            float density = getResources().getDisplayMetrics().density;
            // Detail covers get a captioned placeholder; other images use the plain shell.
            loadingSurface = detailContent
                    ? new NativePreviewPlaceholder(density, false, .58f, "封面加载中")
                    : new NativePreviewPlaceholder(density, true);
            // When the 220ms neutral delay is disabled the only pre-request state is
            // the full loading surface. Keep one live surface instead of allocating
            // a second one.
            waitingSurface = singleSurface
                    ? loadingSurface
                    : new NativePreviewPlaceholder(
                            getResources().getDisplayMetrics().density);
            // Every frame starts in the loading state, which takes bindingVersion from 0 to 1
            // before any source is set.
            loading();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Software canvases do not apply the outline clip, so clip the children to
            // the rounded background explicitly.
            if (canvas.isHardwareAccelerated()
                    || !getClipToOutline()
                    || !(getBackground() instanceof GradientDrawable)) {
                super.dispatchDraw(canvas);
                return;
            }
            // The clip uses the background's own corner radius, so it matches the rounded shape
            // the outline clip would give.
            float radius = ((GradientDrawable) getBackground()).getCornerRadius();
            if (radius <= 0) {
                super.dispatchDraw(canvas);
                return;
            }
            // The path is allocated once and rewound on each draw, so software draws do not
            // allocate.
            if (snapshotClip == null) snapshotClip = new Path();
            snapshotClip.rewind();
            snapshotClip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius,
                    Path.Direction.CW);
            // Restoring in finally removes the clip even if a child's draw throws.
            int saved = canvas.save();
            canvas.clipPath(snapshotClip);
            try {
                super.dispatchDraw(canvas);
            } finally {
                canvas.restoreToCount(saved);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // For example, a width of 300 with ratio 1.5 gives a height of 200. With ratio 0.7 the
            // height is 428.57, which a detail frame rounds to 429 and a grid card truncates to
            // 428. Both results pass the one-pixel tolerance in hasMeasuredAspect.
            if (ratio > 0) {
                // Details round the height to nearest; the card grid truncates it.
                float measuredHeight = View.MeasureSpec.getSize(widthMeasureSpec) / ratio;
                int height = detailMain ? Math.round(measuredHeight) : (int) measuredHeight;
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
                        View.MeasureSpec.EXACTLY);
            }
            // The label's style is chosen from the width available at each measure, before the
            // children are measured.
            if (recommendation != null && recommendation.getVisibility() == VISIBLE) {
                LayoutParams params = (LayoutParams) recommendation.getLayoutParams();
                params.bottomMargin = dp(8);
                int leftGap = params.leftMargin;
                boolean ownsCorner = qualification != null
                        && qualification.getVisibility() == VISIBLE;
                // When the qualification badge is visible, 60dp is kept free on the right for its
                // corner. Otherwise the right margin is 8dp.
                int rightGap = ownsCorner ? dp(60) : dp(8);
                int available = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec)
                        - leftGap - rightGap);
                recommendation.setSingleLine(true);
                recommendation.setGravity(Gravity.CENTER);
                recommendation.setTextSize(10);
                float required = recommendation.getPaint().measureText(
                        recommendation.getText().toString())
                        + recommendationPaddingLeft + recommendationPaddingRight;
                // For example, text 70px wide with paddings of 20 and 20 needs 110px. In a 100px
                // space the label turns compact, with 4dp side padding, no vertical padding and a
                // fixed 24dp height.
                boolean compact = required > available;
                recommendation.setPadding(
                        compact ? dp(4) : recommendationPaddingLeft,
                        compact ? 0 : recommendationPaddingTop,
                        compact ? dp(4) : recommendationPaddingRight,
                        compact ? 0 : recommendationPaddingBottom);
                params.height = compact ? dp(24) : LayoutParams.WRAP_CONTENT;
                // The width given to fitCaption excludes the padding just applied, so compact and
                // normal labels each fit their own inner space.
                fitCaption(recommendation, recommendation.getText(), 10,
                        Math.max(1,
                                available
                                        - recommendation.getPaddingLeft()
                                        - recommendation.getPaddingRight()));
                params.width = LayoutParams.WRAP_CONTENT;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // retry does nothing while the size is zero, so the first real size starts the
            // request. Detail frames stop there, so the aspect changes from resizeCover do not
            // restart the load. Other frames request again on every size change.
            if (!detailMain || oldWidth == 0 || oldHeight == 0) retry();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The resize has finished but layout had not yet caught up, or animators are off. The
            // first layout whose height matches the ratio hides the placeholder.
            if (awaitingCoverLayout && coverResize == null && hasMeasuredAspect()) {
                awaitingCoverLayout = false;
                hidePlaceholder();
            }
        }

        /**
         * Stops any pending waiting-surface switch and any running fade, and leaves the status
         * fully opaque.
         */
        private void cancelReveal() {
            ui.removeCallbacks(loadingCaption);
            revealVersion++;
            status.animate().cancel();
            revealing = false;
            status.setAlpha(1f);
        }

        /**
         * Cancels the reveal first so that a running fade's end action cannot act after the
         * placeholder has been hidden.
         */
        private void hidePlaceholder() {
            cancelReveal();
            loadingSurface.imageAvailable();
            waitingSurface.imageAvailable();
            status.setVisibility(GONE);
            if (coverFailure != null) coverFailure.setVisibility(GONE);
        }

        private void showLoadingCaption() {
            // Switch to the waiting surface only if the image is still missing after the delay.
            if (image.getDrawable() != null || status.getVisibility() != VISIBLE
                    || status.getBackground() != loadingSurface || !isShown()) return;
            status.setBackground(waitingSurface);
        }

        /**
         * Starts a new binding, so callbacks from earlier requests become stale. It then shows the
         * loading surface and schedules the waiting surface when the two differ.
         */
        void loading() {
            bindingVersion++;
            cancelReveal();
            if (coverFailure != null) coverFailure.setVisibility(GONE);
            status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            loadingSurface.beginLoading(120);
            if (waitingSurface != loadingSurface) waitingSurface.beginLoading(0);
            // Calls setText only when the status still holds text.
            if (status.length() != 0) status.setText("");
            status.setContentDescription(detailMain ? "封面加载中" : "图片加载中");
            if (status.getBackground() != loadingSurface) status.setBackground(loadingSurface);
            status.setVisibility(VISIBLE);
            if (waitingSurface != loadingSurface) {
                ui.postDelayed(loadingCaption, 220);
            }
        }

        void load(String source) {
            load(source, null);
        }

        // Match the frame to the cover's natural proportions: cached metadata or the
        // hint first, then the drawable's own size.
        private void fitNaturalAspect() {
            // Does nothing unless natural aspect fitting is on and a drawable is showing.
            if (!naturalAspect || image.getDrawable() == null) return;
            float natural = 0;
            // Once the detail cover has finished, prefer its recorded aspect over the hint.
            if (detailMain && mainFinished) natural = images.naturalAspect(url);
            if (natural <= 0) {
                if (naturalHint > 0) natural = naturalHint;
                else natural = images.naturalAspect(url);
            }
            if (natural <= 0) {
                // Fall back to the drawable's intrinsic size.
                Drawable drawable = image.getDrawable();
                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) return;
                natural = (float) intrinsicWidth / intrinsicHeight;
            }
            // Changes within .001 are ignored, so equal aspects do not trigger another layout.
            if (Math.abs(natural - ratio) <= .001f) return;
            // Animate the change while the visible detail frame still shows its
            // placeholder; otherwise apply it directly.
            if (detailMain && detailFrameShown && isShown() && image.getWidth() > 0
                    && status.getVisibility() == VISIBLE) resizeCover(natural);
            else setCoverAspect(natural);
        }

        /**
         * Every aspect change, animated or direct, goes through here and ends in one layout
         * request.
         */
        private void setCoverAspect(float next) {
            ratio = next;
            // A layout request made during a layout pass is deferred to a single
            // posted pass per cover.
            if (isInLayout()) {
                if (!aspectLayoutPosted) {
                    aspectLayoutPosted = true;
                    post(aspectLayout);
                }
            } else {
                requestLayout();
            }
        }

        /**
         * For example, width 300 with ratio 1.5 expects height 200, and heights from 199 to 201
         * pass. With no ratio, any non-zero size passes.
         */
        private boolean hasMeasuredAspect() {
            return getWidth() > 0
                    && getHeight() > 0
                    && (ratio <= 0
                    || Math.abs(getHeight() - Math.round(getWidth() / ratio)) <= 1);
        }

        /**
         * awaitingCoverLayout keeps the completion callback from hiding the placeholder. The
         * placeholder is hidden here at the end of the animation or in onLayout.
         */
        private void resizeCover(float next) {
            awaitingCoverLayout = true;
            // With animators disabled, the aspect is applied directly and onLayout later clears
            // the wait.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                setCoverAspect(next);
                return;
            }
            ValueAnimator resize =
                    ValueAnimator.ofFloat(1f / ratio, 1f / next);
            coverResize = resize;
            resize.setDuration(180);
            resize.setInterpolator(new DecelerateInterpolator());
            resize.addUpdateListener(animation ->
                    setCoverAspect(1f / (Float) animation.getAnimatedValue()));
            resize.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A replaced or cleared animator's end is ignored.
                    if (coverResize != resize) return;
                    coverResize = null;
                    setCoverAspect(next);
                    // If layout has not yet matched the new ratio, onLayout finishes the wait.
                    if (hasMeasuredAspect()) {
                        awaitingCoverLayout = false;
                        hidePlaceholder();
                    }
                }
            });
            resize.start();
        }

        boolean firstFrameReady() {
            // True once the current source has settled and the frame has its final aspect.
            return sourceSettled && hasMeasuredAspect();
        }

        /**
         * Binds a source and optionally shows an in-memory bitmap at once. A null source shows the
         * no-cover state. Any other source goes on to retry.
         */
        void load(String source, Bitmap memory) {
            // Rebinding the same source keeps the current state and only requests the picture
            // again.
            if (!Objects.equals(url, source)) {
                mainFinished = false;
                sourceSettled = false;
                if (!(image instanceof NativeZoomImage)) {
                    images.cancel(image);
                    image.setImageDrawable(null);
                    loading();
                } else {
                    // A zoom preview keeps its current bitmap for the next source.
                    // Restart the wait without clearing that frame.
                    bindingVersion++;
                    cancelReveal();
                    status.setVisibility(image.getDrawable() == null ? VISIBLE : GONE);
                }
            }
            url = source;
            // A live supplied bitmap is shown at once and the source counts as settled. retry
            // still runs for non-null sources.
            if (memory != null && !memory.isRecycled()) {
                // Cancel a pending zoom request so it cannot replace the supplied bitmap.
                if (image instanceof NativeZoomImage) images.cancel(image);
                sourceSettled = true;
                image.setImageBitmap(memory);
                fitNaturalAspect();
                hidePlaceholder();
            }
            // A null source settles at once into the text-only no-cover state and never reaches
            // retry.
            if (url == null) {
                mainFinished = true;
                sourceSettled = true;
                cancelReveal();
                status.setVisibility(VISIBLE);
                status.setBackground(null);
                status.setText(detailMain
                        ? "暂无封面\n可继续查看作品信息"
                        : "暂无封面");
                status.setContentDescription(status.getText());
                return;
            }
            retry();
        }

        void retry() {
            // Without a size or a source nothing is requested. onSizeChanged calls back here once
            // a size exists.
            if (getWidth() == 0 || getHeight() == 0 || url == null) return;
            int expectedVersion = bindingVersion;
            String expectedUrl = url;
            // Artwork that was already showing before the request, such as a kept zoom frame or a
            // supplied bitmap, disables the fade-in.
            boolean inheritedArtwork = image.getDrawable() != null;
            // The flag is set only after the load call returns. A completion that runs inside that
            // call sees false and hides the placeholder without a fade. It is an array so the
            // lambda can read a later write.
            boolean[] started = new boolean[]{false};
            NativeImages.Status complete = ready -> {
                // Drops completions from an earlier binding or source.
                if (expectedVersion != bindingVersion
                        || !Objects.equals(expectedUrl, url)) {
                    return;
                }
                sourceSettled = true;
                if (coverPrepared != null) coverPrepared.run();
                if (detailMain) {
                    mainFinished = true;
                    // Redraw the pages once the detail cover has settled.
                    pages.postInvalidate();
                }
                if (authorRow && authorMetadataObserver != null) {
                    authorMetadataObserver.run();
                }
                if (ready) fitNaturalAspect();
                if (ready && presented != null) presented.run();
                boolean hasArtwork = image.getDrawable() != null;
                // A failed load keeps its artwork only when images reports that the image still
                // shows the current picture. Otherwise the failure state fitting this frame's kind
                // is shown.
                if (!ready && (!hasArtwork || !images.showsCurrentPicture(image, expectedUrl))) {
                    if (image instanceof NativeZoomImage) {
                        // Drop any drawable left over from another source.
                        image.setImageDrawable(null);
                        hidePlaceholder();
                    } else if (detailMain) {
                        // The main cover shows the full-frame retry state.
                        cancelReveal();
                        status.setVisibility(VISIBLE);
                        showCoverRetry();
                    } else {
                        cancelReveal();
                        status.setVisibility(VISIBLE);
                        status.setBackground(null);
                        status.setText(supplementalPreview ? "预览暂未加载" : "封面暂未加载");
                        status.setContentDescription(status.getText());
                    }
                    if (failed != null) failed.run();
                } else {
                    if (awaitingCoverLayout) {
                        // The pending cover resize hides the placeholder once it settles.
                        return;
                    }
                    loadingSurface.imageAvailable();
                    waitingSurface.imageAvailable();
                    // A fade is already running, and its end action will hide the status.
                    if (revealing) return;
                    // The fade runs only for a fresh, asynchronous, successful first picture on a
                    // visible, attached, non-zoom frame still showing a placeholder surface. In
                    // every other case the placeholder is hidden at once.
                    boolean animateReveal = ready
                            && started[0]
                            && !inheritedArtwork
                            && status.getVisibility() == VISIBLE
                            && (status.getBackground() == loadingSurface
                                    || status.getBackground() == waitingSurface)
                            && !(image instanceof NativeZoomImage)
                            && !immediateReveal
                            && !holdingHomeFirstFrame
                            && isAttachedToWindow()
                            && isShown()
                            && ValueAnimator.areAnimatorsEnabled();
                    if (!animateReveal) {
                        hidePlaceholder();
                        return;
                    }
                    revealing = true;
                    // The captured version lets cancelReveal or a new binding turn the end action
                    // into a no-op.
                    int requestedVersion = ++revealVersion;
                    status.animate()
                            .alpha(0f)
                            .setDuration(160)
                            .setInterpolator(new DecelerateInterpolator())
                            .withEndAction(() -> {
                                if (requestedVersion != revealVersion
                                        || expectedVersion != bindingVersion) return;
                                revealing = false;
                                status.setVisibility(GONE);
                                status.setAlpha(1f);
                            })
                            .start();
                }
            };
            // Detail covers, supplemental previews and ordinary images each use their own loader
            // entry. All of them report back through the same callback.
            if (detailMain) {
                images.loadDetailCover(image, url, getWidth(), getHeight(), complete);
            } else if (supplementalPreview) {
                images.loadPreview(image, url, getWidth(), getHeight(), true, complete);
            } else {
                boolean zoomable = image instanceof NativeZoomImage;
                images.load(image, url, getWidth(), getHeight(),
                        image.getScaleType() == ImageView.ScaleType.CENTER_CROP,
                        complete, zoomable, previewEdge, authorRow);
            }
            started[0] = true;
        }

        /**
         * Turns the status into a full-frame gradient with no text or accessibility role. The
         * retry column is built on first use and then only made visible again.
         */
        private void showCoverRetry() {
            loadingSurface.imageAvailable();
            status.setText("");
            status.setContentDescription(null);
            status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            GradientDrawable failureSurface = new GradientDrawable();
            failureSurface.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            failureSurface.setGradientRadius(dp(208));
            failureSurface.setColors(new int[]{
                    0xFF43303F, 0xFF302534, 0xFF27212D
            });
            status.setBackground(failureSurface);
            if (coverFailure == null) {
                coverFailure = column();
                coverFailure.setGravity(Gravity.CENTER_HORIZONTAL);
                coverFailure.setPadding(dp(12), 0, dp(12), 0);
                View icon = new CoverRetryIcon();
                icon.setBackground(shape(0xFF573A4C, 0xFF3B2D3B, 15, 0xFF765267));
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                coverFailure.addView(icon, new LinearLayout.LayoutParams(
                        dp(44), dp(44)));
                TextView title = new FittedCopy("封面暂未加载", 15, 0xFFF8EEEA, 1);
                title.setSingleLine(true);
                title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                title.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams titleParams =
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                titleParams.topMargin = dp(12);
                coverFailure.addView(title, titleParams);
                TextView retry = new FittedCopy("重新加载", 13, 0xFFE9BACD, 1);
                retry.setSingleLine(true);
                retry.setTag("detail-cover-retry");
                retry.setGravity(Gravity.CENTER);
                retry.setPadding(dp(18), dp(8), dp(18), dp(8));
                retry.setMinimumHeight(dp(44));
                retry.setBackground(shape(0xFF523547, 0xFF3B2C3B, 99, 0xFF825772));
                retry.setFocusable(true);
                // A tap on the retry label is forwarded to this frame's own click handling.
                retry.setOnClickListener(value -> performClick());
                NativePressFeedback.install(retry, 22);
                LinearLayout.LayoutParams retryParams =
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                retryParams.topMargin = dp(12);
                coverFailure.addView(retry, retryParams);
                addView(coverFailure, new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
            }
            coverFailure.setVisibility(VISIBLE);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Remove the listeners before cancelling so the resize cannot run again after detach.
            if (coverResize != null) {
                coverResize.removeAllListeners();
                coverResize.removeAllUpdateListeners();
                coverResize.cancel();
                coverResize = null;
                detailFrameShown = false;
                awaitingCoverLayout = false;
                // detailFrameShown is now false, so this applies the final aspect directly instead
                // of animating.
                fitNaturalAspect();
            }
            removeCallbacks(aspectLayout);
            aspectLayoutPosted = false;
            cancelReveal();
            // A frame that already has a drawable comes back without a half-faded status over it.
            if (image.getDrawable() != null) status.setVisibility(GONE);
            super.onDetachedFromWindow();
        }
    }

}
