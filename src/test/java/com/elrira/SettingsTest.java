/*
 * Drives the settings screen under Robolectric and checks each change where it lands: in the
 * preferences read through PrefsHelper and, for the tax rate, in the connected account's tax rates
 * fetched back from the Stripe API. Every test enters rates only through setTax and reads the
 * account through taxRates, using the account connected before each test. Saving a rate goes over
 * the network, so those checks poll with waitUntil before asserting.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.common.AppUtils;
import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;

/** Default currency, the Stripe tax rate (0..100) and the two switches. */
public class SettingsTest extends AppTestBase {

    private SettingsActivity settings;
    private StripeAccount account;

    @Before
    public void connect() throws Exception {
        // The tests count the account's tax rates from zero (two after two rates, one after 5, 0
        // and an empty entry), so each test needs an account of its own; nanoTime makes every
        // e-mail differ.
        account = connectAccount("settings" + System.nanoTime() + "@example.com");
    }

    /**
     * Reaches settings the way a user does: the drawer's settings item makes MainActivity start an
     * intent, and the activity is built from that intent, so a broken menu entry fails here.
     */
    private void openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navView.getMenu().performIdentifierAction(R.id.menuSettings, 0);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Opens the tax dialog, clears the field, types the rate and presses Set; returns the dialog. */
    private Dialog setTax(String rate) {
        settings.taxRateRow.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.tietTax);
        field.setText("");
        field.setText(rate);
        dialog.findViewById(R.id.btnSet).performClick();
        // Runs what Set posted to the main looper, so a valid rate has closed the dialog before
        // the caller checks isShowing.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private JSONArray taxRates() throws Exception {
        return new JSONObject(call("GET", "https://api.stripe.com/v1/tax_rates", account.accessToken, null)).getJSONArray("data");
    }

    @Test
    public void currencyTaxRateAndSwitchesAreStored() throws Exception {
        openFromDrawer();
        assertEquals("USD", settings.currencyText.getText().toString());

        settings.currencyRow.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.findViewById(R.id.listViewCurrency);
        // A ListView makes its row views only when laid out; measuring and laying it out at
        // 1080x1920 makes getChildAt(1), the second currency (AUD, as asserted below), exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(1).findViewById(R.id.flCurrencyCode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals("AUD", settings.currencyText.getText().toString());
        assertEquals("AUD", PrefsHelper.getString("currency", ""));
        assertTrue(AppUtils.currencyChanged);

        assertFalse(setTax("8.5").isShowing());
        // The rate is saved over the network, so the test polls until the label shows it with two
        // decimals: 8.5 typed, 8.50 shown.
        waitUntil(() -> "8.50".equals(settings.taxRateText.getText().toString()));
        String first = PrefsHelper.getString("tax_rate_id", "");
        assertEquals("8.50", PrefsHelper.getString("tax_amount_default", ""));
        assertEquals(8.5, taxRates().getJSONObject(0).getDouble("percentage"), 0);

        // A second rate is added rather than the first one edited: the account then holds two
        // rates, and only the one whose id is stored is active.
        setTax("10");
        waitUntil(() -> "10.00".equals(settings.taxRateText.getText().toString()));
        JSONArray rates = taxRates();
        assertEquals(2, rates.length());
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            assertEquals(rate.getString("id").equals(PrefsHelper.getString("tax_rate_id", "")), rate.getBoolean("active"));
        }
        assertFalse(first.equals(PrefsHelper.getString("tax_rate_id", "")));

        // The switches store their booleans at once, so nothing is awaited; the read with default
        // true proves that false was stored, not that the key is missing.
        settings.allowInvoiceSwitch.performClick();
        settings.allowProductsSwitch.performClick();
        assertTrue(PrefsHelper.getBoolean("isAllowOnlineInvoice", false));
        assertTrue(PrefsHelper.getBoolean("isAllowProducts", false));
        settings.allowProductsSwitch.performClick();
        assertFalse(PrefsHelper.getBoolean("isAllowProducts", true));
    }

    @Test
    public void taxRateOver100IsRefusedAndEmptyOrZeroClearsIt() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // 100.5 is over the limit, so Set leaves the dialog open with the error on its
        // TextInputLayout and the test closes it by hand.
        Dialog refused = setTax("100.5");
        assertTrue(refused.isShowing());
        assertEquals("Tax rate should not exceed 100%", ((TextInputLayout) refused.findViewById(R.id.tilTaxRate)).getError().toString());
        refused.dismiss();

        setTax("5");
        waitUntil(() -> "5.00".equals(settings.taxRateText.getText().toString()));
        // Zero removes the stored id (read with a null default to tell absence from an empty
        // string), shows 0.00 and deactivates the 5% rate, the account's only one.
        setTax("0");
        waitUntil(() -> PrefsHelper.getString("tax_rate_id", null) == null);
        assertEquals("0.00", settings.taxRateText.getText().toString());
        assertFalse(taxRates().getJSONObject(0).getBoolean("active"));

        // A leftover default of 7.00 is planted to show that an empty entry resets it to 0.00,
        // closes the dialog, stores no id and creates no rate.
        PrefsHelper.putString("tax_amount_default", "7.00");
        assertFalse(setTax("").isShowing());
        assertEquals("0.00", PrefsHelper.getString("tax_amount_default", ""));
        assertEquals("0.00", settings.taxRateText.getText().toString());
        assertNull(PrefsHelper.getString("tax_rate_id", null));
        assertEquals(1, taxRates().length());
    }

    @Test
    public void aTaxRateTypedUnderADecimalCommaLocaleIsSentAndStoredWithAPoint() throws Exception {
        // The locale is set before the activity is built so the screen sees a decimal-comma
        // locale, and restored in finally so later tests keep theirs; 7.5 must still be stored as
        // 7.50 and sent as 7.5.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            setTax("7.5");
            waitUntil(() -> "7.50".equals(PrefsHelper.getString("tax_amount_default", "")));
            assertEquals(7.5, taxRates().getJSONObject(0).getDouble("percentage"), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
