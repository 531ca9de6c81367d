/*
 * Runs the control side of a VPN app. Client requests arrive as JSON envelopes and are queued on
 * one worker thread. handleCommand then dispatches them by name: it edits an encrypted JSON store
 * of configs, keys and app routing, and it starts or stops the tunnel. Connection state lives in
 * the volatile status object. publishState replaces that object, pushes a "state" event through
 * broadcast on the main thread, and refreshes the ongoing notification and the quick settings
 * tile. A generation counter is bumped on each start and disconnect, so checks and failures from
 * an older attempt can see that they are stale. Store edits follow loadStore, change,
 * configStore.save, and changes to the config list also broadcast a "configs" event.
 */
package vpn.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.TileService;
import android.util.Base64;

import backend.TunnelDirection;
import backend.TunnelManager;

import channel.RequestContext;

import codec.JsonCodec;

import common.Envelope;

import config.ConfigParser;

import crypto.KeyBytes;
import crypto.KeyPair;
import crypto.KeyType;

import dispatch.CommandTask;

import io.zento.vpn.MainActivity;
import io.zento.vpn.R;
import io.zento.vpn.VpnActionReceiver;
import io.zento.vpn.VpnTileService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import messaging.CancelAware;
import messaging.RequestHandler;
import messaging.StateListener;

import notification.NotificationAction;
import notification.NotificationBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.ServiceSupplier;

import storage.ConfigStore;

import tasks.PostedTask;

import tunnel.TunnelCallback;

/** Serves the client over a message channel: plain JSON, request/response or event push. */
public final class VpnBridge implements RequestHandler, CancelAware {
    public static final JsonCodec codec = new JsonCodec();
    /**
     * Incremented by startTunnel and disconnect. Callers capture its value and compare later, so
     * work tied to an older attempt can see that it has been superseded. Example: a start captures
     * 5, a disconnect bumps it to 6, and the start's late failure is then not published.
     */
    public volatile int generation = 0;
    public static volatile VpnBridge instance = null;

    public final Context context;
    public final Handler handler;
    /**
     * A single thread, so client commands and ConnectJob run one at a time in submission order.
     * Store edits made by commands therefore do not interleave with each other.
     */
    public final ExecutorService worker;
    /**
     * A cached pool that runs ping probes concurrently and also runs the DelayedCheck submitted
     * after a tunnel start.
     */
    public final ExecutorService pingExecutor;
    public final ConfigStore configStore;
    public final Lazy<TunnelManager> tunnelService;
    /**
     * Remembers which config was waiting for VPN consent when connect had to ask for it.
     * disconnect clears it.
     */
    public String pendingConfigId;
    /**
     * Always holds the keys state, config_id, since and error. It is swapped for a new object
     * rather than mutated, so readers on other threads see one whole snapshot. State values used
     * here include off, connecting, on and error.
     */
    public volatile JSONObject status;
    public StateListener listener;
    public final TunnelCallback tunnelCallback;
    /**
     * Lower-case config keys that parseConfig rejects with unsupported_version whenever they carry
     * a non-empty value, in any section.
     */
    public final Set knownKeys;
    /**
     * Lower bound for S1 to S4 that parseConfig enforces only when HeaderProtectionKey is present.
     */
    public final int minHeaderValue;
    /**
     * Matches CR, LF, '#', '[' or ']'. Values spliced into generated config text must contain none
     * of these, so one value cannot start a new line, a comment or a section.
     */
    public final Regex forbiddenPattern;
    /**
     * Holds network.toString() keys of networks that currently have internet and are not VPNs. It
     * is accessed under its own monitor because network callbacks arrive off the worker thread.
     */
    public final HashSet activeNetworks;
    public volatile long lastNetworkChangeMillis;
    /**
     * Accepts a package name of 1 to 200 letters, digits, underscores or dots. set_routing drops
     * any entry that does not match.
     */
    public final Regex appNamePattern;
    /**
     * Used only by connect to show the VPN consent screen. When it is null, a connect that needs
     * consent fails with service_failed.
     */
    public MainActivity activity;

    public VpnBridge(Context context) {
        try {
            this.context = context;
            // Main-thread handler that broadcast, consent prompts and network delay checks post
            // to.
            this.handler = new Handler(Looper.getMainLooper());
            this.worker = Executors.newSingleThreadExecutor();
            this.pingExecutor = Executors.newCachedThreadPool();
            this.configStore = new ConfigStore(this.context);
            this.tunnelService = LazyKt.lazy(new ServiceSupplier(this));
            JSONObject initialStatus = new JSONObject().put("state", "off");
            Object nullValue = JSONObject.NULL;
            // Initial snapshot: state off, and config_id, since and error set to JSON null. This
            // matches the shape publishState produces.
            this.status = initialStatus.put("config_id", nullValue).put("since", nullValue).put("error", nullValue);
            this.tunnelCallback = new TunnelCallback(this);
            this.knownKeys = SetsKt.setOf(new String[]{"contentpaddingaddition", "rekeyaftertime", "rekeytimeout", "rejectaftertime", "keepalivetimeout", "maxhandshakeattempts", "disablecookies", "j1", "j2", "j3", "itime"});
            this.minHeaderValue = 12;
            this.forbiddenPattern = new Regex("[\\r\\n#\\[\\]]");
            this.activeNetworks = new HashSet();
            this.appNamePattern = new Regex("^[A-Za-z0-9_.]{1,200}$");
            try {
                ConnectivityManager connectivityManager = this.context.getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    NetworkCallback callback = new NetworkCallback(this);
                    // Excluding VPN networks keeps the tunnel's own network from counting as a
                    // change and triggering checks on itself.
                    NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
                    // Registration failure is swallowed, so the bridge still works without
                    // network-change tracking.
                    connectivityManager.registerNetworkCallback(request, callback);
                }
            } catch (Exception ignored) {}
        } catch (Throwable thrown) {
            // JSONObject.put declares a checked JSONException. Rethrowing it unchecked lets the
            // constructor avoid declaring it.
            throw sneakyThrow(thrown);
        }
    }

    /** Tracks available networks; while the tunnel is on, a change posts a delayed check. */
    public static final void onNetworkChanged(VpnBridge bridge, Network network, boolean available) {
        // The string form of the Network is the identity key, so the same network reported twice
        // matches the earlier entry.
        String networkKey = network.toString();
        HashSet networks = bridge.activeNetworks;
        boolean changed;
        synchronized (networks) {
            // add and remove return false when nothing changed. For example, a second "available"
            // for an already tracked network leaves changed false and the method returns early.
            changed = available ? bridge.activeNetworks.add(networkKey) : bridge.activeNetworks.remove(networkKey);
        }
        if (!changed || !Intrinsics.areEqual(bridge.status.optString("state"), "on")) {
            return;
        }
        // The timestamp, generation and config id captured here let the delayed check detect a
        // newer change or a newer connection attempt during the two-second wait.
        long changedAt = bridge.lastNetworkChangeMillis = System.currentTimeMillis();
        String configId = bridge.status.optString("config_id");
        int capturedGen = bridge.generation;
        // Posts after 2000 ms on the main looper, so a burst of network events yields several
        // checks, each carrying its own timestamp.
        bridge.handler.postDelayed(new DelayedCheck(bridge, changedAt, capturedGen, configId), 2000L);
    }

    @Override
    public final void handleRequest(final Envelope envelope, final RequestContext requestContext) {
        Object arguments = envelope.arguments;
        // Arguments that are not a Map, including null, become an empty payload. Commands then see
        // defaults from optString and friends instead of failing.
        Map map = arguments instanceof Map ? (Map) arguments : null;
        JSONObject payload = new JSONObject(map == null ? MapsKt.emptyMap() : map);
        // Queued on the single worker, so the caller's thread returns at once and the result goes
        // back through CommandTask with the request context.
        worker.execute(new CommandTask(this, envelope, payload, requestContext));
    }

    @Override
    public final void setListener(StateListener stateListener) {
        this.listener = stateListener;
    }

    @Override
    public final void onCancel() {
        // Dropping the listener on cancel stops later pushes from reaching a closed channel.
        this.listener = null;
    }

    public final JSONObject handleCommand(String command, JSONObject json) throws PackageManager.NameNotFoundException, VpnException, IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject result;
        // Selects the branch by the string's hash and then confirms with equals. A hash collision
        // with another string fails equals, breaks out, and reaches the unknown_command error
        // after the switch.
        switch (command.hashCode()) {
            case -1249506033:
                if (command.equals("genkey")) {
                    SecureRandom random = new SecureRandom();
                    // Index 31 is written below, so this length must be at least 32 bytes.
                    byte[] keyBytes = new byte[KeyType.BINARY.getLength()];
                    random.nextBytes(keyBytes);
                    // Clamp the scalar as for a Curve25519 private key.
                    keyBytes[0] = (byte) (keyBytes[0] & 248);
                    // Worked example: byte 0 of 0xFF becomes 0xF8, with its low three bits
                    // cleared. Byte 31 of 0xFF becomes 0x7F, with the top bit cleared and the next
                    // bit set.
                    keyBytes[31] = (byte) ((keyBytes[31] & 127) | 64);
                    KeyBytes privKeyRaw = new KeyBytes(keyBytes);
                    KeyPair pair = new KeyPair(privKeyRaw);
                    String keyId = generateId("k_");
                    JSONObject store = loadStore();
                    JSONObject keys = store.getJSONObject("keys");
                    JSONObject entry = new JSONObject().put("priv", privKeyRaw.toBase64());
                    KeyBytes pubKeyRaw = pair.publicKey;
                    // The private key is saved in the key pool under a new "k_" id together with
                    // its public key and creation time. Only the id and the public key go back to
                    // the client.
                    keys.put(keyId, entry.put("pub", pubKeyRaw.toBase64())
                            .put("created", System.currentTimeMillis()));
                    configStore.save(store);
                    result = new JSONObject().put("key_id", keyId).put("public_key", pubKeyRaw.toBase64());
                    return result;
                }
                break;
            case -934610812:
                if (command.equals("remove")) {
                    String id = json.optString("config_id");
                    JSONObject store = loadStore();
                    if (findConfig(id, store) == null) {
                        // Existence is checked before anything changes, so removing an unknown id
                        // leaves both the tunnel and the store untouched.
                        throw new VpnException("config_not_found", "no such config");
                    }
                    if (Intrinsics.areEqual(status.optString("config_id"), id)) {
                        // Stops the tunnel first when status points at this config, so a deleted
                        // config is never left running.
                        disconnect();
                    }
                    JSONArray configs = store.getJSONArray("configs");
                    JSONArray filtered = new JSONArray();
                    int length = configs.length();
                    // Rebuilds the array rather than deleting in place, and drops every entry
                    // whose meta id equals the target, not just the first.
                    for (int i = 0; i < length; i++) {
                        if (!Intrinsics.areEqual(configs.getJSONObject(i).getJSONObject("meta").optString("id"), id)) {
                            filtered.put(configs.getJSONObject(i));
                        }
                    }
                    store.put("configs", filtered);
                    configStore.save(store);
                    broadcast(listConfigs(), "configs");
                    result = new JSONObject();
                    return result;
                }
                break;
            case -934594754:
                if (command.equals("rename")) {
                    JSONObject result2 = new JSONObject();
                    String id2 = json.optString("config_id");
                    String newName = json.optString("name");
                    JSONObject store2 = loadStore();
                    JSONObject configEntry = findConfig(id2, store2);
                    if (configEntry == null) {
                        throw new VpnException("config_not_found", "no such config");
                    }
                    JSONObject meta = configEntry.getJSONObject("meta");
                    String oldName = meta.optString("name");
                    // A name that trims to empty keeps the old name. Otherwise the name is trimmed
                    // and cut to 40 characters.
                    meta.put("name", sanitizeName(newName, oldName));
                    configStore.save(store2);
                    broadcast(listConfigs(), "configs");
                    result = result2.put("config", meta);
                    return result;
                }
                break;
            case -892481550:
                if (command.equals("status")) {
                    // Returns the live status object itself. publishState replaces it instead of
                    // editing it, so this reference does not change underneath the caller.
                    result = status;
                    return result;
                }
                break;
            case 3000946:
                if (command.equals("apps")) {
                    JSONObject response = new JSONObject();
                    PackageManager pm = context.getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> launcherApps = pm.queryIntentActivities(intent, 0);
                    HashSet seen = new HashSet<>();
                    JSONArray array = new JSONArray();
                    for (ResolveInfo app : launcherApps) {
                        String packageName = app.activityInfo.packageName;
                        // Skips this app's own package, and seen.add keeps only the first launcher
                        // activity of each package. An app with two launcher entries is listed
                        // once, with the first entry's label.
                        if (!Intrinsics.areEqual(packageName, context.getPackageName()) && seen.add(packageName)) {
                            String label2 = app.loadLabel(pm).toString();
                            String icon64 = "";
                            try {
                                Drawable icon = app.loadIcon(pm);
                                // Icons are drawn at 96×96 and sent as PNG in base64 without line
                                // breaks, and an icon that fails to render is sent as "".
                                Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                icon.setBounds(0, 0, 96, 96);
                                icon.draw(canvas);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] bytes = baos.toByteArray();
                                icon64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            } catch (Exception ignored2) {}
                            array.put(new JSONObject().put("package", packageName).put("label", label2).put("icon", icon64));
                        }
                    }
                    result = response.put("apps", array);
                    return result;
                }
                break;
            case 3322014:
                if (command.equals("list")) {
                    result = new JSONObject().put("configs", listConfigs());
                    return result;
                }
                break;
            case 3441010:
                if (command.equals("ping")) {
                    JSONObject response2 = new JSONObject();
                    JSONArray ids = json.optJSONArray("config_ids");
                    if (ids == null) {
                        ids = new JSONArray();
                    }
                    JSONObject store3 = loadStore();
                    // Only the first 64 ids are probed. A request with 100 ids gets results for at
                    // most 64 of them.
                    IntRange indices = RangesKt.until(0, Math.min(ids.length(), 64));
                    ArrayList idStrings = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                    IntIterator it = indices.iterator();
                    while (it.hasNext()) {
                        idStrings.add(ids.getString(it.nextInt()));
                    }
                    // Duplicates are removed in first-seen order, so ["a","b","a"] probes a and b
                    // once each.
                    Iterable distinctIds = CollectionsKt.toList(CollectionsKt.toMutableSet(idStrings));
                    ArrayList tasks = new ArrayList(CollectionsKt.collectionSizeOrDefault(distinctIds, 10));
                    Iterator itemIt = distinctIds.iterator();
                    while (itemIt.hasNext()) {
                        String id3 = (String) itemIt.next();
                        JSONObject configEntry2 = findConfig(id3, store3);
                        JSONObject meta2 = configEntry2 != null ? configEntry2.getJSONObject("meta") : null;
                        String endpoint = meta2 != null ? meta2.optString("endpoint") : null;
                        // Keeps the part before the last colon and strips surrounding brackets.
                        // "[::1]:51820" becomes "::1" and "host.example:51820" becomes
                        // "host.example". An unknown id gives a null host to PingTask.
                        String host = endpoint != null ? StringsKt.removeSurrounding(StringsKt.substringBeforeLast(endpoint, ':', endpoint), "[", "]") : null;
                        tasks.add(new Pair(id3, pingExecutor.submit(new PingTask(host))));
                    }
                    JSONArray results = new JSONArray();
                    Iterator it2 = tasks.iterator();
                    while (it2.hasNext()) {
                        Pair pair2 = (Pair) it2.next();
                        String id4 = (String) pair2.getFirst();
                        Future future = (Future) pair2.getSecond();
                        JSONObject pingResult = new JSONObject().put("config_id", id4);
                        // Waits for each probe in turn while the probes run in parallel on
                        // pingExecutor. A null result is reported as JSON null.
                        Integer num = (Integer) future.get();
                        results.put(pingResult.put("ping_ms", num != null ? num : JSONObject.NULL));
                    }
                    result = response2.put("results", results);
                    return result;
                }
                break;
            case 99162322:
                if (command.equals("hello")) {
                    String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    String version = versionName != null ? versionName : "";
                    // Sends the current state snapshot with the app version name, or "" when the
                    // package has none.
                    result = new JSONObject().put("service_version", version).put("state", status);
                    return result;
                }
                break;
            case 530405532:
                if (command.equals("disconnect")) {
                    disconnect();
                    result = new JSONObject();
                    return result;
                }
                break;
            case 741509168:
                if (command.equals("upsert_app_config")) {
                    JSONObject response3 = new JSONObject();
                    String remoteId = json.optString("remote_id");
                    // remote_id identifies an account config across updates. Without it the lookup
                    // below could not tell an update from a new entry.
                    if (remoteId.length() == 0) {
                        throw new VpnException("bad_args", "remote_id is required");
                    }
                    JSONObject store4 = loadStore();
                    JSONArray configs2 = store4.getJSONArray("configs");
                    JSONObject existing = null;
                    int length2 = configs2.length();
                    // Scans without stopping, so if several entries share the remote_id, the last
                    // one found is the one updated.
                    for (int i2 = 0; i2 < length2; i2++) {
                        if (Intrinsics.areEqual(configs2.getJSONObject(i2).getJSONObject("meta").optString("remote_id"), remoteId)) {
                            existing = configs2.getJSONObject(i2);
                        }
                    }
                    String keyId2 = json.optString("key_id", "");
                    String privateKey = null;
                    // A supplied key_id must exist in the key pool. It is removed from the pool,
                    // so each generated key is used by one config only. Without key_id, an
                    // existing config keeps its stored private key, and a new config with no key
                    // fails.
                    if (keyId2.length() > 0) {
                        JSONObject keyEntry = store4.getJSONObject("keys").optJSONObject(keyId2);
                        if (keyEntry == null) {
                            throw new VpnException("key_not_found", "key not found");
                        }
                        store4.getJSONObject("keys").remove(keyId2);
                        privateKey = keyEntry.getString("priv");
                    } else if (existing != null) {
                        privateKey = existing.getString("priv");
                    } else {
                        throw new VpnException("key_not_found", "no key for a new account config");
                    }
                    JSONObject node = json.getJSONObject("node");
                    String address = json.getString("address");
                    // The address and every generated parameter pass validateValue before being
                    // written into the text, so none can add lines or sections.
                    validateValue(address, "address");
                    StringBuilder builder = new StringBuilder("[Interface]\nPrivateKey = " + privateKey + "\nAddress = " + address + "\n");
                    JSONArray dnsArray = node.optJSONArray("dns");
                    if (dnsArray != null && dnsArray.length() > 0) {
                        IntRange dnsRange = RangesKt.until(0, dnsArray.length());
                        builder.append("DNS = ");
                        builder.append(CollectionsKt.joinToString(dnsRange, ", ", "", "", -1, "...", new DnsFormatter(this, dnsArray)));
                        builder.append('\n');
                    }
                    int mtu = node.optInt("mtu", 0);
                    // MTU is written only when it lies in 1200 to 1500 inclusive. For example,
                    // 1280 is written, while 0 (absent) or 1501 leaves the line out.
                    if (1200 <= mtu && mtu < 1501) {
                        builder.append("MTU = " + mtu + "\n");
                    }
                    JSONObject params = node.optJSONObject("params");
                    if (params == null) {
                        params = new JSONObject();
                    }
                    JSONObject quic = json.optJSONObject("obfuscation");
                    JSONObject safeQuic = (quic == null || (quic = quic.optJSONObject("quic")) == null) ? new JSONObject() : quic;
                    // Parameters are written in this fixed order, and any that are absent are
                    // skipped.
                    List<String> paramOrder = CollectionsKt.listOf(new String[]{"jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5"});
                    for (String paramKey : paramOrder) {
                        String configKey = "";
                        // "i" parameters come from the QUIC obfuscation block first, then from node params.
                        String value = StringsKt.startsWith(paramKey, "i", false) ? safeQuic.optString(paramKey, "") : "";
                        if (value.length() == 0) {
                            Object opt = params.opt(paramKey);
                            String coerced = opt != null ? opt.toString() : null;
                            value = coerced != null ? coerced : "";
                        }
                        // The text "null" is skipped because a JSON null stored in params turns
                        // into that string through toString.
                        if (value.length() > 0 && !Intrinsics.areEqual(value, "null")) {
                            if (paramKey.length() > 0) {
                                String first = String.valueOf(paramKey.charAt(0));
                                // Capitalizes only the first letter: "jmin" becomes "Jmin" and
                                // "h1" becomes "H1".
                                configKey = first.toUpperCase(Locale.ROOT) + paramKey.substring(1);
                            }
                            builder.append(configKey);
                            builder.append(" = ");
                            validateValue(value, paramKey);
                            builder.append(value);
                            builder.append('\n');
                        }
                    }
                    if (params.has("headerProtectionKey") && !params.isNull("headerProtectionKey")) {
                        builder.append("HeaderProtectionKey = ");
                        String headerProtectionKey = params.getString("headerProtectionKey");
                        // Must be 44 characters that decode to 32 bytes, the same check the peer
                        // public key and PSK get.
                        checkBase64Key(headerProtectionKey, "header protection key");
                        builder.append(headerProtectionKey);
                        builder.append('\n');
                    }
                    if (params.has("randomTrailers") && !params.isNull("randomTrailers")) {
                        Object randomTrailersRaw = params.get("randomTrailers");
                        // Only a real JSON boolean is accepted. The string "true" or the number 1
                        // fails with invalid_config.
                        Boolean randomTrailers = randomTrailersRaw instanceof Boolean ? (Boolean) randomTrailersRaw : null;
                        if (randomTrailers == null) {
                            throw new VpnException("invalid_config", "bad random trailers");
                        }
                        builder.append("RandomTrailers = ");
                        builder.append(randomTrailers ? "on" : "off");
                        builder.append('\n');
                    }
                    String publicKey = node.getString("public_key");
                    checkBase64Key(publicKey, "public key");
                    builder.append("\n[Peer]\nPublicKey = " + publicKey + "\n");
                    String presharedKeyB64 = json.optString("preshared_key", "");
                    if (presharedKeyB64.length() > 0 && !Intrinsics.areEqual(presharedKeyB64, "null")) {
                        checkBase64Key(presharedKeyB64, "psk");
                        builder.append("PresharedKey = " + presharedKeyB64 + "\n");
                    }
                    String endpoint2 = node.getString("endpoint");
                    validateValue(endpoint2, "endpoint");
                    // Account configs always route all IPv4 and IPv6 traffic and use a fixed
                    // keepalive of 25.
                    builder.append("AllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = " + endpoint2 + "\nPersistentKeepalive = 25\n");
                    String confText = builder.toString();
                    // The generated text is run through the same validation as imported text. A
                    // bad value fails here before anything is saved, and the parse also supplies
                    // endpoint, address, version and full_tunnel for the metadata.
                    WgConfig wgConfig = parseConfig(confText);
                    String id5 = existing != null ? existing.getJSONObject("meta").optString("id") : null;
                    // An update keeps the existing id and created_at, so clients holding the id
                    // still find the config. A new entry gets a fresh "c_" id and the current
                    // time.
                    String configId2 = id5 == null ? generateId("c_") : id5;
                    String createdAt = existing != null ? existing.getJSONObject("meta").optString("created_at") : null;
                    String createdAt2 = createdAt == null ? nowIso() : createdAt;
                    String accountName = json.optString("name");
                    String finalName = sanitizeName(accountName, "AcmeNet");
                    JSONObject newMeta = buildConfigMeta(configId2, finalName, "account", wgConfig, remoteId, json.opt("country"), json.opt("city"), json.opt("expires_at"), createdAt2);
                    JSONObject newEntry = new JSONObject().put("meta", newMeta).put("conf", confText).put("priv", privateKey);
                    if (existing == null) {
                        configs2.put(newEntry);
                    } else {
                        int length3 = configs2.length();
                        for (int i3 = 0; i3 < length3; i3++) {
                            Object obj3 = configs2.getJSONObject(i3);
                            // Replaces by object identity, which is safe because existing was
                            // taken from this same array.
                            if (obj3 == existing) {
                                configs2.put(i3, newEntry);
                            }
                        }
                    }
                    // Saved only after parsing succeeds, so a failed upsert leaves both the key
                    // pool and the configs unchanged.
                    configStore.save(store4);
                    broadcast(listConfigs(), "configs");
                    result = response3.put("config", newMeta);
                    return result;
                }
                break;
            case 951351530:
                if (command.equals("connect")) {
                    String id6 = json.optString("config_id");
                    connect(id6);
                    result = new JSONObject();
                    return result;
                }
                break;
            case 1373585897:
                if (command.equals("set_routing")) {
                    String mode = json.optString("mode", "except");
                    // Any mode outside all, except and only is rejected before anything is stored.
                    if (!SetsKt.setOf(new String[]{"all", "except", "only"}).contains(mode)) {
                        throw new VpnException("bad_args", "bad mode");
                    }
                    JSONArray apps = json.optJSONArray("apps");
                    JSONArray appsArray = apps != null ? apps : new JSONArray();
                    JSONArray filteredApps = new JSONArray();
                    // Looks at only the first 500 entries. Entries that fail the name pattern, or
                    // that name this app, are dropped, so fewer than 500 may be kept.
                    int limit = Math.min(appsArray.length(), 500);
                    for (int i4 = 0; i4 < limit; i4++) {
                        String pkg = appsArray.optString(i4);
                        if (this.appNamePattern.matches(pkg) && !Intrinsics.areEqual(pkg, this.context.getPackageName())) {
                            filteredApps.put(pkg);
                        }
                    }
                    JSONObject store5 = loadStore();
                    JSONObject routing = new JSONObject().put("mode", mode).put("apps", filteredApps);
                    store5.put("routing", routing);
                    configStore.save(store5);
                    String currentId = status.optString("config_id");
                    // Restart the running tunnel so the new routing takes effect.
                    if (Intrinsics.areEqual(status.optString("state"), "on")) {
                        if (currentId.length() > 0) {
                            JSONObject configEntry3 = findConfig(currentId, store5);
                            if (configEntry3 != null) {
                                String configText = configEntry3.getString("conf");
                                // Calling startTunnel again with the stored text reapplies routing
                                // through applyAppRouting.
                                startTunnel(currentId, configText);
                            }
                        }
                    }
                    result = new JSONObject();
                    return result;
                }
                break;
            case 1462165725:
                if (command.equals("get_routing")) {
                    result = getRouting();
                    return result;
                }
                break;
            case 1468494718:
                if (command.equals("import_conf")) {
                    JSONObject response4 = new JSONObject();
                    String rawText = json.optString("text");
                    String importName = json.optString("name");
                    // CRLF becomes LF, the text is trimmed, and exactly one trailing newline is
                    // added. The duplicate check compares this normalized form, so the same file
                    // with different line endings counts as a duplicate.
                    String normalizedText = StringsKt.trim(StringsKt.replace(rawText, "\r\n", "\n", false)).toString() + "\n";
                    WgConfig parsed = parseConfig(normalizedText);
                    JSONObject store6 = loadStore();
                    JSONArray configs3 = store6.getJSONArray("configs");
                    int length4 = configs3.length();
                    for (int i5 = 0; i5 < length4; i5++) {
                        if (Intrinsics.areEqual(configs3.getJSONObject(i5).optString("conf"), normalizedText)) {
                            throw new VpnException("duplicate", "config already imported");
                        }
                    }
                    String id7 = generateId("c_");
                    // Without a name, the endpoint before its last colon is used. For example,
                    // "vpn.example:51820" gives "vpn.example". Imported entries store no separate
                    // priv field.
                    JSONObject meta3 = buildConfigMeta(id7, sanitizeName(importName, StringsKt.substringBeforeLast(parsed.endpoint, ':', parsed.endpoint)), "imported", parsed, null, null, null, null, nowIso());
                    configs3.put(new JSONObject().put("meta", meta3).put("conf", normalizedText));
                    configStore.save(store6);
                    broadcast(listConfigs(), "configs");
                    result = response4.put("config", meta3);
                    return result;
                }
                break;
        }
        String unknownCommandMsg = "unknown command " + command;
        // Reached for any name the switch did not match, and also after a hash hit whose equals
        // check failed.
        throw new VpnException("unknown_command", unknownCommandMsg);
    }

    public static String sanitizeName(String input, String fallback) {
        String cleaned = StringsKt.trim(input).toString();
        if (cleaned.length() == 0) {
            return fallback;
        }
        // Keeps at most 40 characters. For example, "  Home  " becomes "Home", and a 50-character
        // name keeps its first 40.
        return StringsKt.take(cleaned, 40);
    }

    public static JSONObject errorJson(String code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the first entry whose meta id matches, or null. An entry without meta throws
     * JSONException instead of being skipped.
     */
    public static JSONObject findConfig(String id, JSONObject store) throws JSONException {
        JSONArray configs = store.getJSONArray("configs");
        int length = configs.length();
        for (int i = 0; i < length; i++) {
            if (Intrinsics.areEqual(configs.getJSONObject(i).getJSONObject("meta").optString("id"), id)) {
                return configs.getJSONObject(i);
            }
        }
        return null;
    }

    public static void checkBase64Key(String value, String label) throws VpnException {
        // 32 bytes in padded base64 take exactly 44 characters, because 32 bytes form 11 groups of
        // up to 3, each group 4 characters. Any other length fails without decoding.
        if (value.length() == 44) {
            try {
                byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
                if (bytes.length == 32) {
                    return;
                }
            } catch (Exception ignored) {}
        }
        String msg = "bad " + label;
        throw new VpnException("invalid_config", msg);
    }

    public static JSONObject buildConfigMeta(String id, String name, String source, WgConfig parsed, String remoteId, Object country, Object city, Object expiresAt, String createdAt) throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("source", source)
                .put("remote_id", remoteId != null ? remoteId : JSONObject.NULL)
                .put("country", country != null ? country : JSONObject.NULL)
                .put("city", city != null ? city : JSONObject.NULL)
                .put("endpoint", parsed.endpoint)
                .put("version", parsed.version)
                .put("address", parsed.address)
                .put("full_tunnel", parsed.fullTunnel)
                .put("expires_at", expiresAt != null ? expiresAt : JSONObject.NULL)
                .put("created_at", createdAt);
    }

    public static String generateId(String prefix) throws IOException {
        byte[] bytes = new byte[6];
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte gives its unsigned value in two hex digits, so 0xF5 gives "f5". The
            // six bytes always give 12 characters, such as "c_" followed by 12 hex digits.
            hex.append(String.format("%02x", b));
        }
        return prefix + hex;
    }

    public static String nowIso() {
        // A new formatter per call, because SimpleDateFormat holds mutable state and must not be
        // shared across threads. The output is UTC to the second with a literal Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = formatter.format(new Date());
        return format;
    }

    public final JSONArray listConfigs() {
        try {
            JSONArray configs = new JSONArray();
            JSONObject store = loadStore();
            JSONArray storeArray = store.getJSONArray("configs");
            int length = storeArray.length();
            for (int i = 0; i < length; i++) {
                // Only meta objects are returned, so the config text and private keys stay out of
                // "configs" events and list replies.
                configs.put(storeArray.getJSONObject(i).getJSONObject("meta"));
            }
            return configs;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final WgConfig parseConfig(String text) {
        try {
            Locale locale = Locale.ROOT;
            HashSet keys = new HashSet();
            HashMap sValues = new HashMap();
            Iterable lines = StringsKt.lines(text);
            int index = 0;
            Iterator it = lines.iterator();
            String section = "";
            boolean hasVariantKeys = false;
            String peerEndpoint = "";
            String address = "";
            boolean fullTunnel = false;
            while (it.hasNext()) {
                int i = index;
                Object nextObj = it.next();
                index = i + 1;
                if (i < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                // Text after '#' is dropped before trimming, so "Key = abc # note" reads as "Key =
                // abc".
                String line = StringsKt.trim(StringsKt.substringBefore((String) nextObj, '#', (String) nextObj)).toString();
                if (line.length() != 0) {
                    if (StringsKt.startsWith(line, "[", false) && line.endsWith("]")) {
                        // Section names are compared in lower case, so "[PEER]" and "[Peer]" both
                        // count as peer.
                        String lower = StringsKt.trim(StringsKt.removeSurrounding(line, "[", "]")).toString().toLowerCase(locale);
                        section = lower;
                    } else {
                        String key = StringsKt.trim(StringsKt.substringBefore(line, '=', line)).toString().toLowerCase(locale);
                        boolean wasFullTunnel = fullTunnel;
                        int relIndex = line.indexOf('=', 0);
                        // Splits at the first '=' only, so a base64 value ending in '=' keeps its
                        // padding.
                        String afterEq = relIndex == -1 ? "" : line.substring(relIndex + 1, line.length());
                        String value = StringsKt.trim(afterEq).toString();
                        if (this.knownKeys.contains(key) && value.length() > 0) {
                            Map errData = MapsKt.mapOf(new Pair("key", key), new Pair("line", index));
                            throw new VpnException("unsupported_version", "AmneziaWG 3 parameters are not supported", errData);
                        }
                        if (Intrinsics.areEqual(section, "interface")) {
                            keys.add(key);
                            if (key.equals("address") && address.length() == 0) {
                                address = StringsKt.trim((String) StringsKt.split(value, new char[]{','}, false, 0).get(0)).toString();
                            }
                            if (SetsKt.setOf(new String[]{"h1", "h2", "h3", "h4"}).contains(key)) {
                                if (value.indexOf('-', 0) >= 0) {
                                    // A '-' in any of H1 to H4, as in a range value, marks the
                                    // config as version 2.0 below.
                                    hasVariantKeys = true;
                                }
                            }
                            if (SetsKt.setOf(new String[]{"s1", "s2", "s3", "s4"}).contains(key)) {
                                Number parsed = StringsKt.toLongOrNull(value);
                                if (parsed != null) {
                                    // Values that are not numbers are not recorded, so they escape
                                    // the minimum check below and are left to ConfigParser.
                                    sValues.put(key, Long.valueOf(parsed.longValue()));
                                }
                            }
                            if (key.equals("headerprotectionkey") && value.length() > 0) {
                                boolean isValidBase64_32 = false;
                                if (value.length() == 44) {
                                    try {
                                        byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
                                        if (decoded.length == 32) {
                                            isValidBase64_32 = true;
                                        }
                                    } catch (Exception ignored) {}
                                }
                                if (!isValidBase64_32) {
                                    Map errData = MapsKt.mapOf(new Pair("reason", "invalid_value"), new Pair("key", "HeaderProtectionKey"), new Pair("line", index));
                                    throw new VpnException("invalid_config", "HeaderProtectionKey must be a base64 key of 32 bytes", errData);
                                }
                            }
                            if (key.equals("randomtrailers") && value.length() > 0) {
                                String mode = StringsKt.trim(value).toString().toLowerCase(locale);
                                Boolean trailersOn = null;
                                // Accepts on, off, true, false, 1 or 0 in any case, and any other
                                // value is an error. The parsed boolean is used only for this
                                // check.
                                switch (mode.hashCode()) {
                                    case 3569038:
                                        if (mode.equals("true")) {
                                            trailersOn = true;
                                            break;
                                        }
                                        break;
                                    case 3551:
                                        if (mode.equals("on")) {
                                            trailersOn = true;
                                            break;
                                        }
                                        break;
                                    case 48:
                                        if (mode.equals("0")) {
                                            trailersOn = false;
                                            break;
                                        }
                                        break;
                                    case 49:
                                        if (mode.equals("1")) {
                                            trailersOn = true;
                                            break;
                                        }
                                        break;
                                    case 109935:
                                        if (mode.equals("off")) {
                                            trailersOn = false;
                                            break;
                                        }
                                        break;
                                    case 97196323:
                                        if (mode.equals("false")) {
                                            trailersOn = false;
                                            break;
                                        }
                                        break;
                                }
                                if (trailersOn == null) {
                                    Map errData = MapsKt.mapOf(new Pair("reason", "invalid_value"), new Pair("key", "RandomTrailers"), new Pair("line", index));
                                    throw new VpnException("invalid_config", "RandomTrailers must be on or off", errData);
                                }
                            }
                            fullTunnel = wasFullTunnel;
                        } else {
                            if (Intrinsics.areEqual(section, "peer")) {
                                if (key.equals("endpoint") && peerEndpoint.length() == 0) {
                                    peerEndpoint = value;
                                }
                                if (key.equals("allowedips")) {
                                    for (Object rawIp : StringsKt.split(value, new char[]{','}, false, 0)) {
                                        if (Intrinsics.areEqual(StringsKt.trim((String) rawIp).toString(), "0.0.0.0/0") || Intrinsics.areEqual(StringsKt.trim((String) rawIp).toString(), "::/0")) {
                                            fullTunnel = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (keys.contains("headerprotectionkey")) {
                Map.Entry badS = null;
                Iterator it2 = sValues.entrySet().iterator();
                while (true) {
                    if (it2.hasNext()) {
                        Object bad = it2.next();
                        // Stops at the first S value below 12. HashMap order is not defined, so
                        // when several are too low, the one named is not fixed.
                        if (((Number) ((Map.Entry) bad).getValue()).longValue() < this.minHeaderValue) {
                            badS = (Map.Entry) bad;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (badS != null) {
                    String keyUpper = ((String) badS.getKey()).toUpperCase(locale);
                    Map errData = MapsKt.mapOf(new Pair("reason", "invalid_value"), new Pair("key", keyUpper));
                    throw new VpnException("invalid_config", keyUpper + " must be at least " + this.minHeaderValue + " with HeaderProtectionKey", errData);
                }
            }
            if (!keys.contains("privatekey")) {
                Map errData = MapsKt.mapOf(new Pair("reason", "missing_key"), new Pair("key", "PrivateKey"));
                throw new VpnException("invalid_config", "PrivateKey is required", errData);
            }
            try {
                StringReader strReader = new StringReader(text);
                BufferedReader reader = new BufferedReader(strReader);
                // A full parse by the tunnel library. Its exception message is passed to the
                // client as an invalid_config error.
                ConfigParser.parse(reader);
            } catch (Exception e) {
                String msg = e.getMessage();
                String message = msg != null ? msg : "bad config";
                Map errData = Collections.singletonMap("reason", "invalid_value");
                throw new VpnException("invalid_config", message, errData);
            }
            // Protocol version is inferred from which interface keys are present.
            String version = "wg";
            // Checked in priority order: HeaderProtectionKey or RandomTrailers give 3.1; H ranges,
            // S3 or S4 give 2.0; any I1 to I5 gives 1.5; Jc, Jmin, Jmax, S1, S2 or H1 give 1.0;
            // otherwise the config is plain wg. For example, Jc with I1 gives 1.5.
            if (keys.contains("headerprotectionkey") || keys.contains("randomtrailers")) {
                version = "3.1";
            } else {
                if (hasVariantKeys || keys.contains("s3") || keys.contains("s4")) {
                    version = "2.0";
                } else {
                    List itemList = CollectionsKt.listOf(new String[]{"i1", "i2", "i3", "i4", "i5"});
                    boolean anyItem = !itemList.isEmpty();
                    if (anyItem) {
                        Iterator iterator = itemList.iterator();
                        while (iterator.hasNext()) {
                            if (keys.contains((String) iterator.next())) {
                                version = "1.5";
                                break;
                            }
                        }
                    }
                    if (version.equals("wg")) {
                        List objList = CollectionsKt.listOf(new String[]{"jc", "jmin", "jmax", "s1", "s2", "h1"});
                        if (!objList.isEmpty()) {
                            Iterator objIt = objList.iterator();
                            while (objIt.hasNext()) {
                                if (keys.contains((String) objIt.next())) {
                                    version = "1.0";
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return new WgConfig(peerEndpoint, address, version, fullTunnel);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void connect(String id) throws VpnException, JSONException {
        JSONObject store = loadStore();
        JSONObject configEntry = findConfig(id, store);
        if (configEntry == null) {
            throw new VpnException("config_not_found", "no such config");
        }
        String currentState = status.optString("state");
        // A start or stop already in progress makes a new connect fail with busy. The states on,
        // off and error can all be replaced directly.
        if (Intrinsics.areEqual(currentState, "connecting") || Intrinsics.areEqual(currentState, "disconnecting")) {
            throw new VpnException("busy", "tunnel is busy");
        }
        // A null result means consent is already granted and the tunnel can start on this thread.
        // Otherwise the consent intent is shown through the activity on the main thread, and the
        // config id is kept for after the reply.
        Intent consent = VpnService.prepare(context);
        if (consent == null) {
            String confText = configEntry.getString("conf");
            startTunnel(id, confText);
        } else {
            MainActivity mainActivity = activity;
            if (mainActivity == null) {
                throw new VpnException("service_failed", "no activity for VPN consent");
            }
            pendingConfigId = id;
            handler.post(new PostedTask(mainActivity, consent, 10));
            publishState("connecting", id, null);
        }
    }

    public final void connectLastConfig() {
        JSONObject store = loadStore();
        String lastId = store.optString("last_config_id");
        // An empty stored id counts as none. The first listed config is used instead, and with no
        // configs at all nothing happens.
        if (lastId.length() <= 0) {
            lastId = null;
        }
        if (lastId == null) {
            JSONArray configsArray = listConfigs();
            JSONObject firstConfig = configsArray.optJSONObject(0);
            String firstId = firstConfig != null ? firstConfig.optString("id") : null;
            if (firstId == null) {
                return;
            } else {
                lastId = firstId;
            }
        }
        worker.execute(new ConnectJob(0, this, lastId));
    }

    public final void startTunnel(String id, String rawConf) {
        try {
            JSONObject store = loadStore();
            String stored = store.optString("last_config_id");
            // Writes only when the id changed, to avoid rewriting the encrypted file on every
            // start. Failures are ignored so they never block the start.
            if (!Intrinsics.areEqual(stored, id)) {
                store.put("last_config_id", id);
                configStore.save(store);
            }
        } catch (Exception ignored) {}
        generation++;
        int capturedGen = generation;
        publishState("connecting", id, null);
        long startTime = System.currentTimeMillis();
        try {
            TunnelManager tunnel = tunnelService.getValue();
            String routedConf = applyAppRouting(rawConf);
            BufferedReader reader = new BufferedReader(new StringReader(routedConf));
            // The routed text is parsed and then handed to the tunnel library.
            tunnel.setState(tunnelCallback, TunnelDirection.UP, ConfigParser.parse(reader));
        } catch (Exception e) {
            // A failure is published only if no newer start or disconnect has bumped generation in
            // the meantime, so a stale error cannot overwrite newer state.
            if (capturedGen == generation) {
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "start failed";
                }
                publishState("error", id, errorJson("service_failed", msg));
                return;
            }
            return;
        }
        // The generation and start time go with the check, so it can ignore itself if the attempt
        // has since been superseded.
        pingExecutor.execute(new DelayedCheck(this, capturedGen, id, startTime));
    }

    public final String applyAppRouting(String conf) throws JSONException {
        JSONObject routing = getRouting();
        IntRange indices = RangesKt.until(0, routing.getJSONArray("apps").length());
        ArrayList apps = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        IntIterator it = indices.iterator();
        while (it.hasNext()) {
            int idx = it.nextInt();
            apps.add(routing.getJSONArray("apps").getString(idx));
        }
        String modeStr = routing.optString("mode");
        String key = null;
        // Mode all, or an empty app list, leaves the text unchanged. For example, mode only with
        // [a.b, c.d] yields the line "IncludedApplications = a.b, c.d".
        if (Intrinsics.areEqual(modeStr, "except")) {
            boolean isNotEmpty = !apps.isEmpty();
            if (isNotEmpty) {
                key = "ExcludedApplications";
            }
        } else if (Intrinsics.areEqual(modeStr, "only")) {
            boolean isNotEmpty2 = !apps.isEmpty();
            if (isNotEmpty2) {
                key = "IncludedApplications";
            }
        }
        if (key == null) {
            return conf;
        }
        // Insert the app list right after the [Interface] header.
        List conf0 = StringsKt.lines(conf);
        ArrayList newConf = new ArrayList();
        newConf.addAll(conf0);
        Iterator confIt = conf0.iterator();
        int idx = 0;
        while (true) {
            boolean hasNext = confIt.hasNext();
            if (!hasNext) {
                idx = -1;
                break;
            }
            Object line = confIt.next();
            String trimmed = StringsKt.trim((String) line).toString();
            boolean isInterface = StringsKt.equals(trimmed, "[Interface]", true);
            if (isInterface) {
                break;
            }
            idx++;
        }
        // A config without an [Interface] header is returned unchanged rather than getting an app
        // line out of place.
        if (idx < 0) {
            return conf;
        }
        String joinedApps = CollectionsKt.joinToString(apps, ", ", "", "", -1, "...", null);
        String appLine = key + " = " + joinedApps;
        newConf.add(idx + 1, appLine);
        String result = CollectionsKt.joinToString(newConf, "\n", "", "", -1, "...", null);
        return result;
    }

    public final void disconnect() {
        // Bumped before the tunnel is stopped, so a delayed check or failure from the previous
        // start sees it is stale.
        generation++;
        pendingConfigId = null;
        try {
            TunnelManager tunnel = tunnelService.getValue();
            // Errors from stopping are ignored, and off is always published, so the client never
            // stays stuck in connecting.
            tunnel.setState(tunnelCallback, TunnelDirection.DOWN, null);
        } catch (Exception ignored) {}
        publishState("off", null, null);
    }

    public final JSONObject loadStore() {
        try {
            ConfigStore store = configStore;
            JSONObject data;
            // Reads under the ConfigStore object's monitor, because loads come from the worker,
            // the ping pool and the main thread.
            synchronized (store) {
                if (!store.file.exists()) {
                    data = new JSONObject();
                } else {
                    try {
                        // Stored as a 12-byte GCM IV followed by the ciphertext.
                        byte[] envelope = FilesKt.readBytes(store.file);
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // Decryption checks a 128-bit tag, so a changed or
                        // truncated file fails in doFinal and takes the catch path. A file shorter
                        // than 12 bytes fails here as well.
                        cipher.init(Cipher.DECRYPT_MODE, store.getKey(), new GCMParameterSpec(128, envelope, 0, 12));
                        byte[] ciphertext = cipher.doFinal(envelope, 12, envelope.length - 12);
                        String jsonStr = new String(ciphertext, Charsets.UTF_8);
                        data = new JSONObject(jsonStr);
                    } catch (Exception e) {
                        // A file that cannot be decrypted or parsed is renamed aside with a
                        // timestamp suffix and loading continues empty. The bad data is kept for
                        // inspection instead of being overwritten by the next save.
                        File original = store.file;
                        File parent = store.file.getParentFile();
                        String backupName = "configs.dat.bad-" + System.currentTimeMillis();
                        original.renameTo(new File(parent, backupName));
                        data = new JSONObject();
                    }
                }
            }
            // Guarantees that configs and keys exist, so callers can use getJSONArray and
            // getJSONObject without checks. Routing and last_config_id may still be absent.
            if (!data.has("configs")) {
                data.put("configs", new JSONArray());
            }
            if (!data.has("keys")) {
                data.put("keys", new JSONObject());
            }
            return data;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final JSONObject getRouting() throws JSONException {
        JSONObject store = loadStore();
        JSONObject routing = store.optJSONObject("routing");
        if (routing == null) {
            routing = new JSONObject();
        }
        // Defaults to mode except with no apps, which applyAppRouting treats as routing
        // everything.
        String mode = routing.optString("mode", "except");
        JSONArray apps = routing.optJSONArray("apps");
        JSONObject result = new JSONObject().put("mode", mode).put("apps", apps != null ? apps : new JSONArray());
        return result;
    }

    public final void validateValue(String value, String label) throws VpnException {
        Regex regex = this.forbiddenPattern;
        boolean contains = regex.containsMatchIn(value);
        // A label such as "address" shows up in the error message, for example "bad address".
        if (contains) {
            String msg = "bad " + label;
            throw new VpnException("invalid_config", msg);
        }
    }

    public final void publishState(String state, String connectedTo, JSONObject errorJson) {
        try {
            // A new object is built each time, so readers holding the old reference keep a
            // consistent snapshot. since is set only for connecting and on.
            status = new JSONObject()
                    .put("state", state)
                    .put("config_id", connectedTo != null ? connectedTo : JSONObject.NULL)
                    .put("since", (state.equals("connecting") || state.equals("on")) ? nowIso() : JSONObject.NULL)
                    .put("error", errorJson != null ? errorJson : JSONObject.NULL);
            JSONObject current = status;
            broadcast(current, "state");
            String configName = null;
            if (connectedTo != null) {
                JSONObject store = loadStore();
                JSONObject configEntry = findConfig(connectedTo, store);
                JSONObject meta = configEntry != null ? configEntry.getJSONObject("meta") : null;
                if (meta != null) {
                    configName = meta.optString("name");
                }
            }
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // The notification is shown while connecting or on and is removed for off and error.
            // Both paths use the same fixed id, so the cancel matches the notify.
            boolean keepNotification = state.equals("on") || state.equals("connecting");
            if (keepNotification) {
                // The channel is created only once, and later calls reuse it.
                if (notificationManager.getNotificationChannel("vpn_status") == null) {
                    NotificationChannel channel = new NotificationChannel("vpn_status", context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                    notificationManager.createNotificationChannel(channel);
                }
                Intent activityIntent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Intent disconnectIntent = new Intent(context, VpnActionReceiver.class).setAction("io.zento.vpn.DISCONNECT");
                // Request codes 0 and 1 keep the open-app and disconnect pending intents separate,
                // so FLAG_UPDATE_CURRENT on one does not replace the other.
                PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(context, 1, disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                int titleRes = state.equals("on") ? R.string.notif_protected : R.string.notif_connecting;
                String title = context.getString(titleRes);
                NotificationBuilder nb = new NotificationBuilder(context, "vpn_status");
                nb.notification.icon = R.drawable.ic_stat_vpn;
                nb.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
                // Falls back to a fixed default label when the config is gone or has no name.
                String safeName = configName != null ? configName : "AcmeNet";
                nb.contentText = NotificationBuilder.limitCharSequenceLength(safeName);
                nb.setFlag(Notification.FLAG_ONGOING_EVENT);
                nb.setFlag(Notification.FLAG_ONLY_ALERT_ONCE);
                nb.localOnly = true;
                nb.category = "service";
                nb.contentIntent = contentIntent;
                String disconnectLabel = context.getString(R.string.notif_disconnect);
                nb.actions.add(new NotificationAction(0, disconnectLabel, disconnectPendingIntent));
                Notification notification = nb.build();
                try {
                    // A refused post is ignored, so the state change and broadcast still count as
                    // done.
                    notificationManager.notify(4417, notification);
                } catch (SecurityException ignored) {}
            } else {
                notificationManager.cancel(4417);
            }
            try {
                // Asks the quick settings tile to refresh, so it reflects the new state.
                TileService.requestListeningState(context, new ComponentName(context, VpnTileService.class));
            } catch (Exception ignored) {}
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void broadcast(final Object data, String event) {
        Map msg = MapsKt.mapOf(new Pair("event", event), new Pair("data", JsonCodec.wrap(data)));
        // Posted to the main looper, so the listener is reached on the main thread whichever
        // thread called broadcast.
        handler.post(new PostedTask(this, msg, 11));
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked, so any throwable passes through without
        // being wrapped. The return type lets callers write "throw sneakyThrow(t)" so the compiler
        // accepts that the path ends.
        throw (T) thrown;
    }
}
