package unnamed;

public interface Arity10 {
}
