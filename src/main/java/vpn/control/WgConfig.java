/*
 * Immutable values derived from a config text: endpoint, address, a version label and whether all
 * traffic goes through the tunnel.
 */
package vpn.control;

/** What parseConfig derives from a config text. */
public final class WgConfig {
    public final String endpoint;
    public final String address;
    public final String version;
    public final boolean fullTunnel;

    public WgConfig(String endpoint, String address, String version, boolean fullTunnel) {
        this.endpoint = endpoint;
        this.address = address;
        this.version = version;
        this.fullTunnel = fullTunnel;
    }
}
