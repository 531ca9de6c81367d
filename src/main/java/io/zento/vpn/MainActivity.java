/*
 * The app's entry activity creates the shared VpnBridge if there is none, registers itself as the
 * bridge's activity, and turns the consent screen's result into a connect or an error state.
 */
package io.zento.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import vpn.control.ConnectJob;
import vpn.control.VpnBridge;

/** The start: makes the bridge that serves the UI and settles the VPN consent screen's result. */
public class MainActivity extends Activity {
    public static final int CONSENT_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (VpnBridge.instance == null) {
            // Uses the application context, so the long-lived bridge does not hold on to this
            // activity through its context.
            VpnBridge.instance = new VpnBridge(getApplicationContext());
        }
        VpnBridge.instance.activity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VpnBridge bridge = VpnBridge.instance;
        if (requestCode != CONSENT_REQUEST || bridge == null || bridge.pendingConfigId == null) {
            return;
        }
        String id = bridge.pendingConfigId;
        // The pending id is cleared before acting, so a repeated result cannot start the same
        // config twice.
        bridge.pendingConfigId = null;
        if (resultCode == RESULT_OK) {
            // Consent was granted, so tag 1 starts the stored config directly on the worker.
            bridge.worker.execute(new ConnectJob(1, bridge, id));
        } else {
            bridge.publishState("error", id, VpnBridge.errorJson("service_failed", "VPN permission denied"));
        }
    }

    @Override
    protected void onDestroy() {
        VpnBridge bridge = VpnBridge.instance;
        // Clears only its own registration, so destroying an older instance cannot remove a newer
        // one that has already registered.
        if (bridge != null && bridge.activity == this) {
            bridge.activity = null;
        }
        super.onDestroy();
    }
}
