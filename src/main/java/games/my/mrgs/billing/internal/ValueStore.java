/*
 * Generic contract for reading and writing a value of type T.
 */
package games.my.mrgs.billing.internal;

public interface ValueStore<T> {

    T read();

    void write(T t);
}
