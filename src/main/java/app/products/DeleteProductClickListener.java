package app.products;

import android.view.View;

/**
 * Delete action for one row; passes the product id and the row's price id to the listener.
 */
public class DeleteProductClickListener implements View.OnClickListener {

    public final int position;
    public final ProductsAdapter adapter;

    public DeleteProductClickListener(ProductsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The list is not changed or refreshed here; removing the item and notifying the adapter
        // is left to the listener.
        adapter.listener.onArchive(adapter.items.get(position).product.id,
                adapter.items.get(position).priceId);
    }
}
