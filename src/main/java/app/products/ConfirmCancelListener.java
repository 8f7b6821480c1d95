/*
 * Runs when "Yes" is chosen in the cancel dialog. It reads the reference and status of the invoice
 * at the stored row position and stores that position and status on InvoiceActivity. It then asks
 * the activity to void an open invoice or delete a draft. Other statuses still record the position
 * and status but call nothing.
 */
package app.products;

import android.content.DialogInterface;

import com.elrira.InvoiceActivity;

public class ConfirmCancelListener implements DialogInterface.OnClickListener {

    public final CancelInvoiceListener cancelListener;

    public ConfirmCancelListener(CancelInvoiceListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        int position = cancelListener.position;
        String reference = cancelListener.adapter.invoices.get(position).reference;
        String status = cancelListener.adapter.invoices.get(cancelListener.position).status;
        // The adapter's presenter must be an InvoiceActivity.InvoiceObserver, or this cast throws
        // ClassCastException.
        InvoiceActivity.InvoiceObserver presenter = (InvoiceActivity.InvoiceObserver) cancelListener.adapter.presenter;
        InvoiceActivity activity = presenter.activity;
        // These are set before the void or delete call. They match the position and status
        // arguments that InvoiceAdapter.updateInvoice takes.
        activity.updatePosition = position;
        activity.updateStatus = status;
        // open invoices are voided, drafts are deleted
        if (status.equals("open")) {
            presenter.activity.voidInvoice(reference);
        } else if (status.equals("draft")) {
            presenter.activity.deleteInvoice(reference);
        }
    }
}
