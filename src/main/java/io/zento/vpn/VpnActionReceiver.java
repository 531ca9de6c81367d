/*
 * Handles the notification's disconnect broadcast by queuing bridge.disconnect on the worker. It
 * does nothing when there is no bridge or the action differs.
 */
package io.zento.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vpn.control.VpnBridge;

/** The notification's Disconnect action. */
public class VpnActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VpnBridge bridge = VpnBridge.instance;
        if (bridge != null && "io.zento.vpn.DISCONNECT".equals(intent.getAction())) {
            // The disconnect runs on the worker, not on the receiver's main thread.
            bridge.worker.execute(bridge::disconnect);
        }
    }
}
