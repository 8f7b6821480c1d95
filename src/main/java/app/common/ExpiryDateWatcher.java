/*
 * Formats the payment screen's expiry field as MM/yy while the user types. It clears months above
 * 12, adds the slash after the month, pads a lone digit 2–9 with a zero, and drops a month digit
 * when the slash is deleted. Each setText re-enters afterTextChanged. lastInput holds the text
 * after the previous unparsed edit, which tells a deleted slash apart from a newly typed digit.
 */
package app.common;

import android.text.Editable;
import android.text.TextWatcher;

import com.elrira.PaymentActivity;
import com.elrira.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ExpiryDateWatcher implements TextWatcher {
    public final PaymentActivity activity;

    public String lastInput;


    public ExpiryDateWatcher(PaymentActivity activity) {
        this.activity = activity;
        lastInput = "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.expiryLayout.setErrorEnabled(false);
    }


    @Override
    public void afterTextChanged(Editable s) {

        //if the text begins with "/" then exit from here..
        if (activity.expiryInput.getText().toString().startsWith("/")){
            return;
        }

        //if the text has two characters and ends with "/" then exit from here..
        if (s.length() == 2)
            if (activity.expiryInput.getText().toString().endsWith("/"))
                return;

        //clearing an expiry month greater than 12..
        if (s.length() == 2)

            if (Integer.parseInt(activity.expiryInput.getText().toString())>12) {
                // Two digits over 12, such as "13", cannot be a month, so the field is cleared.
                activity.expiryInput.setText("");
                return;
            }



        // Create SimpleDateFormat object
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy",Locale.ENGLISH);
        String dateEntered = s.toString();
        Calendar calendar = Calendar.getInstance();
        try {
            // Text that parses as MM/yy is left untouched; text that fails to parse, such as "04"
            // or "04/", is handled in the catch block.
            calendar.setTime(dateFormat.parse(dateEntered));

        } catch (ParseException e) {

            // not a full date yet: format the month part
            if (s.length() == 2 && !lastInput.endsWith("/")) {



                // Typing a second month digit, e.g. "0" then "4" giving "04", appends the slash
                // and moves the cursor to the end.
                if (Integer.parseInt(dateEntered) <= 12) {
                    activity.expiryInput.setText(activity.expiryInput.getText().toString() + "/");

                    activity.expiryInput.setSelection(activity.expiryInput.getText().toString().length());

                }
            } else if (s.length() == 2 && lastInput.endsWith("/")) {


                if (Integer.parseInt(dateEntered) <= 12) {
                    // The previous text ended with "/", so the user backspaced over it: "04/"
                    // became "04", which is cut to "0" so the month's last digit goes too.
                    activity.expiryInput.setText(activity.expiryInput.getText().toString().substring(0,1));
                    activity.expiryInput.setSelection(activity.expiryInput.getText().toString().length());

                }
                else {
                    activity.expiryInput.setText("");
                    activity.expiryInput.setSelection(activity.expiryInput.getText().toString().length());
                    activity.showSnackbarMessage(activity.getString(R.string.please_enter_valid_month));
                }
            } else if (s.length() == 1 && Integer.parseInt(dateEntered) > 1) {
                // A first digit from 2 to 9 can only start a month, so "5" becomes "05/".
                activity.expiryInput.setText("0" + activity.expiryInput.getText().toString() + "/");
                activity.expiryInput.setSelection(activity.expiryInput.getText().toString().length());

            }
            lastInput = activity.expiryInput.getText().toString();

        }



    }
}
