/*
 * Function reference bound to an AdsFragment, calling its onVideoLoaded(File), usable wherever a
 * (File) -> Unit is expected.
 */
package com.braviria.internal

import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

internal class VideoLoadedReference(receiver: AdsFragment) :
    FunctionReferenceImpl(
        1,
        receiver,
        AdsFragment::class.java,
        "onVideoLoaded",
        "onVideoLoaded(Ljava/io/File;)V",
        0
    ), Function1<File, Unit> {
    override fun invoke(file: File) {
        (receiver as AdsFragment).onVideoLoaded(file)
    }
}
