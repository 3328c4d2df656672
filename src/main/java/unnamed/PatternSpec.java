package unnamed;

import java.util.regex.Pattern;

/** A compiled regular expression. */
public final class PatternSpec {
    public final Pattern pattern;

    public PatternSpec(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** Every match of regex in input, in order. */
    public static RegexSequence findAll(PatternSpec regex, String input) {
        return new RegexSequence(new NamedPair(regex, input));
    }
}
