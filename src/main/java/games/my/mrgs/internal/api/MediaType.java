package games.my.mrgs.internal.api;

/**
 * Content types of request bodies. Stored requests keep the ordinal, so new types go last.
 */
public enum MediaType {
    APPLICATION_JSON("application/json; charset=utf-8"),
    APPLICATION_FORM("application/x-www-form-urlencoded"),
    MULTIPART_FORM("multipart/form-data"),
    TEXT_PLAIN("text/plain; charset=utf-8");

    private final String mime;

    MediaType(String mime) {
        this.mime = mime;
    }

    @Override
    public String toString() {
        return mime;
    }
}
