package unnamed;

public final class LazyStrategy implements Strategy {
}
