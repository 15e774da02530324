package storage;

/**
 * Null-safe string checks.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence value) {
        return !isBlank(value);
    }

    /**
     * Points the links of the default web host (https://portal.example/) at the given host
     * ("host[:port]/", no scheme).
     */
    public static String replaceDefaultUrls(String html, String host) {
        String base = host.endsWith("/") ? host : host + "/";
        return html.replace("https://portal.example/", "https://" + base);
    }

    /**
     * True when the value holds no whitespace or control characters, as a path segment must.
     */
    public static boolean isValid(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The value with all but its first and last two characters starred, for logs.
     */
    public static String mask(String value) {
        if (value == null || value.length() <= 4) {
            return value == null ? null : "****";
        }
        return value.substring(0, 2) + "****" + value.substring(value.length() - 2);
    }
}
