package cn.midelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Picture;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's part, as the start and the job tests share it: stand-in, network, launch, looper, a finger. */
final class AppHost {
    /**
     * Set only by launch(); while it stays null, settle() skips frame().
     */
    private static View screen;
    /** Whether the screen has been laid out since it was last drawn. */
    private static boolean frameDue;

    static ActivityController<MainActivity> launch() throws Exception {
        stub.StoreServer.start();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get().getWindow().getDecorView();
        // Marks a frame as due after every layout pass; frame() clears the mark when it draws.
        screen.getViewTreeObserver().addOnPreDrawListener(() -> {
            frameDue = true;
            return true;
        });
        return controller;
    }

    /**
     * Runs the main looper in steps of 16 ms while the app's own threads work, until done or the limit (also in
     * tests that launch nothing).
     */
    static boolean settle(BooleanSupplier done, long limitMillis) {
        // The limit is wall-clock time, while the looper moves 16 ms per step, so looper time can
        // run ahead of real time.
        long end = System.currentTimeMillis() + limitMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (screen != null) frame();
            if (done.getAsBoolean()) return true;
            try {
                // Gives the app's background threads time to finish work and post results to the
                // main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /**
     * A device draws the screen after each layout pass, which lets a drawn view's next invalidate ask for another pass
     * (Robolectric draws nothing, so a view invalidated once ignores every later invalidate), and reports each drawn
     * frame to its frame commit callbacks.
     */
    @SuppressWarnings("unchecked")
    private static void frame() {
        // Skipped until the screen has a size, because a zero-sized Picture cannot be recorded.
        if (frameDue && screen.getWidth() > 0 && screen.getHeight() > 0) {
            frameDue = false;
            Picture picture = new Picture();
            screen.draw(picture.beginRecording(screen.getWidth(), screen.getHeight()));
            picture.endRecording();
        }
        try {
            // A hidden framework method reached by reflection; if it is missing, every settle()
            // with a screen fails with IllegalStateException.
            Method capture = ViewTreeObserver.class.getDeclaredMethod("captureFrameCommitCallbacks");
            capture.setAccessible(true);
            List<Runnable> callbacks = (List<Runnable>) capture.invoke(screen.getViewTreeObserver());
            if (callbacks != null) callbacks.forEach(Runnable::run);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Window roots, topmost first (dialogs above the activity). */
    static List<View> windows() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // The window list is reversed so the topmost window comes first.
        Collections.reverse(roots);
        return roots;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown is skipped along with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The first shown view under the root, in drawing order, that passes the test; null if none. */
    static View find(View root, Predicate<View> test) {
        if (!root.isShown()) return null;
        if (test.test(root)) return root;
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The same over every window, topmost first. */
    static View find(Predicate<View> test) {
        for (View root : windows()) {
            View found = find(root, test);
            if (found != null) return found;
        }
        return null;
    }

    /** A view that shows this text or hint, or that this describes. */
    static Predicate<View> labelled(String label) {
        // && binds tighter than ||, so a content-description match counts for any view, while text
        // and hint only count on a TextView.
        return view -> view instanceof TextView shown
                && (label.contentEquals(shown.getText()) || label.contentEquals(String.valueOf(shown.getHint())))
                || label.contentEquals(String.valueOf(view.getContentDescription()));
    }

    /** The texts all windows show, topmost first. */
    static List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : windows()) texts.addAll(texts(root));
        return texts;
    }

    /** Waits until the windows together show all these texts. */
    static void see(String... texts) {
        // Waits up to 30 s, longer than the 20 s used by shows().
        if (!settle(() -> shownTexts().containsAll(List.of(texts)), 30000)) {
            throw new AssertionError(List.of(texts) + " not in " + shownTexts());
        }
    }

    /** Waits until a window shows a view that passes the test, and returns it. */
    static View await(Predicate<View> test) {
        if (!settle(() -> find(test) != null, 30000)) throw new AssertionError("not shown in " + shownTexts());
        return find(test);
    }

    /** The shown text field with this hint, once shown. */
    static EditText field(String hint) {
        // String.valueOf turns a missing hint into "null" instead of throwing.
        return (EditText) await(view -> view instanceof EditText input && hint.contentEquals(String.valueOf(input.getHint())));
    }

    /** Taps the view labelled so, once shown; see {@link #tap(View)}. */
    static void tap(String label) {
        tap(await(labelled(label)));
    }

    /** Taps the shown view that passes the test, once shown; see {@link #tap(View)}. */
    static void tap(Predicate<View> test) {
        tap(await(test));
    }

    /** Taps the view as a finger on it does (on its nearest holder that takes taps), then lets the app answer. */
    static void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View parent) target = parent;
        target.performClick();
        // The condition is never true, so this always runs the full 300 ms and advances the looper
        // each step.
        settle(() -> false, 300);
    }

    /** Taps the tab bar entry; the entry's description adds "，当前页面" and badges to its label. */
    static void tab(String label) {
        // Matches the exact description or the label followed by "，", e.g. "我的，当前页面".
        tap(view -> view.isClickable() && view.getContentDescription() != null
                && (label.contentEquals(view.getContentDescription()) || view.getContentDescription().toString().startsWith(label + "，")));
    }

    /**
     * Registers a fresh user as a user does (我的 → 账号登录 / 注册 → 注册账号, name, password twice, the 18+ box,
     * 注册并登录), waits until the mine page shows the user signed in, and closes the optional
     * "保护你的账号" prompt with 以后再说. Returns the user's id in the stand-in.
     */
    static long signUp(ActivityController<MainActivity> app, String name, String password) throws Exception {
        View main = app.get().getWindow().getDecorView();
        tab("我的");
        tap("账号登录 / 注册");
        tap("注册账号");
        field("账号名字").setText(name);
        field("密码").setText(password);
        field("确认密码").setText(password);
        ((CheckBox) await(view -> "auth-content-acknowledgement".equals(view.getTag()))).setChecked(true);
        tap(view -> "auth-submit".equals(view.getTag()));
        // Checks only the activity window, so the text counts only once the mine page shows it,
        // not a sheet.
        if (!settle(() -> texts(main).contains("已登录") && texts(main).contains(name), 30000)) {
            throw new AssertionError("not signed in as " + name + ": " + shownTexts());
        }
        // The prompt does not always appear, so it gets a short 3 s wait and is skipped if it
        // never shows.
        if (settle(() -> find(labelled("以后再说")) != null, 3000)) tap("以后再说");
        return stub.StoreServer.get().userId(name);
    }
}
