/*
 * Checks invite-code handling. normalizeCode trims and upper-cases a code, and returns an empty
 * string for null or for a code with any character outside its allowed set. A share link yields
 * its code only over https on the two listed hosts, with no query, no extra path segment and no
 * port other than 443.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NativeInviteFlowTest {
    @Test
    public void codesAreTrimmedUpperCasedAndCheckedAgainstTheAlphabet() {
        assertEquals("ABC234", NativeInviteFlow.normalizeCode(" abc234 "));
        // One bad character empties the whole result; it is not simply dropped.
        assertEquals("", NativeInviteFlow.normalizeCode("ABC0O1"));
        assertEquals("", NativeInviteFlow.normalizeCode(null));
    }

    @Test
    public void shareLinksCarryTheirCodeOnlyOnTheInviteHosts() {
        assertEquals("ABC234", NativeInviteFlow.codeFromLink("https://invite.example/invite/ABC234"));
        assertEquals("ABC234", NativeInviteFlow.codeFromLink("https://invite-mirror.example:443/invite/ABC234"));
        assertFalse(NativeInviteFlow.safeShareUrl("http://invite.example/invite/ABC234"));
        assertFalse(NativeInviteFlow.safeShareUrl("https://evil.example/invite/ABC234"));
        assertFalse(NativeInviteFlow.safeShareUrl("https://invite.example/invite/ABC234?x=1"));
        assertFalse(NativeInviteFlow.safeShareUrl("https://invite.example:8443/invite/ABC234"));
        assertEquals("", NativeInviteFlow.codeFromLink("https://invite.example/invite/ABC234/x"));
    }
}
