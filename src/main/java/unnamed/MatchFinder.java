package unnamed;

import java.io.Serializable;
import java.util.regex.Matcher;

public final class MatchFinder implements Transformer, Serializable {
    public static final int ZERO = 0;
    public transient MatchFinder cached;
    public final boolean lazy;
    public final int mode;

    static {
        new MatchFinder();
    }

    public MatchFinder() {
        this.lazy = false;
        this.mode = 0;
    }

    // Finds the next match after the given one, or null when there is none.
    @Override
    public final Object transform(Object obj) {
        MatchResult match = (MatchResult) obj;
        String input = match.input;
        Matcher matcher = match.matcher;
        int end = (matcher.end() == matcher.start() ? 1 : 0) + matcher.end();
        if (end > input.length()) {
            return null;
        }
        Matcher nextMatcher = matcher.pattern().matcher(input);
        if (!nextMatcher.find(end)) {
            return null;
        }
        return new MatchResult(nextMatcher, input);
    }

    public final Strategy createDelegate() {
        if (this.lazy) {
            return new LazyStrategy();
        }
        return new ClassRegistry();
    }

    @Override
    public final boolean equals(Object obj) {
        MatchFinder matchFinder = this;
        if (obj != this) {
            boolean isMatchFinder = obj instanceof MatchFinder;
            if (isMatchFinder) {
                MatchFinder matchFinder2 = (MatchFinder) obj;
                if (this.mode == matchFinder2.mode && createDelegate().equals(matchFinder2.createDelegate())) {
                    return true;
                }
            } else if (isMatchFinder) {
                MatchFinder matchFinder3 = this.cached;
                if (matchFinder3 == null) {
                    this.cached = this;
                } else {
                    matchFinder = matchFinder3;
                }
                return obj.equals(matchFinder);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return (((createDelegate().hashCode() * 31) + 3377907) * 31) - 542707195;
    }

    @Override
    public final String toString() {
        MatchFinder matchFinder;
        MatchFinder matchFinder2 = this.cached;
        if (matchFinder2 == null) {
            this.cached = this;
            matchFinder = this;
        } else {
            matchFinder = matchFinder2;
        }
        if (matchFinder != this) {
            return matchFinder.toString();
        }
        return "function next (Kotlin reflection is not available)";
    }
}
