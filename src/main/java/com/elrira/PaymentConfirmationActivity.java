/*
 * Loads one Stripe payment intent, whose id arrives in the "id" intent extra, and fills a
 * confirmation screen with its card, amount, date, description and receipt email. onCreate binds
 * the views and starts loadPaymentIntent, which sends an authorised GET through the shared Volley
 * queue. On success the JSON goes to renderPaymentIntent, which fills the views. On a server error
 * the Stripe error message is shown as a toast. The progress indicator is started before the
 * request and dismissed by renderPaymentIntent or by the error listener.
 */
package com.elrira;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import app.common.AppUtils;
import app.common.LoadingActivity;
import pay.db.PayPointDatabase;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;
import app.volley.VolleyManager;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that shows the result of one payment intent. The view fields are assigned in onCreate and
 * written only by renderPaymentIntent.
 */
public class PaymentConfirmationActivity extends LoadingActivity {

    //region Variable Declaration
    public TextView amountText, dateText, descriptionText, emailText, cardText;
    /**
     * These rows are hidden as a whole when their value is blank, not only their text.
     */
    public LinearLayout emailLayout, descriptionLayout;
    /**
     * Used only to read the stored "account_id" that picks the access token in getHeaders.
     */
    public PrefsHelper preferences;
    //endregion

    //region Lifcycle Methods
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_payment_confirm_sucess);

        //region View Initialize
        getSupportActionBar().setTitle(getString(R.string.payment_confirmation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // These lookups must run before loadPaymentIntent, because a fast response renders
        // straight into these fields.
        amountText = findViewById(R.id.tvAmount);
        dateText = findViewById(R.id.tvDate);
        emailText = findViewById(R.id.tvEmailReciept);
        TextView feeText = findViewById(R.id.tvFee);
        cardText = findViewById(R.id.tvCard);
        emailLayout = findViewById(R.id.llEmail);
        descriptionLayout = findViewById(R.id.llDescription);
        descriptionText = findViewById(R.id.tvDescription);
        preferences = new PrefsHelper(this);

        //endregion

        //region Getting Payment Intent
        if (getIntent().getExtras() != null) {
            // With extras present but no "id" extra, a null id is appended to the URL as the text
            // "null".
            loadPaymentIntent(getIntent().getStringExtra("id"));
        }
        //endregion
    }

    //endregion

    //region Get Payment Intent API Call
    public void loadPaymentIntent(String id) {

        // Dismissed either inside renderPaymentIntent or in the error listener.
        showProgress();

        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // The intent id becomes the last path segment of the GET URL. The response body is handed
        // to the listener as a raw string.
        StringRequest request = new StringRequest(Request.Method.GET, "https://api.stripe.com/v1/payment_intents/" + id, new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonResult) {
                try {
                    JSONObject jObject = new JSONObject(jsonResult);
                    // The "charges" object is used only when its text form is not blank.
                    if (jObject.has("charges") && !AppUtils.isBlank(jObject.get("charges").toString())) {
                        JSONObject jObjectCharges = jObject.getJSONObject("charges");

                        if (jObjectCharges.has("data")) {
                            JSONArray array = jObjectCharges.getJSONArray("data");
                            if (array.length() != 0) {
                                // Only a list with exactly one charge is rendered. For zero or
                                // several charges this step is skipped and only the full intent
                                // below is rendered.
                                if (array.length() == 1) {
                                    JSONObject object = array.getJSONObject(0);
                                    renderPaymentIntent(object.toString()); // Render Response on layout
                                }
                            }
                        }
                    }

                    // Runs even after a single charge was rendered above, so any field present in
                    // both objects ends up showing the intent's value.
                    renderPaymentIntent(jsonResult); // Render Response on layout
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissProgress();
                NetworkResponse response = volleyError.networkResponse;
                // Only a ServerError that carries a response body is read. Other failures just
                // dismiss the progress indicator without a message.
                if (volleyError instanceof ServerError && response != null) {
                    try {
                        String result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject jObject = new JSONObject(result);

                        if (jObject.has("error")) {
                            JSONObject jError = jObject.getJSONObject("error");

                            Toast.makeText(PaymentConfirmationActivity.this, jError.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (UnsupportedEncodingException exc) {
                        exc.printStackTrace();
                    } catch (JSONException exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                PayPointDatabase db = new PayPointDatabase(PaymentConfirmationActivity.this);
                // Reads the account saved under the stored "account_id". With no matching account
                // the Authorization header is sent empty.
                StripeAccount account = db.loadUser(preferences.getString("account_id", ""));
                if (account != null)
                    headers.put("Authorization", new StringBuilder("Bearer ").append(account.accessToken).toString());
                else
                    headers.put("Authorization", "");

                headers.put("Stripe-Version", "2020-03-02");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<String, String>();
            }
        };

        // A max retry count below zero leaves Volley no retry attempts, so one failure goes
        // straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        queue.add(request);
    }
    //endregion

    //region Menu Events Methods
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up/Home item is handled here. Every item still reaches the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Rendering Payment Intent Response on Layout
    public final void renderPaymentIntent(String jsonResult) {
        try {
            dismissProgress();
            // A missing "amount", "created", "id", "currency", "description" or "receipt_email"
            // key throws a JSONException. The outer catch then stops rendering part way through.
            JSONObject jObject = new JSONObject(jsonResult);
            String amount = jObject.getString("amount");
            String createdTime = jObject.getString("created");

            try {
                // The card line comes from the first source that has a brand: "source.brand", then
                // "source.card.brand", then "payment_method_details.card". The result reads, for
                // example, "Visa", then the bullets string, then "4242".
                if (jObject.has("source") && !AppUtils.isBlank(String.valueOf(jObject.get("source").toString()))) {
                    JSONObject jObjectSource = jObject.getJSONObject("source");

                    if (jObjectSource != null) {
                        if (jObjectSource.has("brand"))
                            cardText.setText(AppUtils.capitalize(jObjectSource.getString("brand"))
                                    + " "
                                    + getString(R.string.bullets_symbol)
                                    + " "
                                    + jObjectSource.getString("last4"));
                        else {
                            // Reached when the source has no top-level brand. The same text is
                            // built from the nested card object.
                            if (jObjectSource.has("card")) {
                                JSONObject jObjectCard = jObjectSource.getJSONObject("card");
                                if (jObjectCard.has("brand"))
                                    cardText.setText(AppUtils.capitalize(jObjectCard.getString("brand"))
                                            + " "
                                            + getString(R.string.bullets_symbol)
                                            + " "
                                            + jObjectCard.getString("last4"));
                            }

                        }
                    }
                } else
                {
                    // Charges carry card data under "payment_method_details" rather than "source".
                    // A missing "brand" or "last4" here leaves that part empty instead of failing.
                    if (jObject.has("payment_method_details") && jObject.get("payment_method_details") != null) {
                        JSONObject jObjectPaymentmethod = jObject.getJSONObject("payment_method_details");

                        if (jObjectPaymentmethod != null && jObjectPaymentmethod.has("card")
                                && jObjectPaymentmethod.get("card") != null) {

                            JSONObject jObjectCard = jObjectPaymentmethod.getJSONObject("card");

                            String fundingName = "";
                            String digitCount = "";

                            // Runs inside its own try, so a card parsing error leaves the card
                            // text unset but lets the rest of the screen render.
                            if (jObjectCard.has("brand"))
                                fundingName = String.format("" + jObjectCard.getString("brand").toString());


                            if (jObjectCard.has("last4"))
                                digitCount = jObjectCard.getString("last4");

                            cardText.setText(AppUtils.capitalize(fundingName)  + " " + getString(R.string.bullets_symbol) +" " + digitCount);
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            // "id" is read only to require its presence; the value is not shown.
            String paymentID = jObject.getString("id");
            String currency = jObject.getString("currency");

            double totalamount = 0d;

            // Stripe amounts are in the smallest unit. 1999 in usd becomes 19.99, while 500 in a
            // zero-decimal currency stays 500.
            if (!AppUtils.isZeroDecimalCurrency(currency.toUpperCase())) {
                totalamount = Double.parseDouble(amount) / 100;
            } else {
                totalamount = Double.parseDouble(amount);
            }

            String description = jObject.getString("description");
            String receiptEmail = jObject.getString("receipt_email");

            // The email row is hidden when the receipt email is blank and shown again otherwise.
            if(AppUtils.isBlank(receiptEmail)){
                emailLayout.setVisibility(View.GONE);
            } else {
                emailLayout.setVisibility(View.VISIBLE);
                emailText.setText(receiptEmail);
            }

            // The description row is made visible first, then hidden again below when the
            // description is blank.
            descriptionLayout.setVisibility(View.VISIBLE);

            if (!AppUtils.isBlank(description)) {
                descriptionText.setText(description);
            } else {
                descriptionLayout.setVisibility(View.GONE);
            }

            // Two decimals by default: 19.99 becomes "19.99". The zero-decimal branch reformats
            // 500.0 as "500", giving text such as a symbol, "500" and the code in upper case.
            String formattedAmount = String.format("%.2f", totalamount);

            if (AppUtils.isZeroDecimalCurrency(currency.toUpperCase())) {
                formattedAmount = String.format("%.0f", totalamount);
            }

            amountText.setText(AppUtils.getCurrencySymbol(currency.toUpperCase()) + formattedAmount + " " + currency.toUpperCase());

            String formatted = "dd MMM yyyy, hh:mm a";
            // The "created" value is parsed as a long and formatted with a day, month, year,
            // 12-hour time pattern. The AM/PM part is then passed through AppUtils.normalizeAmPm.
            String formattedDate = AppUtils.formatDate(Long.parseLong(createdTime), formatted);
            dateText.setText(AppUtils.normalizeAmPm(formattedDate));
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
    }
    //endregion
}
