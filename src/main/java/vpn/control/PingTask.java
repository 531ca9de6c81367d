/*
 * A Callable, so it can be submitted to an executor; every failure gives null instead of throwing.
 */
package vpn.control;

import java.net.InetAddress;
import java.util.concurrent.Callable;

/** The round-trip time in ms of a reachability probe of host, or null. */
public final class PingTask implements Callable<Integer> {
    private final String host;

    public PingTask(String host) {
        this.host = host;
    }

    @Override
    public Integer call() {
        if (host == null || host.isEmpty()) {
            return null;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            // Timing starts after the name lookup, so only the probe itself is measured.
            long start = System.nanoTime();
            // A host not reachable within 3000 ms gives null.
            if (!address.isReachable(3000)) {
                return null;
            }
            // Nanoseconds become whole milliseconds, truncated; for example, 2,500,000 ns gives 2.
            return (int) ((System.nanoTime() - start) / 1000000L);
        } catch (Exception e) {
            return null;
        }
    }
}
