/*
 * Holds a HuaweiBilling instance, kept in a final field, as a Huawei task failure listener.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

public final class FailureCallback implements OnFailureListener {
    public final HuaweiBilling handler;

    public FailureCallback(HuaweiBilling handler) {
        this.handler = handler;
    }
}
