package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean pending;
    public int current;

    public IntRangeIterator(final int first, final int last, final int step) {
        this.step = step;
        this.end = last;
        // Empty when a positive step starts past last or a non-positive one starts before it;
        // pending is then false.
        this.pending = !(step <= 0 ? first < last : first > last);
        this.current = pending ? first : last;
    }

    @Override
    public boolean hasNext() {
        return pending;
    }

    @Override
    public Object next() {
        int value = current;
        // end must lie on the step grid from first, as IntRange ensures; otherwise current steps
        // past it and never stops.
        if (value == end) {
            if (pending) {
                pending = false;
                return Integer.valueOf(value);
            }

            throw new NoSuchElementException();
        } else {
            current = step + value;
            return Integer.valueOf(value);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
