/*
 * Builds the rounded header card for the collection screen, stacking a drawn brand backdrop under
 * a column of text rows. A toggle expands or collapses an explanatory notice, animating its height
 * when animations are on and touch exploration is off, and otherwise snapping to the end state. A
 * warning link and a guide row only run the Runnables passed in. State is the expanded flag plus
 * at most one running height animation; each new state change cancels the previous animation
 * before starting its own.
 */
package cn.midelia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MistGlassHeader extends FrameLayout {
    private final TextView historyToggle;
    private final TextView historyNotice;
    private final MistSurface mist;
    /**
     * The requested state; it changes as soon as a toggle is requested, before any animation
     * finishes.
     */
    private boolean historyExpanded;
    /**
     * The running height animation, or null; it is used to cancel stale animations and to tell
     * whether an end callback is still current.
     */
    private ValueAnimator historyAnimation;

    MistGlassHeader(Context context, Runnable showGuide, Runnable showWarning) {
        super(context);

        // Rounded card background; `setClipToOutline` makes the mist layer follow the same 20 dp
        // corners.
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFF291D2A);
        card.setCornerRadius(dp(20));
        setBackground(card);
        setClipToOutline(true);

        // Added first, so it is drawn beneath the text content.
        mist = new MistSurface(context);
        addView(mist, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(20), dp(22), dp(20), dp(21));
        TextView eyebrow = text("漫绘 · 随身收藏", 11, 0xFFF0CED9);
        eyebrow.setLetterSpacing(0.10f);
        text.addView(eyebrow);

        TextView title = text("我的作品", 29, 0xFFFFF7F7);
        // If the bundled font cannot be loaded, the title falls back to the bold default typeface.
        try {
            title.setTypeface(Typeface.createFromAsset(context.getAssets(),
                    "site/editorial-title.ttf"));
        } catch (RuntimeException ignored) {
            title.setTypeface(null, Typeface.BOLD);
        }
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(12);
        text.addView(title, titleParams);

        TextView subtitle = text("喜欢的作品，随时打开", 12, 0xFFBDA7B5);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(9);
        text.addView(subtitle, subtitleParams);
        text.setPadding(dp(20), dp(22), dp(20), dp(8));

        LinearLayout historyRow = new LinearLayout(context);
        historyRow.setGravity(Gravity.CENTER_VERTICAL);
        // The arrow glyph and content description are rewritten in `setHistoryExpanded` to match
        // the state.
        historyToggle = text("记录显示说明  ▸", 11, 0xFFEFADC0);
        historyToggle.setGravity(Gravity.CENTER_VERTICAL);
        // Both links are at least 44 dp tall, whatever their text size.
        historyToggle.setMinHeight(dp(44));
        historyToggle.setPadding(0, dp(8), 0, dp(8));
        historyToggle.setClickable(true);
        historyToggle.setFocusable(true);
        historyRow.addView(historyToggle, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        TextView warningButton = text("温馨提示  ⓘ", 11, 0xFFEFADC0);
        warningButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        warningButton.setMinHeight(dp(44));
        warningButton.setPadding(dp(12), dp(8), 0, dp(8));
        warningButton.setFocusable(true);
        warningButton.setContentDescription("温馨提示，查看文件保存与空间清理说明");
        // The header only triggers callbacks; what the warning and guide show is up to the caller.
        warningButton.setOnClickListener(ignored -> showWarning.run());
        historyRow.addView(warningButton, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        text.addView(historyRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        NativePressFeedback.install(historyToggle, 12);
        NativePressFeedback.install(warningButton, 12);

        historyNotice = text("", 11, 0xFFBDA7B5);
        historyNotice.setText(styledHistoryNotice());
        historyNotice.setLineSpacing(dp(3), 1f);
        historyNotice.setPadding(0, 0, 0, dp(12));
        text.addView(historyNotice);
        // Runs before layout, with the animated flag false, so the notice starts GONE with no
        // animation.
        collapseHistory();
        historyToggle.setOnClickListener(ignored ->
                setHistoryExpanded(!historyExpanded, true));

        content.addView(text);

        View hairline = new View(context);
        hairline.setBackgroundColor(0x297F566D);
        content.addView(hairline, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));

        LinearLayout guideRow = new LinearLayout(context);
        guideRow.setGravity(Gravity.CENTER_VERTICAL);
        guideRow.setPadding(dp(17), dp(13), dp(13), dp(13));
        guideRow.setMinimumHeight(dp(48));
        guideRow.setBackgroundColor(0x05FFF1F7);
        guideRow.setFocusable(true);
        guideRow.setClickable(true);
        guideRow.setContentDescription("解压指南，安卓、电脑与 iPhone 使用说明");
        BookIcon book = new BookIcon(context);
        guideRow.addView(book, new LinearLayout.LayoutParams(dp(17), dp(17)));
        TextView guide = text("解压指南", 12, 0xFFFFF0EB);
        guide.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        guideParams.leftMargin = dp(8);
        guideRow.addView(guide, guideParams);
        TextView platforms = text("安卓 / 电脑 / iPhone  ›", 10, 0xFFBDA7B5);
        platforms.setGravity(Gravity.END);
        platforms.setPadding(dp(5), 0, 0, 0);
        guideRow.addView(platforms, new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        guideRow.setOnClickListener(ignored -> showGuide.run());
        content.addView(guideRow);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        NativePressFeedback.install(guideRow, 12);
        // Applied to the whole header after all children are added, alongside the per-view calls
        // in `text`.
        DownloadUiStyle.nonSelectable(this);
    }

    /**
     * Bolds and recolours the first occurrence of each marker phrase in the policy text; a phrase
     * that is absent is skipped.
     */
    private CharSequence styledHistoryNotice() {
        String text = DownloadRecordPolicy.historyNotice();
        SpannableString result = new SpannableString(text);
        String[] markers = new String[]{"最近记录", "查找旧记录", "账号范围"};
        for (String marker : markers) {
            int start = text.indexOf(marker);
            if (start >= 0) {
                int end = start + marker.length();
                result.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                result.setSpan(new ForegroundColorSpan(0xFFEFADC0), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Collapses at once without animation; it also cancels any running animation.
     */
    void collapseHistory() {
        setHistoryExpanded(false, false);
    }

    /**
     * Updates the toggle, then either snaps the notice to its end state or animates its height
     * from the current height to the measured full height, or to 0.
     */
    private void setHistoryExpanded(boolean expanded, boolean animated) {
        historyExpanded = expanded;
        // Listeners are removed before `cancel` so the old animation's end callback cannot run
        // `finishHistory` with its outdated state.
        if (historyAnimation != null) {
            historyAnimation.removeAllListeners();
            historyAnimation.removeAllUpdateListeners();
            historyAnimation.cancel();
            historyAnimation = null;
        }
        historyToggle.setText(expanded ? "记录显示说明  ▾" : "记录显示说明  ▸");
        historyToggle.setContentDescription(expanded ? "记录显示说明，已展开，点击收起"
                : "记录显示说明，已收起，点击展开");
        // A GONE notice starts from 0, and a partly animated one starts from its current height,
        // so reversing mid-way continues smoothly.
        int startHeight = historyNotice.getVisibility() == VISIBLE
                ? historyNotice.getHeight() : 0;
        int width = historyNotice.getWidth();
        // Before the notice itself is laid out, its width is estimated from the parent: a 990 px
        // parent with 55 px side padding gives 880 px.
        if (width <= 0 && historyNotice.getParent() instanceof View) {
            View owner = (View) historyNotice.getParent();
            width = owner.getWidth() - owner.getPaddingLeft() - owner.getPaddingRight();
        }
        AccessibilityManager accessibility = getContext()
                .getSystemService(AccessibilityManager.class);
        // Animation is skipped when system animators are off or touch exploration is on.
        boolean areaAnimationEnabled = ValueAnimator.areAnimatorsEnabled()
                && !(accessibility != null && accessibility.isTouchExplorationEnabled());
        // Also covers the first call from the constructor, when the width is still 0.
        if (!animated || width <= 0 || !areaAnimationEnabled) {
            finishHistory(expanded);
            return;
        }
        // Measured at the exact width with unbounded height to get the full wrapped text height,
        // the expand target.
        historyNotice.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int targetHeight = expanded ? historyNotice.getMeasuredHeight() : 0;
        historyNotice.setVisibility(VISIBLE);
        // The height is pinned to the start value before becoming visible, so the notice does not
        // flash at full size for a frame.
        historyNotice.getLayoutParams().height = startHeight;
        historyNotice.requestLayout();
        final ValueAnimator animation = ValueAnimator.ofInt(startHeight, targetHeight);
        historyAnimation = animation;
        animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.addUpdateListener(value -> {
            historyNotice.getLayoutParams().height = (Integer) value.getAnimatedValue();
            historyNotice.requestLayout();
        });
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ignored) {
                // Only the animation that is still current finishes; a replaced one has already
                // been detached.
                if (historyAnimation == animation) {
                    historyAnimation = null;
                    // Uses the field rather than the captured argument, so the final state matches
                    // the latest request.
                    finishHistory(historyExpanded);
                }
            }
        });
        animation.start();
    }

    private void finishHistory(boolean expanded) {
        // Returns to WRAP_CONTENT so the text can reflow after later width changes, rather than
        // keeping the last animated pixel height.
        historyNotice.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        historyNotice.setVisibility(expanded ? VISIBLE : GONE);
        historyNotice.requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reapplies the current state without animation, which cancels any running animation and
        // leaves the notice at its final height.
        setHistoryExpanded(historyExpanded, false);
        super.onDetachedFromWindow();
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds: 20 dp at density 2.75 gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shared label factory: size in sp, font padding off so the spacing set on each view is exact,
     * and text not selectable.
     */
    private TextView text(String value, int spSize, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(spSize);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        DownloadUiStyle.nonSelectable(view);
        return view;
    }

    /**
     * Backdrop view that paints NativeBrandSurface of kind COLLECTION over its own bounds; it is
     * hidden from accessibility.
     */
    private static final class MistSurface extends View {
        private final NativeBrandSurface surface;

        MistSurface(Context context) {
            super(context);
            surface = new NativeBrandSurface(context, NativeBrandSurface.Kind.COLLECTION);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The height is 0 unless the parent imposes an exact height, so the backdrop never
            // adds height and the card's size comes from the text content.
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(heightSpec) : 0;
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Keeps the drawable's bounds equal to the view's size so it is drawn over the whole
            // area.
            surface.setBounds(0, 0, width, height);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            surface.draw(canvas);
        }
    }

    /**
     * Outline book icon drawn as a stroked path, decorative and hidden from accessibility.
     */
    private static final class BookIcon extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        BookIcon(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setColor(0xFFFFF0EB);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Coordinates lie in a 24×24 box: two page curves that meet at a spine line from
            // (12,5) to (12,21).
            path.moveTo(12, 5);
            path.cubicTo(9, 3, 5, 3, 3, 4);
            path.lineTo(3, 19);
            path.cubicTo(6, 18, 9, 18, 12, 21);
            path.cubicTo(15, 18, 18, 18, 21, 19);
            path.lineTo(21, 4);
            path.cubicTo(18, 3, 15, 3, 12, 5);
            path.lineTo(12, 21);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Scales the 24-unit box to the view; the stroke width scales too, so at 17 dp and
            // density 3 (51 px) the factor is 2.125 and the 1.4 stroke draws about 3 px wide.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }
}
