package cn.midelia.app;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStorefront extends FrameLayout {
    private final Activity activity;
    private final Host host;
    private final NativeCatalog catalog;
    private final NativeImages images;
    private final ListView list;
    private final TextView notice;
    private final TextView noticeBody;
    private final NativeNoticeStyle noticeStyle;
    private TextView detailCart;
    private final Handler ui;
    private final NativeTabBar bottomNav;
    private NativeTabBar authorNavigation;
    private Runnable authorMetadataObserver;
    private NativeCatalog.Product selected;
    private final Map<String, Object> listClaims;
    private final HashSet<String> pendingAdds;
    private final HashSet<String> cartFeedback;
    private final HashSet<String> cart;
    private final HashSet<String> pendingHomeNotices;
    private final Set<String> ownedProducts;
    private final Set<String> displayOwnedProducts;
    private final Set<String> displayWelfareClaims;
    private final Set<String> purchasedProducts;
    private JSONObject displayDownloadStates;
    private JSONObject displayWelfareDownloads;
    private NativeWelfarePanel detailWelfare;
    private NativeWelfarePanel listWelfare;
    private NativeCatalog.Product listWelfareProduct;
    private AssociatedDetail associatedReturn;
    private boolean associatedAwaitingOwnership;
    private JSONObject pointsState;
    private final HashSet<String> welfareReads;
    private final HashSet<String> welfareQueuedReads;
    private final WeakHashMap<View, NativeCatalog.Product> welfareBindings;
    private JSONObject welfareSnapshot;
    private String welfareRevisionOwner;
    private long welfareRevision;
    private long welfareReadGeneration;
    private String owner;
    private boolean sessionRestored;
    private boolean cartReady;
    private boolean cartDisplayLoaded;
    private boolean displayOwnershipComplete;
    private boolean localOrderDisplayReady;
    private boolean ownershipVerified;
    private boolean ownershipComplete;
    private boolean ownershipLoaded;
    private boolean ownershipReading;
    private boolean ownershipReadPending;
    private boolean ownershipLegacy;
    private String ownershipError;
    private long ownershipLastRequest;
    private boolean businessReady;
    private long orderTime;
    private long orderTimeMark;
    private boolean restoreList;
    private boolean closed;

    private boolean coverAwaitingFirstFrame(Photo photo, Rect visible) {
        return photo.isShown() && photo.getGlobalVisibleRect(visible) && !photo.sourceSettled
                && photo.image.getDrawable() == null;
    }

    boolean authorFirstFrameReady() {
        // The author page is ready only after author entry and local restore finish, page 0 has
        // either loaded or reported an error, layout has settled, and a pending list restore has
        // been applied.
        if (catalog.authorEntryPending() || !catalog.localRestored()
                || catalog.page == 0 && catalog.error.isEmpty() || !firstLayoutReady()
                || list.isLayoutRequested()
                || restoreList && catalog.page > 0) return false;
        Rect visible = new Rect();
        int viewportHeight = list.getHeight(); boolean visibleCover = false;
        for (int child = 0; child < list.getChildCount(); child++) {
            View item = list.getChildAt(child);
            // A skeleton still in the list means real rows are not bound yet.
            if (item instanceof NativeFeedSkeleton) return false;
            if (item instanceof Row) {
                Row row = (Row) item;
                visibleCover = true;
                if (authorCoverPending(row.one.photo, visible, viewportHeight)
                        || row.two.getVisibility() == VISIBLE
                        && authorCoverPending(row.two.photo, visible, viewportHeight)) return false;
            } else if (item instanceof SingleResult) {
                visibleCover = true;
                if (authorCoverPending(((SingleResult) item).photo, visible, viewportHeight)) return false;
            }
        }
        // Ready needs at least one cover row on screen, or an empty catalog, in which case no
        // cover can be awaited.
        return visibleCover || catalog.products.isEmpty();
    }

    /**
     * A cover delays readiness only if its source has not settled, its current picture is not
     * showing, and its rect in list coordinates overlaps 0 to viewportHeight.
     */
    private boolean authorCoverPending(Photo photo, Rect visible, int viewportHeight) {
        if (photo.sourceSettled || images.showsCurrentPicture(photo.image, photo.url)) return false;
        // The shared rect is reset to the photo's own bounds before being offset, because each
        // call reuses it.
        visible.set(0, 0, photo.getWidth(), photo.getHeight());
        list.offsetDescendantRectToMyCoords(photo, visible);
        return visible.bottom > 0 && visible.top < viewportHeight;
    }
    boolean authorEntryFailed() { return catalog.authorEntryFailed(); }
    void authorMetadataObserver(Runnable observer) {
        authorMetadataObserver = observer;
    }
    void refreshAuthorOnEntry() { catalog.refreshAuthorOnEntry(); }

    void hideAuthorNavigationForTransition(boolean hidden) {
        bottomNav.hideForPageMotion(hidden);
    }

    void businessReady() {
        businessReady = true; host.snapshot();
    }

    void snapshot(JSONObject state) {
        if (closed) return;
        String nextOwner = state.optString("owner", "guest");
        boolean accountChanged = !owner.equals(nextOwner);
        // On an owner change, everything keyed to the previous account is dropped before the new
        // state is read: in-flight list claims, pending adds and notices, and both welfare read
        // sets. ownershipLastRequest set to -1 marks that no ownership request has been made for
        // the new owner.
        if (accountChanged) {
            dismissPurchaseOrderPrompt();
            cancelAssociatedRead();
            discardAssociatedReturn();
            closeListWelfare();
            listClaims.clear();
            pendingAdds.clear();
            pendingHomeNotices.clear();
            welfareReads.clear();
            welfareQueuedReads.clear();
            ownershipReadPending = false;
            ownershipLastRequest = -1;
        }
        // Copy the cart before it is cleared and refilled below, because the settle check compares
        // old and new membership.
        HashSet<String> previousCart = new HashSet<>(cart);
        owner = nextOwner;
        // Ownership counts as verified only for a verified session with a non-empty, non-guest
        // owner; the complete, loaded and reading flags are forced false otherwise.
        ownershipVerified = "verified".equals(state.optString("sessionState")) && !"guest".equals(owner)
                && !owner.isEmpty();
        ownershipComplete = ownershipVerified && Boolean.TRUE.equals(state.opt("ownedHistoryComplete"));
        ownershipLoaded = ownershipVerified && Boolean.TRUE.equals(state.opt("ownedHistoryLoaded"));
        ownershipReading = ownershipVerified && Boolean.TRUE.equals(state.opt("ownedHistoryReading"));
        ownershipError = state.optString("ownedHistoryError", "");
        ownershipLegacy = ownershipVerified && ownershipLoaded && ownershipError.isEmpty()
                && Boolean.TRUE.equals(state.opt("ownedHistoryLegacy"));
        // A pending ownership read is cleared once history is complete, the session is not
        // verified, or the read has stopped with either data or an error.
        if (ownershipComplete || !ownershipVerified
                || !ownershipReading && (ownershipLoaded || !ownershipError.isEmpty()))
            ownershipReadPending = false;
        welfareSnapshot = state.optJSONObject("welfare");
        cartReady = state.optBoolean("cartReady");
        cart.clear();
        JSONArray cartIds = state.optJSONArray("cart");
        if (cartIds != null)
            for (int index = 0; index < cartIds.length(); index++)
                cart.add(cartIds.optString(index));
        cartFeedback.clear();
        int added = 0; int removed = 0;
        // Iterate over a copy because matched ids are removed from pendingAdds inside the loop. An
        // add counts as settled only when its cart membership differs between the previous and the
        // new snapshot; ids whose membership did not change stay pending for a later snapshot.
        for (String productId : new HashSet<>(pendingAdds)) {
            if (previousCart.contains(productId) != cart.contains(productId)) {
                cartFeedback.add(productId); pendingAdds.remove(productId);
                // Only adds that asked for a home notice are counted, so an item settled from the
                // detail page updates the cart paint without a toast. For example, two settled
                // home adds and one settled home removal give added 2 and removed 1, which picks
                // the combined-update notice.
                if (pendingHomeNotices.remove(productId)) {
                    if (cart.contains(productId)) added++;
                    else removed++;
                }
            }
        }
        if ((added > 0 || removed > 0) && isShown() && selected == null) {
            String cartNotice;
            if (added > 0 && removed > 0) cartNotice = "\u8d2d\u7269\u8f66\u5df2\u66f4\u65b0";
            else if (added > 0) cartNotice = added == 1 ? "\u5df2\u52a0\u5165\u8d2d\u7269\u8f66" : "\u5df2\u52a0\u5165 " + added + " \u4ef6\u4f5c\u54c1";
            else cartNotice = removed == 1 ? "\u5df2\u53d6\u6d88\u52a0\u5165\u8d2d\u7269\u8f66" : "\u5df2\u53d6\u6d88\u52a0\u5165 " + removed + " \u4ef6\u4f5c\u54c1";
            message(cartNotice);
        }
        JSONObject notice = state.optJSONObject("announcement");
        if (notice != null) {
            noticeStyle.apply(notice);
            // Title and body are only rewritten when their text actually changes.
            String title = "\u2022 " + notice.optString("title", "\u7ad9\u70b9\u516c\u544a");
            String body = notice.optBoolean("enabled", true) ? notice.optString("body") : "";
            if (!title.contentEquals(this.notice.getText())) this.notice.setText(title);
            if (!body.contentEquals(noticeBody.getText())) noticeBody.setText(body);
            ((NativeMarqueeText) noticeBody).configure(
                    notice.optBoolean("scroll", true),
                    notice.optInt("speed", 34));
            noticeBody.setSelected(showing());
        }
        if (authorNavigation != null) authorNavigation.snapshot(state);
        sessionRestored = state.optBoolean("sessionRestored", true);
        displayOwnershipComplete = state.optBoolean("displayOwnershipComplete");
        localOrderDisplayReady = state.optBoolean("localOrderDisplayReady", true);
        // When cartCount is present, a JSON null means the count is not loaded; when the key is
        // absent, cartReady decides.
        cartDisplayLoaded = state.has("cartCount") ? !state.isNull("cartCount") : cartReady;
        displayOwnedProducts.clear(); JSONArray displayOwned = state.optJSONArray("displayOwnedProductIds");
        // Guests never keep display-owned or display-claimed ids, even if the snapshot sends them.
        if (!"guest".equals(owner) && displayOwned != null)
            for (int index = 0; index < displayOwned.length(); index++) displayOwnedProducts.add(displayOwned.optString(index));
        displayWelfareClaims.clear(); JSONArray displayClaimed = state.optJSONArray("displayWelfareClaimedProductIds");
        if (!"guest".equals(owner)) {
            if (displayClaimed != null)
                for (int index = 0; index < displayClaimed.length(); index++) displayWelfareClaims.add(displayClaimed.optString(index));
            if (welfareSnapshot != null && owner.equals(welfareSnapshot.optString("owner"))) {
                JSONArray immediate = welfareSnapshot.optJSONArray("displayClaimed");
                if (immediate != null)
                    for (int index = 0; index < immediate.length(); index++) displayWelfareClaims.add(immediate.optString(index));
            }
        }
        displayDownloadStates = state.optJSONObject("displayDownloadStates");
        displayWelfareDownloads = state.optJSONObject("displayWelfareDownloads");
        // The server-provided order time is paired with an elapsedRealtime mark, so later code can
        // advance it by elapsed time without relying on the wall clock.
        orderTime = state.optLong("orderNow", System.currentTimeMillis());
        orderTimeMark = SystemClock.elapsedRealtime();
        ownedProducts.clear();
        purchasedProducts.clear(); JSONArray owned = state.optJSONArray("ownedProductIds");
        if (owned != null)
            for (int index = 0; index < owned.length(); index++) {
                String productId = owned.optString(index);
                ownedProducts.add(productId);
                // Purchased ids need the same verified, non-guest, non-empty-owner test as
                // ownership, and empty ids are skipped.
                if ("verified".equals(state.optString("sessionState")) && !"guest".equals(owner) && !owner.isEmpty() && !productId.isEmpty())
                    purchasedProducts.add(productId);
            }
        pointsState = state.optJSONObject("points");
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child instanceof Row) ((Row) child).paintCart();
            else if (child instanceof SingleResult) ((SingleResult) child).paintCart();
        }
        if (detailCart != null && selected != null) paintCart(detailCart, selected);
        // Feedback ids are needed only by the repaint above, so they are cleared once it is done.
        cartFeedback.clear();
        paintDetailPurchase();
        paintDetailPreviews();
        paintPoints();
        paintWelfare();
        paintOrderPrompt();
        // After a purchase is confirmed for the detail opened from an associated return, the close
        // is posted rather than run inline, so this snapshot finishes painting first; the posted
        // check re-reads selected and the return flags because another snapshot or navigation may
        // change them before it runs.
        if (associatedReturn != null && associatedAwaitingOwnership && selected != null && purchasedProducts.contains(selected.id)) {
            NativeCatalog.Product previous = selected;
            post(() -> {
                if (!closed && selected == previous && associatedReturn != null && associatedAwaitingOwnership) requestDetailClose();
            });
        }
    }

    private NativeWelfareData welfareData(NativeCatalog.Product product) {
        boolean authenticated = ownershipVerified;
        if (product == null) return NativeWelfareData.unknown(owner, "", authenticated);
        JSONObject snapshot = welfareSnapshot;
        // The snapshot is used only when it belongs to the current owner and its authenticated
        // flag is a real Boolean equal to the local verification state; otherwise the result is
        // unknown, upgraded only by a locally confirmed purchase.
        if (snapshot == null || !owner.equals(snapshot.optString("owner"))
                || !(snapshot.opt("authenticated") instanceof Boolean)
                || snapshot.optBoolean("authenticated") != authenticated) {
            NativeWelfareData unknown = NativeWelfareData.unknown(owner, product.id, authenticated);
            return purchasedProducts.contains(product.id) ? unknown.withConfirmedPurchase() : unknown;
        }
        JSONObject details = snapshot.optJSONObject("details");
        JSONObject status = details == null ? null : details.optJSONObject(product.id);
        NativeWelfareData summary = NativeWelfareData.fromSummary(snapshot.optJSONObject("summary"), owner, product.id, authenticated);
        NativeWelfareData data = status != null ? NativeWelfareData.fromStatus(status, owner, product.id, authenticated) : summary;
        JSONObject productErrors = snapshot.optJSONObject("errors");
        String detailError = productErrors == null ? "" : productErrors.optString(product.id, "");
        // Prefer the per-product status when it discloses a claim or ownership, or when the
        // summary discloses neither; otherwise fall back to the summary, so a sparser detail entry
        // never hides what the summary already shows.
        NativeWelfareData disclosed = data.claim != null || data.owned || (summary.claim == null && !summary.owned) ? data
                : summary;
        if (purchasedProducts.contains(product.id)) disclosed = disclosed.withConfirmedPurchase();
        // A per-product error replaces the data only when nothing useful is disclosed, meaning no
        // claim, not owned and not claimable, so a known good state survives a failed detail read.
        if (!detailError.isEmpty() && disclosed.claim == null && !disclosed.owned && !disclosed.canClaim())
            disclosed = NativeWelfareData.error(owner, product.id, authenticated, detailError);
        String summaryError = snapshot.optString("summaryError", "");
        // The summary error applies only when there is no per-product status at all; a product
        // with its own status is never masked by a summary-level failure.
        if (status == null && disclosed.claim == null && !disclosed.owned && !summaryError.isEmpty())
            disclosed = NativeWelfareData.error(owner, product.id, authenticated, summaryError);
        // Unresolved signed-in products may still be shown as eligible from the display list.
        if (!disclosed.serverResolved && !"guest".equals(owner) && disclosed.claim == null && !disclosed.owned) {
            JSONArray eligible = snapshot.optJSONArray("displayUnlocked");
            if (eligible != null)
                for (int index = 0; index < eligible.length(); index++)
                    if (product.id.equals(eligible.optString(index))) {
                        disclosed = disclosed.withState(NativeWelfareData.State.ELIGIBLE, "");
                        break;
                    }
        }
        JSONArray claiming = snapshot.optJSONArray("claiming");
        // ELIGIBLE becomes CLAIMING when either a local list claim or the snapshot's claiming list
        // holds this product, so the action stays disabled while a claim is in flight from either
        // side.
        if (disclosed.state == NativeWelfareData.State.ELIGIBLE) {
            boolean inFlight = listClaims.containsKey(product.id);
            if (claiming != null)
                for (int index = 0; !inFlight && index < claiming.length(); index++)
                    inFlight = product.id.equals(claiming.optString(index));
            if (inFlight) disclosed = disclosed.withState(NativeWelfareData.State.CLAIMING, "");
        }
        return disclosed;
    }

    private void queueWelfareRead(NativeCatalog.Product product, View view) {
        // The binding is recorded even when no read is queued, so a later post for a recycled view
        // sees that the view now belongs to a different product.
        welfareBindings.put(view, product);
        if (closed || product == null || !product.welfareClaimEnabled) return;
        String currentOwner = owner;
        String key = currentOwner + "\n" + product.id;
        // The key is owner plus newline plus product id, so reads are deduplicated per account. A
        // product already read or already queued is skipped, and add() both tests and claims the
        // queue slot.
        if (welfareReads.contains(key) || !welfareQueuedReads.add(key)) return;
        long generation = welfareReadGeneration;
        // The read is issued only if the view is still bound to this product and visible when the post runs.
        view.post(() -> {
            // A generation change means the read sets were cleared after this post was queued;
            // returning early keeps the stale entry from being removed from the fresh queue set.
            if (generation != welfareReadGeneration) return;
            welfareQueuedReads.remove(key);
            // The view may have been recycled for another product, hidden, scrolled off, or the
            // owner may have changed while the post waited. welfareReads.add() is the final claim,
            // so a read is issued at most once per key in a generation.
            if (closed || !currentOwner.equals(owner) || welfareBindings.get(view) != product
                    || !view.isShown() || !view.getGlobalVisibleRect(new Rect()) || !welfareReads.add(key)) return;
            host.welfareRead(product.id, currentOwner);
        });
    }

    private void queueVisibleWelfareReads() {
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child instanceof Row) {
                Row row = (Row) child; queueWelfareRead(row.one.product, row.one.photo);
                if (row.two.getVisibility() == View.VISIBLE) queueWelfareRead(row.two.product, row.two.photo);
            } else if (child instanceof SingleResult) {
                SingleResult result = (SingleResult) child; queueWelfareRead(result.product, result.photo);
            }
        }
    }

    private void paintWelfare() {
        // A semantic change is a new owner for the revision or a different eligibilityRevision. It
        // bumps the read generation so already posted reads drop themselves, and clears both read
        // sets so every product can be read again.
        boolean semanticChanged = welfareSnapshot != null && owner.equals(welfareSnapshot.optString("owner"))
                && (!owner.equals(welfareRevisionOwner)
                || welfareRevision != welfareSnapshot.optLong("eligibilityRevision", 0));
        if (semanticChanged) {
            welfareRevisionOwner = owner;
            welfareRevision = welfareSnapshot.optLong("eligibilityRevision", 0);
            welfareReadGeneration++;
            welfareReads.clear();
            welfareQueuedReads.clear();
        }
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child instanceof Row) {
                Row row = (Row) child; row.one.paintWelfare();
                if (row.two.getVisibility() == View.VISIBLE) row.two.paintWelfare();
            } else if (child instanceof SingleResult) ((SingleResult) child).paintWelfare();
        }
        if (detailWelfare != null && selected != null) updateWelfarePanel(detailWelfare, selected);
        if (listWelfare != null) updateWelfarePanel(listWelfare, listWelfareProduct);
        // After a semantic change, open panels are re-read. The panel and product are captured
        // now, and each posted read runs only if the same panel still shows the same product; the
        // list panel also needs its conditions still expanded and no detail open.
        if (!semanticChanged) return;
        NativeWelfarePanel invalidatedDetailWelfare = detailWelfare;
        NativeWelfarePanel invalidatedListWelfare = listWelfare;
        NativeCatalog.Product invalidatedDetailProduct = selected;
        NativeCatalog.Product invalidatedListProduct = listWelfareProduct;
        if (invalidatedDetailWelfare != null && invalidatedDetailProduct != null) {
            postInvalidatedWelfareRead(invalidatedDetailProduct, () -> detailWelfare == invalidatedDetailWelfare
                    && selected == invalidatedDetailProduct);
        }
        if (invalidatedListWelfare != null && invalidatedListProduct != null
                && invalidatedListWelfare.conditionsExpanded()) {
            postInvalidatedWelfareRead(invalidatedListProduct, () -> isShown() && selected == null
                    && listWelfare == invalidatedListWelfare && listWelfareProduct == invalidatedListProduct
                    && invalidatedListWelfare.conditionsExpanded());
        }
    }

    private void postInvalidatedWelfareRead(NativeCatalog.Product product, BooleanSupplier stillCurrent) {
        if (!product.welfareClaimEnabled) return;
        String currentOwner = owner;
        String key = currentOwner + "\n" + product.id;
        long generation = welfareReadGeneration;
        post(() -> {
            // Same rules as a queued read: the generation, owner and still-current check must all
            // hold, and welfareReads.add() makes the request once per key.
            if (closed || generation != welfareReadGeneration || !currentOwner.equals(owner) || !stillCurrent.getAsBoolean()
                    || !welfareReads.add(key)) return;
            host.welfareRead(product.id, currentOwner);
        });
    }

    private void bindWelfareBadge(NativeWelfareBadge badge, NativeCatalog.Product product) {
        // A locally claimed id is passed both as owned-for-display and as locally denied.
        boolean localDenied = displayWelfareClaims.contains(product.id);
        badge.bind(product.welfareClaimEnabled ? welfareData(product) : null, product.welfareClaimEnabled,
                "video".equals(product.media),
                displayOwnedProducts.contains(product.id) || localDenied, localDenied);
    }

    private NativeWelfareBadge addWelfareBadge(Photo photo, TextView recommendation) {
        NativeWelfareBadge badge = new NativeWelfareBadge(activity);
        badge.setTag("welfare-cover-badge");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(44), dp(24), Gravity.BOTTOM | Gravity.RIGHT);
        params.setMargins(0, 0, dp(8), dp(8));
        photo.addView(badge, params);
        photo.recommendation = recommendation;
        // Remember the label's original padding so it can be restored later.
        photo.recommendationPaddingLeft = recommendation.getPaddingLeft();
        photo.recommendationPaddingRight = recommendation.getPaddingRight();
        photo.recommendationPaddingTop = recommendation.getPaddingTop();
        photo.recommendationPaddingBottom = recommendation.getPaddingBottom();
        photo.qualification = badge;
        return badge;
    }

    private void claimFromList(NativeCatalog.Product product) {
        // A list claim starts only with no detail open, no claim already pending for this product,
        // and welfare data that currently reads ELIGIBLE.
        if (closed || selected != null || listClaims.containsKey(product.id)
                || welfareData(product).state != NativeWelfareData.State.ELIGIBLE) return;
        if (!ownershipVerified) { message("\u6b63\u5728\u6838\u9a8c\u5f53\u524d\u8d26\u53f7\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"); return; }
        if (host.offline()) { message("\u8054\u7f51\u540e\u53ef\u9886\u53d6\u798f\u5229"); return; }
        String currentOwner = owner;
        Object token = new Object();
        // The fresh token identifies this claim; only a completion holding the same token may
        // clear the entry, so a result arriving after an owner change or a newer claim does
        // nothing.
        listClaims.put(product.id, token);
        repaintClaimAction();
        NativeWelfarePanel.Completion finish = result -> {
            // The token guard ignores results for a claim that was replaced or discarded.
            Runnable apply = () -> {
                if (closed || !currentOwner.equals(owner) || listClaims.get(product.id) != token) return;
                listClaims.remove(product.id);
                repaintClaimAction();
                // The result counts as this claim's answer only if its owner and product id match;
                // anything else, including the null passed on failure, shows the unconfirmed
                // notice.
                if (result != null && currentOwner.equals(result.owner) && product.id.equals(result.productId)) {
                    if (result.claim != null) message("\u9886\u53d6\u6210\u529f\uff0c\u53ef\u5728\u8ba2\u5355\u67e5\u770b");
                    else message(result.message.isEmpty() ? "\u6682\u672a\u9886\u53d6\uff0c\u8bf7\u67e5\u770b\u9886\u53d6\u6761\u4ef6" : result.message);
                } else message("\u9886\u53d6\u7ed3\u679c\u6682\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u8bd5");
            };
            // Completion may arrive on any thread; view state is touched only on the main looper,
            // running inline when already there.
            if (Looper.myLooper() == Looper.getMainLooper()) apply.run(); else ui.post(apply);
        };
        // A synchronous failure from the host call is routed through the same completion with
        // null, so the pending entry is cleared and the action repainted.
        try { host.welfareClaim(product.id, currentOwner, finish); }
        catch (RuntimeException callbackOrTransportFailure) { finish.complete(null); }
    }

}
