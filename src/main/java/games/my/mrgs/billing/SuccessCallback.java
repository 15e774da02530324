/*
 * Holds a HuaweiBilling instance, kept in a final field, as a Huawei task success listener.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;

public final class SuccessCallback implements OnSuccessListener {
    public final HuaweiBilling handler;

    public SuccessCallback(HuaweiBilling handler) {
        this.handler = handler;
    }
}
