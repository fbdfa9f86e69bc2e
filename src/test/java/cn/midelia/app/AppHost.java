package cn.midelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's part, as the start and the job tests share it: stand-in, network, launch, looper. */
final class AppHost {
    private static View screen;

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
        return controller;
    }

    /** Runs the main looper in steps of 16 ms while the app's own threads work, until done or the limit. */
    static boolean settle(BooleanSupplier done, long limitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + limitMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            frameCommitted();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** A device reports each drawn frame to its frame commit callbacks; Robolectric draws no frames. */
    @SuppressWarnings("unchecked")
    private static void frameCommitted() {
        try {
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
        Collections.reverse(roots);
        return roots;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Registers a fresh user as a user does (我的 → 账号登录 / 注册 → 注册账号, name, password twice, the 18+ box,
     * 注册并登录), waits until the mine page shows the user signed in, and closes the optional
     * "保护你的账号" prompt with 以后再说. The user's id in the stand-in: StoreServer.get().userId(name).
     */
    static void signUp(ActivityController<MainActivity> app, String name, String password) throws Exception {
        java.util.function.BiFunction<View, java.util.function.Predicate<View>, View> find = (root, test) -> {
            java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(List.of(root));
            while (!views.isEmpty()) {
                View view = views.pop();
                if (test.test(view)) return view;
                if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
            }
            return null;
        };
        java.util.function.Function<String, java.util.function.Predicate<View>> text = value ->
                view -> view instanceof TextView shown && value.contentEquals(shown.getText());
        java.util.function.Function<String, java.util.function.Predicate<View>> hint = value ->
                view -> view instanceof android.widget.EditText field && value.contentEquals(String.valueOf(field.getHint()));
        View main = app.get().getWindow().getDecorView();
        find.apply(main, view -> view.getContentDescription() != null
                && view.getContentDescription().toString().startsWith("我的")).performClick();
        if (!settle(() -> find.apply(main, text.apply("账号登录 / 注册")) != null, 10000)) {
            throw new AssertionError("no 账号登录 / 注册 on 我的: " + texts(main));
        }
        find.apply(main, text.apply("账号登录 / 注册")).performClick();
        settle(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 5000);
        View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find.apply(sheet, text.apply("注册账号")).performClick();
        settle(() -> false, 300);
        ((TextView) find.apply(sheet, hint.apply("账号名字"))).setText(name);
        ((TextView) find.apply(sheet, hint.apply("密码"))).setText(password);
        ((TextView) find.apply(sheet, hint.apply("确认密码"))).setText(password);
        ((android.widget.CheckBox) find.apply(sheet, view -> "auth-content-acknowledgement".equals(view.getTag()))).setChecked(true);
        find.apply(sheet, view -> "auth-submit".equals(view.getTag())).performClick();
        if (!settle(() -> texts(main).contains("已登录") && texts(main).contains(name), 20000)) {
            throw new AssertionError("not signed in as " + name + ": " + texts(main) + " / sheet: " + texts(sheet));
        }
        if (settle(() -> find.apply(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                text.apply("以后再说")) != null, 3000)) {
            find.apply(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    text.apply("以后再说")).performClick();
            settle(() -> false, 500);
        }
    }
}
