/*
 * Holds the network being followed, plus whether it is ready (internet without a captive portal)
 * and whether it is validated; each method updates these and returns a bitmask of the constants
 * below.
 */
package cn.midelia.app;

/**
 * Reduces default-network callbacks to two actions: reset the route choice, and let held reads
 * retry. Capability and loss callbacks for a network other than the current one are ignored.
 */
final class AppNetworkState {
    static final int NONE = 0;
    static final int RESET_ROUTE = 1;
    static final int RECOVER_READS = 2;

    private Object current;
    private boolean ready;
    private boolean validated;
    private boolean pendingChange;

    AppNetworkState(Object network, boolean internet, boolean captivePortal,
                    boolean validated) {
        current = network;
        ready = network != null && internet && !captivePortal;
        this.validated = validated;
    }

    boolean tracks(Object network) {
        return network != null && network.equals(current);
    }

    boolean offline() {
        return !ready;
    }

    int available(Object network) {
        // Repeated availability for the current network is ignored; a new network starts out not
        // ready with pendingChange set, so its first ready capabilities report asks for read
        // recovery.
        if (network == null || network.equals(current)) return NONE;
        current = network;
        ready = false;
        validated = false;
        pendingChange = true;
        return RESET_ROUTE;
    }

    int capabilities(Object network, boolean internet, boolean captivePortal,
                     boolean networkValidated) {
        if (network == null || !network.equals(current)) return NONE;
        boolean nextReady = internet && !captivePortal;
        // Example: after available(B), capabilities(B, true, false, false) gives RECOVER_READS
        // only; a later report with validation gives RECOVER_READS again, and losing validation
        // after that gives RESET_ROUTE only.
        boolean activeChange = nextReady
                && (pendingChange || !ready || (networkValidated && !validated));
        boolean routeDecisionInputs = (ready && !nextReady) || (validated && !networkValidated);
        ready = nextReady;
        validated = networkValidated;
        if (activeChange) pendingChange = false;
        return (routeDecisionInputs ? RESET_ROUTE : NONE)
                | (activeChange ? RECOVER_READS : NONE);
    }

    int lost(Object network) {
        if (network == null || !network.equals(current)) return NONE;
        // Losing the current network clears it, so later callbacks for it are ignored until it
        // becomes available again.
        current = null;
        ready = false;
        validated = false;
        pendingChange = false;
        return RESET_ROUTE;
    }
}
