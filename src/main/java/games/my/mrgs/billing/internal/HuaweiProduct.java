/*
 * Adapts a Huawei ProductInfo into the shared BillingProduct by copying its id, name, description,
 * prices and currency into the inherited fields, while keeping the original object for
 * getProductInfo; instances come only from fromProductInfo.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

@Deprecated
public class HuaweiProduct extends BillingProduct {

	@NonNull
	private final ProductInfo productInfo;

	private HuaweiProduct(@NonNull ProductInfo productInfo) {
		this.productInfo = productInfo;

		sku = productInfo.getProductId();
		title = productInfo.getProductName();
		description = productInfo.getProductDesc();
		price = productInfo.getPrice();
		originalPrice = productInfo.getOriginalLocalPrice();

		// Prefers the original micro price when it is positive, otherwise the current micros
		// price, so an original of 0 with micros 990000 stores "990000".
		if (productInfo.getOriginalMicroPrice() > 0) {
			originalPriceMicros = Long.toString(productInfo.getOriginalMicroPrice());
		} else {
			originalPriceMicros = Long.toString(productInfo.getMicrosPrice());
		}

		currency = productInfo.getCurrency();
	}

	@NonNull
	public static HuaweiProduct fromProductInfo(@NonNull ProductInfo productInfo) {
		return new HuaweiProduct(productInfo);
	}

	@NonNull
	public ProductInfo getProductInfo() {
		return productInfo;
	}
}
