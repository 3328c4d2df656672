package unnamed;

public interface Arity6 {
}
