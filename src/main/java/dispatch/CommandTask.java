/*
 * Runs one Envelope's command through VpnBridge.handleCommand and turns the result or the failure
 * into exactly one reply posted to bridge.handler. Each catch maps a kind of failure to an error
 * code: VpnException keeps its own code and data, JSONException becomes bad_args, and anything
 * else becomes internal.
 */
package dispatch;

import channel.RequestContext;

import codec.JsonCodec;

import common.Envelope;

import org.json.JSONException;
import org.json.JSONObject;

import vpn.control.VpnBridge;
import vpn.control.VpnException;

/** Runs one command on the worker and replies to the client on the main thread. */
public final class CommandTask implements Runnable {
    private final VpnBridge bridge;
    private final Envelope envelope;
    private final JSONObject payload;
    private final RequestContext requestContext;

    public CommandTask(VpnBridge bridge, Envelope envelope, JSONObject payload, RequestContext requestContext) {
        this.bridge = bridge;
        this.envelope = envelope;
        this.payload = payload;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        try {
            JSONObject result = bridge.handleCommand(envelope.command, payload);
            bridge.handler.post(() -> requestContext.success(result));
        } catch (VpnException e) {
            // Details are wrapped here on the worker before posting, so the posted code only
            // delivers them.
            Object details = e.data != null ? JsonCodec.wrap(e.data) : null;
            bridge.handler.post(() -> requestContext.error(e.code, e.getMessage(), details));
        } catch (JSONException e) {
            // A required argument is missing or of the wrong type.
            bridge.handler.post(() -> requestContext.error("bad_args", e.getMessage(), null));
        } catch (Exception e) {
            // String.valueOf(e) gives the exception's class together with its message, so the
            // reply is not empty when the message is null.
            bridge.handler.post(() -> requestContext.error("internal", String.valueOf(e), null));
        }
    }
}
