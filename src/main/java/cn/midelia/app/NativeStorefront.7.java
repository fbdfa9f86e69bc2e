/*
 * Renders a storefront's product detail pages inside a frame. Each page has a lazily bound preview
 * strip, a welfare panel and purchase and download badges. The fields selected, detailPage,
 * detail, previewStrip, detailWelfare, detailSwipe, detailCart and the points views always
 * describe the one visible detail. When a welfare panel opens a linked product,
 * openAssociatedProduct saves that set into an AssociatedDetail and nulls the fields before
 * building the new page. closeDetail later hands control to restoreAssociatedDetail, which puts
 * the saved set back. Every asynchronous callback first checks closed, the owner, the selected
 * product and a generation counter, so late responses for an old context are dropped.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state is read and written from posted ui runnables and listener callbacks, so each
 * callback re-checks closed and the current selection instead of trusting values it captured.
 */
final class NativeStorefront extends FrameLayout {
    private final Activity activity;
    private final Host host;
    private final NativeImages images;
    private final ListView list;
    private final NativeTabBar bottomNav;
    private final FrameLayout pages;

    /**
     * Keys are owner, a newline, then product id; HashSet.add returning false marks a pair that
     * was already read once.
     */
    private final HashSet<String> welfareReads;

    /**
     * Compared with owner.equals(...) in welfare and associated callbacks, so it must be non-null
     * whenever those can run.
     */
    private String owner;
    // Session and local order state decide when an empty order list may be shown as not purchased. 会话与本地订单状态决定何时可将空订单视为未购。

    private boolean sessionRestored;
    /**
     * Both this and sessionRestored must be true before the not-purchased badge can appear.
     */
    private boolean localOrderDisplayReady;
    private boolean ownershipLoaded;
    private boolean ownershipComplete;
    private boolean ownershipVerified;
    /**
     * paintDetailPurchase calls isEmpty() on this when ownership is verified and loaded but not
     * complete, so it must be non-null then.
     */
    private String ownershipError;


    /**
     * When true, this alone confirms an empty order list for a signed-in owner in
     * paintDetailPurchase.
     */
    private boolean displayOwnershipComplete;
    private HorizontalScrollView previewStrip;
    private NativeGrowthPanel purchaseOrderPrompt;
    /**
     * When true, closeDetail does not bring the product list back or reposition search.
     */
    private final boolean detailOnly;
    /**
     * Checked first by every click, scroll and network callback here; once true they all return
     * without touching views.
     */
    private boolean closed;
    /**
     * True only while one linked-product catalog read is in flight; openAssociatedProduct refuses
     * a second one.
     */
    private boolean associatedBusy;
    private boolean associatedAwaitingOwnership;
    private boolean restoringAssociatedRules;

    /**
     * Bumped by each new linked read and by cancelAssociatedRead; a response whose captured value
     * differs is ignored.
     */
    private int associatedGeneration;
    /**
     * Holds the host.read handle only while that read can still be cancelled; the response
     * callback clears it.
     */
    private String associatedToken;
    private NativeWelfarePanel associatedOrigin;
    /**
     * Non-null while a linked product is shown over a saved detail; only one level is kept, since
     * openAssociatedProduct refuses to run while it is set.
     */
    private AssociatedDetail associatedReturn;



    /**
     * Welfare panel opened from the list; its callbacks count as current only while selected is
     * null and listWelfareProduct matches.
     */
    private NativeWelfarePanel listWelfare;
    private NativeCatalog.Product listWelfareProduct;


    /**
     * Null means no detail is shown; preview and welfare callbacks compare against it by identity.
     */
    private NativeCatalog.Product selected;
    private Dialog gallery;
    private LinearLayout detailPage;
    private ValueAnimator detailSlide;
    private ScrollView detail;
    private NativeWelfarePanel detailWelfare;
    private NativePageSwipeBack detailSwipe;
    private TextView detailCart;
    private TextView pointsCost;
    private TextView pointsBalance;
    private TextView pointsAction;
    private final Handler ui;
    /**
     * Removed from ui at the start of closeDetail so it cannot fire after the detail is torn down.
     */
    private final Runnable claimExpiryReached;

    /**
     * Kept with the observer it was added to, so clearDetailReady can remove it from that same
     * observer.
     */
    private ViewTreeObserver.OnPreDrawListener detailReady;
    private ViewTreeObserver detailReadyObserver;

    /**
     * Builds a tappable placeholder, tagged for lookup, that sends the host to the "login" route
     * instead of showing previews.
     */
    private View lockedPreviews() {
        LinearLayout lock = column();
        lock.setTag("detail-preview-lock");
        lock.setGravity(Gravity.CENTER);
        lock.setPadding(dp(20), dp(14), dp(20), dp(14));
        lock.setBackground(shape(-13031114, -14344661, 18, -9352351));

        View icon = new PreviewLockIcon();
        icon.setBackground(shape(-11126965, -12965574, 16, -8826265));
        lock.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView label = text("\u767b\u5f55\u540e\u67e5\u770b\u9884\u89c8\u56fe", 16, -463126);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = dp(12);
        lock.addView(label, labelParams);

        lock.setContentDescription("\u767b\u5f55\u540e\u67e5\u770b\u9884\u89c8\u56fe\uff0c\u524d\u5f80\u767b\u5f55");
        lock.setOnClickListener(view -> host.navigate("login"));
        NativeWishMotion.press(lock);
        return lock;
    }

    /**
     * Narrow screens get a shorter photo: a 360dp-wide screen gives dp(210), a 411dp one gives
     * dp(240).
     */
    private int previewPhotoHeight() {
        return dp(getResources().getConfiguration().screenWidthDp <= 380 ? 210 : 240);
    }

    /** Keeps decoded preview bitmaps bound only near the freely scrolling strip. 可自由滑动的预览只绑定视口附近位图，避免全量解码压垮大图。 */
    private void addPreviewStrip(LinearLayout page, NativeCatalog.Product product) {
        HorizontalScrollView strip = new HorizontalScrollView(activity);
        // Stored so click and binding callbacks can tell whether this strip has been replaced or
        // detached.
        previewStrip = strip;
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        ArrayList<Photo> photos = new ArrayList<>();
        for (int i = 0; i < product.previews.size(); i++) {
            // Gallery positions are one ahead of the preview list. 大图位置比预览列表靠后一位。
            final int index = i + 1;

            Photo photo = new Photo();
            photo.supplementalPreview = true;
            photos.add(photo);
            // Each photo is 44% of the screen width minus 40dp; at 3x density on a 1080px screen
            // that is (1080 - 120) * 0.44 = 422px.
            LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(
                    (int) ((getResources().getDisplayMetrics().widthPixels - dp(40)) * 0.44F),
                    previewPhotoHeight());
            item.rightMargin = dp(10);
            row.addView(photo, item);
            // A tap opens the gallery only if this strip still belongs to the selected product and
            // nothing has closed.
            photo.setOnClickListener(view -> {
                if (!closed && selected == product && previewStrip == strip) {
                    showGallery(index);
                }
            });
        }
        strip.addView(row);
        page.addView(strip);
        // Loads previews only inside the scroll window widened by 150dp on each side, and only
        // after ownership is verified. At 3x density with scrollX 0 and width 1000px, the window
        // is -450 to 1450px, so a photo spanning 1400 to 1822px still counts as visible.
        Runnable bindVisible = () -> {
            if (closed || !ownershipVerified || selected != product || previewStrip != strip) {
                return;
            }
            int margin = dp(150);
            int left = strip.getScrollX() - margin;
            int right = strip.getScrollX() + strip.getWidth() + margin;
            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);
                boolean visible = photo.getRight() > left && photo.getLeft() < right;
                if (visible) {
                    photo.load(product.previews.get(i));
                } else if (photo.url != null) {
                    // Release off-screen decoded bitmaps. 释放离屏解码位图。
                    images.cancel(photo.image);
                    // Clearing url and resetting sourceSettled lets the same photo load again when
                    // it scrolls back into the window; photos never loaded keep url null and skip
                    // this branch.
                    photo.image.setImageDrawable(null);
                    photo.url = null;
                    photo.sourceSettled = false;
                    photo.loading();
                }
            }
        };
        // Rebinds on every scroll step and after each layout change, since positions and strip
        // width are only meaningful after layout.
        strip.setOnScrollChangeListener((view, x, y, oldX, oldY) -> bindVisible.run());
        strip.addOnLayoutChangeListener((view, left, top, right, bottom, oldL, oldT, oldR, oldB) -> bindVisible.run());
        // The hint text includes the number of previews for this product.
        TextView preview = text("\u5171 " + product.previews.size()
                + " \u5f20 \u00b7 \u5de6\u53f3\u6ed1\u52a8\u67e5\u770b \u00b7 \u70b9\u51fb\u770b\u5927\u56fe", 12, -4609104);
        preview.setTag("detail-preview-hint");
        preview.setGravity(Gravity.CENTER);
        preview.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);

        preview.setPadding(0, dp(10), 0, dp(16));
        page.addView(preview, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Binds one expanding panel's asynchronous callbacks to its opening product. 单个展开面板的异步回调只能作用于打开它的商品。 */
    private NativeWelfarePanel makeWelfarePanel(NativeCatalog.Product product, boolean fromList) {
        // Each panel gets its own listener tied to one product and to either the list or the
        // detail slot.
        return new NativeWelfarePanel(activity, new NativeWelfarePanel.Listener() {
            // Read from the fields on each call, not captured, so it yields the panel currently in
            // that slot.
            private NativeWelfarePanel panel() {
                return fromList ? listWelfare : detailWelfare;
            }

            // A snapshot is acted on only if nothing closed, the panel's slot still shows this
            // product, and the snapshot's owner and product id match the current owner and
            // product.
            private boolean current(NativeWelfareData snapshot) {
                boolean currentScope = fromList
                        ? selected == null && listWelfareProduct == product
                        : selected == product && detail != null;
                return !closed
                        && currentScope
                        && snapshot != null
                        && owner.equals(snapshot.owner)
                        && product.id.equals(snapshot.productId);
            }

            @Override
            public void onLogin(NativeWelfareData snapshot) {
                if (current(snapshot)) {
                    host.navigate("login");
                }
            }

            @Override
            public void onRulesLogin(NativeWelfareData snapshot, View returnTarget, Runnable reset) {
                if (current(snapshot)) {
                    host.welfareLogin(returnTarget, reset);
                }
            }

            @Override
            public void onRetry(NativeWelfareData snapshot) {
                if (!current(snapshot)) {
                    return;
                }
                NativeWelfarePanel target = panel();
                // Offline, the panel is repainted from whatever is held locally; online, a retry
                // is requested and the panel repainted 500 ms later only if it is still the same,
                // still expanded panel.
                if (host.offline()) {
                    updateWelfarePanel(target, product);
                } else {
                    host.welfareRetry(product.id, owner);
                    postDelayed(() -> {
                        if (current(snapshot) && panel() == target && target.conditionsExpanded()) {
                            updateWelfarePanel(target, product);
                        }
                    }, 500);
                }
            }

            @Override
            public void onRulesOpened(NativeWelfareData snapshot) {
                // Restoring a nested reward-rules return must not trigger a read. 二级奖励说明返回恢复不得触发读取；显式重试仍可刷新。
                if (restoringAssociatedRules || !current(snapshot) || !ownershipVerified || host.offline()
                        || snapshot.state == NativeWelfareData.State.ERROR) {
                    return;
                }

                // At most one read per account and product. 每个账号/商品最多读取一次。
                boolean firstRead = welfareReads.add(owner + "\n" + product.id);
                // Loaded rules are always refreshed on open; with no rules, only the first open
                // per owner and product issues a read. For example, a second open with empty rules
                // sends nothing.
                if (!snapshot.rules.isEmpty()) {
                    host.welfareRetry(product.id, owner);
                } else if (firstRead) {
                    host.welfareRead(product.id, owner);
                }
            }

            @Override
            public void onRulesClosed() {
                // Closing rules cancels a linked read started from this panel, or tied to a saved
                // return for this product, and goes back to that saved detail without reopening
                // its rules.
                if (associatedBusy && (associatedOrigin == panel()
                        || associatedReturn != null && associatedReturn.product == product)) {
                    cancelAssociatedRead();
                    if (associatedReturn != null) {
                        restoreAssociatedDetail(false);
                    }
                }
            }
            @Override
            public void onOrders(NativeWelfareData snapshot) {
                if (current(snapshot)) {
                    showOrderPrompt(product, true, fromList);
                }
            }
            @Override
            public void onBindPhone(NativeWelfareData snapshot) {
                if (current(snapshot)) {
                    host.welfareBindPhone();
                }
            }
            @Override
            public void onAssociatedProduct(NativeWelfareData snapshot, String itemId) {
                if (current(snapshot)) {
                    openAssociatedProduct(product, panel(), itemId);
                }
            }

            @Override
            public void onClaim(NativeWelfareData snapshot, NativeWelfarePanel.Completion completion) {
                // Claims from the list panel, or from a stale snapshot, are completed at once with
                // an ERROR state and never reach the host.
                if (!current(snapshot) || fromList) {
                    NativeWelfareData current = snapshot.withState(
                            NativeWelfareData.State.ERROR, "\u5f53\u524d\u8d26\u53f7\u5df2\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u6838\u9a8c");
                    completion.complete(current);
                    return;
                }
                // The claim uses the snapshot's owner, which current() has just checked equals the
                // live owner.
                host.welfareClaim(product.id, snapshot.owner, completion);
            }
        }, this);
    }

    /**
     * Walks the whole view tree so every Photo, however deeply nested, has its pending image load
     * cancelled.
     */
    private void releasePictures(View view) {
        if (view instanceof Photo) {
            images.cancel(((Photo) view).image);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                releasePictures(group.getChildAt(index));
            }
        }
    }

    /**
     * Removes the listener only while the observer is alive; the references are cleared either
     * way, so a second call does nothing.
     */
    private void clearDetailReady() {
        if (detailReady != null && detailReadyObserver != null && detailReadyObserver.isAlive()) {
            detailReadyObserver.removeOnPreDrawListener(detailReady);
        }
        detailReady = null;
        detailReadyObserver = null;

    }

    /**
     * Fetches a linked product and opens it over the current detail or list. It does nothing while
     * closed, while another read is busy, while a return is already saved, if the origin rules are
     * not expanded, or if itemId is empty or equals the source product.
     */
    private void openAssociatedProduct(NativeCatalog.Product source, NativeWelfarePanel origin, String itemId) {
        if (closed || associatedBusy || associatedReturn != null || origin == null
                || !origin.conditionsExpanded() || itemId == null || itemId.isEmpty()
                || itemId.equals(source.id)) {
            return;
        }
        // Which slot the request came from is decided by identity with listWelfare at call time.
        boolean fromList = origin == listWelfare;
        // Owner and generation are captured so the response can detect an account switch or a
        // newer or cancelled request.
        String requestOwner = owner;
        int generation = ++associatedGeneration;
        associatedBusy = true;
        associatedOrigin = origin;
        origin.associatedLoading(itemId);
        try {
            // The response arrives through a callback and is re-posted to the ui handler before
            // any view is touched.
            String token = host.read("https://storefront.example/api/catalog?ids="
                    + Uri.encode(itemId), (response, transportError) -> ui.post(() -> {
                // Dropped if anything closed, a newer read started or was cancelled, the account
                // changed, or the origin rules were collapsed.
                if (closed || generation != associatedGeneration || !requestOwner.equals(owner)
                        || !origin.conditionsExpanded()) {
                    return;
                }
                boolean contextCurrent = fromList ? selected == null && listWelfare == origin : selected == source;
                if (!contextCurrent) {
                    return;
                }
                // The read has finished, so there is nothing left to cancel.
                associatedToken = null;
                NativeCatalog.Product target = null;
                try {
                    // A null response, a non-200 status or any transport error message goes
                    // through the catch below and ends as a failed read.
                    if (response == null || response.optInt("status") != 200
                            || transportError != null && !transportError.isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    JSONObject body = new JSONObject(response.getString("body"));
                    JSONArray products = body.optJSONArray("products");
                    if (products != null) {
                        // Only the first entry whose id matches decides; the loop breaks even if
                        // that entry is rejected.
                        for (int index = 0; index < products.length(); index++) {
                            JSONObject object = products.optJSONObject(index);
                            if (object != null && itemId.equals(object.optString("id"))) {
                                NativeCatalog.Product candidate = new NativeCatalog.Product(object);
                                // A product counts as published when the key is absent or is
                                // exactly Boolean true, and both deletion markers are missing or
                                // null.
                                boolean published = !object.has("published")
                                        || Boolean.TRUE.equals(object.opt("published"));
                                published = published && object.isNull("deletedAt") && object.isNull("purgeStartedAt");
                                // Only image with zip delivery, or video with zip or link
                                // delivery, can be opened here; anything else fails the read.
                                boolean supported = "image".equals(candidate.media) && "zip".equals(candidate.delivery)
                                        || "video".equals(candidate.media)
                                            && ("zip".equals(candidate.delivery) || "link".equals(candidate.delivery));
                                if (published && supported) {
                                    target = candidate;
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    target = null;
                }
                if (target == null) {
                    failAssociatedRead(origin);
                    return;
                }
                // Snapshots the visible detail, with the current owner. page is null when the
                // request came from the list, which discardAssociatedReturn and
                // restoreAssociatedDetail treat as a list origin.
                AssociatedDetail returnDetail = new AssociatedDetail(source, detailPage, detail, previewStrip, origin,
                        detailSwipe, detailCart, pointsCost, pointsBalance, pointsAction, owner);
                associatedReturn = returnDetail;
                associatedAwaitingOwnership = false;
                // Nulling these leaves the saved views held only by returnDetail, so a later
                // closeDetail of the linked page cannot remove or release them.
                selected = null;
                detailPage = null;
                detail = null;
                detailSwipe = null;
                previewStrip = null;
                detailWelfare = null;
                detailCart = null;
                pointsCost = null;
                pointsBalance = null;
                pointsAction = null;
                NativeCatalog.Product opened = target;
                openDetail(target, images.completePreview(target.cover), null, false, true,
                        images.naturalAspect(target.cover), null,
                        () -> {
                            // Clears the busy state only if the same return and linked product are
                            // still in place and the read was not cancelled meanwhile.
                            if (closed || associatedReturn != returnDetail || selected != opened || !associatedBusy) {
                                return;
                            }
                            associatedBusy = false;
                            associatedOrigin = null;
                            origin.associatedLoading("");
                            // With no slide animation running, the previous page and the origin
                            // rules are hidden at once instead of animating away.
                            if (detailSlide == null) {
                                if (returnDetail.page != null) {
                                    returnDetail.page.setVisibility(INVISIBLE);
                                }
                                origin.hideConditionsImmediately();
                            }
                        }, true);
            }));
            // The token is kept only if this request is still the live one; a request that already
            // ended or was cancelled leaves associatedToken alone.
            if (associatedBusy && generation == associatedGeneration) {
                associatedToken = token;
            }
        } catch (RuntimeException unavailable) {
            failAssociatedRead(origin);
        }
    }

    /**
     * Only clears local state and shows failure; no token is cancelled, because no read is left in
     * flight here.
     */
    private void failAssociatedRead(NativeWelfarePanel origin) {
        associatedBusy = false;
        associatedOrigin = null;
        origin.associatedFailed();
    }

    private void cancelAssociatedRead() {
        // Bumping the generation makes any response already posted return early.
        associatedGeneration++;
        associatedBusy = false;
        NativeWelfarePanel origin = associatedOrigin;
        associatedOrigin = null;
        if (associatedToken != null) {
            host.cancel(associatedToken);
            associatedToken = null;
        }
        if (origin != null) {
            origin.associatedLoading("");
        }
    }

    /**
     * Drops the saved detail for good. A list-origin return closes the list panel; otherwise the
     * saved page's panel is closed, its images released and its page removed.
     */
    private void discardAssociatedReturn() {
        AssociatedDetail target = associatedReturn;
        associatedReturn = null;
        associatedAwaitingOwnership = false;
        if (target == null) return;

        bottomNav.modalShade(0f);
        if (target.page == null) {
            closeListWelfare();
        } else {
            target.welfare.close();
            releasePictures(target.scroll);
            pages.removeView(target.page);
        }
    }

    private void restoreAssociatedDetail() {
        restoreAssociatedDetail(true);
    }

    /**
     * Goes back to the saved detail. If the account changed since it was saved, the return is
     * discarded and the detail closed with the host notified.
     */
    private void restoreAssociatedDetail(boolean reopenConditions) {
        AssociatedDetail target = associatedReturn;
        if (target == null) return;
        if (!owner.equals(target.owner)) {
            discardAssociatedReturn();
            closeDetail(true);
            return;
        }
        if (!reopenConditions) {
            target.welfare.hideConditionsUnderlay();
        }
        // Must be nulled before closeDetail(false): that call runs discardAssociatedReturn, which
        // would otherwise close and remove the page being restored.
        associatedReturn = null;
        associatedAwaitingOwnership = false;
        // Tears down only the linked page, since the saved views are no longer in the detail
        // fields.
        closeDetail(false);
        // A null page means the linked product was opened from the list, so the host is told the
        // detail closed.
        if (target.page == null) {
            host.detailClosed();
        } else {
            selected = target.product;
            detailPage = target.page;
            detail = target.scroll;
            previewStrip = target.strip;
            detailWelfare = target.welfare;
            detailSwipe = target.swipe;
            detailCart = target.cart;
            pointsCost = target.cost;
            pointsBalance = target.balance;
            pointsAction = target.action;
            // The saved page becomes visible again at its old scroll offset, and each painted part
            // is refreshed in case ownership or connection changed meanwhile.
            detailPage.setVisibility(VISIBLE);
            showDetailList(false);
            detail.scrollTo(0, target.y);
            paintConnection();
            paintDetailPurchase();
            paintDetailPreviews();
            paintPoints();
            host.detail(selected);
        }
        updateWelfarePanel(target.welfare, target.product);
        if (reopenConditions) {
            // The flag makes onRulesOpened skip its read during this reopen; finally clears it
            // even if showing the rules throws, and one explicit retry follows.
            restoringAssociatedRules = true;
            try {
                if (!target.welfare.promoteConditions()) {
                    target.welfare.showConditions(false);
                }
            } finally {
                restoringAssociatedRules = false;
            }
            host.welfareRetry(target.product.id, owner);
        }
        bottomNav.modalShade(0f);
    }

    /**
     * An expanded panel that started a linked read wins, then the list panel, then the detail
     * panel; null when no rules are expanded.
     */
    private NativeWelfarePanel activeWelfareRules() {
        if (associatedOrigin != null && associatedOrigin.conditionsExpanded()) {
            return associatedOrigin;
        }
        if (listWelfare != null && listWelfare.conditionsExpanded()) {
            return listWelfare;
        }
        return detailWelfare != null && detailWelfare.conditionsExpanded() ? detailWelfare : null;
    }

    /**
     * Also counts panels whose rules are still animating closed, so the catalog stays modal until
     * they finish.
     */
    boolean catalogModalOpen() {
        return purchaseOrderPrompt != null
                || activeWelfareRules() != null
                || listWelfare != null && listWelfare.conditionsClosing()
                || detailWelfare != null && detailWelfare.conditionsClosing();
    }

    private void finishClosingDetail() {
        stopDetailEntry();
        NativeContentMotion.finish(pages);

    }

    private void closeDetail() {
        closeDetail(true);
    }

    /**
     * With notifyHost true and a saved return, this goes back to the saved detail and returns
     * without closing anything else.
     */
    private void closeDetail(boolean notifyHost) {
        ui.removeCallbacks(claimExpiryReached);
        dismissPurchaseOrderPrompt();
        cancelAssociatedRead();
        if (notifyHost && associatedReturn != null) {
            restoreAssociatedDetail();
            return;
        }
        // Any return left over when notifyHost is false is dropped, along with its page.
        discardAssociatedReturn();

        // Cancel any pending first-frame observer before finishing the animation. 结束动画前取消待处理的首帧观察器。
        clearDetailReady();
        finishClosingDetail();
        finishCoverMotion();
        cancelDetailSwipe();
        if (gallery != null) gallery.dismiss();
        if (detail != null) {
            releasePictures(detail);
            // Images are released before the page is removed, so no pending load targets a
            // detached view.
            NativeContentMotion.finish(detail); // Clear stale transformations before reuse. 复用前清除残留变换。
            pages.removeView(detailPage);
            detailPage = null;
            detail = null;
            previewStrip = null;
        }
        if (detailWelfare != null) { detailWelfare.close(); detailWelfare = null; }
        selected = null;
        detailCart = null;
        pointsCost = null;
        pointsBalance = null;
        pointsAction = null;
        paintConnection();
        // In detail-only mode there is no list to return to.
        if (!detailOnly) {
            showDetailList(true);
            positionSearch(false);
            traceFirstFrame(list, "LIST_RETURN_FRAME");
        }

        if (notifyHost) host.detailClosed();
    }

    /**
     * Needs a detail with its purchased badge and download text found by tag; otherwise nothing is
     * painted.
     */
    private void paintDetailPurchase() {
        if (detailPage == null || detail == null || selected == null) {
            return;
        }
        TextView purchased = (TextView) detailPage.findViewWithTag("detail-purchased-badge");
        TextView downloadState = (TextView) detail.findViewWithTag("detail-download-state");
        if (purchased == null || downloadState == null) {
            return;
        }
        boolean owned = showPurchasedStatus(selected);
        int state = downloadState(selected);
        boolean clickable = owned && canOpenPurchaseOrder(state);
        NativeWelfareBadge welfare = (NativeWelfareBadge) detailPage.findViewWithTag("detail-welfare-badge");
        if (welfare != null) {
            bindWelfareBadge(welfare, selected);
        }
        // The purchased badge gives way to a visible welfare badge, and is only clickable when the
        // order can be opened.
        boolean showPurchased = owned && (welfare == null || welfare.getVisibility() != VISIBLE);
        purchased.setVisibility(showPurchased ? VISIBLE : GONE);
        purchased.setClickable(showPurchased && clickable);
        purchased.setFocusable(showPurchased && clickable);
        purchased.setContentDescription(clickable ? "\u5df2\u8d2d\uff0c\u67e5\u770b\u8ba2\u5355" : "\u5df2\u8d2d");

        TextView unpurchased = (TextView) detailPage.findViewWithTag("detail-not-purchased-badge");
        if (unpurchased != null) {
            // Not-purchased is shown only once the empty result can be trusted. A guest needs just
            // a restored session and ready local orders; a signed-in owner also needs complete
            // display ownership, or verified ownership that is complete or loaded with no error.
            boolean confirmed = sessionRestored && localOrderDisplayReady
                    && ("guest".equals(owner) || displayOwnershipComplete
                        || ownershipVerified && (ownershipComplete || ownershipLoaded && ownershipError.isEmpty()));
            unpurchased.setVisibility(!owned && confirmed ? VISIBLE : GONE);
        }
        // Download text shows for owned products, or whenever the welfare claim is off.
        downloadState.setVisibility(!selected.welfareClaimEnabled || owned ? VISIBLE : GONE);
        downloadState.setClickable(clickable);
        downloadState.setFocusable(clickable);
        downloadState.setTextColor(clickable ? -1459507 : -4609104);
        // Unowned products get a fixed instruction, with one extra leading line when
        // deliveryFormat is "mp4".
        String copy = owned
            ? ownedDownloadCopy(state)
            : ("mp4".equals(selected.deliveryFormat) ? ("\u4e0b\u8f7d\u540e\u6253\u5f00\u5373\u53ef\u89c2\u770b\uff0c\u65e0\u9700\u89e3\u538b\n") : "")
                + "\u5151\u6362\u540e\u5230\u300c\u8ba2\u5355\u300d\u83b7\u53d6\u4e0b\u8f7d\u94fe\u63a5\n\u9996\u6b21\u83b7\u53d6\u540e 3 \u5c0f\u65f6\u5185\u6709\u6548";

        // Skips setText when the text is unchanged, avoiding a relayout on each repaint.
        if (copy.contentEquals(downloadState.getText())) {
            return;
        }
        // For owned states 1 and 4, the leading characters, as many as expiredPrefix has, are
        // drawn in the highlight color.
        if (owned && (state == 1 || state == 4)) {
            SpannableString highlighted = new SpannableString(copy);
            String expiredPrefix = "\u94fe\u63a5\u5df2\u5230\u671f";
            highlighted.setSpan(new ForegroundColorSpan(-1459507), 0, expiredPrefix.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            downloadState.setText(highlighted);
        } else {
            downloadState.setText(copy);
        }
    }
}
