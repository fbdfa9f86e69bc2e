/*
 * Checks whether a system download's link still answers, without downloading it again. check shows
 * a progress dialog, then on one worker thread reads the task's address and status from
 * DownloadManager, probes the address with a one-byte ranged GET, reads the status again, and
 * posts a result dialog to the main thread. A generation token is bumped by each check and by
 * cancel, so probe aborts between steps and a stale result never shows. activeConnection lets
 * cancel close an in-flight request from the main thread.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DownloadConnection {
    private final Activity activity;
    private final DownloadManager manager;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker sets it and cancel reads it on the main thread.
     */
    private volatile HttpURLConnection activeConnection;
    private volatile int generation;
    private volatile boolean destroyed;
    private AlertDialog progress;
    private AlertDialog result;
    DownloadConnection(Activity activity, DownloadManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    /** Checks a system download's link with a one-byte probe and reports the outcome. */
    void check(long id) {
        // Non-positive ids and a second check while the progress dialog is showing are ignored.
        if (destroyed || activity.isFinishing() || id <= 0 || progress != null && progress.isShowing()) return;
        // The token taken here identifies this check; the cookies are read on the calling thread
        // before the hand-off.
        int token = ++generation; String rawCookies = CookieManager.getInstance().getCookie("https://comic-store.example/");
        progress = new AlertDialog.Builder(activity).setTitle("检查下载连接")
                .setMessage("正在核对文件链接和系统任务，不会重新下载文件")
                .setNegativeButton("取消", (dialog, i) -> cancel()).create();
        // Dismissing with back or an outside tap also invalidates the probe.
        progress.setOnCancelListener(dialog -> cancel());
        progress.show();
        worker.execute(() -> {
            String title = "下载已经完成。回到下载记录，点“打开”即可选择解压工具";
            String message = title; boolean offerSystem = false;
            try {
                String address; int systemStatus;
                try (Cursor cursor = manager.query(new DownloadManager.Query()
                        .setFilterById(id))) {
                    // The "uri" and "status" columns are the DownloadManager URI and status
                    // columns. A missing row gives a null address and status 0.
                    address = cursor != null && cursor.moveToFirst()
                            ? cursor.getString(cursor.getColumnIndexOrThrow("uri")) : null;
                    systemStatus = cursor != null && cursor.moveToFirst()
                            ? cursor.getInt(cursor.getColumnIndexOrThrow("status")) : 0;
                }
                // The cases are checked in this order: task gone, already finished, address not
                // allowed for probing, and only then a network probe.
                if (address == null) message = "系统中已找不到这条任务。可回订单查看下载入口，无需重新购买";
                else if (systemStatus == DownloadManager.STATUS_SUCCESSFUL) message = title;
                else if (!DownloadConnectionPolicy.allowed(address)) message = "这条记录不支持连接检查。请回到订单，使用网站提供的下载入口";
                else {
                    int code = probe(address, rawCookies, token);
                    // The status is read again because the system task may have moved on during
                    // the probe, which can take several timeouts.
                    try (Cursor latest = manager.query(new DownloadManager.Query().setFilterById(id))) {
                        if (latest != null && latest.moveToFirst())
                            systemStatus = latest.getInt(latest.getColumnIndexOrThrow("status"));
                    }
                    message = DownloadConnectionPolicy.message(code, systemStatus);
                    // The system downloads button is offered only when the link answered 200 or
                    // 206 and the task is neither finished nor running; probe's negative codes
                    // never qualify.
                    offerSystem = (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL)
                            && systemStatus != DownloadManager.STATUS_SUCCESSFUL
                            && systemStatus != DownloadManager.STATUS_RUNNING;
                }
            } catch (SocketTimeoutException timeout) {
                // A connect or read timeout from probe.
                message = "连接检查超时。请切换网络后再试；原下载任务没有被删除";
            } catch (Exception connectionFailure) {
                // Any other failure lands here, including the InterruptedException and
                // SecurityException thrown by probe.
                message = "这次未能连上文件服务器。请检查网络后重试；原下载任务没有被删除，无需重复购买";
            }
            String finalMessage = message; boolean finalOfferSystem = offerSystem;
            // A task that finished at any point during the check overrides the message and hides
            // the system button.
            try (Cursor completed = manager.query(new DownloadManager.Query().setFilterById(id))) {
                if (completed != null && completed.moveToFirst() && completed.getInt(
                        completed.getColumnIndexOrThrow("status")) == DownloadManager.STATUS_SUCCESSFUL) {
                    finalMessage = title; finalOfferSystem = false;
                }
            } catch (Exception ignored) {}
            String shownMessage = finalMessage; boolean shownOfferSystem = finalOfferSystem;
            ui.post(() -> {
                // A cancelled or superseded check has a different token, so its result is silently
                // dropped.
                if (destroyed || token != generation || activity.isFinishing()) return;
                if (progress != null) progress.dismiss();
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("下载检查结果")
                        .setMessage(shownMessage).setPositiveButton("返回下载记录", null);
                if (shownOfferSystem) dialog.setNeutralButton("系统下载", (ignored, which) -> {
                    try { activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); }
                    catch (Exception e) {
                        new AlertDialog.Builder(activity).setMessage("手机未提供系统下载入口。可在系统设置中检查漫绘 AI 的联网及后台运行限制")
                                .setPositiveButton("知道了", null).show();
                    }
                });
                // Only one result dialog stays open; a previous one is closed first.
                if (result != null) result.dismiss();
                result = dialog.create();
                result.show();
            });
        });
    }
    /** Follows at most three redirects, reads one byte, and immediately closes. */
    private int probe(String address, String cookies, int token) throws Exception {
        URL current = new URL(address);
        // Hop 0 is the original request. A fourth redirect ends the loop and returns -3.
        for (int hop = 0; hop <= 3; hop++) {
            if (destroyed || token != generation) throw new InterruptedException();
            // Redirect targets must pass the same address rule as the first URL.
            if (!DownloadConnectionPolicy.allowed(current.toString())) throw new SecurityException();
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Published so that cancel can disconnect it from another thread.
            activeConnection = connection;
            try {
                if (destroyed || token != generation) throw new InterruptedException();
                connection.setRequestMethod("GET");
                // Redirects are followed by hand, so each hop can be checked before it is
                // requested.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(6_000);
                connection.setUseCaches(false);
                // Asks for only the first byte; a server that ignores ranges answers 200 with the
                // whole body, of which only one byte is read.
                connection.setRequestProperty("Range", "bytes=0-0");
                connection.setRequestProperty("User-Agent", "ManhuiAndroid/0.11 DownloadCheck");
                // Asks for no compression, so the byte read is raw file content.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Cookies go only to first-party addresses.
                if (DownloadConnectionPolicy.firstParty(current.toString()) && cookies != null && !cookies.isEmpty())
                    connection.setRequestProperty("Cookie", cookies);
                if (destroyed || token != generation) throw new InterruptedException();
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) return code;
                    // A relative Location is resolved against the current URL.
                    current = new URL(current, next);
                } else if (code == 200 || code == 206) {
                    String type = connection.getContentType();
                    // An HTML or JSON body is taken as an error or sign-in page rather than the
                    // file and returns -2.
                    if (type != null && (type.toLowerCase(Locale.ROOT).contains("text/html")
                            || type.toLowerCase(Locale.ROOT).contains("application/json"))) return -2;
                    try (InputStream input = connection.getInputStream()) {
                        // A success answer with an empty body returns -1.
                        if (input.read() == -1) return -1;
                    }
                    return code;
                } else return code;
            } finally {
                connection.disconnect();
                // The field is cleared only if no newer connection has replaced it.
                if (activeConnection == connection) activeConnection = null;
            }
        }
        return -3;
    }
    /** Invalidates the current probe, closes its connection and dismisses the dialogs. */
    void cancel() {
        // Bumping the generation makes probe throw at its next check and makes the worker's result
        // post return early.
        ++generation; HttpURLConnection active = activeConnection;
        if (active != null) {
            // disconnect runs on a separate daemon thread, so the main thread never waits for the
            // connection to close.
            Thread closeThread = new Thread(active::disconnect, "download-check-close");
            closeThread.setDaemon(true);
            closeThread.start();
        }
        if (progress != null) progress.dismiss();
        if (result != null) result.dismiss();
    }
    /** Stops all pending callbacks and background work. */
    void destroy() {
        // Set before cancel, so a worker between steps sees destroyed as well as the changed
        // generation.
        destroyed = true;
        cancel();
        ui.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a running check and drops queued ones.
        worker.shutdownNow();
    }
}
