/*
 * RecyclerView adapter for the cart lines. Each row shows a 1-based index, the product name, the
 * quantity, the unit price with its currency symbol, and a subtotal worked out at bind time. All
 * values come from the given list, which is read at each bind, so changes to it appear after the
 * next rebind.
 */
package app.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrira.R;

import app.common.AppUtils;

import pay.model.AccountInfo;

import java.util.ArrayList;

/**
 * Cart line items. The fields used are product.name for the name, product.quantity for the
 * quantity, price for the unit price and currency for the currency code.
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<AccountInfo> items;

    public ProductAdapter(Context context, ArrayList<AccountInfo> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_products_item, parent, false);

        // This holder stays recyclable, so onBindViewHolder sets every shown field on each bind.
        return new ProductViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ProductViewHolder productViewHolder = (ProductViewHolder) holder;

        // Positions start at 0, so the first row is numbered "1".
        productViewHolder.index.setText(String.valueOf((position + 1)));
        productViewHolder.name.setText(items.get(position).product.name);
        productViewHolder.quantity.setText(items.get(position).product.quantity + "");

        // The code is upper-cased first because getCurrencySymbol matches "MYR" exactly. The price
        // string is shown as stored, with no formatting.
        String price = AppUtils.getCurrencySymbol(items.get(position).currency.toUpperCase()) + items.get(position).price;
        productViewHolder.price.setText(price);

        // Subtotal is the unit price times the quantity as a float, e.g. "2.50" × 3 gives "7.5",
        // with no rounding to two places. A non-numeric price throws NumberFormatException.
        String subTotal = String.valueOf((Float.parseFloat(items.get(position).price) * items.get(position).product.quantity));
        productViewHolder.subTotal.setText(AppUtils.getCurrencySymbol(items.get(position).currency.toUpperCase()) + subTotal);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {

        public TextView index;
        public TextView name;
        public TextView price;
        public TextView quantity;
        public TextView subTotal;

        public ProductViewHolder(View itemView) {
            super(itemView);

            index = itemView.findViewById(R.id.tvProductIndex);
            name = itemView.findViewById(R.id.tvProductName);
            TextView description = itemView.findViewById(R.id.tvProductDesc);
            price = itemView.findViewById(R.id.tvProductPrice);
            quantity = itemView.findViewById(R.id.tvProductQuantity);
            subTotal = itemView.findViewById(R.id.tvProductSubTotal);
        }
    }
}
