package app.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlinx.serialization.KSerializer;

// Names the serializer class to use for the annotated type.
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializerWith {
    /**
     * Defaults to the KSerializer interface itself. This is read at runtime through reflection
     * because of RUNTIME retention.
     */
    Class with() default KSerializer.class;
}
