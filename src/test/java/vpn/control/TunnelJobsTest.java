/*
 * Drives the tunnel requests through call(...) and reads back the bridge's status, the recorded
 * states(), the posted notification and Robolectric's shadows. Consent comes either from
 * ShadowVpnService.setPrepareResult(null), which makes prepare report consent as already given, or
 * from the result the activity receives for the consent intent. The state changes after a request
 * returns, so tests wait with awaitState or waitFor before asserting. They clear events first when
 * only later states matter.
 */
package vpn.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.os.Looper;
import android.service.quicksettings.Tile;

import io.zento.vpn.VpnTileService;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

/** Tunnel jobs: connect and consent, disconnect, notification, routing, tile, network change. */
public class TunnelJobsTest extends BridgeTestBase {
    String importConfig(String name) throws Exception {
        return call("import_conf", "text", ConfigJobsTest.WG, "name", name).getJSONObject("config").getString("id");
    }

    /**
     * An empty reply object means the connect was accepted. The move to on is awaited rather than
     * read at once.
     */
    String connectWithConsent() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        String id = importConfig("Home");
        assertEquals(0, call("connect", "config_id", id).length());
        awaitState("on");
        return id;
    }

    Notification notification() {
        NotificationManager manager = bridge.context.getSystemService(NotificationManager.class);
        // 4417 is the id the bridge's tunnel notification is posted under. This returns null when
        // nothing is showing, which the disconnect test relies on.
        return shadowOf(manager).getNotification(4417);
    }

    @Test
    public void connectWithConsentGivenGoesConnectingThenOn() throws Exception {
        String id = connectWithConsent();
        assertEquals(Arrays.asList("connecting", "on"), states());
        JSONObject status = call("status");
        assertEquals(id, status.getString("config_id"));
        // since is a UTC timestamp in ISO-8601 form, hence the trailing Z.
        assertTrue(status.getString("since").endsWith("Z"));
        assertEquals("on", call("hello").getJSONObject("state").getString("state"));
        Notification shown = notification();
        assertEquals("VPN is on", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Home", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Disconnect", shown.actions[0].title.toString());
        // An unknown id is refused with config_not_found even while a tunnel is on.
        assertEquals("config_not_found", call("connect", "config_id", "c_none").getString("error"));
    }

    @Test
    public void consentIsAskedFromMainActivityAndItsResultDecides() throws Exception {
        String id = importConfig("Home");
        // Prepare is left at its default here, which yields a consent intent. The tunnel stays in
        // connecting until the activity result arrives, and a second connect meanwhile gets busy.
        call("connect", "config_id", id);
        assertEquals("connecting", bridge.status.getString("state"));
        assertEquals("busy", call("connect", "config_id", id).getString("error"));
        Intent consent = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        // A cancelled consent ends the attempt with the service_failed error code in status.
        shadowOf(activity.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("service_failed", bridge.status.getJSONObject("error").getString("code"));

        call("connect", "config_id", id);
        consent = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        shadowOf(activity.get()).receiveResult(consent, Activity.RESULT_OK, null);
        awaitState("on");
        assertEquals(id, bridge.status.getString("config_id"));

        call("disconnect");
        // With the activity destroyed there is nothing to launch the consent intent from, so
        // connect fails at once with that message.
        activity.destroy();
        JSONObject reply = call("connect", "config_id", id);
        assertEquals("service_failed", reply.getString("error"));
        assertEquals("no activity for VPN consent", reply.getString("message"));
    }

    @Test
    public void disconnectByCommandNotificationActionAndRemove() throws Exception {
        String id = connectWithConsent();
        call("disconnect");
        // Disconnect by command takes effect before the reply, so off is read without waiting.
        assertEquals("off", bridge.status.getString("state"));
        assertNull(notification());

        call("connect", "config_id", id);
        awaitState("on");
        // This fires the notification's Disconnect action. It runs through an intent, so off is
        // awaited.
        notification().actions[0].actionIntent.send();
        awaitState("off");
        assertNull(notification());

        call("connect", "config_id", id);
        awaitState("on");
        call("remove", "config_id", id);
        assertEquals("off", bridge.status.getString("state"));
    }

    @Test
    public void routingIsStoredAppliedAndRestartsARunningTunnel() throws Exception {
        connectWithConsent();
        events.clear();
        // The stored list drops "bad name", which contains a space, and io.zento.vpn, leaving
        // com.a and org.b.
        JSONArray apps = new JSONArray().put("com.a").put("org.b").put("bad name").put("io.zento.vpn");
        assertEquals(0, call("set_routing", "mode", "only", "apps", apps).length());
        awaitState("on");
        // Changing routing while on restarts the tunnel, seen as connecting then on again.
        assertEquals(Arrays.asList("connecting", "on"), states());
        JSONObject routing = call("get_routing");
        assertEquals("only", routing.getString("mode"));
        assertEquals("[\"com.a\",\"org.b\"]", routing.getJSONArray("apps").toString());
        // The Included line goes right after the [Interface] header, ahead of existing keys, with
        // lines before the header kept. For example, "# c\n[Interface]\nA = 1" gains
        // "IncludedApplications = com.a, org.b" between the header and A = 1.
        assertTrue(bridge.applyAppRouting("# c\n[Interface]\nA = 1").startsWith("# c\n[Interface]\nIncludedApplications = com.a, org.b\nA = 1"));

        call("set_routing", "mode", "except", "apps", apps);
        assertTrue(bridge.applyAppRouting("[Interface]").contains("ExcludedApplications = com.a, org.b"));
        call("set_routing", "mode", "all", "apps", apps);
        // Mode all leaves the text untouched even though apps are still stored.
        assertEquals("[Interface]", bridge.applyAppRouting("[Interface]"));
        assertEquals("bad_args", call("set_routing", "mode", "some").getString("error"));
    }

    @Test
    public void tileShowsTheStateAndATapConnectsOrDisconnects() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        importConfig("First");
        VpnTileService tile = Robolectric.setupService(VpnTileService.class);
        // onStartListening refreshes the tile from the current state. It is called again after
        // connecting, before the state is read.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // A tap while off connects "First", the only imported config.
        tile.onClick();
        awaitState("on");
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        awaitState("off");
    }

    @Test
    public void networkChangeRestartsTheTunnelUnlessSomethingNewerHappened() throws Exception {
        String id = connectWithConsent();
        ConnectivityManager manager = bridge.context.getSystemService(ConnectivityManager.class);
        // The bridge registered its network callback on connect, and the first one is taken.
        NetworkCallback callback = shadowOf(manager).getNetworkCallbacks().iterator().next();
        events.clear();
        callback.onAvailable(ShadowNetwork.newInstance(7));
        // onAvailable schedules the restart on the main looper. Advancing it 2 seconds runs the
        // restart, and waitFor then lets both states appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> states().size() == 2);
        assertEquals(Arrays.asList("connecting", "on"), states());
        assertEquals(id, bridge.status.getString("config_id"));

        awaitState("on");
        events.clear();
        callback.onLost(ShadowNetwork.newInstance(7));
        // A disconnect right after onLost is newer than the scheduled restart. Even after 3
        // seconds of looper time, a short sleep and another idle, no connecting state may appear.
        call("disconnect");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(200L);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(states().contains("connecting"));
        assertEquals("off", bridge.status.getString("state"));
    }
}
