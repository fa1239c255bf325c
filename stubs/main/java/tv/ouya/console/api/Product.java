// Stand-in for the OUYA SDK: a store product, as the stand-in store's catalogue describes it.
package tv.ouya.console.api;

public class Product {
    private final String identifier;
    private final String name;
    private final int priceInCents;

    public Product(String identifier, String name, int priceInCents) {
        this.identifier = identifier;
        this.name = name;
        this.priceInCents = priceInCents;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getFormattedPrice() {
        return String.format(java.util.Locale.US, "$%d.%02d", priceInCents / 100, priceInCents % 100);
    }
}
