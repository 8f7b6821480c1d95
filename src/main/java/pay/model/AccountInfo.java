package pay.model;

/**
 * A price row of the product list and cart: its price id, currency, unit price text and product.
 */
public class AccountInfo {
    public String priceId;
    public String currency;
    public String price;
    public Product product;
}
