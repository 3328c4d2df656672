package unnamed;

public interface Arity8 {
}
