/*
 * Builds a full-screen photo gallery dialog for the selected product, and manages how the product
 * detail page slides in, is swiped back and closes over whatever lies beneath it. The gallery
 * shows one zoomable photo and wires toolbar buttons, swipe paging, pull-to-dismiss, neighbour
 * prefetch and a delayed loading or retry chip around it. Its lambdas share state through
 * one-element arrays. A load token counter lets delayed callbacks see that a newer load or a close
 * has replaced them. The detail helpers pick which underlay shows while the detail moves: an
 * associated page, the list with its search bar, or the host's underlay in detail-only mode.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.IntSupplier;

final class NativeStorefront extends FrameLayout {
private AssociatedDetail associatedReturn;
private boolean closed;
private ScrollView detail;
private LinearLayout detailPage;
/**
 * While non-null, requestDetailClose skips the slide-out animation and calls closeDetail directly.
 */
private ViewTreeObserver.OnPreDrawListener detailReady;
/**
 * Non-null while a gallery dialog is open. showGallery refuses to open a second one, and the
 * dismiss listener clears this only if it still points at that same dialog.
 */
private Dialog gallery;
/**
 * Position in the current gallery's photo list. The cover is at 0.
 */
private int galleryIndex;
/**
 * When false, the gallery holds only the cover, so showGallery rejects any index above 0.
 */
private boolean ownershipVerified;
private NativeCatalog.Product selected;
private final Handler ui;
private final Activity activity;
private final Host host;
private final NativeImages images;
private final LinearLayout shell;
private final FrameLayout pages;
private final ListView list;
private final SearchBar searchForm;
private final NativeTabBar bottomNav;
private final NativeScrollTop scrollTop;

/** Caption that refits its text size to the measured width. */
private final class FittedCopy extends TextView {
	/**
	 * Base size handed to fitCaption on every measure, so each refit starts from the same value
	 * instead of the last fitted size.
	 */
	private final float nominalSp;

	FittedCopy(String text, float nominalSp, int color, int maxLines) {
		super(NativeStorefront.this.activity);
		this.nominalSp = nominalSp;
		setText(text);
		setTextColor(color);
		setIncludeFontPadding(false);
		setMaxLines(maxLines);
		setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
	}

	@Override protected void onMeasure(int widthSpec, int heightSpec) {
		// Refits only when the parent gives a width bound. Math.max keeps the width at least 1
		// when the padding is wider than the spec.
		if (View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.UNSPECIFIED)
			fitCaption(this, getText(), nominalSp,
				Math.max(1, View.MeasureSpec.getSize(widthSpec)
					- getPaddingLeft() - getPaddingRight()));
		super.onMeasure(widthSpec, heightSpec);
	}
}

private void showGallery(int index) {
	// An index above 0 needs verified ownership, because an unverified gallery contains only the
	// cover.
	if (closed || selected == null || detail == null
			|| gallery != null || index > 0 && !ownershipVerified)
			return;
		NativeContentMotion.finish(detail);
		ArrayList<String> photos = new ArrayList<>();
		photos.add(selected.cover);
		if (ownershipVerified)
			photos.addAll(selected.previews);
		// Clamps the request into the list. For example, index 5 with 3 photos gives 2, and -1
		// gives 0.
		galleryIndex = Math.max(0, Math.min(index, photos.size() - 1));
		// These are one-element arrays so the lambdas below can change them. last holds the URL
		// last prefetched, turnSign the direction of the last page turn, and loadId the current
		// load token.
		String[] last = {null};
		int[] turnSign = {1}, loadId = {0};
		NativeGalleryMotion.PreviewDialog dialog = new NativeGalleryMotion.PreviewDialog(activity, () -> closed);
		// Stored before any callback can run, because every handler below checks gallery == dialog
		// to ignore a dialog that has been replaced or dismissed.
		gallery = dialog;
		LinearLayout root = column();
		ColorDrawable background = new ColorDrawable(-15725034);
		root.setBackground(background);
		root.setClipChildren(false);
		root.setClipToPadding(false);
		int top = SystemBarStyle.statusBarTop(activity);
		// Pads the root by the stable system-bar insets plus a fixed margin. The insets listener
		// further down reapplies the same padding when the insets change.
		Insets gi = SystemBarStyle.stableInsets(
			activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets(), top);
		root.setPadding(
			gi.left + dp(10),
			gi.top + dp(10),
			gi.right + dp(10),
			gi.bottom + dp(6));
		LinearLayout toolbar = new LinearLayout(activity);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		TextView close = galleryButton("关闭 ×");
		TextView previous = galleryButton("上一张");
		TextView nextButton = galleryButton("下一张");
		TextView count = new FittedCopy("", 14, -463126, 1);
		count.setTag("gallery-page-count");
		count.setSingleLine(true);
		for (TextView v : new TextView[]{close, previous, nextButton}) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				dp(40));
			lp.rightMargin = dp(8);
			toolbar.addView(v, lp);
		}
		toolbar.addView(count, new LinearLayout.LayoutParams(
			dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
		count.setGravity(Gravity.CENTER);
		// With only the cover there is nothing to page to, so the previous and next buttons are
		// hidden.
		boolean single = photos.size() == 1;
		if (single) {
			previous.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		}
		root.addView(
			toolbar,
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		Photo picture = new Photo(true);
		picture.setClipToOutline(false);
		picture.setBackground(null);
		NativeZoomImage fullPhoto = (NativeZoomImage) picture.image;
		FrameLayout pictureViewport = new FrameLayout(activity);
		pictureViewport.setClipChildren(false);
		pictureViewport.setClipToPadding(false);
		pictureViewport.addView(picture, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(pictureViewport, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0,
			1));
		dialog.photoLayer(picture);
		LinearLayout zoomControls = new LinearLayout(activity);
		zoomControls.setGravity(Gravity.CENTER);
		TextView zoomOut = galleryButton("缩小 −");
		TextView resetZoom = galleryButton("复位");
		TextView zoomIn = galleryButton("放大 ＋");
		for (TextView b : new TextView[]{zoomOut, resetZoom, zoomIn}) {
			b.setTextSize(13);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				dp(40));
			lp.setMargins(dp(4), 0, dp(4), 0);
			zoomControls.addView(b, lp);
		}
		root.addView(
			zoomControls,
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		TextView gestureHint = text("下滑关闭 · 双指缩放", 12, -4609104);
		gestureHint.setGravity(Gravity.CENTER);
		gestureHint.setMaxLines(1);
		root.addView(
			gestureHint,
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
		gestureHint.setTag("gallery-load-hint");
		dialog.dragSurface(
			root,
			fullPhoto,
			background,
			toolbar,
			zoomControls,
			gestureHint);
		NativeGalleryMotion.RevealScene revealScene =
			new NativeGalleryMotion.RevealScene(activity);
		revealScene.addView(
			root,
			new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.revealScene(revealScene);
		// Only the cover at index 0 has a matching image on the detail page. For any other index
		// the dialog gets null.
		dialog.coverDestination(() -> galleryIndex == 0 && detail != null
				? (detail.findViewWithTag("detail-cover") instanceof Photo
					? ((Photo) detail.findViewWithTag("detail-cover")).image : null)
				: null);
		TextView loadingStatus = new FittedCopy("", 12, -1459507, 1);
		loadingStatus.setTag("gallery-wait-status");
		loadingStatus.setGravity(Gravity.CENTER);
		loadingStatus.setSingleLine(true);
		loadingStatus.setPadding(dp(10), dp(6), dp(10), dp(6));
		loadingStatus.setMinimumHeight(dp(32));
		loadingStatus.setBackground(shape(-13097419, -13950930, 10, -8892058));
		loadingStatus.setVisibility(View.GONE);
		// The chip starts inert and becomes a control only after picture.failed switches it to
		// retry mode.
		loadingStatus.setEnabled(false);
		loadingStatus.setClickable(false);
		loadingStatus.setFocusable(false);
		loadingStatus.setDefaultFocusHighlightEnabled(false);
		loadingStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.TOP | Gravity.END);
		statusLayout.topMargin = statusLayout.rightMargin = dp(8);
		picture.addView(loadingStatus, statusLayout);
		Runnable[] cancelStatus = {
			null
		};
		boolean[] failedStatus = {
			false
		};
		// Cancels any pending delayed show and resets the chip to hidden, non-interactive and not
		// in the failed state.
		Runnable hideStatus = () -> {
			if (cancelStatus[0] != null) {
				ui.removeCallbacks(cancelStatus[0]);
				cancelStatus[0] = null;
			}
			failedStatus[0] = false;
			loadingStatus.setEnabled(false);
			loadingStatus.setClickable(false);
			loadingStatus.setFocusable(false);
			loadingStatus.setVisibility(View.GONE);
		};
		// Takes a new token and shows the loading text only after 180 ms. For example, page 3
		// posted with token 7 stays hidden if the photo settles first, if the dialog starts
		// closing, or if another load raises the token to 8 before then.
		Runnable showStatus = () -> {
			hideStatus.run();
			int myToken = ++loadId[0];
			int page = galleryIndex + 1;
			cancelStatus[0] = () -> {
				cancelStatus[0] = null;
				if (gallery == dialog
						&& !dialog.closing()
						&& myToken == loadId[0]
						&& !picture.sourceSettled) {
					loadingStatus.setText("正在加载第 " + page + " 张…");
					loadingStatus.setVisibility(View.VISIBLE);
				}
			};
			ui.postDelayed(cancelStatus[0], 180L);
		};
		ImageView prefetchImage = new ImageView(activity);
		// The pager's seed provider maps an offset to the neighbour's cached seed bitmap. It
		// returns null past either end of the list.
		NativeGalleryPager galleryPager = new NativeGalleryPager(
			picture,
			fullPhoto,
			offset -> {
				int target = galleryIndex + offset;
				return target < 0 || target >= photos.size()
					? null
					: gallerySeed(photos.get(target));
			});
		// After a swipe, these hold the turn direction and the bitmap shown at release. They are
		// kept until a different bitmap is actually displayed.
		int[] transferDirection = {0};
		Bitmap[] transferSource = {null};
		Runnable clearTransfer = () -> {
			transferDirection[0] = 0;
			transferSource[0] = null;
			galleryPager.cancel();
		};
		// Hands the transfer to the pager only once the displayed bitmap differs from the one
		// captured at release, meaning the new photo has arrived.
		Runnable installTransfer = () -> {
			if (transferDirection[0] == 0
					|| !(fullPhoto.getDrawable() instanceof BitmapDrawable))
				return;
			Bitmap actual = ((BitmapDrawable) fullPhoto.getDrawable()).getBitmap();
			if (actual == null || actual == transferSource[0])
				return;
			galleryPager.ready(
				transferDirection[0],
				transferSource[0]);
			transferDirection[0] = 0;
			transferSource[0] = null;
		};
		// Prefetches the photo one step further in the last turn direction, falling back to the
		// other side at an edge. For example, at index 2 of 3 with turnSign 1, target 3 is out of
		// range, so index 1 is loaded instead. The same URL is never requested twice in a row.
		Runnable prefetchNeighbour = () -> {
			if (gallery != dialog || dialog.closing())
				return;
			int target = galleryIndex + turnSign[0];
			if (target < 0 || target >= photos.size())
				target = galleryIndex - turnSign[0];
			if (target < 0 || target >= photos.size())
				return;
			String next = photos.get(target);
			if (Objects.equals(last[0], next))
				return;
			last[0] = next;
			images.load(
				prefetchImage,
				next,
				640,
				640,
				false,
				null,
				false,
				640 * 4);
		};
		picture.presented = () -> {
			if (gallery == dialog && !dialog.closing()) {
				installTransfer.run();
				hideStatus.run();
				prefetchNeighbour.run();
			}
		};
		// A failed load turns the status chip into a tap-to-retry control.
		picture.failed = () -> {
			if (gallery != dialog || dialog.closing())
				return;
			clearTransfer.run();
			hideStatus.run();
			failedStatus[0] = true;
			loadingStatus.setText("本张暂未加载 · 轻点重试");
			loadingStatus.setEnabled(true);
			loadingStatus.setClickable(true);
			loadingStatus.setFocusable(true);
			loadingStatus.setVisibility(View.VISIBLE);
		};
		loadingStatus.setOnClickListener(v -> {
			if (gallery == dialog
					&& !dialog.closing()
					&& failedStatus[0]) {
				// Clears the settled flag so the delayed loading text can appear again while the
				// retry runs.
				picture.sourceSettled = false;
				showStatus.run();
				picture.retry();
			}
		});
		// setOnClickListener makes a view clickable, so the chip is reset to non-clickable until a
		// failure enables it.
		loadingStatus.setClickable(false);
		String totalText = (galleryIndex + 1) + " / " + photos.size();
		count.setText(totalText);
		Runnable[] loadCurrent = new Runnable[1];
		// Held in an array so moveTo and the swipe handler, declared after it, can call it. It
		// bumps the token to void earlier delayed status posts. A cached seed shows at once and
		// can complete a pending transfer, while a missing seed starts the delayed loading text.
		loadCurrent[0] = () -> {
			int show = galleryIndex;
			count.setText((show + 1) + " / " + photos.size());
			String source = photos.get(galleryIndex);
			Bitmap seed = gallerySeed(source);
			hideStatus.run();
			loadId[0]++;
			if (seed == null)
				showStatus.run();
			picture.load(source, seed);
			if (seed != null)
				installTransfer.run();
			previous.setEnabled(galleryIndex > 0);
			nextButton.setEnabled(galleryIndex < photos.size() - 1);
		};
		// Button paging. The target is clamped, so pressing previous on the first photo does
		// nothing.
		NativeZoomImage.Page moveTo = offset -> {
			if (gallery != dialog || dialog.closing())
				return;
			int target = Math.max(0, Math.min(
				photos.size() - 1,
				galleryIndex + offset));
			if (target == galleryIndex)
				return;
			clearTransfer.run();
			dialog.settleEntrance();
			turnSign[0] = offset;
			galleryIndex = target;
			loadCurrent[0].run();
		};
		NativeZoomImage.Drag swipe = new NativeZoomImage.Drag() {
			// Any drag drops a pending transfer, so a photo arriving mid-drag is not handed to the
			// pager.
			@Override public void move(float distance) {
				if (gallery != dialog || dialog.closing())
					return;
				if (picture.getTranslationY() != 0)
					dialog.settleEntrance();
				transferDirection[0] = 0;
				transferSource[0] = null;
				galleryPager.drag(distance);
			}

			@Override public void release(int direction) {
				if (gallery != dialog || dialog.closing())
					return;
				int target = galleryIndex + direction;
				// A release with no direction, or one past either end, springs the pager back
				// without changing the page.
				if (direction == 0 || target < 0 || target >= photos.size()) {
					galleryPager.release(0);
					return;
				}
				// Captures the bitmap on screen before loadCurrent replaces it, so installTransfer
				// can tell when the new photo is shown.
				transferSource[0] = fullPhoto.getDrawable()
					instanceof BitmapDrawable
					? ((BitmapDrawable) fullPhoto.getDrawable()).getBitmap()
					: null;
				transferDirection[0] = direction;
				turnSign[0] = direction;
				galleryPager.release(direction);
				galleryIndex = target;
				loadCurrent[0].run();
			}
		};
		fullPhoto.dragListener(swipe);
		// Starting to zoom cancels any pending page transfer and any pull-to-dismiss in progress.
		fullPhoto.onZoomInteraction(() -> {
			clearTransfer.run();
			dialog.stopPullForZoom();
		});
		fullPhoto.dismissListener(new NativeZoomImage.DismissDrag() {
			@Override public void move(float delta) {
				if (gallery == dialog)
					dialog.pullPhoto(delta, clearTransfer);
			}

			@Override public void release(boolean dismiss) {
				if (gallery == dialog)
					dialog.releasePull(dismiss);
			}
		});
		previous.setOnClickListener(v -> moveTo.change(-1));
		nextButton.setOnClickListener(v -> moveTo.change(1));
		close.setOnClickListener(v -> dialog.dismiss());
		zoomOut.setOnClickListener(v -> fullPhoto.step(1f / 1.5f));
		zoomIn.setOnClickListener(v -> fullPhoto.step(1.5f));
		resetZoom.setOnClickListener(v -> fullPhoto.resetZoom());
		// Runs when the close starts. It raises the token and cancels both image requests so no
		// load or status update lands during the exit. The dismiss listener repeats this and also
		// clears the gallery field.
		dialog.onClosing(() -> {
			clearTransfer.run();
			loadId[0]++;
			hideStatus.run();
			images.cancel(picture.image);
			images.cancel(prefetchImage);
		});
		root.setOnApplyWindowInsetsListener((v, freshInsets) -> {
			Insets bounded = SystemBarStyle.stableInsets(freshInsets, top);
			v.setPadding(
				bounded.left + dp(10),
				bounded.top + dp(10),
				bounded.right + dp(10),
				bounded.bottom + dp(6));
			return WindowInsets.CONSUMED;
		});
		dialog.setContentView(revealScene);
		Window window = dialog.getWindow();
		// No window animation or dim, and an opaque background in the root's colour, so only the
		// dialog's own reveal motion is seen.
		window.setWindowAnimations(0);
		window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setDimAmount(0f);
		window.setBackgroundDrawable(new ColorDrawable(-15725034));
		window.setFormat(android.graphics.PixelFormat.OPAQUE);
		window.setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		SystemBarStyle.apply(window);
		dialog.setOnDismissListener(done -> {
			loadId[0]++;
			hideStatus.run();
			images.cancel(picture.image);
			images.cancel(prefetchImage);
			if (gallery == dialog)
				gallery = null;
			trace("PREVIEW_CLOSED");
		});
		// Starts loading the first photo before the dialog is shown, so count, buttons and status
		// are already set.
		loadCurrent[0].run();
		dialog.show();
}

boolean hasDetail() {
	return selected != null;
}

private Drawable detailSwipeRootBackground;
private NativePageSwipeBack detailSwipe;
private boolean detailSwipeFromNavigation;
/**
 * A swipe may begin only while the storefront is open, no navigation-driven close is running, this
 * page is still the current and visible detail, and no gallery is open.
 */
private void attachDetailSwipe(View detailPage) {
	detailSwipe = new NativePageSwipeBack(
			detailPage,
			new NativePageSwipeBack.Host() {
				@Override public boolean canStart() {
					return !closed
							&& !detailSwipeFromNavigation
							&& NativeStorefront.this.detailPage == detailPage
							&& detailPage.isShown()
							&& gallery == null;
				}

				@Override public void revealUnderlay() {
					setDetailUnderlay(true);
				}

				@Override public void restoreUnderlay() {
					setDetailUnderlay(false);
				}

				@Override public void moved(float distance) {
					shadeRelatedDetailUnderlay(distance);
				}

				@Override public void back() {
					finishDetailDrag(detailPage);
				}
			});
}

private boolean cartUnderlayShown;
/**
 * Chooses the underlay by mode. An associated return shows its page, or the list if it has none,
 * and puts its conditions behind the detail. In detail-only mode the host's underlay is used.
 * Otherwise the list and search bar are used.
 */
private void setDetailUnderlay(boolean visible) {
	if (associatedReturn != null) {
		AssociatedDetail state = associatedReturn;
		if (state.page != null)
			state.page.setVisibility(visible
					? View.VISIBLE
					: View.INVISIBLE);
		else
			showDetailList(visible);
		if (visible) {
			// The bottom nav's top edge converted into the pages container's coordinates.
			IntSupplier top =
					() -> bottomNav.getTop() - shell.getTop() - pages.getTop();
			// If lowerConditions returns false, showConditionsBehind is called instead.
			if (!state.welfare.lowerConditions(pages, detailPage, top))
				state.welfare.showConditionsBehind(
						pages,
						detailPage,
						top);
		} else {
			state.welfare.hideConditionsUnderlay();
			bottomNav.modalShade(0);
		}
		return;
	}
	if (detailOnly) {
		// Makes repeat calls do nothing, so the saved background is not overwritten with null.
		if (cartUnderlayShown == visible)
			return;
		cartUnderlayShown = visible;
		if (visible) {
			// The root's background is removed while the host's underlay shows, and restored when
			// it is hidden.
			detailSwipeRootBackground = getBackground();
			setBackground(null);
		} else {
			setBackground(detailSwipeRootBackground);
			detailSwipeRootBackground = null;
		}
		host.detailUnderlay(visible);
		return;
	}
	showDetailList(visible);
	if (visible)
		positionSearch(false);
}

private void showDetailList(boolean visible) {
	list.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	searchForm.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	syncScrollTop();
}

private void syncScrollTop() {
	if (scrollTop == null)
		return;
	// The scroll-to-top control only acts on the list, not on an open detail.
	boolean enabled = selected == null;
	scrollTop.setEnabled(enabled);
	scrollTop.setImportantForAccessibility(enabled
			? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
			: View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	scrollTop.refresh();
}

void presentCartPreview() {
	if (!detailOnly || detail == null)
		return;
	presentDetail();
}

private void presentDetail() {
	View page = detailPage;
	// With no measured width, or with animators disabled, the detail appears at once and the list
	// is just hidden.
	if (page == null || page.getWidth() <= 0
			|| !ValueAnimator.areAnimatorsEnabled()) {
		showDetailList(false);
		return;
	}
	setDetailUnderlay(true);
	// Starts one page width to the right and slides to 0. The shade fraction falls from 1 to 0 as
	// it moves.
	page.setTranslationX(page.getWidth());
	shadeRelatedDetailUnderlay(1f);
	ValueAnimator animation = ValueAnimator.ofFloat(
			page.getWidth(),
			0f);
	detailSlide = animation;
	animation.setDuration(
			220L);
	animation.setInterpolator(
			new PathInterpolator(
					0.24f,
					0.3f,
					0.25f,
					1f));
	animation.addUpdateListener(next -> {
		float value = (Float) next.getAnimatedValue();
		page.setTranslationX(value);
		shadeRelatedDetailUnderlay(
				value / page.getWidth());
	});
	animation.addListener(
			new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(
						Animator ended) {
					// A cancelled or superseded slide no longer matches detailSlide, so it leaves
					// the page and underlay alone.
					if (detailSlide != animation)
						return;
					detailSlide = null;
					page.setTranslationX(0f);
					setDetailUnderlay(false);
				}
			});
	animation.start();
}

private ValueAnimator detailSlide;
private ValueAnimator detailSwipeExit;
private void stopDetailEntry() {
	if (detailSlide == null)
		return;
	ValueAnimator animator = detailSlide;
	// Cleared before cancel, because cancelling fires onAnimationEnd, and the end listener's
	// mismatch check then skips its reset.
	detailSlide = null;
	animator.cancel();
}

private final boolean detailOnly;
/**
 * Ignored while a swipe exit is running. The animated close needs a visible, fully prepared page
 * and enabled animators; otherwise the detail closes at once.
 */
private void requestDetailClose() {
	if (detailSwipeExit != null)
		return;
	if (detailPage != null
			&& detailPage.isShown()
			&& detailReady == null
			&& ValueAnimator.areAnimatorsEnabled()) {
		stopDetailEntry();
		if (detailSwipe != null)
			detailSwipe.finishing();
		setDetailUnderlay(true);
		finishDetailDrag(detailPage, false);
	} else
		closeDetail();
}

private void finishDetailDrag(View page) {
	finishDetailDrag(page, true);
}
}
