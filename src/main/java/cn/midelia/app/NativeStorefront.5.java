/*
 * Builds and repaints a native storefront catalog view: cart buttons, price tags, welfare claim
 * panels, a connection-state bar and a transient toast. Taps reach add, which checks session
 * restore, local order display, cart load and ownership checks in a fixed order before passing the
 * product to host.add; addFinished later clears the in-flight marks. Ownership is read from two
 * layers: verified data (purchasedProducts and server-resolved welfare data) and display-only sets
 * that stand in until verification completes. Claim-link timing uses an order clock anchored to
 * elapsed realtime, and a single reposted Runnable on the ui Handler.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The boolean flags below are read together by catalogActionsPending, ownershipUnknown and
 * paintCart, so a change to any one of them can change both button labels and whether add passes a
 * product on.
 */
final class NativeStorefront extends FrameLayout {
    private boolean businessReady;
    private boolean cartDisplayLoaded;
    private boolean closed;
    private TextView connectionRetry;
    private TextView connectionTitle;
    private TextView detailCart;
    private NativeWelfarePanel detailWelfare;
    private boolean displayOwnershipComplete;
    private JSONObject displayWelfareDownloads;
    private NativeWelfarePanel listWelfare;
    private NativeCatalog.Product listWelfareProduct;
    private boolean localOrderDisplayReady;
    private boolean orderPromptClaim;
    /**
     * orderTime is a wall-clock value captured at elapsed-realtime orderTimeMark; currentOrderTime
     * moves it forward by the elapsed time since that mark.
     */
    private long orderTime;
    private long orderTimeMark;
    private boolean ownershipComplete;
    private boolean ownershipLegacy;
    private boolean ownershipLoaded;
    private boolean ownershipReadPending;
    private boolean ownershipReading;
    private boolean ownershipVerified;
    private NativeCatalog.Product selected;
    private boolean sessionRestored;
    private JSONObject welfareSnapshot;
    private final HashSet<String> cart;
    /**
     * Holds product ids whose host.add call is in flight; an id stays here until addFinished
     * removes it, which blocks repeated adds of the same product.
     */
    private final HashSet<String> pendingAdds;
    /**
     * Holds ids that were added from the list while no detail view was open; addFinished clears
     * them along with pendingAdds.
     */
    private final HashSet<String> pendingHomeNotices;
    /**
     * Ids whose next label change should be announced through CartButton.added.
     */
    private final HashSet<String> cartFeedback;
    private String owner;
    private String ownershipError;
    private final Set<String> displayOwnedProducts;
    private final Set<String> displayWelfareClaims;
    /**
     * Elapsed-realtime time of the last ownership request; ensureOwnership applies its 3 second
     * throttle only when this is zero or more.
     */
    private long ownershipLastRequest;
    /**
     * Only one expiry callback is pending at a time, because scheduleClaimExpiry removes it before
     * posting it again.
     */
    private final Runnable claimExpiryReached;
    private final Handler ui;
    private final Runnable hideToast;
    private final Set<String> purchasedProducts;
    private final boolean detailOnly;
    private final Activity activity;
    private final Host host;
    private final NativeCatalog catalog;
    private final ListView list;
    private final TextView total;
    private LinearLayout connectionPanel;
    private final TextView footer;
    private TextView toast;

    /**
     * Refits its text to the width it is measured at before each measure pass, always starting
     * from nominalSp so an earlier shrink does not carry over.
     */
    private final class FittedCopy extends TextView {
        private final float nominalSp;

        FittedCopy(String value, float nominalSp, int color, int lines) {
            super(activity);
            this.nominalSp = nominalSp;
            setText(value);
            setTextColor(color);
            setIncludeFontPadding(false);
            setMaxLines(lines);
            setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // An UNSPECIFIED width has no bound to fit to, so fitting is skipped; Math.max keeps
            // the width at 1 or more when padding exceeds the spec size.
            if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
                fitCaption(this, getText(), nominalSp,
                        Math.max(1, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()));
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Only the rows currently attached to the list are repainted; the open detail panel, if any,
     * is refreshed as well.
     */
    private void repaintClaimAction() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof Row) {
                ((Row) child).paintCart();
            } else if (child instanceof SingleResult) {
                ((SingleResult) child).paintCart();
            }
        }
        if (detailWelfare != null && selected != null) updateWelfarePanel(detailWelfare, selected);
    }

    private void openListWelfareRules(NativeCatalog.Product product) {
        // Ignored after close, while a detail is open, or for products without welfare claims; a
        // list panel whose conditions are already expanded stays in place.
        if (closed || selected != null || product == null || !product.welfareClaimEnabled) return;
        if (listWelfare != null && listWelfare.conditionsExpanded()) return;
        hideKeyboard();
        // Any earlier list panel is closed first, so only one list panel is ever tracked.
        closeListWelfare();
        listWelfareProduct = product;
        listWelfare = makeWelfarePanel(product, true);
        updateWelfarePanel(listWelfare, product);
        listWelfare.showConditions();
    }

    private void closeListWelfare() {
        // The fields are cleared before close runs, so anything close triggers already sees no
        // list panel.
        NativeWelfarePanel panel = listWelfare;
        listWelfare = null;
        listWelfareProduct = null;
        if (panel != null) panel.close();
    }

    private void updateWelfarePanel(NativeWelfarePanel panel, NativeCatalog.Product product) {
        NativeWelfareData data = welfareData(product);
        // A snapshot that belongs to another owner is ignored. For example, owner "u1" with a
        // snapshot for "u2" leaves details null, so loading is true unless the owner is guest or
        // the host is offline.
        JSONObject snapshot = welfareSnapshot != null && owner.equals(welfareSnapshot.optString("owner"))
                ? welfareSnapshot : null;
        JSONObject details = snapshot == null ? null : snapshot.optJSONObject("details");
        JSONObject errors = snapshot == null ? null : snapshot.optJSONObject("errors");
        boolean loading = !"guest".equals(owner) && !host.offline()
                && (details == null || !details.has(product.id))
                && (errors == null || !errors.has(product.id));
        // A product listed under "reading" counts as loading even when details or errors already
        // hold an entry for it.
        JSONArray reading = snapshot == null ? null : snapshot.optJSONArray("reading");
        if (reading != null) {
            for (int i = 0; i < reading.length(); i++) {
                if (product.id.equals(reading.optString(i))) {
                    loading = true;
                    break;
                }
            }
        }
        int claimLink = welfareClaimLink(product, data);
        // The purchased status is passed only to the detail panel; list panels always get false.
        panel.update(data, loading, panel == detailWelfare && showPurchasedStatus(product),
                displayWelfareClaims.contains(product.id), claimLink);
        // Only the detail panel drives the expiry timer, so a list panel never reschedules it.
        if (panel == detailWelfare) scheduleClaimExpiry(product, data, claimLink);
    }

    private boolean purchased(NativeCatalog.Product product) {
        // Nothing counts as purchased until ownership is verified; after that, welfare products
        // also count when resolved server data says they are owned or carry a claim.
        if (product == null || !ownershipVerified) return false;
        if (purchasedProducts.contains(product.id)) return true;
        NativeWelfareData data = welfareData(product);
        return data.serverResolved && (data.owned || data.claim != null);
    }

    private boolean displayPurchased(NativeCatalog.Product product) {
        // Falls back to display-only sets, which are not verified: welfare products use
        // displayWelfareClaims and all others use displayOwnedProducts.
        return purchased(product) || (product.welfareClaimEnabled
                ? displayWelfareClaims.contains(product.id)
                : displayOwnedProducts.contains(product.id));
    }

    private boolean ownershipUnknown() {
        // A guest is never unknown, and legacy ownership counts as known.
        return !"guest".equals(owner) && !ownershipComplete && !ownershipLegacy;
    }

    private void ensureOwnership() {
        long now = SystemClock.elapsedRealtime();
        if (ownershipReading) {
            message("\u6b63\u5728\u6838\u5bf9\u8d2d\u4e70\u8bb0\u5f55");
            return;
        }
        // Requests come at most once per 3000 ms. For example, a last request at 10000 and now at
        // 12000 gives 2000, which is rejected with a wait message.
        if (ownershipLastRequest >= 0 && now - ownershipLastRequest < 3_000) {
            message("\u8bf7\u7a0d\u540e\u518d\u6838\u5bf9\u8d2d\u4e70\u8bb0\u5f55");
            return;
        }
        // The pending flag and timestamp are set before the host call, so a request is marked as
        // sent even if the call returns early.
        ownershipReadPending = true;
        ownershipLastRequest = now;
        String requested = owner;
        host.ensureOwnership(requested);
        // The host call may close the view or switch owner; in that case the result message would
        // describe the wrong account, so none is shown.
        if (closed || !requested.equals(owner)) return;
        // The message follows the state left after the call, checked in this order: still reading,
        // complete, loaded with no error, then any other case.
        message(ownershipReading ? "\u6b63\u5728\u6838\u5bf9\u8d2d\u4e70\u8bb0\u5f55"
                : ownershipComplete ? "\u8d2d\u4e70\u8bb0\u5f55\u5df2\u6838\u5bf9"
                        : ownershipLoaded && ownershipError.isEmpty() ? "\u8d2d\u4e70\u8bb0\u5f55\u6682\u672a\u5b8c\u6574\u6838\u9a8c\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                : "\u8d2d\u4e70\u8bb0\u5f55\u6682\u672a\u6838\u9a8c\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
    }

    private boolean catalogActionsPending() {
        // Catalog actions wait while any of these is unsettled: session restore, local order
        // display, cart load, or an ownership display when ownership is still unknown.
        return !sessionRestored || !localOrderDisplayReady || !cartDisplayLoaded
                || (ownershipUnknown() && !displayOwnershipComplete);
    }

    private void refreshClaimExpiry() {
        if (closed || !isShown()) return;
        // A fresh snapshot is requested only when something that shows a claim link is on screen:
        // the detail panel or an order-prompt claim.
        if (detailWelfare != null || orderPromptClaim) host.snapshot();
    }

    private void scheduleClaimExpiry(NativeCatalog.Product product, NativeWelfareData data, int claimLink) {
        // The old callback is removed even when nothing new is posted, so moving away from link
        // state 3 cancels a pending expiry.
        ui.removeCallbacks(claimExpiryReached);
        if (claimLink != 3) return;
        long expiresAt = welfareClaimExpiry(product, data);
        // The delay is at least 1 ms. An expiry 5000 ms ahead posts after 5000 ms, and one already
        // passed posts after 1 ms.
        if (expiresAt > 0) ui.postDelayed(claimExpiryReached, Math.max(1, expiresAt - currentOrderTime()));
    }

    private long currentOrderTime() {
        // For example, orderTime 1000000 marked at elapsed 200 and read at elapsed 700 gives
        // 1000500; with no positive orderTime the device clock is used.
        return orderTime > 0
                ? orderTime + Math.max(0L, SystemClock.elapsedRealtime() - orderTimeMark)
                : System.currentTimeMillis();
    }

    private JSONObject welfareOrder(NativeCatalog.Product product) {
        // Returns null when there are no download orders or none for this product.
        return displayWelfareDownloads == null ? null : displayWelfareDownloads.optJSONObject(product.id);
    }

    private long welfareClaimExpiry(NativeCatalog.Product product, NativeWelfareData data) {
        JSONObject order = welfareOrder(product);
        long expiresAt = order == null ? 0 : order.optLong("expiresAt");
        // A positive expiry on the order takes precedence over the expiry in the welfare data.
        return expiresAt > 0 ? expiresAt : data.expiresAt;
    }

    private int welfareClaimLink(NativeCatalog.Product product, NativeWelfareData data) {
        // Returns 0 when the product is not claimed for display. Otherwise the local state comes
        // from the order or from downloadState, and 4 is returned as is.
        if (!claimedForDisplay(product, data)) return 0;
        JSONObject order = welfareOrder(product);
        int state = order == null ? downloadState(product) : order.optInt("state");
        if (state == 4) return state;
        long now = currentOrderTime();
        long expiresAt = welfareClaimExpiry(product, data);
        // An order whose expiry has passed reports 1 whatever its stored state; for example,
        // stored state 3 with expiresAt before now returns 1.
        if (order != null && expiresAt > 0 && now >= expiresAt) return 1;
        if (state == 1) return state;
        int serverLink = data.claimLinkAt(now);
        // The server link at the current time wins when it is 1, or when there is no local order
        // and it is nonzero; otherwise the local state stands.
        if (serverLink == 1 || (order == null && serverLink != 0)) {
            return serverLink;
        }
        return state;
    }

    private void paintCart(TextView button, NativeCatalog.Product product) {
        boolean inCart = cart.contains(product.id);
        boolean detailButton = button == detailCart;
        // The detail button never shows a purchased label; only list buttons do.
        boolean purchased = !detailButton && displayPurchased(product);
        NativeWelfareData welfare = product.welfareClaimEnabled ? welfareData(product) : null;
        boolean claimed = purchased && claimedForDisplay(product, welfare);
        String label;
        // Labels are chosen in this order: purchased, welfare claiming, welfare eligible, other
        // welfare, in cart, list button before restore, detail button awaiting an ownership check,
        // then the plain add label.
        if (purchased) label = claimed ? "\u5df2\u9886\u53d6" : "\u5df2\u8d2d";
        else if (welfare != null && welfare.state == NativeWelfareData.State.CLAIMING) label = "\u9886\u53d6\u4e2d\u2026";
        else if (welfare != null && welfare.state == NativeWelfareData.State.ELIGIBLE) label = "\u9886\u53d6";
        else if (welfare != null) label = "\u9886\u53d6\u6761\u4ef6";
        else if (inCart) label = "\u5df2\u52a0\u5165 \u2713";
        else if (!detailButton && (!sessionRestored || !localOrderDisplayReady)) label = "\u8d2d\u7269\u8f66";
        else if (detailButton && ownershipUnknown()
                && !displayPurchased(product) && !displayOwnershipComplete) label = "\u6838\u5bf9\u8d2d\u4e70\u8bb0\u5f55";
        else label = "\u52a0\u5165\u8d2d\u7269\u8f66";
        // Text and tag are rewritten only when the label changes, and the change is announced only
        // for ids in cartFeedback on a button that is shown.
        boolean labelChanged = !label.contentEquals(button.getText());
        boolean describeAdd = labelChanged && cartFeedback.contains(product.id)
                && button.isShown();
        // List buttons appear only for "zip" delivery; INVISIBLE keeps their layout space, so rows
        // stay aligned.
        boolean visible = detailButton || (!label.isEmpty() && "zip".equals(product.delivery));
        button.setVisibility(visible ? VISIBLE : INVISIBLE);
        // A welfare claim in progress disables the button so it cannot be claimed twice.
        button.setEnabled(visible && (welfare == null
                || welfare.state != NativeWelfareData.State.CLAIMING));
        if (labelChanged) {
            button.setText(label);
            // The tag records whether the product was in the cart at the last label change.
            button.setTag(Boolean.valueOf(inCart));
        }
        // A purchased button's description adds a hint: the order hint when the claim link can
        // open an order, otherwise the detail hint.
        button.setContentDescription(purchased
                ? label + (claimed && canOpenPurchaseOrder(welfareClaimLink(product, welfare))
                        ? "\uff0c\u9009\u62e9\u662f\u5426\u524d\u5f80\u8ba2\u5355" : "\uff0c\u67e5\u770b\u5546\u54c1\u8be6\u60c5") : label);
        if (button instanceof CartButton) {
            ((CartButton) button).added(!purchased && !product.welfareClaimEnabled
                    && inCart, describeAdd);
        }
    }

    private void add(NativeCatalog.Product product, Photo sourcePhoto) {
        add(product, false, sourcePhoto);
    }

    /**
     * Gates run in order: purchased list taps open the order prompt or detail, welfare products
     * claim or show rules, pending catalog state blocks list adds, and unknown ownership opens
     * detail and starts verification.
     */
    private void add(NativeCatalog.Product product, boolean fromDetail,
            Photo sourcePhoto) {
        if (!fromDetail && displayPurchased(product)) {
            boolean claimedReturn = claimedForDisplay(product, product.welfareClaimEnabled
                    ? welfareData(product) : null);
            String enteredOwner = owner;
            // A prompt shown for a claimed item ends the tap; otherwise the owner and closed
            // checks stop the detail from opening for an account that changed during the prompt.
            if (claimedReturn && showOrderPrompt(product, true, true)) return;
            if (closed || !enteredOwner.equals(owner)) return;
            openDetail(product, sourcePhoto);
            return;
        }
        // Welfare products never reach host.add; a tap while claiming does nothing.
        if (product.welfareClaimEnabled) {
            NativeWelfareData data = welfareData(product);
            if (data.state == NativeWelfareData.State.ELIGIBLE) {
                claimFromList(product);
            } else if (data.state != NativeWelfareData.State.CLAIMING) {
                openListWelfareRules(product);
            }
            return;
        }
        // Products already in the cart skip this gate, so they can reach host.add before restore
        // finishes.
        if (!fromDetail && !cart.contains(product.id) && catalogActionsPending()) {
            if (businessReady && ownershipVerified && ownershipUnknown()) ensureOwnership();
            else message("\u8d2d\u7269\u8f66\u6b63\u5728\u6062\u590d\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        if (!businessReady) {
            message("\u8d26\u53f7\u548c\u8d2d\u7269\u8f66\u6b63\u5728\u6062\u590d\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        // Rather than adding with unknown ownership, the tap opens detail (from the list) and
        // requests verification.
        if (!cart.contains(product.id) && ownershipUnknown() && !purchased(product)) {
            if (selected == null) openDetail(product, sourcePhoto);
            ensureOwnership();
            return;
        }
        // HashSet.add returns false for an id already in flight, so repeated taps are dropped
        // until addFinished.
        if (!pendingAdds.add(product.id)) return;
        if (selected == null) pendingHomeNotices.add(product.id);
        host.add(product, owner);
    }

    void addFinished(String id) {
        pendingAdds.remove(id);
        pendingHomeNotices.remove(id);
    }

    void message(String value) {
        // Returns silently after close or when NativeTransientFeedback.allow rejects this value
        // for the 2200 ms window.
        if (closed || !NativeTransientFeedback.allow(toast, value, 2200L)) return;
        boolean showing = toast.getVisibility() == VISIBLE;
        ui.removeCallbacks(hideToast);
        toast.animate().cancel();
        toast.setText(value);
        // When the toast is already visible, only the text changes; the fade-in starts from
        // transparent and 6 dp lower only when it was hidden.
        if (!showing) {
            toast.setAlpha(0f);
            toast.setTranslationY(dp(6));
            toast.setVisibility(VISIBLE);
        }
        // withEndAction(null) clears any end action a previous animation on the toast registered,
        // so that action does not run after this show.
        toast.animate().alpha(1f).translationY(0f).setDuration(160).withEndAction(null).start();
        // The hide delay restarts on every shown message, so the toast stays up 2200 ms after the
        // latest one.
        ui.postDelayed(hideToast, 2200);
    }

    private LinearLayout makeConnectionPanel() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setTag("connection-state");
        panel.setPadding(dp(16), dp(2), dp(12), dp(2));
        panel.setBackground(shape(0xff392735, 0xff2b2230, 0, 0));
        connectionTitle = text("", 13, 0xffb9abb0);
        connectionTitle.setSingleLine(true);
        connectionTitle.setEllipsize(TextUtils.TruncateAt.END);
        connectionTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Weight 1 with zero width gives the title all the width the 84 dp retry target leaves
        // over.
        panel.addView(connectionTitle,
                new LinearLayout.LayoutParams(0, -2, 1));
        connectionRetry = new FittedCopy("\u91cd\u8bd5", 13, 0xffe9bacd, 1);
        connectionRetry.setSingleLine(true);
        connectionRetry.setGravity(Gravity.CENTER);
        connectionRetry.setPadding(dp(10), 0, dp(10), 0);
        connectionRetry.setContentDescription("\u91cd\u65b0\u8bfb\u53d6\u4f5c\u54c1");
        connectionRetry.setBackground(new ColorDrawable(0x00000000));
        // Retry is ignored after close, while detail is open, when the view is hidden, or while
        // the catalog is already busy.
        connectionRetry.setOnClickListener(target -> {
            if (closed || selected != null || !isShown() || catalog.busy()) return;
            catalog.retry();
        });
        panel.addView(connectionRetry, new LinearLayout.LayoutParams(dp(84), dp(44)));
        return panel;
    }

    private void paintConnection() {
        // The bar shows only in list mode, with no detail open, when products are already loaded
        // and an error is set.
        boolean show = !detailOnly && selected == null && !catalog.products.isEmpty()
                && !catalog.error.isEmpty();
        connectionPanel.setVisibility(show ? VISIBLE : GONE);
        insetBottomNavigation();
        if (!show) return;
        if (footer != null) {
            footer.setVisibility(GONE);
        }
        String title = host.offline() ? "\u79bb\u7ebf\u6d4f\u89c8" : "\u4f5c\u54c1\u6682\u672a\u66f4\u65b0";
        // Text is set only when it differs, which avoids a relayout on each repaint.
        if (!title.contentEquals(connectionTitle.getText())) connectionTitle.setText(title);
        String retryLabel = catalog.busy() ? "\u91cd\u8bd5\u4e2d\u2026" : "\u91cd\u8bd5";
        if (!retryLabel.contentEquals(connectionRetry.getText())) connectionRetry.setText(retryLabel);
        connectionRetry.setEnabled(!catalog.busy());
    }

    private boolean loadingFeed() {
        // True only for an empty first page with no error, that is, before any result or failure.
        return !detailOnly && catalog != null && catalog.page == 0
                && catalog.products.isEmpty() && catalog.error.isEmpty();
    }

    private boolean singleSearchResult() {
        // True when a search query returned exactly one product and the total agrees.
        return !catalog.query.isEmpty() && catalog.total == 1 && catalog.products.size() == 1;
    }

    private TextView[] searchBadges(Photo photo) {
        // The count badge starts empty, at the top left; the recommendation badge sits at the
        // bottom left. Both are returned in that order.
        TextView countBadge = text("", 11, 0xfff8eeea);
        TextView recommendBadge = text("\u2605 \u4eca\u65e5\u63a8\u8350", 10, 0xffecc88e);
        countBadge.setPadding(dp(7), dp(4), dp(7), dp(4));
        countBadge.setBackground(shape(0xe62d232c, 0xe62d232c, 8, 0xff6c5660));
        FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        countParams.setMargins(dp(8), dp(8), 0, 0);
        photo.addView(countBadge, countParams);
        recommendBadge.setPadding(dp(6), dp(4), dp(6), dp(4));
        recommendBadge.setBackground(shape(0xee36252d, 0xee36252d, 12, 0xff9b7b46));
        FrameLayout.LayoutParams recommendParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
        recommendParams.setMargins(dp(6), 0, dp(6), dp(8));
        photo.addView(recommendBadge, recommendParams);
        return new TextView[]{countBadge, recommendBadge};
    }

    private TextView catalogPrice(final int nominalSp) {
        final TextView price = new TextView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    // The extra 1 px taken off the width keeps fitted text from touching the edge.
                    fitCaption(this, getText(), nominalSp, Math.max(1, MeasureSpec.getSize(widthMeasureSpec)
                            - getPaddingLeft() - getPaddingRight() - 1));
                }
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                // With an exact height, the text size is scaled so the font's ascent-to-descent
                // height fits. For example, 36 px text with natural height 40 and 30 available
                // becomes 27 px.
                if (heightMode == MeasureSpec.EXACTLY) {
                    int availableHeight = Math.max(1, MeasureSpec.getSize(heightMeasureSpec)
                            - getPaddingTop() - getPaddingBottom() - 1);
                    Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
                    int naturalHeight = metrics.descent - metrics.ascent;
                    if (naturalHeight > availableHeight) {
                        setCaptionSize(this,
                                getTextSize() * availableHeight / naturalHeight);
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        price.setTextSize(nominalSp);
        price.setIncludeFontPadding(false);
        price.setSingleLine(true);
        price.setPadding(dp(8), dp(2), dp(8), dp(2));
        price.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        price.setFontFeatureSettings("tnum");
        price.setGravity(Gravity.CENTER);
        return price;
    }

    private static String catalogPoints(NativeCatalog.Product product) {
        // Points are the price times 100, rounded; for example 1.25 gives 125. Products without
        // "zip" delivery get a fixed label instead.
        return "zip".equals(product.delivery)
                ? Math.round(product.price * 100.0) + " \u79ef\u5206" : "\u6682\u4e0d\u53ef\u5151\u6362";
    }

    private void paintCatalogPrice(TextView price, NativeCatalog.Product product) {
        boolean welfareClaim = product.welfareClaimEnabled;
        // Welfare products show a free label in their own colours instead of points.
        price.setText(welfareClaim ? "\u514d\u8d39" : catalogPoints(product));
        price.setTextColor(welfareClaim ? 0xffefc9ab : 0xffffaa97);
        price.setBackground(new CatalogPriceFrame(getResources().getDisplayMetrics().density,
                welfareClaim ? 0xaeb18c71 : 0xa18e6373));
    }

    private TextView newCartButton() {
        return newCartButton("\u52a0\u5165\u8d2d\u7269\u8f66");
    }

    private TextView newCartButton(String label) {
        CartButton button = new CartButton();
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(0xfff8eeea);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(9), dp(6), dp(9), dp(6));
        button.setClickable(true);
        button.setFocusable(true);
        button.setStateListAnimator(null);
        // New buttons start not added and not announced; paintCart sets the real state afterwards.
        button.added(false, false);
        NativeWishMotion.press(button);
        return button;
    }

}
