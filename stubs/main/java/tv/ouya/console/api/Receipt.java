// Stand-in for the OUYA SDK: proof that the gamer owns a product.
package tv.ouya.console.api;

public class Receipt {
    private final String identifier;

    public Receipt(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
