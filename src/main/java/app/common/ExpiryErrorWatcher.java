/*
 * Text watcher that, on every text change in the field it watches, turns off the error display of
 * the payment screen's email layout; the other hooks do nothing.
 */
package app.common;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrira.PaymentActivity;

public class ExpiryErrorWatcher implements TextWatcher {
    public final PaymentActivity activity;

    public ExpiryErrorWatcher(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.emailLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
