package app.products;

import android.view.View;

/**
 * Edit action for one row; the position is captured at bind time, so it must still index the same
 * item in adapter.items when clicked.
 */
public class EditProductClickListener implements View.OnClickListener {

    public final int position;
    public final ProductsAdapter adapter;

    public EditProductClickListener(ProductsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Price is passed as text via String.valueOf, so the receiver gets the same digits the row
        // displayed.
        adapter.listener.editProduct(adapter.items.get(position).product.id,
                adapter.items.get(position).product.name,
                adapter.items.get(position).product.description,
                String.valueOf(adapter.items.get(position).price));
        adapter.notifyDataSetChanged();
    }
}
