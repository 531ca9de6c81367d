/*
 * Queued connect work whose failures, from either tag, are always published as an error state for
 * its id.
 */
package vpn.control;

import org.json.JSONObject;

/**
 * Worker job. Tag 0 connects through connect and its checks; tag 1 starts the stored config at
 * once, for a start that consent or a network change has already decided.
 */
public final class ConnectJob implements Runnable {
    private final int tag;
    private final VpnBridge bridge;
    private final String id;

    public ConnectJob(int tag, VpnBridge bridge, String id) {
        this.tag = tag;
        this.bridge = bridge;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            if (tag == 0) {
                bridge.connect(id);
                return;
            }
            // The store is loaded afresh, so a config removed after the job was queued ends in
            // config_not_found.
            JSONObject configEntry = VpnBridge.findConfig(id, bridge.loadStore());
            if (configEntry == null) {
                throw new VpnException("config_not_found", "no such config");
            }
            // An entry without a conf field throws JSONException, which is reported as
            // service_failed.
            bridge.startTunnel(id, configEntry.getString("conf"));
        } catch (Exception e) {
            // Only VpnException keeps its own code; a null message becomes the text null.
            String code = e instanceof VpnException ? ((VpnException) e).code : "service_failed";
            bridge.publishState("error", id, VpnBridge.errorJson(code, String.valueOf(e.getMessage())));
        }
    }
}
