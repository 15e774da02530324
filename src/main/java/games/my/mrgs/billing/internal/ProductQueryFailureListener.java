/*
 * Holds the product collector that a failed product query belongs to, in a public final field set
 * once by the constructor.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hmf.tasks.OnFailureListener;

public final class ProductQueryFailureListener implements OnFailureListener {

	public final HuaweiProductCollector restoreService;

	public ProductQueryFailureListener(HuaweiProductCollector restoreService) {
		this.restoreService = restoreService;
	}
}
