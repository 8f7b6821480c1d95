package app.common;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrira.PaymentActivity;

/**
 * Clears the error shown on emailLayout whenever this field's text changes.
 */
public class ExpiryErrorWatcher implements TextWatcher {
    public final PaymentActivity activity;

    public ExpiryErrorWatcher(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence p, int p2, int p3, int p4) {

    }

    @Override
    public void onTextChanged(CharSequence p, int p2, int p3, int p4) {
        activity.emailLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable p) {

    }
}
