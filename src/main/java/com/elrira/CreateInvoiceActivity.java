package com.elrira;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateInvoiceActivity extends LoadingActivity implements View.OnClickListener {
    /**
     * onCreate fills the amount, tax and total views once. The request builders later read the
     * amount and total back from the text of amountPriceView and totalAmountView rather than from
     * a stored number, so those texts must keep a parseable numeric part.
     */
    public TextView amountPriceView, taxView, taxLabelView, totalAmountView, amountDetailView, dateView;
    public EditText emailInput, descriptionInput, daysUntilDueInput;
    public Button sendButton;
    public ImageView closeButton, doneIcon;
    public FrameLayout rootLayout;
    public LinearLayout detailsLayout;
    /**
     * validateForm copies customerEmail, daysUntilDue and invoiceDescription from the inputs, and
     * the request builders read them. intentAmount and intentDescription come from the launching
     * Intent. All of them start as empty strings rather than null.
     */
    public String customerEmail = "", daysUntilDue = "", intentAmount = "", invoiceDescription = "", intentDescription = "";
    public PrefsHelper preferences;
    /**
     * Ids of the customer's pending invoice items. fetchInvoiceItems replaces this list, and
     * deleteInvoiceItem walks it by index.
     */
    public ArrayList<String> invoiceItemIds = new ArrayList<>();
    /**
     * Tax percentage from the "tax" Intent extra, 0 when absent. It only feeds the displayed tax
     * and total; for example, 10 on an amount of 1250.5 adds 125.05.
     */
    public float taxPercent;

    /**
     * Shows a long snackbar on the root layout. Many callers pass "" on purpose: a message that
     * AppUtils.isBlank rejects is replaced by the generic try-again text, so no empty snackbar
     * appears.
     */
    public final void showSnackbar(String message) {
        Snackbar.make(rootLayout,
                AppUtils.isBlank(message) ? getString(R.string.some_thing_went_wrong_please_try_again_later) : message,
                Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Turns a Stripe error body into a snackbar showing error.message when it is present and
     * non-empty, or the generic message otherwise. A body that is not JSON, or an error object
     * without a message key, makes a getter throw JSONException, and the catch shows the generic
     * message.
     */
    public final void parseStripeError(String errorResponse) {
        try {
            JSONObject errorJson = new JSONObject(errorResponse);
            if (errorJson.has("error")) {
                JSONObject errorObject = errorJson.getJSONObject("error");
                if (errorObject.has(errorObject.getString("message")) || !errorObject.getString("message").equals("")) {
                    showSnackbar(errorObject.getString("message"));
                } else {
                    showSnackbar("");
                }
            } else {
                showSnackbar("");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            showSnackbar("");
        }
    }

    /**
     * Creates a Stripe customer with the given email, sent as the form-encoded POST body from
     * getParams. On success it starts adding invoice items for the new id at position 0, which
     * skips the pending-item cleanup that submitInvoice runs for a customer it finds.
     * addInvoiceItem also calls it to replace a customer whose currency does not match the
     * account's.
     */
    public void createCustomer(String email) {
        Request request = new StringRequest(
                Request.Method.POST, "https://api.stripe.com/v1/customers",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        // The raw Listener type hands Volley's String body over as an Object, so
                        // the body has to be cast back to String.
                        String response = (String) obj;
                        try {
                            JSONObject resJson = new JSONObject(response);
                            String customerId = resJson.getString("id");
                            addInvoiceItem(0, customerId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();

                        NetworkResponse response = error.networkResponse;
                        // Volley reports 4xx and 5xx answers as ServerError or its subclass
                        // ClientError, except 401 and 403, which arrive as AuthFailureError.
                        // Those, along with timeouts and a missing network, take the else branch
                        // and show the generic message.
                        if (error instanceof ServerError && response != null) {
                            try {
                                // The body is decoded with the charset named in the Content-Type
                                // header. HttpHeaderParser falls back to ISO-8859-1 when the
                                // header names none.
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                // Parsing here first means a non-JSON body lands in the
                                // JSONException catch below rather than inside parseStripeError.
                                // Either way the user sees the generic message.
                                JSONObject resJson = new JSONObject(res);
                                if (resJson.has("error")) {
                                    JSONObject errorObject = resJson.getJSONObject("error");
                                }
                                parseStripeError(res);
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            }

                        } else {
                            showSnackbar("");
                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }

            // Volley calls this when it performs the request. It loads the stored account for the
            // saved account_id and sends that account's access token as a Bearer token; with no
            // stored account the header is sent empty. It also pins Stripe-Version, which fixes
            // the API version whose response fields the callbacks read.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase myDb = new PayPointDatabase(CreateInvoiceActivity.this);
                StripeAccount user = myDb.loadUser(preferences.getString("account_id", ""));
                params.put("Authorization", user != null ? "Bearer " + user.accessToken : "");
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }
        };
        // Zero initial timeout and a maximum of -1 retries. DefaultRetryPolicy retries only while
        // the attempt count stays at or below the maximum, so a failed POST is never resent
        // automatically and cannot create the customer twice.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the request queue that VolleyManager keeps for the application context.
        VolleyManager.getInstance(
                getApplicationContext()
        ).getRequestQueue().add(request);
    }

    /**
     * Copies fields of the sent invoice into AppUtils statics, sets showDueDate, empties the
     * cart, clears fromCart and closes the screen. If any field is missing, getString throws,
     * the generic message is shown and the screen stays open.
     */
    public final void storeInvoiceAndFinish(String response) {
        try {
            JSONObject resJson = new JSONObject(response);
            // getString throws for any missing key, so every field read here must be present in
            // the send response. Numeric values such as amount_due and created are stored in their
            // text form.
            AppUtils.invoiceCustomerId = resJson.getString("customer");
            AppUtils.invoiceCustomerEmail = resJson.getString("customer_email");
            AppUtils.invoiceCurrency = resJson.getString("currency");
            AppUtils.invoiceUrl = resJson.getString("hosted_invoice_url");
            AppUtils.invoiceAmountDue = resJson.getString("amount_due");
            AppUtils.invoiceCollectionMethod = resJson.getString("collection_method");
            // org.json's getString returns the text "null" for a JSON null, so an invoice without
            // a due date is stored as an empty string instead.
            if (resJson.getString("due_date").equals("null")) {
                AppUtils.invoiceDueDate = "";
            } else {
                AppUtils.invoiceDueDate = resJson.getString("due_date");
            }
            AppUtils.invoiceCreated = resJson.getString("created");
            // showDueDate is set only after every field above has been read, so a response missing
            // a field never reaches this flag.
            AppUtils.showDueDate = true;
            // The cart is emptied and fromCart cleared so that addInvoiceItem treats the next
            // invoice as a single amount unless a cart is set up again.
            AppUtils.cartItems.clear();
            AppUtils.fromCart = false;

            dismissProgress();
            finish();

        } catch (Exception ex) {
            ex.printStackTrace();
            showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
        }
    }

    /**
     * Posts to the invoice's /send endpoint with an empty body. On success the returned invoice
     * JSON goes to storeInvoiceAndFinish, which ends the chain by closing the screen.
     */
    public void sendInvoice(String invoiceId) {
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();

        Request request = new StringRequest(
                Request.Method.POST, "https://api.stripe.com/v1/invoices/" + invoiceId + "/send",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        String response = (String) obj;
                        try {
                            // throws if the response is not JSON
                            new JSONObject(response);
                            storeInvoiceAndFinish(response);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the other steps, this error handler has no branch for errors that
                        // are not ServerError: progress is dismissed and no message is shown for
                        // them.
                        dismissProgress();

                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                JSONObject resJson = new JSONObject(res);
                                if (resJson.has("error")) {
                                    JSONObject errorObject = resJson.getJSONObject("error");
                                }

                                parseStripeError(res);
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            }

                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase myDb = new PayPointDatabase(CreateInvoiceActivity.this);
                StripeAccount user = myDb.loadUser(preferences.getString("account_id", ""));
                params.put("Authorization", user != null ? "Bearer " + user.accessToken : "");
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Creates an invoice for the customer with send_invoice collection, the typed days_until_due,
     * the saved default tax rate and a 1% application fee on the displayed total. It picks up the
     * pending items just added. A success whose collection_method is send_invoice continues to
     * sendInvoice.
     */
    public void createInvoice(String customerId) {
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();

        Request request = new StringRequest(
                Request.Method.POST, "https://api.stripe.com/v1/invoices",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        String response = (String) obj;
                        try {
                            JSONObject resJson = new JSONObject(response);
                            // This id becomes part of the /send URL in sendInvoice.
                            String invoiceId = resJson.getString("id");
                            if (resJson.getString("collection_method").equals("send_invoice")) {
                                sendInvoice(invoiceId);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each branch below dismisses progress itself. In the branch where Stripe
                        // returns an error object, this happens after the pending-item cleanup has
                        // been queued.
                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                JSONObject resJson = new JSONObject(res);
                                if (resJson.has("error")) {
                                    JSONObject errorObject = resJson.getJSONObject("error");
                                    // After a failed invoice creation, the pending items already
                                    // added for this customer are deleted again, so a later
                                    // invoice does not pick them up. cleanupOnly true makes the
                                    // cleanup stop after the deletes instead of adding items.
                                    fetchInvoiceItems(customerId, true);
                                    // An empty message shows the generic text, and any non-empty
                                    // one is shown as Stripe sent it. A missing message key makes
                                    // getString throw, and the JSONException catch reports that
                                    // generically after the cleanup is already queued.
                                    if (!errorObject.has(errorObject.getString("message")) && errorObject.getString("message").equals("")) {
                                        dismissProgress();
                                        showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                                    } else {
                                        dismissProgress();
                                        showSnackbar(errorObject.getString("message"));
                                    }

                                } else {
                                    dismissProgress();
                                    showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                                }

                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                dismissProgress();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                dismissProgress();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            }

                        } else {
                            dismissProgress();
                            showSnackbar("");
                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("customer", customerId);
                // The default tax rate is sent only when a tax_rate_id is saved and it is not the
                // text "0.00". The [0] suffix is Stripe's form encoding of a one-element array.
                if (preferences.getString("tax_rate_id", null) != null) {
                    if (!preferences.getString("tax_rate_id", null).equals("0.00")) {
                        params.put("default_tax_rates[0]", preferences.getString("tax_rate_id", null));
                    }
                }

                final double applicationFeePercent = 1.0;
                // The total is read back from its view. The regex drops every run of characters
                // that are neither digits nor dots, and any dot not followed by a digit, so
                // "$1375.55 USD" becomes "1375.55". Text with no digits makes parsing throw.
                double totalPriceDouble = Double.parseDouble(String.valueOf(Float.valueOf(totalAmountView.getText().toString().replaceAll("[^\\d.]+|\\.(?!\\d)", "")).floatValue()));
                String currency = preferences.getString("currency", "usd");
                // Takes 1% of the total and narrows it to float, so a total of 1375.55 gives a fee
                // of about 13.7555.
                double fee = (float) (totalPriceDouble * applicationFeePercent / 100);
                String feeAmount;
                // Stripe amounts are in the smallest currency unit. Currencies that
                // AppUtils.isZeroDecimalCurrency rejects are scaled by 100 and rounded half up by
                // %.0f, so 13.7555 becomes "1376". The others are rounded as they are, so a total
                // of 500 gives a fee of "5".
                if (!AppUtils.isZeroDecimalCurrency(currency)) {
                    feeAmount = String.format(Locale.US, "%.0f", fee * 100);
                } else {
                    feeAmount = String.format(Locale.US, "%.0f", fee);
                }
                // A fee that rounds to 0 is left out of the request entirely; for example, a total
                // of 0.40 in a two-decimal currency gives a fee of 0.004, which becomes "0".
                if (Float.parseFloat(feeAmount) > 0) {
                    params.put("application_fee_amount", feeAmount.replace(".0", ""));
                }
                params.put("collection_method", "send_invoice");
                // days_until_due is sent exactly as typed. validateForm only checks that it is not
                // empty.
                params.put("days_until_due", daysUntilDue);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase myDb = new PayPointDatabase(CreateInvoiceActivity.this);
                StripeAccount user = myDb.loadUser(preferences.getString("account_id", ""));
                params.put("Authorization", user != null ? "Bearer " + user.accessToken : "");
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Lists this customer's invoice items and removes the pending ones, so items left from an
     * earlier attempt do not land on this invoice. cleanupOnly false continues to adding items; true
     * means cleanup only.
     */
    public void fetchInvoiceItems(String customerId, boolean cleanupOnly) {
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();

        Request request = new StringRequest(
                Request.Method.GET, "https://api.stripe.com/v1/invoiceitems?customer=" + customerId,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        String response = (String) obj;
                        try {
                            JSONObject resJson = new JSONObject(response);

                            // A fresh list is created on every call, so ids from an earlier fetch
                            // never carry over into this deletion chain.
                            invoiceItemIds = new ArrayList<String>();
                            if (resJson.has("data")) {
                                JSONArray items = resJson.getJSONArray("data");
                                if (items.length() != 0) {
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        // A JSON null invoice field reads as the text "null"
                                        // through getString, which marks an item not yet attached
                                        // to any invoice. Items that already belong to an invoice
                                        // are kept.
                                        if (item.getString("invoice").equals("null")) {
                                            invoiceItemIds.add(item.getString("id"));
                                        }
                                    }

                                    if (invoiceItemIds != null && invoiceItemIds.size() > 0) {
                                        // Deletes go one request at a time, starting at index 0.
                                        // deleteInvoiceItem walks the rest of the list, then
                                        // either adds the new items or, when cleanupOnly is true,
                                        // only dismisses progress.
                                        deleteInvoiceItem(0, invoiceItemIds.get(0), customerId, cleanupOnly);
                                    } else {
                                        // Each fallback here and below (no pending items, an empty
                                        // data array, no data key) goes straight on: it adds items
                                        // at position 0, or in cleanup mode only dismisses
                                        // progress.
                                        if (!cleanupOnly) {
                                            addInvoiceItem(0, customerId);
                                        } else {
                                            dismissProgress();
                                        }
                                    }
                                } else {
                                    if (!cleanupOnly) {
                                        addInvoiceItem(0, customerId);
                                    } else {
                                        dismissProgress();
                                    }
                                }
                            } else {
                                if (!cleanupOnly) {
                                    addInvoiceItem(0, customerId);
                                } else {
                                    dismissProgress();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors dismiss progress and end the chain without any message; nothing
                        // parsed below reaches the user.
                        dismissProgress();

                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                JSONObject resJson = new JSONObject(res);
                                if (resJson.has("error")) {
                                    JSONObject errorObject = resJson.getJSONObject("error");
                                }
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }

                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase myDb = new PayPointDatabase(CreateInvoiceActivity.this);
                StripeAccount user = myDb.loadUser(preferences.getString("account_id", ""));
                params.put("Authorization", user != null ? "Bearer " + user.accessToken : "");
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Deletes one pending invoice item. position is its index in invoiceItemIds and invoiceItemId
     * the id at that index. With ids [a, b, c], the calls run for positions 0, 1 and 2, and the
     * third success moves on to addInvoiceItem or, when cleanupOnly is true, dismisses progress.
     */
    public void deleteInvoiceItem(final int position, String invoiceItemId, final String customerId, final boolean cleanupOnly) {
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();

        Request request = new StringRequest(
                Request.Method.DELETE, "https://api.stripe.com/v1/invoiceitems/" + invoiceItemId,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        String response = (String) obj;
                        try {
                            // Parsing rejects a non-JSON reply, and the catch then stops the chain
                            // before the next delete.
                            JSONObject resJson = new JSONObject(response);
                            if (invoiceItemIds != null) {
                                // position indexes invoiceItemIds, which fetchInvoiceItems
                                // replaced just before this chain. After the last index the chain
                                // moves on to adding items, or stops when cleanupOnly is true. If the
                                // list changes mid-chain, ids are skipped or repeated.
                                if (position == invoiceItemIds.size() - 1) {
                                    if (!cleanupOnly) {
                                        addInvoiceItem(0, customerId);
                                    } else {
                                        dismissProgress();
                                    }
                                } else {
                                    deleteInvoiceItem(position + 1, invoiceItemIds.get(position + 1), customerId, cleanupOnly);
                                }
                            } else {
                                if (!cleanupOnly) {
                                    addInvoiceItem(0, customerId);
                                } else {
                                    dismissProgress();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed delete ends the chain with progress dismissed and no message,
                        // so no items are added and no invoice is created.
                        dismissProgress();

                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                JSONObject resJson = new JSONObject(res);
                                if (resJson.has("error")) {
                                    JSONObject errorObject = resJson.getJSONObject("error");
                                }
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase myDb = new PayPointDatabase(CreateInvoiceActivity.this);
                StripeAccount user = myDb.loadUser(preferences.getString("account_id", ""));
                params.put("Authorization", user != null ? "Bearer " + user.accessToken : "");
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

    }

    /**
     * Adds one invoice item. position indexes AppUtils.cartItems when fromCart is true and is
     * ignored otherwise.
     */
    public void addInvoiceItem(final int position, final String customerId) {
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();

        Request request = new StringRequest(
                Request.Method.POST, "https://api.stripe.com/v1/invoiceitems",
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        String response = (String) obj;
                        try {
                            // Parsing rejects a non-JSON reply before the chain advances.
                            JSONObject resJson = new JSONObject(response);
                            if (AppUtils.fromCart) {
                                if (AppUtils.cartItems != null) {
                                    // With a cart (fromCart true), one item is added per cart
                                    // entry in order from position 0. The invoice is created only
                                    // after the last one succeeds. Without a cart, a single item
                                    // is added and the invoice follows at once.
                                    if (position == AppUtils.cartItems.size() - 1) {
                                        createInvoice(customerId);
                                    } else {
                                        addInvoiceItem(position + 1, customerId);
                                    }
                                } else {
                                    // With fromCart set but no cart list, the invoice is created
                                    // right after this single item.
                                    createInvoice(customerId);
                                }
                            } else {
                                createInvoice(customerId);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each branch here dismisses progress itself, because the currency case
                        // below continues the chain instead of ending it.
                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                JSONObject resJson = new JSONObject(res);
                                if (resJson.has("error")) {

                                    JSONObject errorObject = resJson.getJSONObject("error");
                                    if (errorObject.has("message") && errorObject.getString("message") != null) {
                                        // the last word of the message is compared with the account currency
                                        String currencyValue = errorObject.getString("message").substring(errorObject.getString("message").lastIndexOf(" ") + 1);
                                        // If the last word of the message is a currency code other
                                        // than the account's (e.g. "eur" against usd), a new customer
                                        // with the same email is created and item creation restarts
                                        // on it, and the message is not shown. Any other message is
                                        // shown.
                                        if (currencyValue.matches("[a-z]{3}") && !currencyValue.equals(preferences.getString("currency", "usd").toLowerCase())) {
                                            // createCustomer uses the email stored by
                                            // validateForm. The return skips the dismiss and
                                            // snackbar below, so progress stays up while the chain
                                            // restarts.
                                            createCustomer(customerEmail);
                                            return;
                                        }
                                    }

                                    dismissProgress();
                                    showSnackbar(errorObject.getString("message"));
                                } else {
                                    dismissProgress();
                                    showSnackbar("");
                                }
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                dismissProgress();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                dismissProgress();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            }

                        } else {
                            dismissProgress();
                            showSnackbar("");
                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("customer", customerId);

                // The single-item amount is read back from amountPriceView with the same cleanup
                // as the total, so "$1250.50" becomes 1250.5. It is then converted to the smallest
                // unit: 125050 for a two-decimal currency, or 1251 after Math.round for a
                // zero-decimal one. It is computed in both modes but only sent when there is no
                // cart.
                double amountDouble = Double.parseDouble(String.valueOf(Float.valueOf(amountPriceView.getText().toString().replaceAll("[^\\d.]+|\\.(?!\\d)", "")).floatValue()));
                String currency = preferences.getString("currency", "usd");
                long amount;
                if (!AppUtils.isZeroDecimalCurrency(currency)) {
                    amount = Math.round(amountDouble * 100);
                } else {
                    amount = Math.round(amountDouble);
                }

                if (AppUtils.fromCart) {
                    // Cart entries are billed by their Stripe price id and quantity, so the amount
                    // comes from the price. Only the description is taken from the product.
                    // fromCart requires cartItems to hold an entry at position.
                    params.put("price", AppUtils.cartItems.get(position).priceId);
                    params.put("quantity", String.valueOf(AppUtils.cartItems.get(position).product.quantity));
                    params.put("description", String.valueOf(AppUtils.cartItems.get(position).product.description));
                } else {
                    params.put("amount", String.valueOf(amount));
                    // The currency comes from the saved preference, which defaults to usd, and is
                    // sent in lower case.
                    params.put("currency", currency.toLowerCase());
                    params.put("description", invoiceDescription);
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase myDb = new PayPointDatabase(CreateInvoiceActivity.this);
                StripeAccount user = myDb.loadUser(preferences.getString("account_id", ""));
                params.put("Authorization", user != null ? "Bearer " + user.accessToken : "");
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Copies the three inputs into the fields that the request builders read, then checks them in
     * this order: blank email, invalid email, blank description, blank days. Only the first
     * failure is shown, so a valid email with an empty description reports the description even if
     * days is also empty. Returns true only when all four checks pass.
     */
    public boolean validateForm() {
        customerEmail = emailInput.getText().toString();
        daysUntilDue = daysUntilDueInput.getText().toString();
        invoiceDescription = descriptionInput.getText().toString();

        if (customerEmail.isEmpty()) {
            showSnackbar(getString(R.string.error_blank_email));
        } else if (!AppUtils.isValidEmail(customerEmail)) {
            showSnackbar(getString(R.string.error_valid_email_address));
        } else if (invoiceDescription.isEmpty()) {
            showSnackbar(getString(R.string.error_blank_descrption));
        } else if (daysUntilDue.isEmpty()) {
            showSnackbar(getString(R.string.error_blank_due_date));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Starts the send chain by listing the customers with the typed email (a GET carries it in
     * the query) and looking for an exact match. Progress is shown here and dismissed by
     * whichever later callback ends the chain.
     */
    public void submitInvoice() {
        showProgress();

        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();

        Request request = new StringRequest(
                Request.Method.GET, "https://api.stripe.com/v1/customers?email=" + Uri.encode(customerEmail),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object obj) {
                        String response = (String) obj;
                        try {
                            JSONObject resJson = new JSONObject(response);
                            boolean isFound = false;
                            String customerId = "";
                            if (resJson.has("data")) {
                                JSONArray customers = resJson.getJSONArray("data");
                                if (customers.length() != 0) {
                                    for (int i = 0; i < customers.length(); i++) {
                                        JSONObject customer = customers.getJSONObject(i);

                                        // The comparison is exact and case-sensitive, and the
                                        // first match wins. If nothing matches, a new customer is
                                        // created even when Stripe returned other customers.
                                        if (customer.getString("email").equals(customerEmail)) {
                                            isFound = true;
                                            customerId = customer.getString("id");
                                            break;
                                        }
                                    }
                                }
                            }

                            if (isFound) {
                                // A found customer goes through the pending-item cleanup before
                                // its new items are added.
                                fetchInvoiceItems(customerId, false);
                            } else {
                                createCustomer(customerEmail);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();
                        NetworkResponse response = error.networkResponse;
                        if (error instanceof ServerError && response != null) {
                            try {
                                String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                JSONObject resJson = new JSONObject(res);
                                if (resJson.has("error")) {
                                    JSONObject errorObject = resJson.getJSONObject("error");
                                }

                                parseStripeError(res);
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            }

                        } else {
                            showSnackbar("");
                        }
                    }
                }) {
            // Volley sends a request body only for POST, PUT and PATCH, so this map is never
            // transmitted for this GET. The same holds for the empty maps of the other GET and
            // DELETE requests.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", customerEmail);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase myDb = new PayPointDatabase(CreateInvoiceActivity.this);
                StripeAccount user = myDb.loadUser(preferences.getString("account_id", ""));
                params.put("Authorization", user != null ? "Bearer " + user.accessToken : "");
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Send runs only when AppUtils.checkInternet passes and validateForm accepts the inputs. The
     * close icon finishes without sending, and a tap on the root layout clears focus from all
     * three inputs.
     */
    @Override
    public void onClick(@NonNull View v) {
        switch (v.getId()) {
            case R.id.btnSendInvoice:
                if (AppUtils.checkInternet(CreateInvoiceActivity.this)) {
                    if (validateForm()) {
                        submitInvoice();
                    }
                }
                break;
            case R.id.ivCreateInvoiceClose:
                finish();
                break;
            case R.id.flCreateInvoiceLayout:
                emailInput.clearFocus();
                descriptionInput.clearFocus();
                daysUntilDueInput.clearFocus();
                break;
        }
    }

    /**
     * Reads the Intent extras, binds the views, shows the amount, tax and total, and installs the
     * watchers that enable the send button. The "amount" extra is required: when it is missing,
     * intentAmount stays "" and parseFloat throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_invoice);
        //noinspection ConstantConditions
        getSupportActionBar().hide();
        preferences = new PrefsHelper(CreateInvoiceActivity.this);
        String type = "";
        if (getIntent().getStringExtra("type") != null) {
            type = getIntent().getStringExtra("type");
        }
        if (getIntent().getStringExtra("amount") != null) {
            intentAmount = getIntent().getStringExtra("amount");
        }
        taxPercent = getIntent().getFloatExtra("tax", 0);
        if (getIntent().getStringExtra("description") != null) {
            intentDescription = getIntent().getStringExtra("description");
        }

        rootLayout = findViewById(R.id.flCreateInvoiceLayout);
        amountPriceView = findViewById(R.id.tvAmountPrice);
        taxView = findViewById(R.id.tvTax);
        taxLabelView = findViewById(R.id.tvLabelTax);
        totalAmountView = findViewById(R.id.tvAmountTotal);
        emailInput = findViewById(R.id.etCreateInvoiceEmail);
        descriptionInput = findViewById(R.id.etCreateInvoiceDescription);
        daysUntilDueInput = findViewById(R.id.etCreateInvoiceDaysUntilDue);
        sendButton = findViewById(R.id.btnSendInvoice);
        closeButton = findViewById(R.id.ivCreateInvoiceClose);
        detailsLayout = findViewById(R.id.llCreateInvoiceDetails);
        amountDetailView = findViewById(R.id.tvCreateInvoiceAmount);
        dateView = findViewById(R.id.tvCreateInvoiceDate);
        FrameLayout dialogLayout = findViewById(R.id.flInvoiceDialog);
        doneIcon = findViewById(R.id.ivIDDone);

        // The currency code is upper-cased for display, so usd becomes USD.
        final String currency = preferences.getString("currency", "usd").toUpperCase();

        // The character class strips $, comma, R and M, so "$1,250.50" and "RM1,250.50" both parse
        // as 1250.5.
        float amount = Float.parseFloat(intentAmount.replaceAll("[$,RM]", ""));
        float totalAmount = amount;
        // Tax is added only for a positive percentage. For example, 10 on 1250.5 gives 125.05 and
        // a total of 1375.55.
        if (taxPercent > 0) {
            totalAmount += ((taxPercent * amount) / 100);
        }
        // The tax label and value are formatted in the default locale, while the amount and total
        // use Locale.US without grouping. The request builders parse only the amount and total
        // texts, which therefore carry a dot decimal, as in "$1375.55 USD".
        taxLabelView.setText("Tax (" + String.format("%.2f", taxPercent) + "%)");
        taxView.setText(AppUtils.getCurrencySymbol(currency) + String.format("%.2f", (taxPercent * amount) / 100));
        amountPriceView.setText(AppUtils.getCurrencySymbol(currency) + String.format(Locale.US, "%.2f", amount));
        totalAmountView.setText(
                AppUtils.getCurrencySymbol(currency) +
                        String.format(Locale.US, "%.2f", totalAmount) +
                        " " +
                        currency
        );

        // The field is pre-filled before the watchers are added below, so this does not change the
        // send button or the preview.
        if (intentDescription != null && !intentDescription.equals("")) {
            descriptionInput.setText(intentDescription);
        }

        emailInput.clearFocus();
        descriptionInput.clearFocus();
        daysUntilDueInput.clearFocus();

        sendButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        doneIcon.setOnClickListener(this);
        rootLayout.setOnClickListener(this);

        // Enables send and shows the amount and due-date preview only when the email is valid and
        // the days field is not empty. The description is not checked here, but validateForm
        // checks it again when the button is pressed.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                boolean isEmailValid;
                isEmailValid = AppUtils.isValidEmail(s.toString());

                if (isEmailValid) {
                    if (!daysUntilDueInput.getText().toString().isEmpty()) {
                        sendButton.setAlpha(1f);
                        sendButton.setClickable(true);
                        detailsLayout.setVisibility(View.VISIBLE);
                        amountDetailView.setText(totalAmountView.getText().toString() + " ");
                        // The days field must hold an integer that fits in an int, or parseInt
                        // throws. The due date is today plus that many days and is also kept in
                        // AppUtils.dueDate.
                        int days = Integer.parseInt(daysUntilDueInput.getText().toString());
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_YEAR, days);
                        // The pattern gives the full weekday name, a two-digit day, the short
                        // month and the year, in the default locale.
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM, yyyy");
                        AppUtils.dueDate = dateFormat.format(calendar.getTime());
                        dateView.setText(" " + AppUtils.dueDate);
                    } else {
                        sendButton.setAlpha(0.2f);
                        sendButton.setClickable(false);
                        detailsLayout.setVisibility(View.GONE);
                    }
                } else {
                    sendButton.setAlpha(0.2f);
                    sendButton.setClickable(false);
                    detailsLayout.setVisibility(View.GONE);
                }
            }
        });

        // Uses the same preview logic as the email watcher, keyed on a non-empty description
        // instead of a valid email. The days text must parse as an int here too.
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                boolean isDescriptionFilled;
                isDescriptionFilled = !s.toString().isEmpty();

                if (isDescriptionFilled) {
                    if (!daysUntilDueInput.getText().toString().isEmpty()) {
                        sendButton.setAlpha(1f);
                        sendButton.setClickable(true);
                        detailsLayout.setVisibility(View.VISIBLE);
                        amountDetailView.setText(totalAmountView.getText().toString() + " ");
                        int days = Integer.parseInt(daysUntilDueInput.getText().toString());
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_YEAR, days);
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM, yyyy");
                        AppUtils.dueDate = dateFormat.format(calendar.getTime());
                        dateView.setText(" " + AppUtils.dueDate);
                    } else {
                        sendButton.setAlpha(0.2f);
                        sendButton.setClickable(false);
                        detailsLayout.setVisibility(View.GONE);
                    }
                } else {
                    sendButton.setAlpha(0.2f);
                    sendButton.setClickable(false);
                    detailsLayout.setVisibility(View.GONE);
                }
            }
        });

        daysUntilDueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before and during an edit the button is made unclickable; afterTextChanged then
                // decides its final state.
                sendButton.setAlpha(0.2f);
                sendButton.setClickable(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setAlpha(1f);
                sendButton.setClickable(false);
            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                boolean isFormValid;
                // validateForm checks and stores every field, so the button is enabled only when
                // the whole form passes. Because of that, each edit of this field can show a
                // snackbar for the first failing field.
                isFormValid = validateForm();

                if (isFormValid) {
                    sendButton.setAlpha(1f);
                    sendButton.setClickable(true);
                    detailsLayout.setVisibility(View.VISIBLE);
                    amountDetailView.setText(totalAmountView.getText().toString() + " ");
                    // parseInt needs integer text; validateForm only rules out an empty field.
                    int days = Integer.parseInt(daysUntilDueInput.getText().toString());
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_YEAR, days);
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMM, yyyy");
                    AppUtils.dueDate = dateFormat.format(calendar.getTime());
                    dateView.setText(" " + AppUtils.dueDate);
                } else {
                    sendButton.setAlpha(0.2f);
                    sendButton.setClickable(false);
                    detailsLayout.setVisibility(View.GONE);
                }
            }
        });
    }

}
