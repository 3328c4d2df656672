package unnamed;

public interface Arity14 {
}
