/*
 * d puts one field value into a y7 through an x7 from y7.E, passes that y7 to b, and returns this
 * for chaining.
 */
package com.google.android.libraries.play.games.internal;

public interface d3_2 extends c3_2 {
    default d3_2 d(final k8 field, final Object value) {
        final x7 builder = y7.E();
        builder.m(field, value);
        this.b((y7) builder.zzv());
        return this;
    }
}
