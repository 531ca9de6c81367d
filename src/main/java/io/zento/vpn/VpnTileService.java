/*
 * Mirrors the bridge's state on the Quick Settings tile and toggles the VPN on a tap.
 */
package io.zento.vpn;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import vpn.control.VpnBridge;

/** The Quick Settings tile: active while the VPN is on; a tap connects or disconnects. */
public class VpnTileService extends TileService {
    @Override
    public void onStartListening() {
        Tile tile = getQsTile();
        if (tile != null) {
            VpnBridge bridge = VpnBridge.instance;
            // A missing bridge counts as off.
            boolean on = bridge != null && "on".equals(bridge.status.optString("state"));
            tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public void onClick() {
        if (VpnBridge.instance == null) {
            // A tap can come before any activity has started, so the tile creates the bridge
            // itself.
            VpnBridge.instance = new VpnBridge(getApplicationContext());
        }
        VpnBridge bridge = VpnBridge.instance;
        String state = bridge.status.optString("state");
        // A start still in progress counts as on, so a tap while connecting disconnects.
        if (state.equals("on") || state.equals("connecting")) {
            bridge.worker.execute(bridge::disconnect);
        } else {
            bridge.connectLastConfig();
        }
    }
}
