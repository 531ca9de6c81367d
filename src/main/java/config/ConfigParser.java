/*
 * Reads config text line by line into JSON, checking each line as it is read and the whole-config
 * rules at the end. Blank lines and text after '#' are dropped. A bracketed line opens a section,
 * and every other line must be Key = Value inside an open section. Each key is checked against the
 * allow-list of its section and then by isValid, which uses isNumber and isAddress. Values are
 * stored trimmed under the lower-cased key.
 */
package config;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses WireGuard-style config text into {"interface": {key: value}, "peers": [{key: value}]},
 * keys lower-cased. A missing or bad key, address, endpoint or number, an unknown section or
 * attribute, or both Included- and ExcludedApplications throw IllegalArgumentException.
 */
public final class ConfigParser {
    /**
     * These are the only lower-cased keys allowed in [Interface]; any other key there throws
     * Unknown attribute, and PEER_KEYS below plays the same part for [Peer].
     */
    private static final Set<String> INTERFACE_KEYS = SetsKt.setOf(new String[]{"privatekey", "address", "dns", "mtu", "listenport", "includedapplications", "excludedapplications", "jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5", "headerprotectionkey", "randomtrailers"});
    private static final Set<String> PEER_KEYS = SetsKt.setOf(new String[]{"publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive"});
    /**
     * Keys whose values must be 44-character base64 strings that decode to exactly 32 bytes.
     */
    private static final Set<String> KEYS = SetsKt.setOf(new String[]{"privatekey", "publickey", "presharedkey", "headerprotectionkey"});
    /**
     * Keys whose values must be non-negative whole numbers that fit in a long.
     */
    private static final Set<String> NUMBERS = SetsKt.setOf(new String[]{"mtu", "listenport", "persistentkeepalive", "jc", "jmin", "jmax", "s1", "s2", "s3", "s4"});
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    /**
     * Matches one IPv6 group of 1 to 4 hex digits.
     */
    private static final Pattern IPV6_GROUP = Pattern.compile("[0-9a-fA-F]{1,4}");

    private ConfigParser() {}

    public static JSONObject parse(BufferedReader reader) throws IOException, JSONException {
        JSONObject iface = null;
        JSONArray peers = new JSONArray();
        JSONObject section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // Cuts everything from the first '#' on, so a value can never contain '#', and then
            // trims; substringBefore returns the whole line when there is no '#'.
            line = StringsKt.trim(StringsKt.substringBefore(line, '#', line)).toString();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = StringsKt.trim(StringsKt.removeSurrounding(line, "[", "]")).toString().toLowerCase(Locale.ROOT);
                // Section names are trimmed and lower-cased, so [ Peer ] and [PEER] also count.
                // Only the first [Interface] opens a section; a second one falls to the else
                // branch and throws Unknown section.
                if (name.equals("interface") && iface == null) {
                    section = iface = new JSONObject();
                } else if (name.equals("peer")) {
                    // Each [Peer] adds its object to peers at once, so the lines that follow fill
                    // it in place.
                    section = new JSONObject();
                    peers.put(section);
                } else {
                    throw new IllegalArgumentException("Unknown section " + line);
                }
                continue;
            }
            int eq = line.indexOf('=');
            // Rejects a line without '=', and also a key line that comes before any section
            // header.
            if (eq < 0 || section == null) {
                throw new IllegalArgumentException("Bad line: " + line);
            }
            String name = line.substring(0, eq).trim();
            String key = name.toLowerCase(Locale.ROOT);
            // The line is split at the first '=', so a value may itself contain '=', as padded
            // base64 keys do.
            String value = line.substring(eq + 1).trim();
            // The lookup uses the lower-cased key, while the error message keeps the key as it was
            // written.
            if (!(section == iface ? INTERFACE_KEYS : PEER_KEYS).contains(key)) {
                throw new IllegalArgumentException("Unknown attribute " + name);
            }
            if (!isValid(key, value)) {
                throw new IllegalArgumentException("Bad " + name + ": " + value);
            }
            // A repeated key overwrites the earlier value in the same section.
            section.put(key, value);
        }
        // A missing [Interface] can only be caught here, after the loop. Zero peers is allowed.
        if (iface == null || !iface.has("privatekey")) {
            throw new IllegalArgumentException("Missing PrivateKey in [Interface]");
        }
        if (iface.has("includedapplications") && iface.has("excludedapplications")) {
            throw new IllegalArgumentException("IncludedApplications and ExcludedApplications cannot both be set");
        }
        for (int i = 0; i < peers.length(); i++) {
            if (!peers.getJSONObject(i).has("publickey")) {
                throw new IllegalArgumentException("Missing PublicKey in [Peer]");
            }
        }
        return new JSONObject().put("interface", iface).put("peers", peers);
    }

    /**
     * Checks one value by its key. Keys with no rule, such as dns, the application lists or i1 to
     * i5, accept any value.
     */
    private static boolean isValid(String key, String value) {
        if (KEYS.contains(key)) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which counts
                // as invalid.
                return value.length() == 44 && Base64.decode(value, Base64.NO_WRAP).length == 32;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        if (NUMBERS.contains(key)) {
            return isNumber(value, Long.MAX_VALUE);
        }
        if (key.matches("h[1-4]")) {
            // Accepts a single number or a range. For example, 5-9 splits to [5, 9]; 5 splits to
            // [5] and is checked twice; 5-9-1 fails on length. The limit -1 keeps empty parts, so
            // 5- fails too.
            String[] bounds = value.split("-", -1);
            return bounds.length <= 2 && isNumber(bounds[0], Long.MAX_VALUE) && isNumber(bounds[bounds.length - 1], Long.MAX_VALUE);
        }
        if (key.equals("address") || key.equals("allowedips")) {
            // Every comma-separated entry must be an address; an empty entry, such as one from a
            // trailing comma, fails isAddress.
            for (String entry : StringsKt.split(value, new char[]{','}, false, 0)) {
                if (!isAddress(entry.trim())) {
                    return false;
                }
            }
            return true;
        }
        if (key.equals("endpoint")) {
            String host = StringsKt.removeSurrounding(StringsKt.substringBeforeLast(value, ':', value), "[", "]");
            int colon = value.lastIndexOf(':');
            return colon > 0 && !host.isEmpty() && isNumber(value.substring(colon + 1), 65535);
        }
        return true;
    }

    private static boolean isNumber(String value, long max) {
        // toLongOrNull returns null for non-digits or overflow instead of throwing, and the range
        // 0 to max is then checked.
        Long number = StringsKt.toLongOrNull(value);
        return number != null && number >= 0 && number <= max;
    }

    /** An IPv4 or IPv6 address, with an optional prefix length. */
    private static boolean isAddress(String entry) {
        int slash = entry.indexOf('/');
        String ip = slash < 0 ? entry : entry.substring(0, slash);
        boolean v6 = ip.indexOf(':') >= 0;
        if (slash >= 0 && !isNumber(entry.substring(slash + 1), v6 ? 128 : 32)) {
            return false;
        }
        if (!v6) {
            return IPV4.matcher(ip).matches();
        }
        // The limit -1 keeps empty parts: :: gives two empty halves and zero groups, while a
        // second :: gives three halves and fails below.
        String[] halves = ip.split("::", -1);
        int groups = 0;
        for (String half : halves) {
            for (String group : half.isEmpty() ? new String[0] : half.split(":", -1)) {
                if (!IPV6_GROUP.matcher(group).matches()) {
                    return false;
                }
                groups++;
            }
        }
        // A :: must stand for at least one group, so fewer than 8 written groups are needed with
        // it and exactly 8 without it. For example, fd00::2 has halves [fd00, 2] and 2 groups, so
        // it is valid.
        return halves.length == 2 ? groups < 8 : halves.length == 1 && groups == 8;
    }
}
