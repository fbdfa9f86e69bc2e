/*
 * Shows a two-column list of author names for two media kinds, "image" and "video", with a search
 * filter, long-press favorites pinned first, and an author page stacked above the list. load reads
 * the media's JSON copy on the single disk thread, then asks the host for the network directory.
 * receive parses and caches the reply off the UI thread and posts it back, dropping it once
 * requestGeneration has moved on. paintNames filters the chosen media's names into the list the
 * pair adapter draws and restores that media's scroll anchor. An author page stays hidden until
 * its first frame is ready, then slides in; close() cancels requests, timers and the disk thread.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** 图集/视频作者分类目录：锚定切换，收藏置顶，作者目录持久缓存 */
final class NativeCategories extends FrameLayout {
    private final Activity activity;
    private final NativeImages.Source pictures;
    private final NativeStorefront.Host host;
    private final NativeImages.PreviewMemory previewMemory;
    private final LinearLayout directory;
    private final ListView list;
    private final Authors adapter = new Authors();
    /**
     * Filtered, favorite-first names the adapter currently draws; paintNames compares each new
     * result against it and skips notifying the adapter when nothing changed.
     */
    private final ArrayList<String> visible = new ArrayList<>();
    /**
     * Favorites among the drawn names at the last redraw, kept so that toggling a favorite forces
     * a redraw even when the visible order stays the same.
     */
    private final HashSet<String> drawnFavorites = new HashSet<>();
    private final TextView heading;
    private final NativeMediaSwitch switcher;
    private final TextView intro;
    private final EditText filter;
    private final TextView clear;
    private final TextView status;
    private final FrameLayout statusSlot;
    private final FrameLayout listArea;
    private final NativeTabBar nav;
    private final FrameLayout directoryNavigation;
    private TextView toast;
    private NativeStorefront author;
    private NativePageSwipeBack authorSwipe;
    /**
     * Main-thread handler: disk-thread results, the toast timer and the author-entry timers all
     * run through it, and close() clears every pending post.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fades the toast out over 240 ms and sets it INVISIBLE at the end; after close() it does
     * nothing.
     */
    private final Runnable hideToast = () -> {
        if (this.closed) return;
        toast.animate().alpha(0f).translationY(dp(5))
            .setDuration(240L).withEndAction(() -> toast.setVisibility(INVISIBLE)).start();
    };
    /**
     * One worker thread, so cache reads, reply parsing and cache writes run one at a time in
     * submission order and stay off the UI thread.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor(work ->
        new Thread(work, "CatalogNativeAuthors"));
    /**
     * Remembered author-page sort per "media:author" key; a "default" choice is stored by removing
     * the key, so a missing key and "default" read the same.
     */
    private final SharedPreferences authorSorts;
    private String media;
    /**
     * True while code writes the filter field itself, so the TextWatcher does not treat a restored
     * or switched query as typing and reset the anchor.
     */
    private boolean settingFilter;
    /**
     * Last soft-keyboard state reported by keyboard(); swipe back cannot start while it is true,
     * and each new author page is told it.
     */
    private boolean keyboard;
    /**
     * Set by businessReady(); replayed to author pages created later.
     */
    private boolean ready;
    /**
     * Set by close(); posted callbacks and listeners check it and return early.
     */
    private boolean closed;
    /**
     * Lets settleDirectoryHeader re-select the header position at most once per placement, so it
     * cannot keep skipping frames.
     */
    private boolean headerRepositioned;
    /**
     * Negative header offset that placeDirectory still has to reach; null when no correction is
     * pending.
     */
    private Integer pendingHeaderTop;
    /**
     * Extra bottom space given to the footer so a short list can still scroll its header above the
     * top edge.
     */
    private int directoryEndReserve;
    /**
     * Counts layouts of the list; exposed through directoryLayoutRevision() so callers can tell
     * whether the list has laid out again.
     */
    private int directoryLayoutRevision;
    /**
     * Token of the in-flight host.read call, kept so it can be passed to host.cancel.
     */
    private String requestToken;
    /**
     * Advanced by each load, cancel and close; a reply whose captured generation differs is
     * dropped both before and after its disk work.
     */
    private long requestGeneration;
    /**
     * Media whose directory read is in flight; while non-null, load() refuses to start another
     * read.
     */
    private String pendingMedia;
    private boolean directoryRefresh;
    /** 最近一次读取失败的媒介；点切换或状态行即重试它。 */
    private String failedTarget;
    /**
     * Last value passed to snapshot(); handed to each newly created author page.
     */
    private JSONObject snapshot;
    /**
     * Name and media of the current author page; together they form the authorStates key
     * "media\nname".
     */
    private String authorName = "";
    private String authorMedia = "";
    /**
     * Author page created but not yet shown; cleared when it appears, fails or is cancelled.
     */
    private NativeStorefront pendingAuthor;
    /**
     * Delayed spinner, idle timeout and pre-draw check of the author entry in progress;
     * cancelAuthorEntry clears all three.
     */
    private Runnable authorEntryFeedback;
    private Runnable authorEntryTimeout;
    private ViewTreeObserver.OnPreDrawListener authorEntryLayout;
    /**
     * Saved author page states keyed by "media\nname"; access order plus removeEldestEntry keeps
     * the 128 most recently used, so inserting a 129th drops the least recently touched entry.
     */
    private final LinkedHashMap<String, Bundle> authorStates =
        new LinkedHashMap<String, Bundle>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bundle> eldest) {
            return size() > 128;
        }
    };
    /**
     * Shared by every author page this directory opens.
     */
    private final NativeCatalog.AuthorCache authorCache = new NativeCatalog.AuthorCache();
    private final NativeImages.AuthorCovers authorCovers;
    /**
     * refreshDirectory reloads the current media only when at least 30 s have passed since its
     * last request attempt.
     */
    private static final long DIRECTORY_REFRESH_MS = 30000L;
    /**
     * Author entry gives up after 24 s without progress; a metadata update from the page restarts
     * this wait.
     */
    private static final long AUTHOR_ENTRY_IDLE_TIMEOUT_MS = 24_000L;
    /**
     * Delay before the loading spinner appears, so an opening that finishes sooner shows no
     * spinner.
     */
    private static final long AUTHOR_FEEDBACK_DELAY_MS = 240L;
    /** 按账号区分的作者收藏。 */
    private final NativeAuthorFavorites favorites;
    /**
     * Account whose favorites are shown; "guest" until a snapshot names an owner.
     */
    private String favoritesOwner = "guest";
    private boolean favoritesDirty = true;
    /**
     * Card layout used at the last redraw; a change between small rows and large tiles forces
     * paintNames to redraw even if names match.
     */
    private boolean compactVideoLayout;

    /** 每个媒介独立保存搜索、位置与已读目录。 */
    private static final class DirectoryState {
        /**
         * Full deduplicated directory in server order; filtering and favorite sorting build
         * visible from it without changing it.
         */
        final ArrayList<String> names = new ArrayList<>();
        String filter = "";
        /**
         * Saved anchor: adapter position including the header row (0 means the header) and that
         * row's top pixel offset.
         */
        int first;
        int top;
        /**
         * Elapsed-realtime time of the last network request; -1 means none yet, which makes
         * refreshDirectory load at once.
         */
        long lastAttempt = -1L;
        boolean loaded;
        /**
         * cacheReading means a disk read is in flight; cacheChecked means the disk copy was
         * already tried and is not read again unless a failed request resets it.
         */
        boolean cacheReading;
        boolean cacheChecked;
        /**
         * The anchor came from a saved Bundle and is not applied yet; saveAnchor leaves it
         * untouched until names are loaded and painted.
         */
        boolean restorePending;
    }

    /**
     * Holds exactly the "image" and "video" entries created in the constructor.
     */
    private final HashMap<String, DirectoryState> states = new HashMap<>();
    private NativeAuthorReorderMotion reorder;
    /**
     * True only while toggleFavorite repaints, so paintNames keeps the reorder animation
     * toggleFavorite just began.
     */
    private boolean userReorder;

    /**
     * Builds the page without a preview memory and with a network load.
     */
    NativeCategories(Activity activity, NativeImages.Source pictures, NativeStorefront.Host host,
        Bundle restore) {
        this(activity, pictures, host, restore, null);
    }

    /**
     * Same, with nativeSnapshotReady false, so construction starts a load.
     */
    NativeCategories(Activity activity, NativeImages.Source pictures, NativeStorefront.Host host,
        Bundle restore, NativeImages.PreviewMemory previewMemory) {
        this(activity, pictures, host, restore, previewMemory, false);
    }

    /**
     * Restores per-media state, builds the header, search overlay, list, footer, tab bar and
     * toast, then either reads only the disk copy or starts a load and reopens any saved author
     * page without animation.
     */
    NativeCategories(Activity activity, NativeImages.Source pictures, NativeStorefront.Host host,
        Bundle restore, NativeImages.PreviewMemory previewMemory, boolean nativeSnapshotReady) {
        super(activity);
        this.activity = activity;
        this.pictures = pictures;
        this.host = host;
        this.previewMemory = previewMemory;
        this.authorCovers = new NativeImages.AuthorCovers(activity);
        authorSorts = activity.getSharedPreferences("native-author-sorts-v1",
            Activity.MODE_PRIVATE);
        setBackground(new NativeBrandSurface(activity, NativeBrandSurface.Kind.PAGE));
        setClickable(true);
        states.put("image", new DirectoryState());
        states.put("video", new DirectoryState());
        media = "image";
        if (restore != null) {
            // Any saved value other than "video" falls back to "image"; per-media keys look like
            // "videoFilter", "videoFirst" and "videoTop", with 0 when missing.
            media = "video".equals(restore.getString("media")) ? "video" : "image";
            for (String mode : states.keySet()) {
                DirectoryState state = states.get(mode);
                state.filter = restore.getString(mode + "Filter", "");
                state.first = restore.getInt(mode + "First");
                state.top = restore.getInt(mode + "Top");
                // Marks the restored anchor so saveAnchor does not overwrite it with the empty
                // list's position before names arrive.
                state.restorePending = true;
            }
        }
        directory = column();
        addView(directory, new LayoutParams(-1, -1));
        // Counts every layout pass for directoryLayoutRevision().
        list = new ListView(activity) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                directoryLayoutRevision++;
            }
        };
        // Cards inside each row take focus themselves, since the adapter reports rows as disabled.
        list.setItemsCanFocus(true);
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setPadding(dp(16), 0, dp(16), dp(12));
        list.setClipToPadding(false);
        list.setOverScrollMode(OVER_SCROLL_NEVER);
        AppScrollStyle.apply(list);
        list.setClipChildren(false);
        // The reorder animation works on this list's child views.
        reorder = new NativeAuthorReorderMotion(list);
        LinearLayout body = column();
        body.setPadding(dp(17), dp(17), dp(17), dp(17));
        setFocusableInTouchMode(true);
        body.setBackground(new NativeBrandSurface(activity,
            NativeBrandSurface.Kind.CATEGORY));

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        heading = text(media.equals("video") ? "视频作者" : "图集作者", 24, 0xfffff0ef);
        Typeface title;
        // Falls back to a bold serif face if the bundled title font cannot be loaded.
        try {
            title = Typeface.createFromAsset(activity.getAssets(), "site/editorial-title.ttf");
        } catch (RuntimeException error) {
            title = Typeface.create("serif", Typeface.BOLD);
        }
        heading.setTypeface(title);
        // Letter spacing is in ems: 1/24 em at the 24 sp title size is 1 sp.
        heading.setLetterSpacing(1f / 24f);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(heading, new LinearLayout.LayoutParams(-2, dp(44)));
        switcher = new NativeMediaSwitch(activity);
        switcher.setContentDescription("video".equals(media) ? "切换到图集作者" : "切换到视频作者");
        titleRow.addView(switcher, new LinearLayout.LayoutParams(dp(32), dp(44)));
        switcher.setOnClickListener(view -> switchMedia());
        // Tapping the title acts as tapping the switch, so both run switchMedia.
        heading.setOnClickListener(view -> switcher.performClick());
        heading.setFocusable(false);
        heading.setDefaultFocusHighlightEnabled(false);
        body.addView(titleRow, new LinearLayout.LayoutParams(-1, dp(44)));
        intro = text("按作者浏览，找到喜欢的作品", 12, 0xffefd5df);
        intro.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(intro, new LinearLayout.LayoutParams(-1, dp(18)));
        LinearLayout searchBar = new LinearLayout(activity);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setPadding(dp(12), dp(3), dp(6), dp(3));
        searchBar.setBackground(shape(0x993e2b3d, 0xad2c2130, 15, 0xb28d6b80));
        searchBar.addView(new SearchIcon(), new LinearLayout.LayoutParams(dp(21), dp(21)));
        filter = new NativeFloatingInput(activity);
        filter.setInputType(InputType.TYPE_CLASS_TEXT);
        filter.setSingleLine(true);
        filter.setTextSize(14);
        filter.setTextColor(0xffffe6ed);
        filter.setHintTextColor(0xffb997a9);
        filter.setHint("搜索作者");
        filter.setContentDescription("搜索作者");
        filter.setBackgroundColor(Color.TRANSPARENT);
        filter.setPadding(dp(10), 0, 0, 0);
        filter.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ((NativeFloatingInput) filter).prepare(false);
        searchBar.addView(filter, new LinearLayout.LayoutParams(0, -1, 1));
        clear = NativeSearchInteraction.clearButton(activity, "清空作者搜索");
        clear.setOnClickListener(view -> filter.setText(""));
        searchBar.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView searchButton = text("搜索", 14, 0xfffff0ef);
        searchButton.setTypeface(title);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setBackground(NativeCatalogMaterial.button(
            getResources().getDisplayMetrics().density, 13f, true, false));
        searchButton.setOnClickListener(view -> hideKeyboard());
        searchBar.addView(searchButton, new LinearLayout.LayoutParams(dp(60), dp(40)));
        // Same 54 dp height as the floating search bar, so the bar exactly covers this
        // placeholder.
        LinearLayout.LayoutParams headerSlot = new LinearLayout.LayoutParams(-1, dp(54));
        headerSlot.topMargin = dp(12);
        // 头部里的占位，搜索栏浮在 listArea 上并跟随它的位置。
        View headerSearchSlot = new View(activity);
        body.addView(headerSearchSlot, headerSlot);
        LinearLayout headerBlock = column();
        headerBlock.setPadding(0, dp(6), 0, dp(14));
        headerBlock.addView(body);
        // Added as an unselectable list header, so the title scrolls with the names; position 0 is
        // the header and author rows start at 1.
        list.addHeaderView(headerBlock, null, false);
        status = text("正在读取分类…", 14, 0xffb9a2af);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(16), dp(18), dp(16), dp(18));
        status.setMinHeight(dp(76));
        // Retries only when no read is pending and a read has failed.
        status.setOnClickListener(view -> {
            if (pendingMedia == null && failedTarget != null) load(failedTarget, true);
        });
        statusSlot = new FrameLayout(activity);
        statusSlot.addView(status, new FrameLayout.LayoutParams(-1, -2));
        // The status line sits in the footer below any names; sizeDirectoryFooter also uses this
        // slot for the bottom reserve.
        list.addFooterView(statusSlot, null, false);
        list.setAdapter(adapter);
        listArea = new FrameLayout(activity);
        listArea.addView(list, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(-1, dp(54));
        searchParams.leftMargin = searchParams.rightMargin = dp(33);
        // The real search bar sits over the list in listArea instead of inside the header.
        listArea.addView(searchBar, searchParams);
        directory.addView(listArea, new LinearLayout.LayoutParams(-1, 0, 1));
        // Moves the bar onto the header placeholder while the header is on screen. With the sizes
        // set here the slot is 17+44+18+12 = 91 dp into body and body starts 6 dp into
        // headerBlock, so at rest the bar sits 97 dp down; scrolled 40 dp up it sits at 57 dp.
        Runnable placeSearch = () -> {
            int first = list.getFirstVisiblePosition();
            // 头部滚出后隐藏搜索栏。
            boolean inHeader = first == 0;
            searchBar.setVisibility(inHeader ? VISIBLE : INVISIBLE);
            if (inHeader) searchBar.setTranslationY(headerBlock.getTop() + body.getTop()
                + headerSearchSlot.getTop());
        };
        AbsListView.OnScrollListener repaintScroll = new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int sync, int count, int total) {
                placeSearch.run();
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // A finger drag lets NativeSearchInteraction release the field when it is empty.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    NativeSearchInteraction.releaseEmptyEditor(filter);
                }
                // 列表开始滚动即落定收藏重排动画。
                if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && reorder != null) {
                    reorder.cancel();
                }
            }
        };
        list.setOnScrollListener(repaintScroll);
        // Returning false skips this frame while settleDirectoryHeader is still adjusting the
        // list, so the header is not drawn at a wrong offset; once settled the search bar is
        // placed.
        listArea.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (!settleDirectoryHeader()) return false;
            placeSearch.run();
            return true;
        });
        // Tab bar built with 1 as its index argument; any tab choice first drops the keyboard,
        // then leaves through the host.
        nav = new NativeTabBar(activity, 1, target -> {
            hideKeyboard();
            host.navigate(target);
        });
        directoryNavigation = new FrameLayout(activity);
        nav.overlay(directoryNavigation);
        addView(directoryNavigation, new LayoutParams(-1, -1));
        // Pads the list bottom for the tab bar plus 12 dp.
        nav.insetScroll(list, dp(12));
        toast = text("", 14, 0xfffff0eb);
        toast.setGravity(Gravity.CENTER);
        toast.setPadding(dp(18), dp(12), dp(18), dp(12));
        toast.setBackground(shape(0xff483144, 0xff362331, 18, 0xff8c5c74));
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        toast.setVisibility(INVISIBLE);
        // 提示停在底部导航之上。
        LayoutParams toastParams = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toastParams.bottomMargin = dp(88);
        toastParams.leftMargin = toastParams.rightMargin = dp(24);
        addView(toast, toastParams);
        filter.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int removed, int added) { }
            // Typing cancels a pending author opening, stores the query for this media and
            // repaints with the anchor reset to the top; programmatic writes are skipped through
            // settingFilter.
            @Override public void onTextChanged(CharSequence value, int start, int removed, int added) {
                if (settingFilter) return;
                cancelPendingAuthorIntent();
                DirectoryState state = states.get(media);
                state.filter = value.toString();
                // 搜索词变化后从头显示结果。
                state.first = 0; state.top = 0;
                paintNames(true);
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        // On touch down the field takes focus and the keyboard is requested one frame later, only
        // if focus held; returning false lets the field still handle the touch normally.
        filter.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
            filter.requestFocus();
            filter.post(() -> {
                if (!filter.hasFocus()) return;
                InputMethodManager input = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                input.showSoftInput(filter, InputMethodManager.SHOW_IMPLICIT);
            });
            return false;
        });
        // The keyboard's search key only closes the keyboard; filtering already happens on every
        // keystroke.
        filter.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();
            return true;
        });
        // Shows the restored query without triggering the watcher, which would reset the restored
        // anchor.
        settingFilter = true;
        filter.setText(states.get(media).filter);
        settingFilter = false;
        // The clear button shows only when the field has text.
        clear.setVisibility(filter.length() == 0 ? GONE : VISIBLE);
        // The page itself takes focus so the search field does not start focused.
        requestFocus();
        // Favorites change callback: repaints names unless the page is closed.
        favorites = new NativeAuthorFavorites(activity, ui, () -> {
            if (closed) return;
            favoritesDirty = true;
            paintNames(false);
        });
        favorites.account(favoritesOwner);
        // With a snapshot already present the disk copy is read without a network request, since
        // no media is pending; otherwise load() runs and a saved author page is reopened
        // non-navigable, with its saved state seeded into authorStates first.
        if (nativeSnapshotReady) readDirectoryCache(media);
        else {
            load(media, false);
            if (restore != null) {
                String author = restore.getString("author", "");
                if (!author.isEmpty()) {
                    Bundle child = restore.getBundle("authorState");
                    if (child != null) authorStates.put(media + "\n" + author, child);
                    openAuthor(author, false);
                }
            }
        }
    }

    /**
     * Converts dp to pixels with rounding; for example 16 dp at density 2.625 gives 42 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Plain TextView helper with font padding turned off.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Top-left to bottom-right two-color gradient with a corner radius in dp and a 1 dp border.
     */
    private GradientDrawable shape(
        int start, int end, int radius, int stroke) {
        GradientDrawable value = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { start, end });
        value.setCornerRadius(dp(radius));
        value.setStroke(dp(1), stroke);
        return value;
    }

    /** 放大镜图标，按 24 单位的画布绘制并随 View 缩放。 */
    private final class SearchIcon extends View {
        /**
         * Round-capped 2-unit stroke; the canvas scaling in onDraw makes a 21 dp view draw it 1.75
         * dp wide.
         */
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        SearchIcon() {
            super(activity);
            ink.setColor(0xffd9a0b9);
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(2f);
            ink.setStrokeCap(Paint.Cap.ROUND);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Circle of radius 8 centred at (11, 11) plus a handle from (16.7, 16.7) to (21, 21),
            // drawn in a 24 by 24 space; the save and restore keep the scale from reaching later
            // drawing.
            int restore = canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            canvas.drawCircle(11f, 11f, 8f, ink);
            canvas.drawLine(16.7f, 16.7f, 21f, 21f, ink);
            canvas.restoreToCount(restore);
        }
    }

    /**
     * Records the current list position into the current media's state; skipped before names load
     * or while a restored anchor is still unapplied, so neither case overwrites a good anchor.
     */
    private void saveAnchor() {
        DirectoryState state = states.get(media);
        if (!state.loaded || state.restorePending) return;
        state.first = list.getFirstVisiblePosition();
        state.top = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
    }

    /**
     * Drops focus from the search field and hides the soft keyboard for this window.
     */
    private void hideKeyboard() {
        filter.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Also acts as retry. A tap while a read is pending cancels it: if the pending read was the
     * other media, the page stays put and reloads or repaints the current one; if it was a refresh
     * of the current media, the tap goes on to switch.
     */
    private void switchMedia() {
        if (closed) return;
        switcher.acknowledge();
        cancelPendingAuthorIntent();
        if (pendingMedia != null) {
            // 正在读取另一媒介时再点切换即撤销那次读取。
            boolean oppositeMedia = !pendingMedia.equals(media);
            requestGeneration++;
            if (requestToken != null) host.cancel(requestToken);
            requestToken = null;
            pendingMedia = null;
            directoryRefresh = false;
            if (oppositeMedia) {
                if (!states.get(media).loaded) load(media, true);
                else paintStatus();
                return;
            }
        }
        // 有失败时重试失败的媒介，否则切到另一媒介。
        String next = failedTarget != null ? failedTarget : "image".equals(media) ? "video" : "image";
        // Stops any fling and saves the anchor before the state changes.
        hideKeyboard();
        list.smoothScrollBy(0, 0);
        saveAnchor();
        // An already-loaded target switches at once and refreshes only if stale; otherwise it is
        // loaded, a retry counting as manual. Example: on image with video loaded and no failure,
        // commitMedia("video") runs.
        if (failedTarget == null && states.get(next).loaded) {
            commitMedia(next);
            refreshDirectory();
        } else load(next, failedTarget != null);
    }

    /**
     * Undoes an author opening that has not shown yet: cancels its timers and, when the pending
     * page is the current one, closes and removes it and forgets its name so nothing is saved for
     * it.
     */
    private void cancelPendingAuthorIntent() {
        NativeStorefront pending = pendingAuthor;
        if (pending == null) return;
        cancelAuthorEntry();
        if (pending == author) {
            authorSwipe.cancel();
            authorSwipe = null;
            pending.close();
            removeView(pending);
            author = null;
            authorName = "";
            authorMedia = "";
            authorWasPresented = false;
        }
        directory.setVisibility(VISIBLE);
    }

    /** 只保存已经呈现过的作者页状态。 */
    private boolean authorWasPresented;

    /**
     * Stores the page state under "media\nname", which also refreshes its place in the LRU order.
     */
    private void savePresentedAuthor() {
        if (author == null || !authorWasPresented) return;
        Bundle child = new Bundle();
        author.save(child);
        authorStates.put(authorMedia + "\n" + authorName, child);
    }

    /**
     * Swipe back needs no route animation, a shown author page and that page's own permission.
     */
    boolean swipeBackAvailable() {
        return authorRouteMotion == null
            && author != null && author.isShown() && author.allowsPageSwipe();
    }

    /**
     * Reloads the current media only when the page and directory are shown, nothing is pending and
     * the last attempt is 30 s old or absent; an attempt at 10 000 ms checked at 35 000 ms gives
     * 25 000 ms, so no reload.
     */
    private void refreshDirectory() {
        if (closed || !showing() || !directory.isShown() || pendingMedia != null) return;
        DirectoryState state = states.get(media);
        long current = SystemClock.elapsedRealtime();
        if (state.lastAttempt < 0L || current - state.lastAttempt >= DIRECTORY_REFRESH_MS) {
            load(media, true);
        }
    }

    /**
     * One AtomicFile per media in the app's files directory.
     */
    private AtomicFile file(String mode) {
        return new AtomicFile(new File(activity.getFilesDir(),
            "native-author-directory-" + mode + "-v1.json"));
    }

    /**
     * Accepts a root whose "mediaType" (missing means "image") equals the expected media and whose
     * "categories" holds at most 5 000 strings. One empty or over-256-character name rejects the
     * whole list; duplicates keep their first position, so ["a","b","a"] becomes [a, b].
     */
    private ArrayList<String> parse(JSONObject root,
        String expectedMedia) throws Exception {
        if (!expectedMedia.equals(root.optString("mediaType", "image")))
            throw new IOException("author media mismatch");
        JSONArray source = root.getJSONArray("categories");
        if (source.length() > 5_000) throw new IOException("too many authors");
        LinkedHashSet<String> value = new LinkedHashSet<>();
        for (int index = 0; index < source.length(); index++) {
            String name = source.getString(index);
            if (name.isEmpty() || name.length() > 256) throw new IOException("invalid author");
            value.add(name);
        }
        return new ArrayList<>(value);
    }

    /**
     * Starts a read unless closed or another read is pending. A loaded mode without manual just
     * becomes current. Otherwise the mode is marked pending, any failure is cleared, the
     * generation advances and the status repaints before disk or network work starts.
     */
    private void load(String mode, boolean manual) {
        if (closed || pendingMedia != null) return;
        DirectoryState state = states.get(mode);
        if (state.loaded && !manual) {
            commitMedia(mode);
            return;
        }
        pendingMedia = mode;
        failedTarget = null;
        directoryRefresh = mode.equals(media) && state.loaded;
        long generation = ++requestGeneration;
        paintStatus();
        // 缓存读完后仍会请求最新目录。
        if (!readDirectoryCache(mode)) requestDirectory(mode, generation);
    }

    /** 后台读本地目录缓存；返回 true 时网络请求在读完后发出。 */
    private boolean readDirectoryCache(String mode) {
        // Returns false when the disk copy is not needed (loaded or already tried), so the caller
        // requests at once; returns true while a read runs, because its completion sends the
        // request if the mode is still pending.
        DirectoryState state = states.get(mode);
        if (state.loaded || state.cacheChecked) return false;
        if (state.cacheReading) return true;
        state.cacheReading = true;
        disk.execute(() -> {
            ArrayList<String> cached = null;
            try {
                AtomicFile file = file(mode);
                // Files over 1 MiB are skipped; any read or parse error leaves cached null, which
                // counts as having no copy.
                if (file.getBaseFile().length() <= 1_048_576L)
                    cached = parse(new JSONObject(new String(file.readFully(), "UTF-8")), mode);
            } catch (Exception ignored) {
            }
            ArrayList<String> value = cached;
            ui.post(() -> {
                if (closed) return;
                state.cacheReading = false;
                state.cacheChecked = true;
                // waiting means this mode's load is still pending; it is false after a cancel, or
                // when the constructor read the copy without a load.
                boolean waiting = mode.equals(pendingMedia);
                // 网络结果已先到时不用旧缓存覆盖。
                if (value != null && !state.loaded) {
                    state.names.addAll(value);
                    state.loaded = true;
                    if (mode.equals(media) || waiting) commitMedia(mode);
                    if (waiting) directoryRefresh = true;
                }
                // Sends the request with the current generation, which the still-pending load set.
                if (waiting) requestDirectory(mode, requestGeneration);
            });
        });
        return true;
    }

    private void requestDirectory(String mode, long generation) {
        // Stamps lastAttempt before sending, so the 30 s throttle counts from the request; the
        // token is kept for cancelling and the reply goes to receive with the captured generation.
        states.get(mode).lastAttempt = SystemClock.elapsedRealtime();
        requestToken = host.read("https://store.example/api/catalog?mode=categories&mediaType=" + mode,
            (snapshot, failure) -> receive(mode, generation, snapshot, failure));
    }

    private void receive(String mode, long generation,
        JSONObject snapshot, String message) {
        // Stale replies stop here before any disk work.
        if (closed || generation != requestGeneration) return;
        disk.execute(() -> {
            JSONObject parsedSnapshot = null;
            ArrayList<String> parsed = null;
            // Only a status of 200 with a body that parses as a valid directory counts; anything
            // else leaves parsed null and is handled as a failure.
            if (snapshot != null && snapshot.optInt("status") == 200) {
                try {
                    parsedSnapshot = new JSONObject(snapshot.getString("body"));
                    parsed = parse(parsedSnapshot, mode);
                } catch (Exception error) {
                    parsed = null;
                }
            }
            final ArrayList<String> value = parsed;
            // 只有成功解析的目录才写入缓存。
            if (value != null) {
                // Rewrites the disk copy through AtomicFile: finishWrite replaces it only after a
                // full write, and failWrite discards the partial file.
                AtomicFile file = file(mode);
                FileOutputStream output = null;
                try {
                    output = file.startWrite();
                    output.write(parsedSnapshot.toString().getBytes("UTF-8"));
                    file.finishWrite(output);
                } catch (Exception error) {
                    if (output != null) file.failWrite(output);
                }
            }
            ui.post(() -> {
                // Checked again, since a cancel or close may have happened during the disk work.
                if (closed || generation != requestGeneration) return;
                requestToken = null;
                pendingMedia = null;
                directoryRefresh = false;
                if (value == null) {
                    DirectoryState state = states.get(mode);
                    // A failure with no names yet allows the disk copy to be tried again on the
                    // next load.
                    if (!state.loaded) state.cacheChecked = false;
                    failedTarget = mode;
                    paintStatus();
                    return;
                }
                failedTarget = null;
                DirectoryState state = states.get(mode);
                // 内容未变时不重绘作者列表。
                boolean changed = !state.loaded || !state.names.equals(value);
                state.names.clear();
                state.names.addAll(value);
                state.loaded = true;
                // A reply for the other media came from a switch, so commitMedia makes it current;
                // for the current media, changed names repaint and unchanged ones only refresh the
                // status.
                if (!mode.equals(media)) commitMedia(mode);
                else if (changed) paintNames(false); else paintStatus();
            });
        });
    }

    /** 先保存旧媒介的位置，再切到新媒介。 */
    private void commitMedia(String mode) {
        // A real switch saves the old media's anchor first.
        boolean modeChanged = !media.equals(mode);
        if (modeChanged) {
            saveAnchor();
            // 仍停在头部时，新媒介沿用当前头部位置。
            View first = list.getChildAt(0);
            // If the header is on screen and the switch is actually visible, the new media gets
            // the same header offset, so the title does not jump.
            if (first != null && list.getFirstVisiblePosition() == 0 && switcher
                .getGlobalVisibleRect(new Rect())) {
                DirectoryState target = states.get(mode);
                target.first = 0;
                target.top = first.getTop();
            }
        }
        // The filter shows the new media's own query without firing the watcher, and
        // paintNames(true) on a real switch applies the new anchor.
        media = mode;
        heading.setText(media.equals("video") ? "视频作者" : "图集作者");
        settingFilter = true;
        filter.setText(states.get(media).filter);
        settingFilter = false;
        paintNames(modeChanged);
        switcher.setContentDescription("video".equals(media) ? "切换到图集作者" : "切换到视频作者");
    }

    /**
     * Builds the filtered, favorite-first list, redraws only when names, favorite marks or card
     * layout differ, and moves the list to the saved anchor when that changed or back to its old
     * place otherwise.
     */
    private void paintNames(boolean anchorRestored) {
        ArrayList<String> updated = new ArrayList<>();
        DirectoryState state = states.get(media);
        boolean anchorChanged = anchorRestored || state.restorePending;
        // The query is trimmed and lowercased with Locale.ROOT; an empty query matches every name,
        // and "  Ab " matches "CAB".
        String query = state.filter.trim().toLowerCase(Locale.ROOT);
        for (String name : favorites.sorted(state.names, media)) {
            if (name.toLowerCase(Locale.ROOT).contains(query)) updated.add(name);
        }
        boolean layoutChanged = compactVideoLayout != compactVideoCards();
        compactVideoLayout = compactVideoCards();
        HashSet<String> updatedFavorites = new HashSet<>();
        for (String name : updated) {
            if (favorites.contains(media, name)) updatedFavorites.add(name);
        }
        boolean membershipChanged = layoutChanged || !updated.equals(visible)
            || !updatedFavorites.equals(drawnFavorites);
        favoritesDirty = false;
        // Layout or anchor changes end the reorder animation, except during toggleFavorite, which
        // runs its own.
        if (!userReorder && reorder != null && (membershipChanged || anchorChanged)) reorder.cancel();
        if (membershipChanged) {
            // Current position, used to keep the list where it was when only the contents changed.
            int selected = list.getFirstVisiblePosition();
            int byPixel = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
            visible.clear();
            visible.addAll(updated);
            drawnFavorites.clear();
            drawnFavorites.addAll(updatedFavorites);
            // Suppressing layout while data and position change lets the list lay out once at its
            // final place.
            list.suppressLayout(true);
            adapter.notifyDataSetChanged();
            // 输入搜索时不重定位列表，以免打断软键盘。
            if (!filter.hasFocus())
                placeDirectory(anchorChanged ? state.first : selected, anchorChanged ? state.top : byPixel);
            list.suppressLayout(false);
        } else if (anchorChanged && !filter.hasFocus()) {
            placeDirectory(state.first, state.top);
        }
        // The restored anchor counts as used only once names are loaded; before that it stays
        // pending for the next paint.
        if (state.loaded) state.restorePending = false;
        clear.setVisibility(filter.length() == 0 ? GONE : VISIBLE);
        paintStatus();
    }

    /**
     * The intro line says "update" when the failure is for the shown media and "switch" when it is
     * for the other; the switch shows waiting only while the other media is pending.
     */
    private void paintStatus() {
        DirectoryState state = states.get(media);
        boolean empty = visible.isEmpty();
        intro.setText(failedTarget == null
            ? "按作者浏览 · 长按收藏置顶" : (failedTarget.equals(media) ? "更新" : "切换") + "未完成，点⇄重试");
        switcher.waiting(pendingMedia != null && !pendingMedia.equals(media));
        switcher.setContentDescription(failedTarget == null
            ? "video".equals(media) ? "切换到图集作者" : "切换到视频作者"
            : "重新读取" + ("video".equals(failedTarget) ? "视频作者" : "图集作者"));
        // The status picks loading, failed, empty directory or no search match, and it is shown
        // only when no names are visible.
        if (empty) {
            status.setText(!state.loaded
                ? (failedTarget != null ? "分类暂未加载，点击重试" : "正在读取分类…")
                : state.filter.isEmpty()
                    ? (media.equals("video") ? "暂无视频作者\n视频作品上新后，会显示在这里" : "暂无图集作者")
                    : "未找到这位作者，换个关键词试试");
        }
        status.setVisibility(empty ? VISIBLE : GONE);
        sizeDirectoryFooter();
    }

    /**
     * With the status shown the footer wraps the message and adds the reserve as bottom padding;
     * otherwise the footer is exactly the reserve tall, so a reserve of 0 collapses it. Values are
     * set only when they differ.
     */
    private void sizeDirectoryFooter() {
        boolean terminalMessage = status.getVisibility() == VISIBLE;
        int desiredBottom = terminalMessage ? directoryEndReserve : 0;
        if (statusSlot.getPaddingBottom() != desiredBottom)
            statusSlot.setPadding(0, 0, 0, desiredBottom);
        ViewGroup.LayoutParams footer = statusSlot.getLayoutParams();
        int desiredHeight = terminalMessage ? ViewGroup.LayoutParams.WRAP_CONTENT
            : directoryEndReserve;
        if (footer == null) {
            statusSlot.setLayoutParams(
                new AbsListView.LayoutParams(-1, desiredHeight));
        } else if (footer.height != desiredHeight) {
            footer.height = desiredHeight;
            statusSlot.setLayoutParams(footer);
        }
    }

    /**
     * Changes the reserve and resizes the footer only when the value differs.
     */
    private void reserveDirectoryEnd(int reserve) {
        if (directoryEndReserve == reserve) return;
        directoryEndReserve = reserve;
        sizeDirectoryFooter();
    }

    /** 头部带负偏移时，由 settleDirectoryHeader 在布局后校正。 */
    private void placeDirectory(int first, int top) {
        // Any target other than the header at a negative offset needs no correction, so the
        // reserve returns to 0; (0, -120) sets pendingHeaderTop, while (3, -20) does not.
        pendingHeaderTop = first == 0 && top < 0 ? top : null;
        headerRepositioned = false;
        if (pendingHeaderTop == null) {
            reserveDirectoryEnd(0);
        }
        list.setSelectionFromTop(first, top);
    }

    /** 按真实布局补足底部留白，使头部能停在目标偏移；未落定时返回 false 跳过本帧。 */
    private boolean settleDirectoryHeader() {
        // Nothing to do without a pending offset, a shown directory or laid-out children.
        if (pendingHeaderTop == null || !directory.isShown() || list.getChildCount() == 0)
            return true;
        int intended = pendingHeaderTop;
        int first = list.getFirstVisiblePosition();
        int lastIndex = list.getCount() - 1;
        int desiredReserve = 0;
        // When every row is on screen, content height minus the old reserve shows how far the list
        // can scroll. Example: height 2000, bottom padding 150 and content 1500 give reachableTop
        // 350; to reach -120 the reserve becomes 470, making 1970 px of content that can sit at
        // -120.
        if (first == 0 && lastIndex < list.getChildCount()) {
            View lastView = list.getChildAt(lastIndex);
            View firstView = list.getChildAt(0);
            int inputContent = lastView.getBottom() - firstView.getTop()
                - directoryEndReserve;
            int reachableTop = list.getHeight() - list.getPaddingBottom() - inputContent;
            desiredReserve = Math.max(0, reachableTop - intended);
        }
        // A new reserve is applied, the header re-selected and this frame skipped so the next pass
        // sees the new layout.
        if (desiredReserve != directoryEndReserve) {
            reserveDirectoryEnd(desiredReserve);
            list.setSelectionFromTop(0, intended);
            return false;
        }
        // One more re-select if the header still missed its offset; headerRepositioned stops a
        // repeat.
        if (!headerRepositioned && (first != 0 || list.getChildAt(0).getTop() != intended)) {
            headerRepositioned = true;
            list.setSelectionFromTop(0, intended);
            return false;
        }
        pendingHeaderTop = null;
        return true;
    }

    /** 视频作者不超过 4 位时改用大卡片。 */
    private boolean compactVideoCards() {
        // Counts all loaded names, not filtered ones, and treats an unloaded video directory as
        // compact.
        DirectoryState state = states.get(media);
        return "video".equals(media) && (!state.loaded || state.names.size() <= 4);
    }

    private boolean authorLoadingShown;

    /**
     * True for the card of the author being opened while its spinner should show; bind uses it so
     * recycled cards keep the state.
     */
    private boolean isAuthorLoading(String name) {
        return authorLoadingShown && name.equals(authorName);
    }

    /** 当前可见的作者卡片。 */
    private ArrayList<NativeAuthorReorderMotion.Card> authorCards() {
        // Collects the cards of laid-out rows, skipping header, footer and an invisible second
        // slot; each card's key is the author name.
        ArrayList<NativeAuthorReorderMotion.Card> value = new ArrayList<>();
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child instanceof AuthorPair) {
                AuthorPair pair = (AuthorPair) child;
                if (pair.one.value != null)
                    value.add(new NativeAuthorReorderMotion.Card(pair.one.value, pair.one, pair.one.favorite));
                if (pair.two.getVisibility() == VISIBLE && pair.two.value != null)
                    value.add(new NativeAuthorReorderMotion.Card(pair.two.value, pair.two, pair.two.favorite));
            } else if (child instanceof AuthorTilePair) {
                AuthorTilePair pair = (AuthorTilePair) child;
                if (pair.one.value != null)
                    value.add(new NativeAuthorReorderMotion.Card(pair.one.value, pair.one, pair.one.favorite));
                if (pair.two.getVisibility() == VISIBLE && pair.two.value != null)
                    value.add(new NativeAuthorReorderMotion.Card(pair.two.value, pair.two, pair.two.favorite));
            }
        }
        return value;
    }

    /**
     * Ignored while an opening is pending, the directory is hidden or a reorder runs. begin
     * records card positions before the change, paintNames redraws with userReorder set so the
     * animation survives, and commit animates toward the new cards for the touched name.
     */
    private void toggleFavorite(String name) {
        if (closed || name == null || name.isEmpty() || pendingAuthor != null
            || !directory.isShown() || reorder.isRunning())
            return;
        reorder.begin(authorCards());
        boolean added = favorites.toggle(media, name);
        favoritesDirty = true;
        userReorder = true;
        try {
            paintNames(false);
        } finally {
            userReorder = false;
        }
        reorder.commit(this::authorCards, name);
        message(added ? "已收藏，已置顶" : "已取消收藏");
    }

    /** 作者页作为独立的 NativeStorefront 盖在目录之上。 */
    private void openAuthor(String name) {
        // Directory taps open with the slide-in route and the busy checks.
        openAuthor(name, true);
    }

    /**
     * Non-navigable openings, used when restoring, skip the busy checks and later appear without
     * animation. A previous author page is saved, closed and removed first.
     */
    private void openAuthor(String name, boolean navigable) {
        if (closed || name == null || name.isEmpty()
            || navigable && (pendingAuthor != null || authorRouteMotion != null
                || !directory.isShown() || reorder.isRunning())) return;
        if (reorder != null) reorder.cancel();
        hideKeyboard();
        list.smoothScrollBy(0, 0);
        saveAnchor();
        String authorKey = media + "\n" + name;
        cancelAuthorEntry();
        if (author != null) {
            savePresentedAuthor();
            authorSwipe.cancel();
            author.close();
            removeView(author);
        }
        authorWasPresented = false;
        authorName = name;
        authorMedia = media;
        String sortScope = media + ":" + authorName;
        // A saved state wins; otherwise the page starts with the current media and the remembered
        // sort, "default" when none.
        Bundle restore = authorStates.get(authorKey);
        if (restore == null) {
            restore = new Bundle();
            restore.putString("nativeMedia", media);
            restore.putString("nativeSort", authorSorts.getString(sortScope, "default"));
        }
        // The host wrapper forwards every call to the outer host except two: category navigation
        // returns to this directory, and sort choices are remembered per media and author.
        author = new NativeStorefront(activity, pictures, new NativeStorefront.Host() {
            @Override public void navigate(String destination) {
                if ("category-return".equals(destination) || "category".equals(destination)) {
                    returnDirectory();
                    return;
                }
                host.navigate(destination);
            }
            @Override public String read(String uri,
                AppNetworkBridge.NativeReply reply) {
                return host.read(uri, reply);
            }
            @Override public void cancel(String token) {
                host.cancel(token);
            }
            @Override public boolean offline() {
                return host.offline();
            }
            @Override public void cash(NativeCatalog.Product product, String uri,
                BooleanSupplier admitted) {
                host.cash(product, uri, admitted);
            }
            @Override public void points(NativeCatalog.Product product, String uri,
                BooleanSupplier admitted) {
                host.points(product, uri, admitted);
            }
            @Override public void points(NativeCatalog.Product product, String uri) {
                host.points(product, uri);
            }
            @Override public void ensureOwnership(String uri) {
                host.ensureOwnership(uri);
            }
            @Override public void add(NativeCatalog.Product product, String authorization) {
                host.add(product, authorization);
            }
            @Override public void detail(NativeCatalog.Product product) {
                host.detail(product);
            }
            @Override public void snapshot() {
                host.snapshot();
            }
            @Override public void openPurchaseOrders() {
                host.openPurchaseOrders();
            }
            @Override public void openWelfareOrder(String orderNo) {
                host.openWelfareOrder(orderNo);
            }
            @Override public void welfareRead(String enterpriseNum, String poolKey) {
                host.welfareRead(enterpriseNum, poolKey);
            }
            @Override public void welfareRetry(String enterpriseNum, String poolKey) {
                host.welfareRetry(enterpriseNum, poolKey);
            }
            @Override public void welfareClaim(String enterpriseNum, String poolKey,
                NativeWelfarePanel.Completion completion) {
                host.welfareClaim(enterpriseNum, poolKey, completion);
            }
            @Override public void welfareBindPhone() {
                host.welfareBindPhone();
            }
            @Override public void welfareLogin(View anchor, Runnable done) {
                host.welfareLogin(anchor, done);
            }
            @Override public void rememberAuthorSort(String sort) {
                if (authorSorts.getString(sortScope, "default").equals(sort)) return;
                if ("default".equals(sort)) authorSorts.edit().remove(sortScope).apply();
                else authorSorts.edit().putString(sortScope, sort).apply();
            }
        }, restore, name, null, false, authorCache, authorCovers, previewMemory, navigable);
        // The background stays null while shown; revealAuthorUnderlay adds one only during
        // transitions.
        author.setBackground(null);
        // 首帧就绪前保持隐藏。
        author.setVisibility(INVISIBLE);
        addView(author, new LayoutParams(-1, -1));
        NativeStorefront entering = author;
        // Swipe back is bound to this page instance; canStart refuses once another page replaces
        // it or while the keyboard is up.
        authorSwipe = new NativePageSwipeBack(entering, new NativePageSwipeBack.Host() {
            @Override public boolean canStart() {
                return entering == author && swipeBackAvailable() && !keyboard;
            }
            @Override public void revealUnderlay() {
                revealAuthorUnderlay(entering);
            }
            // Undoing a swipe hides the directory and tab bar again beneath the page.
            @Override public void restoreUnderlay() {
                entering.setBackground(null);
                entering.hideAuthorNavigationForTransition(false);
                directory.setVisibility(INVISIBLE);
                directoryNavigation.setVisibility(INVISIBLE);
            }
            @Override public void back() {
                returnDirectory();
            }
        });
        // Replays state the new page missed: business readiness, the last snapshot and the
        // keyboard.
        if (ready) author.businessReady();
        if (snapshot != null) author.snapshot(snapshot);
        author.keyboard(keyboard);
        beginAuthorEntry(author, navigable);
    }

    /**
     * Stops the spinner, both timers, the pre-draw check and the metadata observer; it leaves the
     * page itself in place.
     */
    private void cancelAuthorEntry() {
        authorLoading(false);
        if (authorEntryFeedback != null) ui.removeCallbacks(authorEntryFeedback);
        authorEntryFeedback = null;
        if (authorEntryTimeout != null) ui.removeCallbacks(authorEntryTimeout);
        authorEntryTimeout = null;
        if (authorEntryLayout != null && getViewTreeObserver().isAlive())
            getViewTreeObserver().removeOnPreDrawListener(authorEntryLayout);
        authorEntryLayout = null;
        if (pendingAuthor != null) pendingAuthor.authorMetadataObserver(null);
        pendingAuthor = null;
    }

    /** 更新当前作者卡片上的加载指示。 */
    private void authorLoading(boolean show) {
        // Acts only on a change; updates the indicator of each on-screen card for authorName,
        // while cards bound later pick the state up in bind.
        if (authorLoadingShown == show) return;
        authorLoadingShown = show;
        for (NativeAuthorReorderMotion.Card card : authorCards()) {
            if (!authorName.equals(card.key)) continue;
            View row = ((ViewGroup) card.view).getChildAt(0);
            (card.view instanceof AuthorRow ? ((AuthorRow) card.view).indicator
                : ((AuthorTile) card.view).indicator).update(row, show);
        }
    }

    /**
     * Drops the pending page and shows a message that depends on whether the host is offline.
     */
    private void failAuthorEntry() {
        cancelPendingAuthorIntent();
        message(host.offline() ? "网络暂未连接，请联网后再试" : "暂未读到最新作品，请点作者重试");
    }

    /** 作者页首帧就绪后才显示；从目录点入时延迟显示加载指示，并在长时间无进展时放弃。 */
    private void beginAuthorEntry(NativeStorefront entering, boolean navigable) {
        // The page is kept INVISIBLE, so it still lays out and loads while the directory stays in
        // view.
        cancelAuthorEntry();
        pendingAuthor = entering;
        entering.setVisibility(INVISIBLE);
        directory.setVisibility(VISIBLE);
        // Metadata progress restarts the idle timeout when one is armed and redraws so the
        // pre-draw check runs again.
        entering.authorMetadataObserver(() -> {
            if (authorEntryTimeout != null) {
                ui.removeCallbacks(authorEntryTimeout);
                ui.postDelayed(authorEntryTimeout, AUTHOR_ENTRY_IDLE_TIMEOUT_MS);
            }
            invalidate();
        });
        // Runs before each draw and does not block it: a failed page ends the entry, an unready
        // one waits, a ready one is shown with or without the slide.
        authorEntryLayout = () -> {
            if (closed || pendingAuthor != entering) return true;
            if (entering.authorEntryFailed()) {
                failAuthorEntry();
                return true;
            }
            if (!entering.authorFirstFrameReady()) return true;
            cancelAuthorEntry();
            authorWasPresented = true;
            entering.setVisibility(VISIBLE);
            if (navigable) animateAuthorRoute(entering, false);
            else finishAuthorRoute(entering, false);
            return true;
        };
        getViewTreeObserver().addOnPreDrawListener(authorEntryLayout);
        // Only directory taps get the 240 ms spinner and the 24 s timeout; restored pages wait
        // without either.
        if (navigable) {
            authorEntryFeedback = () -> authorLoading(true);
            authorEntryTimeout = this::failAuthorEntry;
            ui.postDelayed(authorEntryFeedback, AUTHOR_FEEDBACK_DELAY_MS);
            ui.postDelayed(authorEntryTimeout, AUTHOR_ENTRY_IDLE_TIMEOUT_MS);
        }
        // Forces a layout and draw so the pre-draw check runs at least once.
        requestLayout();
        invalidate();
    }

    /**
     * Running slide of the author page; while set, touches are swallowed and tab and swipe
     * gestures are refused.
     */
    private ValueAnimator authorRouteMotion;
    /**
     * True while the slide goes back to the directory; makes repeated back requests no-ops.
     */
    private boolean returningToDirectory;

    /**
     * Clears the field before cancel, so the end callback that cancel fires sees a different
     * animator and does not finish the route.
     */
    private void stopAuthorRouteMotion() {
        if (authorRouteMotion == null) return;
        ValueAnimator current = authorRouteMotion;
        authorRouteMotion = null;
        current.cancel();
    }

    /** 作者页横向滑入或滑出，时长按剩余距离折算。 */
    private void animateAuthorRoute(NativeStorefront card, boolean returning) {
        // Entering starts one width to the right; returning starts at the current offset, which
        // may be mid-swipe. Duration is 220 ms per full width, at least 110 ms: from 540 px of
        // 1080, 220*540/1080 = 110 ms.
        float width = card.getWidth();
        float fromX = returning ? card.getTranslationX() : width;
        stopAuthorRouteMotion();
        // With no width yet or animations turned off, the route jumps to its end state.
        if (width <= 0f || !ValueAnimator.areAnimatorsEnabled()) {
            finishAuthorRoute(card, returning);
            return;
        }
        returningToDirectory = returning;
        revealAuthorUnderlay(card);
        card.setTranslationX(fromX);
        float toX = returning ? width : 0f;
        ValueAnimator motion = ValueAnimator.ofFloat(fromX, toX);
        authorRouteMotion = motion;
        motion.setDuration(
            Math.max(110, Math.round(Math.abs(toX - fromX) * 220f / width)));
        motion.setInterpolator(new PathInterpolator(
            0.26f, 0.12f, 0.25f, 1f));
        motion.addUpdateListener(value -> card.setTranslationX((Float) value.getAnimatedValue()));
        motion.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator value) {
                // Ends the route only when this animator is still the current one.
                if (authorRouteMotion == motion) finishAuthorRoute(card, returning);
            }
        });
        motion.start();
    }

    /** 过渡期间同时显示目录与底部导航。 */
    private void revealAuthorUnderlay(NativeStorefront card) {
        // The page gets an opaque background only while moving, and the directory's tab bar is
        // raised over it so both show during the slide.
        directory.setVisibility(VISIBLE);
        if (card.getBackground() == null)
            card.setBackground(new NativeBrandSurface(activity,
                NativeBrandSurface.Kind.PAGE));
        card.hideAuthorNavigationForTransition(true);
        directoryNavigation.setVisibility(VISIBLE);
        directoryNavigation.bringToFront();
    }

    /**
     * Puts everything at rest: returning hides the page, which stays attached until the next
     * opening replaces it, and shows the directory; entering hides the directory and its tab bar
     * under the page.
     */
    private void finishAuthorRoute(NativeStorefront card, boolean returning) {
        stopAuthorRouteMotion();
        authorSwipe.cancel();
        returningToDirectory = false;
        card.setTranslationX(0f);
        card.setBackground(null);
        card.hideAuthorNavigationForTransition(false);
        card.setVisibility(returning ? GONE : VISIBLE);
        directory.setVisibility(returning ? VISIBLE : INVISIBLE);
        directoryNavigation.setVisibility(returning ? VISIBLE : INVISIBLE);
        // Back on the directory, a stale list is reloaded.
        if (returning) refreshDirectory();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only this view being hidden matters: a running slide finishes at once in its current
        // direction, a swipe is cancelled and a pending opening is dropped.
        if (changedView != this || visibility == VISIBLE) return;
        if (reorder != null) reorder.cancel();
        if (authorRouteMotion != null && author != null)
            finishAuthorRoute(author, returningToDirectory);
        else if (authorSwipe != null) authorSwipe.cancel();
        cancelPendingAuthorIntent();
    }

    /**
     * Restores the directory anchor with layout suppressed before sliding the page away, so the
     * list is in place when revealed; a page that was not shown, or a view off screen, finishes
     * without animation.
     */
    private void returnDirectory() {
        if (returningToDirectory) return;
        cancelPendingAuthorIntent();
        boolean wasVisible = author != null && author.getVisibility() == VISIBLE;
        if (wasVisible) {
            authorSwipe.finishing();
            savePresentedAuthor();
        }
        DirectoryState state = states.get(media);
        list.suppressLayout(true);
        directory.setVisibility(VISIBLE);
        filter.clearFocus();
        placeDirectory(state.first, state.top);
        list.suppressLayout(false);
        if (wasVisible && isShown()) animateAuthorRoute(author, true);
        else if (author != null) finishAuthorRoute(author, true);
        else refreshDirectory();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // 路由动画期间吞掉除取消外的触摸。
        if (authorRouteMotion != null && action != MotionEvent.ACTION_CANCEL)
            return true;
        // 在底部导航区域按下时不交给侧滑返回。
        if (authorSwipe != null
            && (action != MotionEvent.ACTION_DOWN
                || event.getY() < getHeight() - nav.contentInset())
            && authorSwipe.dispatch(event, value -> super.dispatchTouchEvent(value))) return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Handles back in order: an ongoing return is consumed, a pending or moving page returns, a
     * shown page handles back itself before returning, a non-empty query is cleared; false means
     * nothing was handled.
     */
    boolean back() {
        if (returningToDirectory) return true;
        if (pendingAuthor != null || authorRouteMotion != null) {
            returnDirectory();
            return true;
        }
        if (author != null && author.getVisibility() == VISIBLE) { if (!author.back()) returnDirectory(); return true; }
        if (filter.length() > 0) { filter.setText(""); return true; }
        return false;
    }

    /**
     * A shown author page scrolls itself; otherwise the directory jumps to its header with the
     * keyboard closed.
     */
    void scrollToTop() {
        if (reorder != null) reorder.cancel();
        if (author != null && author.isShown()) {
            author.scrollToTop();
            return;
        }
        hideKeyboard();
        placeDirectory(0, 0);
    }

    void swipeBack() {
        if (swipeBackAvailable()) returnDirectory();
    }

    boolean allowsTabSwipe(int direction) {
        // Tab swipes are blocked while a route animates or a swipe back is in progress; over an
        // author page they are allowed only towards the next tab and when the page allows them.
        return authorRouteMotion == null && (authorSwipe == null || !authorSwipe.inMotion())
            && (author == null || !author.isShown()
                || direction > 0 && author.allowsPageSwipe());
    }

    int directoryLayoutRevision() {
        return directoryLayoutRevision;
    }

    /**
     * Asks the host for a fresh snapshot, then refreshes whichever layer is in front.
     */
    void show() {
        setVisibility(VISIBLE);
        host.snapshot();
        if (author != null && author.isShown()) {
            author.refreshAuthorOnEntry();
        } else {
            refreshDirectory();
        }
    }

    boolean showing() { return getVisibility() == VISIBLE; }

    /**
     * A null or ownerless snapshot means "guest"; favorites reload and repaint only when the owner
     * actually changes.
     */
    void snapshot(JSONObject value) {
        snapshot = value;
        String owner = value == null ? "guest"
            : value.optString("owner", "guest");
        if (!favoritesOwner.equals(owner)) {
            // 账号变化时切换收藏并重绘。
            favoritesOwner = owner;
            favorites.account(owner);
            favoritesDirty = true;
            paintNames(false);
        }
        nav.snapshot(value);
        if (author != null) author.snapshot(value);
    }

    void addFinished(String local) {
        if (author != null) author.addFinished(local);
    }

    void businessReady() {
        ready = true;
        if (author != null) author.businessReady();
    }

    /**
     * Routed to a shown author page; otherwise NativeTransientFeedback decides, with a 2.2 s
     * window, whether this text may show. A toast already visible just changes text, and its hide
     * timer restarts.
     */
    void message(String text) {
        if (closed || text == null || text.isEmpty()) return;
        if (author != null && author.isShown()) { author.message(text); return; }
        if (!NativeTransientFeedback.allow(toast, text, 2200L)) return;
        ui.removeCallbacks(hideToast);
        toast.animate().cancel();
        toast.setText(text);
        if (toast.getVisibility() != VISIBLE) {
            toast.setVisibility(VISIBLE);
            toast.setAlpha(0f);
            toast.setTranslationY(dp(6));
        }
        toast.animate().alpha(1f).translationY(0f).setDuration(160L).start();
        ui.postDelayed(hideToast, 2200L);
    }

    void redemptionBusy(boolean value) { if (author != null) author.redemptionBusy(value); }

    /**
     * The tab bar hides while the keyboard is up and the list inset is recomputed; a close event
     * is passed to the search field helper.
     */
    void keyboard(boolean value) {
        boolean oldValue = keyboard;
        keyboard = value;
        if (oldValue && !value) NativeSearchInteraction.onKeyboardClosed(filter);
        nav.setVisibility(value ? GONE : VISIBLE);
        nav.insetScroll(list, dp(12));
        if (author != null) author.keyboard(value);
    }

    /**
     * Resuming refreshes whichever layer is in front.
     */
    void resumed() {
        if (author != null && author.isShown()) author.resumed();
        else refreshDirectory();
    }

    /**
     * Only while showing; an author page that is shown or still pending gets the event instead of
     * the directory.
     */
    void networkChanged() {
        if (!showing()) return;
        if (author != null && (author.isShown() || author == pendingAuthor)) {
            author.networkChanged();
            return;
        }
        // 失败或尚未加载时，联网即重新读取目录。
        if (pendingMedia == null && (failedTarget != null || !states.get(media).loaded))
            load(failedTarget == null ? media : failedTarget, true);
        else refreshDirectory();
    }

    /**
     * Key names match the constructor's restore; the author page is saved only when visible.
     */
    void save(Bundle state) {
        saveAnchor();
        state.putString("media", media);
        for (String mode : states.keySet()) {
            DirectoryState value = states.get(mode);
            state.putString(mode + "Filter", value.filter);
            state.putInt(mode + "First", value.first);
            state.putInt(mode + "Top", value.top);
        }
        if (author != null && author.getVisibility() == VISIBLE) {
            state.putString("author", authorName);
            Bundle child = new Bundle();
            author.save(child);
            state.putBundle("authorState", child);
        }
    }

    /**
     * Cancels author entry and animations before setting closed, then invalidates in-flight reads,
     * closes the author page and favorites, clears all handler posts and stops the disk thread;
     * disk tasks already queued still run, but their posted results see closed.
     */
    void close() {
        cancelAuthorEntry();
        stopAuthorRouteMotion();
        if (reorder != null) reorder.cancel();
        closed = true;
        // 使仍在途的目录请求失效。
        requestGeneration++;
        if (requestToken != null) host.cancel(requestToken);
        if (author != null) { authorSwipe.cancel(); author.close(); }
        favorites.close();
        toast.animate().cancel();
        ui.removeCallbacksAndMessages(null);
        disk.shutdown();
    }

    /** 每行两位作者。 */
    private final class Authors extends BaseAdapter {
        @Override
        public int getCount() {
            // Two names per row, rounded up: 5 names give 3 rows, the last with an invisible
            // second card.
            return (visible.size() + 1) / 2;
        }

        @Override
        public Object getItem(int position) {
            // A row's item is its first name.
            return visible.get(position * 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not list-clickable; their cards handle clicks and long presses.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = position * 2;
            // The card type follows compactVideoCards on each call; a recycled view of the other
            // type is not reused and a new pair is built.
            if (compactVideoCards()) {
                AuthorTilePair pair = convertView instanceof AuthorTilePair
                    ? (AuthorTilePair) convertView : new AuthorTilePair();
                pair.one.bind(visible.get(index));
                if (index + 1 < visible.size()) {
                    pair.two.setVisibility(VISIBLE);
                    pair.two.bind(visible.get(index + 1));
                } else {
                    pair.two.setVisibility(INVISIBLE);
                }
                return pair;
            }
            AuthorPair pair = convertView instanceof AuthorPair
                ? (AuthorPair) convertView : new AuthorPair();
            pair.one.bind(visible.get(index));
            if (index + 1 < visible.size()) {
                pair.two.setVisibility(VISIBLE);
                pair.two.bind(visible.get(index + 1));
            } else {
                pair.two.setVisibility(INVISIBLE);
            }
            return pair;
        }
    }

    /**
     * Small author card: avatar with initial and favorite star, name, and entry indicator; value
     * is the bound author name.
     */
    private final class AuthorRow extends LinearLayout {
        String value;
        final TextView initial;
        final TextView favorite;
        final TextView name;
        final AuthorEntryIndicator indicator;

        AuthorRow() {
            super(activity);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(9), dp(10), dp(9));
            row.setBackground(shape(0xcc30202a, 0xcc1c141d, 15, 0x30a65c7f));
            addView(row, new LayoutParams(-1, -1));
            FrameLayout avatarFrame = new FrameLayout(activity);
            initial = text("", 24, 0xfffff0f2);
            initial.setGravity(Gravity.CENTER);
            GradientDrawable avatar = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xffbf536b, 0xff700c39, 0xff390d28 });
            avatar.setShape(GradientDrawable.OVAL);
            avatar.setStroke(dp(1), 0x5cd98486);
            initial.setBackground(avatar);
            avatarFrame.addView(initial, new FrameLayout.LayoutParams(-1, -1));
            favorite = text("★", 10, 0xffefb3ca);
            favorite.setGravity(Gravity.CENTER);
            favorite.setBackground(shape(0xff483041, 0xff342431, 8, 0xff88566d));
            favorite.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            avatarFrame.addView(favorite, new FrameLayout.LayoutParams(
                dp(16), dp(16), Gravity.BOTTOM | Gravity.RIGHT));
            row.addView(avatarFrame, new LayoutParams(dp(43), dp(43)));
            name = text("", 14, 0xfff4e6eb);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams namePadding = new LayoutParams(0, -2, 1);
            namePadding.leftMargin = dp(10);
            namePadding.rightMargin = dp(4);
            row.addView(name, namePadding);
            indicator = new AuthorEntryIndicator(23);
            row.addView(indicator, new LayoutParams(dp(16), dp(28)));
            row.setDefaultFocusHighlightEnabled(false);
            row.setForeground(null);
            row.setFocusable(true);
            // Tap opens the author page; long press toggles the favorite.
            row.setOnClickListener(view -> openAuthor(value));
            row.setOnLongClickListener(view -> {
                toggleFavorite(value);
                return true;
            });
            NativePressFeedback.install(row, 15);
            setDefaultFocusHighlightEnabled(false);
            setStateListAnimator(null);
        }

        void bind(String author) {
            value = author;
            name.setText(author);
            // The initial is the first code point uppercased with Locale.ROOT, so a name starting
            // with a surrogate pair keeps both halves.
            initial.setText(author.substring(0, author.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
            favorite.setVisibility(favorites.contains(media, author) ? VISIBLE : INVISIBLE);
            setContentDescription(author);
            View row = getChildAt(0);
            row.setContentDescription(author);
            indicator.update(row, isAuthorLoading(author));
        }
    }

    /** 作者卡片上的箭头，打开中时换成转圈。 */
    private final class AuthorEntryIndicator extends FrameLayout {
        /**
         * Arrow shown at rest; the spinner is created the first time loading is shown.
         */
        private final TextView arrow;
        private ProgressBar spinner;

        AuthorEntryIndicator(int size) {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            arrow = text("›", size, 0xffc99caf);
            arrow.setGravity(Gravity.CENTER);
            addView(arrow, new FrameLayout.LayoutParams(-1, -1));
        }

        /**
         * Also sets the card's accessibility state description while loading and clears it
         * otherwise.
         */
        void update(View row, boolean loading) {
            row.setStateDescription(loading ? "正在打开作者作品" : null);
            arrow.setVisibility(loading ? INVISIBLE : VISIBLE);
            if (loading) {
                if (spinner == null) {
                    spinner = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
                    spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffe9a9c4));
                    addView(spinner, new FrameLayout.LayoutParams(
                        dp(14), dp(14), Gravity.CENTER));
                }
                spinner.setTag(loading ? "author-entry-loading" : null);
                spinner.setVisibility(loading ? VISIBLE : GONE);
            } else if (spinner != null) {
                spinner.setTag(null);
                spinner.setVisibility(GONE);
            }
        }
    }

    /** 视频作者较少时使用的大卡片。 */
    private final class AuthorTile extends FrameLayout {
        /**
         * Large card used when compactVideoCards holds: initial circle at the top, centred name,
         * star top-left, indicator top-right.
         */
        String value;
        final TextView initial;
        final TextView name;
        final TextView favorite;
        final AuthorEntryIndicator indicator;

        AuthorTile() {
            super(activity);
            FrameLayout tile = new FrameLayout(activity);
            tile.setBackground(shape(0xcc30202a, 0xcc1c141d, 15, 0x30a65c7f));
            addView(tile, new LayoutParams(-1, -1));
            initial = text("", 23, 0xfffff0f2);
            initial.setGravity(Gravity.CENTER);
            GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xffbf536b, 0xff700c39, 0xff390d28 });
            circle.setShape(GradientDrawable.OVAL);
            circle.setStroke(dp(1), 0x5cd98486);
            initial.setBackground(circle);
            FrameLayout.LayoutParams initialParams = new FrameLayout.LayoutParams(
                dp(36), dp(36), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            initialParams.topMargin = dp(12);
            tile.addView(initial, initialParams);
            name = text("", 14, 0xfff4e6eb);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams namePadding = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
            namePadding.topMargin = dp(58);
            namePadding.leftMargin = namePadding.rightMargin = dp(10);
            tile.addView(name, namePadding);
            favorite = text("★", 12, 0xffefb3ca);
            favorite.setGravity(Gravity.CENTER);
            favorite.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(
                dp(18), dp(18), Gravity.TOP | Gravity.LEFT);
            favoriteParams.leftMargin = dp(9);
            favoriteParams.topMargin = dp(7);
            tile.addView(favorite, favoriteParams);
            indicator = new AuthorEntryIndicator(20);
            FrameLayout.LayoutParams indicatorPadding = new FrameLayout.LayoutParams(
                dp(20), dp(28), Gravity.TOP | Gravity.RIGHT);
            indicatorPadding.topMargin = dp(4);
            indicatorPadding.rightMargin = dp(8);
            tile.addView(indicator, indicatorPadding);
            tile.setDefaultFocusHighlightEnabled(false);
            tile.setForeground(null);
            tile.setFocusable(true);
            tile.setOnClickListener(view -> openAuthor(value));
            tile.setOnLongClickListener(view -> {
                toggleFavorite(value);
                return true;
            });
            NativePressFeedback.install(tile, 15);
            setDefaultFocusHighlightEnabled(false);
            setStateListAnimator(null);
        }

        /**
         * Binding mirrors AuthorRow.bind, with the name view's own description set too.
         */
        void bind(String author) {
            value = author;
            name.setText(author);
            name.setContentDescription(author);
            initial.setText(author.substring(0, author.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
            favorite.setVisibility(favorites.contains(media, author) ? VISIBLE : INVISIBLE);
            setContentDescription(author);
            View tile = getChildAt(0);
            tile.setContentDescription(author);
            indicator.update(tile, isAuthorLoading(author));
        }
    }

    /** 一行两张作者卡。 */
    private final class AuthorPair extends LinearLayout {
        /**
         * Two equal-width 61 dp cards 10 dp apart, with 8 dp below each row; clipping is off, so
         * children may draw outside the row bounds.
         */
        final AuthorRow one = new AuthorRow();
        final AuthorRow two = new AuthorRow();

        AuthorPair() {
            super(activity);
            setClipChildren(false);
            setClipToPadding(false);
            setPadding(0, 0, 0, dp(8));
            LayoutParams oneParams = new LayoutParams(0, dp(61), 1);
            LayoutParams twoParams = new LayoutParams(0, dp(61), 1);
            oneParams.rightMargin = dp(5);
            twoParams.leftMargin = dp(5);
            addView(one, oneParams);
            addView(two, twoParams);
        }
    }

    /** 一行两张大卡片。 */
    private final class AuthorTilePair extends LinearLayout {
        /**
         * Same layout as AuthorPair with 92 dp tiles and 10 dp below each row.
         */
        final AuthorTile one = new AuthorTile();
        final AuthorTile two = new AuthorTile();

        AuthorTilePair() {
            super(activity);
            setClipChildren(false);
            setClipToPadding(false);
            setPadding(0, 0, 0, dp(10));
            LayoutParams oneParams = new LayoutParams(0, dp(92), 1);
            LayoutParams twoParams = new LayoutParams(0, dp(92), 1);
            oneParams.rightMargin = dp(5);
            twoParams.leftMargin = dp(5);
            addView(one, oneParams);
            addView(two, twoParams);
        }
    }
}
