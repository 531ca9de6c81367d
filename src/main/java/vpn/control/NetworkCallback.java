/*
 * Forwards the system's network availability and loss to VpnBridge.onNetworkChanged, passing true
 * for an available network and false for a lost one.
 */
package vpn.control;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    private final VpnBridge bridge;

    public NetworkCallback(VpnBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onAvailable(Network network) {
        VpnBridge.onNetworkChanged(bridge, network, true);
    }

    @Override
    public void onLost(Network network) {
        VpnBridge.onNetworkChanged(bridge, network, false);
    }
}
