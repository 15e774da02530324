/*
 * Implements the Huawei task OnFailureListener and holds the HuaweiBillingService handler given to
 * its constructor.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hmf.tasks.OnFailureListener;

public final class FailureCallbackAdapter implements OnFailureListener {
    public final HuaweiBillingService handler;

    public FailureCallbackAdapter(HuaweiBillingService handler) {
        this.handler = handler;
    }

    @Override
    public void onFailure(Exception e) {
    }
}
