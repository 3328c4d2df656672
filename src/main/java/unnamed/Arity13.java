package unnamed;

public interface Arity13 {
}
