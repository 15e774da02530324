package storage;

import java.util.List;

import users.FindResult;

public final class ListFinder {
    private ListFinder() {
    }

    public interface Matcher {
        boolean matches(Object item, Object key);
    }

    /**
     * The first item that matches the key, or empty.
     */
    public static FindResult find(List list, Object key, Matcher matcher) {
        for (Object item : list) {
            if (matcher.matches(item, key)) {
                return FindResult.of(item);
            }
        }
        return FindResult.empty();
    }
}
