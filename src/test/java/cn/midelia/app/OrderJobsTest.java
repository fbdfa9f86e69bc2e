package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Orders and downloads: J8 orders, J9 download to the phone, J10 downloads page, J11 unpack guide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
public class OrderJobsTest {
    private ActivityController<MainActivity> app;
    private ServiceController<DirectDownloadService> service;
    private int starts;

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
        see("已核对");
        see("等待付款");
        see("在线付款已暂停。如已扣款，请联系微信客服核对");
        tapText("删除订单");
        see("删除这条未付款订单？");
        tapText("确定");
        see("订单已从列表移除");
        assertEquals(List.of("竹林剑客"), stub.Orders.listed(user));
        stub.Orders.endTickets(user);
        tapText("刷新订单");
        see("暂无进行中订单 · 已保存文件仍可用");
        tapText("过期订单");
        see("链接已到期");
        tapText("批量清理");
        tapText("竹林剑客");
        tapText("清理 1 条");
        see("清理所选 1 条已过期订单？");
        tapText("确定");
        see("已清理 1 条");
        assertEquals(List.of(), stub.Orders.listed(user));
    }

    @Test
    public void downloadToPhone() throws Exception {
        app = AppHost.launch();
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        redeem(signUp(), "竹林剑客");
        tapText("获取下载链接");
        see("下载链接已获取");
        tapText("复制密码");
        see("解压密码已复制");
        String password = clipboard();
        tapText("下载 ZIP");
        tapText("使用浏览器下载");
        see("已打开浏览器，请在浏览器查看下载进度");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().matches("https://files\\.example/files/[0-9a-f]{32}/[0-9a-f]{32}\\.zip"));
        tapText("再次下载");
        tapText("下载到手机");
        startServices();
        see("已完成 · 小于 1 KB");
        ContentValues row = media.rows.get(1L);
        assertEquals("Download/漫绘AI", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        byte[] file;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse("content://media/external_primary/downloads/1"))) {
            file = in.readAllBytes();
        }
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file), StandardCharsets.UTF_8)) {
            assertEquals("f133e20c-943b-4be8-b8ba-dd6fbf0cd235/README.txt", zip.getNextEntry().getName());
            assertEquals("竹林剑客\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(new String(file, StandardCharsets.ISO_8859_1).endsWith("password: " + password));
    }

    @Test
    public void downloadsPageCancelRetryOpenSearchDelete() throws Exception {
        app = AppHost.launch();
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        redeem(signUp(), "竹林剑客");
        tapText("获取下载链接");
        tapText("下载 ZIP");
        tapText("下载到手机");
        see("等待开始 · 获取中");
        tapText("取消");
        see("取消这次下载？");
        tapText("取消下载");
        see("已取消 · 未知");
        startServices();
        tapText("重试");
        startServices();
        see("已完成 · 小于 1 KB");
        tapText("打开");
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://media/external_primary/downloads/1", open.getDataString());
        assertEquals("application/zip", open.getType());
        EditText search = (EditText) find(view -> view instanceof EditText field
                && "搜索作品名称或文件名".contentEquals(String.valueOf(field.getHint())));
        search.setText("剑客");
        see("匹配 1 / 共 1 条");
        search.setText("海潮");
        see("没有找到相关下载记录");
        search.setText("");
        tapText("多选");
        tapText("竹林剑客");
        tapText("删除 1 条记录");
        see("删除 1 条记录？");
        tap(view -> "download-confirm-files".equals(view.getTag()));
        tapText("删除记录");
        see("已删除 1 条记录，清理 1 个本机文件");
        see("暂无记录");
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void unpackGuideHandsOffToBrowserAndCopiesPcLink() throws Exception {
        app = AppHost.launch();
        tab("下载记录");
        tapText("解压指南");
        tapText("复制电脑链接");
        assertEquals("下载链接已复制，可在电脑浏览器打开", ShadowToast.getTextOfLatestToast());
        assertEquals("https://app-vendor.example/downloads/unzip-windows.exe", clipboard());
        tapText("前往浏览器");
        see("即将打开手机浏览器下载 解压专家（59.7 MB）。完成后由你确认安装");
        tapText("确定");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://store.example/downloads/unzip-android.apk", browser.getDataString());
    }

    private static String clipboard() {
        return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The system starts the download service for each start the app asked for, as a device does. */
    private void startServices() throws InterruptedException {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(DirectDownloadService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++starts);
        }
        AppHost.settle(() -> false, 300);
    }

    /** MediaStore's downloads collection as a device keeps it: rows with their files (what the service uses). */
    public static final class MediaStoreStandIn extends ContentProvider {
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        private final Map<Long, File> files = new HashMap<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            long id = files.size() + 1;
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
            row.put(MediaStore.MediaColumns.IS_TRASHED, 0);
            rows.put(id, row);
            files.put(id, new File(getContext().getCacheDir(), "media-" + id));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row != null) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row != null) row.putAll(values);
            return row == null ? 0 : 1;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!rows.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Registers a fresh user, answers the old-shop reader and returns the user's id in the stand-in. */
    private long signUp() throws Exception {
        String name = "o" + UUID.randomUUID().toString().substring(0, 6);
        AppHost.signUp(app, name, "secret77");
        long user = stub.StoreServer.get().userId(name);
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

    private static List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (View root : AppHost.windows()) texts.addAll(AppHost.texts(root));
        return texts;
    }

    private static View find(Predicate<View> test) {
        for (View root : AppHost.windows()) {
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
        if (!AppHost.settle(() -> find(text(value)) != null, 15000)) throw new AssertionError("no " + value + " in " + shown());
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
        if (view == null) throw new AssertionError("nothing to tap in " + shown());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        AppHost.settle(() -> false, 300);
    }
}
