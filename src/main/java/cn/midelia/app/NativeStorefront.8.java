/*
 * Renders a store product detail screen. It shows the points-redemption cost, balance and action,
 * and runs an overlay that asks whether to go to the product's orders. It also finds a loaded
 * detail bitmap to seed the gallery. The methods share state: `owner`, `selected`, `closed`, the
 * display snapshots and the `orderPrompt*` fields. `showOrderPrompt` fills the prompt fields,
 * `paintOrderPrompt` re-checks them and dismisses the prompt when its link state no longer allows
 * opening, and the dismiss callback clears them before any navigation. `host.snapshot()` is called
 * before each decision so those fields are current.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.text.LineBreaker;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

final class NativeStorefront extends FrameLayout {
    /**
     * When the width is constrained, this TextView refits its text to the available width on every
     * measure pass.
     */
    private final class FittedCopy extends TextView {
        private final float nominalSp;

        FittedCopy(String value, float size, int color, int lines) {
            super(NativeStorefront.this.activity);
            nominalSp = size;
            setText(value);
            setTextColor(color);
            setIncludeFontPadding(false);
            setMaxLines(lines);
            setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int mode = MeasureSpec.getMode(widthSpec);
            if (mode != MeasureSpec.UNSPECIFIED) {
                // Padding is removed from the width, and the result is clamped to at least 1, so
                // the fitter never gets zero or a negative width.
                int available = Math.max(1, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
                // Passing `nominalSp` rather than the current text size gives every pass the same
                // starting size.
                fitCaption(this, getText(), nominalSp, available);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    private final Activity activity;
    private final Host host;
    private final NativeImages images;
    private final Handler ui;
    /**
     * Product ids treated as claimed for display even when their welfare data has no claim.
     */
    private final Set<String> displayWelfareClaims;
    private final Runnable claimExpiryReached;
    private ScrollView detail;
    private NativeCatalog.Product selected;
    /**
     * Maps product id to a download-link state number; null makes every product read as state 0.
     */
    private JSONObject displayDownloadStates;
    private boolean displayOwnershipComplete;
    private boolean ownershipVerified;
    private boolean closed;
    private boolean redeemBusy;
    private boolean associatedAwaitingOwnership;
    private AssociatedDetail associatedReturn;
    private JSONObject pointsState;
    private TextView pointsCost;
    private TextView pointsBalance;
    private TextView pointsAction;
    private NativeGrowthPanel purchaseOrderPrompt;
    private TextView purchaseOrderCopy;
    private NativeCatalog.Product orderPromptProduct;
    private boolean orderPromptClaim;
    private boolean orderPromptFromList;
    private boolean orderPromptConfirmed;
    private String owner;

    private boolean claimedForDisplay(NativeCatalog.Product product, NativeWelfareData data) {
        // Null data always means not claimed, even if the id is in the display set.
        return data != null && (data.claim != null || displayWelfareClaims.contains(product.id));
    }

    private int downloadState(NativeCatalog.Product product) {
        return displayDownloadStates == null ? 0 : displayDownloadStates.optInt(product.id);
    }

    private String ownedDownloadCopy(int state) {
        // States 2 and 3 offer to view the order; 1 and 4 report an expired link; any other value,
        // including 0, falls to the default copy.
        switch (state) {
            case 1: return "链接已到期\n已保存文件仍可使用";
            case 2: return "待获取下载链接 · 查看订单 ›";
            case 3: return "下载链接有效 · 查看订单 ›";
            case 4: return "链接已到期 · 过期订单已清理\n已保存文件仍可使用";
            default: return "暂无可查看的订单记录\n已保存文件仍可使用";
        }
    }

    private static boolean canOpenPurchaseOrder(int state) {
        // Only these two states have an order the prompt may open.
        return state == 2 || state == 3;
    }

    private static String purchaseOrderQuestion(int state) {
        // State 2 gets the first-fetch validity copy; every other state gets the still-valid copy.
        return state == 2 ? "首次获取链接后 3 小时内有效" : "下载链接仍在有效期内";
    }

    private int orderPromptLink(NativeCatalog.Product product, boolean claim, boolean fromClaimList) {
        // Returns 0 when the context no longer matches. A claim-list prompt needs no product
        // selected, and a detail prompt needs this product to still be selected.
        if (closed || (fromClaimList ? selected != null : selected != product)) return 0;
        if (claim) return welfareClaimLink(product, welfareData(product));
        // Purchase prompts use the download state only while the product still shows as purchased.
        return showPurchasedStatus(product) ? downloadState(product) : 0;
    }

    private void paintOrderPrompt() {
        if (purchaseOrderPrompt == null) return;
        int state = orderPromptLink(orderPromptProduct, orderPromptClaim, orderPromptFromList);
        // The link may have changed since the prompt opened; dismissing without confirm keeps a
        // stale prompt from navigating.
        if (!canOpenPurchaseOrder(state)) {
            dismissPurchaseOrderPrompt();
            return;
        }
        String question = purchaseOrderQuestion(state);
        if (!question.contentEquals(purchaseOrderCopy.getText())) purchaseOrderCopy.setText(question);
        // Claim-list prompts re-arm the expiry callback on each repaint so the prompt closes when
        // the claim's link lapses.
        if (orderPromptClaim && orderPromptFromList)
            scheduleClaimExpiry(orderPromptProduct, welfareData(orderPromptProduct), state);
    }

    private boolean showPurchasedStatus(NativeCatalog.Product product) {
        if (!displayPurchased(product)) return false;
        // Welfare data is only read when claims are enabled; otherwise null makes
        // `claimedForDisplay` false.
        NativeWelfareData welfareData = product.welfareClaimEnabled ? welfareData(product) : null;
        return !claimedForDisplay(product, welfareData);
    }

    private void showPurchaseOrderPrompt(NativeCatalog.Product product) {
        showOrderPrompt(product, false, false);
    }

    private boolean showOrderPrompt(
            NativeCatalog.Product product,
            boolean claim,
            boolean fromClaimList
    ) {
        if (closed || catalogModalOpen()) return false;
        // The account may change during the snapshot; the prompt only opens for the same owner.
        String accountOwner = owner;
        host.snapshot();
        // The state is read after the snapshot, so it reflects refreshed data.
        int state = orderPromptLink(product, claim, fromClaimList);
        if (!accountOwner.equals(owner) || !canOpenPurchaseOrder(state)) return false;
        NativeGrowthPanel prompt = new NativeGrowthPanel(activity, "是否前往订单", null)
                .inOverlay(this);
        prompt.promptWidthCap(320);
        prompt.useActionHeader();
        // Tapping outside the dialog content cancels the prompt.
        prompt.root.setOnClickListener(view -> cancelPurchaseOrderPrompt());
        prompt.backAction = this::cancelPurchaseOrderPrompt;
        // These fields are set before any callback can fire. `onDismiss` and the confirm action
        // compare against `purchaseOrderPrompt` to ignore a replaced prompt.
        purchaseOrderPrompt = prompt;
        orderPromptProduct = product;
        orderPromptClaim = claim;
        orderPromptFromList = fromClaimList;
        purchaseOrderCopy = prompt.text(purchaseOrderQuestion(state), 14, 0xffb9abb0);
        purchaseOrderCopy.setGravity(Gravity.CENTER);
        purchaseOrderCopy.setPadding(0, dp(8), 0, dp(8));
        prompt.body.addView(purchaseOrderCopy, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = new LinearLayout(activity);
        actions.addView(prompt.button(fromClaimList ? "取消" : "留在详情", this::cancelPurchaseOrderPrompt, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Confirm only marks the prompt as confirmed and dismisses it; the navigation itself
        // happens in `onDismiss`. It re-snapshots and rechecks prompt identity, owner and link
        // state, so a stale tap does nothing.
        TextView confirm = prompt.button("前往订单", () -> {
            if (!prompt.showing()) return;
            host.snapshot();
            if (purchaseOrderPrompt != prompt || !prompt.showing() || !accountOwner.equals(owner)
                    || !canOpenPurchaseOrder(orderPromptLink(product, claim, fromClaimList))) return;
            orderPromptConfirmed = true;
            prompt.dismissOverlay(true);
        }, true);
        confirm.setTag("purchase-order-confirm");
        LinearLayout.LayoutParams confirmLayout = new LinearLayout.LayoutParams(0, -2, 1);
        confirmLayout.setMarginStart(dp(8));
        actions.addView(confirm, confirmLayout);
        prompt.add(prompt.footer, actions, 12);
        prompt.onDismiss(() -> {
            // A prompt that was replaced by a newer one must not clear the newer prompt's fields.
            if (purchaseOrderPrompt != prompt) return;
            boolean confirmed = orderPromptConfirmed;
            // Every prompt field is cleared before navigating, so a prompt opened from the host
            // starts from a clean state.
            orderPromptConfirmed = false;
            purchaseOrderPrompt = null;
            purchaseOrderCopy = null;
            orderPromptProduct = null;
            orderPromptClaim = false;
            orderPromptFromList = false;
            if (fromClaimList) ui.removeCallbacks(claimExpiryReached);
            if (!confirmed || closed || activity.isFinishing() || !isShown()
                    || !accountOwner.equals(owner)) return;
            // The link is checked once more after dismissal, because the screen or data may have
            // changed while the prompt was up.
            int decidedState = orderPromptLink(product, claim, fromClaimList);
            if (!canOpenPurchaseOrder(decidedState)) return;
            if (claim) {
                JSONObject order = welfareOrder(product);
                NativeWelfareData welfare = welfareData(product);
                // The order id comes from the welfare order's `orderId`, falling back to the
                // claim's id. If both are absent, an empty string is passed on.
                String orderId = order == null ? "" : order.optString("orderId");
                if (orderId.isEmpty() && welfare.claim != null) orderId = welfare.claim.orderId;
                host.openWelfareOrder(orderId);
            } else {
                host.openPurchaseOrders();
            }
        });
        prompt.show(false);
        prompt.fadeOverlayIn();
        paintOrderPrompt();
        // True only if the prompt survived its first paint; `paintOrderPrompt` may already have
        // dismissed it.
        return purchaseOrderPrompt == prompt;
    }

    private void cancelPurchaseOrderPrompt() {
        if (purchaseOrderPrompt != null) purchaseOrderPrompt.dismissOverlay(true);
    }

    private void dismissPurchaseOrderPrompt() {
        // Clearing the confirmed flag first means a forced dismissal never navigates, even after a
        // confirm tap.
        orderPromptConfirmed = false;
        if (purchaseOrderPrompt != null) purchaseOrderPrompt.dismissOverlay(false);
    }

    private void detailPurchase(NativeCatalog.Product product) {
        if (redeemBusy) return;
        if ("guest".equals(owner)) { host.navigate("login"); return; }
        // `&&` binds tighter than `||`. Unverified ownership, or unknown ownership of an
        // unpurchased product, triggers an ownership check instead of a purchase.
        if (!ownershipVerified || ownershipUnknown() && !purchased(product)) { ensureOwnership(); return; }
        String accountOwner = owner;
        // Lets the host check later that the same product detail is still showing for the same
        // account before acting.
        BooleanSupplier current = () -> !closed && selected == product && detail != null
                && isShown() && accountOwner.equals(owner);
        if (associatedReturn != null && selected == product && !displayPurchased(product))
            associatedAwaitingOwnership = true;
        host.points(product, accountOwner, current);
    }

    private void paintPoints() {
        if (selected == null || pointsAction == null) return;
        // Points cost is the price in hundredths; only exact amounts up to 10000 can be redeemed.
        long cost = Math.round(selected.price * 100);
        // For example, a price of 12.34 gives 1234. A price of 12.345 rounds to 1234 but is off by
        // about 0.5, so it is not representable. Any price above 10000 is not representable
        // either.
        boolean costRepresentable = selected.price <= 10000
                && Math.abs(selected.price * 100 - cost) < 0.00001;
        // Rule version 2 accepts any cost. Otherwise the cost must equal `redemptionCost`, which
        // defaults to 500 when the key is absent.
        boolean ruleReady = pointsState != null && (pointsState.optInt("redemptionRuleVersion") == 2
                || cost == pointsState.optInt("redemptionCost", 500));
        setPointsText(pointsCost, costRepresentable ? cost + " 积分兑换" : "积分兑换");
        String balance;
        if ("guest".equals(owner)) balance = "登录后查看积分";
        else if (pointsState == null) balance = "积分暂未读取";
        else if (!ruleReady) balance = "兑换规则更新中，请稍后再试";
        else balance = "余额 " + pointsState.optLong("balance")
                + (pointsState.optLong("balance") < cost
                ? " · 还差 " + (cost - pointsState.optLong("balance")) : "");
        setPointsText(pointsBalance, balance);
        // Busy wins over guest, and guest wins over the ownership-check label.
        String action = redeemBusy ? "核对中"
                : "guest".equals(owner) ? "登录查看"
                : ownershipUnknown() && !displayPurchased(selected) && !displayOwnershipComplete ? "核对购买记录"
                : "积分兑换";
        setPointsText(pointsAction, action);
        // Guest and rule-updating labels stay enabled; only busy or an unrepresentable cost
        // disables the action.
        pointsAction.setEnabled(!redeemBusy && costRepresentable);
        pointsAction.setStateDescription(redeemBusy ? "正在核对积分" : null);
    }

    private void setPointsText(TextView view, String value) {
        // Skipping identical text avoids a needless relayout on each repaint.
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    void redemptionBusy(boolean busy) {
        // Repaints only when the busy flag actually changes.
        if (redeemBusy != busy) {
            redeemBusy = busy;
            paintPoints();
        }
    }

    private TextView galleryButton(String label) {
        // Single-line `FittedCopy`, so long labels are fitted to the button width.
        TextView button = new FittedCopy(label, 13, 0xffe9bacd, 1);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8), dp(6), dp(8), dp(6));
        button.setBackground(NativeCatalogMaterial.button(getResources().getDisplayMetrics().density, 13, false, false)
                .getCurrent());
        button.setForeground(null);
        button.setDefaultFocusHighlightEnabled(false);
        button.setStateListAnimator(null);
        button.setFocusable(true);
        return button;
    }

    private Bitmap gallerySeed(String imageKey) {
        // A cached gallery preview is preferred; otherwise a bitmap already loaded in the detail
        // view is reused.
        Bitmap cached = images.galleryPreview(imageKey);
        if (cached != null) return cached;
        return wholeDetailSeed(detail, imageKey);
    }

    private Bitmap wholeDetailSeed(View root, String imageKey) {
        // A `Photo` matches only if it is natural-aspect, has the same url, has its first frame
        // ready, uses `FIT_CENTER`, holds a `BitmapDrawable`, and its bitmap is not recycled.
        if (root instanceof Photo) {
            Photo photo = (Photo) root;
            if (photo.naturalAspect && Objects.equals(photo.url, imageKey)
                    && photo.firstFrameReady()
                    && photo.image.getScaleType() == ImageView.ScaleType.FIT_CENTER
                    && photo.image.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) photo.image.getDrawable()).getBitmap();
                if (!bitmap.isRecycled()) return bitmap;
            }
        }
        // The search is depth-first and returns the first match in child order. A `Photo` that
        // fails the checks is still searched if it is a `ViewGroup`.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Bitmap seed = wholeDetailSeed(((ViewGroup) root).getChildAt(i), imageKey);
                if (seed != null) return seed;
            }
        }
        return null;
    }

}
