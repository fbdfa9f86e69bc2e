/*
 * Sets a window up to draw behind the system bars. The status bar becomes transparent, and the
 * navigation bar and its divider take the fixed BACKGROUND colour. Contrast enforcement is turned
 * off, and both light-appearance flags are cleared. apply checks each setting before changing it,
 * so it can be called repeatedly. The inset helpers report system bar and cutout insets regardless
 * of bar visibility, optionally with a minimum top such as the one from statusBarTop.
 */
package cn.midelia.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

final class SystemBarStyle {
    static final int BACKGROUND = 0xFF141118;
    /**
     * Weak keys let a remembered Window still be garbage-collected.
     */
    private static final Set<Window> edgeToEdgeWindows = Collections.newSetFromMap(new WeakHashMap<>());

    private SystemBarStyle() {}

    static void apply(Window window) {
        if (window == null) return;
        // Draw behind the system bars; decor fitting is turned off only once per Window.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                == 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        if (!edgeToEdgeWindows.contains(window)) {
            window.setDecorFitsSystemWindows(false);
            edgeToEdgeWindows.add(window);
        }
        if (window.getStatusBarColor() != Color.TRANSPARENT) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (window.isStatusBarContrastEnforced()) {
            window.setStatusBarContrastEnforced(false);
        }
        if (window.getNavigationBarColor() != BACKGROUND) window.setNavigationBarColor(BACKGROUND);
        if (window.getNavigationBarDividerColor() != BACKGROUND) {
            window.setNavigationBarDividerColor(BACKGROUND);
        }
        if (window.isNavigationBarContrastEnforced()) {
            window.setNavigationBarContrastEnforced(false);
        }
        // Apply touch feedback from the decor view and keep the bar icons light.
        var decor = window.peekDecorView();
        // Before a decor view exists, touch feedback and bar appearance are left unchanged; a
        // later apply call completes them.
        if (decor != null) NativeTouchFeedback.apply(decor);
        var controller = decor == null ? null : decor.getWindowInsetsController();
        // Clears both light-appearance bits when either is set; the mask limits the change to
        // those two bits.
        if (controller != null && (controller.getSystemBarsAppearance()
                & (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)) != 0) {
            controller.setSystemBarsAppearance(0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }
    }

    // System bar and cutout insets, regardless of whether the bars are currently shown.
    static Insets stableInsets(WindowInsets insets) {
        return insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout());
    }

    /**
     * Takes the larger of the platform status_bar_height dimension (0 if that resource is absent)
     * and the stable top inset of the current window metrics.
     */
    static int statusBarTop(Activity activity) {
        var resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        int resourceTop = id == 0 ? 0 : resources.getDimensionPixelSize(id);
        return Math.max(resourceTop, stableInsets(activity.getWindowManager()
                .getCurrentWindowMetrics().getWindowInsets()).top);
    }

    // Stable insets with the top edge kept at least at the given floor.
    static Insets stableInsets(WindowInsets insets, int statusFloor) {
        var bars = stableInsets(insets);
        // e.g. a floor of 80 with a stable top of 60 yields 80; the other edges pass through
        // unchanged.
        return Insets.of(bars.left, Math.max(statusFloor, bars.top),
                bars.right, bars.bottom);
    }
}
