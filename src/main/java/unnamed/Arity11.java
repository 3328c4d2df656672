package unnamed;

public interface Arity11 {
}
