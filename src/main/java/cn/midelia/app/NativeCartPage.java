/*
 * Shows the cart section of the order centre as a ListView of cart item ids taken from
 * NativeCartStore, with three header views (order heading, order tabs, cart header holding a
 * search slot) and one footer (select-all and remove row, search result line, hint, empty card). A
 * floating search form, a bottom checkout bar, a tab bar and a toast sit over the list. Store and
 * product callbacks call changed or productsChanged, which re-filter the rows and then call paint;
 * paint recomputes every label and enabled state and rebinds the visible rows. Checkout and
 * removal go through Host callbacks, and owner checks plus a serial counter make late callbacks do
 * nothing. Saved state waits in pending until the store is ready, and close must be called to stop
 * the listeners and animations.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Registers itself with both the cart store and the product source in the constructor, so both
 * listener callbacks can arrive at any time until close sets the closed flag.
 */
final class NativeCartPage extends FrameLayout
        implements NativeCartStore.Listener, NativeCartProducts.Listener, NativeTabPageMotion.OrderSection {
    /**
     * Callbacks the page needs from its container; only navigate, preview(String) and confirm have
     * no default, and the defaults report points and payment as unavailable and fail any checkout
     * at once.
     */
    interface Host {
        void navigate(String route);

        /**
         * By default a tab tap inside the order section is handled as plain navigation to the
         * route.
         */
        default void selectOrderSection(String route) {
            navigate(route);
        }

        /**
         * The default completes with false at once, so a container that does not override it never
         * reports a successful checkout.
         */
        default void checkout(List<String> work, NativeCartStore.Done done) {
            done.complete(false);
        }

        default boolean paymentAvailable() {
            return false;
        }

        default boolean pointsAvailable() {
            return false;
        }

        default long pointsBalance() {
            return 0L;
        }

        default boolean pointsVerified() {
            return false;
        }

        /**
         * pay calls this with an unmodifiable snapshot of the ids; the page stays in its busy
         * state until done is completed.
         */
        default void pointsCheckout(List<String> work, NativeCartStore.Done done) {
            done.complete(false);
        }

        default void pointsTopup(long cents) {
        }

        default void refreshPoints() {
        }

        default void login() {
        }

        default boolean offline() {
            return false;
        }

        /**
         * The default ignores owner, shows a confirm dialog, and when the user confirms runs the
         * removal with a completion that discards its result.
         */
        default void confirmSingleRemoval(long owner, Consumer<NativeCartStore.Done> done) {
            confirm("移除这件作品？", "仅从购物车移除，不影响已有订单", () -> done.accept(ok -> {
            }));
        }

        /**
         * Same as the single removal default; count is not shown in the default dialog text.
         */
        default void confirmBatchRemoval(long owner, int count, Consumer<NativeCartStore.Done> done) {
            confirm("移除已选作品？", "仅从购物车移除，不影响已有订单", () -> done.accept(ok -> {
            }));
        }

        void preview(String id);

        /**
         * Falls back to the one-argument preview when the container does not use the tapped cover
         * view.
         */
        default void preview(String id, ImageView source) {
            preview(id);
        }

        /**
         * remove is run only when the user accepts; the default removal confirmations rely on it.
         */
        void confirm(String title, String message, Runnable remove);
    }

    /**
     * Adapter over the current row ids; replace swaps the list while keeping the row at the top of
     * the screen in place.
     */
    private final class Rows extends BaseAdapter {
        /**
         * Starts empty and is only ever replaced as a whole, either with the store's id list or
         * with an unmodifiable filtered copy.
         */
        List<String> ids = Collections.emptyList();

        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public Object getItem(int index) {
            return ids.get(index);
        }

        @Override
        public long getItemId(int index) {
            // FNV-1a over the id characters, so row ids stay stable across filtering
            char[] source = ids.get(index).toCharArray();
            // 64-bit offset basis and prime; the multiply overflows and wraps as Java long
            // arithmetic does, and an empty id returns the offset basis unchanged.
            long hash = 0xcbf29ce484222325L;
            for (char character : source)
                hash = (hash ^ character) * 0x100000001b3L;
            return hash;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids let the ListView match old and new rows by id after notifyDataSetChanged,
            // not by position.
            return true;
        }

        @Override
        public View getView(int index, View source, ViewGroup parent) {
            // Reuses a recycled CartRow when one is given; the first data row gets 12dp top
            // padding in place of 16dp and skips its top divider in onDraw.
            CartRow row = source instanceof CartRow ? (CartRow) source : new CartRow();
            row.first = index == 0;
            row.setPadding(dp(16), dp(index == 0 ? 12 : 16), dp(16), dp(16));
            row.bind(ids.get(index));
            return row;
        }

        /**
         * Records the id of the first visible data row and its pixel offset, swaps the list, then
         * scrolls so that same id sits at the same offset. Example: with 3 headers and first
         * visible position 5, the anchor is ids[2]; if the new list holds it at index 0, the
         * selection becomes position 3 with the old top.
         */
        void replace(List<String> rows) {
            // An equal list returns early, so repeated repaints with the same rows do not touch
            // the scroll position.
            if (ids.equals(rows))
                return;
            int first = list.getFirstVisiblePosition();
            int top = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
            int headers = list.getHeaderViewsCount();
            // When a header is the first visible child, old is -1, there is no anchor and the old
            // raw position is kept instead.
            int old = first >= headers ? first - headers : -1;
            // An anchor index past the end of the old list, as when the footer is first visible,
            // also gives no anchor.
            String anchor = old >= 0 && old < ids.size() ? ids.get(old) : null;
            ids = rows;
            // Layout is suppressed so the list does not lay out once at an intermediate position
            // between the data change and the new selection.
            list.suppressLayout(true);
            try {
                notifyDataSetChanged();
                // If the anchor was removed or filtered out, mapped is -1 and the old raw position
                // is reused, clamped to total - 1.
                int mapped = anchor == null ? -1 : ids.indexOf(anchor);
                int total = list.getCount();
                // total counts headers and footer too, so it is at least four here; the guard only
                // protects an empty list.
                if (total > 0)
                    list.setSelectionFromTop(Math.max(0, Math.min(mapped >= 0 ? headers + mapped : first, total - 1)), top);
            } finally {
                // Run in finally so a thrown exception cannot leave the list with layout
                // suppressed.
                list.suppressLayout(false);
            }
        }
    }

    private final Activity activity;
    private final NativeCartStore store;
    private final NativeCartProducts products;
    /**
     * Saved state from the constructor, held until restore can apply it once the store is ready;
     * it is cleared once used or when it belongs to another owner.
     */
    private Bundle pending;
    private final NativeOriginalStyles original;
    private final NativeImages images;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so feedback can cancel the pending hide before scheduling a
     * new one.
     */
    private final Runnable hideToast = () -> toastOut();
    private final ListView list;
    private final TextView tabCount;
    private final TextView ordersTabDot;
    private final TextView count;
    private final View searchSlot;
    private final LinearLayout footer;
    private final LinearLayout management;
    private final TextView selectAll;
    private final SelectionMark allMark;
    private final TextView removeSelected;
    private final TextView searchResult;
    private final CheckoutSurface checkoutBar;
    private final TextView total;
    private final TextView pointsBalanceCopy;
    private final TextView checkout;
    private final TextView hint;
    private final LinearLayout empty;
    private final TextView emptyTitle;
    private final FrameLayout stage;
    private final LinearLayout searchForm;
    private final EditText search;
    private final TextView clearSearch;
    private final NativeTabBar nav;
    private final TextView toast;
    /**
     * Its ids are the rows currently shown: every cart id, or only the matches of the active
     * query.
     */
    private final Rows adapter = new Rows();
    /**
     * Selected ids in insertion order; it can hold ids hidden by the current search, and changed
     * drops ids no longer in the cart.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    /**
     * Ids whose removal is in flight; while it is non-empty, new removals are refused and the
     * remove buttons are disabled.
     */
    private final Set<String> removing = new HashSet<>();
    /**
     * The applied, trimmed search text; the text typed into the field can differ until the user
     * submits.
     */
    private String query = "";
    /**
     * Id and raw position of the first visible row when a search began, used to return there when
     * the search is cleared.
     */
    private String beforeSearchId = "";
    private int beforeSearchTop;
    private int beforeSearchFirst;
    /**
     * Points values last used by paint, so pointsChanged can skip repainting when nothing shown
     * would change.
     */
    private boolean paintedPointsAvailable;
    private long paintedPointsBalance;
    private boolean paintedPointsVerified;
    /**
     * True from the start of a points checkout until its completion is accepted; it disables
     * selection and the remove actions.
     */
    private boolean checkoutBusy;
    /**
     * Increased when a checkout starts, when it completes and on an owner switch; a completion
     * only counts if its captured serial still matches.
     */
    private long checkoutSerial;
    /**
     * Ids of the checkout in progress, so only those rows show the busy label.
     */
    private final Set<String> payingIds = new HashSet<>();
    /**
     * haveScroll and lastScroll hold the previous first visible position and child top, so
     * updateSearchPosition can work out how far the list moved.
     */
    private boolean haveScroll;
    private int lastScrollFirst;
    private int lastScrollTop;
    /**
     * True when the search form should stay pinned at the top even though its slot has scrolled
     * away.
     */
    private boolean pinnedSearchVisible;
    /**
     * Signed distance scrolled in the current direction; it resets whenever the direction flips.
     */
    private float scrollTravel;
    /**
     * One-shot pre-draw listener that re-applies a restored scroll position; null when none is
     * pending.
     */
    private ViewTreeObserver.OnPreDrawListener searchRestore;
    /**
     * Last state reported by the scroll listener; only a non-idle state animates the search form.
     */
    private int scrollState;
    /**
     * Owner the page state belongs to; changed resets everything when the store reports another
     * owner.
     */
    private long pageOwner;
    /**
     * Translation the search form was last sent to; NaN means none, and since NaN never equals a
     * number the next target is always applied.
     */
    private float searchTarget = Float.NaN;
    /**
     * Set by close; every callback entry point returns early once it is true.
     */
    private boolean closed;
    /**
     * drawingWithoutCheckout and drawingOrderSection are set only around a draw call and tell
     * drawChild which children to skip.
     */
    private boolean drawingWithoutCheckout;
    private boolean keyboardVisible;
    private final Host host;
    /**
     * Set during drawSectionContent so the checkout bar and tab bar are left out of the section
     * drawing.
     */
    private boolean drawingOrderSection;

    NativeCartPage(Activity activity, NativeCartStore store, NativeCartProducts products,
                   NativeImages.Source detailSource, Host host, Bundle saved) {
        super(activity);
        this.activity = activity;
        this.store = store;
        this.products = products;
        this.host = host;
        // Captured before any callback so changed can tell an owner switch from an ordinary cart
        // update.
        pageOwner = store.owner();
        pending = saved;
        original = new NativeOriginalStyles(activity);
        images = new NativeImages(detailSource);
        setBackground(new NativeBrandSurface(activity, NativeBrandSurface.Kind.PAGE));
        setClickable(true);
        LinearLayout root = column();
        addView(root, new LayoutParams(-1, -1));
        list = new CartList();
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(new ColorDrawable(0));
        list.setCacheColorHint(0);
        list.setPadding(dp(16), 0, dp(16), dp(12));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AppScrollStyle.apply(list);
        LinearLayout orderHeading = column();
        orderHeading.setPadding(dp(22), dp(21), dp(22), dp(21));
        orderHeading.setBackground(new NativeBrandSurface(activity, NativeBrandSurface.Kind.ORDER));
        orderHeading.addView(styled("兑换与下载", ".order-center-heading>p"));
        TextView orderTitle = styled("订单中心", ".order-center-heading h1");
        orderTitle.setPadding(0, dp(7), 0, dp(8));
        orderHeading.addView(orderTitle);
        orderHeading.addView(styled("管理作品、兑换与下载", ".order-center-heading>span"));
        LinearLayout headingHolder = column();
        headingHolder.setTag("order-section-heading");
        headingHolder.setPadding(0, dp(6), 0, dp(16));
        headingHolder.addView(orderHeading);
        // The three header views are added in this order, so list position 2 is always the cart
        // header that holds the search slot; applySearch, updateSearchPosition and CartList all
        // rely on that index.
        list.addHeaderView(headingHolder, null, false);
        NativeOrderTabs tabs = new NativeOrderTabs(activity, true, host::selectOrderSection);
        tabCount = tabs.cartCount;
        ordersTabDot = tabs.ordersDot;
        LinearLayout tabsHolder = column();
        tabsHolder.setTag("order-section-tabs");
        tabsHolder.setPadding(0, 0, 0, dp(14));
        tabsHolder.addView(tabs);
        list.addHeaderView(tabsHolder, null, false);
        LinearLayout cartHeader = column();
        cartHeader.setPadding(dp(16), dp(16), dp(16), dp(12));
        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.addView(styled("购物车", ".cart-panel h2"), new LinearLayout.LayoutParams(0, -2, 1));
        count = text("", 12, 0xffd7b4c6);
        count.setGravity(Gravity.CENTER);
        count.setPadding(dp(9), 0, dp(9), 0);
        count.setBackground(round(0x164f3145, 0x164f3145, 10));
        headerRow.addView(count, new LinearLayout.LayoutParams(-2, dp(32)));
        cartHeader.addView(headerRow);
        TextView note = text("使用积分兑换，下载链接首次获取后 3 小时有效", 12, 0xffbfa4b3);
        note.setLineSpacing(0, 1.65f);
        note.setPadding(0, dp(16), 0, 0);
        cartHeader.addView(note);
        // Empty 54dp placeholder, the same height as the floating search form; the form is drawn
        // over it while the slot is on screen.
        searchSlot = new View(activity);
        LinearLayout.LayoutParams slotParams = new LinearLayout.LayoutParams(-1, dp(54));
        slotParams.topMargin = dp(12);
        cartHeader.addView(searchSlot, slotParams);
        list.addHeaderView(cartHeader, null, false);
        footer = column();
        footer.setPadding(dp(16), dp(34), dp(16), dp(16));
        management = new LinearLayout(activity);
        management.setGravity(Gravity.CENTER_VERTICAL);
        selectAll = text("全选", 12, 0xffe3c6cf);
        selectAll.setGravity(Gravity.CENTER_VERTICAL);
        allMark = new SelectionMark();
        selectAll.setCompoundDrawables(allMark, null, null, null);
        selectAll.setCompoundDrawablePadding(dp(7));
        selectAll.setOnClickListener(v -> selectAll());
        management.addView(selectAll, new LinearLayout.LayoutParams(0, dp(44), 1));
        // Acts only on selected rows that the current search shows, not on hidden selections.
        removeSelected = button("移除已选", false, () -> remove(selectedInScope()));
        management.addView(removeSelected, new LinearLayout.LayoutParams(dp(104), dp(36)));
        footer.addView(management);
        searchResult = text("", 12, 0xffc6a6b9);
        searchResult.setGravity(Gravity.CENTER);
        searchResult.setPadding(0, dp(12), 0, dp(12));
        // Inserted at index 0 so the search result line sits above the select-all row.
        footer.addView(searchResult, 0);
        checkoutBar = new CheckoutSurface(activity);
        checkoutBar.setTag("cart-checkout-bar");
        GradientDrawable checkoutBacking = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, null);
        checkoutBacking.setColors(new int[] {0xff342637, 0xfa2e2331, 0xef211925}, new float[] {0f, 0.45f, 1f});
        checkoutBar.setBackground(checkoutBacking);
        checkoutBar.setPadding(dp(20), dp(6), dp(20), dp(8));
        checkoutBar.setClickable(true);
        LinearLayout checkoutRow = new LinearLayout(activity);
        checkoutRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout totalColumn = column();
        totalColumn.setGravity(Gravity.CENTER_VERTICAL);
        total = text("", 18, 0xfffff1ec);
        total.setTypeface(null, Typeface.BOLD);
        total.setSingleLine(true);
        total.setTag("cart-checkout-total");
        total.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, 2);
        totalColumn.addView(total, new LinearLayout.LayoutParams(-1, -2));
        pointsBalanceCopy = text("", 11, 0xffd4b6c5);
        pointsBalanceCopy.setTag("cart-points-balance");
        pointsBalanceCopy.setSingleLine(true);
        LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(-1, -2);
        balanceParams.topMargin = dp(3);
        totalColumn.addView(pointsBalanceCopy, balanceParams);
        LinearLayout.LayoutParams totalParams = new LinearLayout.LayoutParams(0, -1, 1);
        totalParams.rightMargin = dp(12);
        checkoutRow.addView(totalColumn, totalParams);
        // Like removal, checkout takes only the selected rows the current search shows.
        checkout = button("积分兑换", true, () -> pay(selectedInScope()));
        checkout.setTag("cart-checkout-primary");
        checkout.setSingleLine(true);
        checkoutRow.addView(checkout, new LinearLayout.LayoutParams(dp(108), dp(46)));
        checkoutBar.addView(checkoutRow, new LinearLayout.LayoutParams(-1, dp(54)));
        hint = text("", 11, 0xffbfa4b3);
        hint.setGravity(Gravity.CENTER_VERTICAL);
        hint.setLineSpacing(0, 1.5f);
        hint.setPadding(0, dp(6), 0, 0);
        hint.setMaxLines(2);
        // Tapping the hint retries the cart restore while the store is not ready, and otherwise
        // forces a product refresh.
        hint.setOnClickListener(v -> {
            if (!store.ready())
                store.retryRestore();
            else
                products.refresh(true);
        });
        // Height is one font line plus one line height plus padding, about two lines, so the
        // footer keeps its height whether the hint wraps to one line or two.
        Paint.FontMetricsInt hintMetrics = hint.getPaint().getFontMetricsInt();
        int hintHeight = hintMetrics.bottom - hintMetrics.top
                + hint.getLineHeight() + hint.getPaddingTop() + hint.getPaddingBottom();
        footer.addView(hint, new LinearLayout.LayoutParams(-1, hintHeight));
        empty = column();
        empty.setTag("cart-empty-card");
        empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.setBackground(round(0x663b2b3b, 0x55281f2e, 16));
        empty.setPadding(dp(14), dp(18), dp(14), dp(16));
        FrameLayout cartShell = new FrameLayout(activity);
        cartShell.setBackground(round(0x9951394b, 0x88362a3c, 13));
        View cartGlyph = new View(activity);
        cartGlyph.setBackground(new Mark(true));
        cartShell.addView(cartGlyph, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        cartShell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        empty.addView(cartShell, new LinearLayout.LayoutParams(dp(46), dp(46)));
        emptyTitle = text("", 15, 0xfff8eeea);
        emptyTitle.setTypeface(null, Typeface.BOLD);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyTitle.setPadding(0, dp(10), 0, 0);
        empty.addView(emptyTitle, new LinearLayout.LayoutParams(-1, -2));
        TextView emptyCopy = text("去首页看看喜欢的图集或视频吧", 12, 0xffbfa4b3);
        emptyCopy.setPadding(0, dp(6), 0, dp(12));
        emptyCopy.setGravity(Gravity.CENTER);
        empty.addView(emptyCopy, new LinearLayout.LayoutParams(-1, -2));
        TextView emptyCta = button("去首页逛逛 →", true, () -> host.navigate("home"));
        emptyCta.setMinHeight(dp(44));
        NativePressFeedback.install(emptyCta, 12);
        empty.addView(emptyCta, new LinearLayout.LayoutParams(-2, -2));
        // Only retries while the store is not ready; paint makes the title clickable only when
        // there is also a restore error.
        emptyTitle.setOnClickListener(v -> {
            if (!store.ready())
                store.retryRestore();
        });
        LinearLayout footerHolder = column();
        footerHolder.addView(footer);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(-1, -2);
        emptyParams.setMarginStart(dp(16));
        emptyParams.setMarginEnd(dp(16));
        emptyParams.bottomMargin = dp(16);
        footerHolder.addView(empty, emptyParams);
        // Footer and empty card share one non-selectable footer view, so the list count is the
        // data rows plus four.
        list.addFooterView(footerHolder, null, false);
        list.setAdapter(adapter);
        // The stage holds the list and, on top of it, the floating search form, so form
        // translations are in stage coordinates.
        stage = new FrameLayout(activity);
        stage.addView(list, new FrameLayout.LayoutParams(-1, -1));
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        // The search form floats over the list and is placed by updateSearchPosition either over
        // the slot or pinned at the top.
        searchForm = new LinearLayout(activity);
        searchForm.setGravity(Gravity.CENTER_VERTICAL);
        searchForm.setPadding(dp(12), dp(3), dp(5), dp(3));
        searchForm.setBackground(round(0x993e2b3d, 0xad2c2130, 16));
        searchForm.setElevation(dp(2));
        TextView magnifier = text("", 18, 0xffeeb6cd);
        magnifier.setBackground(new SearchIcon());
        searchForm.addView(magnifier, new LinearLayout.LayoutParams(dp(20), dp(20)));
        search = new NativeFloatingInput(activity);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setTextColor(0xfff8eeea);
        search.setHintTextColor(0xffbfaab6);
        search.setHint("搜索作品");
        search.setPadding(dp(9), 0, dp(4), 0);
        search.setBackgroundColor(0);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setSelectAllOnFocus(false);
        search.setContentDescription("搜索购物车作品");
        ((NativeFloatingInput) search).prepare(false);
        searchForm.addView(search, new LinearLayout.LayoutParams(0, -1, 1));
        // Clearing also applies the empty search at once, which brings back the pre-search scroll
        // position.
        clearSearch = NativeSearchInteraction.clearButton(activity, "清空购物车搜索");
        clearSearch.setOnClickListener(v -> {
            search.setText("");
            applySearch("");
        });
        searchForm.addView(clearSearch, new LinearLayout.LayoutParams(dp(48), dp(48)));
        searchForm.addView(button("搜索", true, () -> applySearch(search.getText().toString())),
                new LinearLayout.LayoutParams(dp(58), -1));
        // Only the IME search action applies the query; typing alone never filters the rows.
        search.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                applySearch(search.getText().toString());
                return true;
            }
            return false;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int removed, int added) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int removed, int added) {
                // The clear button is hidden, not gone, so the form layout does not shift as text
                // appears.
                clearSearch.setVisibility(value.length() == 0 ? INVISIBLE : VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        FrameLayout.LayoutParams formParams = new FrameLayout.LayoutParams(-1, dp(54));
        formParams.leftMargin = formParams.rightMargin = dp(32);
        stage.addView(searchForm, formParams);
        // Starts invisible until updateSearchPosition has a laid-out header to place it against.
        searchForm.setVisibility(INVISIBLE);
        clearSearch.setVisibility(INVISIBLE);
        // Every scroll step re-places the search form; the state is kept to tell a scroll gesture
        // from a settled list.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                updateSearchPosition();
            }
        });
        // Layout changes of the stage or the slot move the slot on screen, so the form is
        // re-placed then too.
        stage.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateSearchPosition());
        searchSlot.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateSearchPosition());
        // The checkout bar overlays the bottom of the page; insetBottomNavigation later adds the
        // tab bar inset to its height.
        addView(checkoutBar, new LayoutParams(-1, checkoutHeight(), Gravity.BOTTOM));
        nav = new NativeTabBar(activity, 3, host::navigate);
        nav.overlay(this);
        insetBottomNavigation();
        toast = text("", 13, 0xfff9e8ec);
        toast.setPadding(dp(17), dp(10), dp(17), dp(10));
        toast.setBackground(round(0xff3d2939, 0xff3d2939, 16));
        toast.setGravity(Gravity.CENTER);
        toast.setVisibility(INVISIBLE);
        LayoutParams toastParams = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Lifts the toast 148dp from the bottom so it sits above the checkout bar and tab bar.
        toastParams.bottomMargin = dp(148);
        toastParams.leftMargin = toastParams.rightMargin = dp(20);
        addView(toast, toastParams);
        // The go-to-top control is offered only while the keyboard is hidden and more than one row
        // is shown.
        NativeScrollTop.attach(stage, list, 10,
                () -> !keyboardVisible && adapter.ids.size() > 1,
                this::scrollToTop, nav, checkoutBar).keepAbove(management);
        // The page starts listening first and then runs one full update to paint its first state.
        store.observe(this);
        products.observe(this);
        changed(true);
    }

    /**
     * Gives a detail seed only while the page is open, the owner matches both the page and the
     * store, the id is still in the cart and the product's preview address equals the thumbnail
     * passed; otherwise null.
     */
    NativeStorefront.DetailSeed detailSeed(String id, String thumbnail, long owner) {
        if (closed || owner != pageOwner || owner != store.owner() || !store.ids().contains(id))
            return null;
        // A product that has not loaded gives a null preview, which also returns null.
        NativeCartProducts.Item item = products.item(id);
        String preview = item == null ? null : NativeFeedPolicy.previewAddress(item.cover);
        if (preview == null || !Objects.equals(preview, thumbnail))
            return null;
        return new NativeStorefront.DetailSeed(id, preview, images.completePreview(preview),
                images.naturalAspect(preview));
    }

    /**
     * Fades out and drops 6dp, and only then hides, so feedback sees the toast as hidden and
     * re-runs its entry setup.
     */
    private void toastOut() {
        toast.animate()
                .alpha(0)
                .translationY(dp(6))
                .setDuration(220)
                .withEndAction(() -> toast.setVisibility(INVISIBLE))
                .start();
    }

    /**
     * Runs on every cart store change; on an owner switch it first clears all per-owner state,
     * then prunes the selection, refilters, paints and applies any pending saved state.
     */
    @Override
    public void changed(boolean scopeChanged) {
        if (closed)
            return;
        // An owner switch discards selection, search, scroll tracking and checkout state, because
        // they belonged to the previous owner.
        if (pageOwner != store.owner()) {
            pageOwner = store.owner();
            haveScroll = false;
            pinnedSearchVisible = false;
            scrollTravel = 0f;
            searchTarget = Float.NaN;
            selected.clear();
            removing.clear();
            query = "";
            beforeSearchId = "";
            beforeSearchTop = 0;
            beforeSearchFirst = 0;
            search.setText("");
            checkoutBusy = false;
            payingIds.clear();
            // Raising the serial makes the in-flight checkout callback of the previous owner
            // ignored.
            checkoutSerial++;
            // Saved state written for another owner is dropped; a bundle without an owner reads as
            // -2.
            if (pending != null && pending.getLong("owner", -2L) != pageOwner)
                pending = null;
            // The new owner's cart is shown from the top.
            list.setSelection(0);
        }
        // Selections of ids that left the cart are dropped before rows and totals are computed.
        selected.retainAll(store.ids());
        filterRows();
        // Product data is requested only for a non-negative owner.
        if (store.owner() >= 0L)
            products.select(store.owner(), store.ids());
        paint();
        // restore runs after paint and only does work once the store is ready.
        restore();
    }

    /**
     * Product names only matter to the filter while a query is active, so rows are refiltered only
     * then; paint always runs to refresh prices and labels.
     */
    @Override
    public void productsChanged() {
        if (closed)
            return;
        if (!query.isEmpty())
            filterRows();
        paint();
    }

    /**
     * Without a query the store's list is used as is; with one, ids are kept whose loaded product
     * name contains the query, ignoring case.
     */
    private void filterRows() {
        if (query.isEmpty()) {
            adapter.replace(store.ids());
            return;
        }
        ArrayList<String> matches = new ArrayList<>();
        // Locale.ROOT keeps lower-casing the same on every device locale; for example the query
        // "Sea" matches a product named "seaside".
        String needle = query.toLowerCase(Locale.ROOT);
        for (String id : store.ids()) {
            NativeCartProducts.Item item = products.item(id);
            // Ids whose product has not loaded yet never match a query.
            if (item != null && item.name.toLowerCase(Locale.ROOT).contains(needle))
                matches.add(id);
        }
        // The unmodifiable copy lets Rows.replace compare it by equality with the next result.
        adapter.replace(Collections.unmodifiableList(matches));
    }

    /**
     * Applies the typed text as the query: it hides the keyboard, records where the list was when
     * a search starts, filters, and either restores that position or scrolls so the cart header
     * meets the search form.
     */
    private void applySearch(String value) {
        // With an empty cart the search slot is gone, so searching does nothing.
        if (store.ids().isEmpty())
            return;
        // Where the form is drawn now, so the filtered list can line its slot up with it; a hidden
        // form counts as 0.
        int offset = searchForm.getVisibility() == VISIBLE
                ? Math.max(0, Math.round(searchForm.getTranslationY())) : 0;
        String trimmed = value.trim();
        search.clearFocus();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null)
            input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        // Keyboard and focus are dropped even when the query did not change.
        if (trimmed.equals(query))
            return;
        // The pre-search position is saved only when going from no query to a query, so refining a
        // search keeps the first saved position.
        if (query.isEmpty()) {
            beforeSearchFirst = list.getFirstVisiblePosition();
            beforeSearchTop = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
            int original = beforeSearchFirst - list.getHeaderViewsCount();
            beforeSearchId = original >= 0 && original < adapter.ids.size() ? adapter.ids.get(original) : "";
        }
        query = trimmed;
        filterRows();
        paint();
        // Clearing the search goes back to the saved row id if it is still in the cart, else to
        // the saved raw position clamped to the list.
        if (query.isEmpty()) {
            int mapped = beforeSearchId.isEmpty() ? -1 : adapter.ids.indexOf(beforeSearchId);
            restoreSearchPosition(mapped >= 0 ? list.getHeaderViewsCount() + mapped
                    : Math.max(0, Math.min(beforeSearchFirst, list.getCount() - 1)), beforeSearchTop);
            return;
        }
        // A restore still pending would pull the list back to the old position, so it is
        // cancelled.
        cancelSearchRestore();
        // Sets the cart header's top to offset minus the slot's offset inside it, so the slot
        // lands where the form is; with offset 0 and slot top 120 the header starts at -120.
        list.setSelectionFromTop(2, offset - searchSlot.getTop());
    }

    /**
     * Removes the pending pre-draw listener if the observer is still alive and forgets it in any
     * case.
     */
    private void cancelSearchRestore() {
        if (searchRestore != null) {
            ViewTreeObserver observer = list.getViewTreeObserver();
            if (observer.isAlive())
                observer.removeOnPreDrawListener(searchRestore);
            searchRestore = null;
        }
    }

    /**
     * Sets the position now and again just before the next draw, because the refilter can lay the
     * list out again and move it.
     */
    private void restoreSearchPosition(final int first, final int top) {
        cancelSearchRestore();
        final long owner = pageOwner;
        list.setSelectionFromTop(first, top);
        // Returns false only when it had to re-apply the position, so that frame is skipped and
        // the list draws at the corrected place.
        searchRestore = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // A listener that was replaced or cancelled does nothing and lets the draw go on.
                if (searchRestore != this)
                    return true;
                // Removed on its first run, so it corrects at most one frame.
                cancelSearchRestore();
                // No correction after close, after an owner switch, or when a new search has
                // started meanwhile.
                if (closed || owner != pageOwner || owner != store.owner() || !query.isEmpty())
                    return true;
                // Nothing to do when the first visible child already has the wanted position and
                // top.
                if (list.getFirstVisiblePosition() == first && list.getChildCount() > 0
                        && list.getChildAt(0).getTop() == top)
                    return true;
                list.setSelectionFromTop(first, top);
                return false;
            }
        };
        list.getViewTreeObserver().addOnPreDrawListener(searchRestore);
    }

    /**
     * Places the floating search form: it follows the slot while the slot is on screen, and once
     * the slot scrolls above the top it is either pinned at 0 or hidden above the stage, depending
     * on recent scroll direction.
     */
    private void updateSearchPosition() {
        // Returns early if the form field has not been assigned yet.
        if (searchForm == null)
            return;
        // With no cart rows, no slot or no laid-out children there is nothing to follow, so the
        // form hides and all tracking resets.
        if (store.ids().isEmpty() || searchSlot.getVisibility() != VISIBLE
                || list.getChildCount() == 0) {
            searchForm.animate().cancel();
            searchForm.setVisibility(INVISIBLE);
            haveScroll = false;
            pinnedSearchVisible = false;
            scrollTravel = 0f;
            searchTarget = Float.NaN;
            return;
        }
        // movement is the pixel change of the first child's top while the first position stays the
        // same; when the position changes it counts as a fixed 24dp step, positive when the first
        // position went down, meaning the content moved down.
        int first = list.getFirstVisiblePosition();
        int top = list.getChildAt(0).getTop();
        int movement = !haveScroll ? 0 : first == lastScrollFirst ? top - lastScrollTop
                : first < lastScrollFirst
                ? dp(24) : -dp(24);
        lastScrollFirst = first;
        lastScrollTop = top;
        haveScroll = true;
        // Index of the cart header among the visible children: 2 when the list is at the top,
        // negative once the header has scrolled above.
        int child = 2 - first;
        // Falls back to 54dp, the height set in the layout params, before the form has been
        // measured.
        int height = searchForm.getHeight() > 0 ? searchForm.getHeight() : dp(54);
        // When the header is below the last visible child the slot is off screen downward, so the
        // form hides.
        if (child >= list.getChildCount()) {
            searchForm.animate().cancel();
            searchForm.setVisibility(INVISIBLE);
            pinnedSearchVisible = false;
            scrollTravel = 0f;
            searchTarget = Float.NaN;
            return;
        }
        // The slot's y in the list: header top plus slot offset. Example: header top 200 and slot
        // top 120 give 320; with the header above the screen, target is -height.
        int target = child < 0 ? -height : searchSlot.getTop() + list.getChildAt(child).getTop();
        // Animated motion is used only during a scroll gesture while the page is shown.
        boolean scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isShown();
        // When scrolling up moves the content and
        // NativeSearchInteraction.releaseEmptyEditor(search) returns true, the pin is dropped.
        if (scrolling && movement < 0 && NativeSearchInteraction.releaseEmptyEditor(search)) {
            pinnedSearchVisible = false;
            scrollTravel = 0f;
        }
        // While the keyboard is open and the field has focus, the form stays where it is, clamped
        // inside the stage, and is not moved by scrolling.
        if (keyboardVisible && search.hasFocus()) {
            searchForm.animate().cancel();
            searchForm.setVisibility(VISIBLE);
            searchTarget = Math.max(0f, Math.min(searchForm.getTranslationY(), stage.getHeight() - height));
            searchForm.setTranslationY(searchTarget);
            scrollTravel = 0f;
            return;
        }
        // Travel builds up in one direction and resets on a flip; 14dp toward the top pins the
        // form and 14dp the other way unpins it.
        if (scrolling && movement != 0) {
            if (Math.signum(movement) != Math.signum(scrollTravel))
                scrollTravel = 0f;
            scrollTravel += movement;
            if (scrollTravel >= dp(14))
                pinnedSearchVisible = true;
            else if (scrollTravel <= -dp(14))
                pinnedSearchVisible = false;
        }
        // Once the slot is fully above the top, or partly above while pinned, the form goes to one
        // of two fixed places and no longer follows the slot.
        if (target < 0 && (target + height <= 0 || pinnedSearchVisible)) {
            // Pinned sits at 0; unpinned sits its own height plus 4dp above the stage, fully out
            // of view.
            float active = pinnedSearchVisible ? 0 : -height - dp(4);
            // The same destination returns early so a running slide is not restarted on every
            // scroll event.
            if (searchTarget == active)
                return;
            searchTarget = active;
            searchForm.animate().cancel();
            searchForm.setAlpha(1f);
            searchForm.setVisibility(VISIBLE);
            // Outside a gesture, or with system animations off, the form jumps straight to the
            // position.
            boolean immediate = !scrolling || !ValueAnimator.areAnimatorsEnabled();
            if (immediate)
                searchForm.setTranslationY(active);
            else
                searchForm.animate()
                        .translationY(active).setDuration(160).setInterpolator(new DecelerateInterpolator()).start();
            return;
        }
        // Otherwise the slot is at least partly on screen and not pinned, so the form tracks it
        // exactly and the pin state clears.
        pinnedSearchVisible = false;
        scrollTravel = 0f;
        searchForm.animate().cancel();
        searchForm.setAlpha(1f);
        searchTarget = target;
        searchForm.setTranslationY(target);
        // Hidden when the slot lies below the bottom of the stage.
        searchForm.setVisibility(target < stage.getHeight() ? VISIBLE : INVISIBLE);
    }

    /**
     * Selected ids in the order of the shown rows; selections hidden by the search are left out.
     */
    private ArrayList<String> selectedInScope() {
        ArrayList<String> work = new ArrayList<>();
        for (String id : adapter.ids)
            if (selected.contains(id))
                work.add(id);
        return work;
    }

    /**
     * Called when a ready cart is empty: drops the query, saved position, pending restore and pin
     * state, hides the keyboard if the user was typing, and empties the field.
     */
    private void resetEmptySearch() {
        // Read before the state reset, because clearFocus below changes it.
        boolean editing = isShown() && search.hasFocus();
        query = "";
        beforeSearchId = "";
        beforeSearchTop = 0;
        beforeSearchFirst = 0;
        cancelSearchRestore();
        haveScroll = false;
        pinnedSearchVisible = false;
        scrollTravel = 0f;
        searchTarget = Float.NaN;
        if (editing) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null)
                input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
        // The text is only set when non-empty, so an already empty field does not fire its text
        // watcher.
        if (search.length() > 0)
            search.setText("");
        search.clearFocus();
    }

    /**
     * Recomputes everything shown from the store, the products, the selection and the points
     * state, then rebinds each visible row; nearly every state change ends here.
     */
    private void paint() {
        // An empty cart only resets the search once the store is ready, not while it is still
        // restoring.
        if (store.ready() && store.ids().isEmpty())
            resetEmptySearch();
        // The slot is gone for an empty cart, which makes updateSearchPosition hide the form.
        searchSlot.setVisibility(store.ids().isEmpty() ? GONE : VISIBLE);
        if (store.ids().isEmpty())
            search.clearFocus();
        updateSearchPosition();
        count.setText(store.ids().size() + " 件作品");
        // The tab badge caps at "99+" above 99 and is hidden at zero.
        tabCount.setText(store.ids().size() > 99 ? "99+" : String.valueOf(store.ids().size()));
        tabCount.setVisibility(store.ids().isEmpty() ? INVISIBLE : VISIBLE);
        selectAll.setText(query.isEmpty() ? "全选" : "全选结果");
        // With a query the line shows either the no-match text or the match count; without one it
        // is empty and gone.
        searchResult.setText(query.isEmpty() ? "" : adapter.ids.isEmpty()
                ? "没有找到匹配作品，可修改或清空搜索" : "找到 " + adapter.ids.size() + " 件作品");
        searchResult.setVisibility(query.isEmpty() ? GONE : VISIBLE);
        footer.setVisibility(store.ids().isEmpty() ? GONE : VISIBLE);
        empty.setVisibility(store.ids().isEmpty() ? VISIBLE : GONE);
        emptyTitle.setClickable(!store.ready() && !store.error().isEmpty());
        emptyTitle.setText(!store.ready()
                ? store.error().isEmpty() ? "正在恢复购物车…" : "购物车暂未恢复，点此重试"
                : "购物车还是空的");
        ArrayList<String> work = selectedInScope();
        // Selected ids the search hides; when positive during a search, a second line tells how
        // many there are.
        int hiddenSelected = selected.size() - work.size();
        management.setVisibility(adapter.ids.isEmpty() ? GONE : VISIBLE);
        removeSelected.setText(query.isEmpty() ? "移除已选" : "移除所选结果");
        // Appended after the count text was set, so it adds to the result line.
        if (!query.isEmpty() && hiddenSelected > 0)
            searchResult.setText(searchResult.getText()
                    + "\n另有 " + hiddenSelected + " 件已选作品，清空搜索可查看");
        // The checkout bar is gone when no rows are shown or the keyboard is open.
        checkoutBar.setVisibility(adapter.ids.isEmpty() || keyboardVisible ? GONE : VISIBLE);
        insetBottomNavigation();
        // Balance is stored as 0 while unverified, matching the check in pointsChanged.
        paintedPointsAvailable = host.pointsAvailable();
        paintedPointsVerified = host.pointsVerified();
        paintedPointsBalance = paintedPointsVerified ? host.pointsBalance() : 0L;
        // Checkout looks enabled only when the store is ready and verified, points are available
        // and verified, and 1 to 20 shown rows are selected.
        boolean canCheckout = store.ready() && store.verified()
                && paintedPointsAvailable && paintedPointsVerified
                && !work.isEmpty() && work.size() <= 20;
        // One pass over the cart: requestable counts shown rows that can be requested, and cents
        // sums the prices of selected shown rows; for example two selected items priced 30 and 45
        // show 75.
        int requestable = 0;
        long cents = 0;
        for (String id : store.ids()) {
            // Requestable counts only rows the search shows, so select-all state follows the
            // filter.
            if (adapter.ids.contains(id) && products.canRequest(id))
                requestable++;
            if (work.contains(id)) {
                NativeCartProducts.Item item = products.item(id);
                if (item != null)
                    cents += item.cents;
                // One selected row that cannot be requested dims checkout; the button stays
                // clickable and pay gives the reason.
                if (!products.canRequest(id))
                    canCheckout = false;
            }
        }
        // Prices of selected items whose product has not loaded add nothing to the total.
        setCheckoutText(total, cents + " 积分");
        // The label shows the busy text during a checkout, otherwise the selected count, as in
        // "兑换(3)".
        setCheckoutText(checkout, checkoutBusy ? "核对中"
                : work.isEmpty() ? "积分兑换" : "兑换(" + work.size() + ")");
        // Only a checkout in progress disables the button; every other case is handled by pay's
        // feedback.
        checkout.setEnabled(!checkoutBusy);
        checkout.setAlpha(canCheckout ? 1 : 0.5f);
        checkout.setStateDescription(checkoutBusy ? "正在核对积分" : null);
        setCheckoutText(pointsBalanceCopy,
                paintedPointsVerified ? "可用 " + paintedPointsBalance + " 积分" : "余额待核验");
        // requestable > 0 is needed because allEligibleSelected is true when no shown row can be
        // requested.
        allMark.checked(requestable > 0 && allEligibleSelected(), false);
        selectAll.setEnabled(!checkoutBusy);
        removeSelected.setVisibility(work.isEmpty() ? INVISIBLE : VISIBLE);
        // Removal is blocked during a checkout and while an earlier removal is still running.
        removeSelected.setEnabled(!checkoutBusy && removing.isEmpty());
        removeSelected.setAlpha(store.ready() && store.verified() ? 1 : 0.5f);
        // A store error takes priority, then a product error, else the standing limit notice.
        hint.setText(!store.error().isEmpty() ? store.error() : products.error().isEmpty()
                ? "每次最多兑换 20 件，兑换不另赠积分" : "商品读取失败，点击重试；已有内容已保留");
        // Visible rows are rebound so their enabled states and labels follow the new page state.
        for (int index = 0; index < list.getChildCount(); index++)
            if (list.getChildAt(index) instanceof CartRow) {
                CartRow row = (CartRow) list.getChildAt(index);
                row.bind(row.id);
            }
    }

    /**
     * Skips setText when the shown text already matches the new value.
     */
    private void setCheckoutText(TextView view, String text) {
        if (!text.contentEquals(view.getText()))
            view.setText(text);
    }

    /**
     * Repaints only when availability, verification, or the verified balance differ from what was
     * last painted; balance changes while unverified are ignored.
     */
    void pointsChanged() {
        if (closed)
            return;
        boolean verified = host.pointsVerified();
        // Host values are compared with the painted ones rather than the previous host values, so
        // a change is never missed.
        if (paintedPointsAvailable != host.pointsAvailable()
                || paintedPointsVerified != verified
                || verified && paintedPointsBalance != host.pointsBalance())
            paint();
    }

    /**
     * True when every shown row that can be requested is selected; also true when none can be.
     */
    private boolean allEligibleSelected() {
        for (String id : adapter.ids)
            if (products.canRequest(id) && !selected.contains(id))
                return false;
        return true;
    }

    /**
     * Flips one id's selection, repaints, then animates that row's mark.
     */
    private void toggle(String id) {
        if (checkoutBusy || !store.ids().contains(id))
            return;
        // remove returns false when the id was not selected, and then it is added.
        if (!selected.remove(id))
            selected.add(id);
        // paint rebinds the row and sets its mark at once without animation.
        paint();
        // Then the animated call replays the change on the visible row's mark.
        for (int index = 0; index < list.getChildCount(); index++)
            if (list.getChildAt(index) instanceof CartRow) {
                CartRow row = (CartRow) list.getChildAt(index);
                if (id.equals(row.id))
                    row.check.checked(selected.contains(id), true);
            }
    }

    /**
     * Selects every requestable shown row, or deselects them all when they were all selected
     * already; rows that cannot be requested are left as they are.
     */
    private void selectAll() {
        if (checkoutBusy)
            return;
        // Decided once before the loop, so the loop's changes do not flip the decision midway.
        boolean all = allEligibleSelected();
        // Hidden selections are not touched, because only shown rows are visited.
        for (String id : adapter.ids)
            if (products.canRequest(id))
                if (all)
                    selected.remove(id);
                else
                    selected.add(id);
        paint();
    }

    /**
     * Runs the guards in order, each stopping with its own feedback, then marks the items busy and
     * hands an immutable copy to the host's points checkout.
     */
    private void pay(List<String> work) {
        if (closed)
            return;
        if (work.isEmpty()) {
            feedback("请先选择要兑换的作品");
            return;
        }
        if (checkoutBusy) {
            feedback("正在处理上一笔订单，请稍候");
            return;
        }
        // Owner 0 triggers the login prompt as well as the message.
        if (store.owner() == 0L) {
            feedback("登录后可兑换购物车中的作品");
            host.login();
            return;
        }
        if (host.offline()) {
            feedback("当前无网络，请联网后再兑换");
            return;
        }
        // Store readiness and verification are checked before points, so the cart message wins
        // when both are pending.
        if (!store.verified() || !store.ready()) {
            feedback("购物车正在核对，请稍后再试");
            return;
        }
        if (!host.pointsAvailable()) {
            feedback("积分兑换暂未就绪，请稍后重试");
            host.refreshPoints();
            return;
        }
        // The same limit of 20 as in paint.
        if (work.size() > 20) {
            feedback("每次最多兑换 20 件作品");
            return;
        }
        // Every id must still be in the cart and be requestable at the moment of paying.
        for (String id : work)
            if (!store.ids().contains(id) || !products.canRequest(id)) {
                feedback("商品暂未读取，请联网后重试");
                return;
            }
        // Owner and serial are captured so the callback can detect an owner switch or a newer
        // checkout.
        long owner = store.owner();
        long serial = ++checkoutSerial;
        checkoutBusy = true;
        payingIds.clear();
        payingIds.addAll(work);
        paint();
        // The host gets a copy, so later changes to the caller's list do not reach it.
        List<String> snapshot = Collections.unmodifiableList(new ArrayList<>(work));
        // The callback is ignored after close, after an owner switch, when the serial moved on, or
        // when no checkout is busy.
        NativeCartStore.Done done = ok -> {
            if (closed || owner != store.owner() || serial != checkoutSerial || !checkoutBusy)
                return;
            // Raising the serial on completion makes a second completion of the same callback
            // ignored.
            checkoutSerial++;
            checkoutBusy = false;
            payingIds.clear();
            paint();
        };
        // The busy state clears only through done, whatever the result; selection is left
        // unchanged.
        host.pointsCheckout(snapshot, done);
    }

    /**
     * Validates, asks the host to confirm, and after confirmation removes the ids still in the
     * cart one by one.
     */
    private void remove(List<String> work) {
        if (closed || work.isEmpty())
            return;
        // For owners above 0, being offline blocks removal; busy states are reported before the
        // network.
        if (checkoutBusy || !removing.isEmpty() || store.owner() > 0L && host.offline()) {
            feedback(checkoutBusy || !removing.isEmpty() ? "购物车正在处理，请稍候"
                    : "当前无网络，请联网后再移除；已有内容已保留");
            return;
        }
        // Removal also waits until the store is ready and verified.
        if (!store.ready() || !store.verified()) {
            feedback("购物车正在核对，已有内容已保留，请稍后重试");
            return;
        }
        long owner = store.owner();
        ArrayList<String> snapshot = new ArrayList<>(work);
        // Runs after the user confirms, so it checks owner, busy state, verification and the
        // network again, since they can change while the dialog is open.
        Consumer<NativeCartStore.Done> confirmed = done -> {
            // A refused confirmation completes done with false when one was given.
            if (closed || owner != store.owner() || checkoutBusy || !store.verified() || !removing.isEmpty()
                    || owner > 0L && host.offline()) {
                if (done != null)
                    done.complete(false);
                return;
            }
            // Ids removed elsewhere while the dialog was open are skipped.
            ArrayList<String> current = new ArrayList<>();
            for (String id : snapshot)
                if (store.ids().contains(id))
                    current.add(id);
            // Marking the ids first lets paint disable their remove buttons before the first
            // request.
            removing.addAll(current);
            paint();
            // Starts the sequence at index 0 with zero removals counted.
            removeNext(current, 0, 0, owner, done);
        };
        // One item uses the single confirmation; two or more use the batch one with the count.
        if (snapshot.size() == 1)
            host.confirmSingleRemoval(owner, confirmed);
        else
            host.confirmBatchRemoval(owner, snapshot.size(), confirmed);
    }

    /**
     * Removes work[index] through the store and recurses from its callback, so only one removal
     * runs at a time and the success count carries along.
     */
    private void removeNext(List<String> work, int index, int removed, long owner, NativeCartStore.Done done) {
        if (closed || owner != store.owner()) {
            if (done != null)
                done.complete(false);
            return;
        }
        // After the last id: clears the removing set, repaints, reports the count and completes
        // with true only if every id was removed.
        if (index == work.size()) {
            removing.clear();
            paint();
            // Example: three ids with two successes show "已移除 2 件" plus the note that the rest
            // were kept, and done gets false.
            if (!work.isEmpty())
                feedback("已移除 " + removed + " 件"
                        + (removed < work.size() ? "，其余未完成，已保留选择" : ""));
            // An empty list reports nothing and completes with false.
            if (done != null)
                done.complete(!work.isEmpty() && removed == work.size());
            return;
        }
        String id = work.get(index);
        // On an owner switch in between, the chain stops with false; changed clears removing in
        // that case.
        store.set(id, false, ok -> {
            if (closed || owner != store.owner()) {
                if (done != null)
                    done.complete(false);
                return;
            }
            // Failed ids leave the removing set too, but stay selected so the user can retry.
            removing.remove(id);
            if (ok)
                selected.remove(id);
            removeNext(work, index + 1, removed + (ok ? 1 : 0), owner, done);
        });
    }

    /**
     * Shows a toast for 2200ms; a new message replaces the text and restarts the hide timer.
     */
    @Override
    public void feedback(String value) {
        long duration = 2200L;
        // Nothing is shown while closed or hidden, or when NativeTransientFeedback.allow returns
        // false.
        if (closed || !isShown()
                || !NativeTransientFeedback.allow(toast, value, duration))
            return;
        ui.removeCallbacks(hideToast);
        toast.animate().cancel();
        toast.setText(value);
        // Only a hidden toast is reset to transparent and shifted down, so one already showing
        // just swaps its text.
        if (toast.getVisibility() != VISIBLE) {
            toast.setVisibility(VISIBLE);
            toast.setAlpha(0f);
            toast.setTranslationY(dp(6));
        }
        toast.animate().alpha(1).translationY(0).setDuration(160).start();
        // The hide that was cancelled above is scheduled again from now.
        ui.postDelayed(hideToast, duration);
    }

    /**
     * 72dp plus the 68dp checkout bar when rows are shown, 140dp in all.
     */
    int keyboardReservedHeight() {
        return dp(72) + (adapter.ids.isEmpty() ? 0 : checkoutHeight());
    }

    private void scrollToTop() {
        search.clearFocus();
        NativeScrollTop.toTop(list);
    }

    /**
     * Top padding, row height and bottom padding of the checkout bar: 6 + 54 + 8 = 68dp.
     */
    private int checkoutHeight() {
        return dp(6) + dp(54) + dp(8);
    }

    /**
     * Grows the checkout bar by the tab bar's inset, moves its bottom padding by the same amount,
     * and tells the tab bar how much list content the bar covers.
     */
    private void insetBottomNavigation() {
        int navigation = nav.contentInset();
        LayoutParams bar = (LayoutParams) checkoutBar.getLayoutParams();
        // Layout params are set only when the height changes, to avoid needless relayouts.
        int height = checkoutHeight() + navigation;
        if (bar.height != height) {
            bar.height = height;
            checkoutBar.setLayoutParams(bar);
        }
        // The extra height goes into bottom padding, so the checkout row stays above the tab bar.
        int bottom = dp(8) + navigation;
        if (checkoutBar.getPaddingBottom() != bottom)
            checkoutBar.setPadding(dp(20), dp(6), dp(20), bottom);
        // The list inset is the bar height without the navigation inset, or 12dp when the bar is
        // hidden.
        int checkoutInset = checkoutBar.getVisibility() == VISIBLE ? checkoutHeight() : 0;
        nav.insetScroll(list, checkoutInset <= 0 ? dp(12) : checkoutInset);
    }

    /**
     * Draws the page with the checkout bar left out, either directly or through the given tab
     * bar's underlay drawing; the flag is reset in finally.
     */
    void drawWithoutCheckout(Canvas canvas, NativeTabBar pageNavigation) {
        drawingWithoutCheckout = true;
        try {
            if (pageNavigation == null)
                draw(canvas);
            else
                pageNavigation.drawUnderlay(this, canvas);
        } finally {
            drawingWithoutCheckout = false;
        }
    }

    /**
     * Skips the checkout bar during either special draw, and also the tab bar during a section
     * draw.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if ((drawingWithoutCheckout || drawingOrderSection) && child == checkoutBar)
            return false;
        if (drawingOrderSection && child == nav)
            return false;
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public int peerDirection() {
        return 1;
    }

    /**
     * Draws only the children, without this view's background, with the checkout bar and tab bar
     * left out.
     */
    @Override
    public void drawSectionContent(Canvas canvas) {
        drawingOrderSection = true;
        try {
            super.dispatchDraw(canvas);
        } finally {
            drawingOrderSection = false;
        }
    }

    /**
     * Tracks keyboard visibility: hides the tab bar and checkout bar while it is open and
     * re-places the search form.
     */
    void keyboard(boolean visible) {
        boolean previous = keyboardVisible;
        keyboardVisible = visible;
        // Resets the pin and scroll tracking only on a close that
        // NativeSearchInteraction.onKeyboardClosed accepts, so the next update places the form
        // afresh.
        if (previous && !visible && NativeSearchInteraction.onKeyboardClosed(search)) {
            pinnedSearchVisible = false;
            scrollTravel = 0f;
            haveScroll = false;
            searchTarget = Float.NaN;
        }
        // The tab bar is gone while typing; insetBottomNavigation then reads its inset for the new
        // state.
        nav.setVisibility(visible ? GONE : VISIBLE);
        checkoutBar.setVisibility(visible || adapter.ids.isEmpty() ? GONE : VISIBLE);
        insetBottomNavigation();
        updateSearchPosition();
    }

    void availabilityChanged() {
        paint();
    }

    /**
     * Shows or hides the page under a detail view and hides the tab bar while it is shown.
     */
    void detailUnderlay(boolean visible) {
        nav.hideForPageMotion(visible);
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Brings the tab bar back and leaves the page shown only when it is the selected page.
     */
    void finishDetailUnderlay(boolean selected) {
        nav.hideForPageMotion(false);
        setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    /**
     * A missing "orders" value reads as false, which hides the orders dot.
     */
    void snapshot(JSONObject values) {
        nav.snapshot(values);
        ordersTabDot.setVisibility(values.optBoolean("orders") ? VISIBLE : INVISIBLE);
    }

    void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Refreshes products on resume only when the owner is 0.
     */
    void resumed() {
        if (store.owner() == 0L)
            products.refresh(false);
    }

    /**
     * Writes owner, selection, applied query, typed draft, pre-search position and the current raw
     * first position and top.
     */
    Bundle saveState() {
        Bundle values = new Bundle();
        values.putLong("owner", pageOwner);
        values.putStringArrayList("selected", new ArrayList<>(selected));
        values.putString("query", query);
        values.putString("draft", search.getText().toString());
        values.putString("beforeSearchId", beforeSearchId);
        values.putInt("beforeSearchFirst", beforeSearchFirst);
        values.putInt("beforeSearchTop", beforeSearchTop);
        // The raw first position includes the three headers.
        values.putInt("first", list.getFirstVisiblePosition());
        values.putInt("top", list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop());
        return values;
    }

    /**
     * Applies saved state once the store is ready and only for the same owner; it runs from
     * changed after paint.
     */
    private void restore() {
        if (pending == null || !store.ready())
            return;
        Bundle values = pending;
        // Cleared before the owner check, so state saved for another owner is dropped rather than
        // kept.
        pending = null;
        // A missing owner reads as -2 and never matches.
        if (values.getLong("owner", -2L) != store.owner())
            return;
        query = values.getString("query", "");
        // The draft defaults to the query, so the field shows what was applied when no draft was
        // saved.
        search.setText(values.getString("draft", query));
        beforeSearchId = values.getString("beforeSearchId", "");
        beforeSearchFirst = values.getInt("beforeSearchFirst");
        beforeSearchTop = values.getInt("beforeSearchTop");
        filterRows();
        ArrayList<String> saved = values.getStringArrayList("selected");
        // Saved selections are merged in and then pruned to ids still in the cart.
        if (saved != null) {
            selected.addAll(saved);
            selected.retainAll(store.ids());
        }
        // Clamped to count - 1; the count includes headers and footer, so it is at least 3.
        list.setSelectionFromTop(Math.min(values.getInt("first"), list.getCount() - 1), values.getInt("top"));
        paint();
    }

    /**
     * Must be called when the page is dropped: it stops both listeners, closes the image source
     * and cancels pending animations and posted callbacks.
     */
    void close() {
        closed = true;
        cancelSearchRestore();
        store.unobserve(this);
        products.unobserve(this);
        images.close();
        searchForm.animate().cancel();
        // Clears every posted callback, including the pending toast hide.
        ui.removeCallbacksAndMessages(null);
        toast.animate().cancel();
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Font padding is off so heights follow the given size rather than extra font padding.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // setIncludeFontPadding(false) keeps text heights equal to the font metrics used for the
        // hint height.
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Creates a 14sp light text view and then applies the named style through
     * NativeOriginalStyles.
     */
    private TextView styled(String value, String style) {
        TextView view = text(value, 14, 0xfff8eeea);
        original.text(view, style);
        return view;
    }

    /**
     * Primary buttons get the pink gradient and light text; others get a faint fill and muted
     * text; clicks run the given action.
     */
    private TextView button(String value, boolean primary, Runnable action) {
        TextView view = text(value, 14, primary ? 0xfffff1ec : 0xffd3acbe);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), 0, dp(10), 0);
        view.setBackground(primary ? round(0xffb65372, 0xff833951, 12) : round(0x123f2938, 0x123f2938, 12));
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * The colors run left to right, with the first argument at the left, and every shape gets a
     * 1dp outline.
     */
    private Drawable round(int top, int bottom, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {top, bottom});
        drawable.setCornerRadius(dp(radius));
        // All rounded surfaces share the same semi-transparent outline color.
        drawable.setStroke(dp(1), 0x707f586c);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44 pixels.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Vertical container for the checkout row that can draw a dim band across its top during page
     * motion.
     */
    static final class CheckoutSurface extends LinearLayout {
        private final Paint dimPaint = new Paint();
        private int shadeHeight;

        CheckoutSurface(Activity activity) {
            super(activity);
            setOrientation(VERTICAL);
        }

        /**
         * Draws the bar once with a dim band of the given alpha over its top height pixels,
         * clamped to 0..bar height; the band is reset afterwards so normal draws stay undimmed.
         */
        void drawForPageMotion(Canvas canvas, int alpha, int height) {
            dimPaint.setColor(0xff100c13);
            dimPaint.setAlpha(alpha);
            // Clamped so a larger height covers the whole bar and a negative one covers nothing.
            shadeHeight = Math.max(0, Math.min(height, getHeight()));
            try {
                draw(canvas);
            } finally {
                shadeHeight = 0;
            }
        }

        /**
         * The band is drawn after the background but before the children, so the dim sits under
         * the bar's contents.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Alpha 0 or zero height skips the band.
            if (shadeHeight > 0 && dimPaint.getAlpha() > 0)
                canvas.drawRect(0, 0, getWidth(), shadeHeight, dimPaint);
            super.dispatchDraw(canvas);
        }
    }

    /**
     * ListView that draws the cart panel surface behind the rows from the cart header down to the
     * footer.
     */
    private final class CartList extends ListView {
        /**
         * Styled from ".cart-panel" once per list.
         */
        final Drawable surface = original.surface(".cart-panel");

        CartList() {
            super(activity);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Panel backdrop runs from the cart header down to the footer
            int first = 2 - getFirstVisiblePosition();
            // first and last are the visible-child indexes of the cart header and the footer.
            int last = getCount() - 1 - getFirstVisiblePosition();
            // A header above the screen starts the panel 24dp above the top; a header below the
            // screen starts it at the bottom edge.
            int top = first < 0 ? -dp(24)
                    : first < getChildCount() ? getChildAt(first).getTop() : getHeight();
            // A footer off screen extends the panel 24dp below the bottom, so no rounded edge
            // shows mid-scroll.
            int bottom = last < 0 || last >= getChildCount()
                    ? getHeight() + dp(24) : getChildAt(last).getBottom();
            surface.setBounds(getPaddingLeft(), top, getWidth() - getPaddingRight(), bottom);
            int restore = canvas.save();
            // With clipToPadding on, the panel is clipped above the bottom padding, matching the
            // rows.
            if (getClipToPadding())
                canvas.clipRect(0, 0, getWidth(), getHeight() - getPaddingBottom());
            surface.draw(canvas);
            canvas.restoreToCount(restore);
            super.dispatchDraw(canvas);
        }
    }

    /**
     * One cart item row: cover, name, price, single checkout and remove buttons, and a selection
     * mark at the top right.
     */
    private final class CartRow extends LinearLayout {
        final NativeCartCover photo;
        final TextView name;
        final TextView price;
        final TextView pay;
        final TextView remove;
        final Paint divider = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final View select;
        final SelectionMark check = new SelectionMark();
        String id = "";
        boolean first;
        /**
         * Last name and price key, so the name is only rewritten when the product or its loaded
         * state changes.
         */
        String signature = "";

        CartRow() {
            super(activity);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.TOP);
            setPadding(dp(16), dp(12), dp(16), dp(16));
            setMinimumHeight(dp(138));
            // Tapping the row or its mark toggles the selection of the row's current id.
            setOnClickListener(v -> toggle(id));
            photo = new NativeCartCover(activity);
            addView(photo, new LinearLayout.LayoutParams(dp(80), dp(110)));
            // Cover tap: retries a failed image, else previews a loaded product, else refreshes
            // products.
            photo.setOnClickListener(v -> {
                if (photo.retryable())
                    photo.retry(images);
                else if (products.item(id) != null)
                    host.preview(id, photo);
                else
                    products.refresh(true);
            });
            FrameLayout details = new FrameLayout(activity);
            LinearLayout copy = column();
            name = styled("", ".cart-item h3");
            // 26dp right padding keeps the name clear of the selection mark laid over the top end.
            name.setPadding(0, dp(2), dp(26), 0);
            copy.addView(name);
            price = styled("", ".cart-item .price");
            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(-1, -2);
            priceParams.topMargin = dp(7);
            copy.addView(price, priceParams);
            LinearLayout actions = new LinearLayout(activity);
            pay = button("单独兑换", true, () -> pay(Collections.singletonList(id)));
            remove = button("移除", false, () -> remove(Collections.singletonList(id)));
            original.text(pay, ".cart-actions>button");
            original.surface(pay, ".cart-actions>button");
            original.text(remove, ".cart-actions>button");
            pay.setSingleLine(true);
            pay.setPadding(dp(6), 0, dp(6), 0);
            LinearLayout.LayoutParams payParams = new LinearLayout.LayoutParams(dp(88), dp(40));
            payParams.rightMargin = dp(7);
            actions.addView(pay, payParams);
            actions.addView(remove, new LinearLayout.LayoutParams(dp(54), dp(40)));
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, dp(40));
            actionParams.topMargin = dp(10);
            copy.addView(actions, actionParams);
            details.addView(copy, new FrameLayout.LayoutParams(-1, -2));
            select = new View(activity);
            select.setBackground(check);
            select.setOnClickListener(v -> toggle(id));
            select.setTag("cart-select");
            FrameLayout.LayoutParams markParams =
                    new FrameLayout.LayoutParams(dp(30), dp(44), Gravity.TOP | Gravity.END);
            details.addView(select, markParams);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, -2, 1);
            detailsParams.leftMargin = dp(12);
            addView(details, detailsParams);
        }

        /**
         * Draws a 1dp line across the top, inset 16dp on each side, except on the first row.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The first row has no line, matching its smaller top padding from getView.
            if (first)
                return;
            divider.setColor(0x20c18da3);
            divider.setStrokeWidth(dp(1));
            canvas.drawLine(dp(16), 0, getWidth() - dp(16), 0, divider);
        }

        /**
         * Fills the row from the product and page state; called from getView and again for visible
         * rows on each paint.
         */
        void bind(String value) {
            boolean changed = !id.equals(value);
            id = value;
            photo.setTag(id);
            NativeCartProducts.Item item = products.item(id);
            // The key is "missing", "pending", or name and price, so loading, delisting and price
            // changes each count as a change.
            String next = item == null
                    ? products.missing(id) ? "missing" : "pending" : item.name + "\n" + item.cents;
            // The name text is only set on an id or key change.
            if (changed || !signature.equals(next)) {
                signature = next;
                name.setText(item == null ? products.missing(id) ? "商品已下架" : "商品加载中" : item.name);
            }
            price.setText(item == null ? "暂不可兑换" : item.cents + " 积分");
            bindCover(item);
            // The cover is disabled for missing products, so a tap on a delisted item does
            // nothing.
            photo.setEnabled(!products.missing(id));
            boolean ready = store.ready() && store.verified();
            // Only rows in the current checkout show the busy label; all pay buttons are disabled
            // during it.
            boolean rowBusy = checkoutBusy && payingIds.contains(id);
            pay.setEnabled(!checkoutBusy);
            setCheckoutText(pay, rowBusy ? "核对中" : "单独兑换");
            pay.setStateDescription(rowBusy ? "正在核对积分" : null);
            // Dimmed unless the store is ready and verified, points are available and the product
            // can be requested; pay itself explains why.
            pay.setAlpha(ready && host.pointsAvailable() && products.canRequest(id) ? 1 : 0.5f);
            remove.setEnabled(!checkoutBusy && !removing.contains(id));
            remove.setAlpha(ready ? 1 : 0.5f);
            select.setEnabled(!checkoutBusy);
            select.setContentDescription((selected.contains(id) ? "取消选择 " : "选择 ")
                    + (item == null ? "作品" : item.name));
            check.checked(selected.contains(id), false);
        }

        /**
         * Passes the preview address and name, whether there is no cover (missing product or empty
         * cover), and whether products settled with an error.
         */
        void bindCover(NativeCartProducts.Item item) {
            photo.bind(images, id, item == null ? null : NativeFeedPolicy.previewAddress(item.cover),
                    item == null ? null : item.name,
                    products.missing(id) || item != null && item.cover.isEmpty(),
                    !products.busy() && !products.error().isEmpty());
        }
    }

    /**
     * Round check mark whose fill and tick fade with amount, from 0 (unchecked) to 1 (checked).
     */
    private final class SelectionMark extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path mark = new Path();
        boolean chosen;
        float amount;
        ValueAnimator animator;

        SelectionMark() {
            setBounds(0, 0, dp(24), dp(24));
        }

        /**
         * Setting the same value without animation is a no-op; an animated call always runs from
         * the opposite end to the new value over 140ms.
         */
        void checked(boolean value, boolean animated) {
            // An animated call does not return early, so toggle can replay a change that paint
            // already snapped.
            if (value == chosen && !animated)
                return;
            chosen = value;
            if (animator != null)
                animator.cancel();
            if (!animated) {
                amount = value ? 1f : 0f;
                invalidateSelf();
                return;
            }
            // Any running animation was cancelled above, so only one animator drives amount at a
            // time.
            animator = ValueAnimator.ofFloat(value ? 0f : 1f, value ? 1f : 0f);
            animator.setDuration(140);
            animator.addUpdateListener(a -> {
                amount = (Float) a.getAnimatedValue();
                invalidateSelf();
            });
            animator.start();
        }

        /**
         * Draws a filled circle with alpha from amount, a full-opacity ring, and a tick whose
         * alpha also follows amount.
         */
        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float x = b.centerX();
            // Centre 14dp below the top with a 10dp radius, so the circle spans 4dp to 24dp inside
            // the 24dp bounds.
            float y = b.top + dp(14);
            float radius = dp(10);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xffa04b72);
            // At amount 0.5 the fill alpha is 127.
            p.setAlpha((int) (255 * amount));
            canvas.drawCircle(x, y, radius, p);
            p.setAlpha(255);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1));
            p.setColor(0xff805469);
            canvas.drawCircle(x, y, radius, p);
            // The tick is skipped entirely at amount 0.
            if (amount > 0) {
                p.setColor(0xffffeff6);
                p.setAlpha((int) (255 * amount));
                p.setStrokeWidth(dp(1.7f));
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                mark.reset();
                mark.moveTo(x - dp(4), y);
                mark.lineTo(x - dp(1), y + dp(3));
                mark.lineTo(x + dp(5), y - dp(4));
                canvas.drawPath(mark, p);
                p.setAlpha(255);
            }
        }

        /**
         * Alpha and color filter are ignored; the mark draws with its own colors.
         */
        @Override
        public void setAlpha(int value) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Magnifier drawn in proportion to its bounds: a ring at 40% with radius 29% of the width and
     * a handle from 62% to 92%.
     */
    private final class SearchIcon extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width();
            float h = b.height();
            p.setColor(0xffeeb6cd);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.5f));
            p.setStrokeCap(Paint.Cap.ROUND);
            // Radius uses only the width, so non-square bounds keep a round ring.
            canvas.drawCircle(b.left + w * 0.40f, b.top + h * 0.40f, w * 0.29f, p);
            canvas.drawLine(b.left + w * 0.62f, b.top + h * 0.62f,
                    b.left + w * 0.92f, b.top + h * 0.92f, p);
        }

        @Override
        public void setAlpha(int value) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Line icon drawn on a 24-unit grid scaled to its bounds; true draws a cart, false a page with
     * text lines.
     */
    private final class Mark extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();
        final boolean cart;

        Mark(boolean value) {
            cart = value;
            setBounds(0, 0, dp(20), dp(20));
        }

        @Override
        public void draw(Canvas canvas) {
            int restore = canvas.save();
            Rect b = getBounds();
            canvas.translate(b.left, b.top);
            // Scaling 24 units to the bounds lets the path use fixed coordinates; in 20dp bounds
            // each unit is 20/24 dp.
            canvas.scale(b.width() / 24f, b.height() / 24f);
            p.setColor(0xffe6bbca);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.8f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            path.reset();
            // Cart: handle and basket outline plus two small wheel circles.
            if (cart) {
                path.moveTo(2, 3);
                path.lineTo(5, 3);
                path.lineTo(8, 16);
                path.lineTo(20, 16);
                path.lineTo(22, 7);
                path.lineTo(6, 7);
                canvas.drawPath(path, p);
                canvas.drawCircle(9, 21, 0.5f, p);
                canvas.drawCircle(19, 21, 0.5f, p);
            } else {
                // Page: rounded rectangle with three lines, the last one shorter.
                canvas.drawRoundRect(5, 2, 19, 22, 2, 2, p);
                path.moveTo(9, 7);
                path.lineTo(15, 7);
                path.moveTo(9, 12);
                path.lineTo(15, 12);
                path.moveTo(9, 17);
                path.lineTo(12, 17);
                canvas.drawPath(path, p);
            }
            canvas.restoreToCount(restore);
        }

        @Override
        public void setAlpha(int value) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
