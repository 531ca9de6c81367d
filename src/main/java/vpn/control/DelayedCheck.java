/*
 * Guards delayed tunnel work with timestamp and generation checks, and the public constructor used
 * decides the branch. The two constructors differ only in argument order: (long, int, String)
 * builds a network-change check and (int, String, long) builds a start check.
 */
package vpn.control;

import backend.TunnelDirection;
import backend.TunnelManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * Work that runs after a delay and acts only when nothing newer happened: after a network change
 * it restarts the tunnel on the new network; after a start it publishes "on", or "error" when the
 * tunnel did not come up in time.
 */
public final class DelayedCheck implements Runnable {
    /** How long a start may take before it counts as failed. */
    static final long START_TIMEOUT_MILLIS = 15000L;

    private final VpnBridge bridge;
    private final boolean afterStart;
    private final long time;
    private final int gen;
    private final String configId;

    /** Runs on the main thread 2 s after the network change at changedAt. */
    public DelayedCheck(VpnBridge bridge, long changedAt, int gen, String configId) {
        this(bridge, false, changedAt, gen, configId);
    }

    /** Runs on the ping executor after the start at startTime. */
    public DelayedCheck(VpnBridge bridge, int gen, String id, long startTime) {
        this(bridge, true, startTime, gen, id);
    }

    private DelayedCheck(VpnBridge bridge, boolean afterStart, long time, int gen, String configId) {
        this.bridge = bridge;
        this.afterStart = afterStart;
        this.time = time;
        this.gen = gen;
        this.configId = configId;
    }

    @Override
    public void run() {
        // A network-change check acts only if no later change has come, the generation is
        // unchanged, and the same config is still on; any mismatch drops it.
        if (!afterStart) {
            if (bridge.lastNetworkChangeMillis == time && bridge.generation == gen
                    && Intrinsics.areEqual(bridge.status.optString("config_id"), configId)
                    && Intrinsics.areEqual(bridge.status.optString("state"), "on")) {
                bridge.worker.execute(new ConnectJob(1, bridge, configId));
            }
            return;
        }
        TunnelManager tunnel = bridge.tunnelService.getValue();
        try {
            // The timeout counts from startTime, not from when this check began, so time spent
            // waiting in the queue uses up part of the 15 s. For example, a tunnel up after 300 ms
            // publishes on then, and one that never comes up publishes an error about 15 s after
            // the start.
            while (tunnel.getState() != TunnelDirection.UP && System.currentTimeMillis() - time < START_TIMEOUT_MILLIS) {
                Thread.sleep(50L);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to the checks below with the current
            // state.
            Thread.currentThread().interrupt();
        }
        // A different generation means the bridge has moved on since this start, so the result is
        // dropped.
        if (bridge.generation != gen) {
            return;
        }
        if (tunnel.getState() == TunnelDirection.UP) {
            bridge.publishState("on", configId, null);
        } else {
            bridge.publishState("error", configId, VpnBridge.errorJson("service_failed", "the tunnel did not come up"));
        }
    }
}
