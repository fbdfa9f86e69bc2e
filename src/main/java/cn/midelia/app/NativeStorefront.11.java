package cn.midelia.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

final class NativeStorefront extends FrameLayout {
    private boolean closed;
    private ScrollView detail;
    private ValueAnimator detailSlide;
    private NativePageSwipeBack detailSwipe;
    private ValueAnimator detailSwipeExit;
    private boolean detailSwipeFromNavigation;
    private boolean dispatchingFeedSelection;
    private HelpPopover helpCopy;
    private boolean manualSortPending;
    private MediaCoverPreparation mediaCoverPreparation;
    private boolean mediaSwitchPending;
    private boolean mediaWaitScheduled;
    private NativeCatalog.Product selected;
    private boolean selectingFeed;
    private int sortEndReserve;
    private boolean sortViewportLayoutPending;
    private String sortViewportMedia;
    private int sortViewportOffset;
    private boolean sortViewportPending;
    private int sortViewportPosition;
    private boolean sortViewportRepositioned;
    private String sortViewportSort;
    private boolean sortViewportTrackCurrent;
    private boolean sortWaitScheduled;
    private final HashSet<String> cart;
    private String owner;
    private final Handler ui;
    private int restoreGallery;
    private final Runnable revealMediaWait;
    private final Runnable revealSortWait;
    private final Activity activity;
    private final String authorName;
    private final NativeImages images;
    private final NativeCatalog catalog;
    private final FrameLayout pages;
    private final ListView list;
    private final LinearLayout noticeBar;
    private final TextView noticeBody;
    private final NativeNoticeStyle noticeStyle;
    private final NativeMediaSwitch mediaButton;
    private final TextView total;
    private final TextView sortButton;
    private View helpAnchor;
    private final NativeTabBar bottomNav;

    /**
     * Clears both pending flags and drops the end padding, so the list returns to its natural
     * scroll range.
     */
    private void releaseSortViewport() {
        sortViewportPending = false;
        sortViewportLayoutPending = false;
        setSortEndReserve(0);
    }

    /** Returns false while the list still has to be laid out again to hold the sort position. */
    private boolean settleSortViewport() {
        if (!sortViewportLayoutPending
                || !isShown()
                || selected != null
                || list.getChildCount() == 0) {
            return true;
        }
        int first = list.getFirstVisiblePosition();
        // Both indexes are relative to the first visible row, so they are only usable when they
        // fall inside the attached children; otherwise nextReserve stays 0.
        int childIndex = sortViewportPosition - first;
        int lastChild = list.getCount() - 1 - first;
        int nextReserve = 0;
        if (childIndex >= 0
                && childIndex < list.getChildCount()
                && lastChild >= 0
                && lastChild < list.getChildCount()) {
            // Subtracting the current reserve measures the real content from the anchored row to
            // the end. Example: rows span 0 to 900 with a reserve of 100, so height is 800; with a
            // list height of 1200, padding 0 and offset 40, nextReserve is 1200 - 40 - 800 = 360.
            int height = list.getChildAt(lastChild).getBottom()
                    - list.getChildAt(childIndex).getTop()
                    - sortEndReserve;
            nextReserve = Math.max(0,
                    list.getHeight() - list.getPaddingBottom()
                            - sortViewportOffset - height);
        }
        // A changed reserve alters the scroll range, so the position is set again and the caller
        // must wait for another layout pass before checking.
        if (nextReserve != sortEndReserve) {
            setSortEndReserve(nextReserve);
            list.setSelectionFromTop(
                    sortViewportPosition, sortViewportOffset);
            sortViewportRepositioned = false;
            return false;
        }
        // One extra reposition is allowed when the anchor row drifted; sortViewportRepositioned
        // caps this so a position the list cannot reach does not loop forever.
        if (!sortViewportRepositioned
                && (first != sortViewportPosition
                || list.getChildAt(0).getTop() != sortViewportOffset)) {
            sortViewportRepositioned = true;
            list.setSelectionFromTop(
                    sortViewportPosition, sortViewportOffset);
            return false;
        }
        sortViewportLayoutPending = false;
        sortViewportTrackCurrent = true;
        // The pending flag stays set while a catalog load or feed selection is still running,
        // because the result can still replace the rows.
        if (!catalog.busy() && !dispatchingFeedSelection) {
            sortViewportPending = false;
        }
        return true;
    }

    /**
     * True while the catalog is loading and has not already loaded page data for the same media,
     * sort and query that were requested; a load for a different request still counts as awaiting.
     */
    private boolean feedAwaitingResult() {
        boolean settled = catalog.page > 0
                && sortViewportMedia.equals(catalog.media)
                && sortViewportSort.equals(catalog.sort)
                && catalog.query.equals(catalog.requestedQuery());
        return catalog.busy() && !settled;
    }

    /**
     * Runs from a delayed callback, so it checks again that the switch is still pending and
     * unfinished before showing the waiting state.
     */
    private void showMediaWait() {
        if (closed
                || !mediaSwitchPending
                || !selectingFeed
                || !feedAwaitingResult()) {
            return;
        }
        mediaButton.waiting(true);
    }

    private void showSortWait() {
        if (closed
                || !manualSortPending
                || !selectingFeed
                || !feedAwaitingResult()) {
            return;
        }
        if (sortButton instanceof AuthorSortButton) {
            ((AuthorSortButton) sortButton).waiting(true);
        } else {
            sortButton.setText("加载中");
        }
        sortButton.setStateDescription("正在切换排序");
    }

    private void resetSortWait() {
        ui.removeCallbacks(revealSortWait);
        sortWaitScheduled = false;
        if (sortButton instanceof AuthorSortButton) {
            ((AuthorSortButton) sortButton).waiting(false);
        } else if (!"最新发布".contentEquals(
                sortButton.getText())) {
            sortButton.setText("最新发布");
        }
        sortButton.setStateDescription(null);
    }

    /**
     * Does nothing while the selection is being dispatched, so it cannot finish in the middle of
     * that dispatch.
     */
    private void finishFeedSelection() {
        if (!selectingFeed || dispatchingFeedSelection) return;
        // The waiting indicators are shown only after a delay, so fast responses never flash them;
        // the sort delay is 260 ms when authorName is empty and 180 ms otherwise.
        if (feedAwaitingResult()) {
            if (mediaSwitchPending && !mediaWaitScheduled) {
                mediaWaitScheduled = true;
                ui.postDelayed(revealMediaWait, 180L);
            }
            if (manualSortPending && !sortWaitScheduled) {
                sortWaitScheduled = true;
                ui.postDelayed(revealSortWait,
                        authorName.isEmpty() ? 260L : 180L);
            }
            return;
        }
        // The result has arrived: cancel both delayed reveals and reset the buttons before the
        // pending flags are cleared.
        resetSortWait();
        ui.removeCallbacks(revealMediaWait);
        mediaWaitScheduled = false;
        mediaButton.waiting(false);
        // A cover preparation that never delivered belongs to the finished selection and is
        // discarded here.
        if (mediaCoverPreparation != null
                && !mediaCoverPreparation.delivered) {
            clearMediaCoverPreparation();
        }
        selectingFeed = false;
        sortButton.setEnabled(true);
        manualSortPending = false;
        mediaSwitchPending = false;
    }

    private void applySortBackground(boolean passive) {
        Drawable surface = NativeCatalogMaterial.button(
                getResources().getDisplayMetrics().density, 13f,
                false, passive);
        if (authorName.isEmpty()) {
            sortButton.setBackground(surface);
            return;
        }
        sortButton.setBackground(new InsetDrawable(
                surface, 0, dp(6), 0, dp(6)));
        sortButton.setPadding(dp(4), 0, dp(4), 0);
    }

    /**
     * Skips setText when the visible text already matches, which avoids replacing the spans and
     * relaying out for an unchanged count.
     */
    private void paintTotal() {
        if (!catalog.showCount()) {
            if (total.length() != 0) total.setText("");
            return;
        }
        String n = String.valueOf(catalog.total);
        String unit = "video".equals(catalog.media)
                ? "视频"
                : "图集";
        if (TextUtils.equals(
                total.getText(), "共 " + n + " 个" + unit)) {
            return;
        }
        total.setText(catalogCountCopy(n, unit));
    }

    /**
     * The spans start at index 2, just after "共 ", and cover only the digits of count, so the
     * number stands out from the unit text.
     */
    private static CharSequence catalogCountCopy(
            String count, String unit) {
        SpannableString text = new SpannableString(
                "共 " + count + " 个" + unit);
        text.setSpan(new StyleSpan(Typeface.BOLD),
                2, 2 + count.length(), 0);
        text.setSpan(new RelativeSizeSpan(1.18f),
                2, 2 + count.length(), 0);
        text.setSpan(new ForegroundColorSpan(-931878),
                2, 2 + count.length(), 0);
        return text;
    }

    private LinearLayout makeVideoEmpty() {
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(16), dp(32), dp(16), dp(30));
        TextView icon = text("▷", 38, -2513985);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(shape(-11980733, -13622478, 22, -10337707));
        box.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(72)));
        TextView title = text("视频即将上新", 20, -729880);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                -2, -2);
        titleParams.topMargin = dp(16);
        titleParams.bottomMargin = dp(10);
        box.addView(title, titleParams);
        TextView text = text("精彩内容正在准备中\n把喜欢的精彩，收藏在身边",
                14, -3427134);
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(dp(8), 1);
        box.addView(text);
        TextView action = button("先逛逛图集  ›", false);
        action.setTextSize(13);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                -2, dp(44));
        buttonParams.topMargin = dp(16);
        box.addView(action, buttonParams);
        action.setOnClickListener(v -> switchMedia());
        return box;
    }

    /**
     * A second tap on the anchor toggles the popover that is already open rather than stacking
     * another one.
     */
    private void toggleHelp() {
        if (helpCopy != null) {
            toggleVisibleHelp(helpCopy);
            return;
        }
        String message = "video".equals(catalog.media)
                ? "本站视频为 AI 视频，部分内容可能保留原始生成水印。介意水印请勿下单，不介意的朋友感谢理解"
                : "每套图包都用心挑选，预览只展示部分内容。App 为压缩预览，下载文件保留原图分辨率与细节，实际以包内文件为准";
        if ("latest".equals(catalog.sort)) {
            message = "“最新发布”按本站首次上传时间排序，不代表图集或视频的制作时间。\n\n"
                    + message;
        }
        RectF anchor = relativeRect(helpAnchor);
        // Caps the width at 310dp and keeps 16dp margins; on a page too narrow for any width, no
        // popover is shown.
        int width = Math.min(dp(310), pages.getWidth() - dp(32));
        if (width <= 0) return;
        int right = dp(16);
        int top = Math.round(anchor.bottom) + dp(3);
        HelpPopover popover = new HelpPopover(
                message, anchor.centerX() - (pages.getWidth() - right - width));
        helpCopy = popover;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width, -2, Gravity.TOP | Gravity.RIGHT);
        params.rightMargin = right;
        // Shifting up by pointerHeight lets the pointer, not the body, start 3dp below the anchor.
        params.topMargin = top - popover.pointerHeight;
        pages.addView(popover, params);
        if (ValueAnimator.areAnimatorsEnabled()) {
            popover.setAlpha(0f);
            popover.animate().alpha(1f).setDuration(140L).start();
        }
    }

    private void toggleVisibleHelp(HelpPopover popover) {
        ViewPropertyAnimator animation = popover.animate();
        // Clearing the end action before cancel keeps an earlier fade-out from dismissing the
        // popover after this toggle.
        animation.withEndAction(null).cancel();
        // A tap during fade-out reverses it and fades back in instead of closing.
        if (popover.closing) {
            popover.closing = false;
            if (ValueAnimator.areAnimatorsEnabled()) {
                popover.animate().alpha(1f).setDuration(140L).start();
            } else {
                popover.setAlpha(1f);
            }
            return;
        }
        if (!ValueAnimator.areAnimatorsEnabled()
                || !popover.isAttachedToWindow()
                || popover.getAlpha() <= 0f) {
            dismissHelp();
            return;
        }
        popover.closing = true;
        popover.animate().alpha(0f).setDuration(130L).withEndAction(() -> {
            // The end action checks that this popover is still current and still closing, because
            // a newer popover or a reversal may have replaced it.
            if (helpCopy == popover && popover.closing) dismissHelp();
        }).start();
    }

    private void dismissHelp() {
        final HelpPopover popover = helpCopy;
        if (popover == null) return;
        helpCopy = null;
        ViewPropertyAnimator animation = popover.animate();
        // Cancelling without the end action means removing the view here cannot set off a second
        // dismissHelp from an animation.
        animation.withEndAction(null).cancel();
        pages.removeView(popover);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swallow touches while the detail page is animating in or out.
        if (detailSwipeExit != null || detailSlide != null) return true;
        if (catalogModalOpen()) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (detailSwipe != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                Rect nav = new Rect();
                // Records whether the gesture began on the bottom navigation so the swipe-back
                // handler can account for it; this is taken only on ACTION_DOWN.
                detailSwipeFromNavigation = bottomNav.getGlobalVisibleRect(nav)
                        && nav.contains((int) event.getRawX(), (int) event.getRawY());
            }
            // When swipe-back consumes the event, the notice hold and help dismissal below are
            // skipped for it.
            if (detailSwipe.dispatch(event, forwarded -> super.dispatchTouchEvent(forwarded))) {
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            Rect notice = new Rect();
            // Pauses the notice marquee while a finger is on it; it is released on UP or CANCEL
            // after normal dispatch.
            if (noticeBar.getGlobalVisibleRect(notice)
                    && notice.contains((int) event.getRawX(), (int) event.getRawY())) {
                ((NativeMarqueeText) noticeBody).held(true);
                noticeStyle.held(true);
            }
            if (helpCopy != null) {
                Rect popover = new Rect();
                Rect anchor = new Rect();
                helpCopy.getGlobalVisibleRect(popover);
                helpAnchor.getGlobalVisibleRect(anchor);
                // A touch outside both the popover and its anchor closes the help; touches on the
                // anchor are left for its own click, which toggles.
                if (!popover.contains((int) event.getRawX(), (int) event.getRawY())
                        && !anchor.contains((int) event.getRawX(), (int) event.getRawY())) {
                    dismissHelp();
                }
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ((NativeMarqueeText) noticeBody).held(false);
            noticeStyle.held(false);
        }
        return handled;
    }

    private void information(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).create();
        NativeWindowMotion.apply(dialog.getWindow());
        dialog.show();
        DownloadUiStyle.dialog(dialog);
    }

    private TextView dot() {
        TextView dot = text("", 1f, -1459507);
        dot.setBackground(shape(-45715, -45715, 8, -14411485));
        dot.setVisibility(View.INVISIBLE);
        return dot;
    }

    /**
     * Holds back a media switch until every new cover image is ready or coverDeadline fires, then
     * runs deliver exactly once.
     */
    private final class MediaCoverPreparation {
        final ArrayList<Photo> photos = new ArrayList<>();
        final Runnable deliver;
        final Runnable coverDeadline;
        ViewTreeObserver.OnPreDrawListener cleanup;
        ViewTreeObserver observer;
        boolean delivered;

        MediaCoverPreparation(Runnable deliver) {
            this.deliver = deliver;
            coverDeadline = this::finish;
        }

        /**
         * Measures at the given exact width with unbounded height so views can load covers before
         * they are attached.
         */
        void layout(View view, int width) {
            view.measure(View.MeasureSpec.makeMeasureSpec(
                            width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(
                            0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, width, view.getMeasuredHeight());
        }

        void add(Photo photo) {
            photos.add(photo);
            photo.coverPrepared = this::check;
        }

        /**
         * Waits until every photo has either settled its source or is already showing its current
         * image; any one still loading stops the check.
         */
        void check() {
            if (delivered
                    || closed
                    || mediaCoverPreparation != this) return;
            for (Photo photo : photos) {
                if (photo.sourceSettled
                        || images.showsCurrentPicture(photo.image, photo.url)) {
                    continue;
                }
                return;
            }
            finish();
        }

        /**
         * delivered and the identity check make this run at most once, even when a check and the
         * deadline both fire.
         */
        void finish() {
            if (delivered
                    || closed
                    || mediaCoverPreparation != this) return;
            delivered = true;
            ui.removeCallbacks(coverDeadline);
            deliver.run();
            // Before each draw, the preparation is released only once no sort viewport layout is
            // pending or the storefront is hidden, so the covers hold until the list settles.
            cleanup = () -> {
                if (!sortViewportLayoutPending || !isShown()) {
                    clearMediaCoverPreparation();
                }
                return true;
            };
            // deliver may have closed the storefront or replaced the preparation, so the state is
            // checked again before the listener is registered.
            if (closed || mediaCoverPreparation != this) return;
            observer = pages.getViewTreeObserver();
            observer.addOnPreDrawListener(cleanup);
        }
    }

    private static final class AssociatedDetail {
        final NativeCatalog.Product product;
        final LinearLayout page;
        final ScrollView scroll;
        final HorizontalScrollView strip;
        final NativeWelfarePanel welfare;
        final NativePageSwipeBack swipe;
        final TextView cart;
        final TextView cost;
        final TextView balance;
        final TextView action;
        final String owner;
        final int y;

        AssociatedDetail(NativeCatalog.Product product, LinearLayout page, ScrollView scroll,
                HorizontalScrollView strip, NativeWelfarePanel welfare, NativePageSwipeBack swipe,
                TextView cart, TextView cost, TextView balance, TextView action, String owner) {
            this.product = product;
            this.page = page;
            this.scroll = scroll;
            this.strip = strip;
            this.welfare = welfare;
            this.swipe = swipe;
            this.cart = cart;
            this.cost = cost;
            this.balance = balance;
            this.action = action;
            this.owner = owner;
            // Keeps the scroll offset at creation time; when there is no scroll view, it is 0.
            y = scroll == null ? 0 : scroll.getScrollY();
        }
    }

    interface Host extends NativeCatalog.Transport {
        default void detailClosed() {}

        /**
         * Default implementations ignore the active supplier and fall back to the simpler
         * overload.
         */
        default void points(NativeCatalog.Product product, String option, BooleanSupplier active) {
            points(product, option);
        }

        default void pointsTopup(String source) {
            navigate("mine");
        }

        default void restoreGallery(Runnable restore) {
            restore.run();
        }

        default void ensureOwnership(String id) {
            snapshot();
        }

        default void openPurchaseOrders() {
            navigate("orders");
        }

        default void openWelfareOrder(String id) {
            openPurchaseOrders();
        }

        default void rememberAuthorSort(String sort) {}

        default void detailUnderlay(boolean visible) {}

        default void cash(NativeCatalog.Product product, String option, BooleanSupplier active) {}

        default void welfareRead(String id, String source) {}

        default void welfareRetry(String id, String source) {
            welfareRead(id, source);
        }

        default void welfareClaim(String id, String source, NativeWelfarePanel.Completion completion) {}

        default void welfareBindPhone() {}

        default void welfareLogin(View anchor, Runnable before) {
            before.run();
            navigate("login");
        }

        void add(NativeCatalog.Product product, String option);

        void detail(NativeCatalog.Product product);

        void navigate(String destination);

        void points(NativeCatalog.Product product, String option);

        void snapshot();
    }
}
