/*
 * Static functions that each pass their arguments unchanged to the matching SerializersImplKt
 * function and return its result, adding no logic of their own. The $this$ parameters take the
 * object that a Kotlin extension call would use as its receiver, here a SerializerRegistry. Any
 * checks, lookups or failures, such as those controlled by failOnMissingTypeArgSerializer, come
 * from SerializersImplKt.
 */
package app.serialization;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KClass;
import kotlin.reflect.KType;

import kotlinx.serialization.KSerializer;

import serialization.SerializerRegistry;

public abstract class SerializerFactoryKt {

    public static final KSerializer createSerializerFor(SerializerRegistry $this$createSerializerFor, KType type) {
        return SerializersImplKt.createSerializerFor($this$createSerializerFor, type);
    }

    public static final KSerializer serializerFor(KClass kClass) {
        return SerializersImplKt.serializerFor(kClass);
    }

    public static final List createSerializers(SerializerRegistry $this$createSerializers, List types, boolean failOnMissingTypeArgSerializer) {
        return SerializersImplKt.createSerializers($this$createSerializers, types, failOnMissingTypeArgSerializer);
    }

    public static final KSerializer serializerOf(SerializerRegistry $this$serializerOf, KType type) {
        return SerializersImplKt.serializerOf($this$serializerOf, type);
    }

    public static final KSerializer createSerializer(KClass javaClass, List compiledArgsSerializers, Function0 serializableStatic) {
        return SerializersImplKt.createSerializer(javaClass, compiledArgsSerializers, serializableStatic);
    }

}
