package collections;

import java.util.Collections;
import java.util.Map;

public final class EmptyHolder {
    public static final Map c = Collections.emptyMap();

    private EmptyHolder() {}
}
