package cn.midelia.app;

/**
 * Gates the single resume frame requested after a reveal. Every state change advances a serial, so
 * tokens handed out before it are rejected as stale.
 */
final class AppResumeFrameGate {
    private boolean resumed;
    private boolean pending;
    private boolean inFlight;
    private int serial;

    void resume(boolean dueToObservation) {
        resumed = true;
        // Only a resume caused by an observation waits for a frame.
        pending = dueToObservation;
        inFlight = false;
        serial++;
    }

    void pause() {
        resumed = false;
        cancel();
    }

    void cancel() {
        pending = false;
        inFlight = false;
        serial++;
    }

    /** Keeps a pending resume only while resumed and when asked to retain it. */
    void surfaceLost(boolean retainResume) {
        // Any in-flight token becomes stale; the resume stays pending only if still resumed and
        // retain was asked for.
        pending = resumed && retainResume;
        inFlight = false;
        serial++;
    }

    /** Drops an in-flight request so a fresh frame is requested for the new geometry. */
    void geometryChanged() {
        if (!inFlight) return;
        pending = resumed;
        inFlight = false;
        serial++;
    }

    /** Returns a new token when one frame may be requested, otherwise 0. */
    int request(boolean windowFocused, boolean attached, boolean paletteSettled) {
        if (!resumed || !pending || inFlight || !windowFocused || !attached || !paletteSettled) return 0;
        inFlight = true;
        // The serial moves on each state change, so tokens stay unique; a returned 0 always means
        // no request.
        return ++serial;
    }

    boolean isCurrent(int token) {
        return resumed && token == serial && token != 0;
    }

    /** Consumes the request and reports whether the caller must commit the resume. */
    boolean complete(int token) {
        // Fails after any pause, cancel or geometry change made after the token was issued.
        if (!isCurrent(token) || !pending || !inFlight) return false;
        pending = false;
        inFlight = false;
        return true;
    }
}
