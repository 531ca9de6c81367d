/*
 * Reacts to the backend's tunnel state only when an up tunnel drops, publishing off with no config
 * id or error. DOWN while connecting is ignored here and left to the start timeout in
 * DelayedCheck.
 */
package tunnel;

import backend.TunnelDirection;

import kotlin.jvm.internal.Intrinsics;

import vpn.control.VpnBridge;

/** The tunnel handle that the backend reports state changes to. */
public final class TunnelCallback {
    private final VpnBridge bridge;

    public TunnelCallback(VpnBridge bridge) {
        this.bridge = bridge;
    }

    /** A tunnel that goes down while the bridge shows "on" ends as "off". */
    public void onStateChange(TunnelDirection state) {
        if (state == TunnelDirection.DOWN && Intrinsics.areEqual(bridge.status.optString("state"), "on")) {
            bridge.publishState("off", null, null);
        }
    }
}
