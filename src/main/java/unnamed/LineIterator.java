/*
 * Splits a string lazily into lines ended by \n, \r or \r\n. hasNext finds the next line's bounds,
 * and next returns the line and moves past its separator, calling hasNext itself if needed. Empty
 * text yields one empty line, and "a\n" yields "a" and then "".
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
    // 0 = not computed, 1 = next line ready, 2 = exhausted
    public int state;

    public int position;

    public int lineEnd;

    /**
     * Length of the separator after the current line. -1 marks the last line and makes the
     * following hasNext switch to the exhausted state.
     */
    public int separatorLength;

    public final String text;

    public LineIterator(String text) {
        this.text = text;
    }

    @Override
    public boolean hasNext() {
        switch (state) {
            case 0: {
                if (separatorLength < 0) {
                    state = 2;
                    return false;
                }
                int end = text.length();
                int separator = -1;
                for (int index = position; index < text.length(); index++) {
                    char charAt = text.charAt(index);
                    if (charAt == '\n' || charAt == '\r') {
                        if (charAt == '\r' && index + 1 < text.length() && text.charAt(index + 1) == '\n') {
                            separator = 2;
                        } else {
                            separator = 1;
                        }
                        end = index;
                        break;
                    }
                }
                // For "a\r\nb" the first scan sets lineEnd 1 and separatorLength 2, so next moves
                // position to 3.
                separatorLength = separator;
                lineEnd = end;
                state = 1;
                return true;
            }
            case 1: {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        state = 0;
        int startIndex = this.position;
        int endIndex = this.lineEnd;
        // After the last line this lands one before lineEnd, but hasNext stops on the negative
        // separatorLength before position is read again.
        this.position = this.lineEnd + this.separatorLength;
        return this.text.subSequence(startIndex, endIndex).toString();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
