package games.my.mrgs;

/**
 * Ids that the SDK makes for records the store gives none for: a unique part and a time part, and
 * a stable hash of given data.
 */
public final class Identifiers {
    private Identifiers() {
    }

    public static String primaryId() {
        return MRGSUtils.generateUniqueId();
    }

    public static String secondaryId() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String hash(String value) {
        return MRGSUtils.hashString(value);
    }
}
