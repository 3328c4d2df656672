package unnamed;

public interface Arity12 {
}
