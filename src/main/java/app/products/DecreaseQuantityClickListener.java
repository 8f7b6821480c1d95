/*
 * Lowers a row's quantity by one when its minus button is tapped and never goes below zero. The
 * count is read from the row's quantity text, not from the model. The new value is stored on the
 * item's product and reported through the adapter's listener, and then the list is redrawn.
 */
package app.products;

import android.view.View;

import com.elrira.R;

public class DecreaseQuantityClickListener implements View.OnClickListener {

    public final int position;
    public final SubProductsAdapter.SubProductViewHolder holder;
    public final SubProductsAdapter adapter;

    public DecreaseQuantityClickListener(SubProductsAdapter adapter,
                                         SubProductsAdapter.SubProductViewHolder holder,
                                         int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        String text = holder.quantityView.getText().toString();
        Integer quantity = Integer.parseInt(text);
        // At zero nothing is stored and the listener is not called; only the zero-quantity styling
        // is applied again before the redraw.
        if (quantity == 0) {
            holder.quantityView.setText("0");
            holder.quantityLayout.setBackground(adapter.context.getResources().getDrawable(R.drawable.search_bg));
            holder.quantityView.setTextColor(adapter.context.getResources().getColor(R.color.black));

            adapter.notifyDataSetChanged();
        } else {
            quantity -= 1;
            holder.quantityView.setText(""+quantity);
            // For example, text "1" becomes 0 and gets the plain black-on-search_bg styling, while
            // "3" becomes 2 and keeps the white-on-bg_blue styling.
            if (quantity == 0) {
                holder.quantityLayout.setBackground(adapter.context.getResources().getDrawable(R.drawable.search_bg));
                holder.quantityView.setTextColor(adapter.context.getResources().getColor(R.color.black));
            } else {
                holder.quantityLayout.setBackground(adapter.context.getResources().getDrawable(R.drawable.bg_blue));
                holder.quantityView.setTextColor(adapter.context.getResources().getColor(R.color.white));
            }

            // The model is written before the listener runs, so the listener sees the new quantity
            // in items.
            adapter.items.get(position).product.quantity = quantity;
            adapter.listener.onItemChanged(adapter.items, position);
            adapter.notifyDataSetChanged();
        }
    }
}
