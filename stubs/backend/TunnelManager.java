/*
 * Stand-in for the tunnel engine: the userspace packet engine behind Android's VpnService, which
 * no registry serves for this machine (see README.md). It takes a parsed config, keeps the state
 * and reports each change to the tunnel's callback; it moves no packets.
 */
package backend;

import android.content.Context;

import org.json.JSONObject;

import tunnel.TunnelCallback;

public final class TunnelManager {
    private final Context context;
    private volatile TunnelDirection state = TunnelDirection.DOWN;

    public TunnelManager(Context context) {
        this.context = context;
    }

    /** Brings the tunnel up with config, or down (config null), and reports the new state. */
    public void setState(TunnelCallback callback, TunnelDirection direction, JSONObject config) {
        if (direction == TunnelDirection.UP && config == null) {
            throw new IllegalArgumentException("no config to bring the tunnel up");
        }
        state = direction;
        callback.onStateChange(direction);
    }

    public TunnelDirection getState() {
        return state;
    }
}
