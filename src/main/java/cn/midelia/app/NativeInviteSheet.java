/*
 * Builds and runs a full-screen invite screen that shows the user's invite code, a QR image, the
 * invited count and two share buttons, and opens rules and records panels on top of it. The flow
 * calls `changed()` on updates, and `paint()` rebuilds every view state from `flow.snapshot()`
 * plus a few local flags. QR and poster bitmaps are rendered on a single background thread, then
 * posted back to the main thread. There they are used only if the session is still current and the
 * share URL still matches. The `opening` counter is bumped on each show and dismissal, so delayed
 * callbacks from an older opening do nothing. `close()` is final: it marks the sheet closed and
 * shuts down the worker.
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Listens to the invite flow and owns every view it creates; all methods are meant to run on the
 * main thread, with only bitmap rendering moved to `worker`.
 */
final class NativeInviteSheet implements NativeInviteFlow.Listener {
    private final Activity activity;
    private final NativeInviteFlow flow;
    private final Runnable bind;
    private final BooleanSupplier phoneVerified;
    /**
     * Main-thread handler; worker results and the retry and feedback timers are all posted here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so QR and poster renders run one at a time in the order queued; after `close()`
     * shuts it down, `paint` and `poster` avoid submitting by checking `current()`, which is false
     * once `closed` is set.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The main screen while it is open; it is set back to null in that screen's own dismiss
     * callback, not when dismissal starts.
     */
    private NativeGrowthPanel panel;
    /**
     * Overlay currently shown above the main screen (rules or records); while non-null,
     * `mainActive()` is false and main-screen actions are ignored.
     */
    private NativeGrowthPanel child;
    private NativeInviteRecordsSheet recordsSheet;
    private LinearLayout codeRow;
    private TextView code;
    private TextView copy;
    private TextView share;
    private TextView backup;
    private TextView state;
    private TextView invitedCount;
    private View codeSkeleton;
    private ImageView qr;
    /**
     * Cached QR bitmap, paired with `qrIdentity`, the share URL it was rendered for; it survives a
     * dismissal while the session stays current and is recycled only in `clearQr` or when
     * replaced.
     */
    private Bitmap qrBitmap;
    /**
     * Pending repaint that re-enables the retry button once the flow's refresh cooldown has
     * passed.
     */
    private Runnable retryEnable;
    /**
     * Pending task that clears `actionMessage` 2500 ms after it was shown.
     */
    private Runnable feedbackEnd;
    /**
     * Short-lived feedback text; in `paintStatus` it outranks every status text except the
     * poster-in-progress one.
     */
    private String actionMessage = "";
    private String qrIdentity = "";
    /**
     * Code last put on the clipboard; the copy icon shows a check only while this equals the
     * current code, so a new code shows the copy icon again.
     */
    private String copiedCode = "";
    /**
     * `elapsedRealtime` of the last successful link share, or -1 for none; used for a 750 ms tap
     * debounce.
     */
    private long linkShareAt = -1L;
    /**
     * True from queuing a QR render until its result is handled, so `paint` never queues a second
     * one meanwhile.
     */
    private boolean qrBusy;
    /**
     * True while a share poster is being built or shared; both share buttons stay disabled until
     * `finishPoster` clears it.
     */
    private boolean actionBusy;
    /**
     * Set only by `close()` and never reset; once true, `current()` is false and repaints and
     * timers do nothing.
     */
    private boolean closed;
    /**
     * Generation counter, bumped on `show`, on dismissal of the current screen and in `dismiss`.
     * Callbacks capture it and do nothing if it has changed since.
     */
    private int opening;

    /**
     * Without a phone check supplied, the phone counts as unverified, so an enabled flow with no
     * code offers binding instead of retry.
     */
    NativeInviteSheet(Activity activity, NativeInviteFlow flow, Runnable bind) {
        this(activity, flow, bind, () -> false);
    }

    NativeInviteSheet(Activity activity, NativeInviteFlow flow, Runnable bind,
                      BooleanSupplier phoneVerified) {
        this.activity = activity;
        this.flow = flow;
        this.bind = bind;
        this.phoneVerified = phoneVerified;
    }

    /**
     * The sheet stays valid only while it is not closed and the session is verified and still
     * belongs to the owner this flow was made for; every user action and repaint checks this
     * first.
     */
    private boolean current() {
        return !closed
                && flow.session().snapshot().verified
                && flow.session().snapshot().owner() == flow.owner();
    }

    boolean isShowing() {
        return panel != null && panel.showing();
    }

    /**
     * Ignored when the session is not current or the screen is already up; `qrBitmap` is kept, so
     * a QR cached for the same URL is reused without rendering again.
     */
    void show() {
        if (!current() || isShowing()) return;
        // A previous screen that is still animating out is finished at once, so its dismiss
        // callback runs before the new screen is set up.
        if (panel != null) panel.finishClosingScreen();
        // Invalidates timers and poster callbacks captured during an earlier opening.
        opening++;
        actionBusy = false;
        linkShareAt = -1L;
        actionMessage = "";
        copiedCode = "";
        panel = NativeGrowthPanel.screen(activity, "分享邀请", () -> {
        });
        // Captured so the dismiss callback can tell whether `panel` still refers to this screen or
        // a later `show` has already replaced it.
        NativeGrowthPanel screen = panel;
        panel.backAction = this::dismiss;
        panel.headerAction("详细规则", this::rules);
        panel.onDismiss(() -> {
            // Detaches the bitmap from this screen's image view, so the view no longer draws it
            // once `clearQr` recycles it.
            View qrView = screen.root.findViewWithTag("invite-qr");
            if (qrView instanceof ImageView) {
                ((ImageView) qrView).setImageDrawable(null);
            }
            // Teardown runs only for the screen that is still current, so a stale screen closing
            // late cannot null out or reset a newer one.
            if (this.panel == screen) {
                this.panel = null;
                opening++;
                cancelRetry();
                clearFeedback();
                dismissChild();
            }
            // The cached QR is kept across dismissals for the same session and dropped only once
            // the session is no longer current.
            if (!current()) clearQr();
        });
        GiftMark gift = new GiftMark();
        gift.setContentDescription("推荐好友，领积分");
        panel.body.addView(gift, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(80)));
        TextView hero = panel.text("推荐好友，领积分", 20, 0xFFFFEEE8);
        hero.setTag("invite-hero");
        hero.setTypeface(null, Typeface.BOLD);
        hero.setGravity(Gravity.CENTER);
        hero.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        panel.add(panel.body, hero, 4);
        TextView heroSub = panel.text("好友首次验证手机号，领取300积分新人礼",
                13, 0xFFDFC1CF);
        heroSub.setGravity(Gravity.CENTER);
        heroSub.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        panel.add(panel.body, heroSub, 8);
        LinearLayout card = panel.column();
        card.setTag("invite-main-card");
        card.setPadding(panel.dp(14), panel.dp(12), panel.dp(14), panel.dp(10));
        card.setBackground(panel.background(0xFF4B2B3E, 0xFF2D2132, 20, 0xFF9B607C));
        panel.add(panel.body, card, 16);
        // `CodeHeader` moves the copy icon so it sits right after the end of the code text instead
        // of at the row's far end.
        codeRow = new CodeHeader();
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout codeStack = panel.column();
        codeStack.addView(panel.text("邀请码", 11, 0xFFDFBFCE),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        // Stacks the code text and a placeholder bar in one frame; `paint` toggles which of the
        // two is visible.
        FrameLayout codeBody = new FrameLayout(activity);
        code = panel.text("暂未获取", 23, 0xFFFFD5E4);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        code.setGravity(Gravity.CENTER_VERTICAL);
        code.setSingleLine(true);
        code.setHorizontallyScrolling(false);
        // Long invite codes must stay on one line even on small screens.
        code.setAutoSizeTextTypeUniformWithConfiguration(14, 23, 1,
                TypedValue.COMPLEX_UNIT_SP);
        code.setTag("invite-code");
        codeBody.addView(code, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        codeSkeleton = new View(activity);
        codeSkeleton.setBackground(panel.background(
                0xFF795165, 0xFF503448, 6, 0xFF795165));
        FrameLayout.LayoutParams codeSkeletonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, panel.dp(18),
                Gravity.CENTER_VERTICAL);
        codeSkeletonParams.rightMargin = panel.dp(8);
        codeBody.addView(codeSkeleton, codeSkeletonParams);
        codeStack.addView(codeBody,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(34)));
        codeRow.addView(codeStack, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // When there is a code it draws a copy or check icon; otherwise it shows a short text
        // label and acts as a retry or bind button (see `paintStatus`).
        copy = new CopyIcon();
        copy.setTextSize(12);
        copy.setTextColor(0xFFEFB4C8);
        copy.setGravity(Gravity.CENTER);
        copy.setContentDescription("复制邀请码");
        copy.setFocusable(true);
        copy.setOnClickListener(v -> copy());
        NativeDisclosure.styleTrigger(copy);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(panel.dp(44), panel.dp(44));
        copyParams.leftMargin = panel.dp(8);
        codeRow.addView(copy, copyParams);
        ((CodeHeader) codeRow).bind(code, copy);
        TextView records = panel.link("邀请记录 ›", this::records);
        records.setTextSize(12);
        records.setPadding(panel.dp(6), 0, 0, 0);
        codeRow.addView(records, new LinearLayout.LayoutParams(panel.dp(78), panel.dp(44)));
        card.addView(codeRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(56)));
        // Narrow phones get a smaller QR target.
        boolean compact = activity.getResources().getConfiguration().screenWidthDp <= 340;
        // The frame's 8 dp padding on each side is why its size below is `qrSize + 16`, e.g. 216
        // dp by 216 dp on normal widths.
        int qrSize = compact ? 176 : 200;
        FrameLayout qrFrame = new QrFrame();
        qrFrame.setTag("invite-qr-frame");
        qrFrame.setPadding(panel.dp(8), panel.dp(8), panel.dp(8), panel.dp(8));
        qr = new ImageView(activity);
        qr.setTag("invite-qr");
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setContentDescription("漫绘邀请二维码，邀请码自动带入");
        qrFrame.addView(qr, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                panel.dp(qrSize + 16), panel.dp(qrSize + 16));
        qrParams.gravity = Gravity.CENTER_HORIZONTAL;
        qrParams.topMargin = panel.dp(16);
        card.addView(qrFrame, qrParams);
        // Keeps a dash until the flow has loaded, then shows the qualified count.
        invitedCount = panel.text("已邀请人数：—", 13, 0xFFDFBFCE);
        invitedCount.setGravity(Gravity.CENTER);
        invitedCount.setSingleLine(true);
        invitedCount.setHorizontallyScrolling(false);
        invitedCount.setAutoSizeTextTypeUniformWithConfiguration(
                11, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        invitedCount.setTag("invite-count");
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(52));
        countParams.topMargin = panel.dp(8);
        card.addView(invitedCount, countParams);
        // Two equal-weight buttons, link share on the left and QR poster share on the right,
        // separated by 10 dp.
        LinearLayout actionRow = new LinearLayout(activity);
        backup = panel.button("链接分享", this::linkActions, true);
        share = panel.button("二维码分享", this::qrActions, true);
        actionRow.addView(backup, new LinearLayout.LayoutParams(
                0, panel.dp(52), 1));
        LinearLayout.LayoutParams qrShareParams = new LinearLayout.LayoutParams(
                0, panel.dp(52), 1);
        qrShareParams.leftMargin = panel.dp(10);
        actionRow.addView(share, qrShareParams);
        panel.add(panel.footer, actionRow, 10);
        // Lift the footer by a share of the screen height (less on short screens),
        // never by less than 56dp.
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Example at density 3 with 2400 px height: 288 − 36 = 252, under the 300 px cap. At 800
        // dp tall there is no 0.6 reduction, and the padding is max(168, 252) = 252 px.
        int footerDrop = Math.min(panel.dp(100),
                Math.round(screenHeight * 0.12f) - panel.dp(12));
        footerDrop = Math.max(0, footerDrop);
        int configuredHeight = activity.getResources().getConfiguration().screenHeightDp;
        // Example at density 2.5 with 1600 px height (640 dp): min(250, 192 − 30) = 162, reduced
        // to 97 because 640 < 720, then raised to the 140 px floor.
        if (configuredHeight < 720) footerDrop = Math.round(footerDrop * 0.6f);
        int reservedGesture = Math.max(panel.dp(56), footerDrop);
        panel.footer.setPadding(0, 0, 0, reservedGesture);
        // Feedback line in the bottom notice; as a polite live region, accessibility services read
        // each new message.
        state = panel.text("", 12, 0xFFF7D4E2);
        state.setTag("invite-action-feedback");
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        state.setVisibility(View.INVISIBLE);
        panel.bottomNotice(state, 24);
        // Asks the flow to refresh before the first paint, so the screen opens showing loading or
        // current state rather than an empty card.
        flow.ensureFresh();
        paint();
        panel.show();
    }

    /**
     * True only when the main screen is up and no overlay covers it; each button handler returns
     * early otherwise.
     */
    private boolean mainActive() {
        return isShowing() && child == null;
    }

    /**
     * For the inner view classes, which draw using the activity's density rather than through
     * `panel`.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public void changed() {
        if (!current()) {
            dismiss();
            return;
        }
        if (isShowing()) paint();
        if (recordsSheet != null) recordsSheet.changed();
    }

    private boolean hasCode(NativeInviteFlow.Snapshot snapshot) {
        // A usable code needs the feature enabled and both a code and a share URL; if either
        // string is empty, every share path falls back to `unavailable()`.
        return snapshot.enabled && !snapshot.code.isEmpty() && !snapshot.shareUrl.isEmpty();
    }

    /**
     * Derives every visible state from one flow snapshot plus `actionBusy`; it is safe to call
     * repeatedly because `set` and `bindQr` skip work when nothing changed.
     */
    void paint() {
        if (closed || panel == null) return;
        if (!current()) {
            dismiss();
            return;
        }
        NativeInviteFlow.Snapshot snapshot = flow.snapshot();
        boolean ready = hasCode(snapshot);
        set(code, ready ? snapshot.code
                : snapshot.checking ? "正在读取" : "暂未获取");
        // While the first load is pending, the skeleton stands in for the code text.
        code.setVisibility(snapshot.loaded || !snapshot.checking
                ? View.VISIBLE : View.INVISIBLE);
        codeSkeleton.setVisibility(snapshot.loaded || !snapshot.checking ? View.GONE : View.VISIBLE);
        set(share, ready ? "二维码分享"
                : snapshot.enabled && !phoneVerified.getAsBoolean()
                ? "先绑定手机号" : "二维码分享");
        share.setEnabled(!actionBusy);
        backup.setEnabled(!actionBusy);
        paintStatus(snapshot);
        // Drops the cached QR when no code is ready, when the bitmap was recycled elsewhere, or
        // when the share URL changed, so a QR for an old link is never shown.
        if (!ready || (qrBitmap != null
                && (qrBitmap.isRecycled() || !snapshot.shareUrl.equals(qrIdentity)))) {
            clearQr();
        }
        // Reuses the cache when possible; otherwise starts one render. If the URL changes
        // mid-render, the result handler discards it and repaints, which starts a render for the
        // new URL.
        if (ready && cachedQr(snapshot.shareUrl)) {
            bindQr();
        } else if (ready && !qrBusy) {
            renderQr(snapshot);
        }
    }

    /**
     * A cache hit needs a live bitmap made for exactly this share URL.
     */
    private boolean cachedQr(String shareUrl) {
        return qrBitmap != null && !qrBitmap.isRecycled()
                && shareUrl.equals(qrIdentity);
    }

    /**
     * Sets the bitmap only when the view is not already drawing this exact bitmap, so repeated
     * paints do not reassign the image each time.
     */
    private void bindQr() {
        if (qr == null || qrBitmap == null || qrBitmap.isRecycled()) return;
        Drawable drawable = qr.getDrawable();
        if (!(drawable instanceof BitmapDrawable)
                || ((BitmapDrawable) drawable).getBitmap() != qrBitmap) {
            qr.setImageBitmap(qrBitmap);
        }
    }

    /**
     * Clears the view's image before any recycle, so the view never draws a recycled bitmap.
     */
    private void detachQr() {
        if (qr != null && qr.getDrawable() != null) qr.setImageBitmap(null);
    }

    /**
     * Order matters: detach first, then recycle, then forget the bitmap and URL so `cachedQr` can
     * never match an old entry.
     */
    private void clearQr() {
        detachQr();
        if (qrBitmap != null && !qrBitmap.isRecycled()) qrBitmap.recycle();
        qrBitmap = null;
        qrIdentity = "";
    }

    /**
     * Uses the captured snapshot's code and URL on the worker. Example: 200 dp at density 3 gives
     * 600 × 2 = 1200 px; 176 dp at density 0.75 gives 132 × 2 = 264, raised to the 288 px floor.
     */
    private void renderQr(NativeInviteFlow.Snapshot snapshot) {
        qrBusy = true;
        String identity = snapshot.shareUrl;
        boolean compact = activity.getResources().getConfiguration().screenWidthDp <= 340;
        int logical = compact ? 176 : 200;
        int pixels = Math.max(288, panel.dp(logical) * 2);
        worker.execute(() -> {
            Bitmap rendered;
            try {
                // Any runtime failure while rendering becomes a null result, handled on the main
                // thread as "not generated".
                rendered = NativeInviteQr.qr(activity.getApplicationContext(),
                        snapshot.code, identity, pixels);
            } catch (RuntimeException ignored) {
                rendered = null;
            }
            final Bitmap result = rendered;
            ui.post(() -> {
                // Cleared first so the `paint()` call below can start a fresh render when the URL
                // has moved on.
                qrBusy = false;
                NativeInviteFlow.Snapshot latest = flow.snapshot();
                // The result is used only if the session is still current and the latest snapshot
                // still has a code with the same URL it was rendered for; otherwise it is
                // recycled.
                if (!current() || !hasCode(latest)
                        || !latest.shareUrl.equals(identity)) {
                    if (result != null) result.recycle();
                    if (!current()) clearQr();
                    else if (isShowing()) paint();
                } else if (result != null) {
                    // Recycles any older cached bitmap before storing the new one with its URL.
                    clearQr();
                    qrBitmap = result;
                    qrIdentity = identity;
                    if (isShowing()) bindQr();
                } else if (isShowing()) {
                    // A failed render is not retried here; the next `paint` tries again, because
                    // the cache is still empty and `qrBusy` is false.
                    message("二维码暂未生成，可先分享链接");
                }
            });
        });
    }

    private static void set(TextView view, String value) {
        // Skips `setText` when the text is equal, so unchanged repaints do not reset the view or
        // fire text listeners such as the one in `CodeHeader`.
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    private void paintStatus(NativeInviteFlow.Snapshot snapshot) {
        if (panel == null) return;
        // Priority, highest first: poster in progress, transient message, feature closed after
        // load, load error, then nothing; an empty result hides the notice, as does any open
        // overlay.
        String capability = actionBusy ? "正在准备分享图片"
                : !actionMessage.isEmpty() ? actionMessage
                : snapshot.loaded && !snapshot.enabled ? "邀请活动暂未开放"
                : !snapshot.error.isEmpty() ? "邀请信息暂未获取，可点重试" : "";
        panel.showBottomNotice(capability, !capability.isEmpty() && mainActive());
        set(invitedCount, snapshot.loaded
                ? "已邀请人数：" + snapshot.qualified + "人" : "已邀请人数：—");
        invitedCount.setVisibility(View.VISIBLE);
        boolean ready = hasCode(snapshot);
        boolean copiedCurrent = ready && snapshot.code.equals(copiedCode);
        set(copy, ready ? "" : snapshot.checking ? "…" : snapshot.enabled
                && !phoneVerified.getAsBoolean() ? "绑定" : "重试");
        copy.setSelected(copiedCurrent);
        copy.setContentDescription(copiedCurrent ? "邀请码已复制"
                : ready ? "复制邀请码"
                : snapshot.checking ? "正在获取邀请码"
                : snapshot.enabled && !phoneVerified.getAsBoolean()
                ? "绑定手机号后获取邀请码" : "重试获取邀请码");
        // Without a code, the button is enabled only when nothing is loading and the refresh
        // cooldown is zero, so retry cannot be tapped during the cooldown.
        copy.setEnabled(ready || (!snapshot.checking && snapshot.refreshSeconds == 0));
        cancelRetry();
        // Example: refreshSeconds 5 schedules a repaint after 5000 ms. If the cooldown is still
        // above zero then, the repaint schedules itself again; a new opening's token stops an old
        // one.
        if (!ready && !snapshot.checking && snapshot.refreshSeconds > 0) {
            int token = opening;
            retryEnable = () -> {
                retryEnable = null;
                if (!closed && token == opening) paintStatus(flow.snapshot());
            };
            ui.postDelayed(retryEnable, snapshot.refreshSeconds * 1000L);
        }
    }

    private void cancelRetry() {
        if (retryEnable != null) ui.removeCallbacks(retryEnable);
        retryEnable = null;
    }

    /**
     * Clears the message as well as the timer, so callers must repaint if the notice should
     * change.
     */
    private void clearFeedback() {
        if (feedbackEnd != null) ui.removeCallbacks(feedbackEnd);
        feedbackEnd = null;
        actionMessage = "";
    }

    private void message(String value) {
        // Returns early when the sheet is closed or not shown, or when
        // `NativeTransientFeedback.allow` refuses this message for the feedback view.
        if (closed || panel == null
                || !NativeTransientFeedback.allow(state, value, 2500L)) return;
        // A new message replaces any earlier one and restarts the 2500 ms clear timer, so
        // back-to-back messages do not cut each other short.
        clearFeedback();
        actionMessage = value;
        paintStatus(flow.snapshot());
        int token = opening;
        feedbackEnd = () -> {
            feedbackEnd = null;
            if (closed || opening != token) return;
            actionMessage = "";
            paintStatus(flow.snapshot());
        };
        ui.postDelayed(feedbackEnd, 2500L);
    }

    private void copyCode(String value) {
        // Gated by `NativeTransientFeedback.action` with a key that includes the code, so whether
        // a copy runs is decided per code value.
        if (!NativeTransientFeedback.action(activity, "copy-invite:" + value)) return;
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // A missing clipboard service is turned into an exception so it takes the same failure
            // message as a failed `setPrimaryClip`.
            if (clipboard == null) throw new IllegalStateException();
            clipboard.setPrimaryClip(ClipData.newPlainText("邀请码", value));
            copiedCode = value;
            // Drops any pending message so the repaint shows the check icon with no stale notice
            // text.
            clearFeedback();
            paintStatus(flow.snapshot());
            copy.announceForAccessibility("邀请码已复制");
        } catch (RuntimeException ignored) {
            message("暂时无法复制，请稍后重试");
        }
    }

    /**
     * Handles share or copy taps that have no code: an unverified phone closes the sheet and runs
     * the bind callback; otherwise it shows a loading or retry message.
     */
    private void unavailable() {
        NativeInviteFlow.Snapshot snapshot = flow.snapshot();
        if (snapshot.enabled && !phoneVerified.getAsBoolean()) {
            dismiss();
            bind.run();
            return;
        }
        message(snapshot.checking ? "邀请信息仍在读取，请稍候"
                : "邀请码暂未获取，可点重试");
    }

    private void copy() {
        if (!mainActive()) return;
        if (!current()) {
            dismiss();
            return;
        }
        NativeInviteFlow.Snapshot snapshot = flow.snapshot();
        // Example: an enabled flow with a code copies it. A closed flow that is idle with no
        // cooldown triggers `flow.refresh()`. Checking, a cooldown, or an unverified phone on an
        // enabled flow goes to `unavailable()`.
        if (hasCode(snapshot)) copyCode(snapshot.code);
        else if (snapshot.enabled && !phoneVerified.getAsBoolean()
                || snapshot.checking || snapshot.refreshSeconds != 0) {
            unavailable();
        } else {
            flow.refresh();
        }
    }

    private NativeGrowthPanel child(String title) {
        // Only one overlay exists at a time; opening one first closes any other, including the
        // records sheet.
        dismissChild();
        child = new NativeGrowthPanel(activity, title, () -> {
        }).over(panel);
        // Hides the feedback line while the overlay covers it; the dismiss callback below repaints
        // status so it can come back.
        state.setVisibility(View.INVISIBLE);
        NativeGrowthPanel opened = child;
        opened.fadePrompt();
        opened.backAction = opened::dismiss;
        opened.onDismiss(() -> {
            // Repaints only if this overlay is still the current child, so an overlay replaced by
            // another does not clear the newer one.
            if (child == opened) {
                child = null;
                paintStatus(flow.snapshot());
            }
        });
        return opened;
    }

    private void dismissChild() {
        if (recordsSheet != null) recordsSheet.dismiss(false);
        // `child` is nulled before the overlay is closed, so its dismiss callback sees a mismatch
        // and skips the repaint.
        NativeGrowthPanel old = child;
        child = null;
        if (old != null) old.dismissOverlay(false);
    }

    private void rules() {
        if (!current() || !mainActive()) return;
        NativeGrowthPanel rules = child("邀请规则");
        NativeInviteFlow.Snapshot snapshot = flow.snapshot();
        // Without tiered rewards, a status line above the tier table shows the flat reward, a
        // checking note, or a closed note.
        if (!snapshot.tiered) {
            TextView base = rules.text(snapshot.loaded && snapshot.enabled
                    ? "当前每位300积分 · 阶梯奖励待开放"
                    : snapshot.checking ? "当前奖励正在核对" : "当前活动尚未开放", 13, 0xFFD8BCCB);
            rules.add(rules.body, base, 6);
        }
        String[] labels = {"第1—5位", "第6—10位", "第11—20位", "第21位起"};
        int[] starts = {1, 6, 11, 21};
        for (int i = 0; i < labels.length; i++) {
            // Rewards come from `NativeInviteFlow.rewardFor` at each tier's first position (1, 6,
            // 11, 21); each label string must stay in step with its start.
            int reward = NativeInviteFlow.rewardFor(starts[i]);
            // A row is highlighted when tiers are on and its reward equals the reward for the
            // inviter's next invite.
            boolean current = snapshot.tiered && snapshot.nextInviterReward == reward;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(rules.dp(14), rules.dp(13), rules.dp(14), rules.dp(13));
            row.setBackground(rules.background(current ? 0xFF633347 : 0xFF382736,
                    0xFF302331, 12, current ? 0xFFBF7894 : 0xFF674859));
            row.addView(rules.text(labels[i], 14, 0xFFF3DFE8),
                    new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(rules.text("+" + reward + " 积分 / 位", 14, 0xFFFFC5DC),
                    new LinearLayout.LayoutParams(-2, -2));
            rules.add(rules.body, row, 8);
        }
        TextView footnote = rules.text("好友首次验证手机号并确认邀请码后生效，新人领300积分",
                13, 0xFFD8BCCB);
        footnote.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        rules.add(rules.body, footnote, 16);
        rules.show();
    }

    private void linkActions() {
        if (!mainActive() || actionBusy) return;
        if (!current()) {
            dismiss();
            return;
        }
        NativeInviteFlow.Snapshot snapshot = flow.snapshot();
        if (!hasCode(snapshot)) {
            unavailable();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Debounce: with a share at 10000 ms, a tap at 10500 ms is ignored and one at 10800 ms
        // goes through. Failed attempts do not set the timestamp.
        if (linkShareAt >= 0 && now - linkShareAt < 750) return;
        try {
            String text = "✨ 漫绘 · 发现喜欢的国风图集与视频\n"
                    + "先看高清预览，再选择喜欢的作品\n"
                    + "🎁 通过链接注册并首次验证手机号，可领300积分新人礼\n"
                    + snapshot.shareUrl;
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享漫绘"));
            // Recorded only after the chooser started without throwing.
            linkShareAt = now;
            message("已打开分享选择");
        } catch (ActivityNotFoundException | SecurityException ignored) {
            message("分享暂不可用，请稍后再试");
        }
    }

    private void qrActions() {
        if (!mainActive() || actionBusy) return;
        if (!current()) {
            dismiss();
            return;
        }
        NativeInviteFlow.Snapshot snapshot = flow.snapshot();
        if (!hasCode(snapshot)) {
            unavailable();
            return;
        }
        poster(snapshot, share);
    }

    /**
     * Resets the busy state only for the same opening and screen; `show` resets `actionBusy` for
     * any newer one.
     */
    private void finishPoster(NativeGrowthPanel owner, int token) {
        if (closed || opening != token || panel != owner) return;
        actionBusy = false;
        if (isShowing()) paint();
    }

    private void poster(NativeInviteFlow.Snapshot snapshot, TextView button) {
        // Refuses a second run while one is in progress, and refuses if the URL changed since the
        // snapshot was taken.
        if (actionBusy || !current() || !mainActive()
                || !flow.snapshot().shareUrl.equals(snapshot.shareUrl)) return;
        actionBusy = true;
        // Buttons are disabled at once instead of waiting for a repaint, so a quick second tap
        // finds them off.
        share.setEnabled(false);
        backup.setEnabled(false);
        message("正在准备分享图片");
        NativeGrowthPanel owner = panel;
        int token = opening;
        // Re-checked after rendering and during sharing: the same opening and screen, no overlay,
        // a current session and an unchanged URL; if any fails, the result is quietly dropped.
        BooleanSupplier allowed = () -> current() && opening == token
                && panel == owner && mainActive()
                && flow.snapshot().shareUrl.equals(snapshot.shareUrl);
        worker.execute(() -> {
            Bitmap rendered;
            try {
                rendered = NativeInviteQr.render(activity.getApplicationContext(),
                        snapshot.code, snapshot.shareUrl);
            } catch (RuntimeException ignored) {
                rendered = null;
            }
            final Bitmap result = rendered;
            ui.post(() -> {
                // A stale poster is recycled and the busy state is cleared, without any message.
                if (!allowed.getAsBoolean()) {
                    if (result != null) result.recycle();
                    finishPoster(owner, token);
                    return;
                }
                if (result == null) {
                    finishPoster(owner, token);
                    message("卡片暂未生成，可先使用链接分享");
                    return;
                }
                // The sharing step receives the same check; its callback recycles the poster,
                // clears the busy state, and shows the result message only if the screen is still
                // valid.
                NativeInviteQr.share(activity, result, allowed, (ok, resultMessage) -> {
                    result.recycle();
                    finishPoster(owner, token);
                    if (!allowed.getAsBoolean()) return;
                    message(resultMessage);
                });
            });
        });
    }

    private void records() {
        if (!mainActive()) return;
        if (!current()) {
            dismiss();
            return;
        }
        // Closes any other overlay and hides the feedback line before showing records.
        dismissChild();
        state.setVisibility(View.INVISIBLE);
        // Created once and reused on later taps; its dismiss callback frees `child` only when the
        // closing panel is the one recorded as the child.
        if (recordsSheet == null) {
            recordsSheet = new NativeInviteRecordsSheet(activity, flow, this::current,
                    () -> {
                        if (recordsSheet != null && child == recordsSheet.panel) {
                            child = null;
                            paintStatus(flow.snapshot());
                        }
                    });
        }
        child = recordsSheet.show(panel);
    }

    /**
     * `closed` is set first so that `dismiss`, the dismiss callbacks and any posted results see a
     * non-current sheet; `shutdownNow` then interrupts a running render and drops any that are
     * queued.
     */
    void close() {
        closed = true;
        dismiss();
        if (recordsSheet != null) recordsSheet.close();
        worker.shutdownNow();
    }

    /**
     * Cancels the timers, closes overlays and bumps `opening`; the screen's own dismiss callback
     * finishes the teardown. With no screen, only the QR cache is dropped, and only when the
     * session is no longer current.
     */
    void dismiss() {
        cancelRetry();
        clearFeedback();
        dismissChild();
        NativeGrowthPanel old = panel;
        opening++;
        if (old != null) old.dismiss();
        else if (!current()) clearQr();
    }

    /**
     * Draws its icon only when it has no text; with text (retry, bind, loading) it renders like a
     * normal text view, and accessibility services report it as a button.
     */
    private final class CopyIcon extends TextView {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        CopyIcon() {
            super(activity);
            setIncludeFontPadding(false);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return Button.class.getName();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!TextUtils.isEmpty(getText())) {
                super.onDraw(canvas);
                return;
            }
            // The icon is drawn in a 22-unit box, scaled to 22 dp and centered; at density 3 that
            // is 66 px with a scale of 3.
            float size = dp(22);
            int save = canvas.save();
            canvas.translate((getWidth() - size) * 0.5f, (getHeight() - size) * 0.5f);
            canvas.scale(size / 22f, size / 22f);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(1.7f);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);
            ink.setColor(0xFFEFB4C8);
            Path check = null;
            // Selected, meaning the current code was copied, draws a check mark; otherwise it
            // draws the front sheet as a rounded rectangle.
            if (isSelected()) {
                check = new Path();
                check.moveTo(4, 11);
                check.lineTo(9, 16);
                check.lineTo(18, 6);
            } else {
                canvas.drawRoundRect(4, 6, 15, 19, 2, 2, ink);
            }
            // In the copy state this path adds the back sheet's top and right edges with a rounded
            // corner.
            Path path = check != null ? check : new Path();
            if (check == null) {
                path.moveTo(8, 3);
                path.lineTo(17, 3);
                path.quadTo(19, 3, 19, 5);
                path.lineTo(19, 15);
            }
            canvas.drawPath(path, ink);
            canvas.restoreToCount(save);
        }
    }

    /**
     * After the normal layout pass, moves the action view to just past the measured end of the
     * value text, never further right than its usual slot.
     */
    private final class CodeHeader extends LinearLayout {
        private TextView value;
        private TextView action;

        CodeHeader() {
            super(activity);
        }

        void bind(TextView value, TextView action) {
            this.value = value;
            this.action = action;
            // Requests a new layout whenever the text string changes, so `onLayout` runs again and
            // the icon follows the new text end even if the text view's own size stays the same.
            value.addTextChangedListener(new TextWatcher() {
                private String previous = value.getText().toString();

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String next = s.toString();
                    if (!TextUtils.equals(previous, next)) {
                        previous = next;
                        requestLayout();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (value == null || action == null) return;
            // The value's bounds in this header's coordinates give where the text starts.
            Rect bounds = new Rect(0, 0, value.getWidth(), value.getHeight());
            offsetDescendantRectToMyCoords(value, bounds);
            float textEnd = bounds.left + value.getCompoundPaddingLeft()
                    + value.getPaint().measureText(value.getText().toString());
            // Example: text starting at 0 px with no padding, 300 px wide, at density 3, gives 300
            // + 24 = 324 px; with the normal slot at 600 px, the icon moves to 324.
            int targetLeft = Math.round(textEnd) + dp(8);
            int overflowLeft = Math.min(action.getLeft(), targetLeft);
            int targetTop = bounds.centerY() - action.getMeasuredHeight() / 2;
            // Centers the action on the value vertically, clamped so it stays inside the header's
            // height.
            targetTop = Math.max(0, Math.min(getHeight() - action.getMeasuredHeight(), targetTop));
            action.layout(overflowLeft, targetTop,
                    overflowLeft + action.getMeasuredWidth(),
                    targetTop + action.getMeasuredHeight());
        }
    }

    /**
     * Draws four rounded corner brackets around the QR image; it is hidden from accessibility
     * because the image has its own description.
     */
    private final class QrFrame extends FrameLayout {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        QrFrame() {
            super(activity);
            // `FrameLayout` skips `onDraw` by default; without this line the brackets would not
            // appear.
            setWillNotDraw(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            ink.setStyle(Paint.Style.STROKE);
            ink.setColor(0xFFD48CA9);
            ink.setStrokeWidth(dp(3));
            ink.setStrokeCap(Paint.Cap.ROUND);
            float margin = dp(2);
            float length = dp(22);
            float radius = dp(8);
            // Each bracket is inset 2 dp, runs 22 dp along both edges, and turns with an 8
            // dp-radius quadratic curve.
            float right = getWidth() - margin;
            float bottom = getHeight() - margin;
            Path corners = new Path();
            corners.moveTo(margin, margin + length);
            corners.lineTo(margin, margin + radius);
            corners.quadTo(margin, margin, margin + radius, margin);
            corners.lineTo(margin + length, margin);
            corners.moveTo(right - length, margin);
            corners.lineTo(right - radius, margin);
            corners.quadTo(right, margin, right, margin + radius);
            corners.lineTo(right, margin + length);
            corners.moveTo(right, bottom - length);
            corners.lineTo(right, bottom - radius);
            corners.quadTo(right, bottom, right - radius, bottom);
            corners.lineTo(right - length, bottom);
            corners.moveTo(margin + length, bottom);
            corners.lineTo(margin + radius, bottom);
            corners.quadTo(margin, bottom, margin, bottom - radius);
            corners.lineTo(margin, bottom - length);
            canvas.drawPath(corners, ink);
        }
    }

    /**
     * Decorative gift drawing, hidden from accessibility since the headline beside it carries the
     * text.
     */
    private final class GiftMark extends View {
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        GiftMark() {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Designed in a 240 × 80 space centered on the view and scaled uniformly to fit; e.g.
            // 1080 × 240 px gives min(4.5, 3) = 3.
            float scale = Math.min(getWidth() / 240f, getHeight() / 80f);
            int save = canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(scale, scale);
            // Soft radial glow behind the box, fading to fully transparent at radius 76.
            ink.setShader(new RadialGradient(0, 0, 76,
                    new int[]{0x50DC86A5, 0x00DC86A5}, null, Shader.TileMode.CLAMP));
            canvas.drawOval(-100, -38, 100, 38, ink);
            ink.setShader(new LinearGradient(-30, -20, 35, 28,
                    new int[]{0xFFCF7298, 0xFF8C365F}, null, Shader.TileMode.CLAMP));
            // The box body and the wider lid above it share one gradient.
            canvas.drawRoundRect(-30, -7, 30, 30, 7, 7, ink);
            canvas.drawRoundRect(-34, -17, 34, -3, 5, 5, ink);
            ink.setShader(null);
            ink.setColor(0xFFFFD2B4);
            // Vertical ribbon across the lid and body, then a bow made of two cubic loops that
            // meet at the lid top.
            canvas.drawRoundRect(-5, -17, 5, 30, 2, 2, ink);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(4);
            Path bow = new Path();
            bow.moveTo(0, -15);
            bow.cubicTo(-34, -42, -33, -11, 0, -15);
            bow.cubicTo(34, -42, 33, -11, 0, -15);
            canvas.drawPath(bow, ink);
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(0xFFF8C7DC);
            star(canvas, -58, -11, 5);
            star(canvas, 57, 15, 4);
            star(canvas, 39, -28, 3);
            canvas.restoreToCount(save);
        }

        /**
         * Four-point sparkle: each quadratic curve's control point sits at a quarter radius, which
         * pulls the sides inward between the tips.
         */
        void star(Canvas canvas, float x, float y, float radius) {
            Path star = new Path();
            star.moveTo(x, y - radius);
            star.quadTo(x + radius * 0.25f, y - radius * 0.25f, x + radius, y);
            star.quadTo(x + radius * 0.25f, y + radius * 0.25f, x, y + radius);
            star.quadTo(x - radius * 0.25f, y + radius * 0.25f, x - radius, y);
            star.quadTo(x - radius * 0.25f, y - radius * 0.25f, x, y - radius);
            canvas.drawPath(star, ink);
        }
    }
}
