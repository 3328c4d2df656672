package unnamed;

public interface Arity22 {
}
