/*
 * RecyclerView adapter for the invoice list. Each row shows a split title, the creation time as
 * relative text, a status line coloured by status, and a cancel button wired to
 * CancelInvoiceListener. Tapping a row opens the invoice URL in a browser. After the activity
 * voids or deletes an invoice, updateInvoice applies the result to the list. The presenter must be
 * an InvoiceActivity.InvoiceObserver for the cancel flow's cast to work.
 */
package app.products;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elrira.R;

import app.common.AppUtils;

import pay.model.PaymentDetails;
import pay.prefs.Observer;

import java.util.ArrayList;

public class InvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Activity activity;
    public Observer presenter;
    public ArrayList<PaymentDetails> invoices = new ArrayList<>();

    public InvoiceAdapter(Activity activity, ArrayList<PaymentDetails> invoices, Observer presenter) {
        this.activity = activity;
        this.invoices = invoices;
        this.presenter = presenter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_invoice, parent, false);

        RecyclerView.ViewHolder mViewHolder = new InvoiceViewHolder(mView);
        // Rows are non-recyclable, so each holder's visibility changes stay with its own row.
        mViewHolder.setIsRecyclable(false);
        return mViewHolder;
    }

    /**
     * For "open" the row is replaced with the given payment, and for "draft" it is removed. Any
     * other status leaves the list unchanged. The full notifyDataSetChanged rebinds every row,
     * which gives each cancel button a listener holding the row's new position once a removal
     * shifts later rows up.
     */
    public void updateInvoice(int position, String status, PaymentDetails payment) {

        if (status.equals("open")) {
            invoices.set(position, payment);
            notifyDataSetChanged();
        } else if (status.equals("draft")) {
            invoices.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        final InvoiceViewHolder item = (InvoiceViewHolder) holder;
        try {

            final PaymentDetails invoice = invoices.get(position);

            // The title is split at the first space, so "Invoice 42" gives primaryTitle "Invoice"
            // and title " 42", with the space kept. A title without a space leaves both views as
            // they were, and a null title throws into the catch.
            if (invoice.title.contains(" ")) {
                String title1 = invoice.title.substring(0, invoice.title.indexOf(" "));
                String title2 = invoice.title.substring(invoice.title.indexOf(" "));
                item.primaryTitle.setText(title1);
                item.title.setText(title2);
            }

            // created is in unix seconds.
            String timeAgo = AppUtils.formatRelativeTime(invoice.created, activity);
            item.date.setText(timeAgo);

            item.description.setText("Status: " + invoice.status);

            // A null status shows "Status: null" and skips the colour and button changes below.
            if (invoice.status != null) {
                if (invoice.status.equals("open")) {
                    item.description.setTextColor(activity.getResources().getColor(R.color.gray));
                } else if (invoice.status.equals("draft")) {
                    item.description.setTextColor(activity.getResources().getColor(R.color.gray));
                } else if (invoice.status.equals("void")) {
                    // Void and paid invoices hide the cancel button. Open and draft rows leave its
                    // visibility unchanged, and any other status shows it.
                    item.cancelButton.setVisibility(View.GONE);
                    item.description.setTextColor(activity.getResources().getColor(R.color.red));
                } else if (invoice.status.equals("paid")) {
                    item.cancelButton.setVisibility(View.GONE);
                    item.description.setTextColor(activity.getResources().getColor(R.color.green));
                } else {
                    item.cancelButton.setVisibility(View.VISIBLE);
                }
            }

            item.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The url is opened in a browser. Null or the literal "null" makes the tap do
                    // nothing.
                    if (invoice.url != null) {
                        if (!invoice.url.equals("null")) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(invoice.url));
                            activity.startActivity(browserIntent);
                        }
                    }
                }
            });

            // The position is fixed at bind time, and the cancel flow uses it to find the invoice.
            item.cancelButton.setOnClickListener(new CancelInvoiceListener(this, position));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return invoices.size();
    }

    public class InvoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public TextView primaryTitle;
        public TextView date;
        public TextView description;
        public TextView cancelButton;

        public InvoiceViewHolder(View itemView) {
            super(itemView);

            primaryTitle = itemView.findViewById(R.id.tvTitle1);
            title = itemView.findViewById(R.id.tvTitle);
            description = itemView.findViewById(R.id.tvDescription);
            date = itemView.findViewById(R.id.tvDate);
            cancelButton = itemView.findViewById(R.id.tvCancelInvoice);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
