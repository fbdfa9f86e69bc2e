/*
 * Implements the record source by loading a fixed HTTPS address in a hidden WebView, serving that
 * page locally and running the snapshot script in it to read browser storage as JSON. Reads are
 * refused unless the quiesced supplier reports true. Up to eight reads can wait at once, and each
 * has a 10-second timeout. The WebView is created on demand, destroyed when the last read
 * finishes, and a generation counter makes callbacks from a released WebView return early. Page
 * errors, renderer loss or a change in the quiesced state reset the reader and fail every pending
 * read.
 */
package cn.midelia.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativeLegacyReader
    implements NativeLegacyImport.Source
{
    private static final String BASE =
        "https://shop.example/app/1.0.2/native-migration/";

    /**
     * One pending request. started keeps evaluate from running its script twice.
     */
    private static final class Read
    {
        final long owner;
        final Reply reply;
        Runnable timeout;
        boolean started;

        Read(long owner, Reply reply)
        {
            this.owner = owner;
            this.reply = reply;
        }
    }

    private final Activity activity;
    private final BooleanSupplier quiesced;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Read> reads = new ArrayList<>();
    private WebView reader;
    private boolean ready;
    private boolean closed;
    private long generation;

    NativeLegacyReader(Activity host, BooleanSupplier legacyReady)
    {
        activity = host;
        quiesced = legacyReady;
    }

    @Override
    public void read(long owner, Reply reply)
    {
        // Refuses while closed, while the legacy page is not quiesced, or while the activity is
        // finishing.
        if (closed || !quiesced.getAsBoolean() || activity.isFinishing()) {
            reply.complete(null, "原页面尚未完成交接，原数据已保留");
            return;
        }

        try {
            NativeLegacySnapshot.owner(owner);
        } catch (RuntimeException e) {
            reply.complete(null, "原记录账号无效");
            return;
        }

        // Caps pending reads at eight.
        if (reads.size() >= 8) {
            reply.complete(null, "原记录正在读取，请稍后重试");
            return;
        }

        Read read = new Read(owner, reply);
        reads.add(read);
        // A timeout fails only this read. finish ignores it if the read has already been answered.
        read.timeout = () -> finish(read, null, "原记录读取未完成，请重试");
        ui.postDelayed(read.timeout, 10_000L);

        // If the page is ready the read is evaluated now. Otherwise onPageFinished evaluates every
        // queued read.
        try {
            if (reader == null) {
                open();
            }
            if (ready) {
                evaluate(read);
            }
        } catch (RuntimeException e) {
            // A failure here fails every pending read, including this one.
            reset("原记录暂不可读，原数据已保留");
        }
    }

    private void open()
    {
        reader = new WebView(activity);
        ready = false;
        // epoch ties this client's callbacks to this WebView instance.
        long epoch = ++generation;
        WebSettings settings = reader.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Network loads are blocked, so the page content comes only from shouldInterceptRequest.
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        reader.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error)
            {
                if (request.isForMainFrame() && reader == view) {
                    reset("原记录读取页面未能打开，原数据已保留");
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request)
            {
                // Anything other than a main-frame GET of BASE gets an empty 403 response. BASE
                // itself gets a tiny HTML page whose policy allows no resources, so the script
                // runs under that origin's storage.
                if (!request.isForMainFrame() ||
                    !"GET".equals(request.getMethod()) ||
                    !BASE.equals(request.getUrl().toString())) {
                    return new WebResourceResponse(
                        "text/plain", "UTF-8", 403, "Blocked",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                return new WebResourceResponse(
                    "text/html", "UTF-8", 200, "OK",
                    Collections.singletonMap("Content-Security-Policy", "default-src 'none'"),
                    new ByteArrayInputStream("<!doctype html><title>Local records</title>"
                        .getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Cancels every navigation away from the loaded page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Ignores load events from a released WebView, an older generation, or any other
                // URL.
                if (closed || reader != view || generation != epoch || !BASE.equals(url)) {
                    return;
                }
                if (!quiesced.getAsBoolean()) {
                    reset("原页面交接状态已变化，原数据已保留");
                    return;
                }
                ready = true;
                // Iterates a copy, because evaluate can reset and empty reads.
                for (Read read : new ArrayList<>(reads)) {
                    evaluate(read);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
            {
                if (reader == view) {
                    reset("原记录读取中断，原数据已保留");
                }
                // Returning true tells the framework the renderer loss was handled. The reset has
                // already destroyed the WebView.
                return true;
            }
        });
        reader.loadUrl(BASE);
    }

    private void evaluate(Read read)
    {
        // Runs the script at most once per read, and only while the page is ready and the read is
        // still pending.
        if (closed || !ready || read.started || !reads.contains(read)) {
            return;
        }
        if (!quiesced.getAsBoolean()) {
            reset("原页面尚未停止写入，原数据已保留");
            return;
        }
        read.started = true;
        // Captured so that a result from a WebView released in the meantime is dropped.
        long epoch = generation;
        try {
            reader.evaluateJavascript(NativeLegacySnapshot.script(read.owner), value -> {
                if (closed || generation != epoch || !reads.contains(read)) {
                    return;
                }
                if (!quiesced.getAsBoolean()) {
                    reset("原页面交接状态已变化，原数据已保留");
                    return;
                }
                JSONObject root = null;
                String error = "原记录读取不完整，原数据已保留";
                try {
                    // The JSON text may be up to 131072 characters longer than MAX_CHARS; a null
                    // or larger value counts as unreadable.
                    if (value == null ||
                        value.length() > NativeLegacySnapshot.MAX_CHARS + 131_072) {
                        throw new IOException();
                    }
                    root = new JSONObject(value);
                    // error stays set unless parsing succeeds.
                    error = null;
                } catch (Exception ignored) {
                }
                finish(read, root, error);
            });
        } catch (RuntimeException e) {
            finish(read, null, "原记录暂不可读，原数据已保留");
        }
    }

    private void finish(Read read, JSONObject result, String error)
    {
        // The removal check makes finish idempotent across the timeout, the script result and a
        // reset.
        if (!reads.remove(read)) {
            return;
        }
        ui.removeCallbacks(read.timeout);
        // The WebView is released before the reply, so a reply that starts a new read opens a
        // fresh WebView.
        if (reads.isEmpty()) {
            releaseReader();
        }
        read.reply.complete(result, error);
    }

    private void releaseReader()
    {
        // Bumping generation makes pending load and script callbacks from the old WebView return
        // early.
        generation++;
        ready = false;
        WebView victim = reader;
        reader = null;
        if (victim != null) {
            try {
                victim.stopLoading();
            } catch (RuntimeException ignored) {
            }
            try {
                victim.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void reset(String error)
    {
        releaseReader();
        for (Read read : new ArrayList<>(reads)) {
            finish(read, null, error);
        }
    }

    @Override
    public void close()
    {
        if (closed) {
            return;
        }
        closed = true;
        reset("原记录读取已关闭");
        // Clears anything still posted on the handler after every read has been failed.
        ui.removeCallbacksAndMessages(null);
    }
}
