/*
 * Builds the storefront feed screen entirely in code. A ListView carries a header (notice bar,
 * brand hero, search slot and feed heading) and a footer (status line, empty-video panel and
 * suggestion row). A floating search bar, a bottom tab bar, a toast and a scroll-to-top button are
 * layered over the list. The constructor wires these views to listeners that hand search, media
 * and sort changes, retry and paging to the catalog, and navigation to the host. A saved Bundle
 * restores query, media, sort, scroll position and feed limits before the catalog starts. In
 * detail-only mode the feed stays hidden and the catalog is not started.
 */
package cn.midelia.app;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

// Storefront screen: the feed list with its header, search bar, footer and bottom navigation.
final class NativeStorefront extends FrameLayout {
    /**
     * When true, the toast fade and footer clicks do nothing.
     */
    private boolean closed;
    /**
     * While true, the scroll-to-top button's visibility condition returns false, and a touch drag
     * that starts sets keyboardSearchTracking.
     */
    private boolean keyboardOpen;
    /**
     * Set to true when a touch drag begins while the keyboard is open; the shown code never clears
     * it.
     */
    private boolean keyboardSearchTracking;
    /**
     * Last state reported by the scroll listener; onScroll uses it so the search bar is moved with
     * animation only while a drag or fling is underway.
     */
    private int scrollState;
    /**
     * Product open in detail, or null. While it is non-null, footer clicks and the scroll-to-top
     * action do nothing, and the home tab closes the detail instead of scrolling.
     */
    private NativeCatalog.Product selected;
    /**
     * Starts true, so the pre-draw listener keeps placing the search bar until the list has laid
     * out rows and no restore is pending.
     */
    private boolean searchPlacementPending = true;
    private String paintedFeed;
    private final TextView[] tabs;
    private final Map<String, Object> listClaims;
    private final HashSet<String> cart;
    private final HashSet<String> pendingAdds;
    private final HashSet<String> pendingHomeNotices;
    private final HashSet<String> cartFeedback;
    private String owner;
    private String ownershipError;
    private final Set<String> displayOwnedProducts;
    private final Set<String> displayWelfareClaims;
    private long ownershipLastRequest;
    private final Runnable claimExpiryReached;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whatever
     * thread posts it.
     */
    private final Handler ui;
    /**
     * Fades the toast to zero alpha over 240 ms while sliding it 5 dp down. It then sets INVISIBLE
     * rather than GONE, so the toast keeps its place in the layout.
     */
    private final Runnable hideToast;
    private final Set<String> ownedProducts;
    private final Set<String> purchasedProducts;
    private final HashSet<String> welfareReads;
    private final HashSet<String> welfareQueuedReads;
    /**
     * Weak keys, so an entry does not keep a row view alive after the list lets go of it.
     */
    private final WeakHashMap<View, NativeCatalog.Product> welfareBindings;
    private String welfareRevisionOwner;
    /**
     * Starts at Long.MIN_VALUE, below any other long value.
     */
    private long welfareRevision;
    /**
     * -1 means no gallery index; the saved value is also read with -1 as its default.
     */
    private int restoreGallery;
    private final NativeFeedHorizon feedHorizon;
    /**
     * Starts at 20 rows. On restore it is taken from feedHorizon, not straight from the Bundle.
     */
    private int nextFeedLimit;
    /**
     * Defaults of 20 rows, image media and default sort match what the constructor uses when there
     * is no saved state.
     */
    private int searchOriginLimit;
    private String searchOriginMedia;
    private String searchOriginSort;
    private final Runnable revealMediaWait;
    private final Runnable revealSortWait;
    private boolean lastLoading;
    private final LinkedHashMap<String, FeedViewport> feedPositions;
    private final boolean detailOnly;
    private final Activity activity;
    private final Host host;
    /**
     * Bundle passed to the constructor; set to null in detail-only mode.
     */
    private Bundle saved;
    /**
     * Never null. Empty means the home storefront; any other value switches the header to the
     * author layout.
     */
    private final String authorName;
    private final Typeface editorial;
    private final NativeImages images;
    private final NativeCatalog catalog;
    private final LinearLayout shell;
    private final FrameLayout pages;
    private final ListView list;
    private final LinearLayout header;
    private final LinearLayout noticeBar;
    private final TextView notice;
    private final TextView noticeBody;
    private final NativeNoticeStyle noticeStyle;
    private final FrameLayout searchSlot;
    private final SearchBar searchForm;
    private final EditText search;
    private final TextView clearSearch;
    private final TextView title;
    private final NativeMediaSwitch mediaButton;
    private final TextView total;
    private final TextView sortButton;
    private View helpAnchor;
    private LinearLayout connectionPanel;
    private final TextView footer;
    private final LinearLayout footerBox;
    private final LinearLayout videoEmpty;
    private View authorSuggestion;
    private View topLanding;
    private final FeedAdapter adapter;
    private NativeTabBar authorNavigation;
    private final NativeTabBar bottomNav;
    private TextView toast;
    /**
     * Adapter position and pixel offset of the first visible row, read from saved state together
     * with restoreList.
     */
    private int firstPosition;
    private int firstTop;
    /**
     * True only when the constructor received saved state. While it is set, onScroll never
     * animates the search bar and the pre-draw listener keeps placing it.
     */
    private boolean restoreList;
    private boolean stickyVisible;
    private int restoreDetailY;
    private boolean searchOriginSaved;
    private int searchOriginFirst;
    private int searchOriginTop;
    /**
     * Null in detail-only mode, so any use must check for null.
     */
    private final NativeScrollTop scrollTop;

    /**
     * TextView that refits its text size to the width offered in each measure pass.
     */
    private final class FittedCopy extends TextView {
        /**
         * Size given at construction. It is passed to fitCaption on every measure instead of the
         * current text size, so each fit starts from the same value.
         */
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
            // An UNSPECIFIED width carries no usable size, so fitting is skipped. Otherwise the
            // width passed excludes padding and is at least 1: a 300 px spec with 12 px padding on
            // each side fits to 276 px, and a spec narrower than its padding gives 1 rather than
            // zero or a negative width.
            if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) {
                fitCaption(this, getText(), nominalSp,
                        Math.max(1, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()));
            }
            // Runs after fitting, so the measurement uses the adjusted text size.
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Draws a magnifier glyph scaled to the view's size; it is 21 dp square where it is added
     * below.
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
            // The circle is centred at 42% of width and height, with a radius of 28% of the width.
            // The handle runs diagonally from 65% to 91%. For a 21 px view this gives centre 8.82,
            // radius 5.88, and a line from 13.65 to 19.11, which stays inside the view.
            canvas.drawCircle(getWidth() * 0.42F, getHeight() * 0.42F, getWidth() * 0.28F, paint);
            canvas.drawLine(getWidth() * 0.65F, getHeight() * 0.65F,
                    getWidth() * 0.91F, getHeight() * 0.91F, paint);
        }
    }

    /**
     * Immutable record of the first visible position, its top offset and the feed limit.
     */
    private static final class FeedViewport {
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
     * Builds the whole view tree in one pass. The catalog is created before any listener that
     * reads it, and the header and footer are added to the list before the adapter is set. Saved
     * state is applied before the catalog starts.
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
        claimExpiryReached = this::refreshClaimExpiry;
        ui = new Handler(Looper.getMainLooper());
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
        // Any revision compared against this start value is greater than or equal to it.
        welfareRevision = Long.MIN_VALUE;
        restoreGallery = -1;
        feedHorizon = new NativeFeedHorizon();
        nextFeedLimit = 20;
        searchOriginLimit = 20;
        searchOriginMedia = "image";
        searchOriginSort = "default";
        revealMediaWait = this::showMediaWait;
        revealSortWait = this::showSortWait;
        lastLoading = true;
        // Remembers the scroll position of the eight most recently used feeds.
        feedPositions = new LinkedHashMap<String, FeedViewport>(8, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, FeedViewport> eldest) {
                // The map is in access order (third constructor argument true), so reading a feed
                // moves it to the newest end. The entry evicted is therefore the least recently
                // used, not the first inserted. The check runs after each put, so the size never
                // stays above 8.
                return size() > 8;
            }
        };
        this.detailOnly = detailOnly;
        this.activity = activity;
        this.host = host;
        saved = state;
        // Null is turned into an empty name so the many isEmpty checks below cannot throw.
        this.authorName = authorName == null ? "" : authorName;
        setBackground(new NativeCatalogMaterial.Background());
        setClickable(true);
        Typeface loadedEditorial;
        // Typeface.createFromAsset throws a RuntimeException when the font asset cannot be loaded;
        // the screen then uses the bold serif family.
        try {
            loadedEditorial = Typeface.createFromAsset(activity.getAssets(),
                    "site/editorial-title.ttf");
        } catch (RuntimeException ignored) {
            loadedEditorial = Typeface.create("serif", Typeface.BOLD);
        }
        editorial = loadedEditorial;
        // Author covers are created here only for the home storefront (neither detail-only nor
        // author) and only when the caller passed none.
        if (authorCovers == null && !detailOnly && this.authorName.isEmpty()) {
            authorCovers = new NativeImages.AuthorCovers(activity);
        }
        images = new NativeImages(source, authorCovers, previewMemory);
        // catalogChanged is the catalog's change callback. The catalog is the query, media and
        // sort state read throughout the listeners below.
        catalog = new NativeCatalog(activity, host, this::catalogChanged,
                this.authorName, authorCache);

        shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        // The shell fills this frame. pages gets height 0 with weight 1, so it takes all the
        // height left by the connection panel added after it.
        addView(shell, new FrameLayout.LayoutParams(-1, -1));
        pages = new FrameLayout(activity);
        shell.addView(pages, new LinearLayout.LayoutParams(-1, 0, 1));
        list = new NativeFeedFrame(activity);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setClipToPadding(false);
        int listInset = dp(16);
        // 16 dp side insets and 12 dp at the bottom, with no top inset so the header sits flush.
        // Padding is not clipped, so rows scroll through the bottom inset.
        list.setPadding(listInset, 0, listInset, dp(12));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AppScrollStyle.apply(list);

        // Header: notice bar and brand hero, search slot and feed heading.
        header = column();
        header.setPadding(0, dp(6), 0, 0);
        LinearLayout hero = column();
        hero.setBackground(new HeroSurface());
        // Clips the hero's children to the outline of its background.
        hero.setClipToOutline(true);
        noticeBar = new LinearLayout(activity);
        noticeBar.setGravity(Gravity.CENTER_VERTICAL);
        noticeBar.setPadding(dp(14), 0, dp(14), 0);
        notice = text("• 站点公告", 12, -463126);
        notice.setGravity(Gravity.CENTER_VERTICAL);
        noticeBody = new NativeMarqueeText(activity);
        noticeBody.setTextSize(12);
        noticeBody.setTextColor(-463126);
        noticeBody.setGravity(Gravity.CENTER_VERTICAL);
        // A TextView's marquee scrolling runs only while the view is selected.
        noticeBody.setSelected(true);
        // Zero width with weight 1 gives the body all the bar's width left after the label and the
        // 12 dp gap.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(0, -1, 1);
        bodyParams.leftMargin = dp(12);
        noticeBar.addView(notice, new LinearLayout.LayoutParams(-2, -1));
        noticeBar.addView(noticeBody, bodyParams);
        hero.addView(noticeBar, new LinearLayout.LayoutParams(-1, dp(40)));
        View noticeRule = new View(activity);
        noticeRule.setBackgroundColor(419418827);
        hero.addView(noticeRule, new LinearLayout.LayoutParams(-1, dp(1)));
        noticeStyle = new NativeNoticeStyle(noticeBar, notice, noticeBody, noticeRule);
        LinearLayout heroContent = new LinearLayout(activity);
        heroContent.setGravity(Gravity.CENTER_VERTICAL);
        heroContent.setPadding(dp(18), dp(20), dp(18), dp(18));
        LinearLayout brandPanel = column();
        TextView brandSubtitle =
                new FittedCopy("收藏每一份东方想象", 12, -1063485, 1);
        brandSubtitle.setTypeface(editorial);
        brandPanel.addView(brandSubtitle, new LinearLayout.LayoutParams(-1, -2));
        TextView brand = new FittedCopy("国风灵感\n美图图集", 30, -463126, 2);
        brand.setTag("home-brand");
        brand.setTypeface(editorial);
        brand.setLineSpacing(dp(2), 1);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(-1, -2);
        brandParams.topMargin = dp(10);
        brandPanel.addView(brand, brandParams);
        // Weights 1 and 1.12 split the width left after the rule and its margins. For 212 px
        // remaining, the brand panel gets about 100 px and the promise panel about 112 px.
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
        // Reserves 54 dp inside the header. The real search bar is added to pages above the list,
        // so it can float over the rows while the slot keeps its place in the scrolling header.
        searchSlot = new FrameLayout(activity);
        LinearLayout.LayoutParams searchSlotParams =
                new LinearLayout.LayoutParams(-1, dp(54));
        searchSlotParams.topMargin = dp(12);
        searchSlotParams.bottomMargin = dp(6);
        header.addView(searchSlot, searchSlotParams);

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
        search.setTextColor(-463126);
        search.setHintTextColor(-4609104);
        search.setHint("搜索角色、作品、标签");
        search.setBackgroundColor(Color.TRANSPARENT);
        search.setPadding(0, 0, dp(3), 0);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ((NativeFloatingInput) search).prepare(false);
        searchForm.addView(search, new LinearLayout.LayoutParams(0, -1, 1));
        clearSearch = NativeSearchInteraction.clearButton(activity, "清空搜索并返回");
        clearSearch.setVisibility(View.GONE);
        clearSearch.setOnClickListener(v -> clearSearch());
        searchForm.addView(clearSearch,
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The clear button stays visible while the field has text or the catalog has a non-empty
        // query, so a committed search can still be cleared after the field is emptied.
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
        // The keyboard's search action submits just like the button. Returning true consumes it;
        // any other action returns false and keeps its default handling.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
                return true;
            }
            return false;
        });

        LinearLayout row = new HomeHeading();
        row.setGravity(Gravity.CENTER_VERTICAL);
        title = text("最新图集", 22, -463126);
        title.setTypeface(editorial);
        title.setSingleLine(true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(title, new LinearLayout.LayoutParams(-2, dp(44)));

        mediaButton = new NativeMediaSwitch(activity);
        mediaButton.setContentDescription("切换到视频");
        mediaButton.setOnClickListener(v -> switchMedia());
        row.addView(mediaButton, new LinearLayout.LayoutParams(dp(28), dp(44)));

        total = text("", 12, -4609104);
        total.setTypeface(editorial);
        total.setGravity(Gravity.CENTER);
        total.setSingleLine(true);
        row.addView(total,
                new LinearLayout.LayoutParams(0, dp(38), 1));

        // The home screen uses a plain button; author screens use AuthorSortButton. Both get the
        // same tag, typeface, size and click handler below.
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
        // On the home screen a tap on the title is forwarded to the media switch. The title is not
        // focusable, so keyboard focus never lands on it.
        if (this.authorName.isEmpty()) {
            title.setOnClickListener(v -> mediaButton.performClick());
            title.setFocusable(false);
            title.setDefaultFocusHighlightEnabled(false);
        }
        // Author layout: the hero, media switch and help are hidden. A view can have only one
        // parent, so title, count and sort are removed from the row, and the row is removed from
        // the header before AuthorHeading is inserted at index 0.
        if (!this.authorName.isEmpty()) {
            hero.setVisibility(View.GONE);
            mediaButton.setVisibility(View.GONE);
            help.setVisibility(View.GONE);
            title.setText(this.authorName);
            title.setTextSize(22);
            title.setTextColor(-463126);
            title.setSingleLine(true);
            title.setHorizontallyScrolling(false);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // The title shrinks from 22 sp to 16 sp in 1 sp steps before long names are cut with
            // an ellipsis.
            title.setAutoSizeTextTypeUniformWithConfiguration(16, 22, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            title.setContentDescription(this.authorName);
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
            // Changes the params object already attached to the search slot, so the smaller 8 dp
            // margin applies on the slot's next layout.
            searchSlotParams.topMargin = dp(8);
            header.addView(new AuthorHeading(), 0,
                    new LinearLayout.LayoutParams(-1, dp(52)));
            searchIcon.setVisibility(View.GONE);
            search.setHint("搜索作者作品");
            search.setTextSize(14);
            TextView backButton = text("← 返回分类", 14, -1459507);
            backButton.setGravity(Gravity.CENTER);
            backButton.setPadding(0, 0, dp(8), 0);
            backButton.setOnClickListener(view -> {
                hideKeyboard();
                host.navigate("category-return");
            });
            // The back button goes in at index 0 and its rule at index 1. The bar then reads back,
            // rule, hidden icon, input, clear and submit.
            searchForm.addView(backButton, 0,
                    new LinearLayout.LayoutParams(dp(99), -1));
            View backRule = new View(activity);
            backRule.setBackgroundColor(1081036900);
            LinearLayout.LayoutParams backRuleParams =
                    new LinearLayout.LayoutParams(dp(1), dp(30));
            backRuleParams.rightMargin = dp(9);
            searchForm.addView(backRule, 1, backRuleParams);
        }

        connectionPanel = makeConnectionPanel();
        connectionPanel.setVisibility(GONE);
        // The header takes focus in touch mode so the search input does not hold focus when the
        // screen opens.
        header.setFocusableInTouchMode(true);
        header.requestFocus();
        // Header and footer are added before setAdapter. ListView wraps the adapter when it has
        // headers, and older platform versions required this order. The false argument keeps both
        // from being selectable.
        list.addHeaderView(header, null, false);

        footer = text("正在读取作品…", 13, -4609104);
        footer.setGravity(Gravity.CENTER);
        footer.setMinHeight(dp(64));
        footer.setPadding(dp(12), dp(10), dp(12), dp(10));
        // Checked in this order. An error triggers a retry unless a load is running. A cached feed
        // is revealed if there is one. Otherwise, when idle, the catalog loads the next page,
        // except in one case that switches to the image feed.
        footer.setOnClickListener(v -> {
            if (closed || !isShown() || selected != null || catalog == null) return;
            if (!catalog.error.isEmpty()) {
                if (!catalog.busy()) catalog.retry();
                return;
            }
            if (revealCachedFeed(false)) {
                return;
            }
            if (!catalog.busy()) {
                // Example: on the home screen, with no query, no products and media "video", a tap
                // switches to the image feed with the current sort instead of paging an empty
                // video feed.
                if (this.authorName.isEmpty() && catalog.query.isEmpty()
                        && catalog.products.isEmpty() && "video".equals(catalog.media)) {
                    selectFeed("image", catalog.sort);
                } else catalog.next();
            }
        });
        footerBox = column();
        footerBox.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        videoEmpty = makeVideoEmpty();
        footerBox.addView(videoEmpty, new LinearLayout.LayoutParams(-1, -2));
        videoEmpty.setVisibility(GONE);
        LinearLayout hint = new LinearLayout(activity);
        hint.setGravity(Gravity.CENTER_VERTICAL);
        hint.setPadding(dp(8), 0, dp(8), 0);
        hint.addView(text("还没找到想看的作品？", 12, -4609104),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView hintAction = text("建议上架  ›", 13, -1459507);
        hintAction.setGravity(Gravity.CENTER_VERTICAL);
        hint.addView(hintAction, new LinearLayout.LayoutParams(-2, -1));
        hint.setContentDescription("建议上架作品");
        hint.setFocusable(true);
        hint.setDefaultFocusHighlightEnabled(false);
        hint.setForeground(null);
        hint.setLongClickable(false);
        // Both states are transparent, so a press shows no background highlight.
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
        topLanding = NativeScrollTop.landingSpace(footerBox, 0, 34);
        topLanding.setVisibility(GONE);
        list.addFooterView(footerBox, null, false);
        adapter = new FeedAdapter();
        list.setAdapter(adapter);
        pages.addView(list, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams searchParams =
                new FrameLayout.LayoutParams(-1, dp(54), Gravity.TOP);
        searchParams.leftMargin = searchParams.rightMargin = dp(16);
        pages.addView(searchForm, searchParams);
        // The bar is 54 dp tall, so moving it 64 dp up places it 10 dp above the top of pages,
        // fully hidden until positionSearch moves it.
        searchForm.setTranslationY(-dp(64));
        // Any relayout of the header moves the search bar again, without animation.
        header.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) ->
                positionSearch(false));
        // Returning false cancels this draw, so no frame is shown until settleSortViewport returns
        // true.
        pages.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (!settleSortViewport()) return false;
            if (searchPlacementPending && isShown()) {
                positionSearch(false);
                // Keep placing the search bar until the list has laid out rows and no restore is pending.
                if (!restoreList && list.getChildCount() > 0) searchPlacementPending = false;
            }
            return true;
        });
        // Row and SingleResult views are released through recycle() when the list moves them to
        // its scrap heap; other views are left alone.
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
                // Images are bound and more rows are requested only once scrolling stops, as well
                // as from each onScroll call.
                if (newState == SCROLL_STATE_IDLE) {
                    bindVisibleImages();
                    loadAhead();
                }
            }
            @Override public void onScroll(AbsListView view, int first, int visible,
                                           int count) {
                if (catalog == null) return;
                // Animation is used only while a drag or fling is underway, the screen is shown
                // and no restore is pending; in every other case the bar is placed directly.
                positionSearch(scrollState != SCROLL_STATE_IDLE
                        && isShown() && !restoreList);
                queueVisibleWelfareReads();
                loadAhead();
            }
        });
        // Added after pages in the vertical shell, so the panel sits below the page area and takes
        // only its own height.
        shell.addView(connectionPanel, new LinearLayout.LayoutParams(-1, -2));
        // Tab index 3 for detail-only, 0 for home and 1 for author screens. Every key hides the
        // keyboard first. Only the home screen handles "home" itself: it closes an open detail, or
        // scrolls to the top when no detail is open.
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
        toast = text("", 14, -463126);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(dp(18), dp(12), dp(18), dp(12));
        // The toast is 88 dp above the bottom with 24 dp side margins and starts INVISIBLE. The
        // polite live region lets accessibility services announce new text without interrupting.
        toast.setBackground(shape(-12046012, -13229263, 18, -7578508));
        toast.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        toast.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(-2, -2,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        toastParams.bottomMargin = dp(88);
        toastParams.leftMargin = toastParams.rightMargin = dp(24);
        addView(toast, toastParams);

        // Without saved state the feed starts with an empty query, image media and default sort.
        String query = state == null ? "" : state.getString("nativeQuery", "");
        String media = state == null ? "image" : state.getString("nativeMedia", "image");
        String sort = state == null ? "default" : state.getString("nativeSort", "default");
        search.setText(query);
        if (state != null) {
            firstPosition = state.getInt("nativeFirst");
            firstTop = state.getInt("nativeTop");
            restoreList = true;
            stickyVisible = state.getBoolean("nativeSticky");
            restoreDetailY = state.getInt("nativeDetailY");
            restoreGallery = state.getInt("nativeGallery", -1);
            searchOriginSaved = state.getBoolean("nativeSearchOriginSaved");
            searchOriginFirst = state.getInt("nativeSearchOriginFirst");
            searchOriginTop = state.getInt("nativeSearchOriginTop");
            searchOriginMedia = state.getString("nativeSearchOriginMedia", media);
            searchOriginSort = state.getString("nativeSearchOriginSort", sort);
            // The saved limit passes through feedHorizon, and nextFeedLimit is read back from it.
            // The next limit is therefore whatever feedHorizon holds after restore, not the raw
            // saved value.
            feedHorizon.restore(state.getInt("nativeFeedLimit", 20));
            nextFeedLimit = feedHorizon.limit();
            searchOriginLimit = state.getInt("nativeSearchOriginLimit", 20);
            // Called with the restored first position before any rows exist.
            ensurePresentedPosition(firstPosition);
        }
        if (detailOnly) {
            // Detail-only mode hides the feed and does not start the catalog.
            list.setVisibility(INVISIBLE);
            searchForm.setVisibility(INVISIBLE);
            // Saved state is dropped in this mode.
            saved = null;
        } else catalog.start(query, media, sort, seed, ready);
        // Attached only for feed screens. The button's visibility condition is false while the
        // keyboard is open. Its action does nothing while a detail is open; otherwise it hides the
        // keyboard, releases the sort viewport and then jumps the list to the top.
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
        // Runs after the tab bar and scroll-to-top button exist.
        insetBottomNavigation();
        trace("CREATED");
    }
}
