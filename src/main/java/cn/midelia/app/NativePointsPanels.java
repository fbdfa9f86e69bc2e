/*
 * Shows two modal dialogs over the activity: a check-in progress and points-rules panel, and a
 * paged points ledger. It listens to the session, the points store and the history store, and
 * repaints whichever dialog is open when any of them reports a change. The `ledger` flag tells
 * every shared view field and measure override which panel is current, and only one dialog exists
 * at a time. A change of session owner dismisses the dialog and resets all paging state. Ledger
 * paging shows 20 loaded entries per page; a step past the loaded entries records a pending page,
 * and the next paint commits it once history is idle.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Opened through progress() or history(); offline(boolean) and resumed() act on whichever dialog
 * is open, and close() ends all listening, after which every entry point returns early.
 */
final class NativePointsPanels implements NativeSession.Listener {
  /**
   * Used both in the page arithmetic and in the per-page count shown in the ledger note.
   */
  private static final int HISTORY_PAGE_SIZE = 20;

  private final Activity activity;
  private final NativeSession session;
  private final NativePointsStore points;
  private final NativePointsHistory history;
  private final BooleanSupplier pageVisible;
  /**
   * Only change callbacks matter here; feedback strings are ignored.
   */
  private final NativePointsStore.Listener pointsListener =
      new NativePointsStore.Listener() {
        @Override
        public void changed(boolean failed) {
          pointsChanged(failed);
        }

        @Override
        public void feedback(String value) {}
      };
  /**
   * Both listeners are held in fields so close() can unregister the same instances it registered.
   */
  private final NativePointsHistory.Listener historyListener = this::historyChanged;
  /**
   * Row views keyed by entry id and reused across repaints, in insertion order. The map is cleared
   * on dismiss and again whenever the ledger opens, so rows never outlive the list they were added
   * to.
   */
  private final Map<Long, LinearLayout> rows = new LinkedHashMap<>();
  /**
   * Points value last seen for the current owner; pointsChanged compares against it before
   * overwriting it.
   */
  private NativePointsData lastPoints;
  private Dialog dialog;
  private ScrollView scroll;
  private LinearLayout body;
  private LinearLayout panel;
  private LinearLayout list;
  private LinearLayout historyPager;
  private TextView more;
  private TextView previous;
  private TextView pageLabel;
  private TextView note;
  private TextView streak;
  private TextView description;
  private TextView cycle;
  /**
   * One cell per day of the seven-day cycle.
   */
  private TextView[] rewards;
  private TextView progressRetry;
  private TextView rulesToggle;
  private TextView signRuleLead;
  private TextView signRuleCopy;
  private TextView redemptionLead;
  private boolean rulesOpen;
  private LinearLayout rules;
  private View rulesReveal;
  /**
   * Starts at -1, so the first snapshot whose owner differs runs the reset branch in changed().
   */
  private long owner = -1L;
  /**
   * Zero-based page of the ledger; paintHistory clamps it to the pages that exist.
   */
  private int historyPage;
  /**
   * Page to move to once a history load finishes; -1 means no move is pending.
   */
  private int pendingHistoryPage = -1;
  /**
   * Ledger scroll offset saved on dismiss and restored when the ledger reopens; reset to 0 on
   * every page change.
   */
  private int savedHistoryScroll;
  /**
   * Page the list rows currently show; -1 forces the next paint to rebuild them.
   */
  private int renderedHistoryPage = -1;
  /**
   * True while the open dialog is the ledger, false for the progress panel; it also switches the
   * panel's height cap.
   */
  private boolean ledger;
  private boolean offline;
  private boolean closed;

  NativePointsPanels(
      Activity activity,
      NativeSession session,
      NativePointsStore points,
      NativePointsHistory history,
      BooleanSupplier pageVisible) {
    this.activity = activity;
    this.session = session;
    this.points = points;
    this.history = history;
    this.pageVisible = pageVisible;
    // Registration happens at construction; close() undoes all three.
    points.observe(pointsListener);
    history.observe(historyListener);
    session.observe(this);
  }

  @Override
  public void changed(NativeSession.Snapshot snapshot, boolean ownerChanged) {
    if (closed) return;
    // A different account must not see the previous account's panel, page or cached points, so
    // everything tied to the old owner is dropped.
    if (owner != snapshot.owner()) {
      dismiss();
      savedHistoryScroll = 0;
      historyPage = 0;
      pendingHistoryPage = -1;
      renderedHistoryPage = -1;
      lastPoints = null;
      owner = snapshot.owner();
    }
    // The history store is told the owner and verification state on every snapshot, not only on
    // owner changes.
    history.account(owner, snapshot.verified);
    if (dialog != null) {
      if (ledger) {
        // Repaints the ledger and, through historyChanged, may request history; the explicit
        // ensure below covers the online case.
        historyChanged(false);
        if (!offline) history.ensure();
      } else paintProgress();
    }
  }

  void progress() {
    // Opens only when no dialog is showing and the session has a user.
    if (closed || dialog != null || session.snapshot().user == null) return;
    ledger = false;
    rulesOpen = false;
    // create() builds the dialog and sets `body`, which add() needs, so it must run before any
    // add() call.
    create("签到进度与规则");
    streak = text("", 23, 0xFFFFF0ED);
    streak.setTypeface(null, Typeface.BOLD);
    streak.setAccessibilityHeading(true);
    streak.setTag("checkin-streak");
    add(streak, ViewGroup.LayoutParams.WRAP_CONTENT, 12);
    description = text("", 13, 0xFFD0B8C6);
    description.setTag("checkin-cycle-count");
    add(description, ViewGroup.LayoutParams.WRAP_CONTENT, 6);
    cycle = text("", 16, 0xFFEFADC0);
    cycle.setTypeface(null, Typeface.BOLD);
    cycle.setLineSpacing(dp(2), 1.3f);
    cycle.setTag("checkin-milestone");
    add(cycle, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
    LinearLayout week = new LinearLayout(activity);
    week.setTag("checkin-seven-days");
    // Each cell gets weight 1 with zero width, so the seven cells share the row equally.
    rewards = new TextView[7];
    for (int i = 0; i < rewards.length; i++) {
      TextView cell = text("", 11, 0xFFBDA7B6);
      cell.setGravity(Gravity.CENTER);
      cell.setLineSpacing(dp(5), 1f);
      cell.setMinHeight(dp(58));
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      if (i > 0) params.leftMargin = dp(5);
      week.addView(cell, params);
      rewards[i] = cell;
    }
    add(week, ViewGroup.LayoutParams.WRAP_CONTENT, 14);
    note = text("", 12, 0xFFCBB2C1);
    note.setLineSpacing(dp(2), 1.4f);
    add(note, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
    progressRetry = button("重新同步", this::retryProgress);
    progressRetry.setTag("checkin-retry");
    progressRetry.setBackground(background(0xFF3A2837, 12, 0xFF725366));
    NativePressFeedback.install(progressRetry, 12);
    add(progressRetry, 44, 10);
    rulesToggle = button("积分规则", () -> {
      // Without loaded points the toggle acts as a retry instead of opening the rules.
      if (points.owner() != owner || points.value() == null) {
        retryProgress();
        return;
      }
      rulesOpen = !rulesOpen;
      NativeDisclosure.arrow(rulesToggle, rulesOpen);
      NativeDisclosure.describe(rulesToggle, rulesOpen);
      NativeDisclosure.setExpanded(rulesReveal, rulesOpen, null);
    });
    rulesToggle.setTag("checkin-rules-toggle");
    rulesToggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    NativeDisclosure.styleTrigger(rulesToggle);
    NativeDisclosure.arrow(rulesToggle, false);
    NativeDisclosure.describe(rulesToggle, false);
    add(rulesToggle, 44, 10);
    rules = new LinearLayout(activity);
    rules.setOrientation(LinearLayout.VERTICAL);
    rulesReveal = NativeDisclosure.clipContent(activity, rules);
    rulesReveal.setTag("checkin-rules");
    rulesReveal.setVisibility(View.GONE);
    add(rulesReveal, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    // ruleCard children are title (0), emphasis (1) and details (2); the casts here rely on that
    // order.
    LinearLayout signRule = ruleCard("签到奖励", "", "", "checkin-rule");
    signRuleLead = (TextView) signRule.getChildAt(1);
    signRuleCopy = (TextView) signRule.getChildAt(2);
    ruleCard(
        "购物获赠",
        "实付 1 元 = 10 积分",
        "按实际付款计算，小数积分向下取整\n退款扣回对应奖励，已使用时余额可能为负\n规则启用前的历史付款不追补",
        "purchase-rule");
    LinearLayout redemptionRule = ruleCard(
        "作品兑换",
        "",
        "图集、视频均可兑换，兑换不再赠分\n积分随账号保留，不转赠、不提现，当前不过期",
        "redemption-rule");
    redemptionLead = (TextView) redemptionRule.getChildAt(1);
    TextView downloadRule = text(
        "兑换后在订单获取下载链接，首次获取后 3 小时有效\n请妥善保存文件及账号密码", 12, 0xFFCBB2C1);
    downloadRule.setTag("points-download-note");
    downloadRule.setLineSpacing(dp(2), 1.45f);
    LinearLayout.LayoutParams ruleNote =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    ruleNote.topMargin = dp(14);
    rules.addView(downloadRule, ruleNote);
    // Painting before show() makes the first frame reflect the current store state; the fetch then
    // updates it through pointsChanged.
    paintProgress();
    show();
    if (!offline) points.ensure(false);
  }

  /**
   * Appends a card to `rules`, so it may only be called after `rules` is created in progress().
   */
  private LinearLayout ruleCard(String heading, String emphasis, String copy, String tag) {
    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setTag(tag);
    card.setPadding(dp(12), dp(12), dp(12), dp(12));
    card.setBackground(background(0xFF382938, 12, 0xFF614456));
    TextView title = text(heading, 15, 0xFFFFF0ED);
    title.setTypeface(null, Typeface.BOLD);
    title.setAccessibilityHeading(true);
    card.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView rate = text(emphasis, 15, 0xFFEFADC0);
    rate.setTypeface(null, Typeface.BOLD);
    rate.setLineSpacing(dp(2), 1.35f);
    LinearLayout.LayoutParams rateParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rateParams.topMargin = dp(8);
    card.addView(rate, rateParams);
    TextView details = text(copy, 13, 0xFFD5BECC);
    details.setLineSpacing(dp(3), 1.45f);
    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    detailParams.topMargin = dp(8);
    card.addView(details, detailParams);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(10);
    rules.addView(card, params);
    return card;
  }

  /**
   * Ignored while either the points store or the session is busy. An unverified session is
   * re-checked first; otherwise points are reloaded with force, and the repaint shows the busy
   * label at once.
   */
  private void retryProgress() {
    if (offline || closed || dialog == null || ledger || points.busy() || session.snapshot().busy) return;
    if (!session.snapshot().verified) session.check(true);
    else points.ensure(true);
    paintProgress();
  }

  void history() {
    // Also requires the host page to be visible, unlike progress().
    if (closed || dialog != null || session.snapshot().user == null || !pageVisible.getAsBoolean()) return;
    ledger = true;
    // The request may start before the views exist; historyChanged returns early while `dialog` is
    // null, and paintHistory(true) below renders whatever has arrived.
    if (!offline) history.ensure();
    create("积分明细");
    note = text("仅保留最近一个月的明细，积分余额不受影响", 12, 0xFFC5AEBE);
    note.setLineSpacing(0, 1.65f);
    add(note, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
    list = new LinearLayout(activity);
    list.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable divider = new GradientDrawable();
    divider.setColor(0x506E5062);
    divider.setSize(1, dp(1));
    list.setDividerDrawable(divider);
    list.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    add(list, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
    historyPager = new LinearLayout(activity);
    historyPager.setGravity(Gravity.CENTER_VERTICAL);
    historyPager.setPadding(dp(18), dp(10), dp(18), 0);
    previous = button("上一页", () -> turnHistory(-1));
    more = button("下一页", () -> turnHistory(1));
    pageLabel = text("", 12, 0xFFD8BCCB);
    pageLabel.setGravity(Gravity.CENTER);
    pageLabel.setSingleLine(true);
    pageLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    for (TextView action : new TextView[] { previous, more }) {
      action.setBackground(background(0xFF3A2837, 12, 0xFF725366));
      NativePressFeedback.install(action, 12);
    }
    historyPager.addView(previous, new LinearLayout.LayoutParams(dp(82), dp(44)));
    historyPager.addView(pageLabel, new LinearLayout.LayoutParams(0, dp(44), 1f));
    historyPager.addView(more, new LinearLayout.LayoutParams(dp(82), dp(44)));
    panel.addView(historyPager, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
    // The new list is empty, so the rendered page and cached rows from any earlier dialog must be
    // forgotten to force a full rebuild.
    renderedHistoryPage = -1;
    rows.clear();
    paintHistory(true);
    show();
    // Posted so the scroll runs after layout, when the ScrollView has content tall enough to reach
    // the saved offset.
    scroll.post(() -> {
      if (dialog != null && ledger) scroll.scrollTo(0, savedHistoryScroll);
    });
  }

  /**
   * Points belonging to another owner are treated as absent.
   */
  private void pointsChanged(boolean failed) {
    if (closed) return;
    NativePointsData current = points.owner() == owner ? points.value() : null;
    // Reloads history only while the ledger is open online, the callback reports failed and the
    // value differs from the previous one; lastPoints is overwritten afterwards, so this
    // comparison sees the old value.
    if (!offline && current != null && lastPoints != null && failed
        && !current.same(lastPoints) && dialog != null && ledger) history.ensure();
    lastPoints = current;
    if (dialog != null && !ledger) paintProgress();
  }

  /**
   * Requests history only when the store is idle, has no error and the session is verified; the
   * failed flag is passed on as paintHistory's scrollAfter, which forces a row rebuild.
   */
  private void historyChanged(boolean failed) {
    if (closed || dialog == null || !ledger) return;
    if (!offline && !history.busy() && history.error().isEmpty() && session.snapshot().verified) {
      history.ensure();
    }
    paintHistory(failed);
  }

  /**
   * `streak` is set only by progress() and cleared on dismiss, so this returns early when the
   * progress views do not exist.
   */
  private void paintProgress() {
    if (streak == null) return;
    NativePointsData current = points.owner() == owner ? points.value() : null;
    boolean verified = session.snapshot().verified;
    boolean busy = points.busy() || session.snapshot().busy;
    // Without points the panel shows placeholders and turns the rules toggle into a retry; when
    // offline, the retry controls are hidden and the texts say so.
    if (current == null) {
      set(streak, "签到进度暂未读取");
      set(description,
          busy
              ? "正在读取最新记录…"
              : verified ? "暂未取得签到记录" : "账号待核验");
      set(cycle, "联网后查看本轮奖励");
      for (TextView reward : rewards) {
        set(reward, "—");
        reward.setContentDescription("签到记录暂未读取");
      }
      set(note, "读取失败不会影响已有积分");
      progressRetry.setVisibility(View.VISIBLE);
      progressRetry.setEnabled(!busy);
      set(progressRetry,
          busy ? "正在读取…" : verified ? "重新读取" : "重新核验账号");
      rulesToggle.setEnabled(!busy);
      set(rulesToggle, "重新读取签到与规则");
      rulesToggle.setVisibility(offline ? View.GONE : View.VISIBLE);
      if (offline) {
        set(description, "本机暂无签到缓存");
        set(note, "当前离线，联网后可同步，已有积分不受影响");
        progressRetry.setVisibility(View.GONE);
      }
      return;
    }
    // `day` counts the cells marked complete: with day 3, cells 0 to 2 are complete and the
    // milestone reads "再签 4 天"; day 7 reports the bonus as paid.
    int day = current.cycle();
    set(streak,
        (current.checkinRuleVersion >= 2
                ? "连续签到 " + current.streakDays
                : "累计签到 " + current.checkinDays)
            + " 天");
    set(description,
        "本轮 " + day + " / 7 天"
            + (!verified ? " · 上次记录" : !points.error().isEmpty() ? " · 暂未更新" : ""));
    set(cycle,
        day == 7
            ? "本轮额外 20 积分已到账"
            : "再签 " + (7 - day) + " 天，额外得 20 积分");
    for (int i = 0; i < rewards.length; i++) {
      TextView reward = rewards[i];
      boolean complete = i < day;
      set(reward, current.reward(i) + "\n第 " + (i + 1) + " 天");
      reward.setContentDescription(
          "第" + (i + 1) + "天，" + (complete
              ? "已签到" : "继续签到预计 " + current.reward(i) + " 积分"));
      // The tag caches each cell's completion state, so the background drawable is rebuilt only
      // when that state flips; a fresh cell has a null tag, so its first paint always styles it.
      if (!Objects.equals(reward.getTag(), complete)) {
        reward.setTag(complete);
        reward.setTextColor(complete ? 0xFFFFC0CF : 0xFFBDA7B6);
        reward.setBackground(background(
            complete ? 0xFF563043 : 0, 9, complete ? 0xFFB26988 : 0xFF594153));
      }
    }
    set(note,
        offline ? "当前离线，显示上次记录"
            : verified && points.error().isEmpty() ? "每日按北京时间 0 点更新" : "当前显示上次记录，联网后可重新同步");
    // The retry button shows only online, and only when the session is unverified or the points
    // store reports an error.
    boolean retry = !offline && (!verified || !points.error().isEmpty());
    progressRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
    progressRetry.setEnabled(!busy);
    set(progressRetry, busy ? "正在同步…" : verified ? "重新同步" : "重新核验账号");
    rulesToggle.setVisibility(View.VISIBLE);
    rulesToggle.setEnabled(true);
    set(rulesToggle, "积分规则");
    set(signRuleLead,
        current.checkinRuleVersion == 3
            ? "每日 5 分 · 第 3、5 天各 10 分" : (current.checkinRuleVersion == 2
                ? "每日 5 分 · 连签第 3、5 天各 10 分" : "每日签到 5 分"));
    set(signRuleCopy,
        current.checkinRuleVersion == 3
            ? "连续 7 天为一轮，第 7 天另加 20 分\n断签从第 1 天重新开始，每日北京时间 0 点重置"
            : (current.checkinRuleVersion == 2
                ? "每累计 7 天额外 20 分，漏签不清零\n连签奖励断签后重新计数，每日北京时间 0 点重置"
                : "每累计 7 天额外 20 分，漏签不清零\n每日按北京时间 0 点重置"));
    set(redemptionLead,
        current.redemptionRuleVersion == 2
            ? "售价 1 元 = 100 积分" : "所需积分以商品页显示为准");
  }

  /**
   * Going back is always local. Going forward offline stays within loaded entries; online it first
   * needs a verified session, then serves loaded entries or requests more from the store.
   */
  private void turnHistory(int direction) {
    if (direction < 0) {
      pendingHistoryPage = -1;
      if (historyPage > 0) {
        historyPage--;
        savedHistoryScroll = 0;
        paintHistory(true);
        scroll.post(() -> {
          if (dialog != null && ledger) scroll.scrollTo(0, 0);
        });
      }
      return;
    }
    if (offline) {
      NativePointsHistory.Snapshot value = history.value();
      // With 35 loaded entries, page 0 moves to page 1 since 20 < 35, but page 1 stays put since
      // 40 is not below 35.
      if (value != null && (historyPage + 1) * HISTORY_PAGE_SIZE < value.entries.size()) {
        historyPage++;
        savedHistoryScroll = 0;
        paintHistory(true);
        scroll.post(() -> {
          if (dialog != null && ledger) scroll.scrollTo(0, 0);
        });
      }
      return;
    }
    if (!session.snapshot().verified) {
      session.check(true);
      return;
    }
    if (history.busy()) return;
    NativePointsHistory.Snapshot current = history.value();
    // With nothing loaded the target is page 0, so the first load lands on the first page.
    int target = current == null ? 0 : historyPage + 1;
    if (current != null && target * HISTORY_PAGE_SIZE < current.entries.size()) {
      historyPage = target;
      savedHistoryScroll = 0;
      paintHistory(true);
      scroll.post(() -> {
        if (dialog != null && ledger) scroll.scrollTo(0, 0);
      });
      return;
    }
    // A null `before` with no error means the server has no older entries, so there is nothing to
    // request.
    if (current != null && current.before == null && history.error().isEmpty()) return;
    pendingHistoryPage = target;
    // An error is retried, an empty store gets its first load, otherwise the next older batch is
    // requested.
    if (!history.error().isEmpty()) history.retry();
    else if (current == null) history.ensure();
    else history.more();
    // If the store is not busy after the request, the pending page is dropped, so the paint below
    // does not move to it.
    if (!history.busy()) pendingHistoryPage = -1;
    paintHistory(false);
  }

  private void paintHistory(boolean scrollAfter) {
    if (list == null || more == null) return;
    NativePointsHistory.Snapshot value = history.value();
    int entryCount = value == null ? 0 : value.entries.size();
    boolean restoreTop = false;
    // Commits the pending page only once history is idle and error-free, and only if that page has
    // entries: with 45 entries, pending page 2 starts at 40 and is accepted; with 40 entries it is
    // discarded.
    if (pendingHistoryPage >= 0 && !history.busy()) {
      if (history.error().isEmpty()
          && (entryCount == 0 || pendingHistoryPage * HISTORY_PAGE_SIZE < entryCount)) {
        historyPage = pendingHistoryPage;
        savedHistoryScroll = 0;
        restoreTop = true;
      }
      pendingHistoryPage = -1;
    }
    // Ceiling division with at least one page: 41 entries give 3 pages, 0 entries give 1, and the
    // clamp keeps historyPage within range.
    int pageCount = Math.max(1, (entryCount + HISTORY_PAGE_SIZE - 1) / HISTORY_PAGE_SIZE);
    historyPage = Math.min(historyPage, pageCount - 1);
    set(note, offline
        ? "当前离线，显示本机明细 · 每页 " + HISTORY_PAGE_SIZE + " 条"
        : "仅保留最近一个月的明细，积分余额不受影响 · 每页 "
            + HISTORY_PAGE_SIZE
            + " 条"
            + (history.error().isEmpty() ? "" : "\n" + history.error()));

    // Rows are rebuilt only when forced, when the page changed, when the list is empty or when
    // there are no entries; otherwise only the note and pager controls below are updated.
    if (scrollAfter || renderedHistoryPage != historyPage || list.getChildCount() == 0 || entryCount == 0) {
      int first = historyPage * HISTORY_PAGE_SIZE;
      int last = Math.min(entryCount, first + HISTORY_PAGE_SIZE);
      // Cached rows whose entry is not on this page are removed from both the list and the cache.
      Set<Long> visible = new HashSet<>();
      if (value != null) {
        for (int i = first; i < last; i++) visible.add(value.entries.get(i).id);
      }
      Iterator<Map.Entry<Long, LinearLayout>> cached = rows.entrySet().iterator();
      while (cached.hasNext()) {
        Map.Entry<Long, LinearLayout> entry = cached.next();
        if (visible.contains(entry.getKey())) continue;
        list.removeView(entry.getValue());
        cached.remove();
      }
      // Removes children not tagged with an entry, such as the empty-state text, which would
      // otherwise stay beside real rows.
      for (int i = list.getChildCount() - 1; i >= 0; i--) {
        if (!(list.getChildAt(i).getTag() instanceof NativePointsHistory.Entry)) list.removeViewAt(i);
      }
      if (value != null) {
        for (int i = first; i < last; i++) {
          NativePointsHistory.Entry entry = value.entries.get(i);
          LinearLayout row = rows.get(entry.id);
          if (row == null) {
            row = entryRow();
            rows.put(entry.id, row);
          }
          // Identity check: a row is rebound only when a different Entry object now sits at that
          // id, which avoids rewriting unchanged text.
          if (row.getTag() != entry) {
            LinearLayout copy = (LinearLayout) row.getChildAt(0);
            set((TextView) copy.getChildAt(0), entry.label());
            set((TextView) copy.getChildAt(1), NativeRecordTime.minute(entry.created));
            set((TextView) row.getChildAt(1), (entry.delta > 0 ? "+" : "") + entry.delta);
            row.setTag(entry);
          }
          // Moves each row to its position on the page so list order follows entry order even when
          // cached rows are reused.
          int index = i - first;
          if (list.indexOfChild(row) != index) {
            list.removeView(row);
            list.addView(row, index);
          }
        }
      }
      // A placeholder fills an empty list; its text depends on offline state, whether anything is
      // loaded and whether a load is running.
      if (list.getChildCount() == 0) {
        TextView empty = text(
            offline && value == null
                ? "本机暂无明细缓存，联网后可查看"
                : value == null
                    ? (history.busy() ? "正在读取积分明细…" : "明细暂未读取，联网后可重试")
                    : "最近一个月暂无积分记录",
            13,
            0xFFBCA9B4);
        empty.setPadding(0, dp(12), 0, dp(12));
        empty.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        list.addView(empty);
      }
      renderedHistoryPage = historyPage;
    }

    boolean hasMore = value != null && value.before != null;
    boolean loadFailed = !history.error().isEmpty() || value == null;
    // The pager is hidden only for a single complete page with nothing more to fetch and either
    // offline or a clean verified load; otherwise it stays visible so the retry or verify action
    // on `more` remains reachable.
    historyPager.setVisibility(pageCount <= 1 && !hasMore
            && (offline || !loadFailed && session.snapshot().verified) ? View.GONE : View.VISIBLE);
    set(pageLabel, "第 " + (historyPage + 1) + " / " + pageCount + (hasMore ? "+" : "") + " 页");
    pageLabel.setContentDescription("第" + (historyPage + 1) + "页，已加载" + entryCount + "条"
        + (hasMore ? "，还有更多明细" : ""));
    previous.setEnabled(historyPage > 0);
    previous.setAlpha(previous.isEnabled() ? 1f : 0.4f);
    more.setVisibility(View.VISIBLE);
    // Online, `more` stays enabled for a failed load or an unverified session so the tap can retry
    // or trigger verification, but never while a load is running.
    more.setEnabled(
        offline
            ? historyPage < pageCount - 1
            : !history.busy()
                && (historyPage < pageCount - 1 || hasMore || loadFailed
                || !session.snapshot().verified));
    more.setAlpha(more.isEnabled() ? 1f : 0.4f);
    set(more, offline ? "下一页" : history.busy() && (value == null || pendingHistoryPage >= 0)
        ? "正在读取…"
        : !session.snapshot().verified ? "核验账号" : loadFailed && historyPage >= pageCount - 1
            ? value == null ? "重新读取" : "重试下一页" : "下一页");
    // Scrolls to the top after a pending page was committed, posted so it runs after the new rows
    // are laid out.
    if (restoreTop) scroll.post(() -> {
      if (dialog != null && ledger) scroll.scrollTo(0, 0);
    });
  }

  /**
   * Row layout is child 0, a vertical block with label then time, and child 1, the delta;
   * paintHistory reads the children by these indexes.
   */
  private LinearLayout entryRow() {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.TOP);
    row.setPadding(0, dp(10), 0, dp(10));
    LinearLayout copy = new LinearLayout(activity);
    copy.setOrientation(LinearLayout.VERTICAL);
    copy.addView(text("", 13, 0xFFF6E8E2));
    TextView time = text("", 11, 0xFFBAA5B4);
    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    timeParams.topMargin = dp(4);
    copy.addView(time, timeParams);
    row.addView(
        copy,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView delta = text("", 15, 0xFFEFA3BC);
    delta.setTypeface(null, Typeface.BOLD);
    delta.setGravity(Gravity.END);
    LinearLayout.LayoutParams deltaParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    deltaParams.leftMargin = dp(12);
    row.addView(delta, deltaParams);
    return row;
  }

  /**
   * The root is a full-window scrim whose tap dismisses the dialog; the panel's empty click
   * listener consumes taps so touches inside it never reach the root.
   */
  private void create(String title) {
    dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    FrameLayout root = new FrameLayout(activity) {
      @Override
      protected void onMeasure(int width, int height) {
        // Limits the panel to 420dp or the space left inside the root's padding, whichever is
        // smaller, before the normal measure runs.
        if (getChildCount() > 0) {
          ViewGroup.LayoutParams params = getChildAt(0).getLayoutParams();
          int requested = Math.max(
              0,
              MeasureSpec.getSize(width) - getPaddingLeft() - getPaddingRight());
          params.width = Math.min(dp(420), requested);
          params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        super.onMeasure(width, height);
      }
    };
    root.setBackgroundColor(0xA6000000);
    root.setOnClickListener(ignored -> dismiss());
    panel = new LinearLayout(activity) {
      @Override
      protected void onMeasure(int widthSpec, int heightSpec) {
        if (!ledger) {
          super.onMeasure(widthSpec, heightSpec);
          return;
        }
        // The ledger panel is capped at 480dp so the pager below the list stays reachable.
        int cap = dp(480);
        // A bounded parent can shrink the cap below 480dp but never raise it.
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
          cap = Math.min(cap, MeasureSpec.getSize(heightSpec));
        }
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST));
      }
    };
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(0, dp(12), 0, dp(18));
    panel.setBackground(background(0xFF302330, 22, 0xFF76505F));
    panel.setOnClickListener(ignored -> {});
    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(18), 0, dp(18), 0);
    TextView heading = text(title, 19, 0xFFF6E8E2);
    heading.setTypeface(null, Typeface.BOLD);
    header.addView(
        heading, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView close = button("×", this::dismiss);
    close.setTextSize(27);
    close.setContentDescription("关闭" + title);
    header.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
    panel.addView(header);
    scroll = new ScrollView(activity) {
      @Override
      protected void onMeasure(int widthSpec, int heightSpec) {
        // Exact heights pass through; otherwise the scroll area is capped at 64% of the display
        // height or the parent's limit, whichever is smaller.
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
          super.onMeasure(widthSpec, heightSpec);
          return;
        }
        int cap = Math.round(
            activity.getResources().getDisplayMetrics().heightPixels * 0.64f);
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
          cap = Math.min(cap, MeasureSpec.getSize(heightSpec));
        }
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST));
      }
    };
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    AppScrollStyle.apply(scroll);
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(18), 0, dp(18), 0);
    scroll.addView(body);
    // In the ledger the scroll view takes weight 1, so inside the capped panel it shrinks and
    // leaves room for the pager that history() adds after it.
    panel.addView(
        scroll,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ledger ? 1f : 0f));
    root.addView(
        panel,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER));
    // The root pads itself by the system bars plus a margin and consumes the insets, keeping the
    // panel clear of status and navigation bars.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
      root.setPadding(
          bars.left + dp(16),
          bars.top + dp(12),
          bars.right + dp(16),
          bars.bottom + dp(12));
      return WindowInsets.CONSUMED;
    });
    dialog.setContentView(root);
    Window window = dialog.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // The window dim is cleared because the root already paints its own translucent scrim.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    NativeWindowMotion.apply(window);
    SystemBarStyle.apply(window);
    // Saves the ledger scroll and clears the view references that the paint methods test, so late
    // store callbacks find null fields and return early; rows are dropped with the views they
    // belong to.
    dialog.setOnDismissListener(ignored -> {
      if (ledger && scroll != null) savedHistoryScroll = scroll.getScrollY();
      dialog = null;
      list = null;
      more = null;
      previous = null;
      pageLabel = null;
      historyPager = null;
      panel = null;
      pendingHistoryPage = -1;
      streak = null;
      rows.clear();
    });
  }

  private void show() {
    // Showing a dialog over a finishing activity is skipped; the dismiss clears any pending state
    // through the dialog's dismiss listener.
    if (activity.isFinishing()) {
      dismiss();
      return;
    }
    dialog.show();
    // The layout is set after show() so the window fills the screen and the root can center the
    // panel itself.
    dialog.getWindow().setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    SystemBarStyle.apply(dialog.getWindow());
    dialog.getWindow().getDecorView().requestApplyInsets();
  }

  /**
   * Repeated calls with the same value do nothing; a real change repaints the open dialog, since
   * both panels word their texts by offline state.
   */
  void offline(boolean offline) {
    if (this.offline == offline) return;
    this.offline = offline;
    if (dialog != null) {
      if (ledger) paintHistory(true);
      else paintProgress();
    }
  }

  /**
   * Online only: reloads the data behind the open dialog, history for the ledger and unforced
   * points otherwise.
   */
  void resumed() {
    if (offline || dialog == null) return;
    if (ledger) history.ensure();
    else points.ensure(false);
  }

  void dismiss() {
    if (dialog != null) dialog.dismiss();
  }

  /**
   * The closed flag makes every listener callback and opener return at once, even before
   * unregistering is complete.
   */
  void close() {
    closed = true;
    dismiss();
    session.unobserve(this);
    points.unobserve(pointsListener);
    history.unobserve(historyListener);
  }

  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    return view;
  }

  private TextView button(String value, Runnable action) {
    TextView view = text(value, 13, 0xFFEFADC0);
    view.setGravity(Gravity.CENTER);
    view.setFocusable(true);
    view.setOnClickListener(ignored -> action.run());
    return view;
  }

  /**
   * Skips setText when the text is unchanged, avoiding needless relayout; value must not be null.
   */
  private void set(TextView view, String value) {
    if (!value.contentEquals(view.getText())) view.setText(value);
  }

  /**
   * Non-negative heights are in dp; negative values such as WRAP_CONTENT pass through unchanged,
   * and `body` must already exist.
   */
  private void add(View view, int height, int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, height >= 0 ? dp(height) : height);
    params.topMargin = dp(top);
    body.addView(view, params);
  }

  /**
   * Rounded rectangle with a 1dp stroke, used by cards, buttons and reward cells.
   */
  private GradientDrawable background(int fill, int radius, int stroke) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(fill);
    value.setCornerRadius(dp(radius));
    value.setStroke(dp(1), stroke);
    return value;
  }

  /**
   * Rounds to whole pixels: at density 2.75, 420dp becomes 1155px.
   */
  private int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
