/*
 * Exposes a HuaweiProductCollector through a public field to a Huawei tasks success listener.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hmf.tasks.OnSuccessListener;

public final class ResultListenerAdapter implements OnSuccessListener {
    public final HuaweiProductCollector handler;
    
    public ResultListenerAdapter(HuaweiProductCollector handler) {
        this.handler = handler;
    }
}
