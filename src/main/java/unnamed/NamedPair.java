package unnamed;

public final class NamedPair {
    public final PatternSpec first;
    public final String second;

    public NamedPair(PatternSpec cert, String friendlyName) {
        this.first = cert;
        this.second = friendlyName;
    }
}
