/*
 * Text watcher that, on every text change in the field it is attached to, turns off the error
 * display of the payment screen's CVV layout; its before and after hooks do nothing.
 */
package app.common;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrira.PaymentActivity;

public class CardNumberErrorWatcher implements TextWatcher {
    public final PaymentActivity activity;

    public CardNumberErrorWatcher(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.cvvLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
