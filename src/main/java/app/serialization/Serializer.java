/*
 * Writes a value to an Encoder; getDescriptor describes the serial form written.
 */
package app.serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface Serializer {
    SerialDescriptor getDescriptor();
    void serialize(Encoder encoder, Object value);
}
