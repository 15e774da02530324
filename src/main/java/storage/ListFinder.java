package storage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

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

    public static <T, R> List<R> map(List<T> list, Function<T, R> mapper) {
        List<R> result = new ArrayList<>(list.size());
        for (T item : list) {
            result.add(mapper.apply(item));
        }
        return result;
    }
}
