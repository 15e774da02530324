package games.my.mrgs.utils.optional;

/**
 * Receives one value, usually the result of an asynchronous call.
 */
public interface Consumer<T> {
    void accept(T value);
}
