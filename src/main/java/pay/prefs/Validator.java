package pay.prefs;

import pay.model.Product;

/**
 * Row actions of the product list: archive a product and its price, or edit a product.
 */
public interface Validator {
    void onArchive(String productId, String priceId);

    void onItemClick(Product product);
}
