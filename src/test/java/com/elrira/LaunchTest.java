/*
 * Starts the launcher, advances main-looper time by three seconds and reads where it navigated.
 * Without a stored account it opens the connect screen; with one it opens the keypad and later
 * saves that account's tax rate id and percentage.
 */
package com.elrira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import pay.model.StripeAccount;
import pay.prefs.PrefsHelper;

/** The launcher resets the session, wipes a fresh install once, fetches the tax rate and routes on. */
public class LaunchTest extends AppTestBase {

    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the clock runs the posts the splash scheduled within three seconds, so the
        // next intent can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensTheConnectScreen() {
        assertEquals(AddAccountActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedAccountOpensTheKeypadWithItsTaxRate() throws Exception {
        StripeAccount account = connectAccount();
        PrefsHelper.putBoolean("is_clear_application_data", true);
        // An 8.5 percent rate is created for this account, and its id is what the launch must
        // save.
        String rate = new org.json.JSONObject(call("POST", "https://api.stripe.com/v1/tax_rates", account.accessToken,
                "display_name=VAT&inclusive=false&percentage=8.5")).getString("id");

        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        waitUntil(() -> rate.equals(PrefsHelper.getString("tax_rate_id", "")));
        // The saved percentage has two decimals, so 8.5 becomes "8.50".
        assertEquals("8.50", PrefsHelper.getString("tax_amount_default", ""));
    }
}
