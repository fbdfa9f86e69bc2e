/*
 * Picks a power-of-two decode sample size that keeps an image's long edge at least LONG_EDGE, and
 * scales a viewport by that capped edge.
 */
package cn.midelia.app;

final class NativePreviewQuality {
    static final int LONG_EDGE = 2560;

    static int sample(int width, int height) {
        int longest = Math.max(width, height);
        if (width <= 0 || height <= 0) {
            return 0;
        }

        int value = 1;
        // Halves while the next halving still reaches 2560: a 6000 px edge gives 2, because 6000/4
        // = 1500 is too small.
        while (value < 1 << 28 && longest / (value * 2) >= LONG_EDGE) {
            value *= 2;
        }
        return value;
    }

    static int targetDensity(int decodedWidth, int decodedHeight, int viewport) {
        return Math.min(LONG_EDGE, Math.max(decodedWidth, decodedHeight)) * viewport;
    }

    private NativePreviewQuality() {
    }
}
