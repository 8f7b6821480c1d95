/*
 * Base activity that gives subclasses a shared blocking progress dialog and hides the keyboard on
 * touch. showProgress posts to the UI thread and creates a new dialog only when none is showing,
 * so repeated calls do not stack dialogs. dismissProgress closes the dialog held in
 * progressDialog.
 */
package app.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.elrira.R;

import androidx.appcompat.app.AppCompatActivity;

public class LoadingActivity extends AppCompatActivity {

    public Dialog progressDialog;

    public void dismissProgress() {
        try {
            // IllegalArgumentException is caught because dismissing a dialog whose window is no
            // longer attached can throw it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch first hides the keyboard and clears focus from the focused view, then
        // dispatches as usual.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }
        return super.dispatchTouchEvent(event);
    }

    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new Dialog(LoadingActivity.this, R.style.progress_dialog);

                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    // Not cancelable, so back presses and outside taps do not close it; it stays
                    // until dismiss is called, e.g. via dismissProgress.
                    progressDialog.setCancelable(false);
                    progressDialog.setContentView(R.layout.dialog_loader);


                    progressDialog.show();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
