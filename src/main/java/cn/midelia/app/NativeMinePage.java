/*
 * Builds the personal-centre page entirely in code and keeps it in step with the session and the
 * points store. The constructor lays out an identity card, a points card, a help disclosure, menu
 * rows, a footer account button, the tab bar and an in-page toast, then registers as a listener.
 * Each session change runs through changed(Snapshot, boolean), which repaints the avatar and
 * points and calls syncPhoneReward and syncGrowth; those two open or close per-account phone,
 * invite and top-up flows whenever the session owner changes. Flags such as shareAfterBind,
 * incomingInviteOpen and pendingTopupReturn carry multi-step routes across repaints. After
 * close(), the guarded callbacks return early. Scroll position survives repaints through
 * retainVisibleAnchor, and survives recreation through save and restore.
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Implementing both listener interfaces means session updates arrive through changed(Snapshot,
 * boolean) and points updates through changed(boolean), so the two paint paths stay separate.
 */
final class NativeMinePage extends FrameLayout implements NativeSession.Listener, NativePointsStore.Listener {
    /**
     * Every navigation and account action leaves the page through this interface. The default
     * methods let a host skip the growth features: a null growthTransport hides the growth row and
     * makes syncGrowth return at once, and a null pendingInvite skips invite observation.
     */
    interface Host {
        void connectionHelp();
        void unpackTools();
        default void downloadUnpackInstaller() { unpackTools(); }
        void support();
        void updates();
        void suggestions();
        void login();
        void logout();
        void navigate(String route);
        default boolean offline() { return false; }
        default NativeAccountTransport growthTransport() { return null; }
        /**
         * The default builds a new cache on each call. syncGrowth calls it only when it creates a
         * top-up flow for a newly seen owner.
         */
        default NativeTopupFlow.Cache topupCache(Activity activity) { return new NativeTopupCache(activity); }
        default NativeInvitePending pendingInvite() { return null; }
        default void inviteRegistration() { login(); }
        default boolean openTopupPayment(String orderNo) { return false; }
        default void topupSupport() { support(); }
        /**
         * confirmedTopupEligibility calls this once for each new receipt per owner, so hosts are
         * not told twice about the same order state.
         */
        default void confirmedTopupChanged(long owner) {}
    }

    private static final int PINK = 0xffefadc0;
    private static final int TEXT = 0xfffff0eb;
    private static final int MUTED = 0xffbda1b0;
    private final Activity activity;
    private final NativeSession session;
    private final NativePointsStore points;
    private final NativePointsHistory history;
    private final Host host;
    /**
     * Main-looper handler for the delayed toast hide and other posted work. close() removes every
     * callback on it, so nothing posted can run afterwards.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so feedback can remove a pending hide by identity before it
     * schedules a fresh one.
     */
    private final Runnable clearToast = this::hideToast;
    private final NativeProfileSheet profile;
    private final NativePointsPanels panels;
    private final NativeOriginalStyles original;
    private final ScrollView scroll;
    private final LinearLayout content;
    private final TextView status;
    private final TextView avatar;
    private final TextView username;
    private final TextView edit;
    private final LinearLayout noticeRow;
    private final TextView noticeTitle;
    private final TextView noticeBody;
    private final NativePhoneRewardCard phoneRewardEntry;
    private final NativeContentNotice contentNotice;
    private final NativeNoticeStyle noticeStyle;
    private final LinearLayout guestFrame;
    private final LinearLayout pointsFrame;
    private final TextView guestCopy;
    private final TextView guestLogin;
    private final TextView balance;
    private final TextView sign;
    private final TextView progressLink;
    private final TextView historyLink;
    private final NativeTabBar nav;
    private final TextView toast;
    private final LinearLayout growthRow;
    private final TextView topupCopy;
    private final TextView inviteCopy;
    private final LinearLayout helpHead;
    private final TextView helpArrow;
    private final LinearLayout helpBody;
    private final View helpReveal;
    private final FrameLayout welfarePilotEntry;
    private final TextView updateDot;
    private final TextView accountAction;
    /**
     * This and the next four fields belong to one signed-in, verified owner. They are null for
     * guests and unverified sessions, and they are rebuilt when the owner changes.
     */
    private NativePhoneFlow phoneRewards;
    private NativeGrowthPanel shareBindPrompt;
    private NativeInviteFlow growthInvites;
    private NativeInviteSheet inviteSheet;
    private NativeTopupFlow topup;
    /**
     * Set while the session is busy with the "phone/bind" action. When the session stops being
     * busy, syncPhoneReward clears it and resets phoneStatusAt, so the binding result is fetched
     * immediately instead of waiting out the throttle.
     */
    private boolean phoneBindPending;
    /**
     * Marks an invite route that is waiting for the phone to be bound. shareOwner records which
     * account started the route, so a different account never continues it.
     */
    private boolean shareAfterBind;
    /**
     * anchorPending is true while a pre-draw listener is queued. retainedAnchor and
     * retainedAnchorOffset hold the view and the offset that listener will restore.
     */
    private boolean anchorPending;
    private View retainedAnchor;
    private int retainedAnchorOffset;
    /**
     * growthOwner starts at -1 so that the first verified owner always builds fresh flows. A
     * rewardQueuedOwner of 0 means no reward toast is waiting.
     */
    private long shareOwner, checkinOwner, rewardQueuedOwner, growthOwner = -1;
    /**
     * A phoneStatusAt of -1 forces the next sync to query phone status. Otherwise it holds an
     * elapsedRealtime millisecond stamp used for 30-second throttling.
     */
    private long phoneStatusAt = -1, lastTopupBalanceRevision;
    /**
     * A lastInviteEarned of -1 means no baseline exists yet, so the first invite snapshot is never
     * treated as new earnings.
     */
    private long inviteReadAt = -1, lastInviteEarned = -1;
    /**
     * These strings remember the last reward state, top-up receipt and newcomer state that were
     * seen. Growth payouts are detected by comparing each new value against them.
     */
    private String previousReward = "", lastCreditedTopup = "", lastNewcomerState = "";
    private boolean incomingInviteOpen, inviteAuthOpened, pendingTopupReturn;
    /**
     * Kept as one instance so close() can unobserve exactly the callback it registered.
     */
    private final Runnable pendingInviteChanged = this::routePendingInvite;
    /**
     * footerAccountAction is true only after the footer button starts a login or logout. A touch
     * down anywhere else clears it, and so does an owner change in changed().
     */
    private boolean checkinPending, closed, helpOpen, footerAccountAction;
    private int helpScroll;
    /**
     * Owner shown by the last session paint. It starts at -1, so the first snapshot always counts
     * as a change.
     */
    private long pageOwner = -1;
    /**
     * The owner and the last receipt reported through confirmedTopupChanged. The receipt is
     * cleared whenever the owner switches.
     */
    private long welfareTopupOwner;
    private String welfareTopupReceipt = "";
    /**
     * Saved state kept until the session knows who is signed in. restore() consumes it, and save()
     * passes it through untouched while it is still pending.
     */
    private Bundle pendingRestore;

    /**
     * Views are created before any observer is registered, because the listener callbacks at the
     * end of the constructor touch almost every view field.
     */
    NativeMinePage(Activity activity, NativeSession session, NativePointsStore points,
                   NativePointsHistory history, Host host, Bundle restored) {
        super(activity);
        this.activity = activity;
        this.session = session;
        this.points = points;
        this.history = history;
        this.host = host;
        contentNotice = new NativeContentNotice(activity);
        profile = new NativeProfileSheet(activity, session, host.pendingInvite());
        // The reward toast is posted rather than shown directly, because showRewardGain gives up
        // while the profile sheet is showing. The posted call runs on a later main-loop turn.
        profile.onDismiss(() -> ui.post(this::showRewardGain));
        profile.onAvatarAppearanceChanged(() -> paintAvatar(session.snapshot()));
        panels = new NativePointsPanels(activity, session, points, history,
                () -> isShown());
        original = new NativeOriginalStyles(activity);
        setBackground(new NativeBrandSurface(activity, NativeBrandSurface.Kind.PAGE));
        setClickable(true);

        LinearLayout page = column();
        // -1 and -2 in layout params are MATCH_PARENT and WRAP_CONTENT throughout this file.
        addView(page, new LayoutParams(-1, -1));
        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AppScrollStyle.apply(scroll);
        // Zero height with weight 1 lets the scroll view take all the space the page column has
        // left.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        content = column();
        content.setPadding(dp(16), dp(6), dp(16), dp(25));
        scroll.addView(content, new LayoutParams(-1, -2));

        // Identity card in the local original stylesheet.
        FrameLayout identity = new FrameLayout(activity);
        identity.setTag("native-mine-identity");
        identity.setBackground(new NativeBrandSurface(activity,
                NativeBrandSurface.Kind.IDENTITY));
        content.addView(identity, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout identityBody = column();
        identityBody.setPadding(dp(16), dp(45), dp(16), dp(12));
        identity.addView(identityBody, new LayoutParams(-1, -2));
        // The heading and status chip are placed directly on the identity frame at the top
        // corners. The 45dp top padding on identityBody keeps the avatar row below them.
        TextView heading = styled("个人中心", ".identity-heading");
        FrameLayout.LayoutParams headingParams = new FrameLayout.LayoutParams(-2, dp(20), Gravity.TOP | Gravity.LEFT);
        headingParams.topMargin = dp(14);
        headingParams.leftMargin = dp(16);
        identity.addView(heading, headingParams);
        status = styled("账号待核验", ".identity-status");
        original.surface(status, ".identity-status");
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(8), 0, dp(8), 0);
        // Offline taps only give feedback. A signed-in but unverified account forces a session
        // check, and a guest is sent to login. A verified account does nothing.
        status.setOnClickListener(view -> {
            if (host.offline()) {
                feedback("当前离线，账号资料保留，联网后自动更新");
                return;
            }
            NativeSession.Snapshot state = session.snapshot();
            if (!state.verified && state.user != null) session.check(true);
            else if (state.user == null) loginAction();
        });
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(-2, dp(24), Gravity.TOP | Gravity.RIGHT);
        statusParams.topMargin = dp(11);
        statusParams.rightMargin = dp(16);
        identity.addView(status, statusParams);
        LinearLayout identityRow = new LinearLayout(activity);
        identityRow.setGravity(Gravity.CENTER_VERTICAL);
        identityBody.addView(identityRow);
        avatar = styled("漫", ".identity-avatar");
        avatar.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.NORMAL));
        avatar.setGravity(Gravity.CENTER);
        avatar.setContentDescription("选择头像");
        // Guests are routed to login. Signed-in users open the profile sheet in avatar mode only
        // while online.
        avatar.setOnClickListener(view -> {
            if (session.snapshot().user == null) loginAction();
            else if (online("联网后可修改头像，现有资料已保留")) profile.show(true);
        });
        identityRow.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout identityText = column();
        username = styled("个人中心", ".identity-copy h2");
        username.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.NORMAL));
        // Long usernames wrap onto a second line before ellipsizing.
        username.setMaxLines(2);
        username.setEllipsize(TextUtils.TruncateAt.END);
        identityText.addView(username);
        TextView subtitle = styled("收藏每一份东方想象", ".identity-copy p");
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = dp(3);
        identityText.addView(subtitle, subtitleParams);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(12);
        textParams.rightMargin = dp(6);
        identityRow.addView(identityText, textParams);
        edit = styled("编辑资料", ".profile-edit-button");
        original.surface(edit, ".profile-edit-button");
        edit.setGravity(Gravity.CENTER);
        edit.setPadding(dp(10), 0, dp(10), 0);
        edit.setOnClickListener(view -> {
            if (online("联网后可编辑资料，现有资料已保留")) profile.show(false);
        });
        identityRow.addView(edit, new LinearLayout.LayoutParams(-2, dp(34)));

        // Site notice strip. It stays GONE until snapshot() receives a personal notice with a
        // non-empty body.
        noticeRow = new LinearLayout(activity);
        noticeRow.setGravity(Gravity.CENTER_VERTICAL);
        noticeRow.setPadding(0, dp(1), 0, 0);
        noticeRow.setBackground(new TopLine());
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(-1, dp(35));
        noticeParams.topMargin = dp(12);
        identityBody.addView(noticeRow, noticeParams);
        noticeTitle = text("• 站点公告", 11, TEXT);
        noticeTitle.setSingleLine(true);
        noticeRow.addView(noticeTitle);
        noticeBody = new NativeMarqueeText(activity);
        noticeBody.setTextSize(12);
        noticeBody.setTextColor(TEXT);
        // The marquee's selected state is switched with page visibility in show, snapshot and
        // close.
        noticeBody.setSelected(true);
        LinearLayout.LayoutParams noticeBodyParams = new LinearLayout.LayoutParams(0, -1, 1);
        noticeBodyParams.leftMargin = dp(8);
        noticeBody.setGravity(Gravity.CENTER_VERTICAL);
        noticeRow.addView(noticeBody, noticeBodyParams);
        noticeRow.setVisibility(View.GONE);
        noticeStyle = new NativeNoticeStyle(noticeRow, noticeTitle, noticeBody, null);

        // Points card in the local points stylesheet.
        LinearLayout pointsCard = column();
        pointsCard.setTag("native-mine-points");
        original.surface(pointsCard, ".points-card");
        pointsCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams pointsParams =
                new LinearLayout.LayoutParams(-1, -2);
        pointsParams.topMargin = pointsParams.bottomMargin = dp(14);
        content.addView(pointsCard, pointsParams);
        // Only one of guestFrame and pointsFrame is visible at a time; paintPoints switches them
        // according to whether a user exists.
        guestFrame = new LinearLayout(activity);
        guestFrame.setGravity(Gravity.CENTER_VERTICAL);
        guestFrame.setContentDescription("登录查看积分与签到");
        guestFrame.setOnClickListener(view -> loginAction());
        NativePressFeedback.install(guestFrame, 12);
        guestCopy = text("签到攒积分 · 兑换图集与视频", 14, TEXT);
        guestFrame.addView(guestCopy, new LinearLayout.LayoutParams(0, -2, 1));
        guestLogin = action("登录查看", this::loginAction);
        guestFrame.addView(guestLogin, new LinearLayout.LayoutParams(dp(72), dp(44)));
        pointsCard.addView(guestFrame);
        pointsFrame = column();
        pointsCard.addView(pointsFrame);
        LinearLayout main = new LinearLayout(activity);
        main.setGravity(Gravity.CENTER_VERTICAL);
        pointsFrame.addView(main);
        LinearLayout balanceText = column();
        TextView balanceLabel = text("我的积分", 13, TEXT);
        balanceLabel.setTypeface(null, Typeface.BOLD);
        balanceText.addView(balanceLabel);
        // The dash placeholder is shown until points data for the current owner arrives.
        balance = styled("— 积分", ".points-balance");
        balance.setSingleLine(true);
        // Auto-sizing between 14 and 30sp in 1sp steps keeps long balances on a single line inside
        // the fixed 36dp height.
        balance.setAutoSizeTextTypeUniformWithConfiguration(14, 30, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams bigParams = new LinearLayout.LayoutParams(-1, dp(36));
        bigParams.topMargin = bigParams.bottomMargin = dp(5);
        balanceText.addView(balance, bigParams);
        LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(0, -2, 1);
        balanceParams.rightMargin = dp(14);
        main.addView(balanceText, balanceParams);
        sign = text("签到", 13, 0xfffff2ed);
        sign.setTag("native-points-checkin");
        sign.setGravity(Gravity.CENTER);
        GradientDrawable signBackground = round(0xffb65278, 0xff803756, 10,
                0xffb4698a);
        // The ripple draws over the gradient background, so pressing keeps the button's own
        // colours underneath.
        sign.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x29fff0eb), signBackground, null));
        sign.setDefaultFocusHighlightEnabled(false);
        sign.setFocusable(true);
        sign.setOnClickListener(view -> checkinAction());
        main.addView(sign, new LinearLayout.LayoutParams(dp(95), dp(40)));
        LinearLayout links = new LinearLayout(activity);
        links.setGravity(Gravity.CENTER_VERTICAL);
        links.setPadding(0, dp(6), 0, 0);
        links.setBackground(new TopLine());
        progressLink = action("签到进度与规则 ›", () -> openPoints(false));
        historyLink = action("积分明细 ›", () -> openPoints(true));
        historyLink.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        links.addView(progressLink, new LinearLayout.LayoutParams(0, dp(38), 1));
        links.addView(historyLink, new LinearLayout.LayoutParams(dp(92), dp(38)));
        pointsFrame.addView(links);
        // Tapping the phone reward entry goes through openPhoneBinding, which runs its online,
        // login and verification checks first.
        phoneRewardEntry = new NativePhoneRewardCard(
                activity, this::openPhoneBinding);
        phoneRewardEntry.setBackground(new TopLine());
        pointsFrame.addView(phoneRewardEntry,
                new LinearLayout.LayoutParams(-1, -2));
        growthRow = new LinearLayout(activity);
        growthRow.setGravity(Gravity.FILL_VERTICAL);
        LinearLayout topupAction =
                growthAction("积分充值", this::openTopup);
        // growthAction puts a hidden secondary line at child index 1. The reference is kept here
        // so that line can be changed later.
        topupCopy = (TextView) topupAction.getChildAt(1);
        growthRow.addView(topupAction, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout inviteAction =
                growthAction("分享邀请", this::openInvite);
        inviteCopy = (TextView) inviteAction.getChildAt(1);
        LinearLayout.LayoutParams inviteParams =
                new LinearLayout.LayoutParams(0, -1, 1);
        inviteParams.leftMargin = dp(10);
        growthRow.addView(inviteAction, inviteParams);
        LinearLayout.LayoutParams growthParams = new LinearLayout.LayoutParams(-1, -2);
        growthParams.topMargin = dp(14);
        pointsFrame.addView(growthRow, growthParams);
        // Whether the growth row is visible is decided only here, from whether the host supplies a
        // transport at construction time.
        growthRow.setVisibility(
                host.growthTransport()
                        == null ? View.GONE : View.VISIBLE);

        // Secondary menu card chrome in the local original stylesheet.
        LinearLayout menu = column();
        original.surface(menu, ".contact-support-entry");
        LinearLayout.LayoutParams menuParams =
                new LinearLayout.LayoutParams(-1, -2);
        menuParams.bottomMargin = dp(12);
        content.addView(menu, menuParams);
        helpHead = new LinearLayout(activity);
        helpHead.setPadding(dp(17), 0, dp(17), 0);
        helpHead.setGravity(Gravity.CENTER_VERTICAL);
        helpHead.setOnClickListener(view -> toggleHelp());
        helpHead.setContentDescription("下载与解压");
        NativeDisclosure.styleTrigger(helpHead);
        NativeDisclosure.describe(helpHead, false);
        helpHead.addView(new MenuIcon("download"),
                new LinearLayout.LayoutParams(dp(25), dp(25)));
        TextView helpTitle = text("下载与解压", 16, 0xffe2cfd5);
        LinearLayout.LayoutParams helpTitleParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        helpTitleParams.leftMargin = dp(12);
        helpHead.addView(helpTitle, helpTitleParams);
        helpArrow = text("", 18, 0xffba959d);
        NativeDisclosure.arrow(helpArrow, false);
        helpHead.addView(helpArrow,
                new LinearLayout.LayoutParams(dp(22), -2));
        menu.addView(helpHead, new LinearLayout.LayoutParams(-1, dp(76)));
        helpBody = column();
        helpBody.setPadding(dp(18), dp(14), dp(18), dp(14));
        helpBody.setBackground(new TopLine());
        helpBody.addView(new NativeUnpackHelpContent(
                this.activity, host::downloadUnpackInstaller,
                () -> NativeUnpackPanel.copyWindowsLink(this.activity)),
                new LinearLayout.LayoutParams(-1, -2));
        // The help body sits inside a clipping wrapper that NativeDisclosure expands and
        // collapses. Only the wrapper's visibility is toggled.
        helpReveal = NativeDisclosure.clipContent(activity, helpBody);
        helpReveal.setVisibility(View.GONE);
        menu.addView(helpReveal, new LinearLayout.LayoutParams(-1, -2));
        // Shown only after snapshot() sees a verified session whose welfare summary has a
        // pilotProduct.
        welfarePilotEntry = menu("download", "测试图集｜请勿拍",
                "福利领取验收", () -> host.navigate("welfare-pilot"));
        welfarePilotEntry.setVisibility(View.GONE);
        FrameLayout noticeMenu = menu("content-notice", "内容与购买须知",
                "成人内容提示 · 虚拟商品与售后",
                () -> {
                    // The content notice only opens while the page is still open and on screen, so
                    // a late tap after close or hide does nothing.
                    if (!closed && isShown()) contentNotice.show();
                });
        noticeMenu.setTag("mine-content-notice");
        // Let the notice card grow with its description.
        noticeMenu.getLayoutParams().height = -2;
        noticeMenu.setMinimumHeight(dp(76));
        NativePressFeedback.install(noticeMenu, 18);
        NativeWishMotion.press(menu("wish", "角色上架建议",
                "推荐你希望上架的角色", () -> {
                    if (online("联网后可提交角色上架建议")) host.suggestions();
                }));
        menu("support", "联系客服", "积分、订单与下载问题", host::support);
        FrameLayout update = menu("update", "检查更新", "查看新版本与更新说明",
                () -> { if (online("联网后可检查新版本")) host.updates(); });
        // A blank 1sp TextView used only as an 8dp round badge. snapshot() makes it visible when
        // the payload's "update" flag is set.
        updateDot = text("", 1, 0xffefadc0);
        updateDot.setBackground(round(0xffff3764, 0xffff3764, 5, 0xffff3764));
        updateDot.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        dotParams.rightMargin = dp(36);
        update.addView(updateDot, dotParams);
        menu("info", "连接帮助", "连接不顺畅时，尝试备用网页版",
                host::connectionHelp);
        // Signed-in users log out, but only while online; guests go to login. The flag is raised
        // before the host call, so the scroll anchor follows this button once the owner changes.
        accountAction = action("账号登录 / 注册", () -> {
            if (session.snapshot().user != null) {
                if (online("当前离线，账号资料已保留；联网后可退出")) {
                    footerAccountAction = true;
                    host.logout();
                }
            } else {
                footerAccountAction = true;
                loginAction();
            }
        });
        accountAction.setTextColor(0xffbca2ad);
        accountAction.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams accountParams =
                new LinearLayout.LayoutParams(-1, dp(44));
        accountParams.topMargin = dp(18);
        accountParams.bottomMargin = dp(16);
        content.addView(accountAction, accountParams);
        TextView foot = text("—  漫绘 AI · 国风灵感作品  —", 10, 0xff927d8a);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, dp(12), 0, dp(16));
        content.addView(foot);

        // The bar receives host::navigate, so its tab choices leave the page through the host like
        // every other route.
        nav = new NativeTabBar(activity, 4, host::navigate);
        nav.overlay(this);
        nav.insetScroll(scroll, 0);

        toast = text("", 14, TEXT);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(dp(18), dp(12), dp(18), dp(12));
        toast.setBackground(round(0xff483144, 0xff362331, 18, 0xff765163));
        toast.setVisibility(View.INVISIBLE);
        // A polite live region lets accessibility services announce toast text without
        // interrupting.
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastParams.leftMargin = toastParams.rightMargin = dp(24);
        toastParams.bottomMargin = dp(88);
        addView(toast, toastParams);

        // The restored bundle is copied so that later changes to the caller's bundle cannot alter
        // what restore() reads.
        pendingRestore = restored == null ? null : new Bundle(restored);
        // Observers are registered last so that no callback runs before every view field has been
        // assigned.
        points.observe(this);
        session.observe(this);
        if (host.pendingInvite() != null) {
            host.pendingInvite().observe(pendingInviteChanged);
        }
        // Paints the points state first. networkChanged then applies the offline state and runs
        // the full session paint.
        changed(false);
        networkChanged();
    }

    private void helpParagraph(String value) {
        TextView paragraph = text(value, 12, 0xffbca9b4);
        paragraph.setLineSpacing(dp(4), 1.2f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, -2);
        params.bottomMargin = dp(12);
        helpBody.addView(paragraph, params);
    }

    private void helpTool(String icon, String description,
                          Runnable action) {
        boolean windows = icon.startsWith("Windows");
        NativeUnpackToolCard card =
                new NativeUnpackToolCard(activity, windows, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, -2);
        params.bottomMargin = dp(10);
        helpBody.addView(card, params);
    }
    /**
     * Builds one menu row and appends it straight to content, so the order of calls to this method
     * is the on-screen order. The row is returned so callers can change its height, visibility or
     * badges.
     */
    private FrameLayout menu(String icon, String title, String description, Runnable action) {
        FrameLayout row = new FrameLayout(activity);
        original.surface(row, ".contact-support-entry");
        row.setFocusable(true);
        row.setContentDescription(title + "，" + description);
        row.setOnClickListener(view -> action.run());
        LinearLayout textLayout = new LinearLayout(activity);
        textLayout.setPadding(dp(17), dp(15), dp(17), dp(15));
        textLayout.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(textLayout, new LayoutParams(-1, -1));
        // The content-notice row uses the icon from NativeContentNotice. All other kinds are drawn
        // by MenuIcon.
        textLayout.addView("content-notice".equals(icon)
                        ? NativeContentNotice.icon(activity)
                        : new MenuIcon(icon),
                new LinearLayout.LayoutParams(dp(25), dp(25)));
        LinearLayout copy = column();
        TextView name = text(title, 16, 0xfff6e8e2);
        name.setTypeface(null, Typeface.BOLD);
        copy.addView(name);
        TextView detail = text(description, 12, 0xffb4a0ac);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = dp(5);
        copy.addView(detail, detailParams);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.leftMargin = dp(14);
        textLayout.addView(copy, copyParams);
        textLayout.addView(text("›", 23, 0xffd5b3c3));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(76));
        params.bottomMargin = dp(12);
        content.addView(row, params);
        return row;
    }

    /**
     * Session listener and shared repaint entry, also reached through networkChanged.
     */
    @Override
    public void changed(NativeSession.Snapshot state, boolean initial) {
        if (closed) return;
        // Captures the scroll anchor before footerAccountAction is cleared, because the anchor
        // check relies on both that flag and the old pageOwner.
        retainVisibleAnchor();
        if (pageOwner != state.owner()) footerAccountAction = false;
        pageOwner = state.owner();
        set(username, state.user != null ? state.user.username : (state.checked ? "游客浏览" : "个人中心"));
        set(status, host.offline()
                ? "暂时离线"
                : state.verified
                ? "已登录" : state.user != null
                ? "账号待核验" : state.expired
                ? "登录已失效" : "游客");
        status.setContentDescription(host.offline()
                ? (state.user != null
                ? "当前离线，显示本机保存的账号资料，联网后自动更新"
                : "当前离线，联网后可登录")
                : status.getText());
        paintAvatar(state);
        edit.setVisibility(state.user == null ? View.GONE : View.VISIBLE);
        set(accountAction, state.user == null ? "账号登录 / 注册" : "退出登录");
        // Order matters at the end of this method. Points and growth are painted before restore(),
        // so the saved scroll offset is applied to the final layout.
        paintPoints();
        syncPhoneReward(state);
        syncGrowth(state);
        restore();
    }

    /**
     * Uses the first code point rather than the first char, so a name starting with a character
     * outside the BMP keeps both surrogates in the glyph. It assumes the username is not empty.
     */
    private void paintAvatar(NativeSession.Snapshot state) {
        String name = state.user == null ? "漫" : state.user.username;
        String glyph = new String(Character.toChars(name.codePointAt(0)));
        String color = state.user == null ? "rose" : state.user.avatarColor;
        NativeAvatarAppearance.selected(activity, state.owner())
                .paint(avatar, glyph, color);
    }

    /**
     * Points listener. A pending check-in is cleared once the store is no longer busy, or when the
     * store now belongs to a different owner than the one that started it.
     */
    @Override
    public void changed(boolean initial) {
        if (closed) return;
        if (checkinPending && (!points.busy() || checkinOwner != points.owner()))
            checkinPending = false;
        paintPoints();
        restore();
    }

    /**
     * Returns true when online. When offline it shows the given message and returns false, so
     * callers can write guard clauses like if (online(...)) action().
     */
    private boolean online(String message) {
        if (!host.offline()) return true;
        feedback(message);
        return false;
    }

    /**
     * True only while offline with no user, before the session has been checked and before local
     * data has been restored. During that window login is deferred and the guest card reads as
     * loading.
     */
    private boolean localIdentityLoading() {
        NativeSession.Snapshot state = session.snapshot();
        return host.offline() && state.user == null && !state.checked
                && !session.localRestored();
    }

    private void loginAction() {
        if (localIdentityLoading()) {
            feedback("正在读取本机账号资料");
            return;
        }
        if (online("当前离线，联网后可登录")) host.login();
    }

    /**
     * Runs the guards in order: page shown, online, signed in, verified, phone service enabled. An
     * unverified account triggers a forced session check instead of opening the sheet.
     */
    private void openPhoneBinding() {
        if (closed || !isShown()) return;
        if (!online("联网后可绑定手机号，账号和积分已保留")) return;
        NativeSession.Snapshot state = session.snapshot();
        if (state.user == null) {
            loginAction();
            return;
        }
        if (!state.verified) {
            feedback("正在核验当前账号，请稍后再试");
            session.check(true);
            return;
        }
        if (phoneRewards == null
                || !phoneRewards.snapshot().enabled) {
            feedback("手机号服务暂未开放，稍后再试");
            return;
        }
        profile.showPhone();
    }

    /**
     * Tears down the phone flow for guests and unverified sessions, and paints an empty entry. A
     * new flow is created whenever the owner changes, and all per-owner phone state is reset with
     * it.
     */
    private void syncPhoneReward(NativeSession.Snapshot state) {
        if (state.owner() <= 0 || !state.verified) {
            if (phoneRewards != null) phoneRewards.close();
            phoneRewards = null;
            phoneStatusAt = -1;
            phoneBindPending = false;
            previousReward = "";
            phoneRewardEntry.paint(NativePhoneReward.NONE, false);
            return;
        }
        if (phoneRewards == null
                || phoneRewards.owner() != state.owner()) {
            if (phoneRewards != null) phoneRewards.close();
            phoneRewards = new NativePhoneFlow(session,
                    SystemClock::elapsedRealtime,
                    this::paintPhoneReward);
            phoneStatusAt = -1;
            phoneBindPending = false;
            previousReward = "";
        }
        // Tracks a bind request across repaints. When it finishes, phoneStatusAt is reset so the
        // status is read again immediately.
        if (state.busy
                && state.action.equals("phone/bind")) {
            phoneBindPending = true;
        } else if (phoneBindPending && !state.busy) {
            phoneBindPending = false;
            phoneStatusAt = -1;
        }
        paintPhoneReward();
        long now = SystemClock.elapsedRealtime();
        // Status checks are throttled to one every 30 seconds while the page is shown, online and
        // idle. For example, with a last check at 100000ms, a sync at 125000ms skips the check and
        // one at 130000ms runs it.
        if (isShown() && !host.offline() && !state.busy
                && (phoneStatusAt < 0
                || now - phoneStatusAt >= 30_000)) {
            phoneStatusAt = now;
            phoneRewards.checkStatus();
        }
    }

    /**
     * Repaints the reward entry and watches for a transition to "granted". Newcomer accounts see a
     * bind prompt until the phone is bound; other accounts see the reward state, but only when the
     * service is enabled.
     */
    private void paintPhoneReward() {
        if (closed) return;
        retainVisibleAnchor();
        NativePhoneReward reward = session.phoneReward();
        boolean enabled = phoneRewards != null
                && phoneRewards.snapshot().enabled;
        NativeSession.User user = session.snapshot().user;
        boolean newcomer = user != null
                && session.snapshot().verified
                && ((phoneRewards != null
                && phoneRewards.snapshot().accountCohort
                .equals("new"))
                || user.accountCohort.equals("new"));
        if (newcomer) {
            boolean bound = user.phoneBound
                    || (phoneRewards != null
                    && phoneRewards.snapshot().bound);
            phoneRewardEntry.paintNewcomer(!bound, true);
        } else {
            phoneRewardEntry.paint(
                    enabled ? reward : NativePhoneReward.NONE,
                    true);
        }
        String next = reward.known ? reward.state : "";
        // A grant counts only on a transition. fromQueue additionally requires that the previous
        // state was "available" or "pending", so a "granted" seen on first load ("" before it)
        // refreshes points without showing a toast.
        boolean granted = next.equals("granted")
                && !previousReward.equals("granted");
        boolean fromQueue = granted
                && (previousReward.equals("available")
                || previousReward.equals("pending"));
        previousReward = next;
        if (enabled && granted && !host.offline()
                && session.snapshot().verified) {
            points.invalidate();
            history.invalidate();
            points.ensure(true);
            if (fromQueue) {
                rewardQueuedOwner = session.snapshot().owner();
                showRewardGain();
            }
        }
        // Every phone repaint also advances a waiting share route and a pending invite, because
        // both depend on phone status.
        continueShareRoute();
        routePendingInvite();
    }

    /**
     * Shows the reward toast once per queued owner, and only when the same owner is still verified
     * and still reports "granted". The queue is cleared before those checks, so a stale entry is
     * dropped rather than retried.
     */
    private void showRewardGain() {
        if (rewardQueuedOwner <= 0 || profile.isShowing()) return;
        long owner = rewardQueuedOwner;
        rewardQueuedOwner = 0;
        if (closed || session.snapshot().owner() != owner
                || !session.snapshot().verified
                || !session.phoneReward().state.equals("granted")) return;
        feedback("+300 积分\n手机号绑定奖励已到账");
    }

    /**
     * Builds one growth tile: a bold label, then a hidden secondary line at index 1 that the
     * constructor keeps a reference to.
     */
    private LinearLayout growthAction(String title, Runnable action) {
        LinearLayout item = column();
        item.setPadding(dp(12), dp(12), dp(12), dp(12));
        item.setMinimumHeight(dp(64));
        item.setGravity(Gravity.CENTER);
        item.setBackground(
                round(0xff99516d, 0xff713b55, 14, 0xffbd7e96));
        TextView label = text(title, 16, TEXT);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(null, Typeface.BOLD);
        item.addView(label, new LinearLayout.LayoutParams(-1, -2));
        TextView third = text("", 12, 0xffe4b8ca);
        third.setVisibility(View.GONE);
        item.addView(third, new LinearLayout.LayoutParams(-1, -2));
        item.setFocusable(true);
        item.setOnClickListener(view -> action.run());
        NativePressFeedback.install(item, 14);
        return item;
    }

    /**
     * Growth counterpart of syncPhoneReward: it creates the invite and top-up flows for each
     * verified owner and closes them otherwise.
     */
    private void syncGrowth(NativeSession.Snapshot state) {
        if (host.growthTransport() == null) return;
        if (state.owner() <= 0 || !state.verified) {
            closeGrowth();
            growthOwner = -1;
            // After inviteReturn, a guest whose session is already checked is sent to invite
            // registration once. inviteAuthOpened stops later repaints from reopening it.
            if (incomingInviteOpen && !inviteAuthOpened && state.checked
                    && state.user == null) {
                inviteAuthOpened = true;
                host.inviteRegistration();
            }
            return;
        }
        if (growthOwner != state.owner()) {
            closeGrowth();
            growthOwner = state.owner();
            // A new owner starts from zero baselines, so the payout checks in paintGrowth compare
            // only against that owner's own values.
            lastTopupBalanceRevision = 0;
            lastNewcomerState = "";
            lastCreditedTopup = "";
            lastInviteEarned = -1;
            inviteReadAt = -1;
            growthInvites = new NativeInviteFlow(session, this::paintGrowth);
            topup = new NativeTopupFlow(session, host.growthTransport(),
                    host.topupCache(activity),
                    SystemClock::elapsedRealtime);
            topup.observe(this::paintGrowth);
        }
        paintGrowth();
        long now = SystemClock.elapsedRealtime();
        // Invite status is re-read at most every 30 seconds. A top-up return marked by topupReturn
        // triggers one balance update on the first eligible sync.
        if (isShown() && !host.offline() && !state.busy) {
            if (inviteReadAt < 0 || now - inviteReadAt >= 30_000) {
                inviteReadAt = now;
                growthInvites.check();
            }
            if (pendingTopupReturn) {
                pendingTopupReturn = false;
                topup.updateBalance();
            }
        }
    }

    /**
     * Notifies the host when a verified order is credited or carries a refund status. The
     * id:status:refundStatus receipt deduplicates notifications: "42:credited:" fires once, and a
     * later "42:credited:refunded" fires again.
     */
    private void confirmedTopupEligibility() {
        NativeSession.Snapshot state = session.snapshot();
        if (welfareTopupOwner != state.owner()) {
            welfareTopupOwner = state.owner();
            welfareTopupReceipt = "";
        }
        if (topup == null || !state.verified
                || growthOwner != state.owner() || !topup.orderVerified()) {
            return;
        }
        NativeTopupFlow.Order order = topup.order();
        if (order == null || (!order.status.equals("credited")
                && order.refundStatus.isEmpty())) return;
        String receipt = order.id + ":" + order.status + ":"
                + order.refundStatus;
        if (receipt.equals(welfareTopupReceipt)) return;
        welfareTopupReceipt = receipt;
        host.confirmedTopupChanged(state.owner());
    }

    /**
     * Detects payouts from three sources and refreshes points and history once when any of them
     * fired and the session is online and verified.
     */
    private void paintGrowth() {
        if (closed) return;
        confirmedTopupEligibility();
        NativeInviteFlow.Snapshot invite = growthInvites == null
                ? null : growthInvites.snapshot();
        if (inviteSheet != null) inviteSheet.changed();
        NativeTopupFlow.Order order = topup == null ? null : topup.order();
        String topupReceipt = order == null ? ""
                : order.id + ":" + order.status + ":" + order.refundStatus;
        // A top-up counts as paid when its receipt is new and its status is "credited" or it has a
        // refund status. The receipt is stored immediately, so the same order never triggers
        // twice.
        boolean paidTopup = order != null
                && (order.status.equals("credited")
                || !order.refundStatus.isEmpty())
                && !topupReceipt.equals(lastCreditedTopup);
        if (paidTopup) lastCreditedTopup = topupReceipt;
        boolean paidInviter = invite != null
                && invite.newcomerState.equals("granted")
                && !lastNewcomerState.equals("granted");
        // Inviter earnings also count when the total rises above the stored baseline, for example
        // from 200 to 500. The baseline only updates while invites are enabled.
        paidInviter |= invite != null && lastInviteEarned >= 0
                && invite.totalEarned > lastInviteEarned;
        if (invite != null) {
            lastNewcomerState = invite.newcomerState;
            if (invite.enabled) lastInviteEarned = invite.totalEarned;
        }
        boolean topupBalanceChanged = topup != null
                && topup.balanceRevision() > lastTopupBalanceRevision;
        if (topup != null) lastTopupBalanceRevision = topup.balanceRevision();
        // A balance revision bump only counts when the top-up flow's balance differs from the
        // points store's balance, or when the store has no value yet.
        boolean creditedBalance = topupBalanceChanged && topup != null
                && topup.balance() != null
                && (points.value() == null
                || points.value().balance != topup.balance().balance);
        if ((paidTopup || paidInviter || creditedBalance) && !host.offline()
                && session.snapshot().verified) {
            points.invalidate();
            history.invalidate();
            points.ensure(true);
        }
        continueShareRoute();
        routePendingInvite();
    }

    /**
     * Entry used by the host for a top-up request. It is ignored unless the given owner is the
     * verified current owner, and it syncs growth before delegating.
     */
    void pointsTopup(long owner) {
        if (closed || !session.snapshot().verified
                || session.snapshot().owner() != owner) return;
        syncGrowth(session.snapshot());
        openTopup();
    }

    /**
     * Top-up requests from this page go to the host's topupSupport handler; this method builds no
     * payment UI itself.
     */
    private void openTopup() {
        if (closed) return;
        host.topupSupport();
    }

    /**
     * Until growthInvites exists, the account is treated as unverified: a session check is forced
     * instead of opening anything. Bound phones go straight to the invite sheet; others are asked
     * to bind first.
     */
    private void openInvite() {
        if (!online("联网后可查看邀请状态，账号和积分已保留")) return;
        if (session.snapshot().user == null) {
            loginAction();
            return;
        }
        if (growthInvites == null) {
            session.check(true);
            feedback("正在核验账号，请稍后再试");
            return;
        }
        if (sharePhoneBound()) {
            showInviteBound();
            return;
        }
        requestShareBinding();
    }

    /**
     * Bound if either the session user or the latest phone flow snapshot says so. Either source is
     * enough.
     */
    private boolean sharePhoneBound() {
        NativeSession.User user = session.snapshot().user;
        return (user != null && user.phoneBound)
                || (phoneRewards != null
                && phoneRewards.snapshot().bound);
    }

    /**
     * Shows a bind prompt at most once at a time. The dismiss handler checks panel identity, so an
     * older prompt closing late cannot clear a newer one's state.
     */
    private void requestShareBinding() {
        long owner = session.snapshot().owner();
        if (closed || owner <= 0 || !session.snapshot().verified) return;
        if (sharePhoneBound()) {
            showInviteBound();
            return;
        }
        if (shareBindPrompt != null && shareBindPrompt.showing()) return;
        NativeGrowthPanel panel = new NativeGrowthPanel(activity, "先绑定手机号", null);
        shareBindPrompt = panel;
        panel.useActionHeader();
        // An empty click listener makes the root consume taps, so they do not fall through to the
        // page behind it.
        panel.root.setOnClickListener(view -> {});
        panel.onDismiss(() -> {
            if (shareBindPrompt != panel) return;
            shareBindPrompt = null;
            shareAfterBind = false;
        });
        TextView hint = panel.text("绑定后即可邀请好友\n也能用手机号登录和找回账号",
                14, 0xffd5bac7);
        panel.add(panel.body, hint, 8);
        LinearLayout actions = new LinearLayout(activity);
        TextView later = panel.button("暂不绑定", panel::dismiss, false);
        later.setTag("invite-bind-cancel");
        actions.addView(later, new LinearLayout.LayoutParams(
                0, -2, 1));
        // Ignores taps on a replaced or hidden prompt, or while a bind is already in progress. It
        // re-checks owner, verification and network because the prompt can outlive those states.
        TextView bind = panel.button("去绑定", () -> {
            if (shareBindPrompt != panel || !panel.showing()
                    || shareAfterBind) return;
            if (closed || !session.snapshot().verified
                    || session.snapshot().owner() != owner
                    || !online("联网后可绑定手机号")) return;
            if (sharePhoneBound()) {
                showInviteBound();
                panel.dismiss();
            } else {
                startShareBinding(panel);
            }
        }, true);
        bind.setTag("invite-bind-accept");
        LinearLayout.LayoutParams bindParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        bindParams.leftMargin = dp(10);
        actions.addView(bind, bindParams);
        panel.add(panel.footer, actions, 20);
        panel.show();
    }

    /**
     * Raises shareAfterBind before any asynchronous status check. When the phone status arrives,
     * paintPhoneReward calls continueShareRoute, which re-enters here or finishes the route.
     */
    private void startShareBinding(NativeGrowthPanel prompt) {
        long owner = session.snapshot().owner();
        if (owner <= 0 || !session.snapshot().verified) return;
        shareAfterBind = true;
        shareOwner = owner;
        if (phoneRewards == null) {
            shareAfterBind = false;
            return;
        }
        NativePhoneFlow.Snapshot phone =
                phoneRewards.snapshot();
        if (!phone.statusChecked || phone.checking) {
            if (!phone.checking) phoneRewards.checkStatus();
            return;
        }
        if (phone.bound) {
            continueShareRoute();
            return;
        }
        if (!phone.enabled) {
            shareAfterBind = false;
            feedback("手机号服务暂未开放，稍后再试");
            return;
        }
        // The flag stays up only if the profile sheet actually opened. The success callback
        // refreshes phone and invite status for the same owner, and the cancel callback clears the
        // flag unless another owner's route has taken over.
        shareAfterBind = profile.showPhoneReplacing(prompt, () -> {
            if (session.snapshot().owner() != owner) return;
            if (phoneRewards != null) phoneRewards.checkStatus(true);
            if (growthInvites != null) growthInvites.check();
            continueShareRoute();
        }, () -> {
            if (shareOwner == owner) shareAfterBind = false;
        });
    }

    /**
     * Finishes a waiting share route once the phone is bound: the invite sheet opens (online only)
     * and both prompts close. If the phone is still unbound after a settled check and no sheet is
     * showing, binding is started again.
     */
    private void continueShareRoute() {
        if (closed || !shareAfterBind || phoneRewards == null
                || !session.snapshot().verified
                || session.snapshot().owner() != shareOwner) return;
        NativePhoneFlow.Snapshot phone =
                phoneRewards.snapshot();
        if (phone.bound) {
            shareAfterBind = false;
            if (!host.offline()) showInviteBound();
            if (shareBindPrompt != null) shareBindPrompt.dismiss();
            profile.dismiss();
        } else if (phone.statusChecked && !phone.checking
                && !profile.isShowing()) {
            startShareBinding(shareBindPrompt);
        }
    }

    /**
     * The invite sheet is created lazily and reused. closeGrowth discards it whenever the owner
     * changes.
     */
    private void showInviteBound() {
        if (growthInvites == null) return;
        if (inviteSheet == null) {
            inviteSheet = new NativeInviteSheet(activity, growthInvites,
                    this::requestShareBinding, this::sharePhoneBound);
        }
        inviteSheet.show();
    }

    /**
     * Called when the app is opened with an invite. It re-arms routing and registration, then
     * attempts routing at once in case everything is already loaded.
     */
    void inviteReturn() {
        incomingInviteOpen = true;
        inviteAuthOpened = false;
        syncGrowth(session.snapshot());
        routePendingInvite();
    }

    /**
     * Waits until the session is verified and invite data is loaded, settled and enabled before
     * acting. Either way it consumes the open flag, so the confirmation toast appears at most once
     * per inviteReturn.
     */
    private void routePendingInvite() {
        if (closed || !incomingInviteOpen || growthInvites == null
                || host.pendingInvite() == null
                || !session.snapshot().verified) return;
        NativeInviteFlow.Snapshot invite = growthInvites.snapshot();
        if (invite.checking || !invite.loaded || !invite.enabled) return;
        NativeInvitePending pending = host.pendingInvite();
        if (pending.state().equals("confirmed")) {
            incomingInviteOpen = false;
            inviteAuthOpened = false;
            return;
        }
        pending.assess(session.snapshot().owner(),
                invite.canApplyCode);
        incomingInviteOpen = false;
        inviteAuthOpened = false;
        if (!invite.canApplyCode || pending.code(
                session.snapshot().owner()).isEmpty()) return;
        feedback("好友邀请码已带入\n首次绑定手机号时确认，可领300积分");
    }

    void protectAccount() {
        protectAccount(null);
    }

    /**
     * Opens phone binding in place of the given panel. If the page is closed, the session is
     * unverified, or the sheet could not be shown, the panel is dismissed instead of being left
     * open.
     */
    void protectAccount(NativeGrowthPanel panel) {
        if (closed || !session.snapshot().verified) {
            if (panel != null) panel.dismiss();
            return;
        }
        if (!profile.showPhoneReplacing(panel, null, null)
                && panel != null) panel.dismiss();
    }

    /**
     * The balance refresh is deferred through pendingTopupReturn until syncGrowth runs with a
     * verified, shown and online session. An unverified return forces a session check first.
     */
    void topupReturn() {
        pendingTopupReturn = true;
        syncGrowth(session.snapshot());
        if (!session.snapshot().verified) {
            feedback("请核验原账号后确认积分余额");
            session.check(true);
        }
    }

    /**
     * Cancels any share route and releases all growth UI and flows. Callers reset growthOwner or
     * assign a new one afterwards.
     */
    private void closeGrowth() {
        shareAfterBind = false;
        if (shareBindPrompt != null) shareBindPrompt.dismiss();
        shareBindPrompt = null;
        if (inviteSheet != null) inviteSheet.close();
        inviteSheet = null;
        if (growthInvites != null) growthInvites.close();
        if (topup != null) topup.close();
        growthInvites = null;
        topup = null;
    }

    /**
     * Guests go to login. Signed-in users open either the history panel or the progress and rules
     * panel.
     */
    private void openPoints(boolean history) {
        if (closed || !isShown()) return;
        if (session.snapshot().user == null) {
            loginAction();
            return;
        }
        if (history) panels.history();
        else panels.progress();
    }

    /**
     * Checks run in order: signed in, already checked today (which opens progress), offline, busy,
     * verified, store able to check in. Only after all pass is the request sent, with its owner
     * recorded.
     */
    private void checkinAction() {
        if (closed || !isShown()) return;
        NativeSession.Snapshot state = session.snapshot();
        if (state.user == null) {
            loginAction();
            return;
        }
        // Store data counts only when the store's owner matches the session owner, so another
        // account's balance is never used.
        NativePointsData data = points.owner() == state.owner()
                ? points.value() : null;
        // checkedToday is trusted only when the stored day string matches today's, so a flag left
        // over from yesterday does not block today's check-in.
        boolean checkedToday = data != null && data.checkedToday
                && data.day.equals(NativePointsData.day(System.currentTimeMillis()));
        if (checkedToday) {
            panels.progress();
            return;
        }
        if (host.offline()) {
            feedback("暂时没有网络，联网后可签到；已有积分保留");
            return;
        }
        if (points.busy() || state.busy) return;
        if (!state.verified) {
            feedback("账号待核验，正在重新确认");
            session.check(true);
            return;
        }
        if (!points.canCheckin()) {
            feedback("签到记录暂未更新，正在重新读取");
            points.ensure(true);
            return;
        }
        checkinPending = true;
        checkinOwner = points.owner();
        points.checkin();
    }

    /**
     * Paints the guest card for guests. For signed-in users it paints the balance and check-in
     * button, reading store data only when its owner matches.
     */
    private void paintPoints() {
        retainVisibleAnchor();
        NativeSession.Snapshot state = session.snapshot();
        boolean signedIn = state.user != null;
        guestFrame.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        pointsFrame.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        boolean loadingIdentity = localIdentityLoading();
        set(guestCopy, loadingIdentity ? "正在读取本机账号资料"
                : "签到攒积分 · 兑换图集与视频");
        set(guestLogin, loadingIdentity ? "读取中…"
                : host.offline() ? "联网后登录" : "登录查看");
        guestFrame.setContentDescription(!loadingIdentity
                ? (host.offline() ? "当前离线，联网后可登录查看积分与签到"
                : "登录查看积分与签到")
                : "正在读取本机账号资料");
        if (!signedIn) return;
        NativePointsData data = points.owner() == state.owner() ? points.value() : null;
        // Keep the total large while shrinking only its unit.
        String digits = data == null ? "—" : String.valueOf(data.balance);
        String text = digits + " 积分";
        // Resetting identical text would drop and rebuild the span on every repaint, so the text
        // is replaced only when it changes.
        if (!text.contentEquals(balance.getText())) {
            SpannableString value = new SpannableString(text);
            value.setSpan(new RelativeSizeSpan(.4f), digits.length(), value.length(), 0);
            balance.setText(value);
        }
        boolean checkedToday = data != null && data.checkedToday && data.day.equals(NativePointsData.day(System.currentTimeMillis()));
        set(sign, host.offline() && (data == null || !checkedToday)
                ? "联网后签到"
                : (checkinPending && points.busy() && checkinOwner == points.owner()
                ? "签到中…"
                : (data != null && data.checkedToday ? "今日已签到" : (data == null ? "签到" : "签到 +" + data.nextCheckinPoints))));
        // Stays enabled while offline, so a tap can still explain why check-in is unavailable.
        sign.setEnabled(host.offline() || (!points.busy() && !state.busy));
        // Dimmed to 0.85 when offline and to 0.65 while the account is unverified or the store
        // cannot check in yet. Full opacity means a check-in can go ahead.
        sign.setAlpha(host.offline() ? .85f
                : (!state.verified || !points.canCheckin() ? .65f : 1f));
        progressLink.setEnabled(true);
        historyLink.setEnabled(true);
    }

    /**
     * Keeps the first visible content section at the same screen offset across layout changes, or
     * keeps the footer button in view after a footer-driven account switch. Nothing is captured
     * before layout or while a saved scroll is still pending.
     */
    private void retainVisibleAnchor() {
        if (pendingRestore != null || scroll.getHeight() == 0) return;
        boolean accountChanged = footerAccountAction
                && session.snapshot().owner() != pageOwner;
        if (anchorPending && !accountChanged) return;
        if (scroll.getScrollY() == 0 && !accountChanged) return;
        View anchor = accountChanged ? accountAction : null;
        // Picks the first visible child whose bottom lies below the scroll position. For example,
        // at scrollY 300 a card spanning 250 to 600 is chosen with an offset of -50; if it moves
        // to top 400, the scroll returns to 450.
        for (int i = 0; anchor == null && i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getVisibility() != View.GONE
                    && child.getBottom() > scroll.getScrollY()) anchor = child;
        }
        if (anchor == null) return;
        retainedAnchor = anchor;
        retainedAnchorOffset = anchor.getTop() - scroll.getScrollY();
        if (anchorPending) return;
        anchorPending = true;
        // A one-shot pre-draw listener applies the correction after the new layout but before it
        // is drawn, so the jump is never visible. Later captures before that only update the
        // anchor.
        scroll.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        scroll.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        anchorPending = false;
                        View target = retainedAnchor;
                        retainedAnchor = null;
                        if (!closed && target != null
                                && target.getParent() == content) {
                            scroll.scrollTo(0, Math.max(0,
                                    target.getTop()
                                            - retainedAnchorOffset));
                        }
                        return true;
                    }
                });
    }

    /**
     * Toasts appear only while the page is open and shown, and when NativeTransientFeedback.allow
     * accepts the message for the 2400ms window. A new message cancels the pending hide and any
     * running animation.
     */
    @Override
    public void feedback(String message) {
        if (closed || !isShown()
                || !NativeTransientFeedback.allow(
                toast, message, 2400)) return;
        ui.removeCallbacks(clearToast);
        toast.animate().cancel();
        set(toast, message);
        // Only a hidden toast is reset to transparent and offset. An already visible toast
        // animates from where it is, so replacing its text does not flash.
        if (toast.getVisibility() != View.VISIBLE) {
            toast.setAlpha(0);
            toast.setTranslationY(dp(8));
            toast.setVisibility(View.VISIBLE);
        }
        toast.animate().alpha(1).translationY(0).setDuration(160).start();
        ui.postDelayed(clearToast, 2400);
    }

    private void hideToast() {
        toast.animate().alpha(0).translationY(dp(4))
                .setDuration(240).withEndAction(() -> toast.setVisibility(View.INVISIBLE)).start();
    }

    /**
     * Records the scroll position when opening, and updates the arrow and accessibility state to
     * match the disclosure.
     */
    private void toggleHelp() {
        if (!helpOpen) helpScroll = scroll.getScrollY();
        helpOpen = !helpOpen;
        NativeDisclosure.setExpanded(helpReveal, helpOpen, null);
        NativeDisclosure.arrow(helpArrow, helpOpen);
        NativeDisclosure.describe(helpHead, helpOpen);
    }

    /**
     * Makes the page visible, refreshes network-dependent state and, when online, asks for points
     * without forcing a reload.
     */
    void show() {
        setVisibility(View.VISIBLE);
        noticeBody.setSelected(true);
        networkChanged();
        if (!host.offline()) points.ensure(false);
    }

    /**
     * Hides the tab bar while the keyboard is shown and recomputes the scroll inset for the new
     * bar state.
     */
    void keyboard(boolean hidden) { nav.setVisibility(hidden ? GONE : VISIBLE); nav.insetScroll(scroll, 0); }

    void offlineProfile() {
        if (shareBindPrompt != null) shareBindPrompt.dismiss();
        profile.dismiss();
    }

    /**
     * Child 0 of helpBody is the NativeUnpackHelpContent added in the constructor. Once offline
     * state has been pushed to the panels and help, a full session repaint follows.
     */
    void networkChanged() {
        if (closed) return;
        panels.offline(host.offline());
        ((NativeUnpackHelpContent) helpBody.getChildAt(0)).offline(
                host.offline());
        changed(session.snapshot(), false);
    }

    /**
     * On resume, online pages also refresh points, panels and any top-up flow, since those may
     * have changed elsewhere.
     */
    void resumed() {
        networkChanged();
        if (!host.offline()) {
            points.ensure(false);
            panels.resumed();
            if (topup != null) topup.resumed();
        }
    }

    /**
     * Back closes the topmost layer first: bind prompt, then invite sheet, then content notice,
     * then the open help section. It returns false only when none of these was open.
     */
    boolean back() {
        if (shareBindPrompt != null && shareBindPrompt.showing()) {
            shareBindPrompt.dismiss();
            return true;
        }
        if (inviteSheet != null && inviteSheet.isShowing()) {
            inviteSheet.dismiss();
            return true;
        }
        if (contentNotice.isShowing()) {
            contentNotice.dismiss();
            return true;
        }
        if (!helpOpen) return false;
        toggleHelp();
        return true;
    }

    /**
     * Applies a host payload. Welfare pilot visibility, the tab bar, the update badge and the
     * notice are updated, and the scroll anchor is captured before any change that would move
     * content.
     */
    void snapshot(JSONObject payload) {
        JSONObject welfare = payload.optJSONObject("welfare");
        JSONObject welfareSummary = welfare == null
                ? null : welfare.optJSONObject("summary");
        int pilot = "verified".equals(payload.optString("sessionState"))
                && welfareSummary != null
                && welfareSummary.optJSONObject("pilotProduct") != null
                ? View.VISIBLE : View.GONE;
        if (welfarePilotEntry.getVisibility() != pilot) {
            retainVisibleAnchor();
            welfarePilotEntry.setVisibility(pilot);
        }
        nav.snapshot(payload);
        updateDot.setVisibility(payload.optBoolean("update") ? View.VISIBLE : View.INVISIBLE);
        JSONObject data = payload.optJSONObject("personalNotice");
        if (data == null) return;
        noticeStyle.apply(data);
        // Notices are enabled unless the payload says otherwise. A disabled notice, or an empty
        // body, hides the row. Scrolling is on by default at speed 34.
        boolean enabled = data.optBoolean("enabled", true);
        String copy = enabled ? data.optString("body") : "";
        int visibility = copy.isEmpty() ? View.GONE : View.VISIBLE;
        if (noticeRow.getVisibility() != visibility) retainVisibleAnchor();
        set(noticeTitle, "• " + data.optString("title", "站点公告"));
        set(noticeBody, copy);
        ((NativeMarqueeText) noticeBody).configure(
                data.optBoolean("scroll", true), data.optInt("speed", 34));
        noticeRow.setVisibility(visibility);
        noticeBody.setSelected(isShown());
    }

    /**
     * While a restore is still pending, its bundle is copied out unchanged, so a second recreation
     * before the session loads keeps the original position.
     */
    void save(Bundle state) {
        if (pendingRestore != null) { state.putAll(pendingRestore); return; }
        state.putLong("mineOwner", pageOwner);
        state.putInt("mineScroll", scroll.getScrollY());
        state.putInt("helpScroll", helpScroll); state.putBoolean("mineHelp", helpOpen);
    }

    /**
     * Waits until the session has a user or has been checked, then consumes the bundle once. It is
     * discarded if it belongs to a different owner. The scroll is posted so it runs after the
     * current layout pass.
     */
    private void restore() {
        if (pendingRestore == null || !(session.snapshot().user != null || session.snapshot().checked)) return;
        Bundle data = pendingRestore; pendingRestore = null;
        if (data.getLong("mineOwner") != pageOwner) return;
        helpOpen = data.getBoolean("mineHelp");
        helpScroll = data.getInt("helpScroll");
        helpReveal.setVisibility(helpOpen ? View.VISIBLE : View.GONE);
        NativeDisclosure.arrow(helpArrow, helpOpen);
        NativeDisclosure.describe(helpHead, helpOpen);
        scroll.post(() -> { if (!closed) scroll.scrollTo(0, data.getInt("mineScroll")); });
    }

    /**
     * Hiding the page dismisses every sheet and panel, so none outlives the page it belongs to.
     */
    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (changed == this && visibility != View.VISIBLE) {
            if (shareBindPrompt != null) shareBindPrompt.dismiss();
            if (profile != null) profile.dismiss();
            if (panels != null) panels.dismiss();
            if (contentNotice != null) contentNotice.dismiss();
        }
    }

    /**
     * Marks the page closed first, so callbacks still in flight return early, then unregisters
     * every observer and releases the flows, sheets and posted work.
     */
    void close() {
        closed = true;
        if (host.pendingInvite() != null) {
            host.pendingInvite().unobserve(pendingInviteChanged);
        }
        closeGrowth();
        if (phoneRewards != null) phoneRewards.close();
        phoneRewards = null;
        noticeStyle.close();
        profile.close();
        panels.close();
        contentNotice.close();
        session.unobserve(this);
        points.unobserve(this);
        ui.removeCallbacksAndMessages(null);
        toast.animate().cancel();
        noticeBody.setSelected(false);
    }

    /**
     * A touch down anywhere except the footer button cancels footer anchoring. Touches on the
     * notice row hold the marquee and the notice style until the gesture ends or is cancelled.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            Rect account = new Rect();
            if (!accountAction.getGlobalVisibleRect(account)
                    || !account.contains((int) event.getRawX(),
                    (int) event.getRawY())) {
                footerAccountAction = false;
            }
            Rect notice = new Rect();
            if (noticeRow.getGlobalVisibleRect(notice)
                    && notice.contains((int) event.getRawX(),
                    (int) event.getRawY())) {
                ((NativeMarqueeText) noticeBody).held(true);
                noticeStyle.held(true);
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            ((NativeMarqueeText) noticeBody).held(false);
            noticeStyle.held(false);
        }
        return handled;
    }

    /**
     * Skips setText when the text is unchanged, to avoid needless relayout and span rebuilding
     * during frequent repaints.
     */
    private void set(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }
    /**
     * Font padding is turned off so that fixed-height rows centre the text on its glyphs.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setIncludeFontPadding(false); return view;
    }
    private TextView styled(String value, String selector) {
        TextView view = text(value, 14, TEXT); original.text(view, selector); return view;
    }
    /**
     * Clickable pink text used for links and the footer button. The runnable is invoked on each
     * tap.
     */
    private TextView action(String value, Runnable action) {
        TextView view = text(value, 12, PINK); view.setGravity(Gravity.CENTER_VERTICAL); view.setFocusable(true); view.setOnClickListener(item -> action.run()); return view;
    }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Two-stop gradient from top-left to bottom-right, with a 1dp stroke and the radius in dp.
     */
    private GradientDrawable round(int first, int second, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { first, second });
        drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), stroke); return drawable;
    }
    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(16) is 44px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Draws simple stroked icons on a 24-unit grid scaled to the view size. Unknown kinds fall
     * through to a circled info mark.
     */
    private final class MenuIcon extends View {
        private final String kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        MenuIcon(String kind) { super(activity); this.kind = kind; }

        @Override protected void onDraw(Canvas canvas) {
            int saved = canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            paint.setColor(0xffeaa68e); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            if (kind.equals("download") || kind.equals("update")) {
                // Download and update share one shape. Update flips the arrow to point upward, and
                // both use the same open tray.
                boolean up = kind.equals("update");
                canvas.drawLine(12, up ? 16 : 3, 12, up ? 4 : 14, paint);
                path.moveTo(8, up ? 8 : 10); path.lineTo(12, up ? 4 : 14); path.lineTo(16, up ? 8 : 10);
                path.moveTo(5, 16); path.lineTo(5, 20); path.lineTo(19, 20); path.lineTo(19, 16);
            } else if (kind.equals("archive")) {
                canvas.drawRoundRect(5, 3, 19, 21, 2, 2, paint);
                canvas.drawLine(10, 4, 10, 15, paint);
                for (int y = 5; y < 15; y += 3) canvas.drawLine(10, y, 13, y, paint);
                canvas.drawRect(10, 15, 14, 18, paint);
            } else if (kind.equals("wish")) {
                path.moveTo(5, 4); path.lineTo(21, 4); path.lineTo(21, 18);
                path.lineTo(9, 18); path.lineTo(4, 21); path.lineTo(4, 18);
                path.lineTo(3, 18); path.lineTo(3, 4); path.close();
                canvas.drawLine(7, 9, 17, 9, paint);
                canvas.drawLine(7, 13, 13, 13, paint);
            } else if (kind.equals("support")) {
                canvas.drawArc(4, 3, 20, 19, 180, 180, false, paint);
                canvas.drawRect(3, 12, 7, 18, paint); canvas.drawRect(17, 12, 21, 18, paint);
                path.moveTo(20, 18); path.cubicTo(20, 21, 17, 21, 14, 21);
            } else {
                canvas.drawCircle(12, 12, 9, paint); canvas.drawLine(12, 11, 12, 17, paint);
                canvas.drawCircle(12, 7, .5f, paint);
            }
            canvas.drawPath(path, paint); canvas.restoreToCount(saved);
        }
    }

    /**
     * One-pixel divider along the top edge, used as the background of rows that need a separator
     * line. Alpha and colour filters are ignored.
     */
    private final class TopLine extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        @Override public void draw(Canvas canvas) { paint.setColor(0x40513547); paint.setStrokeWidth(dp(1)); canvas.drawLine(0, dp(.5f), getBounds().right, dp(.5f), paint); }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

}
