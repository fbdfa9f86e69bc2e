/*
 * Drives the account flows end to end under Robolectric through the real activity, finding views
 * by label, tag or hint with AppHost. Each test checks both the screen and the state held by
 * stub.StoreServer. Each test first stores the activity's decor view in main, which shows() reads.
 * A random name keeps reruns against the same server from reusing an account. Private helpers
 * cover the recurring steps: ticking the acknowledgement box, submitting, requesting an SMS code
 * and logging out.
 */
package cn.midelia.app;

import static cn.midelia.app.AppHost.field;
import static cn.midelia.app.AppHost.see;
import static cn.midelia.app.AppHost.tab;
import static cn.midelia.app.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: sign-in and registration, password reset, profile, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
public class AccountJobsTest {
    /**
     * Set at the start of every test; shows() reads it, so it must be assigned before the first
     * shows() call.
     */
    private View main;

    /** J12 by password, J23, and the sign-in cookie carried by the next account request (issues 9/10). */
    @Test
    public void registerLogOutAndSignInByPassword() throws Exception {
        main = AppHost.launch().get().getWindow().getDecorView();
        // The first six characters of a random UUID follow a one-letter prefix, giving a
        // seven-character name such as "p" plus six hex digits.
        String name = "p" + UUID.randomUUID().toString().substring(0, 6);
        tab("我的");
        tap("账号登录 / 注册");
        tap("注册账号");
        field("账号名字").setText(name);
        field("密码").setText("secret77");
        field("确认密码").setText("secret77");
        submit();
        see("请先确认年满18周岁并阅读须知");
        // userId answers 0 for an unknown name, so this proves the unticked submit sent no
        // registration.
        assertEquals(0, stub.StoreServer.get().userId(name));
        tick();
        submit();
        shows("已登录", name);
        long id = stub.StoreServer.get().userId(name);
        assertTrue(stub.StoreServer.get().signedIn(id));
        // Dismisses the prompt that follows a fresh registration, so the mine page is in front
        // again.
        tap("以后再说");

        tap("退出登录");
        see("订单、积分和已下载文件都会保留");
        // The confirm button is found by its tag rather than its text.
        tap(view -> "logout-confirm".equals(view.getTag()));
        shows("游客", "账号登录 / 注册");
        assertFalse(stub.StoreServer.get().signedIn(id));

        // Points are added while signed out, so the 1234 shown after the later sign-in must come
        // from the server.
        stub.StoreServer.get().points.manualTopup(id, 1234, 12340);
        tap("账号登录 / 注册");
        field("密码").setText("secret77");
        submit();
        // An empty account name is caught by the field's own validation hint.
        assertEquals("请输入账号", ((NativeFloatingInput) field("账号名字")).validationHint());
        field("账号名字").setText(name);
        field("密码").setText("secret78");
        tick();
        submit();
        see("用户名或密码错误");
        field("密码").setText("secret77");
        submit();
        shows("已登录", "1234 积分");
    }

    /** J12 by SMS code: register (18+ box before the code is sent), log out, sign in by code (code not requested first). */
    @Test
    public void registerAndSignInByPhone() throws Exception {
        main = AppHost.launch().get().getWindow().getDecorView();
        String name = "s" + UUID.randomUUID().toString().substring(0, 6);
        String phone = phone();
        openPhoneRegister();
        field("手机号").setText(phone);
        sendCode();
        see("请先确认年满18周岁并阅读须知");
        // With the box unticked, no code may reach the server, so the last code for this number
        // stays null.
        assertEquals(null, stub.StoreServer.get().lastSmsCode("+86" + phone));
        registerByPhone(name, phone);
        assertTrue(stub.StoreServer.get().account(name).getBoolean("phoneBound"));

        logOut();
        tap("账号登录 / 注册");
        tap("手机号登录");
        field("手机号").setText(phone);
        field("4位验证码").setText("123456");
        tick();
        submit();
        // A code typed without requesting one first is refused on the client.
        see("请先获取验证码并填写");
        // Moves the main looper 61 seconds past the code sent during registration, because code()
        // waits for an enabled send button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        field("4位验证码").setText(code(phone));
        submit();
        shows("已登录", name);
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
        tap("账号登录 / 注册");
        tap("忘记密码");
        see("第 1 步 · 验证手机号");
        field("手机号").setText(phone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        field("4位验证码").setText(code(phone));
        tap("验证手机号");
        see("第 2 步 · 设置新密码");
        field("新密码").setText("secret99");
        field("确认新密码").setText("secret98");
        tap("确认设置密码");
        see("两次密码不一致，请重新确认");
        field("确认新密码").setText("secret99");
        tap("确认设置密码");
        // Success is shown as a toast, which is not in any window's views, so the latest toast
        // text is polled.
        assertTrue(AppHost.settle(() -> "密码已设置".equals(ShadowToast.getTextOfLatestToast()), 20000));
        shows("已登录", name);
        assertTrue(stub.StoreServer.get().passwordIs(name, "secret99"));
    }

    /** J14: rename (the same name first), avatar colour, password change, each held by the stand-in. */
    @Test
    public void editProfile() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        main = app.get().getWindow().getDecorView();
        String name = "e" + UUID.randomUUID().toString().substring(0, 6);
        // Keeps the suffix and swaps the first letter, so a name like "e" plus six characters
        // becomes "n" plus the same six.
        String renamed = "n" + name.substring(1);
        long id = AppHost.signUp(app, name, "secret77");
        tap("编辑资料");
        tap("保存修改");
        // Saving an unchanged name is refused before any request.
        see("名字没有变化，无需保存");
        field("账号名字").setText(renamed);
        tap("保存修改");
        shows(renamed);
        assertEquals(id, stub.StoreServer.get().userId(renamed));

        tap("编辑资料");
        tap("更换头像");
        tap("暖金");
        // The colour change is saved asynchronously, so the server account is polled for up to 20
        // seconds.
        assertTrue(AppHost.settle(() -> "gold".equals(account(renamed).optString("avatarColor")), 20000));
        tap("返回编辑资料");
        tap("修改密码");
        field("当前密码").setText("secret77");
        field("新密码").setText("secret88");
        field("确认新密码").setText("secret88");
        tap("确认修改密码");
        assertTrue(AppHost.settle(() -> passwordIs(renamed, "secret88"), 20000));
    }

    /**
     * J24: the old web shop's cart reaches the new account's cart on its first restore. The reader's WebView does
     * not run here, so the import is handed the export its script returns: a queued "set" and a basket id.
     */
    @Test
    public void importsTheOldShopCart() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        main = app.get().getWindow().getDecorView();
        // Reflection reaches the private business and legacy fields so the import's source can be
        // replaced before sign-up triggers the import.
        Object business = value(app.get(), NativeAppActivity.class.getDeclaredField("business"));
        Object legacy = value(business, NativeBusiness.class.getDeclaredField("legacy"));
        java.lang.reflect.Field source = NativeLegacyImport.class.getDeclaredField("source");
        source.setAccessible(true);
        source.set(legacy, new NativeLegacyImport.Source() {
            @Override public void read(long owner, Reply reply) {
                try {
                    // The export holds one id in the old cart list, null meta and checkout
                    // intents, and one queued "set" operation adding a second id.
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
                    // JSONException is checked, so it is wrapped to fail the test instead of being
                    // declared.
                    throw new AssertionError(e);
                }
            }

            @Override public void close() { }
        });
        long id = AppHost.signUp(app, "l" + UUID.randomUUID().toString().substring(0, 6), "secret77");
        tab("订单");
        // Two items appear only if both the old cart list and the queued operation were imported.
        shows("2 件作品", "竹林剑客", "红狐夜行");
        // The server lists the queued operation's id before the old cart's id.
        assertEquals("[\"db34caec-9e09-4f93-b04b-cc705db17083\",\"f133e20c-943b-4be8-b8ba-dd6fbf0cd235\"]",
                stub.StoreServer.get().cart(id).getJSONArray("ids").toString());
    }

    private static Object value(Object owner, java.lang.reflect.Field field) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Settles until the activity's window (not a sheet) shows all these texts. */
    private void shows(String... texts) {
        // Checks the activity window only, so text in a sheet cannot satisfy it; on failure the
        // message lists what the window showed.
        boolean shown = AppHost.settle(() -> AppHost.texts(main).containsAll(List.of(texts)), 20000);
        assertTrue(List.of(texts) + " not in " + AppHost.texts(main), shown);
    }

    private static String phone() {
        // An eight-digit zero-padded random number follows "139", so 42 gives "13900000042",
        // always eleven digits.
        return "139" + String.format(java.util.Locale.ROOT, "%08d", new java.util.Random().nextInt(100_000_000));
    }

    private static org.json.JSONObject account(String name) {
        // Checked exceptions become AssertionError so these helpers can be called inside settle
        // lambdas.
        try { return stub.StoreServer.get().account(name); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static boolean passwordIs(String name, String password) {
        try { return stub.StoreServer.get().passwordIs(name, password); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** From 我的: the sign-in sheet on 注册账号 · 手机号注册. */
    private static void openPhoneRegister() {
        tab("我的");
        tap("账号登录 / 注册");
        tap("注册账号");
        tap("手机号注册");
    }

    /** On the open phone-registration form: nickname, phone, 18+ box, code; waits until signed in with the 300-point reward. */
    private void registerByPhone(String name, String phone) {
        field("昵称（选填）").setText(name);
        field("手机号").setText(phone);
        tick();
        field("4位验证码").setText(code(phone));
        submit();
        shows(name, "300 积分");
    }

    private void logOut() {
        tap("退出登录");
        tap(view -> "logout-confirm".equals(view.getTag()));
        shows("账号登录 / 注册");
    }

    /** Taps 获取验证码 once the phone service answered, and returns the code the stand-in "sent", or null. */
    private static String code(String phone) {
        // The previous code is recorded so the wait ends only when a new one arrives. If none
        // arrives within 20 seconds, the old code or null is returned.
        String before = stub.StoreServer.get().lastSmsCode("+86" + phone);
        sendCode();
        AppHost.settle(() -> !java.util.Objects.equals(before, stub.StoreServer.get().lastSmsCode("+86" + phone)), 20000);
        return stub.StoreServer.get().lastSmsCode("+86" + phone);
    }

    private static void sendCode() {
        // Only an enabled button matches, so await keeps waiting while the button is disabled.
        tap(view -> view instanceof TextView shown && "获取验证码".contentEquals(shown.getText()) && view.isEnabled());
    }

    /**
     * The box is found by its tag and set directly; await waits until it is shown.
     */
    private static void tick() {
        ((CheckBox) AppHost.await(view -> "auth-content-acknowledgement".equals(view.getTag()))).setChecked(true);
    }

    private static void submit() {
        tap(view -> "auth-submit".equals(view.getTag()));
    }
}
