/*
 * Checks how AppNetworkState tracks one current network through its constructor and through
 * available, capabilities and lost calls, and which action each call returns: NONE, RESET_ROUTE or
 * RECOVER_READS. The state stays offline until the current network reports flags that count as
 * usable.
 */
package cn.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppNetworkStateTest {
    @Test
    public void offlineUntilTheCurrentNetworkHasInternetWithoutAPortal() {
        // With no current network the state is offline, whatever the flags say.
        assertTrue(new AppNetworkState(null, true, false, true).offline());
        AppNetworkState state = new AppNetworkState("wifi", true, true, false);
        assertTrue(state.offline());
        // A report about a network other than the current one returns NONE and leaves the state
        // offline.
        assertEquals(AppNetworkState.NONE, state.capabilities("cell", true, false, true));
        assertTrue(state.offline());
        // Only the current network's report counts: "wifi" with the third flag cleared brings the
        // state online and asks for reads to recover.
        assertEquals(AppNetworkState.RECOVER_READS, state.capabilities("wifi", true, false, false));
        assertFalse(state.offline());
        assertEquals(AppNetworkState.NONE, state.lost("cell"));
        // Losing the current network resets the route and takes the state offline, while losing
        // another network changes nothing.
        assertEquals(AppNetworkState.RESET_ROUTE, state.lost("wifi"));
        assertTrue(state.offline());
    }

    @Test
    public void aSwitchResetsTheRouteAndReadsRecoverOnceTheNewNetworkIsUsable() {
        AppNetworkState state = new AppNetworkState("wifi", true, false, true);
        assertEquals(AppNetworkState.NONE, state.available("wifi"));
        // A network other than the current one becoming available is a switch, so the state goes
        // offline until "cell" reports usable flags.
        assertEquals(AppNetworkState.RESET_ROUTE, state.available("cell"));
        assertTrue(state.offline());
        assertEquals(AppNetworkState.RECOVER_READS, state.capabilities("cell", true, false, false));
        // Changing only the fourth flag to true returns RECOVER_READS again, and changing it back
        // on the next line returns RESET_ROUTE.
        assertEquals(AppNetworkState.RECOVER_READS, state.capabilities("cell", true, false, true));
        assertEquals(AppNetworkState.RESET_ROUTE, state.capabilities("cell", true, false, false));
        // A report identical to the previous one returns NONE; setting the third flag on the next
        // line resets the route.
        assertEquals(AppNetworkState.NONE, state.capabilities("cell", true, false, false));
        assertEquals(AppNetworkState.RESET_ROUTE, state.capabilities("cell", true, true, true));
    }
}
