/*
 * Huawei task failure listener. It pairs a HuaweiBilling with the HuaweiProduct being validated,
 * both set once in the constructor and exposed as public final fields.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnFailureListener;

import games.my.mrgs.billing.internal.HuaweiProduct;

public final class ValidationFailureListener implements OnFailureListener {

    public final HuaweiBilling validator;

    public final HuaweiProduct request;

    public ValidationFailureListener(HuaweiBilling validator, HuaweiProduct request) {
        this.validator = validator;
        this.request = request;
    }
}
