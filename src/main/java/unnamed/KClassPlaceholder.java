package unnamed;

public final class KClassPlaceholder implements Strategy {
    @Override
    public boolean equals(final Object obj) {
        // Every instance equals every other, and hashCode is a constant to match.
        return obj instanceof KClassPlaceholder;
    }

    @Override
    public int hashCode() {
        return MatchResult.class.hashCode();
    }

    @Override
    public String toString() {
        return MatchResult.class + " (Kotlin reflection is not available)";
    }
}
