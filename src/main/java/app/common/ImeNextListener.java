/*
 * Keyboard action listener that, on the Next action, moves focus to the payment screen's expiry
 * input and consumes the event; other actions return false and are left to default handling.
 */
package app.common;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elrira.PaymentActivity;

public class ImeNextListener implements TextView.OnEditorActionListener {
    public final PaymentActivity activity;

    public ImeNextListener(PaymentActivity activity) {this.activity = activity;}

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {

            // Move focus to the expiry field
            activity.expiryInput.requestFocus();


            return true;
        }

        return false;
    }
}
