/*
 * Shows items as product rows with a quantity counter and plus and minus buttons. Each bind shows
 * the stored product quantity and attaches increase and decrease handlers that hold this adapter,
 * the holder and the position. Those handlers change the item's product quantity, call listener
 * and redraw the list. They also load colors and drawables through context, so all three fields
 * are shared state with them.
 */
package app.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrira.R;

import app.common.AppUtils;
import pay.model.AccountInfo;
import pay.prefs.Callback;

import java.util.ArrayList;

public class SubProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Product quantities here are read during binding and written by the quantity click handlers.
     */
    public ArrayList<AccountInfo> items;
    /**
     * The quantity handlers read resources through this field as well as onBindViewHolder.
     */
    public Context context;
    public Callback listener;

    public class SubProductViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView descView;
        public TextView priceView;
        public RelativeLayout quantityLayout;
        public TextView quantityView;
        public ImageView plusButton;
        public ImageView minusButton;

        public SubProductViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tvProductName);
            descView = itemView.findViewById(R.id.tvProductDesc);
            priceView = itemView.findViewById(R.id.tvProductPrice);

            quantityLayout = itemView.findViewById(R.id.rlProductsQuantity);
            quantityView = itemView.findViewById(R.id.tvProductQuantity);
            plusButton = itemView.findViewById(R.id.ivProductQuantityPlus);
            minusButton = itemView.findViewById(R.id.ivProductQuantityMinus);
        }
    }

    public SubProductsAdapter(Context context, ArrayList<AccountInfo> items, Callback listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SubProductViewHolder holder = (SubProductViewHolder) viewHolder;

        holder.nameView.setText(items.get(position).product.name);
        holder.descView.setText(items.get(position).product.description);
        String amountText = AppUtils.getCurrencySymbol(items.get(position).currency.toUpperCase()) + items.get(position).price;
        holder.priceView.setText(amountText);

        // The count is written as a plain integer because the handlers parse it back from this
        // text.
        int quantity = items.get(position).product.quantity;
        holder.quantityView.setText(""+quantity);
        // Zero shows the search_bg background with black text, and any other count shows bg_blue
        // with white text. The click handlers apply the same rule after each change, so a redraw
        // keeps the look.
        if (quantity == 0) {
            holder.quantityLayout.setBackground(context.getResources().getDrawable(R.drawable.search_bg));
            holder.quantityView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.quantityLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_blue));
            holder.quantityView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Both handlers are rebuilt on every bind, so the holder and position they capture match
        // the row now shown in this view.
        holder.plusButton.setOnClickListener(new IncreaseQuantityClickListener(this, holder, position));
        holder.minusButton.setOnClickListener(new DecreaseQuantityClickListener(this, holder, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.products_sub_item, parent, false);

        return new SubProductViewHolder(view);
    }
}
