/*
 * Pins the two parsers of NativeGrowthReturnPolicy. points accepts only the bare app-scheme points
 * link, and invite returns the code from an exact invite link or an empty string otherwise; both
 * treat null as no match.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which links open the points card (top-up return) or carry an invite (issue 2). */
public class NativeGrowthReturnPolicyTest {
    @Test
    public void onlyTheBarePointsLinkIsATopupReturn() {
        assertTrue(NativeGrowthReturnPolicy.points("manhuiai://points"));
        // A trailing slash is allowed, but a query, a further path, a fragment, user info, another
        // scheme or another host is not.
        assertTrue(NativeGrowthReturnPolicy.points("manhuiai://points/"));
        assertFalse(NativeGrowthReturnPolicy.points("manhuiai://points?paid=1"));
        assertFalse(NativeGrowthReturnPolicy.points("manhuiai://points/history"));
        assertFalse(NativeGrowthReturnPolicy.points("manhuiai://points#x"));
        assertFalse(NativeGrowthReturnPolicy.points("manhuiai://user@points"));
        assertFalse(NativeGrowthReturnPolicy.points("https://points"));
        assertFalse(NativeGrowthReturnPolicy.points("manhuiai://orders"));
        assertFalse(NativeGrowthReturnPolicy.points(null));
    }

    @Test
    public void anInviteLinkYieldsItsCodeOnlyWhenExact() {
        // Upper-case codes of 6 and 10 characters pass, with or without a slash before the query.
        assertEquals("ABC234", NativeGrowthReturnPolicy.invite("manhuiai://invite?code=ABC234"));
        assertEquals("ABCDEFGH23", NativeGrowthReturnPolicy.invite("manhuiai://invite/?code=ABCDEFGH23"));
        // Lower case gives "", and so does ABC1O4, unlike ABC234. A second parameter, another
        // parameter name, a longer path, another host or scheme, or a fragment all give "" too.
        assertEquals("", NativeGrowthReturnPolicy.invite("manhuiai://invite?code=abc234"));
        assertEquals("", NativeGrowthReturnPolicy.invite("manhuiai://invite?code=ABC1O4"));
        assertEquals("", NativeGrowthReturnPolicy.invite("manhuiai://invite?code=ABC234&from=x"));
        assertEquals("", NativeGrowthReturnPolicy.invite("manhuiai://invite?ref=ABC234"));
        assertEquals("", NativeGrowthReturnPolicy.invite("manhuiai://invite/x?code=ABC234"));
        assertEquals("", NativeGrowthReturnPolicy.invite("manhuiai://points?code=ABC234"));
        assertEquals("", NativeGrowthReturnPolicy.invite("https://invite.example/invite?code=ABC234"));
        assertEquals("", NativeGrowthReturnPolicy.invite("manhuiai://invite?code=ABC234#x"));
        assertEquals("", NativeGrowthReturnPolicy.invite(null));
    }
}
