/*
 * Styles a view's scrollbars: apply gives any view a thin rounded thumb scaled to screen density
 * on a transparent track with a short fade, then turns the bars off for WebViews; for ScrollViews
 * it keeps the vertical bar unfaded and lets a layout listener enable it only when content clearly
 * overflows. applyDialog just hides both bars. The observed set remembers each ScrollView that
 * already has a listener, so calling apply again does not stack listeners.
 */
package cn.midelia.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

// Installs a thin, fading scrollbar; scroll views show it only for real overflow.
final class AppScrollStyle {
    /**
     * Weak keys let a view be garbage collected even though it is in the set; the set only guards
     * against registering the layout listener twice.
     */
    private static final Set<View> observed =
            Collections.newSetFromMap(new WeakHashMap<>());

    private AppScrollStyle() {}

    static void applyDialog(View view) {
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
    }

    static void apply(View view) {
        // Width is three density-independent pixels, never below 2 px: density 2.75 gives
        // round(8.25) = 8, density 0.5 gives round(1.5) = 2.
        int width = Math.max(2, Math.round(view.getResources()
                .getDisplayMetrics().density * 3f));
        view.setScrollBarSize(width);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setVerticalScrollbarThumbDrawable(thumb(width));
        view.setHorizontalScrollbarThumbDrawable(thumb(width));
        view.setVerticalScrollbarTrackDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.setHorizontalScrollbarTrackDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.setScrollbarFadingEnabled(true);
        view.setScrollBarDefaultDelayBeforeFade(600);
        view.setScrollBarFadeDuration(200);
        if (view instanceof WebView) {
            // WebViews get no scrollbars at all.
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);
        } else if (view instanceof ScrollView) {
            // The vertical bar stays visible, but only while content overflows.
            view.setScrollbarFadingEnabled(false);
            // Starts hidden; after each layout pass the listener below decides whether to enable
            // it.
            view.setVerticalScrollBarEnabled(false);
            if (observed.add(view)) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    ScrollView scroll = (ScrollView) view;
                    // The viewport excludes vertical padding; with a viewport of 800 the content
                    // must reach 1001 px, because at 1000 the check 200 > 800/4 = 200 fails.
                    int viewport = scroll.getHeight()
                            - scroll.getPaddingTop() - scroll.getPaddingBottom();
                    int content = scroll.getChildCount() == 0 ? 0
                            : scroll.getChildAt(0).getHeight();
                    // Show the indicator only when content exceeds the viewport by more than a quarter.
                    boolean enable = viewport > 0
                            && content - viewport > viewport / 4;
                    if (scroll.isVerticalScrollBarEnabled() != enable)
                        scroll.setVerticalScrollBarEnabled(enable);
                });
            }
        }
    }

    private static GradientDrawable thumb(int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(-2135390559);
        drawable.setCornerRadius(width);
        drawable.setSize(width, width);
        return drawable;
    }
}
