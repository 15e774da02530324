package games.my.mrgs.support.internal.api;

/**
 * A request whose result is no longer wanted once disposed.
 */
public interface Disposable {
    void dispose();
}
