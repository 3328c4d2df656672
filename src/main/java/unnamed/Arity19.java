package unnamed;

public interface Arity19 {
}
