/*
 * Text watcher that, on every text change in the field it watches, turns off the error display of
 * the payment screen's description layout; the other two hooks are empty.
 */
package app.common;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrira.PaymentActivity;

public class CvvErrorWatcher implements TextWatcher {
    public final PaymentActivity activity;

    public CvvErrorWatcher(PaymentActivity activity) {
        this.activity = activity;

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.descriptionLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
