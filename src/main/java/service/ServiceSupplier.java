package service;

import backend.TunnelManager;

import java.util.function.Supplier;

import vpn.control.VpnBridge;

/** Makes the tunnel backend for the bridge's context. */
public final class ServiceSupplier implements Supplier {
    private final VpnBridge bridge;

    public ServiceSupplier(VpnBridge bridge, int tag) {
        this.bridge = bridge;
    }

    @Override
    public Object get() {
        return new TunnelManager(bridge.context);
    }
}
