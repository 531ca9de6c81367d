/*
 * A mapping from an index to a DNS entry that checks each entry as it is read. An index out of
 * range or a failed validateValue goes through VpnBridge.sneakyThrow, so it can be thrown from
 * invoke, which declares no checked exceptions.
 */
package vpn.control;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

/** Maps an index of the DNS array to its entry, which must pass validateValue. */
public final class DnsFormatter implements Function1<Integer, CharSequence> {
    private final VpnBridge bridge;
    private final JSONArray dnsArray;

    public DnsFormatter(VpnBridge bridge, JSONArray dnsArray) {
        this.bridge = bridge;
        this.dnsArray = dnsArray;
    }

    @Override
    public CharSequence invoke(Integer index) {
        try {
            String entry = dnsArray.getString(index);
            bridge.validateValue(entry, "dns");
            return entry;
        } catch (Exception e) {
            throw VpnBridge.sneakyThrow(e);
        }
    }
}
