package unnamed;

public interface Arity18 {
}
