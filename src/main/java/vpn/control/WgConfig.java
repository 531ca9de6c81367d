package vpn.control;

/** What parseConfig derives from a config text. */
public final class WgConfig {
    public final String a;
    public final String b;
    public final String c;
    public final boolean d;

    public WgConfig(String endpoint, String address, String version, boolean fullTunnel) {
        this.a = endpoint;
        this.b = address;
        this.c = version;
        this.d = fullTunnel;
    }
}
