package app.common;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.elrira.PaymentActivity;

/**
 * On the IME "done" action, hides the keyboard and runs form validation.
 */
public class ImeSubmitListener implements TextView.OnEditorActionListener {
    public final PaymentActivity activity;

    public ImeSubmitListener(PaymentActivity activity) {this.activity = activity;}

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            // Submit the form
            AppUtils.hideKeyboard(activity);
            // The return value is not used here; validateInputs is called only for its effects.
            activity.validateInputs();

            return true;
        }

        return false;
    }
}
