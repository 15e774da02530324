/*
 * Wraps one int fixed at construction; the value has no accessor.
 */
package games.my.mrgs.internal.api;

public final class IntHolder {
    private final int value;

    public IntHolder(int value) {
        this.value = value;
    }
}
