/*
 * Builds one dialog-backed UI surface in one of two modes: a full-screen page with a header, a
 * scrolling body and a footer that slides in from the right, or a centred prompt card on a dark
 * shade whose width and body height are capped. Surfaces can nest: a page can open inside a parent
 * page (in), a prompt over any surface (over), or a prompt can be inserted into a caller's
 * FrameLayout (inOverlay, behind) instead of its own window. A nested child's root is added to the
 * parent's root, and the parent card is hidden or made unimportant for accessibility until the
 * child goes. show starts the entry motion, and dismiss or dismissOverlay starts the exit. Both
 * end in finishPage, which cancels motion, closes children, detaches the root or dismisses the
 * dialog, restores accessibility and focus, and reports dismissal once. pageMotionEpoch lets late
 * animation callbacks see that a newer show or dismiss has replaced them.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Owns the dialog, the view tree and the nesting links for one surface; the view factory helpers
 * at the end are shared by callers that fill body and footer.
 */
final class NativeGrowthPanel {
    /**
     * Black in ARGB with alpha 0xA6, that is 166 of 255 or about 65% opaque; used for the prompt
     * backdrop and for clipped overlay shades.
     */
    static final int PROMPT_SHADE = 0xA6000000;

    final Activity activity;
    final Dialog dialog;
    final FrameLayout root;
    private LinearLayout pageCard;
    private LinearLayout pageHeader;
    final TextView closeButton;
    final TextView title;
    private TextView pageAction;
    final ScrollView scroll;
    final LinearLayout body;
    final LinearLayout footer;

    /**
     * When set, back() runs this instead of dismissing, but only when no child surface is on top.
     */
    Runnable backAction;
    /**
     * Pages only: sees every touch that reaches the page root, before swipe-back handling can
     * consume it.
     */
    Consumer<MotionEvent> pageTouch;

    /**
     * Fixed at construction; pageCard, pageHeader, pageAction and pageSwipe are only created when
     * this is true.
     */
    private final boolean screen;
    private Runnable dismissed;
    /**
     * Guards notifyDismissed so the dismissed callback runs at most once per show; show clears it
     * again.
     */
    private boolean notified;
    /**
     * True from the start of an exit until teardown; while set, showing() reports false and back()
     * does nothing.
     */
    private boolean closing;
    /**
     * Set by handOffWindow; from then on showing() stays false because the dialog belongs to the
     * caller.
     */
    private boolean windowHandedOff;
    private boolean fadePrompt;
    /**
     * Extra pixel cap on the prompt's scroll height; -1 means only the display-height fraction
     * applies.
     */
    private int recordBodyMaximum = -1;
    /**
     * Distance in dp the prompt card travels while fading in or out.
     */
    private int promptLiftDp = 4;
    private TextView bottomNotice;
    /**
     * Side margin in pixels for the bottom notice, derived from at least 24 dp.
     */
    private int noticeSide;
    /**
     * Last max width given to the notice; -1 makes the next measure pass apply it again.
     */
    private int noticeWidthCap = -1;
    private NativePageSwipeBack pageSwipe;
    /**
     * Surface this one is shown in or over; set by in() or over() and used by show to decide where
     * to attach.
     */
    private NativeGrowthPanel parent;
    /**
     * Nested surface currently on top of this one; show closes any previous child, so there is at
     * most one.
     */
    private NativeGrowthPanel child;
    /**
     * Accessibility mode of the parent card before show hid it, put back by
     * restoreParentAccessibility.
     */
    private int parentAccessibility;
    private boolean parentAccessibilityHidden;
    /**
     * View that had focus in the parent (or the overlay host) before this surface opened,
     * refocused on restore.
     */
    private View parentFocus;
    /**
     * Caller-owned FrameLayout that hosts the prompt instead of a dialog window.
     */
    private FrameLayout overlayHost;
    /**
     * Host child that the prompt sits directly beneath while lowered; null when the prompt is on
     * top of the host.
     */
    private View overlayCover;
    /**
     * Each host child's accessibility mode before the prompt hid it, kept in insertion order for
     * restoring.
     */
    private final LinkedHashMap<View, Integer> overlayAccessibility = new LinkedHashMap<>();
    /**
     * True while the root lives inside another view tree; finishPage then removes the view instead
     * of dismissing the dialog.
     */
    private boolean embedded;
    /**
     * Requests the short drop-in of the parent prompt card in showParentCard; only an animated
     * dismissOverlay sets it.
     */
    private boolean revealParent;
    /**
     * True while a page's slide-in is pending or running; swipe-back cannot start and the parent
     * page card stays visible.
     */
    private boolean pageEntering;
    /**
     * When set, side padding moves from the page card to its children so the scroll view reaches
     * both screen edges.
     */
    private boolean edgeScroll;
    /**
     * Last system-bar and IME insets, kept so padding and notice placement can be redone without a
     * new inset dispatch.
     */
    private Insets pageBars = Insets.NONE;
    private Insets pageIme = Insets.NONE;
    /**
     * Bumped by show, dismiss and finishPage; page motion callbacks capture it and do nothing if
     * it has changed since.
     */
    private int pageMotionEpoch;
    /**
     * Pending one-shot pre-draw listener that starts the page slide-in; null when none is waiting.
     */
    private ViewTreeObserver.OnPreDrawListener pageFirstDraw;
    /**
     * When set, the prompt card's top comes from this object instead of the centre gravity.
     */
    private NativeAuthSheet.RestingPosition inputAnchor;
    /**
     * Maximum prompt card width in dp; promptWidthCap keeps it at 240 or more.
     */
    private int promptWidthCapDp = 420;
    /**
     * Share of the display height the prompt body may use before it scrolls.
     */
    private float promptBodyHeightFraction = 0.58f;
    /**
     * True when the overlay uses a shade the host already draws, so this root paints none.
     */
    private boolean existingShade;
    /**
     * Makes fades change only the background shade's alpha, so the card itself stays fully opaque.
     */
    private boolean opaqueOverlayCard;
    /**
     * Current shade opacity in 0..1 while opaqueOverlayCard is set; the next fade starts from it.
     */
    private float overlayShadeAmount = 1f;
    /**
     * Running fade animator; its end listener acts only while it is still the value stored here.
     */
    private ValueAnimator overlayFade;
    private NativeGrowthPanel(Activity activity, String heading, Runnable dismissed, boolean screen) {
        this.activity = activity;
        this.screen = screen;
        this.dismissed = dismissed;
        // Back presses go to back() so a child surface or backAction is handled before this dialog
        // closes.
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
            @Override public void onBackPressed() { back(); }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (screen) {
            // Page root: pageTouch observes each event first, then pageSwipe may claim it, and it
            // gets a callback for normal dispatch; if it returns true the event is finished here.
            root = new FrameLayout(activity) {
                @Override public boolean dispatchTouchEvent(MotionEvent event) {
                    if (pageTouch != null) pageTouch.accept(event);
                    if (pageSwipe != null
                            && pageSwipe.dispatch(event, value -> super.dispatchTouchEvent(value))) return true;
                    return super.dispatchTouchEvent(event);
                }
                // Runs after the FrameLayout's gravity layout so layoutBottomNotice can move the
                // notice to its computed place.
                @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
                    super.onLayout(changed, l, t, r, b);
                    layoutBottomNotice();
                }
                @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Sets the notice's max width before the children are measured, so its
                    // measured size already respects the side margins.
                    sizeBottomNotice(MeasureSpec.getSize(widthMeasureSpec));
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            GradientDrawable background = background(0xff321b29, 0xff15111c, 0, 0xff321b29);
            root.setBackground(background);
            // A clickable root takes touches that no child handles, so they do not pass through
            // the page.
            root.setClickable(true);
            pageCard = column();
            // pageInsets further down replaces this padding with inset-aware values.
            pageCard.setPadding(dp(16), 0, dp(16), dp(12));
            root.addView(pageCard, new FrameLayout.LayoutParams(-1, -1));
            pageHeader = new LinearLayout(activity);
            pageHeader.setGravity(Gravity.CENTER_VERTICAL);
            closeButton = text("‹", 30, 0xfff4c0d4);
            closeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            closeButton.setPadding(dp(8), 0, 0, 0);
            closeButton.setContentDescription("返回");
            closeButton.setOnClickListener(value -> back());
            NativeDisclosure.styleTrigger(closeButton);
            pageHeader.addView(closeButton, new LinearLayout.LayoutParams(dp(72), dp(56)));
            title = text(heading, 20, 0xfff6e8e2);
            title.setTypeface(null, Typeface.BOLD);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            // Shrinks the one-line heading from 20 sp down to 14 sp in 1 sp steps when it does not
            // fit.
            title.setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1, TypedValue.COMPLEX_UNIT_SP);
            pageHeader.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1f));
            // Empty until headerAction fills it; its 72 dp width matches closeButton, so the title
            // stays centred.
            pageAction = text("", 13, 0xffefb4c8);
            pageAction.setGravity(Gravity.CENTER);
            pageHeader.addView(pageAction, new LinearLayout.LayoutParams(dp(72), dp(56)));
            pageCard.addView(pageHeader, new LinearLayout.LayoutParams(-1, dp(56)));
            scroll = new ScrollView(activity);
            scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
            AppScrollStyle.apply(scroll);
            body = column();
            body.setPadding(0, dp(10), 0, dp(12));
            scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
            // Zero height with weight 1 lets the scroll view fill exactly the space between header
            // and footer.
            pageCard.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            footer = column();
            pageCard.addView(footer, new LinearLayout.LayoutParams(-1, -2));
            // Uses the current window insets, with no IME, so the padding is right before the
            // first inset dispatch.
            pageInsets(activity.getWindowManager().getCurrentWindowMetrics()
                    .getWindowInsets().getInsets(WindowInsets.Type.systemBars()), Insets.NONE);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                pageInsets(insets.getInsets(WindowInsets.Type.systemBars()),
                        insets.getInsets(WindowInsets.Type.ime()));
                // Consuming the insets keeps child views from applying the same insets again.
                return WindowInsets.CONSUMED;
            });
            // canStart blocks swiping during entry, while closing, or when a child page is on top.
            // restoreUnderlay hides the parent card again only if this page is still its fully
            // shown child, and revealUnderlay makes it visible behind the drag.
            pageSwipe = new NativePageSwipeBack(root, new NativePageSwipeBack.Host() {
                @Override public boolean canStart() {
                    return showing() && !pageEntering && child == null;
                }
                @Override public void back() {
                    NativeGrowthPanel.this.back();
                }
                @Override public void restoreUnderlay() {
                    if (parent != null && embedded && parent.child == NativeGrowthPanel.this
                            && showing() && !pageEntering) parent.pageCard.setVisibility(View.INVISIBLE);
                }
                @Override public void revealUnderlay() {
                    if (parent != null) parent.pageCard.setVisibility(View.VISIBLE);
                }
            });
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setFormat(PixelFormat.TRANSLUCENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // ADJUST_RESIZE makes IME insets reach the listener; ALWAYS_HIDDEN keeps the keyboard
            // closed when the window opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // No window animation: page motion comes only from translating root.
            window.setWindowAnimations(0);
            SystemBarStyle.apply(window);
            // Any dialog dismissal, including the system's, ends in notifyDismissed.
            dialog.setOnDismissListener(value -> notifyDismissed());
            return;
        }

        // Prompt root: before measuring, the card's width is set to the smaller of the cap and the
        // padded width. Example at density 3: a 1080 px width minus 48+48 padding gives 984, under
        // the 1260 px cap for 420 dp, so the card is 984 px wide.
        root = new FrameLayout(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (getChildCount() > 0) {
                    ViewGroup.LayoutParams card = getChildAt(0).getLayoutParams();
                    card.width = Math.min(dp(promptWidthCapDp),
                            Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()));
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // With an input anchor, the card is laid out again vertically at the anchor's top,
                // keeping the left and right that gravity gave it.
                if (inputAnchor == null || getChildCount() == 0) return;
                View card = getChildAt(0);
                int top = inputAnchor.top(getWidth(), getHeight(), getPaddingTop(), getPaddingBottom(),
                        card.getMeasuredHeight());
                card.layout(card.getLeft(), top, card.getRight(), top + card.getMeasuredHeight());
            }
        };
        Insets systemBars = activity.getWindowManager().getCurrentWindowMetrics()
                .getWindowInsets().getInsets(WindowInsets.Type.systemBars());
        root.setPadding(systemBars.left + dp(16), systemBars.top + dp(12), systemBars.right + dp(16),
                systemBars.bottom + dp(12));
        root.setBackgroundColor(PROMPT_SHADE);
        // Tapping the shade dismisses the prompt; the card's empty click listener takes taps on
        // the card so they do not get here.
        root.setOnClickListener(value -> dismiss());
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        root.setAccessibilityPaneTitle(heading);
        // Lets root take focus in show, so focus moves away from views under the prompt.
        root.setFocusableInTouchMode(true);

        LinearLayout card = column();
        card.setBackground(background(0xff302330, 0xff201a27, 22, 0xff76505f));
        card.setPadding(dp(20), dp(16), dp(20), dp(18));
        card.setOnClickListener(value -> {});
        // Clips the card's children to its rounded outline.
        card.setClipToOutline(true);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = text(heading, 21, 0xfff6e8e2);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        closeButton = text("×", 27, 0xffefb4c8);
        closeButton.setContentDescription("关闭" + heading);
        closeButton.setOnClickListener(value -> dismiss());
        styleCloseButton(closeButton);
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.addView(header, new LinearLayout.LayoutParams(-1, -2));

        // Caps body height at the display fraction and at recordBodyMaximum, using AT_MOST so
        // short content still shrinks. Example: on a 2400 px display, 0.58 gives 1392; with
        // recordBodyMaximum 900 and 700 px offered by the parent, the cap is 700.
        scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maximum = Math.round(activity.getResources().getDisplayMetrics().heightPixels
                        * promptBodyHeightFraction);
                if (recordBodyMaximum >= 0) maximum = Math.min(maximum, recordBodyMaximum);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        Math.min(maximum, MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.AT_MOST));
            }
        };
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        AppScrollStyle.apply(scroll);
        body = column();
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));

        footer = column();
        card.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        root.addView(card, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            // The bottom padding takes the larger of navigation bar and keyboard, so the card
            // moves up above an open IME.
            root.setPadding(bars.left + dp(16), bars.top + dp(12), bars.right + dp(16),
                    Math.max(bars.bottom, ime.bottom) + dp(12));
            return WindowInsets.CONSUMED;
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Unlike pages, a prompt dialog keeps window animations from NativeWindowMotion unless
        // fadePrompt turns them off.
        NativeWindowMotion.apply(window);
        SystemBarStyle.apply(window);
        dialog.setOnDismissListener(value -> notifyDismissed());
    }

    static NativeGrowthPanel screen(Activity activity, String heading, Runnable dismissed) {
        return new NativeGrowthPanel(activity, heading, dismissed, true);
    }

    NativeGrowthPanel(Activity activity, String heading, Runnable dismissed) {
        this(activity, heading, dismissed, false);
    }

    /**
     * Pages only; takes effect at once by reapplying the stored insets with the edge layout.
     */
    void extendScrollToScreenEdge() {
        if (!screen) return;
        edgeScroll = true;
        pageInsets(pageBars, pageIme);
    }

    /**
     * The card's top padding is the status bar alone; the bottom is the larger of bar and IME plus
     * 12 dp, so the footer stays above the keyboard.
     */
    private void pageInsets(Insets bars, Insets ime) {
        pageBars = bars;
        pageIme = ime;
        int side = dp(16);
        int leading = bars.left + side;
        int trailing = bars.right + side;
        // In edge mode the card has no side padding, and header, body and footer each carry the
        // bar inset plus 16 dp.
        pageCard.setPadding(edgeScroll ? 0 : leading, bars.top, edgeScroll ? 0 : trailing,
                Math.max(bars.bottom, ime.bottom) + dp(12));
        if (edgeScroll) {
            pageHeader.setPadding(leading, 0, trailing, 0);
            body.setPadding(leading, dp(10), trailing, dp(12));
            footer.setPadding(leading, 0, trailing, 0);
            scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            scroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        }
        noticeInsets();
    }

    /**
     * Pages only; replaces any earlier notice and styles the new one as a pill of at most two
     * lines (a 999 dp radius rounds its ends fully). Gravity is only a fallback, because
     * layoutBottomNotice sets the final bounds.
     */
    void bottomNotice(TextView notice, int side) {
        if (!screen) throw new IllegalStateException("Bottom notice requires a page");
        if (bottomNotice != null) root.removeView(bottomNotice);
        bottomNotice = notice;
        noticeSide = dp(Math.max(24, side));
        noticeWidthCap = -1;
        notice.setTextSize(12);
        notice.setIncludeFontPadding(false);
        notice.setSingleLine(false);
        notice.setMinLines(1);
        notice.setMaxLines(2);
        notice.setEllipsize(TextUtils.TruncateAt.END);
        notice.setHorizontallyScrolling(false);
        notice.setLineSpacing(dp(1), 1f);
        notice.setGravity(Gravity.CENTER);
        notice.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        notice.setPadding(dp(14), dp(7), dp(14), dp(7));
        notice.setMinHeight(dp(32));
        notice.setMinimumHeight(dp(32));
        notice.setMinWidth(0);
        notice.setMinimumWidth(0);
        notice.setBackground(background(0xff513245, 0xff342636, 999, 0xff956179));
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        root.addView(notice, parameters);
        noticeInsets();
    }

    /**
     * Null text counts as empty, and empty or visible=false hides the notice as INVISIBLE. Motion
     * plays only when the text changed or the notice was hidden, so the same text shown again does
     * not restart it.
     */
    void showBottomNotice(String text, boolean visible) {
        if (bottomNotice == null) return;
        String value = text == null ? "" : text;
        boolean changed = !TextUtils.equals(bottomNotice.getText(), value);
        boolean animate = changed || bottomNotice.getVisibility() != View.VISIBLE;
        boolean shouldShow = visible && !value.isEmpty();
        if (changed) bottomNotice.setText(value);
        if (shouldShow) {
            bottomNotice.setVisibility(View.VISIBLE);
            if (!animate) return;
            bottomNotice.animate().cancel();
            bottomNotice.setAlpha(1f);
            // Without animators or a window, the notice simply appears in its final place.
            if (ValueAnimator.areAnimatorsEnabled() && bottomNotice.isAttachedToWindow()) {
                bottomNotice.setTranslationY(dp(2));
                bottomNotice.animate().translationY(0f).setDuration(120)
                        .setInterpolator(new DecelerateInterpolator()).start();
            } else bottomNotice.setTranslationY(0f);
        } else {
            bottomNotice.animate().cancel();
            bottomNotice.setTranslationY(0f);
            bottomNotice.setAlpha(1f);
            bottomNotice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Max width is the root width minus the larger side insets and both side margins, at least 1.
     * Example: 1080 px, no insets and a 72 px side margin give 936. It is set only on change, so
     * measure passes do not keep invalidating the view.
     */
    private void sizeBottomNotice(int width) {
        if (bottomNotice == null) return;
        int value = Math.max(1, width - Math.max(pageBars.left, pageIme.left)
                - Math.max(pageBars.right, pageIme.right) - noticeSide * 2);
        if (value != noticeWidthCap) {
            noticeWidthCap = value;
            bottomNotice.setMaxWidth(value);
        }
    }

    /**
     * Keeps the notice's side margins equal to the larger bar or IME inset plus noticeSide, and
     * requests a layout so layoutBottomNotice runs again.
     */
    private void noticeInsets() {
        if (bottomNotice == null) return;
        FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) bottomNotice.getLayoutParams();
        int left = Math.max(pageBars.left, pageIme.left) + noticeSide;
        int right = Math.max(pageBars.right, pageIme.right) + noticeSide;
        if (parameters.leftMargin != left || parameters.rightMargin != right) {
            parameters.leftMargin = left;
            parameters.rightMargin = right;
            bottomNotice.setLayoutParams(parameters);
        }
        root.requestLayout();
    }

    // Centres the notice inside the footer's bottom padding when it fits, otherwise places it just above the footer.
    private void layoutBottomNotice() {
        if (bottomNotice == null || footer == null) return;
        int height = bottomNotice.getMeasuredHeight();
        // Pixels below this line are covered by the navigation bar or the keyboard.
        int visibleBottom = root.getHeight() - Math.max(pageBars.bottom, pageIme.bottom);
        int margin = dp(8);
        int available = visibleBottom - margin;
        Rect footerRect = new Rect(0, 0, footer.getWidth(), footer.getHeight());
        root.offsetDescendantRectToMyCoords(footer, footerRect);
        int contentBottom = footerRect.bottom - footer.getPaddingBottom();
        int clippedFooterBottom = Math.min(footerRect.bottom, available);
        int bottom;
        // The centred placement needs the footer's bottom padding and its visible part both to
        // hold the notice plus a margin. Example: content bottom 2000, footer bottom 2100, height
        // 60, margin 24: 100 is at least 84, so bottom = 2000 + 20 + 60 = 2080.
        if (footer.getPaddingBottom() >= margin + height
                && clippedFooterBottom - contentBottom >= margin + height) {
            bottom = contentBottom + (clippedFooterBottom - contentBottom - height) / 2 + height;
        } else bottom = Math.min(available, footerRect.top - margin);
        // Keeps the notice below the top inset; if this clamp applies, the notice moves down with
        // its height kept.
        int top = Math.max(Math.max(pageBars.top, pageIme.top) + margin, bottom - height);
        int left = Math.max(pageBars.left, pageIme.left) + noticeSide;
        int right = root.getWidth() - Math.max(pageBars.right, pageIme.right) - noticeSide;
        int measuredWidth = bottomNotice.getMeasuredWidth();
        int availableWidth = right - left;
        // The width is clamped to the space between the margins, then centred in it.
        measuredWidth = Math.min(measuredWidth, Math.max(0, availableWidth));
        int centeredLeft = left + (availableWidth - measuredWidth) / 2;
        bottomNotice.layout(centeredLeft, top, centeredLeft + measuredWidth, top + height);
    }

    /**
     * Only records the parent page; attaching happens in show, and both surfaces must be pages.
     */
    NativeGrowthPanel in(NativeGrowthPanel surface) {
        if (!screen || surface == null || !surface.screen)
            throw new IllegalStateException("Page routes require a screen host");
        parent = surface;
        return this;
    }

    NativeGrowthPanel over(NativeGrowthPanel surface) {
        if (screen || surface == null) throw new IllegalStateException("Expected a prompt overlay");
        parent = surface;
        // Over another prompt the child drops its own shade, so the screen is not darkened twice.
        if (!parent.screen) root.setBackgroundColor(Color.TRANSPARENT);
        return this;
    }

    /**
     * Surface's visible panel: the page card, or the prompt card that is the root's only child.
     */
    private View card() {
        return screen ? pageCard : root.getChildAt(0);
    }

    /**
     * Ends any fade on the parent prompt so its alpha is full, then hides its card with no motion
     * so two cards never show at once.
     */
    private void hideParentPrompt() {
        parent.resetOverlayFade();
        View card = parent.card();
        card.animate().cancel();
        card.setTranslationY(0f);
        card.setVisibility(View.INVISIBLE);
    }

    private void showParentCard() {
        View card = parent.card();
        card.setVisibility(View.VISIBLE);
        // The drop-in plays only for a prompt parent that is still showing after an animated
        // overlay close.
        if (!parent.screen && revealParent && parent.showing()
                && ValueAnimator.areAnimatorsEnabled()) {
            card.setTranslationY(-dp(5));
            card.animate().translationY(0f).setDuration(150).setInterpolator(new DecelerateInterpolator()).start();
        }
        revealParent = false;
    }

    /**
     * Swaps the callback and reinstalls the dismiss listener, which handOffWindow may have
     * cleared.
     */
    void onDismiss(Runnable value) {
        dismissed = value;
        dialog.setOnDismissListener(done -> notifyDismissed());
    }

    /**
     * Pages only; shows a text action at the right of the header, returned for further styling.
     */
    TextView headerAction(String label, Runnable action) {
        if (!screen) throw new IllegalStateException("Not a page");
        pageAction.setText(label);
        pageAction.setContentDescription(label);
        pageAction.setOnClickListener(value -> action.run());
        NativeDisclosure.styleTrigger(pageAction);
        return pageAction;
    }

    boolean screenMode() {
        return screen;
    }

    /**
     * With a child open, back goes to the child if it is showing; if the child is already closing,
     * the press is taken and nothing else happens.
     */
    private void back() {
        if (closing) return;
        if (child != null) {
            if (child.showing()) child.back();
            return;
        }
        if (backAction != null) backAction.run();
        else dismiss();
    }

    /**
     * Clears closing and closes any child before running the callback, so the callback sees a
     * surface with nothing on top.
     */
    private void notifyDismissed() {
        if (notified) return;
        notified = true;
        closing = false;
        if (child != null) {
            child.finishPage();
            child = null;
        }
        if (dismissed != null) dismissed.run();
    }

    /**
     * Acts only if show hid the parent; focus is restored only to a view that is still attached in
     * a parent that is still showing.
     */
    private void restoreParentAccessibility() {
        if (!parentAccessibilityHidden || parent == null) return;
        parentAccessibilityHidden = false;
        parent.card().setImportantForAccessibility(parentAccessibility);
        if (parentFocus != null && parentFocus.isAttachedToWindow() && parent.showing()) {
            parentFocus.requestFocus();
        }
        parentFocus = null;
    }

    /**
     * Only for a prompt with no parent that has not opened yet. The inset listener is removed and
     * fixed padding set, since the host's bounds decide the layout.
     */
    NativeGrowthPanel inOverlay(FrameLayout host) {
        if (screen || parent != null || showing())
            throw new IllegalStateException("Expected an unopened prompt");
        overlayHost = host;
        root.setOnApplyWindowInsetsListener(null);
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        return this;
    }

    NativeGrowthPanel inOverlaySharingShade(FrameLayout host) {
        inOverlay(host);
        existingShade = true;
        // The host's shade is reused, so this root is transparent and sharesPromptShade keeps
        // fades from painting one.
        root.setBackgroundColor(Color.TRANSPARENT);
        return this;
    }

    /**
     * The cover must be a direct child of host; show will insert root just below it, with the
     * shade clipped to the supplied bottom edge.
     */
    NativeGrowthPanel behind(FrameLayout host, View cover, IntSupplier bottom) {
        if (cover.getParent() != host)
            throw new IllegalArgumentException("Expected a cover in the overlay host");
        inOverlay(host);
        overlayCover = cover;
        clipOverlayShade(bottom);
        return this;
    }

    // The shade is painted only above the supplied bottom edge.
    private void clipOverlayShade(IntSupplier bottom) {
        root.setBackground(new ColorDrawable(PROMPT_SHADE) {
            @Override public void draw(Canvas canvas) {
                int saved = canvas.save();
                // The bottom edge is read on every draw, so when the edge moves the clip follows
                // on the next redraw; save and restore keep the clip from affecting later drawing.
                canvas.clipRect(0, 0, root.getWidth(), bottom.getAsInt());
                super.draw(canvas);
                canvas.restoreToCount(saved);
            }
        });
    }

    /**
     * Moves an open overlay prompt beneath a cover in the host. Returns false if it is not an open
     * overlay or the cover is not the host's child, and true right away if it is already under
     * this cover. With a sized host, root is measured and laid out at once so it is placed before
     * the next frame.
     */
    boolean lowerOverlay(FrameLayout host, View cover, IntSupplier bottom) {
        if (!embedded || overlayHost == null || closing || cover.getParent() != host) return false;
        if (overlayCover == cover) return true;
        resetOverlayFade();
        root.getChildAt(0).setTranslationY(0f);
        restoreOverlayAccessibility();
        overlayHost = host;
        overlayCover = cover;
        clipOverlayShade(bottom);
        attachOverlay();
        int width = host.getWidth();
        int height = host.getHeight();
        if (width > 0 && height > 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        return true;
    }

    /**
     * Reverse of lowerOverlay: full shade, root moved back on top of the host, and focus taken by
     * the prompt.
     */
    void promoteOverlay(FrameLayout host) {
        if (!embedded || overlayCover == null) return;
        overlayCover = null;
        overlayHost = host;
        root.setBackground(new ColorDrawable(PROMPT_SHADE));
        attachOverlay();
        root.requestFocus();
    }

    /**
     * Below a cover, root goes in at the cover's index so the cover draws over it, and it is
     * hidden from accessibility. On top, each host child's mode is saved and hidden before root is
     * added, so root itself is never in the saved list.
     */
    private void attachOverlay() {
        if (root.getParent() instanceof ViewGroup group) group.removeView(root);
        if (overlayCover != null) {
            root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            overlayHost.addView(root, overlayHost.indexOfChild(overlayCover),
                    new FrameLayout.LayoutParams(-1, -1));
        } else {
            root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Stores the host's focused view so restoreOverlayAccessibility can return focus
            // there.
            parentFocus = overlayHost.findFocus();
            for (int index = 0; index < overlayHost.getChildCount(); index++) {
                View child = overlayHost.getChildAt(index);
                overlayAccessibility.put(child, child.getImportantForAccessibility());
                child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            overlayHost.addView(root, new FrameLayout.LayoutParams(-1, -1));
        }
        embedded = true;
    }

    /**
     * Puts back each recorded host child's accessibility mode and returns focus to the view stored
     * before the overlay opened.
     */
    private void restoreOverlayAccessibility() {
        for (Map.Entry<View, Integer> entry : overlayAccessibility.entrySet())
            entry.getKey().setImportantForAccessibility(entry.getValue());
        overlayAccessibility.clear();
        if (overlayHost != null && parentFocus != null && parentFocus.isAttachedToWindow())
            parentFocus.requestFocus();
        // parentFocus is cleared only for overlay prompts; for nested prompts
        // restoreParentAccessibility owns and clears it.
        if (overlayHost != null) parentFocus = null;
    }

    /**
     * Bumping the epoch makes pending entry or exit callbacks exit early. All transforms are reset
     * and any child is closed first. An embedded root is removed and notifyDismissed is called
     * directly because no dialog dismiss will fire; otherwise the dialog is dismissed and its
     * listener notifies.
     */
    private void finishPage() {
        pageMotionEpoch++;
        cancelPageFirstDraw();
        pageEntering = false;
        if (pageSwipe != null) pageSwipe.cancel();
        root.animate().cancel();
        root.setTranslationX(0f);
        resetOverlayFade();
        if (!screen && root.getChildCount() > 0) {
            View card = root.getChildAt(0);
            card.animate().cancel();
            card.setTranslationY(0f);
            card.setAlpha(1f);
        }
        if (child != null) {
            child.finishPage();
            child = null;
        }
        if (embedded) {
            embedded = false;
            if (root.getParent() instanceof ViewGroup group) group.removeView(root);
            if (parent != null) {
                if (parent.child == this) parent.child = null;
                showParentCard();
            }
            restoreParentAccessibility();
            restoreOverlayAccessibility();
            notifyDismissed();
        } else {
            restoreParentAccessibility();
            // Page and fading prompts have already played their own motion, so window animations
            // are turned off before dismissing.
            if (screen || fadePrompt) dialog.getWindow().setWindowAnimations(0);
            dialog.dismiss();
        }
    }

    /**
     * Only for showing overlays or fading prompts with animators on. With a shared shade root
     * stays at full opacity and only the card lifts; otherwise opacity starts at 0.
     */
    void fadeOverlayIn() {
        if (showing() && (embedded || fadePrompt) && ValueAnimator.areAnimatorsEnabled()) {
            paintOverlayOpacity(sharesPromptShade() ? 1f : 0f);
            root.getChildAt(0).setTranslationY(dp(promptLiftDp));
            fadeOverlay(true);
        }
    }

    /**
     * Returns true if a fade-out is now running or already was, and false after an immediate
     * teardown or when nothing is open. Calls made during a fade do not restart it.
     */
    boolean dismissOverlay(boolean fade) {
        if (!showing() && !closing) return false;
        if (fade && (embedded || fadePrompt) && !activity.isFinishing()
                && root.isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
            if (!closing) {
                closing = true;
                revealParent = true;
                fadeOverlay(false);
            }
            return true;
        }
        revealParent = false;
        finishPage();
        return false;
    }

    private boolean sharesPromptShade() {
        // True for an embedded prompt that uses the host's shade, or one over another prompt,
        // whose shade over() removed.
        return embedded && (existingShade || parent != null && !parent.screen);
    }

    /**
     * Starts from the current opacity and lift, so reversing mid-fade continues smoothly. Example:
     * an exit starting at shade 0.6 is at 0.3 halfway and 0 at the end, while the card moves from
     * its lift to 0 on entry, or to promptLiftDp on exit.
     */
    private void fadeOverlay(boolean enter) {
        cancelOverlayFade();
        View card = root.getChildAt(0);
        float start = opaqueOverlayCard ? overlayShadeAmount : root.getAlpha();
        float end = enter ? 1f : 0f;
        float liftStart = card.getTranslationY();
        float liftEnd = enter ? 0f : dp(promptLiftDp);
        boolean paintShade = !sharesPromptShade();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        overlayFade = animator;
        animator.setDuration(enter ? 180 : 150);
        animator.setInterpolator(new PathInterpolator(0.20f, 0.40f, 0.28f, 1f));
        animator.addUpdateListener(value -> {
            float progress = (float) value.getAnimatedValue();
            if (paintShade) paintOverlayOpacity(start + (end - start) * progress);
            card.setTranslationY(liftStart + (liftEnd - liftStart) * progress);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator value) {
                // Cancelling an animator also calls onAnimationEnd; cancelOverlayFade clears the
                // field first, so a cancelled fade never tears down the surface or clears a newer
                // fade.
                if (overlayFade != animator) return;
                overlayFade = null;
                if (!enter) finishPage();
            }
        });
        animator.start();
    }

    private void cancelOverlayFade() {
        ValueAnimator previous = overlayFade;
        overlayFade = null;
        if (previous != null) previous.cancel();
    }

    void keepOverlayCardOpaque() {
        opaqueOverlayCard = true;
    }

    /**
     * Without an opaque card the whole root, card included, fades; otherwise only the background
     * drawable's alpha changes, so 0.5 becomes 128 of 255.
     */
    private void paintOverlayOpacity(float amount) {
        if (!opaqueOverlayCard) {
            root.setAlpha(amount);
            return;
        }
        overlayShadeAmount = amount;
        Drawable shade = root.getBackground();
        if (shade != null) shade.setAlpha(Math.round(amount * 255f));
    }

    /**
     * Stops any fade and leaves the surface fully opaque.
     */
    private void resetOverlayFade() {
        cancelOverlayFade();
        paintOverlayOpacity(1f);
    }

    /**
     * Makes the prompt root lay the card out from this anchor on every layout pass.
     */
    void retainInputAnchor() {
        inputAnchor = new NativeAuthSheet.RestingPosition();
    }

    /**
     * Prompts only; an invisible spacer as wide as closeButton goes at the header's start, so the
     * title centres across the whole card.
     */
    void centerPromptTitle() {
        if (screen) return;
        LinearLayout header = (LinearLayout) title.getParent();
        View balance = new View(activity);
        balance.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(balance, 0, new LinearLayout.LayoutParams(closeButton.getLayoutParams().width, 1));
        title.setGravity(Gravity.CENTER);
    }

    /**
     * Prompts only; removes the close button and centres the title, with a 34 dp minimum height.
     */
    void useActionHeader() {
        if (screen) return;
        closeButton.setVisibility(View.GONE);
        title.setGravity(Gravity.CENTER);
        title.setMinHeight(dp(34));
    }

    /**
     * Prompts only; values below 240 dp are raised to 240, and the new cap applies at the next
     * measure of root.
     */
    void promptWidthCap(int width) {
        if (screen) return;
        promptWidthCapDp = Math.max(240, width);
        root.requestLayout();
    }

    /**
     * Prompts only; applies at the next measure of the scroll view.
     */
    void promptBodyHeightFraction(float fraction) {
        if (screen) return;
        promptBodyHeightFraction = fraction;
        scroll.requestLayout();
    }

    /**
     * Prompts only; an unchanged value returns early to avoid a needless layout pass, and -1
     * removes the cap.
     */
    void fitRecordBody(int maximum) {
        if (screen || recordBodyMaximum == maximum) return;
        recordBodyMaximum = maximum;
        scroll.requestLayout();
    }

    /**
     * When shown is false the message is swapped for an empty, non-accessible spacer of the same
     * height, so lists keep their size either way.
     */
    View recordEmptyMessage(String message, int sizeSp, int color, boolean shown) {
        TextView text = text(message, sizeSp, color);
        text.setGravity(Gravity.CENTER);
        text.setMinHeight(dp(32));
        if (shown) return text;
        // An invisible spacer that keeps the height the message would take.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // With no width limit the text does not wrap, so the spacer takes the height of the text
        // on one line, at least 32 dp.
        text.measure(unspecified, unspecified);
        View spacer = new View(activity);
        spacer.setMinimumHeight(text.getMeasuredHeight());
        spacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return spacer;
    }

    /**
     * Only for an open top-level prompt dialog. The dialog is given to the caller still showing;
     * its listener is cleared first so a later dismiss by the new owner does not report again, and
     * dismissal is reported now.
     */
    Dialog handOffWindow() {
        if (screen || embedded || !showing()) return null;
        windowHandedOff = true;
        root.getChildAt(0).animate().cancel();
        dialog.setOnDismissListener(null);
        notifyDismissed();
        return dialog;
    }

    void fadePrompt() {
        fadePrompt(4);
    }

    /**
     * Prompts only; fades use root alpha, so the window is made translucent for the faded card to
     * blend with what is beneath.
     */
    void fadePrompt(int liftDp) {
        if (screen) return;
        fadePrompt = true;
        promptLiftDp = liftDp;
        dialog.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    boolean modal() {
        return !screen;
    }

    boolean showing() {
        // False while closing or after hand-off; otherwise open if embedded in another view tree
        // or if its dialog is showing.
        return !closing && !windowHandedOff && (embedded || dialog.isShowing());
    }

    boolean closing() {
        return closing;
    }

    void show() {
        show(true);
    }

    /**
     * Does nothing if the activity is finishing or the surface is open or closing. Root is
     * attached in one of three ways: into the overlay host, into the parent's root, or in its own
     * dialog. A nested child needs a showing parent and closes the parent's current child first.
     */
    void show(boolean animateEntry) {
        if (activity.isFinishing() || showing() || closing) return;
        closing = false;
        notified = false;
        pageMotionEpoch++;
        cancelPageFirstDraw();
        root.animate().withEndAction(null).cancel();
        if (pageSwipe != null) pageSwipe.cancel();
        pageEntering = screen && ValueAnimator.areAnimatorsEnabled();
        if (screen) {
            root.setAlpha(1f);
            // An entering page starts one page width off to the right.
            root.setTranslationX(pageEntering ? pageWidth() : 0f);
        }
        if (overlayHost != null) {
            attachOverlay();
        } else {
            if (parent != null) {
                if (!parent.showing()) return;
                if (parent.child != null) parent.child.finishPage();
                if (root.getParent() instanceof ViewGroup group) group.removeView(root);
                parent.child = this;
                embedded = true;
                // A nested prompt hides the parent card from accessibility and saves its focus;
                // over another prompt the parent card is hidden from view too.
                if (!screen) {
                    View card = parent.card();
                    parentAccessibility = card.getImportantForAccessibility();
                    parentFocus = card.findFocus();
                    parentAccessibilityHidden = true;
                    card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    if (!parent.screen) hideParentPrompt();
                }
                parent.root.addView(root, new FrameLayout.LayoutParams(-1, -1));
            } else {
                if (screen || fadePrompt) dialog.getWindow().setWindowAnimations(0);
                else NativeWindowMotion.apply(dialog.getWindow());
                // The dialog window is made full screen so root and its shade cover the whole
                // display.
                dialog.getWindow().setLayout(-1, -1);
                dialog.show();
                if (screen || fadePrompt) dialog.getWindow().setWindowAnimations(0);
                SystemBarStyle.apply(dialog.getWindow());
            }
            // Requests an inset dispatch so the new attachment receives current insets through the
            // listener.
            root.requestApplyInsets();
        }
        if (screen) {
            // The slide waits for the first pre-draw, when root has its real width. The ticket
            // drops the callback if a newer show or dismiss happened; once the slide ends, the
            // covered parent page card is hidden.
            if (pageEntering) {
                int entryTicket = pageMotionEpoch;
                pageFirstDraw = new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        cancelPageFirstDraw();
                        if (entryTicket != pageMotionEpoch || closing) return true;
                        root.setTranslationX(pageWidth());
                        root.animate().translationX(0f).setDuration(180)
                                .setInterpolator(new PathInterpolator(0.20f, 0.70f, 0.20f, 1f))
                                .withEndAction(() -> {
                            if (entryTicket != pageMotionEpoch || closing) return;
                            pageEntering = false;
                            if (parent != null && embedded) parent.pageCard.setVisibility(View.INVISIBLE);
                        }).start();
                        return true;
                    }
                };
                root.getViewTreeObserver().addOnPreDrawListener(pageFirstDraw);
                root.invalidate();
            } else {
                // Without animation the page is in place at once and the parent page card is
                // hidden right away.
                root.setTranslationX(0f);
                if (parent != null) parent.pageCard.setVisibility(View.INVISIBLE);
            }
            return;
        }
        View card = root.getChildAt(0);
        card.animate().cancel();
        card.setAlpha(1f);
        card.setTranslationY(0f);
        // A prompt lowered under a cover does not take focus from the host.
        if (overlayCover == null) root.requestFocus();
        // Fading prompts use the opacity fade; others lift 4 dp into place over 180 ms.
        if (animateEntry && fadePrompt) fadeOverlayIn();
        else if (animateEntry && ValueAnimator.areAnimatorsEnabled()) {
            card.setTranslationY(dp(4));
            card.animate().translationY(0f).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    void dismiss() {
        // Pages: the new epoch value is the exit ticket. The parent card is shown before the slide
        // so it appears beneath, and the page is torn down at once if no animation can run.
        if (screen) {
            if (!showing()) return;
            int exitTicket = ++pageMotionEpoch;
            cancelPageFirstDraw();
            pageEntering = false;
            if (pageSwipe != null) pageSwipe.finishing();
            closing = true;
            if (parent != null) parent.pageCard.setVisibility(View.VISIBLE);
            root.animate().withEndAction(null).cancel();
            if (activity.isFinishing() || !ValueAnimator.areAnimatorsEnabled()
                    || !root.isAttachedToWindow()) {
                finishPage();
                return;
            }
            root.animate().translationX(pageWidth()).setDuration(160)
                    .setInterpolator(new PathInterpolator(0.40f, 0f, 0.60f, 1f))
                    .withEndAction(() -> {
                // Teardown runs only if no show or dismiss has happened since this exit began.
                if (exitTicket == pageMotionEpoch) finishPage();
            }).start();
            return;
        }
        if (!showing()) return;
        // Fading prompts go through dismissOverlay's opacity fade instead of the motion below.
        if (fadePrompt) {
            dismissOverlay(true);
            return;
        }
        closing = true;
        if (root.getChildCount() > 0) {
            View card = root.getChildAt(0);
            card.animate().cancel();
            card.setAlpha(1f);
            // Only a nested prompt drops 3 dp before teardown; a top-level dialog is dismissed at
            // once and its window animation handles the exit.
            if (embedded && parent != null && ValueAnimator.areAnimatorsEnabled()
                    && root.isAttachedToWindow()) {
                card.animate().translationY(dp(3)).setDuration(140)
                        .setInterpolator(new AccelerateInterpolator()).withEndAction(this::finishPage).start();
                return;
            }
        }
        finishPage();
    }

    /**
     * Ends a page's running exit now rather than waiting for the slide to finish.
     */
    void finishClosingScreen() {
        if (screen && closing && (embedded || dialog.isShowing())) finishPage();
    }

    /**
     * Root width once laid out, else the display width, never below 1, so the off-screen offset is
     * valid before the first layout.
     */
    private int pageWidth() {
        return Math.max(1, root.getWidth() > 0 ? root.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * The listener is removed only from a live observer; the field is cleared either way so no
     * later draw runs it.
     */
    private void cancelPageFirstDraw() {
        if (pageFirstDraw == null) return;
        if (root.getViewTreeObserver().isAlive()) {
            root.getViewTreeObserver().removeOnPreDrawListener(pageFirstDraw);
        }
        pageFirstDraw = null;
    }

    /**
     * Static, so density comes from the button's resources; the button gets a 48 dp minimum touch
     * size and a rounded translucent background.
     */
    static void styleCloseButton(TextView button) {
        float density = button.getResources().getDisplayMetrics().density;
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setTextSize(27);
        button.setTextColor(0xfff3bfd3);
        button.setPadding(0, 0, 0, 0);
        int side = Math.round(48 * density);
        button.setMinimumWidth(side);
        button.setMinimumHeight(side);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x244f3044);
        background.setCornerRadius(14 * density);
        background.setStroke(Math.max(1, Math.round(density)), 0x52885b72);
        button.setBackground(background);
        NativePressFeedback.install(button, 14);
    }

    LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    TextView text(String value, int sizeSp, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sizeSp);
        text.setTextColor(color);
        text.setIncludeFontPadding(false);
        // Adds 2 dp plus a 1.15 multiplier to line spacing for all text made here.
        text.setLineSpacing(dp(2), 1.15f);
        return text;
    }

    /**
     * Primary and secondary buttons differ only in text colour, gradient and stroke; all have a 48
     * dp minimum height and press feedback.
     */
    TextView button(String value, Runnable action, boolean primary) {
        TextView button = text(value, 14, primary ? 0xfffff1ec : 0xffefb4c8);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        button.setMinimumHeight(dp(48));
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        button.setBackground(background(primary ? 0xffa6536b : 0xff332433, primary ? 0xff703b55 : 0xff28202f, 12,
                primary ? 0xffbe718d : 0xff765063));
        NativePressFeedback.install(button, 12);
        return button;
    }

    TextView link(String value, Runnable action) {
        TextView link = text(value, 13, 0xffe8b5c9);
        link.setGravity(Gravity.CENTER);
        link.setPadding(dp(8), dp(8), dp(8), dp(8));
        link.setMinimumHeight(dp(44));
        link.setFocusable(true);
        link.setOnClickListener(view -> action.run());
        NativeDisclosure.styleTrigger(link);
        return link;
    }

    /**
     * Adds view full-width with its natural height, spaced topDp below the previous child.
     */
    void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.topMargin = dp(topDp);
        parent.addView(view, parameters);
    }

    /**
     * Diagonal gradient from top-left to bottom-right, with the corner radius in dp and a 1 dp
     * stroke.
     */
    GradientDrawable background(int start, int end, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{start, end});
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Converts dp to whole pixels, rounded to nearest; for example 16 dp at density 2.75 is 44 px.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
