package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class DropIterator implements Iterator<Object> {
    public final int kind;
    public final Object source;
    // Next index for lists, elements still to skip for sequences.
    public int position;

    public DropIterator(DropIterable drop) {
        this.kind = 1;
        this.source = drop.source.iterator();
        this.position = drop.count;
    }

    public DropIterator(BaseList list) {
        this.kind = 0;
        this.source = list;
    }

    @Override
    public final boolean hasNext() {
        switch (kind) {
            case 0:
                return this.position < ((BaseList) source).size();
            default:
                Iterator it = (Iterator) source;
                while (this.position > 0 && it.hasNext()) {
                    it.next();
                    this.position--;
                }
                return it.hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (kind) {
            case 0:
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int i2 = this.position;
                this.position = i2 + 1;
                return ((BaseList) source).get(i2);
            default:
                Iterator it = (Iterator) source;
                while (this.position > 0 && it.hasNext()) {
                    it.next();
                    this.position--;
                }
                return it.next();
        }
    }

    @Override
    public final void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
