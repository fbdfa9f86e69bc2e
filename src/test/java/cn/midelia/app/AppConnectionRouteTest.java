/*
 * Unit tests for the static checks in AppConnectionRoute. allowed judges a URL together with an
 * HTTP method, safeRead and publicRead classify reads, and directAddress rewrites the host. The
 * inputs are plain strings, so nothing touches Android or the network.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppConnectionRouteTest {
    @Test
    public void allowsTheStoreApiAndItsReads() {
        assertTrue(AppConnectionRoute.allowed("https://store.example/api/cart", "POST"));
        // An explicit port 443 on https counts as the default port and is accepted.
        assertTrue(AppConnectionRoute.allowed("https://store.example:443/api/orders/42/download", "POST"));
        assertTrue(AppConnectionRoute.allowed("https://store.example/api/auth/invite/records?page=2&pageSize=20", "GET"));
        assertTrue(AppConnectionRoute.safeRead("https://store.example/api/orders/points/history?before=9", "GET"));
        assertTrue(AppConnectionRoute.publicRead("https://store.example/api/catalog?q=a"));
        assertFalse(AppConnectionRoute.publicRead("https://store.example/api/cart"));
    }

    @Test
    public void refusesOtherHostsMethodsPortsAndPathTricks() {
        assertFalse(AppConnectionRoute.allowed("https://evil.example/api/cart", "GET"));
        // Plain http is refused even for the same host and path.
        assertFalse(AppConnectionRoute.allowed("http://store.example/api/cart", "GET"));
        assertFalse(AppConnectionRoute.allowed("https://store.example/api/cart", "PUT"));
        assertFalse(AppConnectionRoute.allowed("https://store.example:8443/api/cart", "GET"));
        // A user-info part before the host is refused.
        assertFalse(AppConnectionRoute.allowed("https://user@store.example/api/cart", "GET"));
        // Dot segments are refused in both literal and percent-encoded form.
        assertFalse(AppConnectionRoute.allowed("https://store.example/api/orders/../auth/me", "GET"));
        assertFalse(AppConnectionRoute.allowed("https://store.example/api/orders/%2e%2e", "GET"));
        // These paths are refused for the method used here or, in the last case, with this query.
        assertFalse(AppConnectionRoute.allowed("https://store.example/api/welfare/claim", "GET"));
        assertFalse(AppConnectionRoute.allowed("https://store.example/api/auth/phone/status", "POST"));
        assertFalse(AppConnectionRoute.allowed("https://store.example/api/support/contact?revision=x", "GET"));
        assertFalse(AppConnectionRoute.safeRead("https://store.example/api/cart", "POST"));
    }

    @Test
    public void directAddressKeepsPathAndQuery() {
        // The percent-encoded query is copied unchanged rather than decoded.
        assertEquals("https://203.0.113.10/api/catalog?q=%E6%BC%AB&page=2",
                AppConnectionRoute.directAddress("https://store.example/api/catalog?q=%E6%BC%AB&page=2"));
    }
}
