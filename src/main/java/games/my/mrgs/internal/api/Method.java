package games.my.mrgs.internal.api;

/**
 * HTTP verbs; the name is the verb. Stored requests keep the ordinal, so new verbs go last.
 */
public enum Method {
    GET,
    POST,
    DELETE
}
