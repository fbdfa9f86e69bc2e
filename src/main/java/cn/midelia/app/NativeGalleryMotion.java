/*
 * Animates a full-screen image preview dialog in and out over an activity. The entrance is a short
 * upward settle that starts only after the photo's first frame is drawn and, when hardware
 * accelerated, committed. A vertical pull shrinks the photo and fades the chrome, and a committed
 * release closes the dialog. On close it first tries to fly the preview bitmap onto the matching
 * cover image through a scene overlay drawable, then tries fading the scene over a scaled snapshot
 * of the activity window, and otherwise only fades the chrome. A generation counter shared by
 * every pending start and animator discards stale callbacks, while the closing, notified and
 * finished flags keep the closing listener and the real dismiss to one run each.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Shared-element motion between a gallery cover and the native preview layer. */
final class NativeGalleryMotion {
    /**
     * Fill drawn behind the reveal scene and cleared into every captured bitmap, so areas the
     * source view leaves uncovered show this color instead of transparency.
     */
    static final int BACKGROUND = 0xFF100E16;
    /**
     * Fraction of the fitted photo height at which pull progress reaches 1; for a 1000 px fitted
     * photo, full shrink and chrome fade arrive at 55 px of translation.
     */
    private static final float DRAG_RANGE = 0.055f;
    /**
     * Cubic curve shared by all three exit animations in releasePull.
     */
    private static final TimeInterpolator EXIT_EASING = new PathInterpolator(0.28f, 0.48f, 0.25f, 1f);
    /**
     * Used for the pull spring-back and the entrance settle.
     */
    private static final TimeInterpolator EASE_OUT = new DecelerateInterpolator(1.5f);

    /**
     * Never instantiated; it only holds the nested types.
     */
    private NativeGalleryMotion() {
    }

    /** Scaled-down snapshot of the activity window, drawn beneath the preview while it exits. */
    static final class RevealScene extends FrameLayout {
        /**
         * Bitmap filtering smooths the downscaled snapshot when it is stretched back to full view
         * size.
         */
        private final Paint bitmapPaint =
                new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Reused for every draw so dispatchDraw allocates nothing.
         */
        private final Rect target = new Rect();
        /**
         * Last successful capture; null until capture succeeds, and drawn beneath the children
         * from then on.
         */
        private Bitmap snapshot;

        RevealScene(Activity activity) {
            super(activity);
            // The same fill shows before any snapshot exists.
            setBackgroundColor(BACKGROUND);
        }

        /**
         * Renders source into a new bitmap matched to this view's size and on-screen position,
         * then stores it as the snapshot. Returns null without replacing the previous snapshot
         * when either view has no size yet, or when allocation or drawing throws.
         */
        Bitmap capture(View source) {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0 || source.getWidth() <= 0 || source.getHeight() <= 0) {
                return null;
            }
            try {
                // Caps the longest side at 1600 px: a 1080x2400 view gives scale 0.667 and a
                // 720x1600 bitmap, while smaller views keep scale 1.
                float scale = Math.min(1f, 1_600f / Math.max(width, height));
                Bitmap result = Bitmap.createBitmap(
                        Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawColor(BACKGROUND);
                // The scale comes from the rounded bitmap size rather than from scale, so view
                // pixels map exactly onto the bitmap edges.
                canvas.scale(
                        result.getWidth() / (float) width,
                        result.getHeight() / (float) height);
                // The screen offset between source and this view moves source's drawing into this
                // view's coordinates, so the capture lines up with where it is shown.
                int[] sourceLocation = new int[2];
                int[] dialogLocation = new int[2];
                source.getLocationOnScreen(sourceLocation);
                getLocationOnScreen(dialogLocation);
                canvas.translate(
                        sourceLocation[0] - dialogLocation[0],
                        sourceLocation[1] - dialogLocation[1]);
                source.draw(canvas);
                // Assigned only after drawing finishes, so an exception leaves the old snapshot in
                // place.
                snapshot = result;
                invalidate();
                return result;
            } catch (RuntimeException | OutOfMemoryError ignored) {
                return null;
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawn before the children so they stay on top, stretched from the reduced bitmap
            // back to full size.
            if (snapshot != null) {
                target.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(snapshot, null, target, bitmapPaint);
            }
            super.dispatchDraw(canvas);
        }
    }

    /** Overlay drawable that moves the preview bitmap onto the destination cover while that cover is hidden. */
    private static final class CoverTransfer extends Drawable {
        /**
         * The cover view that is hidden during the transfer and later restored to targetAlpha.
         */
        final ImageView target;
        private final Bitmap bitmap;
        /**
         * Start rect in layer coordinates; both position and clip interpolate away from it.
         */
        private final RectF source;
        /**
         * The cover's full image rect in layer coordinates.
         */
        private final RectF destination;
        /**
         * The part of the destination that is actually visible on screen, in layer coordinates.
         */
        private final RectF destinationClip;
        /**
         * Corner radius reached at the end of the flight; 0 gives square corners.
         */
        private final float radius;
        /**
         * Cover alpha captured before it is set to 0, restored by finishTransfer or
         * dismissImmediately.
         */
        final float targetAlpha;
        /**
         * Current interpolated rect the bitmap is drawn into; it starts at source.
         */
        private final RectF position = new RectF();
        private final Paint paint =
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF clip = new RectF();
        /**
         * Rounded outline that stays empty until the first advance, so draw skips clipping before
         * then.
         */
        private final Path outline = new Path();

        private CoverTransfer(Bitmap bitmap, ImageView target, RectF source,
                              RectF destination, RectF destinationClip, float radius) {
            this.bitmap = bitmap;
            this.target = target;
            this.source = source;
            this.destination = destination;
            this.destinationClip = destinationClip;
            this.radius = radius;
            targetAlpha = target.getAlpha();
            position.set(source);
        }

        /**
         * Returns null whenever a matching hand-off can't be built: either view is missing, the
         * cover is hidden or not fully opaque, either drawable is not a BitmapDrawable, the bitmap
         * is null or recycled, or the cover is off-screen, mostly clipped or of a different
         * aspect. Otherwise the drawable is bounded to the whole layer so it can be added to the
         * layer's overlay.
         */
        static CoverTransfer create(ViewGroup layer, ImageView originImage,
                                    ImageView destinationImage, float photoScale) {
            if (originImage == null
                    || destinationImage == null
                    || !destinationImage.isShown()
                    || destinationImage.getAlpha() < 0.99f
                    || !(originImage.getDrawable() instanceof BitmapDrawable)
                    || !(destinationImage.getDrawable() instanceof BitmapDrawable)) {
                return null;
            }
            Bitmap bitmap = ((BitmapDrawable) originImage.getDrawable()).getBitmap();
            // A recycled bitmap can no longer be drawn.
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            Rect visibleTarget = new Rect();
            // Visible rect in the cover's own coordinates; false means nothing of the cover is
            // visible.
            if (!destinationImage.getLocalVisibleRect(visibleTarget)) {
                return null;
            }
            // The origin is measured with the photo layer's current pull scale, so the start rect
            // matches the shrunken photo on screen.
            RectF start = imageBounds(originImage, photoScale, layer);
            RectF end = imageBounds(destinationImage, 1f, layer);
            if (start.isEmpty() || end.isEmpty()) {
                return null;
            }
            // The same bounds measured in the cover's own coordinates, so they can be intersected
            // with visibleTarget.
            RectF visibleImage = imageBounds(destinationImage, 1f, destinationImage);
            // Copied first because intersect modifies visibleImage in place.
            RectF originalClip = new RectF(visibleImage);
            if (!visibleImage.intersect(
                    visibleTarget.left,
                    visibleTarget.top,
                    visibleTarget.right,
                    visibleTarget.bottom)) {
                return null;
            }
            // Shifts the visible part into layer coordinates by its offset from the full image
            // rect; if the top 30 px of the cover are clipped, endClip.top is end.top + 30.
            RectF endClip = new RectF(
                    end.left + visibleImage.left - originalClip.left,
                    end.top + visibleImage.top - originalClip.top,
                    end.left + visibleImage.right - originalClip.left,
                    end.top + visibleImage.bottom - originalClip.top);
            // Skip the transfer when too little of the destination cover is visible.
            if (endClip.width() < end.width() * 0.5f
                    || endClip.height() < end.height() * 0.32f) {
                return null;
            }
            // The difference must stay within 2.5% of the start aspect: a start aspect of 1.5
            // tolerates up to 0.0375, and anything larger would visibly stretch the bitmap when it
            // lands.
            float aspectDelta =
                    Math.abs((start.width() / start.height()) - (end.width() / end.height()));
            float aspect = start.width() / start.height();
            if (aspectDelta > aspect * 0.025f) {
                return null;
            }
            // Corners stay square unless the cover's parent clips to the outline of a
            // GradientDrawable background, whose corner radius is then used.
            float resolvedRadius = 0f;
            if (destinationImage.getParent() instanceof View) {
                View parent = (View) destinationImage.getParent();
                if (parent.getClipToOutline()
                        && parent.getBackground() instanceof GradientDrawable) {
                    resolvedRadius =
                            ((GradientDrawable) parent.getBackground()).getCornerRadius();
                }
            }
            CoverTransfer result = new CoverTransfer(
                    bitmap, destinationImage, start, end, endClip, resolvedRadius);
            // Covers the whole layer because draw positions the bitmap in layer coordinates.
            result.setBounds(0, 0, layer.getWidth(), layer.getHeight());
            return result;
        }

        /**
         * Maps the drawable's intrinsic bounds through the image matrix, scales those bounds and
         * the padding by scale, and offsets the result by the view's screen position relative to
         * coordinateHost. With scale 1, padding 8, mapped left 0, view at screen x 100 and host at
         * x 40, the left edge is 68.
         */
        private static RectF imageBounds(ImageView view, float scale, View coordinateHost) {
            RectF bounds = new RectF(view.getDrawable().getBounds());
            view.getImageMatrix().mapRect(bounds);
            int[] imageLocation = new int[2];
            int[] hostLocation = new int[2];
            view.getLocationOnScreen(imageLocation);
            coordinateHost.getLocationOnScreen(hostLocation);
            float left = imageLocation[0] - hostLocation[0] + view.getPaddingLeft() * scale;
            float top = imageLocation[1] - hostLocation[1] + view.getPaddingTop() * scale;
            bounds.set(left + bounds.left * scale,
                    top + bounds.top * scale,
                    left + bounds.right * scale,
                    top + bounds.bottom * scale);
            return bounds;
        }

        /**
         * Linearly interpolates position from source to destination and clip from source to
         * destinationClip, while the corner radius grows from 0; at progress 0.5 each edge is
         * halfway. Because clip starts at source, nothing is clipped at the beginning.
         */
        void advance(float progress) {
            position.set(
                    source.left + (destination.left - source.left) * progress,
                    source.top + (destination.top - source.top) * progress,
                    source.right + (destination.right - source.right) * progress,
                    source.bottom + (destination.bottom - source.bottom) * progress);
            outline.reset();
            outline.addRoundRect(position, radius * progress, radius * progress, Path.Direction.CW);
            clip.set(
                    source.left + (destinationClip.left - source.left) * progress,
                    source.top + (destinationClip.top - source.top) * progress,
                    source.right + (destinationClip.right - source.right) * progress,
                    source.bottom + (destinationClip.bottom - source.bottom) * progress);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            int saved = canvas.save();
            // The outline is empty only before the first advance, so no clipping applies then.
            if (!outline.isEmpty()) {
                // The rect hides the part of the cover area that is clipped on screen, and the
                // path rounds the corners.
                canvas.clipRect(clip);
                canvas.clipPath(outline);
            }
            // The whole bitmap is stretched into position; the aspect check in create keeps this
            // from visibly distorting it.
            canvas.drawBitmap(bitmap, null, position, paint);
            canvas.restoreToCount(saved);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        /**
         * Translucent because of the rounded clipping and the adjustable paint alpha.
         */
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Full-screen preview dialog that drives the entrance, pull and exit animations. Its flags
     * move one way: closing is set when an exit starts, and finished is set when the window is
     * really dismissed. After finished, every animation callback and touch is ignored.
     */
    static final class PreviewDialog extends Dialog {
        private final Activity activity;
        /**
         * Read by immediate(); when it returns true, every animation is skipped.
         */
        private final BooleanSupplier ownerClosed;
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * A single Runnable instance, so it can be removed from main after being posted by several
         * paths; dismissImmediately ignores repeated runs.
         */
        private final Runnable finishExit = this::dismissImmediately;
        private View photo;
        private ViewGroup scene;
        private NativeZoomImage image;
        private ColorDrawable backdrop;
        private View toolbar;
        private View footer;
        private View hint;
        private Supplier<ImageView> coverDestination;
        private RevealScene revealScene;
        private CoverTransfer coverTransfer;
        private Runnable closingAction;
        private ValueAnimator animator;
        /**
         * Set only by dismissImmediately, right before the window is dismissed.
         */
        private boolean finished;
        private boolean closing;
        /**
         * Guards notifyClosing so closingAction runs at most once.
         */
        private boolean notified;
        /**
         * True while a drag is being painted; returningPull is true during the spring-back
         * animation.
         */
        private boolean pulling;
        private boolean returningPull;
        /**
         * Translation at the moment the pull began, so a pull started mid-entrance continues from
         * that offset.
         */
        private float pullOrigin;
        /**
         * Bumped by every cancel and every new start; queued callbacks capture the value and do
         * nothing once it changes.
         */
        private int generation;
        private ViewTreeObserver.OnPreDrawListener firstDraw;
        private Runnable pendingStart;
        private Runnable firstCommit;
        /**
         * The observers used for registration are kept because photo.getViewTreeObserver() may
         * return a different instance later, and removal must reach the one the hook was added to.
         */
        private ViewTreeObserver drawObserver;
        private ViewTreeObserver commitObserver;

        PreviewDialog(Activity activity, BooleanSupplier ownerClosed) {
            // Material no-action-bar theme.
            super(activity, android.R.style.Theme_Material_NoActionBar);
            this.activity = activity;
            this.ownerClosed = ownerClosed;
        }

        void photoLayer(View view) {
            photo = view;
        }

        void dragSurface(ViewGroup root, NativeZoomImage surface, ColorDrawable background,
                         View top, View bottom, View instruction) {
            scene = root;
            image = surface;
            backdrop = background;
            toolbar = top;
            footer = bottom;
            hint = instruction;
        }

        void coverDestination(Supplier<ImageView> destination) {
            coverDestination = destination;
        }

        void revealScene(RevealScene scene) {
            revealScene = scene;
        }

        void onClosing(Runnable action) {
            closingAction = action;
        }

        /**
         * True from the moment an exit starts, not only after the window is gone.
         */
        boolean closing() {
            return closing || finished;
        }

        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            // Once closing, touches are consumed without being delivered, so no gesture can start
            // a new pull during the exit.
            return closing() || super.dispatchTouchEvent(event);
        }

        /**
         * Animation is skipped when the owner is closed, the activity is finishing or destroyed,
         * or animators are disabled system-wide.
         */
        private boolean immediate() {
            return ownerClosed.getAsBoolean()
                    || activity.isFinishing()
                    || activity.isDestroyed()
                    || !ValueAnimator.areAnimatorsEnabled();
        }

        /**
         * Removes the listener from photo's current observer and from the registering one if it
         * differs; each is checked with isAlive first, because a dead observer can't be used.
         */
        private void removeDrawHook(
                ViewTreeObserver.OnPreDrawListener listener) {
            if (listener == null) {
                return;
            }
            ViewTreeObserver current =
                    photo == null ? null : photo.getViewTreeObserver();
            if (current != null && current.isAlive()) {
                current.removeOnPreDrawListener(listener);
            }
            if (drawObserver != null && drawObserver != current
                    && drawObserver.isAlive()) {
                drawObserver.removeOnPreDrawListener(listener);
            }
        }

        private void removeCommitHook(Runnable callback) {
            if (callback == null) {
                return;
            }
            ViewTreeObserver current =
                    photo == null ? null : photo.getViewTreeObserver();
            if (current != null && current.isAlive()) {
                current.unregisterFrameCommitCallback(callback);
            }
            if (commitObserver != null && commitObserver != current
                    && commitObserver.isAlive()) {
                commitObserver.unregisterFrameCommitCallback(callback);
            }
        }

        /**
         * Undoes every entrance hook, whether the start is still waiting for a draw, a frame
         * commit or a posted run. The posted start is removed from both the main handler and photo
         * because either one may hold it.
         */
        private void cancelPendingEntrance() {
            removeDrawHook(firstDraw);
            removeCommitHook(firstCommit);
            if (pendingStart != null) {
                main.removeCallbacks(pendingStart);
                if (photo != null) {
                    photo.removeCallbacks(pendingStart);
                }
            }
            drawObserver = null;
            commitObserver = null;
            firstDraw = null;
            pendingStart = null;
            firstCommit = null;
        }

        private void cancelAnimator() {
            // Bumping generation first makes any start or listener that is already queued stale,
            // even if removing it fails.
            generation++;
            cancelPendingEntrance();
            if (animator != null) {
                ValueAnimator previous = animator;
                animator = null;
                // Listeners are removed before cancel, because cancel would otherwise fire
                // onAnimationEnd and run the done callback.
                previous.removeAllListeners();
                previous.removeAllUpdateListeners();
                previous.cancel();
            }
        }

        private void notifyClosing() {
            if (notified) {
                return;
            }
            notified = true;
            if (closingAction != null) {
                closingAction.run();
            }
        }

        @Override
        public void show() {
            // The window is shown first, so photo's view tree exists before any hooks are
            // registered.
            super.show();
            if (photo == null || immediate()) {
                settleEntrance();
                return;
            }
            cancelAnimator();
            // Starts 4 dp low for the entrance to rise from; at density 3 this is 12 px.
            photo.setTranslationY(photo.getResources().getDisplayMetrics().density * 4f);
            awaitFirstFrame();
        }

        /**
         * Starts the entrance only on a frame that is already on screen. It waits for a pre-draw
         * with non-zero size, then for the commit of that frame when hardware accelerated, or for
         * the next animation frame otherwise.
         */
        private void awaitFirstFrame() {
            int requested = ++generation;
            Runnable start = () -> {
                // The start may arrive after a later cancel, after an exit has begun, or after the
                // dialog was hidden.
                if (requested != generation || closing() || !isShowing()) {
                    return;
                }
                // The hook has now been consumed, so nothing is left for cancelPendingEntrance to
                // remove.
                pendingStart = null;
                firstCommit = null;
                commitObserver = null;
                if (immediate()) {
                    settleEntrance();
                } else {
                    // 180 ms ease-out back to translation 0.
                    animateTo(0f, 180, false);
                }
            };
            drawObserver = photo.getViewTreeObserver();
            firstDraw = new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    if (requested != generation || closing()) {
                        // Always returns true, so this hook never blocks a frame.
                        return true;
                    }
                    // No size yet: request another frame and keep waiting.
                    if (photo.getWidth() <= 0 || photo.getHeight() <= 0) {
                        photo.invalidate();
                        return true;
                    }
                    removeDrawHook(this);
                    drawObserver = null;
                    firstDraw = null;
                    pendingStart = start;
                    if (photo.isHardwareAccelerated()) {
                        commitObserver = photo.getViewTreeObserver();
                        // start is posted to the main looper rather than run inside the commit
                        // callback, so it runs as an ordinary main-thread message.
                        firstCommit = () -> main.post(start);
                        commitObserver.registerFrameCommitCallback(firstCommit);
                    } else {
                        photo.postOnAnimation(start);
                    }
                    return true;
                }
            };
            drawObserver.addOnPreDrawListener(firstDraw);
            // Forces a draw so the pre-draw fires even when nothing else changes.
            photo.invalidate();
        }

        /**
         * Snaps to rest: cancels any entrance or pull animation, clears the pull flags, and paints
         * translation 0 at full scale and opacity. Ignored once closing, so it can't undo an exit.
         */
        void settleEntrance() {
            if (closing()) {
                return;
            }
            cancelAnimator();
            pulling = false;
            returningPull = false;
            paintPull(0f, 1f);
        }

        /**
         * Eases the raw drag into a translation that approaches the range but never exceeds it.
         * With a 1000 px fitted height, range is 47.85; at density 3 the divisor offset is 84, so
         * a raw distance of 84 from origin 0 gives 23.9 px. onStart runs only on the first call of
         * each pull.
         */
        void pullPhoto(float rawDistance, Runnable onStart) {
            if (closing() || photo == null || photo.getHeight() <= 0 || immediate()) {
                return;
            }
            if (!pulling) {
                onStart.run();
                // Read before cancelAnimator, so an entrance offset still in progress is kept.
                pullOrigin = photo.getTranslationY();
                cancelAnimator();
                pulling = true;
                returningPull = false;
            }
            float display = fittedHeight();
            float range = display * DRAG_RANGE * 0.87f;
            float extra = Math.max(0f, range - pullOrigin);
            float eased = extra * rawDistance
                    / (rawDistance + Math.max(
                    photo.getResources().getDisplayMetrics().density * 28f, range));
            // Since extra equals range minus an origin below range, the sum never passes range.
            paintPull(Math.min(range, pullOrigin) + eased, 1f);
        }

        /**
         * An uncommitted release springs back; a committed one closes, trying the cover transfer,
         * then the snapshot fade, then a chrome-only fade.
         */
        void releasePull(boolean committed) {
            if (closing() || !isShowing()) {
                return;
            }
            // Nothing can be animated, so the result is applied at once.
            if (immediate() || photo == null || photo.getHeight() <= 0) {
                if (committed) {
                    dismissImmediately();
                } else {
                    settleEntrance();
                }
                return;
            }
            float start = photo.getTranslationY();
            if (!committed) {
                if (!pulling) {
                    return;
                }
                pulling = false;
                // Half a pixel or less can't be seen, so it snaps instead of animating.
                if (start <= 0.5f) {
                    settleEntrance();
                } else {
                    returningPull = true;
                    // 190 ms from the current translation down to 0.
                    animate(190, EASE_OUT,
                            value -> paintPull(start * (1f - value), 1f),
                            () -> {
                                returningPull = false;
                                paintPull(0f, 1f);
                            });
                }
                return;
            }

            // Set before cancelAnimator, so touches and settleEntrance are already blocked during
            // the cancel.
            closing = true;
            cancelAnimator();
            // A scene with no height can't host the overlay or give usable bounds.
            if (scene == null || scene.getHeight() == 0) {
                dismissImmediately();
                return;
            }
            ImageView destination = coverDestination == null ? null : coverDestination.get();
            coverTransfer = CoverTransfer.create(
                    scene, image, destination, photo.getScaleX());
            if (coverTransfer != null) {
                CoverTransfer transfer = coverTransfer;
                // The real cover is hidden so only the flying bitmap shows at the destination, and
                // the snapshot taken next shows the cover slot without it.
                transfer.target.setAlpha(0f);
                boolean revealReady = captureDetail();
                // The overlay draws above the scene's children.
                scene.getOverlay().add(transfer);
                // Keep the current drag offset while hiding the preview photo.
                paintPull(start, 0f);
                notifyClosing();
                // Over 220 ms the backdrop fades from 255 to 0 while the bitmap flies; at value
                // 0.5 the alpha is 128.
                animate(220, EXIT_EASING, value -> {
                    backdrop.setAlpha(Math.round(255f * (1f - value)));
                    transfer.advance(value);
                }, () -> finishTransfer(transfer, revealReady));
                return;
            }
            // Second path: with no transfer, the whole scene fades out over the snapshot in 145
            // ms.
            if (revealScene != null && captureDetail()) {
                notifyClosing();
                animate(145, EXIT_EASING, value -> scene.setAlpha(1f - value),
                        this::showLiveDetail);
                return;
            }
            // Last path: only the chrome fades, starting dimmer the further the photo was pulled;
            // a pull at the full range starts it at 0.37.
            notifyClosing();
            animate(160, EXIT_EASING, value -> {
                float distance = Math.min(1f,
                        start / Math.max(1f, fittedHeight() * DRAG_RANGE));
                paintChrome((1f - value) * (1f - distance * 0.63f));
            }, this::dismissImmediately);
        }

        /**
         * The decor view must be attached before it can be drawn into the reveal scene.
         */
        private boolean captureDetail() {
            return revealScene != null
                    && activity.getWindow().getDecorView().isAttachedToWindow()
                    && revealScene.capture(activity.getWindow().getDecorView()) != null;
        }

        private void finishTransfer(CoverTransfer transfer, boolean revealReady) {
            // The cover is restored first, so a recapture includes the landed cover.
            transfer.target.setAlpha(transfer.targetAlpha);
            if (!revealReady) {
                // Without an earlier snapshot the overlay stays in place until the window is
                // dismissed.
                showLiveDetail();
                return;
            }
            // When the recapture succeeds the overlay is dropped and the scene made transparent,
            // leaving the fresh snapshot as the final frame.
            if (revealScene.capture(activity.getWindow().getDecorView()) != null) {
                scene.getOverlay().remove(transfer);
                coverTransfer = null;
                scene.setAlpha(0f);
            }
            showLiveDetail();
        }

        /**
         * Dismisses after whichever comes first: 60 ms, or the commit of the next frame (the next
         * animation frame in software). Because dismissImmediately returns early once finished,
         * the second trigger does nothing.
         */
        private void showLiveDetail() {
            main.postDelayed(finishExit, 60);
            ViewTreeObserver observer = scene.getViewTreeObserver();
            if (scene.isHardwareAccelerated()
                    && observer.isAlive()) {
                observer.registerFrameCommitCallback(() -> main.post(finishExit));
                scene.invalidate();
            } else {
                scene.postOnAnimation(finishExit);
            }
        }

        /**
         * The smaller of the image's fitted height and the photo height, or the photo height when
         * there is no image or it reports 0.
         */
        private float fittedHeight() {
            float height = image == null ? 0f : image.fittedHeight();
            return height > 0f ? Math.min(height, photo.getHeight()) : photo.getHeight();
        }

        /**
         * Maps a translation to the shrink and the chrome fade. With a fitted height of 1000, a
         * photo height of 2000 and a translation of 27.5, progress is 0.5, scale is 1 - 0.09 * 0.5
         * = 0.955, and the chrome alpha is 0.685.
         */
        private void paintPull(float translation, float alpha) {
            if (photo == null) {
                return;
            }
            float display = fittedHeight();
            // The floor of 1 avoids dividing by zero when the photo has no height.
            float range = Math.max(1f, display * DRAG_RANGE);
            float progress = Math.min(1f, translation / range);
            float maximumDrop = 0.06f;
            float height = Math.max(1, photo.getHeight());
            float scale = 1f - (0.06f + display * maximumDrop / height) * progress;
            photo.setTranslationY(translation);
            photo.setScaleX(scale);
            photo.setScaleY(scale);
            photo.setAlpha(alpha);
            paintChrome(alpha * (1f - progress * 0.63f));
        }

        private void paintChrome(float alpha) {
            if (toolbar != null) toolbar.setAlpha(alpha);
            if (footer != null) footer.setAlpha(alpha);
            if (hint != null) hint.setAlpha(alpha);
        }

        /**
         * Zoom takes over the gesture, so any pull or spring-back snaps to rest.
         */
        void stopPullForZoom() {
            if (pulling || returningPull) {
                settleEntrance();
            }
        }

        /**
         * Animated close: over 130 ms the photo drops 2 dp with acceleration, then the window is
         * dismissed. Falls back to an immediate dismiss when nothing can be animated, and ignores
         * repeated calls while an exit is already running.
         */
        @Override public void dismiss() {
            if (finished) {
                return;
            }
            if (immediate() || !isShowing() || photo == null) {
                dismissImmediately();
                return;
            }
            if (closing) {
                return;
            }
            closing = true;
            notifyClosing();
            cancelAnimator();
            float start = photo.getTranslationY();
            animateTo(start + photo.getResources().getDisplayMetrics().density * 2f, 130, true);
        }

        /**
         * The entrance case eases out and pins translation to exactly 0 at the end; the dismiss
         * case accelerates and then dismisses.
         */
        private void animateTo(float target, long duration, boolean dismissAtEnd) {
            float start = photo.getTranslationY();
            animate(duration, dismissAtEnd ? new AccelerateInterpolator() : EASE_OUT,
                    value -> photo.setTranslationY(start + (target - start) * value),
                    dismissAtEnd ? this::dismissImmediately : () -> photo.setTranslationY(0f));
        }

        /**
         * Each animator takes a new generation, and its update and end callbacks do nothing once
         * the generation moves or the dialog is finished. A previous animator is not cancelled
         * here; callers use cancelAnimator for that.
         */
        private void animate(long duration, TimeInterpolator interpolator,
                             Consumer<Float> update, Runnable done) {
            int requested = ++generation;
            ValueAnimator next = ValueAnimator.ofFloat(0f, 1f);
            animator = next;
            next.setDuration(duration);
            next.setInterpolator(interpolator);
            next.addUpdateListener(value -> {
                if (requested == generation && !finished) {
                    update.accept((Float) value.getAnimatedValue());
                }
            });
            next.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator value) {
                    if (requested != generation || finished) {
                        return;
                    }
                    // Cleared before done runs, so done may start another animation.
                    animator = null;
                    done.run();
                }
            });
            next.start();
        }

        /**
         * Real close, effective only on its first call: it marks closing, notifies once, stops
         * every animation and hook, and removes a pending finishExit. It then restores a hidden
         * cover and dismisses the window through Dialog.dismiss, bypassing the animated override.
         */
        void dismissImmediately() {
            if (finished) {
                return;
            }
            closing = true;
            notifyClosing();
            cancelAnimator();
            main.removeCallbacks(finishExit);
            // Set before the window closes, so any late animator callback or touch is ignored.
            finished = true;
            if (coverTransfer != null) {
                coverTransfer.target.setAlpha(coverTransfer.targetAlpha);
                coverTransfer = null;
            }
            super.dismiss();
        }
    }
}
