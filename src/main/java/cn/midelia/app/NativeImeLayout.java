package cn.midelia.app;

final class NativeImeLayout {
    static int bottom(int systemBottom, int imeBottom, int railHeight, boolean keyboardVisible) {
        // While the keyboard shows, the bottom is the larger of imeBottom and systemBottom plus
        // railHeight; otherwise it is the system bottom.
        return keyboardVisible ? Math.max(imeBottom, systemBottom + railHeight) : systemBottom;
    }

    private NativeImeLayout() {
    }
}
