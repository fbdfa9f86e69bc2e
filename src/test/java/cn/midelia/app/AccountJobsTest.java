package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: sign-in and registration, password reset, profile, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
public class AccountJobsTest {
    private View main;

    /** J12 by password, J23, and the sign-in cookie carried by the next account request (issues 9/10). */
    @Test
    public void registerLogOutAndSignInByPassword() throws Exception {
        main = AppHost.launch().get().getWindow().getDecorView();
        String name = "p" + UUID.randomUUID().toString().substring(0, 6);
        tap(main, "我的");
        tap(main, "账号登录 / 注册");
        tap(sheet(), "注册账号");
        hint("账号名字").setText(name);
        hint("密码").setText("secret77");
        hint("确认密码").setText("secret77");
        submit();
        shows(AccountJobsTest::sheet, "请先确认年满18周岁并阅读须知");
        assertEquals(0, stub.StoreServer.get().userId(name));
        tick();
        submit();
        shows(() -> main, "已登录", name);
        long id = stub.StoreServer.get().userId(name);
        assertTrue(stub.StoreServer.get().signedIn(id));
        tap(sheet(), "以后再说");

        tap(main, "退出登录");
        assertTrue(AppHost.texts(sheet()).contains("订单、积分和已下载文件都会保留"));
        find(sheet(), view -> "logout-confirm".equals(view.getTag())).performClick();
        shows(() -> main, "游客", "账号登录 / 注册");
        assertFalse(stub.StoreServer.get().signedIn(id));

        stub.StoreServer.get().points.manualTopup(id, 1234, 12340);
        tap(main, "账号登录 / 注册");
        hint("密码").setText("secret77");
        submit();
        assertEquals("请输入账号", ((NativeFloatingInput) hint("账号名字")).validationHint());
        hint("账号名字").setText(name);
        tick();
        submit();
        shows(() -> main, "已登录", "1234 积分");
    }

    /** J12 by SMS code: register (18+ box before the code is sent), log out, sign in by code (code not requested first). */
    @Test
    public void registerAndSignInByPhone() throws Exception {
        main = AppHost.launch().get().getWindow().getDecorView();
        String name = "s" + UUID.randomUUID().toString().substring(0, 6);
        String phone = phone();
        openPhoneRegister();
        hint("手机号").setText(phone);
        sendCode();
        assertTrue(AppHost.texts(sheet()).contains("请先确认年满18周岁并阅读须知"));
        assertEquals(null, stub.StoreServer.get().lastSmsCode("+86" + phone));
        registerByPhone(name, phone);
        assertTrue(stub.StoreServer.get().account(name).getBoolean("phoneBound"));

        logOut();
        tap(main, "账号登录 / 注册");
        tap(sheet(), "手机号登录");
        hint("手机号").setText(phone);
        hint("4位验证码").setText("123456");
        tick();
        submit();
        assertTrue(AppHost.texts(sheet()).contains("请先获取验证码并填写"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        hint("4位验证码").setText(code(phone));
        submit();
        shows(() -> main, "已登录", name);
    }

    /** J13: signed out, 忘记密码 → verify the phone by SMS → new password (a mismatch first) → signed in with it. */
    @Test
    public void resetPasswordBySms() throws Exception {
        main = AppHost.launch().get().getWindow().getDecorView();
        String name = "r" + UUID.randomUUID().toString().substring(0, 6);
        String phone = phone();
        openPhoneRegister();
        registerByPhone(name, phone);
        logOut();
        tap(main, "账号登录 / 注册");
        tap(sheet(), "忘记密码");
        assertTrue(AppHost.texts(sheet()).contains("第 1 步 · 验证手机号"));
        hint("手机号").setText(phone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        hint("4位验证码").setText(code(phone));
        tap(sheet(), "验证手机号");
        shows(AccountJobsTest::sheet, "第 2 步 · 设置新密码");
        hint("新密码").setText("secret99");
        hint("确认新密码").setText("secret98");
        tap(sheet(), "确认设置密码");
        assertTrue(AppHost.texts(sheet()).contains("两次密码不一致，请重新确认"));
        hint("确认新密码").setText("secret99");
        tap(sheet(), "确认设置密码");
        assertTrue(AppHost.settle(() -> "密码已设置".equals(ShadowToast.getTextOfLatestToast()), 10000));
        shows(() -> main, "已登录", name);
        assertTrue(stub.StoreServer.get().passwordIs(name, "secret99"));
    }

    /** J14: rename (the same name first), avatar colour, password change, each held by the stand-in. */
    @Test
    public void editProfile() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        main = app.get().getWindow().getDecorView();
        String name = "e" + UUID.randomUUID().toString().substring(0, 6);
        String renamed = "n" + name.substring(1);
        AppHost.signUp(app, name, "secret77");
        long id = stub.StoreServer.get().userId(name);
        tap(main, "编辑资料");
        tap(sheet(), "保存修改");
        shows(AccountJobsTest::sheet, "名字没有变化，无需保存");
        hint("账号名字").setText(renamed);
        tap(sheet(), "保存修改");
        shows(() -> main, renamed);
        assertEquals(id, stub.StoreServer.get().userId(renamed));

        tap(main, "编辑资料");
        tap(sheet(), "更换头像");
        tap(sheet(), "暖金");
        assertTrue(AppHost.settle(() -> "gold".equals(account(renamed).optString("avatarColor")), 10000));
        tap(sheet(), "返回编辑资料");
        tap(sheet(), "修改密码");
        hint("当前密码").setText("secret77");
        hint("新密码").setText("secret88");
        hint("确认新密码").setText("secret88");
        tap(sheet(), "确认修改密码");
        assertTrue(AppHost.settle(() -> passwordIs(renamed, "secret88"), 10000));
    }

    /** J14: bind a phone from 编辑资料; the stand-in credits the 300-point reward and the mine page shows it. */
    @Test
    public void bindPhoneWithReward() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        main = app.get().getWindow().getDecorView();
        String name = "b" + UUID.randomUUID().toString().substring(0, 6);
        String phone = phone();
        AppHost.signUp(app, name, "secret77");
        tap(main, "编辑资料");
        tap(sheet(), "绑定手机号");
        hint("手机号").setText(phone);
        hint("4位验证码").setText(code(phone));
        tap(sheet(), "验证并绑定");
        shows(AccountJobsTest::sheet, "已绑定", "139****" + phone.substring(7));
        tap(sheet(), "关闭");
        shows(() -> main, "+300 积分\n手机号绑定奖励已到账", "300 积分");
        assertEquals(List.of("phone_bind +300"), stub.StoreServer.get().ledger(stub.StoreServer.get().userId(name)));
        assertTrue(account(name).getBoolean("phoneBound"));
    }

    /**
     * J24: the old web shop's cart reaches the new account's cart on its first restore. The reader's WebView does
     * not run here, so the import is handed the export its script returns: a queued "set" and a basket id.
     */
    @Test
    public void importsTheOldShopCart() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        main = app.get().getWindow().getDecorView();
        Object business = field(app.get(), NativeAppActivity.class.getDeclaredField("business"));
        Object legacy = field(business, NativeBusiness.class.getDeclaredField("legacy"));
        java.lang.reflect.Field source = NativeLegacyImport.class.getDeclaredField("source");
        source.setAccessible(true);
        source.set(legacy, new NativeLegacyImport.Source() {
            @Override public void read(long owner, Reply reply) {
                try {
                    org.json.JSONObject values = new org.json.JSONObject().put("manhui-cart-" + owner,
                            "[\"f133e20c-943b-4be8-b8ba-dd6fbf0cd235\"]")
                            .put("manhui-account-cart-v1:" + owner + ":meta", org.json.JSONObject.NULL)
                            .put("manhui-checkout-intents-" + owner, org.json.JSONObject.NULL)
                            .put("manhui-account-cart-v1:" + owner + ":op:0001", new org.json.JSONObject()
                                    .put("opId", UUID.randomUUID().toString()).put("kind", "set")
                                    .put("id", "db34caec-9e09-4f93-b04b-cc705db17083").put("present", true).toString());
                    reply.complete(new org.json.JSONObject().put("version", 1).put("owner", owner)
                            .put("complete", true).put("values", values), null);
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }

            @Override public void close() { }
        });
        String name = "l" + UUID.randomUUID().toString().substring(0, 6);
        AppHost.signUp(app, name, "secret77");
        tap(main, "订单");
        shows(() -> main, "2 件作品", "竹林剑客", "红狐夜行");
        assertEquals("[\"db34caec-9e09-4f93-b04b-cc705db17083\",\"f133e20c-943b-4be8-b8ba-dd6fbf0cd235\"]",
                stub.StoreServer.get().cart(stub.StoreServer.get().userId(name)).getJSONArray("ids").toString());
    }

    private static Object field(Object owner, java.lang.reflect.Field field) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Settles until the window shows all these texts. */
    private static void shows(java.util.function.Supplier<View> window, String... texts) throws InterruptedException {
        boolean shown = AppHost.settle(() -> AppHost.texts(window.get()).containsAll(List.of(texts)), 20000);
        assertTrue(List.of(texts) + " not in " + AppHost.texts(window.get()), shown);
    }

    private static String phone() {
        return "139" + String.format("%08d", new java.util.Random().nextInt(100_000_000));
    }

    private static org.json.JSONObject account(String name) {
        try { return stub.StoreServer.get().account(name); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static boolean passwordIs(String name, String password) {
        try { return stub.StoreServer.get().passwordIs(name, password); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** From 我的: the sign-in sheet on 注册账号 · 手机号注册. */
    private void openPhoneRegister() throws InterruptedException {
        tap(main, "我的");
        tap(main, "账号登录 / 注册");
        tap(sheet(), "注册账号");
        tap(sheet(), "手机号注册");
    }

    /** On the open phone-registration form: nickname, phone, 18+ box, code; waits until signed in with the 300-point reward. */
    private void registerByPhone(String name, String phone) throws InterruptedException {
        hint("昵称（选填）").setText(name);
        hint("手机号").setText(phone);
        tick();
        hint("4位验证码").setText(code(phone));
        submit();
        shows(() -> main, name, "300 积分");
    }

    private void logOut() throws InterruptedException {
        tap(main, "退出登录");
        find(sheet(), view -> "logout-confirm".equals(view.getTag())).performClick();
        shows(() -> main, "账号登录 / 注册");
    }

    /** Taps 获取验证码 once the phone service answered, and returns the code the stand-in "sent", or null. */
    private static String code(String phone) throws InterruptedException {
        String before = stub.StoreServer.get().lastSmsCode("+86" + phone);
        sendCode();
        AppHost.settle(() -> !java.util.Objects.equals(before, stub.StoreServer.get().lastSmsCode("+86" + phone)), 10000);
        return stub.StoreServer.get().lastSmsCode("+86" + phone);
    }

    private static void sendCode() throws InterruptedException {
        assertTrue(AppHost.settle(() -> find(sheet(), view -> view instanceof TextView shown
                && "获取验证码".contentEquals(shown.getText()) && view.isEnabled()) != null, 10000));
        find(sheet(), view -> view instanceof TextView shown && "获取验证码".contentEquals(shown.getText())).performClick();
        AppHost.settle(() -> false, 200);
    }

    private static void tick() {
        ((CheckBox) find(sheet(), view -> "auth-content-acknowledgement".equals(view.getTag()))).setChecked(true);
    }

    private static void submit() throws InterruptedException {
        find(sheet(), view -> "auth-submit".equals(view.getTag())).performClick();
        AppHost.settle(() -> false, 200);
    }

    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static EditText hint(String value) {
        return (EditText) find(sheet(), view -> view instanceof EditText field && value.contentEquals(String.valueOf(field.getHint())));
    }

    private static void tap(View root, String label) throws InterruptedException {
        Predicate<View> match = view -> view instanceof TextView shown && label.contentEquals(shown.getText())
                || view.getContentDescription() != null && view.getContentDescription().toString().startsWith(label);
        assertTrue(label + " not in " + AppHost.texts(root), AppHost.settle(() -> find(root, match) != null, 10000));
        View view = find(root, match);
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        AppHost.settle(() -> false, 200);
    }

    private static View find(View root, Predicate<View> test) {
        ArrayDeque<View> views = new ArrayDeque<>(List.of(root));
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view.isShown() && test.test(view)) return view;
            if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
        }
        return null;
    }
}
