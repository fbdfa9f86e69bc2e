package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

final class NativeStorefront extends FrameLayout {
    private AssociatedDetail associatedReturn;
    private Runnable authorMetadataObserver;
    private boolean closed;
    private NativeCoverMotion coverMotion;
    private ScrollView detail;
    private LinearLayout detailPage;
    private NativePageSwipeBack detailSwipe;
    private ValueAnimator detailSwipeExit;
    private NativeWelfarePanel detailWelfare;
    private boolean dispatchingFeedSelection;
    private Dialog gallery;
    private int galleryIndex;
    private boolean keyboardOpen;
    private boolean keyboardSearchTracking;
    private boolean manualSortPending;
    private MediaCoverPreparation mediaCoverPreparation;
    private boolean mediaSwitchPending;
    private int previousFirst;
    private int previousTop;
    private NativeGrowthPanel purchaseOrderPrompt;
    private boolean searchHeld;
    private int searchTravel;
    private NativeCatalog.Product selected;
    private boolean selectingFeed;
    private int sortEndReserve;
    private int sortViewportFirst;
    private boolean sortViewportLayoutPending;
    private String sortViewportMedia;
    private int sortViewportOffset;
    private boolean sortViewportPending;
    private int sortViewportPosition;
    private boolean sortViewportRepositioned;
    private String sortViewportSort;
    private int sortViewportTop;
    private boolean sortViewportTrackCurrent;
    private boolean searchPlacementPending = true;
    private float searchTarget = Float.NaN;
    private final Handler ui;
    private final HashSet<String> welfareReads;
    private final HashSet<String> welfareQueuedReads;
    private final NativeFeedHorizon feedHorizon;
    private int nextFeedLimit;
    private int searchOriginLimit;
    private String searchOriginMedia;
    private String searchOriginSort;
    private final LinkedHashMap<String, FeedViewport> feedPositions;
    private final boolean detailOnly;
    private final Host host;
    private final String authorName;
    private final NativeImages images;
    private final NativeCatalog catalog;
    private final FrameLayout pages;
    private final ListView list;
    private final LinearLayout header;
    private final NativeNoticeStyle noticeStyle;
    private final FrameLayout searchSlot;
    private final SearchBar searchForm;
    private final EditText search;
    private final TextView clearSearch;
    private final NativeMediaSwitch mediaButton;
    private final TextView sortButton;
    private LinearLayout connectionPanel;
    private final LinearLayout footerBox;
    private final FeedAdapter adapter;
    private final NativeTabBar bottomNav;
    private TextView toast;
    private int firstPosition;
    private boolean restoreList;
    private boolean stickyVisible;
    private boolean searchOriginSaved;
    private int searchOriginFirst;
    private int searchOriginTop;

    private static final class FeedViewport {
        final int first;
        final int top;
        final int limit;

        FeedViewport(int first, int top, int limit) {
            this.first = first;
            this.top = top;
            this.limit = limit;
        }
    }

    private void finishDetailDrag(View page, boolean commit) {
        Runnable finish = () -> {
            // The page may have been replaced or the storefront closed while the exit ran; only
            // the same open page is closed.
            if (closed || detailPage != page) return;
            closeDetail();
        };
        if (!ValueAnimator.areAnimatorsEnabled()) {
            finish.run();
            return;
        }
        // Slides from the current drag offset to the full width; the 1px floor in the shade
        // progress avoids dividing by zero before layout.
        ValueAnimator animator = ValueAnimator.ofFloat(page.getTranslationX(), page.getWidth());
        detailSwipeExit = animator;
        animator.setDuration(commit ? 160 : 220);
        animator.setInterpolator(commit
                ? new PathInterpolator(0.20f, 0.65f, 0.25f, 1f)
                : new PathInterpolator(0.28f, 0.12f, 0.36f, 1f));
        animator.addUpdateListener(a -> {
            float value = (Float) a.getAnimatedValue();
            page.setTranslationX(value);
            shadeRelatedDetailUnderlay(value / Math.max(1, page.getWidth()));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // A cancelled or superseded animator still reaches onAnimationEnd, so only the
                // current exit may finish the close.
                if (detailSwipeExit != animator) return;
                detailSwipeExit = null;
                finish.run();
            }
        });
        animator.start();
    }

    private void shadeRelatedDetailUnderlay(float progress) {
        if (associatedReturn != null && associatedReturn.welfare.conditionsUnderlayShown()) {
            bottomNav.modalShade(progress);
        }
    }

    private void cancelDetailSwipe() {
        if (detailSwipeExit != null) {
            // The field is cleared before cancel so the end callback sees a different animator and
            // does not close the page.
            ValueAnimator animator = detailSwipeExit;
            detailSwipeExit = null;
            animator.cancel();
        }
        if (detailPage != null) detailPage.animate().withEndAction(null).cancel();
        if (detailSwipe != null) {
            detailSwipe.cancel();
            detailSwipe = null;
        }
    }

    /**
     * Back closes the topmost layer first: gallery, order prompt, welfare rules, catalog modal,
     * detail, then search; false lets the host handle it.
     */
    boolean back() {
        if (gallery != null) {
            gallery.dismiss();
            return true;
        }
        if (purchaseOrderPrompt != null) {
            cancelPurchaseOrderPrompt();
            return true;
        }
        NativeWelfarePanel rules = activeWelfareRules();
        if (rules != null) {
            rules.hideConditions();
            return true;
        }
        if (catalogModalOpen()) {
            return true;
        }
        if (selected != null) {
            requestDetailClose();
            return true;
        }
        if (searchOriginSaved || !catalog.query.isEmpty()) {
            clearSearch();
            return true;
        }
        return false;
    }

    void save(Bundle out) {
        out.putBoolean("nativeVisible", showing());
        out.putInt("nativeFeedLimit", feedHorizon.limit());
        out.putInt("nativeSearchOriginLimit", searchOriginLimit);
        out.putString("nativeQuery", catalog.query);
        out.putString("nativeMedia", catalog.media);
        out.putString("nativeSort", catalog.sort);
        out.putBoolean("nativeSticky", stickyVisible);
        out.putInt("nativeFirst", list.getFirstVisiblePosition());
        // The first child's top is the scroll offset within the first visible row; an empty list
        // stores 0.
        out.putInt("nativeTop", list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop());
        if (!authorName.isEmpty()) out.putString("nativeAuthorAnchor", authorAnchor(list.getChildAt(0)));
        out.putBoolean("nativeSearchOriginSaved", searchOriginSaved);
        out.putInt("nativeSearchOriginFirst", searchOriginFirst);
        out.putInt("nativeSearchOriginTop", searchOriginTop);
        out.putString("nativeSearchOriginMedia", searchOriginMedia);
        out.putString("nativeSearchOriginSort", searchOriginSort);
        if (selected != null) out.putString("nativeProduct", selected.json.toString());
        out.putInt("nativeDetailY", detail != null ? detail.getScrollY() : 0);
        // -1 marks that no gallery was open.
        out.putInt("nativeGallery", gallery == null ? -1 : galleryIndex);
    }

    void resumed() {
        if (!showing()) return;
        traceFirstFrame(this, "RESUME_FRAME");
        host.snapshot();
        if (!detailOnly) catalog.resumed();
    }

    void networkChanged() {
        // The check runs while showing, or while author metadata is still awaited even if hidden.
        if (closed || !showing() && authorMetadataObserver == null) return;
        if (!detailOnly) catalog.connectionChanged();
        // Offline, only the catalog is told; image retries would fail again.
        if (host.offline()) return;
        if (!detailOnly) bindVisibleImages();
        if (detail != null) retryVisiblePhotos(detail);
        if (gallery != null && gallery.getWindow() != null) retryVisiblePhotos(gallery.getWindow().getDecorView());
    }

    private void retryVisiblePhotos(View root) {
        // Only photos actually on screen retry, so hidden pages do not start loads.
        if (root instanceof Photo && root.isShown() && root.getGlobalVisibleRect(new Rect())) {
            ((Photo) root).retry();
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) retryVisiblePhotos(group.getChildAt(i));
        }
    }

    void close() {
        clearMediaCoverPreparation();
        dismissPurchaseOrderPrompt();
        cancelDetailSwipe();
        cancelAssociatedRead();
        discardAssociatedReturn();
        closeListWelfare();
        if (detailWelfare != null) {
            detailWelfare.close();
            detailWelfare = null;
        }
        welfareQueuedReads.clear();
        welfareReads.clear();
        clearDetailReady();
        authorMetadataObserver = null;
        finishClosingDetail();
        finishCoverMotion();
        searchForm.animate().cancel();
        dismissHelp();
        // Set after the teardown steps above so that callbacks they trigger still run; later
        // callbacks see closed and return.
        closed = true;
        noticeStyle.close();
        catalog.close();
        images.close();
        // Drops every pending post, including cover deadlines, so nothing runs on the closed view.
        ui.removeCallbacksAndMessages(null);
        if (gallery != null) gallery.dismiss();
        toast.animate().cancel();
    }

    private void trace(String event) {
        Log.i("ManhuiNative", event + " t=" + SystemClock.elapsedRealtime()
                + " pid=" + android.os.Process.myPid()
                + " view=" + Integer.toHexString(System.identityHashCode(this)));
    }

    private void traceFirstFrame(View view, String event) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // One-shot listener: it removes itself on the first frame, guarded because
                // removing from a dead observer throws.
                if (view.getViewTreeObserver().isAlive()) view.getViewTreeObserver().removeOnPreDrawListener(this);
                trace(event + ":preDraw");
                if (view.isHardwareAccelerated()) {
                    view.getViewTreeObserver().registerFrameCommitCallback(() -> trace(event + ":committed"));
                }
                return true;
            }
        });
    }

    private void insetBottomNavigation() {
        bottomNav.insetFooter(connectionPanel, 0);
        // With the connection panel shown it owns the bottom inset, so the list keeps a plain 12dp
        // bottom padding.
        if (connectionPanel.getVisibility() == GONE) bottomNav.insetScroll(list, dp(12));
        else if (list.getPaddingBottom() != dp(12)) {
            list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), dp(12));
        }
        if (detail != null) bottomNav.insetScroll(detail, 0);
    }

    void keyboard(boolean open) {
        boolean wasOpen = keyboardOpen;
        keyboardOpen = open;
        // Any keyboard change re-arms tracking so the bar does not follow the resize.
        if (wasOpen != open) keyboardSearchTracking = false;
        if (wasOpen && !open && NativeSearchInteraction.onKeyboardClosed(search)) {
            stickyVisible = false;
            searchTravel = 0;
            searchTarget = Float.NaN;
        }
        bottomNav.setVisibility(open ? GONE : VISIBLE);
        insetBottomNavigation();
        positionSearch(false);
    }

    private void positionSearch(boolean animated) {
        if (detailOnly || searchForm == null || searchSlot == null || selected != null || list.getChildCount() == 0) return;
        // A list restored below its first row places the bar by the saved sticky state, since
        // there is no scroll delta to judge from yet.
        if (restoreList && firstPosition > 0) {
            searchForm.animate().cancel();
            searchTarget = stickyVisible ? 0 : -dp(64);
            searchForm.setTranslationY(searchTarget);
            return;
        }
        int first = list.getFirstVisiblePosition();
        int top = list.getChildAt(0).getTop();
        // A change of first visible row counts as a fixed 24dp step in that direction, since the
        // row tops cannot be compared across rows.
        int delta = first == previousFirst ? top - previousTop
                : first < previousFirst ? dp(24) : -dp(24);
        // Off the first row the bar has no place in the header, so a resting value of -80dp marks
        // it as scrolled past.
        int resting = first == 0 ? header.getTop() + searchSlot.getTop() : -dp(80);
        previousFirst = first;
        previousTop = top;
        if (animated && delta < 0 && NativeSearchInteraction.releaseEmptyEditor(search)) {
            stickyVisible = false;
            searchTravel = 0;
        }
        boolean typing = keyboardOpen && search.hasFocus();
        // While typing, the bar stays put until keyboard tracking is re-armed, so the keyboard's
        // own layout shift does not hide it.
        if (searchHeld || typing && !keyboardSearchTracking) return;
        int height = searchForm.getHeight() > 0 ? searchForm.getHeight() : dp(54);
        if (typing && resting + height <= 0) stickyVisible = true;
        if (animated && delta != 0) {
            // Accumulated travel in one direction decides whether the bar sticks or hides.
            if (Math.signum(delta) != Math.signum(searchTravel)) searchTravel = 0;
            searchTravel += delta;
            if (searchTravel >= dp(14) && resting < 0) {
                stickyVisible = true;
            } else if (searchTravel <= -dp(14) && !typing) {
                stickyVisible = false;
            }
            if (Math.abs(delta) > dp(2)) dismissHelp();
        }
        // While the header slot is fully on screen the bar rides with it and is never sticky.
        if (resting >= 0) {
            stickyVisible = false;
            searchTravel = 0;
            searchForm.animate().cancel();
            searchTarget = resting;
            searchForm.setTranslationY(resting);
            return;
        }
        // A partly visible header slot keeps the bar attached to it unless the bar is already
        // sticky.
        if (resting + height > 0 && !stickyVisible) {
            searchTravel = 0;
            searchForm.animate().cancel();
            searchTarget = resting;
            searchForm.setTranslationY(resting);
            return;
        }
        float target = stickyVisible || typing ? 0 : -dp(64);
        // A NaN target never equals a number, so resetting searchTarget to NaN forces the next
        // placement through.
        if (searchTarget == target) return;
        searchTarget = target;
        searchForm.animate().cancel();
        // The first placement after a reset is applied directly so the bar does not slide in from
        // an old position.
        if (animated && !searchPlacementPending && ValueAnimator.areAnimatorsEnabled()) {
            searchForm.animate().translationY(target).setDuration(190)
                    .setInterpolator(new PathInterpolator(0.22f, 0.80f, 0.24f, 1f)).start();
        } else {
            searchForm.setTranslationY(target);
        }
    }

    void scrollToTop() {
        if (selected != null) return;
        hideKeyboard();
        releaseSortViewport();
        // A zero-distance smooth scroll stops any fling so it cannot override the jump to the top.
        list.smoothScrollBy(0, 0);
        list.setSelectionFromTop(0, 0);
        stickyVisible = false;
        searchPlacementPending = true;
        searchTarget = Float.NaN;
        post(() -> positionSearch(false));
    }

    boolean allowsPageSwipe() {
        return selected == null && !catalogModalOpen();
    }
    private RectF relativeRect(View view) {
        int[] root = new int[2], item = new int[2];
        pages.getLocationOnScreen(root);
        view.getLocationOnScreen(item);
        return new RectF(item[0] - root[0], item[1] - root[1], item[0] - root[0] + view.getWidth(), item[1] - root[1] + view.getHeight());
    }

    private void finishCoverMotion() {
        if (coverMotion != null) coverMotion.finish();
    }

    private String feedPositionKey(String media, String sort) {
        // Newlines separate the parts so different query, media and sort values cannot join into
        // the same key.
        return catalog.query + "\n" + media + "\n" + sort;
    }

    private void switchMedia() {
        if (closed) return;
        mediaButton.acknowledge();
        // A second tap while a media switch is still pending cancels it rather than starting
        // another; a feed with no page loaded yet is retried.
        if (mediaSwitchPending) {
            releaseSortViewport();
            clearMediaCoverPreparation();
            catalog.cancelSelection();
            finishFeedSelection();
            if (catalog.page == 0) catalog.retry();
            return;
        }
        if (selectingFeed) {
            resetSortWait();
            selectingFeed = false;
            manualSortPending = false;
        }
        mediaSwitchPending = true;
        selectFeed("image".equals(catalog.media) ? "video" : "image", catalog.sort);
    }

    private void selectSort() {
        if (closed || selectingFeed) return;
        manualSortPending = true;
        selectFeed(catalog.media, "default".equals(catalog.sort) ? "latest" : "default");
    }

    private void selectFeed(String media, String sort) {
        // Only one selection runs at a time, and choosing the feed already shown does nothing.
        if (selectingFeed || media.equals(catalog.media) && sort.equals(catalog.sort)) return;
        selectingFeed = true;
        sortButton.setEnabled(false);
        dismissHelp();
        hideKeyboard();
        list.smoothScrollBy(0, 0);
        searchHeld = false;
        keyboardSearchTracking = keyboardOpen;
        searchTravel = 0;
        searchForm.animate().cancel();
        searchTarget = Float.NaN;
        int first = list.getFirstVisiblePosition();
        int top = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
        // The current viewport is saved under query, media and sort, so returning to this feed
        // later can restore it.
        feedPositions.put(feedPositionKey(catalog.media, catalog.sort),
                new FeedViewport(first, top, feedHorizon.limit()));
        // A sort change within the same media never restores a remembered viewport.
        FeedViewport remembered = media.equals(catalog.media)
                ? null
                : feedPositions.get(feedPositionKey(media, sort));
        // Without a remembered viewport, or while the media switch is still on screen, keep the current position.
        boolean trackCurrent = remembered == null
                || first == 0 && mediaButton.getGlobalVisibleRect(new Rect());
        // A feed with no remembered viewport starts with 20 items; a remembered one reloads as
        // many as it had loaded so the saved position exists.
        nextFeedLimit = remembered == null ? 20 : remembered.limit;
        sortViewportPending = true;
        sortViewportLayoutPending = false;
        sortViewportTrackCurrent = trackCurrent;
        sortViewportFirst = trackCurrent ? first : remembered.first;
        sortViewportTop = trackCurrent ? top : remembered.top;
        sortViewportMedia = media;
        sortViewportSort = sort;
        restoreList = false;
        searchPlacementPending = true;
        // Marks the select call as in progress so callbacks it triggers synchronously can tell
        // they run inside it; the finally clears this and finishes the selection even if select
        // throws.
        dispatchingFeedSelection = true;
        try {
            // Only a media switch waits for the new covers to be prepared.
            catalog.select(catalog.query, media, sort, media.equals(catalog.media)
                    ? null : this::prepareMediaCovers);
        } finally {
            dispatchingFeedSelection = false;
            finishFeedSelection();
        }
    }

    private void prepareMediaCovers(List<NativeCatalog.Product> items, Runnable done) {
        clearMediaCoverPreparation();
        int width = list.getWidth() - list.getPaddingLeft() - list.getPaddingRight();
        if (width <= 0 || list.getHeight() <= 0 || items.isEmpty()) {
            done.run();
            return;
        }
        MediaCoverPreparation coverPreparation = new MediaCoverPreparation(done);
        mediaCoverPreparation = coverPreparation;
        int visibleHeight = list.getHeight();
        int listHeaders = list.getHeaderViewsCount();
        int requestedSlot = Math.max(listHeaders, sortViewportFirst);
        // The first prepared row starts at an even index, clamped so that at least the last row is
        // laid out; with 7 items and a requested slot 10 past the headers, min(3, 10) gives row 3,
        // covering item 6 only.
        int minimumFirstItem = Math.min((items.size() - 1) / 2, requestedSlot - listHeaders);
        int targetTop = sortViewportTop;
        // A remembered position on a header row measures its offset from the header's top, so the
        // header height is added to reach the top of the first item row.
        if (sortViewportFirst < listHeaders) {
            View headerSlot = list.getFirstVisiblePosition() == 0 ? list.getChildAt(0) : null;
            targetTop += headerSlot == null ? header.getHeight() : headerSlot.getHeight();
        }
        if (items.size() == 1 && !catalog.requestedQuery().isEmpty()) {
            SingleResult result = new SingleResult();
            result.bind(items.get(0));
            coverPreparation.layout(result, width);
            coverPreparation.add(result.photo);
        } else {
            // The first row is always laid out, even when it starts below the viewport; later rows
            // are added only while their top is above the list height.
            for (int first = minimumFirstItem * 2, y = targetTop; first < items.size() && (first == minimumFirstItem * 2 || y < visibleHeight); first += 2) {
                Row row = new Row();
                row.one.bind(items.get(first));
                boolean hasSecond = first + 1 < items.size();
                if (hasSecond) row.two.bind(items.get(first + 1));
                else row.two.setVisibility(View.INVISIBLE);
                coverPreparation.layout(row, width);
                coverPreparation.add(row.one.photo);
                if (hasSecond) coverPreparation.add(row.two.photo);
                y += row.getHeight();
            }
        }
        coverPreparation.check();
        if (!coverPreparation.delivered) {
            // If some covers are still loading, the deadline is meant to end the wait after 3.2
            // seconds so the media switch cannot stall on a slow image.
            ui.postDelayed(coverPreparation.coverDeadline, 3200);
        }
    }

    private void clearMediaCoverPreparation() {
        if (mediaCoverPreparation == null) return;
        MediaCoverPreparation preparation = mediaCoverPreparation;
        mediaCoverPreparation = null;
        ui.removeCallbacks(preparation.coverDeadline);
        // The pre-draw cleanup is removed only while its observer is alive, because calling a dead
        // ViewTreeObserver throws.
        if (preparation.cleanup != null && preparation.observer.isAlive()) {
            preparation.observer.removeOnPreDrawListener(preparation.cleanup);
        }
        for (Photo photo : preparation.photos) {
            // Clearing the callback before cancelling keeps a late image load from reporting into
            // a preparation that has already been discarded.
            photo.coverPrepared = null;
            images.cancel(photo.image);
        }
    }

    private void restoreSortViewport() {
        if (!sortViewportPending || sortViewportLayoutPending) return;
        boolean sameFeed = sortViewportMedia.equals(catalog.media)
                && sortViewportSort.equals(catalog.sort);
        // A different feed is still loading, so the viewport waits, unless the load failed, in
        // which case the list settles on where it stands now.
        if (!sameFeed && catalog.error.isEmpty()) return;
        if (!sameFeed && list.getChildCount() > 0) {
            sortViewportFirst = list.getFirstVisiblePosition();
            sortViewportTop = list.getChildAt(0).getTop();
        }
        int headers = list.getHeaderViewsCount();
        // Clamps to the last adapter row after the headers, so a shorter new feed scrolls to its
        // end; the saved offset is kept only when no clamping happened.
        int last = headers + Math.max(0, adapter.getCount() - 1);
        int safe = Math.min(sortViewportFirst, last);
        int offset = safe == sortViewportFirst ? sortViewportTop : 0;
        sortViewportPosition = safe;
        sortViewportOffset = offset;
        sortViewportLayoutPending = true;
        sortViewportRepositioned = false;
        list.setSelectionFromTop(safe, offset);
        searchPlacementPending = true;
    }

    private void setSortEndReserve(int pixels) {
        // Negative reserves are treated as none, and an unchanged value skips relayout.
        pixels = Math.max(0, pixels);
        if (sortEndReserve == pixels) return;
        sortEndReserve = pixels;
        footerBox.setPadding(dp(6), 0, dp(6), dp(12) + pixels);
    }
}
