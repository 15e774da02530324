/*
 * Converts values to and from strings with a given serializer or deserializer.
 */
package app.serialization;

public interface StringFormat extends SerializerProvider {
    String encodeToString(Serializer serializer, Object value);
    Object decodeFromString(Deserializer deserializer, String string);
}
