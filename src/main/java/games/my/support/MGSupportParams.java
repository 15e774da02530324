package games.my.support;

/**
 * Where the support lives: the host of the widget site and the ticket API.
 */
public final class MGSupportParams {
    public String host;
}
