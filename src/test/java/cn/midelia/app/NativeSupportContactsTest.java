/*
 * Checks NativeSupportContacts two ways: parse gets hand-built contact JSON to show what it
 * accepts, drops or refuses, and a full instance runs against a seeded cache file and a recording
 * Source to show what a refresh sends and how it treats a reply that only echoes the revision.
 * Each parse case changes one field of the valid baseline that contact builds.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSupportContactsTest {
    /**
     * Sixty-four lowercase letters, the revision the cases start from; the same run in upper case
     * is refused below.
     */
    private static final String OLD = "a".repeat(64);

    @Test
    public void parseChecksRevisionAccountsAndTheBundledQr() throws Exception {
        NativeSupportContacts.Snapshot parsed = NativeSupportContacts.parse(contact(OLD, "10000001", true, "example_support"));
        assertEquals("10000001", parsed.qq.id);
        assertTrue(parsed.qq.bundledQr);
        JSONObject qqOff = contact(OLD, "10000001", true, "example_support");
        qqOff.getJSONObject("qq").put("enabled", false);
        // A disabled channel is kept and parsed, not refused, while the other channel stays
        // enabled.
        assertFalse(NativeSupportContacts.parse(qqOff).qq.enabled);
        JSONObject badQr = contact(OLD, "10000001", false, "example_support");
        badQr.getJSONObject("wechat").put("qr", "bm90IGFuIGltYWdlIGF0IGFsbA==");
        // A wechat qr that parse cannot use becomes null, while the rest of that entry, such as
        // its id, is kept.
        assertNull(NativeSupportContacts.parse(badQr).wechat.qr);
        assertEquals("example_support", NativeSupportContacts.parse(badQr).wechat.id);

        assertRejected(contact("A".repeat(64), "10000001", false, "example_support"));
        // Refused in turn: a qq id with a leading zero, a wechat id that starts with a digit, and
        // a bundled QR paired with a qq id other than 10000001.
        assertRejected(contact(OLD, "0123456", false, "example_support"));
        assertRejected(contact(OLD, "10000001", false, "1support"));
        assertRejected(contact(OLD, "20000002", true, "example_support"));
        JSONObject textFlag = contact(OLD, "10000001", false, "example_support");
        textFlag.getJSONObject("qq").put("enabled", "true");
        assertRejected(textFlag);
        JSONObject none = contact(OLD, "10000001", false, "example_support");
        none.getJSONObject("qq").put("enabled", false);
        none.getJSONObject("wechat").put("enabled", false);
        assertRejected(none);
    }

    @Test
    public void sendsTheCachedRevisionAndKeepsTheContactsWhenTheServerEchoesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cache = new File(context.getFilesDir(), "support-contact-v1.json");
        Files.write(cache.toPath(), new JSONObject()
                .put("checkedAt", 0).put("contact", contact(OLD, "10000001", false, "example_support"))
                .toString().getBytes(StandardCharsets.UTF_8));
        List<String> urls = new ArrayList<>();
        List<AppNetworkBridge.NativeReply> replies = new ArrayList<>();
        // The Source only records each URL and reply and returns tokens t1, t2 and so on; nothing
        // is answered until the test completes a reply.
        NativeSupportContacts contacts = new NativeSupportContacts(context, new NativeSupportContacts.Source() {
            @Override public String read(String url, AppNetworkBridge.NativeReply reply) {
                urls.add(url);
                replies.add(reply);
                return "t" + urls.size();
            }
            @Override public void cancel(String token) {}
        });
        int[] changes = new int[1];
        contacts.onChanged(() -> changes[0]++);
        contacts.refresh();
        // The request arrives after the cache is read, so the test waits for it; by then the
        // listener has fired exactly once.
        assertTrue(AppHost.settle(() -> urls.size() == 1, 20000));
        assertEquals("https://store.example/api/support/contact?revision=" + OLD, urls.get(0));
        assertEquals(1, changes[0]);

        // A 200 whose body string holds only the revision that was sent, telling the client its
        // cached contacts are still current.
        replies.get(0).complete(new JSONObject().put("status", 200)
                .put("body", new JSONObject().put("revision", OLD).toString()), null);
        // checkedAt rising above 0 is the sign the reply was handled; the file is polled, and a
        // failed read or parse counts as not yet.
        assertTrue("the check is saved", AppHost.settle(() -> {
            try {
                return new JSONObject(Files.readString(cache.toPath())).getLong("checkedAt") > 0;
            } catch (Exception notYet) {
                return false;
            }
        }, 20000));
        assertEquals(OLD, contacts.snapshot().revision);
        // An echoed revision raises no second change, and the rewritten cache still holds the old
        // qq id.
        assertEquals(1, changes[0]);
        assertEquals("10000001", new JSONObject(Files.readString(cache.toPath()))
                .getJSONObject("contact").getJSONObject("qq").getString("id"));
        contacts.close();
    }

    private static JSONObject contact(String revision, String qq, boolean bundled, String wechat) throws Exception {
        return new JSONObject().put("revision", revision)
                .put("qq", new JSONObject().put("enabled", true).put("id", qq).put("bundledQr", bundled).put("qr", JSONObject.NULL))
                .put("wechat", new JSONObject().put("enabled", true).put("id", wechat).put("qr", JSONObject.NULL));
    }

    /**
     * Any exception from parse counts as a refusal; a normal return fails the test with the
     * accepted JSON.
     */
    private static void assertRejected(JSONObject contact) {
        try {
            NativeSupportContacts.parse(contact);
        } catch (Exception expected) {
            return;
        }
        throw new AssertionError("accepted " + contact);
    }
}
