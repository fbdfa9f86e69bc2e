/*
 * Checks the static rules of DirectDownloadPolicy: which URLs may be downloaded directly or count
 * as first party, how file names and MIME types are chosen, and that copy insists on the exact
 * expected byte count.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DirectDownloadPolicyTest {
    @Test
    public void onlyStoreAndFileHostsOverHttpsPass() {
        assertTrue(DirectDownloadPolicy.allowed("https://files.example/d/a.zip?t=1"));
        assertTrue(DirectDownloadPolicy.firstParty("https://store.example/api/orders/1/file"));
        assertFalse(DirectDownloadPolicy.firstParty("https://files.example/d/a.zip"));
        // Plain http, an explicit port and user info in the authority are each refused even on the
        // file host, and another host is refused as well.
        assertFalse(DirectDownloadPolicy.allowed("http://files.example/d/a.zip"));
        assertFalse(DirectDownloadPolicy.allowed("https://files.example:8443/d/a.zip"));
        assertFalse(DirectDownloadPolicy.allowed("https://x@files.example/d/a.zip"));
        assertFalse(DirectDownloadPolicy.allowed("https://cdn.example/d/a.zip"));
    }

    @Test
    public void fileNamesAreMadeSafe() {
        assertEquals("a_b_c.zip", DirectDownloadPolicy.safeName("a/b:c.zip"));
        // A name with nothing usable left falls back to the default zip name.
        assertEquals("漫绘图包.zip", DirectDownloadPolicy.safeName(" .. "));
        // 100 characters of three UTF-8 bytes each plus ".zip" make 304 bytes, so the name must be
        // cut to 220 bytes or fewer while keeping the extension.
        String longName = DirectDownloadPolicy.safeName("图".repeat(100) + ".zip");
        assertTrue(longName.endsWith(".zip") && longName.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= 220);
        // The type comes from the extension, ignoring case, and the server's text/html is
        // disregarded; without a known extension the generic binary type is used.
        assertEquals("application/zip", DirectDownloadPolicy.mime("A.ZIP", "text/html"));
        assertEquals("application/octet-stream", DirectDownloadPolicy.mime("a", "text/html"));
    }

    @Test
    public void copyRefusesShortOrOverlongFiles() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        assertEquals(3, DirectDownloadPolicy.copy(new java.io.ByteArrayInputStream(new byte[3]), out, 3, () -> false, v -> { }));
        // A 3-byte stream is short against an expected 4 and too long against an expected 2; both
        // must fail with a plain IOException, not an InterruptedIOException.
        for (long expected : new long[] {4, 2}) {
            try {
                DirectDownloadPolicy.copy(new java.io.ByteArrayInputStream(new byte[3]), out, expected, () -> false, v -> { });
                throw new AssertionError("copied " + expected);
            } catch (java.io.IOException expectedFailure) {
                assertFalse(expectedFailure instanceof java.io.InterruptedIOException);
            }
        }
    }
}
