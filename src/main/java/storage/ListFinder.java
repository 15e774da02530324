package storage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import users.FindResult;

public final class ListFinder {
    private ListFinder() {
    }

    public interface Matcher<T, K> {
        boolean matches(T item, K key);
    }

    /**
     * The first item that matches the key, or empty.
     */
    public static <T, K> FindResult<T> find(List<T> list, K key, Matcher<T, K> matcher) {
        for (T item : list) {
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
