package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Orders and downloads: J8 orders, J9 download to the phone, J10 downloads page, J11 unpack guide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
public class OrderJobsTest {
    private ActivityController<MainActivity> app;

    @Test
    public void ordersListRefreshCleanExpiredAndHideUnpaid() throws Exception {
        app = AppHost.launch();
        tab("订单");
        tapText("我的订单");
        see("登录后查看你的订单");
        long user = signUp();
        stub.Orders.addUnpaid(user, "b37b5b62-dc86-4ef0-abbb-190605c2fa96");
        redeem(user, "竹林剑客");
        see("兑换成功，可下载");
        tapText("刷新订单");
        see("在线付款已暂停。如已扣款，请联系微信客服核对");
        dump("orders");
        tapText("删除订单");
        see("删除这条未付款订单？");
        tapText("确定");
        see("订单已从列表移除");
        assertEquals(List.of("竹林剑客"), stub.Orders.listed(user));
        stub.Orders.endTickets(user);
        tapText("刷新订单");
        see("1 件  ›");
        dump("refreshed");
        tapText("过期订单");
        tapText("批量清理");
        tapText("竹林剑客");
        tapText("清理 1 条");
        see("清理所选 1 条已过期订单？");
        tapText("确定");
        see("已清理 1 条");
        assertEquals(List.of(), stub.Orders.listed(user));
    }

    @Test
    public void unpackGuideHandsOffToBrowserAndCopiesPcLink() throws Exception {
        app = AppHost.launch();
        tab("下载记录");
        tapText("解压指南");
        dump("guide");
        tapText("复制电脑链接");
        assertEquals("下载链接已复制，可在电脑浏览器打开", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("https://app-vendor.example/downloads/unzip-windows.exe", clipboard.getPrimaryClip().getItemAt(0).getText());
        tapText("前往浏览器");
        see("即将打开手机浏览器下载 解压专家（59.7 MB）。完成后由你确认安装");
        tapText("确定");
        AppHost.settle(() -> false, 500);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://store.example/downloads/unzip-android.apk", browser.getDataString());
    }

    /** Registers a fresh user, answers the old-shop reader and returns the user's id in the stand-in. */
    private long signUp() throws Exception {
        String name = "o" + UUID.randomUUID().toString().substring(0, 6);
        AppHost.signUp(app, name, "secret77");
        long user = stub.StoreServer.get().userId(name);
        answerLegacyReader(user);
        return user;
    }

    /** Customer service credits points; the user redeems the product from its detail page and lands on 我的订单. */
    private static void redeem(long user, String product) throws Exception {
        stub.StoreServer.get().points.manualTopup(user, 5000, 5000);
        tab("首页");
        see(product);
        tapText(product);
        tapText("积分兑换");
        see("确认积分兑换");
        tap(view -> "confirmation-accept".equals(view.getTag()));
        see("获取下载链接");
    }

    /**
     * The hidden WebView that reads the old web shop's local storage (NativeLegacyReader): Robolectric loads no
     * page and runs no script, so the test answers as a browser with an empty local storage does.
     */
    private void answerLegacyReader(long owner) throws Exception {
        Object reader = field(field(field(app.get(), NativeAppActivity.class, "business"), NativeBusiness.class, "legacy"),
                NativeLegacyImport.class, "source");
        assertTrue(AppHost.settle(() -> webView(reader) != null, 5000));
        WebView view = webView(reader);
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://shop.example/app/1.0.2/native-migration/");
        assertTrue(AppHost.settle(() -> shadowOf(view).getLastEvaluatedJavascriptCallback() != null, 5000));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"version\":1,\"owner\":" + owner
                + ",\"complete\":true,\"values\":{\"manhui-cart-" + owner + "\":null,\"manhui-account-cart-v1:" + owner
                + ":meta\":null,\"manhui-checkout-intents-" + owner + "\":null}}");
    }

    private static WebView webView(Object reader) {
        try {
            return (WebView) field(reader, NativeLegacyReader.class, "reader");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void dump(String label) {
        System.out.println("==== " + label);
        for (View root : windows()) System.out.println("T " + AppHost.texts(root).toString().replace("\n", " "));
    }

    /** Window roots, topmost first (dialogs above the activity). */
    private static List<View> windows() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(roots);
        return roots;
    }

    private static View find(Predicate<View> test) {
        for (View root : windows()) {
            View found = find(root, test);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, Predicate<View> test) {
        if (!view.isShown()) return null;
        if (test.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Predicate<View> text(String value) {
        return view -> view instanceof TextView shown && value.contentEquals(shown.getText());
    }

    /** Waits until some window shows the text. */
    private static void see(String value) throws InterruptedException {
        if (!AppHost.settle(() -> find(text(value)) != null, 15000)) {
            dump("missing " + value);
            throw new AssertionError("no " + value);
        }
    }

    private static void tab(String label) throws InterruptedException {
        tap(view -> view.getContentDescription() != null && view.getContentDescription().toString().startsWith(label));
    }

    private static void tapText(String value) throws InterruptedException {
        see(value);
        tap(text(value));
    }

    /** Taps the view (or its nearest clickable parent) as a finger does, then lets the app answer. */
    private static void tap(Predicate<View> test) throws InterruptedException {
        View view = find(test);
        if (view == null) {
            dump("nothing to tap");
            throw new AssertionError("nothing to tap");
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppHost.settle(() -> false, 300);
    }
}
