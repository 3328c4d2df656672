package unnamed;

public interface Arity5 {
}
