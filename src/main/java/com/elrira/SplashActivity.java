/*
 * Shows a splash screen for three seconds while it resets per-launch prefs and cart state. On the
 * first run it also wipes all preferences and every row of "paypoint_user". When an account id is
 * stored, it asks Stripe for the tax rates. It then opens AddAccountActivity if no account id is
 * stored, or MainActivity otherwise.
 */
package com.elrira;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

import androidx.appcompat.app.AppCompatActivity;

import app.common.AppUtils;
import app.common.AuthorizedStripeRequest;
import app.common.TaxRatesErrorListener;
import app.common.TaxRatesResponseListener;
import pay.db.PayPointDatabase;
import pay.prefs.PrefsHelper;
import app.volley.VolleyManager;

public class SplashActivity extends AppCompatActivity {

    public PrefsHelper prefs;
    /**
     * Kept as a field so onDestroy can cancel the delayed navigation.
     */
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getSupportActionBar().hide();

        prefs = new PrefsHelper(SplashActivity.this);
        // Test mode and the "NOTI_ID" counter are reset on every launch.
        prefs.putBoolean("is_testmode_enable", false);
        prefs.putInteger("NOTI_ID", 0);

        PayPointDatabase database = new PayPointDatabase(SplashActivity.this);
        database.loadAllUsers();

        // Cart state held in static AppUtils fields is cleared at startup.
        AppUtils.fromCart = false;
        AppUtils.cartItems.clear();

        // One-time wipe of stored preferences and accounts
        if (!prefs.getBoolean("is_clear_application_data", false)) {
            SharedPreferences.Editor editor = PrefsHelper.preferences.edit();
            editor.clear();
            editor.apply();
            editor.commit();

            SQLiteDatabase db;
            db = database.getWritableDatabase();
            db.delete("paypoint_user", null, null); // delete all rows from database

            // The flag is written after the wipe, so the wipe runs only once; written before
            // editor.clear() it would be erased.
            prefs.putBoolean("is_clear_application_data", true);
        }

        // After a first-run wipe the account id is blank, so no tax-rate request is sent.
        if (!AppUtils.isBlank(prefs.getString("account_id", ""))) {
            RequestQueue queue = VolleyManager.getInstance(getApplicationContext()).getRequestQueue();
            AuthorizedStripeRequest taxRatesRequest = new AuthorizedStripeRequest(this, Request.Method.GET, "https://api.stripe.com/v1/tax_rates",
                    new TaxRatesResponseListener(this), new TaxRatesErrorListener(this));

            taxRatesRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    -1, 1.0f));
            queue.add(taxRatesRequest);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The account id is read again when the delay ends, after any first-run wipe.
                if (AppUtils.isBlank(prefs.getString("account_id", ""))) {
                    Intent intent = new Intent(SplashActivity.this, AddAccountActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 3000);
    }

    // Closing the splash (back) before the delay ends cancels the next screen.
    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // navigation runnable.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
