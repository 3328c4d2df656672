package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;

public final class RegexMatchIterator implements Iterator {
    public Object nextMatch;
    public final RegexSequence source;
    /**
     * -2 before the first search, -1 when the next search is due, 0 when exhausted, 1 when
     * nextMatch holds an unreturned match.
     */
    public int state = -2;

    public RegexMatchIterator(final RegexSequence source) {
        this.source = source;
    }

    public void findNext() {
        final MatchResult mr;
        if (state == -2) {
            final NamedPair pair = (NamedPair) source.source;
            final String input = pair.second;
            final Matcher matcher = pair.first.pattern.matcher(input);
            // The first search starts at index 0 of the pair's second string, using the pattern of
            // its first.
            mr = matcher.find(0) ? new MatchResult(matcher, input) : null;
        } else {
            final Object previous = nextMatch;
            final MatchResult prev = (MatchResult) previous;
            final String input2 = prev.input;
            final Matcher prevMatcher = prev.matcher;
            // An empty match moves on by one character; otherwise find would return the same empty
            // match forever.
            final int end = prevMatcher.end() + (prevMatcher.end() == prevMatcher.start() ? 1 : 0);
            // Matcher.find throws for a start past the input length, so that case ends the
            // iteration.
            if (end > input2.length()) {
                mr = null;
            } else {
                final Matcher matcher2 = prevMatcher.pattern().matcher(input2);
                mr = matcher2.find(end) ? new MatchResult(matcher2, input2) : null;
            }
        }

        nextMatch = mr;
        state = mr == null ? 0 : 1;
    }

    @Override
    public boolean hasNext() {
        if (state < 0) {
            findNext();
        }

        return state == 1;
    }

    @Override
    public Object next() {
        if (state < 0) {
            findNext();
        }

        if (state == 0) {
            throw new NoSuchElementException();
        } else {
            // The match is kept: the following search continues from its end.
            Object result = nextMatch;
            state = -1;
            return result;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
