package games.my.support;

/**
 * Where the support lives: the host of the widget site and the ticket API, and the Centrifugo
 * websocket (by default wss://host/connection/websocket).
 */
public final class MGSupportParams {
    public String host;
    public String centrifugoUrl;
}
