package collections;

import java.util.Collection;

import ranges.IntRange;

public final class Iterables {
    private Iterables() {}

    /** The size of a collection or range, else 10 as a capacity hint. */
    public static int g(Iterable items) {
        if (items instanceof Collection) {
            return ((Collection) items).size();
        }
        return items instanceof IntRange ? ((IntRange) items).size() : 10;
    }
}
