package unnamed;

public final class Sync {
    public static final Sync INSTANCE = new Sync();
}
