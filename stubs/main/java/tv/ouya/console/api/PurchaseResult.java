// Stand-in for the OUYA SDK: the store's answer to a purchase that went through.
package tv.ouya.console.api;

public class PurchaseResult {
    private final String productIdentifier;
    private final String orderId;

    public PurchaseResult(String productIdentifier, String orderId) {
        this.productIdentifier = productIdentifier;
        this.orderId = orderId;
    }

    public int getDiagnosticResultCode() {
        return 0;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }
}
