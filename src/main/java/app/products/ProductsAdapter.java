/*
 * Shows a list of items as product rows with name, description and a price prefixed by a currency
 * symbol. Each bind attaches new edit and delete click handlers that hold this adapter and the row
 * position. Those handlers look the item up in items and report it through listener, so both
 * fields must match what the list currently shows.
 */
package app.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrira.R;

import app.common.AppUtils;
import pay.model.AccountInfo;
import pay.prefs.Validator;

import java.util.ArrayList;

public class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The click handlers index into this list by the position captured at bind time.
     */
    public ArrayList<AccountInfo> items;
    public Validator listener;

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView descView;
        public TextView priceView;
        public ImageView editView;
        public ImageView deleteView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tvProductName);
            descView = itemView.findViewById(R.id.tvProductDesc);
            priceView = itemView.findViewById(R.id.tvProductPrice);
            editView = itemView.findViewById(R.id.ivProductEdit);
            deleteView = itemView.findViewById(R.id.ivProductDelete);
        }
    }

    public ProductsAdapter(Context context, ArrayList<AccountInfo> items, Validator listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ProductViewHolder holder = (ProductViewHolder) viewHolder;

        holder.nameView.setText(items.get(position).product.name);
        holder.descView.setText(items.get(position).product.description);
        // The currency code is upper-cased before the symbol lookup, and the price is appended
        // unformatted; for example, currency "usd" with price 12 gives the symbol for "USD"
        // followed by "12".
        String amountText = AppUtils.getCurrencySymbol(items.get(position).currency.toUpperCase()) + items.get(position).price;
        holder.priceView.setText(amountText);

        // A new handler is created on every bind and replaces the one left from the view's
        // previous row.
        holder.editView.setOnClickListener(new EditProductClickListener(this, position));

        holder.deleteView.setOnClickListener(new DeleteProductClickListener(this, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing false for attachToRoot lets RecyclerView add the row itself; the parent only
        // supplies layout parameters.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.products_list_item, parent, false);

        return new ProductViewHolder(view);
    }
}
