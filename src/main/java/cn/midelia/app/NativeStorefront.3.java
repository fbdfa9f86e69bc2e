/*
 * Presents a product feed from a NativeCatalog as a scrolling list inside a FrameLayout, in one of
 * three modes: the home feed, one author's feed, or a detail-only screen. catalogChanged is the
 * central repaint. It updates the heading, the sort and media buttons, the footer and ending
 * views, notifies the adapter, and restores scroll positions from saved state, from the search
 * origin or from a pending sort viewport. Submitting a search records where the unfiltered feed
 * was, and clearing the search returns there, reusing the loaded feed when it can. On the home
 * feed a feedHorizon caps how many loaded products are shown, and it reveals more before the
 * catalog fetches another page.
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Callers drive it through showHome, refreshVisibleHome and the first-frame checks. Catalog
 * updates reach the view through catalogChanged.
 */
final class NativeStorefront extends FrameLayout {
    private final Activity activity;
    private final NativeCatalog catalog;
    private final Host host;
    private final boolean detailOnly;
    private final String authorName;
    private final ListView list;
    private final FeedAdapter adapter;
    private final TextView title;
    private final TextView total;
    private final TextView footer;
    private final EditText search;
    private final TextView clearSearch;
    private final TextView sortButton;
    private final NativeMediaSwitch mediaButton;
    private final LinearLayout videoEmpty;
    private final Handler ui;
    private final NativeFeedHorizon feedHorizon;
    /**
     * While true, the next settled catalog update scrolls to firstPosition/firstTop and then
     * clears this flag. resetPosition sets it back to true.
     */
    private boolean restoreList;
    private int firstPosition;
    private int firstTop;
    private View authorSuggestion;
    private View topLanding;
    private int nextFeedLimit;
    /**
     * searchPlacementPending starts true, so the search bar is positioned on the first layout.
     * resetPosition re-arms it.
     */
    private boolean closed, keyboardOpen, searchPlacementPending = true, dispatchingFeedSelection;
    private int searchTravel;
    private boolean stickyVisible;
    private int scrollState;
    private int lastCount;
    private boolean lastLoading;
    private boolean cachedRevealPosted;
    private NativeCatalog.Product selected;
    private LinearLayout connectionPanel;
    private String paintedFeed;
    private String reportedAuthorSort;
    private Bundle saved;
    private int restoreGallery;
    private boolean sessionRestored;
    private boolean holdingHomeFirstFrame;
    /**
     * A pending viewport restore is bound to the media and sort in
     * sortViewportMedia/sortViewportSort. catalogChanged only widens the horizon for it while the
     * catalog still shows that same media and sort.
     */
    private boolean sortViewportPending;
    private boolean sortViewportTrackCurrent;
    private boolean sortViewportLayoutPending;
    private String sortViewportMedia;
    private String sortViewportSort;
    private int sortViewportFirst;
    private int sortViewportTop;
    /**
     * This snapshot of the unfiltered feed is taken once, on the first search. It is consumed by
     * clearSearch.
     */
    private boolean searchOriginSaved;
    private String searchOriginMedia;
    private String searchOriginSort;

    private int searchOriginFirst;
    private int searchOriginTop;
    private int searchOriginLimit;

    private Runnable authorMetadataObserver;

    private float fittedCaptionSize(TextView v, CharSequence s, float size, int width) {
        TextPaint p = new TextPaint(v.getPaint());
        p.setTextSize(size);
        float actual = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                actual = Math.max(actual, Layout.getDesiredWidth(s, start, i, p));
                start = i + 1;
            }
        }
        return actual > width ? size * width / actual : size;
    }
    /**
     * The 0.1px tolerance skips re-setting a size that is effectively unchanged, which would
     * otherwise trigger another text layout.
     */
    private void setCaptionSize(TextView v, float size) {
        if (Math.abs(v.getTextSize() - size) > .1f) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
    /**
     * A width of zero or less means the view has not been measured yet, so nothing is changed.
     * scaledDensity makes the sp size follow the user's font scale.
     */
    private void fitCaption(TextView v, CharSequence s, float spSize, int width) {
        if (width <= 0) return;
        float px = spSize * getResources().getDisplayMetrics().scaledDensity;
        setCaptionSize(v, fittedCaptionSize(v, s, px, width));
    }
    /**
     * Screens narrower than 330dp cap the title at 80dp; wider screens cap it at 114dp.
     */
    private int homeTitleLimit(int width) {
        return dp(width < dp(330) ? 80 : 114);
    }
    private int homeMediaWidth(boolean compact) { return dp(compact ? 24 : 28); }
    private int homeSortWidth(boolean compact) { return dp(compact ? 50 : 57); }
    private int homeHelpWidth(boolean compact) { return dp(compact ? 54 : 61); }
    private int homeHelpGap(boolean compact) { return dp(compact ? 4 : 5); }
    /**
     * Reserves the width of the widest of the three possible home headings at 22sp, plus 1dp of
     * slack, but never more than homeTitleLimit.
     */
    private int homeTitleWidth(int width) {
        TextPaint p = new TextPaint(title.getPaint()); p.setTextSize(22 * getResources().getDisplayMetrics().scaledDensity);
        int needed = (int)Math.ceil(Math.max(Layout.getDesiredWidth("最新图集", p), Math.max(Layout.getDesiredWidth("精彩视频", p), Layout.getDesiredWidth("搜索结果", p))));
        return Math.min(homeTitleLimit(width), needed + dp(1));
    }
    /**
     * A four-digit sample count is measured instead of the live text. This keeps the caption size
     * stable as the number of digits changes.
     */
    private static final CharSequence CATALOG_COUNT_MEASURE = catalogCountCopy("8888", "图集");
    /**
     * The space left for the total is the full width minus the title, media, sort and help widths,
     * clamped to at least 1px and at most the height. The sample is fitted first. The real text is
     * then fitted starting from that size, so it can only match or shrink below the sample's size.
     */
    private void fitTotal(int width, int height) {
        boolean compact = width < dp(330); int help = homeHelpWidth(compact) + homeHelpGap(compact);
        int reserved = homeTitleWidth(width) + homeMediaWidth(compact) + homeSortWidth(compact) + help;
        int available = Math.max(1, Math.min(height, width - reserved));
        float maxSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        float caption = fittedCaptionSize(total, CATALOG_COUNT_MEASURE, maxSize, available);
        setCaptionSize(total, fittedCaptionSize(total, total.getText(), caption, available));
    }

    /**
     * Each shorter constructor delegates with a default for the next parameter: empty author, null
     * seed, widthReady false, null author cache and covers, null previews, then false.
     */
    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail) {
        this(activity, images, home, detail, "");
    }

    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail, String author) {
        this(activity, images, home, detail, author, null);
    }

    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail, String author, NativeCatalog.Seed authorSeed) {
        this(activity, images, home, detail, author, authorSeed, false);
    }

    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail, String author, NativeCatalog.Seed authorSeed, boolean widthReady) {
        this(activity, images, home, detail, author, authorSeed, widthReady, null, null);
    }

    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail, String author, NativeCatalog.Seed authorSeed, boolean widthReady, NativeCatalog.AuthorCache authorCache, NativeImages.AuthorCovers authorCovers) { this(activity, images, home, detail, author, authorSeed, widthReady, authorCache, authorCovers, null); }
    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail, String author, NativeCatalog.Seed authorSeed, boolean widthReady, NativeCatalog.AuthorCache authorCache, NativeImages.AuthorCovers authorCovers, NativeImages.PreviewMemory previews) { this(activity, images, home, detail, author, authorSeed, widthReady, authorCache, authorCovers, previews, false); }

    /**
     * Converts dp to whole pixels, rounding to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, float size, int color) {
        TextView v = new TextView(activity);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        return v;
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Builds a top-left to bottom-right gradient. A stroke colour of 0 means no border; any other
     * value draws a 1dp border in that colour.
     */
    private GradientDrawable shape(int start, int end, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * The state animator, focus highlight and foreground are removed, so the NativeCatalogMaterial
     * background alone shows the button's state.
     */
    private TextView button(String label, boolean primary) {
        TextView v = text(label, 14, primary ? 0xfff8eeea : 0xffe9bacd);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(9), dp(6), dp(9), dp(6));
        v.setBackground(NativeCatalogMaterial.button(getResources().getDisplayMetrics().density, 13f, primary, false));
        v.setClickable(true);
        v.setFocusable(true);
        v.setStateListAnimator(null);
        v.setDefaultFocusHighlightEnabled(false);
        v.setForeground(null);
        return v;
    }

    /**
     * A blank or whitespace-only query behaves exactly like clearing the search.
     */
    private void submitSearch() {
        String query = search.getText().toString().trim();
        if (query.isEmpty()) {
            clearSearch();
            return;
        }
        dismissHelp();
        hideKeyboard();
        // Remember where the unfiltered feed was so clearing the search can return there.
        if (catalog.query.isEmpty() && !searchOriginSaved) {
            searchOriginFirst = list.getFirstVisiblePosition();
            searchOriginTop = list.getChildCount() != 0 ? list.getChildAt(0).getTop() : 0;
            searchOriginMedia = catalog.media;
            searchOriginSort = catalog.sort;
            searchOriginLimit = feedHorizon.limit();
            searchOriginSaved = true;
        }
        // A new search always starts at the top, with the horizon reset to 20 products.
        resetPosition();
        nextFeedLimit = 20;
        catalog.select(query, catalog.media, catalog.sort);
    }

    /**
     * Cancels any in-flight or applied search selection, then either just repositions the search
     * bar or restores the unfiltered feed.
     */
    private void clearSearch() {
        dismissHelp();
        hideKeyboard();
        if (searchOriginSaved || !catalog.query.isEmpty() || !catalog.requestedQuery().isEmpty()) {
            catalog.cancelSelection();
        }
        search.setText("");
        // With no active query and no saved origin there is nothing to restore, so only the search
        // bar moves.
        if (catalog.query.isEmpty() && !searchOriginSaved) {
            positionSearch(false);
            return;
        }
        resetPosition();
        // The saved position is reused only if media and sort are unchanged since the search
        // began. Otherwise the feed restarts at the top with a 20-product horizon.
        boolean backToOrigin = searchOriginSaved && searchOriginMedia.equals(catalog.media)
                && searchOriginSort.equals(catalog.sort);
        nextFeedLimit = backToOrigin ? searchOriginLimit : 20;
        if (backToOrigin) {
            firstPosition = searchOriginFirst;
            firstTop = searchOriginTop;
        }
        searchOriginSaved = false;
        // The unfiltered feed is still loaded: restore its viewport instead of reloading.
        if (catalog.query.isEmpty() && catalog.page > 0) {
            if (horizonEnabled()) {
                feedHorizon.restore(nextFeedLimit);
                ensurePresentedPosition(firstPosition);
            }
            sortViewportPending = true;
            sortViewportLayoutPending = false;
            sortViewportTrackCurrent = false;
            sortViewportFirst = firstPosition;
            sortViewportTop = firstTop;
            sortViewportMedia = catalog.media;
            sortViewportSort = catalog.sort;
            restoreList = false;
            if (horizonEnabled()) {
                catalogChanged(false);
            } else {
                restoreSortViewport();
            }
            positionSearch(false);
            return;
        }
        catalog.select("", catalog.media, catalog.sort);
    }

    /**
     * Drops any pending sort viewport and arms a restore to the very top. It also re-arms
     * search-bar placement and hides the sticky state.
     */
    private void resetPosition() {
        releaseSortViewport();
        firstPosition = 0;
        firstTop = 0;
        restoreList = true;
        searchPlacementPending = true;
        searchTravel = 0;
        stickyVisible = false;
    }

    /**
     * Focus is cleared first, so the field does not keep focus and reopen the keyboard.
     */
    private void hideKeyboard() {
        search.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Only the home feed (no author, not detail-only) pages through feedHorizon. The other modes
     * show every loaded product.
     */
    private boolean horizonEnabled() {
        return authorName.isEmpty() && !detailOnly;
    }

    private int presentedCount() {
        return horizonEnabled() ? feedHorizon.count(catalog.products.size()) : catalog.products.size();
    }

    /**
     * Subtracting the header count turns a list position into a row index. Adding at least two
     * rows (or the visible row count) gives a margin. Example: position 5, one header, 4 children
     * gives (5-1+4)*2 = 16 products.
     */
    private void ensurePresentedPosition(int position) {
        if (horizonEnabled()) {
            // Rows hold two products each.
            feedHorizon.ensureAtLeast(Math.max(0, position - list.getHeaderViewsCount() + Math.max(2, list.getChildCount()))
                    * 2);
        }
    }

    /**
     * Returns true whenever hidden cached products exist, even if a reveal is already queued. The
     * single posted flag merges repeated calls into one runnable.
     */
    private boolean revealCachedFeed(boolean nearEnd) {
        if (!closed && horizonEnabled() && catalog != null && isShown() && selected == null
                && feedHorizon.hasHidden(catalog.products.size())) {
            if (!cachedRevealPosted) {
                cachedRevealPosted = true;
                // The runnable checks that query, media and sort are unchanged before acting, so a
                // reveal queued for one feed never grows another.
                String feedKey = catalog.query + "\n" + catalog.media + "\n" + catalog.sort;
                ui.post(() -> {
                    cachedRevealPosted = false;
                    if (!closed && isShown() && selected == null
                            && feedKey.equals(catalog.query + "\n" + catalog.media + "\n" + catalog.sort)) {
                        // For a near-end request, the reveal is skipped if scrolling has since
                        // moved more than three rows away from the adapter's end.
                        if (nearEnd && list.getLastVisiblePosition() < list.getHeaderViewsCount() + adapter.getCount() - 3) {
                            return;
                        }
                        if (feedHorizon.revealNext(catalog.products.size())) {
                            catalogChanged(false);
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing in detail mode, on an empty or unmeasured list, when hidden, or while a product
     * is selected.
     */
    private void loadAhead() {
        if (detailOnly || catalog == null || catalog.products.isEmpty() || list.getChildCount() == 0 || !isShown()
                || selected != null) {
            return;
        }
        // Author feeds only load ahead during an active scroll (scrollState not zero), never while
        // idle.
        if (!authorName.isEmpty() && (!isShown() || scrollState == 0)) {
            return;
        }
        // The home feed without a query starts loading six rows before the end; search and author
        // feeds start three rows before it. Header rows are only counted when the horizon is on.
        int margin = authorName.isEmpty() && catalog.query.isEmpty() ? 6 : 3;
        if (list.getLastVisiblePosition()
                < adapter.getCount() - margin + (horizonEnabled() ? list.getHeaderViewsCount() : 0)) {
            return;
        }
        // Products already loaded but hidden are revealed before the catalog is asked for the next
        // page. The busy check stops duplicate page requests.
        if (horizonEnabled() && feedHorizon.hasHidden(catalog.products.size())) {
            revealCachedFeed(true);
            return;
        }
        if (!catalog.busy()) {
            catalog.next();
        }
    }

    /**
     * The changed flag forces an adapter refresh even when the count and loading state are
     * unchanged.
     */
    private void catalogChanged(boolean changed) {
        if (closed) {
            return;
        }
        // While an author entry is pending, only the metadata observer runs, and the rest of the
        // repaint waits.
        if (catalog.authorEntryPending()) {
            if (authorMetadataObserver != null) {
                authorMetadataObserver.run();
            }
            return;
        }
        // A tracked viewport follows the user's current scroll. It is not updated while a feed
        // selection is being dispatched or a layout is pending, because those moments show
        // transient positions.
        if (sortViewportPending && sortViewportTrackCurrent && !dispatchingFeedSelection && !sortViewportLayoutPending
                && list.getChildCount() > 0) {
            sortViewportFirst = list.getFirstVisiblePosition();
            sortViewportTop = list.getChildAt(0).getTop();
        }
        paintConnection();
        finishFeedSelection();
        // The author sort is reported once per change, and only after a page has loaded and no
        // selection is pending.
        if (!authorName.isEmpty() && catalog.page > 0 && !catalog.selectionPending()
                && !catalog.sort.equals(reportedAuthorSort)) {
            reportedAuthorSort = catalog.sort;
            host.rememberAuthorSort(reportedAuthorSort);
        }
        clearSearch.setVisibility(search.length() == 0 && catalog.query.isEmpty() ? View.GONE : View.VISIBLE);
        // Comparing media/sort/query with the last painted key detects a feed switch. On a switch,
        // the horizon is reset to nextFeedLimit.
        String feedKey = catalog.media + "/" + catalog.sort + "/" + catalog.query;
        boolean feedSwitched = !paintedFeed.equals(feedKey);
        paintedFeed = feedKey;
        if (horizonEnabled()) {
            if (feedSwitched) {
                feedHorizon.restore(nextFeedLimit);
            }
            if (restoreList) {
                ensurePresentedPosition(firstPosition);
            }
            if (sortViewportPending && sortViewportMedia.equals(catalog.media) && sortViewportSort.equals(catalog.sort)) {
                ensurePresentedPosition(sortViewportFirst);
            }
        }
        boolean hiddenCached = horizonEnabled() && feedHorizon.hasHidden(catalog.products.size());
        String heading;
        if (!authorName.isEmpty()) {
            heading = authorName;
        } else if (catalog.query.isEmpty()) {
            heading = "video".equals(catalog.media) ? "\u7cbe\u5f69\u89c6\u9891" : "\u6700\u65b0\u56fe\u96c6";
        } else {
            heading = "\u641c\u7d22\u7ed3\u679c";
        }
        if (!TextUtils.equals(title.getText(), heading)) {
            title.setText(heading);
        }
        mediaButton.setContentDescription("video".equals(catalog.media) ? "\u5207\u6362\u5230\u56fe\u96c6"
                : "\u5207\u6362\u5230\u89c6\u9891");
        paintTotal();
        boolean latest = "latest".equals(catalog.sort);
        if (sortButton.isSelected() != latest) {
            sortButton.setSelected(latest);
            sortButton.setTextColor(latest ? 0xfff8eeea : 0xffe9bacd);
            applySortBackground(latest);
        }
        // An empty, error-free, unfiltered home video feed shows the dedicated empty view instead
        // of the footer.
        boolean videoComingSoon = authorName.isEmpty() && catalog.page > 0 && catalog.products.isEmpty()
                && "video".equals(catalog.media) && catalog.query.isEmpty() && catalog.error.isEmpty();
        videoEmpty.setVisibility(videoComingSoon ? View.VISIBLE : View.GONE);
        footer.setVisibility(videoComingSoon ? View.GONE : View.VISIBLE);
        if (loadingFeed() || connectionPanel.getVisibility() == View.VISIBLE) {
            footer.setVisibility(View.GONE);
        }
        // The footer text is chosen in this order: loading the first page; an error, worded
        // differently when offline; no products, with a special home-video wording; everything
        // shown, as a count or blank depending on showCount; and otherwise a scroll hint.
        footer.setText(catalog.busy() && catalog.page == 0 ? "\u6b63\u5728\u8bfb\u53d6\u4f5c\u54c1\u2026"
                : !catalog.error.isEmpty()
                ? host.offline() ? "\u5f53\u524d\u6ca1\u6709\u7f51\u7edc\u8fde\u63a5\n\u8054\u7f51\u540e\u91cd\u8bd5"
                : "\u4f5c\u54c1\u6682\u672a\u8bfb\u53d6\n\u70b9\u51fb\u91cd\u8bd5"
                : catalog.products.isEmpty()
                ? authorName.isEmpty() && "video".equals(catalog.media) && catalog.query.isEmpty()
                ? "\u25b7\n\u89c6\u9891\u5373\u5c06\u4e0a\u65b0\n\u7cbe\u5f69\u5185\u5bb9\u6b63\u5728\u51c6\u5907\u4e2d\n\u70b9\u51fb\u5148\u901b\u901b\u56fe\u96c6"
                : "\u6682\u672a\u627e\u5230\u5339\u914d\u4f5c\u54c1"
                : !catalog.hasMore && !hiddenCached
                ? catalog.showCount()
                ? "\u5df2\u663e\u793a\u5168\u90e8 " + catalog.total + " \u4e2a"
                + ("video".equals(catalog.media) ? "\u89c6\u9891" : "\u56fe\u96c6") : ""
                : "\u5411\u4e0b\u6ed1\u52a8\u7ee7\u7eed\u6d4f\u89c8");
        // Ended means a page has loaded, the catalog has no more pages, nothing cached is hidden,
        // and there is no error.
        boolean ended = catalog.page > 0 && !catalog.hasMore && !hiddenCached && catalog.error.isEmpty();
        // A finished author feed with at most two products hides the footer entirely.
        if (ended && !authorName.isEmpty() && !catalog.products.isEmpty() && catalog.total <= 2) {
            footer.setVisibility(View.GONE);
        }
        authorSuggestion.setVisibility(ended ? View.VISIBLE : View.GONE);
        // The back-to-top view only appears once more than two products are presented.
        topLanding.setVisibility(ended && presentedCount() > 2 ? View.VISIBLE : View.GONE);
        footer.setMinHeight(dp(ended ? 30 : 64));
        footer.setPadding(dp(8), dp(ended ? 5 : 10), dp(8), dp(ended ? 2 : 10));
        ((NativeFeedFrame) list).includeEnding(ended);
        boolean loading = loadingFeed();
        boolean authorLoaded = !authorName.isEmpty() && catalog.page > 0;
        boolean settled = authorLoaded || !catalog.busy() && catalog.error.isEmpty();
        // On an author feed, a saved anchor product id overrides the saved first position when
        // that product is found.
        if (authorLoaded && restoreList && saved != null) {
            int anchored = authorProductPosition(saved.getString("nativeAuthorAnchor"));
            if (anchored >= 0) {
                firstPosition = anchored;
            }
        }
        // The adapter is refreshed only if forced, if the presented count changed, or if the
        // loading state flipped.
        if (changed || lastCount != presentedCount() || lastLoading != loading) {
            View first = list.getChildAt(0);
            // Keep the top author product in place while new pages arrive.
            String anchor = authorLoaded && changed && !feedSwitched && !restoreList && !sortViewportPending
                    ? authorAnchor(first) : null;
            int anchorTop = first == null ? 0 : first.getTop();
            lastLoading = loading;
            lastCount = presentedCount();
            // Layout is suppressed while the data changes and the selection is set, so the list
            // lays out once at the new position instead of flashing at the old one.
            list.suppressLayout(true);
            adapter.notifyDataSetChanged();
            // The restore also runs on a feed switch without an error, before the catalog has
            // settled.
            if (restoreList && (settled || feedSwitched && catalog.error.isEmpty())) {
                list.setSelectionFromTop(firstPosition, firstTop);
                restoreList = false;
            } else if (anchor != null) {
                int anchored = authorProductPosition(anchor);
                if (anchored >= 0) {
                    list.setSelectionFromTop(anchored, anchorTop);
                }
            }
            list.suppressLayout(false);
        }
        // This covers a settled update that needed no adapter refresh but still has a pending
        // restore.
        if (restoreList && settled) {
            list.setSelectionFromTop(firstPosition, firstTop);
            restoreList = false;
        }
        restoreSortViewport();
        // The saved bundle is consumed once, and only when no product is open. The gallery index
        // is then reset.
        if (saved != null && selected == null) {
            Bundle state = saved;
            saved = null;
            restoreProduct(state);
            restoreGallery = -1;
        }
        if (authorMetadataObserver != null) {
            authorMetadataObserver.run();
        }
        trace("CATALOG:count=" + catalog.products.size() + ",cached=" + catalog.cached + ",busy=" + catalog.busy());
    }

    /**
     * The anchor is the first product of a Row. Headers and any other view give null.
     */
    private String authorAnchor(View view) {
        NativeCatalog.Product product = view instanceof Row ? ((Row) view).one.product : null;
        return product != null ? product.id : null;
    }

    /**
     * Searches linearly for the product, then maps its index to a list position with two products
     * per row. Example: index 5 with one header gives 1 + 5/2 = 3. Returns -1 for null or an
     * unknown id.
     */
    private int authorProductPosition(String id) {
        if (id != null) {
            for (int i = 0; i < catalog.products.size(); i++) {
                if (id.equals(catalog.products.get(i).id)) {
                    return list.getHeaderViewsCount() + i / 2;
                }
            }
        }
        return -1;
    }

    /**
     * The catalog is resumed only outside detail-only mode.
     */
    void showHome() {
        setVisibility(View.VISIBLE);
        host.snapshot();
        if (!detailOnly) {
            catalog.resumed();
        }
        trace("SHOWN");
    }

    /**
     * Refreshes only when the unfiltered home feed is visible, idle at the very top, online, with
     * no product open and the keyboard closed. This way new items never shift content the user is
     * reading.
     */
    void refreshVisibleHome() {
        if (!closed && isShown() && selected == null && catalog.query.isEmpty() && !keyboardOpen && !host.offline()
                && list.getFirstVisiblePosition() == 0 && scrollState == 0) {
            catalog.resumed();
        }
    }

    boolean showing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * True once the view and list have a size and the list has at least one child.
     */
    boolean firstLayoutReady() {
        return getWidth() > 0 && getHeight() > 0 && list.getWidth() > 0 && list.getChildCount() > 0;
    }

    void holdHomeFirstFrame(boolean holdingHomeFirstFrame) {
        this.holdingHomeFirstFrame = holdingHomeFirstFrame;
    }

    /**
     * Not ready until the first layout and the local restore have happened. A feed not restored
     * from disk is then ready at once. A disk-restored feed also waits for the session restore and
     * for its covers.
     */
    boolean homeFirstFrameReady() {
        if (!firstLayoutReady() || !catalog.localRestored()) {
            return false;
        }
        if (!catalog.restoredFromDisk()) {
            return true;
        }
        if (!sessionRestored) {
            return false;
        }
        // A feed restored from disk is ready only once no visible cover is still waiting to draw.
        Rect rect = new Rect();
        // Any skeleton placeholder still in the list means real rows have not drawn yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof NativeFeedSkeleton) {
                return false;
            }
            if (child instanceof Row) {
                Row row = (Row) child;
                if (coverAwaitingFirstFrame(row.one.photo, rect) || coverAwaitingFirstFrame(row.two.photo, rect)) {
                    return false;
                }
            } else if (child instanceof SingleResult
                    && coverAwaitingFirstFrame(((SingleResult) child).photo, rect)) {
                return false;
            }
        }
        return true;
    }
}
