package vpn.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import crypto.KeyBytes;
import crypto.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Config jobs over the channel: keys, account configs, imports, list, rename, remove, store. */
public class ConfigJobsTest extends BridgeTestBase {
    /**
     * The public key that the private key in WG derives to, as the first test checks.
     */
    static final String PEER_KEY = "hSDwCYkwp1R0i33ctD73Wg2/Og0mOBr066SpjqqbTmo=";
    static final String WG = "[Interface]\nPrivateKey = dwfdEzIKpN08UxAdMmUyMz8GB5lxoQdroFr5aF10XLh=\nAddress = 10.8.0.2/32, fd00::2/128\nDNS = 1.1.1.1\n\n"
            + "[Peer]\nPublicKey = " + PEER_KEY + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n";

    static String withInterfaceLines(String conf, String lines) {
        return conf.replace("DNS = 1.1.1.1\n", "DNS = 1.1.1.1\n" + lines);
    }

    /**
     * remote_id is always r1, so repeated calls address the same account config.
     */
    JSONObject upsert(String keyId, String name) throws Exception {
        JSONObject node = new JSONObject().put("public_key", PEER_KEY).put("endpoint", "127.0.0.1:51820")
                .put("dns", new JSONArray().put("1.1.1.1").put("9.9.9.9")).put("mtu", 1280)
                .put("params", new JSONObject().put("jc", 4).put("jmin", 40).put("jmax", 70).put("s1", 15).put("h1", 1234));
        return call("upsert_app_config", "remote_id", "r1", "key_id", keyId, "address", "10.8.0.2/32", "node", node,
                "obfuscation", new JSONObject().put("quic", new JSONObject().put("i1", "<b 0x01>")),
                "name", name, "country", "DE", "city", "Berlin", "expires_at", "2027-01-01");
    }

    @Test
    public void genkeyGivesTheX25519PublicKeyOfTheStoredPrivateKey() throws Exception {
        // RFC 7748 6.1: Alice's private key and public key.
        byte[] alice = Base64.decode("dwfdEzIKpN08UxAdMmUyMz8GB5lxoQdroFr5aF10XLh=", Base64.NO_WRAP);
        // Checks KeyPair against a fixed pair before relying on it for genkey's output.
        assertEquals(PEER_KEY, new KeyPair(new KeyBytes(alice)).publicKey.toBase64());

        JSONObject reply = call("genkey");
        JSONObject stored = bridge.loadStore().getJSONObject("keys").getJSONObject(reply.getString("key_id"));
        byte[] priv = Base64.decode(stored.getString("priv"), Base64.NO_WRAP);
        // The public key in the reply must match the one derived from the private key kept in the
        // store under keys.
        assertEquals(new KeyPair(new KeyBytes(priv)).publicKey.toBase64(), reply.getString("public_key"));
    }

    @Test
    public void upsertStoresAnAccountConfigAndUpdatesItInPlace() throws Exception {
        String keyId = call("genkey").getString("key_id");
        JSONObject meta = upsert(keyId, "Home").getJSONObject("config");
        assertEquals("1.5", meta.getString("version"));
        assertEquals("127.0.0.1:51820", meta.getString("endpoint"));
        assertEquals("Berlin", meta.getString("city"));
        String conf = VpnBridge.findConfig(meta.getString("id"), bridge.loadStore()).getString("conf");
        // Node fields and params become config lines in this order, with the DNS entries joined by
        // a comma and a space.
        assertTrue(conf, conf.contains("DNS = 1.1.1.1, 9.9.9.9\nMTU = 1280\nJc = 4\nJmin = 40\nJmax = 70\nS1 = 15\nH1 = 1234\nI1 = <b 0x01>\n"));
        // A successful upsert removes the key it used from keys.
        assertFalse(bridge.loadStore().getJSONObject("keys").has(keyId));

        // An empty key_id with the same remote_id updates the existing config and keeps its id and
        // created_at.
        JSONObject updated = upsert("", "Office").getJSONObject("config");
        assertEquals(meta.getString("id"), updated.getString("id"));
        assertEquals(meta.getString("created_at"), updated.getString("created_at"));
        assertEquals("Office", updated.getString("name"));
        assertEquals(1, call("list").getJSONArray("configs").length());
    }

    @Test
    public void upsertRejectsBadArguments() throws Exception {
        // A call missing its required arguments is answered with bad_args.
        assertEquals("bad_args", call("upsert_app_config", "key_id", "k").getString("error"));
        assertEquals("key_not_found", upsert("k_missing", "x").getString("error"));
        // An empty key_id fails here, unlike in the update above, where a config for r1 already
        // existed.
        assertEquals("key_not_found", upsert("", "x").getString("error"));
        String keyId = call("genkey").getString("key_id");
        JSONObject badDns = new JSONObject().put("public_key", PEER_KEY).put("endpoint", "h:1").put("dns", new JSONArray().put("1.1.1.1#"));
        JSONObject reply = call("upsert_app_config", "remote_id", "r", "key_id", keyId, "address", "10.0.0.2/32", "node", badDns);
        assertEquals("invalid_config", reply.getString("error"));
        assertEquals("bad dns", reply.getString("message"));
        // Even with a bad DNS list, the line break inside address is reported first, as bad
        // address.
        reply = call("upsert_app_config", "remote_id", "r", "key_id", keyId, "address", "10.0.0.2/32\nDNS = 8.8.8.8", "node", badDns);
        assertEquals("bad address", reply.getString("message"));
        JSONObject shortKey = new JSONObject().put("public_key", "AAAA").put("endpoint", "h:1");
        reply = call("upsert_app_config", "remote_id", "r", "key_id", keyId, "address", "10.0.0.2/32", "node", shortKey);
        assertEquals("bad public key", reply.getString("message"));
        // Without node, the call fails with bad_args.
        assertEquals("bad_args", call("upsert_app_config", "remote_id", "r", "key_id", keyId, "address", "10.0.0.2/32").getString("error"));
        // A failed upsert keeps the key for a retry.
        assertEquals("1.5", upsert(keyId, "ok").getJSONObject("config").getString("version"));
    }

    @Test
    public void importConfStoresTextAndDerivesItsVersion() throws Exception {
        // CRLF line ends and an empty name are accepted; the name falls back to the endpoint's
        // host.
        JSONObject meta = call("import_conf", "text", WG.replace("\n", "\r\n"), "name", "").getJSONObject("config");
        assertEquals("127.0.0.1:51820", meta.getString("endpoint"));
        assertEquals("10.8.0.2/32", meta.getString("address"));
        assertEquals("wg", meta.getString("version"));
        assertTrue(meta.getBoolean("full_tunnel"));
        assertEquals("127.0.0.1", meta.getString("name"));
        // Importing the same text again is refused as duplicate.
        assertEquals("duplicate", call("import_conf", "text", WG).getString("error"));

        // Extra interface lines set the version label: Jc and S1 give 1.0, an H1 range gives 2.0,
        // and RandomTrailers gives 3.1.
        assertEquals("1.0", call("import_conf", "text", withInterfaceLines(WG, "Jc = 4\nS1 = 10\n")).getJSONObject("config").getString("version"));
        assertEquals("2.0", call("import_conf", "text", withInterfaceLines(WG, "H1 = 5-9\n")).getJSONObject("config").getString("version"));
        assertEquals("3.1", call("import_conf", "text", withInterfaceLines(WG, "RandomTrailers = on\n")).getJSONObject("config").getString("version"));
    }

    @Test
    public void importConfRejectsUnsupportedAndBadText() throws Exception {
        JSONObject reply = call("import_conf", "text", withInterfaceLines(WG, "J1 = 5\n"));
        assertEquals("unsupported_version", reply.getString("error"));
        assertEquals("j1", reply.getJSONObject("details").getString("key"));
        assertEquals(5, reply.getJSONObject("details").getInt("line"));
        reply = call("import_conf", "text", withInterfaceLines(WG, "S1 = 8\nHeaderProtectionKey = " + PEER_KEY + "\n"));
        assertEquals("S1 must be at least 12 with HeaderProtectionKey", reply.getString("message"));
        // The parser's message uses the key as written, hence Bad PrivateKey.
        reply = call("import_conf", "text", WG.replace("dwfdEzIKpN08UxAdMmUyMz8GB5lxoQdroFr5aF10XLh=", "short"));
        assertEquals("invalid_config", reply.getString("error"));
        assertTrue(reply.getString("message"), reply.getString("message").startsWith("Bad PrivateKey"));
        // Without a port, the endpoint has no ':' and fails isValid.
        reply = call("import_conf", "text", WG.replace("127.0.0.1:51820", "127.0.0.1"));
        assertTrue(reply.getString("message"), reply.getString("message").startsWith("Bad Endpoint"));
        reply = call("import_conf", "text", withInterfaceLines(WG, "IncludedApplications = a\nExcludedApplications = b\n"));
        assertEquals("invalid_config", reply.getString("error"));
        // An unknown section and a config with no [Interface] are both invalid_config.
        assertEquals("invalid_config", call("import_conf", "text", WG.replace("[Peer]", "[Server]")).getString("error"));
        assertEquals("invalid_config", call("import_conf", "text", "[Peer]\nPublicKey = " + PEER_KEY).getString("error"));
        // None of the rejected imports was stored.
        assertEquals(0, call("list").getJSONArray("configs").length());
    }

    @Test
    public void listRenameRemoveAndEvents() throws Exception {
        String id = call("import_conf", "text", WG, "name", "Home").getJSONObject("config").getString("id");
        JSONObject entry = call("list").getJSONArray("configs").getJSONObject(0);
        assertEquals(id, entry.getString("id"));
        // The list leaves out the config text and keys.
        assertFalse(entry.has("conf") || entry.has("priv"));

        // Names are trimmed, and a blank name keeps the old one.
        assertEquals("Work", call("rename", "config_id", id, "name", "  Work ").getJSONObject("config").getString("name"));
        assertEquals("Work", call("rename", "config_id", id, "name", " ").getJSONObject("config").getString("name"));
        assertEquals("config_not_found", call("rename", "config_id", "c_none", "name", "x").getString("error"));
        // A rename pushes a configs event with the updated list.
        JSONObject last = events.get(events.size() - 1);
        assertEquals("configs", last.getString("event"));
        assertEquals("Work", last.getJSONArray("data").getJSONObject(0).getString("name"));

        // After onCancel, no further events are recorded, which the count comparison below checks.
        bridge.onCancel();
        int seen = events.size();
        // remove replies with an empty object.
        assertEquals(0, call("remove", "config_id", id).length());
        assertEquals(0, call("list").getJSONArray("configs").length());
        assertEquals(seen, events.size());
        assertEquals("config_not_found", call("remove", "config_id", id).getString("error"));
        assertEquals("unknown_command", call("reboot").getString("error"));
    }

    @Test
    public void storeIsEncryptedSurvivesANewBridgeAndSetsAsideAnUnreadableFile() throws Exception {
        call("import_conf", "text", WG, "name", "Home");
        File file = bridge.configStore.file;
        // ISO-8859-1 maps every byte to one character, so this scans the raw bytes for the
        // plaintext.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("PrivateKey"));
        // A second bridge on the same context decrypts the same file.
        VpnBridge second = new VpnBridge(bridge.context);
        assertEquals("Home", second.listConfigs().getJSONObject(0).getString("name"));

        // These seventeen bytes cannot be decrypted, so the store then lists nothing and the file
        // is renamed aside with a configs.dat.bad- prefix.
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
        assertEquals(0, call("list").getJSONArray("configs").length());
        List<String> names = Arrays.asList(file.getParentFile().list());
        assertFalse(names.contains("configs.dat"));
        assertTrue(names.toString(), names.stream().anyMatch(name -> name.startsWith("configs.dat.bad-")));
        // An import after that writes a fresh store that a new bridge can read.
        call("import_conf", "text", WG, "name", "Again");
        assertEquals("Again", new VpnBridge(bridge.context).listConfigs().getJSONObject(0).getString("name"));
    }
}
