package games.my.mrgs.utils.optional;

/**
 * Receives two values, usually a result and an error.
 */
public interface BiConsumer<T, U> {
    void accept(T first, U second);
}
