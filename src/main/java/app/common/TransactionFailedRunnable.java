/*
 * Runnable that resets the payment screen's processing and payment-in-progress flags and shows a
 * long "transaction failed" snackbar on its main layout; the callback passed to the constructor is
 * not kept.
 */
package app.common;

import com.google.android.material.snackbar.Snackbar;
import com.elrira.PaymentActivity;
import com.elrira.R;

public class TransactionFailedRunnable implements Runnable {
    public final PaymentActivity activity;

    public TransactionFailedRunnable(PaymentActivity.PaymentResultCallback paymentResultCallback, PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.processing = false;
        activity.paymentInProgress = false;
        Snackbar.make(activity.mainLayout, activity.getString(R.string.transaction_failed), Snackbar.LENGTH_LONG).show();
    }
}
