/*
 * Huawei task success listener. It holds a HuaweiBilling, the HuaweiProduct concerned and a
 * ValidationResultV2, all three set once in the constructor and exposed as public final fields for
 * any code that reads them.
 */
package games.my.mrgs.billing;

import com.huawei.hmf.tasks.OnSuccessListener;

import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.billing.internal.HuaweiProduct;

public final class ValidationSuccessListener implements OnSuccessListener {

    public final HuaweiBilling validator;

    public final HuaweiProduct request;

    public final ValidationResultV2 validationResult;

    public ValidationSuccessListener(
            HuaweiBilling validator,
            HuaweiProduct request,
            ValidationResultV2 validationResult
    ) {
        this.validator = validator;
        this.request = request;
        this.validationResult = validationResult;
    }
}
