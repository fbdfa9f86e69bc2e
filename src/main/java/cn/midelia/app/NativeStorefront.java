package cn.midelia.app;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.json.JSONObject;

/**
 * Root view of the native storefront. The shown state is all mutable fields and has no
 * synchronization, so it is meant to be touched from the UI thread only.
 */
final class NativeStorefront extends FrameLayout {

    // Saved list position and loaded item limit for one feed.
    private static final class FeedViewport {
        /**
         * Adapter position of the first visible row when the viewport was saved.
         */
        final int first;
        /**
         * Pixel offset of that row's top edge, used with the first position to restore the exact
         * scroll.
         */
        final int top;
        /**
         * Number of items loaded at save time, so a restore can reload enough items to reach the
         * first position.
         */
        final int limit;

        FeedViewport(int first, int top, int limit) {
            this.first = first;
            this.top = top;
            this.limit = limit;
        }
    }
    private static final int BG = 0xff1d1a23;
    private static final int ROSE = 0xffe9bacd;
    private static final int TEXT = 0xfff8eeea;
    private static final int MUTED = 0xffb9abb0;
    /**
     * Multiplier applied to the number part of catalog count copy, so the digits are drawn 18%
     * larger than the 12sp label text around them.
     */
    private static final float CATALOG_COUNT_NUMBER_SCALE = 1.18F;
    private static final int CATALOG_COUNT_SP = 12;
    /**
     * The three home section headings in one newline-separated string, in order: latest albums,
     * featured videos, search results.
     */
    private static final String HOME_HEADINGS = "最新图集\n精彩视频\n搜索结果";
    /**
     * Sample count copy built from a four-digit number and the same label that is shown, used to
     * measure the widest count text so the count label keeps a steady width as values change.
     */
    private static final CharSequence CATALOG_COUNT_MEASURE = catalogCountCopy("8888", "图集");
    /**
     * Detail cover handoff and the media wait delay are both 180 ms.
     */
    private static final long DETAIL_COVER_HANDOFF_MS = 180L;
    private static final long MEDIA_WAIT_DELAY_MS = 180L;
    /**
     * Upper bound on waiting for a media cover: 3200 ms, far longer than the 180 ms reveal delay.
     */
    private static final long MEDIA_COVER_WAIT_MS = 3200L;
    /**
     * Sort waits use a longer delay than the author sort wait (260 ms against 180 ms).
     */
    private static final long SORT_WAIT_DELAY_MS = 260L;
    private static final long AUTHOR_SORT_WAIT_DELAY_MS = 180L;
    private final Activity activity;
    private final String authorName;
    private final boolean detailOnly;
    private final Typeface editorial;
    private final Handler ui;
    private final HashSet<String> cart;
    private final HashSet<String> pendingAdds;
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
    private int firstPosition;
    private int firstTop;
    private boolean restoreList;
    private int restoreDetailY;
    private int restoreGallery;
    /**
     * When true, the searchOrigin fields hold the list position, sort, media and limit from before
     * search began.
     */
    private boolean searchOriginSaved;
    private int searchOriginFirst;
    private int searchOriginTop;
    private String searchOriginSort;
    private String searchOriginMedia;
    private int searchOriginLimit;
    private int previousFirst;
    private int previousTop;
    private int scrollState;
    private boolean stickyVisible;
    private String owner;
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
    private boolean dispatchingFeedSelection;
    private View helpAnchor;
    private View authorSuggestion;
    private boolean closed;
    private ViewTreeObserver.OnPreDrawListener detailReady;
    private ViewTreeObserver detailReadyObserver;
    private boolean holdingHomeFirstFrame;
    private boolean cachedRevealPosted;
    private boolean detailSwipeFromNavigation;
    private NativePageSwipeBack detailSwipe;
    private ValueAnimator detailSwipeExit;
    private Drawable detailSwipeRootBackground;
    private MediaCoverPreparation mediaCoverPreparation;
    private boolean mediaSwitchPending;
    private boolean mediaWaitScheduled;
    /**
     * Starts true so the search bar is placed on the first layout pass.
     */
    private boolean searchPlacementPending = true;
    private int searchTravel;
    /**
     * NaN means no search target position has been set yet, which a plain 0 could not express.
     */
    private float searchTarget = Float.NaN;
    private boolean searchHeld;
    private boolean keyboardSearchTracking;
    private boolean keyboardOpen;
    private NativeGrowthPanel purchaseOrderPrompt;
    private TextView purchaseOrderCopy;
    private NativeCatalog.Product orderPromptProduct;
    private boolean orderPromptFromList;
    private boolean orderPromptConfirmed;
    private boolean orderPromptClaim;
    private long orderTime;
    private long orderTimeMark;
    private boolean localOrderDisplayReady;
    private JSONObject welfareSnapshot;
    private JSONObject displayDownloadStates;
    private JSONObject displayWelfareDownloads;
    private NativeWelfarePanel listWelfare;
    private NativeCatalog.Product listWelfareProduct;
    private NativeWelfarePanel detailWelfare;
    private NativeWelfarePanel associatedOrigin;
    private AssociatedDetail associatedReturn;
    private boolean associatedBusy;
    private String associatedToken;
    /**
     * Generation counter for associated detail requests.
     */
    private int associatedGeneration;
    private boolean associatedAwaitingOwnership;
    private boolean restoringAssociatedRules;
    private final HashSet<String> cartFeedback;
    private final Set<String> ownedProducts;
    private final Set<String> purchasedProducts;
    private final Set<String> displayOwnedProducts;
    private final Set<String> displayWelfareClaims;
    private final HashSet<String> welfareQueuedReads;
    private final HashSet<String> welfareReads;
    /**
     * Weak keys let a view be garbage-collected without first unbinding its welfare product.
     */
    private final WeakHashMap<View, NativeCatalog.Product> welfareBindings;
    private String welfareRevisionOwner;
    /**
     * welfareRevision and welfareReadGeneration are 64-bit, so they do not overflow in practice.
     */
    private long welfareRevision;
    private long welfareReadGeneration;

    private boolean cartUnderlayShown;

    private long ownershipLastRequest;
    private boolean ownershipReadPending;

    private final Runnable claimExpiryReached;


    private int lastCount;
    private boolean lastLoading;
    private boolean businessReady;
    private boolean cartReady;
    private String reportedAuthorSort;
    private boolean selectingFeed;
    private Runnable authorMetadataObserver;
    private boolean ownershipVerified;
    private boolean redeemBusy;
    private JSONObject pointsState;
    private TextView pointsBalance;
    private TextView pointsAction;
    private TextView pointsCost;
    private TextView toast;
    private final Runnable hideToast;
    private HorizontalScrollView previewStrip;
    private int galleryIndex;
    private String paintedFeed;
    private View topLanding;
    private final NativeFeedHorizon feedHorizon;
    private int nextFeedLimit;
    /**
     * Insertion order is kept, so saved feed viewports iterate in the order their feeds were first
     * stored.
     */
    private final LinkedHashMap<String, FeedViewport> feedPositions;
    private final Runnable revealMediaWait;
    private final Runnable revealSortWait;
    private boolean manualSortPending;
    private boolean sortWaitScheduled;
    private String sortViewportSort;
    private String sortViewportMedia;
    private int sortEndReserve;
    private int sortViewportOffset;
    private int sortViewportPosition;
    private int sortViewportFirst;
    private int sortViewportTop;
    private boolean sortViewportTrackCurrent;
    private boolean sortViewportPending;
    private boolean sortViewportLayoutPending;
    private boolean sortViewportRepositioned;
}
