package com.braviria.internal

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.support.api.opendevice.OdidResult
import kotlin.coroutines.Continuation

internal class OdidSuccessListener(

    private val holder: OdidHolder,

    private val continuation: Continuation<AdIdInfo?>,

) : OnSuccessListener<OdidResult> {

    /**
     * Stores the ODID with tracking not limited, then resumes the waiting coroutine with it.
     */
    override fun onSuccess(result: OdidResult) {
        holder.info = AdIdInfo(false, result.id)
        continuation.resumeWith(kotlin.Result.success(holder.info))
    }
}
