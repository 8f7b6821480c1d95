/*
 * Passes a tap on a row's edit icon to the adapter's listener with that row's product, then asks
 * the whole list to redraw.
 */
package app.products;

import android.view.View;

public class EditProductClickListener implements View.OnClickListener {

    public final int position;
    public final ProductsAdapter adapter;

    public EditProductClickListener(ProductsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.listener.onItemClick(adapter.items.get(position).product);
        adapter.notifyDataSetChanged();
    }
}
