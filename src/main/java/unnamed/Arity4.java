package unnamed;

public interface Arity4 {
}
