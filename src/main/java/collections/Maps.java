package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import lang.Pair;

public final class Maps {
    private Maps() {}

    /** An insertion-ordered map of the pairs. */
    public static Map c(Pair... pairs) {
        Map map = new LinkedHashMap();
        for (Pair pair : pairs) {
            map.put(pair.c, pair.d);
        }
        return map;
    }
}
