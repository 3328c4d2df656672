package unnamed;

import java.util.Iterator;

public final class MappingIterator implements Iterator<Object> {
    public final KindIterable source;
    public final Iterator<?> iterator;

    public MappingIterator(KindIterable source) {
        this.source = source;
        // The iterator is taken once, when this object is built.
        this.iterator = source.source.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // The mapper runs lazily, once per element, at each next().
        return this.source.mapper.transform(this.iterator.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

}
