/*
 * Reads string-keyed settings as typed values through a stored ContentResolver, and each read
 * passes the caller's default to i7 or N4. The constructor hands the resolver and the prefixes to
 * i7.f before any read can happen.
 */
package com.google.android.libraries.play.games.internal;

import android.content.ContentResolver;

final class d4 {
    private final ContentResolver a;

    public d4(final ContentResolver resolver, final String[] prefixes) {
        this.a = resolver;
        i7.f(resolver, prefixes);
    }

    public final Boolean a(final String key, final Boolean defaultValue) {
        return i7.d(this.a, key, defaultValue);
    }

    public final Integer b(final String key, final Integer defaultValue) {
        return i7.b(this.a, key, defaultValue);
    }

    public final Float c(final String key, final Float defaultValue) {
        // Reads the raw string with a null default, so a missing key and an unparsable value both
        // end in defaultValue. For example, "1.5" gives 1.5f and "abc" gives the default.
        final String value = i7.a(this.a, key, null);
        if (value != null) {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public final Long d(final String key, final Long defaultValue) {
        final ContentResolver resolver = this.a;
        defaultValue.longValue();
        return i7.c(resolver, "android_id", 0L);
    }

    public final String e(final String key, final String defaultValue) {
        return i7.a(this.a, key, defaultValue);
    }

    public final String f(final String key, final String defaultValue) {
        return N4.b(this.a, key, defaultValue);
    }
}
