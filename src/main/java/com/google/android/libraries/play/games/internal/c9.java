/*
 * Holds two b9 instances chosen once at class load. a is built by reflection and stays null when
 * that class cannot be found or constructed. b is always a plain b9.
 */
package com.google.android.libraries.play.games.internal;

abstract class c9 {

    private static final b9 a;
    private static final b9 b;

    static {
        b9 fullSchema = null;

        // MapFieldSchemaFull is only present with the full protobuf runtime.
        try {
            fullSchema = (b9) Class.forName("com.google.protobuf.MapFieldSchemaFull").getDeclaredConstructor()
                    .newInstance();
        } catch (Exception e) {
        }

        a = fullSchema;
        b = new b9();
    }

    static b9 a() {
        return a;
    }

    static b9 b() {
        return b;
    }
}
