/*
 * Argument checks that return their input when valid and otherwise throw NullPointerException or
 * IllegalArgumentException, with String.valueOf(message) as the text.
 */
package app.device;

import storage.StringUtils;

public abstract class Preconditions {

    public static Object requireNonNull(Object obj, Object message) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return obj;
    }

    public static CharSequence requireNotEmpty(CharSequence arg, Object message) {
        if (StringUtils.isEmpty(arg)) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return arg;
    }
}
