/*
 * Walks three guest paths through the launched app on a fixed phone-sized screen, driving it by
 * tab, tap and see on visible text: copying a support account, checking for updates before and
 * after a newer release is published, and the offline panel with its connection help. Each outside
 * action is confirmed by the clipboard contents or by the intent the activity started next.
 */
package cn.midelia.app;

import static cn.midelia.app.AppHost.see;
import static cn.midelia.app.AppHost.tab;
import static cn.midelia.app.AppHost.tap;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        tab("我的");
        tap("联系客服");
        see("10000001");
        // Copying puts the shown account number on the system clipboard and changes the button
        // text.
        tap("复制");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("10000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        see("已复制 ✓");
        tap("微信客服");
        see("example_support");
    }

    @Test
    public void updateCheckSaysCurrentThenHandsANewerReleaseToTheBrowser() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        tab("我的");
        tap("检查更新");
        Dialog dialog = ShadowDialog.getLatestDialog();
        see("已是最新版本", "当前版本 1.0.2");
        tap("知道了");
        assertTrue(AppHost.settle(() -> !dialog.isShowing(), 20000));
        // The first app is destroyed before the release changes, so the second check runs in a new
        // activity.
        app.pause().stop().destroy();
        stub.StoreServer.get().publishRelease(103, "1.0.3", "修复下载进度显示");
        try {
            Activity activity = AppHost.launch().get();
            tab("我的");
            tap("检查更新");
            see("发现新版本", "新版 1.0.3 · 24.0 MB", "修复下载进度显示");
            tap("下载新版本");
            see("前往浏览器下载？");
            tap("确定");
            // The download is handed to the browser as an intent whose data is the APK URL of the
            // newly published release.
            assertEquals("https://store.example/downloads/app-release-1.0.3.apk",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // Restores release 102 even when an assertion fails, so later tests still see the
            // installed version as current.
            stub.StoreServer.get().publishRelease(102, "1.0.2", "当前版本");
        }
    }

    @Test
    public void offlinePanelCoversPagesAndHelpOpensTheBackupSites() throws Exception {
        Activity activity = AppHost.launch().get();
        View screen = activity.getWindow().getDecorView();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities with nothing set make the active network look unusable, which brings up the
        // offline panel.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        see("当前没有网络连接");
        tap("网络设置");
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(activity).getNextStartedActivity().getAction());
        tap("打开备用网站 ↗");
        assertEquals("https://mirror-shop.example/web/", shadowOf(activity).getNextStartedActivity().getDataString());
        tab("我的");
        tap("连接帮助");
        // The connection help page is reached while still offline, and the offline message is no
        // longer among the screen's texts.
        assertFalse(AppHost.texts(screen).contains("当前没有网络连接"));
        tap("打开备用网页");
        assertEquals("https://portal.example/web/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
