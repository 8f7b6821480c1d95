/*
 * Lists the account's invoices from the Stripe API one page at a time, and lets single invoices be
 * voided or deleted through the same API. onCreate connects InvoiceAdapter to the shared invoices
 * list, makes the first loadInvoices call and adds a scroll listener that asks for the next page
 * once the end of the list is on screen. loadInvoices turns each returned invoice into a
 * PaymentDetails row and appends the page only if every record in it parses. The hasMore flag
 * makes sure only one scroll-driven page request is in flight at a time. voidInvoice and
 * deleteInvoice authenticate with the stored account's access token and hand their result to the
 * adapter for the row held in updatePosition.
 */
package com.elrira;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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
import com.google.android.material.snackbar.Snackbar;

import com.android.volley.toolbox.HttpHeaderParser;

import app.common.AppUtils;
import app.common.LoadingActivity;
import app.products.InvoiceAdapter;
import app.volley.VolleyManager;
import pay.db.PayPointDatabase;
import pay.model.PaymentDetails;
import pay.model.StripeAccount;
import pay.prefs.Observer;
import pay.prefs.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceActivity extends LoadingActivity {
    public LinearLayout rootLayout;
    /**
     * Created in onCreate before the first loadInvoices call, because the list request reads its
     * bearer key from this object.
     */
    public NativeItemKeys nativeKeys;
    public RecyclerView invoiceList;
    public ProgressBar loader,bottomLoader;
    public PrefsHelper preferences;
    public InvoiceAdapter invoiceAdapter;
    /**
     * Becomes true after a non-empty page arrives. The scroll listener clears it before starting a
     * load, and an empty page clears it to end paging.
     */
    public boolean hasMore=false;
    /**
     * The rows shown by invoiceAdapter. Rows are only ever appended, and the reference of the last
     * element is the cursor for the next page.
     */
    public ArrayList<PaymentDetails> invoices=new ArrayList<>();
    /**
     * The first three values are rewritten by the scroll listener on every scroll. updatePosition
     * and updateStatus start at -1 and an empty string, and they are what delete and void pass to
     * the adapter to choose and mark the row.
     */
    public int visibleItemCount, totalItemCount,firstVisibleItem,updatePosition=-1;
    public String updateStatus="";
    static {
        System.loadLibrary("NativeItemKeys");
    }
    /**
     * Sends a DELETE for the given invoice id. On success it updates the adapter row at
     * updatePosition with updateStatus and a blank PaymentDetails. The reply is only parsed as
     * JSON, so a body that is not JSON goes to the catch and shows the generic message.
     */
    public void deleteInvoice(final String invoiceId){
        // Both listeners call dismissProgress first, so this spinner is hidden whether the request
        // succeeds or fails.
        showProgress();
        RequestQueue requestQueue= VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest request=new StringRequest(Request.Method.DELETE, "https://api.stripe.com/v1/invoices/"+invoiceId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgress();
                try{
                    JSONObject object = new JSONObject(response);
                    PaymentDetails details=new PaymentDetails();
                    invoiceAdapter.updateInvoice(updatePosition,updateStatus,details);
                }catch (Exception e){
                    e.printStackTrace();
                    showError(InvoiceActivity.this,getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                NetworkResponse response = error.networkResponse;
                // Only a server error that comes with a body is reported. Volley raises 401 and
                // 403 as AuthFailureError, and a lost connection or a timeout as other VolleyError
                // types, so in those cases the spinner is hidden and nothing is shown.
                if (error instanceof ServerError && response != null) {
                    try {
                        // The body is decoded with the charset named in the reply headers, or with
                        // Volley's default charset when none is named.
                        final String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj = new JSONObject(res);

                        if (obj.has("error")) {
                            // getString throws when message is missing, which ends in the
                            // JSONException catch. An empty message gets the generic text, and any
                            // other message is shown as received.
                            obj = obj.getJSONObject("error");

                            // check for message
                            if (!obj.has(obj.getString("message")) && obj.getString("message").equals("")) {
                                showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                            } else {
                                showError(InvoiceActivity.this, obj.getString("message"));
                            }
                        } else {
                            // A reply body without an error object also gets the generic text.
                            showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    } catch (UnsupportedEncodingException error1) {
                        error1.printStackTrace();
                        showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException error1) {
                        error1.printStackTrace();
                        showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> header=new HashMap<>();
                // Runs each time Volley builds the request headers. The stored account that
                // matches the saved account_id supplies the access token. With no saved id, or no
                // match, Authorization is sent as an empty value.
                StripeAccount user =new PayPointDatabase(InvoiceActivity.this).loadUser(preferences.getString("account_id",""));
                header.put("Authorization",user!=null ? "Bearer "+user.accessToken :"");
                // Fixes the API version, so the invoice fields parsed in the listeners keep the
                // same names and shape.
                header.put("Stripe-Version", "2020-03-02");
                return header;
            }

            @Override
            public Map<String, String> getParams() {
                // An empty map makes Volley send no request body.
                return new HashMap<>();
            }
        };
        // A maximum retry count of -1 leaves no attempts after the first failure, so a failed
        // request goes straight to the error listener and is never sent again automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        requestQueue.add(request);
    }
    /**
     * Posts to the invoice's void endpoint. It rebuilds the row from the returned invoice (id,
     * hosted page URL, status, amount title and creation time) and passes that row to the adapter
     * at updatePosition.
     */
    public void voidInvoice(final String invoiceId){
        showProgress();
        RequestQueue requestQueue= VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        StringRequest request=new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/invoices/"+invoiceId+"/void", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgress();
                try{
                    JSONObject object = new JSONObject(response);
                    PaymentDetails details=new PaymentDetails();
                    {
                        details.setReference(object.getString("id"));
                        details.setUrl(object.getString("hosted_invoice_url"));
                        details.setStatus(object.getString("status"));
                        // amount_due comes in the currency's smallest unit. For a currency that
                        // AppUtils does not treat as zero-decimal, the value is divided by 100:
                        // 1999 in usd becomes 19.99, is formatted as "19.99" and gets the title
                        // symbol + "19.99 USD". A zero-decimal amount such as 500 stays as it is
                        // and is formatted with no decimals as "500".
                        float amountDue=Float.parseFloat(object.getString("amount_due"));
                        String currency=object.getString("currency");
                        if (!AppUtils.isZeroDecimalCurrency(currency.toUpperCase())) {
                            amountDue=(Float.parseFloat(object.getString("amount_due"))/100.0f);
                        }
                        String amount=String.format("%.2f",amountDue);
                        if (AppUtils.isZeroDecimalCurrency(currency.toUpperCase())) {
                            amount = String.format("%.0f",amountDue);
                        }
                        details.setTitle(AppUtils.getCurrencySymbol(currency.toUpperCase())+amount+" "+currency.toUpperCase());
                        // created is a Unix time in seconds in the reply and is stored without
                        // conversion.
                        long timestamp =Long.parseLong(object.getString("created"));
                        // getString throws JSONException when the description key is missing, and
                        // that sends the whole reply to the catch. A JSON null comes back as the
                        // text "null" and does not throw.
                        if(object.getString("description")!=null){
                            object.getString("description");
                        }
                        details.setCreated(timestamp);
                        AppUtils.formatRelativeTime(timestamp,InvoiceActivity.this);
                        invoiceAdapter.updateInvoice(updatePosition,updateStatus,details);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showError(InvoiceActivity.this,getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                NetworkResponse response = error.networkResponse;
                // Errors are reported the same way as for delete. Only a ServerError that has a
                // body reaches the message lookup.
                if (error instanceof ServerError && response != null) {
                    try {
                        final String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj = new JSONObject(res);

                        if (obj.has("error")) {
                            obj = obj.getJSONObject("error");

                            // check for message
                            if (!obj.has(obj.getString("message")) && obj.getString("message").equals("")) {
                                showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                            } else {
                                showError(InvoiceActivity.this, obj.getString("message"));
                            }
                        } else {
                            showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    } catch (UnsupportedEncodingException error1) {
                        error1.printStackTrace();
                        showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException error1) {
                        error1.printStackTrace();
                        showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> header=new HashMap<>();

                // Authenticates with the same stored access token as delete, looked up each time
                // the headers are built.
                StripeAccount user =new PayPointDatabase(InvoiceActivity.this).loadUser(preferences.getString("account_id",""));
                header.put("Authorization",user!=null ? "Bearer "+user.accessToken :"");
                header.put("Stripe-Version", "2020-03-02");
                return header;
            }

            @Override
            public Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        requestQueue.add(request);
    }
    /**
     * Fetches one page of invoices and appends it to the list. With an empty list it requests the
     * first page and shows the centre loader. Otherwise it asks for up to 100 invoices after the
     * last loaded one and shows the bottom loader. With no connection it returns before showing a
     * loader or sending a request.
     */
    public void loadInvoices(){
        if(!AppUtils.checkInternet(InvoiceActivity.this)){
            return;
        }
        String url="";
        if(invoices.size()!=0){
            // next page starts after the last loaded invoice
            int lastIndex=invoices.size()-1;
            String last=null;
            if(lastIndex>=0){
                last=invoices.get(lastIndex).reference;
            }
            url="https://api.stripe.com/v1/invoices?limit=100&starting_after="+
                    last;
            bottomLoader.setVisibility(View.VISIBLE);
        }else{
            url="https://api.stripe.com/v1/invoices";
            loader.setVisibility(View.VISIBLE);
        }
        StringRequest request=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    // Invoices are read from the reply's data array. Rows are collected in page
                    // and added to invoices only after the loop, so one record that fails to parse
                    // discards the whole page and leaves the list unchanged.
                    JSONArray data=new JSONObject(response).getJSONArray("data");
                    ArrayList<PaymentDetails> payments=new ArrayList<>();
                    ArrayList<PaymentDetails> page=new ArrayList<>();
                    for(int i=0;i<data.length();i++){
                        JSONObject object=data.getJSONObject(i);
                        PaymentDetails details=new PaymentDetails();
                        {
                            float amountDue=Float.parseFloat(object.getString("amount_due"));
                            String currency=object.getString("currency");
                            if (!AppUtils.isZeroDecimalCurrency(currency.toUpperCase())) {
                                amountDue=(Float.parseFloat(object.getString("amount_due"))/100.0f);
                            }
                            String amount=String.format("%.2f",amountDue);
                            if (AppUtils.isZeroDecimalCurrency(currency.toUpperCase())) {
                                amount = String.format("%.0f",amountDue);
                            }
                            details.setReference(""+object.getString("id"));
                            details.setStatus(object.getString("status"));
                            details.setUrl(object.getString("hosted_invoice_url"));
                            details.setTitle(AppUtils.getCurrencySymbol(currency.toUpperCase())+amount+" "+currency.toUpperCase());
                            long timestamp =Long.parseLong(object.getString("created"));
                            if(object.getString("description")!=null){
                                object.getString("description");
                            }
                            details.setCreated(timestamp);
                            String time= AppUtils.formatRelativeTime(timestamp,InvoiceActivity.this);
                            page.add(details);
                        }
                    }
                    // notifyDataSetChanged redraws every row, not only the newly added ones.
                    invoices.addAll(page);
                    invoiceAdapter.notifyDataSetChanged();
                    loader.setVisibility(View.GONE);
                    bottomLoader.setVisibility(View.GONE);
                    // Only an empty page ends paging. A non-empty page that is shorter than the
                    // limit still allows one more request when the end is reached, and that
                    // request returns empty.
                    if(page.size()==0){
                        hasMore=false;
                    }else{
                        hasMore=true;
                    }
                }catch (Exception e){
                    // hasMore is left unchanged here, so it keeps the false value the scroll
                    // listener set before this load, and scrolling requests no further pages.
                    e.printStackTrace();
                    loader.setVisibility(View.GONE);
                    bottomLoader.setVisibility(View.GONE);
                    showError(InvoiceActivity.this,getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both loaders are hidden for every error, before the type of error is checked.
                loader.setVisibility(View.GONE);
                bottomLoader.setVisibility(View.GONE);
                NetworkResponse response = error.networkResponse;
                if (error instanceof ServerError && response != null) {
                    try {
                        final String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj = new JSONObject(res);

                        if (obj.has("error")) {
                            obj = obj.getJSONObject("error");

                            // check for message
                            if (!obj.has(obj.getString("message")) && obj.getString("message").equals("")) {
                                showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                            } else {
                                showError(InvoiceActivity.this, obj.getString("message"));
                            }
                        } else {
                            showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    } catch (UnsupportedEncodingException error1) {
                        error1.printStackTrace();
                        showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException error1) {
                        error1.printStackTrace();
                        showError(InvoiceActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> header=new HashMap<>();
                // Unlike delete and void, the list call authenticates with the key from
                // NativeItemKeys.
                header.put("Content-Type", "application/json; charset=utf-8");
                header.put("Authorization","Bearer "+nativeKeys.getSkLiveKey());
                // When an account_id is saved, the request is made on behalf of that connected
                // account through Stripe-Account. With none saved, the header is left out and the
                // request applies to the key's own account.
                if(preferences.getString("account_id","").length()>0){
                    header.put("Stripe-Account", preferences.getString("account_id",""));
                }
                header.put("Stripe-Version", "2020-03-02");
                return header;
            }
            @Override
            public Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        RequestQueue requestQueue= VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // Same retry setup as delete and void: a failed page load is not sent again automatically.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        requestQueue.add(request);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        rootLayout=findViewById(R.id.llInvoiceActivityView);
        invoiceList=findViewById(R.id.rvInvoiceList);
        loader=findViewById(R.id.prgLoaderInvoiceList);
        bottomLoader=findViewById(R.id.prgBottomLoaderInvoiceList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(InvoiceActivity.this, RecyclerView.VERTICAL, false);
        invoiceList.setLayoutManager(layoutManager);
        preferences=new PrefsHelper(InvoiceActivity.this);
        // The adapter is given the invoices field itself. loadInvoices appends to that field and
        // then calls notifyDataSetChanged.
        invoiceAdapter=new InvoiceAdapter(InvoiceActivity.this, invoices, new InvoiceObserver(InvoiceActivity.this));

        invoiceList.setAdapter(invoiceAdapter);

        getSupportActionBar().setTitle(getString(R.string.invoices));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // preferences, the adapter and nativeKeys all have to exist before the first loadInvoices
        // call, because its listeners and headers use all three.
        nativeKeys=new NativeItemKeys();
        loadInvoices();
        invoiceList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 100 rows loaded, the first visible row at 92 and 8 rows on screen,
                // 92 + 8 = 100, which is at least 100, so the next page is requested.
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();
                // load the next page once the end of the list is visible
                if (hasMore && firstVisibleItem + visibleItemCount >= totalItemCount) {

                    // Cleared before the call so that further scroll events cannot start a second
                    // request while this one is pending. A non-empty reply sets it back to true.
                    hasMore = false;
                    loadInvoices();
                }
            }

        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen, and the superclass still receives the item.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so the Volley listeners can call it with the activity. The Snackbar is anchored to
     * rootLayout, and a message that AppUtils.isBlank reports as blank is replaced with the
     * generic string.
     */
    public static void showError(final InvoiceActivity activity, String message) {
        Snackbar.make(activity.rootLayout, AppUtils.isBlank(message) ?activity.getString(R.string.some_thing_went_wrong_please_try_again_later):message, Snackbar.LENGTH_LONG).show();
    }

    // The adapter's presenter: gives the invoice row's cancel confirm its activity.
    public static class InvoiceObserver implements Observer {
        public final InvoiceActivity activity;

        public InvoiceObserver(InvoiceActivity activity) {
            this.activity = activity;
        }
    }
}
