package com.braviria.internal

import com.google.android.gms.appset.AppSetIdInfo
import kotlin.coroutines.Continuation

internal class AppSetIdCallback(

    private val appSetHolder: AppSetHolder,

    private val continuation: Continuation<AdIdInfo?>,

) : Function1<AppSetIdInfo, Unit> {

    @Suppress("ConvertLambdaToReference")
    override fun invoke(info: AppSetIdInfo) {
        appSetHolder.info = AdIdInfo(false, info.id)
        continuation.resumeWith(kotlin.Result.success(appSetHolder.info))
    }
}
