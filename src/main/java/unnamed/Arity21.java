package unnamed;

public interface Arity21 {
}
