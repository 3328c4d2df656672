package unnamed;

public final class NamedPair {
    public final KeyMaterial first;
    public final String second;

    public NamedPair(KeyMaterial cert, String friendlyName) {
        this.first = cert;
        this.second = friendlyName;
    }
}
