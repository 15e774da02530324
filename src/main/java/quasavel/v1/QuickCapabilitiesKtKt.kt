/*
 * Kotlin DSL helpers for the protobuf message QuickCapabilities and its nested Android and Ios
 * messages. Each builder or copy function wraps a message builder in a Dsl receiver, runs the
 * caller's block on it, then builds an immutable message.
 */
package quasavel.v1

/**
 * Starts from an empty builder, so any field the block leaves unset keeps its protobuf default.
 */
@kotlin.jvm.JvmName("_initializequickCapabilities")
@kotlin.jvm.JvmSynthetic
inline fun quickCapabilities(block: quasavel.v1.QuickCapabilitiesKt.Dsl.() -> kotlin.Unit): quasavel.v1.InitializationRequestOuterClass.QuickCapabilities =
  quasavel.v1.QuickCapabilitiesKt.Dsl._create(quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.newBuilder()).apply { block() }._build()
/**
 * Starts from the receiver's toBuilder, so untouched fields keep the receiver's values while the
 * receiver itself stays unchanged.
 */
@kotlin.jvm.JvmSynthetic
inline fun quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.copy(block: quasavel.v1.QuickCapabilitiesKt.Dsl.() -> kotlin.Unit): quasavel.v1.InitializationRequestOuterClass.QuickCapabilities =
  quasavel.v1.QuickCapabilitiesKt.Dsl._create(this.toBuilder()).apply { block() }._build()
/**
 * Checks hasAndroid first because getAndroid on an unset field returns a default instance, which
 * can't be told apart from an empty one.
 */
val quasavel.v1.InitializationRequestOuterClass.QuickCapabilitiesOrBuilder.androidOrNull: quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android?
  get() {
    return if (hasAndroid()) {
      getAndroid()
    } else {
      null
    }
  }
val quasavel.v1.InitializationRequestOuterClass.QuickCapabilitiesOrBuilder.iosOrNull: quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Ios?
  get() {
    return if (hasIos()) {
      getIos()
    } else {
      null
    }
  }
/**
 * Same copy pattern for the nested Android message.
 */
inline fun quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android.copy(block: quasavel.v1.QuickCapabilitiesKt.AndroidKt.Dsl.() -> kotlin.Unit): quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Android =
  quasavel.v1.QuickCapabilitiesKt.AndroidKt.Dsl._create(this.toBuilder()).apply { block() }._build()
inline fun quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Ios.copy(block: quasavel.v1.QuickCapabilitiesKt.IosKt.Dsl.() -> kotlin.Unit): quasavel.v1.InitializationRequestOuterClass.QuickCapabilities.Ios =
  quasavel.v1.QuickCapabilitiesKt.IosKt.Dsl._create(this.toBuilder()).apply { block() }._build()
