package collections;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sets {
    private Sets() {}

    public static <T> Set<T> j(T[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
