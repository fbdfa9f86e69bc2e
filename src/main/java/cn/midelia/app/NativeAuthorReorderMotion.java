/*
 * Animates author cards from their old screen positions to their new ones after a reorder. begin()
 * records each visible card's position before the list changes. commit() then registers a one-shot
 * pre-draw listener. Once the new layout exists, that listener offsets each moved card back to its
 * old spot and animates it to rest, lifting the promoted card and pulsing its badge. The
 * generation counter lets cancel() or a newer begin() invalidate pending listeners and end
 * actions.
 */
package cn.midelia.app;

import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** One atomic pre-draw transaction for author-tab FLIP animation. */
final class NativeAuthorReorderMotion {
    static final class Card {
        final String key; final View view, badge;
        Card(String key, View view, View badge) {
            this.key = key; this.view = view; this.badge = badge;
        }
    }

    static final long DURATION_MS = 240L;
    private final ViewGroup viewport;
    private final HashMap<String, PointF> before = new HashMap<>();
    /**
     * Views are tracked by identity; each has altered translation or scale that cancel() must
     * reset.
     */
    private final Set<View> moving =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private ViewTreeObserver.OnPreDrawListener pending;
    private long generation;

    NativeAuthorReorderMotion(ViewGroup viewport) {
        this.viewport = viewport;
    }

    boolean isRunning() {
        return pending != null || !moving.isEmpty();
    }

    /**
     * Positions are read before cancel(), so a card still mid-animation starts its next move from
     * where it is drawn, since screen location includes translation.
     */
    void begin(List<Card> cards) {
        HashMap<String, PointF> snapshot = new HashMap<>();
        int[] location = new int[2];
        for (Card card : cards) {
            if (card.view.getVisibility() != View.VISIBLE) continue;
            card.view.getLocationOnScreen(location);
            snapshot.put(card.key, new PointF(location[0], location[1]));
        }
        cancel(); before.putAll(snapshot);
    }

    void commit(Supplier<List<Card>> reader, String promotedKey) {
        // With animators disabled the new layout simply appears.
        if (!ValueAnimator.areAnimatorsEnabled()) { cancel(); return; }
        final long sequence = generation;
        pending = () -> {
            removePending();
            // Skips the animation when begin() or cancel() has run since this commit, or the
            // viewport is hidden.
            if (sequence != generation || !viewport.isShown()) {
                cancel(); return true;
            }
            int[] location = new int[2];
            for (Card card : reader.get()) {
                PointF first = before.get(card.key);
                if (first != null) {
                    card.view.getLocationOnScreen(location);
                    // Old minus new position: a card moving from y=300 to y=180 starts 120 px
                    // lower and slides up; shifts within 0.5 px are ignored.
                    float deltaX = first.x - location[0];
                    float deltaY = first.y - location[1];
                    if (Math.abs(deltaX) > 0.5f || Math.abs(deltaY) > 0.5f) {
                        View view = card.view; moving.add(view);
                        view.setTranslationX(deltaX);
                        view.setTranslationY(deltaY);
                        // The promoted card is lifted 2 dp above its neighbours while it moves.
                        view.setTranslationZ(card.key.equals(promotedKey)
                                ? 2f * view.getResources()
                                .getDisplayMetrics().density : 0f);
                        view.animate().translationX(0f).translationY(0f)
                                .setDuration(DURATION_MS)
                                .setInterpolator(new PathInterpolator(.2f,0f,0f,1f))
                                .withEndAction(() -> {
                                    // End actions of a cancelled transaction leave the current
                                    // state alone.
                                    if (sequence == generation) {
                                        view.setTranslationZ(0f);
                                        moving.remove(view);
                                    }
                                }).start();
                    }
                }
                if (card.key.equals(promotedKey)
                        && card.badge.getVisibility() == View.VISIBLE) {
                    View badge = card.badge; moving.add(badge);
                    badge.setScaleX(.78f); badge.setScaleY(.78f);
                    badge.animate().scaleX(1f).scaleY(1f).setDuration(180)
                            .setInterpolator(new PathInterpolator(.2f,0f,0f,1f))
                            .withEndAction(() -> {
                                if (sequence == generation) moving.remove(badge);
                            }).start();
                }
            }
            // Returning true lets this frame draw with the offsets already applied.
            before.clear();
            return true;
        };
        viewport.getViewTreeObserver().addOnPreDrawListener(pending);
        viewport.invalidate();
    }

    private void removePending() {
        // The listener can only be removed from a live observer; the field is cleared either way.
        if (pending != null && viewport.getViewTreeObserver().isAlive()) {
            viewport.getViewTreeObserver().removeOnPreDrawListener(pending);
        }
        pending = null;
    }

    void cancel() {
        generation++; removePending();
        for (View view : new ArrayList<>(moving)) {
            // Clears the end action before cancelling, then snaps every touched view back to rest.
            view.animate().withEndAction(null); view.animate().cancel();
            view.setTranslationX(0f); view.setTranslationY(0f);
            view.setTranslationZ(0f); view.setScaleX(1f); view.setScaleY(1f);
        }
        moving.clear(); before.clear();
    }
}
