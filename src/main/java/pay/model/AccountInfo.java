package pay.model;

/**
 * A price row of the product list and cart: street is the price id, city the currency,
 * postalCode the unit price text and location the product.
 */
public class AccountInfo {
    public String street;
    public String city;
    public String postalCode;
    public Product location;
}
