package app.products;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elrira.PaymentConfirmationActivity;
import com.elrira.R;

import app.common.AppUtils;
import pay.model.UserProfile;

import java.util.ArrayList;

/**
 * Lists charges as transaction rows; tapping a row opens the payment detail screen for that
 * row's payment intent id.
 */
public class TransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<UserProfile> transactions = new ArrayList<>();
    public Activity activity;

    public TransactionsAdapter(Activity activity,ArrayList<UserProfile> transactions) {
        super();
        this.activity = activity;
        // The field initialiser is replaced by the given list, so a null argument makes
        // getItemCount throw.
        this.transactions = transactions;
    }

    @Override
    public int getItemCount() {
        return this.transactions.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vholder, int position) {
        TransactionViewHolder viewHolder = (TransactionViewHolder) vholder;
        // Any exception during binding is printed and swallowed, leaving that row partly filled
        // rather than crashing the list.
        try {
            final UserProfile transaction = this.transactions.get(position);

            // Rows whose status is "failed" or "Cancel", or whose refunded flag is set, are drawn
            // in red; these string checks are case-sensitive.
            if (transaction.status.equals("failed") || transaction.status.equals("Cancel") || transaction.refunded) {
                viewHolder.title1View.setTextColor(ContextCompat.getColor(activity, R.color.red));
                viewHolder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.red));
                viewHolder.descriptionView.setTextColor(ContextCompat.getColor(activity, R.color.red));
                viewHolder.dateView.setTextColor(ContextCompat.getColor(activity, R.color.red));
            } else {
                viewHolder.title1View.setTextColor(ContextCompat.getColor(activity, R.color.black));
                viewHolder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.black));
                viewHolder.descriptionView.setTextColor(ContextCompat.getColor(activity, R.color.gray));
                viewHolder.dateView.setTextColor(ContextCompat.getColor(activity, R.color.gray));
            }

            String title = "";
            // The title is split at its first space, e.g. "$12.00 USD" gives "$12.00" and " USD"
            // with the leading space kept. Without a space neither title view is set.
            if (transaction.title.contains(" ")) {
                String title1 = transaction.title.substring(0, transaction.title.indexOf(" "));
                title = transaction.title.substring(transaction.title.indexOf(" "));
                viewHolder.title1View.setText(title1);
                viewHolder.titleView.setText(title);
            }

            String timeAgo = AppUtils.formatRelativeTime(transaction.created, activity);

            viewHolder.dateView.setText(timeAgo);
            // The description is shown when present; otherwise the card brand and last four digits.
            if (!AppUtils.isBlank (transaction.description)) {
                viewHolder.descriptionView.setText(transaction.description);
            } else {
                viewHolder.descriptionView.setText(transaction.cardBrand + " " + transaction.cardLast4);
            }

            vholder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the payment intent id is sent to the detail screen under the "id" extra.
                    Intent intent = new Intent(TransactionsAdapter.this.activity, PaymentConfirmationActivity.class);
                    intent.putExtra("id", transaction.paymentIntentId);
                    TransactionsAdapter.this.activity.startActivity(intent);
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_transaction, parent, false);
        RecyclerView.ViewHolder recyclerHolder =  new TransactionViewHolder(view);
        // Holders are never recycled, so each bind starts from a fresh view and no earlier row's
        // text can carry over.
        recyclerHolder.setIsRecyclable(false);
        return recyclerHolder;
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView title1View;
        public TextView titleView;
        public TextView descriptionView;
        public TextView dateView;

        public TransactionViewHolder(View itemView) {
            super(itemView);

            title1View = itemView.findViewById(R.id.tvTitle1);
            titleView = itemView.findViewById(R.id.tvTitle);
            descriptionView = itemView.findViewById(R.id.tvDescription);
            dateView = itemView.findViewById(R.id.tvDate);
        }

        /**
         * Does nothing; row clicks are handled by the listener set in onBindViewHolder.
         */
        @Override
        public void onClick(View view) {

        }
    }
}
