package cn.midelia.app;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the keyboard visibility fact and the value last pushed to a page target, allowing a
 * bounded number of retries per target generation.
 */
final class AppKeyboardVisibility {
    private boolean visible;
    // Running animations are tracked per object rather than with a counter, so a repeated end
    // cannot unbalance the count.
    private final Set<Object> animations = new HashSet<>();

    private Object sentTarget;
    private int sentGeneration = -1;
    private Boolean sentValue;
    private Boolean attemptedValue;
    private int attempts;

    /**
     * Counts as visible while any animation is running, even before update() records the final
     * state.
     */
    boolean visible() {
        return visible || !animations.isEmpty();
    }

    void animationStarted(Object callback) {
        // Repeated starts with one callback count once, since it is a set.
        animations.add(callback);
    }

    void animationEnded(Object callback) {
        animations.remove(callback);
    }

    /**
     * Returns true only when the stored value actually changes.
     */
    boolean update(boolean nextVisible) {
        if (nextVisible == visible) return false;
        visible = nextVisible;
        return true;
    }

    /** Forgets all delivery state so the next push is always attempted. */
    void invalidate() {
        sentTarget = null;
        sentGeneration = -1;
        sentValue = null;
        attemptedValue = null;
        attempts = 0;
    }

    /**
     * Returns false when the same value is already sent to this target and generation, or when
     * the retry budget for it is spent.
     */
    boolean begin(Object target, int generation, boolean value) {
        if (target == null) return false;
        // Counts as the same attempt only for the identical target object, generation and value;
        // anything else resets the budget.
        boolean sameAttempt = target == sentTarget && generation == sentGeneration
                && attemptedValue != null && attemptedValue == value;
        // A repeat is refused after three tries, or while the last push of this value has not been
        // marked failed.
        if (sameAttempt && (attempts >= 3 || sentValue != null && sentValue == value)) {
            return false;
        }
        if (!sameAttempt) attempts = 0;
        sentTarget = target;
        sentGeneration = generation;
        attemptedValue = value;
        sentValue = value;
        attempts++;
        return true;
    }

    /** Clears a failed push of the current value and reports whether another attempt is allowed. */
    boolean failed(Object target, int generation, boolean value) {
        if (target != sentTarget || generation != sentGeneration
                || sentValue == null || sentValue != value) return false;
        sentValue = null;
        // sentValue is cleared so begin() can retry, up to three attempts in total.
        return attempts < 3;
    }

    static String script(boolean visible) {
        // The script applies the change only on the store origin with the app shell flag present,
        // and returns whether it did.
        return "(function(){if(location.origin!=='https://store.example'||!document.documentElement||!window.__manhuiAppShell)return false;"
                + "document.documentElement.classList.add('manhui-native-keyboard-aware');"
                + "document.documentElement.classList.toggle('manhui-native-keyboard-open',"
                + (visible ? "true" : "false") + ");return true;})()";
    }
}
