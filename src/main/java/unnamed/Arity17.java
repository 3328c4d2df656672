package unnamed;

public interface Arity17 {
}
