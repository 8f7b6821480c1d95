/*
 * Lists the account's Stripe charges in a paged, scrolling list. onCreate wires a RecyclerView to
 * the shared transactions list, and loadTransactions fetches the first page. A scroll listener
 * then calls loadTransactions again for each later page, using the last loaded charge id as the
 * cursor. Each response row becomes a UserProfile holding a formatted amount, status, card details
 * and relative time, which is appended to transactions and shown through the adapter. The hasMore
 * flag, shared by the listener and both response handlers, stops the listener from starting
 * another page request while one is pending.
 */
package com.elrira;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.android.volley.toolbox.HttpHeaderParser;

import app.common.AppUtils;
import app.common.LoadingActivity;
import app.products.TransactionsAdapter;
import pay.prefs.PrefsHelper;
import pay.model.UserProfile;
import app.volley.VolleyManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionActivity extends LoadingActivity {
    static {
        System.loadLibrary("NativeItemKeys");
    }

    public RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference; each page is appended here, and the chargeId of its
     * last element is the cursor for the next page.
     */
    public ArrayList<UserProfile> transactions = new ArrayList<>();
    public TransactionsAdapter adapter;
    public ProgressBar progressBar;
    public ProgressBar bottomProgressBar;
    public PrefsHelper prefs;
    public NativeItemKeys keys;
    /**
     * Refreshed from the layout manager on every scroll callback and used only for the end-of-list
     * test.
     */
    public int firstVisibleItem = 0, totalItemCount = 0, visibleItemCount = 0;
    /**
     * Set true only after a non-empty page or a failed request, and cleared as soon as a next-page
     * load starts, so repeated scroll callbacks don't queue duplicate requests.
     */
    public boolean hasMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);

        recyclerView = findViewById(R.id.rvList);
        progressBar = findViewById(R.id.prgLoader);
        bottomProgressBar = findViewById(R.id.prgBottomLoader);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        prefs = new PrefsHelper(this);
        // The adapter holds the same list, so loadTransactions only has to addAll and notify.
        adapter = new TransactionsAdapter(this, transactions);
        recyclerView.setAdapter(adapter);

        getSupportActionBar().setTitle(getString(R.string.transactions));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        keys = new NativeItemKeys();
        loadTransactions();

        // Load the next page once the end of the list is reached
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();
                // Example: first visible position 15 and 5 visible children out of 20 items gives
                // 20 >= 20, so the next page loads.
                if (hasMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // Cleared before the request so that later scroll events ignore the end of the
                    // list until a response sets the flag again.
                    hasMore = false;
                    loadTransactions();
                }
            }
        });
    }

    public void loadTransactions() {
        // When offline it returns before showing any spinner or queueing a request, and hasMore
        // keeps its current value.
        if (!AppUtils.checkInternet(this)) return;
        String url = "https://api.stripe.com/v1/charges?limit=20";
        // The first page asks for 20 charges and shows the full-screen spinner; later pages ask
        // for 100 charges after the last loaded id and show the bottom spinner.
        if (transactions.size() != 0) {
            int lastPosition = transactions.size() - 1;
            String lastId = lastPosition >= 0 ? transactions.get(lastPosition).chargeId : null;
            url = "https://api.stripe.com/v1/charges?limit=100&starting_after=" + lastId;
            bottomProgressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jobj = new JSONObject(response);
                            JSONArray jsonArray = jobj.getJSONArray("data");
                            new ArrayList<>();
                            // Rows are collected in a separate list, so a parse failure part way
                            // through adds nothing from this page.
                            ArrayList<UserProfile> data = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Amounts arrive in the currency's smallest unit: 1999 in a
                                // non-zero-decimal currency becomes 19.99 and is formatted
                                // "19.99", while 500 in a zero-decimal currency stays 500 and is
                                // formatted "500".
                                float amount = Float.parseFloat(object.getString("" + "amount"));
                                String currency = object.getString("" + "currency");
                                if(!AppUtils.isZeroDecimalCurrency(currency.toUpperCase()))amount=amount / 100;
                                String str_amount = String.format("%.2f",amount);

                                if (AppUtils.isZeroDecimalCurrency(currency.toUpperCase())) {
                                    str_amount = String.format("%.0f",amount);
                                }
                                UserProfile item = new UserProfile();
                                item.chargeId = "" + object.getString("" + "id");
                                item.paymentIntentId = object.getString("payment_intent");
                                // The label starts as charged and is replaced by refunded when the
                                // charge is fully refunded; a failed status overrides both and
                                // also reads failure_message.
                                String status = " " + getString(R.string.charged);
                                // The raw status string is stored apart from the localized label.
                                item.status = object.getString("" + "status");
                                item.refunded = object.getBoolean("refunded");
                                if (item.refunded) {
                                    status = " " + getString(R.string.refunded);
                                }
                                if (object.getString("status").equals("failed")) {
                                    status = " " + getString(R.string.failed);
                                    item.failureMessage = object.getString("failure_message");
                                }


                                float refund_amount = Float.parseFloat(object.getString("" + "amount_refunded"));

                                //// refund_amount
                                if(refund_amount>0.0 && !item.refunded)
                                {
                                    if(!AppUtils.isZeroDecimalCurrency(currency.toUpperCase()))
                                    {
                                        refund_amount=refund_amount/100;
                                    }

                                    String str_refund_amount = String.format("%.2f",refund_amount);
                                    if (AppUtils.isZeroDecimalCurrency(currency.toUpperCase())) {
                                        str_refund_amount = String.format("%.0f",refund_amount);
                                    }

                                    // Both amounts are parsed back from their formatted strings,
                                    // so the net is computed on the same rounded values that are
                                    // shown.
                                    refund_amount = AppUtils.parseNumber(str_refund_amount);
                                    float net_amount = Math.abs(AppUtils.parseNumber(str_amount)-AppUtils.parseNumber(str_refund_amount));
                                    String amount_pre_authorized = String.format("%.2f",net_amount);

                                    String preauthtext;
                                    preauthtext = getString(R.string.pre_auth, AppUtils.getCurrencySymbol(currency.toUpperCase()) +str_amount);

                                    // When the currency has no symbol, the currency code is
                                    // written after the amount and again after the pre-auth text.
                                    if(!AppUtils.getCurrencySymbol(currency.toUpperCase()).equals(""))
                                    {
                                        item.title =AppUtils.getCurrencySymbol(currency.toUpperCase()) + amount_pre_authorized + status + " " + preauthtext;
                                    }
                                    else{
                                        item.title =AppUtils.getCurrencySymbol(currency.toUpperCase()) +amount_pre_authorized + " "  +  currency.toUpperCase() + status + " " +  preauthtext  + " " + currency.toUpperCase();

                                    }
                                    amount=AppUtils.parseNumber(str_amount);
                                }
                                else
                                {
                                    // Charges with nothing refunded, and fully refunded or failed
                                    // ones, show the amount, the currency code and the status.
                                    item.title = AppUtils.getCurrencySymbol(currency.toUpperCase()) +str_amount + " " + currency.toUpperCase() + status ;
                                    amount=AppUtils.parseNumber(str_amount);
                                }

                                // Card details are optional: any failure here is only logged, and
                                // the row is still added without them.
                                try {
                                    // Brand and last four digits come from source when it is
                                    // present and non-blank, otherwise from
                                    // payment_method_details.card.
                                    if (object.has("source") && !AppUtils.isBlank(String.valueOf(object.get("source").toString()))) {
                                        JSONObject sourceObject = object.getJSONObject("source");
                                        if (sourceObject != null) {
                                            if (sourceObject.has("brand")) {
                                                String value = "" + sourceObject.getString("brand").toString();
                                                value = String.format(value);
                                                value = AppUtils.capitalize(value);
                                                item.cardBrand = value;
                                            }
                                            if (sourceObject.has("last4")) {
                                                item.cardLast4 = getString(R.string.bullets_symbol) + " " + sourceObject.getString("last4");
                                            }
                                        }
                                    } else if (object.has("payment_method_details") && object.get("payment_method_details") != null) {
                                        JSONObject paymetMethodDetailsObject = object.getJSONObject("payment_method_details");
                                        if (paymetMethodDetailsObject != null && paymetMethodDetailsObject.has("card") && paymetMethodDetailsObject.get("card") != null) {
                                            JSONObject cardObject = paymetMethodDetailsObject.getJSONObject("card");
                                            if (cardObject.has("brand")) {
                                                String value = "" + cardObject.getString("brand").toString();
                                                value = String.format(value);
                                                value = AppUtils.capitalize(value);
                                                item.cardBrand = value;
                                            }
                                            if (cardObject.has("last4")) {
                                                item.cardLast4 = getString(R.string.bullets_symbol) + " " + cardObject.getString("last4");
                                            }
                                        }
                                    }
                                } catch (Exception newexception) {
                                    newexception.printStackTrace();
                                }


                                // created is a Unix timestamp in seconds; it is kept raw and also
                                // turned into relative text.
                                long created = Long.parseLong(object.getString("" + "created"));

                                if (object.getString("" + "description") != null) {
                                    item.description = object.getString("" + "description");
                                }

                                item.created = created;
                                item.timeAgo = AppUtils.formatRelativeTime(created, TransactionActivity.this);
                                data.add(item);
                            }
                            // Appended after the existing rows, so each page extends the list.
                            transactions.addAll(data);
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            bottomProgressBar.setVisibility(View.GONE);
                            // An empty page ends paging, while any rows keep it going; a short
                            // last page therefore leads to one extra request that comes back
                            // empty.
                            if (data.size() == 0) {
                                hasMore = false;
                            } else {
                                hasMore = true;
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            bottomProgressBar.setVisibility(View.GONE);
                            showError("");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                bottomProgressBar.setVisibility(View.GONE);
                // The next scroll to the end asks for the page again.
                hasMore = true;
                NetworkResponse response = error.networkResponse;
                // Only a server error with a body is parsed, using the charset from its headers,
                // and Stripe's error.message is shown when present. A body that isn't JSON, or any
                // other failure such as no response, falls back to the generic text.
                if (error instanceof ServerError && response != null) {
                    try {
                        String res = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj = new JSONObject(res);
                        showError(obj.has("error") ? obj.getJSONObject("error").getString("message") : "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        showError("");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        showError("");
                    }
                } else {
                    showError("");
                }
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // No form parameters are sent; the URL's query string carries the limit and the
                // cursor.
                return new HashMap<>();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The secret key from the native library authorises the call. Stripe-Account is
                // added only when a saved account_id is non-empty, so the charges are listed for
                // that connected account.
                headers.put("Authorization", "Bearer " + keys.getSkLiveKey());
                if (prefs.getString("account_id", "").length() > 0) {
                    headers.put("Stripe-Account", prefs.getString("account_id", ""));
                }
                headers.put("Stripe-Version", "2020-03-02");
                return headers;
            }
        };
        // The queue is obtained with the application context, so it doesn't hold on to this
        // activity.
        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // DefaultRetryPolicy takes the initial timeout in milliseconds, the retry count and the
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));
        requestQueue.add(request);
    }

    // A blank message shows the generic error text.
    public void showError(String message) {
        Toast.makeText(this, AppUtils.isBlank(message) ? getString(R.string.some_thing_went_wrong_please_try_again_later) : message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
