/*
 * Gives each test a fresh VpnBridge created through MainActivity and records every pushed message
 * as JSON. Tests send commands with call, which pumps the main looper until the reply posted there
 * arrives, and wait for states with awaitState. Both rely on waitFor.
 */
package vpn.control;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import channel.RequestContext;

import codec.JsonCodec;

import common.Envelope;

import io.zento.vpn.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and plays the UI's part on the channel. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected ActivityController<MainActivity> activity;
    protected VpnBridge bridge;
    /** The pushed messages, {"event": ..., "data": ...}. */
    protected final List<JSONObject> events = new ArrayList<>();

    @Before
    public void startApp() {
        // AndroidKeyStoreStandIn is installed before the activity starts, so the bridge's key
        // store use works under Robolectric.
        AndroidKeyStoreStandIn.install();
        // Clearing the singleton makes onCreate build a new bridge, so no state carries over from
        // an earlier test.
        VpnBridge.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = VpnBridge.instance;
        // The cast assumes that every message wraps to a JSONObject.
        bridge.setListener(message -> events.add((JSONObject) JsonCodec.wrap(message)));
    }

    /**
     * Sends a command with its arguments (name, value, ...) and waits for the reply; an error
     * reply comes back as {"error": code, "message": ..., "details": ...}.
     */
    protected JSONObject call(String command, Object... arguments) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        // A one-element array lets the anonymous callbacks store the reply.
        JSONObject[] reply = new JSONObject[1];
        bridge.handleRequest(new Envelope(command, map), new RequestContext() {
            @Override
            public void success(Object result) {
                reply[0] = (JSONObject) result;
            }

            @Override
            public void error(String code, String message, Object details) {
                try {
                    reply[0] = new JSONObject().put("error", code).put("message", message).put("details", JsonCodec.wrap(details));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Runs the main looper until the bridge's state is state. */
    protected void awaitState(String state) throws InterruptedException {
        waitFor(() -> state.equals(bridge.status.optString("state")));
        // One more idle delivers work that was posted together with the state change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The states pushed so far, in order. */
    protected List<String> states() {
        List<String> states = new ArrayList<>();
        for (JSONObject event : events) {
            if (event.optString("event").equals("state")) {
                // Assumes every state event carries a data object with a state.
                states.add(event.optJSONObject("data").optString("state"));
            }
        }
        return states;
    }

    protected interface Condition {
        boolean holds();
    }

    protected static void waitFor(Condition condition) throws InterruptedException {
        // Gives up after 20 s. Between checks it runs posted main-thread work and sleeps 5 ms, so
        // worker threads can make progress.
        long deadline = System.currentTimeMillis() + 20000L;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
        // A last idle and check after the deadline, so a condition met right at the end still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }
}
