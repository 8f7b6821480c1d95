/*
 * Keyboard action listener for the payment form. On the Done action it hides the soft keyboard,
 * runs the screen's input validation and consumes the event; any other action returns false, so
 * default handling continues.
 */
package app.common;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elrira.PaymentActivity;

public class ImeDoneListener implements TextView.OnEditorActionListener {
    public final PaymentActivity activity;

    public ImeDoneListener(PaymentActivity activity) {this.activity = activity;}

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            AppUtils.hideKeyboard(activity);
            activity.validateInputs();
            return true;
        }

        return false;
    }
}
