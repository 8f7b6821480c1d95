/*
 * Parses the tax-rates list response and stores the default tax in the splash screen's
 * preferences. It scans the "data" array for the first entry whose "active" flag is true, then
 * saves that entry's id as tax_rate_id and its percentage, to two decimals, as tax_amount_default.
 * A missing or empty array, or no active entry, stores a null id and "0.00". A parse failure shows
 * a generic error toast instead.
 */
package app.common;

import android.widget.Toast;

import com.elrira.R;
import com.elrira.SplashActivity;

import com.android.volley.Response;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxRatesResponseListener implements Response.Listener {
    public final SplashActivity activity;

    public TaxRatesResponseListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {

        String result = (String) response;

        try {
            JSONObject object = new JSONObject(result);

            if (object.has("data")) {

                JSONArray taxArray = object.getJSONArray("data");

                if (taxArray.length() != 0) {

                    boolean active = false;
                    String taxId = "";
                    String taxPercent = "";

                    for (int i = 0; i < taxArray.length(); i++) {

                        JSONObject tax = taxArray.getJSONObject(i);
                        // Because active is overwritten on each pass, after the loop it is true
                        // only if the break ran, meaning an active entry was found.
                        active = tax.getBoolean("active");

                        if (active) {

                            taxId = tax.getString("id");
                            String tpc = tax.getString("percentage");

                            // A percentage of "8.5" becomes "8.50"; a non-numeric value throws
                            // NumberFormatException, which the outer catch handles.
                            float percentage = Float.parseFloat(tpc);
                            // Stored with a decimal point (e.g. "20.00") whatever the locale, as
                            // the screens parse it back with Float.parseFloat.
                            tpc = String.format(Locale.US, "%.2f", percentage);
                            taxPercent = tpc;
                            break;
                        }
                    }

                    if (active) {
                        activity.prefs.putString("tax_rate_id", taxId);
                        activity.prefs.putString("tax_amount_default", taxPercent);
                    } else {
                        activity.prefs.putString("tax_rate_id", null);
                        activity.prefs.putString("tax_amount_default", "0.00");
                    }

                } else {
                    activity.prefs.putString("tax_rate_id", null);
                    activity.prefs.putString("tax_amount_default", "0.00");

                }
            } else {
                activity.prefs.putString("tax_rate_id", null);
                activity.prefs.putString("tax_amount_default", "0.00");

            }

        } catch (Exception jex) {

            // Catches any exception, including JSON type errors and a failed cast of the response,
            // so a failure before the writes leaves tax_rate_id and tax_amount_default unchanged.
            jex.printStackTrace();
            Toast.makeText(activity, activity.getResources().getString(R.string.some_thing_went_wrong_please_try_again_later), Toast.LENGTH_LONG).show();

        }
    }
}
