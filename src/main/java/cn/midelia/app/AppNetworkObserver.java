/*
 * Watches the system default network and turns its callbacks into route resets, read recovery and
 * an offline flag, using AppNetworkState to decide which action each callback causes. The
 * constructor reads the current capabilities, reports the starting offline value, then registers
 * the callback on the given handler. After close, every callback returns without acting and
 * offlineSnapshot reports null.
 */
package cn.midelia.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import java.util.function.Consumer;

final class AppNetworkObserver {
    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;
    private boolean closed;
    private Boolean offlineFact;

    AppNetworkObserver(Context context, Handler handler, Runnable resetRoutes,
                       Runnable recoverReads) {
        this(context, handler, resetRoutes, recoverReads, null);
    }

    AppNetworkObserver(Context context, Handler handler, Runnable resetRoutes,
                       Runnable recoverReads, Consumer<Boolean> offlineChanged) {
        // If the service is unavailable, or setup or registration throws a RuntimeException,
        // callback stays or becomes null, so offlineSnapshot returns null and close skips
        // unregistering.
        try {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return;
            Network activeNetwork = manager.getActiveNetwork();
            NetworkCapabilities caps = activeNetwork == null ? null
                    : manager.getNetworkCapabilities(activeNetwork);
            AppNetworkState state = new AppNetworkState(activeNetwork,
                    has(caps, NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    has(caps, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
                    has(caps, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            offlineFact = state.offline();
            if (offlineChanged != null) offlineChanged.accept(offlineFact);
            callback = new ConnectivityManager.NetworkCallback() {
                // lastOffline starts from the same state as offlineFact, so only a real change is
                // reported.
                private boolean lastOffline = state.offline();

                private void publishOfflineFact() {
                    if (closed) return;
                    boolean offline = state.offline();
                    if (offline == lastOffline) return;
                    lastOffline = offline;
                    offlineFact = offline;
                    if (offlineChanged != null) offlineChanged.accept(offline);
                }

                private void apply(int action) {
                    if (closed) return;
                    if ((action & AppNetworkState.RESET_ROUTE) != 0) resetRoutes.run();
                    if ((action & AppNetworkState.RECOVER_READS) != 0) recoverReads.run();
                }

                @Override
                public void onAvailable(Network network) {
                    // onAvailable does not publish the offline value; a switch to a new network,
                    // which marks the state not ready, is reported at the next loss or
                    // capabilities callback that compares against lastOffline.
                    apply(state.available(network));
                }

                @Override
                public void onLost(Network network) {
                    if (closed || !state.tracks(network)) return;
                    int action = state.lost(network);
                    // The offline value is published before the actions run, so listeners see the
                    // new value first; when both bits are set, apply resets routes before
                    // recovering reads.
                    publishOfflineFact();
                    apply(action);
                }

                @Override
                public void onCapabilitiesChanged(Network network,
                                                  NetworkCapabilities capabilities) {
                    if (closed || !state.tracks(network)) return;
                    int action = state.capabilities(network,
                            has(capabilities, NetworkCapabilities.NET_CAPABILITY_INTERNET),
                            has(capabilities, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
                            has(capabilities, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                    publishOfflineFact();
                    apply(action);
                }
            };
            manager.registerDefaultNetworkCallback(callback, handler);
        } catch (RuntimeException ignored) {
            callback = null;
        }
    }

    private static boolean has(NetworkCapabilities capabilities, int capability) {
        return capabilities != null && capabilities.hasCapability(capability);
    }

    Boolean offlineSnapshot() {
        // Null means unknown: the observer is closed or never registered its callback.
        return closed || callback == null ? null : offlineFact;
    }

    void close() {
        closed = true;
        if (manager != null && callback != null) {
            try {
                // Any failure to unregister is ignored; callback is cleared regardless, so a
                // second close does nothing.
                manager.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
        }
        callback = null;
    }
}
