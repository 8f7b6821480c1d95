/*
 * Lists the active prices, with their products, of the account stored in preferences. Lets the
 * user search them by product name, and creates, renames or archives products through the Stripe
 * REST API using Volley. Loading runs through loadPrices, which fills the shared products list
 * that displayProducts binds and filterProducts later narrows. Creating is two chained calls,
 * createProduct then createPrice, and archiving is archiveProduct then deactivatePrice; each chain
 * keeps the progress indicator up until its last step succeeds and then reloads the list. One form
 * panel switches between add mode (name, description, price) and edit mode (name and description).
 * Its values reach the requests through the productName, productDescription, productPrice and
 * productId fields.
 */
package com.elrira;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.common.AppUtils;
import app.common.ConfirmClickListener;
import app.common.DismissClickListener;
import app.common.LoadingActivity;
import app.common.ProductNameErrorWatcher;
import app.common.ProductPriceErrorWatcher;
import app.common.ProductQuantityErrorWatcher;
import pay.db.PayPointDatabase;
import pay.model.AccountInfo;
import pay.model.Product;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;
import pay.prefs.Validator;
import app.products.ProductsAdapter;
import app.volley.VolleyManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener: a single onClick switches on the view id for the add
 * button, the list close icon, the panel close icon and the add and submit buttons.
 */
public class ProductsListActivity extends LoadingActivity implements View.OnClickListener {
    public RecyclerView productsList;
    public ProductsAdapter productsAdapter;
    public EditText searchField;
    public TextView emptyView;
    /**
     * Supplies the account_id used to look up the access token in every request header, and the
     * currency used when pricing.
     */
    public PrefsHelper prefs;

    /**
     * Id of the product being edited, set by the list's item click and read by the submit branch
     * of onClick; it starts as an empty string rather than null.
     */
    public String productId = "";
    /**
     * These form values are copied in by onClick and read again by the getParams overrides, which
     * Volley calls when it builds the body at send time, not when the request object is created.
     */
    public String productName = "";
    public String productDescription = "";
    /**
     * Raw price text from the form; it is turned into a number only in createPrice, with
     * Double.parseDouble.
     */
    public String productPrice = "";

    /**
     * Active price rows from the last load: loadPrices clears and refills it, displayProducts
     * hands it to a new adapter, and filterProducts only reads it, so it keeps the unfiltered set
     * while the adapter shows a subset.
     */
    public ArrayList<AccountInfo> products = new ArrayList<>();

    public FloatingActionButton addProductFab;
    public ImageView closeListIcon;

    /**
     * Anchor view for every snackbar this screen shows.
     */
    public FrameLayout addEditFrame;
    /**
     * The shared add/edit form, shown by the add button or a list item click and hidden by its
     * close icon or a successful save.
     */
    public LinearLayout addEditPanel;
    public TextView titleView;

    public TextInputLayout nameLayout, descLayout, priceLayout;
    public TextInputEditText nameInput, descInput;
    public TextInputEditText priceInput;

    public Button addButton;
    public Button submitButton;
    public ImageView closeButton;

    public String lastProductId;

    // Display Error Snack Bar

    public static void notifyError(ProductsListActivity activity, String error) {

        activity.showSnackbar(error);
    }

    public final void showSnackbar(String message) {
        // Callers may pass "" and still get readable text, because a message that AppUtils.isBlank
        // reports blank is replaced by the generic string.
        if (AppUtils.isBlank(message)) {
            message = getString(R.string.some_thing_went_wrong_please_try_again_later);
        }

        Snackbar.make(addEditFrame, message, Snackbar.LENGTH_LONG).show();
    }

    // Display Server Error Snack Bar

    public static void notifyServerError(ProductsListActivity activity, String errorBody) {

        activity.showServerError(errorBody);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products_list);

        // There is no action bar on this screen; closing goes through the list close icon, which
        // calls finish.
        getSupportActionBar().hide();
        // prefs has to exist before loadPrices runs below, because the request headers read
        // account_id from it.
        prefs = new PrefsHelper(ProductsListActivity.this);

        addEditFrame = findViewById(R.id.flProductsListAddEditActivityView);

        productsList = findViewById(R.id.rvProductsList);
        searchField = findViewById(R.id.etProductsListSearch);
        emptyView = findViewById(R.id.tvProductsListEmpty);
        addProductFab = findViewById(R.id.fabAddProduct);
        closeListIcon = findViewById(R.id.ivProductsListClose);

        addEditPanel = findViewById(R.id.llProductAddEditView);
        nameLayout = findViewById(R.id.tilProductName);
        descLayout = findViewById(R.id.tilProductDesc);
        priceLayout = findViewById(R.id.tilProductPrice);
        nameInput = findViewById(R.id.tietProductName);
        descInput = findViewById(R.id.tietProductDesc);
        priceInput = findViewById(R.id.tietProductPrice);
        addButton = findViewById(R.id.btnProductAdd);
        submitButton = findViewById(R.id.btnProductSubmit);
        titleView = findViewById(R.id.tvProductTitle);
        closeButton = findViewById(R.id.ivProductClose);

        addProductFab.setOnClickListener(this);
        closeListIcon.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Each form field gets its own watcher built with this activity: nameInput takes
        // ProductNameErrorWatcher, descInput takes ProductPriceErrorWatcher and priceInput takes
        // ProductQuantityErrorWatcher.
        nameInput.addTextChangedListener(new ProductNameErrorWatcher(this));
        descInput.addTextChangedListener(new ProductPriceErrorWatcher(this));
        priceInput.addTextChangedListener(new ProductQuantityErrorWatcher(this));

        // When offline, the still empty list is displayed at once, which shows the empty text,
        // disables search and dismisses progress. When online, loadPrices shows progress and binds
        // the list when the response arrives.
        if (AppUtils.checkInternet(this))
            loadPrices();
        else
            displayProducts(products);


        // Only afterTextChanged acts. Each edit refilters against the full products list, so
        // deleting characters widens the results again.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterProducts(s.toString());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing focus and hiding the keyboard keeps the search field from opening the keyboard
        // when the screen returns to the foreground.
        searchField.clearFocus();
        AppUtils.hideKeyboard(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabAddProduct:
                // Add mode: the add button replaces submit, and the price field, hidden by edit
                // mode, is shown again.
                addEditPanel.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);

                priceInput.setVisibility(View.VISIBLE);
                priceLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.add_product);

                // The form is cleared on each open, including values left by an earlier edit, and
                // any price error left from a failed add is reset.
                nameInput.setText("");
                descInput.setText("");
                priceInput.setText("");
                priceLayout.setError("");
                priceInput.clearFocus();
                // The keyboard action on the description moves on to the price field; edit mode
                // switches it to done because price is hidden there.
                descInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
            case R.id.btnProductAdd:
                // When AppUtils.checkInternet returns false, this branch does nothing further.
                if (AppUtils.checkInternet(this)) {
                    // Each blank field gets its error and takes focus in turn, so focus ends on
                    // the last blank one. For example, with the name and price blank, both show
                    // errors and the price field has focus. Only an exact empty string counts as
                    // blank; spaces pass.
                    boolean error = false;
                    productName = nameInput.getText().toString();
                    productDescription = descInput.getText().toString();
                    productPrice = priceInput.getText().toString();

                    if (productName.equals("")) {
                        error = true;
                        nameLayout.setError(getResources().getString(R.string.error_blank_product_name));
                        nameInput.requestFocus();
                    }
                    if (productDescription.equals("")) {
                        error = true;
                        descLayout.setError(getResources().getString(R.string.error_blank_product_desc));
                        descInput.requestFocus();
                    }
                    if (productPrice.equals("")) {
                        error = true;
                        priceLayout.setError(getResources().getString(R.string.error_blank_product_price));
                        priceInput.requestFocus();
                    }

                    // createProduct starts only with all three fields filled; the price text is
                    // parsed later, when createPrice builds its body.
                    if (!error) {
                        createProduct();
                    }
                }
                break;
            case R.id.ivProductsListClose:
                finish();
                break;
            case R.id.btnProductSubmit:
                // Edit mode checks only name and description, since the price field is hidden and
                // updateProduct sends no price.
                if (AppUtils.checkInternet(this)) {
                    boolean error = false;
                    productName = nameInput.getText().toString();
                    productDescription = descInput.getText().toString();

                    if (productName.equals("")) {
                        error = true;
                        nameLayout.setError(getResources().getString(R.string.error_blank_product_name));
                        nameInput.requestFocus();
                    }
                    if (productDescription.equals("")) {
                        error = true;
                        descLayout.setError(getResources().getString(R.string.error_blank_product_desc));
                        descInput.requestFocus();
                    }

                    if (!error) {
                        // productId holds the id stored by the latest list item click.
                        if (productId != null)
                            updateProduct(productId);
                    }
                }
                break;
            case R.id.ivProductClose:
                // Closing clears name and description only; the price is reset the next time the
                // add button opens the panel.
                addEditPanel.setVisibility(View.GONE);
                nameInput.setText("");
                descInput.setText("");

                break;
        }
    }

    public final void displayProducts(ArrayList<AccountInfo> products) {
        // An empty list shows the "no products" text instead of the list.
        boolean hasData = products.size() != 0;
        if (hasData) {
            emptyView.setVisibility(View.GONE);
            productsList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getString(R.string.no_products_created));
            productsList.setVisibility(View.GONE);
        }

        // The search field is enabled only while rows exist, so with no rows it can't be focused
        // or typed into.
        searchField.setFocusable(hasData);
        searchField.setEnabled(hasData);
        searchField.setCursorVisible(hasData);
        searchField.setFocusableInTouchMode(hasData);

        // Progress is dismissed here, so every load path that ends in displayProducts clears it,
        // empty or not.
        dismissProgress();
        // The early return leaves productsAdapter at its previous value (null before the first
        // non-empty load), and no adapter or layout is set up for an empty list.
        if (products.size() == 0) return;
        // A new adapter is built on each call around the products list itself, with callbacks for
        // archiving a row and for opening a row for editing.
        productsAdapter = new ProductsAdapter(getApplicationContext(), products, new Validator() {
            @Override
            public void onArchive(String productId, String priceId) {
                // Archiving needs a connection; the dialog then asks for confirmation before
                // archiveProduct runs.
                if (AppUtils.checkInternet(ProductsListActivity.this)) {
                    new ArchiveDialogHelper(ProductsListActivity.this).show(productId, priceId);
                }
            }

            @Override
            public void onItemClick(Product product) {
                // Edit mode: submit replaces add, and the price field is hidden because only name
                // and description are sent on update.
                addEditPanel.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);

                priceInput.setVisibility(View.GONE);
                priceLayout.setVisibility(View.GONE);

                titleView.setText(R.string.edit_product);
                nameInput.setText(product.name);
                descInput.setText(product.description);
                descInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

                // Focus moves to the description with the cursor at its end, and the keyboard
                // action there becomes done.
                nameInput.clearFocus();
                descInput.requestFocus();
                AppUtils.moveCursorToEnd(descInput);
                // Stored last, for the submit branch of onClick, which passes it to updateProduct.
                productId = product.id;
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        // The divider takes its orientation from the layout manager, so both stay vertical
        // together.
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), layoutManager.getOrientation());
        // The list is bound again after each change; one divider is enough.
        if (productsList.getItemDecorationCount() == 0)
            productsList.addItemDecoration(dividerItemDecoration);
        productsList.setLayoutManager(layoutManager);
        productsList.setAdapter(productsAdapter);
    }

    public final void showServerError(String errorBody) {
        try {
            // The expected body shape is an object whose "error" object holds a "message" string.
            JSONObject jsonObject = new JSONObject(errorBody);
            if (jsonObject.has("error")) {
                JSONObject error = jsonObject.getJSONObject("error");
                // An empty message falls back to the generic text, and any other message is shown
                // as sent. A missing "message" key makes getString throw, so the catch below shows
                // the generic text instead.
                if (!error.has(error.getString("message")) && error.getString("message").equals("")) {
                    showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                } else {
                    showSnackbar(error.getString("message"));
                }
            } else {
                // A body without an "error" key also shows the generic text.
                showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
        }
    }


    //************************** Volley Call For Creating Product ************************//

    public void createProduct() {
        // The progress shown here stays up through createPrice; it is dismissed by createPrice's
        // success or by any error listener in the chain.
        showProgress();
        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // POSTs the form-encoded name and description to the products endpoint; the response is
        // the created product as JSON.
        StringRequest stringBodyRequest = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/products", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String productId;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The new product's id is handed straight to createPrice, so the chain goes on
                    // without dismissing progress or closing the panel.
                    productId = jsonObject.getString("id");
                    createPrice(productId);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(ProductsListActivity.this, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error handling shared by all the requests here: a ServerError with a response
                // body is decoded and passed on, and anything else, such as a timeout or no
                // connection, shows the generic message.
                dismissProgress();
                NetworkResponse networkResponse = error.networkResponse;
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        // The body bytes are decoded with the charset named in the response
                        // headers; HttpHeaderParser falls back to its default when none is given.
                        String jsonStr = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // getJSONObject throws when "error" is present but isn't an object, which
                        // routes that case to the generic message in the catch below.
                        if (jsonObject.has("error")) {
                            jsonObject.getJSONObject("error");

                        }
                        // The raw text, not the parsed object, goes on; showServerError parses it
                        // again to pick the message.
                        ProductsListActivity.notifyServerError(ProductsListActivity.this, jsonStr);

                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    // The empty string becomes the generic message in showSnackbar.
                    notifyError(ProductsListActivity.this, "");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase database = new PayPointDatabase(ProductsListActivity.this);
                String userId = prefs.getString("account_id", "");
                StripeAccount user = database.loadUser(userId);
                String accessToken = "";
                if (user != null) {
                    accessToken = "Bearer " + user.accessToken;
                }
                params.put("Authorization", accessToken);
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                // Sent as a form-encoded body from the fields as they are when the request goes
                // out.
                Map<String, String> params = new HashMap<>();
                params.put("name", productName);
                params.put("description", productDescription);
                return params;
            }
        };

        // A zero timeout is handed to Volley's HTTP stack; with HttpURLConnection, zero means no
        // time limit.
        int socketTimeout = 0;

        // With a maximum retry count of -1, Volley makes no retry, so the backoff multiplier has
        // no effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringBodyRequest.setRetryPolicy(policy);
        // The request goes on the queue held by the VolleyManager singleton, and its callbacks run
        // on the main thread.
        requestQueue.add(stringBodyRequest);
    }

    //************************** Volley Call For Creating Price ************************//

    public void createPrice(String productId) {
        // There is no showProgress here, because the indicator raised by createProduct is still
        // showing.
        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // POSTs a price for the product; the response body is only checked to be valid JSON.
        StringRequest stringBodyRequest = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/prices", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The chain is done: progress is dismissed, the form closed and the list
                    // reloaded so the new price appears.
                    dismissProgress();
                    addEditPanel.setVisibility(View.GONE);
                    loadPrices();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(ProductsListActivity.this, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as in createProduct.
                dismissProgress();
                NetworkResponse networkResponse = error.networkResponse;
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        String jsonStr = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        if (jsonObject.has("error")) {
                            jsonObject.getJSONObject("error");

                        }
                        ProductsListActivity.notifyServerError(ProductsListActivity.this, jsonStr);

                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    notifyError(ProductsListActivity.this, "");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase database = new PayPointDatabase(ProductsListActivity.this);
                String userId = prefs.getString("account_id", "");
                StripeAccount user = database.loadUser(userId);
                String accessToken = "";
                if (user != null) {
                    accessToken = "Bearer " + user.accessToken;
                }
                params.put("Authorization", accessToken);
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                double enteredPrice = Double.parseDouble(productPrice);
                String currency = prefs.getString("currency", "usd");
                // Zero-decimal currencies are sent as entered, others in hundredths
                double priceValue = AppUtils.isZeroDecimalCurrency(currency) ? enteredPrice : enteredPrice * 100;
                // Math.round absorbs binary error: 19.99 * 100 is 1998.9999999999998 as a double
                // and becomes 1999, while in a zero-decimal currency an entry of 500 stays 500.
                long unitAmount = Math.round(priceValue);
                // The currency code is sent lowercase whatever case the stored preference uses.
                params.put("currency", currency.toLowerCase());
                params.put("unit_amount", String.valueOf(unitAmount));
                params.put("product", productId);
                return params;
            }
        };

        int socketTimeout = 0;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringBodyRequest.setRetryPolicy(policy);
        requestQueue.add(stringBodyRequest);
    }

    //************************** Volley Call For Archiving Product ************************//

    public void archiveProduct(String productId, String priceId) {
        // The progress shown here stays up until deactivatePrice succeeds or one of the two
        // requests fails.
        showProgress();
        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // POSTs active=false to the product's own path, archiving the product rather than deleting
        // it.
        StringRequest stringBodyRequest = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/products/" + productId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The body is only checked to be valid JSON; the captured priceId then drives
                    // the second step.
                    new JSONObject(response);
                    deactivatePrice(priceId);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(ProductsListActivity.this, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as in createProduct, except that non-server errors pass the
                // generic string explicitly.
                dismissProgress();
                NetworkResponse networkResponse = error.networkResponse;
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        String jsonStr = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        if (jsonObject.has("error")) {
                            jsonObject.getJSONObject("error");

                        }
                        ProductsListActivity.notifyServerError(ProductsListActivity.this, jsonStr);

                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase database = new PayPointDatabase(ProductsListActivity.this);
                String userId = prefs.getString("account_id", "");
                StripeAccount user = database.loadUser(userId);
                String accessToken = "";
                if (user != null) {
                    accessToken = "Bearer " + user.accessToken;
                }
                params.put("Authorization", accessToken);
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // active=false is the whole body of the update.
                params.put("active", "false");
                return params;
            }
        };

        int socketTimeout = 0;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringBodyRequest.setRetryPolicy(policy);
        requestQueue.add(stringBodyRequest);
    }

    //************************** Volley Call For Deactivating Price ************************//

    public void deactivatePrice(String priceId) {
        // There is no showProgress here, because the indicator from archiveProduct is still up.
        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // POSTs active=false to the price's own path.
        StringRequest stringBodyRequest = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/prices/" + priceId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    new JSONObject(response);
                    // After the reload, the archived price is left out, because loadPrices keeps
                    // only active rows.
                    dismissProgress();
                    loadPrices();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(ProductsListActivity.this, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error handling as in archiveProduct.
                dismissProgress();
                NetworkResponse networkResponse = error.networkResponse;
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        String jsonStr = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        if (jsonObject.has("error")) {
                            jsonObject.getJSONObject("error");

                        }
                        ProductsListActivity.notifyServerError(ProductsListActivity.this, jsonStr);

                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase database = new PayPointDatabase(ProductsListActivity.this);
                String userId = prefs.getString("account_id", "");
                StripeAccount user = database.loadUser(userId);
                String accessToken = "";
                if (user != null) {
                    accessToken = "Bearer " + user.accessToken;
                }
                params.put("Authorization", accessToken);
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The price is deactivated rather than deleted.
                params.put("active", "false");
                return params;
            }
        };

        int socketTimeout = 0;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringBodyRequest.setRetryPolicy(policy);
        requestQueue.add(stringBodyRequest);
    }

    //************************** Volley Call For Updating Product ************************//

    public void updateProduct(String productId) {
        // Renames the product and replaces its description; the price is not touched.
        showProgress();
        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // Posting to the product's path updates that product in place.
        StringRequest stringBodyRequest = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/products/" + productId, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String productId;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Reading "id" means a response without one lands in the catch instead of
                    // closing the form.
                    productId = jsonObject.getString("id");
                    dismissProgress();
                    // On success the form is closed and cleared, and the list is reloaded so the
                    // new name shows.
                    addEditPanel.setVisibility(View.GONE);
                    nameInput.setText("");
                    descInput.setText("");
                    loadPrices();
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(ProductsListActivity.this, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgress();
                // Same error handling as in archiveProduct.
                NetworkResponse networkResponse = error.networkResponse;
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        String jsonStr = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        if (jsonObject.has("error")) {
                            jsonObject.getJSONObject("error");

                        }
                        ProductsListActivity.notifyServerError(ProductsListActivity.this, jsonStr);

                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        ProductsListActivity.notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    notifyError(ProductsListActivity.this, getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase database = new PayPointDatabase(ProductsListActivity.this);
                String userId = prefs.getString("account_id", "");
                StripeAccount user = database.loadUser(userId);
                String accessToken = "";
                if (user != null) {
                    accessToken = "Bearer " + user.accessToken;
                }
                params.put("Authorization", accessToken);
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Both values are resent even if only one changed.
                params.put("name", productName);
                params.put("description", productDescription);
                return params;
            }
        };

        int socketTimeout = 0;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringBodyRequest.setRetryPolicy(policy);
        requestQueue.add(stringBodyRequest);
    }

    //************************** Volley Call For Loading Prices ************************//

    public void loadPrices() {
        // The progress shown here is dismissed by displayProducts or by the early dismissals
        // inside the response handler.
        showProgress();
        // The currency comes from the static PrefsHelper.getString with "usd" as the default, and
        // it is used to filter the request.
        String currency = PrefsHelper.getString("currency", "usd");
        RequestQueue requestQueue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
        // Asks for prices in the stored currency only, with each row's product expanded inline, so
        // name and description come back in the same response.
        StringRequest stringBodyRequest = new StringRequest(Request.Method.GET, "https://api.stripe.com/v1/prices?expand[]=data.product&currency=" + currency, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A body without "data" leaves products as it was and still reaches
                    // displayProducts below.
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("data")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // The list is cleared before parsing, so a response replaces the rows
                        // rather than appending to them.
                        products.clear();
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Inactive rows, which include archived prices, are skipped.
                                boolean isActive = object.getBoolean("active");
                                if (isActive) {
                                    AccountInfo priceRow = new AccountInfo();
                                    // unit_amount is read as text and parsed as a float for the
                                    // formatting below.
                                    String price = object.getString("unit_amount");
                                    priceRow.currency = object.getString("currency");
                                    priceRow.priceId = object.getString("id");
                                    // The amount comes back as an integer in the smallest unit.
                                    // For a non-zero-decimal currency it is divided by 100 and
                                    // shown with two places, so 1234 in "usd" becomes "12.34". A
                                    // zero-decimal currency is shown whole, so 500 stays "500".
                                    // The formatted text is kept in price, which the list
                                    // shows as the price.
                                    priceRow.price = !AppUtils.isZeroDecimalCurrency(priceRow.currency) ? String.format("%.2f", (Float.parseFloat(price) / 100)) : String.format("%.0f", (Float.parseFloat(price)));
                                    // A row without an expanded product keeps product unset.
                                    // filterProducts reads priceRow.product.name for every row.
                                    if (object.has("product")) {
                                        JSONObject product = object.getJSONObject("product");
                                        // getString throws when a field is missing, which ends
                                        // parsing through the catch below.
                                        String productId = product.getString("id");
                                        String productName = product.getString("name");
                                        String productDesc = product.getString("description");
                                        Product pro = new Product(productId, productName, productDesc);
                                        priceRow.product = pro;
                                    }

                                    // Only active rows are kept; their order follows the response.
                                    products.add(priceRow);
                                }
                            }
                        } else {
                            dismissProgress();
                        }
                    } else {
                        dismissProgress();
                    }
                } catch (Exception e) {
                    // A parse failure mid-loop keeps the rows added so far and shows the generic
                    // message, and the list is then still displayed.
                    e.printStackTrace();
                    notifyError(ProductsListActivity.this, "");
                }

                // Runs on every path through this handler, which binds the rows and dismisses
                // progress.
                displayProducts(products);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list shows whatever products already held: the previous rows, or
                // nothing on the first load.
                dismissProgress();
                displayProducts(products);
                NetworkResponse networkResponse = error.networkResponse;
                if (error instanceof ServerError && networkResponse != null) {
                    try {
                        String jsonStr = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        if (jsonObject.has("error")) {
                            jsonObject.getJSONObject("error");
                        }
                        // This handler calls showServerError directly instead of through the
                        // static helper.
                        showServerError(jsonStr);

                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        showSnackbar(getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    // The empty string becomes the generic message in showSnackbar.
                    showSnackbar("");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                PayPointDatabase database = new PayPointDatabase(ProductsListActivity.this);
                String userId = prefs.getString("account_id", "");
                StripeAccount user = database.loadUser(userId);
                String accessToken = "";
                if (user != null) {
                    accessToken = "Bearer " + user.accessToken;
                }
                params.put("Authorization", accessToken);
                params.put("Stripe-Version", "2020-03-02");
                return params;
            }

            @Override
            public Map<String, String> getParams() {
                // A GET carries no body, so no parameters are sent.
                return new HashMap<>();
            }
        };

        int socketTimeout = 0;

        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringBodyRequest.setRetryPolicy(policy);
        requestQueue.add(stringBodyRequest);
    }

    //************************** Filtering List To Get Searched Results ************************//

    public void filterProducts(String searchText) {
        // Case-insensitive substring match on the product name: "cof" matches "Coffee". An empty
        // search matches every row, because contains("") is true, so clearing the field restores
        // the full list.
        ArrayList<AccountInfo> filteredList = new ArrayList<>();
        for (AccountInfo priceRow : products) {
            if (priceRow.product.name.toLowerCase().contains(searchText.toLowerCase())) {
                filteredList.add(priceRow);
            }
        }

        // Only the adapter's items are swapped; products stays whole for the next search.
        productsAdapter.items = filteredList;
        productsAdapter.notifyDataSetChanged();
        // An empty result shows the "no search found" text in place of the list, distinct from the
        // "no products" text used on load.
        if (filteredList.size() != 0) {
            emptyView.setVisibility(View.GONE);
            productsList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getString(R.string.no_search_found));
            productsList.setVisibility(View.GONE);
        }
    }

    /**
     * Asks before archiving a product: Yes archives it and deactivates its price, No only closes.
     */
    public static class ArchiveDialogHelper {
        /**
         * The activity this dialog was opened from.
         */
        public final ProductsListActivity activity;

        public ArchiveDialogHelper(ProductsListActivity activity) {
            this.activity = activity;
        }

        /**
         * The message and button labels are fixed strings. The product and price ids go only to
         * the Yes listener; the No listener gets just this helper.
         */
        public void show(String productId, String priceId) {
            new AlertDialog.Builder(activity).setMessage("Are you sure you want to archive this product?")
                    .setPositiveButton("Yes", new ConfirmClickListener(this, productId, priceId))
                    .setNegativeButton("No", new DismissClickListener(this)).show();
        }
    }
}
