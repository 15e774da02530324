package users;

import games.my.mrgs.utils.optional.Consumer;

import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A value that may be absent.
 */
public final class FindResult<T> {
    private static final FindResult<?> EMPTY = new FindResult<>(null);
    private final T value;

    private FindResult(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> FindResult<T> empty() {
        return (FindResult<T>) EMPTY;
    }

    public static <T> FindResult<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("value == null");
        }
        return new FindResult<>(value);
    }

    public static <T> FindResult<T> ofNullable(T value) {
        return value == null ? empty() : new FindResult<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    public <R> FindResult<R> map(Function<? super T, ? extends R> mapper) {
        return value != null ? ofNullable(mapper.apply(value)) : empty();
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
