/*
 * Drives the cart, points redemption and welfare flows through MainActivity and checks each
 * outcome both on screen and in stub.StoreServer's state. Each test starts the app with
 * AppHost.launch, signs up a user with a random name and taps by visible label. The cartButton
 * helper finds a card's cart toggle by product name, and serverCart is polled inside
 * AppHost.settle until the server cart matches. Points cost 100 per yuan here, since the 19.9-yuan
 * sword shows 1990.
 */
package cn.midelia.app;

import static cn.midelia.app.AppHost.see;
import static cn.midelia.app.AppHost.tab;
import static cn.midelia.app.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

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
        // The product is added before any sign-up, so it sits only in the local guest cart.
        tap(cartButton("竹林剑客"));
        see("已加入购物车");
        assertEquals("已加入 ✓", cartButton("竹林剑客").getText().toString());
        tap(cartButton("红狐夜行"));
        assertTrue(AppHost.settle(() -> "已加入 ✓".contentEquals(cartButton("红狐夜行").getText()), 20000));
        // A second tap on a marked button removes the product again, so only the sword stays in
        // the guest cart.
        tap(cartButton("红狐夜行"));
        see("已取消加入购物车");
        tab("订单");
        see("1 件作品", "竹林剑客");
        // Signing up must carry the guest cart over, so the user's server cart is expected to hold
        // exactly the sword.
        long user = AppHost.signUp(app, "g" + UUID.randomUUID().toString().substring(0, 6), "secret77");
        // This is a one-element array so that serverCart can hand back the revision it read from
        // inside the settle lambda.
        long[] revision = {0};
        assertTrue(AppHost.settle(() -> serverCart(user, revision, SWORD), 20000));
        long merged = revision[0];
        tab("首页");
        tap(cartButton("红狐夜行"));
        // The list is newest first: the fox added now comes before the merged sword.
        assertTrue(AppHost.settle(() -> serverCart(user, revision, FOX, SWORD), 20000));
        // Each accepted change must raise the server cart's revision above the one seen before it.
        assertTrue(revision[0] > merged);
        long added = revision[0];
        tap(cartButton("红狐夜行"));
        assertTrue(AppHost.settle(() -> serverCart(user, revision, SWORD), 20000));
        assertTrue(revision[0] > added);
    }

    @Test
    public void redeemsTheCartWithPoints() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        long user = AppHost.signUp(app, "c" + UUID.randomUUID().toString().substring(0, 6), "secret77");
        tab("首页");
        tap(cartButton("竹林剑客"));
        tap(cartButton("红狐夜行"));
        tab("订单");
        see("2 件作品");
        tap("积分兑换");
        see("请先选择要兑换的作品");
        // 全选 takes the rows whose products the cart has read back; a user taps again once they are in.
        assertTrue(AppHost.settle(() -> {
            // If the button with count 2 is not there yet, 全选 is tapped again; the loop ends once
            // both rows are selected.
            if (AppHost.find(AppHost.labelled("兑换(2)")) == null) AppHost.find(AppHost.labelled("全选")).performClick();
            return AppHost.find(AppHost.labelled("兑换(2)")) != null;
        }, 20000));
        tap("兑换(2)");
        // With a zero balance the redemption is refused and a top-up is offered.
        see("积分不足", "去充值");
        tap("取消");
        // A top-up of 6000 covers 1990 + 3900 = 5890 points for both products and leaves the 110
        // asserted below.
        stub.StoreServer.get().points.manualTopup(user, 6000, 6000);
        tap("兑换(2)");
        see("使用 5890 积分兑换所选 2 件作品？兑换后可在我的订单下载");
        tap(view -> "confirmation-accept".equals(view.getTag()));
        see("积分兑换 · 2 件作品");
        assertEquals(110, stub.StoreServer.get().balance(user));
        List<JSONObject> orders = stub.StoreServer.get().orders(user);
        assertEquals(1, orders.size());
        assertEquals("points", orders.get(0).getString("paymentType"));
        assertEquals(5890, orders.get(0).getLong("pointsCost"));
        assertEquals(2, orders.get(0).getJSONArray("items").length());
        // No ids are given, so this waits for the server cart to be empty once the redeemed
        // products leave it.
        assertTrue(AppHost.settle(() -> serverCart(user, new long[1]), 20000));
    }

    @Test
    public void redeemsOneProductFromItsDetail() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        long user = AppHost.signUp(app, "r" + UUID.randomUUID().toString().substring(0, 6), "secret77");
        // A balance of 5000 leaves 5000 - 1990 = 3010 after the single redemption.
        stub.StoreServer.get().points.manualTopup(user, 5000, 5000);
        tab("首页");
        tap("竹林剑客");
        see("1990 积分兑换");
        tap("积分兑换");
        see("使用 1990 积分兑换「竹林剑客」？兑换后在我的订单获取下载链接，首次获取后 3 小时有效");
        tap(view -> "confirmation-accept".equals(view.getTag()));
        see("兑换成功，可在订单中获取下载链接");
        see("兑换成功，可下载");
        List<JSONObject> orders = stub.StoreServer.get().orders(user);
        assertEquals(1, orders.size());
        JSONObject order = orders.get(0);
        assertEquals("paid", order.getString("status"));
        assertEquals("points", order.getString("paymentType"));
        assertEquals(SWORD, order.getJSONArray("items").getJSONObject(0).getString("productId"));
        assertEquals(5000 - 1990, stub.StoreServer.get().balance(user));
    }

    @Test
    public void welfareClaimIsRefusedBelowTheSpendThenGrantsAFreeOrder() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        long user = AppHost.signUp(app, "w" + UUID.randomUUID().toString().substring(0, 6), "secret77");
        tab("首页");
        tap("青瓷少女");
        tap("解锁商品");
        // With no spend yet, progress reads ¥0 against the ¥299 goal, no rule shows as complete
        // and no order exists.
        see("累计实付满 ¥299", "当前累计", "¥0");
        assertNull(AppHost.find(view -> "welfare-rule-complete-0".equals(view.getTag())));
        assertTrue(stub.StoreServer.get().orders(user).isEmpty());

        // The top-up of 29900 is what lets the later claim go through.
        stub.StoreServer.get().points.manualTopup(user, 29900, 29900);
        tap("×");
        tap("‹  返回首页");
        // Back on the detail later: its status is read again once 30 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        tap("青瓷少女");
        tap("领取");
        // The claim button turns into a link to the order, where the product is listed as a
        // welfare claim whose download link can be fetched.
        tap("已领取 · 查看订单");
        tap("前往订单");
        see("青瓷少女", "福利领取", "领取成功，可下载");
        tap("获取下载链接");
        see("下载链接已获取");
        List<JSONObject> orders = stub.StoreServer.get().orders(user);
        assertEquals(1, orders.size());
        assertEquals("welfare", orders.get(0).getString("paymentType"));
    }

    /** Whether the stand-in's cart of the user holds exactly these ids, in order; keeps its revision. */
    private static boolean serverCart(long user, long[] revision, String... ids) {
        try {
            // The id arrays are compared as JSON text, so count and order must match exactly; any
            // failure to read the cart is rethrown unchecked so the helper can be called inside a
            // lambda.
            JSONObject cart = stub.StoreServer.get().cart(user);
            revision[0] = cart.getLong("revision");
            return cart.getJSONArray("ids").toString().equals(new JSONArray(List.of(ids)).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The cart button of the shown card or detail that names the product, once shown. */
    private static TextView cartButton(String name) {
        View title = AppHost.await(AppHost.labelled(name));
        // Walks up from the title one ancestor at a time and searches each ancestor's subtree, so
        // the nearest enclosing card's button wins over buttons on other cards. Reaching a parent
        // that is not a View ends the walk with an AssertionError.
        for (View view = title; view.getParent() instanceof View parent; view = parent) {
            View button = AppHost.find(parent, next -> next instanceof TextView shown
                    && ("加入购物车".contentEquals(shown.getText()) || "已加入 ✓".contentEquals(shown.getText())));
            if (button != null) return (TextView) button;
        }
        throw new AssertionError("no cart button by " + name);
    }
}
