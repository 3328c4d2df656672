package unnamed;

import java.util.Iterator;

public final class RegexSequence implements IterableSource {
    public final int kind;
    public final Object source;

    public RegexSequence(final NamedPair source) {
        this.kind = 0;
        this.source = source;
    }

    public RegexSequence(final int kind, final Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        // Each call builds a fresh iterator, so the sequence can be walked again. Kind 0 needs a
        // NamedPair source; kinds other than 0 and 1 need a String.
        switch (kind) {
            case 0:
                return new RegexMatchIterator(this);
            case 1:
                return new ReaderLineIterator(this);
            default:
                return new LineIterator((String) source);
        }
    }
}
