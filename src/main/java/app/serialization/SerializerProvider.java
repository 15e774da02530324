/*
 * Exposes a SerializerRegistry through getSerializer.
 */
package app.serialization;

import serialization.SerializerRegistry;

public interface SerializerProvider {
    SerializerRegistry getSerializer();
}
