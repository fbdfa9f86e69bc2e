package cn.midelia.app;

import static cn.midelia.app.SupportJobsTest.find;
import static cn.midelia.app.SupportJobsTest.tap;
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
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;

/** J15 points, J16 invite, J18 character wishes (signed-in jobs). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrowthJobsTest {
    private final String name = "g" + UUID.randomUUID().toString().substring(0, 6);

    @Test
    public void checkInThenTheLedgerAndTopupRecordsShowThePoints() throws Exception {
        View screen = signedIn().getWindow().getDecorView();
        stub.StoreServer server = stub.StoreServer.get();
        long id = server.userId(name);
        server.points.manualTopup(id, 1000, 1000);
        assertTrue(AppHost.settle(() -> find(screen, "签到 +5") != null, 10000));
        tap(screen, "签到 +5");
        assertTrue(AppHost.settle(() -> AppHost.texts(screen).contains("今日已签到"), 10000));
        assertTrue(AppHost.texts(screen).contains("1005 积分"));
        assertEquals(List.of("checkin +5", "manual_credit +1000"), server.ledger(id));

        tap(screen, "积分明细 ›");
        View ledger = top();
        assertTrue(AppHost.settle(() -> AppHost.texts(ledger).containsAll(List.of("每日签到", "+5", "客服充值", "+1000")), 10000));
        tap(ledger, "关闭积分明细");
        tap(screen, "积分充值");
        tap(top(), "充值记录");
        View records = top();
        assertTrue(AppHost.settle(() -> AppHost.texts(records).contains("+1000 积分 · ¥10.00"), 10000));
    }

    @Test
    public void inviteAfterBindingAPhoneSharesTheCodeLinkPosterAndRecords() throws Exception {
        Activity activity = signedIn();
        View screen = activity.getWindow().getDecorView();
        stub.StoreServer server = stub.StoreServer.get();
        tap(screen, "分享邀请");
        tap(top(), "去绑定");
        View bind = top();
        String phone = "139" + String.format("%08d", (long) (Math.random() * 1e8));
        type(bind, "手机号", phone);
        tap(bind, "获取短信验证码");
        assertTrue(AppHost.settle(() -> server.lastSmsCode("+86" + phone) != null, 10000));
        type(bind, "4位验证码", server.lastSmsCode("+86" + phone));
        tap(bind, "验证并绑定");
        String code = server.inviteCode(server.userId(name));
        assertTrue(AppHost.settle(() -> find(top(), code) != null, 15000));
        View invite = top();

        tap(invite, "复制邀请码");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(invite, "链接分享");
        Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://invite.example/invite/" + code));

        tap(invite, "二维码分享");
        assertTrue(AppHost.settle(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000));
        Intent poster = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = poster.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(uri.toString().matches("content://cn\\.midelia\\.app\\.invite-share/poster/[0-9a-f]{32}\\.png"));
        ContentResolver resolver = activity.getContentResolver();
        assertEquals("image/png", resolver.getType(uri));
        long size;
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
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));

        tap(invite, "邀请记录 ›");
        assertTrue(AppHost.settle(() -> AppHost.texts(top()).contains("还没有邀请记录"), 10000));
    }

    @Test
    public void aWishNeedsANameAndOnceSubmittedIsListed() throws Exception {
        View screen = signedIn().getWindow().getDecorView();
        tap(screen, "角色上架建议");
        View sheet = top();
        tap(sheet, "提交建议");
        assertTrue(AppHost.texts(sheet).contains("请填写角色名称，最多60个字符"));
        type(sheet, "角色名称", "云中君");
        tap(sheet, "提交建议");
        assertTrue(AppHost.settle(() -> AppHost.texts(sheet).stream().anyMatch(text -> text.matches("已提交建议，.* 后可再提交")), 10000));
        tap(sheet, "我的建议");
        assertTrue(AppHost.settle(() -> AppHost.texts(sheet).contains("云中君"), 10000));
        assertEquals(List.of("云中君"), stub.StoreServer.get().wishes(stub.StoreServer.get().userId(name)));
    }

    private Activity signedIn() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        AppHost.signUp(app, name, "secret77");
        return app.get();
    }

    private static View top() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void type(View root, String hint, String text) {
        View field = find(root, hint);
        assertNotNull("no field " + hint, field);
        ((TextView) field).setText(text);
    }
}
