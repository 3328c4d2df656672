package unnamed;

public interface Arity20 {
}
