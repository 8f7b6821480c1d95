/*
 * Handles a tap on an invoice row's cancel button by showing a Yes/No dialog on the adapter's
 * activity. "No" only dismisses the dialog. "Yes" goes to a ConfirmCancelListener, which reads the
 * adapter and row position stored here to act on the right invoice.
 */
package app.products;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.elrira.R;

public class CancelInvoiceListener implements View.OnClickListener {

    public final InvoiceAdapter adapter;
    /**
     * This is the row index captured when InvoiceAdapter bound the row, and ConfirmCancelListener
     * looks the invoice up by it.
     */
    public final int position;

    public CancelInvoiceListener(InvoiceAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(adapter.activity);
        dialog.setMessage(adapter.activity.getResources().getString(R.string.are_you_sure_cancel_invoice));

        DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        dialog.setNegativeButton("No", negativeClick);

        dialog.setPositiveButton("Yes", new ConfirmCancelListener(this));

        dialog.create().show();
    }
}
