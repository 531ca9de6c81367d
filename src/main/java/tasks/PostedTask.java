package tasks;

import android.content.Intent;

import io.zento.vpn.MainActivity;

import vpn.control.VpnBridge;

/**
 * Main-thread work. Tag 10: a is MainActivity, which starts b, the VPN consent Intent, for a
 * result. Tag 11: a is the bridge, which hands the message b to its listener.
 */
public final class PostedTask implements Runnable {
    private final Object a;
    private final Object b;
    private final int tag;

    public PostedTask(Object a, Object b, int tag) {
        this.a = a;
        this.b = b;
        this.tag = tag;
    }

    @Override
    public void run() {
        switch (tag) {
            case 10:
                ((MainActivity) a).startActivityForResult((Intent) b, MainActivity.CONSENT_REQUEST);
                break;
            case 11:
                VpnBridge bridge = (VpnBridge) a;
                if (bridge.listener != null) {
                    bridge.listener.onMessage(b);
                }
                break;
        }
    }
}
