/*
 * Draws a small rounded capsule with a lock or info glyph and a short caption that reflect a
 * welfare snapshot. In interactive mode it is a clickable touch target; otherwise it is a passive
 * indicator. bind turns the data and purchase flags into the unlocked and restricted flags and a
 * caption. It widens the inner Label for longer captions and sets visibility and accessibility
 * text. Label reads the outer caption, unlocked and restricted fields while drawing, so bind
 * assigns them before invalidating it. The badge starts GONE and becomes visible only through
 * bind.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A compact, natively drawn welfare badge with a lock glyph and a short caption.
 */
public final class NativeWelfareBadge extends FrameLayout {
    static final int VISUAL_WIDTH_DP = 44;
    /**
     * The touch height is 4dp taller than the visual height, so an interactive badge gets a larger
     * tap area with the label pinned to its bottom-right corner.
     */
    static final int TOUCH_HEIGHT_DP = 24;
    static final int VISUAL_HEIGHT_DP = 20;

    private final boolean interactive;
    private final Label label;
    private String caption = "规则";
    private boolean unlocked;
    private boolean restricted;
    private NativeWelfareData data;

    /** Creates an interactive welfare badge without a click action. */
    public NativeWelfareBadge(Context context) { this(context, (Runnable) null); }

    /** Creates an interactive welfare badge. */
    public NativeWelfareBadge(Context context, Runnable onClick) {
        this(context, true);
        // The listener ignores the clicked view and just runs the supplied callback.
        if (onClick != null) setOnClickListener(current -> onClick.run());
    }

    NativeWelfareBadge(Context context, boolean interactive) {
        super(context);
        this.interactive = interactive;
        if (interactive) {
            setMinimumWidth(dp(VISUAL_WIDTH_DP));
            setMinimumHeight(dp(TOUCH_HEIGHT_DP));
            setFocusable(true);
            setClickable(true);
            setContentDescription("查看解锁规则");
        } else {
            // A passive badge is not focusable but stays important for accessibility, so the
            // content description set in bind is still announced.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        setDefaultFocusHighlightEnabled(false);
        setForeground(null);
        setStateListAnimator(null);
        label = new Label(context);
        LayoutParams params = new LayoutParams(dp(VISUAL_WIDTH_DP), dp(VISUAL_HEIGHT_DP),
                interactive ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.CENTER);
        addView(label, params);
        // The label is hidden from accessibility so only the badge's own descriptions are read.
        label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(GONE);
    }

    public void bind(NativeWelfareData value, boolean active, boolean overlayVisible) {
        bind(value, active, overlayVisible, false);
    }

    void bind(NativeWelfareData value, boolean active, boolean overlayVisible,
              boolean confirmedPurchase) {
        bind(value, active, overlayVisible, confirmedPurchase, false);
    }

    void bind(NativeWelfareData value, boolean active, boolean overlayVisible,
              boolean confirmedPurchase, boolean purchased) {
        data = value;
        // A claim counts if the caller says the product was purchased or the data carries a parsed
        // claim.
        boolean claim = purchased || (value != null && value.claim != null);
        boolean nextUnlocked = claim
                || confirmedPurchase
                || (value != null && (value.owned
                        || value.state == NativeWelfareData.State.ELIGIBLE
                        || value.state == NativeWelfareData.State.CLAIMING));
        // Restricted needs a server-resolved LOCKED state. A null value, or a LOCKED state that is
        // not resolved, falls through to "规则" with both flags false.
        boolean nextRestricted = !nextUnlocked
                && value != null
                && value.serverResolved
                && value.state == NativeWelfareData.State.LOCKED;
        String next = nextUnlocked ? "解锁" : nextRestricted ? "受限" : "规则";
        // Passive badges replace the caption with three-character forms. For example, state
        // ELIGIBLE with owned false, no claim and confirmedPurchase false gives "未领取".
        if (!interactive && claim) next = "已领取";
        else if (!interactive && nextUnlocked && !confirmedPurchase
                && value != null && !value.owned) next = "未领取";
        // changed is computed before the fields are overwritten, so an unchanged bind skips
        // relayout and redraw.
        boolean changed = !caption.equals(next)
                || unlocked != nextUnlocked
                || restricted != nextRestricted;
        caption = next;
        unlocked = nextUnlocked;
        restricted = nextRestricted;
        if (changed) {
            LayoutParams params = (LayoutParams) label.getLayoutParams();
            // Captions longer than two characters widen the label from 44dp to 54dp; the layout
            // params are reset only when the width actually differs.
            int nextWidth = dp(next.length() > 2 ? 54 : VISUAL_WIDTH_DP);
            if (params.width != nextWidth) {
                params.width = nextWidth;
                label.setLayoutParams(params);
            }
            label.invalidate();
        }
        // Interactive badges show whenever active without an overlay. Passive ones also need an
        // unlocked or restricted state, so a plain "规则" passive badge stays GONE.
        boolean shouldShow = active && !overlayVisible
                && (interactive || nextUnlocked || nextRestricted);
        setVisibility(shouldShow ? VISIBLE : GONE);
        String state = nextRestricted ? "受限" : nextUnlocked ? "已解锁" : "资格待确认";
        if (interactive) setStateDescription(state);
        else setContentDescription(next.length() > 2 ? next : state);
    }

    public NativeWelfareData data() { return data; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches on a passive badge fall through to the views behind it.
        if (!interactive) return false;
        if (isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Press feedback shrinks the badge to 97% on down, and up or cancel restores
                    // it. super still runs, so click handling is unchanged.
                    setScaleX(0.97f);
                    setScaleY(0.97f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setScaleX(1f);
                    setScaleY(1f);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private int dp(float value) {
        // Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 44dp becomes
        // 121px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class Label extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint.FontMetrics metrics = new Paint.FontMetrics();
        private final RectF frame = new RectF();
        private final RectF shackleArc = new RectF();
        private final Path shackle = new Path();

        Label(Context context) {
            super(context);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        @Override protected void onDraw(Canvas canvas) {
            float density = getResources().getDisplayMetrics().density;
            canvas.save();
            // Scaling by density makes every coordinate below a dp value, so the glyph keeps the
            // same look on every screen.
            canvas.scale(density, density);
            // The half-dp inset keeps the 1dp border stroke inside the view bounds instead of
            // clipping half of it.
            frame.set(0.5f,
                    0.5f,
                    getWidth() / density - 0.5f,
                    getHeight() / density - 0.5f);
            int capsule = unlocked ? 0xF23D2635 : 0xF02A222D;
            p.setStyle(Paint.Style.FILL);
            p.setColor(capsule);
            canvas.drawRoundRect(frame, 7f, 7f, p);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            p.setColor(unlocked ? 0xFF936277 : 0xFF705768);
            canvas.drawRoundRect(frame, 7f, 7f, p);

            int stroke = unlocked ? 0xFFFFC7D5 : 0xFFE5C3D0;
            p.setColor(stroke);
            p.setStrokeWidth(1.15f);
            // Unlocked draws an open shackle, restricted a closed one with a filled body, and the
            // remaining state a circle with a dot and a line.
            if (unlocked || restricted) {
                float shackleTop = unlocked ? 6.65f : 7.3f;
                shackleArc.set(6.9f, shackleTop - 2.6f, 12.1f, shackleTop + 2.6f);
                shackle.reset();
                shackle.moveTo(6.9f, 9.5f);
                shackle.lineTo(6.9f, shackleTop);
                // A 180-degree sweep from 180 degrees traces the top half of the arc rect. Without
                // the right leg added next, the shackle stays open.
                shackle.arcTo(shackleArc, 180f, 180f, false);
                if (!unlocked) shackle.lineTo(12.1f, 9.5f);
                canvas.drawPath(shackle, p);
                if (!unlocked) {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0xFF503744);
                    // The body is filled before the outline drawn below, so the outline stays on
                    // top of the fill.
                    canvas.drawRoundRect(5.25f, 9.5f, 13.75f, 15.8f, 1.65f, 1.65f, p);
                }
            } else {
                canvas.drawCircle(9.5f, 10f, 4f, p);
                canvas.drawPoint(9.5f, 8f, p);
                canvas.drawLine(9.5f, 10f, 9.5f, 12f, p);
            }
            if (unlocked || restricted) {
                p.setStyle(Paint.Style.STROKE);
                p.setColor(stroke);
                canvas.drawRoundRect(5.25f, 9.5f, 13.75f, 15.8f, 1.65f, 1.65f, p);
                canvas.drawLine(9.5f, 12.15f, 9.5f, 13.25f, p);
            }

            p.setStyle(Paint.Style.FILL);
            // scaledDensity divided by density is the user's font scale, so the caption follows it
            // but is capped at 11. A scale of 1.3 gives 13, which becomes 11.
            float textSize = 10f * getResources().getDisplayMetrics().scaledDensity / density;
            p.setTextSize(Math.min(textSize, 11f));
            p.setTextAlign(Paint.Align.CENTER);
            p.getFontMetrics(metrics);
            // Centring on (width + 14) / 2 shifts the text 7dp right to leave room for the glyph;
            // a 44dp label centres the text at 29dp.
            float centerX = (getWidth() / density + 14f) / 2f;
            // ascent is negative, so subtracting ascent and descent and halving centres the glyph
            // box vertically.
            float baseline = (getHeight() / density - metrics.ascent - metrics.descent) / 2f;
            canvas.drawText(caption, centerX, baseline, p);
            canvas.restore();
        }
    }
}
