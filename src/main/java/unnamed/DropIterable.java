package unnamed;

import java.util.Iterator;

public final class DropIterable implements IterableSource {
    public final IterableSource source;
    public final int count;

    public DropIterable(IterableSource sequence, int n) {
        this.source = sequence;
        this.count = n;
        if (!(n >= 0)) {
            throw new IllegalArgumentException(("count must be non-negative, but was " + n + '.').toString());
        }
    }

    @Override
    public final Iterator iterator() {
        return new DropIterator(this);
    }
}
