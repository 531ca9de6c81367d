package collections;

import java.util.Arrays;
import java.util.List;

public final class Lists {
    private Lists() {}

    /** A fixed-size list backed by the array. */
    public static <T> List<T> c(T[] items) {
        return Arrays.asList(items);
    }

    public static void f() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
