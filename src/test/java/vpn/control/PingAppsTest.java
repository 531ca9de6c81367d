/*
 * Tests the bridge's ping and apps requests. The ping test imports configs whose endpoint is
 * loopback, localhost or a name that cannot resolve, then checks that each distinct id gets one
 * result with a latency or null. The apps test fills Robolectric's package manager with launcher
 * entries and checks that the reply lists the other apps in order, each with its label and a
 * Base64 PNG icon.
 */
package vpn.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowResolveInfo;

/** The ping and installed-apps jobs. */
public class PingAppsTest extends BridgeTestBase {
    String importWithEndpoint(String endpoint) throws Exception {
        return call("import_conf", "text", ConfigJobsTest.WG.replace("127.0.0.1:51820", endpoint)).getJSONObject("config").getString("id");
    }

    @Test
    public void pingReportsLoopbackHostsAndNullForUnknownOrUnresolvable() throws Exception {
        String loopback = importWithEndpoint("127.0.0.1:51820");
        String localhost = importWithEndpoint("localhost:51820");
        String invalid = importWithEndpoint("no-such-host.invalid:51820");
        // Five ids go in, but c_none was never imported and loopback is listed twice. So four
        // results come back: the repeat is dropped and the rest keep their first-seen order, which
        // puts invalid at index 3.
        JSONArray ids = new JSONArray().put(loopback).put(localhost).put("c_none").put(loopback).put(invalid);
        JSONArray results = call("ping", "config_ids", ids).getJSONArray("results");
        assertEquals(4, results.length());
        assertEquals(loopback, results.getJSONObject(0).getString("config_id"));
        // Loopback and localhost both resolve, so ping_ms is an Integer. A name under .invalid can
        // never resolve, so it gets JSON null just like the unknown id.
        assertTrue(results.getJSONObject(0).get("ping_ms") instanceof Integer);
        assertTrue(results.getJSONObject(1).get("ping_ms") instanceof Integer);
        assertEquals("c_none", results.getJSONObject(2).getString("config_id"));
        assertTrue(results.getJSONObject(2).isNull("ping_ms"));
        assertEquals(invalid, results.getJSONObject(3).getString("config_id"));
        assertTrue(results.getJSONObject(3).isNull("ping_ms"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appsListsOtherLauncherAppsWithLabelAndIcon() throws Exception {
        ShadowPackageManager packages = shadowOf(bridge.context.getPackageManager());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The io.zento.vpn launcher entry is registered too, yet only Alpha and Beta are expected
        // back.
        packages.addResolveInfoForIntent(launcher, ShadowResolveInfo.newResolveInfo("Zento", "io.zento.vpn", "io.zento.vpn.MainActivity"));
        for (String name : new String[]{"Alpha", "Beta"}) {
            String packageName = "com.example." + name.toLowerCase();
            packages.addResolveInfoForIntent(launcher, ShadowResolveInfo.newResolveInfo(name, packageName, packageName + ".Main"));
            // ColorDrawable has no intrinsic size. The 96 by 96 checked below is therefore the
            // size the bridge draws icons at, not a size taken from the drawable.
            packages.setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        }
        JSONArray apps = call("apps").getJSONArray("apps");
        assertEquals(2, apps.length());
        JSONObject alpha = apps.getJSONObject(0);
        assertEquals("com.example.alpha", alpha.getString("package"));
        assertEquals("Alpha", alpha.getString("label"));
        assertEquals("com.example.beta", apps.getJSONObject(1).getString("package"));
        byte[] png = Base64.decode(alpha.getString("icon"), Base64.NO_WRAP);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(96, icon.getWidth());
        assertEquals(96, icon.getHeight());
    }
}
