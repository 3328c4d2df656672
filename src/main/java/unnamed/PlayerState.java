package unnamed;

public final class PlayerState {
    public final int usage;
    /**
     * Null means the player's state text could not be read; PollTask then clears otherPlaying for
     * that tick.
     */
    public final Boolean started;

    public PlayerState(final int usage, final Boolean started) {
        this.usage = usage;
        this.started = started;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PlayerState)) {
            return false;
        } else {
            PlayerState state = (PlayerState) obj;
            if (!(usage == state.usage)) {
                return false;
            } else if (!(CommonUtils.safeEquals(started, state.started))) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with a null started hashing as 0.
        return (Integer.hashCode(usage) * 31) + (started == null ? 0 : started.hashCode());
    }

    @Override
    public String toString() {
        return "Player(usage=" + usage + ", started=" + started + ")";
    }
}
