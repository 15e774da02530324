/*
 * Keeps the billing service that registers this listener on its environment-readiness task, in a
 * public final field.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hmf.tasks.OnSuccessListener;

public final class EnvReadySuccessListener implements OnSuccessListener {

	public final HuaweiBillingService billingService;

	public EnvReadySuccessListener(HuaweiBillingService billingService) {
		this.billingService = billingService;
	}
}
