/*
 * Runs the main keypad screen of a payment app. Digit taps build an amount that is shifted into
 * two decimals, and a tax line at the saved default rate follows each change. The charge and
 * invoice buttons check a minimum and then pass the amount, tax, description and currency to the
 * next screen. State is shared through preferences (currency, default tax, feature flags) and
 * through static fields on AppUtils. onResume turns the cart fields into a fixed amount and
 * description, and turns the invoice-result fields into the bottom sheet. The drawer menu handles
 * logout, a support email, rating and the other screens.
 */
package com.elrira;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.elrira.helper.PremiumBotttomSheetBehavior;

import androidx.appcompat.app.AppCompatActivity;

import app.common.AppUtils;
import pay.db.PayPointDatabase;
import pay.model.StringPair;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;
import app.volley.VolleyManager;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One instance serves as the click listener for the keypad, the buttons and the invoice sheet, and
 * as the drawer's item listener; onClick and onNavigationItemSelected switch on the view or menu
 * item id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    public TextView digitOne;
    public TextView digitTwo;
    public TextView digitThree;
    public TextView digitFour;
    public TextView digitFive;
    public TextView digitSix;
    public TextView digitSeven;
    public TextView digitEight;
    public TextView digitNine;
    public TextView digitZero;
    public TextView amountText;
    public TextView productsLabel;
    public TextView clearButton;
    public TextView currencyText;
    public TextView taxText;
    public ImageView menuButton;
    public EditText descriptionInput;
    public TextView descriptionText;
    public ImageView doneImage;
    public ImageView invoiceDoneImage;
    public LinearLayout onlineInvoiceLayout;
    public LinearLayout dueDateLayout;
    public Button chargeButton;
    public Button invoiceButton;
    public Button chargeDoneButton;
    public LinearLayout backContent;
    public LinearLayout productsLayout;
    /**
     * Filled from AppUtils.getCurrencies in onCreate; the amount shown comes from the "currency"
     * preference instead, and selectedCurrencyIndex is only used to read an entry there.
     */
    public ArrayList<StringPair> currencies;
    public int selectedCurrencyIndex = 0;
    /**
     * Created in onCreate before any other method reads it; every amount and tax string is built
     * from its "currency" and "tax_amount_default" values.
     */
    public PrefsHelper prefsHelper;
    public DrawerLayout drawerLayout;
    public NavigationView navView;
    public FrameLayout invoiceDialog;
    public TextView viewInvoiceText;
    public TextView invoiceAmountText;
    public TextView invoiceDateText;
    public TextView sentToText;
    public TextView dueDateText;
    /**
     * Assigned only in showInvoiceSheet, so it stays null until the first invoice sheet is shown;
     * the sheet's view and done handlers in onClick call it.
     */
    public BottomSheetBehavior sheetBehavior;

    /**
     * Opened in onCreate to load the account shown in the drawer header; the logout confirmation
     * reuses it to clear the stored user table.
     */
    public PayPointDatabase databaseHelper;



    static {
        // Runs once when the class is initialised, before any instance exists; System.loadLibrary
        // throws UnsatisfiedLinkError if the native library cannot be found.
        System.loadLibrary("NativeItemKeys");
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Each case either confirms logout or starts another activity; all cases fall through to
        // closing the drawer, and the method always reports the item as handled.
        switch (menuItem.getItemId()) {

            case R.id.menuLogout:
                // The same listener serves both dialog buttons; only the positive button acts, so
                // "No" simply dismisses the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            SharedPreferences.Editor editor = prefsHelper.preferences.edit();
                            // Clearing the editor removes every key in this preferences file,
                            // including account_id, currency and the feature flags read in
                            // onResume.
                            editor.clear();
                            editor.apply();
                            editor.commit();
                            //logout
                            SQLiteDatabase db = databaseHelper.getWritableDatabase();
                            // Deleting with null where-arguments removes every row of the table,
                            // so no stored account stays after logout.
                            db.delete("paypoint_user",null,null);
                            Intent intent = new Intent(MainActivity.this, AddAccountActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes this activity and any
                            // others in the task, so Back cannot return to the keypad after
                            // logout.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }

                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.are_you_sure_logout_from_app)).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                break;

            case R.id.menuEmail:
                // The SENDTO intent with a bare mailto URI is used only as a selector, which
                // limits the chooser to email apps, while the SEND intent carries the recipient,
                // subject and body.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));

                Intent selectorIntent = new Intent(Intent.ACTION_SEND);
                selectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@merchant-app.example"});
                selectorIntent.putExtra(Intent.EXTRA_SUBJECT, "Email Support");
                selectorIntent.putExtra(Intent.EXTRA_TEXT, "Hi MerchantApp Support,\n\nI need help for [support request].\n\n\nThank you,");
                selectorIntent.setSelector(intent);

                startActivity(Intent.createChooser(selectorIntent, "Send email..."));
                break;

            case R.id.menuFaq:
                startActivity(new Intent(MainActivity.this, FAqsActivity.class));
                break;

            case R.id.menuInvoice:
                startActivity(new Intent(MainActivity.this, InvoiceActivity.class));
                break;

            case R.id.menuSettings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;

            case R.id.menuTransaction:
                startActivity(new Intent(MainActivity.this, TransactionActivity.class));
                break;

            case R.id.menuProducts:
                startActivity(new Intent(MainActivity.this, ProductsListActivity.class));
                break;

            case R.id.menuPrivacyTermsCondition:
                Intent intent1 = new Intent(MainActivity.this, PrivacyPolicyTermsActivity.class);
                intent1.putExtra("url","http://www.merchant-app.example/terms-of-service/");
                intent1.putExtra("title", getString(R.string.terms_and_condition));
                startActivity(intent1);
                break;

            case R.id.menuPrivacyPolicy:
                Intent intent2 = new Intent(MainActivity.this, PrivacyPolicyTermsActivity.class);
                intent2.putExtra("url","http://www.merchant-app.example/privacy-policy/");
                intent2.putExtra("title", getString(R.string.privacy_policy));
                startActivity(intent2);
                break;

            case R.id.menuRate:
                String appPackageName = getPackageName();
                // The store-app URI is tried first; if no activity can handle it, startActivity
                // throws ActivityNotFoundException and the web page for the same package is opened
                // instead.
                try {
                    Intent intent3 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
                    // MULTIPLE_TASK opens it as a separate task.
                    intent3.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent3);
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // getSupportActionBar returns null when the theme has no action bar, in which case this
        // call throws.
        getSupportActionBar().hide();

        currencies = AppUtils.getCurrencies();
        prefsHelper = new PrefsHelper(MainActivity.this);

        digitOne = findViewById(R.id.tvOne);
        digitTwo = findViewById(R.id.tvTwo);
        digitThree = findViewById(R.id.tvThree);
        digitFour = findViewById(R.id.tvFour);
        digitFive = findViewById(R.id.tvFive);
        digitSix = findViewById(R.id.tvSix);
        digitSeven = findViewById(R.id.tvSeven);
        digitEight = findViewById(R.id.tvEight);
        digitNine = findViewById(R.id.tvNine);
        productsLabel = findViewById(R.id.tvProducts);
        amountText = findViewById(R.id.tvAmount);
        digitZero = findViewById(R.id.tvZero);
        menuButton = findViewById(R.id.ivMenu);
        taxText = findViewById(R.id.tvTax);
        currencyText = findViewById(R.id.tvCurrency);
        drawerLayout = findViewById(R.id.drawerLayout);
        navView = findViewById(R.id.navView);
        Spinner spinner = findViewById(R.id.spCurrency);
        clearButton = findViewById(R.id.tvClear);
        doneImage = findViewById(R.id.ivDone);
        chargeDoneButton = findViewById(R.id.btnChargeDone);
        descriptionInput = findViewById(R.id.etDescription);
        descriptionText = findViewById(R.id.tvDescription);
        backContent = findViewById(R.id.llBackcontent);
        LinearLayout topLayout = findViewById(R.id.llMainViewTop);
        ImageView backSpaceView = findViewById(R.id.ivBackSpace);
        onlineInvoiceLayout = findViewById(R.id.llAllowOnlineInvoiceView);
        chargeButton = findViewById(R.id.btnCharge);
        invoiceButton = findViewById(R.id.btnInvoice);
        productsLayout = findViewById(R.id.llProducts);
        RelativeLayout productsRowLayout = (RelativeLayout) findViewById(R.id.rlProducts);


        // currencies must not be empty, since entry 0 is read here.
        String currencySymbol = currencies.get(selectedCurrencyIndex).key;
        // The display always has the form symbol plus a two-decimal number; appendDigit,
        // handleBackspace and processPayment strip the symbol of the saved currency to read the
        // number back.
        amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) +"0.00");

        invoiceDialog = findViewById(R.id.flInvoiceDialog);
        viewInvoiceText = findViewById(R.id.tvIDViewInvoice);
        invoiceAmountText = findViewById(R.id.tvIDAmount);
        invoiceDateText = findViewById(R.id.tvIDDate);
        sentToText = findViewById(R.id.tvIDInvoiceSentTo);
        dueDateLayout = findViewById(R.id.llIDDueDate);
        dueDateText = findViewById(R.id.tvIDDueDate);
        TextView location = findViewById(R.id.tvIDLocation);
        invoiceDoneImage = findViewById(R.id.ivIDDone);


        // Every digit and control is routed to onClick; the ivBackSpace view looked up above is
        // not registered here, and backspace taps reach handleBackspace through backContent.
        digitOne.setOnClickListener(this);
        digitTwo.setOnClickListener(this);
        digitThree.setOnClickListener(this);
        digitFour.setOnClickListener(this);
        digitFive.setOnClickListener(this);
        digitSix.setOnClickListener(this);
        digitSeven.setOnClickListener(this);
        digitEight.setOnClickListener(this);
        digitNine.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        productsLabel.setOnClickListener(this);
        digitZero.setOnClickListener(this);
        doneImage.setOnClickListener(this);
        chargeDoneButton.setOnClickListener(this);
        amountText.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        backContent.setOnClickListener(this);
        navView.setNavigationItemSelectedListener(this);
        invoiceButton.setOnClickListener(this);
        chargeButton.setOnClickListener(this);
        productsLayout.setOnClickListener(this);
        invoiceDoneImage.setOnClickListener(this);
        viewInvoiceText.setOnClickListener(this);
        descriptionInput.setOnClickListener(this);

        // The keypad starts enabled; onResume disables it again when the amount comes from the
        // cart.
        setKeypadEnabled(true);

        View headerView = navView.getHeaderView(0);
        TextView textName = headerView.findViewById(R.id.tvName);
        final ImageView imgProfile = headerView.findViewById(R.id.ivImage);
        Switch testModeSwitch = headerView.findViewById(R.id.switchTestMode);

        // Float.parseFloat throws NumberFormatException if the saved tax rate is not numeric, so
        // tax_amount_default must hold a number such as "8.25", shown as "(8.25%)".
        taxText.setText(getString(R.string.tax_percentage_price) + " (" + String.format("%.2f", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00"))) + "%)");
        currencyText.setText(prefsHelper.getString("currency", "usd").toUpperCase());

        testModeSwitch.setChecked(prefsHelper.getBoolean("is_testmode_enable",false));
        // Both branches store the new flag and then restart this activity, starting a fresh copy
        // before finishing this one, so every view is rebuilt from the updated preference.
        testModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefsHelper.putBoolean("is_testmode_enable", true);
                    Intent refresh = new Intent(MainActivity.this, MainActivity.class);
                    startActivity(refresh);//Start the same Activity
                    finish(); //finish Activity.
                }
                else {
                    prefsHelper.putBoolean("is_testmode_enable", false);
                    Intent refresh = new Intent(MainActivity.this, MainActivity.class);
                    startActivity(refresh);//Start the same Activity
                    finish(); //finish Activity.
                }
            }
        });

        //initialize the preference object if it is not set yet
        if(prefsHelper.preferences == null)
            prefsHelper.preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        //get account details - account name, logo
        databaseHelper = new PayPointDatabase(MainActivity.this);
        // loadUser looks up the stored account by the saved account_id; the name and logo below
        // are read from the result without a null check, so an account must exist for that id.
        StripeAccount stripeAccount = databaseHelper.loadUser(prefsHelper.getString("account_id",""));
        try {
            // Each character of the name becomes one ISO-8859-1 byte and the bytes are decoded as
            // UTF-8, so a name whose UTF-8 bytes were earlier read one character per byte shows
            // its intended letters.
            textName.setText(new String(stripeAccount.businessName.getBytes("ISO-8859-1"), "UTF-8"));
            if (!AppUtils.isBlank(stripeAccount.businessLogo)) {

                ImageLoader imageLoader = VolleyManager.getInstance(MainActivity.this).imageLoader;
                // Volley's ImageLoader may call onResponse at once with a null bitmap while the
                // image is still loading and again when it arrives, so the null checks skip the
                // first call; on error the default image stays.
                imageLoader.get(stripeAccount.businessLogo, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                        if (imageContainer != null) {
                            Bitmap bitmap = imageContainer.getBitmap();
                            if (bitmap != null) {
                                imgProfile.setImageBitmap(bitmap);
                            }
                        }
                    }
                });

            }
        } catch (UnsupportedEncodingException e) {
            // If the UTF-8 charset is unavailable, the stored name is shown as it is.
            e.printStackTrace();
            textName.setText(stripeAccount.businessName);
        }

    }

    /**
     * isFrom "charge" comes from the Charge button and applies the per-currency minimum; any other
     * value, such as the empty string from btnChargeDone, only requires the amount to be above
     * zero.
     */
    public final void processPayment(String isFrom) {

        // The amount is read back from the display, so the text must be the saved currency's
        // symbol followed by a plain number; a cart amount shown with a different symbol would not
        // parse.
        String amountString = amountText.getText().toString().replace(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()),"").toString();
        float amountFinal = Float.parseFloat(amountString);
        // Going through String.valueOf keeps the float's shortest decimal form: 12.34f becomes
        // 12.34 rather than its widened binary value 12.3400001525…, so 12.34 × 100 rounds to
        // exactly 1234.
        double amountInDouble = Double.parseDouble(String.valueOf(amountFinal));
        String selectedCurrency = prefsHelper.getString("currency", "usd");

        // minorUnits is in the smallest currency unit: 12.34 becomes 1234 for a two-decimal
        // currency, or 12 for a zero-decimal one.
        long minorUnits = 0;

        if (AppUtils.isZeroDecimalCurrency(selectedCurrency))
        {
            //zero-decimal currencies are not converted to cents
            minorUnits = Math.round(amountInDouble);
        }
        else
        {
            minorUnits = Math.round(amountInDouble * 100);
        }

        // On success every path opens PaymentActivity and then resets the description fields, the
        // amount to symbol + 0.00 and the tax line without an amount, so returning here shows an
        // empty keypad.
        if (!isFrom.equals("charge")) {
            if(amountFinal > 0){
                Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                intent.putExtra("amount", amountFinal);
                intent.putExtra("tax", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")));
                // When AppUtils.fromCart is set, the description was built from the product
                // cart and sits in descriptionText, with descriptionInput hidden.
                if(!AppUtils.fromCart)
                    intent.putExtra("description", descriptionInput.getText().toString());
                else
                    intent.putExtra("description", descriptionText.getText().toString());
                intent.putExtra("currency", prefsHelper.getString("currency","usd").toUpperCase());
                if (isFrom.equals("charge"))
                intent.putExtra("isFromInvoiceCharge", true);
                startActivity(intent);

                descriptionInput.setText("");
                descriptionText.setText("");
                amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) +"0.00");
                taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");
            }
            else
                Toast.makeText(MainActivity.this, getString(R.string.please_enter_vaild_amount), Toast.LENGTH_LONG).show();
        } else{

            // MYR needs at least 200 minor units, shown as 2.00: with 1.99 entered, minorUnits is
            // 199 and the minimum toast appears, while 2.00 gives 200 and passes.
            if(selectedCurrency.toUpperCase().equals("MYR")) {
                if (amountFinal > 0) {

                    // The earlier amountFinal > 0 test gives the "valid amount" toast for zero, so
                    // this test only sees positive amounts that may still be below the minimum.
                    if (minorUnits >= 200L) {
                        Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                        intent.putExtra("amount", amountFinal);
                        intent.putExtra("tax", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")));
                        intent.putExtra("description", AppUtils.fromCart ? descriptionText.getText().toString() : descriptionInput.getText().toString());
                        intent.putExtra("currency", prefsHelper.getString("currency", "usd").toUpperCase());
                        intent.putExtra("isFromInvoiceCharge", true);
                        startActivity(intent);

                        descriptionInput.setText("");
                        descriptionText.setText("");
                        amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + "0.00");
                        taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");
                    } else {
                        // The minimum in the toast is derived as 200 / 100 and formatted to two
                        // places, giving the symbol followed by "2.00".
                        Toast.makeText(MainActivity.this, getString(R.string.please_enter_minimum_amount) + " " + AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + String.format("%.2f", Float.parseFloat("200") / 100), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.please_enter_vaild_amount), Toast.LENGTH_LONG).show();
                }
            }
            else {
                if (amountFinal > 0) {

                    // Every other currency needs minorUnits of at least 50, shown as 0.50. For a
                    // zero-decimal currency minorUnits counts whole units, so the same 50 applies
                    // to whole units.
                    if (minorUnits >= 50L) {
                        Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                        intent.putExtra("amount", amountFinal);
                        intent.putExtra("tax", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")));
                        intent.putExtra("description", AppUtils.fromCart ? descriptionText.getText().toString() : descriptionInput.getText().toString());
                        intent.putExtra("currency", prefsHelper.getString("currency", "usd").toUpperCase());
                        if (isFrom.equals("charge"))
                            intent.putExtra("isFromInvoiceCharge", true);
                        startActivity(intent);

                        descriptionInput.setText("");
                        descriptionText.setText("");
                        amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + "0.00");
                        taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.please_enter_minimum_amount) + " " + AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + String.format("%.2f", Float.parseFloat("50") / 100), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.please_enter_vaild_amount), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The digit is appended to all digits on screen and the result is read as cents: "$12.34" plus
     * "5" gives "12345", which becomes 123.45.
     */
    public final void appendDigit(String digit) {
        String existingAmount = amountText.getText().toString();
        String currencySymbol = AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase());
        // A character class, so replaceAll removes every '$', ',', '.', 'R' and 'M' character,
        // which strips the decimal point and those symbol letters wherever they appear.
        String regex = "[$,.,RM]";
        existingAmount = existingAmount.replace(currencySymbol, "");
        String newAppendedValue = (existingAmount+digit).toString().replaceAll(regex,"");

            BigDecimal numInDecimal = new BigDecimal(newAppendedValue);
            // With scale 2, dividing by 100 keeps two decimals because divide(BigDecimal, int)
            // uses this number's scale: 12345 becomes 12345.00 and then 123.45.
            numInDecimal = numInDecimal.setScale(2, BigDecimal.ROUND_FLOOR);
            numInDecimal = numInDecimal.divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
            amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + numInDecimal);

            // The tax line is redrawn from the new amount on every key press, so it always matches
            // the display.
            updateTaxText(numInDecimal.floatValue());
    }

    /**
     * Shows the tax on an amount at the default rate, computed as rate × amount / 100. For
     * example, rate "8.25" on 20.00 gives 1.65. The prefix is the symbol of the saved currency.
     * tax_amount_default must parse as a number, or Float.parseFloat throws.
     */
    public final void updateTaxText(float amount) {
        // With rate 8.25 and amount 123.45, 8.25 × 123.45 / 100 = 10.184625, formatted as "10.18".
        String taxvalue = String.format("%.2f", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) * amount / 100);
        taxText.setText(getString(R.string.tax_percentage_price) + " (" + String.format("%.2f", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00"))) + "%) " + AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + taxvalue);
    }

    /**
     * An InputFilter that limits text to decimalPlaces digits after the first '.' or ',' and
     * refuses a second separator; returning null accepts the edit and returning "" drops it.
     */
    public static class DecimalInputFilter implements InputFilter {
        public int decimalPlaces = 2;

        public DecimalInputFilter(int places) {
            this.decimalPlaces = places;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Only the first '.' or ',' in the current text counts as the separator.
            int dotPos = -1;
            int len = dest.length();

            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    dotPos = i;
                    break;
                }
            }
            if (dotPos >= 0) {
                if(source.equals(".") || source.equals(",")){ // a second comma or dot is rejected
                    return "";
                }
                // An edit that ends at or before the separator touches only the integer part, so
                // it is allowed whatever the decimal count.
                if (dend <= dotPos) {
                    return null;
                }
                // len - dotPos counts the separator plus the decimals: for "1.2" it is 2, which is
                // not above 2, so a second decimal is allowed; for "1.23" it is 3, so a third is
                // refused.
                if (len - dotPos > decimalPlaces) {
                    return "";
                }
            }
            return null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Any touch anywhere hides the soft keyboard and clears focus first; the event is still
        // passed to super, so the touched view handles it as usual.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            getCurrentFocus().clearFocus();
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Dropping the last digit of the cents value divides the amount by ten: "$123.45" gives
     * "12345", then "1234", which shows as 12.34, and "$0.00" gives "00" and stays 0.00.
     */
    public String handleBackspace() {
        //drops the last digit and shifts the amount one place to the right
        String existingAmount = amountText.getText().toString();
        String currencySymbol = AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase());
        String regex = "[$,.,RM]";
        // Here the character class runs before the symbol is removed, so a symbol built only from
        // '$', ',', '.', 'R' and 'M' is already gone by the next line.
        existingAmount = existingAmount.replaceAll(regex, "");
        existingAmount = existingAmount.replace(currencySymbol, "");


        if (existingAmount!=null && existingAmount.length()>0) {
            existingAmount = existingAmount.substring(0, existingAmount.length()-1);
        }
        BigDecimal numInDecimal = new BigDecimal(existingAmount);
        numInDecimal = numInDecimal.setScale(2, BigDecimal.ROUND_FLOOR);
        numInDecimal = numInDecimal.divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
        amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + numInDecimal);
        updateTaxText(numInDecimal.floatValue());

        // Returns the new display text, symbol included; the click handlers ignore it.
        return amountText.getText().toString();
    }

    /**
     * Shows the bottom sheet with an invoice result read from AppUtils static fields.
     * invoiceAmountDue is parsed as the amount and divided by 100 unless invoiceCurrency is a
     * zero-decimal currency, so "1234" shows as 12.34. invoiceCreated, and invoiceDueDate when
     * non-empty, must hold numeric longs for Long.parseLong.
     */
    public final void showInvoiceSheet() {

        // This local amountText hides the field of the same name, so the keypad display is not
        // changed here.
        String amountText = "";
        if (!AppUtils.isZeroDecimalCurrency(AppUtils.invoiceCurrency))
            amountText = String.format("%.2f", Float.parseFloat(AppUtils.invoiceAmountDue) / 100);
        else
            amountText = String.format("%.0f", Float.parseFloat(AppUtils.invoiceAmountDue));

        // The symbol comes from the invoice's own currency, not the saved preference, since the
        // invoice may have been created in another currency.
        String currencySymbol = AppUtils.getCurrencySymbol(AppUtils.invoiceCurrency.toUpperCase());

        invoiceAmountText.setText( currencySymbol + amountText);
        invoiceDateText.setText(AppUtils.formatLongDate(Long.parseLong(AppUtils.invoiceCreated)));
        sentToText.setText(AppUtils.invoiceCustomerEmail);

        // The due date is filled only when the collection method is "send_invoice". invoiceDueDate
        // supplies it when set; otherwise the value from invoiceCreated is used.
        if (AppUtils.invoiceCollectionMethod != null && !AppUtils.invoiceCollectionMethod.equals("")) {
            if (AppUtils.invoiceCollectionMethod.equals("send_invoice")) {
                if (!AppUtils.invoiceDueDate.equals("")) {
                    dueDateText.setText(AppUtils.formatLongDate(Long.parseLong(AppUtils.invoiceDueDate)));
                } else {
                    dueDateText.setText(AppUtils.formatLongDate(Long.parseLong(AppUtils.invoiceCreated)));
                }
            }
        }


        // The sheet is first shown collapsed with zero peek height, so it stays off-screen until
        // the delayed step below expands it.
        sheetBehavior = BottomSheetBehavior.from(invoiceDialog);
        sheetBehavior.setPeekHeight(0);
        invoiceDialog.setVisibility(View.VISIBLE);
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // After one second on the main thread, the sheet expands, its peek height is raised to
        // pxToDp of the full screen height, and a custom behaviour is locked.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                MainActivity.this.sheetBehavior.setPeekHeight(pxToDp(Resources.getSystem().getDisplayMetrics().heightPixels));

                if (sheetBehavior instanceof PremiumBotttomSheetBehavior) {
                    ((PremiumBotttomSheetBehavior) sheetBehavior).setLocked(true);
                }

                // A collapse, whether from the buttons in onClick or from the behaviour, hides the
                // sheet's view; each state handled here keeps a locking behaviour locked.
                MainActivity.this.sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(View view, int newState) {

                        if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                            if (sheetBehavior instanceof PremiumBotttomSheetBehavior) {
                                ((PremiumBotttomSheetBehavior) sheetBehavior).setLocked(true);
                            }
                        }
                        if (BottomSheetBehavior.STATE_COLLAPSED == newState) {
                            if (sheetBehavior instanceof PremiumBotttomSheetBehavior) {
                                ((PremiumBotttomSheetBehavior) sheetBehavior).setLocked(true);
                            }
                            invoiceDialog.setVisibility(View.GONE);
                        }
                        if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                            if (sheetBehavior instanceof PremiumBotttomSheetBehavior) {
                                ((PremiumBotttomSheetBehavior) sheetBehavior).setLocked(true);
                            }
                        }
                    }

                    @Override
                    public void onSlide(View view, float slideOffset) {

                    }
                });
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvIDViewInvoice:
                invoiceDialog.setVisibility(View.GONE);
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                // The URL is opened only when set and not the literal text "null"; either way the
                // sheet is collapsed first.
                if (AppUtils.invoiceUrl != null && !AppUtils.invoiceUrl.equals("null")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.invoiceUrl)));
                }
                break;
            case R.id.ivIDDone:
                // Done also resets the keypad and clears every AppUtils invoice field and the
                // cart, so the next onResume neither shows the sheet data nor rebuilds a cart
                // amount.
                invoiceDialog.setVisibility(View.GONE);
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + "0.00");
                taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");

                descriptionText.setText("");
                descriptionInput.setText("");

                AppUtils.invoiceCollectionMethod = "";
                AppUtils.invoiceUrl = "";
                AppUtils.invoiceCreated = "";
                AppUtils.invoiceCurrency = "";
                AppUtils.invoiceCustomerId = "";
                AppUtils.invoiceCustomerEmail = "";
                AppUtils.invoiceDueDate = "";
                AppUtils.invoiceAmountDue = "";
                AppUtils.cartItems.clear();
                descriptionInput.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.GONE);
                break;

            case R.id.ivMenu:
                if (!drawerLayout.isDrawerOpen(navView)) {
                    drawerLayout.openDrawer(navView);
                } else {
                    drawerLayout.closeDrawers();
                }
                break;

            case R.id.btnCharge:
                processPayment("charge");
                break;

            case R.id.btnInvoice:

                // The invoice path uses the same conversion and minimums as processPayment: 200
                // minor units for MYR and 50 for other currencies, with zero-decimal currencies
                // counted in whole units.
                String valueAmountField = amountText.getText().toString();
                valueAmountField = valueAmountField.replace(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()),"");
                float valueAmountFloat = Float.parseFloat(valueAmountField);
                double valueAmountInDouble = Double.parseDouble(String.valueOf(valueAmountFloat));
                String selectedCurrency = prefsHelper.getString("currency", "usd");

                long valueAmount = 0;
                if (AppUtils.isZeroDecimalCurrency(selectedCurrency))
                {
                    //zero-decimal currencies are not converted to cents
                    valueAmount = Math.round(valueAmountInDouble);
                }
                else
                {
                    valueAmount = Math.round(valueAmountInDouble * 100);
                }

                if(valueAmountFloat > 0){
                    if(selectedCurrency.toUpperCase().equals("MYR")) {
                        if (valueAmount >= 200L) {
                            Intent intent = new Intent(MainActivity.this, CreateInvoiceActivity.class);
                            intent.putExtra("type", "invoice");
                            intent.putExtra("tax", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")));
                            // The amount is passed as the display text, currency symbol included,
                            // unlike processPayment, which passes a float.
                            intent.putExtra("amount", amountText.getText().toString());
                            intent.putExtra("description", AppUtils.fromCart ? descriptionText.getText().toString() : descriptionInput.getText().toString());
                            startActivity(intent);
                            descriptionInput.setText("");
                            descriptionText.setText("");
                            amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + "0.00");
                            taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.please_enter_minimum_amount) + " " + AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + String.format("%.2f", Float.parseFloat("200") / 100), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        if (valueAmount >= 50L) {
                            Intent intent = new Intent(MainActivity.this, CreateInvoiceActivity.class);
                            intent.putExtra("type", "invoice");
                            intent.putExtra("tax", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")));
                            intent.putExtra("amount", amountText.getText().toString());
                            intent.putExtra("description", AppUtils.fromCart ? descriptionText.getText().toString() : descriptionInput.getText().toString());
                            startActivity(intent);
                            descriptionInput.setText("");
                            descriptionText.setText("");
                            amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + "0.00");
                            taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.please_enter_minimum_amount) + " " + AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + String.format("%.2f", Float.parseFloat("50") / 100), Toast.LENGTH_LONG).show();
                        }
                    }
                }else{
                    Toast.makeText(MainActivity.this, getString(R.string.please_enter_vaild_amount), Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.tvThree:
                appendDigit("3");
                break;

            case R.id.tvNine:
                appendDigit("9");
                break;

            case R.id.tvSix:
                appendDigit("6");
                break;

            case R.id.tvEight:
                appendDigit("8");
                break;

            case R.id.tvFour:
                appendDigit("4");
                break;

            case R.id.tvOne:
                appendDigit("1");
                break;

            case R.id.tvSeven:
                appendDigit("7");
                break;

            case R.id.tvTwo:
                appendDigit("2");
                break;

            case R.id.tvFive:
                appendDigit("5");
                break;

            case R.id.tvZero:
                appendDigit("0");
                break;

            // Clearing fromCart and the cart stops onResume from rebuilding the amount from
            // products, and the keypad is enabled again for manual entry.
            case R.id.tvClear:
                AppUtils.fromCart = false;
                AppUtils.cartItems.clear();
                setKeypadEnabled(true);
                amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + "0.00");
                taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");

                descriptionText.setText("");
                descriptionInput.setText("");
                descriptionInput.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.GONE);
                break;

            case R.id.ivBackSpace:
                handleBackspace();
                break;
            case R.id.llBackcontent:
                handleBackspace();
                break;
            case R.id.btnChargeDone:
                // The empty isFrom skips the per-currency minimum in processPayment and only
                // requires an amount above zero.
                processPayment("");
                break;
            case R.id.llProducts:
                startActivity(new Intent(MainActivity.this, ProductsActivity.class));
                break;
            case R.id.tvProducts:
                startActivity(new Intent(MainActivity.this, ProductsActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Divides by xdpi / 160 (DisplayMetrics.DENSITY_DEFAULT): with xdpi 480 the factor is 3, so
     * 1920 px gives 640.
     */
    public int pxToDp(int px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpi = displayMetrics.xdpi;
        float density = (dpi / DisplayMetrics.DENSITY_DEFAULT);
        int dp = Math.round(px / density);
        return dp;
    }

    /**
     * Order matters here. The currency change, the invoice-sheet flags and the products switch all
     * reset fromCart before the cart block runs, so any of them drops the cart total in favour
     * of a zero amount.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Focus and the keypad are reset on every return; the cart block below disables the keypad
        // again when needed.
        descriptionInput.clearFocus();
        setKeypadEnabled(true);

        taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");

        // The text is stripped of the symbol and then of every '.', so for "$12.34" amountFloat is
        // 1234; the tax line computed from it is replaced later in this method by either the cart
        // block or the reset branch.
        String existingAmount = amountText.getText().toString();
        String currencySymbol = AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase());
        existingAmount = existingAmount.replace(currencySymbol, "");
        String regex = "[$,.,RM]";
        existingAmount = existingAmount.toString().replaceAll(regex,"");

        float amountFloat = Float.parseFloat(existingAmount);

        String taxAmnt = String.format("%.2f", Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00"))*amountFloat/100);
        taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) " + AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + taxAmnt);

        // currencyChanged is cleared after the reset, so the reset runs once per change.
        if(AppUtils.currencyChanged){
            AppUtils.fromCart = false;
            AppUtils.cartItems.clear();
            currencyText.setText(prefsHelper.getString("currency", "usd").toUpperCase());
            descriptionInput.setText("");
            descriptionText.setText("");
            amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + "0.00");
            taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");

            AppUtils.currencyChanged = false;
        }

        //check for allow online invoice
        if (prefsHelper.getBoolean("isAllowOnlineInvoice", false)) {
            onlineInvoiceLayout.setVisibility(View.VISIBLE);
            chargeDoneButton.setVisibility(View.GONE);
            descriptionInput.setText("");

        } else {
            onlineInvoiceLayout.setVisibility(View.GONE);
            chargeDoneButton.setVisibility(View.VISIBLE);
        }

        //check for allow product
        if (prefsHelper.getBoolean("isAllowProducts", false)) {
            productsLayout.setVisibility(View.VISIBLE);

        } else {
            // With products off, any cart is dropped so an earlier selection cannot set the
            // amount.
            productsLayout.setVisibility(View.GONE);
            AppUtils.fromCart = false;
            AppUtils.cartItems.clear();
        }

        // The two flags show the invoice sheet with or without the due-date row; each is cleared
        // after use, so the sheet appears once per flag set.
        if (AppUtils.showDueDate) {
            // show the due date row in the invoice sheet
            dueDateLayout.setVisibility(View.VISIBLE);
            showInvoiceSheet();
            AppUtils.showDueDate = false;
            AppUtils.fromCart = false;
            //clear items in products
            AppUtils.cartItems.clear();
        }

        if (AppUtils.hideDueDate) {
            dueDateLayout.setVisibility(View.GONE);
            showInvoiceSheet();
            AppUtils.hideDueDate = false;
            AppUtils.fromCart = false;
            //clear items in products
            AppUtils.cartItems.clear();
        }

        //build amount and description from the selected products
        if (AppUtils.fromCart) {
            float amount = 0;
            setKeypadEnabled(false);

            descriptionText.setVisibility(View.VISIBLE);
            descriptionInput.setVisibility(View.GONE);

            StringBuilder description = new StringBuilder();
            String curreny_precede = "";
            for (int i = 0; i < AppUtils.cartItems.size(); i++) {
                String productName = AppUtils.cartItems.get(i).product.name;
                String prodAmount = AppUtils.cartItems.get(i).price;
                // Each line costs price × quantity: price "3.50" with quantity 2 adds 7.0, and
                // with "1.00" × 1 the total is 8.00.
                String prodAmountNew = String.valueOf(Float.parseFloat(AppUtils.cartItems.get(i).price) * AppUtils.cartItems.get(i).product.quantity);
                String productDescription = AppUtils.cartItems.get(i).product.description;
                String quantity = String.valueOf(AppUtils.cartItems.get(i).product.quantity);
                amount = amount + Float.parseFloat(prodAmountNew);
                // The symbol is taken from each item's currency, so the last item decides the
                // prefix shown.
                curreny_precede = AppUtils.getCurrencySymbol(AppUtils.cartItems.get(i).currency.toUpperCase());
                // Items are joined as "2x Tea (hot), 1x Bun (plain)"; the final ", " is cut off
                // below.
                description.append(quantity + "x " + productName + " (" + productDescription + ")" + ", ");
            }
            // Locale.US keeps '.' as the decimal separator, so processPayment and the invoice path
            // can read the value back with Float.parseFloat.
            amountText.setText(curreny_precede + String.format(Locale.US, "%.2f", amount));
            descriptionText.setText(description.toString().substring(0, description.toString().length() - 2));

            updateTaxText(amount);

        }
        else {
            // Without a cart the amount goes back to zero on every resume, so a manually typed
            // amount does not survive leaving and returning to this screen.
            amountText.setText(AppUtils.getCurrencySymbol(prefsHelper.getString("currency", "usd").toUpperCase()) + "0.00");
            taxText.setText(getString(R.string.tax_percentage_price) + " (" + Float.parseFloat(prefsHelper.getString("tax_amount_default", "0.00")) + "%) ");
            descriptionText.setText("");
            descriptionText.setVisibility(View.GONE);
            descriptionInput.setVisibility(View.VISIBLE);
            descriptionText.setText("");
            setKeypadEnabled(true);
        }

    }

    // enables or disables the number keypad
    public final void setKeypadEnabled(boolean enabled) {
        // backContent is switched with the digits, so backspace is also blocked while the amount
        // comes from the cart; tvClear stays active and is the way to re-enable the keypad.
        if (enabled) {
            digitOne.setEnabled(true);
            digitTwo.setEnabled(true);
            digitThree.setEnabled(true);
            digitFour.setEnabled(true);
            digitFive.setEnabled(true);
            digitSix.setEnabled(true);
            digitSeven.setEnabled(true);
            digitEight.setEnabled(true);
            digitNine.setEnabled(true);
            digitZero.setEnabled(true);
            backContent.setEnabled(true);
        } else {
            digitOne.setEnabled(false);
            digitTwo.setEnabled(false);
            digitThree.setEnabled(false);
            digitFour.setEnabled(false);
            digitFive.setEnabled(false);
            digitSix.setEnabled(false);
            digitSeven.setEnabled(false);
            digitEight.setEnabled(false);
            digitNine.setEnabled(false);
            digitZero.setEnabled(false);
            backContent.setEnabled(false);
        }
    }

}
