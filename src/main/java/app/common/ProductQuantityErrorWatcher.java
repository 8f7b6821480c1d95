/*
 * Text watcher for the product form that, on every text change in the field it watches, sets the
 * price layout's error to an empty string; beforeTextChanged and afterTextChanged are empty.
 */
package app.common;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrira.ProductsListActivity;

public class ProductQuantityErrorWatcher implements TextWatcher {
        public final ProductsListActivity activity;

        public ProductQuantityErrorWatcher(ProductsListActivity productsListActivity) {
            this.activity = productsListActivity;

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            activity.priceLayout.setError("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
