/*
 * Displays an image clipped to a rounded rectangle of a fixed radius. The clip path is rebuilt on
 * every size change and applied only when drawing on a software canvas.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

class NativeRoundedArtwork extends ImageView {
    private final float radius;
    private final Path mask = new Path();

    NativeRoundedArtwork(Context context, float radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Rewinding before adding drops the previous size's rectangle so that only one outline
        // remains.
        mask.rewind();
        mask.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // Hardware-accelerated canvases, and an empty mask before the first size change, draw
        // without the clip.
        if (canvas.isHardwareAccelerated() || mask.isEmpty()) {
            super.draw(canvas);
            return;
        }
        int state = canvas.save();
        canvas.clipPath(mask);
        // `restoreToCount` runs in `finally`, so the clip is removed even if drawing throws.
        try { super.draw(canvas); } finally { canvas.restoreToCount(state); }
    }
}
