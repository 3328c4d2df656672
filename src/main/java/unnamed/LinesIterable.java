package unnamed;

import java.util.Iterator;

/** The lines of a reader-backed sequence. */
public final class LinesIterable implements Iterable {
    public final RegexSequence source;

    public LinesIterable(RegexSequence source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
