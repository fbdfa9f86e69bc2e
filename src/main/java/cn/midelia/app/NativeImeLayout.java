package cn.midelia.app;

final class NativeImeLayout {
    static int bottom(int keyboardTop, int panelTop, int inset, boolean hiddenPanel) {
        // When the panel is hidden the bottom is the larger of panelTop and keyboardTop plus
        // inset; otherwise it is the keyboard top.
        return hiddenPanel ? Math.max(panelTop, keyboardTop + inset) : keyboardTop;
    }

    private NativeImeLayout() {
    }
}
