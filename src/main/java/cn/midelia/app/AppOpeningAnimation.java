package cn.midelia.app;

/**
 * Decides whether the native opening animation is shown. It can start at most once per instance.
 */
final class AppOpeningAnimation {
    private boolean consumed;
    private boolean visible;

    /**
     * The first call consumes the instance, even when it decides not to show.
     */
    boolean start(boolean firstCreation, boolean savedRestoration, boolean urlTargetsOtherPage) {
        if (consumed) return false;
        consumed = true;
        visible = firstCreation && !savedRestoration && !urlTargetsOtherPage;
        return visible;
    }

    boolean visible() {
        return visible;
    }

    /**
     * Also marks the instance consumed, so start() after end() never shows.
     */
    void end() {
        consumed = true;
        visible = false;
    }
}
