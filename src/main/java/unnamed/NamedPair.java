package unnamed;

public final class NamedPair {
    public final PatternSpec first;
    public final String second;

    public NamedPair(PatternSpec regex, String input) {
        this.first = regex;
        this.second = input;
    }
}
