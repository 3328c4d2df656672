package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads one line ahead and caches it until next() takes it.
 */
public final class ReaderLineIterator implements Iterator<String> {
    public String nextLine;
    public boolean done;
    public final RegexSequence source;

    public ReaderLineIterator(RegexSequence source) {
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        try {
            // Once readLine returns null, done stops any further reads from the reader.
            if (this.nextLine == null && !this.done) {
                // The source must hold a BufferedReader. Anything else fails with
                // ClassCastException.
                this.nextLine = ((BufferedReader) this.source.source).readLine();
                if (this.nextLine == null) {
                    this.done = true;
                }
            }
            return this.nextLine != null;
        } catch (IOException e) {
            // Iterator methods cannot declare IOException, so it leaves unchecked. The throw here
            // only satisfies the compiler.
            throw ReaderLineIterator.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public final String next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        String line = this.nextLine;
        // Clearing the cache makes the next hasNext() read a fresh line.
        this.nextLine = null;
        return line;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original checked exception propagates unchanged.
        throw (T) thrown;
    }
}
