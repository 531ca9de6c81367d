/*
 * A function that builds a TunnelManager from the bridge's context. Each invoke makes a new
 * instance, so sharing one instance depends on the caller caching it.
 */
package service;

import backend.TunnelManager;

import kotlin.jvm.functions.Function0;

import vpn.control.VpnBridge;

/** Makes the tunnel backend for the bridge's context. */
public final class ServiceSupplier implements Function0<TunnelManager> {
    private final VpnBridge bridge;

    public ServiceSupplier(VpnBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public TunnelManager invoke() {
        return new TunnelManager(bridge.context);
    }
}
