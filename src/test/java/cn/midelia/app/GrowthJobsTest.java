/*
 * Runs the points, invite and character-wish flows through MainActivity as a freshly signed-up
 * user, asserting both the screen and stub.StoreServer's ledger, invite code, SMS codes and
 * wishes. The invite test also checks Android side effects: clipboard contents, share intents
 * captured by Robolectric, and the poster read back through the content resolver.
 */
package cn.midelia.app;

import static cn.midelia.app.AppHost.see;
import static cn.midelia.app.AppHost.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J15 points, J16 invite, J18 character wishes (signed-in jobs). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrowthJobsTest {
    @Test
    public void checkInThenTheLedgerAndTopupRecordsShowThePoints() throws Exception {
        long id = signedIn(AppHost.launch());
        stub.StoreServer server = stub.StoreServer.get();
        server.points.manualTopup(id, 1000, 1000);
        // The check-in adds 5 to the 1000 top-up, so the card shows 1005.
        tap("签到 +5");
        see("今日已签到", "1005 积分");
        // The ledger lists the newest entry first.
        assertEquals(List.of("checkin +5", "manual_credit +1000"), server.ledger(id));

        tap("积分明细 ›");
        see("每日签到", "+5", "客服充值", "+1000");
        tap("关闭积分明细");
        tap("积分充值");
        tap("充值记录");
        // The 1000-point top-up is shown as ¥10.00.
        see("+1000 积分 · ¥10.00");
    }

    @Test
    public void inviteAfterBindingAPhoneSharesTheCodeLinkPosterAndRecords() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        Activity activity = app.get();
        long id = signedIn(app);
        stub.StoreServer server = stub.StoreServer.get();
        // Sharing an invite needs a bound phone, so the first tap leads to binding.
        tap("分享邀请");
        tap("去绑定");
        // A random 139 number with eight zero-padded digits makes repeated runs unlikely to reuse
        // a bound phone.
        String phone = "139" + String.format(java.util.Locale.ROOT, "%08d", (long) (Math.random() * 1e8));
        AppHost.field("手机号").setText(phone);
        tap("获取短信验证码");
        // The SMS code is read from the server once it has been sent, keyed by the number with +86
        // in front.
        assertTrue(AppHost.settle(() -> server.lastSmsCode("+86" + phone) != null, 20000));
        AppHost.field("4位验证码").setText(server.lastSmsCode("+86" + phone));
        tap("验证并绑定");
        String code = server.inviteCode(id);
        see(code);
        // Binding a phone credits 300 points.
        assertEquals(List.of("phone_bind +300"), server.ledger(id));

        tap("复制邀请码");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap("链接分享");
        // The started activity carries the share intent in EXTRA_INTENT, as a chooser does, and
        // its text must end with the invite link for this code.
        Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://invite.example/invite/" + code));

        tap("二维码分享");
        // The poster is produced asynchronously, so the test waits until a share activity has been
        // started.
        assertTrue(AppHost.settle(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
        Intent poster = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = poster.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI must point at the app's invite-share provider with a PNG name of 32 hex digits.
        assertTrue(uri.toString().matches("content://cn\\.midelia\\.app\\.invite-share/poster/[0-9a-f]{32}\\.png"));
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("image/png", resolver.getType(uri));
        long size;
        // Column 0 holds the display name and column 1 the size, and that size must equal the
        // number of bytes actually read.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("漫绘邀请.png", cursor.getString(0));
            size = cursor.getLong(1);
        }
        byte[] png;
        try (InputStream in = resolver.openInputStream(uri)) {
            png = in.readAllBytes();
        }
        assertEquals(size, png.length);
        // The first four bytes must be the PNG signature, and the bytes must decode to a bitmap.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));

        tap("邀请记录 ›");
        see("还没有邀请记录");

        // Signed out, the invite link leads a guest to register by phone; the friend's phone makes the invite count.
        tap("退出登录");
        tap(view -> "logout-confirm".equals(view.getTag()));
        // Waits until the server shows the session as ended before opening the invite link.
        assertTrue(AppHost.settle(() -> !server.signedIn(id), 20000));
        // The invite link reaches the running activity as a new VIEW intent.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("manhuiai://invite?code=" + code)));
        tap("手机号注册");
        String friend = "138" + String.format(java.util.Locale.ROOT, "%08d", (long) (Math.random() * 1e8));
        AppHost.field("手机号").setText(friend);
        ((CheckBox) AppHost.await(view -> "auth-content-acknowledgement".equals(view.getTag()))).setChecked(true);
        tap(view -> view instanceof TextView shown && "获取验证码".contentEquals(shown.getText()) && view.isEnabled());
        assertTrue(AppHost.settle(() -> server.lastSmsCode("+86" + friend) != null, 20000));
        AppHost.field("4位验证码").setText(server.lastSmsCode("+86" + friend));
        tap(view -> "auth-submit".equals(view.getTag()));
        // The inviter's ledger gains "invite +300" above the earlier phone bind entry.
        assertTrue(AppHost.settle(() -> server.ledger(id).equals(List.of("invite +300", "phone_bind +300")), 20000));
    }

    @Test
    public void aWishNeedsANameAndOnceSubmittedIsListed() throws Exception {
        long id = signedIn(AppHost.launch());
        tap("角色上架建议");
        tap("提交建议");
        // Submitting with no name shows the name rule instead of submitting.
        see("请填写角色名称，最多60个字符");
        AppHost.field("角色名称").setText("云中君");
        tap("提交建议");
        // After a submit, the page shows a wait message naming when the next submission is
        // allowed.
        assertTrue(AppHost.settle(() -> AppHost.shownTexts().stream().anyMatch(text -> text.matches("已提交建议，.* 后可再提交")), 20000));
        tap("我的建议");
        see("云中君");
        assertEquals(List.of("云中君"), stub.StoreServer.get().wishes(id));
    }

    /**
     * Signs up with "g" and six random characters as the name, and returns the id that
     * AppHost.signUp gives.
     */
    private long signedIn(ActivityController<MainActivity> app) throws Exception {
        return AppHost.signUp(app, "g" + UUID.randomUUID().toString().substring(0, 6), "secret77");
    }
}
