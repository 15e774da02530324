package com.braviria.internal

/** The SDK's object graph, as the classes that read it from [ComponentHolder] see it. */
abstract class DiComponent

/** A class that reads its dependencies from the SDK's component. */
interface DiAware {
    val di: DiComponent
}

/** Holds the component once [BraviriaComponents.create] has built it; also its creation lock. */
internal object ComponentHolder {
    @Volatile
    var component: DiComponent? = null
}
