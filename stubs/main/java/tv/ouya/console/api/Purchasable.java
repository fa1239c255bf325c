// Stand-in for the OUYA SDK: a purchase request for one product; its order id is made here and a
// PurchaseResult carries it back.
package tv.ouya.console.api;

import java.util.UUID;

public class Purchasable {
    private final String productId;
    private final String orderId = UUID.randomUUID().toString();

    public Purchasable(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }
}
