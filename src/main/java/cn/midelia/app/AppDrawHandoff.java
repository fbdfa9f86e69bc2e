/*
 * Each await cancels the previous wait and takes a new serial value, which every listener and
 * posted task compares before acting, so callbacks left over from an earlier wait do nothing.
 */
package cn.midelia.app;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs a callback once the view's next redraw has been committed (hardware) or drawn (software).
 * Observers are keyed by attached view-tree/target and self-remove once satisfied.
 */
final class AppDrawHandoff {
    private int serial;
    private View target;
    private ViewTreeObserver tree;
    private ViewTreeObserver.OnPreDrawListener preDraw;
    private ViewTreeObserver.OnDrawListener softwareDraw;
    private Runnable commit;

    void cancel() {
        serial++;
        // Listeners are removed only from an observer that is still alive, since a dead
        // ViewTreeObserver throws on removal; the field references are cleared either way.
        if (tree != null && tree.isAlive()) {
            if (preDraw != null) tree.removeOnPreDrawListener(preDraw);
            if (softwareDraw != null) tree.removeOnDrawListener(softwareDraw);
            if (commit != null) tree.unregisterFrameCommitCallback(commit);
        }
        target = null;
        tree = null;
        preDraw = null;
        softwareDraw = null;
        commit = null;
    }

    void await(View view, Runnable complete) {
        cancel();
        if (!view.isAttachedToWindow()) return;
        int token = serial;
        target = view;
        tree = view.getViewTreeObserver();
        tree.addOnPreDrawListener(preDraw = () -> {
            if (token != serial || target != view) return true;
            tree.removeOnPreDrawListener(preDraw);
            preDraw = null;
            if (view.isHardwareAccelerated()) {
                commit = () -> view.post(() -> finish(token, view, complete));
                // Finish only after the frame containing the redraw has been committed.
                tree.registerFrameCommitCallback(commit);
            } else {
                // In software mode this listener can fire on every later frame, so posted makes
                // sure finish is posted only once.
                softwareDraw = new ViewTreeObserver.OnDrawListener() {
                    boolean posted;

                    @Override
                    public void onDraw() {
                        if (posted) return;
                        posted = true;
                        view.post(() -> finish(token, view, complete));
                    }
                };
                tree.addOnDrawListener(softwareDraw);
            }
            return true;
        });
        view.invalidate();
    }

    private void finish(int token, View view, Runnable complete) {
        // The posted task may run after a cancel or a detach, so the token and attachment are
        // checked again; cancel then removes any listener still registered before complete runs.
        if (token != serial || target != view || !view.isAttachedToWindow()) return;
        cancel();
        complete.run();
    }
}
