package unnamed;

public interface Arity15 {
}
