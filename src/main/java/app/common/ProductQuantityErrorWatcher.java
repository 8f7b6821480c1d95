package app.common;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrira.ProductsListActivity;

/**
 * Clears priceLayout's error on any text change; an empty string is passed to setError, not null.
 */
public class ProductQuantityErrorWatcher implements TextWatcher {
        public final ProductsListActivity activity;

        public ProductQuantityErrorWatcher(ProductsListActivity productsListActivity) {
            this.activity = productsListActivity;

        }

        @Override
        public void beforeTextChanged(CharSequence p, int p2, int p3, int p4) {

        }

        @Override
        public void onTextChanged(CharSequence p, int p2, int p3, int p4) {

            activity.priceLayout.setError("");
        }

        @Override
        public void afterTextChanged(Editable p) {

        }
    }
