package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** J19 support contacts, J20 update check, J21 offline panel and connection help (guest jobs). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
public class SupportJobsTest {
    @Test
    public void supportShowsTheStoreContactsAndCopiesAnAccount() throws Exception {
        Activity activity = AppHost.launch().get();
        View screen = openMine(activity);
        tap(screen, "联系客服");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppHost.settle(() -> AppHost.texts(sheet).contains("10000001"), 10000));
        tap(sheet, "复制");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("10000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(AppHost.texts(sheet).contains("已复制 ✓"));
        tap(sheet, "微信客服");
        assertTrue(AppHost.settle(() -> AppHost.texts(sheet).contains("example_support"), 2000));
    }

    @Test
    public void updateCheckSaysTheAppIsCurrent() throws Exception {
        View screen = openMine(AppHost.launch().get());
        tap(screen, "检查更新");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sheet = dialog.getWindow().getDecorView();
        assertTrue(AppHost.settle(() -> AppHost.texts(sheet).contains("已是最新版本"), 10000));
        assertTrue(AppHost.texts(sheet).contains("当前版本 1.0.2"));
        tap(sheet, "知道了");
        AppHost.settle(() -> !dialog.isShowing(), 2000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlinePanelCoversPagesAndHelpOpensTheBackupSites() throws Exception {
        Activity activity = AppHost.launch().get();
        View screen = activity.getWindow().getDecorView();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertTrue(AppHost.settle(() -> AppHost.texts(screen).contains("当前没有网络连接"), 5000));
        tap(screen, "网络设置");
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).getNextStartedActivity().getAction());
        tap(screen, "打开备用网站 ↗");
        assertEquals("https://mirror-shop.example/web/", shadowOf(activity).getNextStartedActivity().getDataString());
        tap(screen, "我的");
        assertTrue(AppHost.settle(() -> find(screen, "连接帮助") != null, 5000));
        assertFalse(AppHost.texts(screen).contains("当前没有网络连接"));
        tap(screen, "连接帮助");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "打开备用网页");
        assertEquals("https://portal.example/web/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static View openMine(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        tap(screen, "我的");
        assertTrue(AppHost.settle(() -> find(screen, "检查更新") != null, 10000));
        return screen;
    }

    /** Taps the shown view with this text, hint or description, as a finger does: on its clickable holder. */
    static void tap(View root, String label) throws Exception {
        View view = find(root, label);
        if (view == null) throw new AssertionError("not shown: " + label + " in " + AppHost.texts(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppHost.settle(() -> false, 300);
    }

    static View find(View view, String label) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(((TextView) view).getHint())))
                || label.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
