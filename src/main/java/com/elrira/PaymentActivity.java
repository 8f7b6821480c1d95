/*
 * Collects card number, expiry, CVV, receipt email and an optional description, shows the amount,
 * tax and total passed in the launching intent, and charges the card through Stripe in one of two
 * flows chosen by the isFromInvoiceCharge extra. The direct flow creates a PaymentIntent over
 * REST, confirms it with the Stripe SDK, and receives the outcome through onActivityResult and
 * PaymentResultCallback. The invoice flow is a chain of Volley callbacks where each success starts
 * the next request: create payment method, find or create customer, clear pending invoice items,
 * add items, create invoice, attach the method, pay. A pay error that asks for authentication
 * detours through checkInvoiceStatus and confirmPaymentIntent, and the SDK result re-checks the
 * invoice. Steps hand data on through instance fields (paymentMethodId, invoiceId, invoiceItemIds,
 * email, stripe) and through static fields on AppUtils for the cart and the saved invoice. A
 * card.io scan can fill the card fields.
 */
package com.elrira;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.StripeIntent;

import app.common.AppUtils;
import app.common.CardNumberErrorWatcher;
import app.common.CvvErrorWatcher;
import app.common.ExpiryDateWatcher;
import app.common.ExpiryErrorWatcher;
import app.common.ImeDoneListener;
import app.common.ImeNextListener;
import app.common.ImeSubmitListener;
import app.common.LoadingActivity;
import app.common.TransactionFailedRunnable;
import pay.db.PayPointDatabase;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;
import app.products.ProductAdapter;
import app.volley.VolleyManager;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls showProgress and dismissProgress, which this class does not define and which come from
 * LoadingActivity or its ancestors. It handles clicks on the pay and camera buttons through
 * onClick.
 */
public class PaymentActivity extends LoadingActivity implements View.OnClickListener {

    public TextInputEditText cardNumberInput,
            expiryInput,
            cvvInput,
            emailInput,
            descriptionInput;
    public TextInputLayout cardNumberLayout,
            expiryLayout,
            cvvLayout,
            descriptionLayout,
            emailLayout;
    public Button payButton;
    public ImageView cameraButton;
    public PrefsHelper preferences;
    public TextView amountText;
    public TextView taxText;
    public TextView taxLabelText;
    public TextView totalText;
    public LinearLayout productsContainer;
    public LinearLayout descriptionContainer;
    public CoordinatorLayout mainLayout;
    public RecyclerView productsList;
    /**
     * Starts as the pre-tax amount from the intent; onCreate replaces it with the tax-inclusive
     * total in major units. createPaymentIntent and createInvoice read that total.
     */
    public float amount;
    /**
     * Tax rate as a percentage, so 8.0 means 8 percent.
     */
    public float taxRate;
    public String currency;
    public String description;
    public PayPointDatabase accountStore;
    /**
     * Chooses the flow. True means the invoice chain starting at createPaymentMethod; false means
     * a direct PaymentIntent.
     */
    public boolean fromInvoiceCharge;

    // flag to check if payment is processing
    public boolean processing;

    /**
     * Holds the Stripe instance that launched a confirmation, so onActivityResult can hand it the
     * result. It is null while no confirmation is pending.
     */
    public Stripe stripe;

    /**
     * onClick sets it to null before each attempt. checkInvoiceStatus stores the invoice here
     * before authentication so PaymentResultCallback can check the same invoice again afterwards.
     */
    public String invoiceId;
    /**
     * Set by createPaymentMethod from the created method's id and read by attachPaymentMethod when
     * it builds its URL.
     */
    public String paymentMethodId;
    /**
     * Guards createPaymentIntent against a second request while one is running. Error handlers,
     * showErrorOnUi and a successful result clear it.
     */
    public boolean paymentInProgress = false;

    /**
     * Ids of the customer's pending invoice items. loadInvoiceItems rebuilds the list and
     * deleteInvoiceItem walks it by index.
     */
    public ArrayList<String> invoiceItemIds;
    /**
     * Filled by validateInputs in invoice mode. findOrCreateCustomer and the currency-mismatch
     * retry in createInvoiceItem read it.
     */
    public String email = "";

    /**
     * Sets the starting state. onCreate overwrites amount and the flow flag from the intent
     * extras.
     */
    public PaymentActivity() {
        this.paymentMethodId = "";
        this.amount = 0.0f;
        this.invoiceId = "";
        this.paymentInProgress = false;
        this.fromInvoiceCharge = false;
        this.stripe = null;
        this.invoiceItemIds = new ArrayList<>();
    }

    /**
     * Binds the views, works out amount, tax and total from the extras, and sets up the fields for
     * the chosen flow. Without extras, amount and taxRate stay 0, currency stays null, and labels,
     * title and field modes stay as the layout defines them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        preferences = new PrefsHelper(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        this.cardNumberLayout = findViewById(R.id.tilCardNumber);
        this.expiryLayout = findViewById(R.id.tilCardExpiryDate);
        this.cvvLayout = findViewById(R.id.tilCvv);
        this.emailLayout = findViewById(R.id.tilEmail);
        this.cardNumberInput = findViewById(R.id.tietCardNumber);
        this.expiryInput = findViewById(R.id.tietCardExpiryDate);
        this.cvvInput = findViewById(R.id.tietCardCvv);
        this.emailInput = findViewById(R.id.tietEmailReciept);
        this.payButton = findViewById(R.id.btnPay);
        this.descriptionContainer = findViewById(R.id.llDescription);
        this.productsContainer = findViewById(R.id.llProductsDetailsView);
        this.productsList = findViewById(R.id.rvPaymentProductsList);
        this.descriptionLayout = findViewById(R.id.tilDescription);
        this.cameraButton = findViewById(R.id.ivCamera);
        this.mainLayout = findViewById(R.id.clMain);
        this.descriptionInput = findViewById(R.id.tietDescription);
        this.amountText = findViewById(R.id.tvAmountPrice);
        this.taxText = findViewById(R.id.tvTax);
        this.taxLabelText = findViewById(R.id.tvLabelTax);
        this.totalText = findViewById(R.id.tvAmountTotal);
        // Local account store. It supplies the publishable key for SDK calls and the access token
        // for REST headers.
        this.accountStore = new PayPointDatabase(this);
        if (getIntent().getExtras() != null) {
            this.amount = getIntent().getFloatExtra("amount", 0.0f);
            this.taxRate = getIntent().getFloatExtra("tax", 0.0f);
            this.currency = getIntent().getStringExtra("currency");
            this.description = getIntent().getStringExtra("description");
            // Keeps the pre-tax amount for the amount and tax labels after amount is raised to the
            // total.
            float originalAmt = this.amount;
            // the charged amount includes the tax
            if (this.taxRate > 0.0f) {
                // Example: an amount of 100 with a tax rate of 8 gives 8 * 100 / 100 + 100 = 108.
                this.amount = (this.taxRate * originalAmt / 100.0f) + originalAmt;
            }
            // Builds the action bar title from a label, the currency symbol, the total to two
            // decimals and the currency code.
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.payment_amount_with_currency));
            sb.append(" ");
            sb.append(AppUtils.getCurrencySymbol(this.currency));
            sb.append(String.format("%.2f", Float.valueOf(this.amount)));
            sb.append(" ");
            sb.append(this.currency);
            String title = sb.toString();

            // A rate of 8 shows as "Tax (8.00%)".
            this.taxLabelText.setText("Tax (" + String.format("%.2f", this.taxRate) + "%)");
            // The tax is worked out again from the pre-tax amount, so 8 percent of 100 shows as
            // 8.00 after the symbol.
            this.taxText.setText(AppUtils.getCurrencySymbol(this.currency) + String.format("%.2f", Double.valueOf((this.taxRate * originalAmt) / 100.0f)));
            // Formatted with Locale.US so the decimal separator is a dot. createInvoiceItem later
            // parses this text and keeps only digits and dots.
            this.amountText.setText(AppUtils.getCurrencySymbol(this.currency) + String.format(Locale.US, "%.2f", Float.valueOf(originalAmt)));
            this.totalText.setText(AppUtils.getCurrencySymbol(this.currency) + String.format("%.2f", Float.valueOf(this.amount)) + " " + this.currency);
            getSupportActionBar().setTitle(title);
            // Read only when extras are present. Otherwise the constructor's false stays and the
            // direct flow is used.
            this.fromInvoiceCharge = getIntent().getBooleanExtra("isFromInvoiceCharge", false);
            if (this.fromInvoiceCharge) {
                // In invoice mode description is the last field, so Done on it submits.
                this.descriptionInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                this.emailInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                this.descriptionContainer.setVisibility(View.VISIBLE);
                // AppUtils.fromCart marks that a cart is present. When set, invoice items are
                // created per cart entry instead of one amount line.
                if (AppUtils.fromCart) {
                    // The cart list shows in both flows whenever the shared cart flag is set.
                    this.productsContainer.setVisibility(View.VISIBLE);
                    populateProducts();
                } else {
                    this.productsContainer.setVisibility(View.GONE);
                }
                descriptionInput.setText(description);
            } else {
                this.descriptionContainer.setVisibility(View.GONE);
                descriptionInput.setText(description);
                // Here email is the last visible field and carries the Done action.
                this.descriptionInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
                this.emailInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                if (AppUtils.fromCart) {
                    this.productsContainer.setVisibility(View.VISIBLE);
                    populateProducts();
                } else {
                    this.productsContainer.setVisibility(View.GONE);
                }
            }
        }
        // CardNumberWatcher groups the digits in fours as the user types. The other watchers come
        // from app.common.
        this.cardNumberInput.addTextChangedListener(new CardNumberWatcher());
        this.expiryInput.addTextChangedListener(new ExpiryDateWatcher(this));
        this.cardNumberInput.setOnEditorActionListener(new ImeNextListener(this));
        this.cvvInput.addTextChangedListener(new CardNumberErrorWatcher(this));
        this.emailInput.addTextChangedListener(new ExpiryErrorWatcher(this));
        this.descriptionInput.addTextChangedListener(new CvvErrorWatcher(this));
        // onClick tells the pay and camera buttons apart by view id.
        this.payButton.setOnClickListener(this);
        this.cameraButton.setOnClickListener(this);
        // The editor-action listener goes on whichever field the ime options above made last, so
        // the keyboard's action key on that field starts submission.
        if (this.fromInvoiceCharge) {
            this.descriptionInput.setOnEditorActionListener(new ImeSubmitListener(this));
        } else {
            this.emailInput.setOnEditorActionListener(new ImeDoneListener(this));
        }
    }

    /**
     * The home-as-up arrow closes the screen. The item is still passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts a space after every fourth digit and removes a trailing space left by deleting, so the
     * field reads like 4242 4242 4242 4242.
     */
    public class CardNumberWatcher implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Hides any error shown on the card field as soon as the text changes.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            PaymentActivity.this.cardNumberLayout.setErrorEnabled(false);
        }

        /**
         * Runs after each edit and changes the Editable in place. Each change fires the watcher
         * again, but the new length fails the checks below, so it does not loop.
         */
        public void afterTextChanged(Editable s) {
            // Backspacing "1234 5" leaves "1234 " with length 5 and a trailing space. The space is
            // removed, leaving "1234".
            if (s.length() > 0 && s.length() % 5 == 0 && ' ' == s.charAt(s.length() - 1)) {
                s.delete(s.length() - 1, s.length());
            }
            // Typing a fifth digit gives "12345" with length 5, and a space goes in before the
            // last digit to give "1234 5". Lengths 10 and 15 are handled the same way.
            if (s.length() > 0 && s.length() % 5 == 0) {
                char c = s.charAt(s.length() - 1);
                // Splitting on spaces gives at most three parts only while fewer than four groups
                // are complete, so no space is added after the fourth group. For "1234 5678 9012
                // 3456" plus one more digit there are four parts and nothing is inserted.
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(' ')).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(' '));
                }
            }
        }
    }

    /**
     * Parses the expiry, builds an SDK Card from the inputs and validates it, then starts the
     * invoice chain or the direct PaymentIntent. Every early return first dismisses the progress
     * that onClick showed.
     */
    public void submitPayment() {
        // Drops any earlier instance, so onActivityResult only passes a result to Stripe once a
        // new confirmation has set this field again.
        this.stripe = null;
        int expiryMonth = 0;
        int expiryYear = 0;
        // The publishable key comes from the first stored account and is passed on for the SDK
        // confirmation in the direct flow.
        String publishableKey = accountStore.loadAllUsers().get(0).stripePublishKey;
        // Expects "MM/YY". Without a slash, month and year stay 0 and card validation below
        // reports the expiry.
        String[] items = AppUtils.splitString(expiryInput.getText().toString(), "/");
        if (items.length > 1) {
            String month = items[0];
            String year = items[1];
            // Removes every zero from months other than 10, so "07" becomes "7". "11" and "12"
            // have no zeros and are unchanged.
            if (!month.equals("10")) {
                month = month.replace("0", "");
            }
            // A two-digit year yy becomes 20yy for the Card model.
            year = "20" + year;
            // A month of "00" is emptied by the zero removal and is rejected here.
            if (AppUtils.isBlank(month).booleanValue()) {
                // if expiry month is empty
                dismissProgress();
                showSnackbarMessage(getString(R.string.invalid_expiry_date));
                return;
            } else {
                expiryMonth = Integer.parseInt(month);

                if (AppUtils.isBlank(year).booleanValue()) {
                    // if expiry year is empty
                    dismissProgress();
                    showSnackbarMessage(getString(R.string.invalid_expiry_date));
                    return;
                } else {
                    expiryYear = Integer.parseInt(year);
                }
            }

        }

        // get card details from user entered text fields
        Card card = Card.create(this.cardNumberInput.getText().toString(), expiryMonth, expiryYear, this.cvvInput.getText().toString());
        // Checks the float's string form against an unsigned decimal pattern. "108.0" passes.
        // "-5.0" fails, and so does a value of 12345678, whose string form is "1.2345678E7".
        if (!String.valueOf(amount).toString().matches("\\d*\\.?\\d+")) {
            dismissProgress();
            showSnackbarMessage("Invalid Amount");
            return;
        }

        // When the full check fails, the checks below run in order and the first failing part
        // picks the message: number, then expiry, then CVC, then a general invalid-card message.
        if (card.validateCard()) {
            // card fields are valid
            if (this.fromInvoiceCharge) {
                // Turns off StrictMode checks for this thread from here on, so blocking work in
                // the calls that follow is not flagged.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // Turns the entered card into payment-method parameters. createPaymentMethod reads
                // its type and card fields and sends them over REST.
                PaymentMethodCreateParams paymentMethodParams = PaymentMethodCreateParams.create(card.toPaymentMethodParamsCard(), null);

                // Sets the font, toolbar, button and accent styling for the 3-D Secure 2 challenge
                // screens the SDK may show.
                PaymentAuthConfig.Stripe3ds2LabelCustomization labelCustomization = new PaymentAuthConfig.Stripe3ds2LabelCustomization.Builder()

                        .setTextFontSize(12)

                        .build();

                PaymentAuthConfig.Stripe3ds2ToolbarCustomization toolbarCustomization = new PaymentAuthConfig.Stripe3ds2ToolbarCustomization.Builder()

                        .setBackgroundColor("#14499E")

                        .setStatusBarColor("#002A6F")

                        .build();

                PaymentAuthConfig.Stripe3ds2ButtonCustomization buttonCustomization = new PaymentAuthConfig.Stripe3ds2ButtonCustomization.Builder()

                        .setBackgroundColor("#14499E")

                        .build();

                PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()

                        .setLabelCustomization(labelCustomization)

                        .setToolbarCustomization(toolbarCustomization)

                        .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.SUBMIT)

                        .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.CONTINUE)

                        .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.NEXT)

                        .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.SELECT)

                        .setAccentColor("#14499E")

                        .build();

                // Registers the styling and timeout globally through PaymentAuthConfig.init,
                // before any confirmation that might need a challenge.
                PaymentAuthConfig config = new PaymentAuthConfig.Builder().set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder().setTimeout(5).setUiCustomization(uiCustomization).build()).build();
                PaymentAuthConfig.init(config);

                if(fromInvoiceCharge){
                    if(paymentMethodParams!=null)
                    {
                        // First link of the invoice chain. Its success sets paymentMethodId and
                        // calls findOrCreateCustomer.
                        createPaymentMethod(paymentMethodParams);
                    }
                }

            } else {
                // show progress dialog while making request
                createPaymentIntent(card, publishableKey);

            }
        } else if (!card.validateNumber()) {
            // invalid card number
            dismissProgress();
            showSnackbarMessage(getString(R.string.invalid_card_number));
        } else if (!card.validateExpiryDate()) {
            // invalid expiry date
            dismissProgress();
            showSnackbarMessage(getString(R.string.invalid_expiry_date));
        } else if (!card.validateCVC()) {
            // invalid CVC
            dismissProgress();
            showSnackbarMessage(getString(R.string.invalid_cvv_code));
        } else {
            // invalid card
            dismissProgress();
            showSnackbarMessage(getString(R.string.invalid_card));
        }
    }

    /**
     * Lists the customers with the entered receipt email and takes the first whose email equals it.
     * On a match, its old pending items are cleared; otherwise a new customer is created.
     */
    public void findOrCreateCustomer() {
        // Uses the shared Volley queue; the response arrives on the listener below.
        RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();

        // A GET carries no body, so the email filter goes in the query.
        StringRequest request = new StringRequest(Request.Method.GET, "https://api.stripe.com/v1/customers?email=" + Uri.encode(email),
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            // Expects Stripe's list shape, an object with a data array of
                            // customers.
                            JSONObject json = new JSONObject((String) response);
                            String customerId = "";
                            boolean customerExists = false;
                            if (json.has("data")) {
                                JSONArray data = json.getJSONArray("data");
                                if (data.length() != 0) {
                                    int i = 0;
                                    while (true) {
                                        if (i >= data.length()) {
                                            break;
                                        } else if (data.getJSONObject(i).getString("email").equals(email)) {
                                            // Only an exact, case-sensitive match on email is
                                            // accepted. The first one found in list order wins.
                                            customerId = data.getJSONObject(i).getString("id");
                                            customerExists = true;
                                            break;
                                        } else {
                                            i++;
                                        }
                                    }
                                }
                            }
                            // For a known customer, loadInvoiceItems with isStop false deletes
                            // leftover pending items and then creates new ones. A new customer
                            // goes through createCustomer, which starts item creation itself.
                            if (customerExists) {
                                loadInvoiceItems(customerId, false);
                            } else {
                                createCustomer(email);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse failures, such as a missing email or id in a listed customer,
                            // land here and show the generic message.
                            Snackbar.make(PaymentActivity.this.mainLayout, PaymentActivity.this.getResources().getString(R.string.some_thing_went_wrong_please_try_again_later), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, new ErrorListener() {
            // Stops the progress first. A ServerError that carries a body is decoded and shown
            // through showResponseError; anything else shows the generic message.
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                PaymentActivity.this.dismissProgress();
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        // Decodes the body with the charset from the response headers. An unknown
                        // charset throws UnsupportedEncodingException, caught below.
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            obj2.getJSONObject("error");
                        }
                        showResponseError(res);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    // showSnackbarMessage swaps a blank message for the generic one, so this shows
                    // the generic message.
                    PaymentActivity.this.showSnackbarMessage("");
                }
            }
        }) {
                    // Authenticates as the account stored under the account_id preference using
                    // its access token. With no such account the header is empty. The API version
                    // is fixed by a header.
                    public Map<String, String> getHeaders() {
                        Map<String, String> map = new HashMap<>();
                        StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                        map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                        map.put("Stripe-Version", "2020-03-02");
                        return map;
                    }

                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("email", PaymentActivity.this.email);
                        return params;
                    }
                };
        // Zero timeout and a negative retry count, so Volley sends the request once and never
        // resends it.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }


    /**
     * Shows error.message from a Stripe error body, or the generic message if the body has no
     * error object, no message, or cannot be parsed.
     */
    public final void showResponseError(String res) {
        try {
            JSONObject json = new JSONObject(res);
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                // The first test looks for a key named after the message text; the second passes
                // for any non-empty message. A missing message key throws JSONException, which
                // falls to the generic message.
                if (error.has(error.getString("message")) || !error.getString("message").equals("")) {
                    showSnackbarMessage(error.getString("message"));
                } else {
                    showSnackbarMessage(getString(R.string.some_thing_went_wrong_please_try_again_later));
                }
            } else {
                showSnackbarMessage(getString(R.string.some_thing_went_wrong_please_try_again_later));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showSnackbarMessage(getString(R.string.some_thing_went_wrong_please_try_again_later));
        }
    }

    /**
     * Used by PaymentResultCallback. Clears the busy flags so the user can try again, and shows
     * the message on the UI thread, with the generic text when it is blank.
     */
    public void showErrorOnUi(final String message) {
        dismissProgress();
        runOnUiThread(new Runnable() {
            public void run() {
                PaymentActivity.this.processing = false;
                PaymentActivity.this.paymentInProgress = false;
                CoordinatorLayout coordinatorLayout = PaymentActivity.this.mainLayout;
                String str = message;
                if (AppUtils.isBlank(message).booleanValue()) {
                    str = PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later);
                }
                Snackbar.make(coordinatorLayout, str, Snackbar.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Checks every field instead of stopping at the first blank one, so every problem is marked at
     * once. Returns false if any field fails.
     */
    public final boolean validateInputs() {
        boolean inputsValid = true;
        // Clears earlier errors first, so a field fixed since the last attempt no longer shows
        // one.
        cardNumberLayout.setErrorEnabled(false);
        expiryLayout.setErrorEnabled(false);
        cvvLayout.setErrorEnabled(false);
        descriptionLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        if (cardNumberInput.getText().toString().equals("")) {
            cardNumberLayout.setError(getString(R.string.error_blank_card_number));
            cardNumberLayout.setErrorEnabled(true);
            inputsValid = false;
        }
        if (expiryInput.getText().toString().equals("")) {
            expiryLayout.setError(getString(R.string.error_blank_expiry_date));
            expiryLayout.setErrorEnabled(true);
            inputsValid = false;
        }
        if (cvvInput.getText().toString().equals("")) {
            cvvLayout.setError(getString(R.string.error_blank_cvv));
            cvvLayout.setErrorEnabled(true);
            inputsValid = false;
        }
        // The description is required only for invoices, where it becomes the invoice item
        // description.
        if (this.fromInvoiceCharge) {
            if (descriptionInput.getText().toString().equals("")) {
                descriptionLayout.setError(getString(R.string.error_blank_descrption));
                descriptionLayout.setErrorEnabled(true);
                inputsValid = false;
            }
        }
        if (this.fromInvoiceCharge) {
            if (!emailInput.getText().toString().equals("")) {
                // Stores the email before the format check. onClick still stops on false, so the
                // value is only used once everything passes.
                this.email = emailInput.getText().toString();
                if (TextUtils.isEmpty(emailInput.getText().toString()) || !Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
                    emailLayout.setError(getString(R.string.error_valid_email_address));
                    emailLayout.setErrorEnabled(true);
                    inputsValid = false;
                }
            } else {
                emailLayout.setError(getString(R.string.error_blank_email));
                emailLayout.setErrorEnabled(true);
                inputsValid = false;
            }
        }
        return inputsValid;
    }

    /**
     * Shows the shared cart in the product list only when the cart flag is set and the cart has
     * entries.
     */
    public final void populateProducts() {

        if (AppUtils.fromCart && AppUtils.cartItems != null && AppUtils.cartItems.size() > 0) {
            final ProductAdapter adapter = new ProductAdapter(this.getApplicationContext(), AppUtils.cartItems);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            productsList.setLayoutManager(mLayoutManager);
            productsList.setAdapter(adapter);
        }
    }

    /**
     * Handles two kinds of result: card.io scans under the request code from onClick, and anything
     * else, which goes to a pending Stripe confirmation.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String month;
        super.onActivityResult(requestCode, resultCode, intent);
        // The same request code onClick uses when it starts CardIOActivity. A scan result never
        // reaches the Stripe branch below.
        if (requestCode == 847) {
            if (intent != null && intent.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = intent.getParcelableExtra("io.card.payment.scanResult");

                String cardNumberToDisplay;
                if (scanResult.isExpiryValid()) {
                    // Writes the expiry as MM/YY: month 3 becomes "03", and the four-digit year
                    // keeps only its last two digits.
                    if (scanResult.expiryMonth <= 9) {
                        month = "0" + scanResult.expiryMonth;
                    } else {
                        month = String.valueOf(scanResult.expiryMonth);
                    }
                    // expiry is shown as MM/YY
                    expiryInput.setText(month + "/" + String.valueOf(scanResult.expiryYear).substring(2));
                }
                // With a scanned CVV, focus moves to the expiry after one second if it is still
                // empty. Without one, the delayed task focuses the empty expiry field first, or
                // else the empty CVV field.
                if (scanResult.cvv != null) {
                    cvvInput.setText(scanResult.cvv);
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (expiryInput != null && expiryInput.getText().toString().equals("")) {
                                            expiryInput.requestFocus();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 1000);
                } else {
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    if (expiryInput != null && expiryInput.getText().toString().equals("")) {
                                        expiryInput.requestFocus();
                                    } else if (cvvInput != null && cvvInput.getText().toString().equals("")) {
                                        cvvInput.requestFocus();
                                    }

                                }
                            }, 1000);
                }
                // Groups the scanned number in fours, so "4242424242424242" becomes "4242 4242
                // 4242 4242".
                String cardNumber = scanResult.cardNumber;
                StringBuilder formattedCardNumber = new StringBuilder();
                for (int index = 0; index < cardNumber.length(); index++) {
                    if (index % 4 == 0 && index != 0) {
                        formattedCardNumber.append(" ");
                    }
                    formattedCardNumber.append(cardNumber.charAt(index));
                }
                cardNumberToDisplay = formattedCardNumber.toString();
                // The number is written after 500 ms, before the focus tasks above run at 1000 ms.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (cardNumberInput != null) {
                                    cardNumberInput.setText(cardNumberToDisplay);
                                }
                            }
                        }, 500);
                return;
            }
            return;
        }
        // Any other request code is treated as a Stripe confirmation result when a confirmation is
        // pending.
        Stripe stripe2 = this.stripe;
        if (stripe2 != null) {
            stripe2.onPaymentResult(requestCode, intent, new PaymentResultCallback(this));
            // Cleared after handing over, so a later result cannot reach the same instance.
            this.stripe = null;
        }
    }

    /**
     * Shows a long snackbar on the main layout. A blank or empty message becomes the generic
     * error, which the error handlers rely on when they pass "".
     */
    public final void showSnackbarMessage(String message) {
        CoordinatorLayout coordinatorLayout = this.mainLayout;
        if (AppUtils.isBlank(message).booleanValue()) {
            message = getString(R.string.some_thing_went_wrong_please_try_again_later);
        }
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Pay runs only with a connection and valid inputs. Camera opens the card scanner.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPay:
                // Validation runs after the connection check, so field errors appear only when
                // online. Progress is shown here and dismissed by whichever step of the flow ends
                // it.
                if (AppUtils.checkInternet(this) && validateInputs()) {
                    invoiceId = null;
                    showProgress();
                    submitPayment();
                    return;
                }
                return;
            case R.id.ivCamera:
                // Asks card.io for the expiry, without CVV or cardholder name, with manual entry
                // and confirmation skipped. The result comes back under the request code handled
                // in onActivityResult.
                startActivityForResult(new Intent(this, CardIOActivity.class).putExtra("io.card.payment.requireExpiry", true).putExtra("io.card.payment.scanExpiry", true).putExtra("io.card.payment.requireCVV", false).putExtra("io.card.payment.requireCardholderName", false).putExtra("io.card.payment.suppressManual", true).putExtra("io.card.payment.hideLogo", true).putExtra("io.card.payment.languageOrLocale", Locale.US).putExtra("io.card.payment.keepApplicationTheme", true).putExtra("io.card.payment.guideColor", Color.GREEN).putExtra("io.card.payment.suppressConfirmation", true).putExtra("io.card.payment.suppressScan", false).putExtra("io.card.payment.returnCardImage", true), 847);
                return;
            default:
                return;
        }
    }

    /**
     * Last step of the invoice chain. Asks Stripe to pay the invoice with the attached payment
     * method.
     */
    public void payInvoice(final String invoiceId, final String paymentMethodId) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();

        StringRequest request = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/invoices/" + invoiceId+"/pay",
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            // A paid invoice is saved to AppUtils and the screen closes.
                            saveInvoiceDetails((String) response);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Snackbar.make(PaymentActivity.this.mainLayout, PaymentActivity.this.getResources().getString(R.string.some_thing_went_wrong_please_try_again_later), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            JSONObject error = obj2.getJSONObject("error");
                            // When the payment needs customer authentication, the progress stays
                            // and checkInvoiceStatus is called with the method id, which selects
                            // its mode for confirming the invoice's PaymentIntent.
                            if (error != null && error.has("code") && !AppUtils.isBlank(error.getString("code")).booleanValue() && error.getString("code").equals("invoice_payment_intent_requires_action")) {
                                checkInvoiceStatus(invoiceId, paymentMethodId);
                            } else {
                                PaymentActivity.this.dismissProgress();
                                Snackbar.make(PaymentActivity.this.mainLayout, error.getString("message"), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            PaymentActivity.this.dismissProgress();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        PaymentActivity.this.dismissProgress();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        PaymentActivity.this.dismissProgress();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    // Network errors without a server body show the generic message.
                    PaymentActivity.this.showSnackbarMessage("");
                }
            }
        }) {
                    public Map<String, String> getHeaders() {
                        Map<String, String> map = new HashMap<>();
                        StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                        map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                        map.put("Stripe-Version", "2020-03-02");
                        return map;
                    }

                    // Tells Stripe which payment method pays the invoice.
                    public Map<String, String> getParams() {
                        Map<String, String> map = new HashMap<>();
                        map.put("payment_method", paymentMethodId);
                        return map;
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Creates an invoice for the customer from their pending items, with the account's default tax
     * rate and the application fee.
     */
    public void createInvoice(final String customerId) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/invoices",
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            String invoiceId = json.getString("id");
                            // Only invoices that are charged automatically go on to attach the
                            // payment method and pay. No other step follows for other collection
                            // methods.
                            if (json.getString("collection_method").equals("charge_automatically")) {
                                attachPaymentMethod(customerId, invoiceId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            JSONObject error = obj2.getJSONObject("error");
                            // Clears the pending items from this attempt with isStop true, which
                            // deletes them without adding new ones, so the next attempt starts
                            // from an empty item list.
                            loadInvoiceItems(customerId, true);
                            // Shows Stripe's message when it is non-empty, otherwise the generic
                            // text.
                            if (error.has(error.getString("message")) || !error.getString("message").equals("")) {
                                PaymentActivity.this.dismissProgress();
                                Snackbar.make(PaymentActivity.this.mainLayout, error.getString("message"), Snackbar.LENGTH_LONG).show();
                                return;
                            }
                            PaymentActivity.this.dismissProgress();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                            return;
                        }
                        PaymentActivity.this.dismissProgress();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        PaymentActivity.this.dismissProgress();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        PaymentActivity.this.dismissProgress();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    PaymentActivity.this.dismissProgress();
                    PaymentActivity.this.showSnackbarMessage("");
                }
            }
        }) {
                    public Map<String, String> getHeaders() {
                        Map<String, String> map = new HashMap<>();
                        StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                        map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                        map.put("Stripe-Version", "2020-03-02");
                        return map;
                    }

                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("customer", customerId);
                        // Adds the stored tax rate id as the invoice's default tax rate unless it
                        // is absent or "0.00".
                        if (!(PaymentActivity.this.preferences.getString("tax_rate_id", null) == null || PaymentActivity.this.preferences.getString("tax_rate_id", null).equals("0.00"))) {
                            params.put("default_tax_rates[0]", PaymentActivity.this.preferences.getString("tax_rate_id", null));
                        }
                        // The fee is 1 percent of the total. A total of 50.00 gives 0.5, which
                        // becomes 50 minor units for a currency with decimals. A total of 500 in a
                        // zero-decimal currency gives a fee of 5.
                        double fee = (float) (Double.parseDouble(String.valueOf(PaymentActivity.this.amount)) * 1.0d / 100.0d);
                        String applicationFeeAmount;
                        if (!AppUtils.isZeroDecimalCurrency(PaymentActivity.this.currency)) {
                            applicationFeeAmount = String.format(Locale.US, "%.0f", Double.valueOf(fee * 100.0d));
                        } else {
                            applicationFeeAmount = String.format(Locale.US, "%.0f", Double.valueOf(fee));
                        }
                        if (Float.parseFloat(applicationFeeAmount) > 0.0f) {
                            // A fee that rounds to 0 is left out. A total of 0.40 gives 0.004,
                            // then 0.4 minor units, formatted as "0".
                            params.put("application_fee_amount", String.valueOf(applicationFeeAmount).replace(".0", ""));
                        }
                        // Asks Stripe to charge the attached method instead of sending the
                        // invoice, which the response check in onResponse expects.
                        if (PaymentActivity.this.fromInvoiceCharge) {
                            params.put("collection_method", "charge_automatically");
                        }
                        return params;
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Direct flow. Creates a PaymentIntent for the total over REST and passes its client secret to
     * confirmPayment with the entered card.
     */
    public void createPaymentIntent(final Card card, final String publishableKey) {

        // A second call while a request is running does nothing.
        if (paymentInProgress == false) {
            showProgress();
            paymentInProgress = true;
            VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
            RequestQueue queue = manager.getRequestQueue();

            StringRequest request = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/payment_intents",
                    new Listener() {
                        @Override
                        public void onResponse(Object response) {
                            try {
                                JSONObject json = new JSONObject((String) response);
                                // Confirmation starts only with a non-blank client secret.
                                if (json.has("client_secret")) {
                                    if (!AppUtils.isBlank(json.getString("client_secret")).booleanValue()) {
                                        confirmPayment(card, json.getString("client_secret"), publishableKey);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSnackbarMessage(getString(R.string.some_thing_went_wrong_please_try_again_later));
                            }
                        }
                    }, new ErrorListener() {
                // Clears both busy flags so the user can submit again after a failure.
                public void onErrorResponse(VolleyError volleyError) {
                    PaymentActivity.this.dismissProgress();
                    PaymentActivity.this.processing = false;
                    PaymentActivity.this.paymentInProgress = false;
                    NetworkResponse response = volleyError.networkResponse;
                    if ((volleyError instanceof ServerError) && response != null) {
                        try {
                            String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                            JSONObject obj2 = new JSONObject(res);
                            if (obj2.has("error")) {
                                obj2.getJSONObject("error");
                            }
                            showResponseError(res);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                }
            }) {
                        // Besides the bearer token, sends the Stripe-Account header with the
                        // account_id preference when it is set, so the intent is created on that
                        // account.
                        public Map<String, String> getHeaders() {
                            Map<String, String> map = new HashMap<>();
                            StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                            map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                            if (PaymentActivity.this.preferences.getString("account_id", "").length() > 0) {
                                map.put("Stripe-Account", PaymentActivity.this.preferences.getString("account_id", ""));
                            }
                            map.put("Stripe-Version", "2020-03-02");
                            return map;
                        }

                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            // Converts the total to minor units for currencies with decimals. A
                            // float total of 10.8 becomes 1080.0000190734863 as a double times 100
                            // and rounds to 1080. Zero-decimal currencies send the whole amount.
                            double totalAmount = Double.parseDouble(String.valueOf(PaymentActivity.this.amount));
                            double fee = (float) (1.0d * totalAmount / 100.0d);
                            String str = "%.0f";
                            String applicationFeeAmount;
                            if (!AppUtils.isZeroDecimalCurrency(PaymentActivity.this.currency)) {
                                totalAmount *= 100.0d;
                                applicationFeeAmount = String.format(Locale.US, str, Double.valueOf(fee * 100.0d));
                            } else {
                                applicationFeeAmount = String.format(Locale.US, str, Double.valueOf(fee));
                            }
                            // Math.round removes the float error shown above, so Stripe gets an
                            // integer.
                            params.put("amount", String.valueOf(Math.round(totalAmount)));
                            params.put("currency", PaymentActivity.this.currency);
                            // The description is the intent extra, not the text field, which is
                            // hidden in this flow.
                            if (!AppUtils.isBlank(PaymentActivity.this.description)) {
                                params.put("description", PaymentActivity.this.description);
                            }
                            if (Float.parseFloat(applicationFeeAmount) > 0.0f) {
                                params.put("application_fee_amount", String.valueOf(applicationFeeAmount).replace(".0", ""));
                            }
                            // A non-blank email is sent for Stripe's receipt and also stored in
                            // the intent metadata.
                            if (!AppUtils.isBlank(emailInput.getText().toString())) {
                                params.put("receipt_email", emailInput.getText().toString());
                                params.put("metadata[Customer Email]", emailInput.getText().toString());
                            }
                            return params;

                        }
                    };
            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
        }


    }


    /**
     * Reads an invoice with its PaymentIntent expanded. A non-blank paymentMethodId means the
     * invoice is waiting for authentication; a blank one means checking whether it was paid.
     */
    public void checkInvoiceStatus(final String invoiceId, final String paymentMethodId) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();
        // The expand parameter returns payment_intent as an object, not an id, so its status and
        // client_secret can be read.
        StringRequest request = new StringRequest(Request.Method.GET, "https://api.stripe.com/v1/invoices/" + invoiceId + "?expand[]=payment_intent",
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            // Called with a method id from payInvoice's error handler, and with ""
                            // from PaymentResultCallback after authentication.
                            if (!AppUtils.isBlank(paymentMethodId).booleanValue()) {
                                // Before authentication the invoice must be open and carry a
                                // PaymentIntent. Otherwise the charge error message is shown.
                                if (!(json.has("status") && !AppUtils.isBlank(json.getString("status")).booleanValue() && json.getString("status").equals("open") && json.has("payment_intent") && json.getJSONObject("payment_intent") != null)) {
                                    Snackbar.make(PaymentActivity.this.mainLayout, PaymentActivity.this.getString(R.string.charge_payment_error_message), Snackbar.LENGTH_LONG).show();
                                } else if (json.getJSONObject("payment_intent").has("status") && !AppUtils.isBlank(json.getJSONObject("payment_intent").getString("status")).booleanValue() && json.getJSONObject("payment_intent").getString("status").equals("requires_action")) {
                                    PaymentActivity.this.invoiceId = invoiceId;
                                    confirmPaymentIntent(json.getJSONObject("payment_intent").getString("client_secret"), paymentMethodId);
                                } else {
                                    Snackbar.make(PaymentActivity.this.mainLayout, PaymentActivity.this.getString(R.string.charge_payment_error_message), Snackbar.LENGTH_LONG).show();
                                }
                            } else if (!(json.has("status") && !AppUtils.isBlank(json.getString("status")).booleanValue() && json.getString("status").equals("paid") && json.has("payment_intent") && json.getJSONObject("payment_intent") != null)) {
                                Snackbar.make(PaymentActivity.this.mainLayout, PaymentActivity.this.getString(R.string.charge_payment_error_message), Snackbar.LENGTH_LONG).show();
                            } else if (json.getJSONObject("payment_intent").has("status") && !AppUtils.isBlank(json.getJSONObject("payment_intent").getString("status")).booleanValue() && json.getJSONObject("payment_intent").getString("status").equals("succeeded")) {
                                PaymentActivity.this.saveInvoiceDetails((String) response);
                            } else {
                                Snackbar.make(PaymentActivity.this.mainLayout, PaymentActivity.this.getString(R.string.charge_payment_error_message), Snackbar.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                // Progress stops on any error. A requires-action error code is not shown as a
                // message; other server errors show Stripe's message.
                PaymentActivity.this.dismissProgress();
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            JSONObject error = obj2.getJSONObject("error");
                            if (error == null || !error.has("code") || AppUtils.isBlank(error.getString("code")).booleanValue() || !error.getString("code").equals("invoice_payment_intent_requires_action")) {
                                Snackbar.make(PaymentActivity.this.mainLayout, error.getString("message"), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    PaymentActivity.this.showSnackbarMessage("");
                }
            }
        }) {
                    public Map<String, String> getHeaders() {
                        Map<String, String> map = new HashMap<>();
                        StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                        map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                        map.put("Stripe-Version", "2020-03-02");
                        return map;
                    }

                    public Map<String, String> getParams() {
                        return new HashMap<>();
                    }
                };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }


    /**
     * Direct flow confirmation. Configures the authentication UI, then lets the SDK create the
     * payment method from the card and confirm the intent identified by the client secret.
     */
    public final void confirmPayment(Card card, String clientSecret, String publishKey) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        PaymentMethodCreateParams paymentMethodParams = PaymentMethodCreateParams.create(card.toPaymentMethodParamsCard(), null);

        PaymentAuthConfig.Stripe3ds2LabelCustomization labelCustomization = new PaymentAuthConfig.Stripe3ds2LabelCustomization.Builder()

                .setTextFontSize(12)

                .build();

        PaymentAuthConfig.Stripe3ds2ToolbarCustomization toolbarCustomization = new PaymentAuthConfig.Stripe3ds2ToolbarCustomization.Builder()

                .setBackgroundColor("#14499E")

                .setStatusBarColor("#002A6F")

                .build();

        PaymentAuthConfig.Stripe3ds2ButtonCustomization buttonCustomization = new PaymentAuthConfig.Stripe3ds2ButtonCustomization.Builder()

                .setBackgroundColor("#14499E")

                .build();

        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()

                .setLabelCustomization(labelCustomization)

                .setToolbarCustomization(toolbarCustomization)

                .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.SUBMIT)

                .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.CONTINUE)

                .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.NEXT)

                .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.SELECT)

                .setAccentColor("#14499E")

                .build();

        PaymentAuthConfig config = new PaymentAuthConfig.Builder().set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder().setTimeout(5).setUiCustomization(uiCustomization).build()).build();
        PaymentAuthConfig.init(config);

        if (paymentMethodParams != null) {
            ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(paymentMethodParams, clientSecret);
            // Kept in the field so onActivityResult can hand the SDK's result to this instance.
            stripe = new Stripe(this, publishKey);
            stripe.confirmPayment(this, confirmParams);
            // Clears the shared cart once the confirmation has been launched, before its result is
            // known.
            AppUtils.fromCart = false;
            AppUtils.cartItems.clear();
        }

    }

    /**
     * Confirms an invoice's PaymentIntent that needs authentication, using the payment method
     * already attached. The SDK result arrives through onActivityResult like a direct payment.
     */
    public final void confirmPaymentIntent(String clientSecret, String paymentMethodId) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        PaymentAuthConfig.Stripe3ds2LabelCustomization labelCustomization = new PaymentAuthConfig.Stripe3ds2LabelCustomization.Builder()

                .setTextFontSize(12)

                .build();

        PaymentAuthConfig.Stripe3ds2ToolbarCustomization toolbarCustomization = new PaymentAuthConfig.Stripe3ds2ToolbarCustomization.Builder()

                .setBackgroundColor("#14499E")

                .setStatusBarColor("#002A6F")

                .build();

        PaymentAuthConfig.Stripe3ds2ButtonCustomization buttonCustomization = new PaymentAuthConfig.Stripe3ds2ButtonCustomization.Builder()

                .setBackgroundColor("#14499E")

                .build();

        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()

                .setLabelCustomization(labelCustomization)

                .setToolbarCustomization(toolbarCustomization)

                .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.SUBMIT)

                .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.CONTINUE)

                .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.NEXT)

                .setButtonCustomization(buttonCustomization, PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.SELECT)

                .setAccentColor("#14499E")

                .build();

        PaymentAuthConfig config = new PaymentAuthConfig.Builder().set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder().setTimeout(5).setUiCustomization(uiCustomization).build()).build();
        PaymentAuthConfig.init(config);

        // The UI configuration above is applied even when either value is null, but no
        // confirmation starts.
        if (clientSecret == null || paymentMethodId == null) {
            return;
        }
        ConfirmPaymentIntentParams confirmParams = ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, clientSecret);
        // Uses the publishable key of the first stored account, as submitPayment does.
        this.stripe = new Stripe(this, this.accountStore.loadAllUsers().get(0).stripePublishKey);
        this.stripe.confirmPayment(this, confirmParams);
    }

    /**
     * Copies the paid invoice's fields into static AppUtils fields for other screens, then closes
     * this one. A missing field throws and is only logged, so the screen stays open.
     */
    public final void saveInvoiceDetails(String response) {
        try {
            JSONObject json = new JSONObject(response);
            AppUtils.invoiceCustomerId = json.getString("customer");
            AppUtils.invoiceCustomerEmail = json.getString("customer_email");
            AppUtils.invoiceCurrency = json.getString("currency");
            AppUtils.invoiceUrl = json.getString("hosted_invoice_url");
            AppUtils.invoiceAmountDue = json.getString("amount_due");
            AppUtils.invoiceCollectionMethod = json.getString("collection_method");
            // org.json returns the text "null" for a JSON null, which is stored as an empty due
            // date.
            if (json.getString("due_date").equals("null")) {
                AppUtils.invoiceDueDate = "";
            } else {
                AppUtils.invoiceDueDate = json.getString("due_date");
            }
            AppUtils.invoiceCreated = json.getString("created");
            // Set on every saved invoice, together with the fields above.
            AppUtils.hideDueDate = true;
            dismissProgress();
            // Ends the flow. Progress is dismissed before the activity closes.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates a customer for the email and starts adding invoice items for it.
     */
    public void createCustomer(final String email) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/customers",
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            // A new customer has no pending items, so item creation starts at
                            // index 0 without the clean-up step.
                            createInvoiceItem(0, json.getString("id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                PaymentActivity.this.dismissProgress();
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            obj2.getJSONObject("error");
                        }
                        showResponseError(res);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    PaymentActivity.this.showSnackbarMessage("");
                }
            }
        }) {
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                map.put("Stripe-Version", "2020-03-02");
                return map;
            }


            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }


    /**
     * Lists the customer's invoice items and deletes the pending ones. Afterwards it adds new
     * items when isStop is false, or only stops the progress when it is true.
     */
    public void loadInvoiceItems(final String customerId, final boolean isStop) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.GET, "https://api.stripe.com/v1/invoiceitems?customer=" + customerId,
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            // A fresh list on each call, so ids from an earlier run are never
                            // deleted twice.
                            invoiceItemIds = new ArrayList<>();
                            if (json.has("data")) {
                                JSONArray data = json.getJSONArray("data");
                                // With no items at all there is nothing to delete, so it goes
                                // straight to the next step.
                                if (data.length() == 0) {
                                    if (!isStop) {
                                        createInvoiceItem(0, customerId);
                                    } else {
                                        dismissProgress();
                                    }
                                } else {
                                    // collect the pending items that are not yet on an invoice
                                    for (int i = 0; i < data.length(); i++) {
                                        // Items already on an invoice have an invoice id. Pending
                                        // items read as the text "null", and only those are
                                        // collected.
                                        if (data.getJSONObject(i).getString("invoice").equals("null")) {
                                            invoiceItemIds.add(data.getJSONObject(i).getString("id"));
                                        }
                                    }
                                    if (invoiceItemIds == null || invoiceItemIds.size() <= 0) {
                                        if (!isStop) {
                                            createInvoiceItem(0, customerId);
                                        } else {
                                            dismissProgress();
                                        }
                                    } else {
                                        // Deletes one item per request, starting at index 0. Each
                                        // success deletes the next one.
                                        deleteInvoiceItem(0, invoiceItemIds.get(0), customerId, isStop);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                // Errors here stop the progress but show no message.
                PaymentActivity.this.dismissProgress();
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            obj2.getJSONObject("error");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }) {
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                map.put("Stripe-Version", "2020-03-02");
                return map;
            }

            public Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Deletes the item at index, then calls itself for the next index. After the last one it adds
     * items or stops, as isStop says.
     */
    public void deleteInvoiceItem(final int index, String itemId, final String customerId, final boolean isStop) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.DELETE, "https://api.stripe.com/v1/invoiceitems/" + itemId,
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            if (invoiceItemIds == null) {
                                if (!isStop) {
                                    createInvoiceItem(0, customerId);
                                } else {
                                    dismissProgress();
                                }
                            } else if (index == invoiceItemIds.size() - 1) {
                                if (!isStop) {
                                    createInvoiceItem(0, customerId);
                                } else {
                                    dismissProgress();
                                }
                            } else {
                                // Takes the next id from the shared list, which must stay
                                // unchanged while the chain runs.
                                deleteInvoiceItem(index + 1, invoiceItemIds.get(index + 1), customerId, isStop);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                PaymentActivity.this.dismissProgress();
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            obj2.getJSONObject("error");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }) {
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                map.put("Stripe-Version", "2020-03-02");
                return map;
            }

            public Map<String, String> getParams() {
                return new HashMap<>();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Adds one invoice item for the customer. In cart mode it goes through the cart by index, one
     * request per entry; otherwise it adds a single amount line.
     */
    public void createInvoiceItem(final int i, final String customerId) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/invoiceitems",
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            if (AppUtils.fromCart) {
                                if (AppUtils.cartItems != null) {
                                    // With three cart entries, items go in for i = 0, 1 and 2, and
                                    // the success for i = 2 creates the invoice.
                                    if (i == AppUtils.cartItems.size() - 1) {
                                        createInvoice(customerId);
                                    } else {
                                        createInvoiceItem(i + 1, customerId);
                                    }
                                } else {
                                    createInvoice(customerId);
                                }
                            } else {
                                createInvoice(customerId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            JSONObject error = obj2.getJSONObject("error");
                            // a message ending in a currency code other than the account's tells of a
                            // customer used with another currency, so a new customer is made
                            if (error.has("message") && error.getString("message") != null && error.getString("message").matches(".* [a-z]{3}") && !error.getString("message").substring(error.getString("message").lastIndexOf(" ") + 1).equals(PaymentActivity.this.preferences.getString("currency", "usd").toLowerCase())) {
                                // For example a message ending " eur" on an account whose stored
                                // currency is usd starts over with a new customer, whose item
                                // creation begins again at index 0.
                                createCustomer(email);
                            } else {
                                PaymentActivity.this.dismissProgress();
                                Snackbar.make(PaymentActivity.this.mainLayout, error.getString("message"), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            PaymentActivity.this.dismissProgress();
                            PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        PaymentActivity.this.dismissProgress();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        PaymentActivity.this.dismissProgress();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    PaymentActivity.this.dismissProgress();
                    PaymentActivity.this.showSnackbarMessage("");
                }
            }
        }) {
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                map.put("Stripe-Version", "2020-03-02");
                return map;
            }

            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("customer", customerId);
                // Keeps digits and dots that come before a digit, so "$12.50" becomes "12.50".
                // This is the pre-tax amount; tax is added by the default tax rate set in
                // createInvoice.
                double itemAmount = Double.parseDouble(String.valueOf(Float.valueOf(amountText.getText().toString().replaceAll("[^\\d.]+|\\.(?!\\d)", "")).floatValue()));
                // The item currency comes from the account's currency preference, with usd as the
                // fallback, not from the intent's currency.
                String accountCurrency = PaymentActivity.this.preferences.getString("currency", "usd");
                // Currencies with decimals are sent in minor units, so 12.50 becomes 1250.
                if (!AppUtils.isZeroDecimalCurrency(accountCurrency)) {
                    itemAmount *= 100.0d;
                }
                long minorUnits = Math.round(itemAmount);
                // Cart items use the entry's price id and quantity, so Stripe takes the amount
                // from the price and the computed amount is not sent.
                if (AppUtils.fromCart) {
                    map.put("price", AppUtils.cartItems.get(i).priceId);
                    map.put("quantity", String.valueOf(AppUtils.cartItems.get(i).product.quantity));
                    map.put("description", String.valueOf(AppUtils.cartItems.get(i).product.description));
                } else {
                    // A single line uses the computed amount and the description field, which
                    // validateInputs requires in invoice mode.
                    map.put("amount", String.valueOf(minorUnits));
                    map.put("currency", accountCurrency.toLowerCase());
                    map.put("description", descriptionInput.getText().toString());
                }
                return map;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Creates a Stripe payment method over REST from the card parameters built in submitPayment.
     * Success starts the customer lookup.
     */
    public void createPaymentMethod(final PaymentMethodCreateParams methodCreateParams) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();

        StringRequest request = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/payment_methods",
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            if (json.has("id") && !AppUtils.isBlank(json.getString("id")).booleanValue()) {
                                // Stored before the next step because attachPaymentMethod reads it
                                // later in the chain.
                                paymentMethodId = json.getString("id");
                                findOrCreateCustomer();
                            } else {
                                showSnackbarMessage("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Snackbar.make(PaymentActivity.this.mainLayout, PaymentActivity.this.getResources().getString(R.string.some_thing_went_wrong_please_try_again_later), Snackbar.LENGTH_LONG).show();
                        }

                    }
                }, new ErrorListener() {
            // Clears the busy flags so the user can submit again.
            public void onErrorResponse(VolleyError volleyError) {
                PaymentActivity.this.dismissProgress();
                processing = false;
                paymentInProgress = false;
                NetworkResponse response = volleyError.networkResponse;
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            obj2.getJSONObject("error");
                        }
                        showResponseError(res);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                }
            }
        }) {
            // Sends the Stripe-Account header as createPaymentIntent does when the account_id
            // preference is set.
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                if (PaymentActivity.this.preferences.getString("account_id", "").length() > 0) {
                    map.put("Stripe-Account", PaymentActivity.this.preferences.getString("account_id", ""));
                }
                map.put("Stripe-Version", "2020-03-02");
                return map;
            }

            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // Reads the card fields from the SDK's parameter map and sends them as form fields
                // such as card[number] and card[exp_month].
                Map<String, Object> mapCard = (Map) methodCreateParams.toParamMap().get("card");
                map.put("type", methodCreateParams.toParamMap().get("type").toString());
                map.put("card[number]", String.valueOf(mapCard.get("number")));
                map.put("card[exp_month]", String.valueOf(mapCard.get("exp_month")));
                map.put("card[exp_year]", String.valueOf(mapCard.get("exp_year")));
                map.put("card[cvc]", String.valueOf(mapCard.get("cvc")));
                return map;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Attaches the stored payment method to the customer, then pays the invoice with it.
     */
    public void attachPaymentMethod(final String customerId, final String invoiceId) {
        VolleyManager manager = VolleyManager.getInstance(getApplicationContext());
        RequestQueue queue = manager.getRequestQueue();

        // The method id comes from the paymentMethodId field, not a parameter.
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.stripe.com/v1/payment_methods/" + paymentMethodId + "/attach",
                new Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            JSONObject json = new JSONObject((String) response);
                            // The response is the attached payment method, so its id is the one
                            // passed on to payInvoice.
                            payInvoice(invoiceId, json.getString("id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Snackbar.make(PaymentActivity.this.mainLayout, PaymentActivity.this.getResources().getString(R.string.some_thing_went_wrong_please_try_again_later), Snackbar.LENGTH_LONG).show();
                        }

                    }
                }, new ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                PaymentActivity.this.dismissProgress();
                if ((volleyError instanceof ServerError) && response != null) {
                    try {
                        String res = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                        JSONObject obj2 = new JSONObject(res);
                        if (obj2.has("error")) {
                            obj2.getJSONObject("error");
                        }
                        showResponseError(res);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        PaymentActivity.this.showSnackbarMessage(PaymentActivity.this.getString(R.string.some_thing_went_wrong_please_try_again_later));
                    }
                } else {
                    PaymentActivity.this.showSnackbarMessage("");
                }
            }
        }) {
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                StripeAccount account = new PayPointDatabase(PaymentActivity.this).loadUser(PaymentActivity.this.preferences.getString("account_id", ""));
                map.put("Authorization", account != null ? "Bearer " + account.accessToken : "");
                map.put("Stripe-Version", "2020-03-02");
                return map;
            }

            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("customer", customerId);
                return map;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

    }

    /**
     * Receives the SDK's confirmation result for both flows. It holds the activity weakly, so the
     * pending callback does not keep a closed screen alive.
     */
    public static final class PaymentResultCallback implements ApiResultCallback {
        public final WeakReference<PaymentActivity> activityRef;

        public PaymentResultCallback(PaymentActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Stops the progress, then acts on the intent's status. Statuses not handled below only
         * stop the progress.
         */
        public void onSuccess(Object o) {
            PaymentIntentResult paymentIntentResult = (PaymentIntentResult) o;
            PaymentActivity activity = this.activityRef.get();
            activity.dismissProgress();
            PaymentIntent paymentIntent = paymentIntentResult.getIntent();
            StripeIntent.Status status = paymentIntent.getStatus();
            // Succeeded or RequiresCapture counts as a success. The fields are cleared and the
            // busy flags reset before the next step.
            if ((StripeIntent.Status.Succeeded == status) || (StripeIntent.Status.RequiresCapture == status)) {
                activity.processing = false;
                if (activity.cardNumberInput != null) {
                    activity.cardNumberInput.setText("");
                }
                if (activity.expiryInput != null) {
                    activity.expiryInput.setText("");
                }
                if (activity.cvvInput != null) {
                    activity.cvvInput.setText("");
                }
                if (activity.emailInput != null) {
                    activity.emailInput.setText("");
                }
                if (activity.descriptionInput != null) {
                    activity.descriptionInput.setText("");
                }
                activity.paymentInProgress = false;
                // In invoice mode the invoice is checked with a blank method id, so
                // checkInvoiceStatus requires it to be paid before saving and closing.
                if (activity.fromInvoiceCharge) {
                    activity.checkInvoiceStatus(activity.invoiceId, "");
                    // The id was already passed to the check, so clearing it does not affect that
                    // call.
                    activity.invoiceId = null;
                } else {
                    // In the direct flow the confirmation screen opens with the PaymentIntent id
                    // and this screen closes.
                    Intent confirmIntent = new Intent(activity, PaymentConfirmationActivity.class);
                    confirmIntent.putExtra("id", paymentIntent.getId());
                    activity.startActivity(confirmIntent);
                    activity.finish();
                }
                return;
            }
            // A canceled intent runs TransactionFailedRunnable on the UI thread.
            if (StripeIntent.Status.Canceled == status) {
                activity.runOnUiThread(new TransactionFailedRunnable(this, activity));
            } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                if (paymentIntent.getLastPaymentError() != null) {
                    if ((paymentIntent.getLastPaymentError().getCode() != null) && (paymentIntent.getLastPaymentError().getCode().equals("payment_intent_authentication_failure"))) {
                        activity.showErrorOnUi(activity.getString(R.string.authentication_failed_please_try_again_later));
                    } else if (paymentIntent.getLastPaymentError().getMessage() != null) {
                        activity.showErrorOnUi(paymentIntent.getLastPaymentError().getMessage());
                    }
                }
            } else if (status == StripeIntent.Status.RequiresAction) {
                // An intent that still needs action after the SDK returns is reported as an
                // authentication failure.
                activity.showErrorOnUi(activity.getString(R.string.authentication_failed_please_try_again_later));
            }
        }

        /**
         * Unlike onSuccess, it does nothing if the activity has already been collected. Otherwise
         * it shows the exception's message, or the generic text when that message is blank.
         */
        public void onError(Exception e) {
            PaymentActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.dismissProgress();
                activity.showErrorOnUi(e.getMessage());
            }
        }
    }

}
