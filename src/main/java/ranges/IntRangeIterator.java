package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator<Integer> {
    /** True while an element is left. */
    public boolean e;
    private int next;
    private final int last;

    public IntRangeIterator(int first, int last) {
        this.next = first;
        this.last = last;
        this.e = first <= last;
    }

    public int nextInt() {
        if (!e) {
            throw new NoSuchElementException();
        }
        int value = next;
        e = value < last;
        next = value + 1;
        return value;
    }

    @Override
    public boolean hasNext() {
        return e;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
