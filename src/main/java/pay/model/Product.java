package pay.model;

/**
 * A Stripe product as a price row carries it; quantity is the count chosen for the cart.
 */
public class Product {
    public String id;
    public String name;
    public String description;
    public int quantity;

    public Product(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
}
