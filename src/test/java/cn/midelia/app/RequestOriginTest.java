package cn.midelia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every request the app builds passes the check that carries it. */
@RunWith(RobolectricTestRunner.class)
public class RequestOriginTest {
    private static final String ID = "0123abcd-0123-4567-89ab-0123456789ab";

    /** Records the URLs handed to the catalog, support-contact and release transports. */
    private static final class Recorder
            implements NativeCatalog.Transport, NativeSupportContacts.Source, NativeUpdates.Transport {
        final List<String> urls = new ArrayList<>();
        @Override public String read(String url, AppNetworkBridge.NativeReply reply) { urls.add(url); return "t"; }
        @Override public String read(String url, NativeUpdates.Transport.Reply reply) {
            urls.add(url); reply.complete(null, "offline"); return null;
        }
        @Override public void cancel(String token) {}
        @Override public void close() {}
    }

    @Test
    public void storeRequestsPassTheBridgeAllowlist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppNetworkBridge bridge = new AppNetworkBridge(null);
        // requestNative returns a token only for a URL that AppConnectionRoute.allowed accepted.
        assertNotNull(new NativeSessionRequests(bridge).request("me", null, () -> true, (status, body, error) -> {}));
        bridge.close();
        Recorder recorder = new Recorder();
        NativeAccountRequests account = new NativeAccountRequests(null, owner -> {},
                url -> { recorder.urls.add(url); throw new IllegalStateException(); });
        account.account(1, true);
        account.request("/api/orders", "GET", null, (body, error) -> {});
        assertTrue(AppConnectionRoute.allowed(recorder.urls.get(0), "GET"));
        new NativeCartProductRequests(recorder).read("/api/catalog?ids=" + ID, (json, failure) -> {});
        new NativeCatalog(context, recorder, replaced -> {}).start("", "image", "default");
        new NativeSupportContacts(context, recorder).refresh();
        // Catalog and contacts read their disk caches first.
        for (int i = 0; i < 300 && recorder.urls.size() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(recorder.urls.toString(), recorder.urls.size() == 4);
        for (String url : recorder.urls.subList(1, 4)) assertTrue(url, AppConnectionRoute.publicRead(url));
    }

    @Test
    public void releaseAndPreviewAddressesPassTheirChecks() {
        Recorder recorder = new Recorder();
        NativeUpdates updates = new NativeUpdates("stable", "1.0", 1, 35, recorder, new NativeUpdates.Cache() {
            @Override public void load(String channel, Loaded loaded) {}
            @Override public void save(String channel, JSONObject release) {}
            @Override public void close() {}
        }, null);
        updates.start();
        updates.open();
        // The failed release read falls back to the backup metadata.
        String release = recorder.urls.get(0);
        assertTrue(PublicUpdateRecoveryPolicy.allowed("GET", recorder.urls.get(1)));
        assertTrue(AppConnectionRoute.publicRead(release));
        AppNetworkBridge bridge = new AppNetworkBridge(null);
        bridge.close();
        String[] error = {null};
        // Any other release URL is refused with "不支持的更新入口" before it reaches the bridge.
        new NativeUpdateRequests(bridge).read(release, (value, failure) -> error[0] = failure);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(error[0]);
        assertNotNull(PreviewDiskCache.key(NativeFeedPolicy.previewAddress("/api/preview/preview/" + ID + ".jpg")));
    }
}
