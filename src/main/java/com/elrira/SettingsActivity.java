/*
 * Runs the settings screen where the user sets the default currency, a default tax rate and two
 * feature switches, all kept in PrefsHelper. The tax dialog checks the input and compares it with
 * the stored "tax_amount_default". It then clears the rate locally, calls createTaxRate, or calls
 * updateTaxRate, which deactivates the stored Stripe rate and then calls createTaxRate for a
 * non-zero amount. The server callbacks, not the dialog, write "tax_rate_id" and the amount and
 * refresh the label. Errors appear as a Snackbar on settingsView, and showServerError pulls the
 * message out of a JSON error body.
 */
package com.elrira;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.android.volley.toolbox.HttpHeaderParser;

import app.common.AppUtils;
import app.common.LoadingActivity;
import app.common.SettingsDialogCallback;
import pay.db.PayPointDatabase;
import pay.model.StringPair;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;
import app.products.CurrencyAdapter;
import app.volley.VolleyManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and the PrefsHelper are public fields so the static helpers (showCurrencyDialog,
 * showMessage, showServerErrorFor) can reach them through the instance passed in.
 */
public class SettingsActivity extends LoadingActivity {
    /**
     * Root layout, used as the anchor view for every Snackbar.
     */
    public LinearLayout settingsView;
    public RelativeLayout currencyRow, taxRateRow;
    public TextView currencyText, taxRateText;
    public SwitchCompat allowInvoiceSwitch, allowProductsSwitch;
    /**
     * Last accepted tax input, formatted with two decimals (for example "7.5" becomes "7.50")
     * before it is sent or compared.
     */
    public String taxAmount = "";
    /**
     * Currency list from AppUtils.getCurrencies, handed to CurrencyAdapter when the currency
     * dialog opens.
     */
    public ArrayList<StringPair> currencies;
    public PrefsHelper prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which otherwise return null.
        setContentView(R.layout.activity_settings);

        prefs = new PrefsHelper(SettingsActivity.this);

        settingsView = findViewById(R.id.llSettingsActivityView);

        currencyRow = findViewById(R.id.rlDefaultCurrency);
        taxRateRow = findViewById(R.id.rlSetTaxRate);
        currencyText = findViewById(R.id.tvDefaultCurrency);
        taxRateText = findViewById(R.id.tvSetTaxRate);
        RelativeLayout allowInvoiceRow = findViewById(R.id.rlAllowOnlineInvoice);
        allowInvoiceSwitch = findViewById(R.id.switchAllowInvoice);
        RelativeLayout allowProductsRow = findViewById(R.id.rlAllowProducts);
        allowProductsSwitch = findViewById(R.id.switchAllowProducts);
        currencies = AppUtils.getCurrencies();

        // Requires the activity theme to supply an action bar, since getSupportActionBar returns
        // null otherwise.
        getSupportActionBar().setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The stored currency code defaults to "usd" and is shown upper case, so "eur" is
        // displayed as "EUR".
        currencyText.setText(prefs.getString("currency", "usd").toUpperCase());
        taxRateText.setText(prefs.getString("tax_amount_default", "0.00"));

        // The switch state is restored before the listener is attached, so this setChecked does
        // not write the flag back.
        allowInvoiceSwitch.setChecked(prefs.getBoolean("isAllowOnlineInvoice", false));
        allowInvoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written to prefs at once; there is no separate save step.
                if (isChecked) {
                    prefs.putBoolean("isAllowOnlineInvoice", true);
                } else {
                    prefs.putBoolean("isAllowOnlineInvoice", false);
                }
            }
        });

        // Restored before its listener is attached, like the invoice switch above.
        allowProductsSwitch.setChecked(prefs.getBoolean("isAllowProducts", false));
        allowProductsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.putBoolean("isAllowProducts", true);
                } else {
                    prefs.putBoolean("isAllowProducts", false);
                }
            }
        });

        currencyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrencyDialog(SettingsActivity.this);
            }
        });

        taxRateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTaxRateDialog(SettingsActivity.this);
            }
        });
    }

    public static void openTaxRateDialog(final SettingsActivity settingsActivity) {
        settingsActivity.showTaxRateDialog();
    }

    /**
     * Builds and shows a title-less tax dialog whose Set button and keyboard Done action apply the
     * same rules to the input.
     */
    public final void showTaxRateDialog() {
        final Dialog dialog = new Dialog(SettingsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout_tax_amount);

        final TextInputLayout taxRateLayout = dialog.findViewById(R.id.tilTaxRate);
        final TextInputEditText taxInput = dialog.findViewById(R.id.tietTax);
        // Number class without the signed flag gives a keyboard with a decimal point but no minus
        // sign.
        taxInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        taxInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides an error left over from an earlier rejected value.
                taxRateLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // setFilters replaces any existing filters with this single
        // MainActivity.DecimalInputFilter(2).
        taxInput.setFilters(new InputFilter[]{new MainActivity.DecimalInputFilter(2)});
        // Prefilled with the stored amount, so pressing Set without editing closes through the
        // unchanged-value branch.
        taxInput.setText(prefs.getString("tax_amount_default", "0.00"));

        Button btnSet = dialog.findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taxRateLayout.setErrorEnabled(false);
                // Blank input resets only the local amount and label to "0.00" (else branch); no
                // request is sent and "tax_rate_id" is left as it is.
                if (!AppUtils.isBlank(taxInput.getText().toString())) {
                    // Values up to and including 100 are accepted; anything higher keeps the
                    // dialog open with an error.
                    if (Float.parseFloat(taxInput.getText().toString()) <= 100f) {

                        // Locale.US keeps a dot as the decimal separator, so the string matches
                        // the stored "0.00" style whatever the device locale; "5" becomes "5.00".
                        taxAmount = String.format(Locale.US, "%.2f", Float.parseFloat(taxInput.getText().toString()));

                        // Unchanged value, for example stored "5.00" and input "5", just closes
                        // the dialog with no request.
                        if (prefs.getString("tax_amount_default", "0.00").equals
                                (String.format(Locale.US, "%.2f", Float.parseFloat(taxInput.getText().toString())))) {
                            dialog.dismiss();
                        } else {
                            // No Stripe rate stored yet: zero is saved locally only, and any other
                            // amount creates a new rate.
                            if (prefs.getString("tax_rate_id", null) == null) {
                                if (taxAmount.equals("0.00")) {
                                    prefs.putString("tax_rate_id", null);
                                    prefs.putString("tax_amount_default",
                                            "0.00");
                                    taxRateText.setText("0.00");
                                    dialog.dismiss();
                                } else {
                                    createTaxRate(taxAmount);
                                    // The dialog closes as soon as the request is queued; prefs
                                    // and the label change only when the response listener runs.
                                    dialog.dismiss();
                                }
                            } else {
                                // A rate already exists: updateTaxRate deactivates it first and
                                // creates a replacement unless the new amount is zero.
                                updateTaxRate(prefs.getString("tax_rate_id", null), taxAmount);
                                dialog.dismiss();
                            }
                        }
                    } else {
                        taxRateLayout.setError(getString(R.string.please_enter_tax_rate_should_not_exceed));
                        taxRateLayout.setErrorEnabled(true);
                    }
                } else {
                    prefs.putString("tax_amount_default", "0.00");
                    taxRateText.setText("0.00");
                    dialog.dismiss();
                }
            }
        });

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The keyboard Done action repeats the Set button logic step for step, so a change to one
        // must be mirrored in the other.
        taxInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    taxRateLayout.setErrorEnabled(false);
                    if (!AppUtils.isBlank(taxInput.getText().toString())) {
                        if (Float.parseFloat(taxInput.getText().toString()) <= 100f) {

                            taxAmount = String.format(Locale.US, "%.2f", Float.parseFloat(taxInput.getText().toString()));

                            if (prefs.getString("tax_amount_default", "0.00").equals
                                    (String.format(Locale.US, "%.2f", Float.parseFloat(taxInput.getText().toString())))) {
                                dialog.dismiss();
                            } else {
                                if (prefs.getString("tax_rate_id", null) == null) {
                                    if (taxAmount.equals("0.00")) {
                                        prefs.putString("tax_rate_id", null);
                                        prefs.putString("tax_amount_default",
                                                "0.00");
                                        taxRateText.setText("0.00");
                                        dialog.dismiss();
                                    } else {
                                        createTaxRate(taxAmount);
                                        dialog.dismiss();
                                    }
                                } else {
                                    updateTaxRate(prefs.getString("tax_rate_id", null), taxAmount);
                                    dialog.dismiss();
                                }
                            }
                        } else {
                            taxRateLayout.setError(getString(R.string.please_enter_tax_rate_should_not_exceed));
                            taxRateLayout.setErrorEnabled(true);
                        }
                    } else {
                        prefs.putString("tax_amount_default", "0.00");
                        taxRateText.setText("0.00");
                        dialog.dismiss();
                    }
                    // Returning true consumes Done; other actions return false and get default
                    // handling.
                    return true;
                }
                return false;
            }
        });

        dialog.show();
        // Makes the dialog as wide as the screen, with height wrapping its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes this screen; the event is still passed to super afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the currency list into an AlertDialog; the content view is passed as parent only so
     * layout params resolve, with attachToRoot false.
     */
    public static void showCurrencyDialog(final SettingsActivity settingsActivity) {
        ViewGroup viewGroup = settingsActivity.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(settingsActivity).inflate(R.layout.currenct_dialog, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // SettingsDialogCallback receives both the activity and the dialog, so selection handling
        // can reach either.
        CurrencyAdapter currencyAdapter = new CurrencyAdapter(settingsActivity, settingsActivity.currencies, new SettingsDialogCallback(settingsActivity, alertDialog));
        ListView listView = dialogView.findViewById(R.id.listViewCurrency);
        listView.setAdapter(currencyAdapter);
    }

    public static void showMessage(SettingsActivity settingsActivity, String message) {
        settingsActivity.showSnackbar(message);
    }

    /**
     * A blank message is replaced by the generic failure text before the Snackbar is shown.
     */
    public final void showSnackbar(String message) {
        if (AppUtils.isBlank(message)) {
            message = getString(R.string.some_thing_went_wrong_please_try_again_later);
        }
        Snackbar.make(settingsView, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showServerErrorFor(SettingsActivity activity, String errorDetails) {
        activity.showServerError(errorDetails);
    }

    /**
     * Expects a body like {"error":{"message":"..."}}. It shows that message, and falls back to
     * the generic text when there is no "error" object, when the message is empty, or when the
     * body or the "message" key cannot be read and a JSONException is thrown.
     */
    public final void showServerError(String errorDetails) {
        try {
            JSONObject error, jsonObject;
            jsonObject = new JSONObject(errorDetails);

            if (jsonObject.has("error")) {
                error = jsonObject.getJSONObject("error");
                if (!error.has(error.getString("message")) && error.getString("message").equals("")) {
                    showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                } else {
                    showSnackbar(error.getString("message"));
                }
            } else {
                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
        }
    }

    /**
     * Sends a form-encoded POST to Stripe's tax_rates endpoint; on success it stores the returned
     * id and percentage as the new default.
     */
    public void createTaxRate(final String taxAmount) {
        // The progress indicator is dismissed on success, or first thing in the error listener.
        showProgress();

        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest createTaxRateRequest = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/tax_rates",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // The raw Listener delivers the body as an Object, which StringRequest
                        // supplies as a String.
                        String jsonString = (String) response;
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);

                            // Storing the id means the next change of amount goes through
                            // updateTaxRate instead of creating another rate.
                            prefs.putString("tax_rate_id", jsonObject.getString("id"));
                            // The percentage the server returns is stored with Locale.US, so 7.5
                            // becomes "7.50".
                            prefs.putString("tax_amount_default", String.format(Locale.US, "%.2f"
                                    , Float.parseFloat(jsonObject.getString("percentage"))));
                            // This format uses the device default locale, so under a German locale
                            // the label shows "7,50" while prefs hold "7.50".
                            taxRateText.setText(String.format("%.2f", Float.parseFloat(jsonObject.getString("percentage"))));

                            dismissProgress();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage(SettingsActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                NetworkResponse response = error.networkResponse;
                String responseJson = "";

                // Only a ServerError that carries a response body is parsed; timeouts and
                // connection failures show the generic text.
                if (!(error instanceof ServerError) || response == null) {
                    showMessage(SettingsActivity.this,
                            getString(R.string.some_thing_went_wrong_please_try_again_later));
                    return;
                }

                try {
                    // HttpHeaderParser takes the charset from the Content-Type header, and Volley
                    // falls back to ISO-8859-1 when none is given.
                    responseJson = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    // Parsing here sends a malformed body into the JSONException branch;
                    // showServerError then pulls out the readable message.
                    JSONObject jError = new JSONObject(responseJson);
                    if (jError.has("error")) {
                        jError.getJSONObject("error");
                    }
                    showServerErrorFor(SettingsActivity.this, responseJson);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    showMessage(SettingsActivity.this,
                            getString(R.string.some_thing_went_wrong_please_try_again_later));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage(SettingsActivity.this,
                            getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // A new database helper is created each time the headers are built.
                PayPointDatabase database = new PayPointDatabase(SettingsActivity.this);

                StripeAccount stripeAccount = database.loadUser(prefs.getString("account_id", ""));
                String authorization = "";

                if (stripeAccount != null) {
                    authorization = "Bearer " + stripeAccount.accessToken;
                }

                params.put("Authorization", authorization);
                // Fixes the Stripe API version the request and response follow.
                params.put("Stripe-Version", "2020-03-02");

                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("display_name", getResources().getString(R.string.create_tax_rate_display_name));
                params.put("inclusive", "false");
                params.put("percentage", taxAmount);
                return params;
            }
        };

        createTaxRateRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queuing is asynchronous, so this method returns before any response arrives.
        queue.add(createTaxRateRequest);
    }

    // Deactivates the current tax rate, then creates a new one unless the amount is zero
    public void updateTaxRate(String taxRateId, final String amount) {
        showProgress();

        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // Posting active=false to the stored rate's own URL deactivates it.
        StringRequest deactivateTaxRateRequest = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/tax_rates/" + taxRateId,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        String jsonString = (String) response;
                        try {
                            // The body is parsed only to check that it is valid JSON; a parse
                            // failure shows the generic message.
                            JSONObject jsonObject = new JSONObject(jsonString);

                            // Zero clears the stored id, so a later non-zero amount creates a
                            // fresh rate; for example stored 5.00 and input 0 leads to
                            // deactivation, then the label shows "0.00".
                            if (amount.equals("0.00")) {
                                prefs.putString("tax_rate_id", null);
                                prefs.putString("tax_amount_default", "0.00");
                                taxRateText.setText("0.00");
                                dismissProgress();
                            } else {
                                // The replacement is created only after deactivation succeeds, and
                                // the progress indicator stays up until createTaxRate finishes; if
                                // deactivation fails, the stored id and amount stay as they were.
                                createTaxRate(amount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMessage(SettingsActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                NetworkResponse response = error.networkResponse;
                String responseJson = "";

                // Same filtering as the createTaxRate error listener: only a ServerError with a
                // response body is parsed.
                if ((error instanceof ServerError) && response != null) {
                    try {
                        responseJson = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        JSONObject jError = new JSONObject(responseJson);
                        if (jError.has("error")) {
                            jError.getJSONObject("error");
                        }
                        showServerErrorFor(SettingsActivity.this, responseJson);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        showMessage(SettingsActivity.this,
                                getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showMessage(SettingsActivity.this,
                                getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    showMessage(SettingsActivity.this,
                            getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                PayPointDatabase database = new PayPointDatabase(SettingsActivity.this);

                StripeAccount stripeAccount = database.loadUser(prefs.getString("account_id", ""));
                String authorization = "";

                if (stripeAccount != null) {
                    authorization = "Bearer " + stripeAccount.accessToken;
                }

                params.put("Authorization", authorization);
                params.put("Stripe-Version", "2020-03-02");

                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The only field sent, which deactivates the rate without touching its other
                // properties.
                params.put("active", "false");

                return params;
            }
        };

        deactivateTaxRateRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(deactivateTaxRateRequest);
    }
}
