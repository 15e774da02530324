package games.my.support;

/**
 * Where the support lives: the host of the widget site, the ticket API and the Centrifugo websocket
 * (wss://host/connection/websocket).
 */
public final class MGSupportParams {
    public String host;
}
