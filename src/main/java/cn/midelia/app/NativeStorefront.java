/*
 * Builds a native storefront screen inside a FrameLayout: a two-column product feed with a brand
 * header, a floating search bar, media and sort switches, a product detail page, a full-screen
 * gallery, welfare-claim rule panels and an order prompt. The catalog loads pages and reports each
 * change through catalogChanged, which repaints headings, count, footer and rows and applies saved
 * or remembered scroll positions. The host supplies navigation, network reads, cart adds and
 * account state; snapshot(JSONObject) copies that state into fields read by the rows, the open
 * detail and the panels, then repaints them. A detail is built hidden in openDetail, revealed by a
 * pre-draw check once its cover is ready or a deadline passes, and torn down by closeDetail, which
 * can return to a parked related detail instead. Async callbacks check closed, the current owner,
 * the selected product or a generation counter before acting, so results for an old account, feed
 * or page are dropped; close() ends all of it.
 */
package cn.midelia.app;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root view of the screen. Its children are the vertical shell (pages above the connection panel)
 * and the toast, and the bottom navigation attaches itself through overlay(this). Many fields are
 * shared by the feed, detail, gallery and welfare flows; selected, detailPage, detail,
 * previewStrip, detailWelfare, detailCart and the points views are set and cleared together by
 * openDetail, closeDetail, openAssociatedProduct and restoreAssociatedDetail.
 */
final class NativeStorefront extends FrameLayout {

    // Saved list position and loaded item limit for one feed.
    private static final class FeedViewport {
        /**
         * first is an adapter position that counts the list header, top is that row's pixel offset
         * for setSelectionFromTop, and limit is the feed horizon limit in force when the feed was
         * left; selectFeed restores it through nextFeedLimit when the same feed is chosen again.
         */
        final int first;
        final int top;
        final int limit;

        FeedViewport(int first, int top, int limit) {
            this.first = first;
            this.top = top;
            this.limit = limit;
        }
    }
    /**
     * Shared ARGB colours: page background, the accent used for links and secondary buttons,
     * primary text and muted text.
     */
    private static final int BG = 0xff1d1a23;
    private static final int ROSE = 0xffe9bacd;
    private static final int TEXT = 0xfff8eeea;
    private static final int MUTED = 0xffb9abb0;
    /**
     * Scale applied only to the digits inside the count caption built by catalogCountCopy.
     */
    private static final float CATALOG_COUNT_NUMBER_SCALE = 1.18F;
    /**
     * Nominal size of the count caption in sp; fitTotal only shrinks from this size.
     */
    private static final int CATALOG_COUNT_SP = 12;
    private static final String HOME_HEADINGS = "最新图集\n精彩视频\n搜索结果";
    /**
     * A four-digit sample count carrying the same spans as the real caption. fitTotal fits this
     * sample first, so the caption keeps one size while the real count changes width, and shrinks
     * further only if the real text is wider still.
     */
    private static final CharSequence CATALOG_COUNT_MEASURE = catalogCountCopy("8888", "图集");
    /**
     * Longest time, in uptime milliseconds counted from openDetail, that a new detail page stays
     * hidden waiting for its cover to finish loading.
     */
    private static final long DETAIL_COVER_HANDOFF_MS = 180L;
    /**
     * Delay before the media switch shows its waiting state; a feed that arrives sooner shows
     * none.
     */
    private static final long MEDIA_WAIT_DELAY_MS = 180L;
    /**
     * Upper bound on waiting for prepared covers after a media switch before the new feed is
     * delivered anyway.
     */
    private static final long MEDIA_COVER_WAIT_MS = 3200L;
    /**
     * Delay before the sort button shows its loading label on the home feed; the next constant is
     * the shorter author-page value.
     */
    private static final long SORT_WAIT_DELAY_MS = 260L;
    private static final long AUTHOR_SORT_WAIT_DELAY_MS = 180L;
    private final Activity activity;
    private final String authorName;
    private final boolean detailOnly;
    private final Typeface editorial;
    private final Handler ui;
    /**
     * Product ids in the cart according to the latest snapshot; cleared and rebuilt from scratch
     * on every snapshot.
     */
    private final HashSet<String> cart;
    /**
     * Ids for which host.add was sent but whose cart membership has not yet flipped in a snapshot;
     * while an id is here a second tap on it is ignored.
     */
    private final HashSet<String> pendingAdds;
    /**
     * Subset of pendingAdds started with no detail open; only these are counted for the cart toast
     * when a snapshot confirms them.
     */
    private final HashSet<String> pendingHomeNotices;
    private final TextView title;
    private final TextView notice;
    private final TextView noticeBody;
    private final NativeNoticeStyle noticeStyle;
    private final FrameLayout searchSlot;
    private final SearchBar searchForm;
    private final LinearLayout noticeBar;
    private final EditText search;
    private final TextView clearSearch;
    private HelpPopover helpCopy;
    private final NativeMediaSwitch mediaButton;
    private final TextView sortButton;
    private final TextView total;
    private final TextView footer;
    private final LinearLayout footerBox;
    private final FrameLayout pages;
    private final ListView list;
    /**
     * In-flight feed claims keyed by product id. The value is a fresh token per claim, so a
     * completion applies only if its token is still the mapped one.
     */
    private final Map<String, Object> listClaims;
    private final LinearLayout videoEmpty;
    private final FeedAdapter adapter;
    private final TextView[] tabs;
    private NativeTabBar authorNavigation;
    private final NativeTabBar bottomNav;
    private final LinearLayout shell;
    private final LinearLayout header;
    private LinearLayout detailPage;
    private ScrollView detail;
    private TextView detailCart;
    private LinearLayout connectionPanel;
    private ValueAnimator detailSlide;
    private final NativeImages images;
    private final NativeCatalog catalog;
    private final Host host;
    private NativeCoverMotion coverMotion;
    private final NativeScrollTop scrollTop;
    /**
     * Adapter position and pixel top to restore while restoreList is set; they come from saved
     * state, a search origin or resetPosition.
     */
    private int firstPosition;
    private int firstTop;
    private boolean restoreList;
    /**
     * Detail scroll offset and gallery page read from saved state; restoreGallery uses -1 for no
     * gallery.
     */
    private int restoreDetailY;
    private int restoreGallery;
    /**
     * Viewport, media, sort and horizon limit of the unfiltered feed captured on the first search
     * submitted from it, used by clearSearch to return there.
     */
    private boolean searchOriginSaved;
    private int searchOriginFirst;
    private int searchOriginTop;
    private String searchOriginSort;
    private String searchOriginMedia;
    private int searchOriginLimit;
    /**
     * Last first-visible position and its top seen by positionSearch, used to turn successive
     * scroll callbacks into a signed pixel delta.
     */
    private int previousFirst;
    private int previousTop;
    /**
     * Latest AbsListView scroll state; 0 is idle.
     */
    private int scrollState;
    /**
     * Whether the floating search bar is pinned visible while the header is scrolled away.
     */
    private boolean stickyVisible;
    /**
     * Current account id from the snapshot; "guest" when signed out.
     */
    private String owner;
    /**
     * Ownership-history state copied from each snapshot; the reading, loaded, complete and legacy
     * flags are forced false unless the session is verified for a real account.
     */
    private String ownershipError;
    private boolean ownershipLoaded;
    private boolean ownershipReading;
    private boolean ownershipComplete;
    private boolean ownershipLegacy;
    private boolean displayOwnershipComplete;
    private boolean sessionRestored;
    private TextView orderDot;
    private TextView mineDot;
    private TextView cartBadge;
    private boolean cartDisplayLoaded;
    private TextView connectionTitle;
    private TextView connectionRetry;
    private Dialog gallery;
    private Bundle saved;
    private NativeCatalog.Product selected;
    /**
     * True only while selectFeed is inside catalog.select, so catalogChanged callbacks fired
     * synchronously do not record the viewport or finish the selection early.
     */
    private boolean dispatchingFeedSelection;
    private View helpAnchor;
    private View authorSuggestion;
    private boolean closed;
    /**
     * Pre-draw listener that reveals the current detail page, and the observer it was added to, so
     * clearDetailReady removes it from that same observer.
     */
    private ViewTreeObserver.OnPreDrawListener detailReady;
    private ViewTreeObserver detailReadyObserver;
    /**
     * Set by the host; while true, cover fades are skipped and placeholders are removed at once.
     */
    private boolean holdingHomeFirstFrame;
    /**
     * Keeps at most one posted reveal of hidden cached products queued.
     */
    private boolean cachedRevealPosted;
    /**
     * Set on each down event that lands inside the bottom navigation, so that gesture cannot start
     * a detail swipe-back.
     */
    private boolean detailSwipeFromNavigation;
    private NativePageSwipeBack detailSwipe;
    private ValueAnimator detailSwipeExit;
    private Drawable detailSwipeRootBackground;
    /**
     * Offscreen cover loading for a pending media switch; null when none is running.
     */
    private MediaCoverPreparation mediaCoverPreparation;
    private boolean mediaSwitchPending;
    private boolean mediaWaitScheduled;
    /**
     * While set, each pre-draw places the search bar again until the list has rows and no restore
     * is pending.
     */
    private boolean searchPlacementPending = true;
    /**
     * Signed sum of recent scroll deltas in one direction; positionSearch pins or hides the bar
     * once it passes 14dp.
     */
    private int searchTravel;
    /**
     * Last translation applied or animated to; NaN forces the next placement to apply even if the
     * target did not change.
     */
    private float searchTarget = Float.NaN;
    /**
     * Set while a finger is on the search bar so scrolling does not move it.
     */
    private boolean searchHeld;
    /**
     * Set when a drag starts while the keyboard is open, letting positionSearch move the bar
     * during typing.
     */
    private boolean keyboardSearchTracking;
    private boolean keyboardOpen;
    /**
     * Open order prompt and the arguments it was opened with; paintOrderPrompt re-evaluates them
     * on each snapshot and closes it once the order can no longer be opened.
     */
    private NativeGrowthPanel purchaseOrderPrompt;
    private TextView purchaseOrderCopy;
    private NativeCatalog.Product orderPromptProduct;
    private boolean orderPromptFromList;
    private boolean orderPromptConfirmed;
    private boolean orderPromptClaim;
    /**
     * Server time from the last snapshot and the elapsedRealtime when it arrived; currentOrderTime
     * adds the elapsed difference so expiries do not depend on the device clock.
     */
    private long orderTime;
    private long orderTimeMark;
    private boolean localOrderDisplayReady;
    /**
     * Raw welfare, download-state and welfare-download objects from the latest snapshot; any may
     * be null.
     */
    private JSONObject welfareSnapshot;
    private JSONObject displayDownloadStates;
    private JSONObject displayWelfareDownloads;
    /**
     * Rules panel opened from a feed card, and its product; detailWelfare is the panel inside the
     * open detail.
     */
    private NativeWelfarePanel listWelfare;
    private NativeCatalog.Product listWelfareProduct;
    private NativeWelfarePanel detailWelfare;
    /**
     * Panel that started the related-product read now in progress.
     */
    private NativeWelfarePanel associatedOrigin;
    /**
     * Parked detail to return to after a related product was opened from a rules panel.
     */
    private AssociatedDetail associatedReturn;
    private boolean associatedBusy;
    /**
     * Host token for the related-product read, used to cancel it.
     */
    private String associatedToken;
    /**
     * Bumped on each related read and each cancel; a response carrying an older value is dropped.
     */
    private int associatedGeneration;
    /**
     * Set when a redemption starts from a related detail; once the product shows as purchased,
     * snapshot closes the detail back to the parked rules.
     */
    private boolean associatedAwaitingOwnership;
    /**
     * Set only while restoreAssociatedDetail reopens rules, so onRulesOpened does not issue a read
     * during that restore.
     */
    private boolean restoringAssociatedRules;
    /**
     * Ids whose cart state flipped in the current snapshot; paintCart animates their label change.
     * It is cleared before and after the repaint, so it lasts one pass.
     */
    private final HashSet<String> cartFeedback;
    /**
     * ownedProducts takes every listed owned id; purchasedProducts takes them only for a verified
     * signed-in session and is what purchased() consults.
     */
    private final Set<String> ownedProducts;
    private final Set<String> purchasedProducts;
    /**
     * Display-only ownership and welfare-claim ids for signed-in accounts, used for labels before
     * verification finishes.
     */
    private final Set<String> displayOwnedProducts;
    private final Set<String> displayWelfareClaims;
    /**
     * Dedupe sets keyed by owner, newline, product id: welfareQueuedReads are posted but not yet
     * run, welfareReads were sent to the host.
     */
    private final HashSet<String> welfareQueuedReads;
    private final HashSet<String> welfareReads;
    /**
     * Which product each card photo was last bound to; a queued read runs only if the view still
     * maps to the same product. Weak keys let discarded views be collected.
     */
    private final WeakHashMap<View, NativeCatalog.Product> welfareBindings;
    /**
     * Owner and eligibility revision last seen by paintWelfare. They start as an empty owner and
     * Long.MIN_VALUE, so the first snapshot for a real owner counts as a change.
     */
    private String welfareRevisionOwner;
    private long welfareRevision;
    private long welfareReadGeneration;

    /**
     * Whether the detail-only screen currently shows the host underlay during a swipe.
     */
    private boolean cartUnderlayShown;

    /**
     * elapsedRealtime of the last ownership check, -1 when none; used for a 3 second throttle.
     */
    private long ownershipLastRequest;
    private boolean ownershipReadPending;

    /**
     * Posted at a claim link's expiry to request a fresh snapshot; kept as one instance so
     * removeCallbacks can find it.
     */
    private final Runnable claimExpiryReached;


    /**
     * Presented count and loading flag at the last adapter notify; catalogChanged notifies again
     * only when one of them changes or the callback says the data changed.
     */
    private int lastCount;
    private boolean lastLoading;
    /**
     * Set by businessReady once the host has restored account and cart; adds are refused before
     * that.
     */
    private boolean businessReady;
    private boolean cartReady;
    /**
     * Last author sort passed to host.rememberAuthorSort, so each change is reported once.
     */
    private String reportedAuthorSort;
    /**
     * True from selectFeed until finishFeedSelection sees the requested feed; blocks another sort
     * or feed change meanwhile.
     */
    private boolean selectingFeed;
    /**
     * Callback the host sets to follow author-page progress; run on catalog changes and on author
     * cover completions.
     */
    private Runnable authorMetadataObserver;
    private boolean ownershipVerified;
    private boolean redeemBusy;
    /**
     * Points object from the snapshot; null until the host has read it.
     */
    private JSONObject pointsState;
    private TextView pointsBalance;
    private TextView pointsAction;
    private TextView pointsCost;
    private TextView toast;
    private final Runnable hideToast;
    private HorizontalScrollView previewStrip;
    /**
     * Current index into the gallery photo list; 0 is the cover and previews follow.
     */
    private int galleryIndex;
    /**
     * media/sort/query key of the feed last painted; a different key means the feed switched.
     */
    private String paintedFeed;
    /**
     * Trailing space in the footer, shown only when the feed has ended with more than two
     * presented products.
     */
    private View topLanding;
    /**
     * Limits how many loaded products the home feed presents; hidden ones are revealed near the
     * end before another page is fetched.
     */
    private final NativeFeedHorizon feedHorizon;
    /**
     * Horizon limit applied when the next feed switch is painted.
     */
    private int nextFeedLimit;
    /**
     * Viewports of recently left feeds keyed by query, media and sort.
     */
    private final LinkedHashMap<String, FeedViewport> feedPositions;
    /**
     * Posted after the wait delays; each re-checks that a selection is still waiting before
     * showing its indicator.
     */
    private final Runnable revealMediaWait;
    private final Runnable revealSortWait;
    /**
     * manualSortPending marks a selection started by the sort button; sortWaitScheduled marks that
     * its delayed indicator is posted.
     */
    private boolean manualSortPending;
    private boolean sortWaitScheduled;
    /**
     * Pending viewport restore after a feed change: the target media and sort, the wanted position
     * and top, the clamped position and offset actually applied, and the footer reserve added so
     * the list can scroll far enough to hold them.
     */
    private String sortViewportSort;
    private String sortViewportMedia;
    private int sortEndReserve;
    private int sortViewportOffset;
    private int sortViewportPosition;
    private int sortViewportFirst;
    private int sortViewportTop;
    /**
     * When set, catalogChanged keeps copying the live viewport into the target, so the restore
     * follows the user instead of jumping to a remembered spot.
     */
    private boolean sortViewportTrackCurrent;
    /**
     * sortViewportPending means a restore is wanted; sortViewportLayoutPending means it was
     * applied and settleSortViewport is checking the layout; sortViewportRepositioned means the
     * one corrective reposition was made.
     */
    private boolean sortViewportPending;
    private boolean sortViewportLayoutPending;
    private boolean sortViewportRepositioned;

    /**
     * Label that shrinks its text until the widest line fits the width it is measured at. The size
     * only goes down from the nominal sp size and is recomputed on every bounded measure.
     */
    private final class FittedCopy extends TextView {
        private final float nominalSp;

        FittedCopy(String value, float sizeSp, int color, int maxLines) {
            super(activity);
            nominalSp = sizeSp;
            setText(value);
            setTextColor(color);
            setIncludeFontPadding(false);
            setMaxLines(maxLines);
            setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // An unspecified width gives nothing to fit against, so the text keeps its current
            // size.
            if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
                fitCaption(this, getText(), nominalSp,
                        Math.max(1, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()));
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Magnifier glyph drawn as a stroked circle and handle in proportion to the view size.
     */
    private final class SearchIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        SearchIcon() {
            super(activity);
            paint.setColor(-1595713);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5F));
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Circle centred at 42% of each side with radius 28% of the width; the handle runs
            // from 65% to 91% along the diagonal.
            canvas.drawCircle(getWidth() * 0.42F, getHeight() * 0.42F, getWidth() * 0.28F, paint);
            canvas.drawLine(getWidth() * 0.65F, getHeight() * 0.65F,
                    getWidth() * 0.91F, getHeight() * 0.91F, paint);
        }
    }

    /**
     * Builds the whole view tree, restores list and search state from the bundle, then starts the
     * catalog unless in detail-only mode. Sets, handlers and runnables used by lambdas and the
     * adapter are created before the views that call them, and catalog exists before the search
     * watcher, footer and scroll listener can fire.
     */
    NativeStorefront(Activity activity, NativeImages.Source source, Host host,
                     Bundle state, String authorName, NativeCatalog.Seed seed,
                     boolean detailOnly, NativeCatalog.AuthorCache authorCache,
                     NativeImages.AuthorCovers authorCovers, NativeImages.PreviewMemory previewMemory,
                     boolean ready) {
        super(activity);
        paintedFeed = "";
        tabs = new TextView[5];
        listClaims = new HashMap<>();
        cart = new HashSet<>();
        pendingAdds = new HashSet<>();
        pendingHomeNotices = new HashSet<>();
        cartFeedback = new HashSet<>();
        owner = "guest";
        ownershipError = "";
        displayOwnedProducts = new HashSet<>();
        displayWelfareClaims = new HashSet<>();
        ownershipLastRequest = -1L;
        // Stored as one method reference so ui.removeCallbacks can cancel it later.
        claimExpiryReached = this::refreshClaimExpiry;
        ui = new Handler(Looper.getMainLooper());
        // Fades the toast down and out over 240ms, then makes it invisible; does nothing after
        // close.
        hideToast = () -> {
            if (!closed) {
                toast.animate().alpha(0).translationY(dp(5)).setDuration(240)
                        .withEndAction(() -> toast.setVisibility(INVISIBLE)).start();
            }
        };
        ownedProducts = new HashSet<>();
        purchasedProducts = new HashSet<>();
        welfareReads = new HashSet<>();
        welfareQueuedReads = new HashSet<>();
        welfareBindings = new WeakHashMap<>();
        welfareRevisionOwner = "";
        welfareRevision = Long.MIN_VALUE;
        restoreGallery = -1;
        feedHorizon = new NativeFeedHorizon();
        // Home feeds start presenting 20 products; a remembered or saved limit replaces this.
        nextFeedLimit = 20;
        searchOriginLimit = 20;
        searchOriginMedia = "image";
        searchOriginSort = "default";
        revealMediaWait = this::showMediaWait;
        revealSortWait = this::showSortWait;
        // Starts true to match the skeleton state shown before any data, so the first
        // catalogChanged notifies only if loading really changed or data arrived.
        lastLoading = true;
        // Remembers the scroll position of the eight most recently used feeds.
        feedPositions = new LinkedHashMap<String, FeedViewport>(8, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, FeedViewport> eldest) {
                // With access order on, every get or put moves the key to the end, so this evicts
                // the least recently used feed once a ninth key is stored.
                return size() > 8;
            }
        };
        this.detailOnly = detailOnly;
        this.activity = activity;
        this.host = host;
        saved = state;
        // An empty name selects the home feed; a non-empty one builds the author page, and many
        // branches below depend on it.
        this.authorName = authorName == null ? "" : authorName;
        setBackground(new NativeCatalogMaterial.Background());
        setClickable(true);
        Typeface loadedEditorial;
        // Falls back to a bold serif face if the bundled font cannot be loaded from assets.
        try {
            loadedEditorial = Typeface.createFromAsset(activity.getAssets(),
                    "site/editorial-title.ttf");
        } catch (RuntimeException ignored) {
            loadedEditorial = Typeface.create("serif", Typeface.BOLD);
        }
        editorial = loadedEditorial;
        // Only the home feed creates its own author covers when none were passed in.
        if (authorCovers == null && !detailOnly && this.authorName.isEmpty()) {
            authorCovers = new NativeImages.AuthorCovers(activity);
        }
        images = new NativeImages(source, authorCovers, previewMemory);
        // The catalog reports every change through catalogChanged, which drives all feed
        // repainting.
        catalog = new NativeCatalog(activity, host, this::catalogChanged,
                this.authorName, authorCache);

        // shell fills the root; pages takes all remaining height and the connection panel, added
        // later, sits below it.
        shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        addView(shell, new FrameLayout.LayoutParams(-1, -1));
        pages = new FrameLayout(activity);
        shell.addView(pages, new LinearLayout.LayoutParams(-1, 0, 1));
        // The feed list has no dividers, selector or cache hint, and content draws into its
        // padding because clipping to padding is off.
        list = new NativeFeedFrame(activity);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setClipToPadding(false);
        int listInset = dp(16);
        list.setPadding(listInset, 0, listInset, dp(12));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AppScrollStyle.apply(list);

        // Header: notice bar and brand hero, search slot and feed heading.
        header = column();
        header.setPadding(0, dp(6), 0, 0);
        LinearLayout hero = column();
        hero.setBackground(new HeroSurface());
        hero.setClipToOutline(true);
        // Announcement strip of a static title, a marquee body and a rule, restyled together by
        // noticeStyle from snapshot data.
        noticeBar = new LinearLayout(activity);
        noticeBar.setGravity(Gravity.CENTER_VERTICAL);
        noticeBar.setPadding(dp(14), 0, dp(14), 0);
        notice = text("• 站点公告", 12, TEXT);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        noticeBody = new NativeMarqueeText(activity);
        noticeBody.setTextSize(12);
        noticeBody.setTextColor(TEXT);
        noticeBody.setGravity(Gravity.CENTER_VERTICAL);
        // Selected state is what lets the marquee scroll; snapshot later ties it to showing().
        noticeBody.setSelected(true);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(0, -1, 1);
        bodyParams.leftMargin = dp(12);
        noticeBar.addView(notice, new LinearLayout.LayoutParams(-2, -1));
        noticeBar.addView(noticeBody, bodyParams);
        hero.addView(noticeBar, new LinearLayout.LayoutParams(-1, dp(40)));
        View noticeRule = new View(activity);
        noticeRule.setBackgroundColor(419418827);
        hero.addView(noticeRule, new LinearLayout.LayoutParams(-1, dp(1)));
        noticeStyle = new NativeNoticeStyle(noticeBar, notice, noticeBody, noticeRule);
        // Hero content is two weighted columns separated by a thin vertical rule.
        LinearLayout heroContent = new LinearLayout(activity);
        heroContent.setGravity(Gravity.CENTER_VERTICAL);
        heroContent.setPadding(dp(18), dp(20), dp(18), dp(18));
        LinearLayout brandPanel = column();
        TextView brandSubtitle =
                new FittedCopy("收藏每一份东方想象", 12, -1063485, 1);
        brandSubtitle.setTypeface(editorial);
        brandPanel.addView(brandSubtitle, new LinearLayout.LayoutParams(-1, -2));
        TextView brand = new FittedCopy("国风灵感\n美图图集", 30, TEXT, 2);
        brand.setTag("home-brand");
        brand.setTypeface(editorial);
        brand.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(-1, -2);
        brandParams.topMargin = dp(10);
        brandPanel.addView(brand, brandParams);
        heroContent.addView(brandPanel, new LinearLayout.LayoutParams(0, -2, 1));
        View heroRule = new View(activity);
        heroRule.setBackgroundColor(822072011);
        LinearLayout.LayoutParams heroRuleParams =
                new LinearLayout.LayoutParams(dp(1), dp(98));
        heroRuleParams.setMargins(dp(12), 0, dp(12), 0);
        heroContent.addView(heroRule, heroRuleParams);
        LinearLayout promisePanel = column();
        TextView promise = new FittedCopy("用心挑好图\n好作品持续上新", 13, -7207, 2);
        promise.setTypeface(editorial);
        promise.setLineSpacing(dp(7), 1);
        promisePanel.addView(promise, new LinearLayout.LayoutParams(-1, -2));
        TextView brandMark = new FittedCopy("记得常回来看看\n感谢你的支持", 11, -1785144, 2);
        brandMark.setTypeface(editorial);
        brandMark.setLineSpacing(dp(6), 1);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(-1, -2);
        markParams.topMargin = dp(12);
        promisePanel.addView(brandMark, markParams);
        heroContent.addView(promisePanel, new LinearLayout.LayoutParams(0, -2, 1.12F));
        hero.addView(heroContent);
        header.addView(hero);
        // Empty slot in the header that reserves the search bar's resting space; the real bar
        // floats in pages and positionSearch aligns it to this slot.
        searchSlot = new FrameLayout(activity);
        LinearLayout.LayoutParams searchSlotParams =
                new LinearLayout.LayoutParams(-1, dp(54));
        searchSlotParams.topMargin = dp(12);
        searchSlotParams.bottomMargin = dp(6);
        header.addView(searchSlot, searchSlotParams);

        // Search bar container later added to pages above the list rather than to the header, so
        // it can float once the header scrolls away.
        searchForm = new SearchBar();
        searchForm.setGravity(Gravity.CENTER_VERTICAL);
        searchForm.setPadding(dp(12), dp(3), dp(6), dp(3));
        searchForm.setBackground(shape(-1723978947, -1389616848, 15, -1299354752));
        View searchIcon = new SearchIcon();
        LinearLayout.LayoutParams searchGlyphParams =
                new LinearLayout.LayoutParams(dp(21), dp(21));
        searchGlyphParams.rightMargin = dp(9);
        searchForm.addView(searchIcon, searchGlyphParams);
        search = new NativeFloatingInput(activity);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(TEXT);
        search.setHintTextColor(MUTED);
        search.setHint("搜索角色、作品、标签");
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(0, 0, dp(3), 0);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ((NativeFloatingInput) search).prepare(false);
        searchForm.addView(search, new LinearLayout.LayoutParams(0, -1, 1));
        // Hidden until the field has text or a query is applied.
        clearSearch = NativeSearchInteraction.clearButton(activity, "清空搜索并返回");
        clearSearch.setVisibility(View.GONE);
        clearSearch.setOnClickListener(v -> clearSearch());
        searchForm.addView(clearSearch,
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Shows the clear button whenever the field has text or a query is applied, and hides it
        // otherwise.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start,
                                                int before, int count) {
                clearSearch.setVisibility(value.length() == 0
                        && catalog.query.isEmpty() ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        TextView submitSearch = button("搜索", true);
        submitSearch.setTypeface(editorial);
        submitSearch.setOnClickListener(v -> submitSearch());
        searchForm.addView(submitSearch,
                new LinearLayout.LayoutParams(dp(60), dp(40)));
        // The keyboard search action submits; other editor actions fall through to default
        // handling.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
                return true;
            }
            return false;
        });

        // Home heading row of title, media switch, count, sort and help; HomeHeading sizes these
        // for the available width.
        LinearLayout row = new HomeHeading();
        row.setGravity(Gravity.CENTER_VERTICAL);
        title = text("最新图集", 22, TEXT);
        title.setTypeface(editorial);
        title.setSingleLine(true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(title, new LinearLayout.LayoutParams(-2, dp(44)));

        mediaButton = new NativeMediaSwitch(activity);
        mediaButton.setContentDescription("切换到视频");
        mediaButton.setOnClickListener(v -> switchMedia());
        row.addView(mediaButton, new LinearLayout.LayoutParams(dp(28), dp(44)));

        // Count caption given the remaining weight, so it takes whatever width the fixed controls
        // leave.
        total = text("", CATALOG_COUNT_SP, MUTED);
        total.setTypeface(editorial);
        total.setGravity(Gravity.CENTER);
        total.setSingleLine(true);
        row.addView(total,
                new LinearLayout.LayoutParams(0, dp(38), 1));

        // The home feed uses a plain button; the author page uses AuthorSortButton, which can draw
        // its own loading spinner.
        sortButton = this.authorName.isEmpty()
                ? button("最新发布", false)
                : new AuthorSortButton();
        sortButton.setTag("catalog-sort");
        sortButton.setTypeface(editorial);
        sortButton.setTextSize(10);
        sortButton.setSingleLine(true);
        sortButton.setPadding(dp(5), 0, dp(5), 0);
        sortButton.setOnClickListener(v -> selectSort());
        row.addView(sortButton, new LinearLayout.LayoutParams(dp(57), dp(34)));
        TextView help = text("温馨提示 ⓘ", 10, -1395274);
        // Kept as the anchor for the help popover and for the outside-tap check in
        // dispatchTouchEvent.
        helpAnchor = help;
        help.setTypeface(editorial);
        help.setSingleLine(true);
        help.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        NativeDisclosure.styleTrigger(help);
        help.setOnClickListener(v -> toggleHelp());
        LinearLayout.LayoutParams helpParams =
                new LinearLayout.LayoutParams(dp(61), dp(44));
        helpParams.leftMargin = dp(5);
        row.addView(help, helpParams);
        header.addView(row, new LinearLayout.LayoutParams(-1, dp(44)));
        // On the home feed, tapping the title toggles media just as the media button does.
        if (this.authorName.isEmpty()) {
            title.setOnClickListener(v -> mediaButton.performClick());
            title.setFocusable(false);
            title.setDefaultFocusHighlightEnabled(false);
        }
        // Author page: hide hero, media switch and help, move title, count and sort into an
        // AuthorHeading above the search slot, and give the search bar a back control and divider
        // instead of its icon.
        if (!this.authorName.isEmpty()) {
            hero.setVisibility(View.GONE);
            mediaButton.setVisibility(View.GONE);
            help.setVisibility(View.GONE);
            title.setText(this.authorName);
            title.setTextSize(22);
            title.setTextColor(TEXT);
            title.setSingleLine(true);
            title.setHorizontallyScrolling(false);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setAutoSizeTextTypeUniformWithConfiguration(16, 22, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            title.setContentDescription(this.authorName);
            // The views must be detached from the row before AuthorHeading adds them to itself,
            // because a view can have only one parent.
            row.removeView(title);
            row.removeView(total);
            row.removeView(sortButton);
            header.removeView(row);
            title.setTag("author-title");
            title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            total.setTag("author-count");
            total.setSingleLine(true);
            total.setHorizontallyScrolling(false);
            total.setEllipsize(TextUtils.TruncateAt.END);
            total.setGravity(Gravity.CENTER);
            total.setClickable(false);
            total.setFocusable(false);
            sortButton.setTag("author-sort");
            sortButton.setContentDescription(sortButton.getText());
            sortButton.setSingleLine(true);
            sortButton.setHorizontallyScrolling(false);
            sortButton.setEllipsize(TextUtils.TruncateAt.END);
            sortButton.setPadding(dp(4), 0, dp(4), 0);
            applySortBackground(false);
            searchSlotParams.topMargin = dp(8);
            header.addView(new AuthorHeading(), 0,
                    new LinearLayout.LayoutParams(-1, dp(52)));
            searchIcon.setVisibility(View.GONE);
            search.setHint("搜索作者作品");
            search.setTextSize(14);
            // Hides the keyboard and returns to the category screen through the host.
            TextView backButton = text("← 返回分类", 14, ROSE);
            backButton.setGravity(Gravity.CENTER);
            backButton.setPadding(0, 0, dp(8), 0);
            backButton.setOnClickListener(view -> {
                hideKeyboard();
                host.navigate("category-return");
            });
            searchForm.addView(backButton, 0,
                    new LinearLayout.LayoutParams(dp(99), -1));
            View backRule = new View(activity);
            backRule.setBackgroundColor(1081036900);
            LinearLayout.LayoutParams backRuleParams =
                    new LinearLayout.LayoutParams(dp(1), dp(30));
            backRuleParams.rightMargin = dp(9);
            searchForm.addView(backRule, 1, backRuleParams);
        }

        // Strip shown below the pages when products exist but the last load failed.
        connectionPanel = makeConnectionPanel();
        connectionPanel.setVisibility(GONE);
        // The header takes focus at start so the search field does not.
        header.setFocusableInTouchMode(true);
        header.requestFocus();
        // Header and footer are non-selectable list decorations, so adapter row positions are
        // offset by one header.
        list.addHeaderView(header, null, false);

        footer = text("正在读取作品…", 13, MUTED);
        footer.setGravity(Gravity.CENTER);
        footer.setMinHeight(dp(64));
        footer.setPadding(dp(12), dp(10), dp(12), dp(10));
        // Footer taps do one of: retry after an error, reveal hidden cached products, switch an
        // empty unfiltered home video feed to images, or load the next page when idle. Taps are
        // ignored with a detail open or the screen hidden.
        footer.setOnClickListener(v -> {
            if (closed || !isShown() || selected != null || catalog == null) return;
            if (!catalog.error.isEmpty()) {
                if (!catalog.busy()) catalog.retry();
                return;
            }
            // When cached products are hidden, revealing them is enough and no page is requested.
            if (revealCachedFeed(false)) {
                return;
            }
            if (!catalog.busy()) {
                if (this.authorName.isEmpty() && catalog.query.isEmpty()
                        && catalog.products.isEmpty() && "video".equals(catalog.media)) {
                    selectFeed("image", catalog.sort);
                } else catalog.next();
            }
        });
        // Footer box holding the status text, the empty-video panel, the suggestion row and the
        // trailing landing space.
        footerBox = column();
        footerBox.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        videoEmpty = makeVideoEmpty();
        footerBox.addView(videoEmpty, new LinearLayout.LayoutParams(-1, -2));
        videoEmpty.setVisibility(GONE);
        LinearLayout hint = new LinearLayout(activity);
        hint.setGravity(Gravity.CENTER_VERTICAL);
        hint.setPadding(dp(8), 0, dp(8), 0);
        hint.addView(text("还没找到想看的作品？", 12, MUTED),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView hintAction = text("建议上架  ›", 13, ROSE);
        hintAction.setGravity(Gravity.CENTER_VERTICAL);
        hint.addView(hintAction, new LinearLayout.LayoutParams(-2, -1));
        hint.setContentDescription("建议上架作品");
        hint.setFocusable(true);
        hint.setDefaultFocusHighlightEnabled(false);
        hint.setForeground(null);
        hint.setLongClickable(false);
        // Both states are transparent, so the row's background draws no pressed tint.
        StateListDrawable hintMotion = new StateListDrawable();
        hintMotion.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.TRANSPARENT));
        hintMotion.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        hint.setBackground(hintMotion);
        hint.setOnClickListener(view -> {
            hideKeyboard();
            host.navigate("suggestions");
        });
        NativeWishMotion.press(hint);
        footerBox.setPadding(dp(6), 0, dp(6), dp(12));
        footerBox.addView(hint, new LinearLayout.LayoutParams(-1, dp(44)));
        authorSuggestion = hint;
        hint.setVisibility(GONE);
        // Landing space appended to the footer box; the scroll-to-top control is told to treat it
        // as not content.
        topLanding = NativeScrollTop.landingSpace(footerBox, 0, 34);
        topLanding.setVisibility(GONE);
        list.addFooterView(footerBox, null, false);
        adapter = new FeedAdapter();
        list.setAdapter(adapter);
        pages.addView(list, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams searchParams =
                new FrameLayout.LayoutParams(-1, dp(54), Gravity.TOP);
        searchParams.leftMargin = searchParams.rightMargin = dp(16);
        // Starts translated above the top so it stays hidden until the first placement.
        pages.addView(searchForm, searchParams);
        searchForm.setTranslationY(-dp(64));
        // Header layout changes move the search slot, so the bar is placed again.
        header.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) ->
                positionSearch(false));
        // Returning false cancels this frame while the sort viewport is still being corrected, so
        // a half-positioned list is not drawn.
        pages.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (!settleSortViewport()) return false;
            if (searchPlacementPending && isShown()) {
                positionSearch(false);
                // Keep placing the search bar until the list has laid out rows and no restore is pending.
                if (!restoreList && list.getChildCount() > 0) searchPlacementPending = false;
            }
            return true;
        });
        // Recycled rows cancel their image loads so a late bitmap cannot land on a reused view.
        list.setRecyclerListener(view -> {
            if (view instanceof Row) ((Row) view).recycle();
            else if (view instanceof SingleResult) ((SingleResult) view).recycle();
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int newState) {
                scrollState = newState;
                if (keyboardOpen && newState == SCROLL_STATE_TOUCH_SCROLL) {
                    // A drag started while the keyboard is open.
                    keyboardSearchTracking = true;
                }
                // When scrolling stops, missing or failed images are retried and the next page may
                // be loaded.
                if (newState == SCROLL_STATE_IDLE) {
                    bindVisibleImages();
                    loadAhead();
                }
            }
            @Override public void onScroll(AbsListView view, int first, int visible,
                                           int count) {
                if (catalog == null) return;
                // Only placements during a touch scroll or fling are animated; layout,
                // programmatic and restore placements jump.
                positionSearch(scrollState != SCROLL_STATE_IDLE
                        && isShown() && !restoreList);
                // Queues welfare reads for cards now on screen; duplicates are filtered in
                // queueWelfareRead.
                queueVisibleWelfareReads();
                loadAhead();
            }
        });
        shell.addView(connectionPanel, new LinearLayout.LayoutParams(-1, -2));
        // The same instance is stored as authorNavigation, which snapshot forwards state to. The
        // mode argument is 3 for detail-only, 0 for the home feed and 1 for an author page.
        bottomNav = authorNavigation = new NativeTabBar(activity,
                detailOnly ? 3 : this.authorName.isEmpty() ? 0 : 1, key -> {
                    hideKeyboard();
                    if (detailOnly) {
                        host.navigate(key);
                    } else if (this.authorName.isEmpty() && key.equals("home")) {
                        if (selected != null) requestDetailClose();
                        else scrollToTop();
                    } else host.navigate(key);
                });
        bottomNav.overlay(this);
        toast = text("", 14, TEXT);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(dp(18), dp(12), dp(18), dp(12));
        toast.setBackground(shape(-12046012, -13229263, 18, -7578508));
        // Announced politely by accessibility services when its text changes.
        toast.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        toast.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        toastParams.bottomMargin = dp(88);
        toastParams.leftMargin = toastParams.rightMargin = dp(24);
        addView(toast, toastParams);

        // Saved query, media and sort, defaulting to an unfiltered image feed in default order
        // when there is no bundle.
        String query = state == null ? "" : state.getString("nativeQuery", "");
        String media = state == null ? "image" : state.getString("nativeMedia", "image");
        String sort = state == null ? "default" : state.getString("nativeSort", "default");
        search.setText(query);
        if (state != null) {
            firstPosition = state.getInt("nativeFirst");
            firstTop = state.getInt("nativeTop");
            // restoreList makes catalogChanged jump to firstPosition once the feed settles.
            restoreList = true;
            stickyVisible = state.getBoolean("nativeSticky");
            restoreDetailY = state.getInt("nativeDetailY");
            restoreGallery = state.getInt("nativeGallery", -1);
            searchOriginSaved = state.getBoolean("nativeSearchOriginSaved");
            searchOriginFirst = state.getInt("nativeSearchOriginFirst");
            searchOriginTop = state.getInt("nativeSearchOriginTop");
            searchOriginMedia = state.getString("nativeSearchOriginMedia", media);
            searchOriginSort = state.getString("nativeSearchOriginSort", sort);
            // The saved horizon limit is restored so the saved position lies within the presented
            // products.
            feedHorizon.restore(state.getInt("nativeFeedLimit", 20));
            nextFeedLimit = feedHorizon.limit();
            searchOriginLimit = state.getInt("nativeSearchOriginLimit", 20);
            // Widens the horizon further if the saved position needs more rows than the limit
            // presents.
            ensurePresentedPosition(firstPosition);
        }
        if (detailOnly) {
            // Detail-only mode hides the feed and does not start the catalog.
            list.setVisibility(INVISIBLE);
            searchForm.setVisibility(INVISIBLE);
            // Clearing the saved bundle keeps catalogChanged from reopening a product on this
            // screen.
            saved = null;
        } else catalog.start(query, media, sort, seed, ready);
        // Attached only when there is a feed. It is enabled while the keyboard is closed and, when
        // used with no detail open, ends any pending sort restore before scrolling the list to the
        // top.
        scrollTop = detailOnly ? null : NativeScrollTop.attach(pages, list, 16,
                () -> !keyboardOpen, () -> {
                    if (selected != null) return;
                    hideKeyboard();
                    releaseSortViewport();
                    NativeScrollTop.toTop(list);
                }, bottomNav);
        if (scrollTop != null) {
            scrollTop.setElevation(0);
            // Keep the button above the footer and the suggestion row.
            scrollTop.keepAbove(footer, authorSuggestion);
            // The landing space below the footer does not count as content.
            scrollTop.excludeTrailingSpace(topLanding);
        }
        // Sets list and panel bottom padding for the navigation bar now that both exist.
        insetBottomNavigation();
        trace("CREATED");
    }

    /**
     * Returns the text size at which the widest newline-separated line fits width, scaling
     * linearly. Example: at 36px the widest line measures 300px and width is 240px, so the result
     * is 36 × 240 / 300 = 28.8px. Text that already fits keeps the given size.
     */
    private float fittedCaptionSize(TextView v, CharSequence s, float size, int width) {
        TextPaint p = new TextPaint(v.getPaint());
        p.setTextSize(size);
        float actual = 0;
        int start = 0;
        // Running to s.length() inclusive lets the end of the text close the last line even
        // without a trailing newline.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                actual = Math.max(actual, Layout.getDesiredWidth(s, start, i, p));
                start = i + 1;
            }
        }
        return actual > width ? size * width / actual : size;
    }

    private void setCaptionSize(TextView v, float size) {
        // Skips changes under a tenth of a pixel so repeated measures do not trigger new layouts.
        if (Math.abs(v.getTextSize() - size) > .1f) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Converts the sp size with scaledDensity so the user's font scale applies, then fits; a
     * non-positive width leaves the size alone.
     */
    private void fitCaption(TextView v, CharSequence s, float spSize, int width) {
        if (width <= 0) return;
        float px = spSize * getResources().getDisplayMetrics().scaledDensity;
        setCaptionSize(v, fittedCaptionSize(v, s, px, width));
    }

    /**
     * Cap for the home title width: 80dp when the row is narrower than 330dp, 114dp otherwise.
     */
    private int homeTitleLimit(int width) {
        return dp(width < dp(330) ? 80 : 114);
    }

    /**
     * Compact widths apply when the heading row is narrower than 330dp.
     */
    private int homeMediaWidth(boolean compact) { return dp(compact ? 24 : 28); }

    private int homeSortWidth(boolean compact) { return dp(compact ? 50 : 57); }

    private int homeHelpWidth(boolean compact) { return dp(compact ? 54 : 61); }

    private int homeHelpGap(boolean compact) { return dp(compact ? 4 : 5); }

    /**
     * Width that fits the widest of the three home headings at 22sp plus 1dp, capped by
     * homeTitleLimit, so changing the heading does not shift the other controls.
     */
    private int homeTitleWidth(int width) {
        TextPaint p = new TextPaint(title.getPaint()); p.setTextSize(22 * getResources().getDisplayMetrics().scaledDensity);
        int needed = (int)Math.ceil(Math.max(Layout.getDesiredWidth("最新图集", p), Math.max(Layout.getDesiredWidth("精彩视频", p), Layout.getDesiredWidth("搜索结果", p))));
        return Math.min(homeTitleLimit(width), needed + dp(1));
    }

    /**
     * Fits the count caption into the width left after title, media, sort and help. Example at
     * 360dp, not compact, with a title needing 90dp: reserved is 90 + 28 + 57 + 61 + 5 = 241dp,
     * leaving 119dp. The second argument acts as a further width bound. The sample count is fitted
     * first, then the real text within that size.
     */
    private void fitTotal(int width, int height) {
        boolean compact = width < dp(330); int help = homeHelpWidth(compact) + homeHelpGap(compact);
        int reserved = homeTitleWidth(width) + homeMediaWidth(compact) + homeSortWidth(compact) + help;
        int available = Math.max(1, Math.min(height, width - reserved));
        float maxSize = CATALOG_COUNT_SP * getResources().getDisplayMetrics().scaledDensity;
        float caption = fittedCaptionSize(total, CATALOG_COUNT_MEASURE, maxSize, available);
        setCaptionSize(total, fittedCaptionSize(total, total.getText(), caption, available));
    }

    /**
     * Shorter constructors fill in defaults step by step: no author, no seed, false, no caches,
     * and finally ready set to false.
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

    /**
     * The argument named widthReady is passed on in the full constructor's detailOnly position.
     */
    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail, String author, NativeCatalog.Seed authorSeed, boolean widthReady) {
        this(activity, images, home, detail, author, authorSeed, widthReady, null, null);
    }

    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail, String author, NativeCatalog.Seed authorSeed, boolean widthReady, NativeCatalog.AuthorCache authorCache, NativeImages.AuthorCovers authorCovers) { this(activity, images, home, detail, author, authorSeed, widthReady, authorCache, authorCovers, null); }

    NativeStorefront(Activity activity, NativeImages.Source images, Host home, Bundle detail, String author, NativeCatalog.Seed authorSeed, boolean widthReady, NativeCatalog.AuthorCache authorCache, NativeImages.AuthorCovers authorCovers, NativeImages.PreviewMemory previews) { this(activity, images, home, detail, author, authorSeed, widthReady, authorCache, authorCovers, previews, false); }

    /**
     * Converts dp to whole pixels, rounding to nearest.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Plain label with font padding off, so its height matches the text box.
     */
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
     * Top-left to bottom-right gradient with rounded corners; a stroke colour of 0 means no
     * border.
     */
    private GradientDrawable shape(int start, int end, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * Primary buttons use the text colour and secondary ones the accent; press animation, focus
     * highlight and foreground are removed.
     */
    private TextView button(String label, boolean primary) {
        TextView v = text(label, 14, primary ? TEXT : ROSE);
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
     * Applies the trimmed query; an empty query clears instead. The unfiltered feed's viewport is
     * captured only on the first search from it, so chained searches still return to the original
     * spot.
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
        // New results start at the top with a fresh 20-product horizon.
        resetPosition();
        nextFeedLimit = 20;
        catalog.select(query, catalog.media, catalog.sort);
    }

    /**
     * Leaves search mode. If a search origin exists and media and sort still match it, its
     * viewport and horizon limit come back; otherwise the feed restarts at the top with 20.
     */
    private void clearSearch() {
        dismissHelp();
        hideKeyboard();
        // Any applied or requested query is cancelled first so a late search response does not
        // land.
        if (searchOriginSaved || !catalog.query.isEmpty() || !catalog.requestedQuery().isEmpty()) {
            catalog.cancelSelection();
        }
        search.setText("");
        // No search was active, so only the bar placement is refreshed.
        if (catalog.query.isEmpty() && !searchOriginSaved) {
            positionSearch(false);
            return;
        }
        resetPosition();
        // Example: searching from images in default order and then switching to video makes the
        // origin stale, so the feed restarts at the top.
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
            // The origin becomes a fixed sort-viewport target; tracking is off so later catalog
            // callbacks do not overwrite it with the live position.
            sortViewportPending = true;
            sortViewportLayoutPending = false;
            sortViewportTrackCurrent = false;
            sortViewportFirst = firstPosition;
            sortViewportTop = firstTop;
            sortViewportMedia = catalog.media;
            sortViewportSort = catalog.sort;
            restoreList = false;
            // With a horizon, catalogChanged repaints and applies the target; without one, it is
            // applied directly.
            if (horizonEnabled()) {
                catalogChanged(false);
            } else {
                restoreSortViewport();
            }
            positionSearch(false);
            return;
        }
        // Otherwise the unfiltered feed is requested again.
        catalog.select("", catalog.media, catalog.sort);
    }

    /**
     * Drops any pending sort restore and queues a jump to the top with a fresh search bar
     * placement.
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
     * Clearing focus first keeps the field from asking for the keyboard again.
     */
    private void hideKeyboard() {
        search.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Only the home feed limits presented products with the horizon.
     */
    private boolean horizonEnabled() {
        return authorName.isEmpty() && !detailOnly;
    }

    /**
     * Products the adapter may show: horizon-limited on the home feed, all loaded products
     * elsewhere.
     */
    private int presentedCount() {
        return horizonEnabled() ? feedHorizon.count(catalog.products.size()) : catalog.products.size();
    }

    /**
     * Makes the horizon present enough products to fill rows through position plus a screenful.
     * Example: position 5, one header and four visible children give (5 − 1 + 4) × 2 = 16
     * products. At least two extra rows are counted even before the list has children.
     */
    private void ensurePresentedPosition(int position) {
        if (horizonEnabled()) {
            // Rows hold two products each.
            feedHorizon.ensureAtLeast(Math.max(0, position - list.getHeaderViewsCount() + Math.max(2, list.getChildCount()))
                    * 2);
        }
    }

    /**
     * Returns true when hidden cached products exist, telling the caller not to fetch. The reveal
     * itself is posted once; the post gives up if the feed, visibility or detail changed, and when
     * nearEnd it waits until the last visible position is within three rows of the end.
     */
    private boolean revealCachedFeed(boolean nearEnd) {
        if (!closed && horizonEnabled() && catalog != null && isShown() && selected == null
                && feedHorizon.hasHidden(catalog.products.size())) {
            if (!cachedRevealPosted) {
                cachedRevealPosted = true;
                // Feed identity captured now, so a reveal queued for one feed is not applied to
                // another.
                String feedKey = catalog.query + "\n" + catalog.media + "\n" + catalog.sort;
                ui.post(() -> {
                    cachedRevealPosted = false;
                    if (!closed && isShown() && selected == null
                            && feedKey.equals(catalog.query + "\n" + catalog.media + "\n" + catalog.sort)) {
                        if (nearEnd && list.getLastVisiblePosition() < list.getHeaderViewsCount() + adapter.getCount() - 3) {
                            return;
                        }
                        // Extends the horizon by its next step and repaints only if something was
                        // revealed.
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
     * Fetches more when the last visible row nears the end. Example on the home feed: 10 rows,
     * margin 6 and one header start loading once the last visible position reaches 5. Hidden
     * cached products are revealed first; a page is requested only when none remain and the
     * catalog is idle.
     */
    private void loadAhead() {
        if (detailOnly || catalog == null || catalog.products.isEmpty() || list.getChildCount() == 0 || !isShown()
                || selected != null) {
            return;
        }
        // Author pages load ahead only during active scrolling, not from layout passes.
        if (!authorName.isEmpty() && (!isShown() || scrollState == 0)) {
            return;
        }
        int margin = authorName.isEmpty() && catalog.query.isEmpty() ? 6 : 3;
        if (list.getLastVisiblePosition()
                < adapter.getCount() - margin + (horizonEnabled() ? list.getHeaderViewsCount() : 0)) {
            return;
        }
        if (horizonEnabled() && feedHorizon.hasHidden(catalog.products.size())) {
            revealCachedFeed(true);
            return;
        }
        if (!catalog.busy()) {
            catalog.next();
        }
    }

    /**
     * Central repaint after a catalog change: connection panel, feed selection state, headings,
     * count, sort state, footer copy, adapter contents and scroll restores, then a pending saved
     * product. changed marks new data rather than a status change.
     */
    private void catalogChanged(boolean changed) {
        if (closed) {
            return;
        }
        // While an author entry is still resolving, only the host observer is told and nothing is
        // painted.
        if (catalog.authorEntryPending()) {
            if (authorMetadataObserver != null) {
                authorMetadataObserver.run();
            }
            return;
        }
        // When tracking, the live position is copied before the adapter changes, so the restore
        // target follows the user's scrolling until the new feed lands.
        if (sortViewportPending && sortViewportTrackCurrent && !dispatchingFeedSelection && !sortViewportLayoutPending
                && list.getChildCount() > 0) {
            sortViewportFirst = list.getFirstVisiblePosition();
            sortViewportTop = list.getChildAt(0).getTop();
        }
        paintConnection();
        finishFeedSelection();
        // Reports the author sort to the host once it is applied and a page is loaded.
        if (!authorName.isEmpty() && catalog.page > 0 && !catalog.selectionPending()
                && !catalog.sort.equals(reportedAuthorSort)) {
            reportedAuthorSort = catalog.sort;
            host.rememberAuthorSort(reportedAuthorSort);
        }
        clearSearch.setVisibility(search.length() == 0 && catalog.query.isEmpty() ? View.GONE : View.VISIBLE);
        String feedKey = catalog.media + "/" + catalog.sort + "/" + catalog.query;
        // Compared with the last painted key to detect a feed switch.
        boolean feedSwitched = !paintedFeed.equals(feedKey);
        paintedFeed = feedKey;
        if (horizonEnabled()) {
            // A switched feed starts from the limit chosen by selectFeed, clearSearch or the
            // default.
            if (feedSwitched) {
                feedHorizon.restore(nextFeedLimit);
            }
            // Pending restores may need more rows than the limit presents, so the horizon is
            // widened to cover their targets.
            if (restoreList) {
                ensurePresentedPosition(firstPosition);
            }
            if (sortViewportPending && sortViewportMedia.equals(catalog.media) && sortViewportSort.equals(catalog.sort)) {
                ensurePresentedPosition(sortViewportFirst);
            }
        }
        // Hidden cached products mean the feed has not really ended even when the catalog has no
        // more pages.
        boolean hiddenCached = horizonEnabled() && feedHorizon.hasHidden(catalog.products.size());
        String heading;
        // Heading is the author name, else a media heading for an unfiltered feed, else the
        // search-results heading.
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
        // Describes the switch by the media it would change to.
        mediaButton.setContentDescription("video".equals(catalog.media) ? "\u5207\u6362\u5230\u56fe\u96c6"
                : "\u5207\u6362\u5230\u89c6\u9891");
        paintTotal();
        // The sort button shows selected styling for latest order; it is restyled only when the
        // state flips.
        boolean latest = "latest".equals(catalog.sort);
        if (sortButton.isSelected() != latest) {
            sortButton.setSelected(latest);
            sortButton.setTextColor(latest ? TEXT : ROSE);
            applySortBackground(latest);
        }
        // An empty unfiltered home video feed shows the coming-soon panel instead of the footer
        // text.
        boolean videoComingSoon = authorName.isEmpty() && catalog.page > 0 && catalog.products.isEmpty()
                && "video".equals(catalog.media) && catalog.query.isEmpty() && catalog.error.isEmpty();
        videoEmpty.setVisibility(videoComingSoon ? View.VISIBLE : View.GONE);
        footer.setVisibility(videoComingSoon ? View.GONE : View.VISIBLE);
        // The skeleton rows or the connection panel already explain the state, so the footer
        // hides.
        if (loadingFeed() || connectionPanel.getVisibility() == View.VISIBLE) {
            footer.setVisibility(View.GONE);
        }
        // Footer copy, first match wins: reading while the first page loads; an error, worded by
        // whether the host is offline; an empty feed, with a video invitation on the unfiltered
        // home feed; the ended state, naming the total when counts are shown and blank otherwise;
        // else a hint to keep scrolling.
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
        // Ended means a loaded first page, no more pages, no hidden cached products and no error.
        boolean ended = catalog.page > 0 && !catalog.hasMore && !hiddenCached && catalog.error.isEmpty();
        // Author lists of at most two products skip the end footer.
        if (ended && !authorName.isEmpty() && !catalog.products.isEmpty() && catalog.total <= 2) {
            footer.setVisibility(View.GONE);
        }
        authorSuggestion.setVisibility(ended ? View.VISIBLE : View.GONE);
        // The landing space appears only when more than two products are presented.
        topLanding.setVisibility(ended && presentedCount() > 2 ? View.VISIBLE : View.GONE);
        // Ended footers are shorter and tighter than loading ones.
        footer.setMinHeight(dp(ended ? 30 : 64));
        footer.setPadding(dp(8), dp(ended ? 5 : 10), dp(8), dp(ended ? 2 : 10));
        ((NativeFeedFrame) list).includeEnding(ended);
        boolean loading = loadingFeed();
        // Author pages count as settled once any page arrived, even while busy; other feeds need
        // an idle catalog with no error.
        boolean authorLoaded = !authorName.isEmpty() && catalog.page > 0;
        boolean settled = authorLoaded || !catalog.busy() && catalog.error.isEmpty();
        // Restoring an author page prefers the saved anchor product's current row over the saved
        // position, since rows may have shifted.
        if (authorLoaded && restoreList && saved != null) {
            int anchored = authorProductPosition(saved.getString("nativeAuthorAnchor"));
            if (anchored >= 0) {
                firstPosition = anchored;
            }
        }
        // Notifies the adapter only when data changed, the presented count changed or loading
        // flipped.
        if (changed || lastCount != presentedCount() || lastLoading != loading) {
            View first = list.getChildAt(0);
            // Keep the top author product in place while new pages arrive.
            String anchor = authorLoaded && changed && !feedSwitched && !restoreList && !sortViewportPending
                    ? authorAnchor(first) : null;
            int anchorTop = first == null ? 0 : first.getTop();
            lastLoading = loading;
            lastCount = presentedCount();
            // Layout is suppressed during notify and repositioning so the list lays out once, at
            // the final position.
            list.suppressLayout(true);
            adapter.notifyDataSetChanged();
            // A pending restore applies once settled, or right after a feed switch that loaded
            // without error.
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
        // Handles a restore that became settled without any count or loading change.
        if (restoreList && settled) {
            list.setSelectionFromTop(firstPosition, firstTop);
            restoreList = false;
        }
        // Applies any pending sort or search viewport restore.
        restoreSortViewport();
        // A saved open product is reopened once, after the feed has been painted; the saved
        // gallery index is then dropped.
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
     * Id of the first product in a feed row, or null for headers, footers and single results.
     */
    private String authorAnchor(View view) {
        NativeCatalog.Product product = view instanceof Row ? ((Row) view).one.product : null;
        return product != null ? product.id : null;
    }

    /**
     * Maps a product id to its row. Example: the product at index 5 with one header is on row 1 +
     * 5 / 2 = 3. Null or unknown ids give -1.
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
     * Makes the screen visible, asks the host for a fresh snapshot and resumes the catalog when
     * there is a feed.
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
     * Refreshes the feed only when idle at the very top of a visible unfiltered list, online, with
     * no keyboard and no detail.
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
     * True once the root and list have a size and at least one row exists.
     */
    boolean firstLayoutReady() {
        return getWidth() > 0 && getHeight() > 0 && list.getWidth() > 0 && list.getChildCount() > 0;
    }

    /**
     * Set by the host; while true, photos skip their fade-in and remove placeholders at once.
     */
    void holdHomeFirstFrame(boolean holdingHomeFirstFrame) {
        this.holdingHomeFirstFrame = holdingHomeFirstFrame;
    }

    /**
     * The first frame is ready when laid out and local state is restored. Feeds not restored from
     * disk are ready then; disk-restored ones also need the session restored and no skeleton row
     * or on-screen cover still blank.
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

    /**
     * A cover blocks the first frame when it is shown on screen, its load has not settled and it
     * holds no drawable.
     */
    private boolean coverAwaitingFirstFrame(Photo photo, Rect visible) {
        return photo.isShown() && photo.getGlobalVisibleRect(visible) && !photo.sourceSettled
                && photo.image.getDrawable() == null;
    }

    /**
     * The author first frame needs the entry resolved, local data restored, a loaded page or an
     * error, a clean layout and no pending restore. Each visible cover must have settled or show
     * its current picture, and at least one cover must be visible unless the author has no
     * products.
     */
    boolean authorFirstFrameReady() {
        if (catalog.authorEntryPending() || !catalog.localRestored()
                || catalog.page == 0 && catalog.error.isEmpty() || !firstLayoutReady()
                || list.isLayoutRequested()
                || restoreList && catalog.page > 0) return false;
        Rect visible = new Rect();
        int viewportHeight = list.getHeight(); boolean visibleCover = false;
        for (int child = 0; child < list.getChildCount(); child++) {
            View item = list.getChildAt(child);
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
        return visibleCover || catalog.products.isEmpty();
    }

    /**
     * Pending when the cover is unsettled, does not yet show its current picture and overlaps the
     * list viewport. The rect is mapped into list coordinates, so covers only count where they
     * fall inside the list.
     */
    private boolean authorCoverPending(Photo photo, Rect visible, int viewportHeight) {
        if (photo.sourceSettled || images.showsCurrentPicture(photo.image, photo.url)) return false;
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

    /**
     * Marks account and cart restoration done and asks for a snapshot to repaint with it.
     */
    void businessReady() {
        businessReady = true; host.snapshot();
    }

    /**
     * Applies the host snapshot: account, ownership flags, cart, announcement, display-only
     * ownership, download and welfare state, points, then repaints visible rows and the open
     * detail. An account change first drops prompts, related reads, the feed panel and all
     * per-account pending state.
     */
    void snapshot(JSONObject state) {
        if (closed) return;
        String nextOwner = state.optString("owner", "guest");
        boolean accountChanged = !owner.equals(nextOwner);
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
        // Cart before this snapshot, compared below to find confirmed adds and removals.
        HashSet<String> previousCart = new HashSet<>(cart);
        owner = nextOwner;
        // Verification needs a verified session and a real account id.
        ownershipVerified = "verified".equals(state.optString("sessionState")) && !"guest".equals(owner)
                && !owner.isEmpty();
        ownershipComplete = ownershipVerified && Boolean.TRUE.equals(state.opt("ownedHistoryComplete"));
        ownershipLoaded = ownershipVerified && Boolean.TRUE.equals(state.opt("ownedHistoryLoaded"));
        ownershipReading = ownershipVerified && Boolean.TRUE.equals(state.opt("ownedHistoryReading"));
        ownershipError = state.optString("ownedHistoryError", "");
        ownershipLegacy = ownershipVerified && ownershipLoaded && ownershipError.isEmpty()
                && Boolean.TRUE.equals(state.opt("ownedHistoryLegacy"));
        // The pending ownership read ends once history is complete, verification is absent, or
        // reading stopped with a result or an error.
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
        // Each pending id whose cart membership flipped counts as confirmed. Feed-started ones are
        // tallied: two adds confirmed together give the counted add toast with 2, and an add plus
        // a removal give the general update message.
        cartFeedback.clear();
        int added = 0; int removed = 0;
        for (String productId : new HashSet<>(pendingAdds)) {
            if (previousCart.contains(productId) != cart.contains(productId)) {
                cartFeedback.add(productId); pendingAdds.remove(productId);
                if (pendingHomeNotices.remove(productId)) {
                    if (cart.contains(productId)) added++;
                    else removed++;
                }
            }
        }
        // The toast is shown only with the feed in view and no detail.
        if ((added > 0 || removed > 0) && isShown() && selected == null) {
            String cartNotice;
            if (added > 0 && removed > 0) cartNotice = "\u8d2d\u7269\u8f66\u5df2\u66f4\u65b0";
            else if (added > 0) cartNotice = added == 1 ? "\u5df2\u52a0\u5165\u8d2d\u7269\u8f66" : "\u5df2\u52a0\u5165 " + added + " \u4ef6\u4f5c\u54c1";
            else cartNotice = removed == 1 ? "\u5df2\u53d6\u6d88\u52a0\u5165\u8d2d\u7269\u8f66" : "\u5df2\u53d6\u6d88\u52a0\u5165 " + removed + " \u4ef6\u4f5c\u54c1";
            message(cartNotice);
        }
        // Announcement texts are rewritten only when changed, so the marquee does not restart on
        // each snapshot.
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
            // The marquee runs only while this screen is visible.
            noticeBody.setSelected(showing());
        }
        if (authorNavigation != null) authorNavigation.snapshot(state);
        // Missing session and order-display flags default to true; a missing cartCount falls back
        // to cartReady.
        sessionRestored = state.optBoolean("sessionRestored", true);
        displayOwnershipComplete = state.optBoolean("displayOwnershipComplete");
        localOrderDisplayReady = state.optBoolean("localOrderDisplayReady", true);
        cartDisplayLoaded = state.has("cartCount") ? !state.isNull("cartCount") : cartReady;
        // Display ownership lists are ignored for guests; the welfare object's own immediate claim
        // list is merged in when it belongs to this owner.
        displayOwnedProducts.clear(); JSONArray displayOwned = state.optJSONArray("displayOwnedProductIds");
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
        // Server time for order expiry, or the device clock when absent, paired with a monotonic
        // mark.
        orderTime = state.optLong("orderNow", System.currentTimeMillis());
        orderTimeMark = SystemClock.elapsedRealtime();
        ownedProducts.clear();
        // Owned ids go into ownedProducts; purchasedProducts takes only non-empty ids for a
        // verified signed-in session.
        purchasedProducts.clear(); JSONArray owned = state.optJSONArray("ownedProductIds");
        if (owned != null)
            for (int index = 0; index < owned.length(); index++) {
                String productId = owned.optString(index);
                ownedProducts.add(productId);
                if ("verified".equals(state.optString("sessionState")) && !"guest".equals(owner) && !owner.isEmpty() && !productId.isEmpty())
                    purchasedProducts.add(productId);
            }
        pointsState = state.optJSONObject("points");
        // Repaints cart buttons on laid-out rows; recycled rows repaint when rebound.
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child instanceof Row) ((Row) child).paintCart();
            else if (child instanceof SingleResult) ((SingleResult) child).paintCart();
        }
        if (detailCart != null && selected != null) paintCart(detailCart, selected);
        // Cart feedback applies to this repaint only.
        cartFeedback.clear();
        paintDetailPurchase();
        paintDetailPreviews();
        paintPoints();
        paintWelfare();
        paintOrderPrompt();
        // If a redemption from a related detail has now made it purchased, the detail closes on
        // the next frame and returns to the parked rules; the post re-checks that nothing changed
        // meanwhile.
        if (associatedReturn != null && associatedAwaitingOwnership && selected != null && purchasedProducts.contains(selected.id)) {
            NativeCatalog.Product previous = selected;
            post(() -> {
                if (!closed && selected == previous && associatedReturn != null && associatedAwaitingOwnership) requestDetailClose();
            });
        }
    }

    /**
     * Builds welfare state for one product. Without a snapshot for this owner and sign-in state
     * the result is unknown, marked purchased when known. Otherwise a per-product status wins over
     * the summary unless only the summary shows a claim or ownership; errors apply only when
     * nothing is owned, claimed or claimable; display unlocks can mark unresolved products
     * eligible; and an eligible product with a claim in flight becomes claiming.
     */
    private NativeWelfareData welfareData(NativeCatalog.Product product) {
        boolean authenticated = ownershipVerified;
        if (product == null) return NativeWelfareData.unknown(owner, "", authenticated);
        JSONObject snapshot = welfareSnapshot;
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
        // Example: a status with no claim and a summary showing a claim means the summary is used.
        NativeWelfareData disclosed = data.claim != null || data.owned || (summary.claim == null && !summary.owned) ? data
                : summary;
        if (purchasedProducts.contains(product.id)) disclosed = disclosed.withConfirmedPurchase();
        if (!detailError.isEmpty() && disclosed.claim == null && !disclosed.owned && !disclosed.canClaim())
            disclosed = NativeWelfareData.error(owner, product.id, authenticated, detailError);
        String summaryError = snapshot.optString("summaryError", "");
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
        // In flight means a local feed claim or an entry in the snapshot's claiming list.
        JSONArray claiming = snapshot.optJSONArray("claiming");
        if (disclosed.state == NativeWelfareData.State.ELIGIBLE) {
            boolean inFlight = listClaims.containsKey(product.id);
            if (claiming != null)
                for (int index = 0; !inFlight && index < claiming.length(); index++)
                    inFlight = product.id.equals(claiming.optString(index));
            if (inFlight) disclosed = disclosed.withState(NativeWelfareData.State.CLAIMING, "");
        }
        return disclosed;
    }

    /**
     * Records the view's product binding, then posts at most one read per owner and product. The
     * post gives up if the generation moved on, the owner changed, the view was rebound or is off
     * screen; the key still leaves the queued set so a later bind can queue again.
     */
    private void queueWelfareRead(NativeCatalog.Product product, View view) {
        welfareBindings.put(view, product);
        if (closed || product == null || !product.welfareClaimEnabled) return;
        String currentOwner = owner;
        String key = currentOwner + "\n" + product.id;
        // Skips keys already read or already queued.
        if (welfareReads.contains(key) || !welfareQueuedReads.add(key)) return;
        long generation = welfareReadGeneration;
        // The read is issued only if the view is still bound to this product and visible when the post runs.
        view.post(() -> {
            if (generation != welfareReadGeneration) return;
            welfareQueuedReads.remove(key);
            if (closed || !currentOwner.equals(owner) || welfareBindings.get(view) != product
                    || !view.isShown() || !view.getGlobalVisibleRect(new Rect()) || !welfareReads.add(key)) return;
            host.welfareRead(product.id, currentOwner);
        });
    }

    /**
     * Queues reads for the product cards now laid out, skipping an empty second slot.
     */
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

    /**
     * Repaints welfare on visible cards and open panels. When this owner's eligibility revision
     * changes, read dedupe is reset and the generation bumped so old queued reads drop; the open
     * detail panel and an expanded feed panel then request a fresh read.
     */
    private void paintWelfare() {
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
        // Card repaint also re-queues reads, which the cleared sets now allow.
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child instanceof Row) {
                Row row = (Row) child; row.one.paintWelfare();
                if (row.two.getVisibility() == View.VISIBLE) row.two.paintWelfare();
            } else if (child instanceof SingleResult) ((SingleResult) child).paintWelfare();
        }
        if (detailWelfare != null && selected != null) updateWelfarePanel(detailWelfare, selected);
        if (listWelfare != null) updateWelfarePanel(listWelfare, listWelfareProduct);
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

    /**
     * Posts one read for a panel open when the revision changed, if its product has claims enabled
     * and the panel is still current when the post runs.
     */
    private void postInvalidatedWelfareRead(NativeCatalog.Product product, BooleanSupplier stillCurrent) {
        if (!product.welfareClaimEnabled) return;
        String currentOwner = owner;
        String key = currentOwner + "\n" + product.id;
        long generation = welfareReadGeneration;
        post(() -> {
            if (closed || generation != welfareReadGeneration || !currentOwner.equals(owner) || !stillCurrent.getAsBoolean()
                    || !welfareReads.add(key)) return;
            host.welfareRead(product.id, currentOwner);
        });
    }

    /**
     * Products without claims get no data; the display lists mark the badge owned or locally
     * claimed before the server confirms.
     */
    private void bindWelfareBadge(NativeWelfareBadge badge, NativeCatalog.Product product) {
        boolean localDenied = displayWelfareClaims.contains(product.id);
        badge.bind(product.welfareClaimEnabled ? welfareData(product) : null, product.welfareClaimEnabled,
                "video".equals(product.media),
                displayOwnedProducts.contains(product.id) || localDenied, localDenied);
    }

    /**
     * Adds the corner badge and records the recommendation label with its original padding, which
     * Photo.onMeasure restores when the label fits beside the badge.
     */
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

    /**
     * Claims an eligible product straight from the feed. It needs verification and a connection,
     * each refusal with its own message. The claim shows as in progress until the completion,
     * which may arrive on any thread, is applied on the main thread.
     */
    private void claimFromList(NativeCatalog.Product product) {
        if (closed || selected != null || listClaims.containsKey(product.id)
                || welfareData(product).state != NativeWelfareData.State.ELIGIBLE) return;
        if (!ownershipVerified) { message("\u6b63\u5728\u6838\u9a8c\u5f53\u524d\u8d26\u53f7\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"); return; }
        if (host.offline()) { message("\u8054\u7f51\u540e\u53ef\u9886\u53d6\u798f\u5229"); return; }
        String currentOwner = owner;
        Object token = new Object();
        // A fresh token distinguishes this claim from any later one for the same product.
        listClaims.put(product.id, token);
        repaintClaimAction();
        NativeWelfarePanel.Completion finish = result -> {
            // The token guard ignores results for a claim that was replaced or discarded.
            Runnable apply = () -> {
                // Dropped after close, an account change, or if the entry was replaced.
                if (closed || !currentOwner.equals(owner) || listClaims.get(product.id) != token) return;
                listClaims.remove(product.id);
                repaintClaimAction();
                // A result counts only when it names this owner and product; otherwise the outcome
                // is reported as unconfirmed.
                if (result != null && currentOwner.equals(result.owner) && product.id.equals(result.productId)) {
                    if (result.claim != null) message("\u9886\u53d6\u6210\u529f\uff0c\u53ef\u5728\u8ba2\u5355\u67e5\u770b");
                    else message(result.message.isEmpty() ? "\u6682\u672a\u9886\u53d6\uff0c\u8bf7\u67e5\u770b\u9886\u53d6\u6761\u4ef6" : result.message);
                } else message("\u9886\u53d6\u7ed3\u679c\u6682\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u8bd5");
            };
            // Runs inline on the main thread, otherwise posts there.
            if (Looper.myLooper() == Looper.getMainLooper()) apply.run(); else ui.post(apply);
        };
        // A synchronous failure completes with null, which clears the in-progress state and
        // reports the unconfirmed message.
        try { host.welfareClaim(product.id, currentOwner, finish); }
        catch (RuntimeException callbackOrTransportFailure) { finish.complete(null); }
    }

    /**
     * Repaints visible cart buttons, which carry the claim labels, and the open detail panel.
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

    /**
     * Opens the rules sheet for a card's product, replacing any collapsed feed panel. Ignored with
     * a detail open, without claims, or while a feed panel is already expanded.
     */
    private void openListWelfareRules(NativeCatalog.Product product) {
        if (closed || selected != null || product == null || !product.welfareClaimEnabled) return;
        if (listWelfare != null && listWelfare.conditionsExpanded()) return;
        hideKeyboard();
        closeListWelfare();
        listWelfareProduct = product;
        listWelfare = makeWelfarePanel(product, true);
        updateWelfarePanel(listWelfare, product);
        listWelfare.showConditions();
    }

    /**
     * Fields are cleared before close so callbacks from the closing panel see it as gone.
     */
    private void closeListWelfare() {
        NativeWelfarePanel panel = listWelfare;
        listWelfare = null;
        listWelfareProduct = null;
        if (panel != null) panel.close();
    }

    /**
     * Pushes welfare data into a panel. Loading shows for signed-in online users until this
     * owner's details or errors include the product, or while the snapshot lists it as reading.
     * The purchased flag applies only to the detail panel, which also schedules the claim-expiry
     * refresh.
     */
    private void updateWelfarePanel(NativeWelfarePanel panel, NativeCatalog.Product product) {
        NativeWelfareData data = welfareData(product);
        JSONObject snapshot = welfareSnapshot != null && owner.equals(welfareSnapshot.optString("owner"))
                ? welfareSnapshot : null;
        JSONObject details = snapshot == null ? null : snapshot.optJSONObject("details");
        JSONObject errors = snapshot == null ? null : snapshot.optJSONObject("errors");
        boolean loading = !"guest".equals(owner) && !host.offline()
                && (details == null || !details.has(product.id))
                && (errors == null || !errors.has(product.id));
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
        panel.update(data, loading, panel == detailWelfare && showPurchasedStatus(product),
                displayWelfareClaims.contains(product.id), claimLink);
        if (panel == detailWelfare) scheduleClaimExpiry(product, data, claimLink);
    }

    /**
     * Purchased needs verification plus either a verified purchase record or a server-resolved
     * ownership or claim.
     */
    private boolean purchased(NativeCatalog.Product product) {
        if (product == null || !ownershipVerified) return false;
        if (purchasedProducts.contains(product.id)) return true;
        NativeWelfareData data = welfareData(product);
        return data.serverResolved && (data.owned || data.claim != null);
    }

    /**
     * Display-level purchase adds the local display lists: welfare claims for claim products,
     * owned ids for the others.
     */
    private boolean displayPurchased(NativeCatalog.Product product) {
        return purchased(product) || (product.welfareClaimEnabled
                ? displayWelfareClaims.contains(product.id)
                : displayOwnedProducts.contains(product.id));
    }

    /**
     * Signed-in accounts whose history is neither complete nor accepted as legacy.
     */
    private boolean ownershipUnknown() {
        return !"guest".equals(owner) && !ownershipComplete && !ownershipLegacy;
    }

    /**
     * Asks the host to verify ownership, at most once per 3 seconds and not while a read runs. The
     * message after the call reflects whatever state the host applied meanwhile; the default Host
     * implementation snapshots synchronously. Nothing is shown if the account changed or the
     * screen closed during the call.
     */
    private void ensureOwnership() {
        long now = SystemClock.elapsedRealtime();
        if (ownershipReading) {
            message("\u6b63\u5728\u6838\u5bf9\u8d2d\u4e70\u8bb0\u5f55");
            return;
        }
        if (ownershipLastRequest >= 0 && now - ownershipLastRequest < 3_000) {
            message("\u8bf7\u7a0d\u540e\u518d\u6838\u5bf9\u8d2d\u4e70\u8bb0\u5f55");
            return;
        }
        ownershipReadPending = true;
        ownershipLastRequest = now;
        String requested = owner;
        host.ensureOwnership(requested);
        if (closed || !requested.equals(owner)) return;
        message(ownershipReading ? "\u6b63\u5728\u6838\u5bf9\u8d2d\u4e70\u8bb0\u5f55"
                : ownershipComplete ? "\u8d2d\u4e70\u8bb0\u5f55\u5df2\u6838\u5bf9"
                        : ownershipLoaded && ownershipError.isEmpty() ? "\u8d2d\u4e70\u8bb0\u5f55\u6682\u672a\u5b8c\u6574\u6838\u9a8c\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                                : "\u8d2d\u4e70\u8bb0\u5f55\u6682\u672a\u6838\u9a8c\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
    }

    /**
     * Cart actions wait while session, order display or cart display are not restored, or while
     * ownership is unknown and the display list is not complete.
     */
    private boolean catalogActionsPending() {
        return !sessionRestored || !localOrderDisplayReady || !cartDisplayLoaded
                || (ownershipUnknown() && !displayOwnershipComplete);
    }

    /**
     * At a claim expiry, a snapshot is requested if the detail panel or a claim order prompt still
     * needs it.
     */
    private void refreshClaimExpiry() {
        if (closed || !isShown()) return;
        if (detailWelfare != null || orderPromptClaim) host.snapshot();
    }

    /**
     * Only link state 3 has an expiry to wait for. The delay is the expiry minus the
     * server-adjusted time, at least 1ms so a past expiry still fires once.
     */
    private void scheduleClaimExpiry(NativeCatalog.Product product, NativeWelfareData data, int claimLink) {
        ui.removeCallbacks(claimExpiryReached);
        if (claimLink != 3) return;
        long expiresAt = welfareClaimExpiry(product, data);
        if (expiresAt > 0) ui.postDelayed(claimExpiryReached, Math.max(1, expiresAt - currentOrderTime()));
    }

    /**
     * Example: snapshot time 1,000,000 ms received 5,000 ms of elapsedRealtime ago gives
     * 1,005,000. Without server time the device clock is used.
     */
    private long currentOrderTime() {
        return orderTime > 0
                ? orderTime + Math.max(0L, SystemClock.elapsedRealtime() - orderTimeMark)
                : System.currentTimeMillis();
    }

    private JSONObject welfareOrder(NativeCatalog.Product product) {
        return displayWelfareDownloads == null ? null : displayWelfareDownloads.optJSONObject(product.id);
    }

    /**
     * The order's expiry wins when present and positive, else the welfare claim's.
     */
    private long welfareClaimExpiry(NativeCatalog.Product product, NativeWelfareData data) {
        JSONObject order = welfareOrder(product);
        long expiresAt = order == null ? 0 : order.optLong("expiresAt");
        return expiresAt > 0 ? expiresAt : data.expiresAt;
    }

    /**
     * Link state for a claimed product, 0 when not claimed. Order state 4 stands; an order past
     * its expiry becomes 1; state 1 stands; the server link at this time is used when it is 1, or
     * when there is no order and it is non-zero; else the order or download state.
     */
    private int welfareClaimLink(NativeCatalog.Product product, NativeWelfareData data) {
        if (!claimedForDisplay(product, data)) return 0;
        JSONObject order = welfareOrder(product);
        int state = order == null ? downloadState(product) : order.optInt("state");
        if (state == 4) return state;
        long now = currentOrderTime();
        long expiresAt = welfareClaimExpiry(product, data);
        if (order != null && expiresAt > 0 && now >= expiresAt) return 1;
        if (state == 1) return state;
        int serverLink = data.claimLinkAt(now);
        if (serverLink == 1 || (order == null && serverLink != 0)) {
            return serverLink;
        }
        return state;
    }

    /**
     * Chooses the button label by priority: purchased (claimed or bought), claim in progress,
     * claimable, claim rules, in cart, restoring (feed only), ownership check (detail only), else
     * add. Feed buttons are visible only for zip delivery, detail buttons always, and a claim in
     * progress disables the button.
     */
    private void paintCart(TextView button, NativeCatalog.Product product) {
        boolean inCart = cart.contains(product.id);
        boolean detailButton = button == detailCart;
        boolean purchased = !detailButton && displayPurchased(product);
        NativeWelfareData welfare = product.welfareClaimEnabled ? welfareData(product) : null;
        boolean claimed = purchased && claimedForDisplay(product, welfare);
        String label;
        if (purchased) label = claimed ? "\u5df2\u9886\u53d6" : "\u5df2\u8d2d";
        else if (welfare != null && welfare.state == NativeWelfareData.State.CLAIMING) label = "\u9886\u53d6\u4e2d\u2026";
        else if (welfare != null && welfare.state == NativeWelfareData.State.ELIGIBLE) label = "\u9886\u53d6";
        else if (welfare != null) label = "\u9886\u53d6\u6761\u4ef6";
        else if (inCart) label = "\u5df2\u52a0\u5165 \u2713";
        else if (!detailButton && (!sessionRestored || !localOrderDisplayReady)) label = "\u8d2d\u7269\u8f66";
        else if (detailButton && ownershipUnknown()
                && !displayPurchased(product) && !displayOwnershipComplete) label = "\u6838\u5bf9\u8d2d\u4e70\u8bb0\u5f55";
        else label = "\u52a0\u5165\u8d2d\u7269\u8f66";
        // Label changes caused by this snapshot animate only when the button is on screen.
        boolean labelChanged = !label.contentEquals(button.getText());
        boolean describeAdd = labelChanged && cartFeedback.contains(product.id)
                && button.isShown();
        boolean visible = detailButton || (!label.isEmpty() && "zip".equals(product.delivery));
        button.setVisibility(visible ? VISIBLE : INVISIBLE);
        button.setEnabled(visible && (welfare == null
                || welfare.state != NativeWelfareData.State.CLAIMING));
        if (labelChanged) {
            button.setText(label);
            // Tag records the in-cart state that matches the new label.
            button.setTag(Boolean.valueOf(inCart));
        }
        // Purchased buttons describe what a tap does: open the order prompt when the claim link
        // allows, else show the product.
        button.setContentDescription(purchased
                ? label + (claimed && canOpenPurchaseOrder(welfareClaimLink(product, welfare))
                        ? "\uff0c\u9009\u62e9\u662f\u5426\u524d\u5f80\u8ba2\u5355" : "\uff0c\u67e5\u770b\u5546\u54c1\u8be6\u60c5") : label);
        // Added styling applies only to cart products, not to purchased or claim products.
        if (button instanceof CartButton) {
            ((CartButton) button).added(!purchased && !product.welfareClaimEnabled
                    && inCart, describeAdd);
        }
    }

    private void add(NativeCatalog.Product product, Photo sourcePhoto) {
        add(product, false, sourcePhoto);
    }

    /**
     * Handles a cart button tap. From the feed, a purchased product opens its order prompt when
     * claimed, else its detail. Claim products claim or show rules. Then the gates run in order:
     * cart restoration, business readiness, unknown ownership, duplicate pending add; only after
     * all of them is the host asked to add.
     */
    private void add(NativeCatalog.Product product, boolean fromDetail,
            Photo sourcePhoto) {
        if (!fromDetail && displayPurchased(product)) {
            boolean claimedReturn = claimedForDisplay(product, product.welfareClaimEnabled
                    ? welfareData(product) : null);
            String enteredOwner = owner;
            if (claimedReturn && showOrderPrompt(product, true, true)) return;
            // showOrderPrompt snapshots, which may switch account; in that case nothing more
            // happens.
            if (closed || !enteredOwner.equals(owner)) return;
            openDetail(product, sourcePhoto);
            return;
        }
        if (product.welfareClaimEnabled) {
            NativeWelfareData data = welfareData(product);
            if (data.state == NativeWelfareData.State.ELIGIBLE) {
                claimFromList(product);
            } else if (data.state != NativeWelfareData.State.CLAIMING) {
                openListWelfareRules(product);
            }
            return;
        }
        if (!fromDetail && !cart.contains(product.id) && catalogActionsPending()) {
            if (businessReady && ownershipVerified && ownershipUnknown()) ensureOwnership();
            else message("\u8d2d\u7269\u8f66\u6b63\u5728\u6062\u590d\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        if (!businessReady) {
            message("\u8d26\u53f7\u548c\u8d2d\u7269\u8f66\u6b63\u5728\u6062\u590d\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        // Unknown ownership opens the detail and starts verification instead of adding something
        // that may already be owned.
        if (!cart.contains(product.id) && ownershipUnknown() && !purchased(product)) {
            if (selected == null) openDetail(product, sourcePhoto);
            ensureOwnership();
            return;
        }
        // A second tap before the snapshot confirms the first is ignored.
        if (!pendingAdds.add(product.id)) return;
        if (selected == null) pendingHomeNotices.add(product.id);
        host.add(product, owner);
    }

    /**
     * Host call that clears pending state for an id, so the next tap on it is accepted again.
     */
    void addFinished(String id) {
        pendingAdds.remove(id);
        pendingHomeNotices.remove(id);
    }

    /**
     * Shows one toast at a time, subject to NativeTransientFeedback.allow. A new message replaces
     * the text, fades in only if hidden, and restarts the 2200ms hide timer.
     */
    void message(String value) {
        if (closed || !NativeTransientFeedback.allow(toast, value, 2200L)) return;
        boolean showing = toast.getVisibility() == VISIBLE;
        ui.removeCallbacks(hideToast);
        toast.animate().cancel();
        toast.setText(value);
        if (!showing) {
            toast.setAlpha(0f);
            toast.setTranslationY(dp(6));
            toast.setVisibility(VISIBLE);
        }
        toast.animate().alpha(1f).translationY(0f).setDuration(160).withEndAction(null).start();
        ui.postDelayed(hideToast, 2200);
    }

    /**
     * Strip with a status title and a retry button that refetches when idle, with no detail open
     * and the feed in view.
     */
    private LinearLayout makeConnectionPanel() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setTag("connection-state");
        panel.setPadding(dp(16), dp(2), dp(12), dp(2));
        panel.setBackground(shape(0xff392735, 0xff2b2230, 0, 0));
        connectionTitle = text("", 13, MUTED);
        connectionTitle.setSingleLine(true);
        connectionTitle.setEllipsize(TextUtils.TruncateAt.END);
        connectionTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(connectionTitle,
                new LinearLayout.LayoutParams(0, -2, 1));
        connectionRetry = new FittedCopy("\u91cd\u8bd5", 13, ROSE, 1);
        connectionRetry.setSingleLine(true);
        connectionRetry.setGravity(Gravity.CENTER);
        connectionRetry.setPadding(dp(10), 0, dp(10), 0);
        connectionRetry.setContentDescription("\u91cd\u65b0\u8bfb\u53d6\u4f5c\u54c1");
        connectionRetry.setBackground(new ColorDrawable(0x00000000));
        connectionRetry.setOnClickListener(target -> {
            if (closed || selected != null || !isShown() || catalog.busy()) return;
            catalog.retry();
        });
        panel.addView(connectionRetry, new LinearLayout.LayoutParams(dp(84), dp(44)));
        return panel;
    }

    /**
     * Visible on feeds with products, no detail and a load error; it then replaces the footer
     * text, and the retry label shows progress while busy.
     */
    private void paintConnection() {
        boolean show = !detailOnly && selected == null && !catalog.products.isEmpty()
                && !catalog.error.isEmpty();
        connectionPanel.setVisibility(show ? VISIBLE : GONE);
        insetBottomNavigation();
        if (!show) return;
        if (footer != null) {
            footer.setVisibility(GONE);
        }
        String title = host.offline() ? "\u79bb\u7ebf\u6d4f\u89c8" : "\u4f5c\u54c1\u6682\u672a\u66f4\u65b0";
        if (!title.contentEquals(connectionTitle.getText())) connectionTitle.setText(title);
        String retryLabel = catalog.busy() ? "\u91cd\u8bd5\u4e2d\u2026" : "\u91cd\u8bd5";
        if (!retryLabel.contentEquals(connectionRetry.getText())) connectionRetry.setText(retryLabel);
        connectionRetry.setEnabled(!catalog.busy());
    }

    /**
     * First page of a feed not yet loaded and no error: the adapter shows skeletons.
     */
    private boolean loadingFeed() {
        return !detailOnly && catalog != null && catalog.page == 0
                && catalog.products.isEmpty() && catalog.error.isEmpty();
    }

    /**
     * A search with exactly one total and loaded result uses the wide SingleResult layout.
     */
    private boolean singleSearchResult() {
        return !catalog.query.isEmpty() && catalog.total == 1 && catalog.products.size() == 1;
    }

    /**
     * Adds duration and recommendation badges to a result photo and returns them in that order.
     */
    private TextView[] searchBadges(Photo photo) {
        TextView countBadge = text("", 11, TEXT);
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

    /**
     * Price label that shrinks to fit its width and, at exact heights, shrinks again so ascent to
     * descent fits. Example: a 68px slot with 5px padding top and bottom leaves 57px, so a 60px
     * font box scales the size by 57/60.
     */
    private TextView catalogPrice(final int nominalSp) {
        final TextView price = new TextView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    fitCaption(this, getText(), nominalSp, Math.max(1, MeasureSpec.getSize(widthMeasureSpec)
                            - getPaddingLeft() - getPaddingRight() - 1));
                }
                int heightMode = MeasureSpec.getMode(heightMeasureSpec);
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

    /**
     * Zip products cost price times 100 points, rounded: 1.99 gives 199. Other deliveries show the
     * not-redeemable copy.
     */
    private static String catalogPoints(NativeCatalog.Product product) {
        return "zip".equals(product.delivery)
                ? Math.round(product.price * 100.0) + " \u79ef\u5206" : "\u6682\u4e0d\u53ef\u5151\u6362";
    }

    /**
     * Claim products show the free copy in a warm colour; others show points, each with a bracket
     * frame.
     */
    private void paintCatalogPrice(TextView price, NativeCatalog.Product product) {
        boolean welfareClaim = product.welfareClaimEnabled;
        price.setText(welfareClaim ? "\u514d\u8d39" : catalogPoints(product));
        price.setTextColor(welfareClaim ? 0xffefc9ab : 0xffffaa97);
        price.setBackground(new CatalogPriceFrame(getResources().getDisplayMetrics().density,
                welfareClaim ? 0xaeb18c71 : 0xa18e6373));
    }

    private TextView newCartButton() {
        return newCartButton("\u52a0\u5165\u8d2d\u7269\u8f66");
    }

    /**
     * Builds a CartButton with its background set once and press motion installed.
     */
    private TextView newCartButton(String label) {
        CartButton button = new CartButton();
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(TEXT);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(9), dp(6), dp(9), dp(6));
        button.setClickable(true);
        button.setFocusable(true);
        button.setStateListAnimator(null);
        button.added(false, false);
        NativeWishMotion.press(button);
        return button;
    }

    /**
     * Cover handed in by the host to open a detail without waiting for a decode; used only when it
     * matches the product's id and cover address.
     */
    static final class DetailSeed {
        final String id;
        final String address;
        final Bitmap bitmap;
        final float aspect;
        DetailSeed(String id, String address,
                   Bitmap bitmap, float aspect) {
            this.id = id;
            this.address = address;
            this.bitmap = bitmap;
            // Non-finite or non-positive aspects become 0, meaning unknown.
            this.aspect = Float.isFinite(aspect)
                    && aspect > 0f ? aspect : 0f;
        }

        boolean matches(NativeCatalog.Product product) {
            return product.id.equals(id)
                    && java.util.Objects.equals(product.cover,
                    address);
        }
    }

    /**
     * Retries loads on visible feed photos, skipping empty second slots, then queues welfare
     * reads.
     */
    private void bindVisibleImages() {
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child instanceof Row) {
                Row row = (Row) child;
                row.one.photo.retry();
                if (row.two.getVisibility() == VISIBLE) {
                    row.two.photo.retry();
                }
            } else if (child instanceof SingleResult) {
                ((SingleResult) child).photo.retry();
            }
        }
        queueVisibleWelfareReads();
    }

    /**
     * Closes the detail without notifying the host when it shows the given product.
     */
    void closePrivateAlbum(String productId) {
        if (selected != null && selected.id.equals(productId)) {
            closeDetail(false);
        }
    }

    void openProduct(NativeCatalog.Product product) {
        openDetail(product, null);
    }

    /**
     * The view argument is ignored; the detail opens without a source photo.
     */
    void openProduct(NativeCatalog.Product product, ImageView view) {
        openDetail(product, null);
    }

    /**
     * Opens from a host seed. A matching live seed bitmap and its aspect are used, otherwise the
     * cached preview and cached aspect. The detail animates and runs ready once revealed.
     */
    void openProduct(NativeCatalog.Product product, DetailSeed seed, Runnable ready) {
        boolean seeded = seed != null && seed.matches(product);
        openDetail(product,
                seeded && seed.bitmap != null && !seed.bitmap.isRecycled() ? seed.bitmap
                : images.completePreview(product.cover), null, true, true,
                seeded ? seed.aspect : images.naturalAspect(product.cover), ready);
    }

    /**
     * Reopens a saved product; unparseable JSON returns false. Once the body shows, the saved
     * scroll is restored and, if a gallery page was open, the host decides when to reopen it; each
     * step checks that the same detail is still open.
     */
    boolean restoreProduct(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        NativeCatalog.Product product;
        try {
            product = new NativeCatalog.Product(new JSONObject(bundle.getString("nativeProduct", "")));
        } catch (Exception e) {
            return false;
        }
        int scrollY = bundle.getInt("nativeDetailY");
        int galleryIndex = bundle.getInt("nativeGallery", -1);
        openDetail(product, null, null, false, false, images.naturalAspect(product.cover), null, () -> {
            if (!closed && selected == product && detail != null) {
                detail.scrollTo(0, scrollY);
                if (galleryIndex >= 0) {
                    host.restoreGallery(() -> {
                        if (!closed && selected == product && detail != null) {
                            showGallery(galleryIndex);
                        }
                    });
                }
            }
        });
        return true;
    }

    private void openDetail(NativeCatalog.Product product) {
        openDetail(product, null);
    }

    /**
     * Feed entry point: uses the cached preview and aspect, and keeps the feed visible until the
     * detail can slide in when a source photo was tapped.
     */
    private void openDetail(NativeCatalog.Product product, Photo photo) {
        openDetail(product, images.completePreview(product.cover), null, false, true,
                images.naturalAspect(product.cover), null, null, photo != null);
    }

    private void openDetail(NativeCatalog.Product product, Bitmap bitmap, RectF sourceBounds, boolean fromSeed,
            boolean animate) {
        openDetail(product, bitmap, sourceBounds, fromSeed, animate, images.naturalAspect(product.cover), null);
    }

    private void openDetail(NativeCatalog.Product product, Bitmap bitmap, RectF sourceBounds, boolean fromSeed,
            boolean animate, float aspect, Runnable ready) {
        openDetail(product, bitmap, sourceBounds, fromSeed, animate, aspect, ready, null);
    }

    private void openDetail(NativeCatalog.Product product, Bitmap bitmap, RectF sourceBounds, boolean fromSeed,
            boolean animate, float aspect, Runnable ready, Runnable bodyRestored) {
        openDetail(product, bitmap, sourceBounds, fromSeed, animate, aspect, ready, bodyRestored, false);
    }

    /**
     * Builds and opens a product detail page. An open detail is closed first without notifying the
     * host. The page is built hidden and shown by a pre-draw check once the cover finished or
     * DETAIL_COVER_HANDOFF_MS passed; it then slides in or hides the list at once. The host is
     * told of the detail, and claim products get a welfare read.
     */
    private void openDetail(NativeCatalog.Product selected, Bitmap bitmap, RectF sourceBounds, boolean fromSeed,
            boolean animate, float aspect, Runnable ready, Runnable bodyRestored, boolean preserveSource) {
        // The page stays hidden until the cover has decoded or this deadline has passed.
        long coverDeadline = SystemClock.uptimeMillis() + DETAIL_COVER_HANDOFF_MS;
        clearDetailReady();
        dismissHelp();
        // Pending entry or exit motion is finished before a new page replaces it.
        finishClosingDetail();
        finishCoverMotion();
        // Stops any fling so the feed stays put beneath the detail.
        list.smoothScrollBy(0, 0);
        hideKeyboard();
        if (this.selected != null) {
            closeDetail(false);
        }
        this.selected = selected;
        // Disables the scroll-to-top control now that a detail is selected.
        syncScrollTop();
        paintConnection();
        trace("DETAIL_ENTER");
        detail = new ScrollView(activity);
        detail.setFillViewport(false);
        detail.setBackground(null);
        detail.setOverScrollMode(2);
        AppScrollStyle.apply(detail);
        LinearLayout body = column();
        body.setPadding(dp(20.0F), dp(10.0F), dp(20.0F), dp(22.0F));
        detail.addView(body);
        // The body stays hidden until the pre-draw check reveals it with the cover.
        body.setVisibility(4);
        // Adds bottom inset so content clears the navigation.
        bottomNav.insetScroll(detail, 0);
        detailPage = new LinearLayout(activity);
        detailPage.setOrientation(1);
        // Without a root background the page gets its own brand surface; otherwise the shared
        // catalog background.
        detailPage.setBackground(getBackground() == null
                ? new NativeBrandSurface(activity, NativeBrandSurface.Kind.PAGE)
                : new NativeCatalogMaterial.Background());
        attachDetailSwipe(detailPage);
        FrameLayout toolbar = new FrameLayout(activity);
        toolbar.setTag("detail-toolbar");
        // The back label reflects where closing returns: parked rules, cart, home feed or author
        // page.
        String backLabel;
        if (associatedReturn != null) {
            backLabel = "返回解锁规则";
        } else if (detailOnly) {
            backLabel = "返回购物车";
        } else if (authorName.isEmpty()) {
            backLabel = "返回首页";
        } else {
            backLabel = "返回作者";
        }
        TextView back = text("‹  " + backLabel, 14.0F, ROSE);
        back.setTag("detail-back");
        back.setContentDescription(backLabel);
        back.setGravity(17);
        back.setBackground(new ColorDrawable(0));
        NativeDisclosure.styleTrigger(back);
        // The longer related-detail label may shrink to fit.
        if (associatedReturn != null) {
            back.setSingleLine(true);
            back.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, 2);
        }
        int backWidth = dp(detailOnly ? 110.0F : 96.0F);
        back.setOnClickListener(view -> requestDetailClose());
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(backWidth, dp(48.0F), 8388627);
        backParams.setMarginStart(dp(16.0F));
        toolbar.addView(back, backParams);
        TextView purchasedBadge = text("已购", 12.0F, ROSE);
        purchasedBadge.setTag("detail-purchased-badge");
        purchasedBadge.setSingleLine(true);
        purchasedBadge.setGravity(17);
        purchasedBadge.setPadding(dp(9.0F), dp(4.0F), dp(9.0F), dp(4.0F));
        purchasedBadge.setBackground(shape(-11521724, -13031885, 99, -9023132));
        purchasedBadge.setVisibility(8);
        purchasedBadge.setDefaultFocusHighlightEnabled(false);
        // Tapping the purchased badge offers the purchase order prompt.
        purchasedBadge.setOnClickListener(view -> showPurchaseOrderPrompt(selected));
        toolbar.addView(purchasedBadge, new FrameLayout.LayoutParams(-2, -2, 17));
        // Non-video claim products show the welfare badge in the toolbar.
        if (selected.welfareClaimEnabled && !"video".equals(selected.media)) {
            NativeWelfareBadge badge = new NativeWelfareBadge(activity, false);
            badge.setTag("detail-welfare-badge");
            toolbar.addView(badge, new FrameLayout.LayoutParams(-2, -2, 17));
        }
        // Only non-claim products can show the not-purchased badge.
        if (!selected.welfareClaimEnabled) {
            TextView notPurchasedBadge = text("未购买", 12.0F, MUTED);
            notPurchasedBadge.setTag("detail-not-purchased-badge");
            notPurchasedBadge.setSingleLine(true);
            notPurchasedBadge.setGravity(17);
            notPurchasedBadge.setPadding(dp(9.0F), dp(4.0F), dp(9.0F), dp(4.0F));
            notPurchasedBadge.setBackground(shape(-13424845, -14015954, 99, -10269860));
            notPurchasedBadge.setVisibility(8);
            toolbar.addView(notPurchasedBadge, new FrameLayout.LayoutParams(-2, -2, 17));
        }
        if (!selected.previews.isEmpty()) {
            TextView previewsJump = text("预览 " + selected.previews.size() + " 张 ↓", 13.0F, MUTED);
            previewsJump.setSingleLine(true);
            previewsJump.setEllipsize(TextUtils.TruncateAt.END);
            previewsJump.setMaxWidth(dp(116.0F));
            previewsJump.setGravity(17);
            previewsJump.setPadding(dp(10.0F), 0, dp(8.0F), 0);
            previewsJump.setTag("detail-previews");
            previewsJump.setContentDescription("查看下方 " + selected.previews.size() + " 张预览");
            NativeDisclosure.styleTrigger(previewsJump);
            // Scrolls to 12dp above the preview section, smoothly when animations are on.
            previewsJump.setOnClickListener(view -> {
                View section;
                if (detail == null) {
                    section = null;
                } else {
                    section = detail.findViewWithTag("detail-preview-section");
                }
                if (section == null) {
                    return;
                }
                int target = Math.max(0, section.getTop() - dp(12.0F));
                if (ValueAnimator.areAnimatorsEnabled()) {
                    detail.smoothScrollTo(0, target);
                } else {
                    detail.scrollTo(0, target);
                }
            });
            FrameLayout.LayoutParams jumpParams = new FrameLayout.LayoutParams(-2, dp(42.0F), 8388629);
            jumpParams.setMarginEnd(dp(20.0F));
            toolbar.addView(previewsJump, jumpParams);
        }
        detailPage.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(48.0F)));
        detailPage.addView(detail, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        // Detail cover: single placeholder surface, detail styling, natural aspect and no fade on
        // reveal.
        Photo cover = new Photo(false, true, false, true);
        cover.naturalAspect = true;
        cover.immediateReveal = true;
        // Aspect priority: a valid passed aspect, then the cached aspect, then 0.74.
        cover.naturalHint = Float.isFinite(aspect) && aspect > 0.0F ? aspect : 0.0F;
        cover.ratio = cover.naturalHint > 0.0F ? cover.naturalHint : images.naturalAspect(selected.cover);
        if (cover.ratio <= 0.0F) {
            cover.ratio = 0.74F;
        }
        cover.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setTag("detail-cover");
        body.addView(cover, new LinearLayout.LayoutParams(-1, -2));
        // Uses the passed bitmap when live, else the cached preview, so the cover can show before
        // decoding.
        cover.load(selected.cover,
                bitmap != null && !bitmap.isRecycled() ? bitmap : images.completePreview(selected.cover));
        TextView title = text(selected.name, 24.0F, TEXT);
        title.setTag("detail-product-title");
        title.setTypeface(editorial);
        title.setGravity(1);
        title.setTextAlignment(4);
        title.setBreakStrategy(2);
        title.setHyphenationFrequency(0);
        title.setLineSpacing(dp(4.0F), 1.0F);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(20.0F);
        titleParams.bottomMargin = dp(14.0F);
        body.addView(title, titleParams);
        if (!selected.description.isEmpty()) {
            TextView description = text(selected.description, 14.0F, MUTED);
            description.setTag("detail-product-description");
            description.setGravity(17);
            description.setBreakStrategy(2);
            description.setPadding(0, 0, 0, dp(16.0F));
            body.addView(description, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout metrics = new LinearLayout(activity);
        metrics.setTag("detail-product-metrics");
        // Each entry is "value\nlabel".
        String[] metricTexts = {selected.count + " 张\n图片数量",
                new StringBuilder().append(selected.welfareClaimEnabled ? "免费" : catalogPoints(selected))
                .append("\n兑换价格").toString(),
                NativeDeliveryFormat.delivery(selected.delivery, selected.media, selected.deliveryFormat)
                + "\n交付方式"};
        // Videos replace the first metric with the duration.
        if ("video".equals(selected.media)) {
            metricTexts[0] = selected.json.optString("durationMinutes") + " 分钟\n视频总时长";
        }
        View topDivider = new View(activity);
        topDivider.setBackgroundColor(678320236);
        body.addView(topDivider, new LinearLayout.LayoutParams(-1, dp(1.0F)));
        metrics.setPadding(0, dp(18.0F), 0, dp(18.0F));
        // Three equal columns, each a value over its label.
        for (int index = 0; index < 3; index++) {
            String[] lines = metricTexts[index].split("\n");
            LinearLayout metric = column();
            TextView value = text(lines[0], 17.0F, TEXT);
            value.setTypeface(Typeface.DEFAULT, 1);
            value.setGravity(17);
            metric.addView(value, new LinearLayout.LayoutParams(-1, -2));
            TextView label = text(lines[1], 12.0F, MUTED);
            label.setGravity(17);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = dp(8.0F);
            metric.addView(label, labelParams);
            metrics.addView(metric, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        body.addView(metrics, new LinearLayout.LayoutParams(-1, -2));
        View bottomDivider = new View(activity);
        bottomDivider.setBackgroundColor(678320236);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1.0F));
        dividerParams.bottomMargin = dp(20.0F);
        body.addView(bottomDivider, dividerParams);
        // Preview section filled or locked by paintDetailPreviews according to verification.
        if (!selected.previews.isEmpty()) {
            LinearLayout previewSection = column();
            previewSection.setTag("detail-preview-section");
            body.addView(previewSection, new LinearLayout.LayoutParams(-1, -2));
            paintDetailPreviews();
        }
        // Ownership and download status line; tapping it offers the purchase order prompt.
        TextView downloadState = text("", 14.0F, MUTED);
        downloadState.setTag("detail-download-state");
        downloadState.setGravity(17);
        downloadState.setLineSpacing(dp(4.0F), 1.0F);
        downloadState.setPadding(0, dp(4.0F), 0, dp(12.0F));
        downloadState.setMinimumHeight(dp(44.0F));
        downloadState.setDefaultFocusHighlightEnabled(false);
        downloadState.setOnClickListener(view -> showPurchaseOrderPrompt(selected));
        body.addView(downloadState);
        // A product shown as purchased asks the host for fresh order state.
        if (displayPurchased(selected)) {
            host.snapshot();
        }
        paintDetailPurchase();
        if (selected.welfareClaimEnabled) {
            detailWelfare = makeWelfarePanel(selected, false);
            updateWelfarePanel(detailWelfare, selected);
            LinearLayout.LayoutParams welfareParams = new LinearLayout.LayoutParams(-1, -2);
            welfareParams.bottomMargin = dp(14.0F);
            body.addView(detailWelfare, welfareParams);
        }
        // Zip products without claims get a cart button and a points panel.
        if ("zip".equals(selected.delivery) && !selected.welfareClaimEnabled) {
            detailCart = newCartButton();
            detailCart.setTag("detail-add-cart");
            detailCart.setOnClickListener(view -> add(selected, true, null));
            LinearLayout.LayoutParams cartParams = new LinearLayout.LayoutParams(-1, dp(48.0F));
            cartParams.bottomMargin = dp(12.0F);
            body.addView(detailCart, cartParams);
            paintCart(detailCart, selected);
            LinearLayout pointsPanel = new LinearLayout(activity);
            pointsPanel.setTag("detail-points-panel");
            pointsPanel.setGravity(16);
            pointsPanel.setPadding(dp(14.0F), dp(14.0F), dp(14.0F), dp(14.0F));
            pointsPanel.setBackground(shape(-13031884, -14016466, 15, -10337708));
            LinearLayout pointsText = column();
            pointsCost = text("", 15.0F, TEXT);
            pointsCost.setTypeface(Typeface.DEFAULT, 1);
            pointsCost.setGravity(8388611);
            pointsText.addView(pointsCost, new LinearLayout.LayoutParams(-1, -2));
            pointsBalance = text("", 12.0F, MUTED);
            pointsBalance.setGravity(8388611);
            LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(-1, -2);
            balanceParams.topMargin = dp(7.0F);
            pointsText.addView(pointsBalance, balanceParams);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
            textParams.setMarginEnd(dp(12.0F));
            pointsPanel.addView(pointsText, textParams);
            pointsAction = button("", false);
            pointsAction.setTag("detail-points-action");
            pointsAction.setMinimumHeight(dp(48.0F));
            // Keeps the current button surface and adds a ripple clipped to the same rounded
            // corners.
            Drawable current = pointsAction.getBackground().getCurrent();
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(-1);
            mask.setCornerRadius(dp(13.0F));
            pointsAction.setBackground(new RippleDrawable(ColorStateList.valueOf(1307952095), current, mask));
            pointsAction.setOnClickListener(view -> detailPurchase(selected));
            pointsPanel.addView(pointsAction, new LinearLayout.LayoutParams(dp(96.0F), -2));
            body.addView(pointsPanel, new LinearLayout.LayoutParams(-1, -2));
            paintPoints();
        }
        pages.addView(detailPage, new FrameLayout.LayoutParams(-1, -1));
        // When the source stays visible (a feed tap, or a related detail), the page waits
        // invisible so the feed is not hidden early; otherwise the list hides now.
        if (preserveSource && (!detailOnly || associatedReturn != null)) {
            detailPage.setVisibility(4);
        } else {
            showDetailList(false);
        }
        ScrollView opened = detail;
        detailReadyObserver = opened.getViewTreeObserver();
        // Runs each frame until it reveals the page or finds itself replaced. It holds while the
        // page is unsized, while before the deadline the cover has not finished, and while a
        // settled cover still lacks its final aspect; then it reveals page and body, slides in or
        // hides the list, and runs the callbacks.
        detailReady = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (NativeStorefront.this.detailReady != this) {
                    return true;
                }
                if (NativeStorefront.this.detail == opened && !NativeStorefront.this.closed) {
                    if (opened.getWidth() != 0 && opened.getHeight() != 0) {
                        if (SystemClock.uptimeMillis() < coverDeadline && !cover.mainFinished) {
                            return true;
                        }
                        if (cover.sourceSettled && !cover.firstFrameReady()) {
                            return true;
                        }
                        cover.detailFrameShown = true;
                        NativeStorefront.this.clearDetailReady();
                        NativeStorefront.this.detailPage.setVisibility(0);
                        body.setVisibility(0);
                        // Slides only for animated opens that kept the source visible and while
                        // this screen shows.
                        if (animate && preserveSource && NativeStorefront.this.isShown()) {
                            NativeStorefront.this.presentDetail();
                        } else {
                            NativeStorefront.this.showDetailList(false);
                        }
                        // bodyRestored runs before ready, so a restored scroll precedes the
                        // caller's signal.
                        if (bodyRestored != null) {
                            bodyRestored.run();
                        }
                        if (ready != null) {
                            ready.run();
                        }
                        return true;
                    }
                    return true;
                }
                NativeStorefront.this.clearDetailReady();
                return true;
            }
        };
        detailReadyObserver.addOnPreDrawListener(detailReady);
        // Cover taps open the gallery at the cover when it has an image, or restart a settled
        // failed load.
        cover.setOnClickListener(view -> {
            if (!closed && detail == opened && !cover.awaitingCoverLayout) {
                if (cover.image.getDrawable() != null) {
                    showGallery(0);
                } else if (cover.sourceSettled) {
                    cover.sourceSettled = cover.mainFinished = false;
                    cover.loading();
                    cover.retry();
                }
            }
        });
        // Forces a redraw at the deadline so the waiting pre-draw check runs again.
        ui.postAtTime(() -> {
            if (!closed && detail == opened && detailReady != null) {
                pages.invalidate();
            }
        }, coverDeadline);
        // The host is told after the page is attached and the reveal check installed.
        host.detail(selected);
        if (selected.welfareClaimEnabled) {
            host.welfareRead(selected.id, owner);
        }
        traceFirstFrame(detail, "DETAIL_FRAME");
    }

    /**
     * Verified accounts get the preview strip once; otherwise any strip is released along with an
     * open preview gallery, and the lock panel is shown.
     */
    private void paintDetailPreviews() {
        if (detail != null && selected != null) {
            LinearLayout section = (LinearLayout) detail.findViewWithTag("detail-preview-section");
            if (section == null) {
                return;
            }
            if (ownershipVerified) {
                if (previewStrip != null) {
                    return;
                }
                section.removeAllViews();
                addPreviewStrip(section, selected);
            } else {
                if (previewStrip != null) {
                    releasePictures(section);
                    previewStrip = null;
                    section.removeAllViews();
                    if (gallery instanceof NativeGalleryMotion.PreviewDialog) {
                        ((NativeGalleryMotion.PreviewDialog) gallery).dismissImmediately();
                    }
                }
                if (section.getChildCount() == 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, previewPhotoHeight());
                    params.bottomMargin = dp(16.0F);
                    section.addView(lockedPreviews(), params);
                }
            }
        }
    }

    /**
     * Lock panel that sends the user to sign in to see previews.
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

        TextView label = text("\u767b\u5f55\u540e\u67e5\u770b\u9884\u89c8\u56fe", 16, TEXT);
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
     * Preview height is 210dp on screens up to 380dp wide, else 240dp.
     */
    private int previewPhotoHeight() {
        return dp(getResources().getConfiguration().screenWidthDp <= 380 ? 210 : 240);
    }

    /** Keeps decoded preview bitmaps bound only near the freely scrolling strip. 可自由滑动的预览只绑定视口附近位图，避免全量解码压垮大图。 */
    private void addPreviewStrip(LinearLayout page, NativeCatalog.Product product) {
        HorizontalScrollView strip = new HorizontalScrollView(activity);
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
            // Each preview is 44% of the screen width less 40dp. Example: 1080px wide at density
            // 2.625 gives (1080 − 105) × 0.44 ≈ 429px.
            LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(
                    (int) ((getResources().getDisplayMetrics().widthPixels - dp(40)) * 0.44F),
                    previewPhotoHeight());
            item.rightMargin = dp(10);
            row.addView(photo, item);
            // Taps are ignored once the strip or product was replaced.
            photo.setOnClickListener(view -> {
                if (!closed && selected == product && previewStrip == strip) {
                    showGallery(index);
                }
            });
        }
        strip.addView(row);
        page.addView(strip);
        // Loads previews that overlap the scroll window widened by 150dp on each side and releases
        // the others, resetting them to loading so they reload on return.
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
                    photo.image.setImageDrawable(null);
                    photo.url = null;
                    photo.sourceSettled = false;
                    photo.loading();
                }
            }
        };
        // Rebinds on scroll and on layout, including the first layout when widths become known.
        strip.setOnScrollChangeListener((view, x, y, oldX, oldY) -> bindVisible.run());
        strip.addOnLayoutChangeListener((view, left, top, right, bottom, oldL, oldT, oldR, oldB) -> bindVisible.run());
        // Hint with the preview count shown under the strip.
        TextView preview = text("\u5171 " + product.previews.size()
                + " \u5f20 \u00b7 \u5de6\u53f3\u6ed1\u52a8\u67e5\u770b \u00b7 \u70b9\u51fb\u770b\u5927\u56fe", 12, MUTED);
        preview.setTag("detail-preview-hint");
        preview.setGravity(Gravity.CENTER);
        preview.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);

        preview.setPadding(0, dp(10), 0, dp(16));
        page.addView(preview, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Binds one expanding panel's asynchronous callbacks to its opening product. 单个展开面板的异步回调只能作用于打开它的商品。 */
    private NativeWelfarePanel makeWelfarePanel(NativeCatalog.Product product, boolean fromList) {
        return new NativeWelfarePanel(activity, new NativeWelfarePanel.Listener() {
            private NativeWelfarePanel panel() {
                return fromList ? listWelfare : detailWelfare;
            }

            // A callback is current only for the same owner and product, in the scope the panel
            // was opened in, before close.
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

            // Offline retries repaint at once; online ones ask the host and repaint after 500ms if
            // the panel is still current and expanded.
            @Override
            public void onRetry(NativeWelfareData snapshot) {
                if (!current(snapshot)) {
                    return;
                }
                NativeWelfarePanel target = panel();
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
                // Rules already present are refreshed; otherwise only the first opening reads
                // them.
                if (!snapshot.rules.isEmpty()) {
                    host.welfareRetry(product.id, owner);
                } else if (firstRead) {
                    host.welfareRead(product.id, owner);
                }
            }

            // Closing rules during a related read cancels it and, if a related detail is parked,
            // restores it without reopening the rules.
            @Override
            public void onRulesClosed() {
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

            // Feed panels do not claim through here; they and stale callbacks complete at once
            // with an account-changed error.
            @Override
            public void onClaim(NativeWelfareData snapshot, NativeWelfarePanel.Completion completion) {
                if (!current(snapshot) || fromList) {
                    NativeWelfareData current = snapshot.withState(
                            NativeWelfareData.State.ERROR, "\u5f53\u524d\u8d26\u53f7\u5df2\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u6838\u9a8c");
                    completion.complete(current);
                    return;
                }
                host.welfareClaim(product.id, snapshot.owner, completion);
            }
        }, this);
    }

    /**
     * Cancels image loads for every Photo under view, recursively.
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
     * Removes the reveal listener from the observer it was added to, if that observer is still
     * alive.
     */
    private void clearDetailReady() {
        if (detailReady != null && detailReadyObserver != null && detailReadyObserver.isAlive()) {
            detailReadyObserver.removeOnPreDrawListener(detailReady);
        }
        detailReady = null;
        detailReadyObserver = null;

    }

    /**
     * Opens a related product from a rules panel. Ignored while busy, while a detail is parked, or
     * for collapsed panels and empty or self ids. The product is read by id; on success the
     * current detail or feed panel is parked in associatedReturn and the related detail opens, on
     * failure the panel shows an error.
     */
    private void openAssociatedProduct(NativeCatalog.Product source, NativeWelfarePanel origin, String itemId) {
        if (closed || associatedBusy || associatedReturn != null || origin == null
                || !origin.conditionsExpanded() || itemId == null || itemId.isEmpty()
                || itemId.equals(source.id)) {
            return;
        }
        boolean fromList = origin == listWelfare;
        String requestOwner = owner;
        // Generation ties the response to this request; cancel bumps it.
        int generation = ++associatedGeneration;
        associatedBusy = true;
        associatedOrigin = origin;
        origin.associatedLoading(itemId);
        try {
            String token = host.read("https://store.example/api/catalog?ids="
                    + Uri.encode(itemId), (response, transportError) -> ui.post(() -> {
                // Drops responses after close, cancel, an account change or once the panel
                // collapsed.
                if (closed || generation != associatedGeneration || !requestOwner.equals(owner)
                        || !origin.conditionsExpanded()) {
                    return;
                }
                // The originating context must still be current.
                boolean contextCurrent = fromList ? selected == null && listWelfare == origin : selected == source;
                if (!contextCurrent) {
                    return;
                }
                associatedToken = null;
                NativeCatalog.Product target = null;
                try {
                    // Non-200 status, a transport error or a malformed body all count as failure.
                    if (response == null || response.optInt("status") != 200
                            || transportError != null && !transportError.isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    JSONObject body = new JSONObject(response.getString("body"));
                    JSONArray products = body.optJSONArray("products");
                    if (products != null) {
                        for (int index = 0; index < products.length(); index++) {
                            JSONObject object = products.optJSONObject(index);
                            if (object != null && itemId.equals(object.optString("id"))) {
                                NativeCatalog.Product candidate = new NativeCatalog.Product(object);
                                // Published unless marked otherwise, and neither deleted nor
                                // purging; JSONObject.isNull is true for both absent and null
                                // keys.
                                boolean published = !object.has("published")
                                        || Boolean.TRUE.equals(object.opt("published"));
                                published = published && object.isNull("deletedAt") && object.isNull("purgeStartedAt");
                                // Supported: image with zip delivery, or video with zip or link
                                // delivery.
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
                // Parks the current detail's views, scroll and owner, then clears the fields so
                // openDetail sees no open detail and does not close the parked one.
                AssociatedDetail returnDetail = new AssociatedDetail(source, detailPage, detail, previewStrip, origin,
                        detailSwipe, detailCart, pointsCost, pointsBalance, pointsAction, owner);
                associatedReturn = returnDetail;
                associatedAwaitingOwnership = false;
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
                // Once the related body shows, busy state ends; without a slide the parked page
                // and its rules hide at once.
                openDetail(target, images.completePreview(target.cover), null, false, true,
                        images.naturalAspect(target.cover), null,
                        () -> {
                            if (closed || associatedReturn != returnDetail || selected != opened || !associatedBusy) {
                                return;
                            }
                            associatedBusy = false;
                            associatedOrigin = null;
                            origin.associatedLoading("");
                            if (detailSlide == null) {
                                if (returnDetail.page != null) {
                                    returnDetail.page.setVisibility(INVISIBLE);
                                }
                                origin.hideConditionsImmediately();
                            }
                        }, true);
            }));
            // Token stored only while this read is still current, since the callback may already
            // have run.
            if (associatedBusy && generation == associatedGeneration) {
                associatedToken = token;
            }
        } catch (RuntimeException unavailable) {
            // A read that cannot start fails the panel.
            failAssociatedRead(origin);
        }
    }

    private void failAssociatedRead(NativeWelfarePanel origin) {
        associatedBusy = false;
        associatedOrigin = null;
        origin.associatedFailed();
    }

    /**
     * Bumps the generation so pending responses drop, cancels the host read and clears the panel's
     * loading state.
     */
    private void cancelAssociatedRead() {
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
     * Drops the parked detail: closes its welfare panel, releases its pictures and removes its
     * page; a feed-origin parking only closes the feed panel.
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
     * Returns to the parked detail. An account change discards it and closes fully. Otherwise the
     * related detail closes without host notice and the parked fields are reinstalled and
     * repainted; reopenConditions decides whether the rules come back with a refresh.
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
        // Cleared before closeDetail so that call neither recurses into this restore nor discards
        // the parked page.
        associatedReturn = null;
        associatedAwaitingOwnership = false;
        closeDetail(false);
        if (target.page == null) {
            // A feed-origin parking had no page, so the host is told the detail closed.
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
            // Suppresses the read onRulesOpened would issue; the explicit retry follows.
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
     * Rules shown now, checked in order: the related-read origin, the feed panel, the detail
     * panel.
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
     * An open order prompt, shown rules, or rules still closing count as a modal.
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
     * Tears down the detail: cancels expiry refresh, prompt and related read. With notifyHost and
     * a parked detail, restores it instead. Otherwise ends motion, dismisses the gallery, releases
     * pictures, removes the page, clears the detail fields, shows the feed and notifies the host
     * if asked.
     */
    private void closeDetail(boolean notifyHost) {
        ui.removeCallbacks(claimExpiryReached);
        dismissPurchaseOrderPrompt();
        cancelAssociatedRead();
        if (notifyHost && associatedReturn != null) {
            restoreAssociatedDetail();
            return;
        }
        discardAssociatedReturn();

        // Cancel any pending first-frame observer before finishing the animation. 结束动画前取消待处理的首帧观察器。
        clearDetailReady();
        finishClosingDetail();
        finishCoverMotion();
        cancelDetailSwipe();
        if (gallery != null) gallery.dismiss();
        if (detail != null) {
            releasePictures(detail);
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
        if (!detailOnly) {
            showDetailList(true);
            positionSearch(false);
            traceFirstFrame(list, "LIST_RETURN_FRAME");
        }

        if (notifyHost) host.detailClosed();
    }

    /**
     * Repaints toolbar badges and the download line for the open product. The purchased badge
     * yields to a visible welfare badge, not-purchased shows only once ownership is confirmed, and
     * claim products show the download line only when owned.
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
        boolean showPurchased = owned && (welfare == null || welfare.getVisibility() != VISIBLE);
        purchased.setVisibility(showPurchased ? VISIBLE : GONE);
        purchased.setClickable(showPurchased && clickable);
        purchased.setFocusable(showPurchased && clickable);
        purchased.setContentDescription(clickable ? "\u5df2\u8d2d\uff0c\u67e5\u770b\u8ba2\u5355" : "\u5df2\u8d2d");

        TextView unpurchased = (TextView) detailPage.findViewWithTag("detail-not-purchased-badge");
        if (unpurchased != null) {
            // Confirmed when restored and either a guest, display-complete, or verified with
            // complete or error-free loaded history.
            boolean confirmed = sessionRestored && localOrderDisplayReady
                    && ("guest".equals(owner) || displayOwnershipComplete
                        || ownershipVerified && (ownershipComplete || ownershipLoaded && ownershipError.isEmpty()));
            unpurchased.setVisibility(!owned && confirmed ? VISIBLE : GONE);
        }
        downloadState.setVisibility(!selected.welfareClaimEnabled || owned ? VISIBLE : GONE);
        downloadState.setClickable(clickable);
        downloadState.setFocusable(clickable);
        downloadState.setTextColor(clickable ? ROSE : MUTED);
        // Owned products describe their order state; others explain redemption, with an extra line
        // for mp4.
        String copy = owned
            ? ownedDownloadCopy(state)
            : ("mp4".equals(selected.deliveryFormat) ? ("\u4e0b\u8f7d\u540e\u6253\u5f00\u5373\u53ef\u89c2\u770b\uff0c\u65e0\u9700\u89e3\u538b\n") : "")
                + "\u5151\u6362\u540e\u5230\u300c\u8ba2\u5355\u300d\u83b7\u53d6\u4e0b\u8f7d\u94fe\u63a5\n\u9996\u6b21\u83b7\u53d6\u540e 3 \u5c0f\u65f6\u5185\u6709\u6548";

        if (copy.contentEquals(downloadState.getText())) {
            return;
        }
        // The copies for states 1 and 4 begin with the expired prefix, which is tinted.
        if (owned && (state == 1 || state == 4)) {
            SpannableString highlighted = new SpannableString(copy);
            String expiredPrefix = "\u94fe\u63a5\u5df2\u5230\u671f";
            highlighted.setSpan(new ForegroundColorSpan(ROSE), 0, expiredPrefix.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            downloadState.setText(highlighted);
        } else {
            downloadState.setText(copy);
        }
    }

    private boolean claimedForDisplay(NativeCatalog.Product product, NativeWelfareData data) {
        return data != null && (data.claim != null || displayWelfareClaims.contains(product.id));
    }

    /**
     * Order download state per product from the snapshot, 0 when unknown.
     */
    private int downloadState(NativeCatalog.Product product) {
        return displayDownloadStates == null ? 0 : displayDownloadStates.optInt(product.id);
    }

    /**
     * States: 1 expired, 2 awaiting a link, 3 link valid, 4 expired and cleaned up; anything else
     * means no order record.
     */
    private String ownedDownloadCopy(int state) {
        switch (state) {
            case 1: return "链接已到期\n已保存文件仍可使用";
            case 2: return "待获取下载链接 · 查看订单 ›";
            case 3: return "下载链接有效 · 查看订单 ›";
            case 4: return "链接已到期 · 过期订单已清理\n已保存文件仍可使用";
            default: return "暂无可查看的订单记录\n已保存文件仍可使用";
        }
    }

    /**
     * Only awaiting-link and valid-link orders can be opened.
     */
    private static boolean canOpenPurchaseOrder(int state) {
        return state == 2 || state == 3;
    }

    private static String purchaseOrderQuestion(int state) {
        return state == 2 ? "首次获取链接后 3 小时内有效" : "下载链接仍在有效期内";
    }

    /**
     * Link state the prompt uses, or 0 after close or once the context moved (a detail opened over
     * a feed prompt, or a different detail selected). Claim prompts use the claim link; purchase
     * prompts use download state when shown as purchased.
     */
    private int orderPromptLink(NativeCatalog.Product product, boolean claim, boolean fromClaimList) {
        if (closed || (fromClaimList ? selected != null : selected != product)) return 0;
        if (claim) return welfareClaimLink(product, welfareData(product));
        return showPurchasedStatus(product) ? downloadState(product) : 0;
    }

    /**
     * Each snapshot recomputes the prompt: it closes once the order can no longer be opened,
     * otherwise updates its copy and, for feed claims, reschedules expiry.
     */
    private void paintOrderPrompt() {
        if (purchaseOrderPrompt == null) return;
        int state = orderPromptLink(orderPromptProduct, orderPromptClaim, orderPromptFromList);
        if (!canOpenPurchaseOrder(state)) {
            dismissPurchaseOrderPrompt();
            return;
        }
        String question = purchaseOrderQuestion(state);
        if (!question.contentEquals(purchaseOrderCopy.getText())) purchaseOrderCopy.setText(question);
        if (orderPromptClaim && orderPromptFromList)
            scheduleClaimExpiry(orderPromptProduct, welfareData(orderPromptProduct), state);
    }

    /**
     * Purchased for display and not through a welfare claim.
     */
    private boolean showPurchasedStatus(NativeCatalog.Product product) {
        if (!displayPurchased(product)) return false;
        NativeWelfareData welfareData = product.welfareClaimEnabled ? welfareData(product) : null;
        return !claimedForDisplay(product, welfareData);
    }

    private void showPurchaseOrderPrompt(NativeCatalog.Product product) {
        showOrderPrompt(product, false, false);
    }

    /**
     * Opens the order prompt after a fresh snapshot, only with no modal open, the account
     * unchanged and the order openable. The confirm action is a
     * NativeStorefrontOrderPromptRunnable holding this screen and the values confirmOrderPrompt
     * checks. Returns whether this prompt is still current after its first paint.
     */
    private boolean showOrderPrompt(
            NativeCatalog.Product product,
            boolean claim,
            boolean fromClaimList
    ) {
        if (closed || catalogModalOpen()) return false;
        // The account may change during the snapshot; the prompt only opens for the same owner.
        String accountOwner = owner;
        host.snapshot();
        int state = orderPromptLink(product, claim, fromClaimList);
        if (!accountOwner.equals(owner) || !canOpenPurchaseOrder(state)) return false;
        NativeGrowthPanel prompt = new NativeGrowthPanel(activity, "是否前往订单", null)
                .inOverlay(this);
        prompt.promptWidthCap(320);
        prompt.useActionHeader();
        prompt.root.setOnClickListener(view -> cancelPurchaseOrderPrompt());
        prompt.backAction = this::cancelPurchaseOrderPrompt;
        purchaseOrderPrompt = prompt;
        orderPromptProduct = product;
        orderPromptClaim = claim;
        orderPromptFromList = fromClaimList;
        purchaseOrderCopy = prompt.text(purchaseOrderQuestion(state), 14, MUTED);
        purchaseOrderCopy.setGravity(Gravity.CENTER);
        purchaseOrderCopy.setPadding(0, dp(8), 0, dp(8));
        prompt.body.addView(purchaseOrderCopy, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = new LinearLayout(activity);
        actions.addView(prompt.button(fromClaimList ? "取消" : "留在详情", this::cancelPurchaseOrderPrompt, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView confirm = prompt.button("前往订单",
                new NativeStorefrontOrderPromptRunnable(this, prompt, accountOwner, product, claim, fromClaimList), true);
        confirm.setTag("purchase-order-confirm");
        LinearLayout.LayoutParams confirmLayout = new LinearLayout.LayoutParams(0, -2, 1);
        confirmLayout.setMarginStart(dp(8));
        actions.addView(confirm, confirmLayout);
        prompt.add(prompt.footer, actions, 12);
        // On dismissal the prompt fields clear. Only a confirmed prompt for the same visible
        // account, with an order still openable, navigates: claims open their order, using the
        // claim's id when the order lacks one.
        prompt.onDismiss(() -> {
            if (purchaseOrderPrompt != prompt) return;
            boolean confirmed = orderPromptConfirmed;
            orderPromptConfirmed = false;
            purchaseOrderPrompt = null;
            purchaseOrderCopy = null;
            orderPromptProduct = null;
            orderPromptClaim = false;
            orderPromptFromList = false;
            if (fromClaimList) ui.removeCallbacks(claimExpiryReached);
            if (!confirmed || closed || activity.isFinishing() || !isShown()
                    || !accountOwner.equals(owner)) return;
            int decidedState = orderPromptLink(product, claim, fromClaimList);
            if (!canOpenPurchaseOrder(decidedState)) return;
            if (claim) {
                JSONObject order = welfareOrder(product);
                NativeWelfareData welfare = welfareData(product);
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
        return purchaseOrderPrompt == prompt;
    }

    /**
     * Confirms only if a fresh snapshot still shows the same prompt, owner and openable order; the
     * dismissal then navigates.
     */
    void confirmOrderPrompt(NativeGrowthPanel prompt, String accountOwner, NativeCatalog.Product product,
            boolean claim, boolean fromClaimList) {
        if (!prompt.showing()) return;
        host.snapshot();
        if (purchaseOrderPrompt != prompt || !prompt.showing() || !accountOwner.equals(owner)
                || !canOpenPurchaseOrder(orderPromptLink(product, claim, fromClaimList))) return;
        orderPromptConfirmed = true;
        prompt.dismissOverlay(true);
    }

    /**
     * A user cancel leaves orderPromptConfirmed untouched; dismissPurchaseOrderPrompt also clears
     * it so a forced dismissal does not navigate.
     */
    private void cancelPurchaseOrderPrompt() {
        if (purchaseOrderPrompt != null) purchaseOrderPrompt.dismissOverlay(true);
    }

    private void dismissPurchaseOrderPrompt() {
        orderPromptConfirmed = false;
        if (purchaseOrderPrompt != null) purchaseOrderPrompt.dismissOverlay(false);
    }

    /**
     * Redeems with points: guests sign in, and unverified or unknown ownership triggers a check.
     * The host receives a supplier that tells whether the same detail and account are still
     * showing.
     */
    private void detailPurchase(NativeCatalog.Product product) {
        if (redeemBusy) return;
        if ("guest".equals(owner)) { host.navigate("login"); return; }
        if (!ownershipVerified || ownershipUnknown() && !purchased(product)) { ensureOwnership(); return; }
        String accountOwner = owner;
        BooleanSupplier current = () -> !closed && selected == product && detail != null
                && isShown() && accountOwner.equals(owner);
        // From a related detail, an unpurchased product waits for ownership so snapshot can close
        // back to the rules.
        if (associatedReturn != null && selected == product && !displayPurchased(product))
            associatedAwaitingOwnership = true;
        host.points(product, accountOwner, current);
    }

    private void paintPoints() {
        if (selected == null || pointsAction == null) return;
        // Points cost is the price in hundredths; only exact amounts up to 10000 can be redeemed.
        long cost = Math.round(selected.price * 100);
        // Example: price 12.5 gives 1250 points and is shown; price 0.333 gives 33.3, which is not
        // exact, so the number is omitted and the action is disabled.
        boolean costRepresentable = selected.price <= 10000
                && Math.abs(selected.price * 100 - cost) < 0.00001;
        // Rule version 2, or a cost equal to the snapshot's cost (500 when absent), means the rule
        // is ready.
        boolean ruleReady = pointsState != null && (pointsState.optInt("redemptionRuleVersion") == 2
                || cost == pointsState.optInt("redemptionCost", 500));
        setPointsText(pointsCost, costRepresentable ? cost + " 积分兑换" : "积分兑换");
        String balance;
        // Balance line, with the shortfall appended: balance 800 against cost 1250 shows 450 more
        // needed.
        if ("guest".equals(owner)) balance = "登录后查看积分";
        else if (pointsState == null) balance = "积分暂未读取";
        else if (!ruleReady) balance = "兑换规则更新中，请稍后再试";
        else balance = "余额 " + pointsState.optLong("balance")
                + (pointsState.optLong("balance") < cost
                ? " · 还差 " + (cost - pointsState.optLong("balance")) : "");
        setPointsText(pointsBalance, balance);
        String action = redeemBusy ? "核对中"
                : "guest".equals(owner) ? "登录查看"
                : ownershipUnknown() && !displayPurchased(selected) && !displayOwnershipComplete ? "核对购买记录"
                : "积分兑换";
        setPointsText(pointsAction, action);
        pointsAction.setEnabled(!redeemBusy && costRepresentable);
        pointsAction.setStateDescription(redeemBusy ? "正在核对积分" : null);
    }

    private void setPointsText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    /**
     * Host toggle while a redemption runs; repaints only on change.
     */
    void redemptionBusy(boolean busy) {
        if (redeemBusy != busy) {
            redeemBusy = busy;
            paintPoints();
        }
    }

    /**
     * Gallery toolbar button drawn with the current state drawable only.
     */
    private TextView galleryButton(String label) {
        TextView button = new FittedCopy(label, 13, ROSE, 1);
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

    /**
     * Seed bitmap for a gallery page: the cached gallery preview, else a fitted detail photo for
     * the same key.
     */
    private Bitmap gallerySeed(String imageKey) {
        Bitmap cached = images.galleryPreview(imageKey);
        if (cached != null) return cached;
        return wholeDetailSeed(detail, imageKey);
    }

    /**
     * Searches the tree for a natural-aspect, fit-centre Photo with this url whose first frame is
     * ready and holds a live bitmap.
     */
    private Bitmap wholeDetailSeed(View root, String imageKey) {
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
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Bitmap seed = wholeDetailSeed(((ViewGroup) root).getChildAt(i), imageKey);
                if (seed != null) return seed;
            }
        }
        return null;
    }

/**
 * Opens the full-screen gallery. Page 0 is the cover; previews follow only for verified accounts,
 * and pages past 0 need verification. State shared by the lambdas lives in one-element arrays:
 * last prefetched url, turn direction and a load id that invalidates delayed status updates.
 */
private void showGallery(int index) {
	if (closed || selected == null || detail == null
			|| gallery != null || index > 0 && !ownershipVerified)
			return;
		NativeContentMotion.finish(detail);
		ArrayList<String> photos = new ArrayList<>();
		photos.add(selected.cover);
		if (ownershipVerified)
			photos.addAll(selected.previews);
		// Clamps the index: asking for page 5 with 3 photos opens page 2.
		galleryIndex = Math.max(0, Math.min(index, photos.size() - 1));
		String[] last = {null};
		int[] turnSign = {1}, loadId = {0};
		NativeGalleryMotion.PreviewDialog dialog = new NativeGalleryMotion.PreviewDialog(activity, () -> closed);
		gallery = dialog;
		LinearLayout root = column();
		ColorDrawable background = new ColorDrawable(-15725034);
		root.setBackground(background);
		root.setClipChildren(false);
		root.setClipToPadding(false);
		// Stable insets pad the content; later inset changes reapply them.
		int top = SystemBarStyle.statusBarTop(activity);
		Insets gi = SystemBarStyle.stableInsets(
			activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets(), top);
		root.setPadding(
			gi.left + dp(10),
			gi.top + dp(10),
			gi.right + dp(10),
			gi.bottom + dp(6));
		LinearLayout toolbar = new LinearLayout(activity);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		TextView close = galleryButton("关闭 ×");
		TextView previous = galleryButton("上一张");
		TextView nextButton = galleryButton("下一张");
		TextView count = new FittedCopy("", 14, TEXT, 1);
		count.setTag("gallery-page-count");
		count.setSingleLine(true);
		for (TextView v : new TextView[]{close, previous, nextButton}) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				dp(40));
			lp.rightMargin = dp(8);
			toolbar.addView(v, lp);
		}
		toolbar.addView(count, new LinearLayout.LayoutParams(
			dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
		count.setGravity(Gravity.CENTER);
		// With a single photo the page buttons hide.
		boolean single = photos.size() == 1;
		if (single) {
			previous.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		}
		root.addView(
			toolbar,
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		Photo picture = new Photo(true);
		picture.setClipToOutline(false);
		picture.setBackground(null);
		NativeZoomImage fullPhoto = (NativeZoomImage) picture.image;
		FrameLayout pictureViewport = new FrameLayout(activity);
		pictureViewport.setClipChildren(false);
		pictureViewport.setClipToPadding(false);
		pictureViewport.addView(picture, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(pictureViewport, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0,
			1));
		dialog.photoLayer(picture);
		LinearLayout zoomControls = new LinearLayout(activity);
		zoomControls.setGravity(Gravity.CENTER);
		TextView zoomOut = galleryButton("缩小 −");
		TextView resetZoom = galleryButton("复位");
		TextView zoomIn = galleryButton("放大 ＋");
		for (TextView b : new TextView[]{zoomOut, resetZoom, zoomIn}) {
			b.setTextSize(13);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				dp(40));
			lp.setMargins(dp(4), 0, dp(4), 0);
			zoomControls.addView(b, lp);
		}
		root.addView(
			zoomControls,
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		TextView gestureHint = text("下滑关闭 · 双指缩放", 12, MUTED);
		gestureHint.setGravity(Gravity.CENTER);
		gestureHint.setMaxLines(1);
		root.addView(
			gestureHint,
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
		gestureHint.setTag("gallery-load-hint");
		dialog.dragSurface(
			root,
			fullPhoto,
			background,
			toolbar,
			zoomControls,
			gestureHint);
		NativeGalleryMotion.RevealScene revealScene =
			new NativeGalleryMotion.RevealScene(activity);
		revealScene.addView(
			root,
			new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.revealScene(revealScene);
		// The dismissal targets the detail cover only from page 0.
		dialog.coverDestination(() -> galleryIndex == 0 && detail != null
				? (detail.findViewWithTag("detail-cover") instanceof Photo
					? ((Photo) detail.findViewWithTag("detail-cover")).image : null)
				: null);
		TextView loadingStatus = new FittedCopy("", 12, ROSE, 1);
		loadingStatus.setTag("gallery-wait-status");
		loadingStatus.setGravity(Gravity.CENTER);
		loadingStatus.setSingleLine(true);
		loadingStatus.setPadding(dp(10), dp(6), dp(10), dp(6));
		loadingStatus.setMinimumHeight(dp(32));
		loadingStatus.setBackground(shape(-13097419, -13950930, 10, -8892058));
		loadingStatus.setVisibility(View.GONE);
		loadingStatus.setEnabled(false);
		loadingStatus.setClickable(false);
		loadingStatus.setFocusable(false);
		loadingStatus.setDefaultFocusHighlightEnabled(false);
		loadingStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.TOP | Gravity.END);
		statusLayout.topMargin = statusLayout.rightMargin = dp(8);
		picture.addView(loadingStatus, statusLayout);
		Runnable[] cancelStatus = {
			null
		};
		boolean[] failedStatus = {
			false
		};
		// Cancels any delayed status, clears the failed flag and hides the chip.
		Runnable hideStatus = () -> {
			if (cancelStatus[0] != null) {
				ui.removeCallbacks(cancelStatus[0]);
				cancelStatus[0] = null;
			}
			failedStatus[0] = false;
			loadingStatus.setEnabled(false);
			loadingStatus.setClickable(false);
			loadingStatus.setFocusable(false);
			loadingStatus.setVisibility(View.GONE);
		};
		// Shows a loading chip after 180ms, only if the same load is still unsettled and the
		// gallery is open.
		Runnable showStatus = () -> {
			hideStatus.run();
			int myToken = ++loadId[0];
			int page = galleryIndex + 1;
			cancelStatus[0] = () -> {
				cancelStatus[0] = null;
				if (gallery == dialog
						&& !dialog.closing()
						&& myToken == loadId[0]
						&& !picture.sourceSettled) {
					loadingStatus.setText("正在加载第 " + page + " 张…");
					loadingStatus.setVisibility(View.VISIBLE);
				}
			};
			ui.postDelayed(cancelStatus[0], 180L);
		};
		ImageView prefetchImage = new ImageView(activity);
		// The pager asks for neighbouring seeds by offset; out-of-range offsets give null.
		NativeGalleryPager galleryPager = new NativeGalleryPager(
			picture,
			fullPhoto,
			offset -> {
				int target = galleryIndex + offset;
				return target < 0 || target >= photos.size()
					? null
					: gallerySeed(photos.get(target));
			});
		// A finished swipe records its direction and outgoing bitmap so the pager can hand over
		// once the new bitmap is set.
		int[] transferDirection = {0};
		Bitmap[] transferSource = {null};
		Runnable clearTransfer = () -> {
			transferDirection[0] = 0;
			transferSource[0] = null;
			galleryPager.cancel();
		};
		// Hands over only when a swipe is pending and the shown bitmap differs from the outgoing
		// one.
		Runnable installTransfer = () -> {
			if (transferDirection[0] == 0
					|| !(fullPhoto.getDrawable() instanceof BitmapDrawable))
				return;
			Bitmap actual = ((BitmapDrawable) fullPhoto.getDrawable()).getBitmap();
			if (actual == null || actual == transferSource[0])
				return;
			galleryPager.ready(
				transferDirection[0],
				transferSource[0]);
			transferDirection[0] = 0;
			transferSource[0] = null;
		};
		// Prefetches the next photo in the last turn direction, or the other side at the ends,
		// once per url, at 640px.
		Runnable prefetchNeighbour = () -> {
			if (gallery != dialog || dialog.closing())
				return;
			int target = galleryIndex + turnSign[0];
			if (target < 0 || target >= photos.size())
				target = galleryIndex - turnSign[0];
			if (target < 0 || target >= photos.size())
				return;
			String next = photos.get(target);
			if (Objects.equals(last[0], next))
				return;
			last[0] = next;
			images.load(
				prefetchImage,
				next,
				640,
				640,
				false,
				null,
				false,
				640 * 4);
		};
		// When a page is presented: finish the handover, hide status and prefetch.
		picture.presented = () -> {
			if (gallery == dialog && !dialog.closing()) {
				installTransfer.run();
				hideStatus.run();
				prefetchNeighbour.run();
			}
		};
		// A failed load turns the status chip into a tap-to-retry control.
		picture.failed = new NativeStorefrontGalleryRunnable(this, dialog, clearTransfer, hideStatus, failedStatus, loadingStatus);
		// A failed chip becomes a retry control that resets the photo and shows loading again.
		loadingStatus.setOnClickListener(v -> {
			if (gallery == dialog
					&& !dialog.closing()
					&& failedStatus[0]) {
				picture.sourceSettled = false;
				showStatus.run();
				picture.retry();
			}
		});
		loadingStatus.setClickable(false);
		String totalText = (galleryIndex + 1) + " / " + photos.size();
		count.setText(totalText);
		Runnable[] loadCurrent = new Runnable[1];
		// Loads the current page: updates the counter, uses a seed if any, shows the delayed chip
		// only without one, and updates button states.
		loadCurrent[0] = () -> {
			int show = galleryIndex;
			count.setText((show + 1) + " / " + photos.size());
			String source = photos.get(galleryIndex);
			Bitmap seed = gallerySeed(source);
			hideStatus.run();
			loadId[0]++;
			if (seed == null)
				showStatus.run();
			picture.load(source, seed);
			if (seed != null)
				installTransfer.run();
			previous.setEnabled(galleryIndex > 0);
			nextButton.setEnabled(galleryIndex < photos.size() - 1);
		};
		// Button paging: clamps, cancels any handover, settles the entrance animation and loads.
		NativeZoomImage.Page moveTo = offset -> {
			if (gallery != dialog || dialog.closing())
				return;
			int target = Math.max(0, Math.min(
				photos.size() - 1,
				galleryIndex + offset));
			if (target == galleryIndex)
				return;
			clearTransfer.run();
			dialog.settleEntrance();
			turnSign[0] = offset;
			galleryIndex = target;
			loadCurrent[0].run();
		};
		NativeZoomImage.Drag swipe = new NativeZoomImage.Drag() {
			@Override public void move(float distance) {
				if (gallery != dialog || dialog.closing())
					return;
				if (picture.getTranslationY() != 0)
					dialog.settleEntrance();
				transferDirection[0] = 0;
				transferSource[0] = null;
				galleryPager.drag(distance);
			}

			// Swipe release: a zero or out-of-range direction snaps back; otherwise records the
			// handover and advances.
			@Override public void release(int direction) {
				if (gallery != dialog || dialog.closing())
					return;
				int target = galleryIndex + direction;
				if (direction == 0 || target < 0 || target >= photos.size()) {
					galleryPager.release(0);
					return;
				}
				transferSource[0] = fullPhoto.getDrawable()
					instanceof BitmapDrawable
					? ((BitmapDrawable) fullPhoto.getDrawable()).getBitmap()
					: null;
				transferDirection[0] = direction;
				turnSign[0] = direction;
				galleryPager.release(direction);
				galleryIndex = target;
				loadCurrent[0].run();
			}
		};
		fullPhoto.dragListener(swipe);
		// Zoom gestures cancel paging handover and stop a pull-to-dismiss.
		fullPhoto.onZoomInteraction(() -> {
			clearTransfer.run();
			dialog.stopPullForZoom();
		});
		fullPhoto.dismissListener(new NativeZoomImage.DismissDrag() {
			@Override public void move(float delta) {
				if (gallery == dialog)
					dialog.pullPhoto(delta, clearTransfer);
			}

			@Override public void release(boolean dismiss) {
				if (gallery == dialog)
					dialog.releasePull(dismiss);
			}
		});
		previous.setOnClickListener(v -> moveTo.change(-1));
		nextButton.setOnClickListener(v -> moveTo.change(1));
		close.setOnClickListener(v -> dialog.dismiss());
		// Zoom buttons step by 1.5 times out or in.
		zoomOut.setOnClickListener(v -> fullPhoto.step(1f / 1.5f));
		zoomIn.setOnClickListener(v -> fullPhoto.step(1.5f));
		resetZoom.setOnClickListener(v -> fullPhoto.resetZoom());
		// Closing stops the transfer, invalidates status posts and cancels both image loads.
		dialog.onClosing(() -> {
			clearTransfer.run();
			loadId[0]++;
			hideStatus.run();
			images.cancel(picture.image);
			images.cancel(prefetchImage);
		});
		root.setOnApplyWindowInsetsListener((v, freshInsets) -> {
			Insets bounded = SystemBarStyle.stableInsets(freshInsets, top);
			v.setPadding(
				bounded.left + dp(10),
				bounded.top + dp(10),
				bounded.right + dp(10),
				bounded.bottom + dp(6));
			return WindowInsets.CONSUMED;
		});
		dialog.setContentView(revealScene);
		Window window = dialog.getWindow();
		// Opaque full-screen window without dim or window animation; the reveal scene animates
		// itself.
		window.setWindowAnimations(0);
		window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setDimAmount(0f);
		window.setBackgroundDrawable(new ColorDrawable(-15725034));
		window.setFormat(android.graphics.PixelFormat.OPAQUE);
		window.setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		SystemBarStyle.apply(window);
		// Dismissal clears the gallery field only if it still refers to this dialog.
		dialog.setOnDismissListener(done -> {
			loadId[0]++;
			hideStatus.run();
			images.cancel(picture.image);
			images.cancel(prefetchImage);
			if (gallery == dialog)
				gallery = null;
			trace("PREVIEW_CLOSED");
		});
		loadCurrent[0].run();
		dialog.show();
}

/**
 * Shows the tap-to-retry chip for a failed page if this dialog is still open and not closing.
 */
void showGalleryLoadFailure(NativeGalleryMotion.PreviewDialog dialog, Runnable clearTransfer, Runnable hideStatus,
		boolean[] failedStatus, TextView loadingStatus) {
	if (gallery != dialog || dialog.closing())
		return;
	clearTransfer.run();
	hideStatus.run();
	failedStatus[0] = true;
	loadingStatus.setText("本张暂未加载 · 轻点重试");
	loadingStatus.setEnabled(true);
	loadingStatus.setClickable(true);
	loadingStatus.setFocusable(true);
	loadingStatus.setVisibility(View.VISIBLE);
}

boolean hasDetail() {
	return selected != null;
}

/**
 * Installs swipe-back on a detail page. It can start only for the current shown page, without a
 * gallery, and not from a gesture begun on the navigation bar.
 */
private void attachDetailSwipe(View detailPage) {
	detailSwipe = new NativePageSwipeBack(
			detailPage,
			new NativePageSwipeBack.Host() {
				@Override public boolean canStart() {
					return !closed
							&& !detailSwipeFromNavigation
							&& NativeStorefront.this.detailPage == detailPage
							&& detailPage.isShown()
							&& gallery == null;
				}

				@Override public void revealUnderlay() {
					setDetailUnderlay(true);
				}

				@Override public void restoreUnderlay() {
					setDetailUnderlay(false);
				}

				@Override public void moved(float distance) {
					shadeRelatedDetailUnderlay(distance);
				}

				@Override public void back() {
					finishDetailDrag(detailPage);
				}
			});
}

/**
 * Shows or hides what lies behind the detail during a swipe or slide: the parked related page or
 * the feed, plus its rules sheet; on detail-only screens the root background is removed so the
 * host underlay shows; otherwise the feed.
 */
private void setDetailUnderlay(boolean visible) {
	if (associatedReturn != null) {
		AssociatedDetail state = associatedReturn;
		if (state.page != null)
			state.page.setVisibility(visible
					? View.VISIBLE
					: View.INVISIBLE);
		else
			showDetailList(visible);
		if (visible) {
			// Gives the rules sheet the navigation bar's top measured within pages.
			IntSupplier top =
					() -> bottomNav.getTop() - shell.getTop() - pages.getTop();
			if (!state.welfare.lowerConditions(pages, detailPage, top))
				state.welfare.showConditionsBehind(
						pages,
						detailPage,
						top);
		} else {
			state.welfare.hideConditionsUnderlay();
			bottomNav.modalShade(0);
		}
		return;
	}
	if (detailOnly) {
		if (cartUnderlayShown == visible)
			return;
		cartUnderlayShown = visible;
		if (visible) {
			detailSwipeRootBackground = getBackground();
			setBackground(null);
		} else {
			setBackground(detailSwipeRootBackground);
			detailSwipeRootBackground = null;
		}
		host.detailUnderlay(visible);
		return;
	}
	showDetailList(visible);
	if (visible)
		positionSearch(false);
}

/**
 * Feed and search bar visibility change together, then the scroll-to-top state.
 */
private void showDetailList(boolean visible) {
	list.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	searchForm.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	syncScrollTop();
}

private void syncScrollTop() {
	if (scrollTop == null)
		return;
	// The scroll-to-top control only acts on the list, not on an open detail.
	boolean enabled = selected == null;
	scrollTop.setEnabled(enabled);
	scrollTop.setImportantForAccessibility(enabled
			? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
			: View.IMPORTANT_FOR_ACCESSIBILITY_NO);
	scrollTop.refresh();
}

/**
 * Host call that slides a detail-only cart preview in.
 */
void presentCartPreview() {
	if (!detailOnly || detail == null)
		return;
	presentDetail();
}

/**
 * Slides the detail page in from the right over 220ms with the underlay visible, then hides the
 * underlay. Without a width or animations the list hides at once.
 */
private void presentDetail() {
	View page = detailPage;
	if (page == null || page.getWidth() <= 0
			|| !ValueAnimator.areAnimatorsEnabled()) {
		showDetailList(false);
		return;
	}
	setDetailUnderlay(true);
	page.setTranslationX(page.getWidth());
	shadeRelatedDetailUnderlay(1f);
	ValueAnimator animation = ValueAnimator.ofFloat(
			page.getWidth(),
			0f);
	detailSlide = animation;
	animation.setDuration(
			220L);
	animation.setInterpolator(
			new PathInterpolator(
					0.24f,
					0.3f,
					0.25f,
					1f));
	animation.addUpdateListener(next -> {
		float value = (Float) next.getAnimatedValue();
		page.setTranslationX(value);
		shadeRelatedDetailUnderlay(
				value / page.getWidth());
	});
	animation.addListener(
			new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(
						Animator ended) {
					if (detailSlide != animation)
						return;
					detailSlide = null;
					page.setTranslationX(0f);
					setDetailUnderlay(false);
				}
			});
	animation.start();
}

/**
 * Cancels the entry slide; clearing the field first makes its end listener return early.
 */
private void stopDetailEntry() {
	if (detailSlide == null)
		return;
	ValueAnimator animator = detailSlide;
	detailSlide = null;
	animator.cancel();
}

/**
 * Back request: slides the page out when it is shown, revealed and animations are on, otherwise
 * closes at once; ignored while an exit runs.
 */
private void requestDetailClose() {
	if (detailSwipeExit != null)
		return;
	if (detailPage != null
			&& detailPage.isShown()
			&& detailReady == null
			&& ValueAnimator.areAnimatorsEnabled()) {
		stopDetailEntry();
		if (detailSwipe != null)
			detailSwipe.finishing();
		setDetailUnderlay(true);
		finishDetailDrag(detailPage, false);
	} else
		closeDetail();
}

private void finishDetailDrag(View page) {
	finishDetailDrag(page, true);
}

    /**
     * Slides the page off to the right from its current offset, then closes if it is still the
     * current page. Committed swipes take 160ms, button closes 220ms.
     */
    private void finishDetailDrag(View page, boolean commit) {
        Runnable finish = () -> {
            if (closed || detailPage != page) return;
            closeDetail();
        };
        if (!ValueAnimator.areAnimatorsEnabled()) {
            finish.run();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(page.getTranslationX(), page.getWidth());
        detailSwipeExit = animator;
        animator.setDuration(commit ? 160 : 220);
        animator.setInterpolator(commit
                ? new PathInterpolator(0.20f, 0.65f, 0.25f, 1f)
                : new PathInterpolator(0.28f, 0.12f, 0.36f, 1f));
        animator.addUpdateListener(a -> {
            float value = (Float) a.getAnimatedValue();
            page.setTranslationX(value);
            shadeRelatedDetailUnderlay(value / Math.max(1, page.getWidth()));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (detailSwipeExit != animator) return;
                detailSwipeExit = null;
                finish.run();
            }
        });
        animator.start();
    }

    /**
     * Shades the navigation in step with the slide only while a parked rules sheet shows.
     */
    private void shadeRelatedDetailUnderlay(float progress) {
        if (associatedReturn != null && associatedReturn.welfare.conditionsUnderlayShown()) {
            bottomNav.modalShade(progress);
        }
    }

    /**
     * Stops an exit animation, page animations and the swipe helper, which is then dropped.
     */
    private void cancelDetailSwipe() {
        if (detailSwipeExit != null) {
            ValueAnimator animator = detailSwipeExit;
            detailSwipeExit = null;
            animator.cancel();
        }
        if (detailPage != null) detailPage.animate().withEndAction(null).cancel();
        if (detailSwipe != null) {
            detailSwipe.cancel();
            detailSwipe = null;
        }
    }

    /**
     * Back order: gallery, order prompt, rules, closing modals, detail, active search. Returns
     * false when nothing handled it.
     */
    boolean back() {
        if (gallery != null) {
            gallery.dismiss();
            return true;
        }
        if (purchaseOrderPrompt != null) {
            cancelPurchaseOrderPrompt();
            return true;
        }
        NativeWelfarePanel rules = activeWelfareRules();
        if (rules != null) {
            rules.hideConditions();
            return true;
        }
        if (catalogModalOpen()) {
            return true;
        }
        if (selected != null) {
            requestDetailClose();
            return true;
        }
        if (searchOriginSaved || !catalog.query.isEmpty()) {
            clearSearch();
            return true;
        }
        return false;
    }

    /**
     * Saves visibility, horizon limits, feed identity, list viewport, author anchor, search
     * origin, open product, detail scroll and gallery page, read back by the constructor and
     * restoreProduct.
     */
    void save(Bundle out) {
        out.putBoolean("nativeVisible", showing());
        out.putInt("nativeFeedLimit", feedHorizon.limit());
        out.putInt("nativeSearchOriginLimit", searchOriginLimit);
        out.putString("nativeQuery", catalog.query);
        out.putString("nativeMedia", catalog.media);
        out.putString("nativeSort", catalog.sort);
        out.putBoolean("nativeSticky", stickyVisible);
        out.putInt("nativeFirst", list.getFirstVisiblePosition());
        out.putInt("nativeTop", list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop());
        if (!authorName.isEmpty()) out.putString("nativeAuthorAnchor", authorAnchor(list.getChildAt(0)));
        out.putBoolean("nativeSearchOriginSaved", searchOriginSaved);
        out.putInt("nativeSearchOriginFirst", searchOriginFirst);
        out.putInt("nativeSearchOriginTop", searchOriginTop);
        out.putString("nativeSearchOriginMedia", searchOriginMedia);
        out.putString("nativeSearchOriginSort", searchOriginSort);
        if (selected != null) out.putString("nativeProduct", selected.json.toString());
        out.putInt("nativeDetailY", detail != null ? detail.getScrollY() : 0);
        out.putInt("nativeGallery", gallery == null ? -1 : galleryIndex);
    }

    /**
     * Only a visible screen traces, snapshots and resumes the catalog.
     */
    void resumed() {
        if (!showing()) return;
        traceFirstFrame(this, "RESUME_FRAME");
        host.snapshot();
        if (!detailOnly) catalog.resumed();
    }

    /**
     * Handles connectivity changes; an author observer keeps this active while hidden. Back
     * online, visible photos in the feed, detail and gallery retry.
     */
    void networkChanged() {
        if (closed || !showing() && authorMetadataObserver == null) return;
        if (!detailOnly) catalog.connectionChanged();
        if (host.offline()) return;
        if (!detailOnly) bindVisibleImages();
        if (detail != null) retryVisiblePhotos(detail);
        if (gallery != null && gallery.getWindow() != null) retryVisiblePhotos(gallery.getWindow().getDecorView());
    }

    /**
     * Recurses through the tree retrying Photos that are shown and on screen.
     */
    private void retryVisiblePhotos(View root) {
        if (root instanceof Photo && root.isShown() && root.getGlobalVisibleRect(new Rect())) {
            ((Photo) root).retry();
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) retryVisiblePhotos(group.getChildAt(i));
        }
    }

    /**
     * Final teardown. Panels and motion end first while closed is still false so their callbacks
     * run normally; then closed is set and the catalog, images and posted work stop.
     */
    void close() {
        clearMediaCoverPreparation();
        dismissPurchaseOrderPrompt();
        cancelDetailSwipe();
        cancelAssociatedRead();
        discardAssociatedReturn();
        closeListWelfare();
        if (detailWelfare != null) {
            detailWelfare.close();
            detailWelfare = null;
        }
        welfareQueuedReads.clear();
        welfareReads.clear();
        clearDetailReady();
        authorMetadataObserver = null;
        finishClosingDetail();
        finishCoverMotion();
        searchForm.animate().cancel();
        dismissHelp();
        closed = true;
        noticeStyle.close();
        catalog.close();
        images.close();
        ui.removeCallbacksAndMessages(null);
        if (gallery != null) gallery.dismiss();
        toast.animate().cancel();
    }

    /**
     * Logs an event with monotonic time, process id and this view's identity hash, for timing
     * screen transitions.
     */
    private void trace(String event) {
        Log.i("ManhuiNative", event + " t=" + SystemClock.elapsedRealtime()
                + " pid=" + android.os.Process.myPid()
                + " view=" + Integer.toHexString(System.identityHashCode(this)));
    }

    /**
     * Logs the first pre-draw after the call and, when hardware accelerated, the frame commit; the
     * listener removes itself.
     */
    private void traceFirstFrame(View view, String event) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                if (view.getViewTreeObserver().isAlive()) view.getViewTreeObserver().removeOnPreDrawListener(this);
                trace(event + ":preDraw");
                if (view.isHardwareAccelerated()) {
                    view.getViewTreeObserver().registerFrameCommitCallback(() -> trace(event + ":committed"));
                }
                return true;
            }
        });
    }

    /**
     * With the connection panel hidden, the list gets navigation inset plus 12dp; when shown, the
     * panel takes the inset and the list keeps a plain 12dp.
     */
    private void insetBottomNavigation() {
        bottomNav.insetFooter(connectionPanel, 0);
        if (connectionPanel.getVisibility() == GONE) bottomNav.insetScroll(list, dp(12));
        else if (list.getPaddingBottom() != dp(12)) {
            list.setPadding(list.getPaddingLeft(), 0, list.getPaddingRight(), dp(12));
        }
        if (detail != null) bottomNav.insetScroll(detail, 0);
    }

    /**
     * Keyboard visibility from the host. Any change resets drag tracking, and closing may unpin
     * the bar. Navigation hides while typing and the bar is placed again.
     */
    void keyboard(boolean open) {
        boolean wasOpen = keyboardOpen;
        keyboardOpen = open;
        if (wasOpen != open) keyboardSearchTracking = false;
        if (wasOpen && !open && NativeSearchInteraction.onKeyboardClosed(search)) {
            stickyVisible = false;
            searchTravel = 0;
            searchTarget = Float.NaN;
        }
        bottomNav.setVisibility(open ? GONE : VISIBLE);
        insetBottomNavigation();
        positionSearch(false);
    }

    /**
     * Places the floating search bar: in its slot while the header shows, following the slot as it
     * scrolls out, then pinned or hidden by 14dp of accumulated scroll up or down. A pending
     * restore to a later row pins it to its sticky state.
     */
    private void positionSearch(boolean animated) {
        if (detailOnly || searchForm == null || searchSlot == null || selected != null || list.getChildCount() == 0) return;
        if (restoreList && firstPosition > 0) {
            searchForm.animate().cancel();
            searchTarget = stickyVisible ? 0 : -dp(64);
            searchForm.setTranslationY(searchTarget);
            return;
        }
        int first = list.getFirstVisiblePosition();
        int top = list.getChildAt(0).getTop();
        // Within one row the delta is the pixel change; across rows a fixed 24dp, positive when
        // moving back toward the top.
        int delta = first == previousFirst ? top - previousTop
                : first < previousFirst ? dp(24) : -dp(24);
        // Resting is the slot's offset while the header row is first, else a value treated as off
        // screen.
        int resting = first == 0 ? header.getTop() + searchSlot.getTop() : -dp(80);
        previousFirst = first;
        previousTop = top;
        if (animated && delta < 0 && NativeSearchInteraction.releaseEmptyEditor(search)) {
            stickyVisible = false;
            searchTravel = 0;
        }
        boolean typing = keyboardOpen && search.hasFocus();
        // Holds still while touched, or while typing unless a drag began with the keyboard open.
        if (searchHeld || typing && !keyboardSearchTracking) return;
        int height = searchForm.getHeight() > 0 ? searchForm.getHeight() : dp(54);
        if (typing && resting + height <= 0) stickyVisible = true;
        if (animated && delta != 0) {
            // Accumulated travel in one direction decides whether the bar sticks or hides.
            if (Math.signum(delta) != Math.signum(searchTravel)) searchTravel = 0;
            searchTravel += delta;
            if (searchTravel >= dp(14) && resting < 0) {
                stickyVisible = true;
            } else if (searchTravel <= -dp(14) && !typing) {
                stickyVisible = false;
            }
            if (Math.abs(delta) > dp(2)) dismissHelp();
        }
        if (resting >= 0) {
            stickyVisible = false;
            searchTravel = 0;
            searchForm.animate().cancel();
            searchTarget = resting;
            searchForm.setTranslationY(resting);
            return;
        }
        // A partly visible slot that is not pinned: the bar follows the slot.
        if (resting + height > 0 && !stickyVisible) {
            searchTravel = 0;
            searchForm.animate().cancel();
            searchTarget = resting;
            searchForm.setTranslationY(resting);
            return;
        }
        // Otherwise pinned or typing shows the bar at 0, else it hides 64dp up, animated only
        // during scrolls after placement settled.
        float target = stickyVisible || typing ? 0 : -dp(64);
        if (searchTarget == target) return;
        searchTarget = target;
        searchForm.animate().cancel();
        if (animated && !searchPlacementPending && ValueAnimator.areAnimatorsEnabled()) {
            searchForm.animate().translationY(target).setDuration(190)
                    .setInterpolator(new PathInterpolator(0.22f, 0.80f, 0.24f, 1f)).start();
        } else {
            searchForm.setTranslationY(target);
        }
    }

    /**
     * Jumps to the top, unpins the bar and places it on the next frame after layout.
     */
    void scrollToTop() {
        if (selected != null) return;
        hideKeyboard();
        releaseSortViewport();
        list.smoothScrollBy(0, 0);
        list.setSelectionFromTop(0, 0);
        stickyVisible = false;
        searchPlacementPending = true;
        searchTarget = Float.NaN;
        post(() -> positionSearch(false));
    }

    boolean allowsPageSwipe() {
        return selected == null && !catalogModalOpen();
    }

    /**
     * View bounds relative to pages, from screen locations.
     */
    private RectF relativeRect(View view) {
        int[] root = new int[2], item = new int[2];
        pages.getLocationOnScreen(root);
        view.getLocationOnScreen(item);
        return new RectF(item[0] - root[0], item[1] - root[1], item[0] - root[0] + view.getWidth(), item[1] - root[1] + view.getHeight());
    }

    private void finishCoverMotion() {
        if (coverMotion != null) coverMotion.finish();
    }

    /**
     * Viewport key per query, media and sort.
     */
    private String feedPositionKey(String media, String sort) {
        return catalog.query + "\n" + media + "\n" + sort;
    }

    /**
     * Toggles image and video. A second tap while a switch is pending cancels it and retries if
     * nothing had loaded; a pending sort selection is abandoned first.
     */
    private void switchMedia() {
        if (closed) return;
        mediaButton.acknowledge();
        if (mediaSwitchPending) {
            releaseSortViewport();
            clearMediaCoverPreparation();
            catalog.cancelSelection();
            finishFeedSelection();
            if (catalog.page == 0) catalog.retry();
            return;
        }
        if (selectingFeed) {
            resetSortWait();
            selectingFeed = false;
            manualSortPending = false;
        }
        mediaSwitchPending = true;
        selectFeed("image".equals(catalog.media) ? "video" : "image", catalog.sort);
    }

    /**
     * Toggles default and latest order unless a selection is running.
     */
    private void selectSort() {
        if (closed || selectingFeed) return;
        manualSortPending = true;
        selectFeed(catalog.media, "default".equals(catalog.sort) ? "latest" : "default");
    }

    /**
     * Switches media or sort. Saves the current viewport under the old key and picks a target: for
     * a media change a remembered viewport of the new feed, otherwise the current one. A media
     * change also prepares covers before the new feed shows.
     */
    private void selectFeed(String media, String sort) {
        if (selectingFeed || media.equals(catalog.media) && sort.equals(catalog.sort)) return;
        selectingFeed = true;
        sortButton.setEnabled(false);
        dismissHelp();
        hideKeyboard();
        list.smoothScrollBy(0, 0);
        searchHeld = false;
        keyboardSearchTracking = keyboardOpen;
        searchTravel = 0;
        searchForm.animate().cancel();
        searchTarget = Float.NaN;
        int first = list.getFirstVisiblePosition();
        int top = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
        feedPositions.put(feedPositionKey(catalog.media, catalog.sort),
                new FeedViewport(first, top, feedHorizon.limit()));
        FeedViewport remembered = media.equals(catalog.media)
                ? null
                : feedPositions.get(feedPositionKey(media, sort));
        // Without a remembered viewport, or while the media switch is still on screen, keep the current position.
        boolean trackCurrent = remembered == null
                || first == 0 && mediaButton.getGlobalVisibleRect(new Rect());
        // Example: returning to a video feed left at row 12 with limit 60 restores both; a feed
        // with no memory gets 20.
        nextFeedLimit = remembered == null ? 20 : remembered.limit;
        sortViewportPending = true;
        sortViewportLayoutPending = false;
        sortViewportTrackCurrent = trackCurrent;
        sortViewportFirst = trackCurrent ? first : remembered.first;
        sortViewportTop = trackCurrent ? top : remembered.top;
        sortViewportMedia = media;
        sortViewportSort = sort;
        restoreList = false;
        searchPlacementPending = true;
        dispatchingFeedSelection = true;
        try {
            // Only a media switch waits for the new covers to be prepared.
            catalog.select(catalog.query, media, sort, media.equals(catalog.media)
                    ? null : this::prepareMediaCovers);
        } finally {
            dispatchingFeedSelection = false;
            finishFeedSelection();
        }
    }

    /**
     * Lays out offscreen the rows the target viewport would show and loads their covers, then lets
     * the catalog deliver the new feed once all settle or MEDIA_COVER_WAIT_MS passes. Without a
     * size or items it delivers at once.
     */
    private void prepareMediaCovers(List<NativeCatalog.Product> items, Runnable done) {
        clearMediaCoverPreparation();
        int width = list.getWidth() - list.getPaddingLeft() - list.getPaddingRight();
        if (width <= 0 || list.getHeight() <= 0 || items.isEmpty()) {
            done.run();
            return;
        }
        MediaCoverPreparation coverPreparation = new MediaCoverPreparation(done);
        mediaCoverPreparation = coverPreparation;
        int visibleHeight = list.getHeight();
        int listHeaders = list.getHeaderViewsCount();
        int requestedSlot = Math.max(listHeaders, sortViewportFirst);
        // Row index to start from. Example: target position 4 with one header gives row 3,
        // products 6 and 7; clamped to the last row.
        int minimumFirstItem = Math.min((items.size() - 1) / 2, requestedSlot - listHeaders);
        int targetTop = sortViewportTop;
        // A target at the header means product rows start below the header, so its height is
        // added.
        if (sortViewportFirst < listHeaders) {
            View headerSlot = list.getFirstVisiblePosition() == 0 ? list.getChildAt(0) : null;
            targetTop += headerSlot == null ? header.getHeight() : headerSlot.getHeight();
        }
        if (items.size() == 1 && !catalog.requestedQuery().isEmpty()) {
            SingleResult result = new SingleResult();
            result.bind(items.get(0));
            coverPreparation.layout(result, width);
            coverPreparation.add(result.photo);
        } else {
            // Prepares the first row unconditionally, then more while they start above the
            // viewport bottom.
            for (int first = minimumFirstItem * 2, y = targetTop; first < items.size() && (first == minimumFirstItem * 2 || y < visibleHeight); first += 2) {
                Row row = new Row();
                row.one.bind(items.get(first));
                boolean hasSecond = first + 1 < items.size();
                if (hasSecond) row.two.bind(items.get(first + 1));
                else row.two.setVisibility(View.INVISIBLE);
                coverPreparation.layout(row, width);
                coverPreparation.add(row.one.photo);
                if (hasSecond) coverPreparation.add(row.two.photo);
                y += row.getHeight();
            }
        }
        coverPreparation.check();
        if (!coverPreparation.delivered) {
            ui.postDelayed(coverPreparation.coverDeadline, MEDIA_COVER_WAIT_MS);
        }
    }

    /**
     * Stops the deadline and cleanup listener and cancels every prepared photo load.
     */
    private void clearMediaCoverPreparation() {
        if (mediaCoverPreparation == null) return;
        MediaCoverPreparation preparation = mediaCoverPreparation;
        mediaCoverPreparation = null;
        ui.removeCallbacks(preparation.coverDeadline);
        if (preparation.cleanup != null && preparation.observer.isAlive()) {
            preparation.observer.removeOnPreDrawListener(preparation.cleanup);
        }
        for (Photo photo : preparation.photos) {
            photo.coverPrepared = null;
            images.cancel(photo.image);
        }
    }

    /**
     * Applies a pending viewport once the catalog shows the target feed, or on error using the
     * live viewport. The position is clamped to the last row, dropping the offset when clamped;
     * settleSortViewport then checks layout.
     */
    private void restoreSortViewport() {
        if (!sortViewportPending || sortViewportLayoutPending) return;
        boolean sameFeed = sortViewportMedia.equals(catalog.media)
                && sortViewportSort.equals(catalog.sort);
        if (!sameFeed && catalog.error.isEmpty()) return;
        if (!sameFeed && list.getChildCount() > 0) {
            sortViewportFirst = list.getFirstVisiblePosition();
            sortViewportTop = list.getChildAt(0).getTop();
        }
        int headers = list.getHeaderViewsCount();
        int last = headers + Math.max(0, adapter.getCount() - 1);
        int safe = Math.min(sortViewportFirst, last);
        int offset = safe == sortViewportFirst ? sortViewportTop : 0;
        sortViewportPosition = safe;
        sortViewportOffset = offset;
        sortViewportLayoutPending = true;
        sortViewportRepositioned = false;
        list.setSelectionFromTop(safe, offset);
        searchPlacementPending = true;
    }

    /**
     * Extra bottom footer padding that lets the list scroll far enough to place the target row.
     */
    private void setSortEndReserve(int pixels) {
        pixels = Math.max(0, pixels);
        if (sortEndReserve == pixels) return;
        sortEndReserve = pixels;
        footerBox.setPadding(dp(6), 0, dp(6), dp(12) + pixels);
    }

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
        // The reserve is the empty space still needed below the content after the target row.
        // Example: list 2000px, bottom padding 30, offset 100, content from target to footer end
        // 1500 without reserve gives 370.
        int first = list.getFirstVisiblePosition();
        int childIndex = sortViewportPosition - first;
        int lastChild = list.getCount() - 1 - first;
        int nextReserve = 0;
        if (childIndex >= 0
                && childIndex < list.getChildCount()
                && lastChild >= 0
                && lastChild < list.getChildCount()) {
            int height = list.getChildAt(lastChild).getBottom()
                    - list.getChildAt(childIndex).getTop()
                    - sortEndReserve;
            nextReserve = Math.max(0,
                    list.getHeight() - list.getPaddingBottom()
                            - sortViewportOffset - height);
        }
        if (nextReserve != sortEndReserve) {
            setSortEndReserve(nextReserve);
            list.setSelectionFromTop(
                    sortViewportPosition, sortViewportOffset);
            sortViewportRepositioned = false;
            return false;
        }
        // One corrective reposition if the list did not land exactly.
        if (!sortViewportRepositioned
                && (first != sortViewportPosition
                || list.getChildAt(0).getTop() != sortViewportOffset)) {
            sortViewportRepositioned = true;
            list.setSelectionFromTop(
                    sortViewportPosition, sortViewportOffset);
            return false;
        }
        // Finished; tracking resumes, and the restore ends once the catalog is idle.
        sortViewportLayoutPending = false;
        sortViewportTrackCurrent = true;
        if (!catalog.busy() && !dispatchingFeedSelection) {
            sortViewportPending = false;
        }
        return true;
    }

    /**
     * Busy and not yet showing the requested media, sort and query.
     */
    private boolean feedAwaitingResult() {
        boolean settled = catalog.page > 0
                && sortViewportMedia.equals(catalog.media)
                && sortViewportSort.equals(catalog.sort)
                && catalog.query.equals(catalog.requestedQuery());
        return catalog.busy() && !settled;
    }

    /**
     * Waiting indicators appear only if the same selection still waits when the delay ends.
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
     * Ends a feed selection once the requested feed shows. While waiting, delayed indicators are
     * posted once; afterwards indicators reset, undelivered cover preparation is dropped and
     * controls re-enable.
     */
    private void finishFeedSelection() {
        if (!selectingFeed || dispatchingFeedSelection) return;
        if (feedAwaitingResult()) {
            if (mediaSwitchPending && !mediaWaitScheduled) {
                mediaWaitScheduled = true;
                ui.postDelayed(revealMediaWait, MEDIA_WAIT_DELAY_MS);
            }
            if (manualSortPending && !sortWaitScheduled) {
                sortWaitScheduled = true;
                ui.postDelayed(revealSortWait,
                        authorName.isEmpty() ? SORT_WAIT_DELAY_MS : AUTHOR_SORT_WAIT_DELAY_MS);
            }
            return;
        }
        resetSortWait();
        ui.removeCallbacks(revealMediaWait);
        mediaWaitScheduled = false;
        mediaButton.waiting(false);
        if (mediaCoverPreparation != null
                && !mediaCoverPreparation.delivered) {
            clearMediaCoverPreparation();
        }
        selectingFeed = false;
        sortButton.setEnabled(true);
        manualSortPending = false;
        mediaSwitchPending = false;
    }

    /**
     * Author buttons get a 6dp vertical inset so they look shorter than their touch height.
     */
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
     * Writes the count only when counts are shown and the plain text differs.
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
     * Spans the digits after the two-character prefix. Example with count 128: characters 2 to 5
     * get bold, 1.18 times size and the accent colour.
     */
    private static CharSequence catalogCountCopy(
            String count, String unit) {
        SpannableString text = new SpannableString(
                "共 " + count + " 个" + unit);
        text.setSpan(new StyleSpan(Typeface.BOLD),
                2, 2 + count.length(), 0);
        text.setSpan(new RelativeSizeSpan(CATALOG_COUNT_NUMBER_SCALE),
                2, 2 + count.length(), 0);
        text.setSpan(new ForegroundColorSpan(-931878),
                2, 2 + count.length(), 0);
        return text;
    }

    /**
     * Empty-video panel whose action switches back to images.
     */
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
     * Toggles the help popover below the help label. Copy depends on media, with a note added for
     * latest order. The pointer x is relative to the popover's left edge: pages 400px wide,
     * popover 310, right margin 16 give left 74; an anchor centred at 350 gives 276.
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
        params.topMargin = top - popover.pointerHeight;
        pages.addView(popover, params);
        if (ValueAnimator.areAnimatorsEnabled()) {
            popover.setAlpha(0f);
            popover.animate().alpha(1f).setDuration(140L).start();
        }
    }

    /**
     * A closing popover reopens; an open one fades out and is removed unless reopened first.
     */
    private void toggleVisibleHelp(HelpPopover popover) {
        ViewPropertyAnimator animation = popover.animate();
        animation.withEndAction(null).cancel();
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
            if (helpCopy == popover && popover.closing) dismissHelp();
        }).start();
    }

    /**
     * Removes the popover immediately, cancelling any fade.
     */
    private void dismissHelp() {
        final HelpPopover popover = helpCopy;
        if (popover == null) return;
        helpCopy = null;
        ViewPropertyAnimator animation = popover.animate();
        animation.withEndAction(null).cancel();
        pages.removeView(popover);
    }

    /**
     * Touch routing: blocked during detail slides; passed straight through while a modal is open;
     * offered to the swipe-back helper with a detail; the notice marquee pauses while pressed;
     * taps outside the help popover and its anchor close it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swallow touches while the detail page is animating in or out.
        if (detailSwipeExit != null || detailSlide != null) return true;
        if (catalogModalOpen()) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (detailSwipe != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                Rect nav = new Rect();
                detailSwipeFromNavigation = bottomNav.getGlobalVisibleRect(nav)
                        && nav.contains((int) event.getRawX(), (int) event.getRawY());
            }
            if (detailSwipe.dispatch(event, forwarded -> super.dispatchTouchEvent(forwarded))) {
                return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            Rect notice = new Rect();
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

    /**
     * Simple dialog with one acknowledge button, styled by the shared helpers.
     */
    private void information(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton("知道了", null).create();
        NativeWindowMotion.apply(dialog.getWindow());
        dialog.show();
        DownloadUiStyle.dialog(dialog);
    }

    /**
     * Small round badge, hidden until shown.
     */
    private TextView dot() {
        TextView dot = text("", 1f, ROSE);
        dot.setBackground(shape(-45715, -45715, 8, -14411485));
        dot.setVisibility(View.INVISIBLE);
        return dot;
    }

    /**
     * Tracks covers prepared for a media switch. Each settle calls check; when all are settled or
     * showing their picture, or the deadline fires, deliver runs once. A pre-draw cleanup then
     * clears it after the viewport settles.
     */
    private final class MediaCoverPreparation {
        final ArrayList<Photo> photos = new ArrayList<>();
        final Runnable deliver;
        final Runnable coverDeadline;
        ViewTreeObserver.OnPreDrawListener cleanup;
        ViewTreeObserver observer;
        boolean delivered;

        /**
         * The deadline is a stored method reference so it can be removed.
         */
        MediaCoverPreparation(Runnable deliver) {
            this.deliver = deliver;
            coverDeadline = this::finish;
        }

        /**
         * Measures at exact width and free height, then lays out at the origin so the photos get a
         * size and start loading.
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

        void finish() {
            if (delivered
                    || closed
                    || mediaCoverPreparation != this) return;
            delivered = true;
            ui.removeCallbacks(coverDeadline);
            deliver.run();
            cleanup = () -> {
                if (!sortViewportLayoutPending || !isShown()) {
                    clearMediaCoverPreparation();
                }
                return true;
            };
            // Deliver can close the screen or replace the preparation, so both are checked again.
            if (closed || mediaCoverPreparation != this) return;
            observer = pages.getViewTreeObserver();
            observer.addOnPreDrawListener(cleanup);
        }
    }

    /**
     * Parked detail: its views, owner, and scroll captured at parking time.
     */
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
            y = scroll == null ? 0 : scroll.getScrollY();
        }
    }

    /**
     * Services the screen needs from its container. Defaults chain to the required methods: points
     * without an active check, ownership as a snapshot, orders through navigation, claims and
     * reads as no-ops.
     */
    interface Host extends NativeCatalog.Transport {
        default void detailClosed() {}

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

    /**
     * Image frame for covers and previews. Sizes itself from an aspect ratio, shows placeholder,
     * failure or no-cover states, and ignores load results for an older binding or url.
     */
    private final class Photo extends FrameLayout {
        final ImageView image;
        final TextView status;
        private final boolean authorRow;
        private final NativePreviewPlaceholder loadingSurface;
        private final NativePreviewPlaceholder waitingSurface;
        private final Runnable loadingCaption = this::showLoadingCaption;
        private final Runnable aspectLayout = () -> {
            aspectLayoutPosted = false;
            if (!closed && isAttachedToWindow()) requestLayout();
        };
        private String url;
        float ratio;
        float naturalHint;
        NativeWelfareBadge qualification;
        TextView recommendation;
        int recommendationPaddingLeft;
        int recommendationPaddingTop;
        int recommendationPaddingRight;
        int recommendationPaddingBottom;
        Runnable presented;
        Runnable failed;
        Runnable coverPrepared;
        private final boolean detailMain;
        private Path snapshotClip;
        private ValueAnimator coverResize;
        private boolean detailFrameShown;
        private boolean aspectLayoutPosted;
        private boolean awaitingCoverLayout;
        private boolean sourceSettled;
        private boolean mainFinished;
        private boolean revealing;
        private boolean immediateReveal;
        private boolean supplementalPreview;
        private int previewEdge;
        /**
         * bindingVersion rises on each new load so older callbacks drop; revealVersion does the
         * same for fade end actions.
         */
        private int bindingVersion;
        private int revealVersion;
        private LinearLayout coverFailure;
        private boolean naturalAspect;

        Photo() {
            this(false, true);
        }

        Photo(boolean zoomable) {
            this(zoomable, false);
        }

        Photo(boolean zoomable, boolean singleSurface) {
            this(zoomable, singleSurface, false);
        }

        Photo(boolean zoomable, boolean singleSurface, boolean authorMetadataAffected) {
            this(zoomable, singleSurface, authorMetadataAffected, false);
        }

        Photo(boolean zoomable, boolean singleSurface, boolean authorMetadataAffected,
                boolean detailContent) {
            super(activity);
            authorRow = authorMetadataAffected;
            detailMain = detailContent;
            // Zoomable gallery photos load up to 2560px; others pass 0.
            previewEdge = zoomable ? 2560 : 0;
            setBackground(shape(0xFF312431, 0xFF251D2A, 18, 0));
            setClipToOutline(true);
            image = zoomable ? new NativeZoomImage(activity) : new ImageView(activity);
            if (!zoomable) image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(-1, -1));
            status = new FittedCopy("", 12, MUTED, detailContent ? 2 : 1);
            if (!detailContent) status.setSingleLine(true);
            status.setGravity(Gravity.CENTER);
            addView(status, new LayoutParams(-1, -1));
            float density = getResources().getDisplayMetrics().density;
            // Detail covers get a captioned placeholder; other images use the plain shell.
            loadingSurface = detailContent
                    ? new NativePreviewPlaceholder(density, false, .58f, "封面加载中")
                    : new NativePreviewPlaceholder(density, true);
            // When the 220ms neutral delay is disabled the only pre-request state is
            // the full loading surface. Keep one live surface instead of allocating
            // a second one.
            waitingSurface = singleSurface
                    ? loadingSurface
                    : new NativePreviewPlaceholder(
                            getResources().getDisplayMetrics().density);
            // Starts in the loading state.
            loading();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Software canvases do not apply the outline clip, so clip the children to
            // the rounded background explicitly.
            if (canvas.isHardwareAccelerated()
                    || !getClipToOutline()
                    || !(getBackground() instanceof GradientDrawable)) {
                super.dispatchDraw(canvas);
                return;
            }
            float radius = ((GradientDrawable) getBackground()).getCornerRadius();
            if (radius <= 0) {
                super.dispatchDraw(canvas);
                return;
            }
            if (snapshotClip == null) snapshotClip = new Path();
            snapshotClip.rewind();
            snapshotClip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius,
                    Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(snapshotClip);
            try {
                super.dispatchDraw(canvas);
            } finally {
                canvas.restoreToCount(saved);
            }
        }

        /**
         * With a ratio, height is width divided by ratio. Example: width 500, ratio 0.74 gives
         * 675.7, so 676 in details and 675 in cards. A visible recommendation label is compacted
         * when it would crowd the welfare badge.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (ratio > 0) {
                // Details round the height to nearest; the card grid truncates it.
                float measuredHeight = View.MeasureSpec.getSize(widthMeasureSpec) / ratio;
                int height = detailMain ? Math.round(measuredHeight) : (int) measuredHeight;
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
                        View.MeasureSpec.EXACTLY);
            }
            if (recommendation != null && recommendation.getVisibility() == VISIBLE) {
                LayoutParams params = (LayoutParams) recommendation.getLayoutParams();
                params.bottomMargin = dp(8);
                int leftGap = params.leftMargin;
                boolean ownsCorner = qualification != null
                        && qualification.getVisibility() == VISIBLE;
                // The badge corner needs 60dp; otherwise an 8dp gap.
                int rightGap = ownsCorner ? dp(60) : dp(8);
                int available = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec)
                        - leftGap - rightGap);
                recommendation.setSingleLine(true);
                recommendation.setGravity(Gravity.CENTER);
                recommendation.setTextSize(10);
                float required = recommendation.getPaint().measureText(
                        recommendation.getText().toString())
                        + recommendationPaddingLeft + recommendationPaddingRight;
                boolean compact = required > available;
                recommendation.setPadding(
                        compact ? dp(4) : recommendationPaddingLeft,
                        compact ? 0 : recommendationPaddingTop,
                        compact ? dp(4) : recommendationPaddingRight,
                        compact ? 0 : recommendationPaddingBottom);
                params.height = compact ? dp(24) : LayoutParams.WRAP_CONTENT;
                fitCaption(recommendation, recommendation.getText(), 10,
                        Math.max(1,
                                available
                                        - recommendation.getPaddingLeft()
                                        - recommendation.getPaddingRight()));
                params.width = LayoutParams.WRAP_CONTENT;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Feed photos reload at each size change; the detail cover only on its first real
            // size.
            if (!detailMain || oldWidth == 0 || oldHeight == 0) retry();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // A waiting cover hides its placeholder once laid out at its final aspect, if no
            // resize runs.
            if (awaitingCoverLayout && coverResize == null && hasMeasuredAspect()) {
                awaitingCoverLayout = false;
                hidePlaceholder();
            }
        }

        /**
         * Stops caption and fade, and invalidates pending fade end actions.
         */
        private void cancelReveal() {
            ui.removeCallbacks(loadingCaption);
            revealVersion++;
            status.animate().cancel();
            revealing = false;
            status.setAlpha(1f);
        }

        private void hidePlaceholder() {
            cancelReveal();
            loadingSurface.imageAvailable();
            waitingSurface.imageAvailable();
            status.setVisibility(GONE);
            if (coverFailure != null) coverFailure.setVisibility(GONE);
        }

        private void showLoadingCaption() {
            // Switch to the waiting surface only if the image is still missing after the delay.
            if (image.getDrawable() != null || status.getVisibility() != VISIBLE
                    || status.getBackground() != loadingSurface || !isShown()) return;
            status.setBackground(waitingSurface);
        }

        /**
         * Enters the loading state: new binding version, and the caption delay restarted when the
         * surfaces differ.
         */
        void loading() {
            bindingVersion++;
            cancelReveal();
            if (coverFailure != null) coverFailure.setVisibility(GONE);
            status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            loadingSurface.beginLoading(120);
            if (waitingSurface != loadingSurface) waitingSurface.beginLoading(0);
            if (status.length() != 0) status.setText("");
            status.setContentDescription(detailMain ? "封面加载中" : "图片加载中");
            if (status.getBackground() != loadingSurface) status.setBackground(loadingSurface);
            status.setVisibility(VISIBLE);
            if (waitingSurface != loadingSurface) {
                ui.postDelayed(loadingCaption, 220);
            }
        }

        void load(String source) {
            load(source, null);
        }

        // Match the frame to the cover's natural proportions: cached metadata or the
        // hint first, then the drawable's own size.
        private void fitNaturalAspect() {
            if (!naturalAspect || image.getDrawable() == null) return;
            float natural = 0;
            // Once the detail cover has finished, prefer its recorded aspect over the hint.
            if (detailMain && mainFinished) natural = images.naturalAspect(url);
            if (natural <= 0) {
                if (naturalHint > 0) natural = naturalHint;
                else natural = images.naturalAspect(url);
            }
            if (natural <= 0) {
                // Fall back to the drawable's intrinsic size.
                Drawable drawable = image.getDrawable();
                int intrinsicWidth = drawable.getIntrinsicWidth();
                int intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) return;
                natural = (float) intrinsicWidth / intrinsicHeight;
            }
            if (Math.abs(natural - ratio) <= .001f) return;
            // Animate the change while the visible detail frame still shows its
            // placeholder; otherwise apply it directly.
            if (detailMain && detailFrameShown && isShown() && image.getWidth() > 0
                    && status.getVisibility() == VISIBLE) resizeCover(natural);
            else setCoverAspect(natural);
        }

        /**
         * Stores the new ratio; onMeasure turns it into a height on the next layout.
         */
        private void setCoverAspect(float next) {
            ratio = next;
            // A layout request made during a layout pass is deferred to a single
            // posted pass per cover.
            if (isInLayout()) {
                if (!aspectLayoutPosted) {
                    aspectLayoutPosted = true;
                    post(aspectLayout);
                }
            } else {
                requestLayout();
            }
        }

        /**
         * Within 1px of width over ratio. Example: width 1000, ratio 0.74 expects 1351.
         */
        private boolean hasMeasuredAspect() {
            return getWidth() > 0
                    && getHeight() > 0
                    && (ratio <= 0
                    || Math.abs(getHeight() - Math.round(getWidth() / ratio)) <= 1);
        }

        /**
         * Animates height between aspects over 180ms by interpolating inverse ratios, then hides
         * the placeholder once laid out.
         */
        private void resizeCover(float next) {
            awaitingCoverLayout = true;
            if (!ValueAnimator.areAnimatorsEnabled()) {
                setCoverAspect(next);
                return;
            }
            ValueAnimator resize =
                    ValueAnimator.ofFloat(1f / ratio, 1f / next);
            coverResize = resize;
            resize.setDuration(180);
            resize.setInterpolator(new DecelerateInterpolator());
            resize.addUpdateListener(animation ->
                    setCoverAspect(1f / (Float) animation.getAnimatedValue()));
            resize.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (coverResize != resize) return;
                    coverResize = null;
                    setCoverAspect(next);
                    if (hasMeasuredAspect()) {
                        awaitingCoverLayout = false;
                        hidePlaceholder();
                    }
                }
            });
            resize.start();
        }

        boolean firstFrameReady() {
            // True once the current source has settled and the frame has its final aspect.
            return sourceSettled && hasMeasuredAspect();
        }

        /**
         * Binds a source. A new url resets settle state; plain images clear, zoom images keep
         * their frame. A live bitmap shows at once. A null url shows the no-cover state. Otherwise
         * the load starts.
         */
        void load(String source, Bitmap memory) {
            if (!Objects.equals(url, source)) {
                mainFinished = false;
                sourceSettled = false;
                if (!(image instanceof NativeZoomImage)) {
                    images.cancel(image);
                    image.setImageDrawable(null);
                    loading();
                } else {
                    // A zoom preview keeps its current bitmap for the next source.
                    // Restart the wait without clearing that frame.
                    bindingVersion++;
                    cancelReveal();
                    status.setVisibility(image.getDrawable() == null ? VISIBLE : GONE);
                }
            }
            url = source;
            if (memory != null && !memory.isRecycled()) {
                // Cancel a pending zoom request so it cannot replace the supplied bitmap.
                if (image instanceof NativeZoomImage) images.cancel(image);
                sourceSettled = true;
                image.setImageBitmap(memory);
                fitNaturalAspect();
                hidePlaceholder();
            }
            if (url == null) {
                mainFinished = true;
                sourceSettled = true;
                cancelReveal();
                status.setVisibility(VISIBLE);
                status.setBackground(null);
                status.setText(detailMain
                        ? "暂无封面\n可继续查看作品信息"
                        : "暂无封面");
                status.setContentDescription(status.getText());
                return;
            }
            retry();
        }

        /**
         * Starts a load at the current size. Results are ignored after a rebind or url change.
         * Settles notify preparation, detail and author observers; failures show per kind of
         * photo; successes reveal, fading only for fresh loads with no inherited image.
         */
        void retry() {
            if (getWidth() == 0 || getHeight() == 0 || url == null) return;
            int expectedVersion = bindingVersion;
            String expectedUrl = url;
            boolean inheritedArtwork = image.getDrawable() != null;
            boolean[] started = new boolean[]{false};
            NativeImages.Status complete = ready -> {
                if (expectedVersion != bindingVersion
                        || !Objects.equals(expectedUrl, url)) {
                    return;
                }
                sourceSettled = true;
                if (coverPrepared != null) coverPrepared.run();
                if (detailMain) {
                    mainFinished = true;
                    // Redraw the pages once the detail cover has settled.
                    pages.postInvalidate();
                }
                if (authorRow && authorMetadataObserver != null) {
                    authorMetadataObserver.run();
                }
                if (ready) fitNaturalAspect();
                if (ready && presented != null) presented.run();
                boolean hasArtwork = image.getDrawable() != null;
                if (!ready && (!hasArtwork || !images.showsCurrentPicture(image, expectedUrl))) {
                    if (image instanceof NativeZoomImage) {
                        // Drop any drawable left over from another source.
                        image.setImageDrawable(null);
                        hidePlaceholder();
                    } else if (detailMain) {
                        // The main cover shows the full-frame retry state.
                        cancelReveal();
                        status.setVisibility(VISIBLE);
                        showCoverRetry();
                    } else {
                        cancelReveal();
                        status.setVisibility(VISIBLE);
                        status.setBackground(null);
                        status.setText(supplementalPreview ? "预览暂未加载" : "封面暂未加载");
                        status.setContentDescription(status.getText());
                    }
                    if (failed != null) failed.run();
                } else {
                    if (awaitingCoverLayout) {
                        // The pending cover resize hides the placeholder once it settles.
                        return;
                    }
                    loadingSurface.imageAvailable();
                    waitingSurface.imageAvailable();
                    if (revealing) return;
                    boolean animateReveal = ready
                            && started[0]
                            && !inheritedArtwork
                            && status.getVisibility() == VISIBLE
                            && (status.getBackground() == loadingSurface
                                    || status.getBackground() == waitingSurface)
                            && !(image instanceof NativeZoomImage)
                            && !immediateReveal
                            && !holdingHomeFirstFrame
                            && isAttachedToWindow()
                            && isShown()
                            && ValueAnimator.areAnimatorsEnabled();
                    if (!animateReveal) {
                        hidePlaceholder();
                        return;
                    }
                    revealing = true;
                    int requestedVersion = ++revealVersion;
                    status.animate()
                            .alpha(0f)
                            .setDuration(160)
                            .setInterpolator(new DecelerateInterpolator())
                            .withEndAction(() -> {
                                if (requestedVersion != revealVersion
                                        || expectedVersion != bindingVersion) return;
                                revealing = false;
                                status.setVisibility(GONE);
                                status.setAlpha(1f);
                            })
                            .start();
                }
            };
            if (detailMain) {
                images.loadDetailCover(image, url, getWidth(), getHeight(), complete);
            } else if (supplementalPreview) {
                images.loadPreview(image, url, getWidth(), getHeight(), true, complete);
            } else {
                boolean zoomable = image instanceof NativeZoomImage;
                images.load(image, url, getWidth(), getHeight(),
                        image.getScaleType() == ImageView.ScaleType.CENTER_CROP,
                        complete, zoomable, previewEdge, authorRow);
            }
            // Set after starting, so a synchronous completion is not treated as fresh and does not
            // fade.
            started[0] = true;
        }

        /**
         * Failure panel for the detail cover, built once; its retry clicks the photo, whose
         * listener in openDetail restarts the load.
         */
        private void showCoverRetry() {
            loadingSurface.imageAvailable();
            status.setText("");
            status.setContentDescription(null);
            status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            GradientDrawable failureSurface = new GradientDrawable();
            failureSurface.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            failureSurface.setGradientRadius(dp(208));
            failureSurface.setColors(new int[]{
                    0xFF43303F, 0xFF302534, 0xFF27212D
            });
            status.setBackground(failureSurface);
            if (coverFailure == null) {
                coverFailure = column();
                coverFailure.setGravity(Gravity.CENTER_HORIZONTAL);
                coverFailure.setPadding(dp(12), 0, dp(12), 0);
                View icon = new CoverRetryIcon();
                icon.setBackground(shape(0xFF573A4C, 0xFF3B2D3B, 15, 0xFF765267));
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                coverFailure.addView(icon, new LinearLayout.LayoutParams(
                        dp(44), dp(44)));
                TextView title = new FittedCopy("封面暂未加载", 15, TEXT, 1);
                title.setSingleLine(true);
                title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                title.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams titleParams =
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                titleParams.topMargin = dp(12);
                coverFailure.addView(title, titleParams);
                TextView retry = new FittedCopy("重新加载", 13, ROSE, 1);
                retry.setSingleLine(true);
                retry.setTag("detail-cover-retry");
                retry.setGravity(Gravity.CENTER);
                retry.setPadding(dp(18), dp(8), dp(18), dp(8));
                retry.setMinimumHeight(dp(44));
                retry.setBackground(shape(0xFF523547, 0xFF3B2C3B, 99, 0xFF825772));
                retry.setFocusable(true);
                retry.setOnClickListener(value -> performClick());
                NativePressFeedback.install(retry, 22);
                LinearLayout.LayoutParams retryParams =
                        new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                retryParams.topMargin = dp(12);
                coverFailure.addView(retry, retryParams);
                addView(coverFailure, new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
            }
            coverFailure.setVisibility(VISIBLE);
        }

        /**
         * On detach, a running cover resize is stopped and the final aspect applied directly;
         * pending layout posts and fades are dropped, and a frame that holds an image hides its
         * status.
         */
        @Override
        protected void onDetachedFromWindow() {
            // Remove the listeners before cancelling so the resize cannot run again after detach.
            if (coverResize != null) {
                coverResize.removeAllListeners();
                coverResize.removeAllUpdateListeners();
                coverResize.cancel();
                coverResize = null;
                detailFrameShown = false;
                awaitingCoverLayout = false;
                fitNaturalAspect();
            }
            removeCallbacks(aspectLayout);
            aspectLayoutPosted = false;
            cancelReveal();
            if (image.getDrawable() != null) status.setVisibility(GONE);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Search bar container that fits hint and submit label to their widths and holds the bar still
     * while touched.
     */
    private final class SearchBar extends LinearLayout {
        SearchBar() {
            super(activity);
            setClickable(true);
        }

        @Override protected void onMeasure(int width, int height) {
            super.onMeasure(width, height);
            if (search == null) {
                return;
            }
            float heightSp = authorName.isEmpty() ? 15f : 14f;
            if (search.length() == 0) {
                fitCaption(search, search.getHint() == null ? "" : search.getHint(), heightSp,
                        Math.max(1, search.getMeasuredWidth() - search.getPaddingLeft()
                                - search.getPaddingRight()));
            } else if (Math.abs(search.getTextSize() - heightSp * getResources()
                    .getDisplayMetrics().scaledDensity) > 0.1f) {
                search.setTextSize(heightSp);
            }
            if (getChildCount() > 0 && getChildAt(getChildCount() - 1) instanceof TextView) {
                TextView action = (TextView) getChildAt(getChildCount() - 1);
                action.setSingleLine(true);
                fitCaption(action, action.getText(), 14f, Math.max(1, action.getMeasuredWidth()
                        - action.getPaddingLeft() - action.getPaddingRight()));
            }
            super.onMeasure(width, height);
        }

        /**
         * A press pins the bar, stops animation and fling and closes help; release clears the hold
         * and places the bar afresh.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                searchHeld = true;
                animate().cancel();
                list.smoothScrollBy(0, 0);
                dismissHelp();
            }
            boolean handled = super.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                searchHeld = false;
                searchTravel = 0;
                searchTarget = Float.NaN;
                positionSearch(false);
            }
            return handled;
        }
    }

    /**
     * Hero background of gradient, corner glow, a faint large glyph and a thin border, clipped to
     * 24dp corners; the outline lets the hero clip its children.
     */
    private final class HeroSurface extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path clip = new Path();
        final RectF edge = new RectF();
        Shader base, glow;

        @Override protected void onBoundsChange(Rect bounds) {
            if (bounds.isEmpty()) {
                return;
            }
            float width = bounds.width();
            float height = bounds.height();
            clip.reset();
            clip.addRoundRect(new RectF(bounds), dp(24), dp(24), Path.Direction.CW);
            edge.set(bounds);
            edge.inset(dp(0.5f), dp(0.5f));
            base = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                    new int[]{0xff251d2b, 0xff512c43, 0xffa4425b},
                    new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP);
            int radius = Math.max(1, dp(82));
            glow = new RadialGradient(bounds.left + width * 0.90f, bounds.top + height * 0.12f,
                    radius, 0x60deb28e, 0x00deb28e, Shader.TileMode.CLAMP);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            canvas.save();
            canvas.clipPath(clip);
            paint.setAlpha(255);
            paint.setShader(base);
            canvas.drawRect(bounds, paint);
            paint.setShader(glow);
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
            paint.setColor(0x0cfff1ed);
            paint.setTextSize(dp(138));
            paint.setTypeface(editorial);
            canvas.save();
            canvas.rotate(-9f, width * 0.79f, height * 0.78f);
            canvas.drawText("\u6f2b", width * 0.60f, height * 0.98f, paint);
            canvas.restore();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0x38efc5ce);
            canvas.drawRoundRect(edge, dp(24), dp(24), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), dp(24));
        }
    }

    /**
     * Rows of two products. While loading there are two skeleton rows; otherwise the count is half
     * the presented products rounded up, so 7 products give 4 rows with an empty last slot. Ids
     * use the first product's id hash; loading ids are distinct negatives.
     */
    private final class FeedAdapter extends BaseAdapter {
        @Override public int getCount() {
            return catalog == null ? 0 : loadingFeed() ? 2 : (presentedCount() + 1) / 2;
        }
        @Override public Object getItem(int position) {
            return loadingFeed() ? null : catalog.products.get(position * 2);
        }
        @Override public long getItemId(int position) {
            return loadingFeed() ? Long.MIN_VALUE + position
                    : ((NativeCatalog.Product) getItem(position)).id.hashCode();
        }
        @Override public boolean hasStableIds() { return true; }
        @Override public int getViewTypeCount() { return 3; }
        @Override public int getItemViewType(int position) {
            return loadingFeed() ? 2 : singleSearchResult() ? 1 : 0;
        }
        /**
         * Rows are not list-selectable; cards handle their own taps.
         */
        @Override public boolean isEnabled(int position) { return false; }
        @Override public View getView(int position, View reused, ViewGroup parent) {
            if (loadingFeed()) {
                return reused instanceof NativeFeedSkeleton ? reused
                        : new NativeFeedSkeleton(activity);
            }
            if (singleSearchResult()) {
                SingleResult row = reused instanceof SingleResult ? (SingleResult) reused
                        : new SingleResult();
                row.bind(catalog.products.get(0));
                return row;
            }
            Row row = reused instanceof Row ? (Row) reused : new Row();
            row.bind(position * 2);
            return row;
        }
    }

    /**
     * Author heading: title on the left, count centred, sort on the right.
     */
    private final class AuthorHeading extends ViewGroup {
        private final TextPaint sortMeasure = new TextPaint();

        AuthorHeading() {
            super(activity);
            setTag("author-heading");
            addView(title, new LayoutParams(-2, dp(44)));
            addView(total, new LayoutParams(-2, dp(44)));
            addView(sortButton, new LayoutParams(-2, dp(44)));
        }

        @Override protected void onMeasure(int width, int height) {
            int available = Math.max(0, View.MeasureSpec.getSize(width)
                    - getPaddingLeft() - getPaddingRight());
            int gap = dp(6);
            int controlHeight = dp(44);
            // The count may use the width left after two 44dp blocks and their gaps.
            int sideWidth = Math.max(0, available - (dp(44) + gap) * 2);
            fitTotal(available, Math.max(1, sideWidth));
            total.measure(View.MeasureSpec.makeMeasureSpec(sideWidth,
                            View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(controlHeight,
                            View.MeasureSpec.EXACTLY));
            int centered = (available - total.getMeasuredWidth()) / 2;
            int regionWidth = Math.max(0, centered - gap);
            int sortWidth = Math.max(0, available - centered
                    - total.getMeasuredWidth() - gap);
            title.measure(View.MeasureSpec.makeMeasureSpec(regionWidth,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                    controlHeight, View.MeasureSpec.EXACTLY));
            sortMeasure.set(sortButton.getPaint());
            sortMeasure.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics()));
            int insets = sortButton.getPaddingLeft() + sortButton.getPaddingRight();
            float labelWidth = Layout.getDesiredWidth("\u6700\u65b0\u53d1\u5e03", sortMeasure);
            int neededSortWidth = (int) Math.ceil(labelWidth + insets);
            // Sort width covers the label with padding, at least 64dp, but no more than space
            // allows.
            sortWidth = Math.min(sortWidth, Math.max(dp(64), neededSortWidth));
            fitCaption(sortButton, sortButton.getText(), 10f,
                    Math.max(1, sortWidth - insets));
            sortButton.measure(View.MeasureSpec.makeMeasureSpec(sortWidth,
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                    controlHeight, View.MeasureSpec.EXACTLY));
            setMeasuredDimension(resolveSize(View.MeasureSpec.getSize(width), width),
                    resolveSize(dp(52), height));
        }

        @Override protected void onLayout(boolean changed, int left, int top,
                                          int right, int bottom) {
            int saved = getWidth() - getPaddingLeft() - getPaddingRight();
            int y = getPaddingTop() + (getHeight() - getPaddingTop()
                    - getPaddingBottom() - dp(44)) / 2;
            title.layout(getPaddingLeft(), y, getPaddingLeft()
                    + title.getMeasuredWidth(), y + title.getMeasuredHeight());
            int count = getPaddingLeft() + (saved - total.getMeasuredWidth()) / 2;
            total.layout(count, y, count + total.getMeasuredWidth(), y + total.getMeasuredHeight());
            int sortRight = getWidth() - getPaddingRight();
            sortButton.layout(sortRight - sortButton.getMeasuredWidth(), y, sortRight,
                    y + sortButton.getMeasuredHeight());
        }
    }

    /**
     * Sort button that, while waiting, draws a spinning arc and a loading label instead of its
     * text.
     */
    private final class AuthorSortButton extends TextView {
        private final Paint progress = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint loadingText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean waiting;

        AuthorSortButton() {
            super(activity);
            setText("\u6700\u65b0\u53d1\u5e03");
            setTextColor(ROSE);
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER);
            setBackground(new InsetDrawable(NativeCatalogMaterial.button(
                    getResources().getDisplayMetrics().density, 13f, false, false),
                    0, dp(6), 0, dp(6)));
            setClickable(true);
            setFocusable(true);
            setStateListAnimator(null);
            setDefaultFocusHighlightEnabled(false);
            setForeground(null);
            progress.setStrokeCap(Paint.Cap.ROUND);
            progress.setStrokeWidth(dp(1.5f));
        }

        void waiting(boolean value) {
            if (waiting != value) {
                waiting = value;
                invalidate();
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            if (!waiting) {
                super.onDraw(canvas);
                return;
            }
            float radius = dp(4);
            float gap = dp(4);
            float y = getHeight() / 2f;
            Paint label = loadingText;
            label.set(getPaint());
            float available = getWidth() - getPaddingLeft() - getPaddingRight();
            float labelWidth = Math.max(1f, available - radius * 2 - gap);
            float baseText = label.measureText("\u52a0\u8f7d\u4e2d");
            if (baseText > labelWidth) {
                label.setTextSize(label.getTextSize() * labelWidth / baseText);
            }
            float left = (getWidth() - radius * 2 - gap - label.measureText("\u52a0\u8f7d\u4e2d")) / 2f;
            progress.setStyle(Paint.Style.STROKE);
            progress.setColor(ROSE);
            boolean animated = ValueAnimator.areAnimatorsEnabled();
            // One rotation every 850ms; a fixed arc without animations.
            float start = animated
                    ? SystemClock.uptimeMillis() % 850 * 360f / 850f - 90f : -90f;
            canvas.drawArc(left, y - radius, left + radius * 2, y + radius,
                    start, 245f, false, progress);
            label.setColor(ROSE);
            float baseline = y - (label.ascent() + label.descent()) / 2f;
            canvas.drawText("\u52a0\u8f7d\u4e2d", left + radius * 2 + gap, baseline, label);
            if (animated && isShown()) {
                postInvalidateOnAnimation();
            }
        }
    }

    /**
     * Home heading row that sizes its controls for compact widths and fits titles, sort, help and
     * count.
     */
    private final class HomeHeading extends LinearLayout {
        HomeHeading() {
            super(activity);
            setTag("home-heading");
            setBaselineAligned(false);
        }

        @Override protected void onMeasure(int width, int height) {
            if (title == null || total == null || sortButton == null
                    || helpAnchor == null) {
                super.onMeasure(width, height);
                return;
            }
            int available = View.MeasureSpec.getSize(width)
                    - getPaddingLeft() - getPaddingRight();
            boolean compact = available < dp(330);
            LayoutParams titleParams = (LayoutParams) title.getLayoutParams();
            LayoutParams mediaParams = (LayoutParams) mediaButton.getLayoutParams();
            LayoutParams sortParams = (LayoutParams) sortButton.getLayoutParams();
            LayoutParams helpParams = (LayoutParams) helpAnchor.getLayoutParams();
            mediaParams.width = homeMediaWidth(compact);
            sortParams.width = homeSortWidth(compact);
            helpParams.width = homeHelpWidth(compact);
            helpParams.leftMargin = homeHelpGap(compact);
            int titleWidth = homeTitleWidth(available);
            titleParams.width = titleWidth;
            fitCaption(title, "\u6700\u65b0\u56fe\u96c6\n\u7cbe\u5f69\u89c6\u9891\n\u641c\u7d22\u7ed3\u679c",
                    22f, titleWidth - dp(1));
            helpParams.gravity = sortParams.gravity = mediaParams.gravity =
                    titleParams.gravity = Gravity.CENTER_VERTICAL;
            fitCaption(sortButton, sortButton.getText(), 10f,
                    sortParams.width - sortButton.getPaddingLeft()
                            - sortButton.getPaddingRight());
            TextView help = (TextView) helpAnchor;
            fitCaption(help, help.getText(), 10f, helpParams.width);
            // Measures once to learn the count width, fits the count, then measures again.
            super.onMeasure(width, height);
            fitTotal(available, total.getMeasuredWidth() - total.getPaddingLeft()
                    - total.getPaddingRight());
            super.onMeasure(width, height);
        }
    }

    /**
     * Two cards per row, with names and tags equalised so both prices line up.
     */
    private final class Row extends LinearLayout {
        final Card one = new Card(), two = new Card();

        Row() {
            super(activity);
            setOrientation(HORIZONTAL);
            setPadding(0, 0, 0, dp(16));
            setBaselineAligned(false);
            LayoutParams first = new LayoutParams(0, -2, 1);
            LayoutParams second = new LayoutParams(0, -2, 1);
            first.rightMargin = dp(6.5f);
            second.leftMargin = dp(6.5f);
            addView(one, first);
            addView(two, second);
        }

        /**
         * Measures both cards free, equalises name and tag heights when both show, then forces
         * both to the tallest height.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int columnWidth = (width - dp(6.5f) * 2) / 2;
            int columnSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
            int freeHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            Card[] cards = {one, two};
            for (Card card : cards) {
                card.name.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                card.tags.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                card.forceLayout();
                card.measure(columnSpec, freeHeightSpec);
            }
            if (two.getVisibility() == VISIBLE) {
                int nameHeight = Math.max(one.name.getMeasuredHeight(), two.name.getMeasuredHeight());
                int tagHeight = Math.max(one.tags.getMeasuredHeight(), two.tags.getMeasuredHeight());
                for (Card card : cards) {
                    card.name.getLayoutParams().height = nameHeight;
                    card.tags.getLayoutParams().height = tagHeight;
                    card.forceLayout();
                    card.measure(columnSpec, freeHeightSpec);
                }
            }
            int tallest = Math.max(one.getMeasuredHeight(),
                    two.getVisibility() == VISIBLE ? two.getMeasuredHeight() : 0);
            for (Card card : cards) {
                card.forceLayout();
                card.measure(columnSpec, MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, tallest + getPaddingBottom());
        }

        /**
         * Binds products first and first + 1; past the presented count the second slot hides but
         * keeps its space.
         */
        void bind(int first) {
            one.bind(catalog.products.get(first));
            if (first + 1 < presentedCount()) {
                two.setVisibility(VISIBLE);
                two.bind(catalog.products.get(first + 1));
            } else {
                two.setVisibility(INVISIBLE);
                images.cancel(two.photo.image);
            }
        }

        void recycle() {
            images.cancel(one.photo.image);
            images.cancel(two.photo.image);
        }

        void paintCart() {
            if (one.product != null) {
                NativeStorefront.this.paintCart(one.cartButton, one.product);
            }
            if (two.product != null) {
                NativeStorefront.this.paintCart(two.cartButton, two.product);
            }
        }
    }

    /**
     * Feed card: cover with badges, name, tags, price and cart button.
     */
    private final class Card extends LinearLayout {
        final Photo photo;
        final TextView price;
        final TextView name;
        final TextView cartButton;
        final TextView extent;
        final TextView recommend;
        final NativeWelfareBadge welfareBadge;
        final Tags tags;
        NativeCatalog.Product product;

        Card() {
            super(activity);
            setOrientation(VERTICAL);
            photo = new Photo(false, true, true);
            photo.ratio = 0.74f;
            addView(photo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            extent = text("", 10, TEXT);
            extent.setPadding(dp(8), dp(5), dp(8), dp(5));
            extent.setBackground(shape(0xe62d232c, 0xe62d232c, 8, 0xff6c5660));
            FrameLayout.LayoutParams extentParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            extentParams.setMargins(dp(10), dp(10), 0, 0);
            photo.addView(extent, extentParams);
            recommend = text("★ 今日推荐", 10, 0xffecc88e);
            recommend.setPadding(dp(8), dp(3), dp(8), dp(3));
            recommend.setBackground(shape(0xee36252d, 0xee36252d, 12, 0xff9b7b46));
            FrameLayout.LayoutParams recommendParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
            recommendParams.setMargins(dp(8), 0, 0, dp(8));
            photo.addView(recommend, recommendParams);
            welfareBadge = addWelfareBadge(photo, recommend);
            welfareBadge.setOnClickListener(view -> openListWelfareRules(product));
            name = text("", 13, TEXT);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setLineSpacing(dp(3), 1f);
            LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = dp(10);
            addView(name, nameParams);
            tags = new Tags();
            LayoutParams tagsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tagsParams.topMargin = dp(7);
            tagsParams.bottomMargin = dp(7);
            addView(tags, tagsParams);
            addView(new View(activity), new LayoutParams(1, dp(8)));
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            price = catalogPrice(15);
            FrameLayout priceSlot = new FrameLayout(activity);
            priceSlot.setPadding(dp(1), 0, dp(4), 0);
            priceSlot.addView(price, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(26), Gravity.CENTER));
            row.addView(priceSlot, new LinearLayout.LayoutParams(0, dp(40), 1f));
            cartButton = newCartButton();
            cartButton.setTextSize(11);
            row.addView(cartButton, new LinearLayout.LayoutParams(dp(82), dp(36)));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
            setOnClickListener(v -> {
                if (product != null) openDetail(product, photo);
            });
            cartButton.setOnClickListener(v -> {
                if (product != null) add(product, photo);
            });
            photo.setOnClickListener(v -> {
                if (product != null) openDetail(product, photo);
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Stacks children with their margins, forcing fresh measures because Row re-measures
            // cards with changed heights.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int used = getPaddingTop() + getPaddingBottom();
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + params.leftMargin + params.rightMargin, params.width);
                int childHeightSpec = params.height >= 0 ?
                        MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) :
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.forceLayout();
                child.measure(childWidthSpec, childHeightSpec);
                used += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            }
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int height = mode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : 0;
            setMeasuredDimension(width, Math.max(used, height));
        }

        /**
         * Text and badges refresh only on a new id or fingerprint; cart, cover and welfare repaint
         * on every bind.
         */
        void bind(NativeCatalog.Product value) {
            boolean refresh = product == null || !product.id.equals(value.id)
                    || !product.fingerprint.equals(value.fingerprint);
            product = value;
            if (refresh) {
                ((CartButton) cartButton).feedback(false);
                cartButton.setTag(null);
                cartButton.setAlpha(1f);
                name.setText(value.name);
                paintCatalogPrice(price, value);
                boolean video = "video".equals(value.media);
                extent.setText(video ? value.json.optString("durationMinutes") + " 分钟" : "");
                extent.setVisibility(video ? VISIBLE : GONE);
                recommend.setVisibility(value.recommended ? VISIBLE : GONE);
                tags.labels(value.tags);
                setContentDescription(value.name);
            }
            paintCart(cartButton, value);
            photo.load(value.cover);
            paintWelfare();
        }

        void paintWelfare() {
            if (product == null) return;
            bindWelfareBadge(welfareBadge, product);
            queueWelfareRead(product, photo);
        }
    }

    /**
     * Wide single search result: cover on the left, copy on the right.
     */
    private final class SingleResult extends LinearLayout {
        final Photo photo = new Photo(false, true, true);
        final TextView[] badges = searchBadges(photo);
        // Search uses the same compact benefit entrance.
        final NativeWelfareBadge welfareBadge = addWelfareBadge(photo, badges[1]);
        final LinearLayout copy = column();
        final TextView name = text("", 14, TEXT);
        final TextView price = catalogPrice(18);
        final TextView cartButton = newCartButton(); // One full-width search action.
        final Tags tags = new Tags();
        NativeCatalog.Product product;

        SingleResult() {
            super(activity);
            setOrientation(HORIZONTAL);
            setBaselineAligned(false);
            setPadding(dp(12), dp(12), dp(12), dp(12));
            setBackground(shape(0xff30202e, 0xff221b26, 18, 0xff604051));
            photo.setBackground(shape(0xff312431, 0xff251d2a, 12, 0));
            addView(photo, new LayoutParams(0, dp(190), .38f));

            LayoutParams copyParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, .62f);
            copyParams.leftMargin = dp(12);
            addView(copy, copyParams);

            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setLineSpacing(dp(5), 1f);
            copy.addView(name);

            LayoutParams tagParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tagParams.topMargin = dp(7);
            copy.addView(tags, tagParams);
            copy.addView(new View(activity), new LayoutParams(1, 0, 1f));

            LayoutParams priceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(26));
            priceParams.gravity = Gravity.CENTER_HORIZONTAL;
            priceParams.topMargin = dp(10);
            copy.addView(price, priceParams);

            cartButton.setTextSize(12);
            LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(38));
            buttonParams.topMargin = dp(8);
            copy.addView(cartButton, buttonParams);

            setOnClickListener(v -> {
                if (product != null) openDetail(product, photo);
            });
            photo.setOnClickListener(v -> {
                if (product != null) openDetail(product, photo);
            });
            cartButton.setOnClickListener(v -> {
                if (product != null) add(product, photo);
            });
            welfareBadge.setOnClickListener(v -> openListWelfareRules(product));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Cover and copy share the taller of the minimum cover height and the copy height.
            int sharedHeight = Math.max(dp(190), copy.getMeasuredHeight());
            photo.measure(MeasureSpec.makeMeasureSpec(photo.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(sharedHeight, MeasureSpec.EXACTLY));
            copy.measure(MeasureSpec.makeMeasureSpec(copy.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(sharedHeight, MeasureSpec.EXACTLY));
            setMeasuredDimension(getMeasuredWidth(), sharedHeight + getPaddingTop() + getPaddingBottom());
        }

        void bind(NativeCatalog.Product value) {
            boolean refresh = product == null || !product.id.equals(value.id)
                    || !product.fingerprint.equals(value.fingerprint);
            product = value;
            if (refresh) {
                ((CartButton) cartButton).feedback(false);
                name.setText(value.name);
                paintCatalogPrice(price, value);
                tags.labels(value.tags);
                boolean video = "video".equals(value.media);
                badges[0].setText(video ? value.json.optString("durationMinutes") + " 分钟" : "");
                badges[0].setVisibility(video ? VISIBLE : GONE);
                badges[1].setVisibility(value.recommended ? VISIBLE : GONE);
                setContentDescription(value.name);
            }
            paintCart();
            photo.load(value.cover);
            paintWelfare();
        }

        void paintWelfare() {
            if (product == null) return;
            bindWelfareBadge(welfareBadge, product);
            queueWelfareRead(product, photo);
        }

        void paintCart() {
            if (product != null) NativeStorefront.this.paintCart(cartButton, product);
        }

        void recycle() {
            images.cancel(photo.image);
            ((CartButton) cartButton).feedback(false);
        }
    }

    /**
     * Cart button whose label lifts briefly when its state changes.
     */
    private final class CartButton extends TextView {
        private final GradientDrawable material =
                shape(0xffbd527d, 0xff883b5c, 13, 0xffce80a0);
        private ValueAnimator labelAnimator;
        private float labelProgress = 1f;
        private boolean materialReady;
        private boolean addedState;

        CartButton() {
            super(activity);
        }

        void added(boolean added, boolean animated) {
            if (materialReady && addedState == added) return;
            materialReady = true;
            addedState = added;
            // Keep the material allocation-free during scrolling.
            setBackground(material);
            feedback(animated);
        }

        void feedback(boolean animated) {
            if (labelAnimator != null) {
                labelAnimator.cancel();
                labelAnimator = null;
            }
            labelProgress = 1f;
            if (animated && ValueAnimator.areAnimatorsEnabled()) {
                labelProgress = 0f;
                labelAnimator = ValueAnimator.ofFloat(0f, 1f);
                labelAnimator.setDuration(220);
                labelAnimator.setInterpolator(
                        new PathInterpolator(.22f, .80f, .24f, 1f));
                labelAnimator.addUpdateListener(value -> {
                    labelProgress = (float) value.getAnimatedValue();
                    invalidate();
                });
                labelAnimator.start();
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = canvas.save();
            // The label starts 2dp lower and rises as progress reaches 1.
            canvas.translate(0f, dp(2) * (1f - labelProgress));
            super.onDraw(canvas);
            canvas.restoreToCount(count);
        }

        @Override
        protected void onDetachedFromWindow() {
            feedback(false);
            super.onDetachedFromWindow();
        }
    }

    /**
     * Four rounded corner brackets drawn around the price.
     */
    private static final class CatalogPriceFrame extends Drawable {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path frame = new Path();
        private final float density;

        CatalogPriceFrame(float density, int color) {
            this.density = density;
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(Math.max(1f, density * .80f));
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setColor(color);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            float inset = ink.getStrokeWidth() / 2f + density;
            float left = bounds.left + inset;
            float right = bounds.right - inset;
            float top = bounds.top + inset;
            float bottom = bounds.bottom - inset;
            // Arm up to 6dp and at most a third of the width; curve up to 2.5dp.
            float arm = Math.max(0f, Math.min(density * 6f,
                    (right - left) / 3f));
            float curve = Math.min(density * 2.5f, arm);

            frame.rewind();
            frame.moveTo(left, top + arm);
            frame.lineTo(left, top + curve);
            frame.quadTo(left, top, left + curve, top);
            frame.lineTo(left + arm, top);

            frame.moveTo(right, top + arm);
            frame.lineTo(right, top + curve);
            frame.quadTo(right, top, right - curve, top);
            frame.lineTo(right - arm, top);

            frame.moveTo(left, bottom - arm);
            frame.lineTo(left, bottom - curve);
            frame.quadTo(left, bottom, left + curve, bottom);
            frame.lineTo(left + arm, bottom);

            frame.moveTo(right, bottom - arm);
            frame.lineTo(right, bottom - curve);
            frame.quadTo(right, bottom, right - curve, bottom);
            frame.lineTo(right - arm, bottom);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(frame, ink);
        }

        @Override
        public void setAlpha(int alpha) {
            ink.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            ink.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Help bubble with a pointer triangle drawn into its top padding.
     */
    private final class HelpPopover extends FrameLayout {
        final int pointerHeight;
        final float anchorX;
        final Path pointer = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean closing;

        HelpPopover(String copy, float anchorX) {
            super(activity);
            this.anchorX = anchorX;
            pointerHeight = dp(7);
            setTag("home-help-popover");
            setPadding(0, pointerHeight, 0, 0);
            setElevation(dp(6));
            setClickable(true);

            TextView label = text(copy, 14, 0xfff5dfe3);
            label.setTag("home-help-copy");
            label.setLineSpacing(dp(7), 1f);
            label.setPadding(dp(16), dp(14), dp(16), dp(14));
            label.setBackground(shape(0xff352333, 0xff352333, 14,
                    0xff87586f));
            addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            float half = dp(7);
            // Pointer kept at least 21dp from each edge.
            float x = Math.max(dp(21), Math.min(getWidth() - dp(21), anchorX));
            pointer.reset();
            pointer.moveTo(x - half, pointerHeight + dp(2));
            pointer.lineTo(x, pointerHeight - dp(6));
            pointer.lineTo(x + half, pointerHeight + dp(2));
            pointer.close();
            paint.setColor(0xff352333);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(pointer, paint);

            pointer.reset();
            pointer.moveTo(x - half, pointerHeight + .5f);
            pointer.lineTo(x, pointerHeight - dp(6));
            pointer.lineTo(x + half, pointerHeight + .5f);
            paint.setColor(0xff87586f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Math.max(1, dp(1)));
            canvas.drawPath(pointer, paint);
        }
    }

    /**
     * Padlock icon: body, shackle and keyhole.
     */
    private final class PreviewLockIcon extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        PreviewLockIcon() {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() * .5f;
            float cy = getHeight() * .5f;
            ink.setColor(ROSE);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(dp(2));
            ink.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawRoundRect(cx - dp(10), cy - dp(1),
                    cx + dp(10), cy + dp(12), dp(3), dp(3), ink);
            canvas.drawArc(cx - dp(6), cy - dp(12),
                    cx + dp(6), cy, 180f, 180f, false, ink);
            canvas.drawLine(cx - dp(6), cy - dp(6),
                    cx - dp(6), cy - dp(1), ink);
            canvas.drawLine(cx + dp(6), cy - dp(6),
                    cx + dp(6), cy - dp(1), ink);
            canvas.drawLine(cx, cy + dp(4), cx, cy + dp(6), ink);
        }
    }

    // kind 0 draws a house, 1 a grid, 2 a download arrow, 3 a sheet with lines, anything else a person.
    private final class NavigationIcon extends View {
        final int kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        NavigationIcon(int kind) {
            super(activity);
            this.kind = kind;
            paint.setColor(kind == 0 ? 0xffefb2a2 : 0xffb7a7ad);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        @Override protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            Path p = new Path();
            if (kind == 0) {
                p.moveTo(3, 10); p.lineTo(12, 3); p.lineTo(21, 10);
                p.lineTo(21, 21); p.lineTo(15, 21); p.lineTo(15, 14);
                p.lineTo(9, 14); p.lineTo(9, 21); p.lineTo(3, 21); p.close();
                canvas.drawPath(p, paint);
            } else if (kind == 1) {
                for (int x : new int[]{3, 14}) for (int y : new int[]{3, 14})
                    canvas.drawRoundRect(x, y, x + 7, y + 7, 2, 2, paint);
            } else if (kind == 2) {
                canvas.drawLine(12, 3, 12, 14, paint);
                p.moveTo(8, 10); p.lineTo(12, 14); p.lineTo(16, 10);
                canvas.drawPath(p, paint);
                p.reset(); p.moveTo(4, 16); p.lineTo(4, 21); p.lineTo(20, 21); p.lineTo(20, 16);
                canvas.drawPath(p, paint);
            } else if (kind == 3) {
                canvas.drawRoundRect(5, 3, 19, 21, 3, 3, paint);
                for (int y : new int[]{8, 12, 16}) canvas.drawLine(9, y, y == 16 ? 12 : 15, y, paint);
            } else {
                canvas.drawCircle(12, 8, 4, paint);
                p.moveTo(4, 21); p.lineTo(4, 19);
                p.cubicTo(4, 8.333f, 20, 8.333f, 20, 19);
                p.lineTo(20, 21);
                canvas.drawPath(p, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Picture placeholder icon: frame, mountains and sun, drawn in a 24-unit box centred in the
     * view.
     */
    private final class CoverRetryIcon extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mountain = new Path();

        CoverRetryIcon() {
            super(activity);
            ink.setColor(0xffdfadc5);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(1.5f);
            ink.setStrokeCap(Paint.Cap.ROUND);
            ink.setStrokeJoin(Paint.Join.ROUND);

            mountain.moveTo(4f, 17f);
            mountain.lineTo(9f, 12f);
            mountain.lineTo(12f, 15f);
            mountain.lineTo(15f, 12f);
            mountain.lineTo(20f, 17f);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float box = dp(24);
            canvas.save();
            canvas.translate((getWidth() - box) / 2f, (getHeight() - box) / 2f);
            float scale = box / 24f;
            canvas.scale(scale, scale);
            canvas.drawRoundRect(3f, 4f, 21f, 20f, 4f, 4f, ink);
            canvas.drawPath(mountain, ink);
            canvas.drawCircle(15.5f, 8.5f, 1.1f, ink);
            canvas.restore();
        }
    }

    /**
     * Wrapping row of tag chips 24dp tall with 5dp gaps, each row centred.
     */
    private final class Tags extends ViewGroup {
        Tags() { super(activity); }
        void labels(List<String> labels) {
            removeAllViews();
            for (String value : labels) {
                TextView tag = text(value, 11, 0xffddc3c2);
                tag.setGravity(Gravity.CENTER);
                tag.setPadding(dp(7), dp(4), dp(7), dp(4));
                tag.setSingleLine();
                tag.setEllipsize(TextUtils.TruncateAt.END);
                tag.setBackground(shape(0xff302730, 0xff29242e, 6, 0xff66525e));
                addView(tag);
            }
        }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), x = 0, y = 0, rowHeight = dp(24);
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
                int childWidth = child.getMeasuredWidth();
                if (x > 0 && x + childWidth > width) { y += rowHeight + dp(5); x = 0; }
                x += childWidth + dp(5);
            }
            setMeasuredDimension(width, resolveSize(getChildCount() == 0 ? 0 : y + rowHeight, heightSpec));
        }
        /**
         * Fills each row greedily with the chips that fit, then centres the row.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, gap = dp(5), rowHeight = dp(24);
            int x = 0, y = 0, index = 0;
            while (index < getChildCount()) {
                int rowWidth = getChildAt(index).getMeasuredWidth(), end = index + 1;
                while (end < getChildCount() && rowWidth + gap + getChildAt(end).getMeasuredWidth() <= width) {
                    rowWidth += gap + getChildAt(end).getMeasuredWidth(); end++;
                }
                // Each row is centred horizontally.
                x = Math.max(0, (width - rowWidth) / 2);
                for (int child = index; child < end; child++) {
                    View view = getChildAt(child);
                    int itemWidth = view.getMeasuredWidth();
                    view.layout(x, y, x + itemWidth, y + rowHeight);
                    x += itemWidth + gap;
                }
                y += rowHeight + gap; index = end;
            }
        }
    }
}
