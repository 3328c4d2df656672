package unnamed;

public interface Arity3 {
}
