package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * The receipt-check request (action BankCheckReceipt) that a store billing sends through
 * MRGSTransferManager, built from the purchase's parts. The product's SKU goes in GET as "sq",
 * which the server echoes back so the answer finds its purchase.
 */
public final class PurchaseBuilders {
    private PurchaseBuilders() {
    }

    public static final class PurchaseBuilder {
        private final boolean statOnly;
        private final MRGSMap get = new MRGSMap("action", "BankCheckReceipt");
        private final MRGSMap post = new MRGSMap();
        private final MRGSMap product = new MRGSMap();

        /**
         * @param statOnly the request only reports the payment: its answer confirms no purchase
         */
        public PurchaseBuilder(boolean statOnly) {
            this.statOnly = statOnly;
            post.put("platform", "Android");
        }

        public PurchaseBuilder setPrice(double price, String currency) {
            product.put("price", price);
            product.put("localeIdentifier", currency);
            return this;
        }

        public PurchaseBuilder setLocalPrice(double price, String currency) {
            return setPrice(price, currency);
        }

        public PurchaseBuilder setPrice(String priceText) {
            product.put("localizedPrice", priceText);
            return this;
        }

        public PurchaseBuilder setDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public PurchaseBuilder setTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        public PurchaseBuilder setSku(String sku) {
            product.put("productIdentifier", sku);
            post.put("transactionIdentifier", sku);
            get.put("sq", sku);
            return this;
        }

        public PurchaseBuilder setSignature(String signature) {
            post.put("transactionReceipt", signature);
            return this;
        }

        public PurchaseBuilder setReceipt(String receipt) {
            return setSignature(receipt);
        }

        public PurchaseBuilder setTransactionId(String transactionId) {
            post.put("transactionId", transactionId);
            return this;
        }

        public PurchaseBuilder setDeveloperPayload(String payload) {
            if (payload != null && !payload.isEmpty()) {
                post.put("developerPayload", payload);
            }
            return this;
        }

        public PurchaseBuilder setBillingName(String billing) {
            post.put("billing", billing);
            return this;
        }

        public PurchaseBuilder setCarrierId(String carrierId) {
            post.put("carrierId", carrierId);
            return this;
        }

        public PurchaseBuilder setUserId(String userId) {
            post.put("userId", userId);
            return this;
        }

        public PurchaseBuilder setType(String type) {
            post.put("productType", type);
            return this;
        }

        public PurchaseBuilder setProductType(String type) {
            return setType(type);
        }

        /** The purchase as the analytics see it: SKU, order, type, price in micros and currency. */
        public PurchaseBuilder setPurchaseInfo(String sku, String orderId, String type, long priceMicros, String currency) {
            MRGSMap info = new MRGSMap();
            info.put("productId", sku);
            info.put("orderId", orderId);
            info.put("type", type);
            info.put("price_amount_micros", priceMicros);
            info.put("price_currency_code", currency);
            post.put("purchaseInfo", info);
            return this;
        }

        public PurchaseBuilder withPrice(double price, String currency) {
            return setPrice(price, currency);
        }

        public PurchaseBuilder withPriceText(String priceText) {
            return setPrice(priceText);
        }

        public PurchaseBuilder withTitle(String title) {
            return setTitle(title);
        }

        public PurchaseBuilder withProductId(String sku) {
            return setSku(sku);
        }

        public PurchaseBuilder withPayload(String receipt) {
            return setSignature(receipt);
        }

        public PurchaseBuilder withDeveloperPayload(String payload) {
            return setDeveloperPayload(payload);
        }

        public PurchaseBuilder withTransactionId(String transactionId) {
            return setTransactionId(transactionId);
        }

        public PurchaseBuilder withQuantity(int quantity) {
            post.put("quantity", quantity);
            return this;
        }

        public PurchaseBuilder withStore(String store) {
            return setBillingName(store);
        }

        public PurchaseBuilder withPriceMicros(String priceMicros) {
            product.put("priceMicros", priceMicros);
            return this;
        }

        public PurchaseBuilder withCurrency(String currency) {
            product.put("localeIdentifier", currency);
            return this;
        }

        public PurchaseBuilder withUserId(String userId) {
            return setUserId(userId);
        }

        public PurchaseBuilder withType(String type) {
            return setType(type);
        }

        public MRGSMap build() {
            MRGSMap request = new MRGSMap();
            request.put("GET", new MRGSMap(get));
            MRGSMap body = new MRGSMap(post);
            body.put("product", new MRGSMap(product));
            request.put("POST", body);
            MRGSMap sending = new MRGSMap();
            sending.put("SEND_NOW", true);
            sending.put("SECURE", true);
            if (statOnly) {
                sending.put("PAYMENT_STAT_ONLY", true);
            }
            request.put("SENDING_PARAMS", sending);
            return request;
        }
    }
}
