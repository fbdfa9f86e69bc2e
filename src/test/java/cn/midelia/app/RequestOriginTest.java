/*
 * Captures the URLs that the session, account, cart product, catalog and support-contact request
 * builders produce and checks each against the route rule its transport applies:
 * AppConnectionRoute.allowed for the account request and publicRead for the three read-only ones.
 * Recorder is the transport for the last three, so its list holds every URL checked after the
 * session request.
 */
package cn.midelia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every request the app builds passes the check that carries it. */
@RunWith(RobolectricTestRunner.class)
public class RequestOriginTest {
    /**
     * A UUID-shaped product id for the cart product URL.
     */
    private static final String ID = "0123abcd-0123-4567-89ab-0123456789ab";

    /** Records the URLs handed to the catalog and support-contact transports. */
    private static final class Recorder implements NativeCatalog.Transport, NativeSupportContacts.Source {
        final List<String> urls = new ArrayList<>();
        @Override public String read(String url, AppNetworkBridge.NativeReply reply) { urls.add(url); return "t"; }
        @Override public void cancel(String token) {}
    }

    @Test
    public void storeRequestsPassTheBridgeAllowlist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppNetworkBridge bridge = new AppNetworkBridge(null);
        // requestNative returns a token only for a URL that AppConnectionRoute.allowed accepted.
        assertNotNull(new NativeSessionRequests(bridge).request("me", null, () -> true, (status, body, error) -> {}));
        bridge.close();
        Recorder recorder = new Recorder();
        // The account transport records the URL and then throws, so the request fails once its URL
        // is taken.
        NativeAccountRequests account = new NativeAccountRequests(null, owner -> {},
                url -> { recorder.urls.add(url); throw new IllegalStateException(); });
        account.account(1, true);
        account.request("/api/orders", "GET", null, (body, error) -> {});
        assertTrue(AppConnectionRoute.allowed(recorder.urls.get(0), "GET"));
        new NativeCartProductRequests(recorder).read("/api/catalog?ids=" + ID, (json, failure) -> {});
        new NativeCatalog(context, recorder, replaced -> {}).start("", "image", "default");
        new NativeSupportContacts(context, recorder).refresh();
        // Catalog and contacts read their disk caches first.
        assertTrue(recorder.urls.toString(), AppHost.settle(() -> recorder.urls.size() == 4, 20000));
        // Index 0 is the account URL checked above; the cart, catalog and contact URLs follow from
        // index 1 in whatever order they arrived.
        for (String url : recorder.urls.subList(1, 4)) assertTrue(url, AppConnectionRoute.publicRead(url));
    }
}
