package unnamed;

/**
 * One shared instance. toString gives the fixed name "kotlin.Unit".
 */
public final class UnitSingleton {
    public static final UnitSingleton INSTANCE = new UnitSingleton();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
