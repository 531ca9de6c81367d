package lang;

public final class Pair {
    public final Object c;
    public final Object d;

    public Pair(Object first, Object second) {
        this.c = first;
        this.d = second;
    }
}
