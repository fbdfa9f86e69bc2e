package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs J5, J6, J7 and J17: cart, cart redemption, single redemption, welfare claim. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
public class CartJobsTest {
    private static final String SWORD = "f133e20c-943b-4be8-b8ba-dd6fbf0cd235"; // 竹林剑客, 19.9 yuan
    private static final String FOX = "db34caec-9e09-4f93-b04b-cc705db17083"; // 红狐夜行, 39 yuan

    @Test
    public void cartAsGuestThenSignedInWithTheGuestCartMerged() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        assertTrue(AppHost.settle(() -> cartButton("红狐夜行") != null, 30000));
        cartButton("竹林剑客").performClick();
        see("已加入购物车");
        assertEquals("已加入 ✓", cartButton("竹林剑客").getText().toString());
        cartButton("红狐夜行").performClick();
        assertTrue(AppHost.settle(() -> "已加入 ✓".contentEquals(cartButton("红狐夜行").getText()), 10000));
        cartButton("红狐夜行").performClick();
        see("已取消加入购物车");
        tab("订单");
        see("1 件作品");
        see("竹林剑客");
        String name = "g" + UUID.randomUUID().toString().substring(0, 6);
        AppHost.signUp(app, name, "secret77");
        long user = stub.StoreServer.get().userId(name);
        long[] revision = {0};
        assertTrue(AppHost.settle(() -> serverCart(user, revision, SWORD), 15000));
        long merged = revision[0];
        tab("首页");
        assertTrue(AppHost.settle(() -> cartButton("红狐夜行") != null, 10000));
        cartButton("红狐夜行").performClick();
        assertTrue(AppHost.settle(() -> serverCart(user, revision, FOX, SWORD), 15000));
        assertTrue(revision[0] > merged);
        long added = revision[0];
        cartButton("红狐夜行").performClick();
        assertTrue(AppHost.settle(() -> serverCart(user, revision, SWORD), 15000));
        assertTrue(revision[0] > added);
    }

    @Test
    public void redeemsTheCartWithPoints() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        String name = "c" + UUID.randomUUID().toString().substring(0, 6);
        AppHost.signUp(app, name, "secret77");
        long user = stub.StoreServer.get().userId(name);
        tab("首页");
        assertTrue(AppHost.settle(() -> cartButton("红狐夜行") != null, 15000));
        cartButton("竹林剑客").performClick();
        cartButton("红狐夜行").performClick();
        tab("订单");
        see("2 件作品");
        tap("积分兑换");
        see("请先选择要兑换的作品");
        tap("全选");
        tap("兑换(2)");
        see("积分不足");
        see("去充值");
        tap("取消");
        stub.StoreServer.get().points.manualTopup(user, 6000, 6000);
        tap("兑换(2)");
        see("使用 5890 积分兑换所选 2 件作品？兑换后可在我的订单下载");
        find(view -> "confirmation-accept".equals(view.getTag())).performClick();
        see("积分兑换 · 2 件作品");
        assertEquals(110, stub.StoreServer.get().balance(user));
        List<JSONObject> orders = stub.StoreServer.get().orders(user);
        assertEquals(1, orders.size());
        assertEquals("points", orders.get(0).getString("paymentType"));
        assertEquals(5890, orders.get(0).getLong("pointsCost"));
        assertEquals(2, orders.get(0).getJSONArray("items").length());
        assertTrue(AppHost.settle(() -> serverCart(user, new long[1]), 15000));
    }

    @Test
    public void redeemsOneProductFromItsDetail() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        String name = "r" + UUID.randomUUID().toString().substring(0, 6);
        AppHost.signUp(app, name, "secret77");
        long user = stub.StoreServer.get().userId(name);
        stub.StoreServer.get().points.manualTopup(user, 5000, 5000);
        tab("首页");
        tap("竹林剑客");
        see("1990 积分兑换");
        tap("积分兑换");
        see("使用 1990 积分兑换「竹林剑客」？兑换后在我的订单获取下载链接，首次获取后 3 小时有效");
        find(view -> "confirmation-accept".equals(view.getTag())).performClick();
        see("兑换成功，可在订单中获取下载链接");
        see("兑换成功，可下载");
        List<JSONObject> orders = stub.StoreServer.get().orders(user);
        assertEquals(1, orders.size());
        JSONObject order = orders.get(0);
        assertEquals("paid", order.getString("status"));
        assertEquals("points", order.getString("paymentType"));
        assertEquals(SWORD, order.getJSONArray("items").getJSONObject(0).getString("productId"));
        assertEquals(5000 - 1990, stub.StoreServer.get().balance(user));
        // The same request again, as a retry after a lost reply sends it: the stand-in answers with the same order.
        JSONObject replay = new JSONObject().put("productId", SWORD).put("expectedPoints", 1990)
                .put("requestId", order.getJSONArray("checkoutRequestIds").getString(0));
        assertEquals(order.getString("id"), redeem(replay).getJSONObject("order").getString("id"));
        assertEquals(1, stub.StoreServer.get().orders(user).size());
        assertEquals(5000 - 1990, stub.StoreServer.get().balance(user));
    }

    @Test
    public void welfareClaimIsRefusedBySpendRule() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        String name = "w" + UUID.randomUUID().toString().substring(0, 6);
        AppHost.signUp(app, name, "secret77");
        tab("首页");
        tap("青瓷少女");
        tap("解锁商品");
        see("累计实付满 ¥299");
        see("当前累计");
        see("¥0");
        assertNull(find(view -> "welfare-rule-complete-0".equals(view.getTag())));
        assertTrue(stub.StoreServer.get().orders(stub.StoreServer.get().userId(name)).isEmpty());
    }

    /** Whether the stand-in's cart of the user holds exactly these ids, in order; keeps its revision. */
    private static boolean serverCart(long user, long[] revision, String... ids) {
        try {
            JSONObject cart = stub.StoreServer.get().cart(user);
            revision[0] = cart.getLong("revision");
            return cart.getJSONArray("ids").toString().equals(new JSONArray(List.of(ids)).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** POST /api/orders/points/redeem with the app's own session cookie. */
    private static JSONObject redeem(JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://store.example/api/orders/points/redeem").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://store.example/"));
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Waits until some window shows the text. */
    private static void see(String text) throws InterruptedException {
        if (!AppHost.settle(() -> shown(text) != null, 15000)) throw new AssertionError("no " + text + " in " + all());
    }

    private static List<String> all() {
        List<String> texts = new ArrayList<>();
        for (View root : AppHost.windows()) for (String text : AppHost.texts(root)) texts.add(text.replace('\n', ' '));
        return texts;
    }

    private static View find(Predicate<View> test) {
        for (View root : AppHost.windows()) {
            ArrayDeque<View> views = new ArrayDeque<>(List.of(root));
            while (!views.isEmpty()) {
                View view = views.pop();
                if (!view.isShown()) continue;
                if (test.test(view)) return view;
                if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
            }
        }
        return null;
    }

    private static TextView shown(String text) {
        return (TextView) find(view -> view instanceof TextView shown && text.contentEquals(shown.getText()));
    }

    /** Taps the text once shown, as a finger does: the nearest view that takes the click. */
    private static void tap(String text) throws InterruptedException {
        see(text);
        View view = shown(text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static void tab(String label) {
        View tab = find(view -> view.getContentDescription() != null && view.getContentDescription().toString().startsWith(label));
        assertNotNull(label, tab);
        tab.performClick();
    }

    /** The cart button of the shown card or detail that names the product. */
    private static TextView cartButton(String name) {
        TextView title = shown(name);
        for (View view = title; view != null && view.getParent() instanceof View; view = (View) view.getParent()) {
            ArrayDeque<View> views = new ArrayDeque<>(List.of(view));
            while (!views.isEmpty()) {
                View next = views.pop();
                if (next instanceof TextView button && next.isShown()
                        && (button.getText().toString().equals("加入购物车") || button.getText().toString().equals("已加入 ✓"))) return button;
                if (next instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
            }
        }
        return null;
    }
}
