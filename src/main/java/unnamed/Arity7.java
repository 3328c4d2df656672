package unnamed;

public interface Arity7 {
}
