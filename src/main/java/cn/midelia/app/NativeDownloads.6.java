/*
 * Builds the native download history screen for an Activity: it turns download rows into labels
 * and per-row views, and picks the empty-state text and action from the owner, session state,
 * network, search and read failure. Labels for each row come from DownloadManager status and
 * reason codes, with overrides for rows marked missing or being canceled. Files found missing are
 * remembered both in memory and in SharedPreferences, under a key tied to the displayed owner, so
 * a later load can restore the mark while the same download is still shown. rowViews keeps display
 * order, and canUpdateInPlace matches it position by position against a fresh row list to decide
 * between refreshing views and rebuilding them.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

final class NativeDownloads {
    private final Activity activity;
    private final Consumer<String> navigate;
    private final SharedPreferences preferences;
    /**
     * Read by the empty-state builder and both account-entry methods; while true, no account
     * action is offered or taken.
     */
    private boolean networkOffline;
    private ScrollView scroll;
    private TextView subtitle;
    private Runnable retryAccount;
    private MistGlassHeader collectionHero;
    private NativeGrowthPanel storageTip;
    private NativeUnpackPanel unpackPanel;
    private NativeGrowthPanel confirmation;
    private boolean confirming;
    private boolean clearing;
    private boolean dragging;
    /**
     * Volatile, so a write made on one thread is seen by reads on another.
     */
    private volatile boolean destroyed;
    private boolean renderedSearching;
    /**
     * Key of the row whose focus check is tracked; clearActiveFileState clears it together with
     * checkingFocus when that row becomes active again.
     */
    private String checkedFocusKey = "";
    private boolean checkingFocus;
    private int focusCheckEpoch;
    private boolean rendered;
    private boolean renderedError;
    private boolean historyForeground = true;

    /**
     * Row keys whose files are treated as unavailable; state() checks this set before any status,
     * and issue() and paintNewFile() treat these rows as having nothing to report.
     */
    private final Set<String> missing = new HashSet<>();
    private final Set<String> canceling = new HashSet<>();
    /**
     * Insertion order matters: canUpdateInPlace walks these values in step with the incoming row
     * list.
     */
    private final Map<String, RowView> rowViews = new LinkedHashMap<>();
    private ViewTreeObserver.OnPreDrawListener focusLayout;
    private ValueAnimator focusAnimation;
    private String focusedKey = "";
    /**
     * Part of every availability key and identity, so missing-file marks saved for one owner never
     * apply to another.
     */
    private String displayedOwner = "guest";
    /**
     * Compared against "guest", "expired" and "unavailable" to choose between login, retry and a
     * disabled waiting state.
     */
    private String sessionState = "checking";
    /**
     * Identity string recorded when each row was marked missing, used to drop the mark once the
     * row's identity changes.
     */
    private final Map<String, String> missingIdentity = new HashMap<>();

    /**
     * The pre-draw listener is detached only while the observer is alive; otherwise the reference
     * is kept. The animator is then canceled and the focused row's highlight is reset to 0.
     */
    private void stopFocusAnimation() {
        if (focusLayout != null && scroll != null && scroll.getViewTreeObserver().isAlive()) {
            scroll.getViewTreeObserver().removeOnPreDrawListener(focusLayout);
            focusLayout = null;
        }
        if (focusAnimation != null) {
            focusAnimation.cancel();
            focusAnimation = null;
        }
        RowView row = rowViews.get(focusedKey);
        if (row != null) {
            highlight(row, 0f);
        }
    }

    private View collectionHeader() {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(0, dp(6), 0, dp(12));

        // The hero gets the unpack and storage-tip actions as callbacks.
        collectionHero = new MistGlassHeader(activity, this::showUnpack, this::showStorageTip);
        header.addView(collectionHero, new LinearLayout.LayoutParams(-1, -2));
        return header;
    }

    private View emptyCollection(boolean failed) {
        LinearLayout empty = new LinearLayout(activity);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.setPadding(dp(24), dp(38), dp(24), dp(40));
        empty.addView(new ArchiveArtwork(), new LinearLayout.LayoutParams(dp(72), dp(72)));
        // For account-owned history a read failure is not shown as such; the account text takes
        // its place, so failed=true with an account owner still gives the account title and note.
        boolean accountOwner = DownloadAccountState.requiresAccount(displayedOwner);
        boolean displayFailure = failed && !accountOwner;
        // Title precedence: read failure, then offline, then account state, then search with no
        // hits, then the default text.
        TextView title = text(displayFailure ? "\u4e0b\u8f7d\u8bb0\u5f55\u6682\u672a\u8bfb\u53d6"
                : offlineEmpty() ? "\u5f53\u524d\u79bb\u7ebf"
                : accountOwner ? DownloadAccountState.title(sessionState)
                : searching() ? "\u6ca1\u6709\u627e\u5230\u76f8\u5173\u4e0b\u8f7d\u8bb0\u5f55"
                : "\u6682\u65e0\u8bb0\u5f55", 18, 0xFFFFF0EB);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(18), 0, dp(10));
        empty.addView(title);
        // The note follows the same order, but the offline case has two texts, chosen by whether
        // the history needs an account.
        TextView note = text(displayFailure
                ? "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u672c\u673a\u8bb0\u5f55\uff0c\u5df2\u4fdd\u5b58\u6587\u4ef6\u4ecd\u53ef\u4ece\u6587\u4ef6\u7ba1\u7406\u6253\u5f00"
                : offlineEmpty() ? accountOwner
                ? "\u6682\u65f6\u65e0\u6cd5\u6838\u9a8c\u8d26\u53f7\uff0c\u8054\u7f51\u540e\u53ef\u67e5\u770b\u5bf9\u5e94\u8bb0\u5f55\u3002\n"
                + "\u5df2\u4fdd\u5b58\u6587\u4ef6\u4ecd\u5728\u624b\u673a\u4e2d\uff0c\u53ef\u4ece\u6587\u4ef6\u7ba1\u7406\u6253\u5f00"
                : "\u5df2\u4fdd\u5b58\u7684\u6587\u4ef6\u4e0d\u4f1a\u53d7\u65ad\u7f51\u5f71\u54cd\u3002\n"
                + "\u8fde\u63a5\u7f51\u7edc\u540e\u53ef\u7ee7\u7eed\u4e0b\u8f7d\u548c\u66f4\u65b0\u8bb0\u5f55"
                : accountOwner ? DownloadAccountState.note(sessionState)
                : searching()
                ? "\u8bd5\u8bd5\u90e8\u5206\u540d\u79f0\uff0c\u6216\u6e05\u7a7a\u641c\u7d22\u67e5\u770b\u8bb0\u5f55"
                : "\u4e0b\u8f7d\u559c\u6b22\u7684\u56fe\u96c6\u6216\u89c6\u9891\uff0c\n"
                + "\u5728\u8fd9\u91cc\u67e5\u770b\u8fdb\u5ea6\u3001\u6253\u5f00\u4e0e\u89e3\u538b", 12, 0xFFBFA7B5);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(dp(4), 1f);
        empty.addView(note);
        // Account history gets a login or retry button only when online; offline it shows text
        // alone.
        if (accountOwner && !networkOffline) {
            boolean login = accountLoginAvailable();
            boolean retry = "unavailable".equals(sessionState)
                    && retryAccount != null;
            // Label order: login (with a separate text for an expired session), then retry, then a
            // disabled waiting label when neither applies.
            TextView action = button(login
                    ? ("expired".equals(sessionState) ? "\u91cd\u65b0\u767b\u5f55" : "\u767b\u5f55\u67e5\u770b\u8bb0\u5f55")
                    : retry ? "\u91cd\u65b0\u6838\u9a8c\u8d26\u53f7" : "\u6b63\u5728\u6838\u9a8c\u2026", true);
            action.setTag("download-account-action");
            action.setEnabled(login || retry);
            // A disabled button is dimmed to 45% so it reads as inactive.
            action.setAlpha(action.isEnabled() ? 1 : .45f);
            action.setContentDescription(login ? "\u767b\u5f55\u539f\u8d26\u53f7\uff0c\u67e5\u770b\u5bf9\u5e94\u4e0b\u8f7d\u8bb0\u5f55"
                    : retry ? "\u91cd\u65b0\u6838\u9a8c\u5f53\u524d\u8d26\u53f7" : "\u6b63\u5728\u786e\u8ba4\u8d26\u53f7\uff0c\u8bf7\u7a0d\u5019");
            NativePressFeedback.install(action, 12);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(dp(144), dp(44));
            actionParams.topMargin = dp(24);
            empty.addView(action, actionParams);
            action.setOnClickListener(view -> activateAccountEntry());
        } else if (displayFailure || !offlineEmpty() && !searching()) {
            TextView action = button(displayFailure ? "\u91cd\u8bd5\u8bfb\u53d6" : "\u53d1\u73b0\u4f5c\u54c1  \u2192", true);
            action.setTag(displayFailure ? "download-records-retry" : "download-discover-works");
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(dp(144), dp(44));
            actionParams.topMargin = dp(24);
            empty.addView(action, actionParams);
            action.setOnClickListener(view -> {
                if (displayFailure) {
                    refresh();
                } else {
                    // With no failure the button leaves the page for the "home" tab.
                    tapTabDeparture("home");
                }
            });
        }
        return empty;
    }

    private boolean accountLoginAvailable() {
        return "guest".equals(sessionState)
                || "expired".equals(sessionState);
    }

    /**
     * Ignored while destroyed, offline, hidden, during unpack, confirmation or clearing, or when
     * the history needs no account, so a stale tap cannot start login or a retry.
     */
    private void activateAccountEntry() {
        if (destroyed || networkOffline || !isShowing() || unpackPanel != null
                || confirming || clearing || !DownloadAccountState.requiresAccount(displayedOwner)) {
            return;
        }
        if (accountLoginAvailable()) {
            navigate.accept("login");
        } else if ("unavailable".equals(sessionState) && retryAccount != null) {
            // The subtitle is disabled before the retry callback runs, and updateManagement runs
            // afterwards only if the screen still exists and is showing.
            if (subtitle != null) subtitle.setEnabled(false);
            retryAccount.run();
            if (!destroyed && isShowing()) updateManagement();
        }
    }

    /**
     * Requires subtitle to be set. The subtitle is clickable and focusable only when a login or
     * retry can actually be started; for history that needs no account it stays enabled at full
     * alpha, and its description is simply its current text.
     */
    private void updateAccountEntry() {
        boolean accountHistory = DownloadAccountState.requiresAccount(displayedOwner);
        boolean login = accountLoginAvailable();
        boolean retry = "unavailable".equals(sessionState)
                && retryAccount != null;
        boolean active = accountHistory
                && !networkOffline
                && !confirming
                && !clearing
                && (login || retry);
        subtitle.setOnClickListener(active ? view -> activateAccountEntry() : null);
        subtitle.setClickable(active);
        subtitle.setFocusable(active);
        subtitle.setEnabled(!accountHistory || active);
        // Dimmed to 55% only for account history that cannot act right now.
        subtitle.setAlpha(accountHistory && !active ? .55f : 1f);
        subtitle.setContentDescription(accountHistory
                ? (networkOffline ? "\u5f53\u524d\u79bb\u7ebf\uff0c\u8054\u7f51\u540e\u53ef\u6838\u9a8c\u8d26\u53f7"
                : login ? "\u767b\u5f55\u539f\u8d26\u53f7\uff0c\u67e5\u770b\u5bf9\u5e94\u4e0b\u8f7d\u8bb0\u5f55"
                : retry ? "\u91cd\u65b0\u6838\u9a8c\u5f53\u524d\u8d26\u53f7"
                : "\u6b63\u5728\u786e\u8ba4\u8d26\u53f7\uff0c\u8bf7\u7a0d\u5019")
                : subtitle.getText());
    }

    /**
     * Checks run in order on the lowercased file name; MP4 also matches by MIME type, so a name
     * without ".mp4" but with mime "video/mp4" is still labeled MP4. Anything unmatched gets the
     * generic label.
     */
    private String kind(Row row) {
        String name = filename(row).toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp4") || "video/mp4".equalsIgnoreCase(row.mime)) return "MP4";
        if (name.endsWith(".zip")) return "ZIP";
        if (name.endsWith(".rar")) return "RAR";
        if (name.endsWith(".7z")) return "7Z";
        if (name.endsWith(".apk")) return "APK";
        if (name.endsWith(".exe")) return "PC";
        return "\u6587\u4ef6";
    }

    /**
     * A missing-file mark wins over canceling, and both win over the DownloadManager status.
     */
    private String state(Row row) {
        if (missing.contains(row.key)) return "\u6587\u4ef6\u4e0d\u53ef\u7528";
        if (canceling.contains(row.key)) return "\u6b63\u5728\u53d6\u6d88";
        switch (row.status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                return "\u5df2\u5b8c\u6210";
            case DownloadManager.STATUS_FAILED:
                // Failed rows get one of two labels depending on whether the error text contains a
                // given substring.
                return row.error != null && row.error.contains("\u4e2d\u65ad")
                        ? "\u5df2\u4e2d\u65ad" : "\u4e0b\u8f7d\u5931\u8d25";
            case DownloadManager.STATUS_PAUSED:
                return row.reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI ? "\u7b49\u5f85 Wi-Fi"
                        : row.reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK ? "\u7b49\u5f85\u7f51\u7edc" : "\u5df2\u6682\u505c";
            case DownloadManager.STATUS_RUNNING:
                return "\u4e0b\u8f7d\u4e2d";
            case 32:
                return "\u5df2\u53d6\u6d88";
            case DownloadManager.STATUS_PENDING:
                return "\u7b49\u5f85\u5f00\u59cb";
            default:
                return "\u7b49\u5f85\u72b6\u6001\u66f4\u65b0";
        }
    }

    /**
     * Returns an empty string unless the row is failed or paused and its file is not marked
     * missing.
     */
    private String issue(Row row) {
        if (missing.contains(row.key)) return "";
        if (row.status != DownloadManager.STATUS_FAILED
                && row.status != DownloadManager.STATUS_PAUSED) return "";
        // Direct rows carry their own error text and never reach the reason codes; an empty or
        // null error falls back to a generic message.
        if (row.direct()) return row.error == null || row.error.isEmpty()
                ? "\u672a\u4e0b\u8f7d\u5b8c\u6210\uff0c\u70b9\u91cd\u8bd5\u7ee7\u7eed" : row.error;
        // One switch covers both error and pause reasons; DownloadManager's error codes and pause
        // codes are distinct values, so no case can hit the wrong group.
        switch (row.reason) {
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "\u624b\u673a\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u91ca\u653e\u7a7a\u95f4\u540e\u91cd\u8bd5";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "\u5b58\u50a8\u4f4d\u7f6e\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u5b58\u50a8";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "\u5df2\u6709\u540c\u540d\u6587\u4ef6\uff0c\u53ef\u5230\u6587\u4ef6\u7ba1\u7406\u4e2d\u67e5\u770b";
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                return "\u8fde\u63a5 Wi-Fi \u540e\u7cfb\u7edf\u4f1a\u7ee7\u7eed";
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                return "\u7f51\u7edc\u6062\u590d\u540e\u7cfb\u7edf\u4f1a\u7ee7\u7eed";
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                return "\u7cfb\u7edf\u6b63\u5728\u7b49\u5f85\u81ea\u52a8\u91cd\u8bd5";
            default:
                return "\u672a\u4e0b\u8f7d\u5b8c\u6210\uff0c\u53ef\u67e5\u770b\u539f\u8ba2\u5355";
        }
    }

    private String summary(Row row) {
        return state(row) + " \u00b7 " + DownloadRecordPolicy.totalSize(
                row.status, row.done, row.total);
    }

    /**
     * A rebuild is needed when nothing was rendered yet, the error flag changed while the list is
     * empty, search mode changed, or the row count differs. Since the sizes match before the loop,
     * views.next() never runs out. Rows are compared by position, so displayed [a, b] against
     * current [b, a] fails at the first row.
     */
    private boolean canUpdateInPlace(List<Row> current, boolean rowError) {
        if (!rendered || (rowError != renderedError && current.isEmpty())
                || searching() != renderedSearching
                || current.size() != rowViews.size()) {
            return false;
        }
        Iterator<RowView> views = rowViews.values().iterator();
        for (Row row : current) {
            Row displayed = views.next().row;
            if (!Objects.equals(row.key, displayed.key)
                    || !Objects.equals(row.name, displayed.name)) {
                return false;
            }
            // While dragging, a status change that alters layout forces a rebuild instead of an
            // in-place update.
            if (dragging && DownloadRecordPolicy.layoutChanges(displayed.status, row.status)) {
                return false;
            }
        }
        return true;
    }

    private String availabilityKey(Row row) {
        // A name-based UUID of owner plus key gives a fixed-length preference name; the same row
        // key under two owners maps to two separate entries.
        return "missing-file-v1:" + UUID.nameUUIDFromBytes(
                (displayedOwner + "\n" + row.key).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A row re-downloaded with a new createdAt or local URI yields a new identity, so an old
     * missing mark no longer matches it.
     */
    private String availabilityIdentity(Row row) {
        return displayedOwner + "\n" + row.createdAt + "\n"
                + (row.localUri == null ? "" : row.localUri);
    }

    private void rememberMissing(Row row) {
        String identity = availabilityIdentity(row);
        missing.add(row.key);
        missingIdentity.put(row.key, identity);
        // apply() writes the preference asynchronously; the in-memory sets change at once.
        preferences.edit().putString(availabilityKey(row), identity).apply();
    }

    private void forgetMissing(Row row) {
        missing.remove(row.key);
        missingIdentity.remove(row.key);
        String key = availabilityKey(row);
        // Removal is skipped when no entry exists, so no empty edit is written.
        if (preferences.contains(key)) preferences.edit().remove(key).apply();
    }

    /**
     * Active downloads cannot be missing, so their mark is dropped; if the row is the one under
     * focus check, that check is reset and the epoch counter moves on.
     */
    private void clearActiveFileState(Row row) {
        if (DownloadRecordPolicy.active(row.status)) {
            forgetMissing(row);
            if (row.key.equals(checkedFocusKey)) {
                checkedFocusKey = "";
                checkingFocus = false;
                focusCheckEpoch++;
            }
            return;
        }
        String current = availabilityIdentity(row);
        String saved = preferences.getString(availabilityKey(row), "");
        // Only a successful row whose saved identity is non-empty and equal to the current one
        // gets its mark restored; an empty saved value never restores anything.
        if (row.status == DownloadManager.STATUS_SUCCESSFUL && !saved.isEmpty()
                && current.equals(saved)) {
            missing.add(row.key);
            missingIdentity.put(row.key, current);
        } else if (missingIdentity.containsKey(row.key)
                && !current.equals(missingIdentity.get(row.key))) {
            forgetMissing(row);
        }
    }

    /**
     * The dot starts invisible and is hidden from accessibility services; paintNewFile decides
     * when it appears.
     */
    private View newFileDot(FrameLayout container) {
        View dot = new View(activity);
        dot.setTag("download-new-file-dot");
        dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(0xFFFA586C);
        drawable.setStroke(dp(1), 0xFF3B202E);
        dot.setBackground(drawable);
        dot.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(10), dp(10), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = dp(2);
        params.topMargin = dp(2);
        container.addView(dot, params);
        return dot;
    }

    /**
     * The dot shows for successful, unopened rows whose file is not marked missing. The state
     * description is written only when it actually changes.
     */
    private void paintNewFile(RowView view) {
        View dot = view.newFileDot;
        boolean show = view.row.status == DownloadManager.STATUS_SUCCESSFUL
                && view.row.unopened && !missing.contains(view.row.key);
        String description = show ? "\u65b0\u4e0b\u8f7d\uff0c\u5c1a\u672a\u6253\u5f00" : null;
        if (!TextUtils.equals(view.card.getStateDescription(), description)) {
            view.card.setStateDescription(description);
        }
        // Showing also covers a hide that is still running: the fade is canceled and alpha and
        // scale go back to 1.
        if (show && (dot.getVisibility() != View.VISIBLE || view.hidingNewFile)) {
            dot.animate().cancel();
            view.hidingNewFile = false;
            dot.setAlpha(1f);
            dot.setScaleX(1f);
            dot.setScaleY(1f);
            dot.setVisibility(View.VISIBLE);
        } else if (!show && dot.getVisibility() == View.VISIBLE && !view.hidingNewFile && historyForeground) {
            // When the dot is not on screen or animators are disabled system-wide, it is hidden at
            // once without animating.
            if (!dot.isShown() || !ValueAnimator.areAnimatorsEnabled()) {
                dot.setVisibility(View.INVISIBLE);
                return;
            }
            view.hidingNewFile = true;
            dot.animate().alpha(0f).scaleX(.65f).scaleY(.65f).setDuration(160)
                    .withEndAction(() -> {
                        view.hidingNewFile = false;
                        dot.setVisibility(View.INVISIBLE);
                    }).start();
        }
    }

    /**
     * By precedence this is clearing || (confirming && (storageTip == null || confirmation !=
     * storageTip)): the storage tip's own confirmation does not lock the controls.
     */
    private boolean lockHistoryControls() {
        return clearing || confirming && (storageTip == null || confirmation != storageTip);
    }

    private static final class Row {
        long id;
        String directId;
        String key;
        String sourceKey;
        int status;
        String name;
        String mime;
        long done;
        long total;
        int reason;
        String error;
        boolean unopened;
        String localUri;
        long createdAt;
        boolean publicationKnown;
        boolean savedFile;
        String albumName;
        String orderLineId;

        /**
         * A non-null directId marks a row that issue() handles apart from DownloadManager reason
         * codes.
         */
        boolean direct() {
            return directId != null;
        }
    }

    /**
     * Views of one displayed card; row holds the data last painted, which canUpdateInPlace
     * compares against incoming rows.
     */
    private static final class RowView {
        LinearLayout card;
        ImageView cover;
        TextView state;
        TextView percentage;
        LinearLayout progressPanel;
        ProgressBar progress;
        GradientDrawable background;
        GradientDrawable selectionTint;
        View newFileDot;
        boolean hasAction;
        TextView action;
        CheckBox choice;
        ValueAnimator tintMotion;
        boolean hidingNewFile;
        boolean hasReportedProgress;
        Row row;
    }

}
