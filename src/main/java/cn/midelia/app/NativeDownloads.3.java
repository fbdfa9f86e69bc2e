/*
 * Shows a full-screen dialog of download records for the account that DirectDownloadService
 * currently reports as owner. The view tree is built once and reused on later displays. display
 * resets per-account state when the owner changes and bumps a generation counter that outdates
 * queued work, then shows the dialog and refreshes; the dismiss listener tears that state down and
 * bumps the counter again. Touches pass through the dialog in a fixed order: departure, a running
 * tab motion, the unpack swipe, the tab swipe, then normal dispatch with tap-out of selection.
 * retryRecord limits retries per order line or per source with short cool-downs and ignores
 * results once the owner or generation has moved on.
 */
package cn.midelia.app;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/** Full-screen page for the signed-in account's download records. */
final class NativeDownloads {
  /**
   * Outcome handed to a retry completion. An empty message means the retry succeeded and the list
   * is refreshed; a non-empty one is shown as a hint.
   */
  static final class RetryResult {
    final String message;
    final boolean expired;

    RetryResult(String message, boolean expired) {
      // A null message becomes empty, so the completion can test isEmpty without a null check.
      this.message = message == null ? "" : message;
      this.expired = expired;
    }

    /**
     * The expired flag makes the completion start a cool-down on the retry key instead of only
     * showing the message.
     */
    static RetryResult expired() {
      return new RetryResult("该作品下载链接已到期", true);
    }

    static RetryResult message(String message) {
      return new RetryResult(message, false);
    }
  }

  /**
   * Mutable record for one download. The key identifies the row in selected, rowViews, retrying
   * and retryLines.
   */
  private static final class Row {
    String key;
    long id;
    String directId;
    String localUri;
    String orderLineId;
    String sourceKey;
    String albumName;
    long createdAt;
    String name;
    String mime;
    boolean savedFile;
    boolean publicationKnown;
    boolean unopened;
    int status;
    long total;
    long done;
    String error;
    int reason;

    boolean direct() {
      return directId != null;
    }
  }

  private final Activity activity;
  /**
   * Retry key mapped to an elapsedRealtime deadline; until it passes, a retry shows the expired
   * hint without starting a new check.
   */
  private final Map<String, Long> expiredRetryUntil = new HashMap<>();
  /**
   * Same kind of deadline for source-based retries that returned a message; the matching text is
   * kept in sourceRetryNotes and repeated on later taps.
   */
  private final Map<String, Long> sourceRetryUntil = new HashMap<>();
  private final Map<String, String> sourceRetryNotes = new HashMap<>();
  /**
   * Row key mapped to the retry key of its in-flight retry; checking the values stops two rows
   * that share a line or source from retrying at once.
   */
  private final Map<String, String> retryLines = new HashMap<>();
  private final Set<String> retrying = new HashSet<>();
  private Recovery orderRecovery;
  private RecordRetry recordRetry;
  private boolean focusPending;
  private String observedFocusKey = "";
  private Dialog dialog;
  private FrameLayout windowStage;
  private FrameLayout pageStage;
  private View pagePanel;
  private LinearLayout library;
  private ScrollView scroll;
  private LinearLayout rows;
  private TextView subtitle;
  private LinearLayout management;
  private TextView manage;
  private TextView selectAll;
  private TextView clearSelected;
  private NativeTabPageMotion tabPageMotion;
  private NativeTabBar navigationBar;
  private final NativeTabSwipe tabSwipe = new NativeTabSwipe();
  private NativePageSwipeBack unpackSwipe;
  private String departingTo;
  private boolean departureTap;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Re-runs refresh; the dismiss listener removes any posted copy.
   */
  private final Runnable poll = this::refresh;
  private final Set<String> opening = new HashSet<>();
  /**
   * Insertion order is kept, so selected keys come back in the order they were chosen.
   */
  private final Set<String> selected = new LinkedHashSet<>();
  private final Map<String, RowView> rowViews = new LinkedHashMap<>();
  private boolean querying;
  private boolean refreshAgain;
  private boolean rendered;
  private boolean lastError;
  private boolean listCapped;
  private boolean dragging;
  /**
   * Volatile, so a write made on one thread is seen by reads on other threads.
   */
  private volatile boolean destroyed;
  /**
   * Incremented on every display and dismiss; asynchronous callbacks capture it and check current
   * before touching the page.
   */
  private int generation;
  private int unfilteredScroll;
  private boolean selectionMode;
  private boolean confirming;
  private boolean clearing;
  private float selectionProgress;
  private boolean networkOffline;
  private boolean openingPage;
  private int openingPageToken;
  private EditText searchInput;
  private View searchBox;
  private boolean resettingSearch;
  private boolean searchKeyboardVisible;
  private String searchQuery = "";
  private NativeGrowthPanel missingPanel;
  private NativeGrowthPanel confirmation;
  private NativeUnpackPanel unpackPanel;
  private boolean focusAbortedByUser;
  private final Rect selectionViewport = new Rect();
  private String focusedKey = "";
  /**
   * By default no route has a swipe destination view.
   */
  private Function<String, View> swipeDestination = route -> null;
  private String displayedOwner = "guest";
  private Set<Long> hiddenRecords;
  private List<Row> allRows = Collections.emptyList();
  private List<Row> lastRows = Collections.emptyList();

  private void retryRecord(Row row) {
    if (destroyed || confirming || clearing || selectionMode) return;
    String line = retryLine(row);
    // Only a string of exactly 32 lowercase hex characters counts as a line id; anything else
    // falls back to the row's source.
    boolean lineId = line.matches("[a-f0-9]{32}");
    String source = lineId ? "" : retrySource(row);
    // Retries are tracked per order line, or per source when no line id is known.
    String retryKey = source.isEmpty() ? line : "source:" + source;
    String key = row.key;
    // The offline check comes before the cool-downs, so an offline tap always gets the offline
    // hint.
    if (networkOffline) {
      showRetryHint("当前离线，联网后可重新下载");
      return;
    }
    // A remote check runs only when a checker is installed and there is a line id or a source;
    // otherwise the code falls through to order recovery.
    if (recordRetry != null && (lineId || !source.isEmpty())) {
      Long expiredUntil = expiredRetryUntil.get(retryKey);
      // elapsedRealtime is monotonic, so changing the wall clock does not shorten or extend a
      // cool-down.
      if (expiredUntil != null && SystemClock.elapsedRealtime() < expiredUntil) {
        showRetryHint("该作品下载链接已到期");
        return;
      }
      Long sourceUntil = sourceRetryUntil.get(retryKey);
      if (sourceUntil != null && SystemClock.elapsedRealtime() < sourceUntil) {
        showRetryHint(sourceRetryNotes.getOrDefault(retryKey, "暂未找到原订单，记录已保留"));
        return;
      }
      // Returns silently if another row already holds this retry key or this row is already
      // retrying; the add call marks the row as in flight.
      if (retryLines.containsValue(retryKey) || !retrying.add(key)) return;
      retryLines.put(key, retryKey);
      // Owner and generation are captured so the completion can tell whether the page it started
      // from is still the one shown.
      String owner = displayedOwner;
      int retryGeneration = generation;
      Consumer<RetryResult> completion = result -> {
        if (destroyed
            || !owner.equals(displayedOwner)
            || !owner.equals(DirectDownloadService.owner())) return;
        // In-flight marks are cleared before the generation check, so a result arriving after a
        // redisplay frees the row for another tap but shows nothing.
        retrying.remove(key);
        retryLines.remove(key);
        if (!current(retryGeneration)) return;
        // A null result is shown as the not-yet-verified hint.
        String message = result == null ? "下载暂未核验，请稍后重试" : result.message;
        if (result != null && result.expired) {
          // Example: expiry reported at 10000 ms blocks retries on this key until 13000 ms.
          expiredRetryUntil.put(retryKey, SystemClock.elapsedRealtime() + 3000L);
          showRetryHint("该作品下载链接已到期");
          return;
        }
        // Only source-based retries cache their message; line-id retries show the message but set
        // no cool-down.
        if (!source.isEmpty() && !message.isEmpty()) {
          sourceRetryUntil.put(retryKey, SystemClock.elapsedRealtime() + 3000L);
          sourceRetryNotes.put(retryKey, message);
        }
        if (message.isEmpty()) {
          refresh();
        } else {
          showRetryHint(message);
        }
      };
      if (source.isEmpty()) {
        recordRetry.startChecked(line, completion);
      } else {
        recordRetry.startSourceChecked(source, row.createdAt, completion);
      }
      return;
    }
    // The fallback applies only to the row matching observedFocusKey, and only when recovery can
    // retry and retry() reports it started.
    if (orderRecovery != null
        && key.equals(observedFocusKey)
        && orderRecovery.canRetry()
        && orderRecovery.retry()) return;
    showRetryHint("暂未找到原订单，记录已保留");
  }

  /**
   * True while the token is still the latest, the activity is not finishing and the owner is
   * unchanged. A newer token returns false without touching openingPage; a finishing activity or a
   * changed owner also clears openingPage.
   */
  private boolean pendingOpen(int token, String owner) {
    if (destroyed || token != openingPageToken) return false;
    if (!activity.isFinishing() && owner.equals(DirectDownloadService.owner())) return true;
    openingPage = false;
    return false;
  }

  private void display(String key, String status) {
    display(key, status, "");
  }

  private void display(String key, String status, String orderLine) {
    // Nothing happens while the dialog is already showing, so a second display call does not reset
    // selection or focus.
    if (destroyed || activity.isFinishing() || (dialog != null && dialog.isShowing())) return;
    if (!displayedOwner.equals(DirectDownloadService.owner())) {
      // Another account signed in: drop everything shown for the previous one.
      displayedOwner = DirectDownloadService.owner();
      allRows = Collections.emptyList();
      lastRows = Collections.emptyList();
      searchQuery = "";
      unfilteredScroll = 0;
      if (scroll != null) scroll.scrollTo(0, 0);
      resettingSearch = true;
      if (searchInput != null) searchInput.setText("");
      resettingSearch = false;
      rowViews.clear();
      rendered = false;
      lastError = false;
      listCapped = false;
    }
    // Focus is prepared before the generation bump, which then outdates any query or retry started
    // for the previous display.
    prepareFocus(key, status, orderLine);
    generation++;
    querying = false;
    refreshAgain = false;
    dragging = false;
    opening.clear();
    selected.clear();
    selectionMode = false;
    confirming = false;
    // Unless a clear is in progress, the hidden-record set is reread on every display.
    if (!clearing) hiddenRecords = readHidden();
    // The window is built lazily on the first display and reused afterwards.
    if (dialog == null) buildPageWindow();
    dialog.show();
    updateHistoryViewer();
    Window window = dialog.getWindow();
    if (window != null) configureWindow(window, pagePanel);
    // Moves focus from the search field to the focusable library container.
    searchInput.clearFocus();
    library.requestFocus();
    registerPageBack();
    // Rows are drawn from the current list before the fresh query started by refresh.
    renderKeepingPosition(generation);
    animateEntry();
    refresh();
  }

  private void buildPageWindow() {
    dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
      @Override
      public void onBackPressed() {
        handlePageBack();
      }

      @Override
      public boolean dispatchTouchEvent(MotionEvent event) {
        if (departureTouch(event)) return true;
        // While a tab motion runs, a departure tap passes through untouched, later events of a
        // gesture go straight to the views, and only a new ACTION_DOWN finishes the motion early;
        // if finishing hid the dialog, the event is consumed.
        if (tabPageMotion != null && tabPageMotion.running()) {
          if (departureTap) return super.dispatchTouchEvent(event);
          if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return super.dispatchTouchEvent(event);
          tabPageMotion.finishForInput();
          if (!isShowing()) return true;
        }
        if (unpackSwipe != null
            && unpackSwipe.dispatch(event, touch -> super.dispatchTouchEvent(touch))) return true;
        // Tab swiping needs no departure, overlay, selection or clear in progress, and a visible
        // bottom bar, which is hidden while the keyboard is open.
        boolean swipeEnabled =
            departingTo == null
                && unpackPanel == null
                && !selectionMode
                && !confirming
                && !clearing
                && missingPanel == null
                && navigationBar != null
                && navigationBar.getVisibility() == View.VISIBLE;
        if (tabSwipe.dispatch(
            event,
            pagePanel,
            tabPageMotion,
            swipeEnabled,
            direction -> true,
            direction -> swipeDestination.apply(swipeRoute(direction)),
            touch -> super.dispatchTouchEvent(touch),
            direction -> leaveFor(swipeRoute(direction), direction))) return true;
        // The backdrop check runs before normal dispatch; afterwards, if selection may be left,
        // the page exits selection mode and reports the event as handled if either step consumed
        // it.
        boolean backdropTap = selectionBackdropTap(event);
        boolean handled = super.dispatchTouchEvent(event);
        if (backdropTap && canTapOutOfSelection()) {
          return setSelectionMode(false, null) || handled;
        }
        return handled;
      }
    };
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout page = new LinearLayout(activity) {
      private final Paint insetPaint = new Paint();

      // Paints the bottom padding strip behind the system navigation area.
      @Override
      protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        insetPaint.setColor(-15462120);
        canvas.drawRect(0.0F, getHeight() - getPaddingBottom(), getWidth(), getHeight(), insetPaint);
      }
    };
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackground(new DownloadPageBackground(activity.getResources().getDisplayMetrics().density));
    new NativeAnimatedImeInsets(page, SystemBarStyle.statusBarTop(activity), (insets, imeBottom) -> {
      int navigationHeight = dp(72);
      // The keyboard counts as open only when the IME inset exceeds the system bottom inset plus
      // the bar height. Example: a bottom inset of 100 px and a bar of 216 px need an IME inset
      // above 316 px.
      boolean keyboardVisible = imeBottom > insets.bottom + navigationHeight;
      boolean wasVisible = searchKeyboardVisible;
      searchKeyboardVisible = keyboardVisible;
      // Only the open-to-closed change notifies the search interaction, not every inset pass.
      if (wasVisible && !keyboardVisible) NativeSearchInteraction.onKeyboardClosed(searchInput);
      page.setPadding(
          insets.left,
          insets.top,
          insets.right,
          NativeImeLayout.bottom(insets.bottom, imeBottom, navigationHeight, keyboardVisible));
      if (navigationBar != null) {
        navigationBar.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
        insetBottomNavigation();
      }
    });
    pageStage = new FrameLayout(activity);
    library = new LinearLayout(activity);
    library.setOrientation(LinearLayout.VERTICAL);
    library.setFocusableInTouchMode(true);
    library.setDefaultFocusHighlightEnabled(false);
    pageStage.addView(library, new FrameLayout.LayoutParams(-1, -1));
    page.addView(pageStage, new LinearLayout.LayoutParams(-1, 0, 1.0F));
    scroll = new ScrollView(activity) {
      @Override
      public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches below the selection viewport belong to the management bar.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
            && selectionProgress > 0.0F
            && event.getY() >= selectionViewport.bottom) return false;
        return super.dispatchTouchEvent(event);
      }
    };
    scroll.setFillViewport(false);
    scroll.setClipToPadding(false);
    scroll.setPadding(dp(16), 0, dp(16), dp(8));
    scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    scroll.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            paintSelectionViewport());
    AppScrollStyle.apply(scroll);
    scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
      // The largest scroll is the content height minus the viewport height plus the paddings,
      // floored at zero. Example: content 2000, view 800 and paddings totalling 24 give 1224.
      int maximum =
          scroll.getChildCount() == 0
              ? 0
              : Math.max(
                  0,
                  scroll.getChildAt(0).getHeight()
                      - scroll.getHeight()
                      + scroll.getPaddingTop()
                      + scroll.getPaddingBottom());
      // Both positions are clamped, so overscroll beyond either end does not count as movement.
      int previous = Math.max(0, Math.min(maximum, oldScrollY));
      int now = Math.max(0, Math.min(maximum, scrollY));
      // Only a finger drag moving the content downward releases an empty search editor.
      if (dragging && now > previous) NativeSearchInteraction.releaseEmptyEditor(searchInput);
    });
    // Any down or move stops a pending or running focus animation and marks it aborted by the
    // user; returning false lets the ScrollView still scroll.
    scroll.setOnTouchListener((view, event) -> {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
        dragging = true;
        focusAbortedByUser = true;
        focusPending = false;
        stopFocusAnimation();
      } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        dragging = false;
      }
      return false;
    });
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.addView(collectionHeader());
    searchBox = searchBar();
    searchBox.setTag("download-search-overlay");
    content.addView(searchBox, new LinearLayout.LayoutParams(-1, dp(48)));
    LinearLayout statusRow = new LinearLayout(activity);
    statusRow.setGravity(Gravity.CENTER_VERTICAL);
    statusRow.setPadding(dp(2), dp(12), 0, dp(12));
    subtitle = text("正在读取…", 12, -1069632);
    subtitle.setTag("download-account-status");
    NativePressFeedback.install(subtitle, 12);
    subtitle.setGravity(Gravity.CENTER);
    subtitle.setMinHeight(dp(44));
    subtitle.setMinWidth(dp(92));
    subtitle.setPadding(dp(12), dp(9), dp(12), dp(9));
    subtitle.setMaxLines(1);
    subtitle.setEllipsize(TextUtils.TruncateAt.END);
    subtitle.setBackground(new InsetDrawable(DownloadUiStyle.button(activity, false), 0, dp(4), 0, dp(4)));
    FrameLayout statusSlot = new FrameLayout(activity);
    statusSlot.addView(subtitle, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.CENTER_VERTICAL));
    statusRow.addView(statusSlot, new LinearLayout.LayoutParams(0, -2, 1.0F));
    manage = button("多选", false);
    manage.setTextSize(12.0F);
    manage.setMinHeight(dp(44));
    manage.setMinWidth(dp(62));
    manage.setPadding(dp(12), dp(9), dp(12), dp(9));
    manage.setBackground(new InsetDrawable(DownloadUiStyle.button(activity, false), 0, dp(4), 0, dp(4)));
    LinearLayout.LayoutParams manageParams = new LinearLayout.LayoutParams(-2, -2);
    manageParams.leftMargin = dp(12);
    statusRow.addView(manage, manageParams);
    // The same button enters and leaves selection mode.
    manage.setOnClickListener(view -> setSelectionMode(!selectionMode));
    content.addView(statusRow);
    rows = new LinearLayout(activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    content.addView(rows);
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    library.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));
    management = new LinearLayout(activity);
    management.setOrientation(LinearLayout.VERTICAL);
    management.setPadding(dp(12), dp(12), dp(12), dp(4));
    management.setBackground(DownloadUiStyle.surface(activity, 17));
    LinearLayout actions = new LinearLayout(activity);
    selectAll = button("全选当前列表", false);
    selectAll.setMinHeight(dp(42));
    selectAll.setPadding(dp(7), dp(8), dp(7), dp(8));
    actions.addView(selectAll, new LinearLayout.LayoutParams(0, -2, 1.0F));
    selectAll.setOnClickListener(view -> selectAllClearable());
    clearSelected = button("清除 0 条", true);
    clearSelected.setMinHeight(dp(42));
    clearSelected.setPadding(dp(7), dp(8), dp(7), dp(8));
    LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
    clearParams.leftMargin = dp(9);
    actions.addView(clearSelected, clearParams);
    clearSelected.setOnClickListener(view -> confirmClear());
    management.addView(actions);
    TextView note = text("默认只删除记录", 11, -4216907);
    note.setGravity(Gravity.CENTER);
    note.setMinHeight(dp(34));
    note.setPadding(0, dp(6), 0, dp(6));
    management.addView(note, new LinearLayout.LayoutParams(-1, -2));
    // INVISIBLE keeps the bar in layout, so it has a measured height before selection mode reveals
    // it.
    management.setVisibility(View.INVISIBLE);
    FrameLayout.LayoutParams managementParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
    managementParams.setMargins(dp(16), 0, dp(16), dp(9));
    pageStage.addView(management, managementParams);
    // Only a change in the bar's height re-insets the bottom navigation.
    management.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          if (bottom - top != oldBottom - oldTop) insetBottomNavigation();
        });
    pagePanel = page;
    page.setTag("download-tab-detached-preview");
    navigationBar = bottomNavigation();
    // The bottom navigation is laid over the page stage rather than added to the vertical page
    // layout.
    navigationBar.overlay(pageStage);
    insetBottomNavigation();
    DownloadUiStyle.nonSelectable(page);
    library.requestFocus();
    windowStage = new FrameLayout(activity);
    windowStage.addView(page, new FrameLayout.LayoutParams(-1, -1));
    // Tab motion animates the outer stage that wraps the whole page.
    tabPageMotion = new NativeTabPageMotion(windowStage);
    dialog.setContentView(windowStage);
    // Back is consumed only while a prompt, panel or selection mode is open, and acted on at
    // ACTION_UP so one press runs handlePageBack once; otherwise false lets onBackPressed take it.
    dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
      if (keyCode != KeyEvent.KEYCODE_BACK) return false;
      if (missingPanel == null && confirmation == null && unpackPanel == null && !selectionMode)
        return false;
      if (event.getAction() == KeyEvent.ACTION_UP) handlePageBack();
      return true;
    });
    if (dialog.getWindow() != null) configureDrawingSurface(dialog.getWindow());
    // Dismissal bumps the generation so pending query and retry callbacks are dropped, and removes
    // the queued poll.
    dialog.setOnDismissListener(dialogInterface -> {
      updateHistoryViewer();
      finishEntry();
      if (tabPageMotion != null) tabPageMotion.cancel();
      dismissMissingPrompt();
      dismissConfirmation();
      cancelRecordRetries();
      orderRecovery = null;
      unregisterPageBack();
      generation++;
      querying = false;
      refreshAgain = false;
      dragging = false;
      stopFocusAnimation();
      focusPending = false;
      focusedKey = "";
      clearViewportRestore();
      opening.clear();
      selected.clear();
      selectionMode = false;
      presentSelection(false);
      confirming = false;
      clearUnpackLayer();
      ui.removeCallbacks(poll);
      layoutTabPreview();
    });
  }

  /**
   * Tapping outside the list leaves selection mode only when no confirmation, clear, panel or
   * departure is active, the page is showing and the shown owner is still the signed-in one.
   */
  private boolean canTapOutOfSelection() {
    return selectionMode
        && !confirming
        && !clearing
        && missingPanel == null
        && unpackPanel == null
        && departingTo == null
        && isShowing()
        && displayedOwner.equals(DirectDownloadService.owner());
  }
}
