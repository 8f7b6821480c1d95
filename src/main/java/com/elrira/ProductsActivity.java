/*
 * Lets the user pick products and quantities for a cart from the active Stripe prices in the
 * stored currency. loadProducts fetches the prices with their products expanded and turns each
 * active one into an AccountInfo row in allItems. It also swaps the matching loaded rows into
 * selectedItems, so earlier cart choices carry over. bindProducts shows the rows through a
 * SubProductsAdapter whose callback keeps selectedItems and the totals in step. The search box
 * filters allItems by product name. The close and add buttons write the selection back into the
 * shared static AppUtils.cartItems and AppUtils.fromCart before finishing.
 */
package com.elrira;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.common.AppUtils;
import app.common.LoadingActivity;
import pay.db.PayPointDatabase;
import pay.model.AccountInfo;
import pay.model.Product;
import pay.model.StripeAccount;
import pay.prefs.Callback;
import pay.prefs.PrefsHelper;
import app.products.SubProductsAdapter;
import app.volley.VolleyManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the close and add buttons.
 */
public class ProductsActivity extends LoadingActivity implements View.OnClickListener {

    public ImageView closeButton;
    public Button addButton;
    public TextView emptyText, totalAmountText, totalItemsText;
    public EditText searchEdit;
    public RecyclerView recyclerView;
    public SubProductsAdapter adapter;
    public PrefsHelper preferences;
    /**
     * allItems holds every loaded price row. selectedItems holds the rows with a non-zero
     * quantity, and the totals and the add button follow it.
     */
    public ArrayList<AccountInfo> allItems = new ArrayList<>(), selectedItems;
    public RelativeLayout rootLayout;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_products);
        getSupportActionBar().hide();

        preferences = new PrefsHelper(this);
        selectedItems = new ArrayList<>();

        rootLayout = findViewById(R.id.rlProductsListActivityView);
        TabLayout tabLayout = findViewById(R.id.tlHeader);
        ViewPager viewPager = findViewById(R.id.viewPagerProducts);
        recyclerView = findViewById(R.id.rvProducts);
        emptyText = findViewById(R.id.tvProductsEmpty);
        closeButton = findViewById(R.id.ivProductsClose);
        addButton = findViewById(R.id.btnAddProducts);
        totalAmountText = findViewById(R.id.tvTotalAmount);
        totalItemsText = findViewById(R.id.tvTotalItems);

        searchEdit = findViewById(R.id.etProductsSearch);

        // Starts from a copy of the shared cart. The copy must keep the cart's order and size,
        // because loadProducts later replaces entries by cart index.
        if (AppUtils.cartItems != null && AppUtils.cartItems.size() > 0) {
            selectedItems = new ArrayList<>();
            selectedItems.addAll(AppUtils.cartItems);
        }

        closeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // Hidden until something is selected, either in onResume or through the adapter callback.
        addButton.setVisibility(View.GONE);

        // With no connection the list is bound while still empty, which shows the "no products"
        // text and disables search.
        if (AppUtils.checkInternet(this)) {
            loadProducts();
        } else {
            bindProducts(allItems);
        }

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on every edit. An empty query keeps every row, since every name contains
                // the empty string.
                filterProducts(s.toString());

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the totals and the add button from the current selection each time the screen
        // returns.
        if (selectedItems != null && selectedItems.size() > 0) {
            updateTotals(selectedItems);
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
            totalItemsText.setText("");
            totalAmountText.setText("");
        }

        searchEdit.clearFocus();
        AppUtils.hideKeyboard(this);
    }

    //region Load Products
    public void loadProducts() {
        showProgress();

        // The currency falls back to "usd" and is sent in the query string of the request.
        String currency = preferences.getString("currency", "usd");

        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // "expand[]=data.product" makes Stripe embed each price's product object, which the parser
        // reads under "product".
        StringRequest request = new StringRequest(Request.Method.GET, "https://api.stripe.com/v1/prices?expand[]=data.product&currency=" + currency, new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonResult) {
                try {
                    // Get Product
                    JSONObject jObject = new JSONObject(jsonResult);
                    if (jObject.has("data")) {
                        JSONArray array = jObject.getJSONArray("data");
                        // Cleared before parsing, so a reload replaces rows rather than adding
                        // duplicates.
                        allItems.clear();
                        if (array.length() != 0) {
                            for (int count = 0; count < array.length(); count++) {
                                JSONObject obj = array.getJSONObject(count);
                                // Inactive prices are skipped and never reach the list or the cart
                                // merge.
                                if(obj.getBoolean("active")){
                                AccountInfo priceRow = new AccountInfo();

                                // The row takes the currency, the price id, and the unit price
                                // text, for example 1999 becomes "19.99" and zero-decimal
                                // 500 stays "500".
                                String price = obj.getString("unit_amount");
                                priceRow.currency = obj.getString("currency");
                                priceRow.priceId = obj.getString("id");
                                // unit_amount is in the smallest unit. 1999 gives "19.99", while
                                // for a zero-decimal currency 500 is formatted as "500".
                                float totalamount = Float.parseFloat(price) / 100;

                                if (AppUtils.isZeroDecimalCurrency(priceRow.currency)) {
                                    priceRow.price = String.format("%.0f", Float.parseFloat(price));
                                } else {
                                    priceRow.price = String.format("%.2f", totalamount);
                                }

                                if (obj.has("product")) {
                                    JSONObject jProduct = obj.getJSONObject("product");
                                    String id = jProduct.getString("id");
                                    String name = jProduct.getString("name");
                                    String description = jProduct.getString("description");
                                    priceRow.product = new Product(id, name, description);
                                }


                                // Each row is added before the merge below, so the merge can match
                                // the row just loaded.
                                allItems.add(priceRow);

                                //region Selected Items
                                if (AppUtils.cartItems != null && AppUtils.cartItems.size() > 0) {
                                    for (int i = 0; i < AppUtils.cartItems.size(); i++) {
                                        AccountInfo info = AppUtils.cartItems.get(i);

                                        for (int j = 0; j < allItems.size(); j++) {
                                            if (allItems.get(j).product.id.equals(info.product.id)) {
                                                // The loaded row takes the cart's quantity and its place
                                                // in the selection, so edits leave the cart as it is.
                                                allItems.get(j).product.quantity = info.product.quantity;
                                                // Puts the loaded object in the cart item's slot.
                                                // Adapter changes to that row's quantity then act on
                                                // the same object that selectedItems holds.
                                                selectedItems.set(i, allItems.get(j));
                                                break;
                                            }
                                        }
                                    }
                                }
                                //endregion
                            }
                        }
                        } else {
                            // Only the empty-list and missing-data paths dismiss progress here.
                            // bindProducts below dismisses it on every path.
                            dismissProgress();
                        }
                    } else {
                        dismissProgress();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
                // Runs after success and after a parse failure alike, so the screen always shows
                // whatever allItems holds.
                bindProducts(allItems);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissProgress();
                // Shows the rows already held; on a first load that is an empty list.
                bindProducts(allItems);
                NetworkResponse response = volleyError.networkResponse;

                if (volleyError instanceof ServerError && response != null) {
                    try {
                        String result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject jObject = new JSONObject(result);

                        if (jObject.has("error")) {
                            JSONObject jError = jObject.getJSONObject("error");
                        }
                        // Error bodies of this shape go to showServerError, which turns Stripe's
                        // error message into a snackbar.
                        showServerError(result);

                    } catch (UnsupportedEncodingException exc) {
                        exc.printStackTrace();
                        showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException exc) {
                        exc.printStackTrace();
                        showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                PayPointDatabase db = new PayPointDatabase(ProductsActivity.this);
                // The bearer token comes from the stored account matching "account_id". With none,
                // an empty Authorization header is sent.
                StripeAccount account = db.loadUser(preferences.getString("account_id", ""));
                if (account != null)
                    headers.put("Authorization", new StringBuilder("Bearer ").append(account.accessToken).toString());
                else
                    headers.put("Authorization", "");
                headers.put("Stripe-Version", "2020-03-02");
                return headers;
            }

            // For a GET request Volley does not send these params as a body. The currency reaches
            // the server only through the URL query.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("currency", preferences.getString("currency", "usd").toLowerCase());

                return params;
            }
        };

        // A max retry count below zero leaves Volley no retry attempts, so one failure goes
        // straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        queue.add(request);
    }
    //endregion

    //region Adapter Binding
    public final void bindProducts(ArrayList<AccountInfo> items) {

        // The search box is usable only when there are rows to search.
        boolean hasItems = items.size() == 0 ? false : true;
        if (items.size() != 0) {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.no_products_created));
            recyclerView.setVisibility(View.GONE);
        }

        searchEdit.setFocusable(hasItems);
        searchEdit.setEnabled(hasItems);
        searchEdit.setCursorVisible(hasItems);
        searchEdit.setFocusableInTouchMode(hasItems);

        // Dismisses progress here, so every caller also ends the loading state.
        dismissProgress();

        // Returns before building an adapter when the list is empty.
        if (items.size() == 0) {
            return;
        }

        // The adapter reports a row and its list after each quantity change. The callback adds
        // rows with a non-zero quantity to selectedItems once, and removes them when the quantity
        // reaches 0.
        adapter = new SubProductsAdapter(this.getApplicationContext(), items, new Callback() {
            @Override
            public void onItemChanged(final ArrayList<AccountInfo> processedItems, int position) {

                //region select product
                if (processedItems.get(position).product.quantity == 0) {
                    // Removal relies on the adapter's row being found in selectedItems. After the
                    // cart merge they are the same objects.
                    selectedItems.remove(processedItems.get(position));
                } else {
                    // The contains check keeps a row from being added twice when its quantity
                    // changes from one non-zero value to another.
                    if(!selectedItems.contains(processedItems.get(position)))
                    selectedItems.add(processedItems.get(position));
                }
                //endregion

                if (selectedItems != null) {
                    if (selectedItems.size() > 0) {
                        updateTotals(selectedItems);
                        addButton.setVisibility(View.VISIBLE);
                    } else {
                        totalAmountText.setText("");
                        totalItemsText.setText("");
                        addButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(this.getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }
    //endregion

    //update totals
    public final void updateTotals(ArrayList<AccountInfo> items) {
        // Sums price times quantity over the rows. For example, "19.99" with quantity 2 plus
        // "5.00" with quantity 1 gives 44.98 and 3 items.
        float amount = 0;
        int quantity = 0;
        String symbol = "";
        for (int j = 0; j < items.size(); j++) {
            // The price text was stored already divided for display, so this multiplies display
            // units, not the smallest unit.
            String totalAmount = String.valueOf(Float.parseFloat(items.get(j).price) * items.get(j).product.quantity);
            quantity += items.get(j).product.quantity;
            amount += Float.parseFloat(totalAmount);
            // The symbol comes from the last row. Mixed currencies would show only that one's
            // symbol.
            symbol = AppUtils.getCurrencySymbol(items.get(j).currency.toUpperCase());
        }
        // The total is always printed with two decimals.
        totalAmountText.setText("Total: " + symbol + String.format("%.2f", amount));
        totalItemsText.setText(getString(R.string.items) + ": " + String.valueOf(quantity));
    }

    //region Filter Products
    public void filterProducts(String searchText) {
        // Case-insensitive substring match on product name, rebuilt from the full allItems list
        // each time.
        ArrayList<AccountInfo> filteredItems = new ArrayList<>();
        for (final AccountInfo s : allItems) {
            if (s.product.name.toLowerCase().contains(searchText.toLowerCase())) {
                filteredItems.add(s);
            }
        }
        // Replaces the adapter's list and refreshes it, so the adapter must exist before the first
        // search.
        adapter.items = filteredItems;
        adapter.notifyDataSetChanged();

        if (filteredItems.size() != 0) {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.no_search_found));
            recyclerView.setVisibility(View.GONE);
        }
    }
    //endregion

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivProductsClose:
                // Closing with nothing selected empties the shared cart. With a selection, the
                // cart is left as it was before this screen.
                if (selectedItems.size() == 0) {
                    AppUtils.fromCart = false;
                    AppUtils.cartItems.clear();
                }
                finish();
                break;

            case R.id.btnAddProducts:
                // Replaces the shared cart with a new copy of the selection, marked as coming from
                // this screen.
                AppUtils.fromCart = true;
                AppUtils.cartItems = new ArrayList<>();
                AppUtils.cartItems.addAll(selectedItems);
                finish();
                break;
        }
    }

    public final void showSnackbar(String errorText) {
        Snackbar snackbar;
        String errorMessage = "";

        // A blank message falls back to the generic error text.
        if (AppUtils.isBlank(errorText)) {
            errorMessage = getString(R.string.some_thing_went_wrong_please_try_again_later);
        } else {
            errorMessage = errorText;
        }

        snackbar = Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    //region Show Server Error
    public final void showServerError(String result) {
        try {
            JSONObject jObject = new JSONObject(result);

            if (jObject.has("error")) {
                JSONObject jError = jObject.getJSONObject("error");
                String message = getString(R.string.some_thing_went_wrong_please_try_again_later);
                // The server's message is used when it is non-empty, otherwise the generic text. A
                // missing "message" key throws and lands in the catch.
                if (jError.has(jError.getString("message"))
                        || !jError.getString("message").equals("")) {
                    message = jError.getString("message");
                }
                showSnackbar(message);
            } else {
                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
            // An empty string makes showSnackbar fall back to the generic error text.
            showSnackbar("");
        }
    }
    //endregion
}
