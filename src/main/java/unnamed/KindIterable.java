/*
 * An IterableSource that wraps another source and a Transformer. Kind 0 or 1 builds a
 * FilterIterator through different constructors, and any other kind builds a MappingIterator; each
 * receives this object.
 */
package unnamed;

import java.util.Iterator;

public final class KindIterable implements IterableSource {
    public final int kind;

    public final IterableSource source;
    public final Transformer mapper;

    public KindIterable(IterableSource source, Transformer mapper, int kind) {
        this.kind = kind;

        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0 : {
                return new FilterIterator(this);
            }
            case 1 : {
                return new FilterIterator(this, (byte) 0);
            }
            default : {
                return new MappingIterator(this);
            }
        }
    }
}
