/*
 * Checks the UI's first two requests on a fresh bridge: hello reports version 1.0.0 and the off
 * state, and list holds no configs. Both replies are printed to the test log.
 */
package vpn.control;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The README's start: the UI's first requests after MainActivity starts. */
public class StartTest extends BridgeTestBase {
    @Test
    public void helloAndListFromTheStart() throws Exception {
        JSONObject hello = call("hello");
        JSONObject list = call("list");
        System.out.println("hello -> " + hello);
        System.out.println("list -> " + list);
        assertEquals("1.0.0", hello.getString("service_version"));
        assertEquals("off", hello.getJSONObject("state").getString("state"));
        assertEquals(0, list.getJSONArray("configs").length());
    }
}
