/*
 * Builds and drives a downloads list shown in a dialog, with a search bar that filters the list
 * and a repeating refresh that reads direct download records on a single worker thread and merges
 * them on the main thread. `allRows` holds every merged record, `lastRows` the filtered or capped
 * subset on screen, and `selected` is trimmed to clearable visible keys after each change. Work
 * posted back to the UI is checked with `current()` against a captured `generation`, so results
 * from an older list are dropped. A requested record can be located through order-line or source
 * matching, then scrolled into view and highlighted with a short tint animation.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class NativeDownloads {
    /**
     * One download record. `direct()` separates records copied from `DirectDownloadService`
     * (`directId` set) from those identified only by the numeric `id`. `key` is the identity used
     * for selection, row views and focus.
     */
    private static final class Row {
        long id; String directId, key, name, albumName, mime, localUri, error, sourceKey, orderLineId;
        int status, reason; long done, total, createdAt; boolean savedFile, unopened, publicationKnown;
        boolean direct() { return directId != null; }
    }

    private final Activity activity;
    private Set<Long> hiddenRecords;
    /**
     * `observedFocusKey` and `observedFocusStatus` remember the row last focused, with status -1
     * meaning no row was found. `checkedFocusKey` is the key whose file availability has already
     * been checked.
     */
    private String observedFocusKey = "", checkedFocusKey = "", focusedKey = "", departingTo;
    /**
     * `focusCheckEpoch` is incremented for each file check, so a result arriving after a newer
     * check began is ignored.
     */
    private int observedFocusStatus, focusCheckEpoch;
    private boolean focusPending, checkingFocus, focusAbortedByUser;
    private boolean clearing, confirming, dragging, lastError, listCapped, querying, refreshAgain, resettingSearch, selectionMode;
    private volatile boolean destroyed;
    private MistGlassHeader collectionHero;
    private Dialog dialog;
    private ValueAnimator focusAnimation;
    private ViewTreeObserver.OnPreDrawListener focusLayout;
    /**
     * `unfilteredScroll` is the scroll offset saved when a search starts, restored once the query
     * is cleared again.
     */
    private int generation, unfilteredScroll;
    private Recovery orderRecovery;
    private LinearLayout rows;
    private ScrollView scroll;
    private TextView searchClear;
    private EditText searchInput;
    private NativeUnpackPanel unpackPanel;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs record reads and file checks one after another, never in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so `removeCallbacks(poll)` can cancel an already scheduled refresh.
     */
    private final Runnable poll = this::refresh;
    /**
     * Insertion ordered, and after `reconcileSelection` it only holds keys of visible rows that
     * can be cleared.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private final Map<String, RowView> rowViews = new LinkedHashMap<>();
    private String searchQuery = "", focusSource = "", focusName = "", requestedOrderLine = "", displayedOwner = "guest";
    private List<Row> allRows = Collections.emptyList(), lastRows = Collections.emptyList();

    /**
     * Views of one card, kept in `rowViews` by row key so a refresh can update cards in place
     * instead of rebuilding the list.
     */
    private static final class RowView {
        Row row; LinearLayout card, progressPanel; ImageView cover; CheckBox choice; View newFileDot; TextView state; TextView percentage;
        ProgressBar progress; TextView action; boolean hasAction, hasReportedProgress, hidingNewFile; ValueAnimator tintMotion;
        GradientDrawable background, selectionTint;
    }

    private Row directRow(DirectDownloadService.Record r) {
        Row h=new Row(); h.directId=r.id; h.key=DownloadRecordPolicy.directKey(r.id); h.name=r.name;
        h.albumName=r.albumName; h.mime=r.mime; h.localUri=r.contentUri; h.status=r.status; h.done=r.done; h.total=r.total; h.error=r.error;
        h.createdAt=r.createdAt; h.sourceKey=r.sourceKey; h.orderLineId=r.orderLineId; h.savedFile=r.savedFile; h.publicationKnown=r.publicationKnown; h.unopened=r.unopened; return h;
    }

    /**
     * Direct records are clearable once their status is terminal, while other records follow the
     * policy's own clearable rule.
     */
    private boolean clearable(Row h) { return h.direct() ? DownloadRecordPolicy.terminal(h.status) : DownloadRecordPolicy.clearable(h.status); }

    /**
     * Walks only `lastRows`, so rows hidden by a search or the display cap drop out of the
     * selection too.
     */
    private Set<String> eligible() {
        Set<String> keys = new LinkedHashSet<>();
        for (Row h : lastRows) if (clearable(h)) keys.add(h.key);
        return keys;
    }

    private void reconcileSelection() { selected.retainAll(eligible()); }

    /**
     * A query that normalizes to empty counts as not searching, even if the field holds text.
     */
    private boolean searching() { return !DownloadSearchPolicy.normalized(searchQuery).isEmpty(); }
    private void collapseHistory() {
        if (collectionHero != null) collectionHero.collapseHistory();
    }

    private View searchBar() {
        LinearLayout box = new LinearLayout(activity);
        box.setMinimumHeight(dp(48)); box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(10), 0, dp(3), 0);
        box.setBackground(background(0xad2c2130, 16));
        View icon = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.save();
                // Drawing uses a 24-unit grid scaled to the view, so the circle and handle keep
                // their proportions at the 21dp size.
                canvas.scale(getWidth() / 24.0f, getHeight() / 24.0f);
                paint.setColor(0xffefadc0);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawCircle(10f, 10f, 6.5f, paint);
                canvas.drawLine(15f, 15f, 21f, 21f, paint);
                canvas.restore();
            }
        };
        // The icon is decorative, while the input itself carries the spoken description.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        box.addView(icon, new LinearLayout.LayoutParams(dp(21), dp(21)));
        searchInput = new NativeFloatingInput(activity);
        searchInput.setSingleLine(true);
        searchInput.setTextSize(13);
        searchInput.setTextColor(0xfffff0eb);
        searchInput.setHintTextColor(0xffbfa7b5);
        searchInput.setHint("搜索作品名称或文件名");
        searchInput.setContentDescription("搜索作品名称或文件名");
        searchInput.setPadding(dp(10), 0, 0, 0);
        searchInput.setMinHeight(dp(48));
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        ((NativeFloatingInput)searchInput).prepare(false);
        box.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1));
        searchClear = NativeSearchInteraction.clearButton(activity, "清空下载记录搜索");
        searchClear.setVisibility(View.GONE);
        box.addView(searchClear, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Ignored while clearing or confirming. Emptying the text runs the watcher, which restores
        // the unfiltered list and scroll position.
        searchClear.setOnClickListener(view->{
            if(clearing||confirming)return;
            searchInput.setText("");
        });
        // `StateListDrawable` takes the first matching state, so the focused state must be added
        // before the empty catch-all set.
        StateListDrawable clearBackground=new StateListDrawable();
        clearBackground.addState(new int[]{android.R.attr.state_focused},background(0xff352733,12));
        clearBackground.addState(new int[0],new ColorDrawable(Color.TRANSPARENT));
        searchClear.setBackground(clearBackground); searchClear.setTextColor(0xffefadc0); NativePressFeedback.install(searchClear,12);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text,int start,int count,int after){}
            public void onTextChanged(CharSequence text,int start,int before,int count){}
            public void afterTextChanged(Editable text){
                searchClear.setVisibility(text.length()==0?View.GONE:View.VISIBLE);
                // `resettingSearch` lets the text be changed in code without refiltering, though
                // the clear button visibility still follows the text.
                if(resettingSearch)return;
                boolean wasSearching=searching();
                // The offset is saved only on the change from not searching to searching, so later
                // keystrokes don't overwrite it.
                if(!wasSearching&&scroll!=null)unfilteredScroll=scroll.getScrollY();
                // Typing cancels any pending focus request and order recovery, since the requested
                // row may no longer be shown.
                searchQuery=text.toString(); focusPending=false; stopFocusAnimation();
                orderRecovery=null;
                requestedOrderLine="";
                applyFilter();
                reconcileSelection();
                renderKeepingPosition(generation);
                // Posted so the scroll is restored after the unfiltered rows have been laid out.
                if(wasSearching&&!searching())scroll.post(()->scroll.scrollTo(0,unfilteredScroll));
            }
        });
        searchInput.setOnEditorActionListener((view,action,event)->{
            // Only the search action is handled here, and returning false leaves other actions to
            // their default handling.
            if(action!=EditorInfo.IME_ACTION_SEARCH)return false;
            InputMethodManager input=activity.getSystemService(InputMethodManager.class);
            if(input!=null)input.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
            return true;
        });
        return box;
    }

    /**
     * A search shows every match with no cap. Otherwise the cap comes from the active count, and
     * the focus row is appended even past it. If `displayLimit` gave 50 for 60 rows, rows 0 to 49
     * show, `listCapped` is true, and a focus row at index 55 becomes the 51st entry.
     */
    private void applyFilter() {
        if(searching()){lastRows=DownloadSearchPolicy.filter(allRows,searchQuery,row->row.albumName,row->row.name);listCapped=false;return;}
        int active=0; for(Row row:allRows) if(DownloadRecordPolicy.active(row.status)) active++;
        int limit=DownloadRecordPolicy.displayLimit(active);
        listCapped=allRows.size()>limit;
        lastRows=new ArrayList<>(allRows.subList(0,Math.min(limit,allRows.size())));
        Row focus=findFocus(allRows);
        if(focus!=null&&!lastRows.contains(focus))lastRows.add(focus);
    }

    /** Reads the records off the UI thread; results from a stale generation are dropped. */
    private void refresh() {
        // Skipping while `querying` keeps reads from overlapping, and nothing runs unless the
        // dialog is showing.
        if(destroyed||querying||clearing||dialog==null||!dialog.isShowing())return;
        // Cancels any scheduled poll so at most one stays queued.
        ui.removeCallbacks(poll);
        // Generation and owner are captured so results are dropped if the list was reset or the
        // account changed meanwhile.
        querying=true; final int expected=generation; final String owner=displayedOwner;
        new HashSet<>(hiddenRecords);
        try {
        worker.execute(()->{
            final List<Row> directRecords=new ArrayList<>(), systemRecords=new ArrayList<>(); boolean directFailure=false,backendFailure=false;
            // A failed read only sets a flag, and the earlier direct rows are reused on the main
            // thread instead of emptying the list.
            try{for(DirectDownloadService.Record record:DirectDownloadService.records(activity,owner))directRecords.add(directRow(record));}catch(Exception ignored){directFailure=true;}
            final boolean failed=directFailure;
            if(!destroyed)ui.post(()->{
                if(!current(expected))return; querying=false;
                if(!owner.equals(DirectDownloadService.owner())||!owner.equals(displayedOwner))return;
                if(failed){directRecords.clear();for(Row d:allRows)if(d.direct())directRecords.add(d);}
                if(backendFailure){systemRecords.clear();for(Row h:allRows)if(!h.direct()&&!hiddenRecords.contains(h.id))systemRecords.add(h);}
                // Newest first, with ties broken by key so equal times keep the same order between
                // polls.
                directRecords.sort((a,b)->{int time=Long.compare(b.createdAt,a.createdAt);return time==0?a.key.compareTo(b.key):time;});
                systemRecords.sort((a,b)->Long.compare(b.id,a.id));
                List<Row> rows=new ArrayList<>();rows.addAll(directRecords);rows.addAll(systemRecords);
                // `List.sort` is stable, so active rows move ahead while each group keeps its
                // newest-first order.
                rows.sort((a,b)->Boolean.compare(DownloadRecordPolicy.active(b.status),DownloadRecordPolicy.active(a.status)));
                showNewInterruptedTransfers(rows);
                allRows=rows;
                applyFilter();
                lastError=failed||backendFailure;
                reconcileSelection();
                // Cards are patched in place when the layout can be kept. Otherwise the list is
                // rebuilt, except during a drag, where only management controls update.
                if(canUpdateInPlace(lastRows,lastError)){for(Row row:lastRows)updateRow(rowViews.get(row.key),row);updateManagement();}
                else if(!dragging)renderKeepingPosition(expected); else updateManagement();
                if(!refreshAgain){
                    // During order recovery, if the focus row changed key or status since it was
                    // last focused, or appeared after none was found, the request is re-armed so
                    // it is focused again.
                    if(orderRecovery!=null&&!focusPending&&!focusAbortedByUser){
                        Row latest=findFocus(allRows);
                        if(latest==null?observedFocusStatus!=-1:
                                !latest.key.equals(observedFocusKey)||latest.status!=observedFocusStatus)focusPending=true;
                    }
                    focusRequestedRow(expected);
                }
                boolean active=false; for(Row h:allRows)if(DownloadRecordPolicy.active(h.status))active=true;
                // A requested follow-up runs at once. Otherwise polling repeats every 500ms while
                // dragging, 3s after an error or 650ms while a transfer is active, and stops when
                // none apply.
                if(refreshAgain){refreshAgain=false;ui.post(poll);}
                else if(active||dragging||lastError)ui.postDelayed(poll,dragging?500:lastError?3_000:650);
            });
        });
        } catch(RejectedExecutionException ignored){ querying=false; }
    }

    /**
     * Runs before `allRows` is replaced, so it compares old and new lists. A row that was active
     * before and is now FAILED counts as interrupted. One such row shows its own reason, while
     * several show a count.
     */
    private void showNewInterruptedTransfers(List<Row> rows){
        if(confirming||unpackPanel!=null||departingTo!=null)return;
        Set<String> active=new HashSet<>();
        for(Row row:allRows)if(DownloadRecordPolicy.active(row.status))active.add(row.key);
        if(active.isEmpty())return;
        String reason="";
        int count=0;
        for(Row row:rows)if(row.status==DownloadManager.STATUS_FAILED&&active.contains(row.key)){reason=issue(row);count++;}
        if(count==1)showRetryHint(reason);
        else if(count>1)showRetryHint(count+" 个下载未完成，点按状态可查看原因");
    }

    /**
     * A null or blank name falls back to a generic label.
     */
    private String filename(Row h) { return h.name == null || h.name.trim().isEmpty() ? "下载文件" : h.name; }

    /**
     * An exact order-line match returns at once. Otherwise it falls back to the first row without
     * an order line whose source key matches, and an empty `sourceKey` turns that fallback off.
     */
    private static Row findOrderRecord(List<Row> rows, String orderLineId, String sourceKey) {
        Row namesake=null;
        for(Row row:rows){
            if(orderLineId.equals(row.orderLineId))return row;
            if(namesake==null&&!sourceKey.isEmpty()&&(row.orderLineId==null||row.orderLineId.isEmpty())&&sourceKey.equals(row.sourceKey))namesake=row;
        }
        return namesake;
    }

    /**
     * Order-line mode takes precedence. Otherwise the policy returns an index into candidates
     * built in the same order as `rows`, with a negative index meaning no match.
     */
    private Row findFocus(List<Row> rows) {
        if(!requestedOrderLine.isEmpty())return findOrderRecord(rows,requestedOrderLine,focusSource);
        List<DownloadFocusPolicy.Candidate> candidates=new ArrayList<>();
        for(Row row:rows)candidates.add(new DownloadFocusPolicy.Candidate(row.sourceKey,row.name,row.status));
        int match=DownloadFocusPolicy.choose(focusSource,focusName,candidates);
        return match<0?null:rows.get(match);
    }

    private void focusRequestedRow(int generation) {
        if(!focusPending||unpackPanel!=null||selectionMode||dragging||!current(generation))return;
        Row row=findFocus(lastRows);
        if(row==null) {
            // After a failed refresh the request stays pending for a later poll. Otherwise all
            // focus state is cleared and the user is told nothing was found.
            if(lastError)return;
            focusPending=false; observedFocusKey=""; observedFocusStatus=-1; requestedOrderLine=""; orderRecovery=null;
            showRetryHint("本机暂无此作品的下载记录");
            return;
        }
        clearActiveFileState(row);
        // During order recovery, a successful row's file is checked once per key before focusing.
        // `checkingFocus` blocks a second check, and the result re-enters this method.
        if(orderRecovery!=null&&row.status==DownloadManager.STATUS_SUCCESSFUL&&!row.key.equals(checkedFocusKey)){
            if(checkingFocus)return;checkingFocus=true;checkedFocusKey=row.key;int epoch=++focusCheckEpoch;
            // A missing or non-content URI is handled as `FileNotFoundException`, so
            // `confirmedFileMissing` decides, while any other exception leaves both flags false.
            worker.execute(()->{boolean confirmed=false,available=false;try{if(row.localUri==null||row.localUri.isEmpty())throw new FileNotFoundException();Uri uri=Uri.parse(row.localUri);if(!"content".equals(uri.getScheme()))throw new FileNotFoundException();try(ParcelFileDescriptor d=activity.getContentResolver().openFileDescriptor(uri,"r")){if(d==null)throw new FileNotFoundException();available=true;}}catch(FileNotFoundException missing){confirmed=confirmedFileMissing(row.localUri==null?null:Uri.parse(row.localUri));}catch(Exception ignored){}
                boolean knownDeleted=confirmed,readableNow=available;
                // The result applies only if the same row is still successful with the same URI.
                // Otherwise `checkedFocusKey` is reset so the new state gets its own check.
                ui.post(()->{if(!current(generation)||epoch!=focusCheckEpoch)return;checkingFocus=false;Row latest=findFocus(lastRows);boolean sameState=latest!=null&&row.key.equals(latest.key)&&latest.status==DownloadManager.STATUS_SUCCESSFUL&&Objects.equals(row.localUri,latest.localUri);if(sameState){if(knownDeleted)rememberMissing(row);else if(readableNow)forgetMissing(row);}else{if(row.key.equals(checkedFocusKey))checkedFocusKey="";if(latest!=null)clearActiveFileState(latest);}focusRequestedRow(generation);});
            });
            return;
        }
        RowView view=rowViews.get(row.key);
        // With no card built yet, the request stays pending for a later pass.
        if(view==null)return;
        focusPending=false; focusedKey=row.key; observedFocusKey=row.key; observedFocusStatus=row.status;
        updateRow(view,row); view.card.announceForAccessibility("已为你定位对应文件");
        // Running before draw means layout is done and card positions are known. The listener
        // removes itself so it fires once.
        focusLayout=new ViewTreeObserver.OnPreDrawListener(){@Override public boolean onPreDraw(){
            if(scroll.getViewTreeObserver().isAlive())scroll.getViewTreeObserver().removeOnPreDrawListener(this);focusLayout=null;
            if(!current(generation)||dragging||selectionMode||rowViews.get(row.key)!=view)return true;
            // The target is the card's top in scroll content coordinates, found by adding the
            // parent, list and card offsets, minus 20dp of headroom.
            int padding=dp(20),target=((View)rows.getParent()).getTop()+rows.getTop()+view.card.getTop()-padding;
            AccessibilityManager accessibility=activity.getSystemService(AccessibilityManager.class);boolean animated=ValueAnimator.areAnimatorsEnabled()&&(accessibility==null||!accessibility.isTouchExplorationEnabled());
            // Scrolls only when the card is not fully visible. With `scrollY` 0, height 800 and a
            // card top of 900 that is 120 tall, 1020 > 800, so it scrolls to 880.
            if(target+padding<scroll.getScrollY()||target+padding+view.card.getHeight()>scroll.getScrollY()+scroll.getHeight()){if(animated)scroll.smoothScrollTo(0,Math.max(0,target));else scroll.scrollTo(0,Math.max(0,target));}
            // Without animation a steady 0.35 tint stays. With it, the tint rises to 0.5, settles
            // to 0.35 and fades to 0 over 1.4s.
            highlight(view,animated?0f:.35f);
            if(animated){focusAnimation=ValueAnimator.ofFloat(0f,.5f,.35f,0f);focusAnimation.setDuration(1_400);focusAnimation.setInterpolator(new AccelerateDecelerateInterpolator());focusAnimation.addUpdateListener(a->{if(current(generation)&&rowViews.get(row.key)==view)highlight(view,(float)a.getAnimatedValue());});focusAnimation.start();}return true;}};
        scroll.getViewTreeObserver().addOnPreDrawListener(focusLayout); scroll.invalidate();
        // After 4.2s the animation stops if this row is still the focused one.
        ui.postDelayed(()->{if(current(generation)&&row.key.equals(focusedKey)){stopFocusAnimation();focusedKey="";}},4_200L);
    }

    private void highlight(RowView view, float amount) {
        // The border grows to 2dp above 0.1 and returns to 1dp as the tint fades.
        if(view==null)return; view.background.setStroke(dp(amount>.1f?2:1),blend(0xff5d4055,0xffefadc0,amount));
        view.background.setColors(new int[]{blend(0xff342333,0xff604052,amount*.6f),blend(0xff2c202e,0xff4d3044,amount*.6f),blend(0xff291f2d,0xff5c3b4e,amount*.6f)});
    }
    /**
     * Mixes each channel linearly, so f=0 gives `a` and f=1 gives `b`, and the result is opaque.
     * At f=0.5, red 0x5d (93) and 0xef (239) give 166.
     */
    private static int blend(int a,int b,float f){float i=1f-f;return Color.rgb(Math.round(Color.red(a)*i+Color.red(b)*f),Math.round(Color.green(a)*i+Color.green(b)*f),Math.round(Color.blue(a)*i+Color.blue(b)*f));}

}
