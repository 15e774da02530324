package games.my.mrgs.authentication.internal;

/**
 * Single-method interface for anything that can be closed on request.
 */
public interface Dismissable {
    void dismiss();
}
