/*
 * Guards feed loads with a generation counter and a request counter, so that only the latest
 * request of the current generation can finish. close stops every later load. Static helpers
 * choose an image decode sample size and check preview addresses.
 */
package cn.midelia.app;

final class NativeFeedPolicy {
    private int generation;
    private int request;
    private boolean busy;
    private boolean closed;

    /**
     * A new generation makes any in-flight request's finish() fail. The new generation number is
     * returned.
     */
    int reset() {
        busy = false;
        return ++generation;
    }

    int begin() {
        // 0 means refused. Real request ids start at 1.
        if (closed || busy) return 0;
        busy = true;
        return ++request;
    }

    int generation() { return generation; }

    boolean accepts(int generation, int request) {
        return !closed && busy && generation == this.generation
                && request == this.request;
    }

    boolean finish(int generation, int request) {
        if (!accepts(generation, request)) return false;
        busy = false;
        return true;
    }

    boolean busy() { return busy; }

    void close() {
        closed = true;
        busy = false;
        generation++;
    }

    static int imageSample(int width, int height, int maxSide) {
        return imageSample(width, height, maxSide, maxSide, false);
    }

    static int imageSample(int width, int height, int targetWidth,
                           int targetHeight, boolean cover) {
        // 0 signals dimensions that cannot be decoded.
        if (width <= 0 || height <= 0) return 0;
        int sample = 1;
        double scaleX = Math.max(1, targetWidth) / (double) width;
        double scaleY = Math.max(1, targetHeight) / (double) height;
        double targetScale = cover ? Math.max(scaleX, scaleY)
                : Math.min(scaleX, scaleY);
        double scale = Math.min(1.0, targetScale);
        while (sample < (1 << 29) && 1.0 / (sample * 2) >= scale) sample *= 2;
        // The sample then doubles until the decoded pixel count, rounded up on each side, is at
        // most 4,194,304. For 8000×6000, a sample of 2 gives 12M pixels and a sample of 4 gives
        // 3M, so 4 is chosen.
        while ((width + (long) sample - 1) / sample
                * ((height + (long) sample - 1) / sample) > 1024L * 1024L * 4L
                && sample < (1 << 30)) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Relative preview paths get a fixed host prefixed. The result is null when the input is null
     * or when PreviewDiskCache.key returns null for it.
     */
    static String previewAddress(String raw) {
        if (raw == null) return null;
        if (raw.startsWith("/api/preview/")) raw = "https://app-server.example" + raw;
        return PreviewDiskCache.key(raw) == null ? null : raw;
    }
}
