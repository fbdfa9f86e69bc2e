/*
 * Pins which links count as a payment return that opens the orders page: the bare app-scheme
 * orders link and the store's app-return path. Only the web path may carry a query; a query on the
 * app link, another app path, an extra path segment or another host is refused.
 */
package cn.midelia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppPaymentReturnPolicyTest {
    @Test
    public void ordersReturnLinksOpenOrders() {
        assertTrue(AppPaymentReturnPolicy.matches("manhuiai://orders"));
        assertTrue(AppPaymentReturnPolicy.matches("https://store.example/api/payment/app-return?order=1"));
        assertFalse(AppPaymentReturnPolicy.matches("manhuiai://orders?x=1"));
        assertFalse(AppPaymentReturnPolicy.matches("manhuiai://points"));
        assertFalse(AppPaymentReturnPolicy.matches("https://store.example/api/payment/app-return/x"));
        assertFalse(AppPaymentReturnPolicy.matches("https://other.example/api/payment/app-return"));
    }
}
