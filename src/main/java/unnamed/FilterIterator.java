package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilterIterator implements Iterator {
    public Object item;
    public final int kind;
    public final IterableSource source;
    public final Iterator inner;
    /**
     * -1 means the next element is not yet computed, 0 means exhausted, and 1 means item holds the
     * element to return.
     */
    public int state = -1;

    public FilterIterator(final KindIterable source) {
        this.kind = 0;
        this.source = source;
        inner = new MappingIterator((KindIterable) source.source);
        state = -1;
    }

    /**
     * marker only selects this overload and is never read.
     */
    public FilterIterator(final KindIterable source, final byte marker) {
        this.kind = 1;
        this.source = source;
        inner = new DropIterator((DropIterable) source.source);
        state = -1;
    }

    /**
     * Kind 0 skips elements for which the predicate holds; kind 1 yields elements only while
     * the predicate holds and stops at the first one for which it does not.
     */
    public void computeNext() {
        final int kind = this.kind;
        final IterableSource source = this.source;
        final Iterator inner = this.inner;
        switch (kind) {
            case 0: {
                final KindIterable sequence = (KindIterable) source;
                // Drains inner until an element fails the predicate, so a long run of matching
                // elements is skipped in one call.
                while (inner.hasNext()) {
                    final Object element = inner.next();
                    // The mapper must return a non-null Boolean, or unboxing throws.
                    if (!(Boolean) ((TrackParser) sequence.mapper).transform(element)) {
                        item = element;
                        state = 1;
                        return;
                    }
                }

                state = 0;
                return;
            }
            default: {
                if (inner.hasNext()) {
                    Object element2 = inner.next();
                    final KindIterable sequence = (KindIterable) source;
                    if ((Boolean) ((TrackParser) sequence.mapper).transform(element2)) {
                        state = 1;
                        item = element2;
                        return;
                    }
                }

                // Once state is 0 it stays there, since only -1 triggers computeNext; kind 1 never
                // resumes after its first failing element.
                state = 0;
                return;
            }
        }
    }

    @Override
    public boolean hasNext() {
        switch (kind) {
            case 0: {
                if (state == -1) {
                    computeNext();
                }

                return state == 1;
            }
            default: {
                if (state == -1) {
                    computeNext();
                }

                return state == 1;
            }
        }
    }

    @Override
    public Object next() {
        switch (kind) {
            case 0: {
                if (state == -1) {
                    computeNext();
                }

                if (state == 0) {
                    throw new NoSuchElementException();
                } else {
                    Object result = item;
                    // Dropping the reference lets the returned element be collected while the
                    // iterator lives on.
                    item = null;
                    state = -1;
                    return result;
                }
            }
            default: {
                if (state == -1) {
                    computeNext();
                }

                if (state == 0) {
                    throw new NoSuchElementException();
                } else {
                    Object result2 = item;
                    item = null;
                    state = -1;
                    return result2;
                }
            }
        }
    }

    @Override
    public void remove() {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
