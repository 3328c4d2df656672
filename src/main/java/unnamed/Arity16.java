package unnamed;

public interface Arity16 {
}
