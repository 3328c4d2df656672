package unnamed;

import java.util.Iterator;

public final class TakeIterable implements IterableSource {
    public final IterableSource source;
    public final int count;

    public TakeIterable(IterableSource sequence, int n) {
        this.source = sequence;
        this.count = n;
        if (!(n >= 0)) {
            throw new IllegalArgumentException(("count must be non-negative, but was " + n + '.').toString());
        }
    }

    @Override
    public final Iterator iterator() {
        return new TakeIterator(this);
    }
}
