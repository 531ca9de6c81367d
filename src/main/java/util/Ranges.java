package util;

import ranges.IntRange;

public final class Ranges {
    private Ranges() {}

    /** The range from..until-1. */
    public static IntRange b(int from, int until) {
        return new IntRange(from, until - 1);
    }
}
