/*
 * Builds and runs two sheets: a support contact sheet and a points top-up screen. The top-up
 * screen shows the live balance, tier preview cards, an inline tip, a price chart and a records
 * modal. ContactChannels lays out the QQ and WeChat accounts with copy and QR actions, using the
 * live contacts snapshot when there is one and bundled assets otherwise. While the top-up screen
 * is showing, a points listener repaints the balance and a 30-second watch polls the store through
 * the main-thread handler; a detected credit stops the polling and posts a notice. The records
 * modal merges paged manual-receipt fetches from the transport with the points-history ledger. All
 * popups hang off the single `screen` panel, and clearPage resets the shared fields so that show
 * or showTopup can open again.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

final class NativeSupportSheet{
    /**
     * Colour constants for backgrounds, borders and text; PAGE also fills the channel tab strip
     * and each record row.
     */
    private static final int PAGE=0xFF241923,SURFACE=0xFF382633,EDGE=0xFF6D4D61,INK=0xFFF8EDF0,MUTED=0xFFD8C3CC;
    /**
     * QQ and WECHAT index every two-slot array here and in ContactChannels, and pick the channel
     * in contact(). BALANCE_WINDOW_MS caps how long polling runs after a watch starts.
     */
    private static final int QQ=0,WECHAT=1;private static final long BALANCE_WINDOW_MS=30_000;
    /**
     * A first-page receipt read older than this is repeated by refreshReceiptsIfDue, so polling
     * with the records modal open refetches at most once every five seconds.
     */
    private static final long RECEIPT_MAX_AGE_MS=5_000;
    /**
     * online is read fresh before each poll, contact refresh and receipt fetch, so going offline
     * stops those paths without any extra state.
     */
    private final Activity activity;private final NativePointsStore points;private final NativePointsHistory history;private final BooleanSupplier online;
    /**
     * copiedAccounts keeps the id last copied per channel, so the copy button keeps its copied
     * label across repaints until that channel's id changes.
     */
    private final NativeAccountTransport transport;private final NativeSupportContacts contacts;private final String[]copiedAccounts=new String[2];
    /**
     * Manual receipts fetched for receiptOwner, kept unique by id across pages; a page-1 reply or
     * an owner change clears them.
     */
    private final ArrayList<Receipt>receipts=new ArrayList<>();
    /**
     * Only one of qrPopup, pricePopup and records can be open at a time, because each opener
     * returns early while any of the others is non-null.
     */
    private NativeGrowthPanel screen,qrPopup,pricePopup,records;private View selectedTier,tipPanel;private TextView balance,tipContact,tipTrigger;
    /**
     * recordsDirty means the balance moved while records was closed, so the next open invalidates
     * history. reconcileReceipt asks for one forced balance watch after a new manual receipt.
     */
    private ContactChannels activeChannels;private LinearLayout recordList;private boolean closed,hasBalance,recordsDirty,reconcileReceipt,tipExpanded;
    private NativePointsHistory.Snapshot recordSnapshot;private NativeOrderRefreshControl balanceRefresh;private ValueAnimator balanceMotion;
    /**
     * receiptReadAt is -1 when receipts were never read or are marked stale. receiptRequest is a
     * generation counter that lets late transport replies be dropped. qrChannel is -1 while no QR
     * popup is open.
     */
    private long receiptOwner,shownOwner,shownBalance,receiptReadAt=-1,lastManualReceiptAt;private int receiptPage,receiptPages=1,receiptRequest,qrChannel=-1;
    /**
     * The user's last tab choice; it is honoured only while both channels are enabled.
     */
    private int contactChannel;
    /**
     * Both callbacks start as no-ops, so they can run before anyone registers a listener.
     * lastManualReceipt starts empty, so no id matches it.
     */
    private String receiptToken,lastManualReceipt="";private Runnable manualReceiptChanged=()->{};private Drawable wechatCard,qqCard,pricePoster;
    /**
     * bundledQq is 0 when no support_qq drawable exists, as getIdentifier returns 0 for a missing
     * resource. bundledWechat is loaded once from assets and is empty when the asset is absent or
     * invalid.
     */
    private final int bundledQq;private String bundledWechat;private final NativeRecordRefreshPresentation balanceFeedback;private NativeSupportContacts.Channel shownQr;
    private Runnable verifiedBalanceIncreased=()->{};
    /**
     * Every delayed poll and notice hide is posted here, so removeCallbacks can cancel them by
     * runnable.
     */
    private final android.os.Handler ui=new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Set to -1 while no watch is active; otherwise it holds the elapsedRealtime at which the
     * current 30 s window began.
     */
    private long balanceWatchStarted=-1;
    /**
     * Watching needs the top-up balance view to exist, a points store, a network and a showing
     * screen. The contact-only sheet never builds `balance`, so it never polls.
     */
    private boolean watchingBalance(){return screen!=null&&balance!=null&&points!=null&&online.getAsBoolean()&&screen.showing();}
    /**
     * Refreshes contacts when a screen is showing or no snapshot exists yet. It then suspends
     * before restarting, so at most one poll stays queued, and begins a fresh window with a forced
     * sync.
     */
    void resumeBalanceSync(){
        if(screen!=null&&screen.showing()||contacts!=null&&contacts.snapshot()==null)refreshContacts();
        suspendBalanceSync();paintBalanceRefresh();
        if(!watchingBalance())return;balanceWatchStarted=android.os.SystemClock.elapsedRealtime();syncBalance(true);
    }
    /**
     * Clears the window marker and removes any queued poll. A poll that is already running still
     * finishes, but both syncBalance and scheduleBalanceCheck stop at the negative marker.
     */
    void suspendBalanceSync(){
        balanceWatchStarted=-1;ui.removeCallbacks(poll);
    }
    /**
     * Timed ticks use a non-forced watch; only resumeBalanceSync forces the first one.
     */
    private final Runnable poll=()->{
        syncBalance(false);
    };
    /**
     * Each tick asks the store to watch the balance, refreshes receipts when they are due, then
     * queues the next tick; once the window has passed, it stops instead.
     */
    private void syncBalance(boolean force){
        if(!watchingBalance()||balanceWatchStarted<0)return;
        if(android.os.SystemClock.elapsedRealtime()-balanceWatchStarted>BALANCE_WINDOW_MS){
            suspendBalanceSync();return;
        }
        points.watchBalance(force);refreshReceiptsIfDue();scheduleBalanceCheck();
    }
    /**
     * Example: at 9 s elapsed the wait is 2 s; at 27 s it is min(5 s, 3 s) = 3 s, so the last tick
     * lands at the window's end and the following check suspends the watch.
     */
    private void scheduleBalanceCheck(){
        if(!watchingBalance()||balanceWatchStarted<0)return;
        long elapsed=android.os.SystemClock.elapsedRealtime()-balanceWatchStarted;
        if(elapsed>=BALANCE_WINDOW_MS){
            suspendBalanceSync();return;
        }
        // Poll every 2s at first, then every 5s until the watch window ends.
        long wait=elapsed<10_000?2_000:5_000;ui.postDelayed(poll,Math.min(wait,BALANCE_WINDOW_MS-elapsed));
    }
    /**
     * Any store change repaints the number and the refresh button, then retries a pending receipt
     * reconciliation, which may have been waiting for the store to stop being busy. Store feedback
     * messages are ignored here.
     */
    private final NativePointsStore.Listener pointsListener=new NativePointsStore.Listener(){
        @Override public void changed(boolean refreshing){
            paintBalance();paintBalanceRefresh();reconcileReceiptBalance();
        }
        @Override public void feedback(String message){}
    };
    /**
     * A history change rebuilds the list only when forced or when nothing has been painted yet;
     * paintRecords also skips unchanged content through its stamp.
     */
    private final NativePointsHistory.Listener historyListener=force->{if(force||recordSnapshot==null)paintRecords();};
    /**
     * Hides the credit notice; paintBalance posts it 2.4 s after each credit.
     */
    private final Runnable hideCreditNotice=()->{if(screen!=null)screen.showBottomNotice("",false);};

    /**
     * The one-argument form has no store, history, transport or contacts, and reports offline, so
     * it can show only bundled contacts and never polls.
     */
    NativeSupportSheet(Activity activity){this(activity,null,null,()->false);}
    NativeSupportSheet(Activity activity,NativePointsStore points,NativePointsHistory history,BooleanSupplier online){this(activity,points,history,online,null);}
    NativeSupportSheet(Activity activity,NativePointsStore points,NativePointsHistory history,BooleanSupplier online,NativeAccountTransport transport){this(activity,points,history,online,transport,null);}
    /**
     * balanceFeedback is built first because its callback repaints the refresh control. The
     * contacts change hook is registered once here and outlives each screen until close().
     */
    NativeSupportSheet(Activity activity,NativePointsStore points,NativePointsHistory history,BooleanSupplier online,NativeAccountTransport transport,NativeSupportContacts contacts){
        balanceFeedback=new NativeRecordRefreshPresentation(this::paintBalanceRefresh);
        this.activity=activity;this.points=points;this.history=history;
        this.online=online;this.transport=transport;this.contacts=contacts;
        bundledQq=activity.getResources().getIdentifier("support_qq","drawable",
                activity.getPackageName());
        // On a contacts change, copied marks are reset for enabled channels whose id moved. Work
        // stops there unless a screen with channels is open.
        if(contacts!=null)contacts.onChanged(()->{
            NativeSupportContacts.Snapshot value=contacts.snapshot();
            if(value!=null){
                clearCopiedAccountIfChanged(QQ,value.qq);clearCopiedAccountIfChanged(WECHAT,value.wechat);
            }
            if(screen==null||screen.closing()||activeChannels==null)return;
            // An open QR popup stays only while its channel is still enabled and its id, bundled
            // flag and qrKey all match what was shown; any difference dismisses it before the
            // channels repaint.
            if(qrPopup!=null&&shownQr!=null){
                NativeSupportContacts.Channel channel=contact(qrChannel);
                if(channel.enabled&&
                        channel.id.equals(shownQr.id)&&
                        channel.bundledQr==shownQr.bundledQr&&
                        channel.qrKey.equals(shownQr.qrKey));
                else qrPopup.dismissOverlay(false);
            }activeChannels.paintContacts();
        });
    }
    /**
     * Only an enabled channel with a new id clears the mark. A disabled channel keeps it, so
     * re-enabling the same id shows "copied" again.
     */
    private void clearCopiedAccountIfChanged(int index,NativeSupportContacts.Channel channel){
        if(channel.enabled&&!channel.id.equals(copiedAccounts[index]))
            copiedAccounts[index]=null;
    }
    /**
     * Each setter replaces the previous listener; only one listener is held per event.
     */
    void onManualReceipt(Runnable listener){manualReceiptChanged=listener;}
    void onVerifiedBalanceIncrease(Runnable listener){verifiedBalanceIncreased=listener;}

    /**
     * Opens the contact-only modal when canOpen allows. Contacts refresh after showing, and the
     * change hook repaints the channels when new data lands.
     */
    void show(){
        if(!canOpen())return;
        screen=new NativeGrowthPanel(activity,"联系客服",this::clearPage);
        screen.root.setTag("support-contact-modal");
        screen.root.setBackgroundColor(0x85120C16);
        screen.root.getChildAt(0).setBackground(screen.background(0xFF3E303D,0xFF2B222F,22,0xFF77596D));
        screen.promptWidthCap(368);screen.centerPromptTitle();
        screen.title.setAccessibilityHeading(true);screen.fadePrompt(10);
        addChannels(screen,screen.body,10);screen.show();refreshContacts();
    }

    /**
     * Opens the full top-up screen. The store observer is added after showing, and the watch
     * starts without a forced sync, so the first tick comes 2 s later.
     */
    void showTopup(){
        if(!canOpen())return;
        screen=NativeGrowthPanel.screen(activity,"积分充值",this::clearPage);
        screen.root.setBackground(screen.background(0xFF452637,0xFF211722,0,0xFF33212D));
        screen.extendScrollToScreenEdge();
        final NativeGrowthPanel page=screen;
        // Back first collapses an open tip and dismisses only on a second press. The captured
        // `page` keeps the dismiss tied to this panel even after `screen` changes.
        screen.backAction=()->{if(tipExpanded)setTipExpanded(false);else page.dismiss();};
        addBalance(screen);addTopupTiers(screen);
        screen.headerAction("充值记录",this::showRecords);
        addTopupContactCard(screen);
        TextView notice=screen.text("",12,0xFFFFEEE8);notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        screen.bottomNotice(notice,30);screen.showBottomNotice("",false);
        screen.show();refreshContacts();
        if(points!=null){points.observe(pointsListener);paintBalanceRefresh();if(watchingBalance()){balanceWatchStarted=android.os.SystemClock.elapsedRealtime();scheduleBalanceCheck();}}
    }

    /**
     * Refuses after close(), on a finishing or destroyed activity, or while another sheet is open,
     * since `screen` is only cleared by clearPage.
     */
    private boolean canOpen(){
        return !closed&&!activity.isFinishing()&&!activity.isDestroyed()&&screen==null;
    }

    /**
     * Builds the contact card at the bottom of the top-up screen, with the channel switch between
     * the title and the proof hint.
     */
    private void addTopupContactCard(NativeGrowthPanel page){
        LinearLayout card=page.column();
        card.setPadding(page.dp(14),page.dp(16),page.dp(14),page.dp(14));
        card.setBackground(page.background(0xFF422D3D,0xFF322431,18,EDGE));
        page.add(page.body,card,14);
        TextView title=page.text("联系客服充值",17,0xFFFFEEE8);
        title.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
        title.setAccessibilityHeading(true);page.add(card,title,0);
        addChannels(page,card,12);
        TextView hint=page.text(
                "发「我的」页截图或备注用户名，任选其一",12,MUTED);
        hint.setGravity(Gravity.CENTER);page.add(card,hint,9);
    }
    /**
     * Replaces activeChannels, so contact changes repaint only the most recently built channel
     * block.
     */
    private void addChannels(NativeGrowthPanel page,LinearLayout parent,int topInset){
        activeChannels=new ContactChannels(page,topInset);
        page.add(parent,activeChannels.tabs,topInset);
        page.add(parent,activeChannels.details,10);activeChannels.paintContacts();
    }

    /**
     * Refresh is skipped offline or without a contacts source; the result arrives through the
     * change hook.
     */
    private void refreshContacts(){
        if(contacts!=null&&online.getAsBoolean())contacts.refresh();
    }
    /**
     * A live snapshot always wins. Otherwise the channel is built from bundled data: QQ gets a
     * fixed id and a flag from whether the support_qq drawable exists, and WeChat gets the id read
     * once from assets and a flag from whether that id is non-empty.
     */
    private NativeSupportContacts.Channel contact(int channel){
        NativeSupportContacts.Snapshot live=contacts==null?null:contacts.snapshot();
        if(live!=null)return channel==QQ?live.qq:live.wechat;
        if(channel==QQ)return new NativeSupportContacts.Channel("123456789",null,bundledQq!=0);
        if(bundledWechat==null)bundledWechat=contactId();
        return new NativeSupportContacts.Channel(bundledWechat,null,!bundledWechat.isEmpty());
    }
    /**
     * A live QR bitmap is wrapped anew on each call. Without one, a channel not marked bundled has
     * no image. Bundled images are decoded once and cached, but a failed WeChat decode stays null
     * and is tried again on the next call.
     */
    private Drawable contactImage(int channel,NativeSupportContacts.Channel contact){
        if(contact.qr!=null)return new android.graphics.drawable.BitmapDrawable(
                activity.getResources(),contact.qr);
        if(!contact.bundledQr)return null;
        if(channel==WECHAT){
            if(wechatCard==null)wechatCard=contactQr();return wechatCard;
        }
        if(qqCard==null&&bundledQq!=0)qqCard=activity.getDrawable(bundledQq);
        return qqCard;
    }
    /**
     * Tabs share the row equally by weight and keep a 44 dp minimum touch height.
     */
    private TextView contactTab(NativeGrowthPanel page,LinearLayout row,String title){
        TextView tab=page.text(title,14,0xFFDFC3CE);
        tab.setGravity(Gravity.CENTER);tab.setPadding(page.dp(6),page.dp(6),page.dp(6),page.dp(6));
        tab.setMinHeight(page.dp(44));tab.setFocusable(true);NativeDisclosure.styleTrigger(tab);
        row.addView(tab,new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,1));
        return tab;
    }
    /**
     * The guard refuses while any popup is open. The dismissal callback clears qrChannel and
     * shownQr, so the contacts hook stops comparing against a closed popup.
     */
    private void showContactImage(NativeGrowthPanel page,String name,Drawable image,int channel,
                                  NativeSupportContacts.Channel contact){
        if(qrPopup!=null||records!=null||pricePopup!=null)return;
        qrPopup=modal(page,name+"名片",()->{qrPopup=null;qrChannel=-1;shownQr=null;});
        final NativeGrowthPanel prompt=qrPopup;
        qrPopup.promptWidthCap(464);qrPopup.promptBodyHeightFraction(.74F);
        qrPopup.root.getChildAt(0).setPadding(qrPopup.dp(14),qrPopup.dp(12),qrPopup.dp(14),qrPopup.dp(14));
        qrChannel=channel;shownQr=contact;ImageView view=new ImageView(activity){
            @Override protected void onMeasure(int widthSpec,int heightSpec){
                // Fits the image within the available width and a height limit: the smaller of 73%
                // of the padded screen height and that height minus 132 dp. Example: width 1000,
                // limit 1200, 400×800 image (ratio 2) gives width min(1000, 600) = 600 and height
                // min(1200, 2000) = 1200.
                int available=Math.max(1,MeasureSpec.getSize(widthSpec));
                int screenHeight=getResources().getDisplayMetrics().heightPixels
                        -prompt.root.getPaddingTop()-prompt.root.getPaddingBottom();
                int limit=Math.max(1,Math.min(Math.round(screenHeight*.73F),
                        screenHeight-prompt.dp(132)));
                float ratio=(float)Math.max(1,image.getIntrinsicHeight())
                        /Math.max(1,image.getIntrinsicWidth());
                setMeasuredDimension(
                        Math.max(1,Math.min(available,Math.round(limit/ratio))),
                        Math.max(1,Math.min(limit,Math.round(available*ratio))));
            }
        };view.setImageDrawable(image.getConstantState()==null?image
                :image.getConstantState().newDrawable(activity.getResources()));
        view.setContentDescription(name+"客服完整名片");view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams imageParams=new LinearLayout.LayoutParams(-1,-2);
        imageParams.gravity=Gravity.CENTER_HORIZONTAL;imageParams.topMargin=qrPopup.dp(8);
        qrPopup.body.addView(view,imageParams);
        qrPopup.show();
    }
    /**
     * Shared popup shell: it stacks over `page` with a 380 dp width cap, a centred title and the
     * sheet surface, and runs `dismissed` when it closes.
     */
    private NativeGrowthPanel modal(NativeGrowthPanel page,String title,Runnable dismissed){
        NativeGrowthPanel modal=new NativeGrowthPanel(activity,title,dismissed);
        modal.over(page);modal.promptWidthCap(380);modal.centerPromptTitle();
        modal.fadePrompt();
        modal.root.getChildAt(0).setBackground(modal.background(
                SURFACE,SURFACE,22,EDGE));return modal;
    }

    /**
     * The balance shows "—" until the first value arrives. A fixed 44 dp height plus auto-sizing
     * keeps large numbers on one line.
     */
    private void addBalance(NativeGrowthPanel page){
        LinearLayout box=page.column();
        box.setBackground(page.background(0xFF62374E,0xFF382538,18,0xFF926078));
        box.setPadding(page.dp(12),page.dp(14),page.dp(12),0);page.add(page.body,box,2);
        TextView label=page.text("当前积分",13,0xFFEFD3DF);label.setGravity(Gravity.CENTER);
        page.add(box,label,0);
        balance=page.text("—",28,0xFFFFEEE8);balance.setTag("topup-balance");
        balance.setGravity(Gravity.CENTER);balance.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
        balance.setFontFeatureSettings("tnum");balance.setSingleLine(true);
        balance.setAutoSizeTextTypeUniformWithConfiguration(13,28,1,2);
        box.addView(balance,new LinearLayout.LayoutParams(-1,page.dp(44)));
        // The refresh control reads its wait, enabled state, in-progress flag and result label
        // through these suppliers each time it paints.
        balanceRefresh=new NativeOrderRefreshControl(activity,
                this::balanceRefreshWait,this::canRefreshBalance,balanceFeedback::active,
                ()->balanceRefreshResult,"刷新余额",this::refreshBalance);
        balanceRefresh.configureRecordLabel("topup-balance-refresh-label");
        balanceRefresh.setTag("topup-balance-refresh");
        balanceRefresh.setBackground(page.background(0xFF71465E,0xFF51354D,24,0xFFA06D85));
        NativePressFeedback.install(balanceRefresh,24);
        LinearLayout.LayoutParams refreshParams=new LinearLayout.LayoutParams(
                page.dp(128),page.dp(44));refreshParams.gravity=Gravity.CENTER_HORIZONTAL;
        refreshParams.topMargin=page.dp(2);refreshParams.bottomMargin=page.dp(10);
        box.addView(balanceRefresh,refreshParams);paintBalance();
    }

    /**
     * Result label for the last manual refresh; it is cleared when a new one starts.
     */
    private String balanceRefreshResult="";
    /**
     * The button waits for the longer of the feedback minimum and the store's own cooldown.
     */
    private long balanceRefreshWait(){
        return Math.max(balanceFeedback.waitMillis(),
                points==null?0:points.balanceRefreshWaitMillis());
    }
    /**
     * A manual refresh needs the control, an active watch context, no running feedback, no wait
     * and the store's consent.
     */
    private boolean canRefreshBalance(){
        return balanceRefresh!=null&&watchingBalance()&&!balanceFeedback.active()&&
                balanceRefreshWait()==0&&points.canRefreshBalance();
    }
    /**
     * Feedback starts before the store call; if the store refuses the refresh, the feedback is
     * cancelled so the button does not stay busy.
     */
    private void refreshBalance(){
        if(!canRefreshBalance())return;
        balanceRefreshResult="";balanceFeedback.start();
        if(!points.refreshBalance())balanceFeedback.cancel();
        paintBalanceRefresh();
    }
    /**
     * Once the feedback can finish because the store is no longer busy, a completed check with no
     * pending wait counts as verified; anything else shows the failure label and a toast.
     */
    private void paintBalanceRefresh(){
        if(balanceRefresh==null||points==null)return;
        if(balanceFeedback.finishIfReady(points.busy())){
            if(points.checkedAt()>=0&&points.balanceRefreshWaitMillis()==0){
                balanceRefreshResult="已核对";
            }else{
                balanceRefreshResult="失败";
                NativeTransientFeedback.show(activity,"余额暂未更新，请稍后再试",
                        android.widget.Toast.LENGTH_SHORT);
            }
        }
        balanceRefresh.paint();
    }
    /**
     * Central balance repaint, reached from the store listener and from addBalance. It compares
     * the store value with the last shown one, handles credits, and animates rises.
     */
    private void paintBalance(){
        if(balance==null||points==null)return;
        NativePointsData value=points.value();long owner=points.owner();
        // An account switch after a balance was shown closes the whole screen rather than
        // repainting with another owner's data.
        if(hasBalance&&owner!=shownOwner){dismiss();return;}
        if(value==null)return;
        long next=value.balance;
        // An unchanged balance does nothing. The first value has credited 0 and from equal to
        // next, so it is shown without notice or animation.
        if(hasBalance&&next==shownBalance)return;
        long credited=hasBalance?next-shownBalance:0;
        if(balanceMotion!=null)balanceMotion.cancel();
        // `from` is parsed from the on-screen text, so a new value during an animation continues
        // from the number currently displayed.
        long from=hasBalance?Long.parseLong(balance.getText().toString()):next;
        shownBalance=next;shownOwner=owner;hasBalance=true;
        // A credit ends polling, since the awaited top-up has arrived, and fires the verified
        // callback only when the store reports the value verified.
        if(credited>0){
            suspendBalanceSync();
            if(points.verified())verifiedBalanceIncreased.run();
        }
        // The notice shows only with records closed and the balance visible. Example: shown 100,
        // next 150 gives "+50", and the hide timer restarts at 2.4 s.
        if(credited>0&&records==null&&screen.showing()&&balance.isShown()){
            screen.showBottomNotice("积分已到账  +"+credited+" 积分",true);
            ui.removeCallbacks(hideCreditNotice);
            ui.postDelayed(hideCreditNotice,2400);
        }
        // Any change marks records dirty. With the modal open, history and receipt page 1 reload
        // at once; otherwise the receipt timestamp is reset so the next open refetches.
        if(history!=null&&next!=from){
            recordsDirty=true;
            if(records!=null){
                history.invalidate();history.ensure();readReceipts(1);
                recordsDirty=false;
            }else receiptReadAt=-1;
        }
        // Only rises animate, over 420 ms; at half progress a move from 100 to 150 shows 125.
        // Drops, disabled animators or a hidden view set the text directly.
        if(next>from&&ValueAnimator.areAnimatorsEnabled()&&balance.isShown()){
            balanceMotion=ValueAnimator.ofFloat(0,1).setDuration(420);
            balanceMotion.setInterpolator(new android.view.animation.DecelerateInterpolator());
            balanceMotion.addUpdateListener(animation->{
                if(balance!=null)balance.setText(Long.toString(from+Math.round(
                        (double)(next-from)*(float)animation.getAnimatedValue())));
            });balanceMotion.start();
        }else balance.setText(Long.toString(next));
    }

    /**
     * Builds the tier header with its price-chart link and tip toggle, the collapsed tip panel,
     * and the tier preview grid.
     */
    private void addTopupTiers(NativeGrowthPanel page){
        LinearLayout heading=new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title=page.text("充值档位",15,INK);
        title.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
        title.setAccessibilityHeading(true);
        heading.addView(title,new LinearLayout.LayoutParams(
                0,-2,1));
        TextView priceChart=page.link("完整价目表 ›",this::showPriceChart);
        priceChart.setTag("topup-price-chart-toggle");priceChart.setTextSize(12);
        priceChart.setContentDescription("查看完整价目表");priceChart.setMinHeight(page.dp(44));
        GradientDrawable chartButton=page.background(0xFF533647,0xFF422C3E,15,0xFF80576F);
        priceChart.setBackground(new android.graphics.drawable.InsetDrawable(
                chartButton,0,page.dp(5),0,page.dp(5)));
        priceChart.setPadding(page.dp(8),0,page.dp(8),0);
        heading.addView(priceChart,new LinearLayout.LayoutParams(
                -2,-2));
        // The tip toggle flips the inline panel; its arrow and spoken state follow through
        // setTipExpanded.
        TextView tip=page.link("温馨提示",()->setTipExpanded(!tipExpanded));
        tip.setTag("topup-tip-anchor");tip.setTextSize(12);tip.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        tip.setPadding(0,page.dp(8),0,page.dp(8));
        tip.setCompoundDrawablePadding(page.dp(3));NativeDisclosure.arrow(tip,false);
        NativeDisclosure.describe(tip,false);tipTrigger=tip;
        heading.addView(tip,new LinearLayout.LayoutParams(
                0,-2,1));
        page.add(page.body,heading,4);
        LinearLayout tipBody=page.column();
        tipBody.setPadding(page.dp(12),page.dp(10),page.dp(12),page.dp(10));
        tipBody.setBackground(page.background(0xFF503547,0xFF3B2A39,12,0xFF8C6077));
        TextView offline=page.text("凌晨 0:00 后客服可能暂时离线",12,0xFFFFE7EE);
        offline.setGravity(Gravity.CENTER);offline.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
        page.add(tipBody,offline,0);
        TextView lead=page.text("如需充值请提前联系，感谢理解",11,0xFFEDB8CC);
        lead.setGravity(Gravity.CENTER);page.add(tipBody,lead,3);
        TextView hint=page.text("充值档位仅供参考，App 内无法充值",11,0xFFFFDCE8);
        hint.setGravity(Gravity.CENTER);page.add(tipBody,hint,5);
        TextView discount=page.text("计划恢复原有直充，时间待定，感谢理解",
                11,MUTED);
        discount.setGravity(Gravity.CENTER);discount.setBreakStrategy(
                android.text.Layout.BREAK_STRATEGY_BALANCED);
        page.add(tipBody,discount,3);
        tipContact=page.text("",11,MUTED);tipContact.setGravity(Gravity.CENTER);
        page.add(tipBody,tipContact,5);
        TextView proof=page.text("发账号截图 或 扫码备注准确用户名",11,MUTED);
        proof.setTag("topup-tip-account-options");
        proof.setGravity(Gravity.CENTER);proof.setLineSpacing(page.dp(2),1);
        page.add(tipBody,proof,5);
        TextView gift=page.text("赠送积分按档位发放",11,0xFFEDB8CC);
        gift.setGravity(Gravity.CENTER);page.add(tipBody,gift,4);
        // The tip body is wrapped by NativeDisclosure and starts hidden; setTipExpanded shows and
        // hides it.
        tipPanel=NativeDisclosure.clipContent(activity,tipBody);
        tipPanel.setTag("topup-tip-inline");tipPanel.setVisibility(View.GONE);
        page.add(page.body,tipPanel,0);

        LinearLayout row=null;
        // Tiers come from NativeTopupFlow.EXPECTED. The bonus is points minus cents: a tier of
        // 1000 cents and 1100 points shows ¥10 and a bonus of 100.
        for(int index=0;index<NativeTopupFlow.EXPECTED.size();index++){
            NativeTopupFlow.Tier spec=NativeTopupFlow.EXPECTED.get(index);
            // Even indexes open a new two-card row, so `row` is always set before an odd index
            // adds to it; the first row gets 12 dp above it and later rows 10 dp.
            if(index%2==0){
                row=new LinearLayout(activity);
                page.add(page.body,row,index==0?12:10);
            }
            LinearLayout card=page.column();card.setGravity(Gravity.CENTER);
            card.setMinimumHeight(page.dp(98));
            card.setPadding(page.dp(7),page.dp(12),page.dp(7),page.dp(12));
            StateListDrawable background=new StateListDrawable();
            background.addState(new int[]{android.
                            R.attr.
                            state_selected},
                    page.background(0xFF684256,0xFF3E293D,14,0xFFC2829D));
            background.addState(new int[0],page.background(0xFF402B3A,0xFF322331,
                    14,EDGE));
            if(ValueAnimator.areAnimatorsEnabled()){
                background.setEnterFadeDuration(180);background.setExitFadeDuration(180);
            }card.setBackground(background);
            card.setTag("topup-preview-"+spec.cents);
            card.setContentDescription(spec.cents/100+" 元档位预览，到账 "+
                    spec.points+" 积分，含赠送 "+(spec.points-spec.cents)+" 积分");
            // Tapping the selected card clears the selection, and tapping another moves it.
            // Selection only changes the background, since the cards are previews.
            card.setOnClickListener(tappedCard->{
                boolean select=selectedTier!=tappedCard;
                if(selectedTier!=null)selectedTier.setSelected(false);
                selectedTier=select?tappedCard:null;if(select)tappedCard.setSelected(true);
            });
            NativePressFeedback.install(card,14);
            LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(0,-2,1);
            if(index%2!=0)cardParams.setMarginStart(page.dp(10));row.addView(card,cardParams);
            TextView amount=page.text("¥"+spec.cents/100,23,0xFFFFEEE8);
            amount.setGravity(Gravity.CENTER);amount.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
            page.add(card,amount,0);
            TextView points=page.text(spec.points+" 积分",16,0xFFFAE5EB);
            points.setGravity(Gravity.CENTER);page.add(card,points,5);
            TextView bonus=page.text("赠 "+(spec.points-spec.cents)+" 积分",12,0xFFF4B8CD);
            bonus.setGravity(Gravity.CENTER);page.add(card,bonus,3);
        }
        TextView other=page.text("其他整数金额可联系客服确认",13,0xFFD8BAC8);
        other.setGravity(Gravity.CENTER);page.add(page.body,other,10);
    }
    /**
     * No-op when the panel is absent or already in the requested state, so repeated calls do not
     * restart the animation.
     */
    private void setTipExpanded(boolean expanded){
        if(tipPanel==null||tipExpanded==expanded)return;tipExpanded=expanded;
        NativeDisclosure.arrow(tipTrigger,expanded);NativeDisclosure.describe(tipTrigger,expanded);
        NativeDisclosure.setExpanded(tipPanel,expanded,null);
    }
    /**
     * Opens only over a showing top-up screen with no other popup open.
     */
    private void showPriceChart(){
        if(screen==null||!screen.showing()||pricePopup!=null||records!=null||qrPopup!=null)return;
        // The poster is decoded once and cached until clearPage; a missing or undecodable asset
        // shows a notice instead of an empty popup.
        if(pricePoster==null){
            try(java.io.InputStream stream=activity.getAssets().open(
                    "topup-price-chart.png")){
                pricePoster=Drawable.createFromStream(stream,null);
            }catch(java.io.IOException ignored){}
            if(pricePoster==null){
                screen.showBottomNotice("价目表暂不可用，请联系客服确认",true);return;
            }
        }
        // The dismissal callback only clears the field, so the cached poster survives reopening.
        pricePopup=modal(screen,"完整价目表",()->pricePopup=null);
        pricePopup.root.setTag("topup-price-chart-modal");
        pricePopup.promptWidthCap(430);pricePopup.promptBodyHeightFraction(.78F);
        pricePopup.fadePrompt(8);pricePopup.title.setTextSize(18);
        pricePopup.title.setAccessibilityHeading(true);pricePopup.root.getChildAt(0).setPadding(
                pricePopup.dp(10),pricePopup.dp(8),pricePopup.dp(10),pricePopup.dp(12));
        NativeRoundedArtwork view=new NativeRoundedArtwork(activity,pricePopup.dp(12));
        view.setTag("topup-price-chart-image");
        view.setContentDescription("完整充值价目表，含各档到账积分、赠送积分和充值核对方式");
        view.setAdjustViewBounds(true);view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackground(pricePopup.background(0xFFF7F1F4,0xFFF7F1F4,12,0xFFE3D2E3));
        view.setClipToOutline(true);Drawable.ConstantState paintState=pricePoster.getConstantState();
        view.setImageDrawable(paintState==null?pricePoster:paintState.newDrawable());
        pricePopup.add(pricePopup.body,view,5);
        pricePopup.show();
    }

    /**
     * Opens the records modal. Receipts reset for a new owner, history is observed only for the
     * shown owner, and a watch starts if none is running.
     */
    private void showRecords(){
        if(screen==null||records!=null||qrPopup!=null||pricePopup!=null)return;
        resetReceiptsForOwner();
        records=modal(screen,"充值记录",()->{
            if(history!=null)history.unobserve(historyListener);cancelReceiptRead();
            records=null;recordList=null;recordSnapshot=null;
        });
        recordList=records.column();
        records.add(records.body,recordList,8);
        // Both history checks compare against shownOwner, so another account's ledger is never
        // observed or fetched into this list.
        if(history!=null&&history.owner()==shownOwner)history.observe(historyListener);
        paintRecords();sizeRecordsForOpening();records.show();
        // History is fetched only online and when the balance moved since the last view or nothing
        // is cached; invalidation drops stale pages first.
        if(history!=null&&history.owner()==shownOwner&&online.getAsBoolean()&&
                (recordsDirty||history.value()==null)){
            if(recordsDirty)history.invalidate();history.ensure();recordsDirty=false;
        }
        refreshReceiptsIfDue();
        if(balanceWatchStarted<0&&watchingBalance()){
            balanceWatchStarted=android.os.SystemClock.elapsedRealtime();scheduleBalanceCheck();
        }
    }
    /**
     * Sizes the body before the first layout: it measures at the full root or display size and
     * caps the body at 45% of the height.
     */
    private void sizeRecordsForOpening(){
        android.util.DisplayMetrics metrics=activity.getResources().getDisplayMetrics();
        int width=screen.root.getWidth()>0?screen.root.getWidth():metrics.widthPixels;
        int height=screen.root.getHeight()>0?screen.root.getHeight():metrics.heightPixels;
        int limit=Math.round(height*.45F);
        records.fitRecordBody(limit);
        records.root.measure(View.MeasureSpec.makeMeasureSpec(
                        width,View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height,View.MeasureSpec.EXACTLY));
        int contentHeight=records.scroll.getMeasuredHeight();
        // The placeholder height is larger while nothing has loaded. Example: height 2000 px gives
        // a limit of 900; with 136 dp at density 3 (408 px) and content 300 px, the body becomes
        // 408 px.
        int loadingHeight=records.dp(recordSnapshot==null&&receiptPage==0?136:68);
        int bodyHeight=Math.min(limit,Math.max(
                loadingHeight,contentHeight));
        records.body.setMinimumHeight(bodyHeight);
        records.body.setGravity(Gravity.CENTER_VERTICAL);
        records.fitRecordBody(bodyHeight);
    }
    /**
     * Runs only when the shown owner differs from the receipts' owner, so reopening for the same
     * account keeps the fetched pages.
     */
    private void resetReceiptsForOwner(){
        if(receiptOwner==shownOwner)return;
        cancelReceiptRead();receiptOwner=shownOwner;receipts.clear();receiptPage=0;
        receiptPages=1;receiptReadAt=-1;lastManualReceipt="";lastManualReceiptAt=0;
        reconcileReceipt=false;
    }
    /**
     * Bumping the generation makes any reply still in flight ignore itself, even if the transport
     * delivers it after cancel.
     */
    private void cancelReceiptRead(){
        receiptRequest++;if(transport!=null&&receiptToken!=null)transport.cancel(receiptToken);
        receiptToken=null;
    }
    /**
     * Refetches page 1 only while the records modal is showing and the last read is missing or at
     * least five seconds old.
     */
    private void refreshReceiptsIfDue(){
        if(records==null||!records.showing())return;
        if(receiptReadAt<0||android.os.SystemClock.elapsedRealtime()-receiptReadAt>=RECEIPT_MAX_AGE_MS)
            readReceipts(1);
    }
    /**
     * Only one read runs at a time, because receiptToken stays non-null until the reply. A
     * positive owner and a network are required.
     */
    private void readReceipts(int page){
        if(transport==null||receiptToken!=null||shownOwner<=0||!online.getAsBoolean())return;
        // Page 1 stamps receiptReadAt before the request, so a slow reply does not cause the next
        // poll to start another read.
        long owner=shownOwner;int request=++receiptRequest;if(page==1)
            receiptReadAt=android.os.SystemClock.elapsedRealtime();
        receiptToken=transport.request("/api/orders/points/topup/history?page="+page,"GET",null,
                (data,error)->{if(request!=receiptRequest)return;receiptToken=null;
                    // The token is released first so later reads can start even when this reply is
                    // discarded for an owner change, a closed modal or an error.
                    if(shownOwner!=owner||records==null||error!=null||data==null)return;
                    org.json.JSONArray orders=data.optJSONArray("orders");
                    // Replies with more than 20 orders, or for a different page than requested,
                    // are dropped whole.
                    if(orders==null||orders.length()>20||data.optInt("page")!=page)return;
                    ArrayList<Receipt> parsed=new ArrayList<>();
                    for(int i=0;i<orders.length();i++){org.json.JSONObject item=orders.optJSONObject(i);
                        // Only credited manual orders become receipts. points, amountCents and
                        // createdAt must each be integers from 1 to 9,007,199,254,740,991, and an
                        // item failing any field is skipped alone.
                        if(item==null||!"manual".equals(item.optString("source"))||!"credited".equals(item.optString("status")))continue;
                        try{
                            parsed.add(new Receipt(item.getString("id"),"客服充值",
                                    NativePointsData.integer(item.get("points"),1,9_007_199_254_740_991L),
                                    NativePointsData.integer(item.get("amountCents"),1,9_007_199_254_740_991L),
                                    NativePointsData.integer(item.get("createdAt"),1,9_007_199_254_740_991L)));
                        }catch(Exception ignored){}}
                    // Page 1 replaces the list; later pages append only ids not yet held, so
                    // overlapping pages do not duplicate rows.
                    if(page==1)receipts.clear();
                    for(Receipt item:parsed)if(receipts.stream().noneMatch(old->old.id.equals(item.id)))receipts.add(item);
                    // The page count is at least the current page and at most one million; a
                    // missing "pages" on page 2 gives 2, so no further load is offered.
                    receiptPage=page;receiptPages=Math.max(page,
                            Math.min(1_000_000,data.optInt("pages",page)));paintRecords();
                    // Only page-1 replies report new receipts, since older pages cannot hold the
                    // newest one.
                    if(page==1)manualReceiptObserved(parsed);
                });
    }
    /**
     * Picks the newest parsed receipt by creation time and fires the listener when it is new.
     */
    private void manualReceiptObserved(List<Receipt>items){
        Receipt newest=null;for(Receipt item:items)if(newest==null||item.created>newest.created)
            newest=item;
        // Fires only for a different id at or after the last seen time. Example: last seen r1 at
        // 5000; r2 at 6000 fires, r1 at 5000 again does not, and any receipt at 4000 does not.
        if(newest==null||newest.created<lastManualReceiptAt||newest.id.equals(lastManualReceipt))return;
        lastManualReceipt=newest.id;lastManualReceiptAt=newest.created;manualReceiptChanged.run();
        reconcileReceipt=true;reconcileReceiptBalance();
    }
    /**
     * Runs one forced balance watch per new receipt, but waits while the store is busy or holds
     * another owner; the points listener retries it on each store change.
     */
    private void reconcileReceiptBalance(){
        if(!reconcileReceipt||!watchingBalance()||points.owner()!=receiptOwner||
                points.busy())return;
        reconcileReceipt=false;points.watchBalance(true);
    }
    /**
     * Rebuilds the records list from fetched receipts plus the history ledger, newest first,
     * skipping the rebuild when nothing shown has changed.
     */
    private void paintRecords(){
        if(records==null||recordList==null)return;
        // A history snapshot for another owner is treated as absent, which leads to the "pending
        // sync" or retry state.
        NativePointsHistory.Snapshot snapshot=history==null||history.owner()!=shownOwner?
                null:history.value();recordSnapshot=snapshot;
        ArrayList<Receipt> merged=new ArrayList<>(receipts);HashSet<String> usedReceipts=new HashSet<>();
        // Only credit kinds and topup ledger entries are listed. Example: a 500-point credit at
        // 10000 ms with receipts of 500 at 9400 and 10300 folds into 10300, which is 300 ms away
        // against 600.
        if(snapshot!=null)for(NativePointsHistory.Entry item:snapshot.entries){
            boolean credit="manual_credit".equals(item.kind)||"admin_credit".equals(item.kind),
                    topup="topup".equals(item.kind);if(!credit&&!topup)continue;
            // A credit without an amount is folded into the closest fetched receipt within one second.
            Receipt same=null;if(credit&&item.amountCents==null)for(Receipt value:receipts)
                if(value.points==item.delta&&Math.abs(value.created-item.created)<=1_000&&!usedReceipts.contains(value.id)&&
                        (same==null||Math.abs(value.created-item.created)<Math.abs(same.created-item.created)))
                    same=value;
            // Each receipt absorbs at most one ledger row. Unmatched entries get a "ledger-"
            // prefixed id, so they cannot collide with receipt ids.
            if(same!=null)usedReceipts.add(same.id);else merged.add(new Receipt(
                    "ledger-"+item.id,credit?"客服充值":"历史充值",item.delta,item.amountCents,item.created));
        }
        merged.sort((x,y)->Long.compare(y.created,x.created));
        // The stamp fingerprints every row, the paging state and the history cursor or error; an
        // equal stamp on the list's tag means the views are already current.
        StringBuilder stamp=new StringBuilder();
        for(Receipt item:merged)stamp.append(item.id).append(':').append(item.cents).append(':')
                .append(item.points).append(';');stamp.append('/').append(receiptPage).append('/').
                append(receiptPages).append('/');
        if(snapshot!=null)stamp.append(snapshot.before);
        else if(history!=null)stamp.append(history.error());
        if(stamp.toString().equals(recordList.getTag()))return;
        // The scroll offset is saved before the rebuild and restored after layout.
        recordList.setTag(stamp.toString());int scroll=records.scroll.getScrollY();
        // Times are formatted in the Asia/Shanghai zone with the root locale, so rows read the
        // same on any device setting.
        recordList.removeAllViews();SimpleDateFormat format=new SimpleDateFormat(
                "yyyy/MM/dd HH:mm",java.util.Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        for(Receipt item:merged)addReceiptRow(item,format);
        // With no rows, it shows "pending sync" before any snapshot, a read-failure message when
        // history reports an error, and "no records" once a snapshot is empty.
        if(merged.isEmpty()){
            String text=snapshot==null?"记录待同步":"暂无充值记录";
            if(snapshot==null&&history!=null&&!history.error().isEmpty())
                text="暂时未能读取充值记录";
            TextView empty=records.text(text,13,MUTED);empty.setGravity(Gravity.CENTER);
            empty.setPadding(0,records.dp(8),0,records.dp(14));records.add(recordList,empty,12);
        }
        // "Load more" appears while receipts have further pages or history has an older cursor,
        // and advances whichever has more; offline without a snapshot, neither link shows.
        if((receiptPage<receiptPages&&receiptPage>0)||(snapshot!=null&&snapshot.before!=null))
            records.add(recordList,records.link("加载更多",()->{
                if(receiptPage>0&&receiptPage<receiptPages)readReceipts(receiptPage+1);
                if(history!=null&&history.value()!=null&&history.value().before!=null)
                    history.more();
            }),6);
        else if(snapshot==null&&online.getAsBoolean())
            records.add(recordList,records.link("重新读取",()->{
                readReceipts(1);if(history!=null)history.retry();
            }),4);
        // The restore runs after the rebuild's layout and only if the same records panel is still
        // open.
        if(scroll>0){final NativeGrowthPanel owner=records;owner.scroll.post(()->{if(
                records==owner)owner.scroll.scrollTo(0,scroll);});}
    }
    /**
     * Example: 1050 cents and 500 points read "+500 积分 · ¥10.50"; rows without an amount show
     * points only, and negative points keep their minus sign.
     */
    private void addReceiptRow(Receipt item,SimpleDateFormat format){
        LinearLayout row=records.column();
        row.setPadding(records.dp(12),records.dp(10),records.dp(12),records.dp(10));
        row.setBackground(records.background(PAGE,PAGE,12,EDGE));
        String title=(item.points>0?"+":"")+item.points+" 积分";
        String money=item.cents==null?"":" · ¥"+item.cents/100+"."+
                String.format(java.util.Locale.ROOT,"%02d",item.cents%100);
        TextView amount=records.text(title+money,16,INK);
        amount.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
        records.add(row,amount,0);
        records.add(row,records.text(item.label+" · "+format.format(new Date(item.created)),
                12,MUTED),5);records.add(recordList,row,6);
    }
    /**
     * Runs when the screen is dismissed. Popups close first so their callbacks clear their own
     * fields, then every timer, animator and observer is stopped.
     */
    private void clearPage(){
        // dismissOverlay(false) closes the popups, and the fields are nulled again further down in
        // case no callback ran.
        if(qrPopup!=null)qrPopup.dismissOverlay(false);
        if(pricePopup!=null)pricePopup.dismissOverlay(false);pricePoster=null;
        balanceFeedback.cancel();balanceRefresh=null;balanceRefreshResult="";suspendBalanceSync();
        ui.removeCallbacks(hideCreditNotice);
        if(points!=null)points.unobserve(pointsListener);
        if(history!=null)history.unobserve(historyListener);
        if(balanceMotion!=null){balanceMotion.cancel();balanceMotion=null;}
        cancelReceiptRead();reconcileReceipt=false;selectedTier=null;
        tipPanel=null;tipContact=null;tipTrigger=null;tipExpanded=false;pricePopup=null;
        qrPopup=null;records=null;screen=null;activeChannels=null;balance=null;recordList=null;
        recordSnapshot=null;hasBalance=false;shownOwner=0;shownBalance=0;recordsDirty=false;
    }
    /**
     * Per-channel views live in two-slot arrays indexed by QQ and WECHAT. `position` runs from 0
     * to 1 and drives both the tab highlight and the sliding account cards.
     */
    private final class ContactChannels{
        final NativeGrowthPanel page;final int topInset;private final Drawable highlight;
        final FrameLayout tabs,details;private final Drawable contactSurface;
        final TextView[]labels=new TextView[2],copyButtons=new TextView[2],
                numbers=new TextView[2],qrButtons=new TextView[2],accountLabels=new TextView[2];
        private final boolean[]available=new boolean[2];
        final LinearLayout[]headings=new LinearLayout[2],actions=new LinearLayout[2],
                accounts=new LinearLayout[2];final android.view.View[]dividers=new android.view.View[2];
        final ImageView[]inlineImages=new ImageView[2];
        final NativeSupportContacts.Channel[]inlineSources=new NativeSupportContacts.Channel[2];
        TextView qqRecommendation;int selected;float position;ValueAnimator slide;

        /**
         * Builds the tab strip with its drawn highlight, and the details frame that holds both
         * account cards stacked and offset by translation.
         */
        ContactChannels(NativeGrowthPanel owner,int top){
            page=owner;topInset=top;
            highlight=owner.background(0xFF75475E,0xFF57354C,10,0xFF946078);
            tabs=new FrameLayout(activity){@Override protected void onDraw(Canvas canvas){
                // The highlight covers half the inner width, shifted by position. Example: width
                // 306 and a gap of 3 give a travel of 300, so the highlight spans 3–153 at 0 and
                // 153–303 at 1.
                super.onDraw(canvas);int gap=owner.dp(3),travel=getWidth()-gap*2,
                        left=gap+Math.round(travel*.5f*position);
                int right=left+(position==1f?travel-travel/2:travel/2);
                highlight.setBounds(left,gap,right,getHeight()-gap);
                highlight.draw(canvas);
            }};
            tabs.setPadding(page.dp(3),page.dp(3),page.dp(3),page.dp(3));
            tabs.setTag("support-channel-switch");
            tabs.setBackground(owner.background(PAGE,PAGE,13,EDGE));
            tabs.setWillNotDraw(false);LinearLayout labelRow=new LinearLayout(activity);
            tabs.addView(labelRow,new FrameLayout.LayoutParams(-1,-2));
            labels[QQ]=contactTab(owner,labelRow,"QQ 客服");labels[WECHAT]=
                    contactTab(owner,labelRow,"微信客服");
            // The details frame repaints positions whenever its size changes, because card offsets
            // depend on its width.
            details=new FrameLayout(activity){@Override protected void onSizeChanged(int width,
                                                                                     int height,
                                                                                     int oldWidth,
                                                                                     int oldHeight){
                super.onSizeChanged(width,height,oldWidth,oldHeight);paintPosition();
            }};
            details.setClipChildren(true);details.setClipToPadding(true);
            contactSurface=owner.background(0xFF382733,0xFF2D212E,13,0xFF65495D);
            details.setBackground(contactSurface);accounts[QQ]=account(QQ,"QQ");
            accounts[WECHAT]=account(WECHAT,"微信");
            for(int channel=0;channel<labels.length;channel++){
                final int index=channel;
                // A tap switches only while the page is showing and the channel is available, and
                // records the choice for later repaints.
                labels[channel].setOnClickListener(view->{if(page.showing()&&available[index]){
                    contactChannel=index;select(index,true);}});
            }
        }
        /**
         * Builds one account card with an inline QR, a divider, a heading row with the label, the
         * id text, and the copy and QR buttons; arrangeAccount later moves the id between rows.
         */
        private LinearLayout account(final int index,final String name){
            LinearLayout card=page.column();
            card.setPadding(page.dp(11),page.dp(10),page.dp(11),page.dp(9));
            inlineImages[index]=inlineImage(index,name);
            LinearLayout.LayoutParams image=new LinearLayout.LayoutParams(-1,-2);
            image.gravity=Gravity.CENTER_HORIZONTAL;card.addView(inlineImages[index],image);
            dividers[index]=new android.view.View(activity);
            dividers[index].setBackgroundColor(0x40B486A0);
            dividers[index].setVisibility(View.GONE);
            LinearLayout.LayoutParams divider=new LinearLayout.LayoutParams(-1,page.dp(1));
            divider.topMargin=page.dp(11);divider.bottomMargin=page.dp(10);
            card.addView(dividers[index],divider);
            accountLabels[index]=page.text(index==QQ?"QQ 号":"微信号",11,0xFFE2AFC5);
            headings[index]=new LinearLayout(activity);headings[index].setGravity(Gravity.CENTER_VERTICAL);
            headings[index].addView(accountLabels[index],new LinearLayout.LayoutParams(
                    0,-2,1));
            if(index==QQ){
                qqRecommendation=page.text("推荐添加 QQ 客服",11,0xFFFFD9DF);qqRecommendation.setTag("support-qq-recommended");
                qqRecommendation.setPadding(page.dp(7),page.dp(2),page.dp(7),page.dp(2));
                qqRecommendation.setBackground(page.background(0xFF664052,0xFF4D3445,8,0xFF80586E));
                headings[index].addView(qqRecommendation,new LinearLayout.LayoutParams(-2,-2));
            }page.add(card,headings[index],0);
            numbers[index]=page.text("",17,0xFFFFEEE8);numbers[index].setFontFeatureSettings("tnum");
            numbers[index].setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);
            page.add(card,numbers[index],3);
            actions[index]=new LinearLayout(activity);
            actions[index].setBaselineAligned(false);actions[index].setGravity(Gravity.CENTER);
            copyButtons[index]=contactAction("复制",true,()->copyAccount(index,name));
            copyButtons[index].setContentDescription(
                    index==QQ?"复制 QQ 号":"复制微信号");copyButtons[index].setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
            actions[index].addView(copyButtons[index],new LinearLayout.LayoutParams(
                    page.dp(124),-1));
            qrButtons[index]=contactAction("查看二维码",false,
                    ()->openQr(index,name));
            qrButtons[index].setContentDescription(
                    name+"客服二维码，点击放大");
            LinearLayout.LayoutParams qr=new LinearLayout.LayoutParams(0,-1,1);
            qr.setMarginStart(page.dp(8));actions[index].addView(qrButtons[index],qr);
            page.add(card,actions[index],8);details.addView(card,new FrameLayout.LayoutParams(-1,-2));
            return card;
        }
        /**
         * Copying works only for the selected, available channel, and marks the button only after
         * copy succeeds.
         */
        private void copyAccount(int channel,String name){
            if(selected!=channel||!available[channel])return;
            String value=contact(channel).id;
            if(!copy(name,value))return;
            copiedAccounts[channel]=value;paintCopy(channel,true);
        }
        /**
         * Returns early when the label already matches, so repeated repaints do not reset the text
         * or its spoken description.
         */
        private void paintCopy(int channel,boolean copied){
            TextView button=copyButtons[channel];
            String label=copied?"已复制 ✓":"复制";
            if(label.contentEquals(button.getText()))return;
            button.setText(label);
            button.setContentDescription((copied?"已复制":"复制")+
                    (channel==QQ?" QQ 号":"微信号"));
        }
        /**
         * The inline QR starts hidden and opens the full popup when tapped.
         */
        private ImageView inlineImage(final int channel,final String name){
            ImageView view=new ImageView(activity){
                @Override protected void onMeasure(int widthSpec,int heightSpec){
                    Drawable image=getDrawable();
                    int horizontal=getPaddingLeft()+getPaddingRight();
                    // Width is capped at 202 dp and height at 232 dp with the aspect kept.
                    // Example: at 202 dp width, a 1:2 image is limited by height to 116 × 232 dp.
                    int width=Math.min(Math.max(1,MeasureSpec.getSize(widthSpec)-horizontal),page.dp(202));
                    int maxHeight=page.dp(232);float ratio=image==null?1:
                            (float)Math.max(1,image.getIntrinsicHeight())/
                                    Math.max(1,image.getIntrinsicWidth());
                    int fittedWidth=Math.min(width,Math.max(1,Math.round(maxHeight/ratio)));
                    int renderedHeight=Math.min(maxHeight,Math.max(1,Math.round(width*ratio)));
                    setMeasuredDimension(fittedWidth+horizontal,
                            renderedHeight+getPaddingTop()+getPaddingBottom());
                }
            };view.setVisibility(View.GONE);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setPadding(page.dp(4),page.dp(4),page.dp(4),page.
                    dp(4));
            view.setBackground(page.background(0xFF51404E,0xFF40313F,9,0xFF61495B));
            view.setContentDescription(name+"客服二维码，点击放大");
            view.setFocusable(true);view.setOnClickListener(viewValue->openQr(channel,name));
            NativePressFeedback.install(view,12);return view;
        }
        private void openQr(int channel,String name){
            if(selected!=channel||!available[channel])return;
            NativeSupportContacts.Channel contact=contact(channel);
            Drawable image=contactImage(channel,contact);
            if(image!=null)showContactImage(page,name,image,channel,contact);
        }
        /**
         * Reloads the drawable only when the bundled flag or qrKey changed, and clears it when
         * hidden; it reports whether an image is actually showing.
         */
        private boolean paintInlineImage(int channel,NativeSupportContacts.Channel contact,boolean show){
            ImageView image=inlineImages[channel];NativeSupportContacts.Channel source=inlineSources[channel];
            if(show&&(source==null||source.bundledQr!=contact.bundledQr||!source.qrKey.equals(
                    contact.qrKey))){
                Drawable value=contactImage(channel,contact);
                image.setImageDrawable(value==null?null:value.getConstantState()==null?value:
                        value.getConstantState().newDrawable(activity.getResources()));
                inlineSources[channel]=contact;
            }else if(!show&&source!=null){
                image.setImageDrawable(null);inlineSources[channel]=null;
            }boolean visible=show&&image.getDrawable()!=null;
            image.setVisibility(visible?View.VISIBLE:View.GONE);
            image.setTag(visible?"support-inline-qr":null);return visible;
        }
        /**
         * With an inline QR, the id sits in the heading beside a wrap-width label on one
         * auto-sized line; without one, it sits under the heading at full width and wraps at 17
         * sp.
         */
        private void arrangeAccount(int channel,boolean qrPresent){
            TextView value=numbers[channel];LinearLayout currentParent=(LinearLayout)value.getParent();
            LinearLayout expected=qrPresent?headings[channel]:accounts[channel];
            if(currentParent==expected)return;
            currentParent.removeView(value);
            accountLabels[channel].setLayoutParams(new LinearLayout.LayoutParams(
                    qrPresent?-2:0,-2,qrPresent?0:1));
            headings[channel].setGravity(qrPresent?Gravity.CENTER:Gravity.CENTER_VERTICAL);
            if(qrPresent){
                LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(-2,-2);
                parameters.setMarginStart(page.dp(8));
                expected.addView(value,1,parameters);
                value.setMaxLines(1);
                value.setAutoSizeTextTypeUniformWithConfiguration(10,17,1,
                        TypedValue.COMPLEX_UNIT_SP);
            }else{
                LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(-1,-2);
                parameters.topMargin=page.dp(3);
                expected.addView(value,expected.indexOfChild(headings[channel])+1,parameters);
                value.setMaxLines(Integer.MAX_VALUE);
                value.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                value.setTextSize(17);
            }dividers[channel].setVisibility(qrPresent?View.VISIBLE:View.GONE);
        }
        /**
         * Repaints both channels from current contact data: text, copy state, QR placement,
         * visibility, and which channel is selected.
         */
        private void paintContacts(){
            NativeSupportContacts.Channel qq=contact(QQ),wechat=contact(WECHAT);
            boolean both=qq.enabled&&wechat.enabled;boolean changed=false,anyQr=false;
            for(int channel=0;channel<numbers.length;channel++){
                NativeSupportContacts.Channel value=channel==QQ?qq:wechat;
                changed|=available[channel]!=value.enabled;
                available[channel]=value.enabled;
                // An empty id shows a placeholder, hides the copy button and makes the text
                // unselectable.
                boolean present=!value.id.isEmpty();
                // A QR exists if a live bitmap is present or the channel is bundled; bundled QQ
                // also needs the drawable resource.
                boolean qr=value.qr!=null||
                        (value.bundledQr&&(channel==WECHAT||bundledQq!=0));
                String text=present?value.id:"客服联系方式待更新";
                if(!text.contentEquals(numbers[channel].getText()))
                    numbers[channel].setText(text);
                if(numbers[channel].isTextSelectable()!=present)
                    numbers[channel].setTextIsSelectable(present);
                boolean copied=present&&value.id.equals(copiedAccounts[channel]);
                paintCopy(channel,copied);
                copyButtons[channel].setVisibility(present?View.VISIBLE:View.GONE);
                // With both channels enabled, QR images open from a button; with one, the QR shows
                // inline instead.
                boolean separateQr=both&&qr;
                boolean inlineQr=paintInlineImage(channel,value,value.enabled&&!both&&qr);
                anyQr|=inlineQr;qrButtons[channel].setVisibility(
                        separateQr?View.VISIBLE:View.GONE);
                actions[channel].setVisibility(
                        present||separateQr?View.VISIBLE:View.GONE);
                LinearLayout.LayoutParams copyParams=(LinearLayout.LayoutParams)
                        copyButtons[channel].getLayoutParams();
                // A visible QR button shares the action row equally with copy; otherwise copy
                // keeps a fixed 124 dp width.
                int expectedWidth=separateQr?0:page.dp(124);
                if(copyParams.width!=expectedWidth)copyButtons[channel].setLayoutParams(
                        new LinearLayout.LayoutParams(expectedWidth,-1,
                                separateQr?1:0));
                arrangeAccount(channel,inlineQr);
            }
            // The details surface is removed whenever an inline QR shows, so the image card is not
            // drawn on a second background.
            Drawable nextSurface=anyQr?null:contactSurface;
            if(details.getBackground()!=nextSurface)details.setBackground(nextSurface);
            tabs.setVisibility(both?View.VISIBLE:View.GONE);
            qqRecommendation.setVisibility(both?View.VISIBLE:View.GONE);
            LinearLayout.LayoutParams contactMargin=(LinearLayout.LayoutParams)details.getLayoutParams();
            // Both tabs present put the details 10 dp below them; otherwise the caller's topInset
            // applies.
            int expectedTop=page.dp(both?10:topInset);
            if(contactMargin.topMargin!=expectedTop){
                contactMargin.topMargin=expectedTop;details.setLayoutParams(contactMargin);
            }
            // The tip line names both channels, QQ only, or WeChat otherwise, including when
            // neither is enabled.
            if(tipContact!=null)
                tipContact.setText(both?"加微信或 QQ 客服办理积分充值":
                        available[QQ]?"加 QQ 客服办理积分充值":
                                "加微信客服办理积分充值");
            // Both enabled follows the user's last choice; otherwise the single available channel
            // wins, defaulting to WeChat.
            int next=both?contactChannel:available[QQ]?QQ:WECHAT;
            if(changed||selected!=next)select(next,false);
        }
        /**
         * Primary actions get the bright background and press feedback; secondary ones stay muted.
         */
        private TextView contactAction(String text,boolean primary,Runnable action){
            TextView button=page.link(text,action);
            button.setMaxLines(1);
            button.setAutoSizeTextTypeUniformWithConfiguration(
                    10,12,1,TypedValue.COMPLEX_UNIT_SP);
            button.setPadding(page.dp(4),page.dp(5),page.dp(4),page.dp(5));
            button.setTextColor(primary?0xFFFFF1ED:0xFFE8B5C9);
            button.setBackground(primary?page.background(0xFFBD527D,0xFF883B5C,13,0xFFCE80A0):
                    page.background(0xFF392936,0xFF342430,11,0xFF69495F));
            if(primary)NativePressFeedback.install(button,13);return button;
        }
        /**
         * Tab taps animate and skip a reselect; repaints call without animation and always reapply
         * the styles.
         */
        private void select(int channel,boolean animate){
            if(animate&&selected==channel)return;
            if(slide!=null){slide.cancel();slide=null;}selected=channel;
            for(int index=0;index<labels.length;index++){
                boolean on=index==selected;labels[index].setSelected(on);
                labels[index].setTypeface(android.graphics.Typeface.DEFAULT,
                        on?android.graphics.Typeface.BOLD:android.graphics.Typeface.NORMAL);
                labels[index].setTextColor(on?0xFFFFEEE8:0xFFDFC3CE);
                // The unselected card is hidden from accessibility and from focus, so a screen
                // reader and the keyboard reach only the visible account.
                accounts[index].setImportantForAccessibility(
                        on?View.IMPORTANT_FOR_ACCESSIBILITY_AUTO:
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                accounts[index].setDescendantFocusability(
                        on?ViewGroup.FOCUS_BEFORE_DESCENDANTS:ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                if(copyButtons[index]!=null)
                    copyButtons[index].setTag(on?"support-copy":null);
            }
            // Without animation, with animators disabled or before layout, the position jumps
            // straight to the channel.
            if(!animate||!ValueAnimator.areAnimatorsEnabled()||
                    details.getWidth()==0){position=channel;paintPosition();return;}
            slide=ValueAnimator.ofFloat(position,channel).setDuration(215);
            slide.setInterpolator(new PathInterpolator(.22F,.78F,.24F,1F));
            slide.addUpdateListener(animation->{position=(float)animation.getAnimatedValue();
                paintPosition();});slide.start();
        }
        /**
         * Example: width 600, gap 30 and position 0.4 put QQ at −252 and WeChat at 378, and both
         * show mid-slide; unavailable cards are removed.
         */
        private void paintPosition(){
            tabs.invalidate();int width=details.getWidth(),gap=page.dp(10);
            for(int index=0;index<accounts.length;index++){
                LinearLayout account=accounts[index];if(account==null)continue;
                if(!available[index]){account.setVisibility(View.GONE);continue;}
                float relative=index-position;
                account.setTranslationX((width+gap)*relative);
                account.setVisibility(index==selected||Math.abs(relative)<1f?
                        View.VISIBLE:View.INVISIBLE);
            }
        }
    }
    /**
     * Copies nothing for an empty id or when the feedback action check refuses. A missing or
     * failing clipboard falls back to a toast asking for a long press.
     */
    private boolean copy(String label,String value){
        if(value.isEmpty())return false;
        if(!NativeTransientFeedback.action(activity,"copy-support-"+label))return false;
        ClipboardManager manager=(ClipboardManager)activity.getSystemService(
                Context.CLIPBOARD_SERVICE);
        if(manager!=null)try{
            manager.setPrimaryClip(ClipData.newPlainText(label+"客服",value));return true;
        }catch(RuntimeException ignored){}
        NativeTransientFeedback.show(activity,"请长按账号复制",
                android.widget.Toast.LENGTH_SHORT);return false;
    }
    /**
     * Reads at most 2048 bytes of the bundled contact file; a larger file, unreadable JSON or an
     * id outside 5–32 letters, digits, underscores or hyphens yields an empty string.
     */
    private String contactId(){try(java.io.InputStream stream=activity.getAssets().open(
            "wechat-support/contact.json")){
        java.io.ByteArrayOutputStream raw=new java.io.ByteArrayOutputStream();byte[] chunk=new byte[256];
        int read;while((read=stream.read(chunk))!=-1){if(raw.size()+read>2_048)return"";
            raw.write(chunk,0,read);}
        String value=new org.json.JSONObject(new String(raw.toByteArray(),
                java.nio.charset.StandardCharsets.UTF_8)).optString("wechatId").trim();
        return value.matches("[A-Za-z0-9_-]{5,32}")?value:"";
    }catch(Exception ignored){return"";}}
    /**
     * Any read or decode failure gives null, which contactImage passes on as "no image".
     */
    private Drawable contactQr(){try(java.io.InputStream stream=activity.getAssets().open(
            "wechat-support/friend-qr.png")){return Drawable.createFromStream(stream,null);}
    catch(java.io.IOException ignored){return null;}}
    /**
     * Dismisses through the panel, whose dismissal callback is clearPage.
     */
    void dismiss(){if(screen!=null)screen.dismiss();}
    /**
     * After close(), canOpen refuses every later show, and the contacts source is closed too.
     */
    void close(){closed=true;if(contacts!=null)contacts.close();if(screen!=null)screen.dismissOverlay(false);}
    /**
     * Receipt rows from fetches or the ledger; cents is null for ledger credits that carry no
     * amount.
     */
    private static final class Receipt{final String id,label;final long points,created;
        final Long cents;Receipt(String id,String label,long points,Long cents,long created){
            this.id=id;this.label=label;this.points=points;this.cents=cents;this.created=created;}}
}
