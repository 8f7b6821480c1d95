package pay.model;

/**
 * Plain address holder with no behaviour.
 */
public class AccountInfo {
    public String street;
    public String city;
    public String postalCode;
    public Product location;
}
