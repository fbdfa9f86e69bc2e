/*
 * Drives NativeUpdates through a Transport that records each URL and reply, completing replies by
 * hand to show which source a check reads and which state it ends in. The stable channel reads the
 * store API first and turns to a mirror when that gives no release or fails; the test channel
 * reads once. validate is then tried alone on one-field changes to a valid release. JUnit builds a
 * fresh instance per test method, so urls and replies start empty, but reply indexes keep counting
 * across the checks within one method.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeUpdatesTest {
    private final List<String> urls = new ArrayList<>();
    private final List<NativeUpdates.Transport.Reply> replies = new ArrayList<>();

    @Test
    public void stableFallsBackToTheMirrorAndComparesVersions() throws Exception {
        NativeUpdates updates = check("stable");
        // The mirror's JSON is the release itself, not wrapped under a release key.
        replies.get(0).complete(new JSONObject().put("release", JSONObject.NULL), null);
        replies.get(1).complete(release("stable", 103, 36), null);
        assertEquals(List.of("https://store.example/api/app-release?channel=stable",
                "https://updates.example/downloads/app-release.json"), urls);
        // Code 103 beats the installed 102, but minSdk 36 is above the 35 given to the
        // constructor, so the state is unsupported, not available.
        assertEquals("unsupported", updates.state());
        // Each passes the check of the transport that carries it: the bridge's allowlist, or the fallback's own.
        assertTrue(AppConnectionRoute.publicRead(urls.get(0)));
        assertTrue(PublicUpdateRecoveryPolicy.allowed("GET", urls.get(1)));
        AppNetworkBridge bridge = new AppNetworkBridge(null);
        bridge.close();
        String[] refused = {null};   // a release URL the requests do not know is refused before the bridge
        new NativeUpdateRequests(bridge).read(urls.get(0), (value, failure) -> refused[0] = failure);
        // Runs the work queued on the main looper so any callback from read has fired before
        // refused is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refused[0]);

        updates = check("stable");
        // A failed store read also falls through to the mirror, whose 102 equals the installed
        // code.
        replies.get(2).complete(null, "更新服务暂时不可用");
        replies.get(3).complete(release("stable", 102, 36), null);
        assertEquals("latest", updates.state());

        updates = check("test");
        replies.get(4).complete(new JSONObject().put("release", release("test", 103, 30)), null);
        assertEquals("available", updates.state());

        updates = check("test");
        replies.get(5).complete(new JSONObject().put("release", release("stable", 103, 30)), null);
        // A stable release on a test check fails validation and ends as error with no mirror read,
        // so four checks made six requests.
        assertEquals("error", updates.state());
        assertEquals(6, urls.size());
    }

    @Test
    public void validateRefusesReleasesThisAppCannotInstall() throws Exception {
        assertNull(NativeUpdates.validate(new JSONObject().put("release", JSONObject.NULL), "stable"));
        assertEquals(103L, NativeUpdates.validate(new JSONObject().put("release", release("stable", 103, 30)), "stable")
                .getLong("versionCode"));
        // Refused in turn: minSdk 29, enabled as a string, another package, a fractional
        // versionCode, a download on another host, a file name starting with a dot, and a
        // 41-character versionName.
        assertRefused(release("stable", 103, 29));
        assertRefused(release("stable", 103, 30).put("enabled", "true"));
        assertRefused(release("stable", 103, 30).put("packageName", "cn.midelia.other"));
        assertRefused(release("stable", 103, 30).put("versionCode", 103.5));
        assertRefused(release("stable", 103, 30).put("downloadUrl", "https://mirror.example/downloads/app.apk"));
        assertRefused(release("stable", 103, 30).put("downloadUrl", "https://store.example/downloads/.app.apk"));
        assertRefused(release("stable", 103, 30).put("versionName", "1".repeat(41)));
    }

    private NativeUpdates check(String channel) {
        // Installed as 1.0.2, code 102, with 35 as the SDK level minSdk is compared with; the
        // cache's load never calls back and save stores nothing, so each check rests on its
        // replies alone.
        NativeUpdates updates = new NativeUpdates(channel, "1.0.2", 102, 35, new NativeUpdates.Transport() {
            @Override public String read(String url, Reply reply) {
                urls.add(url);
                replies.add(reply);
                return "r" + urls.size();
            }
            @Override public void cancel(String token) {}
            @Override public void close() {}
        }, new NativeUpdates.Cache() {
            @Override public void load(String channel, Loaded loaded) {}
            @Override public void save(String channel, JSONObject release) {}
            @Override public void close() {}
        }, null);
        updates.start();
        updates.open();
        return updates;
    }

    private static JSONObject release(String channel, long code, int minSdk) throws Exception {
        return new JSONObject().put("enabled", true).put("packageName", "cn.midelia.app").put("channel", channel)
                .put("versionCode", code).put("versionName", "1.0." + (code - 100)).put("notes", "")
                .put("downloadUrl", "https://store.example/downloads/app-release.apk").put("minSdk", minSdk)
                .put("sizeBytes", 1024);
    }

    private static void assertRefused(JSONObject release) {
        try {
            NativeUpdates.validate(new JSONObject().put("release", release), "stable");
        } catch (Exception expected) {
            return;
        }
        throw new AssertionError("accepted " + release);
    }
}
