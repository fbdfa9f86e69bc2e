/*
 * Builds the welfare claim widget from one NativeWelfareData snapshot: a header row with a
 * per-account limit note and a rules trigger, a full-width action button, and a detail line. bind
 * and the update overloads store the loading and claim flags, then bindData decides whether
 * pending claim callbacks must be retired before paint works out the button text, visibility and
 * enabled state. Tapping the button sends the current state to a Listener callback or starts a
 * claim. The claim's Completion can arrive on any thread; it is moved to the main thread and
 * checked against a generation counter. The rules prompt is a NativeGrowthPanel that hosts the
 * reused rulesBody layout, which paintRules rebuilds only when its content signature changes.
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.text.LineBreaker;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.function.IntSupplier;

/**
 * Welfare claim panel with its action button and unlock-rules prompt.
 */
public final class NativeWelfarePanel extends LinearLayout {
    /**
     * ARGB colors shared across the panel: ROSE for accents and secondary button text, MUTED for
     * notes, and TEXT for primary button text and rule titles.
     */
    private static final int ROSE = 0xffedb1c8;
    private static final int MUTED = 0xffccb3c1;
    private static final int TEXT = 0xfffff1ed;
    /**
     * Handed to onClaim. The panel accepts a call from any thread and ignores results that arrive
     * after the claim has been retired.
     */
    public interface Completion { void complete(NativeWelfareData result); }
    /**
     * Every method has a default, so an empty anonymous implementation is a complete listener; the
     * constructor installs one when it is given null.
     */
    public interface Listener {
        default void onLogin(NativeWelfareData data) {}
        /** Defaults to closing rules, then delegating to the existing login callback. */
        default void onRulesLogin(NativeWelfareData data, View anchor, Runnable beforeLogin) {
            // The runnable that paintRules passes closes the rules only if the same prompt is
            // still current, so it does nothing once another prompt has replaced it.
            beforeLogin.run();
            onLogin(data);
        }
        /**
         * Without an override, each claim completes at once with an ERROR copy of the data, so the
         * panel never stays in the claiming state.
         */
        default void onClaim(NativeWelfareData data, Completion completion) {
            completion.complete(data.withState(NativeWelfareData.State.ERROR, "领取暂未完成，请重试"));
        }
        default void onOrders(NativeWelfareData data) {}
        default void onBindPhone(NativeWelfareData data) {}
        default void onRetry(NativeWelfareData data) {}
        default void onRulesOpened(NativeWelfareData data) {}
        default void onRulesClosed() {}
        /** Opens the associated product of a rule. */
        default void onAssociatedProduct(NativeWelfareData data, String productId) {}
    }

    /**
     * Main-looper handler; claim completions that arrive on other threads are posted through it
     * before any view is touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Listener listener;
    /**
     * action is the main button, detail is the info line under it, and conditions is the header
     * trigger that opens the rules prompt.
     */
    private final TextView detail, action, conditions;
    /**
     * Optional container for the rules prompt. When it is null, showConditions falls back to the
     * prompt's own fade or a plain show.
     */
    private final FrameLayout overlayHost;
    /**
     * Null before the first bind and after close; paint hides the panel while it is null.
     */
    private NativeWelfareData data;
    // Bumped whenever pending claim callbacks must be ignored.
    private long generation;
    /**
     * True from beginClaim until finishClaim or a settling rebind clears it. While it is true,
     * paint displays CLAIMING and disables the button.
     */
    private boolean claiming;
    /**
     * While set, every associated-product row is disabled and ignores clicks, not only the row
     * being opened.
     */
    private boolean associatedLoading;
    /**
     * Non-null from showConditions until rulesDismissed runs. It stays non-null, with expanded
     * false, while a closed prompt is still dismissing.
     */
    private NativeGrowthPanel rulePrompt;
    /**
     * Created once and re-parented into each new prompt's body. detachRuleViews removes it on
     * dismissal so that the next prompt can add it again.
     */
    private final LinearLayout rulesBody;
    private boolean expanded;
    /**
     * True when the prompt sits behind another overlay. Such a prompt reports as not expanded, and
     * its opening and closing do not notify the listener.
     */
    private boolean conditionsUnderlay;
    /**
     * Last style applied by styleClaimLabel. It starts false, which matches the primary style that
     * button() already gave the action view.
     */
    private boolean claimLabel;
    private boolean rulesLoading;
    private boolean purchaseStatusShown;
    /**
     * Makes claimed() true even when data.claim is null.
     */
    private boolean cachedClaim;
    /**
     * 2 and 3 allow opening orders; 1 and 4 select the expired-link wording; any other value
     * selects the unread-status wording.
     */
    private int claimLink;
    /**
     * A row shows its spinner only while loading is on and its productId equals this id.
     */
    private String associatedProduct = "";
    private String associatedError = "";
    /**
     * Rows built by the last full paintRules; paintAssociated repaints them in place.
     */
    private final java.util.ArrayList<RelatedRule> relatedRules = new java.util.ArrayList<>();
    private TextView relatedError;
    /**
     * rulesSignature never returns an empty string, because it always appends the serverResolved
     * and loading values, so the first paintRules always builds.
     */
    private String paintedRules = "";

    /**
     * Builds the fixed views once. The panel stays GONE until paint finds enabled, visible data.
     */
    NativeWelfarePanel(Context context, Listener listener, FrameLayout overlayHost) {
        super(context);
        this.overlayHost = overlayHost;
        // Falls back to an all-default listener so later calls need no null check.
        this.listener = listener == null ? new Listener() {} : listener;
        setOrientation(VERTICAL);
        setPadding(0, dp(8), 0, dp(8));
        setTag("welfare-panel");

        LinearLayout first = new LinearLayout(context);
        first.setGravity(Gravity.CENTER_VERTICAL);
        addView(first, new LayoutParams(-1, -2));
        // The fixed limit note takes the remaining width (weight 1) beside the trigger.
        TextView always = text("每个账号限领一次", 12, MUTED, false);
        always.setTag("welfare-claim-limit");
        always.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Both header views get a 48dp minimum height, which also gives the trigger a 48dp touch
        // target.
        always.setMinHeight(dp(48));
        first.addView(always, new LinearLayout.LayoutParams(0, -2, 1));
        conditions = text("解锁规则 ›", 12, ROSE, false);
        conditions.setTag("welfare-conditions");
        // Keep the trigger on a single line.
        conditions.setMaxLines(1);
        conditions.setHorizontallyScrolling(false);
        conditions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        conditions.setMinHeight(dp(48));
        conditions.setClickable(true);
        conditions.setDefaultFocusHighlightEnabled(false);
        conditions.setForeground(null);
        // Opens the rules prompt with animation.
        conditions.setOnClickListener(v -> showConditions());
        LinearLayout.LayoutParams entry = new LayoutParams(-2, -2);
        entry.setMarginStart(dp(12));
        first.addView(conditions, entry);
        // Called after the explicit setup above, so any property it sets takes precedence over
        // those values.
        NativeDisclosure.styleTrigger(conditions);

        // Starts with empty text; paint fills it for each state.
        action = button("", true);
        action.setTag("welfare-action");
        LinearLayout.LayoutParams actionParams = new LayoutParams(-1, -2);
        actionParams.topMargin = dp(8);
        addView(action, actionParams);
        action.setOnClickListener(v -> activate());

        detail = text("", 12, MUTED, false);
        detail.setTag("welfare-detail");
        detail.setGravity(Gravity.CENTER);
        detail.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams detailParams = new LayoutParams(-1, -2);
        detailParams.topMargin = dp(8);
        addView(detail, detailParams);

        // Built here but never added to the panel itself; showConditions attaches it to each
        // prompt's body.
        rulesBody = new LinearLayout(context);
        rulesBody.setOrientation(VERTICAL);
        rulesBody.setTag("welfare-rules");
        setVisibility(GONE);
    }

    public NativeWelfarePanel(Context context, Listener listener) {
        this(context, listener, null);
    }

    /** Binds data with default loading and claim state. */
    public void bind(NativeWelfareData next) {
        // Resets rulesLoading, purchaseStatusShown and cachedClaim to false and derives claimLink
        // from the current time. A null snapshot gets link 0 and hides the panel.
        update(next, false, false, false, next == null ? 0 : next.claimLinkAt(System.currentTimeMillis()));
    }

    /** Resets claim and rules state when the account or product changes. */
    private void bindData(NativeWelfareData next) {
        // Counts as a change when either side is null, including the first bind and any bind after
        // close, or when the account/product pair differs.
        boolean accountChanged = data == null || next == null
                || !data.sameAccountProduct(next);
        if (accountChanged) {
            // Moving generation makes any in-flight completion fail the expected check in
            // finishClaim, so a late result cannot overwrite the new account's data.
            generation++;
            claiming = false;
            associatedLoading = false;
            associatedError = "";
            // Closes the old product's rules at once, without animation.
            closeRules(false);
        } else if (next.claim != null || next.owned
                || next.state == NativeWelfareData.State.HIDDEN) {
            // A settled state retires any pending claim callback.
            generation++;
            claiming = false;
        }
        // Data is stored before paint because paint and paintRules both read the field.
        data = next;
        paint();
    }

    public void update(NativeWelfareData next) { bind(next); }

    /**
     * Lets the caller flag rules as loading while keeping the purchase and cached-claim flags
     * false.
     */
    void update(NativeWelfareData next, boolean rulesLoading) {
        update(next, rulesLoading, false, false,
                next == null ? 0 : next.claimLinkAt(System.currentTimeMillis()));
    }

    /**
     * The flags are stored before bindData so that paint and paintRules read the new values.
     * Example: claimLink 3 with cachedClaim true shows the view-orders button even when data.claim
     * is null.
     */
    void update(NativeWelfareData next, boolean rulesLoading,
                boolean purchaseStatusShown, boolean cachedClaim, int claimLink) {
        this.rulesLoading = rulesLoading;
        this.purchaseStatusShown = purchaseStatusShown;
        this.cachedClaim = cachedClaim;
        this.claimLink = claimLink;
        bindData(next);
    }

    public void showConditions() { showConditions(true); }
    View showConditions(boolean animated) { return showConditions(animated, null, null, null); }

    /** Opens the rules prompt behind the given overlay. */
    void showConditionsBehind(FrameLayout overlay, View underlay, IntSupplier bottom) {
        // Opens without animation and without onRulesOpened; promoteConditions sends that
        // notification later if the prompt comes forward.
        showConditions(false, overlay, underlay, bottom);
    }

    /** Moves an open rules prompt behind the given overlay if the prompt accepts it. */
    boolean lowerConditions(FrameLayout overlay, View underlay, IntSupplier bottom) {
        // Fails when no prompt exists, when the prompt is already closing, or when lowerOverlay
        // declines. expanded stays true, yet conditionsExpanded now reports false.
        if (rulePrompt == null || !expanded
                || !rulePrompt.lowerOverlay(overlay, underlay, bottom)) return false;
        conditionsUnderlay = true;
        return true;
    }

    /** Brings a lowered rules prompt back to the overlay host. Returns false if
     * no rules prompt is lowered. */
    boolean promoteConditions() {
        if (!conditionsUnderlay || rulePrompt == null) return false;
        conditionsUnderlay = false;
        // Once back on the host the prompt counts as owned, so the listener gets onRulesOpened
        // now, paired with the onRulesClosed that closeRules will send.
        rulePrompt.promoteOverlay(overlayHost);
        listener.onRulesOpened(data);
        return true;
    }

    /** Removes a behind-scrim rules prompt. */
    void hideConditionsUnderlay() {
        // Only a lowered prompt is closed here; an owned prompt stays open.
        if (conditionsUnderlay) closeRules(false);
    }

    private View showConditions(boolean animated, FrameLayout overlay, View underlay,
                                IntSupplier bottom) {
        // Returns null without building when there is no data, when a prompt already exists
        // (including one still dismissing), or when the context is not an Activity.
        if (data == null || rulePrompt != null
                || !(getContext() instanceof Activity activity)) return null;
        NativeGrowthPanel prompt = new NativeGrowthPanel(activity, "解锁规则", null);
        prompt.promptWidthCap(320);
        prompt.centerPromptTitle();
        // Placement order: an explicit overlay first, then overlayHost, then a standalone fade
        // only if animated is set.
        conditionsUnderlay = overlay != null;
        if (conditionsUnderlay) prompt.behind(overlay, underlay, bottom);
        else if (overlayHost != null) prompt.inOverlay(overlayHost);
        else if (animated) prompt.fadePrompt();
        // Set before the dismiss wiring so that rulesDismissed's identity check matches this
        // prompt.
        rulePrompt = prompt;
        expanded = true;
        // Capturing this prompt lets rulesDismissed ignore late callbacks from a prompt that has
        // since been replaced.
        prompt.onDismiss(() -> rulesDismissed(prompt));
        // The close button, back action and a tap on the root all go through hideConditions, the
        // animated close.
        prompt.closeButton.setOnClickListener(v -> hideConditions());
        prompt.backAction = this::hideConditions;
        prompt.root.setOnClickListener(v -> hideConditions());
        // rulePrompt becomes null only in rulesDismissed, after detachRuleViews has run, so
        // rulesBody has no parent when it is added here.
        prompt.body.addView(rulesBody, new LayoutParams(-1, -2));
        paintRules();
        // show animates only when there is no overlay host. With a host, fadeOverlayIn supplies
        // the animation, and only for a prompt that is not lowered.
        prompt.show(animated && overlayHost == null);
        if (animated && overlayHost != null && !conditionsUnderlay) prompt.fadeOverlayIn();
        // A lowered prompt stays silent until promoteConditions.
        if (!conditionsUnderlay) listener.onRulesOpened(data);
        return prompt.root;
    }

    /**
     * Final cleanup for a prompt. It runs from the prompt's onDismiss callback, or directly from
     * closeRules when dismissOverlay returns false.
     */
    private void rulesDismissed(NativeGrowthPanel prompt) {
        // Ignore dismissals of a prompt that was already replaced.
        if (rulePrompt != prompt) return;
        // After closeRules has cleared expanded this is false, so onRulesClosed fires once, from
        // closeRules; it fires here only for a dismissal the panel did not start.
        boolean wasOwned = expanded && !conditionsUnderlay;
        rulePrompt = null;
        expanded = false;
        conditionsUnderlay = false;
        detachRuleViews();
        if (wasOwned) listener.onRulesClosed();
    }

    public void hideConditions() { closeRules(true); }
    void hideConditionsImmediately() { closeRules(false); }

    /**
     * Clears expanded before dismissing, so a dismissal still in progress reads as closing through
     * conditionsClosing.
     */
    private void closeRules(boolean animated) {
        NativeGrowthPanel prompt = rulePrompt;
        if (prompt == null) return;
        // A lowered rules prompt is dismissed without animation.
        boolean wasUnderlaid = conditionsUnderlay;
        boolean wasOwned = expanded && !wasUnderlaid;
        // Clearing both flags first makes the later rulesDismissed compute wasOwned as false,
        // which stops a second onRulesClosed.
        expanded = false;
        conditionsUnderlay = false;
        // When dismissOverlay returns false, cleanup runs immediately instead of waiting for
        // onDismiss.
        if (!prompt.dismissOverlay(animated && !wasUnderlaid)) {
            rulesDismissed(prompt);
        }
        // Only owned prompts notify; lowered ones were never announced as opened.
        if (wasOwned) listener.onRulesClosed();
    }

    /**
     * Cancels any fade started by paintRules and restores full alpha, so the next prompt does not
     * inherit a half-faded body.
     */
    private void detachRuleViews() {
        rulesBody.animate().cancel();
        rulesBody.setAlpha(1f);
        // Removes rulesBody only when its parent is a ViewGroup; with no parent nothing happens.
        final View parent = rulesBody.getParent() instanceof View view ? view : null;
        if (parent instanceof android.view.ViewGroup group)
            group.removeView(rulesBody);
    }

    /**
     * A lowered prompt reports as not expanded even though expanded is true.
     */
    public boolean conditionsExpanded() { return expanded && !conditionsUnderlay; }
    boolean conditionsUnderlayShown() { return conditionsUnderlay; }

    /** True while a closed rules prompt has not finished dismissing yet. */
    boolean conditionsClosing() { return rulePrompt != null && !expanded; }

    public NativeWelfareData data() { return data; }
    public boolean isClaiming() { return claiming; }

    /**
     * Retires pending claims, closes the rules at once, drops the data and hides. Because data is
     * null afterwards, the next bind counts as an account change.
     */
    public void close() {
        generation++;
        claiming = false;
        associatedLoading = false;
        closeRules(false);
        data = null;
        setVisibility(GONE);
    }

    /** Marks the associated product that is being opened; empty clears it. */
    void associatedLoading(String id) {
        // id must not be null; an empty id turns loading off.
        associatedProduct = id;
        associatedLoading = !id.isEmpty();
        associatedError = "";
        // Repaints only the related rows and the error line, not the whole rules body.
        paintAssociated();
    }

    /** Shows a retry hint after the associated product failed to load. */
    void associatedFailed() {
        associatedLoading = false;
        associatedError = "关联作品暂未读取，轻点作品名重试";
        paintAssociated();
    }

    /**
     * relatedError is null when the current rules contain no owned-product rows, so only the rows
     * are updated.
     */
    private void paintAssociated() {
        for (RelatedRule row : relatedRules) row.paint();
        if (relatedError != null) {
            set(relatedError, associatedError);
            relatedError.setVisibility(associatedError.isEmpty() ? GONE : VISIBLE);
        }
    }

    /**
     * Ignored while already loading. The flag is set before painting, so the body shows the
     * spinner status; it stays set until the next bind or update call resets it.
     */
    private void retryRules() {
        if (data == null || rulesLoading) return;
        rulesLoading = true;
        paintRules();
        listener.onRetry(data);
    }

    /**
     * Does nothing without data, during a claim, or while the purchase status replaces the button.
     */
    private void activate() {
        NativeWelfareData row = data;
        if (row == null || claiming || purchaseStatusShown) return;
        // A claimed item opens orders only for link code 2 or 3. Otherwise the tap does nothing,
        // and paint has already disabled the button in that case.
        if (claimed()) {
            if (claimOrderAvailable()) listener.onOrders(row);
            return;
        }
        // A claim takes priority over state. LOCKED opens the animated rules prompt, and HIDDEN or
        // any other state does nothing.
        switch (row.state) {
            case VISITOR -> listener.onLogin(row);
            case UNKNOWN, ERROR -> listener.onRetry(row);
            case LOCKED -> showConditions();
            case CLAIMED -> listener.onOrders(row);
            case ELIGIBLE -> beginClaim(row);
            default -> {
            }
        }
    }

    /**
     * Unauthenticated rows retry instead of claiming.
     */
    private void beginClaim(NativeWelfareData row) {
        if (!row.authenticated) {
            listener.onRetry(row);
            return;
        }
        if (row.state != NativeWelfareData.State.ELIGIBLE) return;
        claiming = true;
        // expected ties this claim's completion to the current generation. A settling or
        // account-changing bind, close, or a finished claim all move generation on.
        long expected = ++generation;
        // Painted first so the button shows the claiming state while the listener works.
        paint();
        try {
            listener.onClaim(row, result -> {
                Runnable finish = () -> finishClaim(row, expected, result);
                // Completions on the main thread finish synchronously and others are posted, so
                // finishClaim always runs on the main looper.
                if (Looper.myLooper() == Looper.getMainLooper()) finish.run();
                else ui.post(finish);
            });
        } catch (RuntimeException ignored) {
            // A throwing listener ends the claim with an error state.
            finishClaim(row, expected,
                    row.withState(NativeWelfareData.State.ERROR, "领取暂未完成，请重试"));
        }
    }

    /**
     * Drops stale results: generation has moved on, claiming was cleared, the panel was closed, or
     * it is now bound to another account/product.
     */
    private void finishClaim(NativeWelfareData row, long expected, NativeWelfareData result) {
        if (expected != generation || !claiming || data == null || !data.sameAccountProduct(row)) return;
        // A null result, or one for another account/product, becomes an ERROR copy of the original
        // row.
        if (result == null || !row.sameAccountProduct(result)) {
            claiming = false;
            data = row.withState(NativeWelfareData.State.ERROR, "领取结果暂未确认，请重试");
            paint();
            return;
        }
        claiming = false;
        // A result that is still ELIGIBLE is shown as ERROR with a retry message, so the button
        // offers a re-check instead of another claim.
        data = result.state == NativeWelfareData.State.ELIGIBLE
                ? result.withState(NativeWelfareData.State.ERROR, "领取暂未完成，请重试")
                : result;
        // Retire any callbacks issued for the previous state.
        generation++;
        // The link code is recomputed from the new data, replacing any value the caller supplied.
        claimLink = data.claimLinkAt(System.currentTimeMillis());
        paint();
    }

    /**
     * Hidden when there is no data, the data is disabled, or the state is HIDDEN. Otherwise the
     * local claiming flag overrides data.state for display.
     */
    private void paint() {
        if (data == null || !data.enabled || data.state == NativeWelfareData.State.HIDDEN) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        NativeWelfareData.State displayed = claiming ? NativeWelfareData.State.CLAIMING : data.state;
        // optional means claimed but with no orders available; the button then becomes a disabled
        // label in secondary colors.
        boolean optional = claimed() && !claimOrderAvailable();
        String info = "";
        String button = "";
        // Claimed wins over every state. Example: an ELIGIBLE row with cachedClaim true and
        // claimLink 1 shows the expired-link label and the saved-files note.
        if (claimed()) {
            if (!optional) {
                button = "已领取 · 查看订单";
            } else if (claimLink == 1 || claimLink == 4) {
                // Expired link: note that saved files remain usable.
                info = claimLink == 4 ? "过期订单已清理 · 已保存文件仍可使用"
                        : "已保存的文件仍可使用";
                button = "已领取 · 链接已到期";
            } else {
                info = "暂未读取到下载状态";
                button = "已领取";
            }
        } else
            switch (displayed) {
            case VISITOR -> button = "登录后领取";
            case UNKNOWN -> button = "核验领取资格";
            case ERROR -> {
                // ERROR is the only state whose detail text comes from data.message.
                info = data.message;
                button = "重新核验资格";
            }
            case LOCKED -> {
                button = "解锁商品";
            }
            case CLAIMED -> {
                button = "已购 · 查看订单";
            }
            case ELIGIBLE -> button = "领取";
            case CLAIMING -> button = "领取中…";
            default -> {
            }
        }
        set(detail, info);
        // The detail line is hidden when it is empty or when the purchase status replaces this
        // area.
        detail.setVisibility(info.isEmpty() || purchaseStatusShown ? GONE : VISIBLE);
        set(action, button);
        styleClaimLabel(optional);
        action.setVisibility(purchaseStatusShown ? GONE : VISIBLE);
        // Disabled while purchase status shows, for the optional label, and during a claim.
        action.setEnabled(!purchaseStatusShown && !optional && displayed != NativeWelfareData.State.CLAIMING);
        // Dimmed to 70 percent opacity while claiming.
        action.setAlpha(displayed == NativeWelfareData.State.CLAIMING ? .7f : 1);
        // Refreshes an open prompt so that its related rows pick up the claiming flag. paintRules
        // rebuilds only if the content signature changed.
        if (expanded) paintRules();
    }

    private boolean claimed() {
        return data.claim != null || cachedClaim;
    }

    private boolean claimOrderAvailable() {
        return claimLink == 2 || claimLink == 3;
    }

    /**
     * Restyles only when the mode changes. The optional mode uses secondary colors and stops
     * taking clicks and focus.
     */
    private void styleClaimLabel(boolean optional) {
        if (claimLabel == optional) return;
        claimLabel = optional;
        action.setTextSize(optional ? 14 : 13);
        action.setTextColor(optional ? ROSE : TEXT);
        action.setBackground(surface(optional ? 0xff392631 : 0xff8d415f,
                optional ? 0xff785066 : 0xffc77799, 12));
        action.setClickable(!optional);
        action.setFocusable(!optional);
    }

    /**
     * Requires data to be non-null. Its callers (showConditions, paint when expanded, and
     * retryRules) each reach it only with data set.
     */
    private void paintRules() {
        String signature = rulesSignature();
        // An unchanged signature keeps the existing view instances and only refreshes the row
        // states.
        if (signature.equals(paintedRules)) { paintAssociated(); return; }
        paintedRules = signature;
        // Fade in only when loaded rules replace a visible pending status.
        boolean progressResolved = rulesBody
                .findViewWithTag("welfare-rule-pending") != null && !data.rules.isEmpty()
                && rulesBody.isAttachedToWindow();
        // Rebuilds from scratch, so relatedRules and relatedError are reset to match the new
        // views.
        rulesBody.removeAllViews();
        relatedRules.clear();
        relatedError = null;
        rulesBody.setMinimumHeight(dp(118));
        if (data.rules.isEmpty()) {
            // With no rules and loading on, only the spinner row is shown. The early return skips
            // paintAssociated because there are no related rows.
            if (rulesLoading) {
                addRuleStatus("正在加载解锁规则…", true, "welfare-rule-pending");
                return;
            }
            // The "guest" owner gets login wording and a login button; every other owner gets a
            // reload button.
            boolean guest = "guest".equals(data.owner);
            addRuleStatus(guest ? "登录后查看解锁条件" : "暂未获取解锁规则", false,
                    "welfare-rule-pending");
            // This local action shadows the main button field.
            TextView action = button(guest ? "登录查看" : "重新加载", false);
            action.setTag("welfare-rule-retry");
            rulesBody.addView(action, new LayoutParams(-1, -2));
            action.setOnClickListener(v -> {
                if (!guest) {
                    retryRules();
                    return;
                }
                NativeGrowthPanel prompt = rulePrompt;
                // Acts only while this same prompt is open and owned, not lowered or closing.
                if (prompt == null || !conditionsExpanded()) return;
                // The anchor is the prompt root only when that root is a direct child of
                // overlayHost; otherwise the listener receives null.
                FrameLayout anchor = overlayHost != null
                        && prompt.root.getParent() == overlayHost ? prompt.root : null;
                // Login starts without closing first; the runnable lets the listener close this
                // prompt when it chooses.
                listener.onRulesLogin(data, anchor, () -> {
                    if (rulePrompt == prompt) closeRules(false);
                });
            });
            return;
        }
        // Header note stating that any single rule is enough.
        TextView any = text("满足任一规则即可领取", 12, MUTED, false);
        any.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams anyParams = new LayoutParams(-1, -2);
        anyParams.bottomMargin = dp(16);
        rulesBody.addView(any, anyParams);
        // Dividers go between rules and never before the first; three rules produce two dividers.
        for (int i = 0; i < data.rules.size(); i++) {
            if (i > 0) addRuleDivider();
            NativeWelfareData.Rule rule = data.rules.get(i);
            LinearLayout group = new LinearLayout(getContext());
            group.setOrientation(VERTICAL);
            // Tags count from 0 while the visible labels count from 1, so rule index 0 is labelled
            // rule 1.
            group.setTag("welfare-rule-" + i);
            rulesBody.addView(group, new LayoutParams(-1, -2));
            LinearLayout label = new LinearLayout(getContext());
            label.setGravity(Gravity.CENTER);
            label.addView(text("规则 " + (i + 1), 11, ROSE, true),
                    new LayoutParams(-2, -2));
            TextView badge = text("✓", 16, ROSE, true);
            badge.setTag("welfare-rule-complete-" + i);
            badge.setContentDescription("规则 " + (i + 1) + "已达成");
            badge.setVisibility(rule.satisfied ? VISIBLE : GONE);
            LinearLayout.LayoutParams badgeParams =
                    new LayoutParams(-2, -2);
            badgeParams.leftMargin = dp(8);
            label.addView(badge, badgeParams);
            group.addView(label, new LayoutParams(-1, -2));

            // Only spend_window gets an amount title; owned_product and any other type use the
            // purchase title. rule.type must not be null.
            String titleText = rule.type.equals("spend_window")
                    ? "累计实付满 " + NativeWelfareData.money(rule.minPaidCents)
                    : "购买或兑换以下作品";
            TextView titleView = text(titleText, 15, TEXT, true);
            titleView.setTag("welfare-rule-title-" + i);
            titleView.setGravity(Gravity.CENTER);
            if (rule.type.equals("spend_window")) {
                // Colors from the first ¥ to the end of the title. If money() yields no ¥, the
                // plain text stays.
                int amount = titleText.indexOf('¥');
                if (amount >= 0) {
                    SpannableString spanned = new SpannableString(titleText);
                    spanned.setSpan(new ForegroundColorSpan(ROSE), amount,
                            titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleView.setText(spanned);
                }
            }
            LinearLayout.LayoutParams titleParams =
                    new LayoutParams(-1, -2);
            titleParams.topMargin = dp(5);
            group.addView(titleView, titleParams);
            // Spend rules add a date note, a note on what counts toward the total, and a progress
            // bar with the running total.
            if (rule.type.equals("spend_window")) {
                addRuleNote(group, dateRange(rule.startDate, rule.endDate), MUTED, 6);
                addRuleNote(group, "作品购买和积分充值均计入", MUTED, 6);
                addSpendProgress(group, rule);
            }
            // Owned-product rules without a product id show only their title.
            if (rule.type.equals("owned_product")
                    && !rule.productId.isEmpty()) {
                RelatedRule related = new RelatedRule(rule);
                relatedRules.add(related);
                LinearLayout.LayoutParams relatedParams =
                        new LayoutParams(-1, -2);
                relatedParams.topMargin = dp(4);
                group.addView(related, relatedParams);
            }
        }
        // Shared error line for associated products, below all rules.
        if (!relatedRules.isEmpty()) {
            relatedError = text("", 12, MUTED, false);
            relatedError.setTag("welfare-associated-error");
            // A polite live region announces changes to the error text without interrupting.
            relatedError.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
            relatedError.setGravity(Gravity.CENTER);
            relatedError.setPadding(0, dp(4), 0, dp(8));
            rulesBody.addView(relatedError, new LayoutParams(-1, -2));
        }
        // Applies the current loading and error state to the freshly built rows.
        paintAssociated();
        // The fade runs only when animators are enabled system-wide: it starts at 55 percent
        // opacity and reaches full over 140 ms.
        if (progressResolved && android.animation.ValueAnimator.areAnimatorsEnabled()) {
            rulesBody.setAlpha(.55f);
            rulesBody.animate().alpha(1f).setDuration(140).start();
        }
    }

    /**
     * Small indeterminate spinner in ROSE, hidden from accessibility because the text next to it
     * carries the meaning.
     */
    private ProgressBar spinner() {
        ProgressBar progress = new ProgressBar(getContext(), null,
                android.R.attr.progressBarStyleSmall);
        progress.setIndeterminateTintList(ColorStateList.valueOf(ROSE));
        progress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return progress;
    }

    /**
     * busy adds a 20dp spinner with a 10dp gap before the centered label.
     */
    private void addRuleStatus(String value, boolean busy, String tag) {
        LinearLayout row = new LinearLayout(getContext());
        row.setTag(tag);
        row.setGravity(Gravity.CENTER);
        // The only busy call happens with no rules, giving 104dp; non-busy status rows get 52dp.
        row.setMinimumHeight(dp(busy && data.rules.isEmpty() ? 104 : 52));
        if (busy) {
            ProgressBar progress = spinner();
            LinearLayout.LayoutParams params = new LayoutParams(dp(20), dp(20));
            params.rightMargin = dp(10);
            row.addView(progress, params);
        }
        TextView label = text(value, 13, MUTED, false);
        label.setGravity(Gravity.CENTER);
        label.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        row.addView(label, new LayoutParams(-2, -2));
        rulesBody.addView(row, new LayoutParams(-1, -2));
    }

    /**
     * Row for one owned_product rule. It keeps its product id so that paint can tell whether it is
     * the row being loaded.
     */
    private final class RelatedRule extends LinearLayout {
        final String productId;
        final TextView arrow;
        final ProgressBar progress;

        RelatedRule(NativeWelfareData.Rule rule) {
            super(NativeWelfarePanel.this.getContext());
            productId = rule.productId;
            setTag("welfare-associated-product");
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(48));
            setPadding(0, dp(8), 0, dp(8));
            setFocusable(true);
            setDefaultFocusHighlightEnabled(false);
            // Falls back to a generic label when the rule has no product name.
            TextView name = text(rule.productName.isEmpty() ? "关联图集" : rule.productName,
                    14, ROSE, true);
            name.setGravity(Gravity.CENTER);
            // The 36dp start padding equals the 28dp trailing slot plus its 8dp margin, so the
            // name centers across the whole row.
            name.setPaddingRelative(dp(36), 0, 0, 0);
            name.setBreakStrategy(LineBreaker.BREAK_STRATEGY_BALANCED);
            name.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The row reads the name aloud itself because the name view is hidden from
            // accessibility.
            setContentDescription(name.getText());
            addView(name, new LayoutParams(0, -2, 1));

            // Arrow and spinner share one trailing slot so the name stays centered.
            FrameLayout trailing = new FrameLayout(getContext());
            LayoutParams trailingParams = new LayoutParams(dp(28), dp(28));
            trailingParams.setMarginStart(dp(8));
            addView(trailing, trailingParams);
            arrow = text("›", 22, ROSE, false);
            arrow.setGravity(Gravity.CENTER);
            arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            trailing.addView(arrow, new FrameLayout.LayoutParams(-1, -1));
            progress = spinner();
            trailing.addView(progress, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER));
            setOnClickListener(v -> {
                // Ignored unless the prompt is owned and open, with no claim running and no
                // associated product loading.
                if (data == null || !conditionsExpanded() || claiming || associatedLoading) return;
                listener.onAssociatedProduct(data, productId);
            });
            NativeDisclosure.styleTrigger(this);
        }

        void paint() {
            // Only the matching row shows a spinner, but every row is disabled during any load or
            // claim. Example: while product A loads, row B is disabled but keeps its arrow.
            boolean loading = associatedLoading && productId.equals(associatedProduct);
            setEnabled(!associatedLoading && !claiming);
            setStateDescription(loading ? "正在打开关联图集" : null);
            arrow.setVisibility(loading ? INVISIBLE : VISIBLE);
            // Only the spinner that is currently loading carries the lookup tag.
            progress.setTag(loading ? "welfare-associated-loading" : null);
            // INVISIBLE rather than GONE keeps both views in the trailing slot, so its size never
            // changes.
            progress.setVisibility(loading ? VISIBLE : INVISIBLE);
        }
    }

    private void addSpendProgress(LinearLayout group,
                                  NativeWelfareData.Rule rule) {
        // Clamped to the range 0 to 1, and a non-positive target gives an empty bar. Example: 2500
        // of 10000 cents gives 0.25, and 15000 of 10000 gives 1.
        float fraction = rule.minPaidCents <= 0L ? 0f
                : (float) Math.min(1D, Math.max(0D,
                (double) rule.netPaidCents / rule.minPaidCents));
        // Draws a full rounded track, then a ROSE fill whose width is the track width times
        // fraction.
        View track = new View(getContext()) {
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // A radius of half the height makes both ends fully round; the 4dp track gets a
                // 2dp radius.
                float radius = getHeight() / 2f;
                paint.setColor(0xff503346);
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
                // No fill is drawn when fraction is zero.
                if (fraction > 0f) {
                    paint.setColor(ROSE);
                    canvas.drawRoundRect(0, 0, getWidth() * fraction,
                            getHeight(), radius, radius, paint);
                }
            }
        };
        track.setTag("welfare-spend-progress");
        // Spoken form of the bar: the accumulated amount and the target, both formatted by
        // money().
        track.setContentDescription("已累计" + NativeWelfareData.money(rule.netPaidCents)
                + "，目标" + NativeWelfareData.money(rule.minPaidCents));
        LinearLayout.LayoutParams trackParams =
                new LayoutParams(-1, dp(4));
        trackParams.topMargin = dp(12);
        trackParams.setMarginStart(dp(12));
        trackParams.setMarginEnd(dp(12));
        group.addView(track, trackParams);
        LinearLayout totals = new LinearLayout(getContext());
        totals.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams totalsParams =
                new LayoutParams(-1, -2);
        totalsParams.topMargin = dp(8);
        group.addView(totals, totalsParams);
        totals.addView(text("当前累计", 12, MUTED, false),
                new LayoutParams(-2, -2));
        TextView current = text(NativeWelfareData.money(rule.netPaidCents), 14,
                ROSE, true);
        current.setTag("welfare-spend-total");
        LinearLayout.LayoutParams currentParams =
                new LayoutParams(-2, -2);
        currentParams.setMarginStart(dp(8));
        totals.addView(current, currentParams);
    }

    /**
     * Empty values add nothing; dateRange returns an empty string when both dates are empty.
     */
    private void addRuleNote(LinearLayout group, String value, int color, int topDp) {
        if (value.isEmpty()) return;
        TextView note = text(value, 12, color, false);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        group.addView(note, params);
    }

    /**
     * Two weighted 1dp lines flank the "or" label with 12dp of padding on each side.
     */
    private void addRuleDivider() {
        LinearLayout divider = new LinearLayout(getContext());
        divider.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = dp(16);
        params.bottomMargin = dp(16);
        rulesBody.addView(divider, params);
        View leftLine = new View(getContext());
        leftLine.setBackgroundColor(0xff624255);
        divider.addView(leftLine, new LayoutParams(0, dp(1), 1));
        TextView or = text("或", 11, MUTED, false);
        or.setPadding(dp(12), 0, dp(12), 0);
        divider.addView(or, new LayoutParams(-2, -2));
        View rightLine = new View(getContext());
        rightLine.setBackgroundColor(0xff624255);
        divider.addView(rightLine, new LayoutParams(0, dp(1), 1));
    }

    /**
     * Hyphens become slashes. When both values have at least 10 characters and share their first
     * four, the end loses its first five characters, so its year is not repeated.
     */
    private String dateRange(String start, String end) {
        if (start.isEmpty() && end.isEmpty()) return "";
        String a = start.replace('-', '/'), b = end.replace('-', '/');
        // Drop the end year when both dates share it.
        if (start.length() >= 10 && end.length() >= 10
                && start.substring(0, 4).equals(end.substring(0, 4))) b = b.substring(5);
        // With only one date, the end gets a leading "until" wording and the start gets a trailing
        // "from" wording.
        if (a.isEmpty()) return "截至 " + b;
        if (b.isEmpty()) return a + "起";
        return a + " — " + b;
    }

    /**
     * Covers every rule field the body displays, plus owner, product, serverResolved and the
     * loading flag. The loading flag counts only when there are no rules, so a loading change
     * alone never rebuilds loaded rules.
     */
    private String rulesSignature() {
        StringBuilder value = new StringBuilder(data.owner).append('\n')
                .append(data.productId).append('\n').append(data.serverResolved)
                .append(rulesLoading && data.rules.isEmpty());
        for (NativeWelfareData.Rule rule : data.rules)
            value.append('\n').append(rule.type).append(rule.startDate)
                    .append(rule.endDate).append(rule.productId).append(rule.productName)
                    .append(rule.minPaidCents).append(rule.netPaidCents).append(rule.satisfied);
        return value.toString();
    }

    /**
     * Font padding is turned off so that text height matches the set size.
     */
    private TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Primary buttons are filled with the brighter stroke; secondary ones use the darker surface
     * and ROSE text.
     */
    private TextView button(String value, boolean primary) {
        TextView view = text(value, 13, primary ? TEXT : ROSE, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setPadding(dp(8), dp(10), dp(8), dp(10));
        view.setBackground(surface(primary ? 0xff8d415f : 0xff392631,
                primary ? 0xffc77799 : 0xff785066, 12));
        view.setClickable(true);
        view.setFocusable(true);
        view.setDefaultFocusHighlightEnabled(false);
        view.setForeground(null);
        // Shrinks to 98 percent on press only when the control is enabled, and restores on release
        // or cancel. Returning false leaves click handling to the view.
        view.setOnTouchListener((control, event) -> {
            float scale;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && control.isEnabled())
                scale = .98f;
            else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL)
                scale = 1f;
            else return false;
            control.setScaleX(scale);
            control.setScaleY(scale);
            return false;
        });
        return view;
    }

    /**
     * Rounded fill with a 1dp stroke, the radius given in dp.
     */
    private GradientDrawable surface(int fill, int stroke, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radiusDp));
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * Compares by content, so any CharSequence with the same characters counts as unchanged and
     * the view keeps its text.
     */
    private void set(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 8dp becomes 22 pixels.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
