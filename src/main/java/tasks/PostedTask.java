/*
 * Runs one tagged piece of main-thread work on a target object. The tag decides the cast, so a
 * target of the wrong type throws ClassCastException, and unknown tags do nothing.
 */
package tasks;

import android.content.Intent;

import io.zento.vpn.MainActivity;

import vpn.control.VpnBridge;

/**
 * Main-thread work. Tag 10: target is MainActivity, which starts argument, the VPN consent
 * Intent, for a result. Tag 11: target is the bridge, which hands the message argument to its
 * listener.
 */
public final class PostedTask implements Runnable {
    private final Object target;
    private final Object argument;
    private final int tag;

    public PostedTask(Object target, Object argument, int tag) {
        this.target = target;
        this.argument = argument;
        this.tag = tag;
    }

    @Override
    public void run() {
        switch (tag) {
            case 10:
                ((MainActivity) target).startActivityForResult((Intent) argument, MainActivity.CONSENT_REQUEST);
                break;
            case 11:
                VpnBridge bridge = (VpnBridge) target;
                // Without a listener, the message is dropped.
                if (bridge.listener != null) {
                    bridge.listener.onMessage(argument);
                }
                break;
        }
    }
}
