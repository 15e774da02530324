/*
 * Reads a value from a Decoder; getDescriptor describes its serial form.
 */
package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;

public interface Deserializer {
    SerialDescriptor getDescriptor();
    Object deserialize(Decoder decoder);
}
