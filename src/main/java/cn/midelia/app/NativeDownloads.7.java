package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.DownloadManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeDownloads
{
    private static final class Row
    {
        String key;
        String orderLineId;
        String sourceKey;
        String directId;
        long id;
        String albumName;
        String name;
        boolean savedFile;
        String localUri;
        int status;
        int reason;
        long done;
        long total;
        String error;
        String mime;
        long createdAt;
        boolean unopened;
        boolean publicationKnown;

        boolean direct()
        {
            return directId != null;
        }
    }

    private static final class RowView
    {
        Row row;
        LinearLayout card;
        TextView state;
        TextView action;
        TextView percentage;
        ProgressBar progress;
        LinearLayout progressPanel;
        CheckBox choice;
        ImageView cover;
        View newFileDot;
        boolean hidingNewFile;
        GradientDrawable background;
        GradientDrawable selectionTint;
        ValueAnimator tintMotion;
        boolean hasAction;
        boolean hasReportedProgress;
    }

    private ScrollView scroll;
    private LinearLayout rows;
    private boolean focusPending;
    private boolean networkOffline;
    private boolean clearing;
    private boolean dragging;
    private boolean lastError;
    private boolean listCapped;
    private boolean syncingChecks;
    private String observedFocusKey = "";
    private String focusSource = "";
    private String focusName = "";
    private String displayedOwner = "guest";
    private String sessionState = "checking";
    private final Set<String> opening = new HashSet<>();
    private final Set<String> missing = new HashSet<>();
    private final Set<String> selected = new LinkedHashSet<>();
    private final Set<String> canceling = new HashSet<>();
    private final Map<String, RowView> rowViews = new LinkedHashMap<>();
    private ViewportAnchor pendingViewportAnchor;
    private ViewTreeObserver.OnPreDrawListener viewportRestore;
    private ValueAnimator selectionMotion;
    private boolean selectionPresented;
    private float selectionProgress;
    private List<Row> allRows = Collections.emptyList();
    private List<Row> lastRows = Collections.emptyList();
    private LinearLayout management;
    private TextView subtitle;
    private TextView manage;
    private EditText searchInput;
    private View searchBox;
    private TextView searchClear;
    private TextView selectAll;
    private TextView clearSelected;
    private NativeTabBar navigationBar;
    private boolean selectionMode;

    private static final class ViewportAnchor
    {
        boolean followFocus;
        String key;
        int top;
        int scroll;
    }

    private void updateRow(RowView view, Row row)
    {
        clearActiveFileState(row);
        view.row = row;
        if (view.cover != null) bindArtwork(view);
        paintNewFile(view);
        changedText(view.state, summary(row));
        int nextStateColor = row.status == DownloadManager.STATUS_FAILED
                                 || missing.contains(row.key)
                ? 0xffefb195 : 0xffbfa7b5;
        if (view.state.getCurrentTextColor() != nextStateColor) {
            view.state.setTextColor(nextStateColor);
        }
        // The state text acts as a tappable, underlined link only outside selection mode and only
        // when issue() reports a reason.
        boolean diagnosticIssue = !selectionMode
                && !issue(row).isEmpty();
        view.state.setClickable(diagnosticIssue);
        view.state.setFocusable(diagnosticIssue);
        int paintFlags = view.state.getPaintFlags();
        int nextPaintFlags = diagnosticIssue
                ? paintFlags | Paint.UNDERLINE_TEXT_FLAG
                : paintFlags & ~Paint.UNDERLINE_TEXT_FLAG;
        if (paintFlags != nextPaintFlags) {
            view.state.setPaintFlags(nextPaintFlags);
        }
        view.state.setContentDescription(
                diagnosticIssue ? summary(row) + "，点按查看原因" : null);
        // 多选时整张卡片可点按切换选中。
        view.card.setClickable(selectionMode);
        boolean canLongPress = !selectionMode && clearable(row);
        if (view.card.isLongClickable() != canLongPress) {
            view.card.setLongClickable(canLongPress);
        }
        boolean finished = row.status == DownloadManager.STATUS_SUCCESSFUL;
        boolean failed = row.status == DownloadManager.STATUS_FAILED
                         || row.status == 32;
        boolean active = DownloadRecordPolicy.active(row.status);
        view.hasAction = finished || active || failed;
        // Missing files and failed rows always offer retry, whatever DownloadArtworkPolicy would
        // return.
        changedText(view.action,
                missing.contains(row.key) || failed
                        ? "重试"
                        : DownloadArtworkPolicy.action(
                                row.status, canceling.contains(row.key)));
        // The action is blocked while selecting, while history is locked, while the row is opening
        // or canceling, and while this row is the one still waiting for focus.
        view.action.setEnabled(!selectionMode && !lockHistoryControls()
                               && !opening.contains(row.key)
                               && !canceling.contains(row.key)
                               && (!focusPending
                                   || !row.key.equals(observedFocusKey)));
        paintSelectionControls(view);
        view.progressPanel.setVisibility(active ? View.VISIBLE : View.GONE);
        if (active) {
            int percentage = DownloadRecordPolicy.progress(row.done, row.total);
            // An unknown percentage spins only while the download is running. Paused or pending
            // rows show an empty, still bar instead.
            boolean indeterminate = percentage < 0
                                    && row.status == DownloadManager.STATUS_RUNNING;
            if (view.progress.isIndeterminate() != indeterminate) {
                view.progress.setIndeterminate(indeterminate);
            }
            int displayedProgress = Math.max(0, percentage);
            int previousProgress = view.progress.getProgress();
            if (displayedProgress != previousProgress) {
                // Animate only forward moves that follow an earlier real percentage, and only
                // while the bar is visible on screen. The first value, resets and decreases jump
                // straight to the new value.
                boolean animate = percentage >= 0
                                  && displayedProgress > previousProgress
                                  && view.hasReportedProgress
                                  && view.progress.isAttachedToWindow()
                                  && view.progress.isLaidOut()
                                  && view.progress.isShown()
                                  && ValueAnimator.areAnimatorsEnabled();
                view.progress.setProgress(displayedProgress, animate);
            }
            view.hasReportedProgress = percentage >= 0;
            // The value is in tenths of a percent. For example, 537 shows as "53%". A negative
            // value means no total is known yet.
            String progressText = percentage < 0 ? "等待进度"
                                                 : (percentage / 10) + "%";
            changedText(view.percentage, progressText);
            String description = percentage < 0
                                 ? state(row)
                                 : state(row) + "，" + progressText;
            if (!TextUtils.equals(
                        view.progress.getContentDescription(), description)) {
                view.progress.setContentDescription(description);
            }
        } else {
            view.hasReportedProgress = false;
        }
    }

    private int rowContentTop(RowView view)
    {
        // This is the row's top in scroll-content coordinates, found by adding the offsets of the
        // rows container and its parent.
        return ((View) rows.getParent()).getTop()
               + rows.getTop() + view.card.getTop();
    }

    // 记录重绘前的参照行：优先跟随可见的焦点记录，否则取第一条可见行。
    private ViewportAnchor captureViewportAnchor()
    {
        // Return the anchor still waiting to be restored, so a second render before the next draw
        // keeps the position from before the first one.
        if (pendingViewportAnchor != null) return pendingViewportAnchor;
        if (scroll == null || rows == null) return null;
        ViewportAnchor anchor = new ViewportAnchor();
        anchor.scroll = scroll.getScrollY();
        RowView selected = rowViews.get(observedFocusKey);
        int viewportHeight = scroll.getHeight();
        // Follow the focused record only while focus is pending and the row is at least partly
        // inside the viewport. The row must also match the focus by source key when both keys are
        // non-empty, otherwise by normalised name.
        boolean followSelectedRecord = focusPending
                && selected != null
                && rowContentTop(selected) + selected.card.getHeight()
                   > anchor.scroll
                && rowContentTop(selected) < anchor.scroll + viewportHeight
                && (!focusSource.isEmpty()
                    && selected.row.sourceKey != null
                    && !selected.row.sourceKey.isEmpty()
                    ? focusSource.equals(selected.row.sourceKey)
                    : !focusName.isEmpty()
                      && focusName.equals(DownloadFocusPolicy.name(
                                  selected.row.name)));
        if (followSelectedRecord) {
            anchor.followFocus = true;
        } else {
            selected = null;
            // Fallback anchor: the first row whose bottom edge is below the top of the viewport,
            // meaning it is at least partly visible.
            for (RowView view : rowViews.values()) {
                if (rowContentTop(view) + view.card.getHeight()
                    > anchor.scroll) {
                    selected = view;
                    break;
                }
            }
        }
        if (selected != null) {
            anchor.key = selected.row.key;
            anchor.top = rowContentTop(selected);
        }
        return anchor;
    }

    private void clearViewportRestore()
    {
        if (viewportRestore != null && scroll != null
            && scroll.getViewTreeObserver().isAlive()) {
            scroll.getViewTreeObserver().removeOnPreDrawListener(
                    viewportRestore);
        }
        viewportRestore = null;
        pendingViewportAnchor = null;
    }

    private void restoreViewportBeforeDraw(int generation,
                                           ViewportAnchor anchor)
    {
        if (anchor == null || scroll == null) return;
        if (viewportRestore != null) return;
        pendingViewportAnchor = anchor;
        // The listener removes itself before doing anything else, so it runs at most once per
        // anchor. Returning true lets the frame draw even when no scroll is applied.
        viewportRestore = () -> {
            ViewportAnchor restoreAnchor = pendingViewportAnchor;
            clearViewportRestore();
            // Skip the restore if a newer render generation has started or the user is dragging,
            // so the stored offset does not fight a live gesture.
            if (restoreAnchor == null || !current(generation) || dragging)
                return true;
            RowView anchorView = rowViews.get(restoreAnchor.key);
            // A focus anchor follows the record that is currently focused in the latest rows,
            // which may now have a different key from the captured row.
            if (restoreAnchor.followFocus) {
                Row latestFocusRow = findFocus(lastRows);
                if (latestFocusRow != null
                    && rowViews.containsKey(latestFocusRow.key)) {
                    anchorView = rowViews.get(latestFocusRow.key);
                }
            }
            int contentShift = 0;
            if (anchorView != null) {
                // A positive shift means the anchor row moved down since capture, so the scroll
                // grows by the same amount to keep it still on screen.
                contentShift = rowContentTop(anchorView) - restoreAnchor.top;
            }
            // This is the largest valid scrollY of the single content child, including padding. A
            // saved offset beyond it is corrected even when the shift is zero, because the list
            // may have shrunk.
            int maxScroll = scroll.getChildCount() == 0
                            ? 0
                            : Math.max(0,
                                       scroll.getChildAt(0).getHeight()
                                       - scroll.getHeight()
                                       + scroll.getPaddingTop()
                                       + scroll.getPaddingBottom());
            if (contentShift != 0 || restoreAnchor.scroll > maxScroll) {
                int nextScroll = DownloadRecoveryPresentation.anchoredScroll(
                        restoreAnchor.scroll, 0, contentShift, maxScroll);
                if (scroll.getScrollY() != nextScroll) {
                    scroll.scrollTo(0, nextScroll);
                }
            }
            return true;
        };
        scroll.getViewTreeObserver().addOnPreDrawListener(viewportRestore);
        scroll.invalidate();
    }

    private boolean rowGeometryChanges(List<Row> latestRows)
    {
        for (Row row : latestRows) {
            RowView view = rowViews.get(row.key);
            if (view == null || DownloadRecordPolicy.layoutChanges(
                        view.row.status, row.status)) {
                return true;
            }
        }
        return false;
    }

    private void renderKeepingPosition(int generation)
    {
        if (!current(generation)) return;
        boolean updatesInPlace = canUpdateInPlace(lastRows, lastError);
        // An anchor is needed only when views are rebuilt or when some row's status change alters
        // its layout. Plain progress ticks update without touching the scroll position.
        boolean capturesAnchor = !updatesInPlace
                                 || rowGeometryChanges(lastRows);
        ViewportAnchor anchor = capturesAnchor ? captureViewportAnchor()
                                               : null;
        if (updatesInPlace) {
            for (Row row : lastRows) {
                RowView view = rowViews.get(row.key);
                updateRow(view, row);
            }
            updateManagement();
        } else {
            render(lastRows, lastError);
        }
        if (capturesAnchor) restoreViewportBeforeDraw(generation, anchor);
    }

    private void updateManagement()
    {
        if (manage == null) return;
        boolean locked = lockHistoryControls();
        changedText(manage, selectionMode ? "取消" : "多选");
        // The button keeps its space when the list is empty, INVISIBLE rather than GONE, so the
        // header layout does not shift.
        manage.setVisibility(allRows.isEmpty() && !selectionMode
                             ? View.INVISIBLE : View.VISIBLE);
        manage.setEnabled(!locked
                          && (selectionMode || !eligible().isEmpty()));
        manage.setAlpha(manage.isEnabled() ? 1.0f : 0.45f);
        if (selectionMode != selectionPresented) presentSelection(true);
        if (offlineEmpty()) hideOfflineSearch();
        else if (searchBox != null) searchBox.setVisibility(View.VISIBLE);
        if (searchInput != null) {
            searchInput.setEnabled(
                    !offlineEmpty()
                            && !locked);
            searchClear.setEnabled(
                    !offlineEmpty()
                            && !locked);
        }

        Set<String> candidates = eligible();
        if (selectionMode) {
            // "全选" counts as complete only when every eligible key is selected. An empty candidate
            // set is never complete.
            boolean complete = !candidates.isEmpty()
                    && selected.containsAll(candidates);
            changedText(selectAll, complete ? "取消全选" : "全选当前列表");
            selectAll.setEnabled(!locked && !candidates.isEmpty());
            selectAll.setAlpha(selectAll.isEnabled() ? 1.0f : 0.45f);
            changedText(clearSelected,
                    clearing ? "正在保存…" : "删除 " + selected.size() + " 条记录");
            clearSelected.setEnabled(!locked && !selected.isEmpty());
            clearSelected.setAlpha(
                    clearSelected.isEnabled() ? 1.0f : 0.45f);
        } else {
            selectAll.setEnabled(false);
            clearSelected.setEnabled(false);
        }
        changedText(subtitle,
                clearing ? "正在保存…"
                                 : (searching()
                                        ? "匹配 " + lastRows.size()
                                                  + " / 共 "
                                                  + allRows.size() + " 条"
                                                  + (selectionMode
                                                         ? " · 已选 "
                                                                   + selected.size()
                                                         : "")
                                                  + (lastError ? " · 暂未更新" : "")
                                        : (selectionMode
                                               ? "已选 "
                                                         + selected.size()
                                                         + " 条"
                                               : "全部文件 · "
                                                         + allRows.size()
                                                         + (lastError
                                                                ? " · 暂未更新"
                                                                : (listCapped
                                                                       ? " · 显示最近 "
                                                                                 + lastRows.size()
                                                                                 + " 条"
                                                                       : "")))));
        // This runs after the general texts so the account title and the disabled manage button
        // win over them.
        if (DownloadAccountState.requiresAccount(displayedOwner)) {
            changedText(subtitle, networkOffline
                    ? "离线" : DownloadAccountState.title(sessionState));
            manage.setEnabled(false);
            manage.setAlpha(0.45f);
        } else if (!clearing && !searching() && !selectionMode
                   && !(subtitle.getText() instanceof Spanned)) {
            SpannableString styled = new SpannableString(subtitle.getText());
            int start = "全部文件 · ".length();
            int end = start + String.valueOf(allRows.size()).length();
            styled.setSpan(new ForegroundColorSpan(0xffefadc0), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitle.setText(styled);
        }
        updateAccountEntry();
        // The flag marks programmatic setChecked calls. Finally ensures it is cleared even if a
        // listener throws.
        syncingChecks = true;
        try {
            for (RowView view : rowViews.values()) {
                boolean checked = selected.contains(view.row.key);
                view.choice.setChecked(checked);
                view.choice.setEnabled(selectionMode
                                       && candidates.contains(view.row.key)
                                       && !locked);
                if (view.card.isSelected() != checked) {
                    animateSelectionTint(view, checked);
                }
                paintSelectionControls(view);
            }
        } finally {
            syncingChecks = false;
        }
    }

    private void presentSelection(boolean animated)
    {
        if (management == null) return;
        // Listeners are removed before cancel. Otherwise cancel would fire onAnimationEnd, which
        // clears selectionMotion and finishes the presentation using the new state.
        if (selectionMotion != null) {
            selectionMotion.removeAllListeners();
            selectionMotion.cancel();
            selectionMotion = null;
        }
        selectionPresented = selectionMode;
        management.setImportantForAccessibility(selectionMode
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        float target = selectionMode ? 1f : 0f;
        if (selectionMode) management.setVisibility(View.VISIBLE);
        insetBottomNavigation();
        // Jump straight to the end state when there is nothing to animate. This also guarantees
        // that startProgress is never equal to target below, so the division by startProgress is
        // never by zero.
        if (!animated || !isShowing() || !management.isLaidOut()
                || !ValueAnimator.areAnimatorsEnabled()
                || selectionProgress == target) {
            paintSelection(target);
            finishSelectionPresentation();
            return;
        }

        int initialScroll = scroll.getScrollY();
        int bottomPadding = scroll.getChildCount() == 0
                ? 0
                : Math.max(0, scroll.getChildAt(0).getHeight()
                                       - scroll.getHeight() + dp(8)
                                       + navigationBar.contentInset());
        float startProgress = selectionProgress;

        selectionMotion = ValueAnimator.ofFloat(startProgress, target);
        selectionMotion.setDuration(selectionMode ? 220L : 200L);
        selectionMotion.setInterpolator(new PathInterpolator(0.25f, 0.10f, 0.20f, 1.0f));
        selectionMotion.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            paintSelection(value);
            // 退出多选时，随进度把超出正常滚动范围的位置收回。
            if (target == 0f && initialScroll > bottomPadding
                    && scroll.getScrollY() > bottomPadding && !dragging) {
                // The overflow scroll shrinks in step with progress. For example, with
                // initialScroll 900, bottomPadding 700, startProgress 1 and value 0.5, the result
                // is 800. Math.min only ever scrolls upward.
                int normalScroll = bottomPadding
                        + Math.round((initialScroll - bottomPadding)
                                             * value / startProgress);
                scroll.scrollTo(0, Math.min(normalScroll, scroll.getScrollY()));
            }
        });
        selectionMotion.addListener(new AnimatorListenerAdapter()
        {
            @Override public void onAnimationEnd(Animator animation)
            {
                selectionMotion = null;
                finishSelectionPresentation();
            }
        });
        selectionMotion.start();
    }

    private void finishSelectionPresentation()
    {
        management.setVisibility(selectionMode
                ? View.VISIBLE : View.INVISIBLE);
        insetBottomNavigation();
    }

    private void paintSelection(float progress)
    {
        selectionProgress = progress;
        // 底栏只在进度后 48% 内淡入并上移。
        float visibility = (progress - 0.52f) / 0.48f;
        visibility = Math.max(0f, visibility);
        management.setAlpha(visibility);
        management.setTranslationY(dp(7) * (1f - visibility));
        paintSelectionViewport();
        for (RowView view : rowViews.values()) paintSelectionControls(view);
    }

    private final Rect selectionViewport = new Rect();

    private void paintSelectionViewport()
    {
        if (scroll == null || management == null || navigationBar == null) {
            return;
        }
        if (selectionProgress <= 0f) {
            scroll.setClipBounds(null);
            return;
        }
        // 在进度前 52% 内把滚动区底部裁到底栏上方。
        float baseProgress = Math.min(1f, selectionProgress / 0.52f);
        int baseHeight = navigationBar.contentInset() + management.getHeight()
                + dp(13);
        selectionViewport.set(
                0,
                0,
                scroll.getWidth(),
                Math.max(
                        0,
                        scroll.getHeight()
                                - Math.round(baseHeight * baseProgress)));
        scroll.setClipBounds(selectionViewport);
    }

    private void paintSelectionControls(RowView view)
    {
        // The action fades out over progress 0 to 0.5 and the checkbox fades in over 0.5 to 1. At
        // exactly 0.5 both are invisible. For example, 0.25 gives the action an alpha of 0.5.
        float actionProgress = Math.max(0f, 1f - selectionProgress * 2f);
        float choiceProgress = Math.max(0f, selectionProgress * 2f - 1f);
        view.action.setVisibility(view.hasAction && actionProgress > 0f
                ? View.VISIBLE : View.INVISIBLE);
        view.action.setAlpha(actionProgress * (view.action.isEnabled()
                ? 1f : (selectionMode || (view.row.status == DownloadManager.STATUS_SUCCESSFUL
                        && !clearing) ? 1f : 0.55f)));
        view.choice.setVisibility(choiceProgress > 0f
                ? View.VISIBLE : View.INVISIBLE);
        view.choice.setAlpha(choiceProgress * (view.choice.isEnabled()
                ? 1f : (selectionMode ? 0.35f : 1f)));
        // 仅缩放选择圆圈。
        float pop = 0.94f + choiceProgress * 0.06f;
        view.choice.setScaleX(pop);
        view.choice.setScaleY(pop);
    }

    private void animateSelectionTint(RowView view, boolean on)
    {
        // Selected state is set before any animation. updateManagement compares isSelected, so a
        // tint still animating is not restarted.
        view.card.setSelected(on);
        if (view.tintMotion != null) {
            view.tintMotion.cancel();
            view.tintMotion = null;
        }
        int target = on ? 0xff : 0x00;
        // Off-screen or not-yet-laid-out cards, or devices with animations disabled, take the
        // target alpha at once.
        if (!view.card.isLaidOut()
                || !view.card.getLocalVisibleRect(new Rect())
                || !ValueAnimator.areAnimatorsEnabled()) {
            view.selectionTint.setAlpha(target);
            return;
        }
        view.tintMotion = ValueAnimator.ofInt(
                view.selectionTint.getAlpha(), target);
        view.tintMotion.setDuration(on ? 165L : 180L);
        view.tintMotion.setInterpolator(new DecelerateInterpolator());
        view.tintMotion.addUpdateListener(animation ->
                view.selectionTint.setAlpha((int) animation.getAnimatedValue()));
        view.tintMotion.start();
    }

}
