/*
 * Raises a row's quantity by one when its plus button is tapped. It reads the current count from
 * the row's text, stores the new value on the item's product, and reports it to the adapter's
 * listener before the list is redrawn.
 */
package app.products;

import android.view.View;

import com.elrira.R;

public class IncreaseQuantityClickListener implements View.OnClickListener {

    public final int position;
    public final SubProductsAdapter.SubProductViewHolder holder;
    public final SubProductsAdapter adapter;

    public IncreaseQuantityClickListener(SubProductsAdapter adapter,
                                         SubProductsAdapter.SubProductViewHolder holder,
                                         int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        String text = holder.quantityView.getText().toString();
        // Integer.parseInt throws NumberFormatException on non-integer text; onBindViewHolder
        // writes a plain integer here.
        Integer quantity = Integer.parseInt(text);
        quantity += 1;

        holder.quantityView.setText(""+quantity);
        // After an increase the count is at least one, so the highlighted styling always applies.
        holder.quantityLayout.setBackground(adapter.context.getResources().getDrawable(R.drawable.bg_blue));
        holder.quantityView.setTextColor(adapter.context.getResources().getColor(R.color.white));

        adapter.items.get(position).product.quantity = quantity;
        adapter.listener.onItemChanged(adapter.items, position);
        adapter.notifyDataSetChanged();
    }
}
