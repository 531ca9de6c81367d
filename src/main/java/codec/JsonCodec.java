/*
 * Turns plain Java values into JSON values by handing them to org.json's JSONObject.wrap.
 */
package codec;

import org.json.JSONObject;

public final class JsonCodec {
    /** The JSON value of a JSONObject, JSONArray, Map, List, String, number, boolean or null. */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }
}
