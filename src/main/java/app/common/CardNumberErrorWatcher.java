package app.common;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrira.PaymentActivity;

/**
 * Clears the error shown on cvvLayout whenever this field's text changes.
 */
public class CardNumberErrorWatcher implements TextWatcher {
    public final PaymentActivity activity;

    public CardNumberErrorWatcher(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence p, int p2, int p3, int p4) {

    }

    @Override
    public void onTextChanged(CharSequence p, int p2, int p3, int p4) {
        activity.cvvLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable p) {

    }
}
