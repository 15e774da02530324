package games.my.support.function;

/**
 * Receives one value.
 */
public interface Consumer<T> {
    void accept(T value);
}
