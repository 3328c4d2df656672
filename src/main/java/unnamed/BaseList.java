package unnamed;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only list base: iteration by index, sub-lists as views, and a toString that prints the
 * list itself as "(this Collection)".
 */
public abstract class BaseList extends AbstractList {
    @Override
    public Iterator iterator() {
        return new DropIterator(this);
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        return new SubListView(this, fromIndex, toIndex);
    }

    @Override
    public String toString() {
        return CollectionsKt.joinToString(this, ", ", new ProxyTransformer(0, this), 0);
    }
}
