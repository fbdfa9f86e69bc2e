package cn.midelia.app;

import static cn.midelia.app.AppHost.see;
import static cn.midelia.app.AppHost.tab;
import static cn.midelia.app.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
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
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
    /**
     * Created on the first started intent and reused for later ones.
     */
    private ServiceController<DirectDownloadService> service;
    /**
     * Start id passed to onStartCommand; it keeps rising across calls.
     */
    private int starts;

    @Test
    public void ordersListRefreshCleanExpiredAndHideUnpaid() throws Exception {
        app = AppHost.launch();
        tab("订单");
        tap("我的订单");
        see("登录后查看你的订单");
        long user = signUp();
        // Adds an unpaid order beside the work the user will redeem.
        stub.Orders.addUnpaid(user, "b37b5b62-dc86-4ef0-abbb-190605c2fa96");
        redeem(user, "竹林剑客");
        see("兑换成功，可下载");
        tap("刷新订单");
        see("已核对");
        see("等待付款");
        see("在线付款已暂停。如已扣款，请联系微信客服核对");
        tap("删除订单");
        see("删除这条未付款订单？");
        tap("确定");
        see("订单已从列表移除");
        // Only the redeemed work is still listed on the server.
        assertEquals(List.of("竹林剑客"), stub.Orders.listed(user));
        // Ends the user's download tickets so the order shows as expired on refresh.
        stub.Orders.endTickets(user);
        tap("刷新订单");
        see("暂无进行中订单 · 已保存文件仍可用");
        tap("过期订单");
        see("链接已到期");
        tap("批量清理");
        tap("竹林剑客");
        tap("清理 1 条");
        see("清理所选 1 条已过期订单？");
        tap("确定");
        see("已清理 1 条");
        assertEquals(List.of(), stub.Orders.listed(user));
    }

    @Test
    public void downloadToPhone() throws Exception {
        app = AppHost.launch();
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        redeem(signUp(), "竹林剑客");
        tap("获取下载链接");
        see("下载链接已获取");
        tap("复制密码");
        see("解压密码已复制");
        String password = clipboard();
        tap("下载 ZIP");
        tap("使用浏览器下载");
        see("已打开浏览器，请在浏览器查看下载进度");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets a file address of two 32-hex-digit segments ending in .zip.
        assertTrue(browser.getDataString().matches("https://files\\.example/files/[0-9a-f]{32}/[0-9a-f]{32}\\.zip"));
        tap("再次下载");
        tap("下载到手机");
        startServices();
        see("已完成 · 小于 1 KB");
        // The first insert gets id 1.
        ContentValues row = media.rows.get(1L);
        assertEquals("Download/漫绘AI", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The service marks the file as no longer pending once it is written.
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
        // Decoding as ISO-8859-1 maps each byte to one character, so the bytes after the zip can
        // be matched as text.
        assertTrue(new String(file, StandardCharsets.ISO_8859_1).endsWith("password: " + password));
    }

    @Test
    public void downloadsPageCancelRetryOpenSearchDelete() throws Exception {
        app = AppHost.launch();
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        redeem(signUp(), "竹林剑客");
        tap("获取下载链接");
        tap("下载 ZIP");
        tap("下载到手机");
        // The download waits to start because the service has not run yet.
        see("等待开始 · 获取中");
        tap("取消");
        see("取消这次下载？");
        tap("取消下载");
        see("已取消 · 未知");
        // Runs the start queued before the cancel, then the retry's start, after which the
        // download completes.
        startServices();
        tap("重试");
        startServices();
        see("已完成 · 小于 1 KB");
        tap("打开");
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Opening points at the row the service inserted.
        assertEquals("content://media/external_primary/downloads/1", open.getDataString());
        assertEquals("application/zip", open.getType());
        EditText search = AppHost.field("搜索作品名称或文件名");
        search.setText("剑客");
        see("匹配 1 / 共 1 条");
        search.setText("海潮");
        see("没有找到相关下载记录");
        search.setText("");
        tap("多选");
        tap("竹林剑客");
        tap("删除 1 条记录");
        see("删除 1 条记录？");
        // Ticks the option that also removes the file on the phone.
        tap(view -> "download-confirm-files".equals(view.getTag()));
        tap("删除记录");
        see("已删除 1 条记录，清理 1 个本机文件");
        see("暂无记录");
        // Deleting with the files option removed the media row too.
        assertTrue(media.rows.isEmpty());
        // A download the system kept from before: this host numbers them from 0, a device from 1.
        DownloadManager system = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // Enqueues and removes one request so that the kept download gets a nonzero id.
        system.remove(system.enqueue(new DownloadManager.Request(Uri.parse("https://store.example/downloads/old.zip"))));
        DownloadManager.Request old = new DownloadManager.Request(Uri.parse("https://store.example/downloads/old.zip"))
                .setTitle("旧版下载.zip").setDestinationUri(Uri.parse("file:///sdcard/Download/old.zip"));
        // The status is set before enqueueing, so the system reports the download as already
        // finished.
        shadowOf(old).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        system.enqueue(old);
        tab("首页");
        // Leaving the tab and coming back reloads the list, which now includes the system's
        // download.
        tab("下载记录");
        see("旧版下载.zip");
    }

    @Test
    public void unpackGuideHandsOffToBrowserAndCopiesPcLink() throws Exception {
        app = AppHost.launch();
        tab("下载记录");
        tap("解压指南");
        tap("复制电脑链接");
        assertEquals("下载链接已复制，可在电脑浏览器打开", ShadowToast.getTextOfLatestToast());
        assertEquals("https://app-vendor.example/downloads/unzip-windows.exe", clipboard());
        tap("前往浏览器");
        // Going to the browser asks first, naming the app and its size.
        see("即将打开手机浏览器下载 解压专家（59.7 MB）。完成后由你确认安装");
        tap("确定");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://store.example/downloads/unzip-android.apk", browser.getDataString());
    }

    private static String clipboard() {
        // Text of the first item of the primary clip; the test expects something copied.
        return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The system starts the download service for each start the app asked for, as a device does. */
    private void startServices() {
        // Drains every service start the app asked for, creating the service once and passing each
        // intent on with the next start id.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(DirectDownloadService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++starts);
        }
        // A fixed 300 ms for work the service posted to run.
        AppHost.settle(() -> false, 300);
    }

    /** MediaStore's downloads collection as a device keeps it: rows with their files (what the service uses). */
    public static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Insertion-ordered rows, left open to the tests for assertions.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        private final Map<Long, File> files = new HashMap<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids count the files map, which delete never shrinks, so a new row never reuses a
            // deleted id.
            long id = files.size() + 1;
            ContentValues row = new ContentValues(values);
            // Fills the owner and trashed columns as the device would, since the service reads
            // them back.
            row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
            row.put(MediaStore.MediaColumns.IS_TRASHED, 0);
            rows.put(id, row);
            // Each row's bytes live in a file in the cache directory.
            files.put(id, new File(getContext().getCacheDir(), "media-" + id));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // An unknown id gives an empty cursor; columns the row lacks come back null.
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
            // Returns 1 when the row exists, else 0, as a device reports changed rows.
            return row == null ? 0 : 1;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            // Only the row is removed; its file stays.
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // The type stored at insert is what the open intent reports.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A deleted row cannot be opened even though its file remains.
            if (!rows.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(files.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** Registers a fresh user and returns the user's id in the stand-in. */
    private long signUp() throws Exception {
        // A random six-character name after "o" keeps each sign-up unique.
        return AppHost.signUp(app, "o" + UUID.randomUUID().toString().substring(0, 6), "secret77");
    }

    /** Customer service credits points; the user redeems the product from its detail page and lands on 我的订单. */
    private static void redeem(long user, String product) throws Exception {
        // Credits 5000 points so the redemption can be paid.
        stub.StoreServer.get().points.manualTopup(user, 5000, 5000);
        tab("首页");
        tap(product);
        tap("积分兑换");
        see("确认积分兑换");
        // The confirm button is found by tag.
        tap(view -> "confirmation-accept".equals(view.getTag()));
        // The redemption ends on the order page showing the button to get the download link.
        see("获取下载链接");
    }
}
