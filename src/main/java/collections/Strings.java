package collections;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class Strings {
    private Strings() {}

    /**
     * Joins the items, each through transform when it is not null. A null prefix or postfix means
     * none; mask is the caller's default-argument mask.
     */
    public static <T> String q(Iterable<T> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function<? super T, ? extends CharSequence> transform, int mask) {
        StringBuilder builder = new StringBuilder(prefix != null ? prefix : "");
        int count = 0;
        for (T item : items) {
            if (count++ > 0) {
                builder.append(separator);
            }
            builder.append(transform != null ? transform.apply(item) : String.valueOf(item));
        }
        return builder.append(postfix != null ? postfix : "").toString();
    }

    /** An insertion-ordered mutable set of the items. */
    public static <T> Set<T> C(Iterable<T> items) {
        Set<T> set = new LinkedHashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }

    public static <T> List<T> z(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }
}
